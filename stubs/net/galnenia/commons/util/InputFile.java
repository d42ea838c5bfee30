// Stand-in for the maker's library (net.galnenia.commons), written from this project's calls.
package net.galnenia.commons.util;

/** An uploaded file; the project only tests for it and carries it in arrays and lists. */
public interface InputFile {
}
