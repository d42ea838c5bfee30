/*
 * Holds one flow node: its id, a name that is either a String or a Script, a receiver script, an
 * ordered action list, named event scripts and an optional set of next-node ids. Scripted names
 * are evaluated only through getNodeName with a context, which uses the shared execute helper so
 * that failures name this node.
 */
package net.galnenia.valmiki.flow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 流程节点的基本实现
 */
public class BaseNode extends BaseFlowProperty implements FlowNode {
	private static final long serialVersionUID = 1L;

	private final String nodeId;
	/**
	 * 节点名称，String或Script
	 */
	private Object nodeName;
	private Script receiver;
	private final List<Action> actions = new ArrayList<>();
	private final Map<String, Script> events = new LinkedHashMap<>();
	private Set<String> nextNodeIds;

	public BaseNode(String nodeId, String nodeName) {
		this.nodeId = nodeId;
		this.nodeName = nodeName;
	}

	@Override
	public String getNodeId() {
		return nodeId;
	}

	@Override
	public String valueOf() {
		return nodeId;
	}

	@Override
	public Object getNodeNameObject() {
		return nodeName;
	}

	/**
	 * 节点名称，名称为脚本时返回null
	 */
	@Override
	public String getNodeName() {
		return nodeName instanceof String ? (String) nodeName : null;
	}

	/**
	 * 节点名称，名称为脚本时执行脚本；context为null时不执行脚本，返回null
	 */
	@Override
	public String getNodeName(ScriptContext context) throws WorkFlowException {
		if (nodeName instanceof Script && context != null) {
			Object name = execute((Script) nodeName, context, "name of node " + nodeId);
			// A script that yields null gives a null name, and any other result goes through
			// toString, so an Integer 3 becomes "3".
			return name == null ? null : name.toString();
		}
		return getNodeName();
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public void setNodeName(Script nodeName) {
		this.nodeName = nodeName;
	}

	@Override
	public Script getReceiver() {
		return receiver;
	}

	public void setReceiver(Script receiver) {
		this.receiver = receiver;
	}

	@Override
	public Action getAction(String actionId) {
		// A linear search in insertion order returns the first action with the id, so an action
		// added later with a duplicate id is never found; a null id matches nothing.
		for (Action action : actions) {
			if (actionId != null && actionId.equals(action.getActionId())) {
				return action;
			}
		}
		return null;
	}

	@Override
	public List<Action> getActions() {
		return Collections.unmodifiableList(actions);
	}

	public void addAction(BaseAction action) {
		actions.add(action);
	}

	@Override
	public Script getEvent(String name) {
		return events.get(name);
	}

	@Override
	public Set<String> getEventNames() {
		return Collections.unmodifiableSet(events.keySet());
	}

	public void setEvent(String name, Script event) {
		events.put(name, event);
	}

	@Override
	public Set<String> getNextNodeIds() {
		// null means addNextNodeIds was never called, which is distinct from an empty set, the
		// result of calling it only with an empty array.
		return nextNodeIds == null ? null : Collections.unmodifiableSet(nextNodeIds);
	}

	public void addNextNodeIds(String[] nodeIds) {
		if (nextNodeIds == null) {
			nextNodeIds = new LinkedHashSet<>();
		}
		// Ids accumulate across calls and duplicates collapse in first-insertion order: adding [a,
		// b] and then [b, c] gives a, b, c.
		nextNodeIds.addAll(Arrays.asList(nodeIds));
	}
}
