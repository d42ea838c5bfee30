/*
 * Shared single instance whose grouping rule treats any two receivers as being in the same group,
 * whatever node or context is passed.
 */
package net.galnenia.valmiki.flow;

public class ParallelNodeReceiverGroup implements NodeReceiverGroup {
    public static final ParallelNodeReceiverGroup INSTANCE = new ParallelNodeReceiverGroup();

    private ParallelNodeReceiverGroup() {

    }

    @Override
    public boolean isInSomeGroup(NodeReceiver one, NodeReceiver other, FlowNode node, ScriptContext scriptContext)
            throws WorkFlowException {
        return true;
    }
}
