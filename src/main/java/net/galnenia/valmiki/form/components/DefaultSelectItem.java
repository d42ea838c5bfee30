/*
 * Default option bean for select components: an id and a display name. toString returns the name,
 * so the item shows as its label when printed.
 */
package net.galnenia.valmiki.form.components;

import java.io.Serializable;

/**
 * 选择组件默认的选项类
 */
public class DefaultSelectItem implements Serializable {

	private static final long serialVersionUID = -3563101954637905520L;

	private String id;

	private String name;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
