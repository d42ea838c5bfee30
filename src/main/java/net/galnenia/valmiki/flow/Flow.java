/*
 * Declares the read-only view of a flow definition that the engine works with: identity, nodes,
 * start routes, named events and shared scripts.
 */
package net.galnenia.valmiki.flow;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * 流程定义
 */
public interface Flow {
	String getFlowId();

	/**
	 * 取得节点，节点不存在时返回null
	 */
	FlowNode getNode(String nodeId);

	Collection<FlowNode> getNodes();

	/**
	 * 开始路径，第一个条件成立的路径指向开始节点
	 */
	List<Route> getStartRoutes();

	Script getEvent(String name);

	Set<String> getEventNames();

	/**
	 * 流程级脚本，执行同类别脚本前先执行
	 */
	List<Script> getScripts();
}
