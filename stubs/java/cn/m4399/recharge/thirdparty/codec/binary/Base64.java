/*
 * Stand-in for the recharge library's bundled Base64 codec: commons-codec does the work.
 */
package cn.m4399.recharge.thirdparty.codec.binary;

public class Base64 {

    public static byte[] decodeBase64(String base64) {
        return org.apache.commons.codec.binary.Base64.decodeBase64(base64);
    }
}
