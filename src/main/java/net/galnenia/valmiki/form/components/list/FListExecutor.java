/*
 * Executor for list components that is handed the new option list when a component's options
 * change, on top of the regular component executor contract.
 */
package net.galnenia.valmiki.form.components.list;

import java.util.List;

import net.galnenia.valmiki.form.ComponentData;
import net.galnenia.valmiki.form.ComponentExecutor;
import net.galnenia.valmiki.form.FormExecutionContext;
import net.galnenia.valmiki.form.components.FListComponent;
import net.galnenia.valmiki.form.components.Option;

/**
 * 列表组件的执行器，选项改变时被通知
 */
public interface FListExecutor<C extends FListComponent, D extends ComponentData, E extends FormExecutionContext> extends ComponentExecutor<C, D, E> {

	public void refreshOptions(D data, List<Option> options, E context) throws Exception;
}
