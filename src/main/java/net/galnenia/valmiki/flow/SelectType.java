/*
 * Names the seven approver selection kinds. toSelectMode turns each one into the SelectMode
 * constant of the same name, and SelectMode.getSelectType maps counts back onto these values.
 */
package net.galnenia.valmiki.flow;

/**
 * 流程审批人选择类型
 */
public enum SelectType {
    no,
    single,
    multiple,
    single_require,
    multiple_require,
    single_require_select,
    multiple_require_select;

    /**
     * The switch covers every current constant, so default returns null only for a constant added
     * without a case.
     */
    public SelectMode toSelectMode(){
        switch (this){
            case no:
                return SelectMode.no;
            case single:
                return SelectMode.single;
            case multiple:
                return SelectMode.multiple;
            case single_require:
                return SelectMode.single_require;
            case multiple_require:
                return SelectMode.multiple_require;
            case single_require_select:
                return SelectMode.single_require_select;
            case multiple_require_select:
                return SelectMode.multiple_require_select;
            default:
                return null;
        }
    }
}
