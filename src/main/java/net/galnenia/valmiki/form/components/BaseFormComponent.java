/*
 * Base for form components placed on a page, holding position and size in an AWT Rectangle that
 * starts empty at the origin.
 */
package net.galnenia.valmiki.form.components;

import java.awt.Rectangle;

import net.galnenia.valmiki.form.AbstractFormComponent;

/**
 * 有位置和尺寸的表单组件基类
 */
public abstract class BaseFormComponent extends AbstractFormComponent {

	private static final long serialVersionUID = 5170343276845326771L;

	protected Rectangle bounds = new Rectangle();

	public Rectangle getBounds() {
		return bounds;
	}

	public void setBounds(Rectangle bounds) {
		this.bounds = bounds;
	}
}
