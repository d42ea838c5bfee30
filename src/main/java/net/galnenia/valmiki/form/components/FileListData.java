/*
 * Form data for an attachment list: it keeps the id of a stored file list plus pending uploads and
 * deletions. Loading and saving go through a FileListService bean from the form context, either
 * the configured class or the interface itself. getItems loads the items and decides, for each
 * one, whether the current operator may delete it or see it at all. save passes pending changes to
 * the service and keeps the id it returns, while setValue and add accept an id, another
 * FileListData, a single file or a list of files.
 */
package net.galnenia.valmiki.form.components;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.galnenia.commons.util.CollectionUtils;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.InputFile;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.valmiki.form.AbstractComponentData;
import net.galnenia.valmiki.form.FormComponent;
import net.galnenia.valmiki.form.FormContext;
import net.galnenia.valmiki.form.FormException;
import net.galnenia.valmiki.form.FormRole;
import net.galnenia.valmiki.form.OperatorProvider;
import net.galnenia.valmiki.form.ValueSettableData;

public class FileListData extends AbstractComponentData implements ValueSettableData {


    private static final long serialVersionUID = -7815072868650015273L;
    private Class<? extends FileListService> serviceClass;
    private String fileListId;
    /**
     * Transient, so pending uploads and deletions are not carried through Java serialization; only
     * the service class and list id are.
     */
    private transient InputFile[] uploads;
    private transient String[] deleteds;

    public Class<? extends FileListService> getServiceClass() {
        return serviceClass;
    }

    public void setServiceClass(Class<? extends FileListService> serviceClass) {
        this.serviceClass = serviceClass;
    }

    public String getFileListId() {
        return fileListId;
    }

    public void setFileListId(String fileListId) {
        this.fileListId = fileListId;
    }


    public InputFile[] getUploads() {
        return uploads;
    }

    public void setUploads(InputFile[] uploads) {
        this.uploads = uploads;
    }

    public String[] getDeleteds() {
        return deleteds;
    }

    public void setDeleteds(String[] deleteds) {
        this.deleteds = deleteds;
    }

    public FileListService getService(FormContext context) throws Exception {
        // Falls back to the FileListService interface when no class is configured, so the context
        // must be able to resolve a bean for it.
        return context.getBean((Class<? extends FileListService>) ((serviceClass == null) ? FileListService.class : serviceClass));
    }

    public List<FileItem> getItems(FFileList fileList, FormContext context) throws Exception {
        // With no id there is nothing to load, and null is returned without asking the service.
        if (fileListId == null) return null;

        FileListService service = getService(context);

        List<FileItem> items = service.loadFileList(fileListId, fileList, context);

        if (items != null && items.size() > 0) {
            boolean deletable, all;

            // Copied before iterating so hidden items can be removed without altering the list the
            // service returned; the items themselves are shared and their deletable flag is set in
            // place.
            items = new ArrayList<>(items);

            deletable = context.getRole().containsAuthority(this, "deletable");
            all = context.getRole().containsAuthority(this, "all");

            OperatorProvider operatorProvider = context.getOperatorProvider();
            String operator = operatorProvider.getOperator(fileList);
            for (Iterator<FileItem> iterator = items.iterator(); iterator.hasNext(); ) {
                FileItem item = iterator.next();

                boolean readOnly = item.isReadOnly();
                // Read-only items are never made deletable. Own items become deletable. With
                // "all", others are always kept and become deletable if "deletable" is held or the
                // uploader's authority is writable. Without "all", items whose uploader's
                // authority is hidden are removed, and the rest become deletable on "deletable" or
                // writable uploader authority. Example: no "all", no "deletable", uploader
                // authority writable, item not read-only gives a kept, deletable item.
                if (operator.equals(item.getOperator())) {
                    if (!readOnly) item.setDeletable(true);
                } else {
                    if (all) {
                        if (deletable) {
                            if (!readOnly) item.setDeletable(true);
                        } else {
                            if (!readOnly) {
                                Set<String> authority = context.getOperatorProvider().getAuthority(fileList, item.getOperator());
                                if (authority != null && FormRole.isWritable(authority)) item.setDeletable(true);
                            }
                        }
                    } else {
                        Set<String> authority = context.getOperatorProvider().getAuthority(fileList, item.getOperator());
                        // Removing through the iterator keeps the loop valid while it walks the
                        // copy.
                        if (authority != null && FormRole.isHidden(authority)) iterator.remove();
                        else {
                            if (!readOnly && (deletable || (authority != null && FormRole.isWritable(authority)))) {
                                item.setDeletable(true);
                            }
                        }
                    }
                }
            }
        }

        return items;
    }

    public List<InputFile> getFiles(FFileList fileList, FormContext context) throws Exception {
        FileListService service = getService(context);
        // A null or empty id returns null without calling the service.
        if (StringUtils.isEmpty(fileListId)) return null;

        return service.loadFiles(fileListId, fileList, context);
    }

    public List<InputFile> getFiles() throws Exception {
        // Relies on the static current form context; when there is none, null is returned.
        FormContext context = FormContext.getFormContext();
        if (context == null) return null;

        return getFiles((FFileList) getFormComponent(), context);
    }

    public void save(FFileList fileList, FormContext context) throws Exception {
        // The service is called only when at least one upload or deletion is pending; otherwise
        // the stored id is left as it is.
        if ((uploads != null && uploads.length > 0) || (deleteds != null && deleteds.length > 0)) {
            FileListService service = getService(context);
            if (service == null) throw new FormException("have no filelist service");

            // The id returned by the service replaces the old one, so later loads read the saved
            // list.
            this.fileListId = service.save(this, fileList, context);
        }
    }

    @Override
    public void setValue(Object value, FormComponent component, FormContext context) throws Exception {
        // Base-type values such as the string "42" are taken as a list id, another FileListData
        // hands over its id, and anything else is treated as files to append.
        if (DataConvert.isBaseType(value)) {
            this.fileListId = DataConvert.getValueString(value);
        } else if (value instanceof FileListData) {
            this.fileListId = ((FileListData) value).getFileListId();
        } else {
            add(value);
        }
    }

    public void add(Object value) throws Exception {
        // Normalises the value to an InputFile array: another FileListData gives its loaded files,
        // a single file becomes a one-element array, and a list is copied into an array.
        if (value instanceof FileListData) {
            value = ((FileListData) value).getFiles();
        } else if (value instanceof InputFile) {
            value = new InputFile[]{(InputFile) value};
        }

        // If the list cannot be copied into an InputFile array, for example because it holds other
        // element types, the whole value is dropped without an error.
        if (value instanceof List) try {
            List<InputFile> list = (List<InputFile>) value;
            value = list.toArray(new InputFile[list.size()]);
        } catch (Exception ex) {
            return;
        }

        // Values that are still not an InputFile array are ignored; otherwise new files are merged
        // into existing uploads through CollectionUtils.union instead of replacing them.
        if (value instanceof InputFile[]) {
            if (uploads == null) uploads = (InputFile[]) value;
            else uploads = (InputFile[]) CollectionUtils.union(new InputFile[][]{uploads, (InputFile[]) value});
        }
    }

    @Override
    public String toString() {
        // Renders as the bare list id, which is null before anything is set or saved.
        return fileListId;
    }
}
