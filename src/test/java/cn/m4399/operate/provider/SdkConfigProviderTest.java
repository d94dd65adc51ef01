/*
 * Checks when SdkConfigProvider falls back to a stored config after a fetch fails. The fetch
 * helper runs one init call and blocks in await until the listener sets an answer. A success
 * becomes "config <client_id>" and a failure becomes "failure".
 */
package cn.m4399.operate.provider;

import static org.junit.Assert.assertEquals;

import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.SdkTestBase;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;

public class SdkConfigProviderTest extends SdkTestBase {

    private String fetch(boolean preload) {
        // The listener can be called on another thread, so the answer goes through an
        // AtomicReference that await polls until it is non-null.
        final AtomicReference<String> answer = new AtomicReference<>();
        new SdkConfigProvider(game.getApplicationContext()).init(preload,
                new SdkConfigProvider.OnSdkConfigInitedListener() {
                    @Override
                    public void onSuccess(JSONObject sdkConfig) {
                        answer.set("config " + sdkConfig.optString("client_id"));
                    }

                    @Override
                    public void onFailure() {
                        answer.set("failure");
                    }
                });
        await("config answer", () -> answer.get() != null);
        return answer.get();
    }

    @Test
    public void aFailedFetchFallsBackToTheStoredConfigUnlessPreloading() {
        new OperateCenterConfig.Builder(game).setGameKey("40027").build();
        SDKEnvironment.getInstance().init(game.getApplicationContext());
        // The order matters. The first failed fetch has nothing stored and fails. The preload
        // fetch for key 40027 succeeds. A later failed non-preload fetch is then expected to fall
        // back to that config, while a failed preload fetch still reports failure.
        assertEquals("failure", fetchFor("no-such-game", false));
        assertEquals("config c40027", fetchFor("40027", true));
        assertEquals("config c40027", fetchFor("no-such-game", false));
        assertEquals("failure", fetchFor("no-such-game", true));
    }

    private String fetchFor(String gameKey, boolean preload) {
        // Sets the game key on the shared environment's game info, which the next fetch is
        // expected to use.
        SDKEnvironment.getInstance().getGameInfo().setGameKey(gameKey);
        return fetch(preload);
    }
}
