package com.brinorix.mi.process;

import com.brinorix.data.EntityBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportAssociateBean;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFieldConverterBean;
import com.brinorix.mi.data.ReportFieldParameterBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.interfaces.AnalyticalFunction;
import com.brinorix.mi.util.AnalyticalFunctionList;
import com.brinorix.mi.util.ConverterList;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.DBAction;
import com.brinorix.util.UtilString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/******************************************************************************
* ReportDataProcess changes the data side of a report being edited: the
* converters and analytical function of its fields (held on the report as
* REPORTFIELD converters with their parameters, saved with the report), the
* aggregation of a field, cloned fields, sub queries, and the test of a
* calculated field's formula.
******************************************************************************/
public class ReportDataProcess
{
	private static final Logger log = Logger.getLogger(ReportDataProcess.class.getName());

	private static final String ENTITY = "REPORTFIELD";
	private static final String CONVERTER = "CONVERTER";
	private static final String ANALYTICAL_FUNCTION = "ANALYTICALFUNCTION";

	/**
	 * A name for a sub query of a report, from its placement and its number among the sub
	 * queries of that placement, e.g. "Union All 2".
	 *
	 * @param placementCode the placement of the sub query (UNION, APPENDLEFT ...)
	 * @param newSubQuery whether the sub query is not yet among the report's sub queries
	 */
	public static String generateNameForSubQuery(ReportWrapperBean report, String placementCode, boolean newSubQuery)
	{
		int count = 0;
		Set<String> names = new HashSet<String>();
		for (ReportAssociateBean rab : report.getSubQueryList())
		{
			if (null != placementCode && placementCode.equals(rab.getPlacementCode()))
			{
				count++;
			}
			ReportWrapperBean subQuery = report.getRelatedReports().get(rab.getChildReportId());
			if (null != subQuery && null != subQuery.getReportHeader().getReportName())
			{
				names.add(subQuery.getReportHeader().getReportName());
			}
		}
		if (newSubQuery || count == 0)
		{
			count++;
		}

		String label = placementLabel(placementCode);
		String name = label + " " + count;
		while (names.contains(name))
		{
			name = label + " " + (++count);
		}
		return name;
	}

	/**
	 * Tries the formula of a calculated field on the report's source (or, for a report built on
	 * a report, on the rows of that report).
	 *
	 * @param checkGroupings whether the default aggregation of a measure is tried too
	 * @return RESULT (OK or ERROR) with ERROR, SQL, DATA_TYPE and DATA_TYPE_NAME
	 * @throws ActionErrorsException when the source cannot be reached
	 */
	public static Map<String, Object> validateCalcFormula(ReportWrapperBean report, ReportFieldTemplateBean template, SessionBean sessionBean,
			boolean checkGroupings) throws ActionErrorsException
	{
		DBAction action = null;
		DBAction sourceAction = null;
		try
		{
			if (null == template.getSQLClause() || template.getSQLClause().trim().length() == 0)
			{
				Map<String, Object> result = new HashMap<String, Object>();
				result.put("RESULT", "ERROR");
				result.put("ERROR", UtilString.getResourceString("error.reports.calcfield.empty"));
				return result;
			}

			action = new DBAction();
			if (null != report.getReportView() && "REPORT".equals(report.getReportView().getViewTypeCode()))
			{
				sourceAction = ReportFromReportProcess.createReportBasedDBAction(report.getReportView(),
						report.getReportView().getParentViewId(), sessionBean.getPrsnBean().getIpPerson(), "PERSON",
						sessionBean.getOrgBean().getIpOrg(), sessionBean.getPersonSearchIpOrg(), null,
						ReportRunner.RunMode.Layer, sessionBean.getUserLocalTimeZoneCode());
			}
			else
			{
				sourceAction = new DBAction(action, report.getReportHeader().getSourceId());
			}

			return MIReportProcess.runFormulaTest(action, sourceAction, sessionBean.getOrgBean().getIpOrg(),
					sessionBean.getClientReferenceId(), sessionBean.getPrsnBean().getIpPerson(), report.getReportHeader().getViewId(),
					template, report.getReportFieldTemplates(), checkGroupings);
		}
		catch (ActionErrorsException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			log.error("Unable to test the formula of " + template.getShortDescription() + ": " + e, e);
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"), e);
		}
		finally
		{
			DBAction.safeDisconnect(sourceAction, log);
			DBAction.safeDisconnect(action, log);
		}
	}

	/**
	 * Deletes a sub query of a report: its association (with its link fields) and the sub query
	 * report, and takes it off the report.
	 *
	 * @param action the repository action (the caller commits)
	 * @param subQuery the sub query report; may be null when it is not loaded
	 * @return null, or the errors
	 */
	public static ActionErrors deleteSubQuery(DBAction action, ReportWrapperBean report, ReportAssociateBean rab, ReportWrapperBean subQuery,
			Integer ipPerson)
	{
		ActionErrors errors = null;
		if (null != rab.getAssociationId())
		{
			errors = MIReportProcess.deleteReportAssociation(action, rab.getAssociationId());
			if (null != errors)
			{
				return errors;
			}
		}

		if (null != subQuery && null != subQuery.getReportHeader() && null != subQuery.getReportHeader().getReportId())
		{
			errors = MIReportProcess.deleteReport(action, subQuery.getReportHeader(), ipPerson, null, subQuery.getReportHeader().getIpOrg());
			if (null != errors)
			{
				return errors;
			}
		}

		if (null != report.getRabList())
		{
			report.getRabList().remove(rab);
		}
		report.getRelatedReports().remove(rab.getChildReportId());
		report.setDataRefreshRequired(true);
		return null;
	}

	/**
	 * Saves the converter being edited on the form onto the field of the report being edited:
	 * the converter chosen (afClassName when it names a converter, else the one being edited)
	 * replaces the one edited, or is added after the field's converters, with its parameters.
	 *
	 * @return null, or the errors when no converter is chosen
	 */
	public static ActionErrors saveConverter(MIForm form)
	{
		ReportWrapperBean report = form.getEditRwb();
		ReportFieldBean field = form.getRfb();
		ReportFieldConverterBean edited = form.getRfcb();

		String className = form.getAfClassName();
		if (null == className || className.trim().length() == 0 || null == ConverterList.getInstance().getConverter(className))
		{
			className = null == edited ? null : edited.getClassName();
		}
		if (null == className || null == ConverterList.getInstance().getConverter(className))
		{
			return errors("error.process.save");
		}

		ReportFieldConverterBean converter = null;
		if (null != edited && null != edited.getSequenceNumber())
		{
			for (ReportFieldConverterBean cb : report.getConverters(ENTITY, field.getFieldId(), CONVERTER))
			{
				if (edited.getSequenceNumber().equals(cb.getSequenceNumber()))
				{
					converter = cb;
					break;
				}
			}
		}

		if (null == converter)
		{
			int sequence = 0;
			for (ReportFieldConverterBean cb : report.getConverters(ENTITY, field.getFieldId(), CONVERTER))
			{
				if (null != cb.getSequenceNumber() && cb.getSequenceNumber().intValue() > sequence)
				{
					sequence = cb.getSequenceNumber().intValue();
				}
			}
			converter = new ReportFieldConverterBean();
			converter.setViewId(report.getReportHeader().getViewId());
			converter.setReportId(report.getReportId());
			converter.setEntityTypeCode(ENTITY);
			converter.setEntityId(field.getFieldId());
			converter.setConverterTypeCode(CONVERTER);
			converter.setSequenceNumber(Integer.valueOf(sequence + 1));
			report.getConverters().add(converter);
		}
		else if (!className.equals(converter.getClassName()) && !isClassUsed(report, field.getFieldId(), converter.getClassName(), converter))
		{
			removeParameters(report, field.getFieldId(), converter.getClassName());
		}
		converter.setClassName(className);

		setParameters(report, field.getFieldId(), className, form.getAnalyticalParams());

		form.setRfcb(null);
		form.setAnalyticalParams(null);
		report.setDataRefreshRequired(true);
		return null;
	}

	/**
	 * Deletes the converters ticked on the form (chk: their positions in the field's converter
	 * list) from the field of the report being edited, with their parameters; the converters of
	 * the field's view template stay.
	 */
	public static ActionErrors deleteConverters(MIForm form)
	{
		ReportWrapperBean report = form.getEditRwb();
		ReportFieldBean field = form.getRfb();
		String[] chk = form.getChk();
		if (null == chk || chk.length == 0)
		{
			return null;
		}

		List<ReportFieldConverterBean> converters = report.getConverters(field.getFieldId());
		List<ReportFieldConverterBean> removed = new ArrayList<ReportFieldConverterBean>();
		for (String index : chk)
		{
			int i;
			try
			{
				i = Integer.parseInt(index.trim());
			}
			catch (NumberFormatException e)
			{
				continue;
			}
			if (i < 0 || i >= converters.size())
			{
				continue;
			}
			ReportFieldConverterBean cb = converters.get(i);
			if (ENTITY.equals(cb.getEntityTypeCode()) && CONVERTER.equals(cb.getConverterTypeCode()))
			{
				removed.add(cb);
			}
		}

		report.getConverters().removeAll(removed);
		for (ReportFieldConverterBean cb : removed)
		{
			if (!isClassUsed(report, field.getFieldId(), cb.getClassName(), null))
			{
				removeParameters(report, field.getFieldId(), cb.getClassName());
			}
		}

		// the remaining converters keep their order, numbered from 1
		int sequence = 0;
		for (ReportFieldConverterBean cb : report.getConverters(ENTITY, field.getFieldId(), CONVERTER))
		{
			cb.setSequenceNumber(Integer.valueOf(++sequence));
		}

		form.setChk(null);
		report.setDataRefreshRequired(true);
		return null;
	}

	/**
	 * Sets the analytical function chosen on the form (afClassName, none when empty) on the field
	 * of the report being edited, with its parameters, in place of the one it had.
	 *
	 * @return null, or the errors when the function is unknown
	 */
	public static ActionErrors saveAnalyticalFunction(MIForm form)
	{
		ReportWrapperBean report = form.getEditRwb();
		ReportFieldBean field = form.getRfb();
		String className = form.getAfClassName();
		boolean none = (null == className || className.trim().length() == 0);

		AnalyticalFunction function = null;
		if (!none)
		{
			function = AnalyticalFunctionList.getInstance().getAnalyticalFunction(className);
			if (null == function)
			{
				return errors("error.process.save");
			}
		}

		ReportFieldConverterBean old = report.getAnalyticalFunction(field.getFieldId());
		if (null != old)
		{
			report.getConverters().removeAll(report.getConverters(ENTITY, field.getFieldId(), ANALYTICAL_FUNCTION));
			if (!isClassUsed(report, field.getFieldId(), old.getClassName(), null))
			{
				removeParameters(report, field.getFieldId(), old.getClassName());
			}
		}

		if (none)
		{
			form.getAnalyticalFields().remove(field.getFieldId());
		}
		else
		{
			ReportFieldConverterBean converter = new ReportFieldConverterBean();
			converter.setViewId(report.getReportHeader().getViewId());
			converter.setReportId(report.getReportId());
			converter.setEntityTypeCode(ENTITY);
			converter.setEntityId(field.getFieldId());
			converter.setConverterTypeCode(ANALYTICAL_FUNCTION);
			converter.setSequenceNumber(Integer.valueOf(1));
			converter.setClassName(className);
			report.getConverters().add(converter);
			setParameters(report, field.getFieldId(), className, form.getAnalyticalParams());
			form.getAnalyticalFields().put(field.getFieldId(), converter);
		}

		boolean analytical = false;
		for (ReportFieldConverterBean cb : report.getConverters())
		{
			if (ANALYTICAL_FUNCTION.equals(cb.getConverterTypeCode()))
			{
				analytical = true;
				break;
			}
		}
		report.setAnalyticalFields(analytical);
		report.setAnalyticsDone(false);
		report.setDataRefreshRequired(true);
		return null;
	}

	/**
	 * Puts the aggregation chosen for the field on the form (its group function) on the field of
	 * the report being edited.
	 */
	public static ActionErrors updateGroupFunction(MIForm form)
	{
		ReportWrapperBean report = form.getEditRwb();
		ReportFieldBean field = form.getRfb();
		ReportFieldBean reportField = report.getFields().get(field.getFieldId());
		if (null == reportField)
		{
			return errors("error.process.save");
		}

		String groupFunction = field.getGroupFunctionCode();
		if (null != groupFunction && groupFunction.trim().length() == 0)
		{
			groupFunction = null;
		}
		reportField.setGroupFunctionCode(groupFunction);
		if (reportField != field)
		{
			field.setGroupFunctionCode(groupFunction);
		}
		report.setDataRefreshRequired(true);
		return null;
	}

	/**
	 * A copy of a field of a report, added to the report as its last field (e.g. to hold an
	 * analytical function on the same data).
	 */
	public static ReportFieldBean createClonedFieldForReport(ReportFieldBean field, ReportWrapperBean report)
	{
		int fieldId = 0;
		int sortOrder = 0;
		for (ReportFieldBean f : report.getFields().values())
		{
			if (null != f.getFieldId() && f.getFieldId().intValue() > fieldId)
			{
				fieldId = f.getFieldId().intValue();
			}
			if (null != f.getSortOrder() && f.getSortOrder().intValue() > sortOrder)
			{
				sortOrder = f.getSortOrder().intValue();
			}
		}

		ReportFieldBean clone = field.duplicate();
		clone.setEBChangeStat(EntityBean.UC_INSERT);
		clone.setReportId(report.getReportId());
		clone.setFieldId(Integer.valueOf(fieldId + 1));
		clone.setSortOrder(Integer.valueOf(sortOrder + 1));
		report.getFields().put(clone.getFieldId(), clone);
		report.setDataRefreshRequired(true);
		return clone;
	}

	/**
	 * The parameters of a converter class on a field, from the form's parameters (keyed
	 * "className|parameterKey").
	 */
	private static void setParameters(ReportWrapperBean report, Integer fieldId, String className, Map<String, Object> params)
	{
		if (null == params)
		{
			return;
		}
		String prefix = className + "|";
		for (Map.Entry<String, Object> entry : params.entrySet())
		{
			if (null == entry.getKey() || !entry.getKey().startsWith(prefix))
			{
				continue;
			}
			Object value = entry.getValue();
			if (value instanceof String[])
			{
				String[] values = (String[]) value;
				value = values.length == 0 ? null : values[0];
			}
			report.setMappedFormatParameter(fieldId + "|" + entry.getKey(), null == value ? null : value.toString());
		}
	}

	/**
	 * Removes the parameters of a converter class from a field of a report.
	 */
	private static void removeParameters(ReportWrapperBean report, Integer fieldId, String className)
	{
		Map<String, ReportFieldParameterBean> params = report.getReportFieldParameters(report.getReportHeader().getViewId(),
				report.getReportId(), ENTITY, fieldId, className);
		if (params.isEmpty())
		{
			return;
		}
		ArrayList<ReportFieldParameterBean> remaining = new ArrayList<ReportFieldParameterBean>(report.getReportFieldParameters());
		remaining.removeAll(params.values());
		report.setReportFieldParameters(remaining);
	}

	/**
	 * Whether a converter class is still used on a field by a converter other than the one given.
	 */
	private static boolean isClassUsed(ReportWrapperBean report, Integer fieldId, String className, ReportFieldConverterBean except)
	{
		for (ReportFieldConverterBean cb : report.getConverters(ENTITY, fieldId, null))
		{
			if (cb != except && null != className && className.equals(cb.getClassName()))
			{
				return true;
			}
		}
		return false;
	}

	private static String placementLabel(String placementCode)
	{
		if (null == placementCode)
		{
			return "Sub Query";
		}
		if ("UNIONALL".equals(placementCode))
		{
			return "Union All";
		}
		if ("APPENDLEFT".equals(placementCode))
		{
			return "Append Left";
		}
		if ("APPENDINNER".equals(placementCode))
		{
			return "Append Inner";
		}
		return placementCode.substring(0, 1) + placementCode.substring(1).toLowerCase();
	}

	private static ActionErrors errors(String key)
	{
		ActionErrors errors = new ActionErrors();
		errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError(key));
		return errors;
	}
}
