package cn.m4399.operate;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.webkit.WebView;

import cn.m4399.operate.example.ExampleHost;
import cn.m4399.operate.example.WebPageHost;
import cn.m4399.operate.provider.SDKEnvironment;
import cn.m4399.operate.ui.activity.LoginActivity;
import cn.m4399.recharge.utils.common.FtnnRes;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs each test with fresh SDK singletons (they outlive a test inside one Robolectric sandbox)
 * and a started game activity, and waits for the stand-in server's replies on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    protected Activity game;
    /** What init's listener got: {isLogined, user}. */
    protected final AtomicReference<Object[]> inited = new AtomicReference<>();
    protected boolean loggedOutByUser;
    /** What the last login's listener got: {success, resultCode, user}. */
    protected final AtomicReference<Object[]> loginResult = new AtomicReference<>();
    /** A login listener that keeps what it gets in loginResult. */
    protected final OperateCenter.OnLoginFinishedListener recordLogin =
            (success, code, user) -> loginResult.set(new Object[] {success, code, user});

    @Before
    public void freshSdk() throws Exception {
        // Each listed static field is nulled so the next getInstance builds a new object. A field
        // renamed in these classes must be renamed here too, or every test fails in setup.
        String[][] singletons = {
                {"cn.m4399.operate.OperateCenter", "mInstance"},
                {"cn.m4399.operate.SingleOperateCenter", "mInstance"},
                {"cn.m4399.operate.OperateCenterConfig", "sConfig"},
                {"cn.m4399.operate.provider.SDKEnvironment", "mInstance"},
                {"cn.m4399.operate.provider.AccountProvider", "mInstance"},
                {"cn.m4399.operate.provider.GloabListenerProvider", "mInstance"},
                {"cn.m4399.operate.control.assitant.PopWindowAssitant", "sInstance"},
                {"cn.m4399.operate.control.update.UpgradeController", "mInstance"}};
        for (String[] s : singletons) {
            Field f = Class.forName(s[0]).getDeclaredField(s[1]);
            f.setAccessible(true);
            // The fields are static, so the target is null.
            f.set(null, null);
        }
        Field login = Class.forName("cn.m4399.operate.control.accountcenter.AccountCenter")
                .getDeclaredField("mIsLogin");
        login.setAccessible(true);
        // mIsLogin is a static boolean, so it is reset to false rather than null.
        login.set(null, false);
        // The activity is built after the reset, so nothing in it reaches the previous test's
        // singletons.
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Runs the main looper until the condition holds, for at most 15 seconds. */
    public static void await(String what, BooleanSupplier condition) {
        // runUntil returns false on timeout, and the message names what was awaited.
        assertTrue("timed out waiting for " + what, ExampleHost.runUntil(condition));
    }

    /** Builds the game's config and runs OperateCenter.init until the server's config is applied. */
    protected void initOnline(final String gameKey) {
        new OperateCenterConfig.Builder(game).setGameKey(gameKey).build();
        OperateCenter.getInstance().init(game, new OperateCenter.OnInitGloabListener() {
            @Override
            public void onInitFinished(boolean isLogined, User user) {
                inited.set(new Object[] {isLogined, user});
            }

            @Override
            public void onUserAccountLogout() {
                loggedOutByUser = true;
            }
        });
        // The listener alone is not enough. The client id "c" plus the key, such as "c40027",
        // shows that the server's config has been applied.
        await("init", () -> inited.get() != null
                && ("c" + gameKey).equals(SDKEnvironment.getInstance().getGameInfo().getClientId()));
    }

    /** Calls login, which opens LoginActivity on the server's login page. */
    protected LoginActivity openLoginPage() {
        loginResult.set(null);
        OperateCenter.getInstance().login(game, recordLogin);
        // peek leaves the intent queued. get then takes it off, so a later wait sees only newer
        // activities.
        await("login page", () -> shadowOf(game).peekNextStartedActivity() != null);
        Intent intent = shadowOf(game).getNextStartedActivity();
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /** An installed activity of another package, for the package manager to resolve an intent to. */
    protected static ResolveInfo activityIn(String packageName, String name) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = name;
        return info;
    }

    protected static WebView webViewOf(Activity activity) {
        // Null when the activity has no such view. UserCenterTest uses that to tell whether a page
        // is open.
        return activity.findViewById(FtnnRes.RId("webview_browser"));
    }

    /** Logs in through the login page as a person would, and waits for the listener. */
    protected void login(String name, String password) throws Exception {
        LoginActivity page = openLoginPage();
        new WebPageHost(webViewOf(page)).load().submit("username", name, "password", password);
        await("login result", () -> loginResult.get() != null);
    }
}
