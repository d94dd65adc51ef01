/*
 * Feeds checkTimeoutResponse five responses, among them null, and records which listener method
 * fires for each one.
 */
package cn.m4399.operate.control.accountcenter;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountJsHandlerTest {

    @Test
    public void detectsAnExpiredSessionAndAnExpiredToken() {
        final List<String> seen = new ArrayList<>();
        AccountJsHandler handler = new AccountJsHandler();
        handler.setListener(new AccountJsHandler.AccountUrlListener() {
            @Override
            public void tokenExpired(String response) {
                seen.add("token");
            }

            @Override
            public void timeout(String response) {
                seen.add("timeout");
            }
        });
        handler.checkTimeoutResponse("{\"error\":\"INVALID_REQUEST\",\"error_description\":\"Session Expired\"}");
        handler.checkTimeoutResponse("invalid_request: access token is invalid or expired");
        handler.checkTimeoutResponse("session expired");
        handler.checkTimeoutResponse("<form>绑定手机</form>");
        handler.checkTimeoutResponse(null);
        // Two callbacks in all, timeout before token, so three of the five responses trigger
        // nothing, and the null response must not throw.
        assertEquals("[timeout, token]", seen.toString());
    }
}
