/*
 * Repeating table component whose columns are child components. It creates a single
 * RepeatTableData, and rows holding per-column values are added to that data.
 */
package net.galnenia.valmiki.form.components.table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.galnenia.valmiki.form.ComponentData;
import net.galnenia.valmiki.form.FormComponent;
import net.galnenia.valmiki.form.components.BaseFormComponent;

/**
 * 重复表格，每一列是一个组件，每一行有各列的值对象
 */
public class FRepeatTable extends BaseFormComponent {

	private static final long serialVersionUID = -6591264925409071842L;

	/**
	 * Columns keep insertion order and are returned directly, without a copy, by getAllComponents.
	 */
	private final List<FormComponent> components = new ArrayList<>();

	public void addComponent(FormComponent component) {
		components.add(component);
	}

	/**
	 * 表格的列
	 */
	@Override
	public List<? extends FormComponent> getAllComponents() {
		return components;
	}

	@Override
	public List<? extends ComponentData> createData() {
		return Collections.singletonList(new RepeatTableData());
	}
}
