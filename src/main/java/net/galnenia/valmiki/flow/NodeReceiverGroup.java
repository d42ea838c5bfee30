/*
 * Decides whether two receivers count as one group at a given node, given a script context.
 */
package net.galnenia.valmiki.flow;

public interface NodeReceiverGroup {
    
	public boolean isInSomeGroup(NodeReceiver receiver1,NodeReceiver receiver2,FlowNode node, ScriptContext scriptContext) throws Exception;
	
}
