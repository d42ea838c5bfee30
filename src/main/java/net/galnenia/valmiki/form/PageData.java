/*
 * Holds the component values of one page instance, and each copy of a repeatable page records the
 * operator it belongs to. Values keep insertion order and are looked up by component name.
 */
package net.galnenia.valmiki.form;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 页数据，可重复页的每个副本有自己的操作员
 */
public class PageData implements Serializable {

	private static final long serialVersionUID = 6372105834120561987L;

	private final String name;

	private final String operator;

	/**
	 * Starts visible; WebForm.initData clears it when the role hides this page.
	 */
	private boolean display = true;

	private final List<ComponentData> datas = new ArrayList<>();

	public PageData(String name, String operator) {
		this.name = name;
		this.operator = operator;
	}

	public String getName() {
		return name;
	}

	public String getOperator() {
		return operator;
	}

	public boolean isDisplay() {
		return display;
	}

	public void setDisplay(boolean display) {
		this.display = display;
	}

	public List<ComponentData> getDatas() {
		return datas;
	}

	/**
	 * 加入值对象，值对象的名称应已设置
	 */
	public void addData(ComponentData data) {
		// The back-link is set before storing, so every value in the list knows its owning page.
		data.setPage(this);
		datas.add(data);
	}

	/**
	 * 获取组件的值对象，组件没有值对象时返回null
	 */
	public ComponentData requireData(String componentName) {
		// Linear scan by name; if two values share a name, the first one added is returned.
		for (ComponentData data : datas) {
			if (componentName.equals(data.getName()))
				return data;
		}
		return null;
	}
}
