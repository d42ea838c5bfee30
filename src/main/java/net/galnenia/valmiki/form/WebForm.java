/*
 * Form definition made of ordered pages, named roles and mobile pages, from which form data is
 * created. createData builds one PageData for each non-repeatable page. initData then adds, for
 * each repeatable page the role can write, a copy for the current operator, and sets each page's
 * visibility from the role. addRepeatablePage inserts copies so that form data follows the order
 * of the page definitions.
 */
package net.galnenia.valmiki.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.galnenia.valmiki.form.mo.MoPage;

/**
 * 表单，由页、角色和移动端页面组成
 */
public class WebForm {

	/**
	 * List order drives both the order of the data and which page wins a bare component-name
	 * lookup.
	 */
	private final List<FormPage> pages = new ArrayList<>();

	private final Map<String, FormRole> roles = new LinkedHashMap<>();

	private List<MoPage> moPages = new ArrayList<>();

	private boolean initialized;

	public WebForm() {
	}

	public void addPage(FormPage page) {
		pages.add(page);
	}

	public List<FormPage> getPages() {
		return pages;
	}

	public FormPage getPage(String name) {
		for (FormPage page : pages) {
			if (page.getName().equals(name))
				return page;
		}
		return null;
	}

	/**
	 * 按"页名.组件名"或组件名查找组件，不存在时返回null
	 */
	public FormComponent getComponent(String name) {
		int index = name.indexOf('.');
		// A page part is used only when the dot is not first. For example, "p1.title" looks only
		// in page p1, while "title" or ".title" returns the first match in page order.
		if (index > 0) {
			FormPage page = getPage(name.substring(0, index));
			return page == null ? null : page.getComponent(name.substring(index + 1));
		}
		for (FormPage page : pages) {
			FormComponent component = page.getComponent(name);
			if (component != null)
				return component;
		}
		return null;
	}

	public void addRole(String name, FormRole role) {
		roles.put(name, role);
	}

	/**
	 * 合并指定名称的角色
	 */
	public FormRole getRole(String... names) {
		// Authorities of all named roles are merged into a fresh role; unknown names are skipped,
		// and passing no names yields an empty role.
		FormRole role = new FormRole();
		for (String name : names) {
			FormRole role1 = roles.get(name);
			if (role1 == null)
				continue;
			for (Map.Entry<String, Set<String>> entry : role1.authorities.entrySet())
				for (String authority : entry.getValue())
					role.addAuthority(entry.getKey(), authority);
		}
		return role;
	}

	public List<MoPage> getMoPages() {
		return moPages;
	}

	public void setMoPages(List<MoPage> moPages) {
		this.moPages = moPages;
	}

	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * 表单加载完成后调用
	 */
	public void setInitialized() {
		this.initialized = true;
	}

	/**
	 * 创建表单数据，可重复页在addRepeatablePage时创建
	 */
	public FormData createData() {
		FormData formData = new FormData();
		for (FormPage page : pages) {
			// Repeatable pages get no data here; their copies are added per operator later.
			if (!page.isRepeatable())
				formData.addPage(createPageData(page, null));
		}
		return formData;
	}

	private PageData createPageData(FormPage page, String operator) {
		PageData pageData = new PageData(page.getName(), operator);
		for (FormComponent component : page.getComponents()) {
			List<? extends ComponentData> datas = component.createData();
			// A component that returns null contributes no values.
			if (datas == null)
				continue;
			for (ComponentData data : datas) {
				// Each value is named after its component, so a component returning several values
				// yields several entries with the same name.
				data.setName(component.getName());
				pageData.addData(data);
			}
		}
		return pageData;
	}

	/**
	 * 按角色初始化表单数据：角色可写的可重复页为当前操作员加入副本，角色隐藏的页不显示
	 */
	public void initData(FormData formData, FormRole role, OperatorProvider provider) {
		for (FormPage page : pages) {
			// A copy is added only when a role and a provider are both given and the role can
			// write the page.
			if (page.isRepeatable() && role != null && provider != null && FormRole.isWritable(role.getAuthority(page.getName())))
				addRepeatablePage(formData, page.getName(), provider.getOperator(page), provider);
		}
		for (PageData pageData : formData.getPages())
			pageData.setDisplay(role == null || !FormRole.isHidden(role.getAuthority(pageData.getName())));
	}

	/**
	 * 为操作员加入可重复页的副本，已有该操作员的副本时不再加入
	 */
	public void addRepeatablePage(FormData formData, String pageName, String operator, OperatorProvider provider) {
		FormPage page = getPage(pageName);
		// The operator falls back to the provider's; the scan below calls operator.equals, so it
		// needs a non-null operator.
		if (operator == null && provider != null)
			operator = provider.getOperator(page);
		List<PageData> pageDatas = formData.getPages();
		int pageIndex = pages.indexOf(page);
		int index = pageDatas.size();
		// Backward scan: it returns early if this operator already has a copy. Otherwise index
		// ends at the earliest entry whose page comes later in the definition, or at the end if
		// there is none. For example, with pages A,B,C and data A,C, adding B gives index 1, so
		// the data becomes A,B,C. Copies of B for other operators stay before the new one.
		for (int i = pageDatas.size() - 1; i >= 0; i--) {
			PageData pageData = pageDatas.get(i);
			if (pageData.getName().equals(pageName) && operator.equals(pageData.getOperator()))
				return;
			if (pages.indexOf(getPage(pageData.getName())) > pageIndex)
				index = i;
		}
		pageDatas.add(index, createPageData(page, operator));
	}
}
