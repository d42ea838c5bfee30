/*
 * Selection component whose data is single or multiple. For multiple selection the data also gets
 * an item class, which is loaded lazily from the itemType class name and cached. Because the cache
 * is transient, it is empty again after deserialization and is reloaded on the next request.
 */
package net.galnenia.valmiki.form.components;

import java.util.Collections;
import java.util.List;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.valmiki.form.ComponentData;
import net.galnenia.valmiki.form.FormRuntimeException;

public class FSelectable extends FFontComponent  {
	
	private static final long serialVersionUID = -939426168443787061L;
	
	protected boolean multiple;
	
	/**
	 * Fully qualified class name; changing it after getItemClass has run does not reset the cached
	 * class.
	 */
	protected String itemType = DefaultSelectItem.class.getName();
	
	private transient Class itemClass;
	
	protected String selector;

	public boolean isMultiple() {
		return multiple;
	}

	public void setMultiple(boolean multiple) {
		this.multiple = multiple;
	}

	/**
	 * Synchronized so concurrent first calls load the class once. A missing class is rethrown as
	 * FormRuntimeException.
	 */
	public synchronized Class getItemClass() {
		if(itemClass==null){
			try {
				itemClass = BeanUtils.getClassForName(itemType);
			} catch (ClassNotFoundException ex) {
				throw new FormRuntimeException(ex);
			}
		}
		return itemClass;
	}

	public String getItemType() {
		return itemType;
	}

	public void setItemType(String itemType) {
		this.itemType = itemType;
	}

	public String getSelector() {
		return selector;
	}

	public void setSelector(String selector) {
		this.selector = selector;
	}

	@Override
	public List<? extends ComponentData> createData() {
		ComponentData data;
		if(multiple){
			MultipleSelectableData multipleSelectableData = new MultipleSelectableData();
			try {
				// If the item class cannot be loaded the data is still created, only without an
				// item class.
				multipleSelectableData.setItemClass(getItemClass());
			} catch (Exception ignore) {
				// 无法加载选项类时不设置选项类
			}
			data = multipleSelectableData;
		}else{
			data = new SimpleSelectableData();
		}
		
		return Collections.singletonList(data);
	}

}
