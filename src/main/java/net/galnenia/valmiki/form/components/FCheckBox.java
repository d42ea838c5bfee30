/*
 * Single checkbox component that extends FFontComponent, with the value it stands for when checked
 * and its label text. Both are null until set.
 */
package net.galnenia.valmiki.form.components;

/**
 * 单个复选框，选中时值为checkedValue
 */
public class FCheckBox extends FFontComponent {

	private static final long serialVersionUID = -3121452779906958384L;

	private String checkedValue;

	private String text;

	public String getCheckedValue() {
		return checkedValue;
	}

	public void setCheckedValue(String checkedValue) {
		this.checkedValue = checkedValue;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
