/*
 * Collects the data of each page and finds component values by dotted names, searching top-level
 * values and the rows of repeat tables. Iteration copies every page's top-level values into a new
 * list, so cells inside repeat tables are not included and the pages themselves are unaffected by
 * the iterator.
 */
package net.galnenia.valmiki.form;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.galnenia.commons.util.StringUtils;
import net.galnenia.valmiki.form.components.table.RepeatTableData;
import net.galnenia.valmiki.form.components.table.RepeatTableRow;

/**
 * 表单数据，由各页的数据组成，遍历时得到所有页的值对象
 */
public class FormData implements Iterable<ComponentData>, Serializable {

	private static final long serialVersionUID = -1845712069635920264L;

	private final List<PageData> pages = new ArrayList<>();

	public FormData() {
	}

	public void addPage(PageData page) {
		pages.add(page);
	}

	public List<PageData> getPages() {
		return pages;
	}

	public PageData getPage(String name) {
		for (PageData page : pages) {
			// Returns the first page with the name, so when a repeatable page is copied for each
			// operator, only the first copy is found here.
			if (page.getName().equals(name))
				return page;
		}
		return null;
	}

	/**
	 * 按名称获取所有值对象，名称可以是"组件名"、"页名.组件名"或"页名.操作员.组件名"、"页名.行号.组件名"，包括表格中的行
	 */
	public List<ComponentData> getDatas(String name) {
		List<ComponentData> list = new ArrayList<>();
		// The name is split on dots: "amount" searches all pages, "apply.amount" only page apply,
		// and "apply.bob.amount" or "apply.3.amount" also filters by operator or row id; four or
		// more parts match nothing.
		String[] names = name.split("\\.");
		if (names.length > 3)
			return list;
		String componentName = names[names.length - 1];
		String key = names.length == 3 ? names[1] : null;
		for (PageData page : pages) {
			if (names.length > 1 && !page.getName().equals(names[0]))
				continue;
			for (ComponentData data : page.getDatas()) {
				addData(list, data, componentName, key);
				if (data instanceof RepeatTableData) {
					for (RepeatTableRow row : ((RepeatTableData) data).getRows())
						for (ComponentData rowData : row.getDatas())
							addData(list, rowData, componentName, key);
				}
			}
		}
		return list;
	}

	private static void addData(List<ComponentData> list, ComponentData data, String componentName, String key) {
		if (!componentName.equals(data.getName()))
			return;
		// The key is compared with the row id when there is one and otherwise with the page's
		// operator, so a table cell is matched by its row and a top-level value by its operator.
		if (key != null && !key.equals(StringUtils.isEmpty(data.getRowId()) ? data.getPage().getOperator() : data.getRowId()))
			return;
		list.add(data);
	}

	/**
	 * 按名称获取第一个值对象，不存在时返回null
	 */
	public ComponentData getData(String name) {
		List<ComponentData> datas = getDatas(name);
		// The first match follows page order, and within a page each value comes before the rows
		// of its own table.
		return datas.isEmpty() ? null : datas.get(0);
	}

	@Override
	public Iterator<ComponentData> iterator() {
		List<ComponentData> datas = new ArrayList<>();
		for (PageData page : pages)
			datas.addAll(page.getDatas());
		return datas.iterator();
	}
}
