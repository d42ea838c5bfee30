// Stand-in for the maker's library (net.galnenia.commons), written from this project's calls.
package net.galnenia.commons.util;

/** An error whose message is meant for the user. */
public class MessageException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public MessageException(String message) {
		super(message);
	}
}
