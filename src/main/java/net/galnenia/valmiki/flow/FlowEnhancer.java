/*
 * Hook that FlowController calls, when one is set, to adjust each new step before it is saved.
 */
package net.galnenia.valmiki.flow;

public interface FlowEnhancer {
    void initReceiver(NodeReceiver receiver,FlowProperty property, FlowService service) throws Exception;
    void initStep(FlowStep step,FlowProperty property,FlowService service) throws Exception;
    boolean isReceiver(String nodeId, String userId,FlowService service) throws Exception;
}
