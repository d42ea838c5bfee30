/*
 * Edits stored instances through FlowController. Each test starts an instance with start("41") or
 * start("42"), moves it on with FlowContext calls, then queries or changes it through controller
 * and checks the stored steps through states, step, id and instanceState. It covers the instance
 * structure, changes to nodes, receivers and steps, and the controller versions of stop,
 * cancelSend, back, cancel, restore and delete.
 */
package net.galnenia.valmiki.flow;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * 通过FlowController管理已保存的流程实例
 */
class FlowControllerTest extends StoredFlowSupport {

	@Test
	void instanceStructGroupsStepsWithCopiesAndPassesUnderTheirStep() throws Exception {
		FlowContext f = start("42");
		f.copy(to("carol"));
		f.pass(to("erin"));
		f.send("fork");
		// Copies and passes get no entries of their own. Three remain: the first step's, x's, and
		// y's, which holds both the carol and erin steps.
		List<StepStruct> structs = controller(f).getInstanceStruct().getSteps();
		assertEquals(3, structs.size());
		StepStruct first = structs.get(0);
		assertEquals(List.of(f.getStep().getStepId()), first.getStepIds());
		assertEquals(1, first.getCopySteps().size());
		assertEquals("carol", first.getCopySteps().get(0).getReceiver());
		assertEquals(1, first.getPassSteps().size());
		assertEquals("erin", first.getPassSteps().get(0).getReceiver());
		assertEquals("x", structs.get(1).getNodeId());
		assertEquals(List.of(id(f, "y", "carol"), id(f, "y", "erin")), structs.get(2).getStepIds());
	}

	@Test
	void changeNodeChangeReceiversAddStepAndDeletesEditTheStoredSteps() throws Exception {
		FlowContext f = start("42");
		f.send("fork");
		FlowController controller = controller(f);
		String left = step(f, "x", "bob").getGroupId();
		String right = step(f, "y", "carol").getGroupId();

		// changeNode moves the whole right group, carol and erin, to node j and gives it the name
		// Join.
		controller.changeNode(right, "j", "Join");
		// changeReceivers puts frank in place of bob, and the step keeps the left group id.
		controller.changeReceivers(left, to("frank"));
		// addStep adds gina's step on k after the first step, as the preStepId check below
		// confirms.
		controller.addStep(f.getStep().getStepId(), "k", "Go on", to("gina"));
		assertEquals(List.of("f:alice:3", "j:carol:0", "j:erin:0", "x:frank:0", "k:gina:0"), states(f));
		assertEquals("Join", step(f, "j", "erin").getNodeName());
		assertEquals(left, step(f, "x", "frank").getGroupId());
		assertEquals(f.getStep().getStepId(), step(f, "k", "gina").getPreStepId());

		controller.deleteStep(id(f, "k", "gina"));
		// deleteStepGroup removes both j steps at once, leaving only the first step and frank's.
		controller.deleteStepGroup(right);
		assertEquals(List.of("f:alice:3", "x:frank:0"), states(f));
	}

	@Test
	void stopStepDealsTheStepAndClosesTheRestOfItsGroup() throws Exception {
		FlowContext f = start("42");
		f.send("fork");
		String carol = id(f, "y", "carol");
		// stopStep returns false here; carol's step is dealt, erin's goes to state 5, and the
		// instance stays open.
		assertFalse(controller(f).stopStep(carol));
		assertEquals(List.of("f:alice:3", "x:bob:0", "y:carol:3"), states(f));
		assertEquals(5, stateInGroup(step(f, "y", "carol").getGroupId(), "erin"));
		assertEquals(0, instanceState(f));
	}

	@Test
	void cancelSendAndBackThroughTheController() throws Exception {
		FlowContext a = start("41");
		a.send("toB");
		String first = a.getStep().getStepId();
		// Cancelling the first step's send removes the b steps and reopens alice's step.
		controller(a).cancelSend(first);
		assertEquals(List.of("a:alice:2"), states(a));

		open(first).send("toB");
		// Sending bob's step back gives the same states as FlowContext.back in the instance tests.
		controller(a).back(id(a, "b", "bob"));
		assertEquals(List.of("a:alice:6", "b:bob:8", "b:dave:0"), states(a));
	}

	@Test
	void cancelInstanceReopensTheLastEndStepAndDeleteInstanceRemovesAll() throws Exception {
		FlowContext a = start("41");
		a.send("toC");
		send(a, "c", "carol", "end");
		assertEquals(1, instanceState(a));
		// Cancelling the ended instance reopens its last step for zed and opens the instance
		// again.
		controller(a).cancelInstance(List.of("zed"));
		assertEquals(List.of("a:alice:3", "c:zed:2"), states(a));
		assertEquals(0, instanceState(a));

		// deleteInstance removes every step as well as the instance record.
		controller(a).deleteInstance();
		assertEquals(List.of(), states(a));
		assertNull(dao.loadInstance(a.getInstance().getInstanceId()));
	}
}
