/*
 * One alert rule held as a mutable bean: the setters store values as given and the getters return
 * them. Gson fills the same fields when an alert list is read from JSON. Every field starts as
 * null or false, so a rule built with the no-argument constructor has no rule, style or values
 * until they are set.
 */
package com.brinorix.mi.models.report;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One simple conditional format (alert) of a column: the rule and its values, the style applied
 * when it holds, and whether the values compare to another column or are percentages.
 */
public class ConditionalFormatObject implements Serializable {
	private static final long serialVersionUID = 1L;

	private Integer conditionalId = null;
	private String styleCode = null;
	private String ruleCode = null;
	/**
	 * Both values are strings whatever the column's type, so comparing them as numbers or dates is
	 * left to the reader.
	 */
	private String valueOne = null;
	private String valueTwo = null;
	private String valueUnitCode = null;
	private ArrayList<String> listElements = null;
	private boolean percent = false;
	private boolean compare = false;

	public ConditionalFormatObject() {
	}

	public Integer getConditionalId() {
		return conditionalId;
	}

	public void setConditionalId(Integer conditionalId) {
		this.conditionalId = conditionalId;
	}

	public String getStyleCode() {
		return styleCode;
	}

	public void setStyleCode(String styleCode) {
		this.styleCode = styleCode;
	}

	public String getRuleCode() {
		return ruleCode;
	}

	public void setRuleCode(String ruleCode) {
		this.ruleCode = ruleCode;
	}

	public String getValueOne() {
		return valueOne;
	}

	public void setValueOne(String valueOne) {
		this.valueOne = valueOne;
	}

	public String getValueTwo() {
		return valueTwo;
	}

	public void setValueTwo(String valueTwo) {
		this.valueTwo = valueTwo;
	}

	public String getValueUnitCode() {
		return valueUnitCode;
	}

	public void setValueUnitCode(String valueUnitCode) {
		this.valueUnitCode = valueUnitCode;
	}

	public ArrayList<String> getListElements() {
		return listElements;
	}

	public void setListElements(ArrayList<String> listElements) {
		// Keeps the caller's list itself, not a copy, so later changes to that list show through
		// getListElements.
		this.listElements = listElements;
	}

	public boolean isPercent() {
		return percent;
	}

	public void setPercent(boolean percent) {
		this.percent = percent;
	}

	public boolean isCompare() {
		return compare;
	}

	public void setCompare(boolean compare) {
		this.compare = compare;
	}
}
