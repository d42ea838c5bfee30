/*
 * Default base for form component definitions. It acts as a single component with no children and
 * yields one value object. It derives its default and top authority from its authority list and
 * keeps a lazily created map of named properties. Subclasses override getInitValue or
 * getAuthorityList to change what createData and the authority choices return.
 */
package net.galnenia.valmiki.form;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractFormComponent implements FormComponent {

    protected String               name;
    protected boolean              locked;
    protected Map<String, Object>  properties;

    protected AbstractFormComponent() {
        super();
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * 获取所有子组件
     * 
     * @return
     */
    @Override
    public List<? extends FormComponent> getAllComponents() {
        // A plain component counts as its own only member, so callers walking all components see
        // it exactly once.
        return Collections.singletonList(this);
    }

    /**
     * 根据组件创建值对象，允许创建多个值对象
     * 
     * @return
     */
    @Override
    public List<? extends ComponentData> createData() {
        // Creates one SimpleComponentData per component, seeded from getInitValue, which is null
        // unless a subclass overrides it.
        return Collections.singletonList(new SimpleComponentData(getInitValue()));
    }

    /**
     * 创建组件时获取默认值
     * 
     * @return
     */
    protected Object getInitValue() {
        return null;
    }

    /**
     * 默认权限列表，取默认组件的权限列表
     * 
     * @return
     */
    @Override
    public List<String> getAuthorityList() {
        return FormRole.DEFAULTAUTHORITYLIST;
    }

    @Override
    public String getDefaultAuthority() {
        List<String> auts = getAuthorityList();
        if (auts == null || auts.isEmpty()) return null;
        // readonly is preferred when it is listed; otherwise the first entry is used, e.g.
        // [hidden, writable] gives hidden.
        if (auts.contains("readonly")) return "readonly";
        return auts.get(0);
    }

    @Override
    public String getTopAuthority() {
        List<String> auts = getAuthorityList();
        if (auts == null || auts.isEmpty()) return null;
        // Mirrors the default rule: writable when listed, else the first entry; a null or empty
        // list gives null.
        if (auts.contains("writable")) return "writable";
        return auts.get(0);
    }

    /**
     * 设置属性，如果存在此属性，则会覆盖
     * 
     * @param name
     * @param value
     */
    public void setProperty(String name, Object value) {
        // The map is created on first write, so getProperties returns null until a property or a
        // whole map is set.
        if (properties == null) properties = new HashMap<String, Object>();
        properties.put(name, value);
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, Object> properties) {
        this.properties = properties;
    }

    /**
     * 获取指定属性，不存在就是null
     * 
     * @param name
     * @return
     */
    @SuppressWarnings("unchecked")
    public <T> T getProperty(String name) {
        // The cast is unchecked, so a wrong target type surfaces as a ClassCastException where the
        // caller uses the result.
        return (T) (properties == null ? null : properties.get(name));
    }

    /**
     * 将组件转换为字符串输出,如果输出的是简单的字符串，则直接执行toString就可以了
     * 
     * @param data
     *            组件值
     * @param context
     * @return
     * @throws Exception
     */
    @Override
    public Object toString(ComponentData data, FormContext context) throws Exception {
        if (data == null) return null;
        return data.toString();
    }

}
