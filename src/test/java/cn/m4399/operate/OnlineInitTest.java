package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import cn.m4399.operate.model.GameInfo;
import cn.m4399.operate.provider.SDKEnvironment;

import org.junit.Test;

public class OnlineInitTest extends SdkTestBase {

    @Test
    public void initAppliesTheGameConfig() {
        initOnline("40027");
        assertFalse((Boolean) inited.get()[0]);
        assertEquals("", ((User) inited.get()[1]).getUid());
        GameInfo info = SDKEnvironment.getInstance().getGameInfo();
        assertEquals(1024, info.getForumsID());
        assertEquals("c40027", info.getClientId());
        assertEquals("https://m.gameapi.example/openapi/store.html",
                SDKEnvironment.getInstance().getGameStoreDownloadUrl());
        assertTrue(info.isAssistantEnabled());
        assertFalse(info.isAutoupdateEnabled());
    }

    @Test
    public void withoutAChannelFolderOrMetaDataTheConfiguredChannelIsUsed() {
        new OperateCenterConfig.Builder(game).setGameKey("40027").setGameChannel("store-7").build();
        SDKEnvironment.getInstance().init(game.getApplicationContext());
        assertEquals("store-7", SDKEnvironment.getInstance().getGameInfo().getChannel());
    }

    @Test
    public void anOldSdkTokenIsMigratedToALoggedInUser() {
        String old = "userinfo of the old sdk:" + "0123456789abcdef0123456789abcdef";
        game.getSharedPreferences("yj_sdk_config", Context.MODE_PRIVATE).edit()
                .putString("userinfo", Base64.encodeToString(old.getBytes(), Base64.NO_WRAP)).commit();
        initOnline("40027");
        await("migrated user", () -> OperateCenter.getInstance().isLogin());
        assertEquals("tester", OperateCenter.getInstance().getCurrentAccount().getName());
        assertFalse(game.getSharedPreferences("yj_sdk_config", Context.MODE_PRIVATE).contains("userinfo"));
    }
}
