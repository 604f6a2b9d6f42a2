package com.norvoria.MyFishing.client.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP calls to the app's web services.
 */
public class XMPPService {

	/**
	 * Returns the body of a GET on url as UTF-8 text, or null when the request failed.
	 */
	public static String httpGet(String url) {
		HttpURLConnection conn = null;
		InputStream is = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("GET");
			// Waits up to 6 s to connect and 10 s between reads; a timeout ends in null.
			conn.setConnectTimeout(6000);
			conn.setReadTimeout(10000);
			is = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			if (is == null) {
				return null;
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = is.read(buffer)) != -1) {
				baos.write(buffer, 0, len);
			}
			// Decoded only once all bytes are in, so a multi-byte character split across reads
			// stays whole.
			return baos.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
