/*
 * Multi-line text component with a signature bar. Two static flags, printTime and printOrgName,
 * are shared by every instance and control printing of the signature time and organisation name.
 * An optional comparator class, named by sorter, is loaded on first request and cached. The static
 * helpers build the names of companion request fields by adding a fixed suffix to the context's
 * input name for the data.
 */
package net.galnenia.valmiki.form.components;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.valmiki.form.ComponentData;
import net.galnenia.valmiki.form.FormContext;

/**
 * 多行文字
 */
public class FParallelText extends FFontComponent {
	/**
	 * 是否打印多行文字签名栏的时间
	 */
	private static Boolean printTime = true;
	/**
	 * 多行文本签名是否显示机构名称
	 */
	private static Boolean printOrgName = true;
	
	private static final long serialVersionUID = -7763448994175849799L;
	
	public static final String MODIFIABLE = "modifiable";
	/**
	 * Extends the usual permission set with MODIFIABLE.
	 */
	public static final List<String> AUTHORITYLIST = Arrays.asList("writable","readonly","hidden",MODIFIABLE,"all");

	private boolean displaySign = true; // 是否显示签名栏
	
	/**
	 * Boolean object, so it can also be null in addition to true or false.
	 */
	private Boolean displayOrgName; //是否显示机构名称
	
	private boolean orderByDesc; //是否倒序
	
	private String sorter;
	
	/**
	 * Cached result of loading sorter; it is filled only by getSorterClass.
	 */
	private Class<? extends Comparator<? super ParallelTextItem>> sorterClass;

	
	public static Boolean getPrintOrgName() {
		return printOrgName;
	}

	public static void setPrintOrgName(Boolean printOrgName) {
		FParallelText.printOrgName = printOrgName;
	}

	public static Boolean getPrintTime() {
		return printTime;
	}

	public static void setPrintTime(Boolean printTime) {
		FParallelText.printTime = printTime;
	}

	public boolean isDisplaySign() {
		return displaySign;
	}

	public void setDisplaySign(boolean displaySign) {
		this.displaySign = displaySign;
	}

	public Boolean getDisplayOrgName() {
		return displayOrgName;
	}

	public void setDisplayOrgName(Boolean displayOrgName) {
		this.displayOrgName = displayOrgName;
	}


	public boolean isOrderByDesc() {
		return orderByDesc;
	}

	public void setOrderByDesc(boolean orderByDesc) {
		this.orderByDesc = orderByDesc;
	}
	
	public String getSorter() {
		return sorter;
	}

	public void setSorter(String sorter) {
		this.sorter = sorter;
	}
	
	
	/**
	 * Synchronized so concurrent first calls load the class once. An empty sorter returns null and
	 * is checked again on the next call. After a successful load, later changes to sorter have no
	 * effect.
	 */
	public synchronized Class<? extends Comparator<? super ParallelTextItem>> getSorterClass() throws Exception {
		if(sorterClass==null){
			if(!StringUtils.isEmpty(sorter)){
				sorterClass = BeanUtils.getClassForName(sorter);
			}
		}
		return sorterClass;
	}

	@Override
	public List<? extends ComponentData> createData() {
		return Collections.singletonList(new ParallelTextData());
	}

	@Override
	public Object toString(ComponentData data, FormContext context) throws Exception {
		// Returns the data object itself rather than a string.
		return data;
	}

	@Override
	public List<String> getAuthorityList() {
		return AUTHORITYLIST;
	}

	/**
	 * For example, an input name "memo" gives "memo$id". Every helper below follows the same
	 * pattern with its own suffix.
	 */
	public static String getIdInputName(ParallelTextData data,FormContext context){
		return context.getInputName(data)+"$id";
	}
	
	public static String getHtmlInputName(ParallelTextData data,FormContext context){
		return context.getInputName(data)+"$html";
	}
	
	public static String getCertInputName(ParallelTextData data,FormContext context){
		return context.getInputName(data)+"$cert";
	}
	
	public static String getCertTypeInputName(ParallelTextData data,FormContext context){
		return context.getInputName(data)+"$certType";
	}
	
	public static String getSignedInputName(ParallelTextData data,FormContext context){
		return context.getInputName(data)+"$sign";
	}
	
	public static String getImageInputName(ParallelTextData data,FormContext context){
		return context.getInputName(data)+"$image";
	}
	
	public static String getImageFileInputName(ParallelTextData data,FormContext context){
		return context.getInputName(data)+"$imageFile";
	}
	
	public static String getOriginalImageInputName(ParallelTextData data,FormContext context){
		return context.getInputName(data)+"$originalImage";
	}
	
	public static String getImageDeletedInputName(ParallelTextData data, FormContext context) {
		return context.getInputName(data)+"$imageDeleted";
	}
}
