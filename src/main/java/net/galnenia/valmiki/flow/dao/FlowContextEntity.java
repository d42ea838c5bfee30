/*
 * Two nullable bean fields carry one row. The setter keeps the given byte array reference rather
 * than a copy, so changes made to that array later show through the entity.
 */
package net.galnenia.valmiki.flow.dao;

/**
 * 流程实例变量的持久化实体，对应表FlowContextEntity，主键为instanceId，flowContext为变量的XML数据
 * <p>属性均为包装类型，null表示“不修改”（部分更新）</p>
 */
public class FlowContextEntity {

	private Long instanceId;
	private byte[] flowContext;

	public FlowContextEntity() {
	}

	public Long getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(Long instanceId) {
		this.instanceId = instanceId;
	}

	public byte[] getFlowContext() {
		return flowContext;
	}

	public void setFlowContext(byte[] flowContext) {
		this.flowContext = flowContext;
	}
}
