/*
 * Fixed connection settings: the server host and port, plus two HTTP addresses, one for the config
 * XML and one for looking up users.
 */
package com.norvoria.MyFishing.client.util;

public class URLCollection {
	public static final String SERVER = "fishapp.example";
	public static final int PORT = 5222;
	public static final String APPLICATION_CONFIG="http://fishing.fishapp.example/xml/config.xml";
	public static final String FIND_USER_BY_ID="http://fishing.fishapp.example/find_user_by_jid/";
}
