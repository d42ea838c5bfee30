/*
 * Defines one outgoing route: the fixed id of the node it leads to, plus an optional condition
 * script and an optional receiver script, each of which stays null when unset.
 */
package net.galnenia.valmiki.flow;

/**
 * 分支路径的基本实现
 */
public class BaseRoute extends BaseFlowProperty implements Route {
	private static final long serialVersionUID = 1L;

	private final String nextNodeId;
	private Script condition;
	private Script receiver;

	public BaseRoute(String nextNodeId) {
		this.nextNodeId = nextNodeId;
	}

	@Override
	public String getNextNodeId() {
		return nextNodeId;
	}

	@Override
	public Script getCondition() {
		return condition;
	}

	public void setCondition(Script condition) {
		this.condition = condition;
	}

	@Override
	public Script getReceiver() {
		return receiver;
	}

	public void setReceiver(Script receiver) {
		this.receiver = receiver;
	}
}
