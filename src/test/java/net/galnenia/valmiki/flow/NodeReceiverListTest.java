/*
 * Builds NodeReceiverList values from ids and checks that add, sub and multiply return new lists
 * in a set order while union changes its receiver. It also checks how SelectMode.getSelectMode
 * parses mode strings into SelectMode values and select types, and that it returns null for
 * strings it rejects.
 */
package net.galnenia.valmiki.flow;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Receiver lists and select modes as receiver scripts build them. */
class NodeReceiverListTest {

	static NodeReceiverList list(String... receivers) {
		NodeReceiverList list = new NodeReceiverList();
		for (String receiver : receivers) {
			// The display name is the upper-cased id; for example u1 becomes U1.
			list.addReceiver(new NodeReceiver(receiver, receiver.toUpperCase()));
		}
		return list;
	}

	static List<String> ids(NodeReceiverList list) {
		List<String> ids = new ArrayList<>();
		for (NodeReceiver receiver : list.getReceiverList()) {
			ids.add(receiver.getReceiver());
		}
		return ids;
	}

	@Test
	void listOperationsAndSelectModes() {
		NodeReceiverList a = list("u1", "u2");
		NodeReceiverList b = list("u2", "u3");
		// The result keeps a's order and appends b's new ids, so u2 appears only once.
		assertEquals(List.of("u1", "u2", "u3"), ids(a.add(b)));
		assertEquals(List.of("u1"), ids(a.sub(b)));
		assertEquals(List.of("u2"), ids(a.multiply(b)));
		assertEquals(List.of("u1", "u2"), ids(a), "the operators leave their operands alone");
		// Unlike the operators above, union changes a itself.
		a.union(b);
		assertEquals(List.of("u1", "u2", "u3"), ids(a));

		// A leading "!" sets the third value to true. "*" and "+" give -1 as the second value, and
		// a pair such as "0,3" is taken as written.
		assertEquals(new SelectMode(0, 1, false), SelectMode.getSelectMode("?"));
		assertEquals(new SelectMode(1, 1, false), SelectMode.getSelectMode("1"));
		assertEquals(new SelectMode(1, 1, true), SelectMode.getSelectMode("!1"));
		assertEquals(new SelectMode(0, -1, false), SelectMode.getSelectMode("*"));
		assertEquals(new SelectMode(1, -1, false), SelectMode.getSelectMode("+"));
		assertEquals(new SelectMode(1, -1, true), SelectMode.getSelectMode("!+"));
		assertEquals(new SelectMode(0, 3, false), SelectMode.getSelectMode("0,3"));
		assertEquals(new SelectMode(2, -1, true), SelectMode.getSelectMode("!2,*"));
		assertEquals(SelectType.multiple_require_select, SelectMode.getSelectMode("!2,*").getSelectType());
		assertNull(SelectMode.getSelectMode("x"));
		// A pair whose first number is larger than its second gives null, as does "x".
		assertNull(SelectMode.getSelectMode("3,1"));
	}
}
