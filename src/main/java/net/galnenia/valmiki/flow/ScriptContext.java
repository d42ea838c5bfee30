/*
 * Gives flow scripts one view of a running flow instance and its current step, and collects the
 * routing choices a script makes. Scripts reach it through getScriptContextMap. Reads resolve
 * built-in "$" names first, such as operator, instance, predecessor and first steps, and next
 * nodes. After those come extra variables, then registered VariableContainers, then the instance's
 * own context variables; setVariable writes in a similar order. Package-private setters and
 * getters let code in the same package set the step, action, next-node and wait fields, and read
 * back the send-to nodes, passers and copiers a script registered with sendTo, pass and copy.
 * Lookups of other steps and operators are delegated to the FlowService.
 */
package net.galnenia.valmiki.flow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.galnenia.commons.util.CollectionUtils;
import net.galnenia.commons.util.ExceptionUtils;

public class ScriptContext
{
	/**
	 * Map handed to script engines as their variable bindings. It answers from this context's
	 * named variables and keeps any name that setVariable refuses in a private, lazily created
	 * HashMap, which also shadows named variables on get. Enumeration (size, keySet, values,
	 * entrySet) and remove see only that private map, so named variables can be reached by key but
	 * are never listed.
	 */
	private final Map<String,Object> scriptContextMap = new CollectionUtils.SimpleMap() {
		private Map<String,Object> context;
		@Override
		public boolean isEmpty() {
			// Reports non-empty even with no stored entries, since named variables exist that size
			// does not count.
			return false;
		}
		@Override
		public boolean containsKey(Object key) {
			// The key is cast to String, so a non-String key throws ClassCastException into the
			// catch. Caught exceptions go to ExceptionUtils.wrapException; if that returns, the
			// key counts as absent.
			try {
				return hasVariable((String)key) || context != null && context.containsKey(key);
			}
			catch (Exception ex) {
				ExceptionUtils.wrapException(ex);
				return false;
			}
		}
		@Override
		public Object get(Object key) {
			// The local entry is checked first, so a name stored here wins over getVariable; e.g.
			// put("$tmp$", 5) is refused by setVariable because the name ends with "$", is stored
			// here, and get then returns 5.
			if (context != null && context.containsKey(key)) {
				return context.get(key);
			}
			try {
				return getVariable((String)key);
			}
			catch (Exception ex) {
				ExceptionUtils.wrapException(ex);
				return null;
			}
		}
		@Override
		public Object put(String key, Object value) {
			try {
				// Named variables are tried first; only a name no target accepts, such as one
				// without a "$" prefix that no extra or container knows, lands in the local map.
				// The previous value is never returned; the result is always null.
				if (!setVariable(key, value)) {
					if (context == null) {
						context = new HashMap<>();
					}
					context.put(key, value);
				}
			}
			catch (Exception ex) {
				ExceptionUtils.wrapException(ex);
			}
			return null;
		}

		@Override
		public int size() {
			return context == null ? 0 : context.size();
		}
		@Override
		public Set<String> keySet() {
			return context == null ? Collections.<String>emptySet() : context.keySet();
		}
		@Override
		public Collection<Object> values() {
			return context == null ? Collections.emptyList() : context.values();
		}
		@Override
		public Set<Map.Entry<String, Object>> entrySet() {
			return context == null ? Collections.<Map.Entry<String, Object>>emptySet() : context.entrySet();
		}
		@Override
		public Object remove(Object key) {
			if (context != null) {
				return context.remove(key);
			}
			return null;
		}
	};
	
	/**
	 * Required: most getters dereference it without a null check.
	 */
	private FlowInstance instance;
	/**
	 * May be null; then the creator stands in as operator and step-based getters return empty
	 * strings, empty lists or defaults.
	 */
	private FlowStep step;
	private FlowService service;
	/**
	 * Consulted in insertion order; the first container that answers wins for both reads and
	 * writes.
	 */
	private List<VariableContainer> variableContainers;
	/**
	 * Checked before the containers on read and write.
	 */
	private Map<String,Object> extraVariables;
	
	private String nextNodeId;
	private Action action;
	private String nextGroupId;
	/**
	 * Containing "#end" marks the flow as ending, see isEnd.
	 */
	private Collection<String> nextNodeIds;
	private Collection<NodeReceiver> receivers;
	//节点流向
	private boolean newStep = true;
	/**
	 * Routing picks made by scripts; ScriptExecutor.execute clears all three before each run, and
	 * each list keeps first-added order without duplicates.
	 */
	private List<String> sendToNodeIds = new ArrayList<>();
	private List<NodeReceiver> passers = new ArrayList<>();
	private List<NodeReceiver> copiers = new ArrayList<>();
	
	private List<String> initedScripts;//已经初始化的脚本类别
	
	private String waitStepId;
	private String waitForStepId;
	private String waitNodeId;
	private String waitForNodeId;
	
	private String[] preStepIds;
	
	/**
	 * Exposed to scripts read-only as "$editable".
	 */
	private boolean editable;

	public ScriptContext(FlowInstance instance, FlowStep step,
			FlowService service,boolean editable) {
		super();
		this.instance = instance;
		this.step = step;
		this.service = service;
		this.editable = editable;
	}

	public FlowService getService() {
		return service;
	}

	public boolean isScriptInited(String type) {
		return initedScripts != null && initedScripts.contains(type);
	}

	/**
	 * Does not check for duplicates; ScriptExecutor calls it only after isScriptInited returned
	 * false for the type.
	 */
	public void setScriptInited(String type) {
		if (initedScripts == null) {
			initedScripts = new ArrayList<>(6);
		}
		initedScripts.add(type);
	}

	public Object getContextVariable(String name) throws WorkFlowException {
		return instance.getContextVariable(name);
	}
	public void setContextVariable(String name,Object value) throws WorkFlowException {
		instance.setContextVariable(name, value);
	}
	/**
	 * With no current step the flow creator stands in as operator; a WorkFlowException from the
	 * instance goes to ExceptionUtils.wrapException and null is returned if that returns.
	 */
	public String getOperatorName() {
		if (step != null) 
		{
			return step.getReceiverName();
		}
		else
		{
			try {
				return instance.getCreatorName();
			} 
			catch (WorkFlowException e) 
			{
				ExceptionUtils.wrapException(e);
				return null;
			}
		}
	}
	

	/**
	 * Same fallback as getOperatorName, giving the creator's id when there is no step.
	 */
	public String getOperatorId() {
		if (step != null) 
		{
			return step.getReceiver();
		}
		else
		{
			try {
				return instance.getCreator();
			} 
			catch (WorkFlowException e) 
			{
				ExceptionUtils.wrapException(e);
				return null;
			}
		}
	}

	public String getNodeId() {
		return step != null ? step.getNodeId() : "";
	}
	public FlowInstance getInstance() {
		return instance;
	}
	public Integer getInstanceState() {
		return instance.getState();
	}
	public String getInstanceId() {
		return instance.getInstanceId();
	}
	public String getFlowId() {
		return instance.getFlowId();
	}
	public String getStepId() {
		return step != null ? step.getStepId() : "";
	}
	public String getTitle() {
		return instance.getTitle();
	}

	public String getCreatorId() 
			throws WorkFlowException {
		return instance.getCreator();
	}

	public Date getInstanceStartTime() {
		return instance.getStartTime();
	}
	/**
	 * Without a step the current time is returned, so the value changes between calls.
	 */
	public Date getStepStartTime() {
		if (step != null) {
			return step.getReceiveTime();
		}
		return new Date();
	}
	public String getFlowTag() {
		return instance.getFlowTag();
	}
	
	/**
	 * True for each built-in name listed, for existing extra-variable keys, for names a container
	 * reports, and finally for any other name starting with "$". So every "$" name exists;
	 * "$firstNodeId" and "$firstOperator" are covered only by that last rule. A null name fails
	 * with NullPointerException if it reaches startsWith.
	 */
	public boolean hasVariable(String name) throws Exception {
		if ("$context".equals(name)) {
			return true;
		}
		if ("$empty".equals(name)) {
			return true;
		}
		if ("$operatorId".equals(name)) {
			return true;
		}
		if ("$operatorName".equals(name)) {
			return true;
		}
		if ("$operator".equals(name)) {
			return true;
		}
		if ("$creatorId".equals(name)) {
			return true;
		}
		if ("$creator".equals(name)) {
			return true;
		}
		if ("$nodeId".equals(name)) {
			return true;
		}
		if ("$instance".equals(name)) {
			return true;
		}
		if ("$instanceId".equals(name)) {
			return true;
		}
		if ("$instanceState".equals(name)) {
			return true;
		}
		if ("$stepId".equals(name)) {
			return true;
		}
		if ("$actionId".equals(name)) {
			return true;
		}
		if ("$title".equals(name)) {
			return true;
		}
		if ("$instanceStartTime".equals(name)) {
			return true;
		}
		if ("$stepStartTime".equals(name)) {
			return true;
		}
		if ("$flowTag".equals(name)) {
			return true;
		}

		if ("$nextNodeId".equals(name)) {
			return true;
		}
		
		if ("$nextNodeIds".equals(name)) {
			return true;
		}
		
		if ("$receivers".equals(name)) {
			return true;
		}
		
		if ("$preNodeId".equals(name)) {
			return true;
		}

		if ("$preStepId".equals(name)) {
			return true;
		}

		if ("$preOperator".equals(name)) {
			return true;
		}
		
		if ("$end".equals(name)) {
			return true;
		}
		
		if ("$waitStepId".equals(name)) {
			return true;
		}
		if ("$waitForStepId".equals(name)) {
			return true;
		}
		
		if ("$editable".equals(name)) {
			return true;
		}
		
		// A key holding null still counts here, although getVariable skips null extra values.
		if (extraVariables != null && extraVariables.containsKey(name)) {
			return true;
		}
		
		if (variableContainers != null) {
			for (VariableContainer variableContainer : variableContainers) {
				if (variableContainer.hasVairable(name)) {
					return true;
				}
			}
		}
		
		if (name.startsWith("$")) {			
			return true;
		}
		return false;
	}
	
	/**
	 * Resolution order: built-in names, extra variables, each container in order, then the
	 * instance context variable named without the "$"; the first non-null answer wins. E.g.
	 * "$amount" is not built-in, so with no extra or container value it returns
	 * instance.getContextVariable("amount"). A name without "$" that is found nowhere gives null.
	 */
	public Object getVariable(String name) throws Exception {
		if ("$context".equals(name)) {
			return this;
		}
		if ("$empty".equals(name)) {
			return NodeReceiverList.EMPTYRECEIVERLIST;
		}
		if ("$operatorId".equals(name)) {
			return getOperatorId();
		}
		if ("$operatorName".equals(name)) {
			return getOperatorName();
		}
		if ("$operator".equals(name)) {
			return getOperator();
		}
		if ("$creatorId".equals(name)) {
			return getCreatorId();
		}
		if ("$creator".equals(name)) {
			return getCreator();
		}
		if ("$nodeId".equals(name)) {
			return getNodeId();
		}
		if ("$actionId".equals(name)) {
			return getActionId();
		}
		if ("$instance".equals(name)) {
			return getInstance();
		}
		if ("$instanceId".equals(name)) {
			return getInstanceId();
		}
		if ("$instanceState".equals(name)) {
			return getInstanceState();
		}
		if ("$stepId".equals(name)) {
			return getStepId();
		}
		if ("$title".equals(name)) {
			return getTitle();
		}
		if ("$instanceStartTime".equals(name)) {
			return getInstanceStartTime();
		}
		if ("$stepStartTime".equals(name)) {
			return getStepStartTime();
		}
		if ("$flowTag".equals(name)) {
			return getFlowTag();
		}
		if ("$nextNodeId".equals(name)) {
			return getNextNodeId();
		}
		
		if ("$nextNodeIds".equals(name)) {
			return getNextNodeIds();
		}
		
		if ("$receivers".equals(name)) {
			return getReceivers();
		}
		
		if ("$preNodeId".equals(name)) {
			return getPreNodeId();
		}

		if ("$preStepId".equals(name)) {
			return getPreStepId();
		}
		
		if ("$preOperator".equals(name)) {
			return getPreOperator();
		}

		if ("$end".equals(name)) {
			return isEnd();
		}

		if ("$firstNodeId".equals(name)) {
			return getFirstNodeId();
		}
		
		if ("$firstOperator".equals(name)) {
			return getFirstOperator();
		}

		if ("$waitStepId".equals(name)) {
			return getWaitStepId();
		}
		
		if ("$waitForStepId".equals(name)) {
			return getWaitForStepId();
		}		
		
		if ("$editable".equals(name)) {
			return editable;
		}
		
		if (extraVariables != null) {
			Object obj = extraVariables.get(name);
			// A null extra value falls through to the containers and the instance.
			if (obj != null) {
				return obj;
			}
		}
		
		if (variableContainers != null) {
			for (VariableContainer variableContainer : variableContainers) {
				Object obj = variableContainer.getVariable(name);
				if (obj != null) {
					return obj;
				}
			}
		}
		
		if (name.startsWith("$")) {			
			return getContextVariable(name.substring(1));
		}
		return null;
	}
	
	/**
	 * True when some target took the value, false when the caller must keep it elsewhere, as the
	 * script map does locally. Among built-ins only "$title" is handled; another built-in name
	 * such as "$nodeId" goes to the instance context as "nodeId", while getVariable keeps
	 * returning the built-in value.
	 */
	public boolean setVariable(String name, Object value) throws Exception {
		if ("$title".equals(name)) {
			// A null title is ignored, yet it is still reported as handled.
			if (value != null) {
				instance.setTitle(value.toString());
			}
			return true;
		}
		// Existing extra variables are only overwritten here; new extras need setExtraVariable.
		if (extraVariables != null && extraVariables.containsKey(name)) {
			extraVariables.put(name, value);
			return true;
		}
		if (variableContainers != null) {
			for (VariableContainer variableContainer : variableContainers) {
				if (variableContainer.setVariable(name, value)) {
					return true;
				}
			}
		}		
		// E.g. "$amount" is stored as context variable "amount", while "$tmp$" is refused and
		// false is returned.
		if (name.startsWith("$") && !name.endsWith("$")) {
			setContextVariable(name.substring(1), value);
			return true;
		}
		
		return false;
	}
	
	public void addVariableContainer(VariableContainer variableContainer) {
		if (variableContainers == null) {
			variableContainers = new ArrayList<>();
		}
		variableContainers.add(variableContainer);
	}

	public void setExtraVariable(String name, Object value) {
		if (extraVariables == null) {
			extraVariables = new HashMap<>();
		}
		extraVariables.put(name, value);
	}

	/**
	 * The first call copies the given map; later calls merge it in, with new values replacing old
	 * ones for the same key.
	 */
	public void addExtraVariables(Map<String, Object> variables) {
		if (extraVariables == null) {
			extraVariables = new HashMap<>(variables);
		}
		else {
			extraVariables.putAll(variables);
		}
	}

	public Object getExtraVariable(String name) {
		return extraVariables == null ? null : extraVariables.get(name);
	}

	public NodeReceiverList getCreator() throws Exception {
		return new NodeReceiverList(new NodeReceiver(this.instance,this.service));
	}

	/**
	 * Without a step the creator is returned; an exception from getCreator goes to
	 * ExceptionUtils.wrapException and null is returned if that returns.
	 */
	public NodeReceiverList getOperator() throws WorkFlowException {
		if (step == null) {
			try {
				return getCreator();
			} catch (Exception e) {
				ExceptionUtils.wrapException(e);
				return null;
			}
		}
		return new NodeReceiverList(new NodeReceiver(this.step,this.service));
	}
	
	public List<FlowStep> getNodeSteps(String nodeId)
			throws WorkFlowException {
		return service.getNoDealSteps(nodeId);
	}

	public NodeReceiverList getNodeOperator(String nodeId)
			throws WorkFlowException {
		return new NodeReceiverList(service.getNodeOperator(nodeId));
	}

	public NodeReceiverList getNodeCurrentOperator(String nodeId)
			throws WorkFlowException {
		return new NodeReceiverList(service.getNodeCurrentOperator(nodeId));
	}
	
	/**
	 * Passes the current step along with the node id to the service; with no step the shared empty
	 * list is returned without calling it.
	 */
	public NodeReceiverList getNodeCurrentOperatorReceivedAfterStep(
			String nodeId) throws WorkFlowException {
		return this.step == null ? NodeReceiverList.EMPTYRECEIVERLIST : new NodeReceiverList(service.getNodeCurrentOperator(nodeId, this.step));
	}

	/**
	 * Returns the shared empty list when there is no current step, whatever nodeId is, and also
	 * when the service finds no receiver; getNodeFirstOperator behaves the same way.
	 */
	public NodeReceiverList getNodeLastOperator(String nodeId)
			throws WorkFlowException {
		if (this.step == null) {
			return NodeReceiverList.EMPTYRECEIVERLIST;
		}
		NodeReceiver nodeReceiver = service.getNodeLastOperator(nodeId);
		return nodeReceiver == null ? NodeReceiverList.EMPTYRECEIVERLIST : new NodeReceiverList(nodeReceiver);
	}

	public NodeReceiverList getNodeFirstOperator(String nodeId)
			throws WorkFlowException {
		if (this.step == null) {
			return NodeReceiverList.EMPTYRECEIVERLIST;
		}
		NodeReceiver nodeReceiver = service.getNodeFirstOperator(nodeId);
		return nodeReceiver == null ? NodeReceiverList.EMPTYRECEIVERLIST : new NodeReceiverList(nodeReceiver);
	}
	
	/**
	 * A preStepId of "0" marks a step with no predecessor, so the result is null then, as it is
	 * for a null step.
	 */
	public FlowStep getPreStep(FlowStep step) throws WorkFlowException{
		return step == null || "0".equals(step.getPreStepId()) ? null : service.getStep(step.getPreStepId());
	}

	public List<FlowStep> getPreSteps(FlowStep step) throws WorkFlowException{
		return step == null || "0".equals(step.getPreStepId()) ? null : service.getPreSteps(step.getPreStepId());
	}
	
	/**
	 * Walks back one predecessor at a time until a step on one of nodeIds is found or the chain
	 * ends in null; the starting step itself is never matched. Null or empty nodeIds gives the
	 * immediate predecessor. E.g. chain C→B→A on nodes z, y, x with nodeIds {x}: start at B (y),
	 * move to A (x), return A.
	 */
	public FlowStep getPreStepWithNode(FlowStep step,Collection<String> nodeIds) throws WorkFlowException{
		FlowStep preStep = getPreStep(step);
		if (nodeIds == null || nodeIds.isEmpty()) {
			return preStep;
		}
		while(preStep != null && !nodeIds.contains(preStep.getNodeId()))
		{
			preStep = getPreStep(preStep);
		}
		return preStep;
	}
	
	/**
	 * A null varargs array becomes null and takes the immediate-predecessor path.
	 */
	public FlowStep getPreStepWithNode(FlowStep step,String... nodeIds) throws WorkFlowException
	{
		return getPreStepWithNode(step,nodeIds == null ? null : Arrays.asList(nodeIds));
	}
	
	public FlowStep getPreStepWithNode(Collection<String> nodeIds) throws WorkFlowException
	{
		return getPreStepWithNode(step,nodeIds);
	}
	
	public FlowStep getPreStepWithNode(String... nodeIds) throws WorkFlowException
	{
		return getPreStepWithNode(step,nodeIds);
	}
	
	public FlowStep getPreStep() throws WorkFlowException {
		return getPreStep(this.step);
	}

	public List<FlowStep> getPreSteps() throws WorkFlowException {
		return getPreSteps(this.step);
	}
	
	/**
	 * Null, empty and "0" ids give null without a service call. A WorkFlowException whose message
	 * contains "is not exists" also maps to null; any other is rethrown.
	 */
	public FlowStep getStep(String stepId) throws WorkFlowException {
		try 
		{
			return stepId == null || "0".equals(stepId) || stepId.isEmpty() ? null : service.getStep(stepId);
		} 
		catch (WorkFlowException e) 
		{
			String message = e.getMessage();
			if (message != null && message.contains("is not exists"))
			{
				return null;
			}
			throw e;
		}
	}
	
	public NodeReceiverList getPreOperatorWithNode(Collection<String> nodeIds) throws WorkFlowException {
		return getStepOperator(getPreStepWithNode(this.step,nodeIds));
	}
	
	public NodeReceiverList getPreOperatorWithNode(String... nodeIds) throws WorkFlowException {
		return getStepOperator(getPreStepWithNode(this.step,nodeIds));
	}
	
	public FlowStep getWaitStep() throws WorkFlowException {
		return getStep(this.waitStepId);
	}

	public FlowStep getWaitForStep() throws WorkFlowException {
		return getStep(this.waitForStepId);
	}
	
	/**
	 * Empty string when there is no step or no predecessor.
	 */
	public String getPreNodeId() throws WorkFlowException {
		FlowStep preStep = this.getPreStep();
		return preStep == null ? "" : preStep.getNodeId();
	}

	public String getPreStepId() throws WorkFlowException {
		return this.step == null ? "" : this.step.getPreStepId();
	}
	public NodeReceiverList getPreOperator() throws WorkFlowException {
		return getStepOperator(getPreStep());
	}
	
	/**
	 * A null step gives the shared empty list rather than null.
	 */
	public NodeReceiverList getStepOperator(FlowStep step) throws WorkFlowException {
		return step == null ? NodeReceiverList.EMPTYRECEIVERLIST : new NodeReceiverList(new NodeReceiver(step,this.service));
	}
	
	/**
	 * With no step, or a step whose preStepId is "0", the current step is taken as the first (null
	 * when absent); otherwise the service is asked.
	 */
	public FlowStep getFirstStep() throws WorkFlowException{
		return this.step == null || "0".equals(this.step.getPreStepId()) ? this.step : service.getFirstStep();
	}
	
	public String getFirstNodeId() throws Exception {
		FlowStep firstStep = getFirstStep();
		return firstStep == null ? "" : firstStep.getNodeId();
	}
	
	public NodeReceiverList getFirstOperator() throws WorkFlowException {
		return getStepOperator(getFirstStep());
	}
	
	public FlowStep getLastStep(String nodeId) throws WorkFlowException {
		return service.getLastStep(nodeId);
	}
	
	public FlowStep getFirstStep(String nodeId) throws WorkFlowException {
		return service.getFirstStep(nodeId);
	}
	void setStep(FlowStep step) {
		this.step = step;
	}
	
	/**
	 * Null is replaced by "" and stored, so scripts never see null here; getNextGroupId does the
	 * same.
	 */
	public String getNextNodeId() {
		if (nextNodeId == null)
		{
			nextNodeId = "";
		}
		return nextNodeId;
	}
	
	void setNextNodeId(String nextNodeId) {
		this.nextNodeId = nextNodeId;
	}
	
	public String getWaitStepId() {
		return waitStepId;
	}

	void setWaitStepId(String waitStepId) {
		this.waitStepId = waitStepId;
	}
	
	public String getWaitForStepId() {
		return waitForStepId;
	}

	void setWaitForStepId(String waitForStepId) {
		this.waitForStepId = waitForStepId;
	}
	
	public String getWaitNodeId() {
		return waitNodeId;
	}

	void setWaitNodeId(String waitNodeId) {
		this.waitNodeId = waitNodeId;
	}
	
	public String getWaitForNodeId() {
		return waitForNodeId;
	}

	void setWaitForNodeId(String waitForNodeId) {
		this.waitForNodeId = waitForNodeId;
	}

	public String[] getPreStepIds() {
		return preStepIds;
	}

	void setPreStepIds(String[] preStepIds) {
		this.preStepIds = preStepIds;
	}
	

	public Action getAction() {
		return action;
	}
	
	public String getActionId() {
		return action == null ? "" : action.getActionId();
	}

	void setAction(Action action) {
		this.action = action;
	}

	/**
	 * May be null when never set, unlike getNextNodeId.
	 */
	public Collection<String> getNextNodeIds() {
		return nextNodeIds;
	}
	
	void setNextNodeIds(Collection<String> nextNodeIds) {
		this.nextNodeIds = nextNodeIds;
	}

	public Collection<NodeReceiver> getReceivers() {
		return receivers;
	}

	public void setReceivers(Collection<NodeReceiver> receivers) {
		this.receivers = receivers;
	}

	public String getNextGroupId() {
		if (nextGroupId == null) {
			nextGroupId = "";
		}
		return nextGroupId;
	}

	public void setNextGroupId(String nextGroupId) {
		this.nextGroupId = nextGroupId;
	}

	public boolean isNewStep() {
		return newStep;
	}

	public void setNewStep(boolean newStep) {
		this.newStep = newStep;
	}
	
	/**
	 * Adds only ids not yet present, keeping first-added order, so duplicates across calls are
	 * dropped; each contains check is linear in the list size.
	 */
	public void sendTo(String... nodeIds) {
		for (String nodeId : nodeIds) {
			if (!sendToNodeIds.contains(nodeId)) {
				sendToNodeIds.add(nodeId);
			}
		}
	}
	public void sendTo(Collection<String> nodeIds) {
		for (String nodeId : nodeIds) {
			if (!sendToNodeIds.contains(nodeId)) {
				sendToNodeIds.add(nodeId);
			}
		}
	}
	
	public void pass(NodeReceiverList nodeReceiverList) {
		for (NodeReceiver nodeReceiver : nodeReceiverList.getReceiverList()) {
			pass(nodeReceiver);
		}
	}
	/**
	 * Receivers already in passers by equals are skipped; copy and copiers follow the same rule.
	 */
	public void pass(NodeReceiver nodeReceiver) {
		if (!passers.contains(nodeReceiver)) {
			passers.add(nodeReceiver);
		}
	}
	public void pass(String receiver,String receiverName){
		pass(new NodeReceiver(receiver,receiverName));
	}
	public void copy(NodeReceiverList nodeReceiverList) {
		for (NodeReceiver nodeReceiver : nodeReceiverList.getReceiverList()) {
			copy(nodeReceiver);
		}
	}
	public void copy(NodeReceiver nodeReceiver) {
		if (!copiers.contains(nodeReceiver)) {
			copiers.add(nodeReceiver);
		}
	}
	public void copy(String receiver,String receiverName){
		copy(new NodeReceiver(receiver,receiverName));
	}
	/**
	 * These lists are live: ScriptExecutor clears them before each run and reads back what the
	 * script added.
	 */
	List<String> getSendToNodeIds() {
		return sendToNodeIds;
	}

	List<NodeReceiver> getPassers() {
		return passers;
	}

	List<NodeReceiver> getCopiers() {
		return copiers;
	}

	/**
	 * True only when nextNodeIds contains "#end"; null gives false.
	 */
	public boolean isEnd()
	{
		return nextNodeIds == null ? false : nextNodeIds.contains("#end");
	}
	
	/**
	 * Without a step the answer is true and the service is not asked; suggestAction also needs an
	 * action.
	 */
	public boolean suggestSendToNodes(String...nodeIds) throws WorkFlowException {
		return this.step == null ? true : service.suggestSendToNodes(this.step, nodeIds);
	}
	
	public boolean suggestAction() throws WorkFlowException {
		return this.action == null || this.step == null ? true : service.suggestAction(this.step, this.action);
	}

	/**
	 * The same map on every call, so locally stored entries persist across script runs on this
	 * context.
	 */
	public Map<String,Object> getScriptContextMap() {
		return scriptContextMap;
	}
	
}
