// Stand-in for the Sina Weibo Android SDK (com.sina.weibo.sdk.api.WeiboMultiMessage).
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {

	public TextObject textObject;
	public BaseMediaObject mediaObject;
}
