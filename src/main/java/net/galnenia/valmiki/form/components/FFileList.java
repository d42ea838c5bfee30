/*
 * Attachment list component. Each data creation yields one FileListData bound to the configured
 * service class, and the component exposes its own authority names.
 */
package net.galnenia.valmiki.form.components;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.galnenia.valmiki.form.ComponentData;

/**
 * 附件列表组件
 */
public class FFileList extends BaseFormComponent {

	private static final long serialVersionUID = -1139617357127790142L;

	/**
	 * Authority names offered for this component; Arrays.asList gives a fixed-size list, so adding
	 * or removing entries throws.
	 */
	public static final List<String> AUTHORITYLIST = Arrays.asList("writable", "readonly", "hidden", "deletable", "all");

	private Class<? extends FileListService> serviceClass;

	public Class<? extends FileListService> getServiceClass() {
		return serviceClass;
	}

	public void setServiceClass(Class<? extends FileListService> serviceClass) {
		this.serviceClass = serviceClass;
	}

	@Override
	public List<? extends ComponentData> createData() {
		FileListData data = new FileListData();
		// The service class is captured when data is created, so a later setServiceClass does not
		// reach data that already exists.
		data.setServiceClass(serviceClass);
		return Collections.singletonList(data);
	}

	@Override
	public List<String> getAuthorityList() {
		return AUTHORITYLIST;
	}
}
