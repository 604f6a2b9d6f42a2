package com.norvoria.MyFishing.client.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Gives the time stamp shown with a chat message.
 */
public class TimeRender {

	public static String getDate() {
		// A new formatter on each call, so calls from different threads never share one.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
				.format(new Date());
	}
}
