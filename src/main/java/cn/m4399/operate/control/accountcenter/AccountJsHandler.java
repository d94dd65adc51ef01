/*
 * Bridge that page JavaScript calls with a server response, so that session timeouts and expired
 * access tokens reach a Java listener.
 */
package cn.m4399.operate.control.accountcenter;

import android.annotation.SuppressLint;
import android.webkit.JavascriptInterface;

import cn.m4399.recharge.utils.common.FtnnLog;

public class AccountJsHandler {
    private static final String TAG = "AccountUrlHandler";
    private AccountUrlListener mListener;

    public interface AccountUrlListener {
        void tokenExpired(String response);

        void timeout(String response);
    }

    /**
     * 判断是否请求超时或state参数无效过期
     */
    @JavascriptInterface
    @SuppressLint("DefaultLocale")
    public void checkTimeoutResponse(String response) {
        if (response != null) {
            // Matching is case-insensitive. For example, "Invalid_Request: Session Expired" lowers
            // to text holding both markers and triggers timeout. Responses matching neither pair
            // are ignored. setListener must have been called before a matching response arrives.
            String lowerResponse = response.toLowerCase();

            if (hasString(lowerResponse, "invalid_request")
                    && hasString(lowerResponse, "session expired")) {
                FtnnLog.d(TAG, "TIME OUT! RESPONSE:" + response);
                mListener.timeout(response);

            } else if (hasString(lowerResponse, "invalid_request")
                    && hasString(lowerResponse, "access token is invalid or expired")) {
                FtnnLog.d(TAG, "ACCESS TOKEN EXPIRED! RESPONSE:" + response);
                mListener.tokenExpired(response);
            }
        }
    }

    /**
     * Plain substring test that is true when str occurs anywhere in source.
     */
    private Boolean hasString(String source, String str) {
        if (source.indexOf(str) >= 0) {
            return true;
        }
        return false;
    }

    public void setListener(AccountUrlListener listener) {
        this.mListener = listener;
    }
}
