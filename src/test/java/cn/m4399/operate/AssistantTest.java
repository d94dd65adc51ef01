package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import cn.m4399.operate.ui.activity.UserCenterActivity;
import cn.m4399.recharge.utils.common.FtnnRes;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AssistantTest extends SdkTestBase {

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void logoShowsAfterLoginMovesWhenDraggedAndOpensThePanel() throws Exception {
        initOnline("40027");
        login("tester", "123456");
        Application app = RuntimeEnvironment.getApplication();
        await("logo window", () -> shadowOf(app).getLatestPopupWindow() != null);
        PopupWindow logoWindow = shadowOf(app).getLatestPopupWindow();
        assertTrue(logoWindow.isShowing());
        View content = logoWindow.getContentView();
        View logo = content.findViewById(FtnnRes.RId("pop_window_logo"));
        await("logo laid out", logo::hasOnClickListeners);

        touch(content, MotionEvent.ACTION_DOWN, 10, 10);
        touch(content, MotionEvent.ACTION_MOVE, 60, 60);
        touch(content, MotionEvent.ACTION_MOVE, 200, 300);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) content.getRootView().getLayoutParams();
        assertEquals(200 - logo.getWidth() / 2, params.x);
        assertEquals(300 - logo.getHeight() / 2, params.y);
        touch(content, MotionEvent.ACTION_UP, 200, 300);

        // Lifted just past the slop, with no move after it: the next tap still reaches the logo.
        touch(content, MotionEvent.ACTION_DOWN, 10, 10);
        touch(content, MotionEvent.ACTION_MOVE, 30, 30);
        touch(content, MotionEvent.ACTION_UP, 30, 30);
        touch(content, MotionEvent.ACTION_DOWN, 10, 10);
        touch(content, MotionEvent.ACTION_UP, 10, 10);
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow panel = shadowOf(app).getLatestPopupWindow();
        assertNotSame(logoWindow, panel);
        assertTrue(panel.isShowing());
        panel.getContentView().findViewById(FtnnRes.RId("pop_window_list_user")).performClick();
        assertEquals(UserCenterActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Another app and the game center both answer the forums action.
        Intent forumsAction = new Intent("com.m4399.gamecenter.action.FORUMS_DETAILS");
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(forumsAction,
                activityIn("com.example.other", "ForumsActivity"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(forumsAction).setPackage("com.m4399.gamecenter"),
                activityIn("com.m4399.gamecenter", "ForumsActivity"));
        panel.getContentView().findViewById(FtnnRes.RId("pop_window_list_circle")).performClick();
        Intent forums = shadowOf(app).getNextStartedActivity();
        assertEquals("com.m4399.gamecenter.action.FORUMS_DETAILS", forums.getAction());
        assertEquals("only the game center gets the token", "com.m4399.gamecenter", forums.getPackage());

        panel.getContentView().findViewById(FtnnRes.RId("pop_window_list_hide")).performClick();
        assertFalse(panel.isShowing());
        assertTrue(logoWindow.isShowing());
    }
}
