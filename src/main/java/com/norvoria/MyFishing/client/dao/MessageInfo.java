/*
 * Immutable holder for one message: the constructor sets username, text, date and sender once, and
 * the getters only read them back.
 */
package com.norvoria.MyFishing.client.dao;

public class MessageInfo {
	private String username;
	private String msg;
	private String date;
	private String from;
	public MessageInfo(String username,String msg,String date,String from)
	{
		this.username=username;
		this.msg=msg;
		this.date=date;
		this.from=from;
	}
	public String getUsername() {
		return username;
	}
	public String getMsg() {
		return msg;
	}
	public String getDate() {
		return date;
	}
	public String getFrom() {
		return from;
	}
	
}
