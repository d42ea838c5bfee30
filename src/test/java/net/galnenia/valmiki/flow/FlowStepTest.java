/*
 * Checks that each step state from -1 to 20 has a name, that words.properties holds a word under
 * cyan.valmiki.flow.step followed by that name, and that getStateString returns that word; state
 * 21 gives null from both methods.
 */
package net.galnenia.valmiki.flow;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** The words of the step states. */
class FlowStepTest {

	@Test
	void eachStateHasItsShippedWord() throws Exception {
		Properties words = new Properties();
		try (InputStream in = getClass().getResourceAsStream("/net/galnenia/commons/util/language/words.properties")) {
			// Properties.load with an InputStream reads ISO-8859-1, so a UTF-8 reader is used to
			// read the words correctly.
			words.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		}
		assertEquals("wait", FlowStep.getStateName(-1));
		assertEquals("waiting", FlowStep.getStateString(FlowStep.WAIT));
		assertEquals("dealt", FlowStep.getStateString(FlowStep.DEALED));
		// Both ends are included, so 22 states are checked.
		for (int state = -1; state <= 20; state++) {
			String word = words.getProperty("cyan.valmiki.flow.step." + FlowStep.getStateName(state));
			assertNotNull(word, "state " + state);
			assertEquals(word, FlowStep.getStateString(state), "state " + state);
		}
		assertNull(FlowStep.getStateName(21));
		assertNull(FlowStep.getStateString(21));
	}
}
