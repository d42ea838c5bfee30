package net.galnenia.valmiki.flow;

/**
 * 变量容器
 */
public interface VariableContainer {

    /**
     * 变量是否存在
     * @param variableName
     * @return
     */
    public boolean hasVairable(String variableName) throws Exception;

    /**
     * 获取变量值
     * @param variableName
     * @return
     */
    public Object getVariable(String variableName) throws Exception;

    /**
     * 设置变量值
     * @param variableName
     * @param value
     * @return
     */
    public boolean setVariable(String variableName, Object value) throws Exception;
}
