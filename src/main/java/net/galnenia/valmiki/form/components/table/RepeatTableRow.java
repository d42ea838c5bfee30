/*
 * One table row. Its id is stamped onto each value it holds, and its table back-link is set by
 * RepeatTableData.addRow, after which new values get the table's page directly.
 */
package net.galnenia.valmiki.form.components.table;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.galnenia.valmiki.form.ComponentData;

/**
 * 重复表格的一行，值对象的名称为列名
 */
public class RepeatTableRow implements Serializable {

	private static final long serialVersionUID = -4017783745510437437L;

	private final String id;

	private final List<ComponentData> datas = new ArrayList<>();

	/**
	 * Null until the row is added to a table; it is package-private so RepeatTableData can set it.
	 */
	RepeatTableData table;

	public RepeatTableRow(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public List<ComponentData> getDatas() {
		return datas;
	}

	/**
	 * 加入值对象并设置其行号
	 */
	public void addData(ComponentData data) {
		data.setRowId(id);
		if (table != null)
			data.setPage(table.getPage());
		datas.add(data);
	}
}
