/*
 * Base for list-style components that passes data creation, option lists and display text to a
 * pluggable FListModel, so model must be set before any of those calls. initOptions marks options
 * selected to match a value. refreshOptions uses the thread's current form execution context to
 * recompute a component's options and hand them to its list executor.
 */
package net.galnenia.valmiki.form.components;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.valmiki.form.ComponentData;
import net.galnenia.valmiki.form.ComponentExecutor;
import net.galnenia.valmiki.form.FormComponent;
import net.galnenia.valmiki.form.FormContext;
import net.galnenia.valmiki.form.FormContextLocal;
import net.galnenia.valmiki.form.FormExecutionContext;
import net.galnenia.valmiki.form.components.list.FListExecutor;

public abstract class FListComponent extends FFontComponent {
	
	private static final long serialVersionUID = -4925396666103404056L;
	
	protected boolean multiple; // 是否多选
	
	protected FListModel model;

	
	public boolean isMultiple() {
		return multiple;
	}

	public FListModel getModel() {
		return model;
	}

	public void setModel(FListModel model) {
		this.model = model;
	}

	@Override
	public List<? extends ComponentData> createData() {
		// Always exactly one data object, built by the model; a null model fails here.
		return Collections.singletonList(model.createData(this));
	}
	
	public List<Option> getOptions(ComponentData data,FormContext context) throws Exception{
		return model.getOptions(this,data,context);
	}
	
	/**
	 * Updates the given options in place and returns the same list. A null value leaves every
	 * selection flag untouched. Otherwise every option is set to selected or cleared.
	 */
	public static List<Option> initOptions(List<Option> options,Object value){
		if(value==null) return options;
		
		String simpleData = null; 
		List<String> arrayData = null;
		// A collection value means multiple selection: each element is converted to its value
		// string, and an option is selected when its value is in that list.
		if(value instanceof Collection){
			Collection datas = (Collection)value;
			arrayData = new ArrayList<String>(datas.size());
			for(Object obj:datas){
				arrayData.add(DataConvert.getValueString(obj));
			}
		}else{
			simpleData = DataConvert.getValueString(value);
		}
		
		for(Option option:options){
			if(arrayData==null){
				// A single value is compared as a string, so an option with a null value is never
				// selected.
				option.setSelected(option.getValue() != null && option.getValue().equals(simpleData));
			}else{
				option.setSelected(arrayData.contains(option.getValue()));
			}
			
		
		}
		
		return options;
	}
	
	public static void refreshOptions(ComponentData data){
		try {
			// Does nothing unless this thread has a form execution context, a list component
			// registered under the data's full name, and an FListExecutor for that component and
			// data class.
			FormExecutionContext context = FormContextLocal.getContext();
			if(context!=null){
				FormComponent component = context.getFormContext().getForm().getComponent(data.getFullName());
				if(component instanceof FListComponent){
					ComponentExecutor executor = context.getContainer().getExecutor(component.getClass(), data.getClass());
					if(executor instanceof FListExecutor){
						((FListExecutor)executor).refreshOptions(data, ((FListComponent)component).getOptions(data, context.getFormContext()), context);
					}
				}
			}
			
		} catch (Exception ex) {
			ExceptionUtils.wrapException(ex);
		}
	}

	@Override
	public Object toString(ComponentData data, FormContext context) throws Exception {
		return model.getText(this, data, context);
	}

}
