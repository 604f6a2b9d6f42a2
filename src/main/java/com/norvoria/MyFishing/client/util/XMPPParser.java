/*
 * Turns JSON array text into user data. parseUser reads only the first element into a string map,
 * and parseUsers builds one UserInfo per element, keyed by jid. The username, jid and image_url
 * keys are copied only when present. Both methods catch every exception, print it, and return the
 * map built so far.
 */
package com.norvoria.MyFishing.client.util;

import com.norvoria.MyFishing.client.dao.UserInfo;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class XMPPParser {
	public static HashMap<String,String> parseUser(String message)
	{
		HashMap<String,String> m=new HashMap<String,String>();
		try {
			JSONArray jmsg=new JSONArray(message);
			// An empty array makes getJSONObject(0) throw, so the caller gets an empty map.
			JSONObject job=jmsg.getJSONObject(0);
		if (job.has("username")) {
			m.put("username", job.getString("username"));
		}
		if (job.has("jid")) {
			m.put("jid", job.getString("jid"));
		}
		if (job.has("image_url")) {
			m.put("image_url", job.getString("image_url"));
		}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return m;
	} 
	
	public static HashMap<String,UserInfo> parseUsers(String message)
	{
		HashMap<String,UserInfo> m=new HashMap<String,UserInfo>();
		try {
			JSONArray jmsg=new JSONArray(message);
			for(int i=0;i<jmsg.length();i++)
			{JSONObject job=jmsg.getJSONObject(i);
				UserInfo userInfo=new UserInfo();
				if (job.has("jid")) {
					userInfo.setJid(job.getString("jid"));
				}
				if (job.has("username")) {
					userInfo.setUsername(job.getString("username"));
				}
				if (job.has("image_url")) {
					userInfo.setUrl(job.getString("image_url"));
				}
				
				// getString throws when jid is absent, which ends the loop through the catch and
				// returns the earlier entries; a duplicate jid replaces the earlier UserInfo.
				m.put(job.getString("jid"),userInfo);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return m;
	} 
}
