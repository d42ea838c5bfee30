/*
 * Tests how a FormContext's role grants authorities such as writable, readonly and hidden to
 * component names, how several named roles merge into the context's own role, and how authority
 * picks among operator copies when a name is looked up. Authorities are set and read by short or
 * page-qualified name alike. Reads and writes can demand an authority; data lacking it gives null
 * on read and is left unchanged on write.
 */
package net.galnenia.valmiki.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import net.galnenia.valmiki.example.FormExample;

class FormRoleTest {

	@Test
	void authoritiesOfTheContextsRole() throws Exception {
		// In the example's applicant role, name is writable and urgent hidden, and with form name
		// f the default page comes back as f.apply.
		FormContext ctx = new FormContext("f", FormExample.createForm());
		ctx.setRole("applicant");

		assertEquals("f.apply", ctx.getDefaultPage());
		assertTrue(ctx.isWritable("name"));
		assertTrue(ctx.isHidden("apply.urgent"));
		assertFalse(ctx.isWritable("urgent"));

		// setAuthority replaces and addAuthority adds, so urgent ends with readonly and writable
		// and is no longer hidden.
		ctx.setAuthority("urgent", "readonly");
		ctx.addAuthority("apply.urgent", "writable");
		assertEquals(Set.of("readonly", "writable"), ctx.getAuthority("urgent"));
		assertFalse(ctx.isHidden("urgent"));
		ctx.setAuthority("amount", "readonly", "hidden");
		ctx.setAuthority("apply.reason", List.of("readonly"));
		assertTrue(ctx.isHidden("amount"));
		assertFalse(ctx.isWritable("reason"));
		assertTrue(ctx.getAuthority("nothing").isEmpty());

		// reason is now readonly, so the write demanding writable leaves it null, and a writable
		// lookup of it gives null.
		ctx.setValue("f.apply.name", "Alice", "writable");
		ctx.setValue("f.apply.reason", "trip", "writable");
		assertEquals("Alice", ctx.getValue("f.apply.name", "writable"));
		assertSame(ctx.getData("name"), ctx.getData("f.apply.name", "writable"));
		assertNull(ctx.getValue("reason"));
		assertNull(ctx.getData("f.apply.reason", "writable"));
	}

	@Test
	void namedRolesAreMergedIntoAContextsOwnRole() {
		WebForm form = FormExample.createForm();
		FormRole auditor = new FormRole();
		auditor.setAuthority("apply.name", "hidden");
		auditor.setAuthority("apply.urgent", "readonly");
		form.addRole("auditor", auditor);
		FormContext ctx = new FormContext(form);
		// Named roles merge and an unknown name such as nobody adds nothing, so name gets writable
		// from applicant and hidden from auditor.
		ctx.setRole("applicant", "auditor", "nobody");

		assertEquals(Set.of("writable", "hidden"), ctx.getAuthority("name"));
		assertEquals(Set.of("hidden", "readonly"), ctx.getAuthority("urgent"));
		// With no form name the default page carries no prefix.
		assertEquals("apply", ctx.getDefaultPage());

		// 改动上下文的角色不影响表单中的角色
		ctx.addAuthority("amount", "hidden");
		FormContext single = new FormContext(form);
		single.setRole("applicant");
		single.setAuthority("name", "readonly");
		FormContext other = new FormContext(form);
		other.setRole("applicant");
		// other is built from the same form after ctx and single changed their roles, yet sees
		// only applicant's writable on name and amount.
		assertEquals(Set.of("writable"), other.getAuthority("name"));
		assertEquals(Set.of("writable"), other.getAuthority("amount"));

		// With only an unknown role the context has no authorities and no default page.
		other.setRole("nobody");
		assertTrue(other.getAuthority("name").isEmpty());
		assertNull(other.getDefaultPage());
	}

	@Test
	void authorityOfAnInputNamePicksTheOperatorsCopy() throws Exception {
		WebForm form = FormContextTest.createForm();
		FormRole bob = new FormRole();
		// bob's role gives the review field readonly in general and writable in his own copy.
		bob.setAuthority("review.opinion", "readonly");
		bob.setAuthority("review.bob.opinion", "writable");
		form.addRole("bob", bob);
		FormContext ctx = new FormContext("f", form);
		ctx.setRole("bob");
		ctx.addRepeatablePage("review", "alice");
		ctx.addRepeatablePage("review", "bob");

		// The unqualified name with writable picks bob's copy, where that authority holds; with
		// readonly it picks alice's copy, which has only the general readonly; no copy is hidden,
		// so that lookup is null.
		ctx.setValue("f.review.opinion", "agree", "writable");
		assertEquals("agree", ctx.getValue("review.bob.opinion"));
		assertNull(ctx.getValue("review.alice.opinion"));
		assertEquals("alice", ctx.getData("f.review.opinion", "readonly").getPage().getOperator());
		assertNull(ctx.getData("f.review.opinion", "hidden"));
	}
}
