/*
 * The checked exception that flow code throws, built from a message, a message with a cause, or a
 * cause alone.
 */
package net.galnenia.valmiki.flow;

/**
 * 流程引擎异常
 */
public class WorkFlowException extends Exception {
	private static final long serialVersionUID = 1L;

	public WorkFlowException(String message) {
		super(message);
	}

	public WorkFlowException(String message, Throwable cause) {
		super(message, cause);
	}

	public WorkFlowException(Throwable cause) {
		super(cause);
	}
}
