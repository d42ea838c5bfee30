package net.galnenia.valmiki.form.components;

import net.galnenia.valmiki.form.FormContext;

/**
 * Looked up as a bean; ImageData falls back to this interface when no service class is set. The id
 * returned by save replaces the stored one.
 */
public interface ImageService {
    /**
     * 获取表单图片ID imageId 所代表的图片下载URL
     * @param imageId 文件ID
     * @param fImg      获取该URL的组件
     * @param context   表单引擎上下文
     * @return 图片下载URL
     * @throws Exception 抛出任何错误，表单引擎将原样抛出该错误
     */
    String getUrl(String imageId, FImage fImg, FormContext context) throws Exception;

    /**
     * 保存表单中上传的图片
     * @param image   上传的图片
     * @param fImg      上传图片的组件
     * @param context   表单引擎上下文
     * @return 该图片的ID号，表单引擎将保存该ID
     * @throws Exception 抛出任何错误，表单引擎将原样抛出该错误
     */
    String save(ImageData image, FImage fImg, FormContext context) throws Exception;
}
