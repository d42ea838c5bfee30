// Stand-in for the maker's library (net.galnenia.commons), written from this project's calls.
package net.galnenia.commons.util;

public final class ExceptionUtils {
	private ExceptionUtils() {
	}

	/** Throws the exception: a RuntimeException as it is, any other wrapped in a RuntimeException. */
	public static void wrapException(Exception ex) {
		if (ex instanceof RuntimeException) {
			throw (RuntimeException)ex;
		}
		throw new RuntimeException(ex);
	}
}
