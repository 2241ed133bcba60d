/*
 * Groups one view bean with everything exported with it: access entries, reference codes,
 * procedure parameters, constraints, element wrappers, field templates and a SQL string. Each
 * collection starts as an empty ArrayList and is returned live, so callers add to it in place.
 * orgReferenceCodes, viewConstraints and viewFields have no setters, so adding in place is the
 * only way to fill them.
 */
package com.brinorix.mi.xml.v1;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A view with its SQL, elements, fields, constraints, reference codes and access levels in a version 1 export file.
 */
public class ViewExportBeanV1 implements Serializable {

	private ArrayList<AccessExportBeanV1> accessList = new ArrayList<AccessExportBeanV1>();
	private ArrayList<RefCodeUtilBeanV1> orgReferenceCodes = new ArrayList<RefCodeUtilBeanV1>();
	/**
	 * Procedure parameters use the same relationship bean type as element joins and filters, and
	 * are held here as an ordered list.
	 */
	private ArrayList<ReportViewRltshpBeanV1> procedureParameters = new ArrayList<ReportViewRltshpBeanV1>();
	/**
	 * reportView and viewSQL both start null and are independent of each other; viewSQL is not
	 * derived from the view bean's SQLText.
	 */
	private ReportViewBeanV1 reportView = null;
	private ArrayList<ReportConstraintBeanV1> viewConstraints = new ArrayList<ReportConstraintBeanV1>();
	private ArrayList<ViewElementWrapperBeanV1> viewElements = new ArrayList<ViewElementWrapperBeanV1>();
	private ArrayList<ReportFieldTemplateBeanV1> viewFields = new ArrayList<ReportFieldTemplateBeanV1>();
	private String viewSQL = null;

	public ArrayList<AccessExportBeanV1> getAccessList() {
		return accessList;
	}

	public void setAccessList(ArrayList<AccessExportBeanV1> accessList) {
		this.accessList = accessList;
	}

	public ArrayList<RefCodeUtilBeanV1> getOrgReferenceCodes() {
		return orgReferenceCodes;
	}

	public ArrayList<ReportViewRltshpBeanV1> getProcedureParameters() {
		return procedureParameters;
	}

	public void setProcedureParameters(ArrayList<ReportViewRltshpBeanV1> procedureParameters) {
		this.procedureParameters = procedureParameters;
	}

	public ReportViewBeanV1 getReportView() {
		return reportView;
	}

	public void setReportView(ReportViewBeanV1 reportView) {
		this.reportView = reportView;
	}

	public ArrayList<ReportConstraintBeanV1> getViewConstraints() {
		return viewConstraints;
	}

	public ArrayList<ViewElementWrapperBeanV1> getViewElements() {
		return viewElements;
	}

	public void setViewElements(ArrayList<ViewElementWrapperBeanV1> viewElements) {
		this.viewElements = viewElements;
	}

	public ArrayList<ReportFieldTemplateBeanV1> getViewFields() {
		return viewFields;
	}

	public String getViewSQL() {
		return viewSQL;
	}

	public void setViewSQL(String viewSQL) {
		this.viewSQL = viewSQL;
	}

}
