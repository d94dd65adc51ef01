/*
 * Checks how GameUpgradeInfo treats files already in the game's cache directory. It builds the
 * info from the cache directory path and an upgrade JSON. Each test seeds an apk, a patch and the
 * upgrade meta file there, then builds an info. It asserts which route the info picks (whole apk
 * or patch), which temp file it names and which seeded files survive. The @Before method builds
 * the OperateCenterConfig before reading the cache directory and placing the meta file in it.
 */
package cn.m4399.operate.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.SdkTestBase;
import cn.m4399.operate.utils.MD5;
import cn.m4399.recharge.utils.common.FtnnIOUtils;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class GameUpgradeInfoTest extends SdkTestBase {

    private File dir;
    private File meta;

    @Before
    public void downloadDir() {
        new OperateCenterConfig.Builder(game).build();
        dir = game.getCacheDir();
        meta = new File(dir, GameUpgradeInfo.UPGRADE_META_FILE);
    }

    /**
     * Builds an info whose JSON always carries package "game", version code 1 and file md5
     * "apk-md5". The extra text is pasted just before the closing brace, so it must be empty or
     * begin with a comma, as in ",\"patch\":...".
     */
    private GameUpgradeInfo info(String extra) throws Exception {
        return new GameUpgradeInfo(dir.getPath(), new JSONObject("{\"packag\":\"game\",\"versioncode\":1,"
                + "\"md5_file\":\"apk-md5\"" + extra + "}"));
    }

    @Test
    public void apkDownloadIsKeptOnlyWhileTheMetaFileMatches() throws Exception {
        File apk = new File(dir, "game.apk");
        Files.write(apk.toPath(), new byte[] {1, 2, 3});
        // The meta file holds "apk-md5", the same as md5_file. The three seeded bytes are then
        // expected to stay as a partial download to resume, not a finished local apk.
        FtnnIOUtils.writeFile(meta, "apk-md5");
        GameUpgradeInfo info = info("");
        assertFalse(info.isPatchPrimary());
        assertEquals(apk.getPath(), info.getTempFilePath());
        assertFalse(info.haveLocalApk());
        assertTrue("a partial download resumes", apk.exists());

        // With a different md5 in the meta, the next info is expected to delete both the partial
        // apk and the meta file.
        FtnnIOUtils.writeFile(meta, "older-md5");
        info("");
        assertFalse(apk.exists() || meta.exists());
    }

    @Test
    public void patchRouteClearsAStalePatchAndItsApk() throws Exception {
        File patch = new File(dir, "game.apk.patch");
        File merged = new File(dir, "game.apk");
        Files.write(patch.toPath(), new byte[] {1});
        Files.write(merged.toPath(), new byte[] {2});
        // The meta holds the patch md5. With a patch url in the JSON, the info takes the patch
        // route and keeps both the partial patch and the apk beside it.
        FtnnIOUtils.writeFile(meta, "patch-md5");
        GameUpgradeInfo info = info(",\"patch\":\"http://x/p.patch\",\"patchMd5\":\"patch-md5\"");
        assertTrue(info.isPatchPrimary());
        assertEquals(patch.getPath(), info.getTempFilePath());
        assertTrue(patch.exists() && merged.exists());

        // A new patchMd5 no longer matches the meta, so building again is expected to delete the
        // patch, the apk and the meta.
        info(",\"patch\":\"http://x/p.patch\",\"patchMd5\":\"new-patch-md5\"");
        assertFalse(patch.exists() || merged.exists() || meta.exists());
    }

    @Test
    public void aDownloadedApkOfTheNewVersionIsInstallableAtOnce() throws Exception {
        File installed = new File(game.getApplicationInfo().sourceDir);
        File apk = new File(dir, "game.apk");
        // Copies the running app's installed apk into the cache so its real md5 can be given as
        // md5_file. A complete file with that md5 is expected to count as a local apk.
        Files.copy(installed.toPath(), apk.toPath());
        String md5 = MD5.calculateFileMd5(apk);
        GameUpgradeInfo info = new GameUpgradeInfo(dir.getPath(), new JSONObject(
                "{\"packag\":\"game\",\"versioncode\":1,\"md5_file\":\"" + md5 + "\"}"));
        assertTrue(info.haveLocalApk());
        // Only the version code differs (2 instead of 1), and the same file is then expected not
        // to count as a local apk.
        GameUpgradeInfo newer = new GameUpgradeInfo(dir.getPath(), new JSONObject(
                "{\"packag\":\"game\",\"versioncode\":2,\"md5_file\":\"" + md5 + "\"}"));
        assertFalse(newer.haveLocalApk());
    }
}
