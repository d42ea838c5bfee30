/*
 * Keeps one FormExecutionContext per thread. getContext casts it to the caller's expected subtype,
 * so a wrong type argument fails where the caller uses the result.
 */
package net.galnenia.valmiki.form;

/**
 * Form上下文中当前处理线程中的上下文信息
 */
public final class FormContextLocal {

    /**
     * 当前处理线程使用的Form上下文对象
     */
    private static final ThreadLocal<FormExecutionContext> contextLocal = new ThreadLocal<>();

    private FormContextLocal() {
    }

    public static void setContext(FormExecutionContext context) {
        contextLocal.set(context);
    }

    public static <C extends FormExecutionContext> C getContext() {
        return (C) contextLocal.get();
    }

}
