// Stand-in for the maker's library (net.galnenia.commons), written from this project's calls.
package net.galnenia.commons.util.xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public final class XmlUtils {
	private XmlUtils() {
	}

	private static DocumentBuilder builder() throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder();
	}

	public static Document createDocument() throws Exception {
		return builder().newDocument();
	}

	public static Document createDocument(InputStream in) throws Exception {
		return builder().parse(in);
	}

	public static Document createDocument(byte[] xml) throws Exception {
		return createDocument(new ByteArrayInputStream(xml));
	}

	public static void saveDocument(OutputStream out, Document document, String encoding) throws Exception {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.transform(new DOMSource(document), new StreamResult(out));
		out.flush();
	}

	public static byte[] saveDocument(Document document, String encoding) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		saveDocument(out, document, encoding);
		return out.toByteArray();
	}

	/** The first direct child element with the name, or null. */
	public static Element getChildElement(Element parent, String name) {
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && name.equals(node.getNodeName())) {
				return (Element)node;
			}
		}
		return null;
	}

	/** The direct child elements with the name. */
	public static NodeList getChildElements(Element parent, String name) {
		List<Node> list = new ArrayList<>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && name.equals(node.getNodeName())) {
				list.add(node);
			}
		}
		return new NodeList() {
			@Override
			public Node item(int index) {
				return index >= 0 && index < list.size() ? list.get(index) : null;
			}

			@Override
			public int getLength() {
				return list.size();
			}
		};
	}

	/** The text and CDATA content directly in the element, trimmed. */
	public static String getElementValue(Element element) {
		StringBuilder buffer = new StringBuilder();
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Text) {
				buffer.append(node.getNodeValue());
			}
		}
		return buffer.toString().trim();
	}

	/** Adds a child element holding the text (none for null). */
	public static void appendChildElement(Element parent, String name, String text) {
		Element element = parent.getOwnerDocument().createElement(name);
		if (text != null) {
			element.appendChild(parent.getOwnerDocument().createTextNode(text));
		}
		parent.appendChild(element);
	}
}
