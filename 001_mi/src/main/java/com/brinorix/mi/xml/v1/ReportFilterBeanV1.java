/*
 * Holds one report filter as a serializable bean. Each private field is read and written through
 * its own accessor pair, and nothing validates or combines the values. All fields except Ignore
 * are wrappers that start as null, meaning not set. Ignore is a primitive boolean that is false
 * until set.
 */
package com.brinorix.mi.xml.v1;

import java.io.Serializable;

/**
 * A report filter in a version 1 export file.
 */
public class ReportFilterBeanV1 implements Serializable {

	/**
	 * Stored without a range check, so null, zero and negative values all pass through unchanged,
	 * as they do for BracketsBefore.
	 */
	private Integer BracketsAfter = null;
	private Integer BracketsBefore = null;
	private Integer BroadcastId = null;
	private String ColumnName = null;
	private String ColumnOperator = null;
	private String DeliveryFilterCode = null;
	/**
	 * A Boolean with three states that is null when not set, and unboxing that null in a boolean
	 * test throws NullPointerException.
	 */
	private Boolean EditableFlag = null;
	private Integer FieldId = null;
	private String FilterAlertCode = null;
	private Integer FilterId = null;
	private String GroupDescription = null;
	private String OperatorColumnName = null;
	/**
	 * Integer ids here default to null. Compare them with equals, because == on boxed Integer
	 * values matches reliably only in the small cached range.
	 */
	private Integer ReportId = null;
	private Integer SortOrder = null;
	/**
	 * ValueDataOne and ValueDataTwo are plain strings. The bean does not parse them or require the
	 * second when the first is set.
	 */
	private String ValueDataOne = null;
	private String ValueDataTwo = null;
	private String ValueUnitCode = null;
	private String WhereClauseOperator = null;
	/**
	 * The only primitive field, so it cannot hold null and reads false after construction. Default
	 * serialization writes false when it was never set.
	 */
	private boolean Ignore;

	public Integer getBracketsAfter() {
		return BracketsAfter;
	}

	public void setBracketsAfter(Integer bracketsAfter) {
		this.BracketsAfter = bracketsAfter;
	}

	public Integer getBracketsBefore() {
		return BracketsBefore;
	}

	public void setBracketsBefore(Integer bracketsBefore) {
		this.BracketsBefore = bracketsBefore;
	}

	public Integer getBroadcastId() {
		return BroadcastId;
	}

	public void setBroadcastId(Integer broadcastId) {
		this.BroadcastId = broadcastId;
	}

	public String getColumnName() {
		return ColumnName;
	}

	public void setColumnName(String columnName) {
		this.ColumnName = columnName;
	}

	public String getColumnOperator() {
		return ColumnOperator;
	}

	public void setColumnOperator(String columnOperator) {
		this.ColumnOperator = columnOperator;
	}

	public String getDeliveryFilterCode() {
		return DeliveryFilterCode;
	}

	public void setDeliveryFilterCode(String deliveryFilterCode) {
		this.DeliveryFilterCode = deliveryFilterCode;
	}

	public Boolean getEditableFlag() {
		return EditableFlag;
	}

	public void setEditableFlag(Boolean editableFlag) {
		this.EditableFlag = editableFlag;
	}

	public Integer getFieldId() {
		return FieldId;
	}

	public void setFieldId(Integer fieldId) {
		this.FieldId = fieldId;
	}

	public String getFilterAlertCode() {
		return FilterAlertCode;
	}

	public void setFilterAlertCode(String filterAlertCode) {
		this.FilterAlertCode = filterAlertCode;
	}

	public Integer getFilterId() {
		return FilterId;
	}

	public void setFilterId(Integer filterId) {
		this.FilterId = filterId;
	}

	public String getGroupDescription() {
		return GroupDescription;
	}

	public void setGroupDescription(String groupDescription) {
		this.GroupDescription = groupDescription;
	}

	public String getOperatorColumnName() {
		return OperatorColumnName;
	}

	public void setOperatorColumnName(String operatorColumnName) {
		this.OperatorColumnName = operatorColumnName;
	}

	public Integer getReportId() {
		return ReportId;
	}

	public void setReportId(Integer reportId) {
		this.ReportId = reportId;
	}

	public Integer getSortOrder() {
		return SortOrder;
	}

	public void setSortOrder(Integer sortOrder) {
		this.SortOrder = sortOrder;
	}

	public String getValueDataOne() {
		return ValueDataOne;
	}

	public void setValueDataOne(String valueDataOne) {
		this.ValueDataOne = valueDataOne;
	}

	public String getValueDataTwo() {
		return ValueDataTwo;
	}

	public void setValueDataTwo(String valueDataTwo) {
		this.ValueDataTwo = valueDataTwo;
	}

	public String getValueUnitCode() {
		return ValueUnitCode;
	}

	public void setValueUnitCode(String valueUnitCode) {
		this.ValueUnitCode = valueUnitCode;
	}

	public String getWhereClauseOperator() {
		return WhereClauseOperator;
	}

	public void setWhereClauseOperator(String whereClauseOperator) {
		this.WhereClauseOperator = whereClauseOperator;
	}

	/**
	 * Named with is rather than get, as allowed for a primitive boolean, so bean introspection
	 * exposes it as the property ignore.
	 */
	public boolean isIgnore() {
		return Ignore;
	}

	public void setIgnore(boolean ignore) {
		this.Ignore = ignore;
	}

}
