/*
 * Storage contract for workflow instances and steps: loading, saving, id generation, step queries
 * and state changes such as send, accept, back, stop and restore. Every method may throw any
 * Exception, and FlowController wraps such failures in WorkFlowException.
 */
package net.galnenia.valmiki.flow;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface FlowDao {
    FlowInstance loadInstance(String id) throws Exception;
    FlowStep loadStep(String id) throws Exception;
    String getFirstStepId(String instanceId) throws Exception;
    FlowStep getFirstStep(String instanceId) throws Exception;

    void saveInstance(FlowInstance instance) throws Exception;
    /**
     * FlowController passes partial instances here, holding the id plus only the fields it
     * changes, such as state or end time.
     */
    void updateInstance(FlowInstance instance) throws Exception;

    /**
     * FlowController calls this once per new step, and calls createStepGroupId once per new group.
     */
    String createStepId() throws Exception;
    String createInstanceId() throws Exception;
    String createStepGroupId() throws Exception;

    Map<String,Object> loadContextVariables(String instanceId) throws Exception;

    void saveStep(FlowStep step) throws Exception;
    /**
     * FlowController passes partial steps holding the step id and only the changed fields.
     */
    void updateStep(FlowStep step) throws Exception;

    /**
     * The trailing varargs node ids also accept an array, as FlowController does with end-node
     * ids.
     */
    List<FlowStep> getSteps(String instanceId,String... nodeIds) throws Exception;
    List<FlowStep> getNoAcceptSteps(String instanceId,String... nodeIds) throws Exception;
    List<FlowStep> getNoDealSteps(String instanceId,String... nodeIds) throws Exception;

    //获取最后一个步骤
    FlowStep getLastStep(String instanceId,String... nodeIds) throws Exception;
    String getLastStepId(String instanceId) throws Exception;
    String getLastStepIdWithReceiver(String instanceId, String receiver) throws Exception;

    //获取第一个步骤
    FlowStep getFirstStep(String instanceId,String... nodeIds) throws Exception;
    String getFirstStepIdWithReceiver(String instanceId, String receiver) throws Exception;

    List<FlowStep> getStepsInGroup(String groupId) throws Exception;

    List<FlowStep> getStepsInGroups(String[] groupIds) throws Exception;

    List<FlowStep> getPreSteps(String stepId) throws Exception;

    int getGroupSize(String stepId) throws Exception;

    boolean isCancelSendable(String stepId) throws Exception;
    boolean isCancelSendableWithoutAccept(String stepId) throws Exception;

    void send(String stepId) throws Exception;
    void cancelSend(String stepId) throws Exception;
    /**
     * FlowController passes null for preStepIds from its single-argument back.
     */
    boolean back(String stepId, String[] preStepIds) throws Exception;
    void accept(String stepId) throws Exception;
    void cancelAccept(String stepId) throws Exception;


    void stop(String instanceId) throws Exception;
    void restore(String instanceId) throws Exception;

    void deleteInstance(String instanceId) throws Exception;

    void deleteStep(String stepId) throws Exception;
    void deleteStepGroup(String stepGroupId) throws Exception;

    FlowStep getNoDealCopyStep(String preStepId,String userId,Date receiveTime) throws Exception;
    
    FlowStep getNoDealPassStep(String preStepId,String userId,Date receiveTime) throws Exception;
}
