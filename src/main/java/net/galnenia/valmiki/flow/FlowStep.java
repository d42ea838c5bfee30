/*
 * Holds one step of a workflow instance: the ids that tie it to its instance, group, node,
 * previous step and top step, plus its receiver, state code and timestamps. State codes are small
 * integers from WAIT (-1) to ASYNCHRONOUS (20). getStateName maps a code to a fixed name, and
 * getStateString turns that name into display text through a language key. Setting the previous
 * step also records it in a list of previous step ids without duplicates, so a step reached from
 * several predecessors keeps all of them. Steps order by receive time.
 */
package net.galnenia.valmiki.flow;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.galnenia.commons.util.language.Language;

public class FlowStep extends BaseFlowProperty implements Comparable<FlowStep>{ 
	private static final long serialVersionUID = -8389192499321829402L;
	
	/**
	 * Indexed by state code: slot n holds the name for the constant whose value is n, so a new
	 * state constant must be appended at its matching index or getStateName returns the wrong
	 * name. WAIT (-1) has no slot and is handled separately.
	 */
	private static String[] STATENAMES = new String[]{ "noAccept", "draft", "noDeal", "dealed", 
		"accepted", "accepted_dealed", "backNoAccept", "backNoDeal", "backed", "copyNoAccept", 
		"copyNoDeal", "copyDealed", "passNoAccept", "passAccepted", "passReplyed",
		"nodeal_replyed", "dealed_replyed", "dealed_replyed_noAccept", "stoped", "suspended","asynchronous"};
	//步骤状态定义
        /**
         * 表示等待状态
         */
	public static final int WAIT = -1;
        /**
         * 表示未接收状态
         */
	public static final int NOACCEPT = 0;
        /**
         * 表示草稿状态
         */
	public static final int DRAFT = 1;
        /**
         * 表示未处理状态
         */
	public static final int NODEAL = 2;
        /**
         * 表示已处理状态
         */
	public static final int DEALED = 3;
        /**
         * 表示已接收状态
         */
	public static final int ACCEPTED = 4;
        /**
         * 表示已接收已处理状态
         */
	public static final int ACCEPTED_DEALED = 5;
        /**
         * 表示回退未接收状态
         */
	public static final int BACKNOACCEPT = 6; //回退分类
        /**
         * 表示回退未处理状态
         */
	public static final int BACKNODEAL = 7;
        /**
         * 表示已回退状态
         */
        public static final int BACKED = 8;
        /**
         * 表示办毕未接收状态
         */
	public static final int COPYNOACCEPT = 9; //办毕
        /**
         * 表示办毕未处理状态
         */
	public static final int COPYNODEAL = 10;
        /**
         * 表示办毕已处理状态
         */
	public static final int COPYDEALED = 11;
        /**
         * 表示传递办广播步骤还未接收状态
         */
	public static final int PASSNOACCEPT = 12;//传递办
        /**
         * 表示传递办广播步骤已接收状态
         */
	public static final int PASSACCEPTED = 13;
        /**
         * 表示传递办广播步骤已被其它分枝处理状态
         */
	public static final int PASSREPLYED = 14;
        /**
         * 表示未处理的传递办步骤已被其它分枝处理
         */
	public static final int NODEAL_REPLYED = 15; //被回复
        /**
         * 表示已处理的传递办步骤已被其它分枝处理
         */
	public static final int DEALED_REPLYED = 16; //被回复
        /**
         * 表示未接收的传递办步骤已被其它分枝处理
         */
	public static final int DEALED_REPLYED_NOACCEPT = 17; //被回复

        /**
         * 表示流程终止状态
         */
	public static final int STOPED = 18;
        /**
         * 表示流程挂起状态
         */
        public static final int SUSPENDED = 19;
        
        /**
         * 表示异步状态
         */
        public static final int ASYNCHRONOUS = 20;
        
	//ID
	private String stepId;//步骤
	private String groupId; //所属组ID
	private String instanceId; //所属实例的ID
	private String nodeId; //结点ID
	private String nodeName; //结点定义名称
	private String preStepId; //上一步骤
	private String topStepId; //顶层步骤
	
	//结点信息
	private String receiver;
	private String receiverName;
	private String dealerName; //允许结点改变接点接收人
	private String sourceName; //改写了来源
	/**
	 * Holds one of the state constants above; being an Integer it can be null until set.
	 */
	private Integer state;
	private Date receiveTime;
	private Date acceptTime;
	private Date disposeTime;
	private Date showTime;
	
	/**
	 * Comma-separated group ids; FlowWorkSheetItem splits this on commas into a list.
	 */
	private String waitForGroup;
	//过渡属性
	private Boolean last;
	/**
	 * Stays null until the first id is added through addPreStepIds or setPreStepId.
	 */
	private List<String> preStepIds;
	
	public Date getAcceptTime() {
		return acceptTime;
	}
	public void setAcceptTime(Date acceptTime) {
		this.acceptTime = acceptTime;
	}
	public Date getDisposeTime() {
		return disposeTime;
	}
	public void setDisposeTime(Date disposeTime) {
		this.disposeTime = disposeTime;
	}
	public String getInstanceId() {
		return instanceId;
	}
	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}
	public String getNodeId() {
		return nodeId;
	}
	public void setNodeId(String nodeId) {
		// A null node id is stored as the empty string, so getNodeId is non-null once this setter
		// has run.
		if(nodeId==null) nodeId = "";
		this.nodeId = nodeId;
	}
	public String getPreStepId() {
		return preStepId;
	}
	public void setPreStepId(String preStepId) {
		this.preStepId = preStepId;
		// Every call also appends to preStepIds, so two calls with different ids keep both in the
		// list while preStepId holds only the latest; e.g. "a" then "b" gives preStepId "b" and
		// preStepIds [a, b].
		addPreStepIds(preStepId);
	}
	public String getReceiver() {
		return receiver;
	}
	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}
	public String getReceiverName() {
		return receiverName;
	}
	public void setReceiverName(String receiverName) {
		this.receiverName = receiverName;
	}
	public String getDealerName() {
		// Falls back to receiverName when no separate dealer name has been set.
		if(dealerName == null) return receiverName;
		return dealerName;
	}
	public void setDealerName(String dealerName) {
		this.dealerName = dealerName;
	}
	public Date getReceiveTime() {
		return receiveTime;
	}
	public void setReceiveTime(Date receiveTime) {
		this.receiveTime = receiveTime;
	}
	public Integer getState() {
		return state;
	}
	public void setState(Integer state) {
		this.state = state;
	}
	public String getStepId() {
		return stepId;
	}
	public void setStepId(String stepId) {
		this.stepId = stepId;
	}
	public String getSourceName() {
		return sourceName;
	}
	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}
	
	public String getNodeName() {
		return nodeName;
	}
	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}
	public String getGroupId() {
		return groupId;
	}
	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}
	public String getTopStepId() {
		return topStepId;
	}
	public void setTopStepId(String topStepId) {
		this.topStepId = topStepId;
	}
	public Date getShowTime() {
		return showTime;
	}
	public void setShowTime(Date showTime) {
		this.showTime = showTime;
	}
	public String getWaitForGroup() {
		return waitForGroup;
	}
	public void setWaitForGroup(String waitForGroup) {
		this.waitForGroup = waitForGroup;
	}
	public Boolean isLast() {
		return last;
	}
	public void setLast(Boolean last) {
		this.last = last;
	}
	public List<String> getPreStepIds() {
		return preStepIds;
	}
	public void addPreStepIds(String preStepId) {
		// The list is created lazily, and contains keeps it free of duplicates in first-seen
		// order; a null id can be stored once like any other value.
		if(preStepIds == null) preStepIds = new ArrayList<String>();
		if(!preStepIds.contains(preStepId)){
			preStepIds.add(preStepId);
		}
	}
	public boolean isFirstStep(){
		// The first step of an instance is marked by a previous step id of the literal "0", not by
		// null.
		return "0".equals(getPreStepId());
	}
	@Override
	public String toString() {
		return "step "+ stepId;
	}
	
	public int compareTo(FlowStep obj) {
		// Ascending by receiveTime; both steps need a receiveTime, since Date.compareTo is called
		// on them directly.
		return this.receiveTime .compareTo(obj.receiveTime);
	}
	/**
	 * 获取流程步骤的状态名
	 */
	public static String getStateName(int state){
		// WAIT is checked before the bounds test because -1 has no array slot; e.g. -1 gives
		// "wait", 4 gives "accepted", and -2 or 21 give null.
		if(state==WAIT){
			return "wait";
		}else if(state<STATENAMES.length&& state>=0){
			return STATENAMES[state];
		}else{
			return null;
		}
	}
	
	/**
	 * 获取流程步骤的状态名的显示文字
	 */
	public static String getStateString(String name){
		if(name == null) return null;
		// The key is the prefix plus the state name, e.g. name "dealed" gives
		// "cyan.valmiki.flow.step.dealed"; a null name returns null without a lookup.
		return Language.getLanguage().getWord("cyan.valmiki.flow.step."+name);
	}
	
	/**
	 * 获取流程步骤的状态名的显示文字
	 */
	public static String getStateString(int state){
		// An out-of-range code gives a null name, which the overload above turns into null text.
		return getStateString(getStateName(state));
	}
	
        
}
