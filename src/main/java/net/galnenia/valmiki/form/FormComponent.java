package net.galnenia.valmiki.form;

import java.io.Serializable;
import java.util.List;

/**
 * A null authority list means neither readable nor writable. In AbstractFormComponent the default
 * authority prefers "readonly", the top prefers "writable", and both are null for a null or empty
 * list.
 */
public interface FormComponent extends Serializable, FormProperty {
    /**
     * 获取组件的名称标识，此名称用于识别组件的类型，通道号，名称等信息
     * 
     * @return
     */
    public String getName();

    /**
     * 获取所有子组件
     * 
     * @return
     */
    public List<? extends FormComponent> getAllComponents();

    /**
     * 根据组件创建值对象，允许创建多个值对象
     * 
     * @return
     */
    public List<? extends ComponentData> createData();

    /**
     * 此组件可用权限列表，必须包含默认权限列表
     * 可为null，为null表示不可写不可读
     * 
     * @return
     */
    public List<String> getAuthorityList();

    /**
     * 默认权限，默认权限列表不为空
     * 
     * @return
     */
    public String getDefaultAuthority();

    /**
     * 获取顶级权限
     * 
     * @return
     */
    public String getTopAuthority();

    /**
     * 获取指定属性，不存在就是null
     * 
     * @param name
     * @return
     */
    public <T> T getProperty(String name);

    /**
     * 将组件转换为字符串输出,如果输出的是简单的字符串，则直接执行toString就可以了
     * 
     * @param data
     *            组件值
     * @param context
     * @return
     * @throws Exception
     */
    public Object toString(ComponentData data, FormContext context)
            throws Exception;
}
