/*
 * Presents one page's values as a Map keyed by component name, for reading and writing. Reads
 * prefer the stored value object and fall back to the context's text for a component that has no
 * value object. Writes reach only values that accept them, passing along the component definition.
 * Each entrySet call builds a fresh snapshot, so later value changes do not appear in it.
 */
package net.galnenia.valmiki.form;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.galnenia.commons.util.ExceptionUtils;

/**
 * 一页数据的Map视图，组件名对应组件的值
 */
public class PageDataMap extends AbstractMap<String, Object> {

	private final PageData pageData;

	private final FormPage page;

	private final FormContext context;

	public PageDataMap(PageData pageData, FormPage page, FormContext context) {
		this.pageData = pageData;
		this.page = page;
		this.context = context;
	}

	@Override
	public boolean containsKey(Object key) {
		// Presence is judged against the page definition, not stored values, so a component
		// without a value object still counts as a key.
		return key instanceof String && page.getComponent((String) key) != null;
	}

	@Override
	public Object get(Object key) {
		if (!(key instanceof String))
			return null;
		ComponentData data = pageData.requireData((String) key);
		if (data != null)
			return data.valueOf();
		// No value object for this name: if the page defines the component, its text is taken from
		// the context with a null row.
		FormComponent component = page.getComponent((String) key);
		if (component != null) {
			try {
				return context.getComponentText(component, null);
			} catch (Exception ex) {
				ExceptionUtils.wrapException(ex);
			}
		}
		return null;
	}

	@Override
	public Object put(String key, Object value) {
		ComponentData data = pageData.requireData(key);
		// Values that cannot be set are ignored, and put returns null rather than the previous
		// value.
		if (data instanceof ValueSettableData) {
			try {
				((ValueSettableData) data).setValue(value, page.getComponent(key), context);
			} catch (Exception ex) {
				ExceptionUtils.wrapException(ex);
			}
		}
		return null;
	}

	@Override
	public Set<Map.Entry<String, Object>> entrySet() {
		Map<String, Object> map = new LinkedHashMap<>();
		// putIfAbsent keeps the first value when names repeat, matching what requireData returns.
		for (ComponentData data : pageData.getDatas())
			map.putIfAbsent(data.getName(), data.valueOf());
		return map.entrySet();
	}
}
