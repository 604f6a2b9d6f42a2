// Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi.WXAPIFactory): the WeChat client is never
// installed here, so registering and sending report failure.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public class WXAPIFactory {

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String appId) {
				return false;
			}

			@Override
			public boolean sendReq(SendMessageToWX.Req req) {
				return false;
			}
		};
	}
}
