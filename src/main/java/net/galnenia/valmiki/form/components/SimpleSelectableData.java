/*
 * Holds the single selected item of a select component. setValue and setItem both store the item
 * and then run the inherited refresh. valueOf returns the item, and toString returns its string
 * form, or null when nothing is selected.
 */
package net.galnenia.valmiki.form.components;

import net.galnenia.valmiki.form.AbstractComponentData;
import net.galnenia.valmiki.form.FormComponent;
import net.galnenia.valmiki.form.FormContext;
import net.galnenia.valmiki.form.ValueSettableData;

public class SimpleSelectableData<T> extends AbstractComponentData implements ValueSettableData {
    private static final long serialVersionUID = -3079299369116638236L;
    private T item;

    public T getItem() {
        return item;
    }

    public void setItem(T item) {
        this.item = item;

        refresh();
    }

    @Override
    public void setValue(Object value, FormComponent component, FormContext context) {
        // Unchecked cast: the generic type is not verified at runtime, so any value is stored as
        // the item.
        this.setItem((T) value);
    }

    @Override
    public Object valueOf() {
        return item;
    }

    @Override
    public String toString() {
        return item == null ? null : item.toString();
    }
}
