/*
 * List box component; the only thing it adds is a setter for the inherited multiple flag.
 */
package net.galnenia.valmiki.form.components;

public class FListBox extends FListComponent {

	private static final long serialVersionUID = -7510994782431344567L;
	
	public void setMultiple(boolean multiple) {
		this.multiple = multiple;
	}

}
