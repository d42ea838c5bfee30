/*
 * Table value made of rows. Adding a row links the row to the table, moves its values onto the
 * table's page, and then refreshes.
 */
package net.galnenia.valmiki.form.components.table;

import java.util.ArrayList;
import java.util.List;

import net.galnenia.valmiki.form.AbstractComponentData;
import net.galnenia.valmiki.form.ComponentData;

/**
 * 重复表格的值对象，由行组成
 */
public class RepeatTableData extends AbstractComponentData {

	private static final long serialVersionUID = 1207434536640135377L;

	private final List<RepeatTableRow> rows = new ArrayList<>();

	public List<RepeatTableRow> getRows() {
		return rows;
	}

	/**
	 * 加入行，行中的值对象属于表格所在的页
	 */
	public void addRow(RepeatTableRow row) {
		row.table = this;
		for (ComponentData data : row.getDatas())
			data.setPage(getPage());
		rows.add(row);
		// Refresh runs after the row is stored, so it sees the new row.
		refresh();
	}
}
