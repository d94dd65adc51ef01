/*
 * Tests how DataCollector's screen broadcast receiver and its GameStateWatcher move the game
 * between the active and resigned states. The process list the watcher reads comes from
 * ActivityManager and is set through the Robolectric shadow by foreground. screen hands the
 * receiver one broadcast and then runs the watcher once. The watcher's mCurrState and
 * HeartBeat.GameState are static, so setup puts both back to the active state before each test.
 */
package cn.m4399.operate.control.collect;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.SdkTestBase;
import cn.m4399.operate.provider.SDKEnvironment;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

public class GameStateWatcherTest extends SdkTestBase {

    private DataCollector collector;

    @Before
    public void collector() {
        new OperateCenterConfig.Builder(game).build();
        SDKEnvironment.getInstance().init(game.getApplicationContext());
        collector = new DataCollector(game.getApplicationContext());
        GameStateWatcher.mCurrState = DataCollector.APP_DID_BECOME_ACTIVE;
        HeartBeat.GameState = DataCollector.APP_DID_BECOME_ACTIVE;
        foreground(game, true);
    }

    /** Lists the game's process, in the foreground or the background. */
    static void foreground(Context game, boolean visible) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = game.getPackageName();
        process.importance = visible ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        ActivityManager am = (ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Collections.singletonList(process));
    }

    private void screen(String action) {
        // GameStateBroadcastReceiver is an inner class, so it is created on collector.
        collector.new GameStateBroadcastReceiver().onReceive(game, new Intent(action));
        collector.mGameStateWatcher.run();
    }

    @Test
    public void screenOffResignsEvenInTheForegroundUntilUnlocked() {
        // Screen off sets the heartbeat state to resigned at once, even though the process is in
        // the foreground; another watcher run keeps the watcher resigned as well.
        screen(Intent.ACTION_SCREEN_OFF);
        assertEquals(DataCollector.APP_WILL_RESIGN_ACTIVE, HeartBeat.GameState);
        collector.mGameStateWatcher.run();
        assertEquals(DataCollector.APP_WILL_RESIGN_ACTIVE, GameStateWatcher.mCurrState);

        // Unlocking while in the foreground brings both states back to active.
        screen(Intent.ACTION_USER_PRESENT);
        assertEquals(DataCollector.APP_DID_BECOME_ACTIVE, HeartBeat.GameState);
        assertEquals(DataCollector.APP_DID_BECOME_ACTIVE, GameStateWatcher.mCurrState);
    }

    @Test
    public void unlockInTheBackgroundStaysResignedWithoutAReport() {
        screen(Intent.ACTION_SCREEN_OFF);
        foreground(game, false);
        // A marker value that shows whether anything reports a state during the background unlock.
        HeartBeat.GameState = "untouched";
        screen(Intent.ACTION_USER_PRESENT);
        assertEquals(DataCollector.APP_WILL_RESIGN_ACTIVE, GameStateWatcher.mCurrState);
        assertEquals("untouched", HeartBeat.GameState);

        foreground(game, true);
        // Returning to the foreground is enough for the next run to report active.
        collector.mGameStateWatcher.run();
        assertEquals(DataCollector.APP_DID_BECOME_ACTIVE, HeartBeat.GameState);

        // No process list at all (the shadow then answers null) counts as resigned.
        ActivityManager am = (ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Collections.emptyList());
        collector.mGameStateWatcher.run();
        assertEquals(DataCollector.APP_WILL_RESIGN_ACTIVE, GameStateWatcher.mCurrState);
    }
}
