/*
 * Values of one mobile table row, keyed by column name in insertion order. Setting a name again
 * replaces its value but keeps its original position.
 */
package net.galnenia.valmiki.form.mo;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 移动端表格行数据
 */
public class MoRow {

	private String id;

	private final Map<String, Object> values = new LinkedHashMap<>();

	public MoRow() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Map<String, Object> getValues() {
		return values;
	}

	public void setValue(String name, Object value) {
		values.put(name, value);
	}
}
