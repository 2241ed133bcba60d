package com.brinorix.mi.util;

import com.brinorix.mi.data.ReportFieldTemplateBean;

import java.util.List;

/**
 * The callback for the expressions of a view's fields (e.g. the columns of a CSV file being
 * loaded), where each field template is its own column: FIELD and FIELDID both name a field
 * template, nothing is aggregated and nothing totalled.
 */
public class CalculatedFieldCallbackViewImpl extends CalculatedFieldCallback
{
	private final List<ReportFieldTemplateBean> templates;

	/**
	 * @param templates the view's field templates, in column order
	 */
	public CalculatedFieldCallbackViewImpl(List<ReportFieldTemplateBean> templates)
	{
		this.templates = templates;
	}

	/**
	 * @return the field template id of each column
	 */
	public Integer[] getFieldIds()
	{
		Integer[] ids = new Integer[templates.size()];
		for (int i = 0; i < ids.length; i++)
			ids[i] = templates.get(i).getFieldTemplateId();
		return ids;
	}

	private ReportFieldTemplateBean template(Integer id)
	{
		if (id == null)
			return null;
		for (ReportFieldTemplateBean template : templates)
		{
			if (id.equals(template.getFieldTemplateId()))
				return template;
		}
		return null;
	}

	@Override
	public Integer findField(Integer fieldTemplateId)
	{
		return template(fieldTemplateId) == null ? null : fieldTemplateId;
	}

	/**
	 * The columns of a view are not aggregated, so none stands for an aggregate.
	 */
	@Override
	public Integer findAggregatedField(Integer fieldTemplateId, String functionName)
	{
		return null;
	}

	/**
	 * The columns of a view are not aggregated.
	 */
	@Override
	public String getFieldAggregation(Integer fieldId)
	{
		return null;
	}

	/**
	 * The columns of a view have no totals.
	 */
	@Override
	public String getFieldTotalType(Integer fieldId)
	{
		return null;
	}

	@Override
	public DataType getFieldDataType(Integer fieldId)
	{
		return getFieldTemplateDataType(fieldId);
	}

	@Override
	public DataType getFieldTemplateDataType(Integer fieldTemplateId)
	{
		ReportFieldTemplateBean template = template(fieldTemplateId);
		return template == null ? DataType.NONE : DataType.fromConvertedDataType(template.getConvertedDataType());
	}
}
