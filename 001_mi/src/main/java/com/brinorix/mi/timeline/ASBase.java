package com.brinorix.mi.timeline;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base of the ActivityStreams objects (activities, objects and media links) built from timeline
 * items. Each holds its properties in the order they were set and writes them as JSON.
 */
public abstract class ASBase implements Serializable {

	private Map<String, Object> properties = new LinkedHashMap<String, Object>();

	protected ASBase(Map<String, Object> properties) {
		this.properties.putAll(properties);
	}

	/**
	 * Returns the properties of this object as a JSON object. Nested objects and lists of objects
	 * are written as JSON as well.
	 */
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		for (Map.Entry<String, Object> entry : properties.entrySet()) {
			json.put(entry.getKey(), toJSONValue(entry.getValue()));
		}
		return json;
	}

	private static Object toJSONValue(Object value) {
		if (value instanceof ASBase) {
			return ((ASBase) value).toJSON();
		}
		if (value instanceof Collection) {
			JSONArray array = new JSONArray();
			for (Object o : (Collection<?>) value) {
				array.put(toJSONValue(o));
			}
			return array;
		}
		return value;
	}

	@Override
	public String toString() {
		return toJSON().toString();
	}

	/**
	 * Common part of the builders: collects the properties, leaving out null values.
	 */
	protected abstract static class AbstractBuilder {

		protected Map<String, Object> properties = new LinkedHashMap<String, Object>();

		protected void set(String name, Object value) {
			if (value == null) {
				properties.remove(name);
			} else {
				properties.put(name, value);
			}
		}

		@SuppressWarnings("unchecked")
		protected void add(String name, Object value) {
			if (value == null) {
				return;
			}
			List<Object> list = (List<Object>) properties.get(name);
			if (list == null) {
				list = new ArrayList<Object>();
				properties.put(name, list);
			}
			list.add(value);
		}
	}
}
