package com.brinorix.mi.models;

import java.util.List;

import org.json.JSONArray;

/**
 * A calculated field of a report as edited in the calculated field editor: a simple formula
 * (CALCFIELDSIMPLE), a custom function with parameters (CUSTOMFUNCTIONREPORT) or a freehand SQL
 * expression (SQLREPORT).
 */
public interface CalculatedFieldModel {

	/**
	 * @return the field template id, null or 0 for a new calculated field
	 */
	public Integer getFieldTemplateId();

	public String getFieldName();

	/**
	 * @return CALCFIELDSIMPLE, CUSTOMFUNCTIONREPORT or SQLREPORT
	 */
	public String getCalculatedFieldType();

	/**
	 * @return DIMENSION or MEASURE
	 */
	public String getFieldType();

	/**
	 * @return the items of a simple formula, in order
	 */
	public JSONArray getFormula();

	/**
	 * @return the SQL expression of a freehand SQL field
	 */
	public String getFormulaSQL();

	/**
	 * @return the id of the custom function
	 */
	public String getFunctionId();

	/**
	 * @return the custom function's parameters, each a map holding {@code index} (a number),
	 *         {@code option} and {@code value}
	 */
	@SuppressWarnings("rawtypes")
	public List getParameters();
}
