/*
 * Value object whose display is refreshed after its value changes.
 */
package net.galnenia.valmiki.form;

import java.io.Serializable;

/**
 * 可刷新的值对象，值改变后刷新显示
 */
public interface Refreshable extends ComponentData, Serializable {

	public void refresh();
}
