/*
 * Holds a link target and its caption; the stored URL is built by prepending a prefix kept in the
 * default shared preferences.
 */
package com.norvoria.MyFishing.infor;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.norvoria.MyFishing.FishingApplication;

public class ContentInfor {
	
	private String url;
	private String text;
	private SharedPreferences sp;
	private String domain;
	
	/**
	 * Reads the "url" preference on each call, so a prefix saved later only affects later calls;
	 * with no stored prefix it is empty and url equals the argument, and a prefix "a/" with
	 * "b.jpg" gives "a/b.jpg".
	 */
	public void setURL(String URL) {
		sp = PreferenceManager.getDefaultSharedPreferences(FishingApplication.getInstance());
		domain = sp.getString("url", "");
		url = domain + URL;
	}
	
	public void setText(String text) {
		this.text = text;
	}
	
	public String getURL() {
		return url;
	}
	
	public String getText() {
		return text;
	}
	
}
