/*
 * Single-value data for a multi-line text area, starting null; each value set triggers a refresh.
 */
package net.galnenia.valmiki.form.components;

import net.galnenia.valmiki.form.SimpleComponentData;

/**
 * 多行文本框的值对象
 */
public class TextAreaData extends SimpleComponentData {

	private static final long serialVersionUID = 2316730145288350718L;

	public TextAreaData() {
		super(null);
	}
}
