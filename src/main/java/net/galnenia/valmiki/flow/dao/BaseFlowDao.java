/*
 * Stores workflow instances, their steps and their context variables through the generic Dao query
 * methods, and converts between the entity classes (numeric ids) and FlowInstance/FlowStep (string
 * ids). A subclass passes in the three concrete entity classes and resolves display names through
 * getReceiverName. A step with several predecessors is held as several rows sharing one stepId,
 * one row per preStepId, and the load methods fold those rows back into one FlowStep. The
 * state-changing methods (send, accept, back, cancelSend, stop, restore) update the step's own
 * rows and then the other rows of the same group.
 */
package net.galnenia.valmiki.flow.dao;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.galnenia.commons.transaction.TransactionMode;
import net.galnenia.commons.transaction.Transactional;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.thunwind.dao.Dao;
import net.galnenia.valmiki.flow.FlowDao;
import net.galnenia.valmiki.flow.FlowInstance;
import net.galnenia.valmiki.flow.FlowStep;

public abstract class BaseFlowDao implements FlowDao,Dao{

	/**
	 * Each entity class is used both to create entities reflectively and, through getName(), as
	 * the entity name in every OQL "from" clause, so it needs an accessible no-argument
	 * constructor.
	 */
	protected Class<? extends FlowInstanceEntity> instanceClass;
	protected Class<? extends FlowStepEntity> stepClass;
	protected Class<? extends FlowContextEntity> contextClass;


	protected BaseFlowDao(Class<? extends FlowInstanceEntity> instanceClass, Class<? extends FlowStepEntity> stepClass,
	                      Class<? extends FlowContextEntity> contextClass) {
		this.instanceClass = instanceClass;
		this.stepClass = stepClass;
		this.contextClass = contextClass;
	}
	
	@Transactional(mode=TransactionMode.none)
	public Class<? extends FlowInstanceEntity> getInstanceClass() throws Exception {
		return instanceClass;
	}
	
	@Transactional(mode=TransactionMode.none)
	public Class<? extends FlowStepEntity> getStepClass() throws Exception {
		return stepClass;
	}
	
	@Transactional(mode=TransactionMode.none)
	public Class<? extends FlowContextEntity> getContextClass() throws Exception {
		return contextClass;
	}
	
	/**
	 * Goes through the getter rather than the field, so a subclass that overrides getInstanceClass
	 * changes both the created type and the name used in queries.
	 */
	@Transactional(mode=TransactionMode.none)
	public FlowInstanceEntity newFlowInstance() throws Exception {
		return getInstanceClass().newInstance();
	}

	@Transactional(mode=TransactionMode.none)
	public FlowStepEntity newFlowStep() throws Exception {
		return getStepClass().newInstance();
	}

	@Transactional(mode=TransactionMode.none)
	public FlowContextEntity newFlowContext() throws Exception {
		return getContextClass().newInstance();
	}

	/**
	 * Null-safe wrapper: a missing entity gives null instead of an empty FlowInstance.
	 */
	protected FlowInstance entityToInstance(FlowInstanceEntity instanceEntity)throws Exception {
		if(instanceEntity==null) return null;
		FlowInstance instance=new FlowInstance();
		entityToInstance(instanceEntity, instance);
		return instance;
	}
	
	/**
	 * instanceId and flowId are converted with toString and must be non-null. mainStepId is copied
	 * only when it is positive, so 0 or null leaves the FlowInstance's main step unset.
	 * creatorName is not stored on the entity but resolved from the creator each time.
	 */
	protected void entityToInstance(FlowInstanceEntity instanceEntity,FlowInstance instance)throws Exception {
		instance.setInstanceId(instanceEntity.getInstanceId().toString());
		instance.setFlowId(instanceEntity.getFlowId().toString());
		instance.setFlowTag(instanceEntity.getFlowTag());
		instance.setTitle(instanceEntity.getTitle());
		instance.setState(instanceEntity.getState());
		instance.setStartTime(instanceEntity.getStartTime());
		instance.setEndTime(instanceEntity.getEndTime());
		if(instanceEntity.getMainStepId()!=null && instanceEntity.getMainStepId()>0) instance.setMainStepId(instanceEntity.getMainStepId().toString());
		instance.setCreator(instanceEntity.getCreator());
		instance.setCreatorName(getReceiverName(instanceEntity.getCreator()));
	}
	
	/**
	 * instanceId is parsed unconditionally, so it must hold a numeric string or Long.valueOf
	 * throws NumberFormatException. flowId and mainStepId are copied only when present.
	 * creatorName is not written back.
	 */
	protected void instanceToEntity(FlowInstance instance,FlowInstanceEntity instanceEntity)throws Exception {
		instanceEntity.setInstanceId(Long.valueOf(instance.getInstanceId()));
		if(instance.getFlowId()!=null) instanceEntity.setFlowId(Integer.valueOf(instance.getFlowId()));
		instanceEntity.setFlowTag(instance.getFlowTag());
		instanceEntity.setTitle(instance.getTitle());
		instanceEntity.setState(instance.getState());
		instanceEntity.setStartTime(instance.getStartTime());
		instanceEntity.setEndTime(instance.getEndTime());
		if(instance.getMainStepId()!=null) instanceEntity.setMainStepId(Long.valueOf(instance.getMainStepId()));
		instanceEntity.setCreator(instance.getCreator());
	}

	/**
	 * Every id field on the entity must be non-null because each one is converted with toString. A
	 * stored receiverName wins; an empty one is resolved through getReceiverName. Only this row's
	 * preStepId is set here; extra predecessors are added by the callers.
	 */
	protected void entityToStep(FlowStepEntity stepEntity,FlowStep step)throws Exception {
		step.setStepId(stepEntity.getStepId().toString());
		step.setPreStepId(stepEntity.getPreStepId().toString());
		step.setGroupId(stepEntity.getGroupId().toString());
		step.setTopStepId(stepEntity.getTopStepId().toString());
		step.setInstanceId(stepEntity.getInstanceId().toString());
		step.setNodeId(stepEntity.getNodeId());
		step.setNodeName(stepEntity.getNodeName());
		step.setWaitForGroup(stepEntity.getWaitForGroup());
		step.setState(stepEntity.getState());
		step.setReceiver(stepEntity.getReceiver());
		if(StringUtils.isEmpty(stepEntity.getReceiverName())) {
			step.setReceiverName(getReceiverName(step.getReceiver()));
		}else {
			step.setReceiverName(stepEntity.getReceiverName());
		}
		step.setDealerName(stepEntity.getDealerName());
		step.setSourceName(stepEntity.getSourceName());
		step.setReceiveTime(stepEntity.getReceiveTime());
		step.setAcceptTime(stepEntity.getAcceptTime());
		step.setDisposeTime(stepEntity.getDisposeTime());
		step.setShowTime(stepEntity.getShowTime());
		step.setLast(stepEntity.isLastStep());
	}
	
	protected FlowStep entityToStep(FlowStepEntity stepEntity)throws Exception {
		if(stepEntity==null) return null;
		FlowStep step=new FlowStep();
		entityToStep(stepEntity, step);
		return step;
	}
	
	/**
	 * Takes all rows of one step. The first row supplies every field, then each row's preStepId,
	 * the first included, is added. Example: rows (7, pre 3) and (7, pre 5) give step 7 with
	 * preStepId "3" and added preStepIds "3" and "5". Null or an empty list gives null.
	 */
	protected FlowStep entityToStep(List<? extends FlowStepEntity> stepEntitys)throws Exception {
		if(stepEntitys==null || stepEntitys.size()==0) return null;
		FlowStep step=entityToStep(stepEntitys.get(0));
		for(FlowStepEntity entity : stepEntitys) {
			step.addPreStepIds(entity.getPreStepId().toString());
		}
		return step;
	}
	
	/**
	 * stepId must be numeric. The other ids are copied only when non-null, so the entity keeps its
	 * defaults for missing ones.
	 */
	protected void stepToEntity(FlowStep step,FlowStepEntity stepEntity)throws Exception {
		stepEntity.setStepId(Long.valueOf(step.getStepId()));
		if(step.getPreStepId()!=null)stepEntity.setPreStepId(Long.valueOf(step.getPreStepId()));
		if(step.getGroupId()!=null) stepEntity.setGroupId(Long.valueOf(step.getGroupId()));
		if(step.getTopStepId()!=null) stepEntity.setTopStepId(Long.valueOf(step.getTopStepId()));
		if(step.getInstanceId()!=null) stepEntity.setInstanceId(Long.valueOf(step.getInstanceId()));
		stepEntity.setNodeId(step.getNodeId());
		stepEntity.setNodeName(step.getNodeName());
		stepEntity.setWaitForGroup(step.getWaitForGroup());
		stepEntity.setState(step.getState());
		stepEntity.setReceiver(step.getReceiver());
		stepEntity.setReceiverName(step.getReceiverName());
		stepEntity.setDealerName(step.getDealerName());
		stepEntity.setSourceName(step.getSourceName());
		stepEntity.setReceiveTime(step.getReceiveTime());
		stepEntity.setAcceptTime(step.getAcceptTime());
		stepEntity.setDisposeTime(step.getDisposeTime());
		stepEntity.setShowTime(step.getShowTime());
		stepEntity.setLastStep(step.isLast());
	}

	/**
	 * Groups rows by stepId and keeps the order in which each step first appears. The search is
	 * linear, so the cost grows with the square of the number of steps. Example: rows [7/3, 8/3,
	 * 7/5] give [step 7 with preStepId "3" and added preStepId "5", step 8]. Here the first row's
	 * preStepId is only in preStepId, not in the added list.
	 */
	private List<FlowStep> entitiesToSteps(List<? extends FlowStepEntity> stepEntities) throws Exception {
		List<FlowStep> steps=new ArrayList<FlowStep>(stepEntities.size());
		for(FlowStepEntity stepEntity : stepEntities) {
			String stepId=stepEntity.getStepId().toString();
			boolean flag=false;
			for(FlowStep step : steps) {
				if(step.getStepId().equals(stepId)) {
					step.addPreStepIds(stepEntity.getPreStepId().toString());
					flag=true;
					break;
				}
			}
			if(!flag) steps.add(entityToStep(stepEntity));
		}
		return steps;
	}

	/**
	 * Resolves the display name for a creator or receiver id when none is stored on the row.
	 */
	protected abstract String getReceiverName(String receiver) throws Exception;
	
	@Override
	public FlowInstance loadInstance(String instanceId) throws Exception {
		// A null from get is passed through as null by the null-safe conversion.
		return entityToInstance(get(getInstanceClass(),Long.valueOf(instanceId)));
	}

	@Override
	public FlowStep loadStep(String stepId) throws Exception {
		// Reads every predecessor row of the step. The earliest received row supplies the fields.
		// Returns null when no row matches.
		List<FlowStepEntity> stepEntities=oqlQuery("select s from "+getStepClass().getName()+" s where s.stepId=: order by s.receiveTime",Long.valueOf(stepId));
		return entityToStep(stepEntities);
	}
	
	@Override
	public String getFirstStepId(String instanceId) throws Exception {
		// A root step is stored with preStepId 0. If there are several roots, the lowest stepId
		// wins.
		Long stepId=(Long)oqlQueryFirst("select s.stepId from "+getStepClass().getName()+" s where s.instanceId=: and s.preStepId=0 order by s.stepId",Long.valueOf(instanceId));
		if(stepId==null)return null;
		return stepId.toString();
	}
	
	@Override
	public FlowStep getFirstStep(String instanceId) throws Exception {
		FlowStepEntity stepEntity=(FlowStepEntity)oqlQueryFirst("select s from "+getStepClass().getName()+" s where s.instanceId=: and s.preStepId=0 order by s.stepId",Long.valueOf(instanceId));
		return entityToStep(stepEntity);
	}

	@Transactional
	@Override
	public void saveInstance(FlowInstance instance) throws Exception {
		// Runs in one transaction so the instance row and its context row are committed together.
		FlowInstanceEntity instanceEntity=getInstanceClass().newInstance();
		instanceToEntity(instance, instanceEntity);
		add(instanceEntity);
		
		// The id is read back from the entity after add, so the context row below is keyed by the
		// persisted instance id.
		instance.setInstanceId(instanceEntity.getInstanceId().toString());
		
		FlowContextEntity contextEntity=getContextClass().newInstance();
		contextEntity.setInstanceId(Long.valueOf(instance.getInstanceId()));
		contextEntity.setFlowContext(instance.variablesToXml());
		add(contextEntity);
	}

	@Override
	public void updateInstance(FlowInstance instance) throws Exception {
		// Built from a fresh entity, so only the values carried by the FlowInstance reach update.
		FlowInstanceEntity instanceEntity=getInstanceClass().newInstance();
		instanceToEntity(instance, instanceEntity);
		update(instanceEntity);
		
		byte[] variables=instance.variablesToXml();
		// When variablesToXml returns null, the stored context row is left untouched.
		if(variables!=null) {
			FlowContextEntity contextEntity=getContextClass().newInstance();
			contextEntity.setInstanceId(Long.valueOf(instance.getInstanceId()));
			contextEntity.setFlowContext(variables);
			save(contextEntity);
		}
	}

	@Override
	public Map<String, Object> loadContextVariables(String instanceId) throws Exception {
		// Context rows use the instance id as their key.
		FlowContextEntity contextEntity=get(getContextClass(),Long.valueOf(instanceId));
		return FlowInstance.xmlToVariables(contextEntity.getFlowContext());
	}

	@Override
	public void saveStep(FlowStep step) throws Exception {
		FlowStepEntity stepEntity=getStepClass().newInstance();
		stepToEntity(step, stepEntity);
		save(stepEntity);
	}

	@Override
	public void updateStep(FlowStep step) throws Exception {
		FlowStepEntity stepEntity=getStepClass().newInstance();
		stepToEntity(step, stepEntity);
		// The update matches on stepId, so it reaches every predecessor row of the step at once.
		// The per-row preStepId and the key are nulled on the template, along with receiveTime and
		// sourceName.
		stepEntity.setPreStepId(null);
		stepEntity.setReceiveTime(null);
		stepEntity.setSourceName(null);
		Long stepId=stepEntity.getStepId();
		stepEntity.setStepId(null);
		oqlUpdate(stepEntity,"stepId=:1",stepId);
	}

	@Override
	public List<FlowStep> getSteps(String instanceId, String ... nodeIds) throws Exception {
		// An empty nodeIds array is bound as null, the same as no array. The ordering makes the
		// merged steps follow the order in which they were received.
		List<FlowStepEntity> stepEntities=oqlQuery("select s from "+getStepClass().getName()+" s where s.instanceId=: and s.nodeId in ? and s.state not in (4,5) order by s.receiveTime,s.stepId",
				Long.valueOf(instanceId),nodeIds!=null && nodeIds.length!=0?nodeIds:null);
		return entitiesToSteps(stepEntities);
	}

	@Override
	public List<FlowStep> getNoAcceptSteps(String instanceId, String... nodeIds) throws Exception {
		List<FlowStepEntity> stepEntities=oqlQuery("select s from "+getStepClass().getName()+" s where s.instanceId=: and s.nodeId in ? and s.state in (0,-1)",
				Long.valueOf(instanceId),nodeIds!=null && nodeIds.length!=0?nodeIds:null);
		return entitiesToSteps(stepEntities);
	}
	
	@Override
	public List<FlowStep> getNoDealSteps(String instanceId, String... nodeIds) throws Exception {
		// Normalises an empty array to null first. Only when no node filter is given are nodes
		// whose id starts with '#' excluded. Example: nodeIds {} becomes null, which appends the
		// "not like '#%'" clause.
		if(nodeIds!=null && nodeIds.length==0)nodeIds=null;
		StringBuilder buffer=new StringBuilder("select s from "+getStepClass().getName()+" s where s.instanceId=: and s.nodeId in ?");
		if(nodeIds==null)buffer.append(" and s.nodeId not like '#%'");
		buffer.append(" and s.state in (0,-1,1,2,6,7,15)");
		List<FlowStepEntity> stepEntities=oqlQuery(buffer.toString(),Long.valueOf(instanceId),nodeIds);
		return entitiesToSteps(stepEntities);
	}

	@Override
	public FlowStep getLastStep(String instanceId, String ... nodeIds) throws Exception {
		// Picks the most recently disposed row, with receiveTime breaking ties. Only that single
		// row is converted, without merging its other predecessor rows.
		FlowStepEntity stepEntity=(FlowStepEntity)oqlQueryFirst("select s from "+getStepClass().getName()+" s where s.instanceId=: and s.nodeId in ? and s.state not in (4,5,8) order by s.disposeTime desc,s.receiveTime desc",
				Long.valueOf(instanceId),nodeIds!=null && nodeIds.length!=0?nodeIds:null);
		if(stepEntity==null)return null;
		return entityToStep(stepEntity);
	}

	@Override
	public String getLastStepId(String instanceId) throws Exception {
		// Skips nodes whose id starts with '#' and returns the id of the latest received row, or
		// null.
		Object stepId=oqlQueryFirst("select s.stepId from "+getStepClass().getName()+" s where s.instanceId=: and s.nodeId not like '#%' and s.state not in (4,5,8) order by s.receiveTime desc",
				Long.valueOf(instanceId));
		return stepId==null?null:stepId.toString();
	}

	@Override
	public String getLastStepIdWithReceiver(String instanceId,String receiver) throws Exception {
		// Same as getLastStepId, but filtered by receiver instead of excluding '#' nodes.
		Object stepId=oqlQueryFirst("select s.stepId from "+getStepClass().getName()+" s where s.instanceId=: and s.receiver=: and s.state not in (4,5,8) order by s.receiveTime desc",
				Long.valueOf(instanceId),receiver);
		return stepId==null?null:stepId.toString();
	}

	@Override
	public FlowStep getFirstStep(String instanceId, String ... nodeIds) throws Exception {
		// Earliest received row among the given nodes. Only that row is converted.
		FlowStepEntity stepEntity=(FlowStepEntity)oqlQueryFirst("select s from "+getStepClass().getName()+" s where s.instanceId=: and s.nodeId in ? and s.state not in (4,5,8) order by s.receiveTime",
				Long.valueOf(instanceId),nodeIds!=null && nodeIds.length!=0?nodeIds:null);
		if(stepEntity==null)return null;
		return entityToStep(stepEntity);
	}

	@Override
	public String getFirstStepIdWithReceiver(String instanceId,String receiver) throws Exception {
		// Earliest received row for the receiver, or null.
		Object stepId=oqlQueryFirst("select s.stepId from "+getStepClass().getName()+" s where s.instanceId=: and s.receiver=: and s.state not in (4,5,8) order by s.receiveTime",
				Long.valueOf(instanceId),receiver);
		return stepId==null?null:stepId.toString();
	}

	@Override
	public List<FlowStep> getStepsInGroup(String groupId) throws Exception {
		// All rows of the group, merged per stepId.
		List<FlowStepEntity> stepEntities=oqlQuery("select s from "+getStepClass().getName()+" s where s.groupId=:",Long.valueOf(groupId));
		return entitiesToSteps(stepEntities);
	}

	@Override
	public List<FlowStep> getStepsInGroups(String[] groupIds) throws Exception {
		// An empty array runs no query and returns an empty list. The query ordering holds only
		// within each batch; batches follow array order.
		List<Long> groupIdList= DataConvert.convertList(Long.class,groupIds);
		List<FlowStepEntity> entities=new ArrayList<FlowStepEntity>();
		int n=groupIds.length;
		// query the group ids in batches of five
		for(int i=0;i<n;i+=5) {
			// Example: with 12 ids, the slices are [0,5), [5,10) and [10,12).
			int x=i+5;
			if(x>n)x=n;
			List<FlowStepEntity> stepEntities=oqlQuery("select s from "+getStepClass().getName()+" s where s.groupId in : order by s.groupId,s.receiveTime",groupIdList.subList(i, x));
			entities.addAll(stepEntities);
		}
		return entitiesToSteps(entities);
	}

	@Override
	public List<FlowStep> getPreSteps(String stepId) throws Exception {
		String className=getStepClass().getName();
		// First collects the preStepId of every row of the step, then loads those steps and merges
		// their rows.
		List<Long> preStepIds=oqlQuery("select preStepId from "+className+" where stepId=:1",Long.valueOf(stepId));
		List<FlowStepEntity> stepEntities=oqlQuery("select s from "+className+" s where s.stepId in :1 order by s.receiveTime",preStepIds);
		return entitiesToSteps(stepEntities);
	}

	@Override
	public int getGroupSize(String stepId) throws Exception {
		String className=getStepClass().getName();
		// Counts distinct stepIds rather than rows, so a step with several predecessors counts
		// once. Example: group 9 with rows 7/3, 7/5 and 8/3 gives 2.
		List<Long> groupIds=oqlQuery("select distinct groupId from "+className+" where stepId=:1",Long.valueOf(stepId));
		Number size=(Number)oqlQueryFirst("select count(distinct s.stepId) from "+className+" s where s.groupId in :1",groupIds);
		return size.intValue();
	}

	@Override
	public boolean isCancelSendable(String stepId) throws Exception {
		// True only when no successor row (preStepId equal to this step, node id not starting with
		// '#') is in a state outside the listed set or already has its own successors.
		return !oqlExists("exists "+getStepClass().getName()+" s where s.preStepId=: and s.nodeId not like '#%' "
				+"and (s.state not in(0,8,2,6,7,7,-1) "
				+"or (select s1 from "+getStepClass().getName()+" s1 where s1.preStepId=s.stepId) is not empty)", Long.valueOf(stepId));
	}

	@Override
	public boolean isCancelSendableWithoutAccept(String stepId) throws Exception {
		// A looser check than isCancelSendable: only the successors' states are tested, not
		// whether they have successors of their own.
		return !oqlExists("exists "+getStepClass().getName()+" s where s.preStepId=: and s.nodeId not like '#%' "
				+"and s.state not in(0,-1,8)", Long.valueOf(stepId));
	}

	@Transactional
	@Override
	public void send(String stepId) throws Exception {
		String className=getStepClass().getName();
		Long stepIdL=Long.valueOf(stepId);
		// disposeTime comes from the database clock. The group ids are read after this update and
		// used to move every other row of the same groups to ACCEPTED_DEALED.
		executeOql("update "+className+" set state=:,disposeTime=sysdate() where stepId=:",FlowStep.DEALED,stepIdL);
		List<Long> groupIds=oqlQuery("select s.groupId from "+className+" s where s.stepId=:1",stepIdL);
		executeOql("update "+className+" s set state=:1 where stepId<>:2 and s.groupId in :3",
				FlowStep.ACCEPTED_DEALED,stepIdL,groupIds);
	}
	
	@Transactional
	@Override
	public void cancelSend(String stepId) throws Exception {
		String className=getStepClass().getName();
		Long stepIdL=Long.valueOf(stepId);
		// Reopens the step, deletes its successor rows except '#' nodes and BACKED ones, returns
		// the other group members to ACCEPTED, and sets the owning instance's state to 0.
		executeOql("update "+className+" set state=:,disposeTime=null where stepId=:",FlowStep.NODEAL,stepIdL);
		executeOql("delete "+className+" where preStepId=: and nodeId not like '#%' "+"and state<>"+FlowStep.BACKED,stepIdL);
		List<Long> groupIds=oqlQuery("select s.groupId from "+className+" s where s.stepId=:1",stepIdL);
		executeOql("update "+className+" s set state=:1 where stepId<>:2 and s.groupId in :3",FlowStep.ACCEPTED,stepIdL,groupIds);
		// min(...) reduces the step's rows, which all carry the same instanceId, to a single value
		// for the comparison.
		executeOql("update "+getInstanceClass().getName()+" i set state=0 "
				+ "where i.instanceId="
				+ "min(select s.instanceId from "+className+" s where s.stepId=:1)",stepIdL);
	}

	@Transactional
	@Override
	public boolean back(String stepId,String[] preStepIds) throws Exception {
		String className=getStepClass().getName();
		Long stepIdL=Long.valueOf(stepId);
		// With preStepIds null, the step is returned to all of its existing predecessors.
		List<Long> preStepIdLs=null;
		if(preStepIds!=null)preStepIdLs=DataConvert.convertList(Long.class,preStepIds);
		List<Long> exPreStepIdLs=oqlQuery("select s.preStepId from "+className+" s where s.stepId=:1",stepIdL);
		if(preStepIdLs==null)preStepIdLs=exPreStepIdLs;
		// The target predecessors are reopened as BACKNOACCEPT before the outcome is decided, so
		// the exists check below sees their new state.
		executeOql("update "+className+" set state="+FlowStep.BACKNOACCEPT
				+",disposeTime=null,showTime=sysdate() where stepId in :1",preStepIdLs);
		boolean backed=false;
		// backed becomes true when no targets were given, when any target is not an existing
		// predecessor, or when no existing predecessor is left outside BACKNOACCEPT. Example: with
		// predecessors 3 and 5, ["3"] stays false while 5 is in another state, ["3","5"] becomes
		// true, and ["9"] becomes true.
		if(preStepIds==null) {
			backed=true;
		}else {
			out:for(String preStepId : preStepIds) {
				for(Long exPreStepId : exPreStepIdLs) {
					if(preStepId.equals(exPreStepId.toString())) {
						continue out;
					}
				}
				backed=true;
				break;
			}
			if(!backed) {
				backed=!oqlExists("exists "+getStepClass().getName()+" s where stepId in :1 and state<>"+FlowStep.BACKNOACCEPT,exPreStepIdLs);
			}
		}
		// Fully returned: the step becomes BACKED and the rest of its groups ACCEPTED_DEALED.
		if(backed) {
			executeOql("update "+className+" set state="+FlowStep.BACKED
					+",disposeTime=sysdate()"
					+" where stepId=:1",stepIdL);
			List<Long> groupIds=oqlQuery("select s.groupId from "+className+" s where s.stepId=:1",stepIdL);
			executeOql("update "+className+" s set state="+FlowStep.ACCEPTED_DEALED
					+" where stepId<>:1 and s.groupId in :2",stepIdL,groupIds);
		}else {
			// Partly returned: only the links to the returned predecessors are removed, and the
			// step waits again as NOACCEPT.
			executeOql("delete "+className+" where stepId=:1 and preStepId in :2",stepIdL,preStepIdLs);
			executeOql("update "+className+" set state="+FlowStep.NOACCEPT
					+",disposeTime=sysdate()"
					+" where stepId=:1",stepIdL);
		}
		return backed;
	}

	@Transactional
	@Override
	public void accept(String stepId) throws Exception {
		String className=getStepClass().getName();
		Long stepIdL=Long.valueOf(stepId);
		// acceptTime uses the application clock, while the other methods stamp times with the
		// database's sysdate().
		executeOql("update "+className+" set state=:,acceptTime=: where stepId=:",FlowStep.NODEAL,new Date(),stepIdL);
		List<Long> groupIds=oqlQuery("select s.groupId from "+className+" s where s.stepId=:1",stepIdL);
		executeOql("update "+className+" set state=:1 where stepId<>:2 and groupId in :3",
				FlowStep.ACCEPTED,stepIdL,groupIds);
	}
	
	@Override
	public void cancelAccept(String stepId) throws Exception {
		String className=getStepClass().getName();
		// Resets every row of the step's groups, the step itself included, to NOACCEPT. acceptTime
		// is left as it is.
		List<Long> groupIds=oqlQuery("select s.groupId from "+className+" s where s.stepId=:1",Long.valueOf(stepId));
		executeOql("update "+className+" s set state=:1 where s.groupId in :2",
				FlowStep.NOACCEPT,groupIds);
	}

	@Transactional
	@Override
	public void stop(String instanceId) throws Exception {
		// A fresh entity carries only the id, state 1 and the end time into update.
		FlowInstanceEntity instance=getInstanceClass().newInstance();
		instance.setInstanceId(Long.valueOf(instanceId));
		instance.setState(1);
		instance.setEndTime(new Date());
		update(instance);
		
		String className=getStepClass().getName();
		// Open rows in the listed states are marked STOPED with a disposal time. Rows that are
		// ACCEPTED are then moved to ACCEPTED_DEALED.
		executeOql("update "+className+" set state="+FlowStep.STOPED
				+",disposeTime=sysdate() where instanceId=: and state in (0,1,2,6,7,15,19,-1)",instance.getInstanceId());
		executeOql("update "+className+" set state="+FlowStep.ACCEPTED_DEALED+" where instanceId=: and state="+FlowStep.ACCEPTED,instance.getInstanceId());
	}

	@Transactional
	@Override
	public void restore(String instanceId) throws Exception {
		FlowInstanceEntity instance=getInstanceClass().newInstance();
		instance.setInstanceId(Long.valueOf(instanceId));
		instance.setState(0);
		update(instance);
		// STOPED rows go back to NOACCEPT or NODEAL depending on whether acceptTime was set, which
		// accept does.
		executeOql("update "+getStepClass().getName()+" set state="+FlowStep.NOACCEPT
				+" where instanceId=: and state="+FlowStep.STOPED
				+" and acceptTime is null",instance.getInstanceId());
		executeOql("update "+getStepClass().getName()+" set state="+FlowStep.NODEAL
				+" where instanceId=: and state="+FlowStep.STOPED
				+" and acceptTime is not null",instance.getInstanceId());
	}
	
	@Override
	public void deleteInstance(String instanceId) throws Exception {
		// Removes the instance row and its step rows. The context row is not deleted here.
		delete(getInstanceClass(),Long.valueOf(instanceId));
		executeOql("delete "+getStepClass().getName()+" where instanceId=:",instanceId);
	}

	@Override
	public void deleteStep(String stepId) throws Exception {
		// Deletes every predecessor row that shares this stepId.
		executeOql("delete "+getStepClass().getName()+" where stepId=:",Long.valueOf(stepId));
	}

	@Override
	public void deleteStepGroup(String groupId) throws Exception {
		executeOql("delete "+getStepClass().getName()+" where groupId=:",Long.valueOf(groupId));
	}

	@Override
	public FlowStep getNoDealCopyStep(String preStepId, String receiver, Date time) throws Exception {
		// Returns the first row after the given time that comes from the predecessor, goes to the
		// receiver and is in state 9 or 10, or null.
		FlowStepEntity stepEntity=(FlowStepEntity)oqlQueryFirst("select s from "+getStepClass().getName()+" s where preStepId=:1 and receiver=:2 and state in (9,10) and receiveTime>?3",preStepId,receiver,time);
		return entityToStep(stepEntity);
	}

	@Override
	public FlowStep getNoDealPassStep(String preStepId, String receiver, Date time) throws Exception {
		// Like getNoDealCopyStep, but matches rows in state 12.
		FlowStepEntity stepEntity=(FlowStepEntity)oqlQueryFirst("select s from "+getStepClass().getName()+" s where preStepId=:1 and receiver=:2 and state in (12,12) and receiveTime>?3",preStepId,receiver,time);
		return entityToStep(stepEntity);
	}
}
