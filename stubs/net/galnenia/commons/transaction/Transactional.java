// Stand-in for the maker's library (net.galnenia.commons), written from this project's calls.
package net.galnenia.commons.transaction;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a method that runs in a transaction (mode required) or explicitly without one (mode none). */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Transactional {
	TransactionMode mode() default TransactionMode.required;
}
