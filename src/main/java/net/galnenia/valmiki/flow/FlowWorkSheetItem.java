/*
 * Merges several FlowStep records into one worksheet row. The caller sets stepId first, then feeds
 * steps through addStep or addSteps. Every step adds its receiver to the receiver lists and may
 * become the dealer, but only steps whose id equals stepId fill the row's node, state and time
 * fields and add a SourceInfo. WaitForItem entries list the receivers awaited per group, and
 * isMultiple reports whether the row covers more than one source or has wait-for groups.
 */
package net.galnenia.valmiki.flow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.language.Language;

public class FlowWorkSheetItem {
	/**
	 * Per-source values of one matching step, kept because they can differ between steps that
	 * share the row's step id.
	 */
	public static class SourceInfo{
		private String sourceName,preStepId;
		private Date receiveTime,showTime;

		public SourceInfo(String sourceName, Date receiveTime, Date showTime,
				String preStepId) {
			super();
			this.sourceName = sourceName;
			this.receiveTime = receiveTime;
			this.showTime = showTime;
			this.preStepId = preStepId;
		}

		public String getSourceName() {
			return sourceName;
		}

		public Date getReceiveTime() {
			return receiveTime;
		}

		public Date getShowTime() {
			return showTime;
		}

		public String getPreStepId() {
			return preStepId;
		}
		
	}
	public static class WaitForItem{
		private String groupId;
		private List<String> receiverList;

		public WaitForItem(String groupId, List<String> receiverList) {
			super();
			this.groupId = groupId;
			this.receiverList = receiverList;
		}

		public String getGroupId() {
			return groupId;
		}

		public List<String> getReceiverList() {
			return receiverList;
		}
		
		public String getAllReceivers() {
			return StringUtils.concat(receiverList, ",");
		}
		public String getAllReceivers(String split) {
			return StringUtils.concat(receiverList, split);
		}
		
	}
	private String stepId,groupId,receiver;
	private String instanceId,title,nodeId,nodeName,receiverName,dealer,dealerName;
	private int state,instanceState;
	private Date acceptTime,disposeTime,showTime,lastShowTime;
	private String waitForGroup;
	private List<String> waitForGroupIds;
	private String flowTag;

	/**
	 * receiverList and receiverIds run in parallel: the same index refers to the same receiver,
	 * and addStep always appends to both together.
	 */
	private List<String> receiverList = new ArrayList<String>(); 
	private List<String> receiverIds = new ArrayList<String>(); 
	private List<SourceInfo> sourceInfos = new ArrayList<SourceInfo>(); 
	private List<WaitForItem> waitForItems;
	private String remark;
	private List<FlowStep> steps;

	public List<FlowStep> getSteps() {
		return steps;
	}

	public void addStep(FlowStep step){
		if(steps==null) steps = new ArrayList<FlowStep>();
		steps.add(step);
		// Receivers are de-duplicated by id, and the name is appended only when the id is new, so
		// both lists keep the same length and order.
		if(!receiverIds.contains(step.getReceiver())){
			receiverIds.add(step.getReceiver());
			receiverList.add(step.getReceiverName());
		}
		// The first step whose state is neither ACCEPTED nor ACCEPTED_DEALED becomes the dealer,
		// and later steps never replace it; e.g. states 4, 2, 3 make the second step's receiver
		// the dealer.
		if(dealer == null && step.getState()!=FlowStep.ACCEPTED && step.getState()!=FlowStep.ACCEPTED_DEALED){
			dealer = step.getReceiver();
			dealerName = step.getReceiverName();
		}
		// stepId must be set before steps are added, and each step needs a non-null step id for
		// this comparison.
		if(step.getStepId().equals(stepId)){
			int n = sourceInfos.size();
			// The first matching step supplies the row's fields. A second match clears showTime
			// because the sources no longer share one, and later matches change nothing here;
			// per-source times stay in sourceInfos and the latest in lastShowTime.
			if(n==0){
				this.instanceId = step.getInstanceId();
				this.nodeId = step.getNodeId();
				this.nodeName = step.getNodeName();
				this.waitForGroup = step.getWaitForGroup();
				this.receiverName = step.getReceiverName();
				this.state = step.getState();
				this.acceptTime = step.getAcceptTime();
				this.disposeTime = step.getDisposeTime();
				this.showTime = step.getShowTime();
			}else if(n==1){
				this.showTime = null;
			}
			Date showTime = step.getShowTime();
			// Keeps the latest non-null show time across all matching steps.
			if(showTime!=null && (lastShowTime==null || showTime.after(lastShowTime))){
				lastShowTime = showTime;
			}
			sourceInfos.add(new SourceInfo(step.getSourceName(),step.getReceiveTime(),step.getShowTime(),step.getPreStepId()));
		}
	}
	
	public void addSteps(List<FlowStep> stepList){
		for(FlowStep s:stepList){
			addStep(s);
		}
	}
	
	public void addWaitFor(String groupId,List<String> receivers){
		if(waitForItems==null) waitForItems = new ArrayList<WaitForItem>();
		waitForItems.add(new WaitForItem(groupId, receivers));
	}
	
	public String getInstanceId() {
		return instanceId;
	}

	public String getStepId() {
		return stepId;
	}

	public void setStepId(String stepId) {
		this.stepId = stepId;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getReceiver() {
		return receiver;
	}

	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}

	public String getNodeId() {
		return nodeId;
	}

	public String getNodeName() {
		if(StringUtils.isEmpty(nodeName)){
			// With no recorded node name, the display name is looked up under
			// "cyan.valmiki.flow.node." plus the node id plus ".name", with "" passed as the
			// default.
			return Language.getLanguage().getWord("cyan.valmiki.flow.node."+getNodeId()+".name","");
		}else{
			return nodeName;
		}
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getState() {
		return state;
	}

	public String getStateName() {
		return getStateName(getState());
	}
	
	public String getStateString() {
		return getStateString(getState());
	}
	protected String getStateName(int state) {
		return FlowStep.getStateName(state);
	}

	protected String getStateString(int state) {
		return FlowStep.getStateString(getStateName(state));
	}

	public int getInstanceState() {
		return instanceState;
	}

	public void setInstanceState(int instanceState) {
		this.instanceState = instanceState;
	}

	public String getFlowTag() {
		return flowTag;
	}

	public void setFlowTag(String flowTag) {
		this.flowTag = flowTag;
	}

	public String getReceiverName() {
		return receiverName;
	}

	public String getSourceName() {
		// A single source name exists only when exactly one step matched; with zero or several the
		// result is null, and callers read getSubItems instead.
		if(sourceInfos.size()==1){
			return sourceInfos.get(0).getSourceName();
		}
		return null;
	}

	public String getDealer() {
		return dealer;
	}

	public String getDealerName() {
		return dealerName;
	}

	public Date getReceiveTime() {
		if(sourceInfos.size()==1){
			return sourceInfos.get(0).getReceiveTime();
		}
		return null;
	}

	public Date getAcceptTime() {
		return acceptTime;
	}

	public Date getDisposeTime() {
		return disposeTime;
	}

	public Date getShowTime() {
		return showTime;
	}

	public Date getLastShowTime() {
		return lastShowTime;
	}

	public String getWaitForGroup() {
		return waitForGroup;
	}

	public List<String> getWaitForGroupIds() {
		// Splits waitForGroup once and caches the result; it stays null when waitForGroup is
		// empty, and the list from Arrays.asList is fixed-size.
		if(waitForGroupIds==null && !StringUtils.isEmpty(waitForGroup)){
			waitForGroupIds = Arrays.asList(waitForGroup.split(","));
		}
		return waitForGroupIds;
	}
	
	public String getAllReceivers() {
		return StringUtils.concat(receiverList, ",");
	}
	public String getAllReceivers(String split) {
		return StringUtils.concat(receiverList, split);
	}

	public List<String> getReceiverList() {
		return receiverList;
	}

	public boolean isMultipleReceiver(){
		return receiverList.size()>1;
	}
	public boolean isMultiple(){
		// True when more than one step matched, or when addWaitFor was called at all, even with an
		// empty receiver list.
		return sourceInfos.size()>1 || waitForItems!=null;
	}
	public List<SourceInfo> getSubItems() {
		return sourceInfos;
	}

	public List<WaitForItem> getWaitForItems() {
		// Never null: without wait-for items an empty list is returned.
		return waitForItems==null?Collections.EMPTY_LIST:waitForItems;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
	
	
}
