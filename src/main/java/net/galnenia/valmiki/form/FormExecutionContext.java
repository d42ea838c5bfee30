/*
 * Pairs a fixed FormContext with a changeable slot for the executor container currently running;
 * the slot is null until setContainer is called.
 */
package net.galnenia.valmiki.form;

/**
 * 表单执行上下文，保存FormContext和正在执行的执行器容器
 */
public class FormExecutionContext {

	private final FormContext formContext;

	private ExecutorContainer<?> container;

	public FormExecutionContext(FormContext formContext) {
		this.formContext = formContext;
	}

	public FormContext getFormContext() {
		return formContext;
	}

	public ExecutorContainer<?> getContainer() {
		return container;
	}

	public void setContainer(ExecutorContainer<?> container) {
		this.container = container;
	}
}
