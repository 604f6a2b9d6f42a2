// Stand-in for the Sina Weibo Android SDK (com.sina.weibo.sdk.auth.WeiboAuth): keeps the app's
// auth settings; no Weibo login here.
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class WeiboAuth {

	private final String appKey;
	private final String redirectUrl;
	private final String scope;

	public WeiboAuth(Context context, String appKey, String redirectUrl, String scope) {
		this.appKey = appKey;
		this.redirectUrl = redirectUrl;
		this.scope = scope;
	}
}
