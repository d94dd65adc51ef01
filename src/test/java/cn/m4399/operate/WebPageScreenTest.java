/*
 * Opens CustomWebActivity directly with a URL extra and checks its toolbar. The page loads that
 * URL, the back and forward buttons drive the WebView's history, and both close buttons finish the
 * activity. ShadowWebView records loads and history calls, so the tests read those records instead
 * of rendering pages.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import cn.m4399.operate.ui.activity.CustomWebActivity;
import cn.m4399.recharge.utils.common.FtnnRes;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

public class WebPageScreenTest extends SdkTestBase {

    private CustomWebActivity open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CustomWebActivity.class)
                .putExtra(CustomWebActivity.EXTRA_WEB_URL, url);
        return Robolectric.buildActivity(CustomWebActivity.class, intent).setup().get();
    }

    @Test
    public void loadsItsUrlAndTheCloseButtonFinishesIt() {
        String url = "https://m.gameapi.example/openapi/store.html";
        CustomWebActivity page = open(url);
        // The shadow keeps the last URL passed to loadUrl, which must be the extra unchanged.
        assertEquals(url, shadowOf((WebView) webViewOf(page)).getLastLoadedUrl());
        page.findViewById(FtnnRes.RId("back_to_game")).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void historyButtonsMoveThroughThePagesAndCloseFinishes() {
        CustomWebActivity page = open("https://m.gameapi.example/openapi/store.html");
        ShadowWebView web = shadowOf((WebView) webViewOf(page));
        // Two history entries give the back button somewhere to go and the forward button a way to
        // return.
        web.pushEntryToHistory("https://m.gameapi.example/openapi/store.html");
        web.pushEntryToHistory("https://m.gameapi.example/openapi/store.html?page=2");
        page.findViewById(FtnnRes.RId("webview_go_back")).performClick();
        assertEquals(1, web.getGoBackInvocations());
        page.findViewById(FtnnRes.RId("webview_go_forward")).performClick();
        assertEquals(1, web.getGoForwardInvocations());
        page.findViewById(FtnnRes.RId("webview_close")).performClick();
        assertTrue(page.isFinishing());
    }
}
