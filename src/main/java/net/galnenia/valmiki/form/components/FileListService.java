package net.galnenia.valmiki.form.components;

import java.util.List;

import net.galnenia.commons.util.InputFile;
import net.galnenia.valmiki.form.FormContext;

/**
 * Looked up as a bean; FileListData uses this interface when no service class is configured.
 */
public interface FileListService {
    /**
     * 获取表单附件列表
     * @param uid      文件列表编号
     * @param fileList 附件列表组件
     * @param context  表单引擎上下文
     * @return 文件列表
     * @throws Exception 抛出任何错误，表单引擎将原样抛出该错误
     */
    List<FileItem> loadFileList(String uid, FFileList fileList, FormContext context) throws Exception;

    /**
     * 保存表单中的附件列表
     * @param fileListData 附件列表
     * @param fileList     附件列表组件
     * @param context      表单引擎上下文
     * @return 文件列表编号
     * @throws Exception 抛出任何错误，表单引擎将原样抛出该错误
     */

    String save(FileListData fileListData, FFileList fileList, FormContext context) throws Exception;

    /**
     * Returns the files of list uid as InputFile objects rather than FileItem entries.
     */
    List<InputFile> loadFiles(String uid, FFileList fileList, FormContext context) throws Exception;
}
