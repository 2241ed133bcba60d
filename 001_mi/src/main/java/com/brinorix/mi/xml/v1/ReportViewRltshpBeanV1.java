/*
 * Holds one relationship between a parent and a child view as fourteen nullable fields, with plain
 * getters and setters and no checks. The shown export beans use this same type for the joins and
 * filters of a view element and for a view's procedure parameters. Nothing in the class itself
 * says which of those roles an instance plays, and RelationshipTypeCode is an unchecked String.
 */
package com.brinorix.mi.xml.v1;

import java.io.Serializable;

/**
 * A view relationship (join, filter or procedure parameter) in a version 1 export file.
 */
public class ReportViewRltshpBeanV1 implements Serializable {

	/**
	 * BracketsBefore and BracketsAfter are nullable Integers with no range check, so a negative or
	 * null count is kept as given.
	 */
	private Integer BracketsAfter = null;
	private Integer BracketsBefore = null;
	/**
	 * The child and parent sides are each named by a view id plus a column name String; the two
	 * halves of a side are set separately, and nothing pairs them.
	 */
	private String ChildColumnName = null;
	private Integer ChildViewId = null;
	private String ColumnOperator = null;
	/**
	 * OrderNumber is only stored; the bean does not sort by it, so lists holding these beans stay
	 * in insertion order unless a caller sorts them.
	 */
	private Integer OrderNumber = null;
	private String ParentColumnName = null;
	private Integer ParentViewId = null;
	private String RelationshipTypeCode = null;
	private Integer ReportViewRltshpId = null;
	private String SQLClause = null;
	/**
	 * ValueOne and ValueTwo are independent Strings; setting one never clears or changes the
	 * other.
	 */
	private String ValueOne = null;
	private String ValueTwo = null;
	private String WhereClauseOperator = null;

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

	public String getChildColumnName() {
		return ChildColumnName;
	}

	public void setChildColumnName(String childColumnName) {
		this.ChildColumnName = childColumnName;
	}

	public Integer getChildViewId() {
		return ChildViewId;
	}

	public void setChildViewId(Integer childViewId) {
		this.ChildViewId = childViewId;
	}

	public String getColumnOperator() {
		return ColumnOperator;
	}

	public void setColumnOperator(String columnOperator) {
		this.ColumnOperator = columnOperator;
	}

	public Integer getOrderNumber() {
		return OrderNumber;
	}

	public void setOrderNumber(Integer orderNumber) {
		this.OrderNumber = orderNumber;
	}

	public String getParentColumnName() {
		return ParentColumnName;
	}

	public void setParentColumnName(String parentColumnName) {
		this.ParentColumnName = parentColumnName;
	}

	public Integer getParentViewId() {
		return ParentViewId;
	}

	public void setParentViewId(Integer parentViewId) {
		this.ParentViewId = parentViewId;
	}

	public String getRelationshipTypeCode() {
		return RelationshipTypeCode;
	}

	public void setRelationshipTypeCode(String relationshipTypeCode) {
		this.RelationshipTypeCode = relationshipTypeCode;
	}

	public Integer getReportViewRltshpId() {
		return ReportViewRltshpId;
	}

	public void setReportViewRltshpId(Integer reportViewRltshpId) {
		this.ReportViewRltshpId = reportViewRltshpId;
	}

	public String getSQLClause() {
		return SQLClause;
	}

	public void setSQLClause(String sQLClause) {
		this.SQLClause = sQLClause;
	}

	public String getValueOne() {
		return ValueOne;
	}

	public void setValueOne(String valueOne) {
		this.ValueOne = valueOne;
	}

	public String getValueTwo() {
		return ValueTwo;
	}

	public void setValueTwo(String valueTwo) {
		this.ValueTwo = valueTwo;
	}

	public String getWhereClauseOperator() {
		return WhereClauseOperator;
	}

	public void setWhereClauseOperator(String whereClauseOperator) {
		this.WhereClauseOperator = whereClauseOperator;
	}

}
