package com.norvedex.location.contant;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Contant {

	public static final String SEARCH_URL = "http://maps.google.com/maps/api/geocode/json?latlng=";
	static String address = "";
	static boolean isFirst = true;
	public static String countryCode = "";
	static String language = "";

	/**
	 * The first lookup in the process runs in en_US, only to read the country code. It then
	 * queries once more in the chosen language. Because isFirst is already false by then, that
	 * second query returns formatted_address without recursing again.
	 */
	private static String getAddressByLatLng(final double lat, final double lng) {
			JSONObject jsonObject = geocodeAddr(lat, lng);
			try {
				JSONArray array = jsonObject.getJSONArray("results");
				JSONObject subObj = array.getJSONObject(0);

				JSONArray addrSection = new JSONArray(subObj.getString("address_components"));
				// last address component, checked for the country code
				JSONObject jsonobject = (JSONObject) addrSection.get((addrSection.length()) - 1);
				if (isFirst) {
					// pick the language on the first lookup, then query again in it
					if ("CN".equals(jsonobject.getString("short_name"))) {
						isFirst = false;
						language = "zh_CN";
						countryCode = "CN";
					} else if ("JP".equals(jsonobject.get("short_name"))) {
						isFirst = false;
						language = "ja_JP";
					} else {
						isFirst = false;
					}
					address = getAddress(lat, lng);

				} else {
					address = subObj.getString("formatted_address");
				}

			} catch (Exception e1) {
				// a failed or empty lookup gives no address, not the previous point's
				address = "";
				e1.printStackTrace();
			}

		return address;
	}

	private static JSONObject geocodeAddr(final double lat, final double lng) {
		// en_US is used only while the language is still undecided.
		if(isFirst){
			language = "en_US";
		}
		final String url = SEARCH_URL + lat + "," + lng + "&language=" + language + "&sensor=false";
		System.out.println(Locale.getDefault().getCountry() + "语言!");
		JSONObject jsonObj = null;
		StringBuilder sbStringBuilder = new StringBuilder();

		HttpURLConnection httpConnection = null;
		try {
			URL url1 = new URL(url);
			System.out.println(url + "url");
			httpConnection = (HttpURLConnection) url1.openConnection();
			InputStream in = httpConnection.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));

			String sCurrentLine = "";

			while ((sCurrentLine = reader.readLine()) != null) {
				sbStringBuilder.append(sCurrentLine);
			}

			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// a failed read releases the connection too
			if (httpConnection != null) {
				httpConnection.disconnect();
			}
		}

		// 解析json
		try {
			jsonObj = new JSONObject(sbStringBuilder.toString());

		} catch (JSONException e2) {
			e2.printStackTrace();
			jsonObj = null;
		}

		return jsonObj;

	}

	// synchronized: the lookup keeps its state in static fields, and screens look up from their own threads
	public static synchronized String getAddress(final double lat, final double lng) {
		address = getAddressByLatLng(lat, lng);

		return address;
	}

}
