package cn.lantaria.pgps.util;

import java.security.MessageDigest;

/**
 * MD5 digest of a text as 32 lower-case hex digits.
 */
public class Md5 {

	public String md5String(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}
}
