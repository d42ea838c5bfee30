/*
 * Carries a receiver id, a display name, multiple and selected flags, and the inherited property
 * map; only selected has a setter, so the other fields are filled by subclasses.
 */
package net.galnenia.valmiki.flow;

import java.util.Map;

/**
 * 接收者信息
 */
public abstract class NodeReceiverInfo extends BaseFlowProperty {
	private static final long serialVersionUID = 1L;

	protected String receiver;
	protected String receiverName;
	/**
	 * 是否多人接收者（如一个部门）
	 */
	protected boolean multiple;
	protected boolean selected;

	public String getReceiver() {
		return receiver;
	}

	public String getReceiverName() {
		return receiverName;
	}

	public boolean isMultiple() {
		return multiple;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public Map<String, Object> getProperties() {
		// Returns the raw map, which is null if no property was ever set; changes made through it
		// alter this object.
		return properties;
	}
}
