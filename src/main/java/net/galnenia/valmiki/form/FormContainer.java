/*
 * Expiring cache of web forms; the form loader both decides expiry through check and builds the
 * forms on reload.
 */
package net.galnenia.valmiki.form;

import net.galnenia.commons.collections.Container;

/**
 * 表单的容器，用于保存表单对象，超时会自动刷新
 *
 */
public class FormContainer extends Container<WebForm> {

	private FormLoader formLoader;

	public FormContainer(FormLoader formLoader, long expires) {
		super(expires);
		this.formLoader = formLoader;
	}

	protected boolean isExpired(String name, long time) throws Exception {
		return formLoader.check(name, time);
	}

	@Override
	protected WebForm load(String name) throws Exception {
		WebForm form = formLoader.loadForm(name);
		// Only a loaded form is marked initialized; a missing form comes back as null.
		if (form != null) {
			form.setInitialized();
		}
		return form;
	}
}
