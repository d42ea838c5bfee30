/*
 * Value object holding a single value, where every assignment is followed by a refresh.
 */
package net.galnenia.valmiki.form;

import net.galnenia.commons.util.DataConvert;
import net.galnenia.valmiki.form.components.FInput;

/**
 * 单值的值对象
 */
public class SimpleComponentData extends AbstractComponentData implements ValueSettableData {

	private static final long serialVersionUID = -4213170455934734415L;

	private Object value;

	public SimpleComponentData(Object initValue) {
		this.value = initValue;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		// The value is stored before refresh runs, so the refresh sees the new value.
		this.value = value;
		refresh();
	}

	@Override
	public void setValue(Object value, FormComponent component, FormContext context) throws Exception {
		// Only input components carry a type; for those the raw value is converted first, and for
		// any other component it is stored as given.
		if (component instanceof FInput)
			value = DataConvert.convertValue(((FInput) component).getType(), value);
		setValue(value);
	}

	@Override
	public Object valueOf() {
		return value;
	}
}
