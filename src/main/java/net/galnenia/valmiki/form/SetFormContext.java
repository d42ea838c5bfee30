/*
 * Callback for objects that must receive the FormContext they work in.
 */
package net.galnenia.valmiki.form;

/**
 * 需要获得FormContext的对象
 */
public interface SetFormContext {

	public void setFormContext(FormContext context);
}
