/*
 * Pairs a page definition with its data, and runs the page's executor container against that data
 * in the stored execution context.
 */
package net.galnenia.valmiki.form;

/**
 * 显示的页，执行时执行该页的所有组件
 */
public class PageItem {

	private final FormPage page;

	private final PageData pageData;

	private final ExecutorContainer<?> container;

	private final FormExecutionContext context;

	public PageItem(FormPage page, PageData pageData, ExecutorContainer<?> container, FormExecutionContext context) {
		this.page = page;
		this.pageData = pageData;
		this.container = container;
		this.context = context;
	}

	public FormPage getPage() {
		return page;
	}

	public PageData getPageData() {
		return pageData;
	}

	/**
	 * The raw cast lets the wildcard-typed container accept the page data; the container's data
	 * type must actually match PageData.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void execute() throws Exception {
		((ExecutorContainer) container).execute(pageData, context);
	}
}
