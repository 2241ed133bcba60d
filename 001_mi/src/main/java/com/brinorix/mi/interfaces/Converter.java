package com.brinorix.mi.interfaces;

/**
 * A converter changes the values of a field as they are read from the data source, e.g. numbers
 * into timestamps or text into numbers. Converters are chained on a field; the native type a
 * converter returns is the one the next converter (and the formatter) receives.
 */
public abstract class Converter extends UserInputParameters {

	private static final long serialVersionUID = 1L;

	/**
	 * The name of the converter as it is offered to the user.
	 */
	public abstract String getName();

	/**
	 * What the converter does.
	 */
	public abstract String getDescription();

	/**
	 * Whether the converter can convert values of the given native type.
	 */
	public abstract boolean acceptsNativeType(int nativeType);

	/**
	 * The native type code of the converted values.
	 */
	public abstract int getReturnType();

	/**
	 * Converts a value of the data source into the value shown.
	 */
	public abstract Object convertObject(Object nativeObject) throws Exception;

	/**
	 * Converts a value as shown back into the value of the data source (e.g. for a filter value).
	 */
	public abstract Object convertObjectReverse(Object convertedObject) throws Exception;
}
