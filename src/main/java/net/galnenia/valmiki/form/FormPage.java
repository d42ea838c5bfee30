/*
 * Holds a named page and its components in insertion order. getComponents returns the live list,
 * so changes made through it change the page.
 */
package net.galnenia.valmiki.form;

import java.util.ArrayList;
import java.util.List;

/**
 * 表单页，可重复的页为每个操作员复制一份
 */
public class FormPage implements FormProperty {

	private final String name;

	private boolean repeatable;

	private final List<FormComponent> components = new ArrayList<>();

	public FormPage(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public boolean isRepeatable() {
		return repeatable;
	}

	public void setRepeatable(boolean repeatable) {
		this.repeatable = repeatable;
	}

	public void addComponent(FormComponent component) {
		components.add(component);
	}

	public List<FormComponent> getComponents() {
		return components;
	}

	/**
	 * 按组件名查找组件，包括子组件（如表格的列），不存在时返回null
	 */
	public FormComponent getComponent(String name) {
		// Top-level names are searched first, so a top-level component shadows a child with the
		// same name; only then is each component's getAllComponents searched, in order.
		for (FormComponent component : components) {
			if (name.equals(component.getName()))
				return component;
		}
		for (FormComponent component : components) {
			for (FormComponent child : component.getAllComponents()) {
				if (name.equals(child.getName()))
					return child;
			}
		}
		return null;
	}
}
