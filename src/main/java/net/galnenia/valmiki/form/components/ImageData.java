/*
 * Form data for a single image: it keeps the stored image id and a transient pending upload. An
 * ImageService bean, either the configured class or the interface by default, turns the id into a
 * download URL and saves the upload, returning the id to keep. setValue accepts an id as any
 * base-type value, or a new InputFile to upload.
 */
package net.galnenia.valmiki.form.components;

import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.InputFile;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.valmiki.form.AbstractComponentData;
import net.galnenia.valmiki.form.FormComponent;
import net.galnenia.valmiki.form.FormContext;
import net.galnenia.valmiki.form.FormException;
import net.galnenia.valmiki.form.ValueSettableData;

public class ImageData extends AbstractComponentData implements ValueSettableData {

    private static final long serialVersionUID = 3154552908036374344L;
    private Class<? extends ImageService> serviceClass;
    private String imageId;
    private transient InputFile upload;

    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public InputFile getUpload() {
        return upload;
    }

    public void setUpload(InputFile upload) {
        this.upload = upload;
    }

    @Override
    public void setValue(Object value, FormComponent component, FormContext context) {
        // Values of any other type are ignored and leave both the id and the upload unchanged.
        if (DataConvert.isBaseType(value)) {
            this.imageId = DataConvert.getValueString(value);
        } else if (value instanceof InputFile) {
            this.upload = (InputFile) value;
        }
    }

    public Class<? extends ImageService> getServiceClass() {
        return serviceClass;
    }

    public void setServiceClass(Class<? extends ImageService> serviceClass) {
        this.serviceClass = serviceClass;
    }

    public ImageService getService(FormContext context) throws Exception {
        return context.getBean((Class<? extends ImageService>) (serviceClass == null ? ImageService.class : serviceClass));
    }

    public String getUrl(FImage image, FormContext context) throws Exception {
        // An empty or null id gives null without looking up the service.
        return !StringUtils.isEmpty(imageId) ? getService(context).getUrl(imageId, image, context) : null;
    }

    public void save(FImage image, FormContext context) throws Exception {
        // Nothing is saved unless an upload is pending; after saving, the id from the service
        // replaces the old one.
        if (upload != null) {
            ImageService service = getService(context);
            if (service == null) throw new FormException("have no image service");

            this.imageId = service.save(this, image, context);
        }
    }
}
