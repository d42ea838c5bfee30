/*
 * Singleton NodeReceiverGroup whose check always returns false, so no two receivers ever count as
 * one group; the private constructor leaves INSTANCE as the only instance.
 */
package net.galnenia.valmiki.flow;

public class NoParallelNodeReceiverGroup implements NodeReceiverGroup{
	public static final NoParallelNodeReceiverGroup INSTANCE = new NoParallelNodeReceiverGroup();
        private NoParallelNodeReceiverGroup(){}
	public boolean isInSomeGroup(NodeReceiver who, NodeReceiver by, FlowNode node, ScriptContext scriptContext)  throws WorkFlowException {
		return false;
	} 

}
