/*
 * Line shape on a form: it holds no data and supplies no authority list.
 */
package net.galnenia.valmiki.form.components;

import java.util.List;

import net.galnenia.valmiki.form.ComponentData;

public class FLine extends BaseFormComponent {

	
	@Override
	public List<? extends ComponentData> createData() {
		return null;
	}

	@Override
	public List<String> getAuthorityList() {
		return null;
	}


}
