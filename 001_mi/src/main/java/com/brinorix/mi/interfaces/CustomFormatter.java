package com.brinorix.mi.interfaces;

/**
 * A custom formatter turns the values of a field into the text a report shows. A formatter is
 * chosen per field by its class name and may take parameters (e.g. the number of decimal places).
 */
public abstract class CustomFormatter extends UserInputParameters {

	private static final long serialVersionUID = 1L;

	/** Render type of output shown in a web page. */
	public static final int RENDER_HTML = 1;
	/** Render type of plain text output (exports, comparisons). */
	public static final int RENDER_TEXT = 2;

	/**
	 * The name of the formatter as it is offered to the user.
	 */
	public abstract String getName();

	/**
	 * Whether the formatter can format values of the given native type.
	 */
	public abstract boolean acceptsNativeType(int nativeType);

	/**
	 * Formats a value.
	 *
	 * @param value      the value, null for an empty cell
	 * @param renderType RENDER_HTML or RENDER_TEXT
	 * @return the text shown
	 */
	public abstract String render(Object value, int renderType) throws Exception;

	/**
	 * Whether render() returns HTML for RENDER_HTML, so that the output must not be escaped.
	 */
	public boolean returnsHtml() {
		return false;
	}

	/**
	 * Whether conditional formatting compares its values with the formatted value of a cell
	 * rather than with the value itself.
	 */
	public boolean compareConditionalAgainstFormattedValue() {
		return false;
	}
}
