package cn.m4399.operate.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

	/**
	 * 计算文件的md5（小写十六进制），文件无法读取时返回null。
	 */
	public static String calculateFileMd5(File file) {
		try {
			InputStream in = new FileInputStream(file);
			try {
				MessageDigest digest = MessageDigest.getInstance("MD5");
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					digest.update(buffer, 0, read);
				}
				StringBuilder hex = new StringBuilder();
				for (byte b : digest.digest()) {
					hex.append(String.format("%02x", b));
				}
				return hex.toString();
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}
}
