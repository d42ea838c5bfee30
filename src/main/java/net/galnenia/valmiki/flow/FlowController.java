/*
 * Wraps one workflow instance, chosen by id, and runs operations on its steps and state through a
 * FlowDao for storage and a FlowService built for that instance in the constructor. Most changing
 * methods write through the dao first and then call refreshSteps. refreshSteps lets the service
 * reload its steps, and when the service reports the flow finished it marks the instance with
 * state 1, both in storage and in memory. cancelSend and cancelInstance set state 0 again.
 * Failures are wrapped in WorkFlowException carrying the affected id. Several methods first
 * rethrow an existing WorkFlowException unchanged, so it is not wrapped twice.
 */
package net.galnenia.valmiki.flow;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class FlowController {
    private FlowService service;
    private FlowDao dao;
    private String instanceId;
    private FlowContainer container;
    private FlowEnhancer enhancer;
    /**
     * The service is built before any field is assigned, so if the lookup throws, no controller is
     * created.
     */
    public FlowController(FlowDao dao,String instanceId,FlowContainer container,FlowEnhancer enhancer) throws Exception{
        service=FlowService.createByInstanceId(dao, container, instanceId,enhancer);
        this.dao=dao;
        this.instanceId=instanceId;
        this.container=container;
        this.enhancer=enhancer;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public FlowDao getDao() {
        return dao;
    }

    public FlowContainer getContainer() {
        return container;
    }

    public FlowInstance getInstance() {
        return service.getInstance();
    }

    public Flow getFlow(){
        return service.getFlow();
    }

    public FlowService getService() {
        return service;
    }

    @SuppressWarnings("unchecked")
	public InstanceStruct getInstanceStruct() throws WorkFlowException {
        try {
            return new InstanceStruct(getInstance(), getFlow(), dao.getSteps(instanceId),service);
        }catch (WorkFlowException ex){
            throw ex;
        }catch (Exception ex){
            throw new WorkFlowException("load steps failed,id:"+instanceId,ex);
        }
    }

    /**
     * 删除流程实例
     */
    public void deleteInstance() throws WorkFlowException{
        try {
            dao.deleteInstance(instanceId);
        }catch (Exception ex){
            throw new WorkFlowException("delete instance failed,instance id:"+instanceId,ex);
        }
    }

    /**
     * 挂起流程实例
     */
    public void stopInstance() throws WorkFlowException {
        try {
            dao.stop(instanceId);
        }catch (Exception ex){
            throw new WorkFlowException("stop instance failed,instance id:"+instanceId,ex);
        }
    }

    /**
     * 中止步骤,该功能会结束流程拥有同步步骤的节点
     */
    public boolean stopStep(String stepId) throws WorkFlowException{
        try {
            List<FlowStep> steps=service.getAllSteps();
            String groupId=null;
            for(FlowStep step:steps){
                if(step.getStepId().equals(stepId)){
                    step.setState(FlowStep.DEALED);
                    step.setDisposeTime(new Date());
                    service.updateStep(step);
                    groupId=step.getGroupId();
                }
            }
            // If no step matched stepId, groupId stays null and equals(null) is false for every
            // step, so this loop changes nothing.
            for(FlowStep step:steps){
                if(step.getGroupId().equals(groupId)&&!step.getStepId().equals(stepId)){
                    step.setState(FlowStep.ACCEPTED_DEALED);
                    service.updateStep(step);
                }
            }
            if(service.refreshSteps(null)&&service.getInstance().getState()!=1){
                // The update object carries only the id, the state and the end time, not a full
                // copy of the instance.
                FlowInstance tempInstance=new FlowInstance();
                tempInstance.setInstanceId(instanceId);
                tempInstance.setState(1);
                tempInstance.setEndTime(new Date());
                dao.updateInstance(tempInstance);
                return true;
            }else{
                return false;
            }
        }catch (Exception ex){
            throw new WorkFlowException("stop step failed,stepId id:"+stepId,ex);
        }
    }

    /**
     * 恢复流程实例
     */
    public void restoreInstance() throws WorkFlowException{
        try {
            dao.restore(instanceId);
        }catch (Exception ex){
            throw new WorkFlowException("restore instance failed,instance id:"+instanceId,ex);
        }
    }

    public void deleteStep(String stepId) throws WorkFlowException{
        try {
            dao.deleteStep(stepId);
            refreshSteps();
        }catch (WorkFlowException ex){
            throw ex;
        }catch (Exception ex){
            throw new WorkFlowException("delete step failed,step id:"+stepId,ex);
        }
    }

    public void deleteStepGroup(String groupId) throws WorkFlowException{
        try {
            dao.deleteStepGroup(groupId);
            refreshSteps();
        }catch (Exception ex){
            throw new WorkFlowException("delete step group failed,group id:"+groupId,ex);
        }

    }

    public void changeNode(String groupId,String nodeId,String nodeName) throws WorkFlowException{
        try {
            FlowStep step =new FlowStep();
            step.setGroupId(groupId);
            step.setNodeId(nodeId);
            step.setNodeName(nodeName);
            // One template object is reused, and only its step id changes on each pass. As a
            // result, every step in the group gets the same group id, node id and node name.
            for(FlowStep s:dao.getStepsInGroup(groupId)){
                step.setStepId(s.getStepId());
                dao.updateStep(step);
            }
            refreshSteps();
        }catch (WorkFlowException ex){
            throw ex;
        }catch (Exception ex){
            throw new WorkFlowException("change node failed,group id:"+groupId+",node id:"+nodeId,ex);
        }
    }

    public boolean isCancelSendable(String stepId) throws WorkFlowException {
        try {
            return dao.isCancelSendable(stepId);
        }catch (WorkFlowException ex){
            throw ex;
        }catch (Exception ex){
            throw new WorkFlowException("get cancelable failed,step id:"+stepId,ex);
        }
    }

    public void cancelSend(String stepId) throws WorkFlowException {
        try {
            dao.cancelSend(stepId);
            // The state is reset to 0 before refreshSteps, so the refresh can set it back to 1 if
            // the flow still counts as finished.
            FlowInstance tempInstance=new FlowInstance();
            tempInstance.setInstanceId(instanceId);
            tempInstance.setState(0);
            dao.updateInstance(tempInstance);
            refreshSteps();
        }catch (WorkFlowException ex){
            throw ex;
        }catch (Exception ex){
            throw new WorkFlowException("cancel send failed,step id:"+stepId,ex);
        }
    }

    public void cancelAccept(String stepId) throws WorkFlowException {
        try {
            dao.cancelAccept(stepId);
        }catch (Exception ex){
            throw new WorkFlowException("cancel receive failed,step id:"+stepId,ex);
        }
    }

    /**
     * Passes no explicit previous step ids to the dao.
     */
    public void back(String stepId) throws WorkFlowException {
        back(stepId, null);
    }

    public void back(String stepId,String[] preStepId) throws WorkFlowException {
        try {
            dao.back(stepId,preStepId);
            refreshSteps();
        }catch (WorkFlowException ex){
            throw ex;
        }catch (Exception ex){
            throw new WorkFlowException("back failed,step id:"+stepId,ex);
        }
    }

    public void changeReceivers(String groupId,List<NodeReceiver> receivers) throws WorkFlowException {
        try {
            //找出拥有同样前置节点的步骤
            List<FlowStep> steps=dao.getStepsInGroup(groupId);
            for(int i=0,n=steps.size();i<n;i++){
                String preStepId=steps.get(i).getPreStepId();
                for(int j=0;j<i;j++){
                    if(steps.get(j).getPreStepId().equals(preStepId)){
                        steps.remove(i);
                        i--;
                        n--;
                        break;
                    }
                }
            }
            // The first remaining step provides the node id, node name and instance id for all
            // rebuilt steps.
            FlowStep step0=steps.get(0);
            String nodeId=step0.getNodeId();
            String nodeName=step0.getNodeName();
            String instanceId=step0.getInstanceId();
            Date now=new Date();
            // The existing group is deleted before it is rebuilt under the same group id.
            dao.deleteStepGroup(groupId);
            // Each receiver gets one new step id. Under that id, one step is saved for each
            // distinct previous step. Each saved step keeps that step's receive time, shows the
            // current time and starts in the NOACCEPT state.
            for(NodeReceiver receiver:receivers){
                String stepId=dao.createStepId();
                for(FlowStep step:steps){
                    step0 =new FlowStep();
                    step0.setGroupId(groupId);
                    step0.setStepId(stepId);
                    step0.setTopStepId(stepId);
                    step0.setInstanceId(instanceId);
                    step0.setNodeId(nodeId);
                    step0.setNodeName(nodeName);
                    step0.setPreStepId(step.getPreStepId());
                    step0.setReceiveTime(step.getReceiveTime());
                    step0.setShowTime(now);
                    step0.setState(FlowStep.NOACCEPT);
                    step0.setReceiver(receiver.getReceiver());
                    step0.setReceiverName(receiver.getReceiverName());
                    if(enhancer!=null) enhancer.initStep(step0, receiver, service);
                    dao.saveStep(step0);
                }
            }
        }catch (Exception ex){
            throw new WorkFlowException("change receiver failed,group id:"+groupId,ex);
        }
    }

    /**
     * Loads the previous step only to copy its dealer name as the source name of the new steps.
     * All new steps share one new group id, one step per receiver. Each step is its own top step,
     * is marked last and starts in NOACCEPT with the current receive and show time.
     */
    public void addStep(String preStepId,String nodeId,String nodeName, List<NodeReceiver> receivers) throws WorkFlowException {
        try {
            FlowStep step=dao.loadStep(preStepId);
            String sourceName = step.getDealerName();
            String groupId=dao.createStepGroupId();
            Date now=new Date();
            for(NodeReceiver receiver:receivers){
                step=new FlowStep();
                step.setInstanceId(instanceId);
                step.setGroupId(groupId);
                step.setStepId(dao.createStepId());
                step.setTopStepId(step.getStepId());
                step.setPreStepId(preStepId);
                step.setNodeId(nodeId);
                step.setNodeName(nodeName);
                step.setLast(true);
                step.setSourceName(sourceName);
                step.setReceiver(receiver.getReceiver());
                step.setReceiverName(receiver.getReceiverName());
                step.setState(FlowStep.NOACCEPT);
                step.setReceiveTime(now);
                step.setShowTime(now);
                if(enhancer!=null) enhancer.initStep(step,receiver,service);

                dao.saveStep(step);
            }
            refreshSteps();
        }catch (WorkFlowException ex){
            throw ex;
        }catch (Exception ex){
            throw new WorkFlowException("add step failed,pre step id:"+preStepId+",node id:"+nodeId,ex);
        }

    }

    public void refreshSteps() throws WorkFlowException {
        // The in-memory state is set to 1 only after the dao update succeeds, so a failed write
        // leaves memory unchanged.
        if(service.refreshSteps(new ScriptContext(service.getInstance(),null,service,false))){
            FlowInstance tempInstance=new FlowInstance();
            tempInstance.setInstanceId(service.getInstance().getInstanceId());
            tempInstance.setState(1);
            try {
                dao.updateInstance(tempInstance);
            }catch (Exception ex){
                throw new WorkFlowException("update instance fail instanceId:"+service.getInstance().getInstanceId(),ex);
            }
            service.getInstance().setState(1);
        }
    }

    public void cancelInstance(Collection<String> operators) throws WorkFlowException {
        cancelInstance(operators,false);
    }

    /**
     * Does nothing unless the instance is in state 1. Otherwise it reopens the last step on an end
     * node and returns the instance to state 0 in storage and in memory. A forced cancel reopens
     * that step as NODEAL_REPLYED, otherwise as NODEAL.
     */
    public void cancelInstance(Collection<String> operators, boolean forced) throws WorkFlowException {
        FlowInstance instance=getInstance();
        if(instance.getState()==1){
            try {
                Set<String> endNodeIds=FlowUtils.getEndNodeIds(getFlow());
                // The end-node ids are passed as an array to fill the dao's varargs parameter.
                FlowStep step=dao.getLastStep(instance.getInstanceId(),endNodeIds.toArray(new String[endNodeIds.size()]));
                if(step!=null){
                    // A partial step holding only the id and the changed fields is written, while
                    // the loaded step is updated in parallel in memory.
                    FlowStep tempStep=new FlowStep();
                    tempStep.setStepId(step.getStepId());
                    tempStep.setShowTime(new Date());
                    if(forced){
                        tempStep.setState(FlowStep.NODEAL_REPLYED);
                        step.setState(FlowStep.NODEAL_REPLYED);
                    }else{
                        tempStep.setState(FlowStep.NODEAL);
                        step.setState(FlowStep.NODEAL);
                    }
                    // When operators are given and none matches the current receiver, the first
                    // operator in iteration order becomes the receiver. A null or empty collection
                    // leaves the receiver as it is.
                    if(operators!=null&&!operators.contains(step.getReceiver())){
                        Iterator<String> iterator=operators.iterator();
                        if(iterator.hasNext()){
                            String operator=iterator.next();
                            tempStep.setReceiver(operator);
                            step.setReceiver(operator);
                        }
                    }
                    dao.updateStep(tempStep);
                }
                FlowInstance tempInstance=new FlowInstance();
                tempInstance.setInstanceId(instance.getInstanceId());
                tempInstance.setState(0);
                dao.updateInstance(tempInstance);
                instance.setState(0);
            }catch (Exception ex){
                throw new WorkFlowException("cancel instance fail instanceId:"+instance.getInstanceId(),ex);
            }
        }
    }
}
