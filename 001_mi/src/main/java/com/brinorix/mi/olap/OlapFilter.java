package com.brinorix.mi.olap;

import com.brinorix.mi.data.ReportFieldTemplateBean;

/**
 * A condition on one cube field for an MDX query: how it joins the conditions before it (AND,
 * OR), the field, the operator (EQUAL, INLIST, ...) with its one or two values, and the
 * hierarchy of the field. An INLIST value is a filter list string.
 */
public class OlapFilter {
	private String conjunction;
	private ReportFieldTemplateBean fieldTemplate;
	private String operator;
	private String value1;
	private String value2;
	private OlapHierarchy hierarchy;

	public OlapFilter(String conjunction, ReportFieldTemplateBean fieldTemplate, String operator, String value1, String value2, OlapHierarchy hierarchy) {
		this.conjunction = conjunction;
		this.fieldTemplate = fieldTemplate;
		this.operator = operator;
		this.value1 = value1;
		this.value2 = value2;
		this.hierarchy = hierarchy;
	}

	public String getConjunction() {
		return conjunction;
	}

	public ReportFieldTemplateBean getFieldTemplate() {
		return fieldTemplate;
	}

	public String getOperator() {
		return operator;
	}

	public String getValue1() {
		return value1;
	}

	public String getValue2() {
		return value2;
	}

	public OlapHierarchy getHierarchy() {
		return hierarchy;
	}
}
