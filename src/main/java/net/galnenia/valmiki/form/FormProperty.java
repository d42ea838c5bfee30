package net.galnenia.valmiki.form;

/**
 * 表单属性的标记接口，表单组件和表单页都是表单属性
 */
public interface FormProperty {
}
