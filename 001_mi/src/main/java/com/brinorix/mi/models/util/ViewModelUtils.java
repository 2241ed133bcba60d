package com.brinorix.mi.models.util;

import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lets a page call a method of a view model by name. The call is given as JSON: the method name
 * under "method" and its arguments, in order, under "parameters". Only public methods with as
 * many parameters as arguments given are called; each argument is converted to the parameter's
 * type (text, whole number, decimal number or true/false).
 */
public class ViewModelUtils {

	private ViewModelUtils() {
	}

	/**
	 * @param invocation the method name and its arguments
	 * @param model the view model to call
	 * @return what the method returned
	 * @throws NoSuchMethodException when the model has no public method of that name taking that
	 *         many arguments of the given kinds
	 */
	public static Object invokeMethod(JSONObject invocation, Object model) throws Exception {
		String name = invocation.getString("method");
		JSONArray arguments = invocation.optJSONArray("parameters");
		int count = arguments == null ? 0 : arguments.length();
		Method fallback = null;
		Object[] fallbackValues = null;
		for (Method method : model.getClass().getMethods()) {
			if (!method.getName().equals(name) || method.getParameterTypes().length != count) {
				continue;
			}
			Object[] values = new Object[count];
			boolean converted = true;
			boolean exact = true;
			for (int i = 0; i < count && converted; i++) {
				Object value = arguments.isNull(i) ? null : arguments.get(i);
				exact &= value == null || (method.getParameterTypes()[i] == String.class) == (value instanceof String);
				try {
					values[i] = convert(value, method.getParameterTypes()[i]);
				} catch (IllegalArgumentException e) {
					converted = false;
				}
			}
			if (converted && exact) {
				return method.invoke(model, values);
			}
			if (converted && fallback == null) {
				fallback = method;
				fallbackValues = values;
			}
		}
		if (fallback != null) {
			return fallback.invoke(model, fallbackValues);
		}
		throw new NoSuchMethodException(model.getClass().getName() + "." + name + " with " + count + " arguments");
	}

	private static Object convert(Object value, Class<?> type) {
		if (value == null) {
			if (type.isPrimitive()) {
				throw new IllegalArgumentException("null for " + type);
			}
			return null;
		}
		if (type == String.class) {
			return value.toString();
		}
		String text = value.toString().trim();
		try {
			if (type == Integer.class || type == int.class) {
				return Integer.valueOf(text);
			}
			if (type == Long.class || type == long.class) {
				return Long.valueOf(text);
			}
			if (type == Double.class || type == double.class) {
				return Double.valueOf(text);
			}
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException(text + " is not a number");
		}
		if (type == Boolean.class || type == boolean.class) {
			if ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text)) {
				return Boolean.valueOf(text);
			}
			throw new IllegalArgumentException(text + " is not true or false");
		}
		if (type.isInstance(value)) {
			return value;
		}
		throw new IllegalArgumentException("cannot convert to " + type);
	}
}
