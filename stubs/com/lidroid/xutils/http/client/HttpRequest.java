// Stand-in for xUtils 2's HttpRequest (xUtils 2 is not served by any registry): only the method enum.
package com.lidroid.xutils.http.client;

public class HttpRequest {
	public enum HttpMethod { GET, POST }
}
