/*
 * Bean with a getter and setter for each column of a step row. Because the key is the step id plus
 * the previous step id, a step with two predecessors, such as a join after two parallel reviews,
 * is stored as two rows that repeat every other column. Every field starts null and means leave
 * unchanged until set.
 */
package net.galnenia.valmiki.flow.dao;

import java.util.Date;

/**
 * 流程步骤的持久化实体，对应表FlowStepEntity，主键为(stepId, preStepId)：一个步骤的每个前一步骤占一行
 * <p>属性均为包装类型，null表示“不修改”（部分更新）</p>
 */
public class FlowStepEntity {

	private Long stepId;
	private Long preStepId;
	private Long groupId;
	private Long topStepId;
	private Long instanceId;
	private String nodeId;
	/**
	 * Being a String column, a node name defined as a Script must be resolved to text before it is
	 * stored.
	 */
	private String nodeName;
	/**
	 * Main.print treats a null or an empty value alike, as a step that waits on no group.
	 */
	private String waitForGroup;
	/**
	 * Main.print turns this code into text with FlowStep.getStateString.
	 */
	private Integer state;
	private String receiver;
	private String receiverName;
	private String dealerName;
	private String sourceName;
	/**
	 * The four Date fields are kept by reference, so changing a Date after setting it also changes
	 * the entity.
	 */
	private Date receiveTime;
	private Date acceptTime;
	private Date disposeTime;
	private Date showTime;
	/**
	 * The Boolean wrapper allows null to keep the partial-update rule; isLastStep returns that
	 * wrapper, so callers must check for null before unboxing it.
	 */
	private Boolean lastStep;

	public FlowStepEntity() {
	}

	public Long getStepId() {
		return stepId;
	}

	public void setStepId(Long stepId) {
		this.stepId = stepId;
	}

	public Long getPreStepId() {
		return preStepId;
	}

	public void setPreStepId(Long preStepId) {
		this.preStepId = preStepId;
	}

	public Long getGroupId() {
		return groupId;
	}

	public void setGroupId(Long groupId) {
		this.groupId = groupId;
	}

	public Long getTopStepId() {
		return topStepId;
	}

	public void setTopStepId(Long topStepId) {
		this.topStepId = topStepId;
	}

	public Long getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(Long instanceId) {
		this.instanceId = instanceId;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public String getWaitForGroup() {
		return waitForGroup;
	}

	public void setWaitForGroup(String waitForGroup) {
		this.waitForGroup = waitForGroup;
	}

	public Integer getState() {
		return state;
	}

	public void setState(Integer state) {
		this.state = state;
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
		return dealerName;
	}

	public void setDealerName(String dealerName) {
		this.dealerName = dealerName;
	}

	public String getSourceName() {
		return sourceName;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	public Date getReceiveTime() {
		return receiveTime;
	}

	public void setReceiveTime(Date receiveTime) {
		this.receiveTime = receiveTime;
	}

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

	public Date getShowTime() {
		return showTime;
	}

	public void setShowTime(Date showTime) {
		this.showTime = showTime;
	}

	public Boolean isLastStep() {
		return lastStep;
	}

	public void setLastStep(Boolean lastStep) {
		this.lastStep = lastStep;
	}
}
