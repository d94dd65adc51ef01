/*
 * Stand-in for the recharge library's file helpers.
 */
package cn.m4399.recharge.utils.common;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FtnnIOUtils {

    public static boolean checkExternalStorage() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static File getExternalFile(String name) {
        return new File(Environment.getExternalStorageDirectory(), name);
    }

    /** The file's text, or null when it can't be read. */
    public static String readFile(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean writeFile(File file, String content) {
        try {
            Files.write(file.toPath(), String.valueOf(content).getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            FtnnLog.w("FtnnIOUtils", "Unable to write " + file + ": " + e.getMessage());
            return false;
        }
    }
}
