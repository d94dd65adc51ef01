/*
 * Stand-in for the recharge library's string helpers.
 */
package cn.m4399.recharge.utils.common;

public class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static int str2Int(String str, int defaultValue) {
        try {
            return Integer.parseInt(str.trim());
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    /** True for a non-empty string of digits only. */
    public static boolean checkDigitalString(String str) {
        return !isEmpty(str) && str.matches("[0-9]+");
    }
}
