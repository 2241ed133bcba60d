package com.brinorix.mi.models.report;

import java.util.ArrayList;
import java.util.List;

/**
 * One group of a grouped field. A filter id of null or 0 marks a group not saved yet. The values
 * are read according to the operator: every value for the list operators, the first two for the
 * range operators and the first one for the single-value operators.
 */
public class GroupedDataGroupModel {

	private Integer filterId;
	private String operator;
	private List<String> values = new ArrayList<String>();
	private String dateUnit;
	private String displayText;

	public GroupedDataGroupModel() {
	}

	/**
	 * @param filterId the group filter id, null for a new group
	 * @param operator the column operator, e.g. INLIST or BETWEEN
	 * @param values the operator's values
	 * @param dateUnit the unit code of relative date values, or null
	 * @param displayText the text shown for the group
	 */
	public GroupedDataGroupModel(Integer filterId, String operator, List<String> values, String dateUnit, String displayText) {
		this.filterId = filterId;
		this.operator = operator;
		setValues(values);
		this.dateUnit = dateUnit;
		this.displayText = displayText;
	}

	public Integer getFilterId() {
		return filterId;
	}

	public void setFilterId(Integer filterId) {
		this.filterId = filterId;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	/**
	 * @return the values, never null
	 */
	public List<String> getValues() {
		if (values == null) {
			values = new ArrayList<String>();
		}
		return values;
	}

	public void setValues(List<String> values) {
		this.values = values == null ? new ArrayList<String>() : new ArrayList<String>(values);
	}

	public String getDateUnit() {
		return dateUnit;
	}

	public String getDisplayText() {
		return displayText;
	}

	public void setDisplayText(String displayText) {
		this.displayText = displayText;
	}
}
