/*
 * Contract for the action run on a component together with its value object in an execution
 * context.
 */
package net.galnenia.valmiki.form;

public interface ComponentExecutor<C extends FormComponent, D extends ComponentData, E extends FormExecutionContext> {

    public void execute(C component, D data, E context) throws Exception;

}
