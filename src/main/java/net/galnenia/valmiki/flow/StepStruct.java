/*
 * Merges the flow steps that belong to one node into a single record. The constructor takes the
 * group, state and node details from the first step, and each addStep call adds a receiver, its
 * step id and its source. The first step added also fixes the disposer fields, and
 * addCopyOrPassStep keeps copy and pass steps apart. Getters hand out the internal lists
 * themselves, so changes callers make show up here.
 */
package net.galnenia.valmiki.flow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.language.Language;

/**
 * 流程节点步骤结构
 */
public class StepStruct {

    private String groupId;
    private String nodeName;
    private String nodeId;
    private int state;

    private List<String> stepIds = new ArrayList<String>();
    private List<NodeReceiver> receivers = new ArrayList<NodeReceiver>();
    private List<String> preStepIds = new ArrayList<String>();
    private List<String> sourceNames = new ArrayList<String>();

    private String stepId;
    private NodeReceiver disposer;
    private Date acceptTime;
    private Date disposeTime;
    private String dealerName;
    private List<FlowStep> copySteps;
    private List<FlowStep> passSteps;
    private Date receiveTime;

    public StepStruct(FlowStep step,FlowService service) throws WorkFlowException {
        this.groupId = step.getGroupId();
        this.state = step.getState();
        this.nodeName = step.getNodeName();
        this.nodeId = step.getNodeId();
        if(StringUtils.isEmpty(this.nodeName)){
            // When the step has no node name, the name comes from the language word list under a
            // key built from the node id; for example, node "n1" gives
            // "cyan.valmiki.flow.node.n1.name".
            this.nodeName = Language.getLanguage().getWord("cyan.valmiki.flow.node."+step.getNodeId()+".name");
        }
        addStep(step,service);
    }

    public void addStep(FlowStep step,FlowService service) throws WorkFlowException {
        // Step ids are unique in this record, so adding the same step twice creates no second
        // receiver.
        if(!stepIds.contains(step.getStepId())){
            NodeReceiver receiver = new NodeReceiver(step,service);
            receiver.setStepId(step.getStepId());
            receiver.setGroupId(step.getGroupId());
            if(stepId==null){
                stepId = step.getStepId();
                // Only the first step added sets stepId. It fills the disposer, the times and the
                // dealer name only when its state is neither NOACCEPT nor WAIT, and later steps
                // never change these fields.
                if(step.getState()!=FlowStep.NOACCEPT && step.getState()!=FlowStep.WAIT){
                    acceptTime = step.getAcceptTime();
                    disposeTime = step.getDisposeTime();
                    disposer = receiver;
                    dealerName = step.getDealerName();
                }
            }

            // receiveTime ends up as the latest receive time among the added steps.
            if(receiveTime==null || step.getReceiveTime().after(receiveTime)){
                receiveTime = step.getReceiveTime();
            }

            this.receivers.add(receiver);
            this.stepIds.add(step.getStepId());
        }
        // This check runs even for a step that was already added. preStepIds and sourceNames grow
        // together, so sourceNames.get(i) is the source of preStepIds.get(i).
        if(!this.preStepIds.contains(step.getPreStepId())){
            this.preStepIds.add(step.getPreStepId());
            this.sourceNames.add(step.getSourceName());
        }
    }

    public void addCopyOrPassStep(FlowStep step){
        // The three PASS states go to passSteps and every other state goes to copySteps; each list
        // is created on first use.
        if(step.getState()==FlowStep.PASSNOACCEPT || step.getState()==FlowStep.PASSACCEPTED || step.getState()==FlowStep.PASSREPLYED){
            if(passSteps==null){
                passSteps = new ArrayList<FlowStep>();
            }
            passSteps.add(step);
        }else{
            if(copySteps==null){
                copySteps = new ArrayList<FlowStep>();
            }
            copySteps.add(step);
        }
    }

    public String getGroupId() {
        return groupId;
    }

    public String getNodeName() {
        return nodeName;
    }

    public String getNodeId() {
        return nodeId;
    }

    public int getState() {
        return state;
    }

    public List<String> getStepIds() {
        return stepIds;
    }

    public List<NodeReceiver> getReceivers() {
        return receivers;
    }

    public List<String> getPreStepIds() {
        return preStepIds;
    }

    public List<String> getSourceNames() {
        return sourceNames;
    }

    public String getStepId() {
        return stepId;
    }

    public NodeReceiver getDisposer() {
        return disposer;
    }

    public Date getAcceptTime() {
        return acceptTime;
    }

    public Date getDisposeTime() {
        return disposeTime;
    }

    public Date getReceiveTime() {
        return receiveTime;
    }

    public String getDealerName() {
        return dealerName;
    }

    public List<FlowStep> getCopySteps() {
        // With no copy steps, the shared immutable Collections.EMPTY_LIST is returned, so callers
        // must not add to the result.
        return copySteps==null? Collections.EMPTY_LIST:copySteps;
    }

    public List<FlowStep> getPassSteps() {
        return passSteps==null?Collections.EMPTY_LIST:passSteps;
    }
}
