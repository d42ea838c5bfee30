// Stand-in for the maker's library (net.galnenia.commons), written from this project's calls.
package net.galnenia.commons.util.xml;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.DataConvert;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes a value (text, number, boolean, date, list, map, nested) as XML and reads it back
 * with its types: each element has a type attribute; a map's entries are entry elements with
 * a key attribute, a list's are item elements.
 */
public class XmlBeanSerializer {
	private static final Class<?>[] SIMPLE = {String.class, Integer.class, Long.class, Double.class, Float.class,
		Short.class, Byte.class, BigDecimal.class, BigInteger.class, Boolean.class, Character.class};

	private final boolean typed;
	private String rootName = "bean";
	private Document document;

	/** typed: whether elements carry their value's type; without it, values read back as text. */
	public XmlBeanSerializer(boolean typed) {
		this.typed = typed;
	}

	public void setRootName(String rootName) {
		this.rootName = rootName;
	}

	public void serialize(Object value) throws Exception {
		document = XmlUtils.createDocument();
		Element root = document.createElement(rootName);
		document.appendChild(root);
		write(root, value);
	}

	public Document getDocument() {
		return document;
	}

	private void write(Element element, Object value) {
		String type;
		if (value == null) {
			type = "null";
		} else if (value instanceof Map) {
			type = "map";
			for (Map.Entry<?, ?> entry : ((Map<?, ?>)value).entrySet()) {
				Element child = append(element, "entry");
				child.setAttribute("key", String.valueOf(entry.getKey()));
				write(child, entry.getValue());
			}
		} else if (value instanceof Collection || value instanceof Object[]) {
			type = "list";
			for (Object item : value instanceof Collection ? (Collection<?>)value : List.of((Object[])value)) {
				write(append(element, "item"), item);
			}
		} else if (value instanceof Date) {
			type = "date";
			element.setTextContent(Long.toString(((Date)value).getTime()));
		} else if (List.of(SIMPLE).contains(value.getClass())) {
			type = value.getClass().getSimpleName();
			element.setTextContent(value.toString());
		} else {
			throw new IllegalArgumentException("cannot serialize " + value.getClass().getName());
		}
		if (typed) {
			element.setAttribute("type", type);
		}
	}

	private Element append(Element parent, String name) {
		Element child = document.createElement(name);
		parent.appendChild(child);
		return child;
	}

	/** Reads a value written by serialize; maps and lists come back mutable. */
	public static Object load(Element element, Type type) throws Exception {
		String name = element.getAttribute("type");
		if (name.isEmpty()) {
			name = type != null && Map.class.isAssignableFrom(BeanUtils.toClass(type)) ? "map" : "String";
		}
		switch (name) {
			case "null":
				return null;
			case "map":
				Map<String, Object> map = new LinkedHashMap<>();
				for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
					if (node instanceof Element) {
						map.put(((Element)node).getAttribute("key"), load((Element)node, null));
					}
				}
				return map;
			case "list":
				List<Object> list = new ArrayList<>();
				for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
					if (node instanceof Element) {
						list.add(load((Element)node, null));
					}
				}
				return list;
			case "date":
				return new Date(Long.parseLong(element.getTextContent()));
			default:
				for (Class<?> simple : SIMPLE) {
					if (simple.getSimpleName().equals(name)) {
						return DataConvert.convertValue(simple, element.getTextContent());
					}
				}
				throw new IllegalArgumentException("unknown type " + name);
		}
	}
}
