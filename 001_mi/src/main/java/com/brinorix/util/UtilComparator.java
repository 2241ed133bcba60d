package com.brinorix.util;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Compares beans by one or more of their properties (read through their getters), each in
 * ascending (0) or descending (1) order. Null values sort first.
 */
public class UtilComparator implements Comparator<Object>, Serializable {

	private static final long serialVersionUID = 1L;

	private final String[] properties;
	private final byte[] directions;
	private final String[] nullValues;
	private boolean caseSensitive = true;
	private transient Map<String, Method> getters;

	/**
	 * @param property the property to sort by, ascending
	 */
	public UtilComparator(String property) {
		this(new String[] { property }, new byte[] { 0 }, null);
	}

	/**
	 * @param direction 0 ascending, 1 descending
	 */
	public UtilComparator(String property, byte direction) {
		this(new String[] { property }, new byte[] { direction }, null);
	}

	/**
	 * @param properties the properties to sort by, in order, ascending
	 */
	public UtilComparator(String[] properties) {
		this(properties, null, null);
	}

	/**
	 * @param properties the properties to sort by, in order
	 * @param directions the order of each (0 ascending, 1 descending)
	 * @param nullValues for each property, the value a null is sorted as (null: nulls first)
	 */
	public UtilComparator(String[] properties, byte[] directions, String[] nullValues) {
		this.properties = properties == null ? new String[0] : properties;
		this.directions = directions == null ? new byte[this.properties.length] : directions;
		this.nullValues = nullValues;
	}

	/** Whether text is compared with case. */
	public void setCaseSensitive(boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
	}

	private Object value(Object bean, int i) {
		if (bean == null) return null;
		String prop = properties[i];
		Method m = getter(bean.getClass(), prop);
		Object v = null;
		if (m != null) {
			try {
				v = m.invoke(bean);
			} catch (Exception e) {
				v = null;
			}
		}
		if (v == null && nullValues != null && i < nullValues.length) v = nullValues[i];
		return v;
	}

	private synchronized Method getter(Class<?> c, String prop) {
		if (getters == null) getters = new HashMap<String, Method>();
		String key = c.getName() + "#" + prop;
		if (getters.containsKey(key)) return getters.get(key);
		Method found = null;
		String cap = prop.substring(0, 1).toUpperCase() + prop.substring(1);
		for (String name : new String[] { "get" + prop, "get" + cap, "is" + prop, "is" + cap }) {
			try {
				found = c.getMethod(name);
				break;
			} catch (NoSuchMethodException e) {
				found = null;
			}
		}
		getters.put(key, found);
		return found;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public int compare(Object a, Object b) {
		for (int i = 0; i < properties.length; i++) {
			Object va = value(a, i);
			Object vb = value(b, i);
			int r;
			if (va == null && vb == null) r = 0;
			else if (va == null) r = -1;
			else if (vb == null) r = 1;
			else if (va instanceof String && vb instanceof String) {
				r = caseSensitive ? ((String) va).compareTo((String) vb) : ((String) va).compareToIgnoreCase((String) vb);
			} else if (va instanceof Comparable && va.getClass().isInstance(vb)) {
				r = ((Comparable) va).compareTo(vb);
			} else {
				r = caseSensitive ? va.toString().compareTo(vb.toString()) : va.toString().compareToIgnoreCase(vb.toString());
			}
			if (r != 0) return (i < directions.length && directions[i] == 1) ? -r : r;
		}
		return 0;
	}
}
