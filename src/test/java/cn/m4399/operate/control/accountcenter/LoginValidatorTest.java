/*
 * Checks how LoginValidator turns the server's validation answer into a pass or a fail, without
 * any network. answer builds a validator, sets its private validate-only flag and its listener by
 * reflection, and then invokes the private parseValResult. It passes the answer as JSON, or null
 * when no answer came back. Results collect in seen as "pass <uid>" or "fail <text>". Setup builds
 * a config and initialises SDKEnvironment, whose stored user decides the null case.
 */
package cn.m4399.operate.control.accountcenter;

import static org.junit.Assert.assertEquals;

import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.SdkTestBase;
import cn.m4399.operate.User;
import cn.m4399.operate.model.userinfo.OnlineUser;
import cn.m4399.operate.provider.SDKEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class LoginValidatorTest extends SdkTestBase {

    private final List<String> seen = new ArrayList<>();

    @Before
    public void environment() {
        new OperateCenterConfig.Builder(game).build();
        SDKEnvironment.getInstance().init(game.getApplicationContext());
    }

    /** Hands a validator the server's answer to a validation. */
    private void answer(boolean validateOnly, String response) throws Exception {
        LoginValidator validator = new LoginValidator();
        set(validator, "mValOnly", validateOnly);
        set(validator, "mListener", new LoginValidator.OnValidatedListener() {
            @Override
            public void onValidatePass(User user) {
                seen.add("pass " + user.getUid());
            }

            @Override
            public void onValidateFail(String resultUrl) {
                seen.add("fail " + resultUrl);
            }
        });
        // parseValResult is private, so reflection reaches it; a null JSON stands for a request
        // that got no answer.
        Method parse = LoginValidator.class.getDeclaredMethod("parseValResult", JSONObject.class);
        parse.setAccessible(true);
        parse.invoke(validator, response == null ? null : new JSONObject(response));
    }

    private static void set(Object target, String field, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }

    @Test
    public void loginPageAndOtherRefusals() throws Exception {
        // Code 98 fails with its message rather than its result, and an answer with no result
        // fails with null; the four answers give only three entries.
        answer(false, "{\"code\":\"99\",\"result\":\"https://ptlogin.gameportal.example/oauth2/authorize.html\"}");
        answer(false, "{\"code\":\"98\",\"result\":\"elsewhere\",\"message\":\"game closed\"}");
        answer(false, "{\"code\":\"77\"}");
        answer(true, "{\"code\":\"99\",\"result\":\"https://ptlogin.gameportal.example/oauth2/authorize.html\"}");
        assertEquals("[fail https://ptlogin.gameportal.example/oauth2/authorize.html, fail game closed, fail null]",
                seen.toString());
    }

    @Test
    public void networkErrorWhileValidatingOnlyKeepsAStoredSession() throws Exception {
        // With no stored user, a null answer fails even in validate-only mode.
        answer(true, null);
        assertEquals("[fail null]", seen.toString());
        // Stores a logged-in user with uid 10001, which a validate-only check passes with when the
        // answer is null.
        SDKEnvironment.getInstance().updateUserInfo(
                new OnlineUser("state-1", "code-1", "tester", "测试玩家", "10001", "", "0", "", "", "4399"));
        answer(true, null);
        assertEquals("[fail null, pass 10001]", seen.toString());
        // Without validate-only set, a null answer fails even though a user is stored.
        answer(false, null);
        assertEquals("[fail null, pass 10001, fail null]", seen.toString());
    }
}
