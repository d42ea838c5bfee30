/*
 * Evaluates the leave flow's BeanShell scripts against a ScriptContext made fresh before each
 * test, for a new instance created by u1. Conditions, script node names and properties are run
 * with the flow's scripts loaded first, so their functions are available. Variables written by a
 * script go to the instance's title or context variables, and the step variables are checked when
 * no step exists.
 */
package net.galnenia.valmiki.flow;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** A flow's BeanShell scripts run with the ScriptContext of a new instance. */
class FlowScriptTest {

	Flow flow;
	FlowInstance instance;
	ScriptContext context;

	@BeforeEach
	void newInstance() throws Exception {
		// Turning the resource URL into a File needs the test resources to be a directory on disk,
		// not entries inside a jar.
		flow = new FileXmlFlowLoader(new File(getClass().getResource("definition").toURI()).getPath()).loadFlow("leave");
		instance = new FlowInstance();
		instance.setCreator("u1");
		instance.setCreatorName("User One");
		// A new FlowService context for the instance produces the ScriptContext that every test
		// shares.
		context = FlowService.createByNewInstance(null, flow, instance, null).createScriptContext(null, true);
	}

	@Test
	void conditionNodeNameAndPropertyRunAfterTheFlowScripts() throws Exception {
		// the first start route's condition is false and skipped, the second one's is true
		assertEquals("check", FlowUtils.getStartNode(flow, context).getNodeId());
		assertEquals("Hi u1 check", flow.getNode("check").getNodeName(context));
		FlowNode apply = flow.getNode("apply");
		// The limit script calls greet from the flow scripts with the creator id, giving "Hi u1!".
		assertEquals("Hi u1!", apply.getProperty("limit", context));
		assertInstanceOf(Script.class, apply.getProperty("limit", null), "no context: the raw script");
		assertNull(flow.getNode("check").getNodeName(null), "no context: a script name is not run");
		assertEquals("false", apply.getProperty("waitfor", context));
	}

	@Test
	void scriptReadsOperatorAndCreatorAndSetsTitleAndVariables() throws Exception {
		Script script = new Script("$title = greet($operatorId) + \"/\" + $creatorId;\n"
				+ "$name = $creatorId + \"-x\";\n"
				+ "seen = $missing == null && $days == null;\n"
				+ "seen;", "bsh");
		// The value of the last statement, seen, is the result: both unset variables read as null.
		assertEquals(Boolean.TRUE, ScriptExecutor.execute(script, context, flow.getScripts()));
		assertEquals("Hi u1/u1", instance.getTitle());
		// $title goes to the instance title, so only name ends up among the context variables.
		assertEquals(Map.of("name", "u1-x"), instance.getContextVariables());
	}

	@Test
	void stepVariablesWithoutAStepAndTheEndVariable() throws Exception {
		// Without a step, both variables read as empty strings, leaving just the separator.
		assertEquals("|", ScriptExecutor.execute(new Script("$preStepId + \"|\" + $firstNodeId", "bsh"), context, flow.getScripts()));
		assertEquals(Boolean.FALSE, ScriptExecutor.execute(new Script("$end", "bsh"), context, flow.getScripts()));
		context.setNextNodeIds(List.of("check", "#end"));
		// $end becomes true once #end is among the next node ids.
		assertEquals(Boolean.TRUE, ScriptExecutor.execute(new Script("$end", "bsh"), context, flow.getScripts()));
	}

	@Test
	void failingScriptIsAWorkFlowExceptionNamingTheFlow() {
		// Evaluating the broken property throws a WorkFlowException whose message contains the
		// flow id leave.
		WorkFlowException ex = assertThrows(WorkFlowException.class, () -> flow.getNode("apply").getProperty("broken", context));
		assertTrue(ex.getMessage().contains("leave"), ex.getMessage());
	}
}
