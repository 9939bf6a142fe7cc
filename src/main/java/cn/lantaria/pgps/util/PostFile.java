package cn.lantaria.pgps.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Uploads photo bytes as the body of a POST and returns the server's answer.
 */
public class PostFile {

	public static String uploadFile(byte[] data, String url) {
		return HttpUtil.request(url, "POST", data, "UTF-8");
	}

	/**
	 * Posts the file's bytes; a null file posts an empty body.
	 */
	public static String uploadImg(File file, String url) throws IOException {
		byte[] data = new byte[0];
		if (file != null) {
			data = new byte[(int) file.length()];
			FileInputStream in = new FileInputStream(file);
			try {
				int off = 0;
				while (off < data.length) {
					int n = in.read(data, off, data.length - off);
					if (n < 0) break;
					off += n;
				}
			} finally {
				in.close();
			}
		}
		return uploadFile(data, url);
	}
}
