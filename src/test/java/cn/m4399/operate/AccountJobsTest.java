package cn.m4399.operate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import cn.m4399.operate.control.accountcenter.LoginUrlHandler;
import cn.m4399.operate.example.WebPageHost;
import cn.m4399.operate.provider.SDKEnvironment;
import cn.m4399.operate.ui.activity.LoginActivity;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.network.HttpStack;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class AccountJobsTest extends SdkTestBase {

    private final AtomicReference<int[]> logoutResult = new AtomicReference<>();

    private void logout() {
        logoutResult.set(null);
        OperateCenter.getInstance().logout((success, code) -> logoutResult.set(new int[] {success ? 1 : 0, code}));
        await("logout", () -> logoutResult.get() != null);
    }

    @Test
    public void loginThroughThePageThenWithTheStoredSession() throws Exception {
        initOnline("40027");
        LoginActivity page = openLoginPage();
        WebPageHost host = new WebPageHost(webViewOf(page)).load();
        assertTrue(host.url().startsWith("https://ptlogin.gameportal.example/oauth2/"));
        host.submit("username", "tester", "password", "123456");
        await("login", () -> loginResult.get() != null);
        assertEquals(true, loginResult.get()[0]);
        assertEquals(16, loginResult.get()[1]);
        assertEquals("测试玩家", ((User) loginResult.get()[2]).getNick());
        assertTrue(page.isFinishing());
        assertArrayEquals(new String[] {"tester"}, OperateCenter.getInstance().getCacheAccounts());

        loginResult.set(null);
        OperateCenter.getInstance().login(game, recordLogin);
        await("second login", () -> loginResult.get() != null);
        assertEquals(16, loginResult.get()[1]);
        assertEquals("10001", ((User) loginResult.get()[2]).getUid());
        assertNull("no page for a live session", shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordAndClosedPageFail() throws Exception {
        initOnline("40027");
        login("tester", "wrong");
        assertEquals(false, loginResult.get()[0]);
        assertEquals(17, loginResult.get()[1]);

        LoginActivity page = openLoginPage();
        page.findViewById(FtnnRes.RId("back_to_game")).performClick();
        assertEquals(false, loginResult.get()[0]);
        assertEquals(18, loginResult.get()[1]);
        assertTrue(page.isFinishing());

        openLoginPage();
        new LoginUrlHandler().parseLoginResponse("<h1>502 Bad Gateway</h1>");
        assertEquals(false, loginResult.get()[0]);
        assertEquals(17, loginResult.get()[1]);
    }

    @Test
    public void gameCenterSignOnLogsInWithTheRefreshToken() {
        initOnline("40027");
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.m4399.gamecenter.action.OAUTH"), activityIn("com.m4399.gamecenter", "OAuthActivity"));
        loginResult.set(null);
        OperateCenter.getInstance().login(game, recordLogin);
        await("login activity", () -> shadowOf(game).peekNextStartedActivity() != null);
        LoginActivity login = org.robolectric.Robolectric
                .buildActivity(LoginActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        Intent sso = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals("c40027", sso.getStringExtra("client_id"));
        assertFalse("no web page to go back in", login.onKeyDown(KeyEvent.KEYCODE_BACK,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        Intent answer = new Intent().putExtra("refresh_token", "rt-10002")
                .putExtra("account_type", "qq").putExtra("uid", 10002L);
        shadowOf(login).receiveResult(sso, Activity.RESULT_OK, answer);
        await("sso login", () -> loginResult.get() != null);
        assertEquals(16, loginResult.get()[1]);
        assertEquals("qqplayer", OperateCenter.getInstance().getCurrentAccount().getName());
        assertEquals("qq", SDKEnvironment.getInstance().getUserInfo().getAccountType());
    }

    @Test
    public void logoutEndsTheSessionOnce() throws Exception {
        initOnline("40027");
        login("tester", "123456");
        assertTrue(OperateCenter.getInstance().isLogin());
        assertEquals("tester", OperateCenter.getInstance().getCurrentAccount().getName());

        logout();
        assertArrayEquals(new int[] {1, 32}, logoutResult.get());
        assertFalse(OperateCenter.getInstance().isLogin());
        assertEquals("", OperateCenter.getInstance().getCurrentAccount().getUid());

        logout();
        assertArrayEquals(new int[] {0, 2}, logoutResult.get());
    }

    @Test
    public void switchAccountEndsTheOldSessionAndOpensTheLoginPage() throws Exception {
        initOnline("40027");
        login("tester", "123456");
        String oldState = OperateCenter.getInstance().getCurrentAccount().getState();
        OperateCenter.getInstance().switchAccount(game, recordLogin);
        await("login page", () -> shadowOf(game).peekNextStartedActivity() != null);
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getStringExtra("login_url").startsWith("https://ptlogin.gameportal.example/oauth2/"));
        assertEquals("", OperateCenter.getInstance().getCurrentAccount().getState());
        HashMap<String, String> params = new HashMap<>();
        params.put("state", oldState);
        await("old session ended", () -> "99".equals(HttpStack.newHttpStack()
                .performRequest("https://m.gameapi.example/openapi/oauth.html", params).optString("code")));
    }

    @Test
    public void serverZoneIsKeptAndSent() throws Exception {
        initOnline("40027");
        OperateCenter.getInstance().setServer("s7");
        assertTrue(SDKEnvironment.getInstance().toJSONString().contains("\"SERVER_SERIAL\":\"s7\""));
        login("tester", "123456");
        assertEquals("s7", SDKEnvironment.getInstance().getUserInfo().getServer());
        assertTrue(SDKEnvironment.getInstance().toJSONString().contains("\"SERVER_SERIAL\":\"s7\""));
    }

    @Test
    public void cachedAccountsListAndRemove() throws Exception {
        initOnline("40027");
        login("tester", "123456");
        logout();
        login("qqplayer", "qq8888");
        assertArrayEquals(new String[] {"qqplayer", "tester"}, OperateCenter.getInstance().getCacheAccounts());
        assertTrue(OperateCenter.getInstance().removeCacheAccount("tester"));
        assertFalse(OperateCenter.getInstance().removeCacheAccount("tester"));
        assertArrayEquals(new String[] {"qqplayer"}, OperateCenter.getInstance().getCacheAccounts());
    }
}
