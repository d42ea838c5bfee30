package net.galnenia.valmiki.form;

/**
 * 组件读取和保存时的上下文
 */
public interface FormSerializeContext {
}
