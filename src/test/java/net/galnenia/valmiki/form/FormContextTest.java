/*
 * Tests FormContext, which holds a WebForm's data and resolves names to component data, using the
 * example form extended with a repeatable review page and a sign page. Values are set and read by
 * name with or without the form and page prefix, through the live map of getContext, and per
 * operator copy of a repeatable page. The role on a context decides which pages are displayed and
 * whether the current operator gets a copy during initFormData. The last test checks that
 * FormContainer keeps a form loaded from its FormLoader and loads a new one once check reports a
 * change.
 */
package net.galnenia.valmiki.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import net.galnenia.valmiki.example.FormExample;
import net.galnenia.valmiki.form.components.BaseFormComponent;
import net.galnenia.valmiki.form.components.FInput;
import net.galnenia.valmiki.form.components.FSelectable;
import net.galnenia.valmiki.form.components.MultipleSelectableData;
import net.galnenia.valmiki.form.components.SimpleSelectableData;

class FormContextTest {

	/** 示例的申请页，加一个可重复的审核页和其后的签字页 */
	static WebForm createForm() {
		// Review is repeatable, so it holds no data until a copy is added per operator; sign comes
		// after it, which fixes the page order checked in repeatablePageCopiesPerOperator.
		WebForm form = FormExample.createForm();
		FormPage review = new FormPage("review");
		review.setRepeatable(true);
		review.addComponent(input("opinion"));
		form.addPage(review);
		FormPage sign = new FormPage("sign");
		sign.addComponent(input("signer"));
		form.addPage(sign);
		return form;
	}

	static FInput input(String name) {
		FInput input = new FInput();
		input.setName(name);
		return input;
	}

	/**
	 * Stub provider that returns the given name as both operator and operator name, with empty ids
	 * and a null authority set; the tests use it to make carol the current operator.
	 */
	static OperatorProvider operator(String operator) {
		return new OperatorProvider() {
			public String getOperator(FormProperty p) { return operator; }
			public String getOperatorName(FormProperty p) { return operator; }
			public String getOperationId(FormProperty p) { return ""; }
			public String getOrgName(FormProperty p) { return ""; }
			public String getOrgId(FormProperty p) { return ""; }
			public Set<String> getAuthority(FormProperty p, String rowId) { return null; }
		};
	}

	@Test
	void valuesByNameAndThroughTheContextMap() throws Exception {
		// With form name f, names may carry the prefix f.; the string 1200 set on amount is read
		// back as the long 1200.
		FormContext ctx = new FormContext("f", createForm());
		ctx.setValue("f.apply.name", "Alice");
		ctx.setValue("apply.amount", "1200");
		// The map is live: a key put into it reads back, and its apply entry is a PageDataMap
		// whose puts are converted the same way, so putting 7 reads back as 7L.
		Map<String, Object> map = ctx.getContext();
		map.put("reason", "trip");

		assertEquals("Alice", ctx.getValue("name"));
		assertEquals(1200L, ctx.getValue("apply.amount"));
		assertEquals("Alice", ctx.getValue("f.apply.name"));
		assertEquals("trip", map.get("reason"));
		assertSame(ctx.getData("name"), ctx.getData("f.apply.name"));
		assertSame(ctx.getData("apply.name"), ctx.getDatas("f.apply.name").get(0));

		PageDataMap apply = (PageDataMap)map.get("apply");
		assertEquals(1200L, apply.get("amount"));
		apply.put("amount", "7");
		assertEquals(7L, ctx.getValue("amount"));

		// A repeatable page's value names the operator copy between page and field, as in
		// f.review.bob.opinion; the map's review entry is a RepeatablePageData keyed by operator.
		ctx.addRepeatablePage("review", "bob");
		ctx.setValue("f.review.bob.opinion", "agree");
		RepeatablePageData reviews = (RepeatablePageData)map.get("review");
		assertEquals("agree", reviews.get("bob").get("opinion"));
	}

	@Test
	void inputNamesResolveWithAndWithoutFormPrefix() throws Exception {
		FormContext ctx = new FormContext("f", createForm());
		ctx.addRepeatablePage("review", "alice");
		ctx.addRepeatablePage("review", "bob");

		// With copies for alice and bob, review.bob.opinion resolves to bob's copy, and
		// getInputName returns the full prefixed name, which resolves to that same data.
		ComponentData bob = ctx.getData("review.bob.opinion");
		assertEquals("bob", bob.getPage().getOperator());
		assertEquals("f.review.bob.opinion", ctx.getInputName(bob));
		assertSame(bob, ctx.getData(ctx.getInputName(bob)));
		// Without an operator part, getDatas returns the field from every copy, here two.
		assertEquals(2, ctx.getDatas("f.review.opinion").size());
		// 有表单名时getDatas只接受带前缀的名称
		assertNull(ctx.getDatas("review.opinion"));
		// A context built without a form name accepts the unprefixed name and finds the same two.
		assertEquals(2, new FormContext(ctx.getForm(), ctx.getFormData()).getDatas("review.opinion").size());

		// opinion is not on apply, so the page-qualified lookup gives null; the map reports an
		// unknown key as absent and its value as null.
		assertNull(ctx.getData("apply.opinion"));
		assertTrue(ctx.getContext().containsKey("review"));
		assertFalse(ctx.getContext().containsKey("nothing"));
		assertNull(ctx.getContext().get("nothing"));
	}

	@Test
	void repeatablePageCopiesPerOperator() throws Exception {
		// reviewer may write review and has sign hidden; the stub provider below makes carol the
		// operator.
		WebForm form = createForm();
		FormRole reviewer = new FormRole();
		reviewer.setAuthority("review", "writable");
		reviewer.setAuthority("sign", "hidden");
		form.addRole("reviewer", reviewer);
		FormContext ctx = new FormContext(form);
		ctx.setRole("reviewer");
		ctx.setOperatorProvider(operator("carol"));
		// Before initFormData the review entry exists but holds no copies.
		RepeatablePageData reviews = (RepeatablePageData)ctx.getContext().get("review");
		assertTrue(reviews.isEmpty());

		// initFormData adds carol's copy since her role can write review, so the later add for
		// carol makes no second copy; bob's copy comes after hers, and the cached map entry sees
		// both.
		ctx.initFormData();
		ctx.addRepeatablePage("review", "bob");
		ctx.addRepeatablePage("review", "carol");

		assertEquals(List.of("apply", "review.carol", "review.bob", "sign"), pageNames(ctx.getFormData()));
		assertFalse(ctx.getFormData().getPage("sign").isDisplay());
		assertTrue(ctx.getFormData().getPage("apply").isDisplay());
		// 缓存的RepeatablePageData随表单数据变化
		assertSame(reviews, ctx.getContext().get("review"));
		assertEquals(Set.of("carol", "bob"), reviews.keySet());

		// 角色不可写审核页时不加副本
		FormContext reader = new FormContext(form);
		reader.setRole("applicant");
		reader.setOperatorProvider(operator("carol"));
		reader.initFormData();
		assertEquals(List.of("apply", "sign"), pageNames(reader.getFormData()));
	}

	/**
	 * Formats a copy as page.operator and a plain page by its name, keeping the stored page order.
	 */
	private static List<String> pageNames(FormData formData) {
		return formData.getPages().stream()
				.map(p -> p.getOperator() == null ? p.getName() : p.getName() + "." + p.getOperator())
				.collect(Collectors.toList());
	}

	@Test
	void arrayAndSelectableDataTakeValuesThroughSetValue() throws Exception {
		// Each component yields its own data class, and setValue takes a single value, a list or
		// an array; getValue gives a string for a single select, a list for a multiple select or
		// an array, and a long for an integer input.
		FSelectable color = new FSelectable();
		color.setName("color");
		FSelectable sizes = new FSelectable();
		sizes.setName("sizes");
		sizes.setMultiple(true);
		// Anonymous component whose createData returns an ArrayComponentData, to test that data
		// class without a dedicated component.
		BaseFormComponent tags = new BaseFormComponent() {
			@Override
			public List<? extends ComponentData> createData() {
				return Collections.singletonList(new ArrayComponentData());
			}
		};
		tags.setName("tags");
		FInput count = input("count");
		count.setDataType(FInput.INTEGER);
		FormPage page = new FormPage("goods");
		page.addComponent(color);
		page.addComponent(sizes);
		page.addComponent(tags);
		page.addComponent(count);
		WebForm form = new WebForm();
		form.addPage(page);
		FormContext ctx = new FormContext(form);

		ctx.setValue("color", "red");
		ctx.setValue("goods.sizes", List.of("S", "M"));
		ctx.setValue("tags", new Object[] {"new", "sale"});
		ctx.setValue("count", "3");

		assertInstanceOf(SimpleSelectableData.class, ctx.getData("color"));
		assertEquals("red", ctx.getValue("color"));
		assertInstanceOf(MultipleSelectableData.class, ctx.getData("sizes"));
		assertEquals(List.of("S", "M"), ctx.getValue("sizes"));
		assertEquals(List.of("new", "sale"), ctx.getValue("tags"));
		assertInstanceOf(SimpleComponentData.class, ctx.getData("count"));
		assertEquals(3L, ctx.getValue("count"));
		// A new list replaces the old values instead of adding to them.
		ctx.setValue("tags", List.of("old"));
		assertEquals(List.of("old"), ctx.getValue("goods.tags"));
	}

	@Test
	void containerLoadsOnceAndAgainWhenChanged() throws Exception {
		// Records every time passed to check and counts loads; the changed flag decides what check
		// returns.
		List<Long> checks = new ArrayList<>();
		boolean[] changed = {false};
		int[] loads = {0};
		FormContainer container = new FormContainer(new FormLoader() {
			@Override
			public WebForm loadForm(String name) {
				loads[0]++;
				return new WebForm();
			}

			@Override
			public boolean check(String name, long time) {
				checks.add(time);
				return changed[0];
			}
		}, 0);

		long before = System.currentTimeMillis();
		// Two gets lead to one load and one check, and both return the same initialized form; the
		// time handed to check is no earlier than the first get.
		WebForm form = container.get("apply");
		assertTrue(form.isInitialized());
		assertSame(form, container.get("apply"));
		assertEquals(1, loads[0]);
		assertEquals(1, checks.size());
		assertTrue(checks.get(0) >= before);

		// Once check reports a change, the next get loads and initializes a new form.
		changed[0] = true;
		WebForm reloaded = container.get("apply");
		assertNotSame(form, reloaded);
		assertTrue(reloaded.isInitialized());
		assertEquals(2, loads[0]);
	}
}
