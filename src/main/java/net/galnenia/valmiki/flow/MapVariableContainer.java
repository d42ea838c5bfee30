/*
 * Exposes a caller-supplied map as a VariableContainer, using the map directly. setVariable only
 * replaces existing keys and returns false for a new name, so no variable can be added through it.
 */
package net.galnenia.valmiki.flow;

import java.util.Map;

public class MapVariableContainer implements VariableContainer {
	private Map<String, Object> map;

	public MapVariableContainer(Map<String, Object> map) {
		super();
		this.map = map;
	}

	public boolean hasVairable(String name) throws Exception{
		return map.containsKey(name);
	}

	public Object getVariable(String name) throws Exception {
		return map.get(name);
	}

	public boolean setVariable(String name, Object obj) throws Exception {
		if(map.containsKey(name)){
			map.put(name, obj);
			return true;
		}
		return false;
	}

	
}
