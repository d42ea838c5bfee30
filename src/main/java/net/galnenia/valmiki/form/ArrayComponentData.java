/*
 * Component value holding an ordered list of values, created lazily on first write. Each mutating
 * method ends with refresh, so a refreshable executor sees every change; the List constructor does
 * not refresh. A list handed to the List constructor or to setValues(List) is kept as the backing
 * list itself, so outside edits to it bypass refresh.
 */
package net.galnenia.valmiki.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.galnenia.commons.util.StringUtils;

public class ArrayComponentData extends AbstractComponentData implements
        Iterable<Object>,
        ValueSettableData {

    private static final long serialVersionUID = 4205264962918691146L;

    protected List<Object>    values;

    public ArrayComponentData() {

    }

    public ArrayComponentData(List<Object> values) {
        this.values = values;
    }

    public ArrayComponentData(Object[] values) {
        this.setValues(values);
    }

    public void setValues(List<Object> values) {
        this.values = values;
        this.refresh();
    }

    public void setValues(Object[] values) {
        // A null array empties the current list in place rather than dropping it; a non-null array
        // is copied into a new resizable list.
        if (values == null) {
            if (this.values != null) this.values.clear();
        } else {
            this.values = new ArrayList<Object>(Arrays.asList(values));
        }
        this.refresh();
    }

    public void addValue(Object value) {
        if (this.values == null) {
            this.values = new ArrayList<Object>();
        }
        this.values.add(value);
        this.refresh();
    }

    public void setValue(int index, Object value) {
        if (this.values == null) {
            this.values = new ArrayList<Object>();
        }
        // Pads with nulls up to index so set cannot fail. With size 1 and index 3, this adds slots
        // 1 to 3 and then overwrites slot 3.
        for (int i = this.values.size(); i <= index; i++) {
            this.values.add(null);
        }
        this.values.set(index, value);
        this.refresh();
    }

    public void addValue(int index, Object value) {
        if (this.values == null) {
            this.values = new ArrayList<Object>();
        }
        // Pads only up to index and then inserts there. With size 1 and index 3, this pads slots 1
        // and 2, and the insert brings the size to 4.
        for (int i = this.values.size(); i < index; i++) {
            this.values.add(null);
        }
        this.values.add(index, value);
        this.refresh();
    }

    public Object getValue(int index) {
        if (this.values == null) return null;
        // An index past the end returns null rather than throwing.
        if (this.values.size() <= index) return null;
        return this.values.get(index);
    }

    public int getLength() {
        if (this.values == null) return 0;
        return this.values.size();
    }

    public int size() {
        return this.getLength();
    }

    public Object[] getValueArray() {
        if (this.values == null) return new Object[0];
        return this.values.toArray();
    }

    public List<Object> getValues() {
        // Creates the list on demand so callers can add to it directly, but such edits do not
        // trigger refresh.
        if (this.values == null) {
            this.values = new ArrayList<Object>();
        }
        return this.values;
    }

    public void clear() {
        if (this.values != null) this.values.clear();
        this.refresh();
    }

    public void remove(int index) {
        // An index at or beyond the size is ignored, but refresh still runs.
        if (this.values != null && this.values.size() > index) this.values.remove(index);
        this.refresh();
    }

    public void remove(Object value) {
        if (this.values != null) this.values.remove(value);
        this.refresh();
    }

    public int indexOf(Object value) {
        if (this.values == null) return -1;
        return this.values.indexOf(value);
    }

    public boolean contains(Object value) {
        return this.values == null ? false : this.values.contains(value);
    }

    @Override
    public String toString() {
        // Joins the values with commas; an absent list prints as empty text.
        return this.values == null ? "" : StringUtils.concat(this.values, ",");
    }

    @Override
    public Iterator<Object> iterator() {
        if (this.values == null) return Collections.emptyIterator();
        return this.values.iterator();
    }

    @Override
    public Object valueOf() {
        return values;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void setValue(Object value, FormComponent component, FormContext context) {
        // Arrays and lists replace the values; any other value type, including null, is ignored.
        if (value instanceof Object[]) this.setValues((Object[]) value);
        if (value instanceof List<?>) this.setValues((List<Object>) value);
    }
}
