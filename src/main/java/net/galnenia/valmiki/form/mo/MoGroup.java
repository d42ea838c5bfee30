/*
 * Titled group of mobile components within a mobile page. The component list starts empty and can
 * be replaced as a whole.
 */
package net.galnenia.valmiki.form.mo;

import java.util.ArrayList;
import java.util.List;

/**
 * 移动端页面中的组件分组
 */
public class MoGroup {

	private String title;

	private List<MoComponent> components = new ArrayList<>();

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public List<MoComponent> getComponents() {
		return components;
	}

	public void setComponents(List<MoComponent> components) {
		this.components = components;
	}
}
