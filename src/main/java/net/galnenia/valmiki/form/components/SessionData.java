/*
 * Single-value data for an editable session-value component, starting with a null value.
 */
package net.galnenia.valmiki.form.components;

import net.galnenia.valmiki.form.SimpleComponentData;

/**
 * 可编辑的会话值组件的值对象
 */
public class SessionData extends SimpleComponentData {

	private static final long serialVersionUID = -6160994036271557025L;

	public SessionData() {
		super(null);
	}
}
