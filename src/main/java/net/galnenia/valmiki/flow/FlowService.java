/*
 * Drives one workflow instance: a FlowService ties a DAO, a Flow definition taken from a shared
 * container, one FlowInstance and an optional FlowEnhancer together, and is built by one of three
 * static factories. Steps read through the DAO are cached in the steps map by step id, and the
 * step whose preStepId is "0" is also held as firstStep. The pending-step list is cached
 * separately in noDealSteps and is rebuilt by getAllSteps and loadNoDealSteps. Operations such as
 * sendTo, turn, copy, pass, back, accept and cancelSend write through the DAO, mirror the change
 * on cached steps, then call refreshSteps or refreshLasts to recompute waiting states and "last"
 * flags. When a ScriptContext is given, script events run around each operation, and a non-null
 * result from a "before" event stops the operation and is returned.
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

import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.DateUtils;
import net.galnenia.commons.util.StringUtils;

/**
 * <P>流程管理业务类，FlowInstance对象相关的业务逻辑会通过本类实现</P>
 * 
 * @see net.galnenia.valmiki.flow.FlowInstance
 */
public class FlowService {
	/**
	 * 访问流程数据的DAO
	 */
	private FlowDao dao;
	/**
	 * 流程扩展实现类，用于给FlowInstance和FlowStep在持久化时添加扩展字段
	 */
	private FlowEnhancer enhancer;
	/**
	 * 流程实例对象，每个FlowSerivce对象只管理一个流程实例
	 */
	private FlowInstance instance;
	/**
	 * 流程定义对象
	 */
	private Flow flow;
	/**
	 * 流程步骤对象集合，FlowService通常管理多个FlowStep实例，所以使用Map实现，以步骤id为键
	 */
	private final Map<String, FlowStep> steps = new HashMap<String, FlowStep>();
	/**
	 * 流程的第一个步骤对象，用一个单独的属性表示
	 */
	private FlowStep firstStep;
	/**
	 * 流程的待办步骤列表，缓存在内存中
	 */
	private List<FlowStep> noDealSteps;
	
	/**
	 * Registers this service on the instance, so the instance can reach it; each factory goes
	 * through here, so every created service is bound to its instance this way.
	 */
	private FlowService(FlowDao dao,Flow flow,FlowInstance instance,FlowEnhancer enhancer){
		this.dao = dao;
		this.flow = flow;
		this.instance = instance;
		this.enhancer = enhancer;
		instance.setService(this);
	}
	/**
	 * 以新建的流程实例对象创建FlowSerivce对象
	 * @param dao 数据库访问接口实现
	 * @param flow 流程定义数据对象
	 * @param instance 流程实例对象
	 * @param enhancer 流程扩展业务处理类，对于存在扩展字段的数据可以通过相应实现很方便的支持，如流程权限、流程机构id等
	 * @return 流程引擎服务对象
	 */
	public static FlowService createByNewInstance(FlowDao dao,Flow flow,FlowInstance instance,FlowEnhancer enhancer){
		// The instance must be bound before its context variables are set up. It has no instance
		// id yet; saveInstance(true) assigns one.
		FlowService service = new FlowService(dao, flow, instance, enhancer);
		// The flow id is copied from the definition so the stored instance can later be matched to
		// its Flow again through the container.
		instance.initContextVariables();		
		instance.setFlowId(flow.getFlowId());
		return service;
	}
	/**
	 * 根据流程实例id创建流程引擎服务对象
	 * @param dao 数据库访问接口实现
	 * @param container 流程定义容器，该容器中的流程定义数据在流程发布后会被多个流程引擎共享
	 * @param instanceId 流程实例id
	 * @param enhancer 流程扩展业务实现类
	 * @return 流程服务对象，流程实例不存在时返回null
	 * @throws WorkFlowException 流程引擎异常
	 */
	public static FlowService createByInstanceId(FlowDao dao,FlowContainer container,String instanceId,FlowEnhancer enhancer) throws WorkFlowException{
		try {
			// A missing instance returns null rather than throwing, while any DAO or container
			// failure is wrapped in WorkFlowException.
			FlowInstance instance = dao.loadInstance(instanceId);
			if(instance == null)
				return null;
			Flow flow = container.get(instance.getFlowId());
			return new FlowService(dao,flow,instance,enhancer);
		} catch (Exception ex) {
			throw new WorkFlowException("load flow instance failed,instance id:"+instanceId,ex);
		}
	}
	/**
	 * 根据流程步骤id创建流程引擎服务对象，
	 * @param dao 数据库访问接口实现
	 * @param container 流程定义容器，该容器中的流程定义数据在流程发布后会被多个流程引擎共享
	 * @param stepId 流程步骤id
	 * @param enhancer 流程扩展业务实现类
	 * @return 流程服务对象，流程步骤不存在时返回null
	 * @throws WorkFlowException 流程引擎异常
	 */
	public static FlowService createByStepId(FlowDao dao,FlowContainer container,String stepId,FlowEnhancer enhancer) throws WorkFlowException{
		try {
			// Only the requested step is cached. If the step exists but its instance does not, the
			// null dereference two lines down is caught and rethrown as WorkFlowException instead
			// of returning null.
			FlowStep step = dao.loadStep(stepId);
			if(step == null)
				return null;
			FlowInstance instance = dao.loadInstance(step.getInstanceId());
			Flow flow = container.get(instance.getFlowId());
			FlowService service = new FlowService(dao,flow,instance,enhancer); 
			// Caches the loaded step, so a later getStep(stepId) or a sendTo on it needs no second
			// DAO read.
			service.putStep(step);
			return service;
		} catch (Exception ex) {
			throw new WorkFlowException("load flow step or instance failed,step id:"+stepId,ex);
		}
	}
	/**
	 * 获取FlowDao，FlowDao是访问流程数据对外的接口
	 * @return 访问流程数据的接口类
	 */
	public FlowDao getDao() {
		return dao;
	}
	/**
	 * 获取FlowEnhancer，FlowEnhancer是处理流程数据扩展的接口
	 * @return 流程扩展实现类
	 */
	public FlowEnhancer getEnhancer() {
		return enhancer;
	}
	/**
	 * 获取流程定义
	 * @return 流程定义对象
	 */
	public Flow getFlow(){
		return flow;
	}
	/**
	 * 获取FlowInstance对象
	 * @return 流程实例数据对象
	 */
	public FlowInstance getInstance(){
		return instance;
	}
	/**
	 * Replaces any cached object with the same id. A step whose preStepId is "0" marks the start
	 * of the chain, and a later one with "0" replaces the earlier firstStep.
	 */
	void putStep(FlowStep step){
		steps.put(step.getStepId(), step);
		if("0".equals(step.getPreStepId()))
			firstStep = step;
	}
	/**
	 * 获取流程第一个步骤
	 * <P>FlowService在被创建的时候默认是没有流程步骤数据的，</P>
	 * <P>在使用流程步骤时，FlowService通过FlowDao查询流程步骤数据对象，然后再将其保存在内存中</P>
	 * @return 流程第一个步骤
	 * @throws WorkFlowException 流程引擎异常
	 */
	public FlowStep getFirstStep() throws WorkFlowException{
		// Loads lazily and only once. If firstStep was already set by putStep, for example by
		// saveStep on a root step, the DAO is not queried.
		if(firstStep == null){
			FlowStep step;
			try {
				step = dao.getFirstStep(instance.getInstanceId());
			} catch (Exception ex) {
				throw new WorkFlowException("load fist step failed,instance id:"+instance.getInstanceId(),ex);
			}
			putStep(step);
		}
		return firstStep;
	}
	/**
	 * <p>根据流程数据的id获取流程步骤数据，
	 * <P>FlowService在被创建的时候默认是没有流程步骤数据的，</P>
	 * <P>在使用流程步骤时，FlowService根据流程步骤的id通过FlowDao查询流程步骤数据对象，然后再将其保存在内存中</P>
	 * @param stepId 流程步骤id
	 * @return 流程步骤数据
	 * @throws WorkFlowException	流程引擎异常，步骤不存在时也会抛出
	 */
	public FlowStep getStep(String stepId) throws WorkFlowException{
		// Checks the cache first. A DAO failure and a missing step both end as WorkFlowException,
		// told apart only by the message.
		FlowStep step = steps.get(stepId);
		if(step == null){
			try {
				step = dao.loadStep(stepId);
			} catch (Exception ex) {
				throw new WorkFlowException("load flow step failed,step id:"+stepId,ex);
			} 
			if(step == null)
				throw new WorkFlowException("flow step "+stepId+" is not exists");
			putStep(step);
		}
		return step;
	}	
	/**
	 * 保存流程实例
	 * @param isNew 是否新建，如果为true,则执行数据库插入操作
	 * @throws WorkFlowException 流程引擎异常
	 */
	public void saveInstance(boolean isNew) throws WorkFlowException{
		// Insert path: an id the caller set in advance is kept, and only a null id is filled from
		// the DAO.
		if(isNew){
			try{
				if(instance.getInstanceId() == null){
					String instanceId = dao.createInstanceId();
					instance.setInstanceId(instanceId);
				}
				dao.saveInstance(instance);
			}catch(Exception ex){
				throw new WorkFlowException("create flow instance data failed,flow id:"+flow.getFlowId(),ex);
			} 
			
		}else{
			try {
				dao.updateInstance(instance);
			} catch (Exception ex) {
				throw new WorkFlowException("update flow instance data failed,instance id:"+instance.getInstanceId(),ex);
			} 
		}
	}
	/**
	 * 保存流程步骤
	 * @param step 流程步骤
	 * @param isNew 是否新建，如果为true,则执行数据库插入操作
	 * @throws WorkFlowException 流程引擎异常
	 */
	public void saveStep(FlowStep step,boolean isNew) throws WorkFlowException{
		// Insert path. A step with no id is treated as the root of the instance: it gets a fresh
		// id, preStepId "0" and a new group, so the putStep below also makes it firstStep.
		if(isNew){
			try{
				if(step.getStepId() == null){
					step.setStepId(dao.createStepId());
					step.setPreStepId("0");
					step.setGroupId(dao.createStepGroupId());
				}
				// The instance id is copied from this service's instance, so saveInstance(true)
				// should run first or the step is given a null instance id.
				step.setInstanceId(instance.getInstanceId());
				// The display time defaults to the receive time when the caller left it empty.
				if(step.getShowTime() == null)
					step.setShowTime(step.getReceiveTime());
				dao.saveStep(step);
				putStep(step);
			}catch(Exception ex){
				throw new WorkFlowException("create flow step data failed,instance id:"+instance.getInstanceId()+",flow id:"+flow.getFlowId(),ex);
			}
		}else{
			try{
				// The update path does not touch the cache, so a different cached object with the
				// same id keeps its old fields.
				dao.updateStep(step);
			}catch(Exception ex){
				throw new WorkFlowException("save flow step failed,step id:"+step.getStepId(),ex);
			}
		}
	}
	/**
	 * 更新流程步骤数据
	 * @param step 流程步骤对象
	 * @throws WorkFlowException 流程引擎异常
	 */
	public void updateStep(FlowStep step) throws WorkFlowException{
		// Writes straight through the DAO without caching. Callers in this class pass partly
		// filled FlowStep objects that carry just an id and the fields being changed.
		try{
			dao.updateStep(step);
		}catch(Exception ex){
			throw new WorkFlowException("update step failed,step id:"+step.getStepId(),ex);
		}
	}
	/**
	 * 通过流程步骤Id更新流程步骤数据，只有已缓存在内存中的步骤才会被更新
	 * @param stepId 流程步骤id
	 * @throws WorkFlowException 流程引擎异常
	 */
	public void updateStep(String stepId) throws WorkFlowException{
		// Only cached steps are written, so getStep here always hits the cache, and the cached
		// object's current fields are sent to the DAO.
		if(steps.containsKey(stepId))
			saveStep(getStep(stepId),false);		
	}
	/**
	 * 从给定的步骤出发，按照提交的下一步节点提交流程步骤，
	 * 该方法会根据下一步节点和接收人生成新的流程步骤，处理期间会调用流程定义的扩展事件。
	 * @param stepId 流程步骤Id
	 * @param nodeReceivers 下一步执行的信息，该参数说明了提交的下一步执行的节点和接收人，存在#pass、#copy和#end等标识
	 * @param actionId 流程动作id，可为空
	 * @param scriptContext 脚本实行上下文，在提交的过程中调用脚本实现流程的扩展，如果该参数为空，不调用脚本实现
	 * @return 如果提交执行中调用了流程事件，在流程事件返回的数据将会返回
	 * @throws WorkFlowException 流程引擎异常
	 */
	public Object sendTo(String stepId,Map<String,List<List<NodeReceiver>>> nodeReceivers,String actionId,ScriptContext scriptContext) throws WorkFlowException{
		// One timestamp is shared by every step created here and by the dispose and end times, so
		// they compare equal.
		Date now = new Date();
		// Called outside the try, so a missing step throws its own WorkFlowException without the
		// send-failure wrapper.
		FlowStep step = getStep(stepId);
		String instanceId = instance.getInstanceId();
		// Holds the key currently being processed, so the failure message names the target node
		// that failed.
		String nodeId = null;
		try {
			FlowNode node = flow.getNode(step.getNodeId());
			Action action = null;
			if(actionId != null && node != null)
				action = node.getAction(actionId);
			// The beforesend event sees the chosen next node ids and the action. A non-null result
			// returns before anything is written.
			if(scriptContext != null){
				scriptContext.setNextNodeIds(nodeReceivers == null ? null : nodeReceivers.keySet());
				scriptContext.setAction(action);
				Object obj = invokeEvent(step,"beforesend", scriptContext);
				if(obj != null)
					return obj;				
			}
			// Submit is three-state: null means undecided. The action's "submit" property decides
			// first; with no receivers at all it defaults to true.
			Boolean submit = null;
			if(action != null){
				Object submit1 = action.getProperty("submit",scriptContext);
				if(submit1 != null)
					submit = DataConvert.toBoolean(submit1);
			}			
			// Example: an action whose submit property is false, sending to a non-leaf node, still
			// creates the new steps, but the current step is not marked dealt.
			if(submit == null && (nodeReceivers == null || nodeReceivers.isEmpty())){				
				submit = true;
			}
			boolean end = false;
			if(nodeReceivers != null){
				for(Map.Entry<String, List<List<NodeReceiver>>> entry:nodeReceivers.entrySet()){
					nodeId = entry.getKey();
					// Each inner list under #pass or #copy becomes one separate pass or copy call
					// from this step.
					if("#pass".equals(nodeId)){
						List<List<NodeReceiver>> receiverListList = entry.getValue();
						if(receiverListList != null){
							for(List<NodeReceiver> receiverList:receiverListList){
								pass(stepId,receiverList,scriptContext);	
							}
						}
	
					}else if("#copy".equals(nodeId)){
						List<List<NodeReceiver>> receiverListList = entry.getValue();
						if(receiverListList != null){
							for(List<NodeReceiver> receiverList:receiverListList){
								copy(stepId,receiverList,scriptContext);	
							}	
						}
					}else if("#end".equals(nodeId)){
						// #end forces submission and marks the instance for ending. The final
						// state is chosen after refreshSteps, further down.
						submit = true;
						end = true;
					}else{					
						FlowNode flowNode = flow.getNode(nodeId);
						// A non-leaf target settles an undecided submit as true. Leaf targets
						// leave it undecided, so it ends as false unless another key decides it.
						if(submit == null && !FlowUtils.isLeafNode(flowNode))
							submit = true;
						List<List<NodeReceiver>> receiverListList = entry.getValue();
						if(receiverListList != null && !receiverListList.isEmpty()){
							String nodeName = flowNode.getNodeName(scriptContext);
								
							//该节点的待办步骤，用于判断相同接收人的步骤是否已存在
							List<FlowStep> steps = dao.getNoDealSteps(instance.getInstanceId(), nodeId);
							
							// Each inner receiver list is one dispatch group. groupId is reset per
							// list, and every new step in the list joins the first group id found
							// or created. The pending list above was read once, so steps created
							// in this loop are not seen by the reuse check.
							for(List<NodeReceiver> receiverList:receiverListList){
								String groupId = null;
								// newStep stays false for this group until a brand-new step is
								// created, so the enter event can tell reuse-only dispatches
								// apart.
								if(scriptContext != null){
									scriptContext.setNewStep(false);	
								}
								for(NodeReceiver receiver:receiverList){							
									boolean exists = false;
									for(FlowStep oldStep:steps){
										// Reuse rule: a pending step on the target node for the
										// same receiver, other than the step being submitted and
										// not in a back state, is taken over instead of creating a
										// duplicate.
										if(oldStep.getReceiver().equals(receiver.getReceiver()) && !oldStep.getStepId().equals(stepId) && oldStep.getState() != FlowStep.BACKNOACCEPT && oldStep.getState() != FlowStep.BACKNODEAL){
											// The reused record keeps the old step's id, top id
											// and group, but every other field is rewritten from
											// this send.
											FlowStep newStep = new FlowStep();
											newStep.setStepId(oldStep.getStepId());
											newStep.setTopStepId(oldStep.getStepId());
											newStep.setGroupId(oldStep.getGroupId());
											newStep.setInstanceId(instanceId);
											newStep.setNodeId(nodeId);
											newStep.setNodeName(nodeName);
											newStep.setPreStepId(stepId);
											newStep.setLast(true);
											newStep.setReceiveTime(now);
											newStep.setShowTime(now);
											newStep.setState(FlowStep.NOACCEPT);
											newStep.setReceiver(receiver.getReceiver());
											newStep.setReceiverName(receiver.getReceiverName());								
											newStep.setSourceName(step.getReceiverName());							
											if(enhancer != null)
												enhancer.initStep(newStep, receiver,this);
											dao.saveStep(newStep);
											
											// A second partial update sets the reused step's state
											// to NOACCEPT again.
											FlowStep tempStep =new FlowStep();
											tempStep.setStepId(newStep.getStepId());
											tempStep.setState(FlowStep.NOACCEPT);
											dao.updateStep(tempStep);
											
											// Each receiver is tagged with the step id and group
											// it ended in, so the caller and the enter event can
											// see where each receiver landed.
											receiver.setStepId(oldStep.getStepId());
											receiver.setGroupId(oldStep.getGroupId());
											putStep(newStep);
											// Example: with receivers A (reused, group g1) then B
											// (new), B joins g1. With B first, B creates g2, and A
											// still keeps its own g1 while groupId stays g2.
											if(groupId == null)
												groupId = newStep.getGroupId();
											exists = true;
											break;
										}
									}
									if(!exists){
										if(groupId == null)
											groupId = dao.createStepGroupId();
										// A new step starts its own chain, so its top step id
										// equals its own id, unlike copy and pass steps, which
										// inherit the source's top id.
										String newStepId = dao.createStepId();
										FlowStep newStep = new FlowStep();
										newStep.setStepId(newStepId);
										newStep.setTopStepId(newStepId);
										newStep.setGroupId(groupId);
										newStep.setInstanceId(instanceId);
										newStep.setNodeId(nodeId);
										newStep.setNodeName(nodeName);
										newStep.setPreStepId(stepId);
										newStep.setLast(true);
										newStep.setReceiveTime(now);
										newStep.setShowTime(now);
										newStep.setState(FlowStep.NOACCEPT);
										newStep.setReceiver(receiver.getReceiver());
										newStep.setReceiverName(receiver.getReceiverName());										
										newStep.setSourceName(step.getReceiverName());
										if(enhancer != null)
											enhancer.initStep(newStep, receiver,this);
										dao.saveStep(newStep);
										receiver.setStepId(newStepId);
										receiver.setGroupId(newStep.getGroupId());
										putStep(newStep);
										if(scriptContext != null){
											scriptContext.setNewStep(true);
										}
									}	
								}
								// The enter event of the target node runs once per receiver list
								// with that list's receivers and group. Its return value is
								// ignored.
								if(scriptContext != null){
									scriptContext.setNextNodeId(nodeId);
									scriptContext.setReceivers(receiverList);
									scriptContext.setNextGroupId(groupId);
									invokeEvent(flow.getNode(nodeId),"enter", scriptContext);
								}
								
							}
						}
					}			
				}
			}
			// Still undecided, for example when every target is a leaf node, means the current
			// step stays open.
			if(submit == null)
				submit = false;
			if(submit){			
				// The DAO records the submission, and the cached step is updated to match.
				dao.send(stepId);						
				step.setState(FlowStep.DEALED);
				step.setDisposeTime(now);	
				// Instance state: 1 when refreshSteps finds no pending step on a non-leaf node,
				// otherwise 2 if #end was sent, otherwise 0 and nothing is written. Example: #end
				// sent while another branch is still pending gives refreshSteps false, so the
				// state is 2.
				int instanceState = refreshSteps(scriptContext)?1:(end?2:0);
				if(instanceState != 0){
					// The in-memory end time is set for both states, but the persisted end time is
					// written only when #end was sent.
					instance.setState(instanceState);
					instance.setEndTime(now);
					FlowInstance tempInstance = new FlowInstance();
					tempInstance.setState(instanceState);
					if(end)
						tempInstance.setEndTime(now);
					tempInstance.setInstanceId(instance.getInstanceId());
					dao.updateInstance(tempInstance);
				}
				
			}else{
				// Without submission, a draft step still becomes NODEAL, so it leaves the draft
				// state once anything has been dispatched from it. Other states are left alone.
				if(step.getState() == FlowStep.DRAFT){
					FlowStep tempStep = new FlowStep();
					tempStep.setStepId(step.getStepId());
					tempStep.setState(FlowStep.NODEAL);
					updateStep(tempStep);
					step.setState(FlowStep.NODEAL);	
					
				}
			}
			// Per-node data is cleared before the send event so it does not see the last target's
			// receivers. The event's result becomes the method's result.
			if(scriptContext != null){
				scriptContext.setNewStep(true);
				scriptContext.setNextNodeId(null);
				scriptContext.setReceivers(null);
				scriptContext.setNextGroupId(null);
				return invokeEvent(step,"send", scriptContext);
			}
			return null;
		} catch (Exception ex) {
			throw new WorkFlowException("send to new node failed,instance id:"+instance.getInstanceId()+",step id:"+stepId+",next node id:"+nodeId,ex);
		}finally{
			// Resets the shared context on every exit, so a reused ScriptContext carries no target
			// data into the next call. newStep returns to its default of true.
			if(scriptContext != null){
				scriptContext.setNextNodeIds(null);
				scriptContext.setNextNodeId(null);
				scriptContext.setReceivers(null);
				scriptContext.setNextGroupId(null);
				scriptContext.setNewStep(true);
			}
		}
	}
	/**
	 * 流程转办处理，转办是指将流程步骤的工作转交给新的接收人，新步骤仍在同一个节点上，
	 * 一条流程步骤可以被转办给不同的接收人
	 * @param stepId 流程步骤id
	 * @param receiverList 流程执行接收人
	 * @param scriptContext 脚本实现上下文，在转办过程调用脚本实现流程的扩展，如果该参数为空，不调用脚本实现
	 * @return 如果转办过程中调用了流程事件，在流程事件返回的数据将会返回
	 * @throws WorkFlowException 流程引擎异常
	 */
	public Object turn(String stepId,List<NodeReceiver> receiverList,ScriptContext scriptContext) throws WorkFlowException{
		FlowStep step = getStep(stepId);
		try{
			if(scriptContext != null){
				scriptContext.setReceivers(receiverList);
				// beforeturn sees the new receivers, and a non-null result returns before anything
				// changes. The finally block still clears the receivers.
				Object obj = invokeEvent(step,"beforeturn", scriptContext);
				if(obj != null)
					return obj;
				scriptContext.setReceivers(null);
			}
			// A turn is a sendTo back to the step's own node with one receiver list and no action.
			// It therefore follows the same reuse and group rules, and the current step is
			// submitted only when that node is not a leaf.
			Object result = sendTo(stepId,Collections.singletonMap(step.getNodeId(),Collections.singletonList(receiverList)),null,scriptContext);	
			if(scriptContext != null){
				scriptContext.setReceivers(receiverList);
				// A non-null result from the turn event replaces the result returned by sendTo.
				Object obj = invokeEvent(step,"turn", scriptContext);
				if(obj != null)
					result = obj;
			}
			return result;
		}finally{
			if(scriptContext != null){
				scriptContext.setReceivers(null);
			}
		}
	}
	/**
	 * 复制或传阅功能实现，为每个接收人新建#copy或#pass节点上的流程步骤，
	 * 5分钟内已存在的同一接收人的未处理复制或传阅步骤会被重用。
	 * @param stepId 流程步骤id
	 * @param receiverList 接收人集合
	 * @param scriptContext 脚本实现上下文，在复制或传阅过程调用脚本实现流程的扩展，如果该参数为空，不调用脚本实现
	 * @param pass true为传阅，false为复制
	 * @return 如果复制或传阅过程中调用了流程事件，在流程事件返回的数据将会返回
	 * @throws WorkFlowException 流程引擎异常
	 */
	private Object copyOrPass(String stepId,List<NodeReceiver> receiverList,ScriptContext scriptContext,boolean pass) throws WorkFlowException{
		FlowStep step = getStep(stepId);
		Date now = new Date();
		String instanceId = instance.getInstanceId();		
		try {
			if(scriptContext != null){
				scriptContext.setReceivers(receiverList);
				Object obj = invokeEvent(step,pass?"beforepass":"beforecopy", scriptContext);
				if(obj != null)
					return obj;
			}			
			String nodeName = null;
			// The display name comes from a #pass or #copy node in the definition when one exists,
			// otherwise it stays null.
			FlowNode node = flow.getNode(pass?"#pass":"#copy");
			if(node != null)
				nodeName = node.getNodeName(scriptContext);			
			// The DAO receives a cutoff five minutes back. A pending copy or pass from this step
			// to the same receiver found since then is reused instead of creating another.
			Date time = DateUtils.addMinute(new Date(),-5);			
			for(NodeReceiver receiver : receiverList){
				FlowStep newStep;
				if(pass)
					newStep = dao.getNoDealPassStep(stepId, receiver.getReceiver(),time);
				else
					newStep = dao.getNoDealCopyStep(stepId, receiver.getReceiver(),time);
				if(newStep == null){
					String newStepId = dao.createStepId();
					newStep = new FlowStep();
					newStep.setStepId(newStepId);
					newStep.setInstanceId(instanceId);
					// Unlike sendTo steps, copy and pass steps inherit the source's top step id,
					// and each receiver gets its own new group.
					newStep.setTopStepId(step.getTopStepId());
					newStep.setPreStepId(stepId);
					newStep.setGroupId(dao.createStepGroupId());
					newStep.setNodeId(pass?"#pass":"#copy");
					newStep.setNodeName(nodeName);
					newStep.setLast(true);
					newStep.setReceiveTime(now);
					newStep.setShowTime(now);
					newStep.setState(pass?FlowStep.PASSNOACCEPT:FlowStep.COPYNOACCEPT);
					newStep.setReceiver(receiver.getReceiver());
					newStep.setReceiverName(receiver.getReceiverName());
					newStep.setSourceName(step.getReceiverName());
					if(enhancer != null)
						enhancer.initStep(newStep, receiver,this);
					dao.saveStep(newStep);
					putStep(newStep);	
				}
				// Receivers are tagged with their step and group whether the step was reused or
				// newly created.
				receiver.setStepId(newStep.getStepId());
				receiver.setGroupId(newStep.getGroupId());
			}
			// A draft source step becomes NODEAL, and the whole cached step is written back.
			if(step.getState() == FlowStep.DRAFT){
				step.setState(FlowStep.NODEAL);
				updateStep(step);
			}
			// Recomputes "last" flags across all steps. This also reloads every step and rebuilds
			// the pending cache.
			refreshLasts();
			if(scriptContext != null){
				scriptContext.setReceivers(receiverList);
				return invokeEvent(step,pass?"pass":"copy", scriptContext);
			}			
			return null;
		} catch (Exception ex) {
			throw new WorkFlowException((pass?"pass":"copy")+" failed,instance id:"+instance.getInstanceId()+",step id:"+stepId,ex);
		}finally{
			if(scriptContext != null){
				scriptContext.setReceivers(null);
			}
		}
	}
	/**
	 * 复制流程步骤，为每个接收人生成复制步骤
	 * @param stepId 流程步骤id
	 * @param receiveList 接收人集合
	 * @param scriptContext 脚本实现上下文，在复制过程调用脚本实现流程的扩展，如果该参数为空，不调用脚本实现
	 * @return 如果复制过程中调用了流程事件，在流程事件返回的数据将会返回
	 * @throws WorkFlowException 流程引擎异常
	 */
	public Object copy(String stepId,List<NodeReceiver> receiveList,ScriptContext scriptContext) throws WorkFlowException{
		return copyOrPass(stepId,receiveList,scriptContext,false);
	}
	/**
	 * 传阅流程步骤，为每个接收人生成传阅步骤
	 * @param stepId 流程步骤id
	 * @param receiveList 接收人集合
	 * @param scriptContext 脚本实现上下文，在传阅过程调用脚本实现流程的扩展，如果该参数为空，不调用脚本实现
	 * @return 如果传阅过程中调用了流程事件，在流程事件返回的数据将会返回
	 * @throws WorkFlowException 流程引擎异常
	 */
	public Object pass(String stepId,List<NodeReceiver> receiveList,ScriptContext scriptContext) throws WorkFlowException{
		return copyOrPass(stepId,receiveList,scriptContext,true);
	}
	/**
	 * 流程步骤是否可以撤回
	 * @param stepId 流程步骤id
	 * @return 流程步骤是否可以撤回,true/false
	 * @throws WorkFlowException	流程引擎异常
	 */
	public boolean isCancelSendable(String stepId) throws WorkFlowException{
		try {
			// Plain delegation: the DAO decides whether the step can be withdrawn, and failures
			// are wrapped.
			return dao.isCancelSendable(stepId);
		} catch (Exception ex) {
			throw new WorkFlowException("get cancelSendable failed,instance id:"+instance.getInstanceId()+",step id:"+stepId,ex);
		}
	}
	/**
	 * 流程步骤是否可以撤回
	 * @param stepId 流程步骤id
	 * @return 流程步骤是否可以撤回,true/false
	 * @throws WorkFlowException	流程引擎异常
	 */
	public boolean isCancelSendableWithoutAccept(String stepId) throws WorkFlowException{
		try {
			// Same as isCancelSendable but asks the DAO's variant that takes acceptance into
			// account.
			return dao.isCancelSendableWithoutAccept(stepId);
		} catch (Exception ex) {
			throw new WorkFlowException("get cancelSendable failed,instance id:"+instance.getInstanceId()+",step id:"+stepId,ex);
		}
	}
	/**
	 * 流程步骤被撤回
	 * @param stepId 流程步骤id
	 * @param scriptContext 脚本上下文
	 * @return 是否撤回成功，true/false，不可撤回时返回false
	 * @throws WorkFlowException 流程引擎异常
	 */
	public boolean cancelSend(String stepId,ScriptContext scriptContext) throws WorkFlowException{
		try {
			// The check runs first, so a refused withdrawal returns false with no change.
			if(!dao.isCancelSendable(stepId))
				return false;
			dao.cancelSend(stepId);
			FlowStep step = steps.get(stepId);
			if(step != null){
				step.setState(FlowStep.NODEAL);
			}
			// Withdrawing reopens the instance: state 0 is set in memory and stored, even if the
			// send had ended it.
			instance.setState(0);
			FlowInstance tempInstance = new FlowInstance();
			tempInstance.setInstanceId(instance.getInstanceId());
			tempInstance.setState(0);
			dao.updateInstance(tempInstance);
			// Waiting states and last flags are recomputed. The end flag it returns is ignored
			// here.
			refreshSteps(scriptContext);
			return true;
		} catch (Exception ex) {
			throw new WorkFlowException("cancel failed,instance id:"+instance.getInstanceId()+",step id:"+stepId,ex);
		}
	}
	/**
	 * 流程步骤被回退处理
	 * @param stepId 流程步骤id
	 * @param preStepIds 前一步流程步骤id列表
	 * @param scriptContext 脚本上下文
	 * @return 如果回退过程中调用了流程事件，在流程事件返回的数据将会返回
	 * @throws WorkFlowException 流程引擎异常
	 */
	public Object back(String stepId,String[] preStepIds,ScriptContext scriptContext) throws WorkFlowException{
		try {
			if(scriptContext != null){
				scriptContext.setPreStepIds(preStepIds);
				// beforeback goes through getStep, so whenever a context is given the step gets
				// cached, and the back event below receives a non-null step.
				Object obj = invokeEvent(stepId,"beforeback", scriptContext);
				if(obj != null)
					return obj;
			}			
			FlowStep step = steps.get(stepId);
			// The DAO's answer decides the cached state: BACKED when the back went through,
			// NOACCEPT otherwise. An uncached step is left alone.
			if(dao.back(stepId,preStepIds)){
				if(step != null){
					step.setState(FlowStep.BACKED);
				}
			}else if(step != null){
				step.setState(FlowStep.NOACCEPT);
			}		
			refreshSteps(scriptContext);
			if(scriptContext != null)
				return invokeEvent(step,"back", scriptContext);
			return null;
		} catch (Exception ex) {
			throw new WorkFlowException("back failed,instance id:"+instance.getInstanceId()+",step id:"+stepId,ex);
		}finally{
			if(scriptContext != null){
				scriptContext.setPreStepIds(null);
			}
		}
		
		
	}
	/**
	 * 流程步骤执行前由流程接收人签收
	 * @param stepId 流程步骤id
	 * @throws WorkFlowException 流程引擎异常
	 */
	public void accept(String stepId) throws WorkFlowException{
		try {
			// The cached accept time is taken from the local clock after the DAO call, so it can
			// differ slightly from any time stored by the DAO.
			dao.accept(stepId);
			FlowStep step = steps.get(stepId);
			if(step != null){
				step.setState(FlowStep.NODEAL);
				step.setAcceptTime(new Date());
			}	
			// Accepting changes the state sets used by refreshLasts, so last flags are recomputed.
			refreshLasts();
		} catch (Exception ex) {
			throw new WorkFlowException("receive failed,instance id:"+instance.getInstanceId()+",step id:"+stepId,ex);
		}
	}
	/**
	 * 取消签收流程步骤，步骤状态恢复为未签收
	 * @param stepId 流程步骤id
	 * @throws WorkFlowException 流程引擎异常
	 */
	public void cancelAccept(String stepId) throws WorkFlowException{
		try {
			// Only the cached state is changed back. Unlike accept, last flags are not recomputed.
			dao.cancelAccept(stepId);
			FlowStep step = steps.get(stepId);
			if(step != null){
				step.setState(FlowStep.NOACCEPT);
			}
		} catch (Exception ex) {
			throw new WorkFlowException("cancel receive failed,instance id:"+instance.getInstanceId()+",step id:"+stepId,ex);
		}
	}
	/**
	 * 获取流程接收人信息列表
	 * @param nodeId 流程节点id
	 * @return 节点操作人列表，List中不会包括重复的接收人
	 * @throws WorkFlowException 流程引擎异常
	 */
	public List<NodeReceiver> getNodeOperator(String nodeId) throws WorkFlowException{
		try {
			// Covers dealt and pending steps of the node. Receivers are de-duplicated, and the
			// first step per receiver in DAO order wins.
			return getReceiverList(getSteps(nodeId),null);
		}catch (Exception ex) {
			throw new WorkFlowException("get node operator failed,instance id:"+instance.getInstanceId()+",node id:"+nodeId,ex);
		}
	}
	/**
	 * 获取节点当前待办接收人信息列表
	 * @param nodeId 流程节点id
	 * @return 当前节点待办接收人信息列表，List中不会包括重复的接收人
	 * @throws WorkFlowException 流程引擎异常
	 */
	public List<NodeReceiver> getNodeCurrentOperator(String nodeId) throws WorkFlowException{
		return getNodeCurrentOperator(nodeId,null);	
	}
	/**
	 * 获取节点当前待办接收人信息列表
	 * @param nodeId 流程节点id
	 * @param stepAfter 起始步骤，只返回在该步骤之后接收的待办信息，可为空
	 * @return 当前节点待办接收人信息列表，List中不会包括重复的接收人，如果stepAfter和nodeId是同一个节点，直接返回空列表
	 * @throws WorkFlowException 流程引擎异常
	 */
	public List<NodeReceiver> getNodeCurrentOperator(String nodeId,FlowStep stepAfter) throws WorkFlowException{
		// A step on the same node makes the result an empty immutable list.
		if(stepAfter != null && stepAfter.getNodeId().equals(nodeId))
			return Collections.emptyList();
		// Uses the in-memory pending cache when it is loaded, otherwise queries the DAO for this
		// node.
		return getReceiverList(getNoDealSteps(nodeId),stepAfter);
	}	
	/**
	 * 获取节点最后接收人信息
	 * @param nodeId 流程节点id
	 * @return 节点最后接收人信息，不存在时返回null
	 * @throws WorkFlowException 流程引擎异常
	 */
	public NodeReceiver getNodeLastOperator(String nodeId) throws WorkFlowException{
		try {
			// The returned step is not put into the step cache.
			FlowStep step = getLastStep(nodeId);
			return step == null?null:new NodeReceiver(step,this);
		} catch (Exception ex) {
			throw new WorkFlowException("get node operator failed,instance id:"+instance.getInstanceId()+",node id:"+nodeId,ex);
		}
	}
	/**
	 * 获取节点最后的步骤
	 * @param nodeId 流程节点id
	 * @return 流程步骤
	 * @throws WorkFlowException 流程引擎异常
	 * @see FlowDao#getLastStep(String,String)
	 */
	public FlowStep getLastStep(String nodeId) throws WorkFlowException{
		try {
			return dao.getLastStep(instance.getInstanceId(),nodeId);
		} catch (Exception ex) {
			throw new WorkFlowException("get last step failed,instance id:"+instance.getInstanceId()+",node id:"+nodeId,ex);
		}
	}
	/**
	 * 获取节点第一个接收人信息(对于存在回退情况的流程，同一个节点会被执行多次，该方法返回第一次执行的接收人信息)
	 * @param nodeId 流程节点id
	 * @return 节点第一个接收人信息，不存在时返回null
	 * @throws WorkFlowException 流程引擎异常
	 */
	public NodeReceiver getNodeFirstOperator(String nodeId) throws WorkFlowException{
		try {
			// Uses the node-level getFirstStep overload, which does not touch the firstStep field.
			FlowStep step = getFirstStep(nodeId);
			return step == null?null:new NodeReceiver(step,this);
		} catch (Exception ex) {
			throw new WorkFlowException("get node operator failed,instance id:"+instance.getInstanceId()+",node id:"+nodeId,ex);
		}
	}
	/**
	 * 获取流程节点的第一个流程步骤(对于存在回退情况的流程，同一个节点会被执行多次，该方法返回第一次执行的步骤)
	 * @param nodeId 流程节点id
	 * @return 流程步骤
	 * @throws WorkFlowException 流程引擎异常
	 * @see FlowDao#getFirstStep(String,String)
	 */
	public FlowStep getFirstStep(String nodeId) throws WorkFlowException{
		try {
			// Unlike getFirstStep(), this overload queries the DAO on every call and caches
			// nothing.
			return dao.getFirstStep(instance.getInstanceId(),nodeId);
		} catch (Exception ex) {
			throw new WorkFlowException("get first step failed,instance id:"+instance.getInstanceId()+",node id:"+nodeId,ex);
		}
	}
	/**
	 * Builds one NodeReceiver per distinct receiver, and the first matching step per receiver
	 * wins. Null or empty input gives an immutable empty list.
	 */
	private List<NodeReceiver> getReceiverList(List<FlowStep> steps,FlowStep stepAfter) throws WorkFlowException{
		if(steps != null && steps.size() > 0){
			String stepIdAfter = null;
			Date receiveTimeAfter = null;
			if(stepAfter != null){
				stepIdAfter = stepAfter.getStepId();
				receiveTimeAfter = stepAfter.getReceiveTime();
			}
			final List<NodeReceiver> result = new ArrayList<NodeReceiver>(steps.size());
			for(FlowStep step:steps){
				// Steps not yet cached are added, but an already cached object is kept rather than
				// replaced.
				if(!this.steps.containsKey(step.getStepId()))
					putStep(step);
				// Skips the anchor step itself and every step received at or before it. Example:
				// with the anchor received at 10:00:00, a step received at 10:00:00 is skipped and
				// one at 10:00:01 is kept.
				if(stepIdAfter != null)
					if(step.getStepId().equals(stepIdAfter) || !step.getReceiveTime().after(receiveTimeAfter))
						continue;
				boolean exists = false;
				final String receiver = step.getReceiver();
				
				// A linear search over the result keeps receivers unique.
				for(NodeReceiver nodeReceiver : result){
					if(nodeReceiver.getReceiver().equals(receiver)){
						exists = true;
						break;
					}
				}
				if(!exists)
					result.add(new NodeReceiver(step,this));
			}
			return result;
		}else
			return Collections.emptyList();		
	}
	/**
	 * 创建脚本实现上下文，脚本上下文是向脚本提供数据的载体，
	 * 脚本上下文会提供流程引擎、流程实例数据、流程步骤数据等，方便脚本处理时使用
	 * @param stepId 流程步骤id，如果不指定，将不提供流程步骤数据
	 * @param editable 是否可编辑
	 * @return 脚本上下文
	 * @throws WorkFlowException 流程引擎异常
	 */
	public ScriptContext createScriptContext(String stepId,boolean editable) throws WorkFlowException{
		// A null stepId gives a context without step data. A non-null id that does not exist
		// throws from getStep.
		FlowStep step = null;
		if(stepId != null)
			step = getStep(stepId);
		return new ScriptContext(instance,step,this,editable);
	}	
	/**
	 * 调用流程脚本事件
	 * @param step 流程步骤
	 * @param eventName 事件名
	 * @param scriptContext 脚本上下文
	 * @return 流程事件执行的返回值，如果为空表示正常执行，如果不为空，表示该方法的调用不被通过，执行结果相当于service的执行结果
	 * @throws WorkFlowException 流程引擎异常
	 */
	public Object invokeEvent(FlowStep step,String eventName,ScriptContext scriptContext) throws WorkFlowException{
		// The event is looked up on the definition node matching the step's node id.
		return FlowUtils.invokeEvent(flow,flow.getNode(step.getNodeId()),eventName, scriptContext);
	}
	/**
	 * 调用流程脚本事件
	 * @param stepId 流程步骤id
	 * @param eventName 事件名
	 * @param scriptContext 脚本上下文
	 * @return 流程事件执行的返回值，如果为空表示正常执行，如果不为空，表示该方法的调用不被通过，执行结果相当于service的执行结果
	 * @throws WorkFlowException 流程引擎异常
	 */
	public Object invokeEvent(String stepId,String eventName,ScriptContext scriptContext) throws WorkFlowException{
		// Loads the step through the cache or the DAO, so an unknown id throws before any event
		// runs.
		return invokeEvent(getStep(stepId),eventName,scriptContext);
	}	
	/**
	 * 调用流程脚本事件
	 * @param node 流程节点定义
	 * @param eventName 事件名
	 * @param scriptContext 脚本上下文
	 * @return 流程事件执行的返回值，如果为空表示正常执行，如果不为空，表示该方法的调用不被通过，执行结果相当于service的执行结果
	 * @throws WorkFlowException 流程引擎异常
	 */
	public Object invokeEvent(FlowNode node,String eventName,ScriptContext scriptContext) throws WorkFlowException{
		return FlowUtils.invokeEvent(flow,node,eventName, scriptContext);
	}
	/**
	 * 获取与某个流程步骤同一分发组的步骤数
	 * @param stepId 流程步骤id
	 * @return 流程步骤数
	 * @throws WorkFlowException 流程引擎异常
	 */
	public int getGroupSize(String stepId) throws WorkFlowException{
		try {
			// Counts the steps in the DAO's dispatch group of this step, with failures wrapped.
			return dao.getGroupSize(stepId);
		} catch (Exception ex) {
			throw new WorkFlowException("get group size failed, step id:"+stepId,ex);
		}
	}
	/**
	 * 获取某个流程步骤的前一步骤集合
	 * @param stepId 流程步骤id
	 * @return 流程步骤集合
	 * @throws WorkFlowException 流程引擎异常
	 */
	public List<FlowStep> getPreSteps(String stepId) throws WorkFlowException{
		try {
			// The steps are cached and de-duplicated in place before being returned.
			List<FlowStep> steps = dao.getPreSteps(stepId);
			putSteps(steps);
			return steps;
		} catch (Exception ex) {
			throw new WorkFlowException("get pres steps failed, step id:"+stepId,ex);
		}
	}
	/**
	 * Always queries the DAO and replaces the cached pending list, unlike the lazy
	 * getNoDealSteps().
	 */
	private void loadNoDealSteps() throws WorkFlowException{
		try{
			noDealSteps = dao.getNoDealSteps(instance.getInstanceId());
		}catch(Exception ex){
			throw new WorkFlowException("get step list failed ,instanceId:"+instance.getInstanceId(),ex);
		}
		// putSteps removes duplicate ids from the DAO's list in place, so that list has to support
		// removal when duplicates occur.
		putSteps(noDealSteps);
	}
	/**
	 * 获取流程某个节点的流程步骤信息，该方法会获取所有相关节点的流程步骤(包括已处理的步骤和待处理的步骤)
	 * @param nodeId 流程节点id
	 * @return 流程步骤集合
	 * @throws WorkFlowException 流程引擎异常
	 */
	public List<FlowStep> getSteps(String nodeId) throws WorkFlowException{
		try {
			List<FlowStep> steps = dao.getSteps(instance.getInstanceId(),nodeId);
			putSteps(steps);
			return steps;
		} catch (Exception ex) {
			throw new WorkFlowException("get steps failed,instance id:"+instance.getInstanceId()+",node id:"+nodeId,ex);
		}
	}
	/**
	 * 获取流程实例的所有步骤，同时刷新待办步骤缓存
	 * @return 流程步骤集合
	 * @throws WorkFlowException 流程引擎异常
	 */
	public List<FlowStep> getAllSteps() throws WorkFlowException{
		try {
			// Besides returning every step, this rebuilds the pending cache from the full list, so
			// later per-node pending lookups filter memory instead of calling the DAO.
			List<FlowStep> steps = dao.getSteps(instance.getInstanceId());
			putSteps(steps);
			noDealSteps = new ArrayList<FlowStep>();
			for(FlowStep step:steps){
				int state = step.getState();
				// These six states count as pending: NOACCEPT, DRAFT, NODEAL, BACKNOACCEPT,
				// BACKNODEAL and NODEAL_REPLYED.
				if(state == FlowStep.NOACCEPT || state == FlowStep.DRAFT || state == FlowStep.NODEAL || state == FlowStep.BACKNOACCEPT || state == FlowStep.BACKNODEAL || state == FlowStep.NODEAL_REPLYED)
					noDealSteps.add(step);
			}
			return steps;
		} catch (Exception ex) {
			throw new WorkFlowException("get steps failed,instance id:"+instance.getInstanceId(),ex);
		} 
	}
	/**
	 * 获取流程的待办步骤数据
	 * @return 流程步骤集合
	 * @throws WorkFlowException 流程引擎异常
	 */
	public List<FlowStep> getNoDealSteps() throws WorkFlowException{
		if(noDealSteps == null)
			loadNoDealSteps();
		return noDealSteps;
	}
	/**
	 * 获取流程某个节点的待办步骤数据
	 * @param nodeId 流程节点id
	 * @return 流程步骤集合
	 * @throws WorkFlowException 流程引擎异常
	 */
	public List<FlowStep> getNoDealSteps(String nodeId) throws WorkFlowException{
		// Without the cache, the DAO answers for this node only and noDealSteps stays unloaded.
		// With it, a new filtered list is returned, so callers can change it without touching the
		// cache.
		if(noDealSteps == null){
			try {
				List<FlowStep> steps = dao.getNoDealSteps(instance.getInstanceId(),nodeId);
				putSteps(steps);
				return steps;		
			} catch (Exception ex) {
				throw new WorkFlowException("get nodeal steps failed,instance id:"+instance.getInstanceId()+",node id:"+nodeId,ex);
			}
		}else{
			List<FlowStep> steps = new ArrayList<FlowStep>();
			for(FlowStep step:noDealSteps){
				if(step.getNodeId().equals(nodeId)){
					steps.add(step);
				}
			}
			return steps;
		}
	}
	/**
	 * refresh last flag of steps
	 * @throws WorkFlowException 流程引擎异常
	 */
	public void refreshLasts() throws WorkFlowException{
		// Recomputes each step's last flag from the full step list, writing only flags that
		// change. The DAO gets a partial step, and the cached step is updated to match.
		List<FlowStep> allSteps = getAllSteps();
		int n = allSteps.size();
		Collection<String> receivers = new ArrayList<String>(n);
		Map<String,FlowStep> lastBackedSteps = null;
		// Walks from the end of the list to the start. receivers collects receivers already given
		// a last step, so the first step met per receiver is last and every earlier one is not.
		for(int i=n-1;i>=0;i--){
			FlowStep step = allSteps.get(i);
			String receiver = step.getReceiver();
			// Steps without a receiver take no part.
			if(!StringUtils.isEmpty(receiver)){
				int state = step.getState();
				// Accepted, accepted-dealt, backed and waiting steps are kept out of the normal
				// calculation and never enter receivers.
				if(state == FlowStep.ACCEPTED || state == FlowStep.ACCEPTED_DEALED || state == FlowStep.BACKED || state == FlowStep.WAIT){
					if(state == FlowStep.BACKED){
						// The first backed step met for a receiver, before any normal step of that
						// receiver, becomes a candidate. Any other backed step has its last flag
						// cleared.
						if(!receivers.contains(receiver) && (lastBackedSteps == null || !lastBackedSteps.containsKey(receiver))){
							if(lastBackedSteps == null)
								lastBackedSteps = new HashMap<String,FlowStep>();
							lastBackedSteps.put(receiver, step);
						}else if(step.isLast() != null && step.isLast()){
							FlowStep tempStep = new FlowStep();
							tempStep.setStepId(step.getStepId());
							tempStep.setLast(false);
							try {
								dao.updateStep(tempStep);
							} catch (Exception ex) {
								throw new WorkFlowException("update step failed,step id:"+step.getStepId(),ex);
							} 
							step.setLast(false);
						}
					}
					continue;
				}
				// Pass steps are tracked under a wrapped key, so a receiver's pass steps and
				// normal steps each get their own last step.
				if(state == FlowStep.PASSACCEPTED || state == FlowStep.PASSNOACCEPT || state == FlowStep.PASSREPLYED)
					receiver = "$$$$$"+receiver+"$$$$$";
				boolean last = !receivers.contains(receiver);
				// A normal step of the same receiver cancels the backed candidate and clears its
				// flag. A backed step therefore stays last only when its receiver has no normal
				// step at all.
				if(lastBackedSteps != null){
					FlowStep backStep = lastBackedSteps.remove(receiver);
					if(backStep != null && backStep.isLast() != null && backStep.isLast()){
						FlowStep tempStep = new FlowStep();
						tempStep.setStepId(backStep.getStepId());
						tempStep.setLast(false);
						try {
							dao.updateStep(tempStep);
						} catch (Exception ex) {
							throw new WorkFlowException("update step failed,step id:"+backStep.getStepId(),ex);
						} 
						backStep.setLast(false);
					}
				}
				// A null flag is always written, so every counted step ends with a stored true or
				// false.
				if(step.isLast() == null || last != step.isLast()){
					FlowStep tempStep = new FlowStep();
					tempStep.setStepId(step.getStepId());
					tempStep.setLast(last);
					try {
						dao.updateStep(tempStep);
					} catch (Exception ex) {
						throw new WorkFlowException("update step failed,step id:"+step.getStepId(),ex);
					} 
					step.setLast(last);
				}
				receivers.add(receiver);
			}
		}
		// Example: for [S1 A NODEAL, S2 A BACKED], the backward walk makes S2 a candidate, then S1
		// is last and cancels S2. For [S1 A BACKED] alone, S1 is set last here.
		if(lastBackedSteps != null){
			for(FlowStep step:lastBackedSteps.values()){
				if(step.isLast() == null || !step.isLast()){
					FlowStep tempStep = new FlowStep();
					tempStep.setStepId(step.getStepId());
					tempStep.setLast(true);
					try {
						dao.updateStep(tempStep);
					} catch (Exception ex) {
						throw new WorkFlowException("update step failed,step id:"+step.getStepId(),ex);
					} 
					step.setLast(true);
				}
			}
		}
	}
	
	/**
	 * 刷新相关的待办步骤
	 * @param scriptContext 脚本上下文
	 * @return 是否已不存在非叶子节点上的待办步骤
	 * @throws  WorkFlowException 非正常执行异常
	 */
	public boolean refreshSteps(ScriptContext scriptContext) throws WorkFlowException{
		// Reloads the pending list from the DAO first, so the decisions below do not rest on a
		// stale cache.
		loadNoDealSteps();
		boolean end = true;
		List<FlowStep> noDealSteps = getNoDealSteps();
		for(FlowStep step:noDealSteps){
			FlowNode node = flow.getNode(step.getNodeId());
			// A pending step on a non-leaf node means the instance is not finished. Pending steps
			// whose node is missing from the definition are ignored.
			if(node != null && !FlowUtils.isLeafNode(node)){
				end = false;
				// Only unaccepted or waiting steps have their wait state recomputed. Steps already
				// being handled keep theirs.
				if(step.getState() == FlowStep.NOACCEPT || step.getState() == FlowStep.WAIT){
					refreshStep(step,noDealSteps,scriptContext);
				}
			}
		}
		// Runs last and rebuilds noDealSteps again from the full step list.
		refreshLasts();
		return end;
	}	
	private void refreshStep(FlowStep step,List<FlowStep> noDealSteps,ScriptContext scriptContext) throws WorkFlowException{
		List<String> waitForGroups = new ArrayList<String>();
		// Collects the groups of pending steps on earlier nodes that this step must wait for,
		// searching backwards from its own node.
		calNoReceiveOfPreNodes(step,step.getNodeId(),noDealSteps,new ArrayList<String>(),waitForGroups,scriptContext);
		// The list is stored comma-joined and later read back by calNoReceive for other steps.
		step.setWaitForGroup(StringUtils.concat(waitForGroups,","));
		if(waitForGroups.isEmpty()){
			if(step.getState() == FlowStep.WAIT)
				step.setState(FlowStep.NOACCEPT);
		}else{
			FlowNode node = flow.getNode(step.getNodeId());
			// Example: a NOACCEPT step on a node with hideForWait "true" that waits for group g7
			// becomes WAIT. Once g7 is no longer pending, the next refresh turns it back to
			// NOACCEPT. Without the property, a waiting step stays NOACCEPT.
			if("true".equals(node.getProperty("hideForWait"))){
				if(step.getState() == FlowStep.NOACCEPT)
					step.setState(FlowStep.WAIT);
			}else{
				if(step.getState() == FlowStep.WAIT)
					step.setState(FlowStep.NOACCEPT);
			}
		}		
		try {
			// Writes the whole cached step, including the recomputed waitForGroup.
			dao.updateStep(step);
		} catch (Exception ex) {
			throw new WorkFlowException("update step failed,step id:"+step.getStepId(),ex);
		} 
	}
	private void calNoReceive(FlowStep step,String nodeId,List<FlowStep> noDealSteps,List<String> searchedNodes,List<String> waitForGroups,ScriptContext scriptContext) throws WorkFlowException{
		// searchedNodes is the visited set of this backward search, which keeps a cyclic flow from
		// recursing forever.
		if(searchedNodes.contains(nodeId))
			return;
		// The rules come from the waiting step's own node, not from nodeId, which is the
		// predecessor being searched.
		FlowNode node = flow.getNode(step.getNodeId());
		searchedNodes.add(nodeId);
		boolean exists = false;
		for(FlowStep noDealStep:noDealSteps){
			Integer state = noDealStep.getState();
			if((state == FlowStep.NOACCEPT || state == FlowStep.NODEAL || state == FlowStep.BACKNOACCEPT || state == FlowStep.BACKNODEAL || state == FlowStep.WAIT) && noDealStep.getNodeId().equals(nodeId)){
				// A group counts once. A pending step whose own waitForGroup list already contains
				// this step's group, checked by substring match, is skipped, so two steps do not
				// wait on each other.
				if(!waitForGroups.contains(noDealStep.getGroupId()) && (noDealStep.getWaitForGroup() == null || (!noDealStep.getWaitForGroup().contains(step.getGroupId())))){
					final String waitForNode = node.getProperty("waitForNode");
					// A pending step blocks when nodeId is listed in the waiting node's
					// comma-separated waitForNode property, or when checkStep accepts it. Both
					// script predicates must then also agree.
					if((waitForNode != null && Arrays.asList(waitForNode.split(",")).contains(nodeId)) || checkStep(noDealStep,step,nodeId)){
						if(FlowUtils.isWaitFor(node, step.getStepId(),noDealStep.getStepId(),noDealStep.getNodeId(), scriptContext) && FlowUtils.isBeWaitFor(flow.getNode(noDealStep.getNodeId()),step.getStepId(), noDealStep.getStepId(),step.getNodeId(), scriptContext)){
							waitForGroups.add(noDealStep.getGroupId());
							exists = true;
						}
					}
				}
			}
		}
		// The search stops at the nearest predecessor node on this path that has a blocking group.
		// Only when none is found does it go further back.
		if(exists)
			return;
		calNoReceiveOfPreNodes(step, nodeId, noDealSteps, searchedNodes, waitForGroups, scriptContext);
	}
	private void calNoReceiveOfPreNodes(FlowStep step,String nodeId,List<FlowStep> noDealSteps,List<String> searchedNodes,List<String> waitForGroups,ScriptContext scriptContext) throws WorkFlowException{
		FlowNode node = flow.getNode(step.getNodeId());		
		// A predecessor is searched only when both wait predicates, asked without a specific
		// pending step, allow it.
		for(FlowNode preNode : FlowUtils.getPreNodes(nodeId,flow)){
			if(FlowUtils.isWaitFor(node, step.getStepId(),null,preNode.getNodeId(), scriptContext) && FlowUtils.isBeWaitFor(preNode,step.getStepId(), null,step.getNodeId(), scriptContext))
				calNoReceive(step,preNode.getNodeId(),noDealSteps,searchedNodes,waitForGroups,scriptContext);
		}
	}
	private boolean checkStep(FlowStep step,FlowStep step0,String nodeId) throws WorkFlowException{
		// The pending candidate step blocks step0 when step0 was received more than 2000 ms later
		// and the candidate is not one of step0's ancestors. Otherwise the candidate's own
		// predecessor chain is climbed.
		if((step0.getReceiveTime().getTime() - step.getReceiveTime().getTime()) > 2000){
			return !isPreStepId(step0, step.getStepId());
		}else{
			final String preStepId = step.getPreStepId();
			// Reaching a root marker ("0" or "-1") without an old enough ancestor means the
			// candidate does not block.
			if("0".equals(preStepId) || "-1".equals(preStepId)){
				return false;
			}else{
				// Example: step0 received at 10:00:05.000 and candidate at 10:00:04.000 is a gap
				// of 1000, not over 2000. The parent received at 10:00:01.000 is tested instead,
				// and it blocks unless it is an ancestor of step0.
				step = getStep(preStepId);
				return checkStep(step,step0,nodeId);
			}
		}
	}
	private boolean isPreStepId(FlowStep step,String preStepId) throws WorkFlowException{
		// Depth-first search through the preStepIds chain. Each ancestor is loaded through
		// getStep, so a missing one throws.
		List<String> preStepIds = step.getPreStepIds();
		if(preStepIds != null){
			for(String preStepId1:preStepIds){
				// A "0" or "-1" entry ends the search of this list with false, so ids after it are
				// not examined.
				if(preStepId1.equals(preStepId))
					return true;
				else if("0".equals(preStepId1))
					return false;
				else if("-1".equals(preStepId1))
					return false;				
				else{
					if(isPreStepId(getStep(preStepId1),preStepId))
						return true;
				}
			}
		}
		return false;
	}
	
	// 去除列表中重复id的步骤，并将步骤缓存到内存中
	private void putSteps(List<FlowStep> steps){
		int n = steps.size();
		List<String> stepIds = new ArrayList<String>(n);
		for(int i=0;i<n;i++){
			FlowStep step = steps.get(i);
			String stepId = step.getStepId();
			if(stepIds.contains(stepId)){
				// After a removal, both the index and the size step back so the element shifted
				// into slot i is examined. Example: ids [a,b,a,c] become [a,b,c], and c is checked
				// next.
				steps.remove(i);
				i--;
				n--;
			}else{
				stepIds.add(stepId);
				putStep(step);
			}
		}
	}
	
	/**
	 * 建议到指定的节点进行提交
	 * @param step 流程当前流程步骤
	 * @param nodeIds 节点id集合
	 * @return 真正执行时可否提交
	 * @throws WorkFlowException 流程引擎异常
	 */
	public boolean suggestSendToNodes(FlowStep step,Collection<String> nodeIds) throws WorkFlowException{	
		// Targeting the step's own node or #end is always allowed.
		if(nodeIds.contains(step.getNodeId()) || nodeIds.contains("#end"))
			return true;		
		List<FlowStep> noDealSteps = getNoDealSteps();
		String stepId = step.getStepId();
		Date receiveTime = step.getReceiveTime();
		Set<String> nextNodeIds = FlowUtils.getNextNodeIds(flow.getNode(step.getNodeId()), flow);
		boolean existsNoDealNextNode = false;
		for(FlowStep noDealStep:noDealSteps){
			// Only pending steps other than this one, received after it and sitting on nodes that
			// directly follow this step's node, are considered.
			if(!stepId.equals(noDealStep.getStepId()) && noDealStep.getReceiveTime().after(receiveTime)){
				String noDealNodeId = noDealStep.getNodeId();
				if(nextNodeIds.contains(noDealNodeId)){
					existsNoDealNextNode = true;					
					if(nodeIds.contains(noDealNodeId))
						return true;
					
				}			
			}
		}
		// Example: next nodes {B, C} with a later pending step on C gives false for targets {B}
		// and true for {C}. With no such pending step, any targets are allowed.
		return !existsNoDealNextNode;
	}
	/**
	 * 建议到指定的节点进行提交
	 * @param step 流程当前流程步骤
	 * @param nodeIds 节点id集合
	 * @return 真正执行时可否提交
	 * @throws WorkFlowException 流程引擎异常
	 */
	public boolean suggestSendToNodes(FlowStep step,String... nodeIds) throws WorkFlowException{	
		// Varargs form, wrapping the ids in a fixed-size list.
		return suggestSendToNodes(step,Arrays.asList(nodeIds));
	}	
	/**
	 * 建议执行一个路由组
	 * @param step 流程当前流程步骤
	 * @param action 流程动作，也可以是路由组
	 * @return 真正执行时可否提交
	 * @throws WorkFlowException 流程引擎异常
	 */
	public boolean suggestAction(FlowStep step,Action action) throws WorkFlowException{
		// Only route groups are checked, through their target node ids. Any other action is
		// allowed.
		return (action instanceof RouteGroup)?suggestSendToNodes(step, FlowUtils.getNextNodeIds((RouteGroup)action)):true;
	}
	
	/**
	 * 停止流程实例
	 * @throws WorkFlowException 流程引擎异常
	 */
	public void stopInstance() throws WorkFlowException{
		String instanceId = instance.getInstanceId();
		// An instance that was never saved has no id, so stopping it does nothing.
		if(instanceId != null){
			try {
				dao.stop(instanceId);
			}catch(Exception ex){
				throw new WorkFlowException("stop instance failed,instance id:"+instanceId,ex);
			}
		}
		
	}
	
}
