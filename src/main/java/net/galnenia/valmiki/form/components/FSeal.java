/*
 * Text-styled component that creates no data for the form.
 */
package net.galnenia.valmiki.form.components;

import java.util.List;

import net.galnenia.valmiki.form.ComponentData;

public class FSeal extends FFontComponent {

	@Override
	public List<? extends ComponentData> createData() {
		return null;
	}

}
