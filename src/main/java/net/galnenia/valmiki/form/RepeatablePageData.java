/*
 * Maps each operator to a PageDataMap over that operator's copy of a repeatable page. Entries are
 * rebuilt from the context's current form data on every entrySet call, so the view includes copies
 * added after it was created.
 */
package net.galnenia.valmiki.form;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * 可重复页的数据，操作员对应其副本的PageDataMap，随表单数据变化
 */
public class RepeatablePageData extends AbstractMap<String, PageDataMap> {

	private final String pageName;

	private final FormContext context;

	public RepeatablePageData(String pageName, FormContext context) {
		this.pageName = pageName;
		this.context = context;
	}

	@Override
	public Set<Map.Entry<String, PageDataMap>> entrySet() {
		Map<String, PageDataMap> map = new LinkedHashMap<>();
		FormPage page = context.getForm().getPage(pageName);
		for (PageData pageData : context.getFormData().getPages()) {
			// If two copies share an operator, the later one in form-data order replaces the
			// earlier in the map.
			if (pageData.getName().equals(pageName))
				map.put(pageData.getOperator(), new PageDataMap(pageData, page, context));
		}
		return map.entrySet();
	}
}
