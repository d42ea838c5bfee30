// Stand-in for the maker's library (net.galnenia.commons), written from this project's calls.
package net.galnenia.commons.transaction;

public enum TransactionMode {
	/** runs in the caller's transaction, or in a new one */
	required,
	/** runs without a transaction */
	none
}
