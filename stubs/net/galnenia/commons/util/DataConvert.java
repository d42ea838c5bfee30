// Stand-in for the maker's library (net.galnenia.commons), written from this project's calls.
package net.galnenia.commons.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public final class DataConvert {
	private static final String[] DATE_FORMATS = {DateUtils.getDefaultFormat(), "yyyy-MM-dd HH:mm",
		DateUtils.getDefaultDateFormat(), DateUtils.getDefaultTimeFormat()};

	private DataConvert() {
	}

	/** Each value converted to the type; null for a null array. */
	public static <T> List<T> convertList(Class<T> type, Object[] values) {
		if (values == null) {
			return null;
		}
		List<T> list = new ArrayList<>(values.length);
		for (Object value : values) {
			list.add(type.cast(convertValue(type, value)));
		}
		return list;
	}

	/** null is false; a number is true when not 0; a text is true when it is true, yes, on or 1. */
	public static boolean toBoolean(Object value) {
		if (value instanceof Boolean) {
			return (Boolean)value;
		}
		if (value instanceof Number) {
			return ((Number)value).doubleValue() != 0;
		}
		if (value == null) {
			return false;
		}
		String s = value.toString().trim();
		return "true".equalsIgnoreCase(s) || "yes".equalsIgnoreCase(s) || "on".equalsIgnoreCase(s) || "1".equals(s);
	}

	/** The value as text: null stays null, a date in the default format, collections and arrays joined by ",". */
	public static String toString(Object value) {
		if (value == null || value instanceof String) {
			return (String)value;
		}
		if (value instanceof Date) {
			return DateUtils.toString((Date)value, DateUtils.getDefaultFormat());
		}
		if (value instanceof Object[]) {
			value = java.util.Arrays.asList((Object[])value);
		}
		if (value instanceof Collection) {
			List<String> texts = new ArrayList<>();
			for (Object item : (Collection<?>)value) {
				texts.add(toString(item));
			}
			return StringUtils.concat(texts, ",");
		}
		return value.toString();
	}

	/** Whether the value is a simple value (text, number, boolean, character, date or enum). */
	public static boolean isBaseType(Object value) {
		return value instanceof String || value instanceof Number || value instanceof Boolean
			|| value instanceof Character || value instanceof Date || value instanceof Enum;
	}

	/** A simple value as text. */
	public static String getValueString(Object value) {
		return toString(value);
	}

	/** The value converted to the type; null, or an empty text for another type than String, gives null. */
	public static Object convertValue(Class<?> type, Object value) {
		if (value == null || type.isInstance(value)) {
			return value;
		}
		if (type == String.class) {
			return toString(value);
		}
		String s = value.toString().trim();
		if (s.isEmpty() && !(value instanceof Number)) {
			return null;
		}
		if (type == Boolean.class) {
			return toBoolean(value);
		}
		if (type == Date.class) {
			return value instanceof Number ? new Date(((Number)value).longValue()) : parseDate(s);
		}
		if (type == Character.class) {
			return s.charAt(0);
		}
		BigDecimal n = value instanceof Date ? BigDecimal.valueOf(((Date)value).getTime()) : new BigDecimal(s);
		if (type == Long.class) {
			return n.longValue();
		}
		if (type == Integer.class) {
			return n.intValue();
		}
		if (type == Double.class) {
			return n.doubleValue();
		}
		if (type == Float.class) {
			return n.floatValue();
		}
		if (type == Short.class) {
			return n.shortValue();
		}
		if (type == Byte.class) {
			return n.byteValue();
		}
		if (type == BigDecimal.class) {
			return n;
		}
		if (type == BigInteger.class) {
			return n.toBigInteger();
		}
		throw new IllegalArgumentException("cannot convert " + value.getClass().getName() + " to " + type.getName());
	}

	private static Date parseDate(String s) {
		for (String pattern : DATE_FORMATS) {
			SimpleDateFormat format = new SimpleDateFormat(pattern);
			format.setLenient(false);
			ParsePosition position = new ParsePosition(0);
			Date date = format.parse(s, position);
			if (date != null && position.getIndex() == s.length()) {
				return date;
			}
		}
		throw new IllegalArgumentException("not a date: " + s);
	}
}
