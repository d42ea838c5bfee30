/*
 * Stores a parsed flow definition: nodes keyed by id, start routes, named event scripts and
 * flow-level scripts. Each is filled through add or set methods and exposed only as unmodifiable
 * views. The linked maps keep nodes and events in insertion order, so getNodes and getEventNames
 * iterate in the order the loader added them.
 */
package net.galnenia.valmiki.flow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 流程定义的基本实现
 */
public class BaseFlow extends BaseFlowProperty implements Flow {
	private static final long serialVersionUID = 1L;

	private final String flowId;
	private final Map<String, FlowNode> nodes = new LinkedHashMap<>();
	private final List<Route> startRoutes = new ArrayList<>();
	private final Map<String, Script> events = new LinkedHashMap<>();
	private final List<Script> scripts = new ArrayList<>();

	public BaseFlow(String flowId) {
		this.flowId = flowId;
	}

	@Override
	public String getFlowId() {
		return flowId;
	}

	@Override
	public FlowNode getNode(String nodeId) {
		return nodes.get(nodeId);
	}

	@Override
	public Collection<FlowNode> getNodes() {
		// The view reflects nodes added later, but callers cannot change it.
		return Collections.unmodifiableCollection(nodes.values());
	}

	public void addNode(BaseNode node) {
		// A node whose id is already present replaces the earlier node and keeps the earlier
		// node's place in the iteration order.
		nodes.put(node.getNodeId(), node);
	}

	@Override
	public List<Route> getStartRoutes() {
		return Collections.unmodifiableList(startRoutes);
	}

	public void addStartRoute(Route route) {
		startRoutes.add(route);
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
	public List<Script> getScripts() {
		return Collections.unmodifiableList(scripts);
	}

	public void addScript(Script script) {
		scripts.add(script);
	}
}
