/*
 * Bean with a plain getter and setter for each column of one instance row. Every field starts null
 * and stays null until it is set, which under the partial-update rule means the column is left as
 * it is.
 */
package net.galnenia.valmiki.flow.dao;

import java.util.Date;

/**
 * 流程实例的持久化实体，对应表FlowInstanceEntity，主键为instanceId
 * <p>属性均为包装类型，null表示“不修改”（部分更新）</p>
 */
public class FlowInstanceEntity {

	/**
	 * instanceId is a Long, while ExampleFlowDao produces ids as decimal strings such as "1", so
	 * callers convert between the two.
	 */
	private Long instanceId;
	/**
	 * flowId is an Integer here, while Flow.getFlowId is a String such as "1".
	 */
	private Integer flowId;
	private String flowTag;
	private String title;
	private Integer state;
	/**
	 * Both Date fields are stored by reference, so changing a Date after setting it also changes
	 * the entity.
	 */
	private Date startTime;
	private Date endTime;
	private Long mainStepId;
	private String creator;

	public FlowInstanceEntity() {
	}

	public Long getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(Long instanceId) {
		this.instanceId = instanceId;
	}

	public Integer getFlowId() {
		return flowId;
	}

	public void setFlowId(Integer flowId) {
		this.flowId = flowId;
	}

	public String getFlowTag() {
		return flowTag;
	}

	public void setFlowTag(String flowTag) {
		this.flowTag = flowTag;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Integer getState() {
		return state;
	}

	public void setState(Integer state) {
		this.state = state;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public Long getMainStepId() {
		return mainStepId;
	}

	public void setMainStepId(Long mainStepId) {
		this.mainStepId = mainStepId;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}
}
