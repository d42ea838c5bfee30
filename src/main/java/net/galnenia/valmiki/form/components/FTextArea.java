/*
 * A text-area input that, unlike its parent, creates exactly one TextAreaData entry for its value;
 * bak is a stored flag with no behaviour in this class.
 */
package net.galnenia.valmiki.form.components;

import java.util.Collections;
import java.util.List;

import net.galnenia.valmiki.form.ComponentData;

public class FTextArea extends FTextData {

    private static final long serialVersionUID = 1625814256813919525L;

    private boolean bak = false;

    public boolean isBak() {
        return bak;
    }

    public void setBak(boolean bak) {
        this.bak = bak;
    }

    @Override
    public List<? extends ComponentData> createData() {
        return Collections.singletonList(new TextAreaData());
    }

}
