/*
 * Loads a leave flow definition, copied from a test resource into a fresh temporary directory,
 * through FileXmlFlowLoader or a FlowContainer built on it. The tests check the parsed start
 * routes, nodes, properties, events, actions and scripts. They also check that the container
 * returns the cached flow until the file changes, that a flow saved with XmlFlowSaver loads back
 * to the same description, and that unknown ids give null while a missing file throws.
 */
package net.galnenia.valmiki.flow;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.galnenia.commons.util.xml.XmlUtils;

/** Loading a flow definition from its XML file through a FlowContainer, and saving it back. */
class FlowDefinitionTest {

	/**
	 * JUnit gives each test its own empty directory, so copies never clash across tests.
	 */
	@TempDir
	Path dir;

	/** Copies the test flow into dir as id.xml. */
	File copyFlow(String id) throws Exception {
		File file = dir.resolve(id + ".xml").toFile();
		// The path is resolved against this class's package. Files.copy fails if the target
		// already exists, so each id is copied only once per test.
		try (InputStream in = getClass().getResourceAsStream("definition/leave.xml")) {
			Files.copy(in, file.toPath());
		}
		return file;
	}

	@Test
	void containerLoadsCachesAndReloadsChangedFile() throws Exception {
		File file = copyFlow("leave");
		// Backdated by a minute so the file is clearly older than the first load, while the edit
		// below is stamped a second in the future.
		file.setLastModified(System.currentTimeMillis() - 60_000);
		FlowContainer container = new FlowContainer(new FileXmlFlowLoader(dir.toString()), 1);
		Flow flow = container.get("leave");

		assertEquals("leave", flow.getFlowId());
		assertEquals(1, flow.getScripts().size());
		assertTrue(flow.getScripts().get(0).getScript().contains("String greet"));
		assertEquals("bsh", flow.getScripts().get(0).getType());
		assertEquals("$ended = true;", flow.getEvent("end").getScript());
		List<String> starts = new ArrayList<>();
		for (Route route : flow.getStartRoutes()) {
			starts.add(route.getNextNodeId());
		}
		// Start routes keep their file order, and the same node may appear twice, each time under
		// a different condition.
		assertEquals(List.of("apply", "check", "apply"), starts);
		assertEquals("greet($creatorId).equals(\"Hi u1\")", flow.getStartRoutes().get(1).getCondition().getScript());
		assertNull(flow.getStartRoutes().get(2).getCondition());

		FlowNode apply = flow.getNode("apply");
		// A literal name comes back as a String, while the check node's scripted name below comes
		// back as a Script.
		assertEquals("Apply", apply.getNodeNameObject());
		assertEquals("$creator", apply.getReceiver().getScript());
		assertEquals(Set.of("check", "#end"), apply.getNextNodeIds());
		assertEquals("false", apply.getProperty("waitfor"));
		// The limit property stays an unevaluated Script when loaded; FlowScriptTest evaluates it
		// with a context.
		assertInstanceOf(Script.class, apply.getProperty("limit"));
		assertEquals("$sent = 1;", apply.getEvent("send").getScript());

		List<Action> actions = apply.getActions();
		assertEquals(3, actions.size());
		RouteGroup submit = (RouteGroup) actions.get(0);
		assertEquals("submit", submit.getActionId());
		assertEquals("Submit", submit.getActionNameObject());
		assertEquals("true", submit.getProperty("submit"));
		Route route = submit.getRoutes().get(0);
		assertEquals("check", route.getNextNodeId());
		assertEquals("$days > 3", route.getCondition().getScript());
		assertEquals("$operator", route.getReceiver().getScript());
		assertEquals("#end", submit.getRoutes().get(1).getNextNodeId());
		ScriptAction print = (ScriptAction) apply.getAction("print");
		assertTrue(print.isClient());
		assertEquals("print(\"printed\");", print.getScript().getScript());
		assertEquals("$editable", print.getCondition().getScript());
		assertInstanceOf(DefaultAction.class, apply.getAction("stop"));

		Object checkName = flow.getNode("check").getNodeNameObject();
		assertEquals("greet($creatorId) + \" check\"", ((Script) checkName).getScript());

		Thread.sleep(5);
		assertSame(flow, container.get("leave"), "unchanged file: the cached flow");

		// Only the apply name attribute changes, so a reload shows up as the new name on the apply
		// node.
		Files.writeString(file.toPath(), Files.readString(file.toPath()).replace("name=\"Apply\"", "name=\"Apply again\""));
		file.setLastModified(System.currentTimeMillis() + 1_000);
		Thread.sleep(5);
		Flow reloaded = container.get("leave");
		assertNotSame(flow, reloaded);
		assertEquals("Apply again", reloaded.getNode("apply").getNodeNameObject());
	}

	@Test
	void savedFlowLoadsAgainWithSameNodesActionsAndRoutes() throws Exception {
		copyFlow("leave");
		FileXmlFlowLoader loader = new FileXmlFlowLoader(dir.toString());
		Flow flow = loader.loadFlow("leave");
		try (OutputStream out = new FileOutputStream(dir.resolve("saved.xml").toFile())) {
			// Written as saved.xml, so the loader finds it under the id "saved" in the same
			// directory.
			XmlUtils.saveDocument(out, XmlFlowSaver.save(flow), "utf-8");
		}
		Flow saved = loader.loadFlow("saved");

		// Equal descriptions alone would pass if both flows lost the same part, so the contains
		// checks below pin particular pieces.
		assertEquals(describe(flow), describe(saved));
		assertTrue(describe(saved).contains("node check name=script:greet($creatorId) + \" check\""));
		assertTrue(describe(saved).contains("next=[check, #end]"));
		assertTrue(describe(saved).contains("group action=script:$routed = true;"));
		assertTrue(describe(saved).contains("route check if script:$days > 3 to script:$operator receiverSelectMode=0,*"));
	}

	/** The nodes, actions, routes, events and scripts of a flow as text. */
	static String describe(Flow flow) {
		StringBuilder text = new StringBuilder();
		for (Route route : flow.getStartRoutes()) {
			text.append("start ").append(route(route)).append('\n');
		}
		for (FlowNode node : flow.getNodes()) {
			text.append("node ").append(node.getNodeId()).append(" name=").append(value(node.getNodeNameObject()))
					.append(" receiver=").append(value(node.getReceiver())).append(" events=").append(node.getEventNames())
					.append(" next=").append(node.getNextNodeIds()).append('\n');
			for (String name : node.getPropertyNames()) {
				text.append("  property ").append(name).append('=').append(value(node.getProperty(name))).append('\n');
			}
			for (Action action : node.getActions()) {
				text.append("  action ").append(action.getActionId()).append(' ').append(action.getClass().getSimpleName())
						.append(" name=").append(action.getActionNameObject()).append(" condition=").append(value(action.getCondition()));
				if (action instanceof ScriptAction) {
					text.append(" script=").append(value(((ScriptAction) action).getScript()));
				}
				text.append('\n');
				if (action instanceof RouteGroup) {
					text.append("    group action=").append(value(((RouteGroup) action).getAction())).append('\n');
					for (Route route : ((RouteGroup) action).getRoutes()) {
						text.append("    route ").append(route(route)).append('\n');
					}
				}
			}
		}
		text.append("events ").append(flow.getEventNames()).append(" scripts");
		for (Script script : flow.getScripts()) {
			text.append(' ').append(value(script));
		}
		return text.toString();
	}

	static String route(Route route) {
		// For example "check if script:$days > 3 to script:$operator" followed by each route
		// property, such as receiverSelectMode=0,*.
		StringBuilder text = new StringBuilder(route.getNextNodeId() + " if " + value(route.getCondition()) + " to " + value(route.getReceiver()));
		for (String name : route.getPropertyNames()) {
			text.append(' ').append(name).append('=').append(value(route.getProperty(name)));
		}
		return text.toString();
	}

	static String value(Object value) {
		// Scripts are shown by their text with a script: prefix; anything else goes through
		// String.valueOf, so a missing condition prints as null.
		return value instanceof Script ? "script:" + ((Script) value).getScript() : String.valueOf(value);
	}

	@Test
	void unknownIdsGiveNullAndAMissingFileFailsNamingTheFlow() throws Exception {
		copyFlow("leave");
		FileXmlFlowLoader loader = new FileXmlFlowLoader(dir.toString());
		Flow flow = loader.loadFlow("leave");
		assertNull(flow.getNode("nope"));
		assertNull(flow.getNode("apply").getAction("nope"));
		assertNull(flow.getEvent("nope"));

		WorkFlowException ex = assertThrows(WorkFlowException.class, () -> loader.loadFlow("missing"));
		// The message must name the missing flow id.
		assertTrue(ex.getMessage().contains("missing"), ex.getMessage());
	}
}
