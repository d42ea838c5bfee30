/*
 * Image component. Each data creation yields a single ImageData that carries the configured
 * service class.
 */
package net.galnenia.valmiki.form.components;

import java.util.Collections;
import java.util.List;

import net.galnenia.valmiki.form.ComponentData;

/**
 * 图片组件
 */
public class FImage extends BaseFormComponent {

	private static final long serialVersionUID = 7791850212408452273L;

	private Class<? extends ImageService> serviceClass;

	public Class<? extends ImageService> getServiceClass() {
		return serviceClass;
	}

	public void setServiceClass(Class<? extends ImageService> serviceClass) {
		this.serviceClass = serviceClass;
	}

	@Override
	public List<? extends ComponentData> createData() {
		ImageData data = new ImageData();
		// The class is captured at creation time; later setServiceClass calls do not reach data
		// that already exists.
		data.setServiceClass(serviceClass);
		return Collections.singletonList(data);
	}
}
