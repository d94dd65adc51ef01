/*
 * Exercises the SDK's upgrade flow: the check, the download, the install, the dialogs that init
 * shows by itself, and when the loading dialog can be cancelled. check and downloadAndInstall call
 * the OperateCenter upgrade methods and run the main looper until their listeners answer, storing
 * the result in checked and the event trail in download. awaitInstallIntent then takes the
 * activity the game started and checks that it opens an APK. Game keys 40027, 40028 and 40029 lead
 * to a plain check, an automatic update dialog and a failed check. Produced files are compared by
 * MD5 with the expected APK, whether it was served whole or rebuilt from a patch.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import cn.m4399.operate.model.GameUpgradeInfo;
import cn.m4399.operate.model.callback.Callbacks;
import cn.m4399.operate.ui.widget.DialogErrorMsg;
import cn.m4399.operate.ui.widget.DialogLoading;
import cn.m4399.operate.ui.widget.DialogUpdate;
import cn.m4399.operate.utils.MD5;
import cn.m4399.recharge.utils.common.FtnnRes;

import io.sigpipe.jbsdiff.Diff;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class UpgradeTest extends SdkTestBase {

    /**
     * Upgrade files offered for game key 40027; the patch test writes its patch file into this
     * directory.
     */
    static final File UPGRADE = new File("stubs/server/data/upgrade/40027");
    static final File NEW_APK = new File(UPGRADE, "game-1.1.apk");

    private final AtomicReference<UpgradeInfo> checked = new AtomicReference<>();
    /**
     * Event trail from the download listener, for example "start success" or "start fail 3";
     * progress calls are not recorded.
     */
    private final StringBuilder download = new StringBuilder();

    private void check() {
        OperateCenter.getInstance().doCheck(game, checked::set);
        await("check", () -> checked.get() != null);
    }

    private void downloadAndInstall() {
        OperateCenter.getInstance().doDownload(game, new Callbacks.OnDownloadListener() {
            @Override
            public void onDownloadStart() {
                download.append("start ");
            }

            @Override
            public void onDownloadProgress(long downloaded, long fileSize) {
            }

            @Override
            public void onDownloadSuccess() {
                download.append("success");
            }

            @Override
            public void onDownloadFail(int errorCode, String message) {
                download.append("fail ").append(errorCode);
            }
        });
        // Either outcome ends the wait, so a failure shows its code in the assertion below instead
        // of ending in a timeout.
        await("download", () -> download.toString().contains("success") || download.toString().contains("fail"));
        assertEquals("start success", download.toString());
        // doInstall follows a successful download and leads to the started activity that
        // awaitInstallIntent picks up.
        OperateCenter.getInstance().doInstall(game);
    }

    private Intent awaitInstallIntent() {
        await("install intent", () -> shadowOf(game).peekNextStartedActivity() != null);
        // getNextStartedActivity removes the intent it returns, so each call consumes one started
        // activity.
        Intent install = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        return install;
    }

    @Test
    public void checkDownloadAndInstallTheNewApk() throws Exception {
        initOnline("40027");
        check();
        UpgradeInfo info = checked.get();
        assertEquals(UpgradeInfo.APK_CHECK_NEED_UPDATE, info.getResultCode());
        assertEquals("1.1", info.getVersionName());
        assertEquals("2", info.getVersionCode());
        assertEquals(UpgradeInfo.UPGRADE_TYPE_APK, info.getUpgradeType());
        assertEquals("修复了一些问题，提升了稳定性", info.getUpgradeMsg());
        // The server logs each request with its scheme, so the two checks below show that the
        // upgrade check went over https and not over plain http.
        String serverLog = new String(Files.readAllBytes(new File("stubs/server/run/server.log").toPath()), "UTF-8");
        assertTrue("the check goes over https", serverLog.contains("https POST /openapi/check-upgrade.html"));
        assertFalse(serverLog.contains("http POST /openapi/check-upgrade.html"));

        downloadAndInstall();
        // The intent's data path is the APK file the SDK produced, and its MD5 must equal the
        // expected APK's.
        File apk = new File(awaitInstallIntent().getData().getPath());
        assertEquals(MD5.calculateFileMd5(NEW_APK), MD5.calculateFileMd5(apk));
    }

    @Test
    public void patchRouteMergesTheInstalledApkWithThePatch() throws Exception {
        // The APK installed for the test app; its MD5 names the patch file, so the check finds a
        // patch for exactly this APK and answers with the patch type.
        File installed = new File(game.getApplicationInfo().sourceDir);
        File patch = new File(UPGRADE, MD5.calculateFileMd5(installed) + ".patch");
        try (OutputStream out = new FileOutputStream(patch)) {
            // Writes a bsdiff patch from the installed APK to the new one, so the merged result
            // must reproduce NEW_APK byte for byte.
            Diff.diff(Files.readAllBytes(installed.toPath()), Files.readAllBytes(NEW_APK.toPath()), out);
        }
        try {
            initOnline("40027");
            check();
            assertEquals(UpgradeInfo.UPGRADE_TYPE_PATCH, checked.get().getUpgradeType());
            downloadAndInstall();
            File apk = new File(awaitInstallIntent().getData().getPath());
            assertTrue(apk.getName().endsWith(".apk"));
            assertEquals(MD5.calculateFileMd5(NEW_APK), MD5.calculateFileMd5(apk));
        } finally {
            // Removes the patch so that later tests sharing the directory get the whole-APK route
            // again.
            patch.delete();
        }
    }

    @Test
    public void autoUpdateShowsTheDialogThenTheProgress() {
        // With key 40028, init shows the update dialog without any call from the test.
        initOnline("40028");
        await("update dialog", () -> ShadowDialog.getLatestDialog() instanceof DialogUpdate);
        Dialog update = ShadowDialog.getLatestDialog();
        assertTrue(update.isShowing());
        TextView title = update.findViewById(FtnnRes.RId("tv_dialog_title"));
        assertEquals("发现新版本 1.1", title.getText().toString());
        // The right button starts the download; the loading dialog shows its progress, and the
        // flow ends in the install intent.
        update.findViewById(FtnnRes.RId("btn_dialog_right")).performClick();
        await("progress dialog", () -> ShadowDialog.getLatestDialog() instanceof DialogLoading);
        awaitInstallIntent();
    }

    @Test
    public void onlyAnOptionalDownloadCanBeCancelledAndItsTimerStopsWithTheDialog() throws Exception {
        // A default config is enough for DialogLoading to be built; no init or server is involved.
        new OperateCenterConfig.Builder(game).build();
        // compel 0 makes an optional update and 1 a forced one, through the is_compel field.
        for (int compel = 0; compel <= 1; compel++) {
            DialogLoading loading = new DialogLoading(game);
            loading.buildDialogInfo(new GameUpgradeInfo(game.getCacheDir().getPath(),
                    new JSONObject("{\"version\":\"1.1\",\"size\":\"1\",\"size_byte\":1048576,\"is_compel\":" + compel + "}")));
            loading.show();
            loading.onProgressStart();
            loading.onBackPressed();
            // Back dismisses the dialog only when compel is 0; a forced download keeps showing.
            assertEquals("cancelled by back: compel " + compel, compel == 0, !loading.isShowing());
            loading.dismiss();
        }
        // Drains the main looper, waits, then expects nothing newly queued, which there would be
        // if the progress timer kept running after dismiss.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(1500);
        assertTrue("no timer tick after dismiss", shadowOf(Looper.getMainLooper()).isIdle());
    }

    @Test
    public void failedAutoCheckShowsTheErrorDialog() {
        // With key 40029 the automatic check fails, and the error dialog's message starts with
        // error code 16.
        initOnline("40029");
        await("error dialog", () -> ShadowDialog.getLatestDialog() instanceof DialogErrorMsg);
        TextView msg = ShadowDialog.getLatestDialog().findViewById(FtnnRes.RId("tv_dialog_msg"));
        assertNotNull(msg);
        assertTrue(msg.getText().toString().startsWith("错误码：16"));
    }
}
