/*
 * Runs the leave flow on a fresh in-memory DAO and then the form example. main first sets the
 * static dao and container, which deal and print both read, so those helpers work only after that
 * setup. amy creates, saves and submits an instance; bob, carl and dora each load their latest
 * step in it, accept it and act; print shows every step after bob and again at the end.
 */
package net.galnenia.valmiki.example;

import java.util.HashMap;
import java.util.Map;

import net.galnenia.valmiki.flow.FileXmlFlowLoader;
import net.galnenia.valmiki.flow.FlowContainer;
import net.galnenia.valmiki.flow.FlowContext;
import net.galnenia.valmiki.flow.FlowInstance;
import net.galnenia.valmiki.flow.FlowStep;

/**
 * 示例：在H2内存数据库上运行请假流程（example/flows/1.xml）：
 * 申请人提交后分给组长和人事两人审核（分支），两人都同意后经理批准（汇合）并结束流程；然后运行表单示例。
 */
public class Main {

	private static ExampleFlowDao dao;
	private static FlowContainer container;

	public static void main(String[] args) throws Exception {
		Map<String, String> names = new HashMap<>();
		for (String user : new String[] { "amy", "bob", "carl", "dora", "eve" }) {
			// Display names capitalise the first letter of each id, so "amy" becomes "Amy".
			names.put(user, user.substring(0, 1).toUpperCase() + user.substring(1));
		}
		dao = new ExampleFlowDao(names);
		// Flows are read from example/flows/<id>.xml, and 60000 is handed to the container as its
		// expiry.
		container = new FlowContainer(new FileXmlFlowLoader("example/flows"), 60000);

		// 申请人新建流程实例，填写请假天数，保存并提交
		FlowInstance instance = new FlowInstance();
		instance.setCreator("amy");
		instance.setCreatorName(names.get("amy"));
		// The dao is passed both as the DAO and as the enhancer; flow "1" comes from
		// example/flows/1.xml.
		FlowContext context = FlowContext.newContext(dao, container.get("1"), instance, dao);
		context.getScriptContext().setContextVariable("days", 5);
		System.out.println("amy save: " + context.save());
		System.out.println("amy submit: " + context.send("submit"));
		// The id is read only after save and submit, and deal and print need it to find the
		// instance's steps.
		String instanceId = instance.getInstanceId();

		// 组长先同意：经理们（同一组）的步骤等待人事的分支
		deal(instanceId, "bob", "agree");
		print(instanceId);
		// 人事同意后汇合，经理之一批准，流程结束
		deal(instanceId, "carl", "agree");
		deal(instanceId, "dora", "finish");
		print(instanceId);

		FormExample.run();
	}

	/**
	 * 接收人打开待办，签收并执行动作
	 */
	private static void deal(String instanceId, String receiver, String actionId) throws Exception {
		// Only the receiver's most recent step in the instance is used; it is loaded and accepted
		// before send runs the action.
		String stepId = dao.getLastStepIdWithReceiver(instanceId, receiver);
		FlowContext context = FlowContext.loadContext(dao, container, stepId, dao);
		context.accept();
		Object result = context.send(actionId);
		System.out.println(receiver + " " + actionId + ": " + result);
	}

	private static void print(String instanceId) throws Exception {
		FlowInstance instance = dao.loadInstance(instanceId);
		System.out.println("instance " + instanceId + " \"" + instance.getTitle() + "\", state " + instance.getState());
		for (FlowStep step : dao.getSteps(instanceId)) {
			// A null and an empty group are treated alike, so the suffix appears only for a step
			// that waits on a named group.
			String wait = step.getWaitForGroup() == null || step.getWaitForGroup().isEmpty() ? ""
					: ", waits for group " + step.getWaitForGroup();
			// Pads the node id to 8 columns and the receiver name to 5 so the rows line up.
			System.out.printf("  %-8s %-5s %s%s%n", step.getNodeId(), step.getReceiverName(),
					FlowStep.getStateString(step.getState()), wait);
		}
	}
}
