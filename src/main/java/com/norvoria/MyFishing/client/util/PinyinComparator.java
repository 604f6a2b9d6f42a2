package com.norvoria.MyFishing.client.util;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Orders "username,jid" entries by the username as the Chinese collator sorts it, which puts
 * Chinese names in pinyin order.
 */
public class PinyinComparator implements Comparator<String> {
	private Collator collator = Collator.getInstance(Locale.CHINA);

	public int compare(String o1, String o2) {
		return collator.compare(name(o1), name(o2));
	}

	private String name(String entry) {
		int split = entry.lastIndexOf(",");
		// Without a comma the whole entry is compared. Otherwise only the part before the last
		// comma counts, e.g. "Li,li@x" sorts by "Li".
		return split < 0 ? entry : entry.substring(0, split);
	}
}
