/*
 * Component executor that is handed the new value whenever one of its component's value objects
 * changes.
 */
package net.galnenia.valmiki.form;

/**
 * 值对象的值改变时被通知的执行器
 */
public interface RefreshableExecutor<C extends FormComponent, D extends ComponentData, E extends FormExecutionContext> extends ComponentExecutor<C, D, E> {

	public void refreshValue(D data, Object value, E context) throws Exception;
}
