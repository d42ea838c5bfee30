/*
 * Groups an instance's steps into StepStruct entries, in input order. An ordinary step joins the
 * first entry with the same group id, so such steps need a non-null group id. A step on a "#copy"
 * or "#pass" node joins the entry whose step id, or list of step ids, holds its top step id. A
 * step that matches nothing starts a new entry, so a copy or pass step that comes before its top
 * step's entry forms an entry of its own.
 */
package net.galnenia.valmiki.flow;

import java.util.ArrayList;
import java.util.List;

public class InstanceStruct {
	private FlowInstance instance; 
	private Flow flow;
	private final List<StepStruct> steps = new ArrayList<StepStruct>();

	public InstanceStruct(FlowInstance instance, Flow flow,List<FlowStep> steps,FlowService flowService) throws WorkFlowException {
		this.instance = instance;
		this.flow = flow;
		for(FlowStep step:steps){
			boolean exists = false;
			String nodeId = step.getNodeId();
			String groupId = step.getGroupId();
			for(StepStruct struct:this.steps){
				if("#copy".equals(nodeId) || "#pass".equals(nodeId)){
					String topStepId = step.getTopStepId(); 
					boolean b = false;
					if(struct.getStepId()!=null){
						b = topStepId.equals(struct.getStepId());
					}
					if(!b) b = struct.getStepIds().contains(topStepId);
					if(b){
						exists = true;
						struct.addCopyOrPassStep(step);
						break;
					}
				}else if(groupId.equals(struct.getGroupId())){
					struct.addStep(step,flowService);
					exists =true;
					break;
				}
			}
			if(!exists){
				StepStruct struct = new StepStruct(step,flowService);
				this.steps.add(struct);
			}
		}
	}
	
	public FlowInstance getInstance() {
		return instance;
	}

	public Flow getFlow() {
		return flow;
	}
	
	public List<StepStruct> getSteps(){
		return steps;
	}


}
