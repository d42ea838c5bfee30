// Stand-in for the maker's library (net.galnenia.commons), written from this project's calls.
package net.galnenia.commons.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public final class StringUtils {
	private StringUtils() {
	}

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/** The items as text joined by the separator; an empty or null collection gives "". */
	public static String concat(Collection<?> items, String separator) {
		StringBuilder buffer = new StringBuilder();
		if (items != null) {
			for (Object item : items) {
				if (buffer.length() > 0) {
					buffer.append(separator);
				}
				buffer.append(item);
			}
		}
		return buffer.toString();
	}

	public static String leftPad(String s, int size, char pad) {
		StringBuilder buffer = new StringBuilder();
		for (int i = s == null ? 0 : s.length(); i < size; i++) {
			buffer.append(pad);
		}
		return buffer.append(s == null ? "" : s).toString();
	}

	/** Splits a text into literal parts and the keys between open and close, e.g. "${" and "}". */
	public static StringTokens createStringTokens(String text, String open, String close) {
		return new StringTokens(text, open, close);
	}

	/** A text with ${key} tokens; even parts are literal text, odd parts are keys. */
	public static class StringTokens {
		private final List<String> parts = new ArrayList<>();

		public StringTokens(String text, String open, String close) {
			int pos = 0;
			if (text != null) {
				int start;
				while ((start = text.indexOf(open, pos)) >= 0) {
					int end = text.indexOf(close, start + open.length());
					if (end < 0) {
						break;
					}
					parts.add(text.substring(pos, start));
					parts.add(text.substring(start + open.length(), end));
					pos = end + close.length();
				}
				parts.add(text.substring(pos));
			}
		}

		/** The text with each key replaced by map.get(key) as text (null as ""); null for a null text. */
		public String getString(Map<String, ?> map) {
			if (parts.isEmpty()) {
				return null;
			}
			StringBuilder buffer = new StringBuilder();
			for (int i = 0; i < parts.size(); i++) {
				if (i % 2 == 0) {
					buffer.append(parts.get(i));
				} else {
					String value = DataConvert.toString(map.get(parts.get(i)));
					buffer.append(value == null ? "" : value);
				}
			}
			return buffer.toString();
		}
	}
}
