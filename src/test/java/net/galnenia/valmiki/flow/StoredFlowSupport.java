package net.galnenia.valmiki.flow;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.galnenia.valmiki.example.ExampleFlowDao;
import net.galnenia.valmiki.flow.dao.FlowStepEntity;

/**
 * 测试用：流程41、42（admin目录）的实例保存在每个测试自己的H2数据库中，由alice创建
 */
abstract class StoredFlowSupport {
	final ExampleFlowDao dao = new ExampleFlowDao(Map.of("alice", "Alice"));
	final FlowContainer container;

	StoredFlowSupport() {
		try {
			// The resource lookup goes through the runtime subclass, which must sit in this
			// package, so "admin" resolves beside these tests. A missing directory gives a null
			// URL and fails at toURI.
			container = new FlowContainer(new FileXmlFlowLoader(Paths.get(getClass().getResource("admin").toURI()).toString()), 60000);
		} catch (Exception ex) {
			// The checked URI and loader exceptions are wrapped, so a broken flow directory fails
			// the test at construction.
			throw new IllegalStateException(ex);
		}
	}

	/** alice starts an instance and saves it */
	FlowContext start(String flowId) throws Exception {
		FlowInstance instance = new FlowInstance();
		instance.setCreator("alice");
		instance.setCreatorName("Alice");
		FlowContext context = FlowContext.newContext(dao, container.get(flowId), instance, dao);
		context.save();
		return context;
	}

	FlowContext open(String stepId) throws Exception {
		return FlowContext.loadContext(dao, container, stepId, dao);
	}

	/** the receiver opens his step on the node, accepts it and sends it by the action */
	FlowContext send(FlowContext context, String nodeId, String receiver, String actionId) throws Exception {
		// Fails with NullPointerException when the receiver has no open step on the node.
		FlowContext opened = open(id(context, nodeId, receiver));
		opened.accept();
		opened.send(actionId);
		return opened;
	}

	FlowController controller(FlowContext context) throws Exception {
		return new FlowController(dao, context.getInstance().getInstanceId(), container, dao);
	}

	/** the stored step (not in state 4 or 5) of the receiver on the node */
	FlowStep step(FlowContext context, String nodeId, String receiver) throws Exception {
		for (FlowStep step : dao.getSteps(context.getInstance().getInstanceId(), nodeId)) {
			// When the receiver holds several such steps on the node, the first one returned wins.
			if (step.getReceiver().equals(receiver)) return step;
		}
		return null;
	}

	String id(FlowContext context, String nodeId, String receiver) throws Exception {
		return step(context, nodeId, receiver).getStepId();
	}

	/** the state of the receiver's step in the group, also when it is 4 or 5 */
	int stateInGroup(String groupId, String receiver) throws Exception {
		for (FlowStep step : dao.getStepsInGroup(groupId)) {
			if (step.getReceiver().equals(receiver)) return step.getState();
		}
		// An exception rather than a sentinel value, because any int may be a real state.
		throw new AssertionError("no step of " + receiver + " in group " + groupId);
	}

	/** "node:receiver:state" of each stored step not in state 4 or 5, in the order they were received */
	List<String> states(FlowContext context) throws Exception {
		List<String> result = new ArrayList<>();
		for (FlowStep step : dao.getSteps(context.getInstance().getInstanceId())) {
			result.add(step.getNodeId() + ":" + step.getReceiver() + ":" + step.getState());
		}
		return result;
	}

	int instanceState(FlowContext context) throws Exception {
		return dao.loadInstance(context.getInstance().getInstanceId()).getState();
	}

	static List<NodeReceiver> to(String... receivers) {
		List<NodeReceiver> result = new ArrayList<>();
		// The display name is the id upper-cased, e.g. "bob" gets "BOB".
		for (String receiver : receivers) result.add(new NodeReceiver(receiver, receiver.toUpperCase()));
		return result;
	}

	/**
	 * moves the receipt of the instance's stored steps some minutes back, as if that time had passed
	 * (a join step waits only for steps received over two seconds before it, FlowService.checkStep)
	 */
	void age(FlowContext context, int minutes) throws Exception {
		// The long literal keeps the product from overflowing int, e.g. 5 minutes is 300000 ms
		// back. Every stored step of the instance is moved, whatever its node.
		dao.executeOql("update " + FlowStepEntity.class.getName() + " s set receiveTime=:1 where s.instanceId=:2",
				new Date(System.currentTimeMillis() - minutes * 60000L), Long.valueOf(context.getInstance().getInstanceId()));
	}
}
