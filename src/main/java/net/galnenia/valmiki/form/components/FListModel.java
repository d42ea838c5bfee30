/*
 * Strategy a list component uses for its data: createData makes the data object, and getOptions
 * and getText compute the choices and display text for that data within a form context.
 */
package net.galnenia.valmiki.form.components;

import java.io.Serializable;
import java.util.List;

import net.galnenia.valmiki.form.ComponentData;
import net.galnenia.valmiki.form.FormContext;

public interface FListModel<D extends ComponentData> extends Serializable {
	public List<Option> getOptions(FListComponent component,D data,FormContext context) throws Exception;
	public ComponentData createData(FListComponent component);
	
	public String getText(FListComponent component,D data,FormContext context) throws Exception;

}
