/*
 * Checks that init sends a launch event and a heartbeat to the server's collect log. Only what is
 * appended after the test starts is read, and that text must also carry the game key.
 */
package cn.m4399.operate.control.collect;

import static org.junit.Assert.assertTrue;

import cn.m4399.operate.SdkTestBase;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class DataCollectionTest extends SdkTestBase {

    static final File COLLECT_LOG = new File("stubs/server/run/collect.log");

    private static String log() {
        try {
            // A missing log counts as empty, so before is 0 when the log does not exist yet.
            return COLLECT_LOG.isFile() ? new String(Files.readAllBytes(COLLECT_LOG.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void launchAndHeartbeatReachTheServer() {
        // A new game process starts in the launching state, in the foreground.
        GameStateWatcherTest.foreground(game, true);
        GameStateWatcher.mCurrState = DataCollector.APP_DID_FINISH_LAUNCHING;
        HeartBeat.GameState = DataCollector.APP_DID_FINISH_LAUNCHING;
        int before = log().length();
        initOnline("40027");
        // Each event is logged as its name, a tab, then a JSON object, hence the "\t{" after each
        // name.
        await("collect log", () -> log().substring(before).contains("APP_DID_FINISH_LAUNCHING\t{")
                && log().substring(before).contains("APP_HEARTBEAT\t{"));
        assertTrue(log().substring(before).contains("\"GAME_KEY\":\"40027\""));
    }
}
