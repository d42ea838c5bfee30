/*
 * Holds the list of selected items for a multi-select component. Every change goes through
 * setItems, which runs the inherited refresh. The string form joins the items with commas, and
 * valueOf exposes the list itself.
 */
package net.galnenia.valmiki.form.components;

import java.util.List;

import net.galnenia.commons.util.StringUtils;
import net.galnenia.valmiki.form.AbstractComponentData;
import net.galnenia.valmiki.form.FormComponent;
import net.galnenia.valmiki.form.FormContext;
import net.galnenia.valmiki.form.ValueSettableData;

public class MultipleSelectableData<T> extends AbstractComponentData implements ValueSettableData {
    private static final long serialVersionUID = -8470601101673576383L;
    private List<T> items;
    private Class<T> itemClass;

    public List<T> getItems() {
        return items;
    }

    public void setItems(List<T> items) {
        this.items = items;

        // Runs the inherited refresh after every replacement, including those made through
        // setValue.
        this.refresh();
    }

    @Override
    public void setValue(Object value, FormComponent component, FormContext context) {
        // Unchecked cast: a value that is not a List fails here, and element types are not checked
        // at runtime.
        this.setItems((List<T>) value);
    }

    public Class<T> getItemClass() {
        return itemClass;
    }

    void setItemClass(Class<T> itemClass) {
        this.itemClass = itemClass;
    }

    @Override
    public String toString() {
        // A null list renders as an empty string rather than null.
        return items == null ? "" : StringUtils.concat(items, ",");
    }

    @Override
    public Object valueOf() {
        return items;
    }
}
