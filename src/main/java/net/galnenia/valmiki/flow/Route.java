package net.galnenia.valmiki.flow;

/**
 * 分支路径
 */
public interface Route extends FlowProperty {
    /**
     * Id of the node this branch path leads to.
     */
    String getNextNodeId();

    /**
     * true=必须执行 false=不可执行
     * 如果null 则会根据action 返回值
     */
    Script getCondition();

    /**
     * 设置接收者 如果没有 则采用action 返回的接收者
     */

    Script getReceiver();

}
