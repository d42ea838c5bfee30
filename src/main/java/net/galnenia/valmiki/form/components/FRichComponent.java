/*
 * Form component that adds nothing beyond its serial version identifier.
 */
package net.galnenia.valmiki.form.components;

public class FRichComponent extends BaseFormComponent {

	private static final long serialVersionUID = 4246056160605515128L;

}
