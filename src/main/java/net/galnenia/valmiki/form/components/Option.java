/*
 * List option with a fixed value and display text, plus a mutable selected flag that starts false.
 */
package net.galnenia.valmiki.form.components;

import java.io.Serializable;

/**
 * 列表组件的选项
 */
public class Option implements Serializable {

	private static final long serialVersionUID = -2504218757470946932L;

	private final String value;

	private final String text;

	private boolean selected;

	public Option(String value, String text) {
		this.value = value;
		this.text = text;
	}

	public String getValue() {
		return value;
	}

	public String getText() {
		return text;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
