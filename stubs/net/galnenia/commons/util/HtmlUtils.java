// Stand-in for the maker's library (net.galnenia.commons), written from this project's calls.
package net.galnenia.commons.util;

public final class HtmlUtils {
	private HtmlUtils() {
	}

	/** Removes the tags (and comments) of an HTML text. */
	public static String clearHtmlTag(String html) {
		if (html == null) {
			return null;
		}
		return html.replaceAll("(?s)<!--.*?-->", "").replaceAll("<[^>]*>", "");
	}
}
