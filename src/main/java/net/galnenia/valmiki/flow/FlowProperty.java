package net.galnenia.valmiki.flow;

import java.io.Serializable;
import java.util.Set;

/**
 * 流程元素接口，流程节点都实现了该接口
 */
public interface FlowProperty extends Serializable{

    /**
     * 根据环境变量取得属性的值
     * @param expr 取值表达式
     * @param context 脚本环境变量容器
     */
    <T> T getProperty(String expr, ScriptContext context) throws WorkFlowException;

    /**
     * 取得属性的值
     * @param expr 取值表达式
     */
    <T> T getProperty(String expr);
    /**
     * Unlike getProperty, takes no script context and declares no WorkFlowException.
     */
    Set<String> getPropertyNames();


}
