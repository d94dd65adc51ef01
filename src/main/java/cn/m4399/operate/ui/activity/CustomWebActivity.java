/*
 * Hosts one full-screen web fragment that loads the URL from the intent extra, using the
 * configured screen orientation, and finishes itself when the fragment's close callback fires.
 * onCreate builds the container layout in code and gives it a fixed ID so the fragment transaction
 * can target it. It sets up the fragment before committing it. Back key presses are passed to the
 * fragment.
 */
package cn.m4399.operate.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.widget.LinearLayout;

import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.ui.fragment.CustomWebClient;
import cn.m4399.operate.ui.fragment.CustomWebFragment;
import cn.m4399.recharge.utils.common.FtnnRes;

public class CustomWebActivity extends FragmentActivity {
    protected static final String TAG = "CustomWebActivity";

    /**
     * Intent extra key read in onCreate; a missing extra passes a null URL to the fragment.
     */
    public static final String EXTRA_WEB_URL = "custom.web.url";
    
    // 容器布局ID
    private int layoutID = 1134100481;
    CustomWebFragment webFragment = null;
    private String mLoadingUrl;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 旋转屏幕
        setRequestedOrientation(OperateCenterConfig.getConfig().getOrientation());

        LinearLayout linear = new LinearLayout(this);
        // The replace call below targets this ID, so the container must carry it.
        linear.setId(layoutID);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        linear.setLayoutParams(params);
        setContentView(linear);

        webFragment = new CustomWebFragment();
        webFragment.setTitle(FtnnRes.RStringStr("m4399_ope_game_store"));
        mLoadingUrl = getIntent().getStringExtra(EXTRA_WEB_URL);
        webFragment.setUrl(mLoadingUrl);
        // Closing the web view ends the activity after the default close handling runs.
        webFragment.setWebClient(new CustomWebClient() {
            public void onCloseWebView(CustomWebFragment customWebFragment) {
                super.onCloseWebView(customWebFragment);
                CustomWebActivity.this.finish();
            }
        });
        getSupportFragmentManager().beginTransaction().replace(layoutID, webFragment)
                .commit();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (webFragment != null) {
                    webFragment.onKeyCodeBack();
                }
        }
        // Always reports the key as unhandled, even after Back has been passed to the fragment.
        return false;
    }
}
