/*
 * Carries one form, its data, the operator role and an optional external map through one
 * processing pass, and exposes them as two lazily built map views: getContext yields raw values
 * and getTextContext yields display text plus checkbox and radio selection tests. When formName is
 * set it acts as a name prefix, which getInputName adds and getData and getDatas strip before
 * looking up formData. The authority methods turn a name into a page-qualified key before asking
 * the role, and getMoPageDatas builds a page, group and component tree that leaves out hidden
 * items. Map lookups that reach form data first store this instance as the thread's current
 * FormContext, so getFormContext returns it during and after that work.
 */
package net.galnenia.valmiki.form;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.galnenia.commons.util.BeanProvider;
import net.galnenia.commons.util.CollectionUtils;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.DateUtils;
import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.SystemConfig;
import net.galnenia.valmiki.form.components.FCheckBox;
import net.galnenia.valmiki.form.components.FFontComponent;
import net.galnenia.valmiki.form.components.FInput;
import net.galnenia.valmiki.form.components.FListComponent;
import net.galnenia.valmiki.form.components.FTextArea;
import net.galnenia.valmiki.form.components.Option;
import net.galnenia.valmiki.form.components.table.FRepeatTable;
import net.galnenia.valmiki.form.components.table.RepeatTableData;
import net.galnenia.valmiki.form.components.table.RepeatTableRow;
import net.galnenia.valmiki.form.mo.MoComponent;
import net.galnenia.valmiki.form.mo.MoComponentData;
import net.galnenia.valmiki.form.mo.MoGroup;
import net.galnenia.valmiki.form.mo.MoGroupData;
import net.galnenia.valmiki.form.mo.MoPage;
import net.galnenia.valmiki.form.mo.MoPageData;
import net.galnenia.valmiki.form.mo.MoRow;

public class FormContext {
	/**
	 * 当前线程中的FormContext
	 */
	private static final ThreadLocal<FormContext> contextLocal = new ThreadLocal<>();
	
	/**
	 * Optional prefix; when non-null, input names become "formName.inputName".
	 */
	private String formName;
	/**
	 * 表单对象
	 */
	private WebForm form;
	/**
	 * 表单数据对象
	 */
	private FormData formData;
	/**
	 * 当前上下文中的操作员角色
	 */
	private FormRole role;
	
	/**
	 * External values consulted by both map views before form data, so a key found here shadows a
	 * component or page of the same name.
	 */
	private Map<String, ?> context;
	
	/**
	 * Created on the first getContext call and reused afterwards.
	 */
	private Map<String, Object> dataContext;
	/**
	 * Created on the first getTextContext call and reused afterwards.
	 */
	private Map<String, Object> textContext;
	
	/**
	 * Named objects added through setExtra; getBean checks this map first, so an entry here
	 * overrides the bean provider.
	 */
	private Map<String, Object> extras;
	
	private OperatorProvider operatorProvider;
	/**
	 * When null, getBeanProvider falls back to SystemConfig.getInstance().
	 */
	private BeanProvider beanProvider;
	private String userAgent;

	/**
	 * Leaves form and formData null; init must run before any method that reads them.
	 */
	protected FormContext(String formName) {
		this.formName = formName;
	}
	
	public FormContext(String formName, WebForm form, FormData formData) {
		super();
		this.formName = formName;
		this.form = form;
		this.formData = formData;
	}
	
	public FormContext(WebForm form, FormData formData) {
		this(null, form, formData);
	}
	
	/**
	 * Starts with a fresh, empty data set made by the form itself.
	 */
	public FormContext(String formName, WebForm form) {
		this(formName, form, form.createData());
	}
	
	public FormContext(WebForm form) {
		this(null, form);
	}
	
	/**
	 * 获取当前线程中的FormContext
	 * 
	 * @return the current formContext
	 */
	public static FormContext getFormContext() {
		return contextLocal.get();
	}

	protected void init(WebForm form, FormData formData) {
		this.form = form;
		this.formData = formData;
	}
	
	protected void init(WebForm form) {
		init(form, form.createData());
	}
	
	public String getFormName() {
		return formName;
	}

	public WebForm getForm() {
		return form;
	}
	
	public FormData getFormData() {
		return formData;
	}

	public FormRole getRole() {
		return role;
	}

	public void setRole(FormRole role) {
		this.role = role;
	}

	/**
	 * Resolves the role through the form, so form must already be set.
	 */
	public void setRole(String ...names) {
		setRole(form.getRole(names));
	}

	/**
	 * With formName "order", "p1.amount" becomes "order.p1.amount"; with a null formName the name
	 * is returned unchanged.
	 */
	public String getInputName(String inputName) {
		return formName == null ? inputName : formName + "." + inputName;
	} 
	
	public String getInputName(ComponentData data) {
		return getInputName(data.getInputName());
	}
	
	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}
	
	public BeanProvider getBeanProvider() {
		if(beanProvider == null)
			return SystemConfig.getInstance();
		return beanProvider;
	}

	public void setBeanProvider(BeanProvider beanProvider) {
		this.beanProvider = beanProvider;
	}

	/**
	 * Raw-value view. get checks, in order: "time", "formContext", the external context, cached
	 * page wrappers, the component's data value, the component's text, then page data. put writes
	 * through only when the data is ValueSettableData and always returns null.
	 */
	public Map<String, Object> getContext() {
		if(dataContext == null)
			dataContext = new CollectionUtils.SimpleMap() {
				
				// Caches the page wrappers built by get, so repeated lookups of one page return
				// the same object.
				private Map<String, Object> map;
				
				// Entries are computed on demand rather than stored, so emptiness is never
				// reported.
				public boolean isEmpty() {
					return false;
				}
				
				@Override
				public boolean containsKey(Object key) {
					// Keys are cast to String, so a key of any other type throws
					// ClassCastException.
					String name = (String)key;
					return "time".equals(key) //获取当前时间
							|| "formContext".equals(key) //获取FormContext
							|| (context != null && context.containsKey(name)) //外部上下文中包含的数据
							|| ( form.getComponent(name)) != null //获取数据
							|| ( form.getPage(name)) != null //获取页面数据集
							;
				}
				
				@Override
				public Object get(Object key) {
					if("time".equals(key))
						return new Date();
					
					if("formContext".equals(key))
						return FormContext.this;
					
					if(context != null && context.containsKey(key))
						return context.get(key);
					
					if(map != null && map.containsKey(key))
						return map.get(key);

					String name = (String)key;
					// The thread-local is set here but never cleared, so it stays set after get
					// returns.
					contextLocal.set(FormContext.this);
					// 获取ComponentData
					ComponentData data = formData.getData(name);
					// When a component has data, its value wins and its text is never computed.
					if(data != null)
						return data.valueOf();

					// 或组件的值
					FormComponent component = form.getComponent(name);
					if(component != null) {
						try {
							// Called with null data, so the component renders without a data
							// object.
							return getComponentText(component, null);
						} catch (Exception ex) {
							ExceptionUtils.wrapException(ex);
						}
					}
					// 或整个页面的数据
					FormPage page = form.getPage(name);
					if(page != null) {
						// A repeatable page is wrapped as RepeatablePageData, built from the name
						// and this context; any other page wraps its formData page in a
						// PageDataMap.
						if(page.isRepeatable()) {
							RepeatablePageData repeatablePageData = new RepeatablePageData(name, FormContext.this);
							if(map == null)
								map = new HashMap<String, Object>();
							map.put(name, repeatablePageData);
							return repeatablePageData;
						} else {
							PageDataMap pageDataMap = new PageDataMap(formData.getPage(name), page, FormContext.this);
							if(map == null)
								map = new HashMap<String, Object>();
							map.put(name, pageDataMap);
							return pageDataMap;
						}
					}
					return null;
				}
				
				// A no-op, so clearing this view never removes form data.
				@Override
				public void clear() {
		            // ignore clear
				}

				@Override
				public Object put(String key, Object value) {
					// 将对应的ComponentData设置值
					ComponentData data = formData.getData(key);
					if(data instanceof ValueSettableData) {
						try {
							((ValueSettableData)data).setValue(value, form.getComponent(data.getFullName()), FormContext.this);
						} catch (Exception ex) {
							ExceptionUtils.wrapException(ex);
						}
					}
					return null;
				}
			};
		return dataContext;
	}

	/**
	 * Text view. Beyond getContext's keys it offers date parts, converts external values to
	 * strings, and answers selection keys of the form name_value, for example "sex_1", or
	 * name__value for negation, with several values joined by "_".
	 */
	public Map<String, Object> getTextContext() {
		if(textContext == null)
			textContext = new CollectionUtils.SimpleMap() {
				
				public boolean isEmpty() {
					return false;
				}
				
				@Override
				public boolean containsKey(Object key) {
					String name = (String)key;
					// Built-in keys are checked first; the fallbacks after this recurse on shorter
					// or rewritten keys.
					boolean b = "time".equals(key) //获取当前时间
							|| "date".equals(key) //获取当前日期
							|| "formContext".equals(key) //获取FormContext
							|| "year".equals(key) //获取年
							|| "month".equals(key) //获取月
							|| "day".equals(key) //获取日
							|| "hour".equals(key) //获取时
							|| "minute".equals(key) //获取分
							|| "second".equals(key) //获取秒
							|| (context != null && context.containsKey(name)) //外部上下文中包含的数据
							|| ( form.getComponent(name)) != null //获取数据
							|| ( form.getPage(name)) != null //获取页面数据集
							;
					if(b)
						return true;

					//单选框或复选框的选中时获取
					String s = (String) key;
					// An empty key throws StringIndexOutOfBoundsException here. A trailing digit
					// is dropped and the key checked again, so "amount2" is checked as "amount".
					char x = s.charAt(s.length() - 1); //取数字结尾
					if(x >= '0' && x <= '9')
						return containsKey(s.substring(0, s.length() - 1));

					// "sex_1" is accepted when "sex" is known; otherwise "p1_amount" is checked as
					// "p1.amount".
					int index = s.indexOf('_'); //使用下划线分隔
					if(index > 0) {
						name = s.substring(0, index); //组件名
						if(containsKey(name))
							return true;
						return containsKey(s.replace('_', '.'));
					}

					return false;
				}
				
				@Override
				public Object get(Object key) {
					if("time".equals(key))
						return new Date();
					
					if("date".equals(key))
						return DateUtils.toString(DateUtils.getSQLDate());
					if("year".equals(key))
						return DateUtils.getYear();
					if("month".equals(key))
						return DateUtils.getMonth() + 1; //java月从0开始，统一系统月从1开始
					if("day".equals(key))
						return DateUtils.getDate();
					// Hours, minutes and seconds are left-padded to two digits, so 7 becomes "07".
					if("hour".equals(key))
						return StringUtils.leftPad(Integer.toString(DateUtils.getHour()), 2, '0');
					if("minute".equals(key))
						return StringUtils.leftPad(Integer.toString(DateUtils.getMinute()), 2, '0');
					if("second".equals(key))
						return StringUtils.leftPad(Integer.toString(DateUtils.getSecond()), 2, '0');
					if("formContext".equals(key))
						return FormContext.this;
					
					// External values are returned as strings here, unlike getContext, which
					// returns them unchanged.
					if(context != null && context.containsKey(key))
						return DataConvert.toString(context.get(key));
					
					String name = (String)key;
					contextLocal.set(FormContext.this);
					FormComponent component = form.getComponent(name);
					
					if(component != null) {
						// The data may be null; the component renders with whatever it receives.
						ComponentData data = formData.getData(name);

						try {
							return getComponentText(component, data);
						} catch (Exception ex) {
							ExceptionUtils.wrapException(ex);
						}
						// Reached only when wrapException returns instead of throwing.
						return null;
					}

					FormPage page = form.getPage(name);
					if(page != null) {
						if(page.isRepeatable())
							return new RepeatablePageData(name, FormContext.this);
						// A non-repeatable page is returned as the raw formData page, not wrapped
						// in a PageDataMap as in getContext.
						return formData.getPage(name);
					}

					// 单选框或复选框的选中时获取
					String s = (String) key;
					//name_checkbox id_value_checkbox
					int index = s.indexOf('_');
					// Only the first underscore splits the key: in "sex_1_2" the component is
					// "sex" and the value part is "1_2".
					if(index > 0) {
						name = s.substring(0, index);
						String value = s.substring(index + 1);
						SystemConfig.info("radio value " + name + ":" + value);

						boolean not = false;
						// A second underscore right after the name, as in "sex__1", turns the test
						// into "selected value matches none of these".
						if(value.startsWith("_")) {
							not = true;
							value = value.substring(1);
						}

						// "1_2" becomes ["1", "2"]; each entry is compared as a string with the
						// component's text.
						String[] values = value.split("_");

						component = form.getComponent(name);
						if(component != null) {
							ComponentData data = formData.getData(name);

							try {
								Object dataValue = getComponentText(component, data);

								// The result is encoded as a list: a one-element list means the
								// test passed and an empty list means it failed.
								if(dataValue != null) {
									boolean b = not;
									// For list values, a positive test returns on the first
									// element equal to any listed value. A negated test clears b
									// as soon as any element matches.
									if(dataValue instanceof List) {
										List list = (List) dataValue;
										go:
										for(Object object : list) {
											String value1 = DataConvert.toString(object);

											for(String value2 : values) {
												if(not) {
													if(value2.equals(value1)) {
														b = false;
														break go;
													}
												} else {
													if(value2.equals(value1)) {
														return Collections.singletonList(new Object()); //放一个对象进去
													}
												}
											}

											if(not && !b)
												break;
										}
									} else {
										// Single value example: dataValue "2" with "sex_1_2"
										// matches and returns a one-element list; with "sex__1"
										// nothing matches, b stays true, and the check below
										// returns a one-element list.
										String value1 = DataConvert.toString(dataValue);

										for(String value2 : values) {
											if(not) {
												if(value2.equals(value1)) {
													b = false;
													break;
												}
											} else {
												if(value2.equals(value1)) {
													return Collections.singletonList(new Object()); //放一个对象进去
												}
											}
										}
									}

									// b can be true only in negated mode with no match.
									if(b)
										return Collections.singletonList(new Object()); //放一个对象进去

									// Reached only when the test failed. "flag_checked" renders
									// "■" or "□", and "flag_label" renders the checkbox text or
									// "", depending on whether the value equals the checked value.
									if(component instanceof FCheckBox) { //单个checkBox复选框
										if("checked".equals(value)) {
											String checkedValue = ((FCheckBox)component).getCheckedValue();
											return checkedValue.equals(dataValue) ? "■" : "□";
										} else if("label".equals(value)) {
											String checkedValue = ((FCheckBox)component).getCheckedValue();
											return checkedValue.equals(dataValue) ? ((FCheckBox)component).getText() : "";
										}
									}
								}

								// A failed test, including a null rendered value, yields an empty
								// list.
								return Collections.emptyList();
							} catch(Exception ex) {
								ExceptionUtils.wrapException(ex);
							}
							return null;
						}
					}
					// When the part before the underscore is not a component, a trailing digit is
					// dropped and the lookup retried; then underscores become dots, so "p1_amount"
					// is looked up as "p1.amount".
					char x = s.charAt(s.length() - 1);
					if(x >= '0' && x <= '9')
						return get(s.substring(0, s.length() - 1));

					if(s.contains("_"))
						return get(s.replace('_', '.'));

					return null;
				}

				@Override
				public Object put(String key, Object value) {
					// 将对应的ComponentData设置值
					ComponentData data = formData.getData(key);
					if(data instanceof ValueSettableData) {
						try {
							((ValueSettableData)data).setValue(value, form.getComponent(data.getFullName()), FormContext.this);
						} catch (Exception ex) {
							ExceptionUtils.wrapException(ex);
						}
					}
					return null;
				}
			};
		return textContext;
	}
	
	/*
	 * 将对应ComponentData的值转换为String时调用getComponentText
	 */
	public Object getComponentText (ComponentData data) throws Exception {
		return getComponentText(getForm().getComponent(data.getFullName()), data);
	}

	/**
	 * Rendering is delegated to the component's toString, which receives this context.
	 */
	public Object getComponentText (FormComponent component, ComponentData data) throws Exception {
		return component.toString(data, this);
	}
	
	public void setContext(Map<String, ?> context) {
		this.context = context;
	}
	
	/**
	 * Objects implementing SetFormContext receive this context before they are stored; a repeated
	 * name replaces the earlier entry.
	 */
	public void setExtra(String name, Object extra) {
		if(extras == null)
			extras = new HashMap<>();
		if(extra instanceof SetFormContext)
			((SetFormContext)extra).setFormContext(this);
		extras.put(name, extra);
	}
	
	/**
	 * The cast is unchecked, so a wrong type argument fails only where the caller uses the result.
	 */
	public <T> T getExtra(String name) {
		return extras == null ? null : (T)extras.get(name);
	}

	/**
	 * With formName "order", "order.p1.x" is looked up as "p1.x"; a name without the prefix is
	 * looked up unchanged.
	 */
	public ComponentData getData(String name) {
		if(formName != null && name.startsWith(formName + ".")) {
			name = name.substring(formName.length() + 1);
		}
		return formData.getData(name);
	}
	
	/**
	 * Stricter than getData: when formName is set, a name without the prefix returns null.
	 */
	public List<ComponentData> getDatas(String name) {
		if(formName != null) {
			if(!name.startsWith(formName + "."))
				return null;
			name = name.substring(formName.length() + 1);
		}
		return formData.getDatas(name);
	}

	/**
	 * Returns the first matching data on which the role grants the authority. role must be set, or
	 * the loop throws NullPointerException.
	 */
	public ComponentData getData(String name, String authority) {
		List<ComponentData> datas = getDatas(name);
		if(datas == null)
			return null;
		for(ComponentData data: datas)
			if(getRole().containsAuthority(data, authority))
				return data;
		return null;
	}
	
	/**
	 * 为单个组件赋值
	 * @param name
	 * @param value
	 * @throws Exception
	 */
	public void setValue(String name, Object value) throws Exception {
		// Names with no data, or with data that is not ValueSettableData, are ignored without
		// error.
		ComponentData data = getData(name);
		if(data instanceof ValueSettableData) {
			((ValueSettableData)data).setValue(value, form.getComponent(data.getFullName()), this);
		}
	}
	
	public void setValue(String name, Object value, String authority) throws Exception {
		ComponentData data = getData(name, authority);
		if(data instanceof ValueSettableData) {
			((ValueSettableData)data).setValue(value, form.getComponent(data.getFullName()), this);
		}
	}
	
	public Object getValue(String name) {
		ComponentData data = getData(name);
		return data == null ? null : data.valueOf();
	}
	
	public Object getValue(String name, String authority) {
		ComponentData data = getData(name, authority);
		if(data != null)
			return data.valueOf();
		return null;
	}

	public OperatorProvider getOperatorProvider() {
		return operatorProvider;
	}
	
	public void initFormData() {
		form.initData(formData, role, operatorProvider);
	}

	public void setOperatorProvider(OperatorProvider operatorProvider) {
		this.operatorProvider = operatorProvider;
	}
	
	public void addRepeatablePage(String pageName, String operator) {
		form.addRepeatablePage(formData, pageName, operator, operatorProvider);
	}
	
	/**
	 * The extras key is the class name plus ".class", with "[name]" appended when a name is given.
	 * Provider results are not cached, so each call fetches again and injects this context again.
	 */
	public <T> T getBean(Class<T> c, String name) throws Exception {
		String key = c.getName() + ".class";
		if(!StringUtils.isEmpty(name))
			key = key + "[" + name + "]";
		T t = getExtra(key);
		if(t != null)
			return t;
		t = (T)getBeanProvider().get(c, name);
		if(t instanceof SetFormContext) {
			((SetFormContext)t).setFormContext(this);
		}
		return t;
	}

	public <T> T getBean(Class<T> c) throws Exception {
		return getBean(c, null);
	}

	/**
	 * 为表单项id设置对应的authority
	 * @param name
	 * @param authority
	 */
	public void setAuthority(String name, String authority) {
		// For each page in order, "page.component" is tried against that page first, then the
		// whole name as a bare component name; the first hit wins. So "amount" resolves to the
		// first page that has it and is stored as "p1.amount". Unknown names change nothing, and
		// role must be set.
		FormComponent component = null;
		FormPage page = null;
		for(FormPage page1: form.getPages()) {
			if(name.startsWith(page1.getName() + ".")) {
				component = page1.getComponent(name.substring(page1.getName().length() + 1));
				if(component != null) {
					page = page1;
					break;
				}
			}
			component = page1.getComponent(name);
			if(component != null) {
				page = page1;
				break;
			}
		}
		if(component != null)
			role.setAuthority(page.getName() + "." + component.getName(), authority);
	}
	
	/**
	 * Resolves the name exactly as setAuthority does, but adds the authority instead of replacing
	 * it.
	 */
	public void addAuthority(String name, String authority) {
		FormComponent component = null;
		FormPage page = null;
		for(FormPage page1: form.getPages()) {
			if(name.startsWith(page1.getName() + ".")) {
				component = page1.getComponent(name.substring(page1.getName().length() + 1));
				if(component != null) {
					page = page1;
					break;
				}
			}
			component = page1.getComponent(name);
			if(component != null) {
				page = page1;
				break;
			}
		}
		if(component != null)
			role.addAuthority(page.getName() + "." + component.getName(), authority);
	}
	
	/**
	 * 为表单项id设置对应的authority
	 * @param name
	 * @param authority
	 */
	public void setAuthority(String name, Collection<String> authority) {
		// Same resolution as above, taking a collection of authorities.
		FormComponent component = null;
		FormPage page = null;
		for(FormPage page1: form.getPages()) {
			if(name.startsWith(page1.getName() + ".")) {
				component = page1.getComponent(name.substring(page1.getName().length() + 1));
				if(component != null) {
					page = page1;
					break;
				}
			}
			component = page1.getComponent(name);
			if(component != null) {
				page = page1;
				break;
			}
		}
		if(component != null)
			role.setAuthority(page.getName() + "." + component.getName(), authority);
	}
	
	/**
	 * 为表单项id设置对应的authority
	 * @param name
	 * @param authority
	 */
	public void setAuthority(String name, String ...authority) {
		// Same resolution as above, taking any number of authorities.
		FormComponent component = null;
		FormPage page = null;
		for(FormPage page1: form.getPages()) {
			if(name.startsWith(page1.getName() + ".")) {
				component = page1.getComponent(name.substring(page1.getName().length() + 1));
				if(component != null) {
					page = page1;
					break;
				}
			}
			component = page1.getComponent(name);
			if(component != null) {
				page = page1;
				break;
			}
		}
		if(component != null)
			role.setAuthority(page.getName() + "." + component.getName(), authority);
	}
	
	/**
	 * Same resolution; a name that matches no component returns an empty set rather than null.
	 */
	public Set<String> getAuthority(String name) {
		FormComponent component = null;
		FormPage page = null;
		for(FormPage page1: form.getPages()) {
			if(name.startsWith(page1.getName() + ".")) {
				component = page1.getComponent(name.substring(page1.getName().length() + 1));
				if(component != null) {
					page = page1;
					break;
				}
			}
			component = page1.getComponent(name);
			if(component != null) {
				page = page1;
				break;
			}
		}
		if(component != null)
			return role.getAuthority(page.getName() + "." + component.getName());

		return Collections.emptySet();
	}
	
	/**
	 * Both checks go through getAuthority, so unknown names get the result FormRole gives for an
	 * empty set.
	 */
	public boolean isWritable(String component) {
		return FormRole.isWritable(getAuthority(component));
	}
	
	public boolean isHidden(String component) {
		return FormRole.isHidden(getAuthority(component));
	}
	
	/**
	 * Returns the first page whose role authority includes "default". A repeatable, writable page
	 * gets the operator suffix, and formName is prepended: if formName is "order", page "p2"
	 * qualifies and the operator is "u1", the result is "order.p2.u1". Returns null when role is
	 * null.
	 */
	public String getDefaultPage() {
		if(role == null)
			return null;
		List<FormPage> pages = form.getPages();
		for(FormPage page : pages) {
			String name = page.getName();
			if(role.getAuthority(name).contains("default")) {
				if(page.isRepeatable() && isWritable(name)) {
					OperatorProvider operatorProvider = getOperatorProvider();
					if(operatorProvider != null)
						name = name + "." + operatorProvider.getOperator(page);
				}
				if(!StringUtils.isEmpty(formName))
					name = formName + "." + name;
				return name;
			}
		}
		return null;
	}
	
	/**
	 * Hidden components are skipped, and groups with no components and pages with no groups are
	 * dropped. Components of other types keep only name, title, editable and, for font components,
	 * the required flag. The input, text area, list and table branches call data.valueOf(), so
	 * their data must exist.
	 */
	public List<MoPageData> getMoPageDatas() throws Exception {
		List<MoPage> moPages = form.getMoPages();
		List<MoPageData> moPageDatas = new ArrayList<>(moPages.size());
		
		for(MoPage moPage : moPages) {
			
			List<MoGroupData> moGroupDatas = new ArrayList<>(moPage.getGroups().size());
			
			for(MoGroup moGroup : moPage.getGroups()) {
				
				List<MoComponentData> moComponentDatas = new ArrayList<>(moGroup.getComponents().size());
				
				for(MoComponent moComponent : moGroup.getComponents()) {
					String componentName = moComponent.getComponentName();
					
					if(isHidden(componentName)) {
						continue;
					}
					
					ComponentData data = formData.getData(componentName);
					FormComponent component = form.getComponent(componentName);
					
					MoComponentData moComponentData = new MoComponentData();
					
					moComponentData.setName(componentName);
					moComponentData.setTitle(moComponent.getTitle());
					moComponentData.setEditable(isWritable(componentName));

					if(component instanceof FFontComponent) {
						moComponentData.setRequire(!((FFontComponent)component).isNullable());
					}
					
					if(component instanceof FInput) {
						FInput input = (FInput)component;
						moComponentData.setPattern(input.getPattern());
						moComponentData.setDataType(input.getDataType());
						moComponentData.setValue(data.valueOf());
					} else if(component instanceof FTextArea) {
						moComponentData.setDataType("text");
						moComponentData.setValue(data.valueOf());
					} else if(component instanceof FListComponent) {
						FListComponent listComponent = (FListComponent)component;
						List<Option> options = listComponent.getOptions(data, this);
						moComponentData.setOptions(options);
						moComponentData.setMultiple(listComponent.isMultiple());
						moComponentData.setDataType("string");
						moComponentData.setValue(data.valueOf());
					} else if(component instanceof FRepeatTable) {
						FRepeatTable repeatTable = (FRepeatTable)component;
						List<? extends FormComponent> components = repeatTable.getAllComponents();
						
						moComponentData.setDataType("table");
						// The table's name must contain '.', and its page part prefixes each
						// column name, as in "p1.price".
						String pageName = componentName.substring(0, componentName.indexOf('.'));
						List<MoComponentData> columns = new ArrayList<>();
						for(FormComponent formComponent : components) {
							String columnName = pageName + "." + formComponent.getName();
							if(isHidden(columnName)) {
								continue;
							}
							MoComponentData column = null;
							if(formComponent instanceof FInput) {
								column = new MoComponentData();
								FInput input = (FInput)formComponent;
								column.setPattern(input.getPattern());
								column.setDataType(input.getDataType());
								column.setRequire(!input.isNullable());
							} else if(formComponent instanceof FTextArea) {
								column = new MoComponentData();
								column.setDataType("text");
								column.setRequire(!((FTextArea)formComponent).isNullable());
							} else if(formComponent instanceof FListComponent) {
								column = new MoComponentData();
								FListComponent listComponent = (FListComponent)formComponent;
								// Column options are computed from the whole table's data, not
								// from a row.
								List<Option> options = listComponent.getOptions(data, this);
								column.setOptions(options);
								column.setMultiple(listComponent.isMultiple());
								column.setDataType("string");
								column.setRequire(!listComponent.isNullable());
							}

							if(column != null) {
								column.setName(columnName);
								// Columns are titled with the component name.
								column.setTitle(formComponent.getName());
								column.setEditable(isWritable(columnName));
								columns.add(column);
							}
						}
						moComponentData.setColumns(columns);
						
						// The table's data must be a RepeatTableData, or this cast throws
						// ClassCastException.
						RepeatTableData repeatTableData = (RepeatTableData)data;
						
						List<MoRow> moRows = new ArrayList<>(repeatTableData.getRows().size());
						for(RepeatTableRow row : repeatTableData.getRows()) {
							MoRow moRow = new MoRow();
							moRow.setId(row.getId());
							for(ComponentData rowData : row.getDatas()) {
								// Hidden cells are left out of each row, checked by the cell's
								// full name.
								if(isHidden(rowData.getFullName())) {
									continue;
								}
								moRow.setValue(rowData.getName(), rowData.valueOf());
							}
							moRows.add(moRow);
						}
						
						moComponentData.setValue(moRows);
					}
					
					moComponentDatas.add(moComponentData);
				}
				
				if(!moComponentDatas.isEmpty()) {
					MoGroupData moGroupData = new MoGroupData();
					moGroupData.setTitle(moGroup.getTitle());
					moGroupData.setComponents(moComponentDatas);
					moGroupDatas.add(moGroupData);
				}
			}
			
			if(!moGroupDatas.isEmpty()) {
				MoPageData moPageData = new MoPageData();
				moPageData.setTitle(moPage.getTitle());
				moPageData.setGroups(moGroupDatas);
				moPageDatas.add(moPageData);
			}
		}
		return moPageDatas;
	}
	
}
