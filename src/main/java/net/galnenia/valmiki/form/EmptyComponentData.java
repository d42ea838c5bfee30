/*
 * Value object that carries no value: valueOf yields null and its text is empty.
 */
package net.galnenia.valmiki.form;

public class EmptyComponentData extends AbstractComponentData {

    private static final long serialVersionUID = -1737183692773572567L;

    @Override
    public Object valueOf() {
        return null;
    }

    @Override
    public String toString() {
        return "";
    }

}
