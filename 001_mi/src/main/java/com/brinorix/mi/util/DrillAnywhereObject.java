package com.brinorix.mi.util;

import java.io.Serializable;

/**
 * One step of a report's drill-anywhere history: the field drilled on, the value drilled into and
 * the field template the report shows in its place. The steps form a chain, each pointing at the
 * next.
 */
public class DrillAnywhereObject implements Serializable, Cloneable
{
	private static final long serialVersionUID = 1L;

	private Integer fieldId;
	private Integer fieldTemplateId;
	private String drillFieldValue;
	private Integer newReportFieldTemplateId;
	private String olapFieldName;
	private DrillAnywhereObject nextDrillAnywhere;

	/**
	 * @param fieldId the report field drilled on
	 * @param fieldTemplateId the field template of the field drilled on
	 * @param drillFieldValue the value drilled into
	 * @param newReportFieldTemplateId the field template shown instead after the drill
	 * @param olapFieldName the unique member name of the value on an OLAP source, else null
	 */
	public DrillAnywhereObject(Integer fieldId, Integer fieldTemplateId, String drillFieldValue, Integer newReportFieldTemplateId,
		String olapFieldName)
	{
		this.fieldId = fieldId;
		this.fieldTemplateId = fieldTemplateId;
		this.drillFieldValue = drillFieldValue;
		this.newReportFieldTemplateId = newReportFieldTemplateId;
		this.olapFieldName = olapFieldName;
	}

	public Integer getFieldId()
	{
		return fieldId;
	}

	public Integer getFieldTemplateId()
	{
		return fieldTemplateId;
	}

	public String getDrillFieldValue()
	{
		return drillFieldValue;
	}

	public Integer getNewReportFieldTemplateId()
	{
		return newReportFieldTemplateId;
	}

	public String getOlapFieldName()
	{
		return olapFieldName;
	}

	public DrillAnywhereObject getNextDrillAnywhere()
	{
		return nextDrillAnywhere;
	}

	public void setNextDrillAnywhere(DrillAnywhereObject nextDrillAnywhere)
	{
		this.nextDrillAnywhere = nextDrillAnywhere;
	}

	/**
	 * @return a copy of this step and of every step after it
	 */
	@Override
	public DrillAnywhereObject clone()
	{
		DrillAnywhereObject copy = new DrillAnywhereObject(fieldId, fieldTemplateId, drillFieldValue, newReportFieldTemplateId, olapFieldName);
		if (nextDrillAnywhere != null)
			copy.nextDrillAnywhere = nextDrillAnywhere.clone();
		return copy;
	}
}
