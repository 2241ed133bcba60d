package com.brinorix.mi.util;

import com.brinorix.mi.interfaces.CustomFormatter;
import com.brinorix.util.BinaryClassLoaderCache;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Category;

/**
 * The custom formatters: those of the application and those of the plug-ins loaded, and the
 * default formatter of each native type. Each call hands out new instances, since a formatter
 * holds the values of its parameters.
 */
public class CustomFormatterList {

	private static final Category log = Category.getInstance(CustomFormatterList.class.getName());

	private static final String PACKAGE = "com.brinorix.mi.custom.format.";

	/** The formatters of the application, in the order they are listed. */
	private static final String[] FORMATTERS = {
		"NumericFormatter", "PercentageBarFormatter", "TextFormatter", "OrgRefCodeFormatter", "EmailFormatter",
		"URLFormatter", "LinkFormatter", "DateFormatter", "DatePartFormatter", "TimestampFormatter", "TimeFormatter",
		"BooleanFormatter", "BinaryFormatter", "DefaultGeometryFormatter", "RawFormatter", "CalculateFieldSQLFormatter" };

	private static CustomFormatterList instance = null;

	private CustomFormatterList() {
	}

	public static synchronized CustomFormatterList getInstance() {
		if (instance == null) instance = new CustomFormatterList();
		return instance;
	}

	/**
	 * The class name of the default formatter of a native type; null for an unknown type.
	 */
	public static String getDefaultFormatterName(int nativeType) {
		switch (nativeType) {
		case 1:
			return PACKAGE + "NumericFormatter";
		case 2:
			return PACKAGE + "TextFormatter";
		case 3:
			return PACKAGE + "DateFormatter";
		case 4:
			return PACKAGE + "TimeFormatter";
		case 5:
			return PACKAGE + "TimestampFormatter";
		case 6:
			return PACKAGE + "BooleanFormatter";
		case 7:
			return PACKAGE + "BinaryFormatter";
		case 15:
			return PACKAGE + "DefaultGeometryFormatter";
		default:
			return null;
		}
	}

	/**
	 * Whether a formatter class is the default formatter of a native type. No formatter (null)
	 * counts as the default.
	 */
	public static boolean isDefaultFormatter(String className) {
		if (className == null) return true;
		for (int nativeType = 0; nativeType <= 15; nativeType++) {
			if (className.equals(getDefaultFormatterName(nativeType))) return true;
		}
		return false;
	}

	/**
	 * A new instance of the default formatter of a native type; null for an unknown type.
	 */
	public CustomFormatter getDefaultFormatter(int nativeType) {
		String className = getDefaultFormatterName(nativeType);
		return className == null ? null : getCustomFormatter(className);
	}

	/**
	 * A new instance of every formatter.
	 */
	public List<CustomFormatter> getCustomFormatters() {
		List<CustomFormatter> list = new ArrayList<CustomFormatter>();
		for (String name : FORMATTERS) {
			CustomFormatter cf = getCustomFormatter(PACKAGE + name);
			if (cf != null) list.add(cf);
		}
		for (Class<?> c : BinaryClassLoaderCache.getInstance().getAvailableClasses(CustomFormatter.class)) {
			try {
				list.add((CustomFormatter) c.newInstance());
			} catch (Exception e) {
				log.error("Cannot create formatter " + c.getName() + ": " + e);
			}
		}
		return list;
	}

	/**
	 * A new instance of every formatter that can format values of the given native type.
	 */
	public List<CustomFormatter> getCustomFormatters(int nativeType) {
		List<CustomFormatter> list = new ArrayList<CustomFormatter>();
		for (CustomFormatter cf : getCustomFormatters()) {
			if (cf.acceptsNativeType(nativeType)) list.add(cf);
		}
		return list;
	}

	/**
	 * A new instance of a formatter by its class name; null when there is no such formatter.
	 */
	public CustomFormatter getCustomFormatter(String className) {
		if (className == null) return null;
		try {
			Class<?> c = BinaryClassLoaderCache.getInstance().getClass(null, className);
			if (c == null) c = Class.forName(className);
			if (!CustomFormatter.class.isAssignableFrom(c)) {
				log.error(className + " is not a formatter");
				return null;
			}
			return (CustomFormatter) c.newInstance();
		} catch (Exception e) {
			log.error("Cannot create formatter " + className + ": " + e);
			return null;
		}
	}
}
