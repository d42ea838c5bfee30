/*
 * Rectangle shape on a form with a clarity flag; it holds no data and supplies no authority list.
 */
package net.galnenia.valmiki.form.components;

import java.util.List;

import net.galnenia.valmiki.form.ComponentData;

public class FRectangle extends BaseFormComponent {

	private static final long serialVersionUID = 2539090645321257543L;
	
	protected boolean clarity = false;
	

	@Override
	public List<? extends ComponentData> createData() {
		return null;
	}

	public boolean isClarity() {
		return clarity;
	}

	public void setClarity(boolean clarity) {
		this.clarity = clarity;
	}

	@Override
	public List<String> getAuthorityList() {
		return null;
	}

}
