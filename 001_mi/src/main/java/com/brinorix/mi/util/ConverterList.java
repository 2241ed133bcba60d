package com.brinorix.mi.util;

import com.brinorix.mi.interfaces.Converter;
import com.brinorix.util.BinaryClassLoaderCache;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Category;

/**
 * The converters: those of the application (com.brinorix.mi.custom.converter) and those of the
 * plug-ins loaded. Each call hands out a new instance, since a converter holds the values of its
 * parameters.
 */
public class ConverterList {

	private static final Category log = Category.getInstance(ConverterList.class.getName());

	private static final String PACKAGE = "com.brinorix.mi.custom.converter.";

	/** The converters of the application, in the order they are listed. */
	private static final String[] CONVERTERS = { "DivideNumericConverter", "FilenameDataConverter", "JavaTimestampConverter",
		"TextToNumericConverter", "TimeZoneConverter", "WKTGeometryConverter" };

	private static ConverterList instance = null;

	private ConverterList() {
	}

	public static synchronized ConverterList getInstance() {
		if (instance == null) instance = new ConverterList();
		return instance;
	}

	/**
	 * A new instance of every converter.
	 */
	public List<Converter> getConverters() {
		List<Converter> list = new ArrayList<Converter>();
		for (String name : CONVERTERS) {
			Converter c = getConverter(PACKAGE + name);
			if (c != null) list.add(c);
		}
		for (Class<?> c : BinaryClassLoaderCache.getInstance().getAvailableClasses(Converter.class)) {
			try {
				list.add((Converter) c.newInstance());
			} catch (Exception e) {
				log.error("Cannot create converter " + c.getName() + ": " + e);
			}
		}
		return list;
	}

	/**
	 * A new instance of a converter by its class name; null when there is no such converter.
	 */
	public Converter getConverter(String className) {
		if (className == null) return null;
		try {
			Class<?> c = BinaryClassLoaderCache.getInstance().getClass(null, className);
			if (c == null) c = Class.forName(className);
			if (!Converter.class.isAssignableFrom(c)) {
				log.error(className + " is not a converter");
				return null;
			}
			return (Converter) c.newInstance();
		} catch (Exception e) {
			log.error("Cannot create converter " + className + ": " + e);
			return null;
		}
	}
}
