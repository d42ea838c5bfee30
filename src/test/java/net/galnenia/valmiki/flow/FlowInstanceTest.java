/*
 * Runs FlowContext operations on instances started with start("41") or start("42") and checks the
 * stored steps through states, step and stateInGroup. It covers back, cancelSend and whether it is
 * allowed, turn, copy and pass with reply and end, stop and restore, a join step waiting on a
 * parallel branch, and work-sheet items filled by FlowUtils.
 */
package net.galnenia.valmiki.flow;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * 已保存的流程实例上的回退、撤回、转办、办毕与传阅、停止与恢复、并行汇合和待办项
 */
class FlowInstanceTest extends StoredFlowSupport {

	@Test
	void backReturnsAStepToTheOneBeforeItButNotAFirstStep() throws Exception {
		FlowContext a = start("41");
		a.send("toB");
		open(id(a, "b", "bob")).back();
		// The send to b made steps for bob and dave. Only bob's step is sent back, and dave's
		// stays at 0.
		assertEquals(List.of("a:alice:6", "b:bob:8", "b:dave:0"), states(a));
		FlowContext first = open(a.getStep().getStepId());
		// A first step has no step before it, so back throws.
		assertThrows(WorkFlowException.class, first::back);
	}

	@Test
	void cancelSendRemovesTheNextStepsUntilOneIsAccepted() throws Exception {
		FlowContext f = start("42");
		f.send("fork");
		assertTrue(f.isCancelSendable());
		// Before anyone accepts, cancelSend succeeds and removes both fork steps.
		assertEquals(true, f.cancelSend());
		assertEquals(List.of("f:alice:2"), states(f));
		f.send("fork");
		open(id(f, "y", "carol")).accept();
		// Once carol accepts, the send can no longer be cancelled.
		assertFalse(f.isCancelSendable());
		assertEquals(List.of("f:alice:3", "x:bob:0", "y:carol:2"), states(f));
	}

	@Test
	void turnHandsTheStepToOthersOnTheSameNode() throws Exception {
		FlowContext a = start("41");
		a.send("toB");
		FlowContext b = open(id(a, "b", "bob"));
		b.accept();
		b.turn(to("erin"));
		// turn closes bob's step and adds erin's on the same node b, with bob's step as its
		// predecessor.
		assertEquals(List.of("a:alice:3", "b:bob:3", "b:dave:0", "b:erin:0"), states(a));
		assertEquals(b.getStep().getStepId(), step(a, "b", "erin").getPreStepId());
	}

	@Test
	void copyAndPassMakeOneOpenStepPerReceiverThatReplyAndEndClose() throws Exception {
		FlowContext a = start("41");
		a.copy(to("carol"));
		a.copy(to("carol"));
		a.pass(to("erin"));
		a.pass(to("erin"));
		// A repeated copy or pass to the same receiver makes no second open step.
		assertEquals(List.of("a:alice:2", "#copy:carol:9", "#pass:erin:12"), states(a));

		FlowContext copy = open(id(a, "#copy", "carol"));
		assertEquals(a.getStep().getStepId(), copy.getStep().getPreStepId());
		copy.setRead();
		copy.reply();
		FlowContext pass = open(id(a, "#pass", "erin"));
		pass.setRead();
		pass.end();
		// Replying to the copy and ending the pass also change the state of alice's step.
		assertEquals(List.of("a:alice:15", "#copy:carol:11", "#pass:erin:14"), states(a));
	}

	@Test
	void stopStopsTheOpenStepsAndRestoreOpensThemAgain() throws Exception {
		FlowContext a = start("41");
		a.send("toB");
		open(id(a, "b", "bob")).accept();
		// stop returns the event text, and the beforestop event records the operator in a
		// variable.
		assertEquals("stopped by alice", a.stop());
		assertEquals("alice", a.getInstance().getContextVariable("beforestop"));
		assertEquals(1, instanceState(a));
		assertEquals(List.of("a:alice:3", "b:bob:18", "b:dave:18"), states(a));

		controller(a).restoreInstance();
		assertEquals(0, instanceState(a));
		// Restoring reopens the instance; bob's accepted step and dave's open step get back their
		// earlier states.
		assertEquals(List.of("a:alice:3", "b:bob:2", "b:dave:0"), states(a));
	}

	@Test
	void theJoinStepWaitsHiddenForTheOtherBranchUnlessItsNodeDoesNotWait() throws Exception {
		FlowContext f = start("42");
		f.send("fork");
		age(f, 1);
		send(f, "x", "bob", "toJ");
		FlowStep join = step(f, "j", "dave");
		// -1 is the state that FlowStepTest names "wait": the join step stays hidden while carol's
		// group is open.
		assertEquals(-1, join.getState());
		assertEquals(step(f, "y", "carol").getGroupId(), join.getWaitForGroup());

		FlowContext y = send(f, "y", "carol", "toJ");
		join = step(f, "j", "dave");
		assertEquals(0, join.getState());
		assertEquals("", join.getWaitForGroup());
		// When the other branch arrives, the same step is reused with both senders as
		// predecessors, in order of arrival.
		assertEquals(List.of(id(f, "x", "bob"), y.getStep().getStepId()), join.getPreStepIds());
		// Sending back toward bob alone drops him from the predecessors, and the step waits hidden
		// again.
		controller(f).back(join.getStepId(), new String[] { id(f, "x", "bob") });
		join = step(f, "j", "dave");
		assertEquals(List.of(y.getStep().getStepId()), join.getPreStepIds(), "sent back to one of its steps only");
		assertEquals(List.of("f:alice:3", "x:bob:6", "y:carol:3", "j:dave:-1"), states(f), "it waits hidden again");

		FlowContext other = start("42");
		other.send("fork");
		age(other, 1);
		send(other, "x", "bob", "toK");
		// Node k does not wait, so its step opens at once even though the y branch is still open.
		assertEquals(0, step(other, "k", "dave").getState());
		assertEquals("", step(other, "k", "dave").getWaitForGroup());
	}

	@Test
	void workSheetItemsGetTheirStepsSourcesAndWhomTheyWaitFor() throws Exception {
		FlowContext f = start("42");
		f.send("fork");
		age(f, 1);
		send(f, "x", "bob", "toJ");
		open(id(f, "y", "erin")).accept();
		FlowWorkSheetItem join = item(step(f, "j", "dave"));
		FlowWorkSheetItem right = item(dao.getStepsInGroup(step(f, "y", "erin").getGroupId()).get(0));
		// Fills the bare items made by item from the dao: their steps, names, sources, receivers
		// and the groups they wait for.
		FlowUtils.initWorkSheetItemList(List.of(join, right), dao);

		assertEquals(1, join.getSteps().size());
		assertEquals("Join", join.getNodeName());
		assertEquals("BOB", join.getSourceName());
		assertEquals(List.of("DAVE"), join.getReceiverList());
		assertEquals(1, join.getWaitForItems().size());
		assertEquals(right.getGroupId(), join.getWaitForItems().get(0).getGroupId());
		assertEquals(List.of("ERIN"), join.getWaitForItems().get(0).getReceiverList());

		assertEquals(2, right.getSteps().size());
		assertEquals(List.of("CAROL", "ERIN"), right.getReceiverList());
		assertEquals("Alice", right.getSourceName());
		assertEquals("erin", right.getDealer());
	}

	@Test
	void anOpenCopyOlderThanFiveMinutesIsNotReused() throws Exception {
		FlowContext a = start("41");
		a.copy(to("carol"));
		age(a, 6);
		a.copy(to("carol"));
		// The first copy was made more than five minutes earlier, so a new one is made instead of
		// reusing it.
		assertEquals(List.of("a:alice:2", "#copy:carol:9", "#copy:carol:9"), states(a));
	}

	@Test
	void aStepSharingItsGroupIsSentBackOnlyOnceAcceptedAndThenClosesItsGroup() throws Exception {
		FlowContext f = start("42");
		f.send("fork");
		String carol = id(f, "y", "carol");
		// Sending back a step that shares its group fails until that step is accepted.
		assertThrows(WorkFlowException.class, () -> open(carol).back());
		open(carol).accept();
		open(carol).back();
		assertEquals(List.of("f:alice:6", "x:bob:0", "y:carol:8"), states(f));
		// After carol sends back, erin's step in the same group ends at state 5.
		assertEquals(5, stateInGroup(step(f, "y", "carol").getGroupId(), "erin"));
	}

	@Test
	void cancelSendableOnlyWhileTheNextStepIsUndealtAndHasNoFollowerNotEvenACopy() throws Exception {
		FlowContext a = start("41");
		a.send("toB");
		FlowContext bob = open(id(a, "b", "bob"));
		bob.accept();
		FlowContext first = open(a.getStep().getStepId());
		assertTrue(first.isCancelSendable());
		assertFalse(first.isCancelSendableWithoutAccept());
		bob.copy(to("zed"));
		assertFalse(first.isCancelSendable());
		// bob's copy to zed counts as a follower, so cancelSend returns false and leaves every
		// step as it was.
		assertEquals(false, first.cancelSend());
		assertEquals(List.of("a:alice:3", "b:bob:2", "b:dave:0", "#copy:zed:9"), states(a));
	}

	private static FlowWorkSheetItem item(FlowStep step) {
		// Sets only the step, group and receiver ids; initWorkSheetItemList fills in the rest.
		FlowWorkSheetItem item = new FlowWorkSheetItem();
		item.setStepId(step.getStepId());
		item.setGroupId(step.getGroupId());
		item.setReceiver(step.getReceiver());
		return item;
	}
}
