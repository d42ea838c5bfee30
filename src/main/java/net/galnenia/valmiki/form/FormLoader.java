package net.galnenia.valmiki.form;

/**
 * 表单加载器
 */
public interface FormLoader {

	/**
	 * 加载表单，不存在时返回null
	 */
	public WebForm loadForm(String name) throws Exception;

	/**
	 * 检查表单在time之后是否已改变，改变时需要重新加载
	 */
	public boolean check(String name, long time) throws Exception;
}
