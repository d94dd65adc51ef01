/*
 * Opens the user center after a real init and login, and works its action list: binding a phone on
 * a web page, closing a page, logging out, and a page whose session has ended. The helpers find
 * views by resource name through FtnnRes and click list rows by position. openPage wraps the
 * opened WebView in WebPageHost so the test can fill and submit its form. A page opens inside the
 * same activity, so awaitUserCenterBack waits for the WebView to go away and then counts the
 * action lists in the whole view tree.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.example.WebPageHost;
import cn.m4399.operate.ui.activity.UserCenterActivity;
import cn.m4399.recharge.utils.common.FtnnRes;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class UserCenterTest extends SdkTestBase {

    private UserCenterActivity center;

    private UserCenterActivity openUserCenter() throws Exception {
        initOnline("40027");
        login("tester", "123456");
        center = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
        return center;
    }

    private String text(String id) {
        return ((TextView) center.findViewById(FtnnRes.RId(id))).getText().toString();
    }

    private void clickAction(int position) {
        ListView list = center.findViewById(FtnnRes.RId("usercenter_action_list_view"));
        // getView builds the row view the click is reported with; the position also serves as the
        // item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Opens an action's web page and returns the page host on it. */
    private WebPageHost openPage(int position) throws Exception {
        clickAction(position);
        await("web page", () -> webViewOf(center) != null);
        return new WebPageHost(webViewOf(center)).load();
    }

    /**
     * Counts the views carrying id in the tree under view, the view itself included, by
     * depth-first recursion; a layout with one matching child gives 1.
     */
    private static int count(View view, int id) {
        int n = view.getId() == id ? 1 : 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                n += count(((ViewGroup) view).getChildAt(i), id);
            }
        }
        return n;
    }

    /** The page is gone and the one user center is shown again. */
    private void awaitUserCenterBack() {
        await("user center back", () -> webViewOf(center) == null);
        // Exactly one list must be shown on return: neither zero nor a second copy.
        assertEquals(1, count(center.getWindow().getDecorView(), FtnnRes.RId("usercenter_action_list_view")));
    }

    @Test
    public void showsTheUserBindsAPhoneAndLogsOut() throws Exception {
        openUserCenter();
        assertEquals("测试玩家", text("userinfo_nickname"));
        // The balance fills in from a later server reply, so it is awaited rather than read at
        // once.
        await("balance", () -> text("inquiry_bar").equals("余额：0游币"));

        // Row 0 is the phone-binding page; submitting the number returns to the user center and
        // refreshes that row's subtitle.
        openPage(0).submit("value", "13900000000");
        awaitUserCenterBack();
        await("refreshed", () -> "绑定手机成功".equals(ShadowToast.getTextOfLatestToast()));
        await("phone shown", () -> text("usercenter_action_item_sub_title").equals("13900000000"));

        openPage(1);
        center.findViewById(FtnnRes.RId("webview_close")).performClick();
        awaitUserCenterBack();

        // Row 2 asks for logout through a confirm dialog, whose right button confirms it.
        clickAction(2);
        ShadowDialog.getLatestDialog().findViewById(FtnnRes.RId("btn_dialog_right")).performClick();
        assertTrue(center.isFinishing());
        assertTrue(loggedOutByUser);
        assertFalse(OperateCenter.getInstance().isLogin());
        // After logout, the current account is still an object, but its uid is empty.
        assertEquals("", OperateCenter.getInstance().getCurrentAccount().getUid());
    }

    @Test
    public void anExpiredSessionOnAPageReturnsWithTheTimeoutWarning() throws Exception {
        openUserCenter();
        clickAction(0);
        await("web page", () -> webViewOf(center) != null);
        final boolean[] ended = {false};
        // Only code 32 sets ended, so any other logout result makes the wait below time out.
        OperateCenter.getInstance().logout((success, code) -> ended[0] = code == 32);
        await("session ended", () -> ended[0]);
        WebPageHost page = new WebPageHost(webViewOf(center)).load();
        // The page now answers with an expired session. The SDK closes the page, returns to the
        // list and shows the timeout toast.
        assertTrue(page.body().contains("session expired"));
        awaitUserCenterBack();
        assertEquals("登录已超时，请重新操作", ShadowToast.getTextOfLatestToast());
    }
}
