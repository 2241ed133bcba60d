package com.brinorix.mi.util;

import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportWrapperBean;

import java.util.Map;

/**
 * What a calculated field expression refers to: the fields it names (FIELD|template id refers to
 * a view field, FIELDID|field id to a report field), their data types and how they are
 * aggregated and totalled.
 */
public abstract class CalculatedFieldCallback
{
	/**
	 * The data type of a value of an expression.
	 */
	public enum DataType
	{
		NONE,
		BOOLEAN,
		NUMERIC,
		TEXT,
		DATE,
		TIME,
		TIMESTAMP;

		/**
		 * @return the type of a converted data type (NUMERIC, TEXT, DATE ...); NONE for any other
		 */
		public static DataType fromConvertedDataType(String convertedDataType)
		{
			if (convertedDataType != null)
			{
				for (DataType type : values())
				{
					if (type.name().equals(convertedDataType))
						return type;
				}
			}
			return NONE;
		}
	}

	/**
	 * @return the report field that shows the view field (field template), or null
	 */
	public abstract Integer findField(Integer fieldTemplateId);

	/**
	 * @return the report field that shows the view field (field template) aggregated by the given
	 *         function (SUM, COUNT ...), or null
	 */
	public abstract Integer findAggregatedField(Integer fieldTemplateId, String functionName);

	/**
	 * @return how the report field's rows are aggregated (SUM, COUNT ...), or null when they are
	 *         not
	 */
	public abstract String getFieldAggregation(Integer fieldId);

	/**
	 * @return the total shown for the report field (SUM, COUNT, COUNTDISTINCT, AVG ...), or null
	 */
	public abstract String getFieldTotalType(Integer fieldId);

	/**
	 * @return the data type of the report field
	 */
	public abstract DataType getFieldDataType(Integer fieldId);

	/**
	 * @return the data type of the view field (field template)
	 */
	public abstract DataType getFieldTemplateDataType(Integer fieldTemplateId);

	/**
	 * @return the callback for the expressions of a report: its fields and their formats
	 */
	public static CalculatedFieldCallback standardCallback(final ReportWrapperBean report)
	{
		return new CalculatedFieldCallback()
		{
			@Override
			public Integer findField(Integer fieldTemplateId)
			{
				if (report.getFields() == null || fieldTemplateId == null)
					return null;
				for (Object o : report.getFields().values())
				{
					ReportFieldBean field = (ReportFieldBean) o;
					if (fieldTemplateId.equals(field.getFieldTemplateId()))
						return field.getFieldId();
				}
				return null;
			}

			@Override
			public Integer findAggregatedField(Integer fieldTemplateId, String functionName)
			{
				if (report.getFields() == null || fieldTemplateId == null || functionName == null)
					return null;
				for (Object o : report.getFields().values())
				{
					ReportFieldBean field = (ReportFieldBean) o;
					if (fieldTemplateId.equals(field.getFieldTemplateId()) && functionName.equalsIgnoreCase(field.getGroupFunctionCode()))
						return field.getFieldId();
				}
				return null;
			}

			@Override
			public String getFieldAggregation(Integer fieldId)
			{
				ReportFieldBean field = field(fieldId);
				if (field == null || field.getGroupFunctionCode() == null || field.getGroupFunctionCode().trim().length() == 0)
					return null;
				return field.getGroupFunctionCode();
			}

			@Override
			public String getFieldTotalType(Integer fieldId)
			{
				String total = report.getMappedFormat("REPORTFIELD|" + fieldId + "|TOTALTYPE");
				return total == null || total.trim().length() == 0 ? null : total;
			}

			@Override
			public DataType getFieldDataType(Integer fieldId)
			{
				ReportFieldBean field = field(fieldId);
				if (field == null)
					return DataType.NONE;
				if (field.getConvertedDataType() != null)
					return DataType.fromConvertedDataType(field.getConvertedDataType());
				ReportFieldTemplateBean template = report.getTemplateForField(fieldId);
				return template == null ? DataType.NONE : DataType.fromConvertedDataType(template.getConvertedDataType());
			}

			@Override
			public DataType getFieldTemplateDataType(Integer fieldTemplateId)
			{
				Map<Integer, ReportFieldTemplateBean> templates = report.getReportFieldTemplates();
				ReportFieldTemplateBean template = templates == null ? null : templates.get(fieldTemplateId);
				return template == null ? DataType.NONE : DataType.fromConvertedDataType(template.getConvertedDataType());
			}

			private ReportFieldBean field(Integer fieldId)
			{
				return report.getFields() == null ? null : report.getFields().get(fieldId);
			}
		};
	}
}
