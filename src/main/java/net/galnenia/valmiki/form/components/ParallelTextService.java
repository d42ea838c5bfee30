package net.galnenia.valmiki.form.components;

import net.galnenia.valmiki.form.FormContext;

/**
 * ParallelTextData asks for sign URLs only for visible items, and skips this when no service bean
 * is found.
 */
public interface ParallelTextService {
    /**
     * 获取表单中指定人员的签名图片URL
     * @param operator   签名的用户
     * @param component  获取该URL的组件
     * @param context    表单引擎上下文
     * @return 签名图片URL
     * @throws Exception 抛出任何错误，表单引擎将原样抛出该错误
     */
    String getSignUrl(String operator, FParallelText component, FormContext context) throws Exception;

    /**
     * 获取表单中指定人员的签名图片
     * @param operator   签名的用户
     * @param component  获取该图片的组件
     * @param context    表单引擎上下文
     * @return 签名图片字节流
     * @throws Exception 抛出任何错误，表单引擎将原样抛出该错误
     */
    byte[] getSignImg(String operator, FParallelText component, FormContext context) throws Exception;
}
