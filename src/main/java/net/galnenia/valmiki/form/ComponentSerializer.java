/*
 * Converts a component definition to and from an external form O within a serialize context.
 */
package net.galnenia.valmiki.form;

/**
 * 组件读取器
 *
 */
public interface ComponentSerializer<C extends FormComponent, O, E extends FormSerializeContext> {
    public C load(O obj, E context) throws Exception;

    public O save(C component, E context) throws Exception;
}
