/*
 * An abstract display-text component whose text may hold ${...} placeholders, filled from the
 * form's text context. The parsed tokens are cached on first use and rebuilt after setText.
 */
package net.galnenia.valmiki.form.components;

import java.util.List;
import java.util.Map;

import net.galnenia.commons.util.StringUtils;
import net.galnenia.valmiki.form.ComponentData;
import net.galnenia.valmiki.form.FormContext;

public abstract class FText extends FFontComponent {

    protected String text = "";
    protected StringUtils.StringTokens stringTokens;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        stringTokens = null;
    }

    public String getText(FormContext context) {
        return getText(context.getTextContext());
    }

    @Override
    public List<? extends ComponentData> createData() {
        // Text components produce no data list.
        return null;
    }

    public String getText(Map<String, ?> context) {

        // Builds the token cache once under the component's lock; later calls reuse it.
        synchronized (this) {
            if (stringTokens == null)
                stringTokens = StringUtils.createStringTokens(text, "${", "}");
        }

        return stringTokens.getString(context);
    }

    /**
     * Checks only for the opening marker, so "a ${b" with no closing brace still counts as
     * dynamic.
     */
    public boolean isDynamic() {
        return text.contains("${");
    }
}
