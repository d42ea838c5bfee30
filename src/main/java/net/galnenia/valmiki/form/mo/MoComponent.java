/*
 * Mobile layout entry naming a form component as "page.component", the form WebForm.getComponent
 * resolves, together with a display title.
 */
package net.galnenia.valmiki.form.mo;

/**
 * 移动端组件，componentName为"页名.组件名"
 */
public class MoComponent {

	private String componentName;

	private String title;

	public String getComponentName() {
		return componentName;
	}

	public void setComponentName(String componentName) {
		this.componentName = componentName;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
