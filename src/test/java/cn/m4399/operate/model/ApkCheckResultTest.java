/*
 * Checks how ApkCheckResult reads the upgrade-check answer. It maps server codes to its own result
 * codes and messages, and it clears earlier download files from the directory it is given when no
 * update is needed. check builds a result over the game's cache directory from a JSON answer.
 */
package cn.m4399.operate.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.m4399.operate.SdkTestBase;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;

public class ApkCheckResultTest extends SdkTestBase {

    private ApkCheckResult check(String answer) throws Exception {
        return new ApkCheckResult(game.getCacheDir().getPath(), new JSONObject(answer));
    }

    @Test
    public void noUpdateClearsDownloadedPackagesOnly() throws Exception {
        File dir = game.getCacheDir();
        File apk = new File(dir, "a.apk");
        File patch = new File(dir, "a.apk.patch");
        File meta = new File(dir, ".upgrade_meta");
        File other = new File(dir, "other.txt");
        for (File f : new File[] {apk, patch, meta, other}) {
            // createNewFile returning true shows that each file was absent before the check.
            assertTrue(f.createNewFile());
        }
        ApkCheckResult result = check("{\"code\":\"101\",\"message\":\"no update\"}");
        assertEquals(ApkCheckResult.APK_CHECK_NO_UPDATE, result.getCode());
        assertNull(result.getUpgradeInfo());
        // The .apk, .patch and .upgrade_meta files are removed, while the unrelated file stays.
        assertFalse(apk.exists() || patch.exists() || meta.exists());
        assertTrue(other.exists());

        // A directory that does not exist yet must not stop a no-update answer from being read.
        File notYetMade = new File(dir, "upgrade");
        ApkCheckResult first = new ApkCheckResult(notYetMade.getPath(),
                new JSONObject("{\"code\":\"101\",\"message\":\"no update\"}"));
        assertEquals(ApkCheckResult.APK_CHECK_NO_UPDATE, first.getCode());
    }

    @Test
    public void eachServerCodeMapsToItsResult() throws Exception {
        // Code 100 carries the new version in result, and the version name and size come back
        // unchanged through toUpgradeInfo.
        ApkCheckResult update = check("{\"code\":\"100\",\"message\":\"ok\",\"result\":{\"packag\":\"p\","
                + "\"version\":\"1.1\",\"versioncode\":2,\"size\":\"1.5\",\"md5_file\":\"m\"}}");
        assertEquals(ApkCheckResult.APK_CHECK_NEED_UPDATE, update.getCode());
        assertNotNull(update.getUpgradeInfo());
        assertEquals("1.1", update.toUpgradeInfo().getVersionName());
        assertEquals("1.5", update.toUpgradeInfo().getUpgradeSize());

        assertEquals(ApkCheckResult.APK_CHECK_PARAM_ERROR, check("{\"code\":\"87\",\"message\":\"bad\"}").getCode());
        ApkCheckResult error = check("{\"code\":\"86\",\"message\":\"failed\",\"result\":{\"message\":\"no data\"}}");
        assertEquals(ApkCheckResult.APK_CHECK_ERROR, error.getCode());
        // For code 86 the message joins the top-level message and result.message with ", ".
        assertEquals("failed, no data", error.getMsg());
        ApkCheckResult unknown = check("{\"code\":\"500\"}");
        assertEquals(ApkCheckResult.APK_CHECK_UNKNOWN_ERROR, unknown.getCode());
        // An unrecognised code such as 500 gets a fixed fallback message.
        assertEquals("版本检测失败", unknown.getMsg());
    }
}
