package com.norvoria.MyFishing.client.dao;

/**
 * One chat friend as the user lookup service describes it: jid, display name and avatar URL.
 */
public class UserInfo {
	private String jid;
	private String username;
	/**
	 * Plain holder filled from the lookup reply; each field stays null until it is set.
	 */
	private String url;

	public String getJid() {
		return jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
