/*
 * Text input component whose dataType string picks the Java type of its value and how that value
 * is shown. getType maps dataType to Long, Double, Date or String. getInitValue converts the
 * default value to that type. toString formats Date values with the configured pattern, or with a
 * default chosen by dataType.
 */
package net.galnenia.valmiki.form.components;

import java.util.Date;

import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.DateUtils;
import net.galnenia.valmiki.form.ComponentData;
import net.galnenia.valmiki.form.FormContext;
import net.galnenia.valmiki.form.SimpleComponentData;

public class FInput extends FTextData {
	
	private static final long serialVersionUID = -5332172082455624633L;
	
	public static final String STRING = "string";
	public static final String INTEGER = "integer";
	public static final String POSITIVEINTEGER = "positiveInteger";
	public static final String NUMBER = "number";
	public static final String POSITIVENUMBER = "positiveNumber";
	public static final String DATE = "date";
	public static final String TIME = "time";
	public static final String DATETIME = "dateTime";
	public static final String PASSWORD = "password";
	
	/**
	 * One of the constants above. Any value not matched in getType, including PASSWORD or null, is
	 * treated as String.
	 */
	protected String dataType = STRING;
	
	protected String pattern;
	
	/**
	 * Optional numeric bounds. null means no bound is set.
	 */
	protected Float min; //最小值
	
	protected Float max; //最大值

	@Override
	protected Object getInitValue(){
		// The default value is converted with DataConvert to the class from getType, so for
		// example an integer input starts with a Long.
		return DataConvert.convertValue(getType(), getDefaultValue());
	}
	
	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getPattern() {
		return pattern;
	}
	
	public void setPattern(String pattern) {
		this.pattern = pattern;
	}
	
	public Float getMin() {
		return min;
	}

	public void setMin(Float min) {
		this.min = min;
	}

	public Float getMax() {
		return max;
	}

	public void setMax(Float max) {
		this.max = max;
	}

	@Override
	public String getInputTip() {
		return inputTip;
	}

	@Override
	public void setInputTip(String inputTip) {
		this.inputTip = inputTip;
	}

	public Class<?> getType(){
		// The positive variants share the class of their base type, so getType alone does not tell
		// them apart.
		if(INTEGER.equals(dataType)||POSITIVEINTEGER.equals(dataType)) return Long.class;
		if(NUMBER.equals(dataType)||POSITIVENUMBER.equals(dataType)) return Double.class;
		if(TIME.equals(dataType)||DATE.equals(dataType)||DATETIME.equals(dataType)) return Date.class;
		
		return String.class;
	}

	@Override
	public String toString(ComponentData data, FormContext context) {
		// data is cast to SimpleComponentData, so any other ComponentData type fails with
		// ClassCastException.
		if(data==null) return null;
		
		Object value = ((SimpleComponentData)data).getValue();
		if(value instanceof Date){
			String pattern = getPattern();
			if(pattern == null){
				// With no pattern, DATE uses the default date format, TIME the time format, and
				// DATETIME or any other type the combined default format.
				if(DATE.equals(dataType)){
					pattern = DateUtils.getDefaultDateFormat();
				}else if(TIME.equals(dataType)){
					pattern = DateUtils.getDefaultTimeFormat();
				}else{
					pattern = DateUtils.getDefaultFormat();
				}
			}
			return DateUtils.toString((Date)value, pattern);
		}
		
		return DataConvert.toString(value);
	}

}
