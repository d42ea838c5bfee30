/*
 * Registry of component executors keyed by class name, which picks an executor for a component and
 * its value object and runs it. Keys are the component class name, the data class name, or both
 * joined by @. Lookup matches exact classes only, with no superclass search. execute binds this
 * container to the context before dispatch. The page-level overloads walk form data, page data or
 * a form page's components through the single-item execute.
 */
package net.galnenia.valmiki.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.galnenia.commons.util.BeanUtils;

public abstract class ExecutorContainer<E extends FormExecutionContext> {

    private final Map<String, ComponentExecutor<?, ?, E>> executors = new HashMap<String, ComponentExecutor<?, ?, E>>();

    protected ExecutorContainer() {

    }

    public void addExecutor(Class<? extends FormComponent> componentType, Class<? extends ComponentData> dataType, ComponentExecutor<?, ?, E> executor) {
        String key;
        // At least one type is required; when one type is null, the executor is registered under
        // the other class's name alone.
        if (componentType == null && dataType == null)
            throw new NullPointerException("component type and data type is all null");
        else if (dataType == null)
            key = componentType.getName();
        else if (componentType == null)
            key = dataType.getName();
        else
            key = componentType.getName() + "@" + dataType.getName();

        synchronized (executors) {
            executors.put(key, executor);
        }
    }

    @SuppressWarnings("unchecked")
    public void addExecutor(ComponentExecutor<?, ?, E> executor) throws Exception {
        Class<? extends FormComponent> componentType = (Class<? extends FormComponent>) BeanUtils
                .toClass(BeanUtils.getRealType(ComponentExecutor.class, "C", executor.getClass()));
        // A type argument that resolves to the bare interface means the executor is generic on
        // that side, so it is registered for the other side only.
        if (componentType == FormComponent.class) componentType = null;

        Class<? extends ComponentData> dataType = (Class<? extends ComponentData>) BeanUtils
                .toClass(BeanUtils.getRealType(ComponentExecutor.class, "D", executor.getClass()));
        if (dataType == ComponentData.class) dataType = null;

        // With neither side concrete there is no key to register under, so registration is
        // refused.
        if (componentType == null && dataType == null) {
            throw new FormException("uncertain generic type of ComponentExecutor:" + executor.getClass());
        }
        addExecutor(componentType, dataType, executor);
    }

    @SuppressWarnings("unchecked")
    public ComponentExecutor getExecutor(ComponentData data, FormContext context) {
        // The component class comes from the form definition found by the data's page-qualified
        // name.
        return this.getExecutor(context.getForm().getComponent(data.getFullName()).getClass(), data.getClass());
    }

    @SuppressWarnings("unchecked")
    public synchronized ComponentExecutor getExecutor(Class<? extends FormComponent> componentType, Class<? extends ComponentData> dataType) {
        if (componentType == null && dataType == null) {
            throw new NullPointerException("component type and data type is all null");
        } else if (dataType == null) {
            synchronized (executors) {
                return executors.get(componentType.getName());
            }
        } else if (componentType == null) {
            synchronized (executors) {
                return executors.get(dataType.getName());
            }
        } else {
            //先进行完整定义匹配，这个匹配最严格，若没有，再做类型匹配
            //组件类型匹配优先级大于数据类型匹配优先级
            synchronized (executors) {
                // For component class A and data class B, this tries key A@B, then A, then B; the
                // first non-null entry wins.
                ComponentExecutor processor = executors.get(componentType.getName() + "@" + dataType.getName());
                if (processor == null) {
                    processor = executors.get(componentType.getName());
                }
                if (processor == null) {
                    processor = executors.get(dataType.getName());
                }
                return processor;
            }
        }
    }

    @SuppressWarnings("unchecked")
    public void execute(FormComponent component, ComponentData data, E context) throws Exception {
        // Set first so the executor, and any refresh it triggers, can reach this container through
        // the context.
        context.setContainer(this);

        //用于匹配执行器的数据类型，没有数据时为null
        Class<? extends ComponentData> dataType = null;
        if (data != null) {
            dataType = data.getClass();

            // When no component is given, the definition is found by the data's page name and
            // component name.
            if (component == null) {
                component = context.getFormContext().getForm().getPage(data.getPage().getName()).getComponent(data.getName());
            }
        }

        // A null data type makes the lookup use the component class alone.
        ComponentExecutor processor = this.getExecutor(component.getClass(), dataType);

        // When no executor matches, nothing runs and no error is raised.
        if (processor != null) {
            try {
                processor.execute(component, data, context);
            } catch (Exception ex) {
                // Failures are rethrown as a FormException with the component's name and class
                // attached.
                throw new FormException("execute component " + component.getName() + "," + component.getClass().getName() + " failed", ex);
            }
        }
    }

    /**
     * 执行所有页
     * 
     * @param context
     * @throws Exception
     */
    protected void execute(E context) throws Exception {
        // Each value object in the form data is dispatched with its component resolved from its
        // page and name.
        for (ComponentData data : context.getFormContext().getFormData()) {
            this.execute(null, data, context);
        }
    }

    /**
     * 执行指定页
     * 
     * @param pageData
     * @param context
     * @throws Exception
     */
    protected void execute(PageData pageData, E context) throws Exception {
        for (FormComponent comp : context.getFormContext().getForm().getPage(pageData.getName()).getComponents()) {
            // Every component of the page definition is paired with its data from requireData.
            this.execute(comp, pageData.requireData(comp.getName()), context);
        }
    }

    /**
     * 执行指定页
     * 
     * @param page
     * @param context
     * @throws Exception
     */
    protected void execute(FormPage page, E context) throws Exception {
        for (FormComponent comp : page.getComponents()) {
            // Runs with no data, so only executors registered by component class alone are found.
            this.execute(comp, null, context);
        }
    }

    /**
     * 将组件整理为页列表
     * 
     * @param executionContext
     * @return
     */
    public List<PageItem> getPageItems(FormExecutionContext executionContext) {
        List<PageData> pageDatas = executionContext.getFormContext().getFormData().getPages();

        List<PageItem> pageItems = new ArrayList<PageItem>(pageDatas.size());

        for (PageData pageData : pageDatas) {
            // Only pages flagged for display get an item, in the order of the form data's page
            // list.
            if (pageData.isDisplay()) {
                FormPage page = executionContext.getFormContext().getForm().getPage(pageData.getName());
                PageItem item = new PageItem(page, pageData, this, executionContext);
                pageItems.add(item);
            }
        }
        return pageItems;
    }

}
