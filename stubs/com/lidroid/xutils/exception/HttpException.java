// Stand-in for xUtils 2's HttpException (xUtils 2 is not served by any registry).
package com.lidroid.xutils.exception;

public class HttpException extends Exception {
	private final int exceptionCode; // HTTP status, or 0 for I/O errors

	public HttpException(int exceptionCode, String message) {
		super(message);
		this.exceptionCode = exceptionCode;
	}

	public HttpException(Throwable cause) {
		super(String.valueOf(cause), cause);
		this.exceptionCode = 0;
	}

	public int getExceptionCode() { return exceptionCode; }
}
