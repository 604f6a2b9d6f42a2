// Stand-in for the Sina Weibo Android SDK (com.sina.weibo.sdk.exception.WeiboException).
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public WeiboException(String message) {
		super(message);
	}
}
