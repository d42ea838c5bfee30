/*
 * Checks how a parallel-text component keeps one opinion item per operation and shows each item to
 * an operator by authority. JUnit creates a new instance for each test, so every field starts
 * fresh. The initializer block runs after the field initializers and installs the provider and a
 * new FormRole. as switches the operator and operation that the next setText or getItems call
 * sees.
 */
package net.galnenia.valmiki.form.components;

import static net.galnenia.valmiki.form.components.Fixtures.*;
import static org.junit.jupiter.api.Assertions.*;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import net.galnenia.valmiki.form.FormContext;
import net.galnenia.valmiki.form.FormRole;

class ParallelTextTest {

	public static class ByOperatorDesc implements Comparator<ParallelTextItem> {
		public int compare(ParallelTextItem a, ParallelTextItem b) { return b.getOperator().compareTo(a.getOperator()); }
	}

	FParallelText opinion = named(new FParallelText(), "opinion");
	FormContext context = new FormContext(form(page("p", opinion)));
	Operators operators = new Operators();
	ParallelTextData data = (ParallelTextData) context.getData("p.opinion");

	{
		context.setOperatorProvider(operators);
		context.setRole(new FormRole());
	}

	void as(String operator, String operation) {
		operators.operator = operator;
		operators.operation = operation;
	}

	/** 当前操作员看到的意见：操作员，可编辑的加+ */
	String seen() throws Exception {
		List<String> list = new ArrayList<>();
		for (ParallelTextItem item : data.getItems(opinion, context))
			list.add(item.getOperator() + (item.isEditable() ? "+" : ""));
		return String.join(",", list);
	}

	@Test
	void oneItemPerOperationFromTheOperatorProvider() throws Exception {
		context.setValue("p.opinion", "first");
		// This call uses the same operator and operation as the first, so the test expects the
		// item to be replaced and no second one added.
		context.setValue("p.opinion", "agreed");
		as("u2", "o2");
		// Running as u2/o2, this adds a second item; toString below shows its text without the
		// tags.
		data.setText("<b>noted</b>", opinion, context, true);

		List<ParallelTextItem> items = data.getItems();
		assertEquals(2, items.size());
		ParallelTextItem first = items.get(0);
		assertEquals(List.of("agreed", "u1", "Name u1", "o1", "Org", "org1"),
				List.of(first.getText(), first.getOperator(), first.getOperatorName(), first.getOperationId(), first.getOrgName(), first.getOrgId()));
		assertNotNull(first.getId());
		assertNotEquals(first.getId(), items.get(1).getId());
		// toString is expected to give each item's text, then CRLF and 19 spaces, then the org
		// name, operator name and today's date, with items separated by CRLF.
		String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date()), indent = "\r\n                   ";
		assertEquals("agreed" + indent + "Org Name u1 " + day + "\r\nnoted" + indent + "Org Name u2 " + day, data.toString());
	}

	@Test
	void itemsAreShownAndEditableByAuthority() throws Exception {
		for (String operator : List.of("u1", "u2", "u3", "u4", "u5")) {
			as(operator, "o-" + operator);
			// Five operators add one item each, so items index 3 belongs to u4.
			data.setText("by " + operator, opinion, context);
		}
		data.getItems().get(3).setSelf(true);
		operators.authorities.put("u2", Set.of("readonly"));
		operators.authorities.put("u3", Set.of("hidden"));
		operators.authorities.put("u5", Set.of("writable"));

		as("u1", "o-x");
		// Traced for u1: its own item is editable; u2 is readonly and shows without +; u3 is
		// hidden and dropped; u4's self item is dropped; u5 is writable and editable.
		assertEquals("u1+,u2,u5+", seen(), "a hidden operator's items and another's self item are left out");
		as("u4", "o-x");
		assertEquals("u1,u2,u4+,u5+", seen(), "the own self item is shown");
		as("u1", "o-x");
		context.getRole().addAuthority("p.opinion", "all");
		// Role authorities add up: all brings back u3's hidden item, still not editable, while
		// u4's self item stays out.
		assertEquals("u1+,u2,u3,u5+", seen());
		context.getRole().addAuthority("p.opinion", FParallelText.MODIFIABLE);
		assertEquals("u1+,u2+,u3+,u5+", seen());

		opinion.setSorter(ByOperatorDesc.class.getName());
		// The service is found as a context extra under the interface's class name plus ".class",
		// and its sign URL is expected on each item.
		context.setExtra(ParallelTextService.class.getName() + ".class", new ParallelTextService() {
			public String getSignUrl(String operator, FParallelText c, FormContext x) { return "sign/" + operator; }
			public byte[] getSignImg(String operator, FParallelText c, FormContext x) { return null; }
		});
		List<ParallelTextItem> sorted = data.getItems(opinion, context);
		assertEquals(List.of("u5", "u3", "u2", "u1"), sorted.stream().map(ParallelTextItem::getOperator).toList());
		assertEquals("sign/u3", sorted.get(1).getSignUrl());
	}
}
