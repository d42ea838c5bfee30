/*
 * Holds the fields that every action kind shares. Paired setters store either a plain String or a
 * Script in the same Object field, so readers must check its type.
 */
package net.galnenia.valmiki.flow;

/**
 * 流程动作的基本实现
 */
public abstract class BaseAction extends BaseFlowProperty implements Action {
	private static final long serialVersionUID = 1L;

	private String actionId;
	/**
	 * 动作名称，String或Script
	 */
	private Object actionName;
	private Script condition;
	/**
	 * 提示，String或Script
	 */
	private Object prompt;

	@Override
	public String getActionId() {
		return actionId;
	}

	public void setActionId(String actionId) {
		this.actionId = actionId;
	}

	@Override
	public Object getActionNameObject() {
		return actionName;
	}

	public void setActionName(String actionName) {
		this.actionName = actionName;
	}

	public void setActionName(Script actionName) {
		this.actionName = actionName;
	}

	@Override
	public Script getCondition() {
		return condition;
	}

	public void setCondition(Script condition) {
		this.condition = condition;
	}

	public void setPrompt(String prompt) {
		this.prompt = prompt;
	}

	public void setPrompt(Script prompt) {
		this.prompt = prompt;
	}

	/**
	 * 属性readOnlyExecutable为true（"true"或Boolean.TRUE）时，只读状态下也可执行
	 */
	@Override
	public boolean isReadOnlyExecutable() {
		// Both spellings are accepted because property values are usually strings, while
		// BaseDefaultAction stores Boolean.TRUE; any other value, including null or "TRUE", means
		// false.
		Object value = getProperty("readOnlyExecutable");
		return Boolean.TRUE.equals(value) || "true".equals(value);
	}
}
