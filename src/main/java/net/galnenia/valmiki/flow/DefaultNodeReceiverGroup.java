/*
 * Picks the grouping rule for each node at call time from its parallel property, which is run as a
 * script when a context is given, and delegates to the parallel or the non-parallel singleton.
 */
package net.galnenia.valmiki.flow;

/**
 * 默认接收者分组：节点属性parallel为true时，节点的接收者在同一组（并行），否则每个接收者一组
 */
public class DefaultNodeReceiverGroup implements NodeReceiverGroup {
	public static final DefaultNodeReceiverGroup INSTANCE = new DefaultNodeReceiverGroup();

	private DefaultNodeReceiverGroup() {
	}

	@Override
	public boolean isInSomeGroup(NodeReceiver one, NodeReceiver other, FlowNode node, ScriptContext scriptContext)
			throws WorkFlowException {
		// A null node, or any value other than Boolean.TRUE or "true" (including "TRUE"), falls
		// through to the non-parallel rule.
		Object parallel = node == null ? null : node.getProperty("parallel", scriptContext);
		if (Boolean.TRUE.equals(parallel) || "true".equals(parallel)) {
			return ParallelNodeReceiverGroup.INSTANCE.isInSomeGroup(one, other, node, scriptContext);
		}
		return NoParallelNodeReceiverGroup.INSTANCE.isInSomeGroup(one, other, node, scriptContext);
	}
}
