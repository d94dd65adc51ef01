package cn.m4399.operate.example;

import android.app.Activity;
import android.os.Bundle;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.SingleOperateCenter;
import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.User;
import cn.m4399.operate.model.callback.Callbacks;
import cn.m4399.recharge.RechargeOrder;

import java.util.Arrays;

/**
 * The example game: it does only the game's part. It sets the SDK up in onCreate, and its
 * buttons (the public methods) call the SDK as a game would, printing what each callback gets on
 * one line.
 */
public class ExampleGameActivity extends Activity {

    /** The number of lines printed so far, so that whoever drives the game can wait for one. */
    public int lines;

    private void print(String line) {
        lines++;
        System.out.println("[game] " + line);
    }

    private static String user(User user) {
        return user.getName() + " (uid " + user.getUid() + ", nick " + user.getNick() + ")";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new OperateCenterConfig.Builder(this)
                .setGameKey("40027")
                .setGameName("示例游戏")
                .setPopLogoStyle(OperateCenterConfig.PopLogoStyle.POPLOGOSTYLE_ONE)
                .build();
        OperateCenter.getInstance().init(this, new OperateCenter.OnInitGloabListener() {
            @Override
            public void onInitFinished(boolean isLogined, User user) {
                print("init finished: logged in " + isLogined + ", user " + user(user));
            }

            @Override
            public void onUserAccountLogout() {
                print("user logged out in the user center");
            }
        });
    }

    public void login() {
        OperateCenter.getInstance().login(this, (success, code, user) ->
                print("login: success " + success + ", code " + code + ", user " + user(user)));
    }

    public void showAccount() {
        OperateCenter center = OperateCenter.getInstance();
        center.setServer("s1");
        print("current account: " + user(center.getCurrentAccount()) + ", logged in " + center.isLogin());
        print("cached accounts: " + Arrays.toString(center.getCacheAccounts()));
    }

    public void recharge() {
        OperateCenter.getInstance().recharge(this, "6", "order-1", "60元宝", (first, code, msg) ->
                print("recharge: first " + first + ", code " + code + ", " + msg));
    }

    public void checkUpgrade() {
        OperateCenter.getInstance().doCheck(this, (UpgradeInfo info) ->
                print("upgrade check: code " + info.getResultCode() + ", version " + info.getVersionName()
                        + " (" + info.getVersionCode() + "), " + info.getUpgradeMsg()));
    }

    public void downloadUpgrade() {
        OperateCenter.getInstance().doDownload(this, new Callbacks.OnDownloadListener() {
            @Override
            public void onDownloadStart() {
            }

            @Override
            public void onDownloadProgress(long downloaded, long fileSize) {
            }

            @Override
            public void onDownloadSuccess() {
                print("download: success, installing");
                OperateCenter.getInstance().doInstall(ExampleGameActivity.this);
            }

            @Override
            public void onDownloadFail(int errorCode, String message) {
                print("download: failed, code " + errorCode + ", " + message);
            }
        });
    }

    public void switchAccount() {
        OperateCenter.getInstance().switchAccount(this, (success, code, user) ->
                print("switch account: success " + success + ", code " + code + ", user " + user(user)));
    }

    public void forget(String name) {
        boolean removed = OperateCenter.getInstance().removeCacheAccount(name);
        print("remove cached " + name + ": " + removed + ", cached accounts: "
                + Arrays.toString(OperateCenter.getInstance().getCacheAccounts()));
    }

    public void logout() {
        OperateCenter.getInstance().logout((success, code) ->
                print("logout: success " + success + ", code " + code + ", " + OperateCenter.getResultMsg(code)));
    }

    public void consoleRecharge() {
        SingleOperateCenter.getInstance().init(this, new SingleOperateCenter.SingleRechargeListener() {
            @Override
            public void onRechargeFinished(int resultCode, String extInfo) {
                print("console recharge: code " + resultCode + ", " + extInfo);
            }

            @Override
            public boolean notifyDeliverGoods(boolean isFirstRecharge, RechargeOrder order) {
                print("console deliver goods: " + order);
                return true;
            }
        });
        SingleOperateCenter.getInstance().recharge(this, "1", "金币");
    }

    @Override
    protected void onDestroy() {
        OperateCenter.getInstance().destroy();
        SingleOperateCenter.getInstance().destroy();
        print("sdk destroyed");
        super.onDestroy();
    }
}
