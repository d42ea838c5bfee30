/*
 * Data for a parallel-text component, where each contributor has an entry holding text, image,
 * certificate and signature fields plus who wrote it and when. The entry for the current step is
 * found by matching the operation id from the context's OperatorProvider. The setters update that
 * entry or create one stamped with the operator's id, name, organisation and time. getItems builds
 * a filtered, optionally sorted copy for display and sets each shown entry's sign URL and editable
 * flag. toString renders all entries as plain text, each followed by a signature line.
 */
package net.galnenia.valmiki.form.components;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;

import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.DateUtils;
import net.galnenia.commons.util.HtmlUtils;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.valmiki.form.AbstractComponentData;
import net.galnenia.valmiki.form.FormComponent;
import net.galnenia.valmiki.form.FormContext;
import net.galnenia.valmiki.form.FormRole;
import net.galnenia.valmiki.form.OperatorProvider;
import net.galnenia.valmiki.form.ValueSettableData;

public class ParallelTextData extends AbstractComponentData implements ValueSettableData {

    private static final long serialVersionUID = 8679679524586486343L;

    /**
     * The stored list: getItems() returns it directly, and setValue with another ParallelTextData
     * shares that object's list rather than copying it.
     */
    private List<ParallelTextItem> items = new ArrayList<ParallelTextItem>();

    /**
     * Resolved from the context on each call; getItems tolerates a null result.
     */
    public ParallelTextService getService(FormContext context) throws Exception {
        return context.getBean(ParallelTextService.class);
    }

    public List<ParallelTextItem> getItems() {
        return items;
    }

    public List<ParallelTextItem> getItems(FParallelText text, FormContext context) throws Exception {
        // A null or empty list is returned as is, with no service lookup, filtering or sorting.
        if (items == null || items.size() == 0) return items;

        // A fresh list, so filtering and sorting never reorder the stored entries; the entries
        // themselves are shared and have their sign URL and editable flag set in place.
        List<ParallelTextItem> items = new ArrayList<ParallelTextItem>(this.items.size());

        ParallelTextService service = getService(context);

        OperatorProvider operatorProvider = context.getOperatorProvider();
        String operator = operatorProvider.getOperator(text);
        FormRole role = context.getRole();
        boolean all = role.containsAuthority(this, "all");
        boolean modifiable = role.containsAuthority(this, "modifiable");
        for (ParallelTextItem item : this.items) {

            Set<String> authority = null;
            boolean visible;
            // Self entries are shown only to their own author. Other entries are shown with "all"
            // authority or to their author; otherwise they are shown unless the author's authority
            // is hidden, and a null authority counts as visible. Example: no "all", another author
            // with null authority gives a visible entry.
            if (item.isSelf()) {
                visible = operator.equals(item.getOperator());
            } else {
                if (all || operator.equals(item.getOperator())) {
                    visible = true;
                } else {
                    authority = context.getOperatorProvider().getAuthority(text, item.getOperator());
                    visible = (authority == null || !FormRole.isHidden(authority));
                }
            }

            if (visible) {
                // When the context gives no service bean, the sign URL is left as it was.
                if (service != null) item.setSignUrl(service.getSignUrl(item.getOperator(), text, context));
                // Editable with "modifiable" authority or for one's own entry; otherwise only if
                // the author's authority is writable. The authority is fetched here only if the
                // visibility check did not already load it.
                if (modifiable || operator.equals(item.getOperator())) {
                    item.setEditable(true);
                } else {
                    if (authority == null)
                        authority = context.getOperatorProvider().getAuthority(text, item.getOperator());
                    item.setEditable(authority != null && FormRole.isWritable(authority));
                }
                items.add(item);
            }
        }

        // The sorter is resolved as a bean on each call; without a class or bean, entries keep
        // their stored order.
        Class<? extends Comparator<? super ParallelTextItem>> sorterClass = text.getSorterClass();
        if (sorterClass != null) {
            Comparator<? super ParallelTextItem> sorter = context.getBean(sorterClass);
            if (sorter != null) {
                items.sort(sorter);
            }
        }

        return items;
    }

    public ParallelTextItem getCurrentItem(FParallelText component, FormContext context) {
        OperatorProvider operatorProvider = context.getOperatorProvider();
        // Returns the first entry whose operation id equals the component's current operation id,
        // or null if none matches.
        String operationId = operatorProvider.getOperationId(component);

        for (ParallelTextItem item : items) {
            if (item.getOperationId().equals(operationId)) return item;
        }

        return null;
    }

    public ParallelTextItem getCurrentItem(FParallelText component, FormContext context, String id) {
        ParallelTextItem item = getCurrentItem(component, context);

        // A new entry gets the given id only when no entry matches the current operation; an
        // existing entry is returned even if its id differs.
        if (item == null) item = newItem(component, context, id);
        return item;
    }

    public String getCurrentText(FParallelText component, FormContext context) {
        ParallelTextItem item = getCurrentItem(component, context);
        if (item != null) return item.getText();

        return null;
    }

    /**
     * Uses the static current form context and the component this data is bound to.
     */
    public ParallelTextItem currentItem() {
        return getCurrentItem((FParallelText) getFormComponent(), FormContext.getFormContext());
    }

    public String currentText() {
        return getCurrentText((FParallelText) getFormComponent(), FormContext.getFormContext());
    }

    public ParallelTextItem lastItem() {
        if (items != null && !items.isEmpty()) {
            // Walks from the end and returns the last entry with non-empty text, so entries that
            // hold only an image are skipped. Example: texts ["x", "", null] give the first entry.
            for (int i = items.size() - 1; i >= 0; i--) {
                ParallelTextItem item = items.get(i);

                if (!StringUtils.isEmpty(item.getText())) {
                    return item;
                }
            }
        }

        return null;
    }

    public String lastText() {
        ParallelTextItem lastItem = lastItem();

        if (lastItem != null) return lastItem.getText();
        return null;
    }

    public void removeItem(ParallelTextItem item) {
        items.remove(item);
    }

    @Override
    public void setValue(Object value, FormComponent component, FormContext context) {
        if (value instanceof ParallelTextData) {
            // Another data object hands over its item list. An item copies its non-empty text,
            // with its html flag, and its non-empty image into the current entry. Any other value
            // is converted to text.
            this.items = ((ParallelTextData) value).getItems();
        } else if (value instanceof ParallelTextItem) {
            ParallelTextItem item = (ParallelTextItem) value;
            if (!StringUtils.isEmpty(item.getText())) setText(item.getText(), component, context, item.isHtml());
            if (!StringUtils.isEmpty(item.getImage())) setImage(item.getImage(), component, context);
        } else {
            setText(value, component, context);
        }
    }

    public ParallelTextItem setText(Object value, FormComponent component, FormContext context) {
        return setText(value, component, context, false);
    }

    public ParallelTextItem setText(Object value, FormComponent component, FormContext context, boolean html) {
        // Any null argument returns null and changes nothing.
        if (value == null || component == null || context == null) return null;

        ParallelTextItem item = getCurrentItem((FParallelText) component, context);
        String text = DataConvert.toString(value);
        // A new entry keeps the creation time from newItem. An existing entry's time is refreshed
        // only when the text actually changes, so saving the same text again keeps the old time.
        // The html flag and user agent are updated in every case.
        if (item == null) {
            item = newItem(component, context);
            item.setText(text);
        } else if (!text.equals(item.getText())) {
            item.setText(text);
            item.setTime(new Date());
        }

        item.setHtml(html);

        // 如果能获取到useragent，那么记录下来。
        if (!StringUtils.isEmpty(context.getUserAgent())) item.setUserAgent(context.getUserAgent());

        return item;
    }

    public ParallelTextItem setCert(String cert, FormComponent component, FormContext context) {
        // Like setCertType, setSign and setOriginalImage, this updates only an existing current
        // entry and never creates one; it returns null when the operator has no entry yet, so
        // setText or setImage must run first.
        if (cert == null || component == null || context == null) return null;

        ParallelTextItem item = getCurrentItem((FParallelText) component, context);
        if (item != null) {
            item.setCert(cert);
            return item;
        }

        return null;
    }

    public ParallelTextItem setCertType(String certType, FormComponent component, FormContext context) {
        if (certType == null || component == null || context == null) return null;

        ParallelTextItem item = getCurrentItem((FParallelText) component, context);
        if (item != null) {
            item.setCertType(certType);
            return item;
        }

        return null;
    }

    public ParallelTextItem setSign(String sign, FormComponent component, FormContext context) {
        if (sign == null || component == null || context == null) return null;

        ParallelTextItem item = getCurrentItem((FParallelText) component, context);
        if (item != null) {
            item.setSign(sign);
            return item;
        }

        return null;
    }

    public ParallelTextItem setImage(String image, FormComponent component, FormContext context) {
        if (image == null || component == null || context == null) return null;

        ParallelTextItem item = getCurrentItem((FParallelText) component, context);
        // Unlike the certificate setters, this creates the entry when needed, and it refreshes an
        // existing entry's time. The three thumbnail fields are reset to empty strings whenever
        // the image is set.
        if (item == null) {
            item = newItem(component, context);
        } else {
            item.setTime(new Date());
        }
        item.setImage(image);
        item.setThumb("");
        item.setThumb1("");
        item.setThumb2("");

        return item;
    }
    
    public ParallelTextItem setOriginalImage(String originalImage, FormComponent component, FormContext context) {
        if (originalImage == null || component == null || context == null) return null;

        ParallelTextItem item = getCurrentItem((FParallelText) component, context);
        if (item != null){
            item.setOriginalImage(originalImage);
            return item;
        }

        return null;
    }

    public ParallelTextItem newItem(FormComponent component, FormContext context) {
        return newItem(component, context,null);
    }
    
    public ParallelTextItem newItem(FormComponent component, FormContext context,String id) {
        OperatorProvider operatorProvider = context.getOperatorProvider();
        String operationId = operatorProvider.getOperationId(component);
        String operator = operatorProvider.getOperator(component);
        String operatorName = operatorProvider.getOperatorName(component);
        String orgName = operatorProvider.getOrgName(component);
        String orgId = operatorProvider.getOrgId(component);

        ParallelTextItem item = new ParallelTextItem();
        // A non-empty caller-given id is used as is; otherwise the item generates its own.
        if(!StringUtils.isEmpty(id)){
        	item.setId(id);
        }else{
        	item.generateId();
        }

        item.setOperator(operator);
        item.setOperationId(operationId);
        item.setOperatorName(operatorName);
        item.setOrgName(orgName);
        item.setOrgId(orgId);
        item.setTime(new Date());

        // Appended to the stored list, so new entries come after existing ones.
        items.add(item);

        return item;
    }

    public ParallelTextItem getItem(String id) {
        for (ParallelTextItem item : items) {
            // Linear search that returns the first entry with this id, or null if none has it.
            if (item.getId().equals(id)) return item;
        }

        return null;
    }

    @Override
    public String toString() {
        return toString(new StringBuilder()).toString();
    }

    public StringBuilder toString(StringBuilder buffer) {
        return toString(items, buffer);
    }

    public static String toString(List<ParallelTextItem> items) {
        return toString(items, new StringBuilder()).toString();
    }

    public static StringBuilder toString(List<ParallelTextItem> items, StringBuilder buffer) {
        // Entries are separated by CRLF, and a CRLF is also added first when a non-empty buffer is
        // passed in. Each entry writes its text, with HTML tags stripped when flagged as HTML,
        // then CRLF and an indent, then the organisation name when present, the operator name and
        // the date as yyyy-MM-dd.
        if (buffer == null) buffer = new StringBuilder();
        for (ParallelTextItem item : items) {
            if (buffer.length() > 0) buffer.append("\r\n");
            if (item.isHtml()) buffer.append(HtmlUtils.clearHtmlTag(item.getText()));
            else if (item.getText() != null) buffer.append(item.getText());
            buffer.append("\r\n                   ");

            if (!StringUtils.isEmpty(item.getOrgName())) buffer.append(item.getOrgName()).append(" ");
            buffer.append(item.getOperatorName()).append(" ").append(DateUtils.toString(item.getTime(), "yyyy-MM-dd"));
        }

        return buffer;
    }

    public void clear() {
        items.clear();
    }

}
