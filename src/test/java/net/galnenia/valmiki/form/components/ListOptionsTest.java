/*
 * Checks that list components take their options, data and text from their model, and how
 * initOptions selects options by a value.
 */
package net.galnenia.valmiki.form.components;

import static net.galnenia.valmiki.form.components.Fixtures.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.galnenia.valmiki.form.ComponentData;
import net.galnenia.valmiki.form.FormContext;

class ListOptionsTest {

	/**
	 * Joins the values of the selected options with commas; it gives "" when none is selected.
	 */
	static String selected(List<Option> options) {
		return String.join(",", options.stream().filter(Option::isSelected).map(Option::getValue).toList());
	}

	@Test
	void listComponentsGiveOptionsAndTextThroughTheirModel() throws Exception {
		FListBox single = named(new FListBox(), "size");
		// A radio list set to multiple gets a MultipleSelectableData from Colors, and the list box
		// gets a SimpleSelectableData.
		FRadioList multiple = named(new FRadioList(), "colors");
		multiple.setMultiple(true);
		single.setModel(new Colors());
		multiple.setModel(new Colors());
		FormContext context = new FormContext(form(page("p", single, multiple)));
		context.setValue("p.size", "g");
		context.setValue("p.colors", List.of("r", "b"));

		ComponentData size = context.getData("p.size"), colors = context.getData("p.colors");
		assertInstanceOf(SimpleSelectableData.class, size);
		assertEquals("g", selected(single.getOptions(size, context)));
		assertEquals("Green", context.getTextContext().get("p.size"));
		assertInstanceOf(MultipleSelectableData.class, colors);
		assertEquals("r,b", selected(multiple.getOptions(colors, context)));
		assertEquals("Red,Blue", context.getComponentText(colors));
	}

	@Test
	void initOptionsSelectsByOneValueOrByAList() {
		List<Option> options = List.of(new Option("1", "One"), new Option("2", "Two"), new Option(null, "None"));
		// The number 2 selects the option whose value is the text "2". A list selects each option
		// it matches. A value that matches nothing selects none, not even the option with a null
		// value.
		assertEquals("2", selected(FListComponent.initOptions(options, 2)), "a number matches its text");
		assertEquals("1,2", selected(FListComponent.initOptions(options, List.of(1, "2"))));
		assertEquals("", selected(FListComponent.initOptions(options, "x")));
		// List.of forbids changing the list but not its Option objects, so the selection can be
		// set by hand here.
		options.get(0).setSelected(true);
		assertEquals("1", selected(FListComponent.initOptions(options, null)), "no value leaves the selection");
	}
}
