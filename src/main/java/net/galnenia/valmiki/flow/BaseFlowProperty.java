/*
 * Keeps a name-to-value map for any flow element and turns Script values into results by running
 * them together with the flow's shared scripts. The map stays null until the first setProperty
 * call, so every reader treats null as having no properties.
 */
package net.galnenia.valmiki.flow;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 流程元素属性的基本实现，属性值为String或Script
 */
public abstract class BaseFlowProperty implements FlowProperty {
	private static final long serialVersionUID = 1L;

	protected Map<String, Object> properties;

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getProperty(String expr, ScriptContext context) throws WorkFlowException {
		Object value = getProperty(expr);
		// A Script runs only when a context is given; with a null context the Script object itself
		// is returned, so a caller may receive a Script instead of its result.
		if (value instanceof Script && context != null) {
			return (T) execute((Script) value, context, "property " + expr);
		}
		return (T) value;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getProperty(String expr) {
		return properties == null ? null : (T) properties.get(expr);
	}

	@Override
	public Set<String> getPropertyNames() {
		// Once properties exist, the live key set is returned, so it reflects later setProperty
		// calls.
		return properties == null ? Collections.<String>emptySet() : properties.keySet();
	}

	public void setProperty(String name, Object value) {
		if (properties == null) {
			properties = new LinkedHashMap<>();
		}
		properties.put(name, value);
	}

	/**
	 * 用流程级脚本执行脚本
	 */
	static Object execute(Script script, ScriptContext context, String what) throws WorkFlowException {
		// Any link in the chain may be missing: a null service or flow leaves the shared scripts
		// null and puts a null flow id in the error message.
		FlowService service = context.getService();
		Flow flow = service == null ? null : service.getFlow();
		List<Script> scripts = flow == null ? null : flow.getScripts();
		try {
			return ScriptExecutor.execute(script, context, scripts);
		} catch (WorkFlowException | RuntimeException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new WorkFlowException("execute script of " + what + " failed,flow id:" + (flow == null ? null : flow.getFlowId()), ex);
		}
	}
}
