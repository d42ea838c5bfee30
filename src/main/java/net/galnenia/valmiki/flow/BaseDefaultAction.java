/*
 * Gives default actions a concrete class, plus a package-private constructor for the built-in
 * constants that marks them executable even in read-only state.
 */
package net.galnenia.valmiki.flow;

/**
 * 默认动作的基本实现
 */
public class BaseDefaultAction extends BaseAction implements DefaultAction {
	private static final long serialVersionUID = 1L;

	public BaseDefaultAction() {
	}

	/**
	 * DefaultAction常量所用：只读状态下可执行的默认动作
	 */
	BaseDefaultAction(String actionId) {
		setActionId(actionId);
		setProperty("readOnlyExecutable", Boolean.TRUE);
	}
}
