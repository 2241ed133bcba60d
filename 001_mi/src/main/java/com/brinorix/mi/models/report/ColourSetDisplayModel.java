package com.brinorix.mi.models.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A named set of colours offered for a chart's colour scheme, with the colours shown as a sample.
 */
public class ColourSetDisplayModel implements Serializable {
	private static final long serialVersionUID = 1L;

	private String code = null;
	private String name = null;
	private List<String> colours = null;
	private Integer sortOrder = null;

	/**
	 * Set named after its code.
	 */
	public ColourSetDisplayModel(String code, List<String> colours) {
		this(code, code, colours, null);
	}

	/**
	 * @param code the set's code
	 * @param name the set's name as shown
	 * @param colours the set's colours, or null for a set the user fills in
	 * @param sortOrder where the set is listed, or null
	 */
	public ColourSetDisplayModel(String code, String name, List<String> colours, Integer sortOrder) {
		this.code = code;
		this.name = name;
		this.colours = colours == null ? new ArrayList<String>() : new ArrayList<String>(colours);
		this.sortOrder = sortOrder;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public List<String> getColours() {
		return colours;
	}

	public Integer getSortOrder() {
		return sortOrder;
	}
}
