package com.brinorix.mi.util;

import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFieldParameterBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.interfaces.CustomFormatter;
import com.brinorix.mi.interfaces.UserInputParameters;
import com.brinorix.mi.process.ReportFilterProcess;
import com.brinorix.util.UtilString;

import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Formats the values of a field (or of a filter on it) the way the field is shown: with the
 * custom formatter of the report field, or else of its field template, or else the default
 * formatter of its data type, set up with the parameters stored for it.
 * <p>
 * The render type is passed on to the formatter: 1 (HTML) for web pages, 2 (text) for plain text;
 * other codes are the formatter's own.
 */
public class DataFormatter
{
	private static final Logger logger = Logger.getLogger(DataFormatter.class);

	private final FilterContext context;
	private final ReportFieldTemplateBean template;
	private final ReportFieldBean field;
	private final String nativeType;
	private final CustomFormatter formatter;

	/**
	 * A formatter for the values of a filter: those of the report field the filter is on, else of
	 * the filter's field template.
	 *
	 * @param context where the filter is defined
	 * @param template the field template of the filter
	 * @param filter the filter
	 * @param parameters formatter parameters that replace the stored ones, may be null
	 */
	public DataFormatter(FilterContext context, ReportFieldTemplateBean template, ReportFilterBean filter,
		Map<String, ReportFieldParameterBean> parameters)
	{
		this(context, template, fieldOf(context, filter), false, parameters, context == null ? null : context.getIpOrg());
	}

	/**
	 * @return the report field a filter is on, when the filter is a report's and names one
	 */
	private static ReportFieldBean fieldOf(FilterContext context, ReportFilterBean filter)
	{
		if (filter == null || filter.getFieldId() == null || !(context instanceof ReportLevelFilterContext))
			return null;
		ReportWrapperBean rwb = ((ReportLevelFilterContext) context).getRwb();
		if (rwb.getFields() == null)
			return null;
		return rwb.getFields().get(filter.getFieldId());
	}

	/**
	 * A formatter for the values of a report field (or of a field template when no field is given).
	 *
	 * @param context the report or view the field belongs to
	 * @param template the field template
	 * @param field the report field, may be null
	 * @param templateFormat true to format as the field template does, whatever the report field
	 *            sets
	 * @param parameters formatter parameters that replace the stored ones, may be null
	 * @param ipOrg the organisation the values are shown for
	 */
	public DataFormatter(FilterContext context, ReportFieldTemplateBean template, ReportFieldBean field, boolean templateFormat,
		Map<String, ReportFieldParameterBean> parameters, Integer ipOrg)
	{
		this.context = context;
		this.template = template;
		this.field = templateFormat ? null : field;
		String converted = this.field != null && this.field.getConvertedDataType() != null ? this.field.getConvertedDataType()
			: (template == null ? null : template.getConvertedDataType());
		this.nativeType = converted;
		this.formatter = createFormatter(ipOrg, parameters);
	}

	private String formatterClassName()
	{
		if (field != null && !UtilString.isNullOrEmpty(field.getCustomDataType()))
			return field.getCustomDataType();
		if (template != null && !UtilString.isNullOrEmpty(template.getCustomDataType()))
			return template.getCustomDataType();
		return CustomFormatterList.getDefaultFormatterName(UserInputParameters.getNativeType(nativeType));
	}

	private CustomFormatter createFormatter(Integer ipOrg, Map<String, ReportFieldParameterBean> overrides)
	{
		String className = formatterClassName();
		if (className == null)
			return null;
		CustomFormatter cf = CustomFormatterList.getInstance().getCustomFormatter(className);
		if (cf == null)
			return null;
		Map<String, ReportFieldParameterBean> parameters = new HashMap<String, ReportFieldParameterBean>();
		try
		{
			if (field != null && context instanceof ReportLevelFilterContext)
			{
				ReportWrapperBean rwb = ((ReportLevelFilterContext) context).getRwb();
				parameters.putAll(rwb.getMergedFieldParameters(field.getFieldId(), className));
			}
			else if (template != null && context != null)
			{
				parameters.putAll(context.getFieldParameters(context.getViewId(), "REPORTFIELDTEMPLATE", template.getFieldTemplateId(), className));
			}
		}
		catch (Exception e)
		{
			logger.warn("Formatter parameters of " + className + " not loaded: " + e);
		}
		if (overrides != null)
			parameters.putAll(overrides);
		for (Map.Entry<String, ReportFieldParameterBean> entry : parameters.entrySet())
		{
			if (entry.getValue() != null)
				cf.setParameterValue(entry.getKey(), entry.getValue().getParameterValue());
		}
		if (ipOrg != null && cf.getParameter("IPORG") != null && cf.getParameterValue("IPORG") == null)
			cf.setParameterValue("IPORG", ipOrg.toString());
		return cf;
	}

	/**
	 * Formats a value.
	 *
	 * @param value the value (its type as read from the source), null for none
	 * @param renderType how the text is used (1 HTML, 2 text ...)
	 * @return the text; "" for null
	 */
	public String formatValue(Object value, int renderType)
	{
		if (value == null)
			return "";
		if (formatter != null)
		{
			try
			{
				String text = formatter.render(value, renderType);
				if (text != null)
					return text;
			}
			catch (Exception e)
			{
				logger.debug("Could not format " + value + ": " + e);
			}
		}
		String text = plainText(value);
		return renderType == CustomFormatter.RENDER_HTML ? UtilString.makeHtmlSafe(text) : text;
	}

	private static String plainText(Object value)
	{
		if (value instanceof Timestamp)
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Timestamp) value);
		if (value instanceof Time)
			return new SimpleDateFormat("HH:mm:ss").format((Time) value);
		if (value instanceof java.util.Date)
			return new SimpleDateFormat("yyyy-MM-dd").format((java.util.Date) value);
		if (value instanceof BigDecimal)
			return ((BigDecimal) value).toPlainString();
		return value.toString();
	}

	/**
	 * Formats a value held as text (as filter values are): it is read as the field's data type
	 * first; text that does not read as that type is formatted as it is.
	 *
	 * @return the text; "" for null
	 */
	public String formatStringValue(String value, int renderType)
	{
		if (value == null)
			return "";
		return formatValue(toNative(value), renderType);
	}

	private Object toNative(String value)
	{
		String text = value.trim();
		if (text.length() == 0 || nativeType == null)
			return value;
		try
		{
			switch (UserInputParameters.getNativeType(nativeType))
			{
				case 1:
					return new BigDecimal(text);
				case 3:
					return java.sql.Date.valueOf(text.length() > 10 ? text.substring(0, 10) : text);
				case 4:
					return Time.valueOf(text);
				case 5:
					return text.length() == 10 ? new Timestamp(java.sql.Date.valueOf(text).getTime()) : Timestamp.valueOf(text);
				case 6:
					return Boolean.valueOf("true".equalsIgnoreCase(text) || "yes".equalsIgnoreCase(text) || "1".equals(text));
				default:
					return value;
			}
		}
		catch (IllegalArgumentException e)
		{
			return value;
		}
	}

	/**
	 * Formats a filter value (a list filter's values, or one value) of a report.
	 */
	public static String formatStringValue(String value, ReportWrapperBean rwb, int renderType, ReportFieldTemplateBean template,
		ReportFieldBean field, ReportFilterBean filter, Map<String, ReportFieldParameterBean> parameters, boolean inList, boolean expandList)
	{
		return formatStringValue(value, new ReportLevelFilterContext(rwb), renderType, template, field, filter, parameters, inList, expandList);
	}

	/**
	 * Formats a filter value. For a list filter the formatted elements are shown in brackets,
	 * separated by commas; unless the list is to be expanded, a pointer to the list below is shown
	 * instead.
	 *
	 * @param value the value as stored
	 * @param context where the filter is defined
	 * @param renderType how the text is used
	 * @param template the filter's field template
	 * @param field the report field of the filter, may be null
	 * @param filter the filter, may be null
	 * @param parameters formatter parameters that replace the stored ones, may be null
	 * @param inList true when the value is a list
	 * @param expandList true to show every element of a list
	 * @return the text, null for a null single value
	 */
	public static String formatStringValue(String value, FilterContext context, int renderType, ReportFieldTemplateBean template,
		ReportFieldBean field, ReportFilterBean filter, Map<String, ReportFieldParameterBean> parameters, boolean inList, boolean expandList)
	{
		DataFormatter formatter = new DataFormatter(context, template, field, false, parameters, context == null ? null : context.getIpOrg());
		if (!inList)
			return value == null ? null : formatter.formatStringValue(value, renderType);

		StringBuilder buffer = new StringBuilder("(");
		if (expandList)
		{
			List<String> elements = filter != null && filter.getListElements() != null ? filter.getListElements()
				: ReportFilterProcess.getFilterListElements(value);
			boolean comma = false;
			for (String element : elements)
			{
				if (UtilString.isNullOrEmpty(element))
					continue;
				if (comma)
					buffer.append(", ");
				buffer.append(formatter.formatStringValue(element, renderType));
				comma = true;
			}
		}
		else
		{
			buffer.append(UtilString.getResourceString("mi.text.seebelow"));
		}
		return buffer.append(")").toString();
	}

	/**
	 * Formats a value of a report field.
	 */
	public static String formatValue(Object value, ReportWrapperBean rwb, int renderType, ReportFieldTemplateBean template,
		ReportFieldBean field, boolean templateFormat, Map<String, ReportFieldParameterBean> parameters)
	{
		Integer ipOrg = rwb.getReportHeader() == null ? null : rwb.getReportHeader().getIpOrg();
		return new DataFormatter(new ReportLevelFilterContext(rwb), template, field, templateFormat, parameters, ipOrg).formatValue(value, renderType);
	}

	/**
	 * Formats a value of a report's field template, on behalf of a filter or field of it.
	 *
	 * @param fieldOrFilter the report field (its format is used) or the filter (the template's
	 *            format is used); may be null
	 * @return the text, null for a null value
	 */
	public static String formatValue(Object value, ReportWrapperBean rwb, int renderType, ReportFieldTemplateBean template,
		Object fieldOrFilter, Map<String, ReportFieldParameterBean> parameters)
	{
		if (value == null)
			return null;
		ReportFieldBean field = fieldOrFilter instanceof ReportFieldBean ? (ReportFieldBean) fieldOrFilter : null;
		return formatValue(value, rwb, renderType, template, field, false, parameters);
	}
}
