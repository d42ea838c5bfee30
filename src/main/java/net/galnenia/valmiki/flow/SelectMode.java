/*
 * Describes how many approvers a flow step may or must pick, as a minimum and a maximum count
 * where -1 means no upper limit, plus a flag that forces the choice. getSelectMode(String) turns
 * text such as "1,*" or "!1" into one of the shared constants for the known forms and builds a new
 * instance otherwise. getSelectType folds any pair of counts onto the seven SelectType values, and
 * SelectType.toSelectMode maps them back to the constants. Instances compare by value, so a newly
 * built (1,1,false) equals single_require.
 */
package net.galnenia.valmiki.flow;

import java.io.Serializable;

import net.galnenia.commons.util.StringUtils;

/**
 * 流程审批人选择模式，使用最小最大值表示，*为最大值不限<br/>
 * 有效值 0,1 0,* 1,1 1,* !0 !0,1 !0，*<br/>
 * !表示强制要求选择<br/>
 */
public class SelectMode implements Serializable {

    private static final long serialVersionUID = 191042301751085903L;

    public static final SelectMode no = new SelectMode(0, 0, false);
    public static final SelectMode single = new SelectMode(0, 1, false);
    public static final SelectMode multiple = new SelectMode(0, -1, false);
    public static final SelectMode single_require = new SelectMode(1, 1, false);
    public static final SelectMode multiple_require = new SelectMode(1, -1, false);
    public static final SelectMode single_require_select = new SelectMode(1, 1, true);
    public static final SelectMode multiple_require_select = new SelectMode(1, -1, true);

    private int minSelectCount;
    private int maxSelectCount;
    private boolean select;

    public SelectMode(int minSelectCount, int maxSelectCount, boolean select) {
        this.minSelectCount = minSelectCount;
        this.maxSelectCount = maxSelectCount;
        this.select = select;
    }

    /**
     * 最小选择个数
     * @return
     */
    public int getMinSelectCount() {
        return minSelectCount;
    }

    /**
     * 最大选择个数,-1为无限
     * @return
     */
    public int getMaxSelectCount() {
        return maxSelectCount;
    }

    public boolean isSelect() {
        return select;
    }

    /**
     * 获取选择类型
     * @return
     */
    public SelectType getSelectType() {
        // A zero maximum means no selection whatever the minimum. Otherwise a minimum of 0 or 1
        // picks the optional or required family, and a maximum of exactly 1 picks single over
        // multiple. The exact counts are lost: (0,3,false) yields multiple, whose toSelectMode
        // gives (0,-1,false).
        if(maxSelectCount==0){
            return SelectType.no;
        }
        if(minSelectCount==0){
            if(maxSelectCount==1){
                return SelectType.single;
            }else{
                return SelectType.multiple;
            }
        }else if(minSelectCount==1){
            if(maxSelectCount==1){
                return select?SelectType.single_require_select:SelectType.single_require;
            }else{
                return select?SelectType.multiple_require_select:SelectType.multiple_require;
            }
        }else {
            // Any other minimum, such as 2 in (2,5,false), also maps to the multiple_require
            // types.
            return select?SelectType.multiple_require_select:SelectType.multiple_require;
        }
    }

    public static SelectMode getSelectMode(SelectType selectType) {
        return  selectType==null?null:selectType.toSelectMode();
    }

    /**
     * Keywords, matched without regard to case, and the symbol forms return shared constants. Any
     * other text is read as an optional "!" prefix followed by "min", "min," or "min,max", where
     * an empty or "*" maximum means unlimited. Returns null for empty text, non-numeric parts, or
     * a maximum below the minimum.
     */
    public static SelectMode getSelectMode(String text) {
        if(StringUtils.isEmpty(text)){
            return null;
        }
        text = text.trim();
        if("single".equalsIgnoreCase(text) || "?".equals(text) || "0,1".equals(text)){
            return single;
        }else if("single_require".equalsIgnoreCase(text)|| "1".equals(text)|| "1,1".equals(text)){
            return single_require;
        }else if("single_require_select".equalsIgnoreCase(text)|| "!1".equals(text)|| "!1,1".equals(text)){
            return single_require_select;
        }else if("*".equals(text) || "multiple".equalsIgnoreCase(text)|| "0,".equals(text)|| "0,*".equals(text)){
            return multiple;
        }else if("+".equals(text) || "multiple_require".equalsIgnoreCase(text)|| "1,".equals(text) || "1,*".equals(text)){
            return multiple_require;
        }else if("!+".equals(text) || "multiple_require_select".equalsIgnoreCase(text)|| "!1,".equals(text) || "!1,*".equals(text)){
            return multiple_require_select;
        }else if("0".equals(text) || "no".equalsIgnoreCase(text)){
            return no;
        }else{
            // Example: "!0" reaches this branch and becomes (0,0,true). getSelectType reports it
            // as no, but it is not equal to the no constant because select differs.
            boolean select = false;
            if(text.startsWith("!")){
                select = true;
                text = text.substring(1);
            }
            try{
                int min,max;
                // Trace for "!2,5": after the prefix is removed the comma index is 1, min is 2,
                // the remainder "5" gives max 5, and the result (2,5,true) is reported as
                // multiple_require_select.
                int index = text.indexOf(',');
                if(index>=0){
                    min = Integer.parseInt(text.substring(0, index).trim());
                    text = text.substring(index + 1).trim();
                    if(text.length()>0){
                        if("*".equals(text)){
                            max = -1;
                        }else{
                            max = Integer.parseInt(text);
                            // Only a numeric maximum is compared: "3,1" returns null, while "*"
                            // and an empty remainder skip the check.
                            if(max<min){
                                return null;
                            }
                        }
                    }else{
                        max = -1;
                    }
                }else{
                    min = max = Integer.parseInt(text);
                }
                return new SelectMode(min,max,select);
            }catch (NumberFormatException e){
                return null;
            }
        }
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SelectMode)) return false;

        SelectMode that = (SelectMode) o;

        if (maxSelectCount != that.maxSelectCount) return false;
        if (minSelectCount != that.minSelectCount) return false;
        return select == that.select;
    }

    @Override
    public int hashCode() {
        // Example: (1,-1,true) hashes to 31*(31*1-1)+1 = 931.
        int result = minSelectCount;
        result = 31 * result + maxSelectCount;
        result = 31 * result + (select ? 1 : 0);
        return result;
    }
}
