/*
 * A form input whose value is built from a template string with ${...} placeholders, filled from a
 * context map and then converted to the component's type by DataConvert. The parsed template is
 * cached in stringTokens on first use and cleared whenever the template is replaced. When editable
 * is set, createData yields a single SessionData entry instead of the inherited data list.
 */
package net.galnenia.valmiki.form.components;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.valmiki.form.ComponentData;
import net.galnenia.valmiki.form.FormContext;

public class FSession extends FInput {

    private static final long serialVersionUID = 2891578611999035877L;

    protected String sessionValue = "";
    protected StringUtils.StringTokens stringTokens;
    private boolean editable;
    private boolean saveFirstOnly;

    public String getSessionValue() {
        return sessionValue;
    }

    public void setSessionValue(String sessionValue) {
        this.sessionValue = sessionValue;
        // Drops the cached tokens so the next lookup parses the new template rather than the old
        // one.
        stringTokens = null;
    }

    public boolean isSaveFirstOnly() {
        return saveFirstOnly;
    }

    public void setSaveFirstOnly(boolean saveFirstOnly) {
        this.saveFirstOnly = saveFirstOnly;
    }

    public Object getSessionValue(Map<String, ?> context) {
        // Locking on the component keeps concurrent first callers from each building the token
        // cache; the cache is then reused until setSessionValue clears it.
        synchronized (this) {
            if (stringTokens == null) {
                stringTokens = StringUtils.createStringTokens(sessionValue, "${", "}");
            }
        }

        return DataConvert.convertValue(getType(), stringTokens.getString(context));
    }

    public Object getSessionValue(FormContext context) {
        return getSessionValue(context.getContext());
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    @Override
    public List<? extends ComponentData> createData() {
        if (editable) return Collections.singletonList(new SessionData());
        else return super.createData();
    }

    /**
     * Appends "$changed" to the data's input name, so an input named "user" gives "user$changed".
     */
    public static String getChangedInputName(SessionData data, FormContext context) {
        return context.getInputName(data) + "$changed";
    }

}
