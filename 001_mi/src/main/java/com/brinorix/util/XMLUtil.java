/*
 * Parses and serialises DOM documents, finds child nodes, and rebuilds objects from XML written as
 * object, void and typed value elements. convertElementToObject passes an element to value, which
 * turns scalar tags into boxed values, builds arrays, and for an object tag resolves its class
 * through classOf. It then builds the instance with construct, using the non-void children as
 * constructor arguments, and hands each void child to apply. construct and setProperty both use
 * convert to fit a value to a parameter type. The class map is passed unchanged down every
 * recursive call, and no state is kept between calls.
 */
package com.brinorix.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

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
import org.xml.sax.InputSource;

/**
 * DOM helpers: reading and writing documents, finding children, and reading beans written in
 * the long-term bean persistence format (object / void property / typed value elements).
 */
public class XMLUtil {

	private XMLUtil() {
	}

	/**
	 * Parses a document.
	 */
	public static Document readDocument(InputStream in, String encoding) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(false);
		// Turns off entity reference expansion, external general and parameter entities and
		// loading of external DTDs, so the parser does not fetch anything outside the given
		// stream.
		f.setExpandEntityReferences(false);
		f.setFeature("http://xml.org/sax/features/external-general-entities", false);
		f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// With a null encoding the parser reads raw bytes and takes the charset from the XML
		// declaration; otherwise the reader decodes with the named charset.
		InputSource source = encoding == null ? new InputSource(in) : new InputSource(new InputStreamReader(in, encoding));
		return f.newDocumentBuilder().parse(source);
	}

	/**
	 * A document as XML text.
	 */
	public static String serialiseDocument(Document doc) throws Exception {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		// The declaration says UTF-8 even though the result is a Java String; indentation is off,
		// so whitespace nodes are written as they are.
		t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		t.setOutputProperty(OutputKeys.INDENT, "no");
		StringWriter w = new StringWriter();
		t.transform(new DOMSource(doc), new StreamResult(w));
		return w.toString();
	}

	/**
	 * The children of a node of a node type (e.g. Node.ELEMENT_NODE) and, when a name is given,
	 * of that name.
	 */
	public static ArrayList<Node> getChildren(Node parent, short nodeType, String name) {
		ArrayList<Node> list = new ArrayList<Node>();
		// A null parent gives an empty list rather than null.
		if (parent == null) return list;
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node n = children.item(i);
			// The name match is exact and case-sensitive against getNodeName.
			if (n.getNodeType() == nodeType && (name == null || name.equals(n.getNodeName()))) list.add(n);
		}
		return list;
	}

	/**
	 * The first child of a node of a node type and, when a name is given, of that name; null
	 * when there is none.
	 */
	public static Node getFirstChild(Node parent, short nodeType, String name) {
		if (parent == null) return null;
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node n = children.item(i);
			if (n.getNodeType() == nodeType && (name == null || name.equals(n.getNodeName()))) return n;
		}
		return null;
	}

	/**
	 * The text a node holds (its text and CDATA children); null for a null node.
	 */
	public static String getTextChildValue(Node node) {
		if (node == null) return null;
		// Adjacent text and CDATA pieces are joined, while comments and nested elements are
		// skipped, so <a>1<!--x-->2</a> gives "12"; an element with no text gives "" rather than
		// null.
		StringBuffer sb = new StringBuffer();
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node n = children.item(i);
			if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) sb.append(n.getNodeValue());
		}
		return sb.toString();
	}

	/**
	 * Reads a bean written as &lt;object class="..."&gt; with &lt;void property="..."&gt;
	 * children. The class of the bean is looked up in the map (class name written → class to
	 * read into), else by its name.
	 */
	public static Object convertElementToObject(Element element, Map classMap) throws Exception {
		// The element may carry any tag that value handles, not only object, so <int>3</int> alone
		// gives Integer 3.
		return value(element, classMap);
	}

	private static Class<?> classOf(String name, Map classMap) throws ClassNotFoundException {
		// A map entry is used only when its value is a Class; any other value, or a missing key,
		// falls back to Class.forName.
		if (classMap != null && classMap.get(name) instanceof Class) return (Class<?>) classMap.get(name);
		return Class.forName(name);
	}

	private static List<Element> elements(Node parent) {
		List<Element> list = new ArrayList<Element>();
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i).getNodeType() == Node.ELEMENT_NODE) list.add((Element) children.item(i));
		}
		return list;
	}

	private static Object value(Element e, Map classMap) throws Exception {
		String tag = e.getTagName();
		// The text is read for every tag, but only the scalar and class tags use it.
		String text = getTextChildValue(e);
		if ("null".equals(tag)) return null;
		if ("string".equals(tag)) return text;
		// Numeric tags trim their text; empty or non-numeric text throws NumberFormatException.
		if ("int".equals(tag)) return Integer.valueOf(text.trim());
		if ("long".equals(tag)) return Long.valueOf(text.trim());
		if ("short".equals(tag)) return Short.valueOf(text.trim());
		if ("byte".equals(tag)) return Byte.valueOf(text.trim());
		if ("double".equals(tag)) return Double.valueOf(text.trim());
		if ("float".equals(tag)) return Float.valueOf(text.trim());
		if ("boolean".equals(tag)) return Boolean.valueOf(text.trim());
		// An empty char element gives a space.
		if ("char".equals(tag)) return Character.valueOf(text.length() > 0 ? text.charAt(0) : ' ');
		if ("class".equals(tag)) return classOf(text.trim(), classMap);
		if ("array".equals(tag)) {
			Class<?> component = primitive(e.getAttribute("class"), classMap);
			List<Element> items = elements(e);
			// The array length is the count of element children, so any index attribute must be
			// below that count or Array.set throws.
			Object array = Array.newInstance(component, items.size());
			int index = 0;
			for (Element item : items) {
				if ("void".equals(item.getTagName()) && item.hasAttribute("index")) {
					// An index attribute moves the position, and later plain items carry on from
					// it: <int>1</int> then <void index="1"><int>7</int></void> fills slots 0 and
					// 1 with 1 and 7.
					index = Integer.parseInt(item.getAttribute("index"));
					List<Element> v = elements(item);
					Array.set(array, index, v.isEmpty() ? null : value(v.get(0), classMap));
				} else {
					Array.set(array, index, value(item, classMap));
				}
				index++;
			}
			return array;
		}
		if ("object".equals(tag)) {
			// Every non-void child is a constructor argument in document order; void children run
			// only after the instance exists, in document order.
			Class<?> c = classOf(e.getAttribute("class"), classMap);
			List<Element> children = elements(e);
			List<Object> args = new ArrayList<Object>();
			List<Element> voids = new ArrayList<Element>();
			for (Element child : children) {
				if ("void".equals(child.getTagName())) voids.add(child);
				else args.add(value(child, classMap));
			}
			Object bean = construct(c, args);
			for (Element v : voids) {
				apply(bean, v, classMap);
			}
			return bean;
		}
		// Any tag not handled above is rejected.
		throw new IllegalArgumentException("Unknown element <" + tag + ">");
	}

	private static Class<?> primitive(String name, Map classMap) throws ClassNotFoundException {
		if ("int".equals(name)) return int.class;
		if ("long".equals(name)) return long.class;
		if ("double".equals(name)) return double.class;
		if ("float".equals(name)) return float.class;
		if ("boolean".equals(name)) return boolean.class;
		if ("short".equals(name)) return short.class;
		if ("byte".equals(name)) return byte.class;
		if ("char".equals(name)) return char.class;
		return classOf(name, classMap);
	}

	private static Object construct(Class<?> c, List<Object> args) throws Exception {
		// With no arguments the public no-argument constructor is used.
		if (args.isEmpty()) return c.newInstance();
		// Public constructors are tried in the order reflection returns them; the first with the
		// same arity whose every argument converts is used.
		for (Constructor<?> k : c.getConstructors()) {
			Class<?>[] types = k.getParameterTypes();
			if (types.length != args.size()) continue;
			Object[] converted = new Object[types.length];
			boolean ok = true;
			for (int i = 0; i < types.length && ok; i++) {
				converted[i] = convert(args.get(i), types[i]);
				// convert returns null when it cannot convert, so a null result counts as a
				// failure unless the argument was itself null.
				ok = converted[i] != null || args.get(i) == null;
			}
			if (ok) return k.newInstance(converted);
		}
		throw new IllegalArgumentException("No constructor of " + c.getName() + " for " + args);
	}

	/** Sets a property of a bean, or adds an element to a collection, from a void element. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void apply(Object bean, Element v, Map classMap) throws Exception {
		// A property element takes its first child as the value, and no child means null; add only
		// works on a Collection, put only on a Map with exactly two children. Any other void
		// element has no effect.
		List<Element> children = elements(v);
		if (v.hasAttribute("property")) {
			String prop = v.getAttribute("property");
			Object val = children.isEmpty() ? null : value(children.get(0), classMap);
			setProperty(bean, prop, val);
		} else if ("add".equals(v.getAttribute("method")) && bean instanceof Collection) {
			((Collection) bean).add(children.isEmpty() ? null : value(children.get(0), classMap));
		} else if ("put".equals(v.getAttribute("method")) && bean instanceof Map && children.size() == 2) {
			((Map) bean).put(value(children.get(0), classMap), value(children.get(1), classMap));
		}
	}

	private static void setProperty(Object bean, String prop, Object val) throws Exception {
		// The first letter is upper-cased, so "name" looks for setName; the name as written is
		// tried too. The property name must not be empty, or substring throws.
		String cap = prop.substring(0, 1).toUpperCase() + prop.substring(1);
		// Public methods, inherited ones included, are scanned, and the first one-argument setter
		// that accepts the converted value wins.
		for (Method m : bean.getClass().getMethods()) {
			if (m.getParameterTypes().length != 1) continue;
			if (!m.getName().equals("set" + cap) && !m.getName().equals("set" + prop)) continue;
			Object converted = convert(val, m.getParameterTypes()[0]);
			if (val != null && converted == null) continue;
			// A null value cannot go to a primitive parameter, so such setters are passed over.
			if (val == null && m.getParameterTypes()[0].isPrimitive()) continue;
			m.invoke(bean, converted);
			return;
		}
		// No setter could take the value, whether the name or the type failed.
		throw new IllegalArgumentException("No property " + prop + " on " + bean.getClass().getName());
	}

	private static Object convert(Object val, Class<?> type) {
		if (val == null) return null;
		Class<?> t = type;
		// A primitive target is boxed so that isInstance below can match the wrapper values that
		// value produces.
		if (t.isPrimitive()) {
			if (t == int.class) t = Integer.class;
			else if (t == long.class) t = Long.class;
			else if (t == double.class) t = Double.class;
			else if (t == float.class) t = Float.class;
			else if (t == boolean.class) t = Boolean.class;
			else if (t == short.class) t = Short.class;
			else if (t == byte.class) t = Byte.class;
			else if (t == char.class) t = Character.class;
		}
		// A value that already fits is returned as it is, e.g. an Integer for an Object or Number
		// parameter.
		if (t.isInstance(val)) return val;
		if (val instanceof Number) {
			Number n = (Number) val;
			// Numbers are cast through Number's accessors and may narrow: Long 300 to a byte
			// target gives 44.
			if (t == Integer.class) return Integer.valueOf(n.intValue());
			if (t == Long.class) return Long.valueOf(n.longValue());
			if (t == Double.class) return Double.valueOf(n.doubleValue());
			if (t == Float.class) return Float.valueOf(n.floatValue());
			if (t == Short.class) return Short.valueOf(n.shortValue());
			if (t == Byte.class) return Byte.valueOf(n.byteValue());
			// Going through toString keeps the decimal text, so Double 0.1 becomes BigDecimal 0.1
			// rather than its binary expansion.
			if (t == BigDecimal.class) return new BigDecimal(n.toString());
			// A number turns into a date by being taken as milliseconds since the epoch.
			if (t == java.sql.Date.class) return new java.sql.Date(n.longValue());
			if (t == java.sql.Timestamp.class) return new java.sql.Timestamp(n.longValue());
			if (t == java.util.Date.class) return new java.util.Date(n.longValue());
		}
		if (val instanceof String && t == BigDecimal.class) return new BigDecimal((String) val);
		if (val instanceof String && t == StringBuffer.class) return new StringBuffer((String) val);
		// A java.util.Date becomes an SQL type through its millisecond time.
		if (val instanceof java.util.Date && t == java.sql.Date.class) return new java.sql.Date(((java.util.Date) val).getTime());
		if (val instanceof java.util.Date && t == java.sql.Timestamp.class) return new java.sql.Timestamp(((java.util.Date) val).getTime());
		// null tells the callers that no conversion applies.
		return null;
	}
}
