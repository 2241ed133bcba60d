package com.brinorix.mi.process;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFieldParameterBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.manager.ReportFieldManager;
import com.brinorix.mi.manager.ReportFormatManager;
import com.brinorix.mi.util.FormatTables;
import com.brinorix.mi.util.ReportFormatFilter;
import com.brinorix.mi.util.TranslationCache;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.LanguageInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/******************************************************************************
* ReportFormatProcess loads and saves the formats of a report (ReportFormat
* rows): the formats of the report, its title, table, fields, filters, charts
* and exports, moving them between the report, the forms that edit them
* (format maps keyed by format type code) and the repository.
*
* A format is addressed by its report key, entity|entityId|type|field|chart|
* series|axis (see ReportWrapperBean.getMappedFormat / setMappedFormat, which
* also know which column of the format holds the value).
******************************************************************************/
public class ReportFormatProcess
{
	private static final Logger log = Logger.getLogger(ReportFormatProcess.class.getName());

	// ------------------------------------------------------------------ loading

	/**
	 * Loads the stored formats of a report into it, in place of those it holds.
	 *
	 * @return null, or the errors when they cannot be read
	 */
	public static ActionErrors loadReportFormats(ReportWrapperBean rwb)
	{
		return loadReportFormats(null, rwb);
	}

	/**
	 * Loads the stored formats of a report into it, in place of those it holds.
	 *
	 * @param action the repository action to use, or null for one of its own
	 * @return null, or the errors when they cannot be read
	 */
	public static ActionErrors loadReportFormats(DBAction action, ReportWrapperBean rwb)
	{
		if (null == rwb.getReportId())
		{
			return null;
		}
		boolean ownAction = (null == action);
		try
		{
			if (ownAction)
			{
				action = new DBAction();
			}
			rwb.setReportFormatList(new ReportFormatManager().selectReportFormats(action, rwb.getReportId()));
			return null;
		}
		catch (Exception e)
		{
			log.error("Unable to load the formats of report " + rwb.getReportId() + ": " + e, e);
			return errors("error.process.load");
		}
		finally
		{
			if (ownAction)
			{
				DBAction.safeDisconnect(action, log);
			}
		}
	}

	/**
	 * The stored formats of a report.
	 *
	 * @return the formats; empty when there are none or they cannot be read (the error is logged)
	 */
	public static ArrayList<ReportFormatBean> loadReportFormats(Integer reportId)
	{
		DBAction action = null;
		try
		{
			action = new DBAction();
			return new ReportFormatManager().selectReportFormats(action, reportId);
		}
		catch (Exception e)
		{
			log.error("Unable to load the formats of report " + reportId + ": " + e, e);
			return new ArrayList<ReportFormatBean>();
		}
		finally
		{
			DBAction.safeDisconnect(action, log);
		}
	}

	/**
	 * Puts the stored report summary formats of a report (entity REPORTSUMMARY) in a map, by format
	 * type code.
	 */
	public static void loadReportSummaryReportFormats(DBAction action, Integer reportId, Map<String, ReportFormatBean> formats) throws Exception
	{
		for (ReportFormatBean format : new ReportFormatManager().selectReportFormats(action, reportId))
		{
			if ("REPORTSUMMARY".equals(format.getEntityCode()))
			{
				formats.put(format.getFormatTypeCode(), format);
			}
		}
	}

	/**
	 * The formats of a filter of a report, by format type code (the format code, else its value,
	 * else its description); the description of the filter in the user's language.
	 *
	 * @param formatList filled, when given, with the formats of the report
	 * @param info the language of the user
	 */
	@SuppressWarnings("unchecked")
	public static <V> HashMap<String, V> loadFilterFormatMap(ReportWrapperBean rwb, Integer filterId, ArrayList formatList, LanguageInfo info)
	{
		// the values are strings; the map is typed as the caller holds it
		HashMap<String, V> formats = new HashMap<String, V>();
		for (ReportFormatBean format : rwb.getReportFormats("FILTER", filterId, null, null))
		{
			String value = formatValue(format);
			if (null != value)
			{
				formats.put(format.getFormatTypeCode(), (V) value);
			}
		}

		Object description = formats.get("DESCRIPTION");
		if (null != description && null != info && info.isMultiLanguage() && null != rwb.getReportHeader().getPublishUUID())
		{
			formats.put("DESCRIPTION", (V) TranslationCache.getInstance(info).getReportFilterName(rwb.getReportHeader().getPublishUUID(), filterId,
					description.toString()));
		}

		if (null != formatList)
		{
			formatList.addAll(rwb.getReportFormatList());
		}
		return formats;
	}

	/**
	 * The formats of a parameter filter of a report, by format type code.
	 *
	 * @see #loadFilterFormatMap(ReportWrapperBean, Integer, ArrayList, LanguageInfo)
	 */
	public static <V> HashMap<String, V> loadParamFilterFormatMap(ReportWrapperBean rwb, Integer filterId, ArrayList formatList, LanguageInfo info)
	{
		return ReportFormatProcess.<V>loadFilterFormatMap(rwb, filterId, formatList, info);
	}

	/**
	 * Fills the format maps of a field of a report: its formats by format type code (stored or
	 * default) and the parameters of its converters and formatter ("className|parameterKey"; those
	 * of the field over those of its view field).
	 */
	public static ActionErrors populateFieldFormatMap(Map formatMap, Map formatParameterMap, ReportWrapperBean rwb, Integer fieldId,
			SessionBean session)
	{
		ReportFieldBean field = null == fieldId ? null : rwb.getFields().get(fieldId);
		if (null == field)
		{
			return errors("error.noselection");
		}
		return populateFieldFormatMap(formatMap, formatParameterMap, rwb, field, rwb.getTemplateForField(fieldId), session);
	}

	/**
	 * Fills the format maps of a field of a report.
	 *
	 * @see #populateFieldFormatMap(Map, Map, ReportWrapperBean, Integer, SessionBean)
	 */
	public static ActionErrors populateFieldFormatMap(Map formatMap, Map formatParameterMap, ReportWrapperBean rwb, ReportFieldBean field,
			ReportFieldTemplateBean template, SessionBean session)
	{
		try
		{
			Integer fieldId = field.getFieldId();
			for (Map.Entry<String, ReportFormatFilter> entry : FormatTables.getReportFieldFilters().entrySet())
			{
				if (entry.getValue().getFormatOperator() != 1)
				{
					continue;
				}
				String value = rwb.getMappedFormat("REPORTFIELD|" + fieldId + "|" + entry.getKey());
				if (null != value)
				{
					formatMap.put(entry.getKey(), value);
				}
			}
			for (ReportFormatBean format : rwb.getReportFormats("REPORTFIELD", fieldId, null, null))
			{
				String value = formatValue(format);
				if (null != value && null == format.getChartId())
				{
					formatMap.put(format.getFormatTypeCode(), value);
				}
			}

			Integer viewId = rwb.getReportHeader().getViewId();
			if (null != viewId)
			{
				if (null != template)
				{
					putParameters(formatParameterMap, rwb.getReportFieldParameters(viewId, null, "REPORTFIELDTEMPLATE", template.getFieldTemplateId(), null));
				}
				putParameters(formatParameterMap, rwb.getReportFieldParameters(viewId, rwb.getReportId(), "REPORTFIELD", fieldId, null));
			}
			return null;
		}
		catch (Exception e)
		{
			log.error("Unable to load the formats of field " + field.getFieldId() + ": " + e, e);
			return errors("error.process.load");
		}
	}

	// ------------------------------------------------------------------ saving into the report

	/**
	 * Puts the format map of the form (the report filter map, or the parameter filter map) on a
	 * filter of a report, in place of the formats it had.
	 *
	 * @param reportFilter true for a report filter (the form's format map), false for a parameter
	 *            filter (the form's parameter format map)
	 */
	public static ActionErrors saveFilterFormat(MIForm form, ReportWrapperBean rwb, Integer filterId, boolean reportFilter)
	{
		return saveFilterFormat(form, rwb, reportFilter ? form.getFormatMap() : form.getParamFormatMap(), filterId, reportFilter);
	}

	/**
	 * Puts a format map on a filter of a report, in place of the formats it had.
	 *
	 * @param form the form the map comes from (may be null)
	 * @param formats the formats by format type code
	 * @param reportFilter true for a report filter, false for a parameter filter
	 */
	public static ActionErrors saveFilterFormat(MIForm form, ReportWrapperBean rwb, Map formats, Integer filterId, boolean reportFilter)
	{
		if (null == filterId)
		{
			return errors("error.noselection");
		}
		rwb.getReportFormatList().removeAll(rwb.getReportFormats("FILTER", filterId, null, null));
		if (null != formats)
		{
			for (Object o : formats.entrySet())
			{
				Map.Entry entry = (Map.Entry) o;
				if (null == entry.getKey() || null == entry.getValue())
				{
					continue;
				}
				// a value posted to the form's map comes as the request's String[]
				Object posted = entry.getValue();
				String value = (posted instanceof String[]) ? ((String[]) posted)[0] : posted.toString();
				if (value.trim().length() == 0)
				{
					continue;
				}
				rwb.getReportFormatList().add(new ReportFormatBean(rwb.getReportId(), filterId, entry.getKey().toString(), value, number(value),
						value, "FILTER"));
			}
		}
		return null;
	}

	/**
	 * Puts a format on a report (replacing the one with the same key) and stores it when asked.
	 *
	 * @param entityId the entity (0 for none)
	 * @param formatValue the number of the format (0 for none)
	 * @param store whether it is stored in the repository at once
	 */
	public static ActionErrors saveSingularGenericReportFormat(ReportWrapperBean rwb, String entityCode, Integer entityId, String formatTypeCode,
			String formatCode, Integer formatValue, String description, boolean store)
	{
		ReportFormatBean format = new ReportFormatBean(rwb.getReportId(), entityId, formatTypeCode, formatCode, formatValue, description, entityCode);
		if (store)
		{
			return saveReportFormat(null, rwb, format, false);
		}
		replace(rwb, format);
		return null;
	}

	/**
	 * Stores a format of a report (replacing the stored one with the same key) and puts it on the
	 * report.
	 *
	 * @param action the repository action to use (the caller commits), or null for one of its own
	 * @param reload whether the report's formats are loaded again afterwards
	 */
	public static ActionErrors saveReportFormat(DBAction action, ReportWrapperBean rwb, ReportFormatBean format, boolean reload)
	{
		if (null == format.getReportId())
		{
			format.setReportId(rwb.getReportId());
		}
		ReportFormatBean stored = format.duplicate();
		replace(rwb, stored);
		if (null == rwb.getReportId())
		{
			return null;
		}

		boolean ownAction = (null == action);
		try
		{
			if (ownAction)
			{
				action = new DBAction();
			}
			ReportFormatManager manager = new ReportFormatManager();
			manager.deleteReportFormat(action, key(stored));
			if (!FormatTables.isEmptyValue(stored))
			{
				manager.insertReportFormat(action, stored);
			}
			stored.resetEBChangeStat();
			if (ownAction)
			{
				action.commit();
			}
			return reload ? loadReportFormats(action, rwb) : null;
		}
		catch (Exception e)
		{
			log.error("Unable to save format " + format.getReportKey() + " of report " + rwb.getReportId() + ": " + e, e);
			return errors("error.process.save");
		}
		finally
		{
			if (ownAction)
			{
				DBAction.safeDisconnect(action, log);
			}
		}
	}

	/**
	 * Stores all the formats of a report, in place of the stored ones.
	 *
	 * @param newReport whether the report has no stored formats yet
	 */
	public static ActionErrors saveReportFormats(ReportWrapperBean rwb, boolean newReport)
	{
		try
		{
			ReportSaveProcess.saveReportFormats(null, rwb);
			return null;
		}
		catch (ActionErrorsException e)
		{
			return e.getErrors();
		}
	}

	/**
	 * Stores the title formats (entity TITLE) of a report, in place of the stored ones.
	 *
	 * @param newReport whether the report has no stored formats yet
	 */
	public static ActionErrors saveTitleFormats(ReportWrapperBean rwb, boolean newReport)
	{
		return storeFormats(null, rwb, "TITLE", null, newReport);
	}

	/**
	 * Puts the table formats of the form's format map (PERPAGE ...) on the form's current report and
	 * stores its table formats (entity TABLE).
	 */
	public static ActionErrors saveTableFormat(MIForm form)
	{
		ReportWrapperBean rwb = null != form.getCurrentRwb() ? form.getCurrentRwb() : form.getRwb();
		Map<String, String> formats = form.getFormatMap();
		if (null != formats)
		{
			for (String code : FormatTables.getTableFilters().keySet())
			{
				if (formats.containsKey(code))
				{
					rwb.setMappedFormat("TABLE||" + code, formats.get(code));
				}
			}
		}
		return storeFormats(null, rwb, "TABLE", null, false);
	}

	/**
	 * Puts the CSV export options (ESCAPEQUOTES, QUOTECOMMAS, INCLUDEHEADINGS, CHARSET) on a report
	 * and stores them.
	 */
	public static ActionErrors saveCsvFormat(ReportWrapperBean rwb, Map<String, String> formats)
	{
		return saveExportFormats(rwb, "CSV", formats);
	}

	/**
	 * Puts the PDF export options on a report and stores them.
	 */
	public static ActionErrors savePdfFormat(ReportWrapperBean rwb, Map<String, String> formats)
	{
		return saveExportFormats(rwb, "PDF", formats);
	}

	/**
	 * Puts the spreadsheet export options on a report and stores them.
	 */
	public static ActionErrors saveXlsFormat(ReportWrapperBean rwb, Map<String, String> formats)
	{
		return saveExportFormats(rwb, "XLS", formats);
	}

	/**
	 * Puts the format maps of the form on the field being formatted (the form's format field on its
	 * current report) and stores the field's formats.
	 */
	public static ActionErrors saveColumnFormat(MIForm form)
	{
		ReportWrapperBean rwb = null != form.getCurrentRwb() ? form.getCurrentRwb() : form.getRwb();
		Integer fieldId = form.getFormatFieldId();
		ReportFieldBean field = null == fieldId ? null : rwb.getFields().get(fieldId);
		if (null == field)
		{
			return errors("error.noselection");
		}
		return saveColumnFormat(form, rwb, field);
	}

	/**
	 * Puts the format maps of the form on a field of the report being edited and stores the field's
	 * formats.
	 */
	public static ActionErrors saveColumnFormat(MIForm form, ReportFieldBean field, ReportFieldTemplateBean template)
	{
		ReportWrapperBean rwb = null != form.getEditRwb() ? form.getEditRwb() : form.getRwb();
		return saveColumnFormat(form, rwb, field);
	}

	/**
	 * Stores the display of a field of a report (its heading, formatter and data types as set on it).
	 */
	public static ActionErrors saveFieldDisplayFormat(Integer fieldId, ReportWrapperBean rwb)
	{
		ReportFieldBean field = null == fieldId ? null : rwb.getFields().get(fieldId);
		if (null == field)
		{
			return errors("error.noselection");
		}
		if (null == rwb.getReportId())
		{
			return null;
		}
		DBAction action = null;
		try
		{
			action = new DBAction();
			if (new ReportFieldManager().updateReportField(action, field) > 0)
			{
				field.resetEBChangeStat();
			}
			action.commit();
			return null;
		}
		catch (Exception e)
		{
			log.error("Unable to save field " + fieldId + " of report " + rwb.getReportId() + ": " + e, e);
			return errors("error.process.save");
		}
		finally
		{
			DBAction.safeDisconnect(action, log);
		}
	}

	/**
	 * Stores the formats of a field of a report (entity REPORTFIELD), in place of the stored ones.
	 *
	 * @param newReport whether the report has no stored formats yet
	 */
	public static ActionErrors saveReportFieldFormats(ReportWrapperBean rwb, Integer fieldId, boolean newReport)
	{
		return storeFormats(null, rwb, "REPORTFIELD", fieldId, newReport);
	}

	/**
	 * Stores the report summary formats of a report (entity REPORTSUMMARY): each replaces the stored
	 * one of its type.
	 *
	 * @param newReport whether the report has no stored report summary formats yet
	 */
	public static ActionErrors saveReportSummaryFormats(DBAction action, List<ReportFormatBean> formats, Integer reportId, boolean newReport)
	{
		boolean ownAction = (null == action);
		try
		{
			if (ownAction)
			{
				action = new DBAction();
			}
			ReportFormatManager manager = new ReportFormatManager();
			for (ReportFormatBean format : formats)
			{
				format.setReportId(reportId);
				if (!newReport)
				{
					manager.deleteReportFormat(action, key(format));
				}
				manager.insertReportFormat(action, format);
				format.resetEBChangeStat();
			}
			if (ownAction)
			{
				action.commit();
			}
			return null;
		}
		catch (Exception e)
		{
			log.error("Unable to save the report summary formats of report " + reportId + ": " + e, e);
			return errors("error.process.save");
		}
		finally
		{
			if (ownAction)
			{
				DBAction.safeDisconnect(action, log);
			}
		}
	}

	// ------------------------------------------------------------------ helpers

	private static ActionErrors saveColumnFormat(MIForm form, ReportWrapperBean rwb, ReportFieldBean field)
	{
		Integer fieldId = field.getFieldId();
		Map<String, String> formats = form.getFormatMap();
		if (null != formats)
		{
			for (Map.Entry<String, String> entry : formats.entrySet())
			{
				if (null != entry.getKey())
				{
					rwb.setMappedFormat("REPORTFIELD|" + fieldId + "|" + entry.getKey(), entry.getValue());
				}
			}
		}
		Map<String, String> parameters = form.getFormatParameterMap();
		if (null != parameters)
		{
			for (Map.Entry<String, String> entry : parameters.entrySet())
			{
				if (null != entry.getKey() && entry.getKey().indexOf('|') > 0)
				{
					rwb.setMappedFormatParameter(fieldId + "|" + entry.getKey(), entry.getValue());
				}
			}
		}
		return storeFormats(null, rwb, "REPORTFIELD", fieldId, false);
	}

	private static ActionErrors saveExportFormats(ReportWrapperBean rwb, String entityCode, Map<String, String> formats)
	{
		if (null != formats)
		{
			for (Map.Entry<String, String> entry : formats.entrySet())
			{
				if (null != entry.getKey())
				{
					rwb.setMappedFormat(entityCode + "||" + entry.getKey(), entry.getValue());
				}
			}
		}
		return storeFormats(null, rwb, entityCode, null, false);
	}

	/**
	 * Stores the formats a report holds for an entity (and entity id), in place of the stored ones;
	 * empty and default values are not stored.
	 */
	private static ActionErrors storeFormats(DBAction action, ReportWrapperBean rwb, String entityCode, Integer entityId, boolean newReport)
	{
		if (null == rwb.getReportId() || Const.ZERO.equals(rwb.getReportId()))
		{
			return null;
		}
		boolean ownAction = (null == action);
		try
		{
			if (ownAction)
			{
				action = new DBAction();
			}
			ReportFormatManager manager = new ReportFormatManager();
			if (!newReport)
			{
				ReportFormatBean criteria = new ReportFormatBean();
				criteria.setReportId(rwb.getReportId());
				criteria.setEntityCode(entityCode);
				criteria.setEntityId(entityId);
				manager.deleteReportFormat(action, criteria);
			}
			Map<String, ReportFormatBean> byKey = new HashMap<String, ReportFormatBean>();
			for (ReportFormatBean format : rwb.getReportFormatList())
			{
				if (entityCode.equals(format.getEntityCode()) && (null == entityId || entityId.equals(format.getEntityId())))
				{
					byKey.put(format.getReportKey(), format);
				}
			}
			for (ReportFormatBean format : byKey.values())
			{
				if (FormatTables.isDefaultValue(format) || FormatTables.isEmptyValue(format))
				{
					continue;
				}
				format.setReportId(rwb.getReportId());
				manager.insertReportFormat(action, format);
				format.resetEBChangeStat();
			}
			if (ownAction)
			{
				action.commit();
			}
			return null;
		}
		catch (Exception e)
		{
			log.error("Unable to save the " + entityCode + " formats of report " + rwb.getReportId() + ": " + e, e);
			return errors("error.process.save");
		}
		finally
		{
			if (ownAction)
			{
				DBAction.safeDisconnect(action, log);
			}
		}
	}

	/**
	 * Puts a format on a report in place of the one with the same key.
	 */
	private static void replace(ReportWrapperBean rwb, ReportFormatBean format)
	{
		String reportKey = format.getReportKey();
		List<ReportFormatBean> same = new ArrayList<ReportFormatBean>();
		for (ReportFormatBean other : rwb.getReportFormatList())
		{
			if (reportKey.equals(other.getReportKey()))
			{
				same.add(other);
			}
		}
		rwb.getReportFormatList().removeAll(same);
		rwb.getReportFormatList().add(format);
	}

	/**
	 * The criteria that select the stored format with the same key as a format.
	 */
	private static ReportFormatBean key(ReportFormatBean format)
	{
		ReportFormatBean key = new ReportFormatBean();
		key.setReportId(format.getReportId());
		key.setEntityCode(format.getEntityCode());
		key.setEntityId(format.getEntityId());
		key.setFormatTypeCode(format.getFormatTypeCode());
		key.setFieldId(format.getFieldId());
		key.setChartId(format.getChartId());
		key.setSeriesId(format.getSeriesId());
		key.setAxisCode(format.getAxisCode());
		return key;
	}

	private static void putParameters(Map formatParameterMap, Map<String, ReportFieldParameterBean> parameters)
	{
		for (ReportFieldParameterBean parameter : parameters.values())
		{
			formatParameterMap.put(parameter.getClassName() + "|" + parameter.getParameterKey(), parameter.getParameterValue());
		}
	}

	/**
	 * The value a format holds: its code, else its number, else its description.
	 */
	private static String formatValue(ReportFormatBean format)
	{
		if (null != format.getFormatCode())
		{
			return format.getFormatCode();
		}
		if (null != format.getFormatValue())
		{
			return format.getFormatValue().toString();
		}
		return format.getDescription();
	}

	private static Integer number(String value)
	{
		try
		{
			return Integer.valueOf(value.trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	private static ActionErrors errors(String key)
	{
		ActionErrors errors = new ActionErrors();
		errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError(key));
		return errors;
	}
}
