package cn.m4399.operate.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.m4399.operate.ui.activity.LoginActivity;
import cn.m4399.operate.ui.activity.UserCenterActivity;
import cn.m4399.recharge.utils.common.FtnnRes;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the example game under Robolectric, the Android host here, against the stand-in server,
 * and does the host's part and no more: starts the activity, runs the main looper, and acts where
 * a person or the system would. It asserts nothing. JUnit only serves to start Robolectric.
 * Run: bash example/run.sh
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(ExampleHost.class);
        result.getFailures().forEach(f -> System.out.println("[host] stopped: " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Runs the main looper until the condition holds, for at most 15 seconds. */
    public static boolean runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    private ExampleGameActivity game;

    /** Lets the game's last call run until it has printed the given number of lines more. */
    private void play(Runnable button, int newLines) {
        int expected = game.lines + newLines;
        button.run();
        if (!runUntil(() -> game.lines >= expected)) {
            throw new IllegalStateException("the game printed no answer");
        }
    }

    /** A person signs in on the login page that the SDK opened from the game. */
    private void signIn(String name, String password) throws Exception {
        runUntil(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent intent = shadowOf(game).getNextStartedActivity();
        System.out.println("[host] login page opened; signing in as " + name);
        LoginActivity page = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        WebView web = page.findViewById(FtnnRes.RId("webview_browser"));
        new WebPageHost(web).load().submit("username", name, "password", password);
    }

    /** A person opens the user center from the floating logo, looks, and goes back to the game. */
    private void visitUserCenter() {
        Application app = RuntimeEnvironment.getApplication();
        runUntil(() -> shadowOf(app).getLatestPopupWindow() != null);
        View logo = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(FtnnRes.RId("pop_window_logo"));
        runUntil(logo::hasOnClickListeners);
        logo.performClick();
        PopupWindow panel = shadowOf(app).getLatestPopupWindow();
        panel.getContentView().findViewById(FtnnRes.RId("pop_window_list_user")).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        UserCenterActivity center = Robolectric.buildActivity(UserCenterActivity.class, intent).setup().get();
        TextView nick = center.findViewById(FtnnRes.RId("userinfo_nickname"));
        TextView balance = center.findViewById(FtnnRes.RId("inquiry_bar"));
        runUntil(() -> balance.getText().length() > 0);
        System.out.println("[host] user center opened from the floating logo: " + nick.getText() + ", " + balance.getText());
        center.findViewById(FtnnRes.RId("userinfo_switch_user")).performClick();
        ShadowDialog.getLatestDialog().findViewById(FtnnRes.RId("btn_dialog_left")).performClick();
        center.findViewById(FtnnRes.RId("back_to_game")).performClick();
        panel.getContentView().findViewById(FtnnRes.RId("pop_window_list_hide")).performClick();
        System.out.println("[host] user center closed");
    }

    @Test
    public void play() throws Exception {
        ActivityController<ExampleGameActivity> controller =
                Robolectric.buildActivity(ExampleGameActivity.class).setup();
        game = controller.get();
        runUntil(() -> game.lines >= 1);
        int loggedIn = game.lines + 1;
        game.login();
        signIn("tester", "123456");
        runUntil(() -> game.lines >= loggedIn);
        play(game::showAccount, 2);
        play(game::recharge, 1);
        play(game::checkUpgrade, 1);
        play(game::downloadUpgrade, 1);
        Intent install = shadowOf(game).getNextStartedActivity();
        System.out.println("[host] the system installer is asked to install " + install.getData());
        visitUserCenter();
        int switched = game.lines + 1;
        game.switchAccount();
        signIn("qqplayer", "qq8888");
        runUntil(() -> game.lines >= switched);
        play(() -> game.forget("tester"), 1);
        play(game::logout, 1);
        play(game::consoleRecharge, 1);
        controller.pause().stop().destroy();
    }
}
