/*
 * Tests how FText templates and FSession values are filled from a FormContext's text context, a
 * map of the form's values with extra keys for choices. filledContext fills the extended example
 * form plus a color select and one review copy for bob. The tests render templates with ${...}
 * placeholders and probe choice keys of the form name_option, each mapped to a list that is empty
 * when the test fails.
 */
package net.galnenia.valmiki.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import net.galnenia.valmiki.form.components.FInput;
import net.galnenia.valmiki.form.components.FSelectable;
import net.galnenia.valmiki.form.components.FSession;
import net.galnenia.valmiki.form.components.FText;

class FormTextTest {

	private static FormContext filledContext() throws Exception {
		WebForm form = FormContextTest.createForm();
		FSelectable color = new FSelectable();
		color.setName("color");
		form.getPage("apply").addComponent(color);
		FormContext ctx = new FormContext(form);
		ctx.setValue("name", "Alice");
		ctx.setValue("amount", "1200");
		ctx.setValue("reason", "trip");
		ctx.setValue("urgent", "1");
		ctx.setValue("color", "red");
		ctx.addRepeatablePage("review", "bob");
		ctx.setValue("review.bob.opinion", "agree");
		return ctx;
	}

	/**
	 * A choice key maps to a list; a non-empty list means the tested condition holds.
	 */
	private static boolean selected(Map<String, Object> textContext, String key) {
		return !((List<?>)textContext.get(key)).isEmpty();
	}

	@Test
	void textFillsTemplatesFromTheTextContext() throws Exception {
		FormContext ctx = filledContext();
		FText summary = (FText)ctx.getForm().getComponent("summary");
		// The example's summary renders urgent as a filled box with its label when 1 and as an
		// empty box with no label when 0.
		assertEquals("Alice asks for 1200 (■ urgent): trip", summary.getText(ctx));
		ctx.setValue("urgent", "0");
		assertEquals("Alice asks for 1200 (□ ): trip", summary.getText(ctx));

		FText text = new FText() {};
		// Date placeholders come from the current calendar with months counted from 1, and a whole
		// repeatable page prints as a map from copy to values.
		text.setText("${date}|${year}-${month}-${day}|${apply.name}|${review}");
		Calendar now = Calendar.getInstance();
		assertEquals(String.format("%tF|%d-%d-%d|Alice|{bob={opinion=agree}}", now, now.get(Calendar.YEAR),
				now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH)), text.getText(ctx));

		Map<String, Object> textContext = ctx.getTextContext();
		assertSame(ctx.getFormData().getPage("apply"), textContext.get("apply"));
		assertTrue(selected(textContext, "color_red"));
		assertTrue(selected(textContext, "urgent_0"));

		FSession session = new FSession();
		session.setDataType(FInput.INTEGER);
		// The template gives the text 12000, which the integer data type turns into the long
		// 12000.
		session.setSessionValue("${amount}0");
		assertEquals(12000L, session.getSessionValue(ctx));
	}

	@Test
	void choiceTestsAndKeyForms() throws Exception {
		Map<String, Object> textContext = filledContext().getTextContext();
		// color_blue_red lists two options and holds when either is chosen; a double underscore
		// reads as none of the listed options, so color__blue holds while color__blue_red does
		// not.
		assertFalse(selected(textContext, "color_blue"));
		assertTrue(selected(textContext, "color_blue_red"));
		assertFalse(selected(textContext, "color_reddish"), "a longer option is another option");
		assertTrue(selected(textContext, "color__blue"));
		assertFalse(selected(textContext, "color__blue_red"));
		assertTrue(textContext.containsKey("color_red"));

		// A field is also reached as page_field, and name2 gives name's value.
		assertEquals("Alice", textContext.get("apply_name"));
		assertEquals("Alice", textContext.get("name2"));
		assertTrue(textContext.containsKey("name2"));
	}
}
