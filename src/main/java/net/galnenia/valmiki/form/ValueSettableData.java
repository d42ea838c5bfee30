/*
 * Value object that accepts a new value together with its component definition and the form
 * context.
 */
package net.galnenia.valmiki.form;

/**
 * 可以设置值的值对象
 */
public interface ValueSettableData {

	public void setValue(Object value, FormComponent component, FormContext context) throws Exception;
}
