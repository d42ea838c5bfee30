/*
 * Action run by a script, with flags for client execution and a data check before start.
 */
package net.galnenia.valmiki.flow;

/**
 * 脚本动作
 */
public interface ScriptAction extends Action {
    Script getScript();

    /**
     * 是否客户端执行
     */
    boolean isClient();

    /**
     * 开始前是否检查数据
     */
    boolean isCheckData();

}
