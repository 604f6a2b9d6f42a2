package com.norvoria.MyFishing.client.dao;

/**
 * A group message that came while the chat screen was not shown: sender jid and body.
 */
public class OfflineMessage {
	/**
	 * Plain holder; both fields stay null until they are set.
	 */
	private String jid;
	private String content;

	public String getJid() {
		return jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
