package com.brinorix.util;

import java.util.EnumMap;
import java.util.Map;

/**
 * Attributes of the work the current thread runs (a report run of the execution queue).
 */
public class ExecutionQueueUtil {

	/** Attributes of a run. */
	public enum AttributeType {
		/** whether the run may write its results as XML */
		canCreateXML
	}

	private static final ThreadLocal<Map<AttributeType, Object>> attributes = new ThreadLocal<Map<AttributeType, Object>>() {
		protected Map<AttributeType, Object> initialValue() {
			return new EnumMap<AttributeType, Object>(AttributeType.class);
		}
	};

	private ExecutionQueueUtil() {
	}

	public static void addAttribute(AttributeType type, Object value) {
		attributes.get().put(type, value);
	}

	/** An attribute of the current run; null when it is not set. */
	public static Object getAttribute(AttributeType type) {
		return attributes.get().get(type);
	}
}
