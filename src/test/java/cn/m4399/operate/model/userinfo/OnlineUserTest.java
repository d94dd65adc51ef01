/*
 * Checks two things in OnlineUser: how raw account types map to its constants, and its round trip
 * through SDKEnvironment storage. Before each test the config is built and SDKEnvironment is
 * initialized.
 */
package cn.m4399.operate.model.userinfo;

import static org.junit.Assert.assertEquals;

import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.SdkTestBase;
import cn.m4399.operate.provider.SDKEnvironment;

import org.junit.Before;
import org.junit.Test;

public class OnlineUserTest extends SdkTestBase {

    @Before
    public void environment() {
        new OperateCenterConfig.Builder(game).build();
        SDKEnvironment.getInstance().init(game.getApplicationContext());
    }

    /**
     * Gives each constructor field a distinct value, so the toString check below shows which
     * fields the round trip drops. Only the account type varies.
     */
    private static OnlineUser user(String accountType) {
        return new OnlineUser("state-1", "code-1", "tester", "测试玩家", "10001", "13800000000", "s2",
                "avatar", "token", accountType);
    }

    @Test
    public void accountTypesAreNormalized() {
        // Mixed-case raw types such as "QQ" and "Weibo" are expected to map to the constants. An
        // unlisted type such as "wx" maps to ACCOUNT_TYPE_UNKNOW.
        assertEquals(OnlineUser.ACCOUNT_TYPE_QQ, user("QQ").getAccountType());
        assertEquals(OnlineUser.ACCOUNT_TYPE_SINA_WEIBO, user("Weibo").getAccountType());
        assertEquals(OnlineUser.ACCOUNT_TYPE_4399, user("4399").getAccountType());
        assertEquals(OnlineUser.ACCOUNT_TYPE_UNKNOW, user("wx").getAccountType());
    }

    @Test
    public void storedUserComesBackWithoutPhoneAvatarOrToken() {
        SDKEnvironment.getInstance().updateUserInfo(user("qq"));
        OnlineUser restored = new OnlineUser();
        restored.initUserInfo();
        // Phone, avatar and token come back empty, so they are expected not to be stored.
        assertEquals("OlineUserInfo: [state-1, code-1, tester, 测试玩家, 10001, , s2, , ,qq]", restored.toString());

        // After clearing, a fresh load is expected to give an empty uid and state, but a server of
        // "0".
        restored.clearUserInfo();
        OnlineUser cleared = new OnlineUser();
        cleared.initUserInfo();
        assertEquals("", cleared.getUid());
        assertEquals("", cleared.getState());
        assertEquals("0", cleared.getServer());
    }
}
