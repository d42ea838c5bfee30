/*
 * Static helpers used by the workflow engine. They pick the start node from start routes, and run
 * node or flow events and node actions through ScriptExecutor. They turn receiver scripts into
 * NodeReceiverSelect lists and group those by target node id, and they walk the node graph for
 * start, end, next and previous nodes. They also attach stored steps and wait-for receiver names
 * to worksheet items. Several methods write temporary values into the shared ScriptContext (the
 * current action, the wait step and node ids) and clear them in finally blocks, so scripts see
 * them only while the call runs. Event and action methods read passers, copiers and sendToNodeIds
 * from the context only after the script has run, so whatever the script left there is picked up.
 */
package net.galnenia.valmiki.flow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.Filter;
import net.galnenia.commons.util.StringUtils;

/**
 * 流程相关的工具类,流程引擎使用
 * 
 */
public class FlowUtils {

	/**
	 * Private constructor: every member is static, so the class is never instantiated.
	 */
	private FlowUtils() {
	}

	/**
	 * 根据当前作用域下的属性获取要开始的节点
	 * 
	 * @param flow
	 * @param scriptContext
	 * @return
	 */
	public static FlowNode getStartNode(Flow flow, ScriptContext scriptContext) throws WorkFlowException {
		List<Route> routes = flow.getStartRoutes();

		// Routes are checked in list order and the first one whose condition is true decides the
		// start node, so reordering start routes can change where a flow begins.
		for (Route route : routes) {
			try {
				// Any exception from the condition script, including a WorkFlowException, is
				// wrapped with the flow id and operator id.
				if (ScriptExecutor.calculateCondition(route.getCondition(), scriptContext, flow.getScripts())) {
					return flow.getNode(route.getNextNodeId());
				}
			} catch (Exception ex) {
				throw new WorkFlowException("get start node failed,flow id:" + flow.getFlowId() + ",operator:" + scriptContext.getOperatorId(), ex);
			}
		}
		// Also reached when the flow has no start routes at all.
		throw new WorkFlowException("no start node whose condition result is true,flow id:" + flow.getFlowId() + ",operator:" + scriptContext.getOperatorId());

	}

	/**
	 * 执行事件
	 * 
	 * @param flow
	 *            当前流程
	 * @param node
	 *            事件所在的节点，如果为空则使用流程的事件
	 * @param eventName
	 *            事件名
	 * @param scriptContext
	 *            脚本上下文
	 * @return
	 */
	public static Object invokeEvent(Flow flow, FlowNode node, String eventName, ScriptContext scriptContext) throws WorkFlowException {
		// The node's own event takes precedence; the flow-level event with the same name is used
		// only when node is null or has no such event.
		Script script = null;
		if (node != null) {
			script = node.getEvent(eventName);
		}
		if (script == null) {
			script = flow.getEvent(eventName);
		}
		// With no event at either level nothing runs and the service is not called.
		if (script == null) {
			return null;
		}
		try {
			Object result = ScriptExecutor.execute(script, scriptContext, flow.getScripts());
			// These copies are taken after the script has run, so they hold the passers and
			// copiers the script left in the context, and later changes to the context lists do
			// not affect them.
			List<NodeReceiver> passers = new ArrayList<NodeReceiver>(scriptContext.getPassers());
			List<NodeReceiver> copiers = new ArrayList<NodeReceiver>(scriptContext.getCopiers());

			List<NodeReceiverSelect> receiverSelectList = null;
			List<String> sendToNodeIds = scriptContext.getSendToNodeIds();
			if (sendToNodeIds != null && !sendToNodeIds.isEmpty()) {
				// Target node ids set by the script are resolved with SelectType.no. A copy of the
				// id list is passed, and duplicate ids are collapsed inside calculateReceiverList.
				receiverSelectList = calculateReceiverList(flow, new ArrayList<String>(sendToNodeIds), scriptContext, SelectType.no);
			}
			FlowService service = scriptContext.getService();
			String stepId = scriptContext.getStepId();
			if (receiverSelectList != null && !receiverSelectList.isEmpty()) {
				// Receivers are grouped with the default group strategy, using the flow from the
				// service rather than the flow argument. Sending happens before copy and pass.
				service.sendTo(stepId, getReceiverMap(receiverSelectList, service.getFlow(), scriptContext, DefaultNodeReceiverGroup.INSTANCE), null, scriptContext);
			}
			if (!copiers.isEmpty()) {
				service.copy(stepId, copiers, scriptContext);
			}
			if (!passers.isEmpty()) {
				service.pass(stepId, passers, scriptContext);
			}

			return result;
		} catch (Exception ex) {
			// When node is null the message shows "nodeId:null", because the event came from the
			// flow level.
			throw new WorkFlowException("invoke event failed,flow id:" + flow.getFlowId() + ",nodeId:" + (node == null ? null : node.getNodeId()) + ",event name:" + eventName
					+ ",instance id :" + scriptContext.getInstanceId(), ex);
		}

	}

	/**
	 * <p>
	 * 根据节点的接收人脚本获取接收人列表
	 * 
	 * @param node
	 * @param scriptContext
	 * @param selectType
	 * @return
	 */
	public static List<NodeReceiverSelect> calculateReceiverList(Flow flow, FlowNode node, ScriptContext scriptContext, SelectType selectType)
			throws WorkFlowException {
		// Passing a null script makes the five-argument overload fall back to the node's own
		// receiver script.
		return calculateReceiverList(flow, node, null, scriptContext, SelectMode.getSelectMode(selectType));

	}

	/**
	 * <p>
	 * 根据接收人脚本获取接收人列表，脚本为空时使用节点的接收人脚本
	 * 
	 * @param flow
	 * @param node
	 * @param receiver
	 * @param scriptContext
	 * @param selectMode
	 * @return
	 * @throws WorkFlowException
	 */
	public static List<NodeReceiverSelect> calculateReceiverList(Flow flow, FlowNode node, Script receiver, ScriptContext scriptContext, SelectMode selectMode)
			throws WorkFlowException {
		// node must be non-null here, because both the fallback script and the error message read
		// from it.
		if (receiver == null) {
			receiver = node.getReceiver();
		}
		NodeReceiverList receiverList;
		try {
			receiverList = ScriptExecutor.calculateReceiverList(receiver, scriptContext, flow.getScripts());
		} catch (Exception ex) {
			throw new WorkFlowException("get receiver list failed,flow id:" + flow.getFlowId() + ",node id:" + node.getNodeId() + ",instance id:"
					+ scriptContext.getInstanceId(), ex);
		}

		int n = receiverList.getCount();
		List<NodeReceiverSelect> result = new ArrayList<NodeReceiverSelect>(n);
		// Select mode precedence: a mode returned by the receiver script wins; otherwise the
		// caller's mode, then the node's receiverSelectMode/receiverSelectType property, then
		// SelectMode.no. Example: no script mode, caller passes null, and the node property is
		// absent, so the result is SelectMode.no.
		if (receiverList.getSelectMode() != null) {
			selectMode = receiverList.getSelectMode();
		} else {
			if (selectMode == null) {
				selectMode = getReceiverSelectMode(node, scriptContext);
			}
			if (selectMode == null) {
				selectMode = SelectMode.no;
			}
		}
		String nodeName = node.getNodeName(scriptContext);
		for (int i = 0; i < n; i++) {

			NodeReceiver nodeReceiver = receiverList.getReceiver(i);
			String receiverNodeName = nodeReceiver.getNodeName();
			// A receiver-specific node name overrides the node's display name only when it is
			// non-empty.
			if (StringUtils.isEmpty(receiverNodeName)) {
				receiverNodeName = nodeName;
			}

			// Every receiver in the list gets the same node id and the same resolved select mode.
			result.add(new NodeReceiverSelect(nodeReceiver, node.getNodeId(), receiverNodeName, selectMode));

		}
		return result;
	}

	/**
	 * Resolves receivers for several target node ids. Repeated ids are skipped after their first
	 * occurrence, "#end" yields an empty NodeReceiverSelect, and ids with no matching node are
	 * silently dropped.
	 */
	public static List<NodeReceiverSelect> calculateReceiverList(Flow flow, List<String> nextNodeIds, ScriptContext scriptContext, SelectType selectType)
			throws WorkFlowException {

		List<NodeReceiverSelect> result = new ArrayList<NodeReceiverSelect>();
		List<String> temp = new ArrayList<String>(nextNodeIds.size());
		for (String nextNodeId : nextNodeIds) {
			if (temp.contains(nextNodeId)) {
				continue;
			}
			temp.add(nextNodeId);
			if ("#end".equals(nextNodeId)) {
				result.add(new NodeReceiverSelect());
			} else {
				FlowNode node = flow.getNode(nextNodeId);
				if (node != null) {
					// Each node converts selectType to a SelectMode on its own, then applies the
					// same precedence as the single-node overload.
					List<NodeReceiverSelect> list = calculateReceiverList(flow, node, scriptContext, selectType);
					result.addAll(list);
				}
			}
		}
		return result;
	}

	/**
	 * <p>
	 * 根据线路组中条件成立的线路获取接收人列表
	 * 
	 * @param flow
	 * @param routeGroup
	 * @param scriptContext
	 * @param selectType
	 * @return
	 */
	public static List<NodeReceiverSelect> calculateReceiverList(Flow flow, RouteGroup routeGroup, ScriptContext scriptContext, SelectType selectType)
			throws WorkFlowException {
		// Converts the SelectType to a SelectMode and delegates; a SelectType that maps to null
		// lets each route's own property decide.
		return calculateReceiverList(flow, routeGroup, scriptContext, SelectMode.getSelectMode(selectType));
	}

	/**
	 * <p>
	 * 根据线路组中条件成立的线路获取接收人列表
	 * 
	 * @param flow
	 * @param routeGroup
	 * @param scriptContext
	 * @param selectMode
	 * @return
	 */
	public static List<NodeReceiverSelect> calculateReceiverList(Flow flow, RouteGroup routeGroup, ScriptContext scriptContext, SelectMode selectMode)
			throws WorkFlowException {
		List<NodeReceiverSelect> result = new ArrayList<NodeReceiverSelect>();

		// Unlike getStartNode, every route whose condition is true contributes receivers, not just
		// the first one.
		for (Route route : routeGroup.getRoutes()) {

			try {
				if (ScriptExecutor.calculateCondition(route.getCondition(), scriptContext, flow.getScripts())) {
					String nextNodeId = route.getNextNodeId();
					if ("#end".equals(nextNodeId)) {
						result.add(new NodeReceiverSelect());
					} else {
						FlowNode node = flow.getNode(nextNodeId);
						if (node == null) {
							// An unknown target node is an error here, not a skip. It is thrown
							// inside the try but passes through the WorkFlowException catch below
							// unwrapped.
							throw new WorkFlowException("node " + nextNodeId + " does not exists");
						}
						// The caller's mode overrides the route; the route's
						// receiverSelectMode/receiverSelectType property is read only when the
						// caller passes null.
						SelectMode routeSelectMode = selectMode;
						if (routeSelectMode == null) {
							routeSelectMode = getReceiverSelectMode(route, scriptContext);
						}
						List<NodeReceiverSelect> list = calculateReceiverList(flow, node, route.getReceiver(), scriptContext, routeSelectMode);
						for (NodeReceiverSelect receiver : list) {
							// A non-null route mode overwrites whatever mode the node-level
							// calculation picked, including one returned by the receiver script.
							if (routeSelectMode != null) {
								receiver.setSelectMode(routeSelectMode);
							}
							result.add(receiver);
						}
						for (NodeReceiverSelect receiver : list) {
							SelectMode receiverSelectMode = receiver.getSelectMode();
							// Runs after the receivers are already in result; they are the same
							// objects, so the change shows there too. Example: 2 receivers in a
							// non-select mode with a minimum select count of 2 gives 2 >= 2, so
							// each is switched to SelectMode.no.
							if (receiverSelectMode != null && !(receiverSelectMode.isSelect()) && receiver.getMinSelectCount() >= list.size()) {
								receiver.setSelectMode(SelectMode.no);
							}
						}
					}

				}

			} catch (WorkFlowException ex) {
				throw ex;
			} catch (Exception ex) {
				throw new WorkFlowException("calculate route condition failed,flow id:" + flow.getFlowId() + ",next node id:" + route.getNextNodeId()
						+ ",instance id:" + scriptContext.getInstanceId(), ex);
			}

		}

		return result;
	}

	/**
	 * 执行某个节点的Action
	 * 
	 * @param action
	 *            要执行的Action
	 * @param flow
	 *            流程
	 * @param scriptContext
	 *            脚本上下文
	 * @return 如果有线路，返回计算好的接收人列表{@link NodeReceiverSelectList},如果没有线路，返回操作结果
	 * @throws WorkFlowException
	 */
	public static Object executeAction(Action action, Flow flow, ScriptContext scriptContext, SelectType selectType) throws WorkFlowException {
		List<NodeReceiverSelect> receiverSelectList = null;
		Object result = null;
		List<NodeReceiver> passers;
		List<NodeReceiver> copiers;
		if (action instanceof RouteGroup) {
			// The action is exposed to scripts through the context. For route groups it is cleared
			// in the finally around receiver calculation.
			scriptContext.setAction(action);

			RouteGroup routeGroup = (RouteGroup) action;
			if (routeGroup.getAction() != null) {
				try {
					// An optional script on the route group runs first; a non-null result skips
					// route evaluation entirely.
					result = ScriptExecutor.execute(routeGroup.getAction(), scriptContext, flow.getScripts());
				} catch (Exception ex) {
					throw new WorkFlowException("execute action failed,flow id:" + flow.getFlowId() + ",action id:" + routeGroup.getActionId()
							+ ",instance id:" + scriptContext.getInstanceId(), ex);
				}
			}
			passers = new ArrayList<NodeReceiver>(scriptContext.getPassers());
			copiers = new ArrayList<NodeReceiver>(scriptContext.getCopiers());
			// Routes are evaluated only when the route-group script is absent or returned null.
			if (result == null) {
				try {
					receiverSelectList = FlowUtils.calculateReceiverList(flow, routeGroup, scriptContext, selectType);
				} finally {
					scriptContext.setAction(null);
				}
			}

		} else if (action instanceof ScriptAction) {
			// Actions marked as client scripts are rejected instead of being run by the engine.
			if (((ScriptAction) action).isClient()) {
				throw new WorkFlowException("cannot execute client script,actionid:" + action.getActionId() + ",instance id:" + scriptContext.getInstanceId());
			}
			Script script = ((ScriptAction) action).getScript();
			try {
				scriptContext.setAction(action);
				result = ScriptExecutor.execute(script, scriptContext, flow.getScripts());
			} catch (Exception ex) {
				throw new WorkFlowException("execute action failed,flow id:" + flow.getFlowId() + ",action id:" + action.getActionId() + ",instance id:"
						+ scriptContext.getInstanceId(), ex);
			} finally {
				// The action is cleared even when the script throws, so a failed action is not
				// left visible to later scripts.
				scriptContext.setAction(null);
			}
			passers = new ArrayList<NodeReceiver>(scriptContext.getPassers());
			copiers = new ArrayList<NodeReceiver>(scriptContext.getCopiers());
			List<String> sendToNodeIds = scriptContext.getSendToNodeIds();
			if (sendToNodeIds != null && !sendToNodeIds.isEmpty()) {
				// Target node ids set by the script become receivers, using the caller's
				// selectType (unlike invokeEvent, which forces SelectType.no).
				receiverSelectList = calculateReceiverList(flow, new ArrayList<String>(sendToNodeIds), scriptContext, selectType);
			}

		} else {
			// Only RouteGroup and ScriptAction can run here; any other Action type fails.
			throw new WorkFlowException("default action " + action.getActionId() + " cannot execute by engine,flowid:" + flow.getFlowId() + ",instance id:"
					+ scriptContext.getInstanceId());
		}

		// Passers and copiers are appended after the route or sendTo receivers, under the pseudo
		// node ids "#pass" and "#copy" with an empty node name.
		if (passers != null && !passers.isEmpty()) {
			if (receiverSelectList == null) {
				receiverSelectList = new ArrayList<NodeReceiverSelect>(passers.size());
			}
			for (NodeReceiver nodeReceiver : passers) {
				receiverSelectList.add(new NodeReceiverSelect(nodeReceiver, "#pass", ""));
			}
		}

		if (copiers != null && !copiers.isEmpty()) {
			if (receiverSelectList == null) {
				receiverSelectList = new ArrayList<NodeReceiverSelect>(copiers.size());
			}
			for (NodeReceiver nodeReceiver : copiers) {
				receiverSelectList.add(new NodeReceiverSelect(nodeReceiver, "#copy", ""));
			}
		}
		// Once any receiver list exists it replaces the script's return value. Example: a script
		// returns "ok" and adds one copier, so the caller gets a NodeReceiverSelectList with one
		// "#copy" entry and "ok" is dropped.
		if (receiverSelectList != null) {
			result = new NodeReceiverSelectList(receiverSelectList);
		}
		return result;
	}

	/**
	 * 获取接收人选择方式
	 * 
	 * @param property
	 *            接收人属性
	 * @param scriptContext
	 *            脚本上下文
	 * @return 接收人选择方式（可以为null）
	 */
	public static SelectMode getReceiverSelectMode(FlowProperty property, ScriptContext scriptContext) throws WorkFlowException {
		// "receiverSelectMode" is preferred and "receiverSelectType" is the fallback. The value
		// goes through DataConvert.toString before lookup, and the result may be null.
		Object mode = property.getProperty("receiverSelectMode", scriptContext);
		if (mode == null) {
			mode = property.getProperty("receiverSelectType", scriptContext);
		}
		return SelectMode.getSelectMode(DataConvert.toString(mode));
	}

	/**
	 * 获取可执行的Action
	 * 
	 * @param flow
	 *            流程
	 * @param node
	 *            当前节点
	 * @param scriptContext
	 *            脚本上下文
	 * @param editable
	 *            false时只返回只读状态下可执行的Action
	 * @param filter
	 *            Action过滤 ，可以为null ,null=接受所有
	 * @return 所有可执行的Action
	 */
	public static List<Action> getExecutableActions(Flow flow, FlowNode node, ScriptContext scriptContext, boolean editable, Filter<Action> filter)
			throws WorkFlowException {
		List<Action> actions = node.getActions();
		List<Action> result = new ArrayList<Action>(actions.size());
		for (Action action : actions) {

			// Cheap checks come first (the read-only flag, then the caller's filter), so condition
			// scripts run only for actions that pass both.
			if (!editable && !action.isReadOnlyExecutable()) {
				continue;
			}
			try {
				if (filter != null && !filter.accept(action)) {
					continue;
				}
			}

			catch (WorkFlowException | RuntimeException ex) {
				throw ex;
			} catch (Exception ex) {
				throw new WorkFlowException(ex);
			}
			Script script = action.getCondition();
			try {
				if (script != null) {
					// The action is set while its condition runs and cleared in finally, so the
					// next action's condition never sees it. An action without a condition is
					// always accepted.
					scriptContext.setAction(action);
					try {
						if (!ScriptExecutor.calculateCondition(script, scriptContext, flow.getScripts())) {
							continue;
						}
					} finally {
						scriptContext.setAction(null);
					}
				}
				result.add(action);
			} catch (Exception ex) {
				throw new WorkFlowException("calculate action condition failed,flow id:" + flow.getFlowId() + ",node id:" + node.getNodeId() + ",action id:"
						+ action.getActionId() + ",instance id:" + scriptContext.getInstanceId(), ex);
			}

		}
		return result;
	}

	/**
	 * 将接收人分组
	 * 
	 * @param receivers
	 *            待分组的接收人列表
	 * @param flow
	 *            流程
	 * @param scriptContext
	 *            脚本上下文
	 * @param group
	 *            接收人组件
	 * @return Key=下一环节的节点id，value为接收人组组成的列表 , List()每个元素就是一个接收人组，是要创建一个Step。 NodeReceiverGroup==null，则
	 *         List为仅有一个元素的列表，每个元素是一个NodeReceiver，其顺序为receivers中NodeReceiver的顺序
	 */
	public static Map<String, List<List<NodeReceiver>>> getReceiverMap(List<NodeReceiverSelect> receivers, Flow flow, ScriptContext scriptContext,
			NodeReceiverGroup group) throws WorkFlowException {
		// Keys are target node ids; each value is a list of groups, and each group becomes one
		// step.
		Map<String, List<List<NodeReceiver>>> result = new HashMap<String, List<List<NodeReceiver>>>();
		for (NodeReceiverSelect receiver : receivers) {
			String nodeId = receiver.getNodeId();
			if ("#end".equals(nodeId)) {// #end
				// "#end" maps to a null value, and repeated "#end" entries just put null again.
				result.put(nodeId, null);
				continue;
			}
			NodeReceiver nodeReceiver = new NodeReceiver(receiver);
			// Passers and copiers are gathered into one mutable list inside an immutable
			// singletonList, so later entries are added to get(0) rather than to the outer list.
			if ("#pass".equals(nodeId) || "#copy".equals(nodeId)) {
				List<List<NodeReceiver>> receiverListList = result.get(nodeId);
				List<NodeReceiver> receiverList;
				if (receiverListList == null) {
					receiverList = new ArrayList<NodeReceiver>();
					result.put(nodeId, Collections.singletonList(receiverList));
				} else {
					receiverList = receiverListList.get(0);
				}
				receiverList.add(nodeReceiver);

				continue;
			}
			List<List<NodeReceiver>> receiverListList = result.get(nodeId);
			if (receiverListList == null) {
				receiverListList = new ArrayList<List<NodeReceiver>>();
				result.put(nodeId, receiverListList);
			}
			if (group == null) {
				// Without a grouping strategy each receiver forms its own one-element group, in
				// input order, and duplicates are kept.
				receiverListList.add(Collections.singletonList(nodeReceiver));
			} else {
				List<NodeReceiver> receiverList;
				if (!receiverListList.isEmpty()) {
					FlowNode node = flow.getNode(receiver.getNodeId());
					receiverList = null;
					// A receiver joins the first existing group whose first member isInSomeGroup
					// reports as matching; only the first member is compared. Example: A, B, C for
					// one node where B matches A and C does not gives [[A, B], [C]].
					for (List<NodeReceiver> list : receiverListList) {
						try {
							if (group.isInSomeGroup(list.get(0), nodeReceiver, node, scriptContext)) {
								receiverList = list;
								break;
							}
						} catch (WorkFlowException | RuntimeException ex) {
							throw ex;
						} catch (Exception ex) {
							throw new WorkFlowException(ex);
						}
					}
					if (receiverList == null) {
						receiverList = new ArrayList<NodeReceiver>();
						receiverListList.add(receiverList);
					}
				} else {
					receiverList = new ArrayList<NodeReceiver>();
					receiverListList.add(receiverList);

				}
				// Relies on NodeReceiver.equals to keep a receiver from appearing twice in one
				// group.
				if (!receiverList.contains(nodeReceiver)) {
					receiverList.add(nodeReceiver);
				}
			}

		}
		return result;
	}

	/**
	 * Sets the four wait fields so the node's "waitfor" property script can read them, then clears
	 * them in finally. Only the string "false" or Boolean.FALSE gives false; null, a missing
	 * property or "FALSE" (case differs) gives true.
	 */
	public static boolean isWaitFor(FlowNode node, String waitStepId, String waitForStepId, String waitForNodeId, ScriptContext scriptContext)
			throws WorkFlowException {
		if (scriptContext != null) {
			scriptContext.setWaitStepId(waitStepId);
			scriptContext.setWaitForStepId(waitForStepId);
			scriptContext.setWaitNodeId(node.getNodeId());
			scriptContext.setWaitForNodeId(waitForNodeId);
		}
		try {
			Object value = node.getProperty("waitfor", scriptContext);
			return !("false".equals(value) || Boolean.FALSE.equals(value));
		} finally {
			if (scriptContext != null) {
				scriptContext.setWaitStepId(null);
				scriptContext.setWaitForStepId(null);
				scriptContext.setWaitNodeId(null);
				scriptContext.setWaitForNodeId(null);
			}
		}
	}

	/**
	 * Mirror of isWaitFor from the waited-for side: this node's id goes into waitForNodeId and its
	 * "bewaitfor" property decides. The same false rule applies.
	 */
	public static boolean isBeWaitFor(FlowNode node, String waitStepId, String waitForStepId, String waitNodeId, ScriptContext scriptContext)
			throws WorkFlowException {
		if (scriptContext != null) {
			scriptContext.setWaitStepId(waitStepId);
			scriptContext.setWaitForStepId(waitForStepId);
			scriptContext.setWaitNodeId(waitNodeId);
			scriptContext.setWaitForNodeId(node.getNodeId());
		}
		try {
			Object value = node.getProperty("bewaitfor", scriptContext);
			return !("false".equals(value) || Boolean.FALSE.equals(value));
		} finally {
			if (scriptContext != null) {
				scriptContext.setWaitStepId(null);
				scriptContext.setWaitForStepId(null);
				scriptContext.setWaitNodeId(null);
				scriptContext.setWaitForNodeId(null);
			}
		}
	}

	public static boolean isStartNode(String nodeId, Flow flow) {
		for (Route route : flow.getStartRoutes()) {
			// Compares on the route's next node id, so every start route must have a non-null
			// target.
			if (route.getNextNodeId().equals(nodeId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Duplicates collapse in the set, and "#end" is included if a start route targets it directly.
	 */
	public static Set<String> getStartNodeIds(Flow flow) {
		List<Route> routes = flow.getStartRoutes();
		Set<String> result = new HashSet<String>(routes.size());
		for (Route route : routes) {
			result.add(route.getNextNodeId());
		}
		return result;
	}

	public static Set<FlowNode> getStartNodes(Flow flow) {
		List<Route> routes = flow.getStartRoutes();
		Set<FlowNode> result = new HashSet<FlowNode>(routes.size());
		for (Route route : routes) {
			String nextNodeId = route.getNextNodeId();
			// "#end" has no node object, so it is skipped instead of being looked up.
			if ("#end".equals(nextNodeId)) {
				continue;
			}
			result.add(flow.getNode(nextNodeId));
		}
		return result;
	}

	/**
	 * A node is an end node if any route in any of its route groups, or any of its static next
	 * ids, targets "#end".
	 */
	public static boolean isEndNode(FlowNode node) {
		for (Action action : node.getActions()) {
			if (action instanceof RouteGroup) {
				for (Route route : ((RouteGroup) action).getRoutes()) {
					if (route.getNextNodeId().equals("#end")) {
						return true;
					}
				}
			}
		}
		return node.getNextNodeIds() != null && node.getNextNodeIds().contains("#end");
	}

	public static Set<String> getEndNodeIds(Flow flow) {
		Set<String> result = new HashSet<String>();
		for (FlowNode node : flow.getNodes()) {
			if (isEndNode(node)) {
				result.add(node.getNodeId());
			}
		}
		return result;
	}

	public static Set<FlowNode> getEndNodes(Flow flow) {
		Set<FlowNode> result = new HashSet<FlowNode>();
		for (FlowNode node : flow.getNodes()) {
			if (isEndNode(node)) {
				result.add(node);
			}
		}
		return result;
	}

	/**
	 * A node is a leaf only with no RouteGroup action and no static next ids; a node whose static
	 * next ids are just "#end" is not a leaf.
	 */
	public static boolean isLeafNode(FlowNode node) {
		for (Action action : node.getActions()) {
			if (action instanceof RouteGroup) {
				return false;
			}
		}
		return node.getNextNodeIds() == null || node.getNextNodeIds().isEmpty();
	}

	/**
	 * Union of route targets and static next ids. "#end" is kept as an id here.
	 */
	public static Set<String> getNextNodeIds(FlowNode node, Flow flow) {
		Set<String> result = new HashSet<String>();
		for (Action action : node.getActions()) {
			if (action instanceof RouteGroup) {
				for (Route route : ((RouteGroup) action).getRoutes()) {
					result.add(route.getNextNodeId());
				}
			}
		}
		if (node.getNextNodeIds() != null) {
			for (String nextNodeId : node.getNextNodeIds()) {
				// "#any" expands to every other node (compared by identity) whose id does not
				// start with "#", so pseudo nodes are never added.
				if ("#any".equals(nextNodeId)) {
					for (FlowNode otherNode : flow.getNodes()) {
						if (otherNode == node) {
							continue;
						}
						if (otherNode.getNodeId().startsWith("#")) {
							continue;
						}
						result.add(otherNode.getNodeId());
					}
					continue;
				}

				result.add(nextNodeId);
			}
		}
		return result;
	}

	/**
	 * Includes "#end" when a route targets it.
	 */
	public static Set<String> getNextNodeIds(RouteGroup routeGroup) {
		List<Route> routes = routeGroup.getRoutes();
		Set<String> result = new HashSet<String>(routes.size());
		for (Route route : routes) {
			result.add(route.getNextNodeId());
		}
		return result;
	}

	public static Set<FlowNode> getNextNodes(RouteGroup routeGroup, Flow flow) {
		List<Route> routes = routeGroup.getRoutes();
		Set<FlowNode> result = new HashSet<FlowNode>(routes.size());
		for (Route route : routes) {
			String nextNodeId = route.getNextNodeId();
			// Skipped because "#end" has no node object.
			if ("#end".equals(nextNodeId)) {
				continue;
			}
			result.add(flow.getNode(nextNodeId));
		}
		return result;
	}

	public static Set<FlowNode> getNextNodes(FlowNode node, Flow flow) {
		Set<FlowNode> result = new HashSet<FlowNode>();
		for (Action action : node.getActions()) {
			if (action instanceof RouteGroup) {
				for (Route route : ((RouteGroup) action).getRoutes()) {
					// Route targets to "#end" are skipped; static next ids, other than "#any", are
					// each looked up with flow.getNode.
					String nextNodeId = route.getNextNodeId();
					if ("#end".equals(nextNodeId)) {
						continue;
					}
					result.add(flow.getNode(nextNodeId));
				}
			}
		}
		if (node.getNextNodeIds() != null) {
			for (String nextNodeId : node.getNextNodeIds()) {
				if ("#any".equals(nextNodeId)) {
					for (FlowNode otherNode : flow.getNodes()) {
						if (otherNode == node) {
							continue;
						}
						if (otherNode.getNodeId().startsWith("#")) {
							continue;
						}
						result.add(otherNode);
					}
					continue;
				}
				result.add(flow.getNode(nextNodeId));
			}
		}
		return result;
	}

	public static Set<String> getPreNodeIds(String nodeId, Flow flow) {
		Set<String> result = new HashSet<String>();
		for (FlowNode node : flow.getNodes()) {
			// exists stops the scan once one route of this node matches. Static next ids are
			// checked only when no route matched, so each predecessor is added once.
			boolean exists = false;
			for (Action action : node.getActions()) {
				if (action instanceof RouteGroup) {
					for (Route route : ((RouteGroup) action).getRoutes()) {
						if (route.getNextNodeId().equals(nodeId)) {
							result.add(node.getNodeId());
							exists = true;
							break;
						}
					}
					if (exists) {
						break;
					}
				}
			}
			if (!exists) {
				if (node.getNextNodeIds() != null && node.getNextNodeIds().contains(nodeId)) {
					result.add(node.getNodeId());
				}
			}
		}
		for (Route route : flow.getStartRoutes()) {
			if (route.getNextNodeId().equals(nodeId)) {
				// "#start" marks that a start route leads straight to nodeId; getPreNodes has no
				// such marker.
				result.add("#start");
				break;
			}
		}
		return result;
	}

	public static Set<FlowNode> getPreNodes(String nodeId, Flow flow) {
		Set<FlowNode> result = new HashSet<FlowNode>();
		for (FlowNode node : flow.getNodes()) {
			boolean exists = false;
			for (Action action : node.getActions()) {
				if (action instanceof RouteGroup) {
					for (Route route : ((RouteGroup) action).getRoutes()) {
						if (route.getNextNodeId().equals(nodeId)) {
							result.add(node);
							exists = true;
							break;
						}
					}
					if (exists) {
						break;
					}
				}
			}
			if (!exists) {
				if (node.getNextNodeIds() != null && node.getNextNodeIds().contains(nodeId)) {
					// Adds the node found again by its own id through flow.getNode, not the loop
					// variable itself.
					result.add(flow.getNode(node.getNodeId()));
				}
			}
		}
		return result;
	}

	public static void initWorkSheetItemList(List<? extends FlowWorkSheetItem> itemList, FlowDao dao) throws WorkFlowException {
		// Loads wait-for receiver names by default.
		initWorkSheetItemList(itemList, dao, true);
	}

	public static void initWorkSheetItemList(List<? extends FlowWorkSheetItem> itemList, FlowDao dao, boolean loadWaitFor) throws WorkFlowException {
		// One group id per item, in item order, so all steps come back from a single DAO call.
		String[] groupIds = new String[itemList.size()];
		for (int i = 0; i < groupIds.length; i++) {
			groupIds[i] = itemList.get(i).getGroupId();
		}
		try {
			List<FlowStep> steps = dao.getStepsInGroups(groupIds);
			for (FlowStep step : steps) {

				String groupId = step.getGroupId();
				String stepId = step.getStepId();
				for (FlowWorkSheetItem item : itemList) {
					// && binds tighter than ||: a step matches an item by group id unless the
					// item's group is "0" (ungrouped), or by the same step id together with an
					// equal receiver. Each step goes only to the first matching item.
					if (!"0".equals(item.getGroupId()) && item.getGroupId().equals(groupId) || // 0表示此类Step不分组
							item.getStepId().equals(stepId) && step.getReceiver().equals(item.getReceiver())) {
						item.addStep(step);
						break;
					}
				}
			}
		} catch (Exception ex) {
			throw new WorkFlowException(ex);
		}
		if (loadWaitFor) {
			// Gathers wait-for group ids from every item; the same id can appear more than once.
			List<String> waitForGroupIds = new ArrayList<String>();
			for (FlowWorkSheetItem item : itemList) {
				List<String> itemWaitForGroupIds = item.getWaitForGroupIds();
				if (itemWaitForGroupIds != null) {
					waitForGroupIds.addAll(itemWaitForGroupIds);
				}
			}
			if (!waitForGroupIds.isEmpty()) {
				try {
					List<FlowStep> steps = dao.getStepsInGroups(waitForGroupIds.toArray(new String[waitForGroupIds.size()]));
					List<String> receiverList = new ArrayList<String>();
					List<String> stepIds = new ArrayList<String>();
					String lastGroupId = null;

					for (FlowStep step : steps) {
						String groupId = step.getGroupId();
						// Names are flushed to the waiting items each time the group id changes,
						// so each consecutive run of steps sharing one group id yields one
						// addWaitFor call per waiting item.
						if (lastGroupId == null || !lastGroupId.equals(groupId)) {
							if (lastGroupId != null) {
								for (FlowWorkSheetItem item : itemList) {
									if (item.getWaitForGroupIds() != null && item.getWaitForGroupIds().contains(lastGroupId)) {
										item.addWaitFor(lastGroupId, receiverList);
									}
								}
							}
							// A new list after each flush keeps the list already handed to items
							// from changing.
							receiverList = new ArrayList<String>();
							lastGroupId = groupId;
						}
						// stepIds is shared across all groups, so a step id is counted once in the
						// whole result. Only steps not in the ACCEPTED state add their receiver
						// name.
						if (!stepIds.contains(step.getStepId())) {
							stepIds.add(step.getStepId());
							if (step.getState() != FlowStep.ACCEPTED) {
								receiverList.add(step.getReceiverName());
							}
						}

					}
					// Flushes the last group, which the loop never reaches. Example: g1/s1 pending
					// "A", g1/s2 accepted, g2/s3 pending "B" gives g1 the list [A] inside the loop
					// and g2 the list [B] here.
					if (lastGroupId != null) {
						for (FlowWorkSheetItem item : itemList) {
							if (item.getWaitForGroupIds() != null && item.getWaitForGroupIds().contains(lastGroupId)) {
								item.addWaitFor(lastGroupId, receiverList);
							}
						}
					}
				} catch (Exception ex) {
					throw new WorkFlowException(ex);
				}
			}
		}

	}
}
