/*
 * Tests how an ExecutorContainer picks a ComponentExecutor for a pair of component class and data
 * class, runs the chosen executors over a form's data, and passes value and option changes back to
 * refreshable executors. setUp builds page p, a repeatable page q with one copy for operator u1,
 * and a page h that the viewer role hides, then registers five recording executors. Each executor
 * appends a tagged entry to the shared log, so every test checks which executors ran, and in what
 * order, by comparing that list. JUnit builds a new instance per test, so each test starts with an
 * empty log and a fresh container.
 */
package net.galnenia.valmiki.form;

import static net.galnenia.valmiki.form.components.Fixtures.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.galnenia.valmiki.form.components.*;
import net.galnenia.valmiki.form.components.list.FListExecutor;

class ExecutorContainerTest {

	/**
	 * Exposes the container's execute(context) to the tests through executeAll.
	 */
	static class Container extends ExecutorContainer<FormExecutionContext> {
		void executeAll(FormExecutionContext context) throws Exception {
			execute(context);
		}
	}

	final List<String> log = new ArrayList<>();

	/**
	 * Keyed on FInput with any data class, so it serves an FInput only when no executor names that
	 * input's exact data class, as the TextAreaData lookup shows.
	 */
	class InputExec implements ComponentExecutor<FInput, ComponentData, FormExecutionContext> {
		public void execute(FInput c, ComponentData d, FormExecutionContext e) { log.add("input:" + c.getName()); }
	}

	/**
	 * Keyed only on the data class SimpleComponentData, so it serves the check box c because no
	 * executor names FCheckBox.
	 */
	class SimpleExec implements ComponentExecutor<FormComponent, SimpleComponentData, FormExecutionContext> {
		public void execute(FormComponent c, SimpleComponentData d, FormExecutionContext e) { log.add("simple:" + c.getName()); }
	}

	/**
	 * Names both FInput and SimpleComponentData, so it wins over InputExec and SimpleExec; as a
	 * RefreshableExecutor it also gets refreshValue when a value is set while an execution context
	 * is current.
	 */
	class InputSimpleExec implements RefreshableExecutor<FInput, SimpleComponentData, FormExecutionContext> {
		public void execute(FInput c, SimpleComponentData d, FormExecutionContext e) { log.add("input@simple:" + c.getName()); }
		public void refreshValue(SimpleComponentData d, Object value, FormExecutionContext e) { log.add("refresh:" + d.getInputName() + "=" + value); }
	}

	/**
	 * Logs the data as well, which is null for the line, because an FLine has no data of its own
	 * and runs only through its page.
	 */
	class LineExec implements ComponentExecutor<FLine, ComponentData, FormExecutionContext> {
		public void execute(FLine c, ComponentData d, FormExecutionContext e) { log.add("line:" + c.getName() + "," + d); }
	}

	/**
	 * refreshOptions logs only the selected options, so after p.color is set to g the log holds
	 * that one value.
	 */
	class ListExec implements FListExecutor<FListBox, SimpleSelectableData<String>, FormExecutionContext> {
		public void execute(FListBox c, SimpleSelectableData<String> d, FormExecutionContext e) { log.add("list:" + c.getName()); }
		public void refreshOptions(SimpleSelectableData<String> d, List<Option> options, FormExecutionContext e) {
			options.stream().filter(Option::isSelected).forEach(o -> log.add("options:" + d.getFullName() + "=" + o.getValue()));
		}
	}

	Container container = new Container();
	FormContext context;
	FormExecutionContext execution;

	/**
	 * The role and the q copy are set before initFormData builds the data, so q's input x becomes
	 * data q.u1.x, and h's input y is data even though the page is hidden.
	 */
	@BeforeEach
	void setUp() throws Exception {
		FListBox color = named(new FListBox(), "color");
		color.setModel(new Colors());
		FormPage q = page("q", named(new FInput(), "x"));
		q.setRepeatable(true);
		WebForm form = form(page("p", named(new FInput(), "a"), named(new FTextArea(), "b"), named(new FCheckBox(), "c"), named(new FLine(), "line"), color),
				q, page("h", named(new FInput(), "y")));
		FormRole role = new FormRole();
		role.setAuthority("h", "hidden");
		form.addRole("viewer", role);
		context = new FormContext(form);
		context.setRole("viewer");
		context.addRepeatablePage("q", "u1");
		context.initFormData();
		execution = new FormExecutionContext(context);
		// Executors are added by instance with no types given; one typed only with the base types
		// is rejected, as the first test shows.
		for (ComponentExecutor<?, ?, FormExecutionContext> executor : List.of(new InputExec(), new SimpleExec(), new InputSimpleExec(), new LineExec(), new ListExec()))
			container.addExecutor(executor);
	}

	@Test
	void executorIsChosenByComponentAtDataThenComponentThenData() {
		// Lookup order traced: FInput with SimpleComponentData matches InputSimpleExec exactly;
		// FInput with TextAreaData falls back to the component-only InputExec; FCheckBox with
		// SimpleComponentData falls to the data-only SimpleExec; FTextArea with TextAreaData
		// matches nothing and yields null.
		assertInstanceOf(InputSimpleExec.class, container.getExecutor(FInput.class, SimpleComponentData.class));
		assertInstanceOf(InputExec.class, container.getExecutor(FInput.class, TextAreaData.class));
		assertInstanceOf(SimpleExec.class, container.getExecutor(FCheckBox.class, SimpleComponentData.class));
		assertInstanceOf(ListExec.class, container.getExecutor(FListBox.class, SimpleSelectableData.class));
		assertNull(container.getExecutor(FTextArea.class, TextAreaData.class));

		class Untyped implements ComponentExecutor<FormComponent, ComponentData, FormExecutionContext> {
			public void execute(FormComponent c, ComponentData d, FormExecutionContext e) { }
		}
		// An executor whose types are only FormComponent and ComponentData is refused with
		// FormException.
		assertThrows(FormException.class, () -> container.addExecutor(new Untyped()));
	}

	@Test
	void executeRunsEveryDataAndPageItemsRunTheirPage() throws Exception {
		// Besides running executors, execute stores the container in the execution context, which
		// is checked next.
		container.executeAll(execution);
		assertSame(container, execution.getContainer());
		// b has no executor, line has no data; the copy q.u1 and the hidden page are data too
		assertEquals(List.of("input@simple:a", "simple:c", "list:color", "input@simple:x", "input@simple:y"), log);

		// getPageItems leaves out pages the role hides, so only p and the q copy remain, the copy
		// told apart by its operator u1.
		List<PageItem> items = container.getPageItems(execution);
		assertEquals(2, items.size(), "the hidden page h is not displayed");
		assertEquals("p", items.get(0).getPage().getName());
		assertEquals("u1", items.get(1).getPageData().getOperator());
		log.clear();
		// A page item runs its page's components in page order and includes the line, with null
		// data, which the full run skipped; b is still skipped for lack of an executor.
		items.get(0).execute();
		assertEquals(List.of("input@simple:a", "simple:c", "line:line,null", "list:color"), log);

		IllegalStateException boom = new IllegalStateException("boom");
		// Added by component class with a null data class, this executor now matches the text area
		// b; the exception it throws comes out of execute wrapped in FormException, with the
		// original as cause.
		container.addExecutor(FTextArea.class, null, (c, d, e) -> { throw boom; });
		assertSame(boom, assertThrows(FormException.class, () -> container.executeAll(execution)).getCause());
	}

	@Test
	void currentExecutionContextHearsOfValuesAndOptions() throws Exception {
		container.executeAll(execution);
		log.clear();
		// setValue notifies executors only while an execution context is set on FormContextLocal;
		// the finally clears it so the last check runs with none.
		FormContextLocal.setContext(execution);
		try {
			context.setValue("p.a", "v1");
			context.setValue("q.u1.x", "v2");
			context.setValue("p.c", "on"); // its executor is not refreshable
			context.setValue("p.color", "g");
			FListComponent.refreshOptions(context.getData("p.color"));
		} finally {
			FormContextLocal.setContext(null);
		}
		assertEquals(List.of("refresh:p.a=v1", "refresh:q.u1.x=v2", "options:p.color=g"), log);
		// With the thread-local cleared, this set triggers no refresh, so the log stays at three
		// entries.
		context.setValue("p.a", "v3");
		assertEquals(3, log.size(), "no current context, no refresh");
	}
}
