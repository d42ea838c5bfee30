/*
 * Wraps one step of one flow instance and moves it through its lifecycle by delegating to a
 * FlowService. loadContext rebuilds a context from a stored step id, while newContext creates an
 * unsaved instance with a draft step. For an unsaved context, getNode fills in the start node, ids
 * and receiver on first use, and save or saveData calls it before inserting. Each operation checks
 * the saved, editable and step-state rules, calls the service, and then reloads the step from the
 * service. A "before" script event that returns a non-null value cancels the operation, and that
 * value is returned to the caller.
 */
package net.galnenia.valmiki.flow;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.galnenia.commons.util.CollectionUtils;
import net.galnenia.commons.util.Filter;
import net.galnenia.commons.util.StringUtils;

public class FlowContext {

	private FlowInstance instance;
	private FlowStep step;
	private FlowNode node;
	private Flow flow;
	private FlowService service;
	private ScriptContext scriptContext;
	/**
	 * False only for a context from newContext until saveData runs; it triggers the lazy setup in
	 * getNode and makes the first save an insert rather than an update.
	 */
	private boolean saved = true;
	/**
	 * Null means isEditable works editability out from the step state; setEditable replaces that
	 * with a fixed answer.
	 */
	private Boolean editable;

	/**
	 * Instances come only from the two factories, which set the fields.
	 */
	private FlowContext() {	}

	/**
	 * 根据步骤ID装载流程上下文
	 * 
	 * @param dao
	 * @param container 流程定义容器
	 * @param stepId 步骤ID
	 * @param enhancer 流程运行增强接口
	 * @return 流程上下文
	 * @throws WorkFlowException
	 */
	public static FlowContext loadContext(FlowDao dao, FlowContainer container, String stepId, FlowEnhancer enhancer) throws WorkFlowException {
		// A null service makes the factory return null instead of throwing, so callers must check
		// the result.
		FlowService service = FlowService.createByStepId(dao, container, stepId, enhancer);
		if (service == null) {
			return null;
		}

		FlowContext context = new FlowContext();
		context.service = service;
		context.instance = context.service.getInstance();
		context.step = context.service.getStep(stepId);
		// editable is still null here, so the script context gets the editability that follows
		// from the loaded step's state.
		context.scriptContext = context.service.createScriptContext(stepId, context.isEditable());
		context.flow = context.service.getFlow();
		// A step whose node id is "#" gets no node, and getExecutableActions then starts from an
		// empty action list.
		if( ! "#".equals(context.step.getNodeId())){
			context.node = context.flow.getNode(context.step.getNodeId());
		}
		return context;

	}

	/**
	 * 新建流程上下文
	 * @param dao
	 * @param flow 流程
	 * @param instance 流程实例
	 * @param enhancer 流程运行增强接口
	 * @return
	 * @throws WorkFlowException
	 */
	public static FlowContext newContext(FlowDao dao, Flow flow, FlowInstance instance, FlowEnhancer enhancer) throws WorkFlowException {
		try {
			Date now = new Date();
			FlowContext context = new FlowContext();
			// Marks the context unsaved, so the first save or saveData runs getNode and passes
			// true as the new-record flag to the service.
			context.saved = false;
			context.instance = instance;
			instance.setState(0);
			instance.setStartTime(now);
			// A flow id the caller already set on the instance is kept.
			if(instance.getFlowId() == null) {
				instance.setFlowId(flow.getFlowId());
			}
			instance.setInstanceId(dao.createInstanceId());
			context.service = FlowService.createByNewInstance(dao, flow, instance, enhancer);
			context.step = new FlowStep();
			// Pre-step id "0" is what back() checks to refuse sending the start step back.
			context.step.setPreStepId("0");
			context.step.setInstanceId(instance.getInstanceId());
			context.step.setState(FlowStep.DRAFT);
			context.step.setWaitForGroup("");
			context.step.setLast(true);
			context.step.setReceiveTime(now);
			context.step.setAcceptTime(now);
			context.step.setShowTime(now);
			context.step.setSourceName("");
			// The step is registered before it has a step id; getNode puts it again once the ids
			// are assigned.
			context.service.putStep(context.step);
			if (enhancer != null) {
				enhancer.initStep(context.step, instance, context.service);
			}
			// No step id exists yet, so the script context is created with a null id and is always
			// editable.
			context.scriptContext = context.service.createScriptContext(null, true);
			context.flow = flow;
			return context;
		} catch (Exception ex) {
			throw new WorkFlowException("create flow context failed,flowId:"
					+ flow.getFlowId(), ex);
		}
	}

	public FlowInstance getInstance() {
		return instance;
	}

	public FlowService getService() {
		return service;
	}

	public FlowStep getStep() {
		return step;
	}

	public Flow getFlow() {
		return flow;
	}

	public ScriptContext getScriptContext() {
		return scriptContext;
	}

	public FlowNode getNode() throws WorkFlowException {
		// Setup runs only for a new context whose step has no id yet; once it assigns an id, later
		// calls return the cached node, and a loaded context just returns its field.
		if (node == null && step.getStepId() == null) {
			node = FlowUtils.getStartNode(flow, scriptContext);
			step.setNodeId(node.getNodeId());
			step.setNodeName(node.getNodeName(scriptContext));
			
		    try {
				// The top step id is the step's own id, which makes this step the root of its
				// chain.
				step.setStepId(service.getDao().createStepId());				
				step.setTopStepId(step.getStepId());
				step.setGroupId(service.getDao().createStepGroupId());
			} catch (Exception ex) {
				throw new WorkFlowException(ex);
			}
		    
			 // 当步骤接收人为空时，试着自动为流程选择接收人
			if (StringUtils.isEmpty(step.getReceiver())) {
				NodeReceiverSelect receiverSelect = null;
				Script script = node.getReceiver();
				if (script != null && !StringUtils.isEmpty(script
						.getScript())) {
					List<NodeReceiverSelect> receiverSelects = FlowUtils
							.calculateReceiverList(flow, node, scriptContext, SelectType.no);
					if (receiverSelects != null && receiverSelects.size() > 0) {
						// First pass: pick the candidate whose receiver is exactly the instance
						// creator.
						for (NodeReceiverSelect select : receiverSelects) {
							if (select.getReceiver().equals(
									instance.getCreator())) {
								receiverSelect = select;
								break;
							}
						}
						if (receiverSelect == null) {
							// Second pass: ask the enhancer whether the creator counts as each
							// candidate, for example through a group or role.
							for (NodeReceiverSelect select : receiverSelects) {
								try {
									if (service.getEnhancer().isReceiver(
											instance.getCreator(), select
													.getReceiver(), service)) {
										receiverSelect = select;
										break;
									}
								} catch (Exception ex) {
									throw new WorkFlowException(ex);
								}
							}
						}
						// 仅在一个可用处理人的情况下，才自动设置步骤处理人；若有多个可用处理人，只在其中处理人为创建人时自动设置步骤处理人。
						if (receiverSelects.size() == 1) {
							receiverSelect = receiverSelects.get(0);
						}
					}
				}
				// With no chosen candidate, the creator becomes the receiver and the enhancer's
				// initStep is not called.
				if(receiverSelect == null) {
					step.setReceiver(instance.getCreator());
					step.setReceiverName(instance.getCreatorName());
				}else {
					step.setReceiver(receiverSelect.getReceiver());
					step.setReceiverName(receiverSelect.getReceiverName());
					
					try {
						service.getEnhancer().initStep(step, receiverSelect, service);
					} catch (Exception ex) {
						throw new WorkFlowException(ex);
					}
				}
			}
			// The step now has an id, so it is stored again, bound to the script context, and the
			// node's "enter" event fires once.
			service.putStep(step);
			scriptContext.setStep(step);
			invokeEvent("enter");
			
		}
		return node;
	}

	public List<FlowStep> getPreSteps() throws WorkFlowException {
		return service.getPreSteps(step.getStepId());
	}

	/**
	 * 保存流程实例和步骤，并执行保存事件
	 * @return 保存事件的返回值
	 * @throws WorkFlowException
	 */
	public String save() throws WorkFlowException {
		// An unsaved context first gets its node and ids so that the beforesave script sees a
		// complete step.
		if(! saved) {
			getNode();
		}
		Object obj = service.invokeEvent(step, "beforesave", scriptContext);
		// A non-null beforesave result cancels the save; nothing is written and its string is
		// returned.
		if (obj != null) {
			return obj.toString();
		} else {
			saveData();
			obj = service.invokeEvent(step, "save", scriptContext);
			return obj == null ? null : obj.toString();
		}
	}

	/**
	 * 单纯保存流程实例和步骤
	 * @throws WorkFlowException
	 */
	public void saveData() throws WorkFlowException {
		if(! saved) {
			getNode();
		}
		// !saved is true only on the first save of a new context, so the instance and step are
		// inserted once and updated afterwards.
		service.saveInstance(! saved);
		service.saveStep(step, ! saved);
		saved = true;
	}

	public void updateStep() throws WorkFlowException {
		service.updateStep(step);
	}

	/**
	 * 置步骤为已读状态
	 * @return 是否成功
	 * @throws WorkFlowException
	 */
	public boolean setRead() throws WorkFlowException {

		// Each unread state moves to its read counterpart and is persisted. NOACCEPT goes through
		// accept() and persists nothing here, and any other state returns false.
		switch (step.getState()) {
		case FlowStep.NOACCEPT:// 接收
			return accept();
		case FlowStep.BACKNOACCEPT:
			step.setAcceptTime(new Date());
			step.setState(FlowStep.BACKNODEAL);
			break;
		case FlowStep.COPYNOACCEPT:
			step.setAcceptTime(new Date());
			step.setState(FlowStep.COPYNODEAL);
			break;
		case FlowStep.PASSNOACCEPT:
			step.setAcceptTime(new Date());
			step.setState(FlowStep.PASSACCEPTED);
			break;
		case FlowStep.NODEAL_REPLYED:
			step.setState(FlowStep.NODEAL);
			break;
		case FlowStep.DEALED_REPLYED_NOACCEPT:
			step.setState(FlowStep.DEALED_REPLYED);
			break;
		default:
			return false;
		}

		updateStep();
		return true;
	}

	private void savedCheck() throws WorkFlowException{
		if(! saved) {
			throw new WorkFlowException("flow instance is not saved,instance id:"
					+ instance.getInstanceId()
					+ ",flow id:"+ flow.getFlowId());
		}
	}
	
	private void editableCheck() throws WorkFlowException{
		savedCheck();
		if (!isEditable()) {
			throw new WorkFlowException("it is not editable,instance id:"
					+ instance.getInstanceId()
					+ ",step id:"
					+ step.getStepId());
		}
	}
	
	/**
	 * Normally requires a saved, editable step in NODEAL, BACKNODEAL, DRAFT or NODEAL_REPLYED. A
	 * read-only-executable action skips the saved and editability checks and also allows the three
	 * DEALED states: a DEALED step passes with true and throws with false.
	 */
	private void sendableCheck(boolean readOnlyExecutable) throws WorkFlowException{
		if(! readOnlyExecutable) {
			editableCheck();
		}
		
		int state = step.getState();
		if (!(state == FlowStep.NODEAL || state == FlowStep.BACKNODEAL || state == FlowStep.DRAFT || state == FlowStep.NODEAL_REPLYED)){
			if(! readOnlyExecutable|| ! ( 
					state == FlowStep.DEALED || state == FlowStep.DEALED_REPLYED || state == FlowStep.DEALED_REPLYED_NOACCEPT)){
				throw new WorkFlowException("the state of step is not nodeal,instance id:"
						+ instance.getInstanceId()
						+ ",step id:"
						+ step.getStepId());
			}
		} 		
	}
	
	public Object sendTo(Map<String, List<List<NodeReceiver>>> nodeReceivers,
			String actionId)
			throws WorkFlowException {
		savedCheck();
		boolean readOnlyExecutable = false;
		// The node's action decides the check; an unknown action id leaves readOnlyExecutable
		// false, which forces the full editability check.
		Action action  = getNode().getAction(actionId);
		if (action != null) {
			readOnlyExecutable = action.isReadOnlyExecutable();
		}
		
		sendableCheck(readOnlyExecutable);
	
		Object result = service.sendTo(step.getStepId(), nodeReceivers, actionId,
				 scriptContext);
		// The service changes the step's state, so it is reloaded to keep this context's step
		// current; turn, copy, pass, back and cancelSend do the same.
		step = service.getStep(step.getStepId());			
		return result;
	}

	public Object turn(List<NodeReceiver> receiverList) throws WorkFlowException {
		sendableCheck(false);

		Object result = service.turn(step.getStepId(), receiverList, scriptContext);
		step = service.getStep(step.getStepId());		
		return result;
	}

	public Object copy(List<NodeReceiver> receiverList) throws WorkFlowException {
		savedCheck();
		
		// A draft is promoted to NODEAL and persisted before the copy, so the service works on a
		// stored non-draft step.
		if (step.getState() == FlowStep.DRAFT) {
			step.setState(FlowStep.NODEAL);
			updateStep();
		}
			
		step = service.getStep(step.getStepId());
		return service.copy(step.getStepId(), receiverList, scriptContext);
	}

	public Object pass(List<NodeReceiver> receiverList) throws WorkFlowException {
		savedCheck();
		Object result = service.pass(step.getStepId(), receiverList, scriptContext);
		step = service.getStep(step.getStepId());
		return result;
	}

	public Object reply() throws WorkFlowException {
		int state = step.getState();
		// COPYNODEAL needs the full editable check; PASSACCEPTED is allowed without it, and every
		// other state is rejected.
		if (state == FlowStep.COPYNODEAL) {
			editableCheck();
		} else if (state != FlowStep.PASSACCEPTED) {
			throw new WorkFlowException(
					"state is no copynodeal or passaccepted,stepId:" + step.getStepId());
		}

		Object obj = invokeEvent("beforesend");
		if(obj != null) {
			return obj;
		}
		
		step.setState(state == FlowStep.COPYNODEAL ? FlowStep.COPYDEALED
				: FlowStep.PASSREPLYED);
		step.setDisposeTime(new Date());
		updateStep();

		// The step this one came from is marked as having a reply: NODEAL becomes NODEAL_REPLYED
		// and DEALED becomes DEALED_REPLYED_NOACCEPT, which setRead later turns back into NODEAL
		// and DEALED_REPLYED.
		FlowStep preStep = service.getStep(step.getPreStepId());
		if (preStep.getState() == FlowStep.NODEAL) {
			preStep.setState(FlowStep.NODEAL_REPLYED);
			preStep.setShowTime(new Date());
			service.updateStep(preStep);
		}else if(preStep.getState() == FlowStep.DEALED) {
			preStep.setState(FlowStep.DEALED_REPLYED_NOACCEPT);
			preStep.setShowTime(new Date());
			service.updateStep(preStep);
		}

		return invokeEvent("send");
	}

	public Object end() throws WorkFlowException {
		int state = step.getState();
		// These four states need the editable check; PASSACCEPTED, NOACCEPT and DEALED_REPLYED may
		// end without it.
		if (state == FlowStep.COPYNODEAL
				|| state == FlowStep.NODEAL
				|| state == FlowStep.BACKNODEAL
				|| state == FlowStep.NODEAL_REPLYED) {
			editableCheck();
		} else if (state != FlowStep.PASSACCEPTED
				&& state != FlowStep.NOACCEPT
				&& state != FlowStep.DEALED_REPLYED) {
			throw new WorkFlowException("state is illegal,stepId:" + step.getStepId()+",state:"+state);
		}

		Object obj = invokeEvent("beforeend");
		if (obj != null) {
			return obj;
		} else {
			// COPYNODEAL becomes COPYDEALED and PASSACCEPTED becomes PASSREPLYED; every other
			// allowed state, including NOACCEPT, becomes DEALED.
			step.setState(state == FlowStep.COPYNODEAL ? FlowStep.COPYDEALED
					: (state == FlowStep.PASSACCEPTED ? FlowStep.PASSREPLYED
							: FlowStep.DEALED));
			step.setDisposeTime(new Date());
			updateStep();

			return invokeEvent("end");
		}
	}

	public Object stop() throws WorkFlowException {
		savedCheck();
		Object obj = invokeEvent("beforestop");
		if (obj != null) {
			return obj;
		} else {
			int state = step.getState();
			// Only a pending, editable step is passed to the dao's send first; the instance is
			// stopped whatever the step state.
			if ((state == FlowStep.DRAFT || state == FlowStep.NODEAL || state == FlowStep.BACKNODEAL || state == FlowStep.NODEAL_REPLYED) && isEditable()) {
				try {
					service.getDao().send(step.getStepId());
				}catch(Throwable ex) {
					throw new WorkFlowException("stop step error,stepId:"+step.getStepId());
				}
			}
			stopInstance();
			return invokeEvent("stop");
		}
	}

	public void stopInstance() throws WorkFlowException {
		service.stopInstance();
	}

	public boolean isAcceptable(){
		// A NOACCEPT step can be accepted only when it is not waiting for a group, meaning
		// waitForGroup is null or empty.
		return step.getState() == FlowStep.NOACCEPT && (step.getWaitForGroup()==null|| step.getWaitForGroup().isEmpty());
	}
	
	public boolean accept() throws WorkFlowException {
		return accept(false);
	}

	public boolean accept(boolean force) throws WorkFlowException {
		// A WAIT step is never accepted, and other states that are not NOACCEPT fall through to
		// setRead.
		if (step.getState() == FlowStep.WAIT) {
			return false;
		} else if (step.getState() != FlowStep.NOACCEPT) {
			return setRead();
		}
		
		// force skips the waitForGroup condition; this is what a forceAccept action relies on.
		if(! force && !isAcceptable() ) {
			return false;
		}

		service.accept(step.getStepId());
		return true;
	}

	public void cancelAccept() throws WorkFlowException {
		int state = step.getState();
		if (state != FlowStep.NODEAL
				&& state != FlowStep.BACKNODEAL) {
			throw new WorkFlowException(
					"step is no nodeal,stepId:" + step.getStepId());
		}
		service.cancelAccept(step.getStepId());
	}

	public Object back() throws WorkFlowException {
		return back(null);
	}

	public Object back(String preStepIds[]) throws WorkFlowException {
		if ("0".equals(step.getPreStepId())) {
			throw new WorkFlowException(
					"start step cannot be back,stepId:" + step.getStepId());
		}
		// A lone step that is still NOACCEPT may be sent back without being accepted or editable;
		// in every other case the full sendable check applies.
		if (getGroupSize() >1 || step.getState() != FlowStep.NOACCEPT) {
			sendableCheck(false);
		}

		Object result = service.back(step.getStepId(), preStepIds, scriptContext);
		step = service.getStep(step.getStepId());		
		return result;
	}

	public boolean isCancelSendable() throws WorkFlowException {
		return (step.getState() == FlowStep.DEALED || step
				.getState() == FlowStep.DEALED_REPLYED)
				&& service.isCancelSendable(step.getStepId());
	}
	
	public boolean isCancelSendableWithoutAccept() throws WorkFlowException {
		return (step.getState() == FlowStep.DEALED || step
				.getState() == FlowStep.DEALED_REPLYED)
				&& service.isCancelSendableWithoutAccept(step.getStepId());
	}

	public Object cancelSend() throws WorkFlowException {
		if (step.getState() != FlowStep.DEALED && step.getState() != FlowStep.DEALED_REPLYED ){
			throw new WorkFlowException("step is no dealed,step id:" + step.getStepId());
		}
		
		// A non-null beforeCancelSend result aborts the call and is returned unchanged.
		Object obj = invokeEvent("beforeCancelSend");
		if (obj!= null){
			return obj;
		}
		boolean b = service.cancelSend(step.getStepId(), scriptContext);
		step = service.getStep(step.getStepId());
		if(b){
			Object r=invokeEvent("cancelSend");
			// On success the cancelSend event's result is returned, or true when that event
			// returns null; a refused cancel returns false and fires no event.
			return  r==null? true:r;
		}

		return false;

	}

	public boolean isFirstStep() {
		return getStep().isFirstStep();
	}

	public boolean isSaved() {
		return saved;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public boolean isEditable() {
		if(editable == null) {
			// States in which the current holder can still work on the step count as editable.
			int state = step.getState();
			return (state == FlowStep.NODEAL || state == FlowStep.BACKNODEAL
					|| state == FlowStep.COPYNODEAL || state == FlowStep.DRAFT
					|| state == FlowStep.NODEAL_REPLYED || state == FlowStep.PASSACCEPTED);			
		}else {
			return editable;
		}
		
	}

	public List<Action> getExecutableActions(Filter<Action> actionFilter) throws WorkFlowException {
		
		// No node means no configured actions, though the "#" branch below may still add its
		// default action.
		List<Action> actions = node == null ? new ArrayList<>() : FlowUtils
				.getExecutableActions(service.getFlow(), node, scriptContext, isEditable(), actionFilter);
		
		// 实例状态为1时，移除停止动作
		if(getInstance().getState() != null && getInstance().getState() == 1) {
			Iterator<Action> iterator = actions.iterator();
			while(iterator.hasNext()) {
				Action action = iterator.next();
				if (action instanceof DefaultAction) {
					String actionId = action.getActionId();
					if ("stop".equals(actionId)) {
						iterator.remove();
						break;
					}
				} 
			}
		}
		
		// Steps on a "#" node get a default action at the front when the node lacks one and the
		// filter accepts it: copyReply for an editable COPYNODEAL step, passEnd for PASSACCEPTED.
		if(step.getNodeId().startsWith("#") ) {
			if(step.getState() == FlowStep.COPYNODEAL ) {
				try {
					if( isEditable() && ! CollectionUtils.any(actions, action -> "copyReply".equals(action.getActionId())) &&
							(actionFilter == null || actionFilter.accept(DefaultAction.COPYREPLYACTION))) {
						actions.add(0, DefaultAction.COPYREPLYACTION);
					}
				}catch(WorkFlowException | RuntimeException ex) {
					throw ex;
				}
				catch(Exception ex) {
					throw new WorkFlowException(ex);
				}
			}else if(step.getState() == FlowStep.PASSACCEPTED || step.getState() == FlowStep.PASSREPLYED ) {
				try {
					if( step.getState() == FlowStep.PASSACCEPTED && ! CollectionUtils.any(actions, action -> "passEnd".equals(action.getActionId())) &&
							(actionFilter == null || actionFilter.accept(DefaultAction.PASSENDACTION))) {
						actions.add(0, DefaultAction.PASSENDACTION);
					}
				}catch(WorkFlowException | RuntimeException ex) {
					throw ex;
				}
				catch(Exception ex) {
					throw new WorkFlowException(ex);
				}
			}else {
				if(actions == null) {
					actions = new ArrayList<Action>();
				}
			}
		}else {
			// Records whether the node itself defines cancelSend, so the default one is not added
			// twice below.
			boolean cancelable = false;
			Iterator<Action> iterator = actions.iterator();
			while(iterator.hasNext()) {
				Action action = iterator.next();
				if (action instanceof DefaultAction) {
					String actionId = action.getActionId();
					if ("cancelSend".equals(actionId)) {
						cancelable = true;
						// cancelSend stays only for a DEALED or DEALED_REPLYED step that the
						// service allows to be cancelled.
						if(step.getState() != FlowStep.DEALED &&
								step.getState() != FlowStep.DEALED_REPLYED ||
								(! isCancelSendable()) ) {
							iterator.remove();
						}
					}else if("back".equals(actionId)) {
						// back is removed on the first step, when editing is explicitly off, or
						// when the step is not editable, unless it is a lone NOACCEPT step,
						// matching the rule in back().
						if(isFirstStep() || (editable != null && ! editable) || ((! isEditable()) && (step.getState() != FlowStep.NOACCEPT || getGroupSize() > 1))) {
							iterator.remove();
						}
					}else if("forceAccept".equals(actionId)) {
						// forceAccept stays only for a NOACCEPT step that a normal accept cannot
						// take, one waiting for a group, and only when editing is not explicitly
						// off.
						if( (editable != null && ! editable) || isEditable() || step.getState() != FlowStep.NOACCEPT || isAcceptable()) {
							iterator.remove();
						}
					}
					
				} 
			}
			// A DEALED_REPLYED step gets the default end action appended, which end() accepts
			// without the editable check.
			if(step.getState() == FlowStep.DEALED_REPLYED) {
				try {
					if(actionFilter == null || actionFilter.accept(DefaultAction.ENDACTION))
						actions.add(DefaultAction.ENDACTION);
				}catch(Exception ex) {
					throw new WorkFlowException(ex);
				}
			}
			
			// When the node defines no cancelSend but the service allows cancelling without
			// acceptance, the default cancelSend action is appended.
			if(! cancelable && (step.getState() == FlowStep.DEALED || step.getState() == FlowStep.DEALED_REPLYED) && (isCancelSendableWithoutAccept())) {
				try {
					if(actionFilter == null || actionFilter.accept(DefaultAction.CANCELSENDACTION))
						actions.add(DefaultAction.CANCELSENDACTION);
				}catch(Exception ex) {
					throw new WorkFlowException(ex);
				}
			}
		}
		
		return actions;
	}

	public Object executeAction(String actionId, SelectType selectType) throws WorkFlowException {
		Action action = node.getAction(actionId);
		if (action == null) {
			throw new WorkFlowException("action " + actionId + " does not exists");
		}
		
		// Read-only-executable actions run without the saved and editable checks.
		if (!action.isReadOnlyExecutable()) {
			editableCheck();
		}
		
		return FlowUtils.executeAction(action, flow, scriptContext, selectType);
	}
	public Object executeAction(String actionId)throws WorkFlowException {
		return executeAction(actionId, null);
	}

	public Map<String, List<List<NodeReceiver>>> getReceiverMap(List<NodeReceiverSelect> receivers, NodeReceiverGroup group)
			throws WorkFlowException {
		return FlowUtils.getReceiverMap(receivers, flow, scriptContext, group);
	}
	
	public Map<String, List<List<NodeReceiver>>> getReceiverMap(List<NodeReceiverSelect> receivers)
			throws WorkFlowException {
		return FlowUtils.getReceiverMap(receivers, flow, scriptContext, DefaultNodeReceiverGroup.INSTANCE);
	}

	public int getGroupSize() throws WorkFlowException{
		// The service counts the steps in this step's group; back() and the back action rule use a
		// count above 1.
		return service.getGroupSize(step.getStepId());
	}
	
	public Object invokeEvent(String eventName) throws WorkFlowException{
		// Events run against the current node field, so in a new context, before getNode runs,
		// they receive a null node.
		return FlowUtils.invokeEvent(flow, node, eventName, scriptContext);
	}
	
	public Object send(String actionId, NodeReceiverGroup group) throws WorkFlowException {
		Object result = executeAction(actionId);
		// An action that yields a receiver selection list is turned into a receiver map with the
		// given grouping and sent; any other result, such as a value from a script, is returned as
		// it is.
		if(result instanceof NodeReceiverSelectList) {
			return sendTo(getReceiverMap(((NodeReceiverSelectList)result).getList(), group), actionId);
		}else {
			return result;
		}
	}
	
	public Object send(String actionId) throws WorkFlowException {
		return send(actionId, DefaultNodeReceiverGroup.INSTANCE);
	}
}
