/*
 * The checked exception of the form package, with a message and an optional cause.
 */
package net.galnenia.valmiki.form;

/**
 * 表单异常
 */
public class FormException extends Exception {

	private static final long serialVersionUID = 3964913417587621354L;

	public FormException(String message) {
		super(message);
	}

	public FormException(String message, Throwable cause) {
		super(message, cause);
	}
}
