/*
 * A plain text input that carries a default value, an input tip and a key-binding string; the
 * default value also serves as the component's initial value.
 */
package net.galnenia.valmiki.form.components;

/**
 * 流程中可输入的普通文本框
 */
public class FTextData extends FFontComponent {
    private static final long serialVersionUID = 8305052758282832759L;

    /**
     * 默认值
     */
    protected String defaultValue;

    protected String inputTip;

    /**
     * 输入框对键盘的绑定，用逗号相隔
     */
    protected String bind;

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * Returns the default value unchanged, so a null default gives a null initial value.
     */
    @Override
    protected Object getInitValue() {
        return defaultValue;
    }

    public String getInputTip() {
        return inputTip;
    }

    public void setInputTip(String inputTip) {
        this.inputTip = inputTip;
    }

    public String getBind() {
        return bind;
    }

    public void setBind(String bind) {
        this.bind = bind;
    }
}
