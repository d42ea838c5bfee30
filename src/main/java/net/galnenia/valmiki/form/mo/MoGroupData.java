/*
 * Data counterpart of a mobile group: a title and the list of component data, which stays null
 * until set.
 */
package net.galnenia.valmiki.form.mo;

import java.util.List;

/**
 * 移动端分组数据
 */
public class MoGroupData {

	private String title;

	private List<MoComponentData> components;

	public MoGroupData() {
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public List<MoComponentData> getComponents() {
		return components;
	}

	public void setComponents(List<MoComponentData> components) {
		this.components = components;
	}
}
