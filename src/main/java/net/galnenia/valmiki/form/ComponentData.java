package net.galnenia.valmiki.form;

import net.galnenia.commons.util.Value;

public interface ComponentData extends Value {

    /**
     * 组件名，不加页签名的组件名称
     * 
     * @return
     */
    public String getName();

    /**
     * 设置组件名，不加页签名的组件名称
     * 标准格式为 "componentName"
     * 
     * @param name
     */
    public void setName(String name);

    /**
     * 设置页
     * 
     * @param page
     */
    public void setPage(PageData page);

    public PageData getPage();

    /**
     * When non-empty, AbstractComponentData puts the row id between the page name and the
     * component name in input names.
     */
    public String getRowId();

    public void setRowId(String rowId);

    /**
     * 获取参数名称时使用的参数名，包含行号等完整的参数名字
     * 
     * @param name
     * @return
     */
    public String getInputName(String name);

    /**
     * 组件全名，包含页签
     * 标准格式为 "pageName.componentName"
     * 
     * @return
     */
    public String getFullName();

    /**
     * 获取参数名称时使用的参数名，包含行号等完整的参数名字
     * 
     * @return
     */
    public String getInputName();

}
