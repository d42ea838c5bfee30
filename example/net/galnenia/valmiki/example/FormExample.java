/*
 * Builds a one-page application form with a role and a mobile page, then fills a FormContext and
 * prints what the form derives from it. createForm wires the components into the page, the page
 * into the form, and authorities and the mobile layout onto the form. run builds its own form,
 * sets the applicant role before setting values, and prints the converted amount, the default
 * page, the rendered template and the mobile view.
 */
package net.galnenia.valmiki.example;

import net.galnenia.valmiki.form.FormContext;
import net.galnenia.valmiki.form.FormPage;
import net.galnenia.valmiki.form.FormRole;
import net.galnenia.valmiki.form.WebForm;
import net.galnenia.valmiki.form.components.FCheckBox;
import net.galnenia.valmiki.form.components.FInput;
import net.galnenia.valmiki.form.components.FText;
import net.galnenia.valmiki.form.components.FTextArea;
import net.galnenia.valmiki.form.mo.MoComponent;
import net.galnenia.valmiki.form.mo.MoComponentData;
import net.galnenia.valmiki.form.mo.MoGroup;
import net.galnenia.valmiki.form.mo.MoGroupData;
import net.galnenia.valmiki.form.mo.MoPage;
import net.galnenia.valmiki.form.mo.MoPageData;

/**
 * 示例的表单：一页申请单（姓名、金额、事由、加急复选框和一段模板文字），一个申请人角色和一个移动端页面。
 */
public class FormExample {

	public static WebForm createForm() {
		FInput name = new FInput();
		name.setName("name");
		FInput amount = new FInput();
		amount.setName("amount");
		// Marks amount as an integer; run prints the runtime class of the value it reads back,
		// which shows what this data type does to the stored "1200".
		amount.setDataType(FInput.INTEGER);
		FTextArea reason = new FTextArea();
		reason.setName("reason");
		FCheckBox urgent = new FCheckBox();
		urgent.setName("urgent");
		// The checkbox's checked value is "1", the same value run sets for urgent.
		urgent.setCheckedValue("1");
		urgent.setText("urgent");
		FText summary = new FText() {};
		summary.setName("summary");
		// The placeholders refer to the names of components added to this page, and run resolves
		// them with getText against the filled context.
		summary.setText("${name} asks for ${amount} (${urgent_checked} ${urgent_label}): ${reason}");

		FormPage page = new FormPage("apply");
		page.addComponent(name);
		page.addComponent(amount);
		page.addComponent(reason);
		page.addComponent(urgent);
		page.addComponent(summary);

		WebForm form = new WebForm();
		form.addPage(page);

		FormRole applicant = new FormRole();
		// The page key gets "default", three inputs become writable and urgent hidden; all keys
		// use the "page.component" full name, which FormRole.containsAuthority falls back to when
		// no input-name entry exists.
		applicant.setAuthority("apply", "default");
		applicant.setAuthority("apply.name", "writable");
		applicant.setAuthority("apply.amount", "writable");
		applicant.setAuthority("apply.reason", "writable");
		applicant.setAuthority("apply.urgent", "hidden");
		form.addRole("applicant", applicant);

		MoGroup group = new MoGroup();
		group.setTitle("Request");
		// Each mobile component is bound by its full "apply.x" name, and the summary text is not
		// placed on the mobile page.
		for (String componentName : new String[] {"name", "amount", "reason", "urgent"}) {
			MoComponent component = new MoComponent();
			component.setComponentName("apply." + componentName);
			component.setTitle(componentName);
			group.getComponents().add(component);
		}
		MoPage moPage = new MoPage();
		moPage.setTitle("Apply");
		moPage.getGroups().add(group);
		form.getMoPages().add(moPage);
		return form;
	}

	public static void run() throws Exception {
		WebForm form = createForm();
		FormContext context = new FormContext(form);
		context.setRole("applicant");
		context.setValue("apply.name", "Alice");
		// amount is set by its bare component name while name uses "apply.name", and both
		// spellings refer to components on the apply page.
		context.setValue("amount", "1200");
		// reason is put straight into the context map rather than through setValue.
		context.getContext().put("reason", "a trip to the coast");
		context.setValue("urgent", "1");

		Object amount = context.getValue("apply.amount");
		// Printing the class name relies on getValue returning a non-null value here, or getClass
		// would throw.
		System.out.println("amount: " + amount + " (" + amount.getClass().getSimpleName() + ")");
		System.out.println("default page: " + context.getDefaultPage());
		System.out.println("text: " + ((FText)form.getComponent("summary")).getText(context));

		// Walks mobile pages, then groups, then component data in order, printing each item's data
		// type, an editable marker only when editable, and its value.
		for (MoPageData page : context.getMoPageDatas()) {
			System.out.println("mobile page " + page.getTitle());
			for (MoGroupData group : page.getGroups()) {
				System.out.println("  group " + group.getTitle());
				for (MoComponentData data : group.getComponents())
					System.out.println("    " + data.getName() + " [" + data.getDataType() + (data.isEditable() ? ", editable" : "")
							+ "] = " + data.getValue());
			}
		}
	}
}
