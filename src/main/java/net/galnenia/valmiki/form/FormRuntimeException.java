/*
 * Unchecked exception for failures while a form runs, built either from a message or by wrapping
 * another throwable as its cause.
 */
package net.galnenia.valmiki.form;

/**
 * 表单运行时异常
 */
public class FormRuntimeException extends RuntimeException {

	private static final long serialVersionUID = -2730694571052860812L;

	public FormRuntimeException(String message) {
		super(message);
	}

	public FormRuntimeException(Throwable cause) {
		super(cause);
	}
}
