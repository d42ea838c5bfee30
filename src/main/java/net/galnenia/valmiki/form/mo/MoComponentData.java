/*
 * Data sent for one mobile component: name, title, editable and required flags, pattern and data
 * type, its value, list options with a multiple-selection flag, and column descriptions for
 * tables. Plain bean; the lists are stored as given and are null until set.
 */
package net.galnenia.valmiki.form.mo;

import java.util.List;

import net.galnenia.valmiki.form.components.Option;

/**
 * 移动端组件数据
 */
public class MoComponentData {

	private String name;

	private String title;

	private boolean editable;

	private boolean require;

	private String pattern;

	private String dataType;

	private Object value;

	private List<Option> options;

	private boolean multiple;

	/**
	 * Nested per-column descriptions of the same type, used for table-like components; null unless
	 * set.
	 */
	private List<MoComponentData> columns;

	public MoComponentData() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public boolean isRequire() {
		return require;
	}

	public void setRequire(boolean require) {
		this.require = require;
	}

	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public List<Option> getOptions() {
		return options;
	}

	public void setOptions(List<Option> options) {
		this.options = options;
	}

	public boolean isMultiple() {
		return multiple;
	}

	public void setMultiple(boolean multiple) {
		this.multiple = multiple;
	}

	public List<MoComponentData> getColumns() {
		return columns;
	}

	public void setColumns(List<MoComponentData> columns) {
		this.columns = columns;
	}
}
