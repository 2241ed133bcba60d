/*
 * One key and value setting for an import, tied to an item by itemIndex; the stub maps it to the
 * Axis type ImportOption.
 */
package com.brinorix.mi.web.service;

import java.io.Serializable;

/**
 * One option chosen for an item of an import.
 */
public class ImportOption implements Serializable {

	/**
	 * Boxed, so an unset index is null rather than 0.
	 */
	private Integer itemIndex;
	private String optionKey;
	private String optionValue;

	public Integer getItemIndex() {
		return itemIndex;
	}

	public void setItemIndex(Integer itemIndex) {
		this.itemIndex = itemIndex;
	}

	public String getOptionKey() {
		return optionKey;
	}

	public void setOptionKey(String optionKey) {
		this.optionKey = optionKey;
	}

	public String getOptionValue() {
		return optionValue;
	}

	public void setOptionValue(String optionValue) {
		this.optionValue = optionValue;
	}

}
