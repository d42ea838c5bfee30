/*
 * Base for a component's value object: it holds the name, page and optional row id, builds request
 * parameter names from them, and on refresh hands its current value to the executor registered for
 * it in the thread's execution context. Name and page can each be set only once. Subclasses change
 * what valueOf returns, and refresh and toString both use that value.
 */
package net.galnenia.valmiki.form;

import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.StringUtils;

public abstract class AbstractComponentData implements Refreshable {

    private static final long  serialVersionUID = -8023665118908829882L;

    private String             name;
    private String             rowId;
    private PageData           page;

    protected AbstractComponentData() {

    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final void setName(String name) {
        // The name can be assigned only once: a second call throws once a non-null name is set,
        // while a first call with null leaves it unset.
        if (this.name != null) { throw new FormRuntimeException("set component name twice"); }
        this.name = name;
    }

    @Override
    public final PageData getPage() {
        return this.page;
    }

    @Override
    public final void setPage(PageData page) {
        // Setting the same page instance again is allowed; only switching to a different page
        // throws.
        if (this.page != null && this.page != page) { throw new FormRuntimeException("set page twice"); }
        this.page = page;
    }

    @Override
    public String getRowId() {
        return rowId;
    }

    @Override
    public void setRowId(String rowId) {
        this.rowId = rowId;
    }

    @Override
    public final String getFullName() {
        return page.getName() + "." + this.name;
    }

    @Override
    public String getInputName(String name) {
        // Row id wins over operator. Page p1, row 3 and name amount give p1.3.amount; with no row
        // but operator op the result is p1.op.amount; with neither it is p1.amount.
        if (!StringUtils.isEmpty(rowId)) {
            return page.getName() + "." + rowId + "." + name;
        } else {
            if (!StringUtils.isEmpty(page.getOperator()))
                return page.getName() + "." + page.getOperator() + "." + name;
            else
                return page.getName() + "." + name;
        }
    }

    @Override
    public String getInputName() {
        return this.getInputName(name);
    }

    protected FormComponent getFormComponent() {
        FormContext ctx = FormContext.getFormContext();
        // Looks up the form definition by the page-qualified name; returns null when no form
        // context is bound.
        if (ctx != null) return ctx.getForm().getComponent(this.getFullName());
        return null;
    }

    /**
     * 刷新值，以保证显示的数据是正确的
     */
    @Override
    public void refresh() {
        FormExecutionContext ctx = FormContextLocal.getContext();

        if (ctx != null) {
            ComponentExecutor processor = ctx.getContainer().getExecutor(this, ctx.getFormContext());
            // Only executors that also implement RefreshableExecutor take part; other executors,
            // or a missing context, leave the value untouched.
            if (processor instanceof RefreshableExecutor) {
                try {
                    ((RefreshableExecutor) processor).refreshValue(this, this.valueOf(), ctx);
                } catch (Exception ex) {
                    ExceptionUtils.wrapException(ex);
                }
            }
        }
    }

    /**
     * 获取元素的值，可能是一个字符串，也可能是一个列表，也可能是开发人员提供的一个VO
     * 
     * @return
     */
    @Override
    public Object valueOf() {
        return this;
    }

    /**
     * 以字符串形式输出值
     */
    @Override
    public String toString() {
        Object v = this.valueOf();
        // A subclass that keeps the default valueOf gets Object's identity text instead of a
        // conversion of itself.
        if (v == this) {
            return super.toString();
        } else return DataConvert.toString(v);
    }

}
