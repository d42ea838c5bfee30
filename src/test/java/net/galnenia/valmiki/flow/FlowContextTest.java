/*
 * Drives FlowContext over stored instances of the example leave flow, with one ExampleFlowDao
 * passed as both the first and the last argument of newContext and loadContext. A test calls start
 * first: it saves an instance with a days variable and records its id, and the helpers step, open,
 * deal and actions all look up a receiver's latest step through that id. Every helper reloads from
 * the dao, so assertions see only what earlier calls saved. The tests check the chosen node and
 * receiver, step and instance states, step groups, waits and joins, event return values and the
 * action list for each step state.
 */
package net.galnenia.valmiki.flow;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import net.galnenia.valmiki.example.ExampleFlowDao;

/**
 * Instances of the example's leave flow (example/flows/1.xml) kept through BaseFlowDao on H2:
 * apply (amy) → review (bob and carl, a group each) → approve (dora and eve share a group, joins review) → #end.
 * Each receiver accepts a step when opening it and sends it from a newly loaded context, as a web caller would.
 */
class FlowContextTest {

	/**
	 * Only amy has a display name here, and it is the "Amy" that the start test expects inside the
	 * instance title.
	 */
	ExampleFlowDao dao = new ExampleFlowDao(Map.of("amy", "Amy"));
	/**
	 * JUnit builds a new test object for each test method, so every test gets its own dao and
	 * container.
	 */
	FlowContainer container = new FlowContainer(new FileXmlFlowLoader("example/flows"), 60000);
	/**
	 * Set by start. A second start in the same test replaces it, so the helpers then work on the
	 * newer instance.
	 */
	String instanceId;

	/**
	 * days is set before save because a save without it returns "days missing" and stores nothing,
	 * as the first test shows.
	 */
	FlowContext start(int days) throws Exception {
		FlowInstance instance = new FlowInstance();
		instance.setCreator("amy");
		FlowContext context = FlowContext.newContext(dao, container.get("1"), instance, dao);
		context.getScriptContext().setContextVariable("days", days);
		context.save();
		// The id already exists before saving, since the first test reads it right after
		// newContext.
		instanceId = instance.getInstanceId();
		return context;
	}

	/**
	 * Gives null when the receiver has no step, which is how the beforesend test shows that no
	 * review step was made.
	 */
	String stepId(String receiver) throws Exception {
		return dao.getLastStepIdWithReceiver(instanceId, receiver);
	}

	/**
	 * Loads a fresh copy from the dao on each call, so the state seen is the stored one and not a
	 * context's cached step.
	 */
	FlowStep step(String receiver) throws Exception {
		return dao.loadStep(stepId(receiver));
	}

	FlowContext open(String receiver) throws Exception {
		return FlowContext.loadContext(dao, container, stepId(receiver), dao);
	}

	Object deal(String receiver, String actionId) throws Exception {
		open(receiver).accept();
		// Returns what send returns, such as "sent to [approve]" or the text of a stopping
		// beforesend event.
		return open(receiver).send(actionId);
	}

	/**
	 * Ids are kept in the order getExecutableActions gives them, and the tests compare ordered
	 * lists, so that order matters.
	 */
	List<String> actions(String receiver) throws Exception {
		List<String> ids = new ArrayList<>();
		for (Action action : open(receiver).getExecutableActions(null)) {
			ids.add(action.getActionId());
		}
		return ids;
	}

	/** receiver → state of the steps in a group */
	Map<String, Integer> group(String groupId) throws Exception {
		// A TreeMap keeps receivers sorted. Equality with Map.of ignores order, and if one
		// receiver held two steps in the group, only the state read last would be kept.
		Map<String, Integer> states = new TreeMap<>();
		for (FlowStep step : dao.getStepsInGroup(groupId)) {
			states.put(step.getReceiver(), step.getState());
		}
		return states;
	}

	@Test
	void startPicksNodeAndReceiverAndSaveKeepsInstanceStepAndVariables() throws Exception {
		FlowInstance instance = new FlowInstance();
		instance.setCreator("amy");
		FlowContext context = FlowContext.newContext(dao, container.get("1"), instance, dao);
		String id = instance.getInstanceId();

		// The text returned by the beforesave event ends the save, so loadInstance below still
		// finds no instance for the id.
		assertEquals("days missing", context.save(), "beforesave returns a text");
		assertNull(dao.loadInstance(id));
		// the start route to approve holds only for boss; amy is one of the receivers zoe,amy
		assertEquals("apply", context.getNode().getNodeId());
		assertEquals("amy", context.getStep().getReceiver());
		assertEquals("Leave of Amy", instance.getTitle(), "enter ran with the receiver's name");

		context.getScriptContext().setContextVariable("days", 2);
		// Once days is set, save returns the event value and keeps the instance, its first step
		// and the variables.
		assertEquals("saved Leave of Amy", context.save());
		FlowInstance kept = dao.loadInstance(id);
		assertEquals(List.of("Leave of Amy", "amy", 0), List.of(kept.getTitle(), kept.getCreator(), kept.getState()));
		FlowStep first = dao.getFirstStep(id);
		assertEquals(List.of(context.getStep().getStepId(), "apply", "amy", 1),
				List.of(first.getStepId(), first.getNodeId(), first.getReceiver(), first.getState()));
		assertEquals(Map.of("days", 2), dao.loadContextVariables(id));
	}

	@Test
	void startByACreatorWhoIsNoneOfTheReceiversTakesTheOtherStartRouteAndKeepsTheCreator() throws Exception {
		FlowInstance instance = new FlowInstance();
		instance.setCreator("boss");
		FlowContext context = FlowContext.newContext(dao, container.get("1"), instance, dao);
		// The creator boss is not among the apply receivers, so the other start route, to approve,
		// is taken.
		assertEquals("approve", context.getNode().getNodeId());
		assertEquals("boss", context.getStep().getReceiver(), "dora,eve are two and none is the creator");
	}

	@Test
	void openedStepListsActionsByConditionEditabilityAndState() throws Exception {
		FlowContext apply = start(5);
		apply.send("submit");
		FlowContext opened = open("amy");
		assertEquals(List.of(instanceId, apply.getStep().getStepId(), "apply", "1"), List.of(opened.getInstance().getInstanceId(),
				opened.getStep().getStepId(), opened.getNode().getNodeId(), opened.getFlow().getFlowId()));
		// After the send, amy's own step lists only the actions the test expects for a dealt step.
		assertEquals(List.of("stop", "cancelSend"), actions("amy"), "dealt: read-only ones, cancelSend added");

		assertEquals(List.of("back"), actions("bob"), "not accepted: read-only ones, cancelSend removed");
		open("bob").accept();
		assertEquals(List.of("agree", "back"), actions("bob"), "reject's condition holds for carl only");
		open("bob").send("agree");
		assertEquals(List.of("cancelSend"), actions("bob"), "dealt: back removed, cancelSend kept");
		assertEquals(List.of("forceAccept"), actions("dora"), "waits for carl's branch");

		// Stopping through amy's context ends the instance, so her list becomes empty.
		open("amy").stop();
		assertEquals(List.of(), actions("amy"), "stopped instance: stop removed");
	}

	@Test
	void sendRunsRouteGroupAndGivesEachReceiverAGroup() throws Exception {
		FlowContext apply = start(5);
		assertEquals("sent to [review]", apply.send("submit"), "the send event's value");
		// The amy step is read back after the send to check its stored state.
		assertEquals(3, step("amy").getState());
		// only the route for more than 3 days holds: bob and carl, not a second bob
		List<String> receivers = new ArrayList<>();
		for (FlowStep step : dao.getSteps(instanceId, "review")) {
			receivers.add(step.getReceiver());
		}
		assertEquals(List.of("bob", "carl"), receivers);
		assertEquals(Map.of("bob", 0), group(step("bob").getGroupId()));
		assertEquals(Map.of("carl", 0), group(step("carl").getGroupId()));
		// The variable was written by review's enter event, once per receiver group, while
		// sending.
		assertEquals("bob,carl", apply.getInstance().getContextVariable("reviewers"), "review's enter ran per group");
	}

	@Test
	void beforesendReturningAValueStopsTheSend() throws Exception {
		FlowContext apply = start(20);
		// With 20 days, beforesend returns this text; amy's step keeps state 1 and no step for bob
		// is made.
		assertEquals("at most 15 days", apply.send("submit"));
		assertEquals(1, step("amy").getState());
		assertNull(stepId("bob"));
	}

	@Test
	void parallelNodeSharesOneGroupThatWaitsForTheOtherBranchAndJoinsIt() throws Exception {
		start(5).send("submit");
		String carlGroup = step("carl").getGroupId();
		assertEquals("sent to [approve]", deal("bob", "agree"));
		FlowStep dora = step("dora");
		assertEquals(Map.of("dora", 0, "eve", 0), group(dora.getGroupId()));
		// dora's group records carl's group as the one it waits for, while carl's branch is still
		// open.
		assertEquals(carlGroup, dora.getWaitForGroup());

		deal("carl", "agree");
		dora = step("dora");
		// After carl sends, the existing dora step gets both review steps as predecessors, and its
		// wait is cleared to an empty string.
		assertEquals(Set.of(stepId("bob"), stepId("carl")), Set.copyOf(dora.getPreStepIds()), "the same step, now after both");
		assertEquals(Map.of("dora", 0, "eve", 0), group(dora.getGroupId()));
		assertEquals("", dora.getWaitForGroup());
	}

	@Test
	void routeToEndEndsTheInstanceAsDoesAScriptActionSendingToEnd() throws Exception {
		start(5).send("submit");
		// carl's reject route goes to the end and ends the instance even though bob's step is
		// still open.
		deal("carl", "reject");
		assertEquals(3, step("carl").getState());
		assertEquals(2, dao.loadInstance(instanceId).getState(), "ended while bob's step is open");

		// A second start replaces instanceId, so the following lines check a new instance.
		start(5).send("submit");
		deal("bob", "agree");
		deal("carl", "agree");
		assertEquals("sent to [#end]", deal("dora", "finish"));
		FlowInstance instance = dao.loadInstance(instanceId);
		assertEquals(1, instance.getState(), "no open step is left");
		assertNotNull(instance.getEndTime());
		// Finishing moves dora to state 3 and her group mate eve to state 5.
		assertEquals(Map.of("dora", 3, "eve", 5), group(step("dora").getGroupId()));
	}

	@Test
	void acceptTakesTheGroupsStepAndCancelAcceptGivesItBack() throws Exception {
		start(5).send("submit");
		deal("bob", "agree");
		String group = step("dora").getGroupId();
		FlowContext dora = open("dora");
		// A plain accept fails while the group still waits for carl's branch; accept(true) takes
		// the step anyway.
		assertFalse(dora.accept(), "waits for carl's branch");
		assertTrue(dora.accept(true));
		assertEquals(Map.of("dora", 2, "eve", 4), group(group));
		// cancelAccept puts both steps of the group back to state 0.
		dora.cancelAccept();
		assertEquals(Map.of("dora", 0, "eve", 0), group(group));

		deal("carl", "agree");
		assertTrue(open("eve").accept());
		assertEquals(Map.of("dora", 4, "eve", 2), group(group));

		NodeReceiver amy = new NodeReceiver("amy", "Amy");
		// copy writes the new step's id into the NodeReceiver passed in, and the lines below read
		// it from there.
		open("bob").copy(List.of(amy));
		assertEquals(9, dao.loadStep(amy.getStepId()).getState());
		assertTrue(FlowContext.loadContext(dao, container, amy.getStepId(), dao).setRead());
		assertEquals(10, dao.loadStep(amy.getStepId()).getState());
		assertEquals(List.of("copyReply"), actions("amy"), "a read copy can be answered");
	}

	@Test
	void variableSetWhileSendingIsReadByAScriptOfALaterContext() throws Exception {
		FlowContext apply = start(5);
		apply.send("submit");
		apply.saveData(); // sending keeps no variables: the caller saves after it
		FlowContext bob = open("bob");
		// The script runs in bob's freshly loaded context and reads the variable that the send set
		// and saveData stored.
		assertEquals("bob,carl", ScriptExecutor.execute(new Script("$reviewers", "bsh"), bob.getScriptContext(), bob.getFlow().getScripts()));
	}
}
