// Stand-in for xUtils 2's HttpUtils (xUtils 2 is not served by any registry): a small working
// replacement that sends the request with HttpURLConnection on a background thread and delivers the
// UTF-8 answer, or the failure, on the main thread.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpUtils {
	private static final int TIMEOUT_MS = 10000;

	public HttpUtils() {}

	/**
	 * Returns nothing in this stub, unlike xUtils 2, whose send returns an HttpHandler that can
	 * cancel the request.
	 */
	public <T> void send(final HttpRequest.HttpMethod method, final String url, final RequestParams params,
			final RequestCallBack<T> callBack) {
		Thread t = new Thread(() -> {
			Runnable result;
			try {
				final String text = request(method, url, params == null ? "" : params.toFormEncoded());
				result = () -> {
					@SuppressWarnings("unchecked") T value = (T) text;
					callBack.onSuccess(new ResponseInfo<T>(value));
				};
			} catch (HttpException e) {
				result = () -> callBack.onFailure(e, e.getMessage());
			} catch (IOException | RuntimeException e) {
				final HttpException he = new HttpException(e);
				result = () -> callBack.onFailure(he, String.valueOf(e));
			}
			if (callBack != null) new Handler(Looper.getMainLooper()).post(result);
		}, "HttpUtils");
		t.setDaemon(true);
		t.start();
	}

	private static String request(HttpRequest.HttpMethod method, String url, String form) throws IOException, HttpException {
		boolean post = method == HttpRequest.HttpMethod.POST;
		if (!post && !form.isEmpty()) url += (url.indexOf('?') < 0 ? "?" : "&") + form;
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		try {
			c.setConnectTimeout(TIMEOUT_MS);
			c.setReadTimeout(TIMEOUT_MS);
			c.setRequestMethod(post ? "POST" : "GET");
			if (post) {
				byte[] body = form.getBytes(StandardCharsets.UTF_8);
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				c.setFixedLengthStreamingMode(body.length);
				try (OutputStream out = c.getOutputStream()) { out.write(body); }
			}
			int code = c.getResponseCode();
			if (code >= 400) throw new HttpException(code, "HTTP " + code + " " + c.getResponseMessage());
			try (InputStream in = c.getInputStream()) {
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				byte[] b = new byte[8192];
				for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
				return new String(buf.toByteArray(), StandardCharsets.UTF_8);
			}
		} finally {
			c.disconnect();
		}
	}
}
