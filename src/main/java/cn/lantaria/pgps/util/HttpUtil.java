package cn.lantaria.pgps.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP calls to the company server. Each returns the answer's text in the given charset, or
 * "" when anything fails.
 */
public class HttpUtil {

	public static String getHttpGet(String url, String charset) {
		return request(url, "GET", null, charset);
	}

	public static String getHttpPost(String url, String charset) {
		return request(url, "POST", new byte[0], charset);
	}

	static String request(String url, String method, byte[] body, String charset) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(encodeUrl(url)).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			conn.setRequestMethod(method);
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/octet-stream");
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			if (conn.getResponseCode() >= 400) {
				return "";
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0) {
				bytes.write(buffer, 0, n);
			}
			in.close();
			return new String(bytes.toByteArray(), charset);
		} catch (Exception e) {
			return "";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Percent-encodes the spaces and non-ASCII text (such as Chinese) that callers put into a URL;
	 * everything else is left as written.
	 */
	static String encodeUrl(String url) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (char ch : url.toCharArray()) {
			if (ch == ' ' || ch > 127) {
				for (byte b : String.valueOf(ch).getBytes("UTF-8")) {
					sb.append(String.format("%%%02X", b & 0xff));
				}
			} else {
				sb.append(ch);
			}
		}
		return sb.toString();
	}
}
