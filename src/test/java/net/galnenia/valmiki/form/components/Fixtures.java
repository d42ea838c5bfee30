/*
 * Builds the forms, pages, list model and operator provider that the component tests share. page
 * and form add their arguments in the order given. named returns its argument so that a component
 * can be named inside such a call. Colors supplies options, data and text for list components.
 * Operators keeps the current operator and operation in public fields that a test changes between
 * calls.
 */
package net.galnenia.valmiki.form.components;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.galnenia.valmiki.form.AbstractFormComponent;
import net.galnenia.valmiki.form.ComponentData;
import net.galnenia.valmiki.form.FormComponent;
import net.galnenia.valmiki.form.FormContext;
import net.galnenia.valmiki.form.FormPage;
import net.galnenia.valmiki.form.FormProperty;
import net.galnenia.valmiki.form.OperatorProvider;
import net.galnenia.valmiki.form.WebForm;

/** 调用方自己提供的部分：建表单、列表模型和操作员 */
public final class Fixtures {

	private Fixtures() {
	}

	public static <T extends AbstractFormComponent> T named(T component, String name) {
		component.setName(name);
		return component;
	}

	public static FormPage page(String name, FormComponent... components) {
		FormPage page = new FormPage(name);
		for (FormComponent component : components)
			page.addComponent(component);
		return page;
	}

	public static WebForm form(FormPage... pages) {
		WebForm form = new WebForm();
		for (FormPage page : pages)
			form.addPage(page);
		return form;
	}

	/** 选项r/g/b，按值选中；多选组件用MultipleSelectableData */
	public static class Colors implements FListModel<ComponentData> {
		private static final long serialVersionUID = 1L;

		public List<Option> getOptions(FListComponent component, ComponentData data, FormContext context) {
			List<Option> options = List.of(new Option("r", "Red"), new Option("g", "Green"), new Option("b", "Blue"));
			// The three options are built again on every call and selected by the data's value;
			// when there is no data, the value passed is null.
			return FListComponent.initOptions(options, data == null ? null : data.valueOf());
		}

		public ComponentData createData(FListComponent component) {
			// A multiple component gets data that holds several values and any other gets a single
			// value, so setMultiple must come before the data is created.
			return component.isMultiple() ? new MultipleSelectableData<String>() : new SimpleSelectableData<String>();
		}

		public String getText(FListComponent component, ComponentData data, FormContext context) {
			// Joins the texts of the selected options in option order, so values b and r give
			// "Red,Blue".
			return String.join(",", getOptions(component, data, context).stream().filter(Option::isSelected).map(Option::getText).toList());
		}
	}

	/** 当前操作员和操作，及其他操作员的权限 */
	public static class Operators implements OperatorProvider {
		public String operator = "u1", operation = "o1";
		public final Map<String, Set<String>> authorities = new HashMap<>();

		public String getOperator(FormProperty p) { return operator; }
		public String getOperatorName(FormProperty p) { return "Name " + operator; }
		public String getOperationId(FormProperty p) { return operation; }
		public String getOrgName(FormProperty p) { return "Org"; }
		public String getOrgId(FormProperty p) { return "org1"; }
		/**
		 * HashMap.get gives null for an operator with no entry in authorities.
		 */
		public Set<String> getAuthority(FormProperty p, String operator) { return authorities.get(operator); }
	}
}
