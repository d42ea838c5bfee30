/*
 * Tests getMoPageDatas, which builds from the form's MoPage layouts, under the context's role, a
 * list of pages, groups and components carrying title, data type, pattern, value and edit rules.
 * Components the role hides are dropped, and so are groups and pages left with none. A repeat
 * table yields its visible columns and one MoRow per row, with values keyed by column name.
 */
package net.galnenia.valmiki.form;

import static net.galnenia.valmiki.form.components.Fixtures.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import net.galnenia.valmiki.form.components.*;
import net.galnenia.valmiki.form.components.table.*;
import net.galnenia.valmiki.form.mo.*;

class MoPageDataTest {

	static MoPage moPage(String title, MoGroup... groups) {
		MoPage page = new MoPage();
		page.setTitle(title);
		page.setGroups(List.of(groups));
		return page;
	}

	/**
	 * Each component is titled T plus its full name, so titles in the result can be traced back.
	 */
	static MoGroup group(String title, String... names) {
		MoGroup group = new MoGroup();
		group.setTitle(title);
		for (String name : names) {
			MoComponent component = new MoComponent();
			component.setComponentName(name);
			component.setTitle("T " + name);
			group.getComponents().add(component);
		}
		return group;
	}

	@Test
	void moPageDatasGiveVisibleComponentsWithTheirValues() throws Exception {
		FInput age = named(new FInput(), "age");
		age.setDataType(FInput.INTEGER);
		age.setPattern("\\d+");
		FTextArea memo = named(new FTextArea(), "memo");
		memo.setNullable(true);
		FListBox color = named(new FListBox(), "color");
		color.setMultiple(true);
		color.setModel(new Colors());
		FRepeatTable items = named(new FRepeatTable(), "items");
		items.addComponent(named(new FInput(), "qty"));
		items.addComponent(named(new FTextArea(), "note"));
		// p2 holds only z, which the role hides, so the Other page is expected to vanish.
		WebForm form = form(page("p", age, memo, color, named(new FInput(), "secret"), items), page("p2", named(new FInput(), "z")));
		form.setMoPages(List.of(moPage("Main", group("G1", "p.age", "p.memo", "p.color"), group("G2", "p.secret"), group("G3", "p.items")),
				moPage("Other", group("G4", "p2.z"))));
		FormRole role = new FormRole();
		// Table columns take authority under the page name, p.qty and p.note, not under the table.
		for (String name : List.of("p.age", "p.color", "p.items", "p.qty"))
			role.setAuthority(name, "writable");
		role.setAuthority("p.memo", "readonly");
		for (String name : List.of("p.secret", "p.note", "p2.z"))
			role.setAuthority(name, "hidden");
		form.addRole("clerk", role);

		FormContext context = new FormContext(form);
		context.setRole("clerk");
		context.setValue("p.age", "42");
		context.setValue("p.memo", "hello");
		context.setValue("p.color", List.of("r", "b"));
		RepeatTableData table = (RepeatTableData) context.getData("p.items");
		// Two rows, each with a qty and a note cell whose value spells column and row id, such as
		// qty-r1.
		for (String id : List.of("r1", "r2")) {
			RepeatTableRow row = new RepeatTableRow(id);
			for (String column : List.of("qty", "note")) {
				SimpleComponentData cell = new SimpleComponentData(column + "-" + id);
				cell.setName(column);
				row.addData(cell);
			}
			table.addRow(row);
		}

		List<MoPageData> pages = context.getMoPageDatas();
		assertEquals(List.of("Main"), pages.stream().map(MoPageData::getTitle).toList(), "Other has only a hidden component");
		List<MoGroupData> groups = pages.get(0).getGroups();
		// G2 holds only the hidden secret, so it is dropped.
		assertEquals(List.of("G1", "G3"), groups.stream().map(MoGroupData::getTitle).toList());

		List<MoComponentData> g1 = groups.get(0).getComponents();
		MoComponentData a = g1.get(0), m = g1.get(1), c = g1.get(2);
		// age shows its integer type, its pattern and 42 converted to a long; writable and not
		// nullable make it editable and required.
		assertEquals(List.of("p.age", "T p.age", "integer", "\\d+", 42L), List.of(a.getName(), a.getTitle(), a.getDataType(), a.getPattern(), a.getValue()));
		assertTrue(a.isEditable() && a.isRequire());
		assertEquals(List.of("text", "hello"), List.of(m.getDataType(), m.getValue()));
		assertFalse(m.isEditable() || m.isRequire(), "readonly and nullable");
		// A multiple list box reports string type, the list of chosen values, and those same
		// values as its selected options.
		assertEquals(List.of("string", List.of("r", "b")), List.of(c.getDataType(), c.getValue()));
		assertTrue(c.isMultiple());
		assertEquals(List.of("r", "b"), c.getOptions().stream().filter(Option::isSelected).map(Option::getValue).toList());

		MoComponentData t = groups.get(1).getComponents().get(0);
		assertEquals("table", t.getDataType());
		// the hidden column note is left out, from the columns and from the rows
		assertEquals(List.of("p.qty"), t.getColumns().stream().map(MoComponentData::getName).toList());
		// The column title is the bare name qty, unlike the T titles given to MoComponents.
		assertEquals("qty", t.getColumns().get(0).getTitle());
		assertTrue(t.getColumns().get(0).isEditable());
		@SuppressWarnings("unchecked")
		List<MoRow> rows = (List<MoRow>) t.getValue();
		assertEquals(List.of("r1", "r2"), rows.stream().map(MoRow::getId).toList());
		// Row values are keyed by the bare column name and keep only the visible qty cell.
		assertEquals(List.of(Map.of("qty", "qty-r1"), Map.of("qty", "qty-r2")), rows.stream().map(MoRow::getValues).toList());
	}
}
