/*
 * Saves a Weibo token's uid, token string and expiry time to a private preferences file. It does
 * nothing when the context or the token is null.
 */
package com.norvoria.MyFishing.share;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * Helpers of the share functions.
 */
public class Utils {

	/**
	 * Keeps the Sina Weibo access token in the app's preferences.
	 */
	public static class AccessTokenKeeper {
		private static final String PREFERENCES_NAME = "com_weibo_sdk_android";
		private static final String KEY_UID = "uid";
		private static final String KEY_ACCESS_TOKEN = "access_token";
		private static final String KEY_EXPIRES_IN = "expires_in";

		public static void writeAccessToken(Context context, Oauth2AccessToken token) {
			if (context == null || token == null) {
				return;
			}
			SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString(KEY_UID, token.getUid());
			editor.putString(KEY_ACCESS_TOKEN, token.getToken());
			// The expiry is kept as a long exactly as getExpiresTime returns it.
			editor.putLong(KEY_EXPIRES_IN, token.getExpiresTime());
			// commit writes to storage before returning, on the calling thread.
			editor.commit();
		}
	}
}
