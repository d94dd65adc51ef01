/*
 * Logs the current user out. With no stored state it reports not-logged-in and stops. Otherwise it
 * clears the local account first and then tells the server, so the device is logged out locally
 * whether or not the request succeeds. The server reply only chooses the status code given to the
 * listener, which is kept in a static field shared with later calls.
 */
package cn.m4399.operate.control.accountcenter;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.provider.MARCO;
import cn.m4399.operate.provider.SDKEnvironment;
import cn.m4399.recharge.thirdparty.http.AsyncHttpClient;
import cn.m4399.recharge.thirdparty.http.JsonHttpResponseHandler;
import cn.m4399.recharge.thirdparty.http.RequestParams;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.StringUtils;

import org.apache.http.Header;
import org.json.JSONObject;

public class LogoutHelper {
	 protected static final String TAG = "LogoutHelper";
	    
	    /**
	     * No-op default. A non-null listener passed to logout replaces it for this and every later
	     * result.
	     */
	    private static OperateCenter.OnLogoutFinishedListener mListener = new OperateCenter.OnLogoutFinishedListener() {
            
            @Override
            public void onLogoutFinished(boolean isSucced, int statusCode) {
            }
        };
    
    public static void logout(OperateCenter.OnLogoutFinishedListener listener) {
        if (listener != null) {
            mListener = listener;
        }
        
        // 1.当前未登录，直接返回
        final SDKEnvironment sdkEnv = SDKEnvironment.getInstance();
        // The state is read before clearCurrentAccount wipes the user info, so the request below
        // still carries it.
        String state = sdkEnv.getUserInfo().getState();
        // This is the only report with false as the first argument; every path after the local
        // clear reports true.
        if (StringUtils.isEmpty(state)) {
            FtnnLog.v(TAG, "logout, not logging: " + sdkEnv.getUserInfo());
            mListener.onLogoutFinished(false, MARCO.LOGOUT_FAILED_NOT_LOGGING);
            return;
        }
        
        // 2.在线，在服务器注销。 不管注销成功还是网络失败，都需删除本地信息。
        AccountCenter.clearCurrentAccount();
        
        AsyncHttpClient client = new AsyncHttpClient();

        RequestParams params = new RequestParams();
        params.put("device", sdkEnv.toJSONString());
        // state
        params.put("state", state);

        FtnnLog.v(TAG, "logout normal, posting request");
        client.post("https://m.gameapi.example/openapi/oauth-out.html", params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                FtnnLog.v(TAG, "onSuccess: [ statusCode=" + statusCode + ", response=" + response + "]");
                // Code 100 with result "true" gives success, and 100 with any other result gives a
                // repeated logout. Code 95 gives not-logged-in, and any other code or a null body
                // gives unknown error. For example, {"code":"100","result":"false"} reports
                // LOGOUT_FAILED_REPEATED.
                if (response != null) {
                    String code = response.optString("code");
                    String result = response.optString("result");
                    if ("100".equals(code)) {
                        if (result.equals("true")) {
                            mListener.onLogoutFinished(true, MARCO.LOGOUT_SUCCESS);
                        } else {
                            mListener.onLogoutFinished(true, MARCO.LOGOUT_FAILED_REPEATED);
                        }
                    } else if ("95".equals(code)) {
                        // 未在线，注销成功
                        mListener.onLogoutFinished(true, MARCO.LOGOUT_FAILED_NOT_LOGGING);
                    } else {
                        mListener.onLogoutFinished(true, MARCO.LOGOUT_FAILED_ERROR_UNKNOWN);
                    }
                    
                } else {
                	  mListener.onLogoutFinished(true, MARCO.LOGOUT_FAILED_ERROR_UNKNOWN);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                FtnnLog.v(TAG, "onSuccess: [ statusCode=" + statusCode + ", responseString=" + responseString + "]");
                // Both failure overloads report NO_NETWORK, still with true, because the local
                // account is already gone.
                mListener.onLogoutFinished(true, MARCO.NO_NETWORK);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                FtnnLog.v(TAG, "onSuccess: [ statusCode=" + statusCode + ", errorResponse=" + errorResponse + "]");
                mListener.onLogoutFinished(true, MARCO.NO_NETWORK);
            }
        });
    }
    
}
