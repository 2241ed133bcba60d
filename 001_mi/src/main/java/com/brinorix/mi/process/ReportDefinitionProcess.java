/*
 * Applies edits from the report designer's models (report definition, refresh settings, save
 * details, calculated fields, grouped data) onto an in-memory ReportWrapperBean, changing it in
 * place and raising its data-refresh flag when an edit changes the query. applyReportModel is the
 * main path: it sets header flags, then creates, updates or removes fields, then fixes output
 * locations and sort orders, then reconciles filters, then hands each sub-query to
 * applySubQueryModel. applySubQueryModel sends each sub-query to its union, minus, intersect or
 * append handler. removeReportField carries a removal through append-linked child reports, the
 * master report, calculated-field dependants and advanced-function dependants. The reset methods
 * strip fields or formats and can save through ReportSaveProcess. The formula helpers convert
 * between JSON pairs and an escaped TYPE[value] string.
 */
package com.brinorix.mi.process;

import com.brinorix.data.AccessLevelBean;
import com.brinorix.data.EntityBean;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.ScheduleWrapperBean;
import com.brinorix.data.SessionBean;
import com.brinorix.data.TaskScheduleBean;
import com.brinorix.mi.custom.format.TimestampFormatter;
import com.brinorix.mi.data.ChartFieldBean;
import com.brinorix.mi.data.ReportAlertBean;
import com.brinorix.mi.data.ReportAssociateBean;
import com.brinorix.mi.data.ReportAssociateFieldBean;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFieldConverterBean;
import com.brinorix.mi.data.ReportFieldParameterBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportViewLevelFilterGroupBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.data.ViewLevelFilterGroupBean;
import com.brinorix.mi.interfaces.AnalyticalFunction;
import com.brinorix.mi.interfaces.Converter;
import com.brinorix.mi.models.AccessLevelModel;
import com.brinorix.mi.models.CalculatedFieldModel;
import com.brinorix.mi.models.report.AppendLinkFieldModel;
import com.brinorix.mi.models.report.AppendSubQueryDefinitionModel;
import com.brinorix.mi.models.report.GeoPackAliasReportFieldModelImpl;
import com.brinorix.mi.models.report.GeoPackReportFieldModelImpl;
import com.brinorix.mi.models.report.GroupedDataGroupModel;
import com.brinorix.mi.models.report.GroupedDataModel;
import com.brinorix.mi.models.report.IntersectSubQueryDefinitionModel;
import com.brinorix.mi.models.report.MinusSubQueryDefinitionModel;
import com.brinorix.mi.models.report.ReportDefinitionModel;
import com.brinorix.mi.models.report.ReportDefinitionModelReportImpl;
import com.brinorix.mi.models.report.ReportFieldModel;
import com.brinorix.mi.models.report.ReportRefreshSettingsModel;
import com.brinorix.mi.models.report.ReportSaveInfoModel;
import com.brinorix.mi.models.report.SubQueryDefinitionModel;
import com.brinorix.mi.models.report.UnionLinkFieldModel;
import com.brinorix.mi.models.report.UnionSubQueryDefinitionModel;
import com.brinorix.mi.reportsummary.ReportSummary;
import com.brinorix.mi.reportsummary.ReportSummaryDimension;
import com.brinorix.mi.reportsummary.ReportSummaryEntityInterface;
import com.brinorix.mi.thirdparty.interfaces.ColumnMetaData;
import com.brinorix.mi.thirdparty.interfaces.FilterMetaData;
import com.brinorix.mi.thirdparty.interfaces.FilterOperator;
import com.brinorix.mi.util.AnalyticalFunctionList;
import com.brinorix.mi.util.CalculatedFieldCallback;
import com.brinorix.mi.util.CalculatedFieldValidator;
import com.brinorix.mi.util.ChartObject;
import com.brinorix.mi.util.ConverterList;
import com.brinorix.mi.util.CustomFunction;
import com.brinorix.mi.util.CustomFunctionList;
import com.brinorix.mi.util.DatePeriod;
import com.brinorix.mi.util.PredefDateUtil;
import com.brinorix.mi.util.ReportLevelFilterContext;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.pool.DBConnectionManager;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.OrgCache;
import com.brinorix.util.RefCodeList;
import com.brinorix.util.UtilComparator;
import com.brinorix.util.UtilString;
import com.brinorix.util.i4DateTime;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * A class of static methods only; it keeps no instance state, so every method works entirely on
 * the wrapper, models and session passed to it.
 */
public class ReportDefinitionProcess
{
	private static final String revisionTag = "$Id: ReportDefinitionProcess.java,v 1.80 2014/12/03 02:27:46 devuser Exp $";
	private static final Logger log = Logger.getLogger(ReportDefinitionProcess.class.getName());
	
	/**
	 * Reconciles the whole wrapper with the model and returns a fresh
	 * ReportDefinitionModelReportImpl built from the updated wrapper, so the caller sees the
	 * normalised result rather than its own input. Each step depends on the one before it: fields
	 * first, then layout from the surviving fields, then filters, then sub-queries, then link
	 * filters that may point at filters removed earlier. ActionErrorsException passes through
	 * unchanged; any other exception is logged and wrapped as a generic error.process message.
	 */
	public static ReportDefinitionModel applyReportModel(ReportWrapperBean report, ReportDefinitionModel model, SessionBean sessionBean)
	throws ActionErrorsException
	{
		try
		{
			ReportHeaderBean reportHeader = report.getReportHeader();
			// The model's co-display choice is stored as the header's related-reports flag.
			reportHeader.setRelatedReportsFlag(model.isCodisplay());
			
			// Leaving drill-down mode with drill state present clears the drill map and the cached
			// data and result sets, so results drilled under the old mode are not shown. The test
			// uses the header's old drill code, which is why the new code is written only after
			// both checks.
			if ("DRILLDOWN".equals(reportHeader.getDrillCode()) && !"DRILLDOWN".equals(model.getDrillType()) && !report.getDrillDownMap().isEmpty())
			{
				report.setDrillDownMap(null);
				report.setDataSet(null);
				report.setResultSet(null);
			}
			if ("DRILLANYWHERE".equals(reportHeader.getDrillCode()) && !"DRILLANYWHERE".equals(model.getDrillType()) && report.getDrillAnywhereObject() != null)
			{
				report.resetDrillAnywhereObject();
				report.setDataSet(null);
				report.setResultSet(null);
			}
			// Written after the two checks above; setting it first would make both comparisons see
			// the new value and never clear stale drill state.
			reportHeader.setDrillCode(model.getDrillType());
			
			// Joins the source filter strings with "|", for example ["A","B","C"] gives "A|B|C"; a
			// null list leaves the value null.
			String sourceFiltersAsString = null;
			if (model.getSourceFilters() != null)
			{
				for (String filterString : model.getSourceFilters())
				{
					if (sourceFiltersAsString == null)
					{
						sourceFiltersAsString = filterString;
					}
					else
					{
						sourceFiltersAsString = sourceFiltersAsString + "|" + filterString;
					}
				}
			}
			// nullToSpace plus trim makes null, empty and blank compare as equal, so only a real
			// change of source filters stores the new code and forces a data refresh.
			if (!UtilString.nullToSpace(sourceFiltersAsString).trim().equals(UtilString.nullToSpace(reportHeader.getAccessFilterCode()).trim()))
			{
				reportHeader.setAccessFilterCode(sourceFiltersAsString);
				report.setDataRefreshRequired(true);
			}
			
			// Table display keeps the table-and-chart template; otherwise the report is shown as a
			// chart only.
			if (model.isTableDisplay())
			{
				reportHeader.setReportTemplateCode("REPORTANDCHART");
			}
			else
			{
				reportHeader.setReportTemplateCode("CHART");
			}
			
			// Used as a set of field ids that appear in the model; any report field not recorded
			// here is deleted below.
			Map<Integer, Integer> dataFilterMap = new HashMap<Integer, Integer>();
			if (model.getFields() == null)
			{
				log.debug("fields is null");
			}
			else
			{
				log.debug("Processing " + model.getFields().size() + " fields");
				ReportFieldBean field = null;
				for (ReportFieldModel fieldModel : model.getFields())
				{
					log.debug("Processing field " + fieldModel.getFieldName());
					// A null or zero id marks a field the user has just added in the designer.
					if ((fieldModel.getFieldId() == null) || Const.ZERO.equals(fieldModel.getFieldId()))
					{
						log.debug("Creating new report field");
						field = createNewField(report, fieldModel);
					}
					else
					{
						field = report.getFields().get(fieldModel.getFieldId());
						// Runs before updateExistingField so it compares the field's current data
						// type with what the model will make it; it does nothing when the field is
						// null.
						removeMismatchedChartFields(report, field, fieldModel);
						if (field != null)
						{
							log.debug("Updating existing report field");
							updateExistingField(report, field, fieldModel);
						}
						else
						{
							// A stale id from the client is not an error: a new field is created,
							// and it gets a new id one past the current highest.
							log.warn("Existing field " + fieldModel.getFieldId() + " not found in report");
							field = createNewField(report, fieldModel);
						}
					}
					log.debug("-> " + field.getFieldId() + ", " + field.getOutputLocationCode() + ", " + field.getSortOrder());
					dataFilterMap.put(field.getFieldId(), field.getFieldId());
				}
			}
			
			// Ids are gathered first and removed afterwards because removeReportField changes the
			// fields map, and removing during the key-set loop would break that iteration.
			List<Integer> fieldsToDelete = new ArrayList<Integer>();
			for (Integer fieldId : report.getFields().keySet())
			{
				if (!dataFilterMap.containsKey(fieldId))
				{
					fieldsToDelete.add(fieldId);
				}
			}
			for (Integer fieldId : fieldsToDelete)
			{
				removeReportField(report, fieldId);
			}
			if (fieldsToDelete.size() > 0)
			{
				log.debug("Removed " + fieldsToDelete.size() + " fields");
			}
			
			// Detects whether any field sits on the column side (COLUMN or MEASURE) or the row
			// side (ROW or ROWMEASURE); the pair decides the data output code below.
			boolean hasColumns = false;
			boolean hasRows = false;
			for (ReportFieldBean rField : report.getFields().values())
			{
				if ("COLUMN".equals(rField.getOutputLocationCode()) || "MEASURE".equals(rField.getOutputLocationCode()))
				{
					hasColumns = true;
				}
				else if ("ROW".equals(rField.getOutputLocationCode()) || "ROWMEASURE".equals(rField.getOutputLocationCode()))
				{
					hasRows = true;
				}
			}
			
			// Each of these three source kinds lets a MEASURE-typed field count as a measure even
			// without an aggregate.
			boolean isOLAPSource = report.isOlapSource();
			boolean isDragDropSQL = report.isDragDropSql();
			boolean isFreehandMDX = report.isFreehandMDX();
			
			// Fields on both sides make the report a crosstab (PIVOT); only then do fields move
			// between the plain and measure locations.
			if (hasColumns && hasRows)
			{
				// Charts are dropped only when the layout changes from ROW or COLUMN into PIVOT;
				// the ids are copied first because deleteChartFromReport changes the chart map
				// being read.
				if (reportHeader.getDataOutputCode().equals("ROW") || reportHeader.getDataOutputCode().equals("COLUMN"))
				{
					//remove all charts as the report is changing
					List<Integer> chartIdsToRemove = new ArrayList<Integer>(report.getReportDefinition().getChartObjects().keySet());
					for (Integer chartId : chartIdsToRemove)
					{
						ReportChartProcess.deleteChartFromReport(null, report, chartId);
					}
				}
				reportHeader.setDataOutputCode("PIVOT");
				for (ReportFieldBean rField : report.getFields().values())
				{
					// A field is a measure when it has an aggregate or its calculated formula
					// aggregates a field, or when it is MEASURE-typed in an OLAP, drag-drop SQL or
					// freehand MDX source.
					boolean isMeasure = isAggregatedField(report, rField);
					if ("MEASURE".equals(rField.getFieldTypeCode()) && !isMeasure)
					{
						if (isOLAPSource || isDragDropSQL || isFreehandMDX)
						{
							isMeasure = true;
						}
					}
					
					//text calculated fields are not treated as measures
					if (isMeasure && "TEXT".equals(rField.getConvertedDataType()))
					{
						// Only calculated templates (CALCFIELD or CALCFIELDSIMPLE) lose measure
						// status here; a TEXT field with a plain aggregate such as MAX on a text
						// column stays a measure.
						ReportFieldTemplateBean template = report.getTemplateForField(rField.getFieldId());
						
						if ("CALCFIELD".equals(template.getRefRltshpTypeCode()) || "CALCFIELDSIMPLE".equals(template.getRefRltshpTypeCode()))
						{
							isMeasure = false;
						}
					}
					
					// Measures move to MEASURE or ROWMEASURE and non-measures move back, so each
					// field's location matches its role. For example an aggregated COLUMN field
					// becomes MEASURE, and a ROWMEASURE field that lost its aggregate becomes ROW.
					if (isMeasure)
					{
						if ("COLUMN".equals(rField.getOutputLocationCode()))
						{
							rField.setOutputLocationCode("MEASURE");
						}
						else if ("ROW".equals(rField.getOutputLocationCode()))
						{
							rField.setOutputLocationCode("ROWMEASURE");
						}
					}
					else 
					{
						if ("MEASURE".equals(rField.getOutputLocationCode()))
						{
							rField.setOutputLocationCode("COLUMN");
						}
						else if ("ROWMEASURE".equals(rField.getOutputLocationCode()))
						{
							rField.setOutputLocationCode("ROW");
						}
					}
				}
			}
			else if (hasColumns)
			{
				// A columns-only report becomes COLUMN output and any leftover MEASURE locations
				// fall back to COLUMN. When no field is on either side, the data output code is
				// left as it was.
				reportHeader.setDataOutputCode("COLUMN");
				for (ReportFieldBean rField : report.getFields().values())
				{
					if ("MEASURE".equals(rField.getOutputLocationCode()))
					{
						rField.setOutputLocationCode("COLUMN");
					}
				}
			}
			else if (hasRows)
			{
				// A rows-only report is handled the same way, with ROWMEASURE folded back to ROW.
				reportHeader.setDataOutputCode("ROW");
				for (ReportFieldBean rField : report.getFields().values())
				{
					if ("ROWMEASURE".equals(rField.getOutputLocationCode()))
					{
						rField.setOutputLocationCode("ROW");
					}
				}
			}
			
			// Fields are grouped by location, with MEASURE counted as COLUMN and ROWMEASURE as
			// ROW, so measures and plain columns share one numbering sequence.
			Map<String, List<ReportFieldBean>> fieldMap = new HashMap<String, List<ReportFieldBean>>();
			String newLocation = null;
			List<ReportFieldBean> list = null;
			for (ReportFieldBean rField : report.getFields().values())
			{
				newLocation = rField.getOutputLocationCode();
				if ("MEASURE".equals(newLocation))
				{
					newLocation = "COLUMN";
				}
				if ("ROWMEASURE".equals(newLocation))
				{
					newLocation = "ROW";
				}
				
				list = fieldMap.get(newLocation);
				if (list == null)
				{
					list = new ArrayList<ReportFieldBean>();
					fieldMap.put(newLocation, list);
				}
				list.add(rField);
			}
			// The comparator is given the SortOrder property name; sorting by it keeps each
			// group's existing relative order before the orders are renumbered.
			UtilComparator utilComparator = new UtilComparator("SortOrder");
			for (String key : fieldMap.keySet())
			{
				list = fieldMap.get(key);
				Collections.sort(list, utilComparator);
				
				for (int i = 0; i < list.size(); i++)
				{
					ReportFieldBean rField = list.get(i);
					// Renumbers each group from 1 with no gaps. For example column sort orders 5,
					// 2 and 9 become 2→1, 5→2 and 9→3. BREAK fields copy the new sort order as
					// their break order.
					rField.setSortOrder(i+1);
					if ("BREAK".equals(rField.getOutputLocationCode()))
					{
						rField.setBreakOrder(rField.getSortOrder());
					}
				}
			}
			
			
			// remove summaries as no longer valid
			Iterator<? extends Map.Entry<?, ? extends ReportSummaryEntityInterface>> entityItr = report.getReportSummary().getDimensions().entrySet().iterator();
			// The iterator's remove is used because the dimension map is changed while it is being
			// walked. The matching entity bean is dropped too, keyed by the dimension's entity id.
			while (entityItr.hasNext())
			{
				ReportSummaryDimension dimension = (ReportSummaryDimension) entityItr.next().getValue(); 
				// The dimension's selected value holds a field id as text; a value that is not
				// numeric throws, and the outer catch reports it as error.process.
				Integer selectedDimensionId = Integer.valueOf(dimension.getDimension().getSelectedValue());
				ReportFieldBean selectedField = report.getFields().get(selectedDimensionId);
				if (selectedField == null || isAggregatedField(report, selectedField))
				{
					entityItr.remove();
					report.getReportSummary().getEntityBeans().remove(dimension.getEntityId());
				}
			}
						
			
			// A null filter list means the user removed every filter. A refresh is requested only
			// if some filter, parameter filter or view-level group existed before everything is
			// cleared.
			if (model.getFilters() == null)
			{
				if (!report.getFilters().isEmpty() || !report.getParamFilters().isEmpty() || !report.getViewLevelFilterGroups().isEmpty())
				{
					report.setDataRefreshRequired(true);
				}
				report.setFilters(null);
				report.setParamFilters(null);
				report.setViewLevelFilterGroups(null);
			}
			else
			{
				ReportFilterBean filter = null;
				Map<Integer, Integer> filterMap = new HashMap<Integer, Integer>();
				ReportFieldModel fieldModel = null;
				
				// For stored procedures the org's allowed access filters are split in two. Those
				// chosen as source filters in the model are taken out of the model's filters. Each
				// remaining allowed filter must have a filter row, which is created and saved when
				// missing.
				if (report.isStoredProcedure())
				{
					// A working list for the current org; entries are removed from it below, so
					// anything still in it afterwards is an allowed filter that was not chosen as
					// a source filter.
					List<RefCodeUtilBean> allowedFilters = report.getAccessFilters(sessionBean.getOrgBean().getIpOrg());
					List<RefCodeUtilBean> sourceFilters = new ArrayList<RefCodeUtilBean>();
					
					// get source filters
					if (!allowedFilters.isEmpty())
					{
						if (model.getSourceFilters()!=null)
						{ 
							// Walks backwards so that remove(i) only shifts entries that have
							// already been visited.
							for (int i=allowedFilters.size()-1;i>=0;i--)
							{
								RefCodeUtilBean rcu = allowedFilters.get(i);
								if (model.getSourceFilters().contains(rcu.getValue2()))
								{
									sourceFilters.add(rcu);
									allowedFilters.remove(i);
								}
							}
						}
						
						//remove from filters if present
						for (RefCodeUtilBean rcu : sourceFilters)
						{
							// The ref code's sort order is used as a field template id, and
							// findField matches it against the model's filters.
							fieldModel = findField(rcu.getSortOrder(), model);
							if (fieldModel!=null)
							{
								model.getFilters().remove(fieldModel);
								filterMap.remove(fieldModel.getFilterId());
							}
						}
						
						//check all source filters have a corresponding spot
						for (RefCodeUtilBean rcu : allowedFilters)
						{
							// A filter row is added only when the model has no filter on that
							// template, so an existing user filter is never duplicated.
							fieldModel = findField(rcu.getSortOrder(), model);
							if (fieldModel == null)
							{
								//add new source filter
								filter = new ReportFilterBean();
								// The new row has no field id, operator EQUAL joined with AND, no
								// brackets, no values, and is not editable; its sort order is the
								// current filter count, which places it after existing filters.
								filter.setReportId(report.getReportHeader().getReportId());
								filter.setFieldTemplateId(rcu.getSortOrder());
								filter.setFieldId(Const.ZERO);
								filter.setColumnOperator("EQUAL");
								filter.setWhereClauseOperator("AND");
								filter.setBracketsAfter(Const.ZERO);
								filter.setBracketsBefore(Const.ZERO);
								filter.setValueDataOne(null);
								filter.setValueUnitCode(null);
								filter.setValueDataTwo(null);
								filter.setSortOrder(report.getFilters().size());
								filter.setFilterAlertCode("FILTER");
								filter.setEditableFlag(Boolean.FALSE);
								filter.setBroadcastId(Const.ZERO);
								
								// Saved right away, because the new filter has no id to key it by
								// until saveFilter has run.
								MIReportProcess.saveFilter(null, filter, true);
								report.getFilters().put(filter.getFilterId(), filter);
								filterMap.put(filter.getFilterId(), filter.getFilterId());
							}
						}
						
						log.debug("Report has source filters!");
					}
				}
				
				// Each model entry is either new (null or zero id) or looked up in the map that
				// matches its kind: view-level groups, parameter filters or plain filters.
				for (ReportFieldModel fieldModel2 : model.getFilters())
				{
					if ((fieldModel2.getFilterId() == null) || Const.ZERO.equals(fieldModel2.getFilterId()))
					{
						filter = createFilter(report, fieldModel2, sessionBean);
					}
					else
					{
						filter = null;
						if ("VIEWLEVELCACHEDFILTERGROUP".equals(fieldModel2.getFieldType()))
						{
							ReportViewLevelFilterGroupBean group = report.getViewLevelFilterGroups().get(fieldModel2.getFilterId());
							if (group != null)
							{
								filter = group.getFilterBean();
							}
						}
						else if ("PARAMETER".equals(fieldModel2.getFieldType()))
						{
							filter = report.getParamFilters().get(fieldModel2.getFilterId());
						}
						else
						{
							filter = (ReportFilterBean) report.getFilters().get(fieldModel2.getFilterId());
						}
						
						if (filter != null)
						{
							updateExistingFilter(report, filter, fieldModel2, sessionBean);
						}
						else
						{
							log.warn("Existing filter " + fieldModel2.getFilterId() + " not found in report");
							filter = createFilter(report, fieldModel2, sessionBean);
						}
					}
					
					if (filter != null)
					{
						// For a view-level group filter, the generated member filters are also
						// recorded, so the retainAll pruning below does not discard filters that
						// belong to a surviving group.
						if (ReportViewLevelFilterGroupBean.isFilterGroupBean(filter))
						{
							ReportLevelFilterContext context = new ReportLevelFilterContext(report);
							ReportViewLevelFilterGroupBean group = report.getViewLevelGroupForFilter(filter.getFieldTemplateId());
							for (Integer filterId : group.getFilterGroupFilters().keySet())
							{
								ReportFilterBean f = context.getReportFilterForViewFilter(filterId);
								if (f != null)
								{
									filterMap.put(f.getFilterId(), f.getFilterId());
								}
							}
						}
						filterMap.put(filter.getFilterId(), filter.getFilterId());
					}
				}
				// retainAll returns true only when it removed something, so each of the three
				// pruning steps forces a refresh only if a filter actually went away.
				if (report.getFilters().keySet().retainAll(filterMap.keySet()))
				{
					report.setDataRefreshRequired(true);
				}
				if (report.getParamFilters().keySet().retainAll(filterMap.keySet()))
				{
					report.setDataRefreshRequired(true);
				}
				if (report.retainAllViewLevelFilterGroups(filterMap.keySet()))
				{
					report.setDataRefreshRequired(true);
				}
				//create filters for the groups
				for (ReportViewLevelFilterGroupBean filterGroup : report.getViewLevelFilterGroups().values())
				{
					// Member filters are reloaded for every group that survived pruning, so the
					// filters map always holds a complete set for each group.
					report.getFilters().putAll(ReportFilterProcess.loadViewLevelFilterGroupFilters(null, filterGroup));
				}
			}
			
			// OLAP cube reports store only the remove-empty-rows setting; the row limits and
			// distinct options in the else branch apply to non-OLAP sources only.
			if (report.isOlapSource())
			{
				if (report.isOlapCubeReport())
				{
					report.setMappedFormat("REPORT||NONEMPTY", String.valueOf(model.isRemoveEmptyRows()));
				}
			}
			else
			{
				// A null active row limit is stored as zero.
				reportHeader.setMaxRowReturnedCount(model.getActiveRowLimit());
				if 	(reportHeader.getMaxRowReturnedCount() == null)
				{
					reportHeader.setMaxRowReturnedCount(Const.ZERO);
				}
				// Stored as the text "true" or "false" from the show-duplicates choice.
				report.setMappedFormat("REPORT||REMOVEDISTINCT", String.valueOf(model.isShowDuplicateRecords()));
				// The variable is reused to carry the edit row limit as text; a null limit stores
				// a null format value.
				sourceFiltersAsString = null;
				if (model.getEditRowLimit() != null)
				{
					sourceFiltersAsString = model.getEditRowLimit().toString();
				}
				report.setMappedFormat("REPORT||EDITROWLIMIT", sourceFiltersAsString);
			}
			report.setMappedFormat("REPORT||EDITDATAREFRESH", model.getEditDataRefreshType() );
			// A null sub-query list removes every sub-query; otherwise each listed one is applied
			// and any not listed is removed.
			if (model.getSubQueries() == null)
			{
				List<ReportAssociateBean> list2 = report.getSubQueryList();
				for (ReportAssociateBean rab : list2)
				{
					removeRelatedReport(report, rab.getChildReportId());
				}
			}
			else
			{
				// Used as a set of sub-query report ids named by the model.
				Map<Integer, Integer> queryMap = new HashMap<Integer, Integer>();
				for (SubQueryDefinitionModel subQueryModel : model.getSubQueries())
				{
					applySubQueryModel(report, subQueryModel, sessionBean);
					queryMap.put(subQueryModel.getReportId(), subQueryModel.getReportId());
				}
				List<ReportAssociateBean> list3 = report.getSubQueryList();
				for (ReportAssociateBean rab : list3)
				{
					if (!queryMap.containsKey(rab.getChildReportId()))
					{
						removeRelatedReport(report, rab.getChildReportId());
					}
				}
			}
			
			//clear link filters that refer to filters no longer in the report
			HashSet<Integer> filterIdSet = new HashSet<Integer>();
			// Every filter id still in the report is collected, including the members of
			// view-level groups, so a link filter can be checked against them.
			for (ReportFilterBean filter : (ArrayList<ReportFilterBean>) report.getAllFilters())
			{
				filterIdSet.add(filter.getFilterId());
			}
			for (ReportViewLevelFilterGroupBean group : report.getViewLevelFilterGroups().values())
			{
				filterIdSet.addAll(group.getFilterGroupFilters().keySet());
			}
			for (ReportFilterBean filter : (ArrayList<ReportFilterBean>) report.getAllFilters())
			{
				// A LINKFILTER whose compare field is no longer among those ids has its compare
				// field cleared rather than left pointing at nothing.
				if ("LINKFILTER".equals(filter.getColumnOperator()) && !filterIdSet.contains(filter.getCompareFieldId()))
				{
					filter.setCompareFieldId(null);
				}
			}
			// Union sub-queries turn off both drill modes; a report with unions is set to NODRILL.
			if (report.hasUnionSubQueries())
			{
				if ("DRILLDOWN".equals(reportHeader.getDrillCode()) || "DRILLANYWHERE".equals(reportHeader.getDrillCode()))
				{
					reportHeader.setDrillCode("NODRILL");
				}
			}

			// Grand-total flags are honoured only for PIVOT output and are cleared for every other
			// layout.
			if ("PIVOT".equals(reportHeader.getDataOutputCode()))
			{
				reportHeader.setColumnGrandTotalFlag(model.isCrosstabColumnTotals());
				reportHeader.setRowGrandTotalFlag(model.isCrosstabRowTotals());
			}
			else
			{
				reportHeader.setColumnGrandTotalFlag(false);
				reportHeader.setRowGrandTotalFlag(false);
			}
			
			// ADHOC reports keep their role. Otherwise a KPI model sets KPI, an MI report stays
			// MI, and anything else becomes OPERATIONAL. For example a KPI report whose model is
			// no longer KPI becomes OPERATIONAL.
			if (!"ADHOC".equals(reportHeader.getRoleCode()))
			{
				if (model.isKpiReport())
				{
					reportHeader.setRoleCode("KPI");
				}
				else if (!"MI".equals(reportHeader.getRoleCode()))
				{
					//default to operational if defined as normal report
					reportHeader.setRoleCode("OPERATIONAL");
				}
			}

			// The modification time is taken once in GMT and written in three forms: a date-time
			// string, an SQL date and time in seconds.
			GregorianCalendar gc = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
			reportHeader.setLastModifiedGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(gc));
			reportHeader.setLastModifiedDate(i4DateTime.getAsSQLDate(gc));
			reportHeader.setLastModifiedTime(i4DateTime.getTimeInSeconds(gc));
			return new ReportDefinitionModelReportImpl(report,sessionBean);
		}
		catch (ActionErrorsException e)
		{
			// Rethrown unchanged so that specific error messages from helper calls reach the
			// caller.
			throw e;		
		}
		catch (Exception e)
		{
			// Any other failure is logged and replaced by the generic error.process message.
			log.error("Error: " + e, e);
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"), e);
		}
	}

	/**
	 * Returns the first model filter whose field template id equals the given id, or null. The id
	 * must not be null, and the model's filter list must exist.
	 */
	public static ReportFieldModel findField(Integer fieldTemplateId, ReportDefinitionModel model)
	{
		ReportFieldModel result = null;
		
		for (ReportFieldModel f : model.getFilters())
		{
			if (fieldTemplateId.equals(f.getFieldTemplateId()))
			{
				result = f;
				break;
			}
		}
		
		return result;
	}

	
	/**
	 * Keeps charts consistent with field types. For a DIMENSION field it works out the data type
	 * charts were built with and the type the model now produces, and removes the field from every
	 * chart if the two differ. For example a TEXT dimension given a COUNT aggregate now yields
	 * NUMERIC, so its chart fields are removed.
	 */
	private static void removeMismatchedChartFields(ReportWrapperBean report, ReportFieldBean field, ReportFieldModel field2)
	{
		//check the chart field data type before it is transformed
		boolean removeAllChartFields = false;
		if (field != null)
		{
			if (field.getFieldTypeCode() != null)
			{
				if (field.getFieldTypeCode().equals("DIMENSION"))
				{
					// The converted data type saved on the field is the type its chart fields were
					// chosen against.
					String chartDataTypeAtTimeOfFieldSelection = field.getConvertedDataType();
					
					// COUNT and COUNTDISTINCT always produce numbers, whatever the underlying
					// column type.
					if ("COUNT".equals(field.getGroupFunctionCode()) || "COUNTDISTINCT".equals(field.getGroupFunctionCode()))
					{
						chartDataTypeAtTimeOfFieldSelection = "NUMERIC";
					}
					
					// The model's type before aggregation is the starting point, then aggregation,
					// converters, advanced functions and OLAP format codes each may replace it, in
					// that order.
					String newDataType = field2.getNativeDataTypeBeforeAggregation();
					if ("COUNT".equals(field2.getAggregationType()) || "COUNTDISTINCT".equals(field2.getAggregationType()))
					{
						newDataType = "NUMERIC";
					}
					//take into account user converters
					List<ReportFieldConverterBean> converters = report.getConverters(field.getFieldId());
					if (!converters.isEmpty())
					{
						try
						{
							// Only the last converter counts, since it produces the final output.
							// A failure is logged and the type worked out so far is kept.
							ReportFieldConverterBean converter = converters.get(converters.size()-1);	
							newDataType = Converter.getNativeType(ConverterList.getInstance().getConverter(converter.getClassName()).getReturnType());
						}
						catch (Exception e)
						{
							log.error("Error: " + e, e);
						}
					}

					// An applied advanced function overrides every earlier type with its own
					// return type.
					if (field2.isAdvancedFunctionApplied())
					{
						ReportFieldConverterBean advFunction = report.getAnalyticalFunction(field2.getFieldId());
						if (advFunction != null)
						{
							newDataType = AnalyticalFunction.getNativeType(AnalyticalFunctionList.getInstance().getAnalyticalFunction(advFunction.getClassName()).getReturnType());
						}
					}
					
					//adds support for cubes where number format and types are different
					if (report.isOlapSource() && "TEXT".equals(newDataType))
					{
						// A cube may report TEXT for a numeric measure; the template's format code
						// is then used as the type when one is set.
						ReportFieldTemplateBean rftb = report.getReportFieldTemplates().get(field2.getFieldTemplateId());
						if (rftb != null && !UtilString.isNullOrEmpty(rftb.getFormatCode()))
						{
							newDataType = rftb.getFormatCode();
						}
					}
					
					if (!chartDataTypeAtTimeOfFieldSelection.equals(newDataType))
					{
						removeAllChartFields = true;
					}
					
					if (removeAllChartFields)
					{
					
						for (ChartObject chart : report.getReportDefinition().getChartObjects().values())
						{
							// Matching chart fields are collected first and removed afterwards so
							// the chart's field map is not changed while it is being walked.
							List<ChartFieldBean> fieldsToRemove = new ArrayList<ChartFieldBean>();
							for (ChartFieldBean chartField : chart.getAllChartFieldsIdMap().values())
							{
								if (chartField.getFieldId() == field.getFieldId())
								{
									fieldsToRemove.add(chartField);
								}
							}
							for (ChartFieldBean chartField : fieldsToRemove)
							{
								chart.removeChartField(chartField);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Copies the model's layout and aggregation settings onto an existing field and updates its
	 * formats. It reads the header's data output code as it is at call time; applyReportModel only
	 * recalculates that code after all fields are processed. The same settings are copied to the
	 * append-linked child field, if there is one.
	 */
	private static void updateExistingField(ReportWrapperBean report, ReportFieldBean field,
			ReportFieldModel model) throws Exception
	{
		// A null output location falls back to COLUMN.
		field.setOutputLocationCode(model.getOutputLocation());
		if (field.getOutputLocationCode() == null)
		{
			field.setOutputLocationCode("COLUMN");
		}
		// Null and empty aggregates are treated as the same value, so only a real change such as
		// SUM to none forces a data refresh.
		String oldAggregate = field.getGroupFunctionCode();
		if (oldAggregate == null) oldAggregate = "";
		String newAggregate = model.getAggregationType();
		if (newAggregate == null) newAggregate = "";
		if (!oldAggregate.equals(newAggregate))
		{
			field.setGroupFunctionCode(model.getAggregationType());
			report.setDataRefreshRequired(true);
		}
		// Only BREAK fields carry a break order; moving a field out of BREAK clears it.
		field.setSortOrder(model.getSortOrder());
		if ("BREAK".equals(field.getOutputLocationCode()))
		{
			field.setBreakOrder(field.getSortOrder());
		}
		else {
			field.setBreakOrder(null);
		}
		// Field formats are updated before the per-field format entries below are written.
		ReportSaveProcess.updateFieldFormat(report, field.getFieldId());
		// Per-field settings are stored under keys shaped REPORTFIELD|<fieldId>|<setting>, for
		// example REPORTFIELD|7|TOTALTYPE.
		report.setMappedFormat("REPORTFIELD|"+field.getFieldId()+"|TOTALTYPE", model.getTotalType());
		
		// The stored flag is the opposite of hidden: a hidden field is saved as DISPLAYCOLUMN
		// false.
		report.setMappedFormat("REPORTFIELD|"+field.getFieldId()+"|DISPLAYCOLUMN", Boolean.toString(!model.isHidden()));
		
		// Crosstab row and column total types only apply to PIVOT output.
		if ("PIVOT".equals(report.getReportHeader().getDataOutputCode()))
		{
			report.setMappedFormat("REPORTFIELD|"+field.getFieldId()+"|COLTOTALTYPE", model.getCrossTabColumnTotalType());
			report.setMappedFormat("REPORTFIELD|"+field.getFieldId()+"|ROWTOTALTYPE", model.getCrossTabRowTotalType());
		}
		
		// When the model no longer applies an advanced function, it is removed from the field, and
		// a refresh is forced only if one existed.
		if (!model.isAdvancedFunctionApplied())
		{
			if (report.getAnalyticalFunction(field.getFieldId())!=null)
			{
				report.setDataRefreshRequired(true);
			}
			report.removeAnalyticalFunction(field.getFieldId());
		}
		
		// The append child report and field ids are looked up by this field's id. When the field
		// is not append-linked, no child is found and nothing is copied.
		ReportWrapperBean childReport = report.getRelatedReports().get(report.getAppendChildReportId(field.getFieldId()));
		if (childReport != null)
		{
			ReportFieldBean childField = childReport.getFields().get(report.getAppendChildFieldId(field.getFieldId()));
			if (childField != null)
			{
				childField.setOutputLocationCode(field.getOutputLocationCode());
				childField.setGroupFunctionCode(field.getGroupFunctionCode());
				childField.setSortOrder(field.getSortOrder());
				childField.setBreakOrder(field.getBreakOrder());
			}
		}
	}
	
	/**
	 * Sets formatter and converted type for geo-pack fields. Demographic measures become numeric
	 * with zero decimal places. The demographic id "0" becomes a geometry field. Other
	 * demographics and all aliases become text. Fields with neither id are left unchanged.
	 */
	public static void setPackFieldFormatProperties(ReportFieldBean f, ReportWrapperBean report)
	{
		if (f.getGeoPackDemographicUUID()!=null)
		{
			if ("MEASURE".equals(f.getFieldTypeCode()))
			{
				f.setCustomDataType("com.brinorix.mi.custom.format.NumericFormatter");
				f.setConvertedDataType("NUMERIC");
				report.setMappedFormatParameter(f.getFieldId()+"|"+f.getCustomDataType()+"|DECIMALPLACES", "0");
			}
			else if ("0".equals(f.getGeoPackDemographicUUID()))
			{
				f.setCustomDataType("com.brinorix.mi.custom.format.DefaultGeometryFormatter");
				f.setConvertedDataType("GISGEOMETRY");
			}
			else
			{
				//use defaults
				f.setCustomDataType("com.brinorix.mi.custom.format.TextFormatter");
				f.setConvertedDataType("TEXT");				
			}
		}
		else if (f.getGeoPackAliasUUID()!=null)
		{
			//use defaults
			f.setCustomDataType("com.brinorix.mi.custom.format.TextFormatter");
			f.setConvertedDataType("TEXT");
		}
	}
	
	/**
	 * Builds a demographic field with id one past the highest id passed in. Its field type comes
	 * from the model, not a template. It is registered in the report before updateExistingField
	 * applies the layout.
	 */
	private static ReportFieldBean createGeoPackDemographicField(ReportWrapperBean report, GeoPackReportFieldModelImpl r, int fieldId)
	throws Exception
	{
		ReportFieldBean f = new ReportFieldBean();
		f.setReportId(report.getReportId());
		f.setFieldId(fieldId+1);
		f.setFieldTypeCode(r.getFieldType());
		f.setFieldTemplateId(r.getFieldTemplateId());
		f.setGeoPackDemographicUUID(r.getDemographicId());
		
		report.getFields().put(f.getFieldId(), f);
		
		updateExistingField(report, f, r);
		
		report.setDataRefreshRequired(true);
		
		return f;
	}	
	
	/**
	 * Same as the demographic builder, but the field stores an alias id instead of a demographic
	 * id.
	 */
	private static ReportFieldBean createGeoPackAliasField(ReportWrapperBean report, GeoPackAliasReportFieldModelImpl r, int fieldId)
	throws Exception
	{
		ReportFieldBean f = new ReportFieldBean();
		f.setReportId(report.getReportId());
		f.setFieldId(fieldId+1);
		f.setFieldTypeCode(r.getFieldType());
		f.setFieldTemplateId(r.getFieldTemplateId());
		f.setGeoPackAliasUUID(r.getAliasId());
		
		report.getFields().put(f.getFieldId(), f);

		updateExistingField(report, f, r);
		
		report.setDataRefreshRequired(true);
		
		return f;
	}
	
	/**
	 * Adds a field for the model and returns it. It delegates to the append-link builder when the
	 * model names a related report that exists. Otherwise the new id is one past the highest
	 * existing id: ids {1,4,7} give 8, and an empty report gives 1. Geo-pack models get their own
	 * builders; any other field takes its type and formatter from its template.
	 */
	public static ReportFieldBean createNewField(ReportWrapperBean report, ReportFieldModel r)
	throws Exception
	{
		if (r.getAppendLinkReportId() != null && report.getRelatedReports().get(r.getAppendLinkReportId()) != null)
		{
			return createAppendLinkField(report, r);
		}
		
		int fieldId = 0;
		for (ReportFieldBean f : report.getFields().values())
		{
			if (f.getFieldId() > fieldId)
			{
				fieldId = f.getFieldId();
			}
		}
		
		if (r instanceof GeoPackReportFieldModelImpl)
		{
			return createGeoPackDemographicField(report, (GeoPackReportFieldModelImpl) r, fieldId);
		}
		
		if (r instanceof GeoPackAliasReportFieldModelImpl)
		{
			return createGeoPackAliasField(report, (GeoPackAliasReportFieldModelImpl) r, fieldId);
		}
		
		// The template must exist in the report's field templates; its field type and data types
		// seed the new field before the model's settings are applied.
		ReportFieldTemplateBean template = report.getReportFieldTemplates().get(r.getFieldTemplateId());
		
		ReportFieldBean f = new ReportFieldBean();
		f.setReportId(report.getReportId());
		f.setFieldId(fieldId+1);
		f.setFieldTypeCode(template.getFieldTypeCode());
		f.setFieldTemplateId(r.getFieldTemplateId());
		
		f.setCustomDataType(template.getCustomDataType());
		f.setConvertedDataType(template.getConvertedDataType());
		
		report.getFields().put(f.getFieldId(), f);
		
		updateExistingField(report, f, r);
		
		report.setDataRefreshRequired(true);
		
		return f;
	}

	/**
	 * Creates the field inside the child report first (with the child's own id numbering), then
	 * adds a duplicate to this report under a master id. Two format rows tie the two together.
	 */
	private static ReportFieldBean createAppendLinkField(ReportWrapperBean report, ReportFieldModel r)
	throws Exception
	{
		// createNewField checks that this related report exists before calling here.
		ReportWrapperBean childReport = report.getRelatedReports().get(r.getAppendLinkReportId());
		
		ReportFieldBean childField = createNewField(childReport, r);
		
		// The master id is worked out after the child field exists, from this report's own fields,
		// so master and child ids are numbered independently.
		int fieldId = 0;
		for (ReportFieldBean f : report.getFields().values())
		{
			if (f.getFieldId() > fieldId)
			{
				fieldId = f.getFieldId();
			}
		}
		
		ReportFieldBean f2 = childField.duplicate();
		f2.setReportId(report.getReportId());
		f2.setFieldId(fieldId+1);
		
		report.getFields().put(f2.getFieldId(), f2);
		
		// APPENDLINKREPORT records the child report id and APPENDLINKFIELD the child field id for
		// the new master field; resetReportFormat and resetFieldFormat keep these two types so the
		// link survives a format reset.
		ReportFormatBean rfb = new ReportFormatBean();
		rfb.setReportId(report.getReportId());
		rfb.setEntityCode("REPORTFIELD");
		rfb.setEntityId(f2.getFieldId());
		rfb.setFormatTypeCode("APPENDLINKREPORT");
		rfb.setFormatValue(childReport.getReportId());
		report.getReportFormatList().add(rfb);
		
		rfb = new ReportFormatBean();
		rfb.setReportId(report.getReportId());
		rfb.setEntityCode("REPORTFIELD");
		rfb.setEntityId(f2.getFieldId());
		rfb.setFormatTypeCode("APPENDLINKFIELD");
		rfb.setFormatValue(childField.getFieldId());
		report.getReportFormatList().add(rfb);
		
		// The model's layout settings go onto the master copy; the child field already got them
		// inside createNewField.
		updateExistingField(report, f2, r);
		
		return f2;
	}

	/**
	 * Detaches one sub-query. It drops the association entry, then the related report, then every
	 * master field append-linked to that report, and forces a refresh.
	 */
	private static void removeRelatedReport(ReportWrapperBean report, Integer reportId)
	{
		// The loop stops right after the first match, which avoids continuing an iteration over a
		// list it has just changed.
		List<ReportAssociateBean> list = report.getRabList();
		for (ReportAssociateBean rab : list)
		{
			if (reportId.equals(rab.getChildReportId()))
			{
				report.getRabList().remove(rab);
				break;
			}
		}
		
		report.getRelatedReports().remove(reportId);
		
		// Field ids are collected first because removeReportField changes the fields map.
		List<Integer> fieldsToDelete = new ArrayList<Integer>();
		for (ReportFieldBean field : report.getFields().values())
		{
			if (reportId.equals(report.getAppendChildReportId(field.getFieldId())))
			{
				fieldsToDelete.add(field.getFieldId());
			}
		}
		
		for (Integer fieldId : fieldsToDelete)
		{
			removeReportField(report, fieldId);
		}
		
		report.setDataRefreshRequired(true);
	}
	
	/**
	 * Removes one field and everything that depends on it. The steps run in order: the append
	 * child field, drill state, the field itself, its formats, parameters, group filters, prompted
	 * advanced-function parameters, and the linked master field. Then come dependent calculated
	 * fields and advanced-function fields, both removed recursively, then drill-anywhere state and
	 * the sort entry. A refresh is forced at the end.
	 */
	private static void removeReportField(ReportWrapperBean report, Integer fieldId)
	{
		// Fetched before the field is removed from the map, because the dependant lookups below
		// need the bean.
		ReportFieldBean field = report.getFields().get(fieldId);
		
		// Child fields are removed first, recursively through the child report's own
		// removeReportField.
		Integer subReportId = report.getAppendChildReportId(fieldId);
		if (subReportId != null)
		{
			ReportWrapperBean childReport = report.getRelatedReports().get(subReportId);
			if (childReport != null)
			{
				Integer subFieldId = report.getAppendChildFieldId(fieldId);
				if (subFieldId != null)
				{
					removeReportField(childReport, subFieldId);
				}
			}
		}

		report.resetDrillDown(fieldId);
		
		//remove field
		report.getFields().remove(fieldId);
		
		
		//remove formats					
		ArrayList<ReportFormatBean> list = report.getReportFormats("REPORTFIELD", fieldId, null, null);
		// Every REPORTFIELD format for this id goes, including append-link rows.
		report.getReportFormatList().removeAll(list);
		
		//remove parameters					
		Map<String,ReportFieldParameterBean> map = report.getReportFieldParameters(report.getReportHeader().getViewId(), report.getReportId(), "REPORTFIELD", fieldId, null);
		// The parameter cache keyed by entity id is reset after the parameter list changes so
		// later lookups do not see stale entries.
		report.getReportFieldParameters().removeAll(map.values());	
		report.getReportDefinition().resetReportFieldsParametersByEnityId();
		
		// The field's group filters are removed from the report's group-filter map by filter id.
		Iterator<ReportFilterBean> subReportFiltersIterator = report.getGroupFilters(fieldId).iterator();
		while (subReportFiltersIterator.hasNext())
		{
			ReportFilterBean filter = subReportFiltersIterator.next();
			report.getGroupFilters().remove(filter.getFilterId());
		}
		
		report.getAdvFuncUserPromptedParams().clear(fieldId);
		
		//check to remove related master fields
		ReportWrapperBean master = report.getMaster();
		// When this report is a sub-query, the master field append-linked to the removed field is
		// dropped with its formats; the loop stops at the first match.
		if (master != null)
		{
			for (ReportFieldBean parentField : master.getFields().values())
			{
				if (report.getReportId().equals(master.getAppendChildReportId(parentField.getFieldId())))
				{
					if (fieldId.equals(master.getAppendChildFieldId(parentField.getFieldId())))
					{
						master.getFields().remove(parentField.getFieldId());
						ArrayList<ReportFormatBean> masterList = master.getReportFormats("REPORTFIELD", parentField.getFieldId(), null, null);
						master.getReportFormatList().removeAll(masterList);
						break;
					}
				}
			}
		}
		
    	// An id not in the fields map still gets the clean-up above but skips the dependant
    	// clean-up, which needs the field bean.
    	if (field == null)
    	{
    		return;
    	}
		
    	//check for calculated field dependants
    	List<ReportFieldTemplateBean> dependants = MIReportProcess.getCalculatedFieldDependants(report, field);
    	// Each calculated template that depends on the field is removed with its fields
    	// (recursively) and any plain filters on that template.
    	for (ReportFieldTemplateBean rftb : dependants)
    	{
			report.removeReportFieldTemplate(rftb.getFieldTemplateId());
			
			List<ReportFieldBean> fieldsToRemove = new ArrayList<ReportFieldBean>();
			for (ReportFieldBean f : report.getFields().values())
			{
				if (f.getFieldTemplateId().equals(rftb.getFieldTemplateId()))
				{
					fieldsToRemove.add(f);
				}
			}
			
			for (ReportFieldBean f : fieldsToRemove)
			{
				removeReportField(report, f.getFieldId());
			}
			
			Iterator<ReportFilterBean> itr = report.getFilters().values().iterator();
			while (itr.hasNext())
			{
				ReportFilterBean filter = itr.next();
				if (filter.getFieldTemplateId().equals(rftb.getFieldTemplateId()))
				{
					itr.remove();
				}
			}
    	}
    	
    	// Fields whose advanced function depends on the removed field are removed recursively as
    	// well.
    	List<ReportFieldBean> advFuncDependants = MIReportProcess.getAdvancedFunctionDependents(report, field);
    	for (ReportFieldBean f : advFuncDependants)
    	{
    		removeReportField(report, f.getFieldId());
    	}
    	
    	report.resetDrillAnywhereObject(fieldId);
    	report.removeSortField(fieldId);
    	report.setDataRefreshRequired(true);
	}
	
	/**
	 * Updates an existing filter's sort order and settings for its kind. Plain FILTER rows get the
	 * new aggregate, and their operator defaults are checked against the old and new aggregate.
	 * PARAMETER rows only pass their sort order on to the prompt. View-level groups get their
	 * sub-query link flag.
	 */
	private static void updateExistingFilter(ReportWrapperBean report, ReportFilterBean filter, ReportFieldModel r, SessionBean sessionBean)
	throws Exception
	{
		filter.setSortOrder(r.getSortOrder());
		// The old group description (the aggregate) is captured as text, with null read as empty,
		// before the model's value replaces it.
		if ("FILTER".equals(filter.getFilterAlertCode()))
		{
			boolean oldGroupFilter = false;
			if (!UtilString.isNullOrEmpty(filter.getGroupDescription()))
			{
				oldGroupFilter = true;
			}
			String oldGroupFunc = "";
			if (filter.getGroupDescription() != null)
			{
				oldGroupFunc = filter.getGroupDescription();
			}
			String newGroupFunc = "";
			if (r.getAggregationType() != null)
			{
				newGroupFunc = r.getAggregationType();
			}

			filter.setGroupDescription(r.getAggregationType());
			
			// The old and new aggregates let applyFilterOperatorDefaults decide whether the stored
			// values still make sense.
			applyFilterOperatorDefaults(report, filter, sessionBean, oldGroupFunc, newGroupFunc);
			
			// The prompt copy of the filter, if any, is kept in step with the new aggregate and
			// order.
			ReportFilterBean promptFilter = report.getPromptFilter(filter.getFilterId());
			if (promptFilter != null)
			{
				promptFilter.setGroupDescription(filter.getGroupDescription());
				promptFilter.setSortOrder(filter.getSortOrder());
			}
		}
		else if ("PARAMETER".equals(filter.getFilterAlertCode()))
		{
			ReportFilterBean promptFilter = report.getParamPromptFilter(filter.getFilterId());
			if (promptFilter != null)
			{
				promptFilter.setSortOrder(filter.getSortOrder());
			}
		}
		
		// The group is looked up by the filter's own id, the same key createFilter uses to
		// register it.
		if (ReportViewLevelFilterGroupBean.isFilterGroupBean(filter))
		{
			ReportViewLevelFilterGroupBean group = report.getViewLevelFilterGroups().get(filter.getFilterId());
			if (group != null)
			{
				group.setLinkToSubQueries(r.isViewLevelFilterSubQueryLinked());
			}
		}
	}

	/**
	 * Creates a filter from a model entry, or returns null when its template is not in the report.
	 * There are three kinds: a view-level group together with its generated members, a PARAMETER
	 * filter (operator EQUAL), or a plain FILTER with defaults applied. Each gets a sequence id
	 * and a random UUID.
	 */
	private static ReportFilterBean createFilter(ReportWrapperBean report, ReportFieldModel model, SessionBean sessionBean)
	throws Exception
	{
		ReportFieldTemplateBean template = report.getReportFieldTemplates().get(model.getFieldTemplateId());
		if (template == null)
		{
			return null;
		}
		
		ReportFilterBean filter = null;
		// The template decides the kind, not the model's field type string.
		boolean groupFilter = ViewLevelFilterGroupBean.isViewLevelFilterGroupTemplate(template);
		
		if (groupFilter)
		{
			ReportViewLevelFilterGroupBean group = new ReportViewLevelFilterGroupBean();
			filter = group.getFilterBean();
			
			// The group's own filter bean is the placeholder row that represents the whole group.
			filter.setFilterId(MIReportProcess.getNextSequenceId());
			filter.setReportId(report.getReportId());
			
			filter.setWhereClauseOperator("AND");
			filter.setSortOrder(model.getSortOrder());
			
			filter.setFilterAlertCode("VIEWLEVELCACHEDFILTERGROUP");
			filter.setFieldTemplateId(model.getFieldTemplateId());
			filter.setFilterUUID(UUID.randomUUID().toString());
			filter.setBracketsBefore(0);
			filter.setBracketsAfter(0);
			
			group.setLinkToSubQueries(model.isViewLevelFilterSubQueryLinked());
			
			report.addViewLevelFilterGroups(filter.getFilterId(), group);
			//create all the filters for the group now
			Map<Integer, ReportFilterBean> groupFilters = ReportFilterProcess.loadViewLevelFilterGroupFilters(null, group);
			// The generated members go into the plain filters map, next to ordinary filters.
			report.getFilters().putAll(groupFilters);
		}
		else if ("PARAMETER".equals(template.getFieldTypeCode()))
		{
			// Parameter filters live in their own map and get a reset prompt entry.
			filter = new ReportFilterBean();
			
			filter.setFilterId(MIReportProcess.getNextSequenceId());
			filter.setReportId(report.getReportId());
			filter.setWhereClauseOperator("AND");
			filter.setSortOrder(model.getSortOrder());
			filter.setFilterAlertCode("PARAMETERFILTER");
			filter.setFieldTemplateId(model.getFieldTemplateId());
			filter.setFilterUUID(UUID.randomUUID().toString());
			filter.setBracketsBefore(0);
			filter.setBracketsAfter(0);
			filter.setColumnOperator("EQUAL");
			
			report.getParamFilters().put(filter.getFilterId(), filter);
			// Resets the prompt entry for the new filter id so a prompt is built for it.
			report.resetPromptFilter(filter.getFilterId());
		}
		else
		{
			filter = new ReportFilterBean();
			
			filter.setFilterId(MIReportProcess.getNextSequenceId());
			filter.setReportId(report.getReportId());
			filter.setWhereClauseOperator("AND");
			filter.setSortOrder(model.getSortOrder());
	
			filter.setFilterAlertCode("FILTER");
			filter.setGroupDescription(model.getAggregationType());
			filter.setFieldTemplateId(model.getFieldTemplateId());
			filter.setFilterUUID(UUID.randomUUID().toString());
			filter.setBracketsBefore(0);
			filter.setBracketsAfter(0);
			// The model's converted type is stored on the filter before defaults are applied.
			filter.setConvertedDataType(model.getConvertedDataType());
					
			// Defaults are applied before the filter is put in the map, so it is never visible
			// without an operator.
			applyFilterDefaults(report, filter, sessionBean);
			
			report.getFilters().put(filter.getFilterId(), filter);
			report.resetPromptFilter(filter.getFilterId());
		}
	
		return filter;
	}
	
	
	/**
	 * Passes null for both aggregates. In the comparison, null counts as neither COUNT nor
	 * MIN/MAX, so both flag pairs come out "0" and a new filter's values are never cleared.
	 */
	private static void applyFilterDefaults(ReportWrapperBean report, ReportFilterBean filter, SessionBean sessionBean) throws Exception
	{
		applyFilterOperatorDefaults(report, filter, sessionBean, null, null);
	}
	
	/**
	 * Makes sure the filter has a valid operator and still-valid values. Source-defined FILTER
	 * templates and third-party columns with operators take their operator from source metadata
	 * and return early. Otherwise a default is picked when the current operator is not allowed for
	 * the type. Values are cleared when the aggregate moves to or from COUNT or MIN/MAX, and a
	 * predefined date period no longer active for the org is cleared.
	 */
	@SuppressWarnings("unchecked")
	private static void applyFilterOperatorDefaults(ReportWrapperBean report, ReportFilterBean filter, SessionBean sessionBean, String oldGroupFunc, String newGroupFunc)
	throws Exception
	{
		RefCodeList rcl = RefCodeList.getInstance();
		ReportFieldTemplateBean template = report.getReportFieldTemplates().get(filter.getFieldTemplateId());
		
		// Templates of type FILTER always return here, whether or not a default was found.
		if ("FILTER".equals(template.getFieldTypeCode()))
		{
			if ("OPTIONALFILTER".equals(template.getRefRltshpTypeCode()))
			{
				// For an optional filter, the dataset's filter metadata is searched by column
				// name, and its default operator is used only when the filter has none.
				List<FilterMetaData> list = DBConnectionManager.getInstance().getThirdPartyInfo(report.getSource().getSourceId()).getDatasetFilters(report.getReportView().getViewName());
				FilterMetaData found = null;
				for (FilterMetaData md : list)
				{
					if (md.getFilterName().equals(template.getColumnName()))
					{
						found = md;
						break;
					}
				}
				boolean populateDefaults = (found != null);
				if (populateDefaults && UtilString.isNullOrEmpty(filter.getColumnOperator()))
				{
					filter.setColumnOperator(found.getDefaultOperator().toString());
				}
			}
			return;
		}
		else if (report.isThirdParty())
		{
			// For third-party sources the matching column's first available operator becomes the
			// default. If the column lists no operators, the generic rules below are used.
			FilterOperator[] operators = null;
			List<ColumnMetaData> list = (List<ColumnMetaData>) DBConnectionManager.getInstance().getThirdPartyInfo(report.getSource().getSourceId()).getDatasetColumns(report.getReportView().getViewName());
			for (ColumnMetaData md : list)
			{
				if (md.getColumnName().equals(template.getColumnName()))
				{
					operators = md.getAvailableFilterOperators();
					break;
				}
			}
			if (operators != null && operators.length > 0)
			{
				if (UtilString.isNullOrEmpty(filter.getColumnOperator()))
				{
					filter.setColumnOperator(operators[0].toString());
				}
				return;
			}
		}
		
		// The type the operator must suit: with no aggregate it is the converted type. COUNT or
		// COUNTDISTINCT gives NUMERIC. Any other aggregate gives the parent native type of the
		// template's data type from the ref-code list.
		String nativeType = null;
		if (filter.getGroupDescription() == null || filter.getGroupDescription().trim().length() == 0)
		{
			nativeType = template.getConvertedDataType();
		}
		else
		{
			if ("COUNT".equals(filter.getGroupDescription()) || "COUNTDISTINCT".equals(filter.getGroupDescription()))
			{
				nativeType = "NUMERIC";
			}
			else
			{
				nativeType = rcl.getParent("PRIMARY", "NATIVETYPE", "DATATYPE", template.getDataTypeCode());
			}
		}
		// Allowed operators for this source, template, filter and type, used to test the current
		// operator.
		Map<String,String> operatorMap = MIReportProcess.getOperatorsMap(report.getSource().getSourceId(), template, filter, rcl, nativeType);
    	
		// Only an operator outside the allowed set is replaced; a valid user choice is kept.
		if (!operatorMap.containsKey(filter.getColumnOperator()))
		{
			// Date fields prefer BETWEEN, dimensions prefer INLIST (geometry dimensions without
			// INLIST use ISNOTNULL), and other fields prefer BETWEEN; EQUAL is the fallback in
			// each case.
			if (MIReportProcess.isDate(template.getDataTypeCode()) || MIReportProcess.isDateFormatted(template.getFormatCode()))
			{
				if (operatorMap.get("BETWEEN") != null)
				{
					filter.setColumnOperator("BETWEEN");
				}
				else
				{
					filter.setColumnOperator("EQUAL");
				}
			}
			else if ("DIMENSION".equals(template.getFieldTypeCode()))
			{
				if (operatorMap.get("INLIST") != null)
				{
					filter.setColumnOperator("INLIST");
				}
				else if ("GISGEOMETRY".equals(nativeType))
				{
					filter.setColumnOperator("ISNOTNULL");
				}
				else
				{
					filter.setColumnOperator("EQUAL");
				}
			}
			else
			{
				if (operatorMap.get("BETWEEN") != null)
				{
					filter.setColumnOperator("BETWEEN");
				}
				else
				{
					filter.setColumnOperator("EQUAL");
				}
			}
		}	
		
		// Without a session there is no org to check predefined periods against, so value handling
		// is skipped.
		if (sessionBean == null)
		{
			//nothing further to do
			return;
		}
		
		// Each aggregate is reduced to two flags: is it a count, and is it MIN/MAX. For example
		// SUM→COUNT flips the count flag and clears the values, while SUM→AVG or MAX→MIN changes
		// neither flag and keeps them.
		String processedAggregate2 = null;
		
		if (!"COUNT".equals(oldGroupFunc) && !"COUNTDISTINCT".equals(oldGroupFunc))
		{
			processedAggregate2 = "0";
		}
		else
		{
			processedAggregate2 = "1";
		}
		
		String processedAggregate =  null;
		if (!"COUNT".equals(newGroupFunc) && !"COUNTDISTINCT".equals(newGroupFunc))
		{
			processedAggregate = "0";
		}
		else
		{
			processedAggregate = "1";
		}
		
		String minOrMax1 = null;
    	if ("MAX".equals(oldGroupFunc) || "MIN".equals(oldGroupFunc))
    	{
    		minOrMax1 = "1";
    	}
    	else
    	{
    		minOrMax1 = "0";
    	}
    	
		String minOrMax2 = null;
    	if ("MAX".equals(newGroupFunc) || "MIN".equals(newGroupFunc))
    	{
    		minOrMax2 = "1";
    	}
    	else
    	{
    		minOrMax2 = "0";
    	}
    	
    	if (!processedAggregate2.equals(processedAggregate) || !minOrMax1.equals(minOrMax2))
    	{
    		//aggregation changed to or from count or min/max, so clear the values and prompt the user
    		report.setMappedFormat("FILTER|" + filter.getFilterId() + "|USERPROMPT", "TRUE");
    		// The values are cleared and the filter is reset to prompt the user directly with
    		// manual entry, since old values no longer fit the new result type.
    		filter.setValueDataOne(null);
    		filter.setValueDataTwo(null);
    		report.resetPromptFilter(filter.getFilterId());
    		
    		report.setMappedFormat("FILTER|" + filter.getFilterId() + "|FILTERPROMPT", "DIRECT");
    		report.setMappedFormat("FILTER|" + filter.getFilterId() + "|FILTERVALUES", "MANUAL");
    	}
    	
    	// Only date-typed filters whose first value starts with PREDEF name a predefined period to
    	// validate.
    	String predefPeriod = filter.getValueDataOne();
    	if (!UtilString.isNullOrEmpty(predefPeriod) && MIReportProcess.isDate(nativeType))
    	{
    		if (predefPeriod.startsWith("PREDEF"))
    		{
    			//ensure predef period is valid
    			Integer orgId = sessionBean.getOrgBean().getIpOrg();
    			// Range operators are checked against the org's active between-periods (plus
    			// between-time periods for timestamp-formatted fields); all others against the
    			// single periods.
    			Collection<DatePeriod> predefPeriodList = null;
    			if ("BETWEEN".equals(filter.getColumnOperator()) || "NOTBETWEEN".equals(filter.getColumnOperator()))
    			{
    				if (TimestampFormatter.class.getName().equals(template.getCustomDataType()))
    				{
    					// The values are copied into a new list so the between-periods can be
    					// added; a map's values view does not support adding.
    					predefPeriodList = new ArrayList<DatePeriod>(PredefDateUtil.getInstance().getActiveBetweenTimePeriods(orgId).values());
    					predefPeriodList.addAll(PredefDateUtil.getInstance().getActiveBetweenPeriods(orgId).values());
    				}
    				else
    				{
    					predefPeriodList = PredefDateUtil.getInstance().getActiveBetweenPeriods(orgId).values();
    				}
    			}
    			else
    			{
    				predefPeriodList = PredefDateUtil.getInstance().getActiveSinglePeriods(orgId).values();
    			}
    			boolean found = false;
    			for (DatePeriod dp : predefPeriodList)
    			{
    				if (dp.getCode().equals(predefPeriod))
    				{
    					found = true;
    					break;
    				}
    			}
    			// An unknown or inactive period code is cleared instead of being kept as an
    			// invalid value.
    			if (!found)
    			{
    				filter.setValueDataOne(null);
    			}
    		}
    	}
	}

	
	/**
	 * Applies one sub-query's settings: name, description, filters, source filters, and its
	 * type-specific linkage. The sub-query must already be in the related reports. A refresh
	 * needed by the sub-query is passed up to the master report.
	 */
	@SuppressWarnings("unchecked")
	private static void applySubQueryModel(ReportWrapperBean report, SubQueryDefinitionModel model, SessionBean sessionBean) throws Exception 
	{
		ReportWrapperBean subQuery = report.getRelatedReports().get(model.getReportId());
		subQuery.getReportHeader().setReportName(model.getName());
		subQuery.getReportHeader().setReportDescription(model.getDescription());
		
		// A blank name is filled with a generated one based on the association's placement code;
		// the association for this sub-query must exist.
		if (subQuery.getReportHeader().getReportName() == null || subQuery.getReportHeader().getReportName().trim().length() == 0)
		{
			ReportAssociateBean rab = null;
			for (ReportAssociateBean temp : report.getSubQueryList())
			{
				if (subQuery.getReportId().equals(temp.getChildReportId()))
				{
					rab = temp;
					break;
				}
			}
			
			subQuery.getReportHeader().setReportName(ReportDataProcess.generateNameForSubQuery(report, rab.getPlacementCode(), false));
		}

		// Filters are reconciled the same way as for the master report, without stored-procedure
		// source-filter handling.
		if (model.getFilters() == null)
		{
			if (!subQuery.getFilters().isEmpty() || !subQuery.getParamFilters().isEmpty() || !subQuery.getViewLevelFilterGroups().isEmpty())
			{
				subQuery.setDataRefreshRequired(true);
			}
			subQuery.setFilters(null);
			subQuery.setParamFilters(null);
			subQuery.setViewLevelFilterGroups(null);
		}
		else
		{
			ReportFilterBean filter = null;
			Map<Integer, Integer> filterMap = new HashMap<Integer, Integer>();
			for (ReportFieldModel fieldModel2 : model.getFilters())
			{
				if ((fieldModel2.getFilterId() == null) || Const.ZERO.equals(fieldModel2.getFilterId()))
				{
					filter = createFilter(subQuery, fieldModel2, sessionBean);
				}
				else
				{
					filter = null;
					if ("VIEWLEVELCACHEDFILTERGROUP".equals(fieldModel2.getFieldType()))
					{
						ReportViewLevelFilterGroupBean group = subQuery.getViewLevelFilterGroups().get(fieldModel2.getFilterId());
						if (group != null)
						{
							filter = group.getFilterBean();
						}
					}
					else if ("PARAMETER".equals(fieldModel2.getFieldType()))
					{
						filter = subQuery.getParamFilters().get(fieldModel2.getFilterId());
					}
					else
					{
						filter = (ReportFilterBean) subQuery.getFilters().get(fieldModel2.getFilterId());
					}
					
					if (filter != null)
					{
						updateExistingFilter(subQuery, filter, fieldModel2, sessionBean);
					}
					else
					{
						log.warn("Existing filter " + fieldModel2.getFilterId() + " not found in report");
						filter = createFilter(subQuery, fieldModel2, sessionBean);
					}
				}
				// createFilter returns null when the template is missing; such entries are skipped
				// rather than recorded.
				if (filter == null)
				{
					continue;
				}
				if (ReportViewLevelFilterGroupBean.isFilterGroupBean(filter))
				{
					ReportLevelFilterContext context = new ReportLevelFilterContext(subQuery);
					ReportViewLevelFilterGroupBean group = subQuery.getViewLevelGroupForFilter(filter.getFieldTemplateId());
					for (Integer filterId : group.getFilterGroupFilters().keySet())
					{
						ReportFilterBean f = context.getReportFilterForViewFilter(filterId);
						if (f != null)
						{
							filterMap.put(f.getFilterId(), f.getFilterId());
						}
					}
				}
				filterMap.put(filter.getFilterId(), filter.getFilterId());
			}
			// Plain, view-level group and parameter filters are each pruned to the ids seen above,
			// and any removal forces a refresh.
			if (subQuery.getFilters().keySet().retainAll(filterMap.keySet()))
			{
				subQuery.setDataRefreshRequired(true);
			}
			if (subQuery.retainAllViewLevelFilterGroups(filterMap.keySet()))
			{
				subQuery.setDataRefreshRequired(true);
			}
			if (subQuery.getParamFilters().keySet().retainAll(filterMap.keySet()))
			{
				subQuery.setDataRefreshRequired(true);
			}
			
			//create filters for the groups
			for (ReportViewLevelFilterGroupBean filterGroup : subQuery.getViewLevelFilterGroups().values())
			{
				subQuery.getFilters().putAll(ReportFilterProcess.loadViewLevelFilterGroupFilters(null, filterGroup));
			}			
		}
		
		// Source filters are joined with "|" as for the master report, but here they are always
		// written, without a change check or refresh flag.
		String sourceFiltersAsString = null;
		if (model.getSourceFilters() != null)
		{
			for (String filterString : model.getSourceFilters())
			{
				if (sourceFiltersAsString == null)
				{
					sourceFiltersAsString = filterString;
				}
				else
				{
					sourceFiltersAsString = sourceFiltersAsString + "|" + filterString;
				}
			}
		}
		subQuery.getReportHeader().setAccessFilterCode(sourceFiltersAsString);
		
		// The model's concrete class picks the handler; any other class is rejected with an
		// exception.
		if (model instanceof UnionSubQueryDefinitionModel)
		{
			applyUnionSubQuery(report, (UnionSubQueryDefinitionModel)model);
		}
		else if (model instanceof MinusSubQueryDefinitionModel)
		{
			applyMinusSubQuery(report, (MinusSubQueryDefinitionModel)model, sessionBean);
		}
		else if (model instanceof IntersectSubQueryDefinitionModel)
		{
			applyIntersectSubQuery(report, (IntersectSubQueryDefinitionModel)model, sessionBean);
		}
		else if (model instanceof AppendSubQueryDefinitionModel)
		{
			applyAppendSubQuery(report, (AppendSubQueryDefinitionModel)model);
		}
		else
		{
			throw new Exception("Invalid sub query type: " + model.getClass().getName());
		}
		
		// Done last, after the type handler may have changed the sub-query further.
		if (subQuery.isDataRefreshRequired())
		{
			report.setDataRefreshRequired(true);
		}
	}
	

	/**
	 * Rebuilds the union's field pairing. For each master field that has a link model, the
	 * sub-query field is created or updated, given the master's output location, and recorded as
	 * the child of an association row. Master fields without a link lose their association.
	 * Placement is UNIONALL when duplicates are shown and UNION otherwise.
	 */
	private static void applyUnionSubQuery(ReportWrapperBean report, UnionSubQueryDefinitionModel model) throws Exception
	{
		ReportAssociateBean rab = null;
		for (ReportAssociateBean temp : report.getSubQueryList())
		{
			if (temp.getChildReportId().equals(model.getReportId()))
			{
				rab = temp;
				break;
			}
		}
		
		// Existing association rows are indexed by parent field id so they are reused for the same
		// master field instead of being recreated.
		Map<Integer, ReportAssociateFieldBean> associateFieldMap = new HashMap<Integer, ReportAssociateFieldBean>();
		for (ReportAssociateFieldBean raf : rab.getReportAssociateFields())
		{
			associateFieldMap.put(raf.getParentFieldId(), raf);
		}
		
		ReportWrapperBean subQueryReport = report.getRelatedReports().get(model.getReportId());
		
		// A null link list leaves every master field unlinked, so the association list ends up
		// empty.
		List<UnionLinkFieldModel> list = model.getLinkFields();
		
		ReportFieldBean field = null;
		UnionLinkFieldModel linkFieldModel = null;
		ReportFieldModel subQueryFieldModel = null;
		List<ReportAssociateFieldBean> associateFields = new ArrayList<ReportAssociateFieldBean>();
		
		ReportAssociateFieldBean associateField = null;
		
		Map<Integer, Integer> fieldMap = new HashMap<Integer, Integer>();
		
		Iterator<ReportFieldBean> itr = report.getFields().values().iterator();
		while (itr.hasNext())
		{
			field = itr.next();
			subQueryFieldModel = null;
			linkFieldModel = null;
			
			// The first link model whose master field id equals this field's id supplies the
			// sub-query field.
			if (list != null)
			{
				Iterator<UnionLinkFieldModel> itr2 = list.iterator();
				while (itr2.hasNext())
				{
					linkFieldModel = itr2.next();
					if (field.getFieldId().equals(linkFieldModel.getMasterField().getFieldId()))
					{
						subQueryFieldModel = linkFieldModel.getSubField();
						break;
					}
				}
			}
			
			if (subQueryFieldModel == null)
			{
				continue;
			}
			
			ReportFieldBean subQueryField = null;
			if ((subQueryFieldModel.getFieldId() == null) || Const.ZERO.equals(subQueryFieldModel.getFieldId()))
			{
				subQueryField = createNewField(subQueryReport, subQueryFieldModel);
			}
			else
			{
				subQueryField = subQueryReport.getFields().get(subQueryFieldModel.getFieldId());
				if (subQueryField != null)
				{
					updateExistingField(subQueryReport, subQueryField, subQueryFieldModel);
				}
				else
				{
					log.warn("Existing field " + subQueryFieldModel.getFieldId() + " not found in report");
					subQueryField = createNewField(subQueryReport, subQueryFieldModel);
				}
			}
			// A union needs matching layouts, so the sub-query field copies the master field's
			// location.
			subQueryField.setOutputLocationCode(field.getOutputLocationCode());
			
			fieldMap.put(subQueryField.getFieldId(), subQueryField.getFieldId());
			
			associateField = associateFieldMap.get(field.getFieldId());
			if (associateField == null)
			{
				associateField = new ReportAssociateFieldBean();
				associateField.setAssociationId(rab.getAssociationId());
				associateField.setParentFieldId(field.getFieldId());
			}
			
			// For unions the child filter id slot holds the sub-query field id.
			associateField.setChildFilterId(subQueryField.getFieldId());
			associateFields.add(associateField);
		}
		
		// Replacing the whole list drops rows for master fields that no longer have a link.
		rab.setReportAssociateFields(associateFields);
		
		// Showing duplicates means UNIONALL and stores REMOVEDISTINCT as TRUE on the sub-query.
		String removeDistinct = "FALSE";
		if (model.isShowDuplicateRecords())
		{
			rab.setPlacementCode("UNIONALL");
			removeDistinct = "TRUE";
		}
		else
		{
			rab.setPlacementCode("UNION");			
		}
		
		ReportFormatProcess.saveSingularGenericReportFormat(subQueryReport, "REPORT", 0, "REMOVEDISTINCT", removeDistinct, 0, null, true);
	}
	

	/**
	 * Rebuilds an append join. The placement comes from the join type (LEFT, FULL, INNER; any
	 * other value leaves it unchanged). Association rows are rebuilt from the link models, and
	 * previously linked sub-query fields not named again are removed.
	 */
	private static void applyAppendSubQuery(ReportWrapperBean report, AppendSubQueryDefinitionModel model) throws Exception
	{
		ReportAssociateBean rab = null;
		for (ReportAssociateBean temp : report.getSubQueryList())
		{
			if (temp.getChildReportId().equals(model.getReportId()))
			{
				rab = temp;
				break;
			}
		}
		
		ReportWrapperBean subQueryReport = report.getRelatedReports().get(model.getReportId());
		
		if ("LEFT".equals(model.getJoinType()))
		{
			rab.setPlacementCode("APPENDLEFT");
		}
		else if ("FULL".equals(model.getJoinType()))
		{
			rab.setPlacementCode("APPEND");
		}
		else if ("INNER".equals(model.getJoinType()))
		{
			rab.setPlacementCode("APPENDINNER");
		}
		
		List<ReportAssociateFieldBean> associateFields = new ArrayList<ReportAssociateFieldBean>();
		
		// Sub-query fields currently linked, keyed by id; each link model takes its field out of
		// this map, so whatever remains is no longer linked.
		Map<Integer,ReportFieldBean> subQueryFieldMap = new HashMap<Integer,ReportFieldBean>();
		ReportFieldBean subQueryField = null;
		for (ReportAssociateFieldBean raf : rab.getReportAssociateFields())
		{
			subQueryField = subQueryReport.getFields().get(raf.getChildFilterId());
			if (subQueryField != null)
			{
				subQueryFieldMap.put(subQueryField.getFieldId(), subQueryField);
			}
		}
		
		// A link with neither side is skipped. A link with only a master side gets no child id,
		// and one with only a sub side gets no parent id.
		for (AppendLinkFieldModel linkField : model.getLinkFields())
		{
			if ((linkField.getMasterField() == null) && (linkField.getSubField() == null))
			{
				continue;
			}
			
			ReportAssociateFieldBean associateField = new ReportAssociateFieldBean();
			associateField.setAssociationId(rab.getAssociationId());
			if (linkField.getMasterField() != null)
			{
				associateField.setParentFieldId(linkField.getMasterField().getFieldId());
			}

			// The link operator is stored in the association row's SQL where-clause slot.
			associateField.setSQLWhereClause(linkField.getOperator());
			
			if (linkField.getSubField() != null)
			{
				if ((linkField.getSubField().getFieldId() == null) || Const.ZERO.equals(linkField.getSubField()))
				{
					subQueryField = createNewField(subQueryReport, linkField.getSubField());
				}
				else
				{
					// Taking the field out of the map also marks it as still in use, so it escapes
					// the removal loop below.
					subQueryField = subQueryFieldMap.remove(linkField.getSubField().getFieldId());
					if (subQueryField == null)
					{
						log.warn("ReportFieldBean not found: " + linkField.getSubField().getFieldId());
						subQueryField = createNewField(subQueryReport, linkField.getSubField());
					}
					else
					{
						updateExistingField(subQueryReport, subQueryField, linkField.getSubField());
					}
				}
				associateField.setChildFilterId(subQueryField.getFieldId());
			}
			
			associateFields.add(associateField);
		}
		rab.setReportAssociateFields(associateFields);

		//remove any existing link fields not present
		for (Integer fieldId : subQueryFieldMap.keySet())
		{
			// Whatever is still in the map was linked before but is not named by any link now.
			removeReportField(subQueryReport, fieldId);
		}
		
		// Unlike the union handler, this stores lowercase "true"/"false" from String.valueOf.
		subQueryReport.setMappedFormat("REPORT||REMOVEDISTINCT", String.valueOf(model.isShowDuplicateRecords()));
	}
	

	/**
	 * Sets up a MINUS sub-query with at most one pairing. The master field becomes a filter marked
	 * MINUSFILTER and moved from the plain filters into the sub-filters. The sub-query keeps only
	 * the chosen field, as a COLUMN. One association row links the filter id (parent) to that
	 * field id (child).
	 */
	private static void applyMinusSubQuery(ReportWrapperBean report, MinusSubQueryDefinitionModel model, SessionBean sessionBean) throws Exception
	{
		ReportAssociateBean rab = null;
		for (ReportAssociateBean temp : report.getSubQueryList())
		{
			if (temp.getChildReportId().equals(model.getReportId()))
			{
				rab = temp;
				break;
			}
		}

		ReportWrapperBean subQueryReport = report.getRelatedReports().get(model.getReportId());
		ReportAssociateFieldBean associateField = null;
		// The first existing association row is reused so its identity is kept.
		if (rab.getReportAssociateFields().size() > 0)
		{
			associateField = rab.getReportAssociateFields().get(0);
		}
		
		ReportFilterBean filter = null;
		ReportFieldBean field = null;
		
		ReportFieldModel fieldModel = model.getMasterField();
		
		if (fieldModel != null)
		{
			if ((fieldModel.getFilterId() == null) || Const.ZERO.equals(fieldModel.getFilterId()))
			{
				filter = createFilter(report, fieldModel, sessionBean);
			}
			else
			{
				filter = (ReportFilterBean) report.getFilters().get(fieldModel.getFilterId());
				if (filter == null)
				{
					log.warn("ReportFilterBean not found: " + fieldModel.getFilterId());
					filter = createFilter(report, fieldModel, sessionBean);
				}
				else
				{
					updateExistingFilter(report, filter, fieldModel, sessionBean);
				}
			}
			
			// The alert code is changed before the filter leaves the plain filters map, so it is
			// stored only as a sub-filter.
			filter.setFilterAlertCode("MINUSFILTER");
			
			report.getFilters().remove(filter.getFilterId());
		}
		
		// Sub-filters keyed by the old association parent ids are cleared before the current
		// filter is added.
		for (ReportAssociateFieldBean raf : rab.getReportAssociateFields())
		{
			report.getSubFilters().remove(raf.getParentFieldId());
		}
		if (filter != null)
		{
			report.getSubFilters().put(filter.getFilterId(), filter);
		}
		
		
		// The sub field is created or updated in the sub-query report, not in the master.
		fieldModel = model.getSubField();
		
		if (fieldModel != null)
		{
			if ((fieldModel.getFieldId() == null) || Const.ZERO.equals(fieldModel.getFieldId()))
			{
				field = createNewField(subQueryReport, fieldModel);
			}
			else
			{
				field = subQueryReport.getFields().get(fieldModel.getFieldId());
				if (field == null)
				{
					log.warn("ReportFieldBean not found: " + fieldModel.getFieldId());
					field = createNewField(subQueryReport, fieldModel);
				}
				else
				{
					updateExistingField(subQueryReport, field, fieldModel);
				}
			}
			
			// The single returned column is what the master filter is compared against.
			field.setOutputLocationCode("COLUMN");
		}
		
		// The sub-query's field map is reset and only the linked field is put back, so any other
		// sub-query fields are dropped.
		subQueryReport.setFields(null);
		if (field != null)
		{
			subQueryReport.getFields().put(field.getFieldId(), field);
		}
		
		// A new association row is made only when there is a filter or field to link; an existing
		// row just gets its ids updated.
		if (associateField == null)
		{
			if ((filter != null) || (field != null))
			{
				associateField = new ReportAssociateFieldBean();
				associateField.setAssociationId(rab.getAssociationId());
				
				if (filter != null)
				{
					associateField.setParentFieldId(filter.getFilterId());
				}
				if (field != null)
				{
					associateField.setChildFilterId(field.getFieldId());
				}
			}
		}
		else
		{
			if (filter != null)
			{
				associateField.setParentFieldId(filter.getFilterId());
			}
			if (field != null)
			{
				associateField.setChildFilterId(field.getFieldId());
			}
		}		
		// The association list is replaced so it holds at most this one row.
		rab.setReportAssociateFields(null);
		if (associateField != null)
		{
			rab.getReportAssociateFields().add(associateField);
		}		
	}
	
	
	/**
	 * Same as the minus handler but marks the master filter INTERSECTFILTER; the same rule of one
	 * filter, one column and one association applies.
	 */
	private static void applyIntersectSubQuery(ReportWrapperBean report, IntersectSubQueryDefinitionModel model, SessionBean sessionBean) throws Exception
	{
		ReportAssociateBean rab = null;
		for (ReportAssociateBean temp : report.getSubQueryList())
		{
			if (temp.getChildReportId().equals(model.getReportId()))
			{
				rab = temp;
				break;
			}
		}

		ReportWrapperBean subQueryReport = report.getRelatedReports().get(model.getReportId());
		ReportAssociateFieldBean associateField = null;
		if (rab.getReportAssociateFields().size() > 0)
		{
			associateField = rab.getReportAssociateFields().get(0);
		}
		
		ReportFilterBean filter = null;
		ReportFieldBean field = null;
		
		ReportFieldModel fieldModel = model.getMasterField();
		
		if (fieldModel != null)
		{
			if ((fieldModel.getFilterId() == null) || Const.ZERO.equals(fieldModel.getFilterId()))
			{
				filter = createFilter(report, fieldModel, sessionBean);
			}
			else
			{
				filter = (ReportFilterBean) report.getFilters().get(fieldModel.getFilterId());
				if (filter == null)
				{
					log.warn("ReportFilterBean not found: " + fieldModel.getFilterId());
					filter = createFilter(report, fieldModel, sessionBean);
				}
				else
				{
					updateExistingFilter(report, filter, fieldModel, sessionBean);
				}
			}
			
			// Marked as an intersect filter before it moves to the sub-filters map.
			filter.setFilterAlertCode("INTERSECTFILTER");
			
			report.getFilters().remove(filter.getFilterId());
		}
		
		for (ReportAssociateFieldBean raf : rab.getReportAssociateFields())
		{
			report.getSubFilters().remove(raf.getParentFieldId());
		}
		if (filter != null)
		{
			report.getSubFilters().put(filter.getFilterId(), filter);
		}
		
		
		fieldModel = model.getSubField();
		
		if (fieldModel != null)
		{
			if ((fieldModel.getFieldId() == null) || Const.ZERO.equals(fieldModel.getFieldId()))
			{
				field = createNewField(subQueryReport, fieldModel);
			}
			else
			{
				field = subQueryReport.getFields().get(fieldModel.getFieldId());
				if (field == null)
				{
					log.warn("ReportFieldBean not found: " + fieldModel.getFieldId());
					field = createNewField(subQueryReport, fieldModel);
				}
				else
				{
					updateExistingField(subQueryReport, field, fieldModel);
				}
			}
			
			field.setOutputLocationCode("COLUMN");
		}
		
		// As for minus, only the linked field is kept in the sub-query.
		subQueryReport.setFields(null);
		if (field != null)
		{
			subQueryReport.getFields().put(field.getFieldId(), field);
		}
		
		if (associateField == null)
		{
			if ((filter != null) || (field != null))
			{
				associateField = new ReportAssociateFieldBean();
				associateField.setAssociationId(rab.getAssociationId());
				
				if (filter != null)
				{
					associateField.setParentFieldId(filter.getFilterId());
				}
				if (field != null)
				{
					associateField.setChildFilterId(field.getFieldId());
				}
			}
		}
		else
		{
			if (filter != null)
			{
				associateField.setParentFieldId(filter.getFilterId());
			}
			if (field != null)
			{
				associateField.setChildFilterId(field.getFieldId());
			}
		}
		
		// The association list again ends with at most one row.
		rab.setReportAssociateFields(null);
		if (associateField != null)
		{
			rab.getReportAssociateFields().add(associateField);
		}		
	}
	
	
	/**
	 * Applies refresh settings to the header and schedule. Reports that cannot refresh, and
	 * TIME-type KPIs, get schedule type NONE; others take AUTO or MANUAL from the model, with any
	 * other value becoming NONE.
	 */
	public static void applyReportRefreshSettingsModel(ReportWrapperBean report, ReportRefreshSettingsModel model)
	{
		boolean reportRefreshable = report.canRefresh();
		ReportHeaderBean reportHeader = report.getReportHeader();

		if (reportRefreshable)
		{
			if ("AUTO".equals(model.getRefreshType()) || "MANUAL".equals(model.getRefreshType()))
			{
				reportHeader.setScheduleTypeCode(model.getRefreshType());
			}
			else
			{
				reportHeader.setScheduleTypeCode("NONE");
			}
						
			// A TIME KPI overrides the chosen schedule type, but the AUTO schedule details below
			// are still copied when AUTO was chosen.
			if ("TIME".equals(report.getMappedFormat("KPI||KPITYPE")))
			{
				reportHeader.setScheduleTypeCode("NONE");
			}
			// Frequency, day, minutes, time zone and start time are copied one by one and then
			// consolidated into the schedule.
			if ("AUTO".equals(model.getRefreshType()))
			{
				report.getRefresh().getTsb().setFrequencyTypeCode(model.getRefreshFrequency());
				report.getRefresh().getTsb().setFrequencyCode(model.getRefreshFrequencyCode());
				report.getRefresh().getTsb().setFrequencyUnit(model.getRefreshFrequencyUnit());
				report.getRefresh().setDayOfWeek(model.getRefreshDayOfWeek());
				report.getRefresh().setMinutes(model.getRefreshMinutes());
				report.getRefresh().setAdvanced(model.isRefreshAdvanced());
				report.getRefresh().getTsb().setLocalTimezoneCode(model.getRefreshTimeZone());
				report.getRefresh().getStartTime().setH(model.getRefreshTimeHours());
				report.getRefresh().getStartTime().setM(model.getRefreshTimeMinutes());
				
				report.getRefresh().consolidate();
			}
		}
		else
		{
			reportHeader.setScheduleTypeCode("NONE");
		}
	}
	
	
	/**
	 * Copies save-dialog choices onto the header: name, category, tags, access and ownership,
	 * display method, refresh role, broadcast, web service, email, security, private access list
	 * and export options. Content-management loading errors and org-cache failures are thrown as
	 * ActionErrorsException.
	 */
	@SuppressWarnings("unchecked")
	public static void applyReportSaveModel(ReportWrapperBean report, ReportSaveInfoModel model, SessionBean sessionBean) throws ActionErrorsException
	{
		ReportHeaderBean reportHeader = report.getReportHeader();
			
		reportHeader.setReportName(model.getReportName());
		reportHeader.setReportDescription(model.getReportDescription());
		
		// ADHOC reports keep their category and sub-category.
		if (!"ADHOC".equals(report.getReportHeader().getRoleCode()))
		{
			reportHeader.setCategoryCode(model.getCategoryCode());
			reportHeader.setSubCategoryCode(model.getSubCategoryCode());
		}
		
		// A non-null result means content management could not be loaded, and the save stops here.
		ActionErrors errors = MIReportProcess.loadContentManagement(report);
		if (errors != null)
		{
			throw new ActionErrorsException(errors);
		}
		
		OrgCache orgCache = null;
		try
		{
			orgCache = OrgCache.getInstance();
		}
		catch (Exception e)
		{
			log.error("Error: " + e, e);
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"), e);
		}
		// Tags are resolved through the org cache and keyed by their second value, so they are
		// held in that key's sorted order; codes the cache does not know are dropped.
		SortedMap<String, RefCodeUtilBean> tags = new TreeMap<String, RefCodeUtilBean>();
		List codes = model.getTagCodes();
		if (codes != null)
		{
			for(Map map : (List<Map>) codes)
			{
				RefCodeUtilBean rcu = orgCache.getOrgRefCode(reportHeader.getIpOrg(), "TAG", (String) map.get("code"));
				if (rcu != null)
				{
					tags.put(rcu.getValue2(), rcu);
				}
			}
		}
		reportHeader.setTags(tags);

		// The previous access code is kept so ownership moves only when the access code actually
		// changes.
		String existingExternalAccessCode = reportHeader.getExternalAccessCode();
		reportHeader.setExternalAccessCode(model.getAccessCode());
		
		// Switching to PERSONAL makes the current person the owner; switching to CORPORATE makes
		// the person-search org the owner. Keeping the same code leaves the owner unchanged.
		if ("PERSONAL".equals(reportHeader.getExternalAccessCode()) && !"PERSONAL".equals(existingExternalAccessCode))
		{
			reportHeader.setIpOwner(sessionBean.getPrsnBean().getIpPerson());
		}
		else if ("CORPORATE".equals(reportHeader.getExternalAccessCode()) && !"CORPORATE".equals(existingExternalAccessCode))
		{
			reportHeader.setIpOwner(sessionBean.getPersonSearchIpOrg());
		}
		
		// Hidden from the browse page means HEADERFOOTER. Otherwise DASHBOARD is used when asked
		// for and allowed, and STANDARD in every other case.
		if (model.isDisplayedOnBrowsePage())
		{
			// Dashboard display needs the REPORTDASHBOARD function and is not used for Jasper or
			// Birt reports.
			boolean reportCanUseDashboard = sessionBean.getCurrRole().hasFunction("REPORTDASHBOARD") && !report.isJasper() && !report.isBirt();
			if (reportCanUseDashboard && model.isDisplayedOnDashboard())
			{
				reportHeader.setDisplayMethodCode("DASHBOARD");
			}
			else
			{
				reportHeader.setDisplayMethodCode("STANDARD");
			}
		}
		else
		{
			reportHeader.setDisplayMethodCode("HEADERFOOTER");
		}
		
		// KPI reports keep their role and schedule; only other refreshable reports are changed
		// below.
		boolean kpiReport = "KPI".equals(report.getReportHeader().getRoleCode());
		if (!kpiReport)
		{
			if (report.canRefresh())
			{
				// AUTO or MANUAL refresh makes the report MI; any other choice makes it
				// OPERATIONAL with a MANUAL schedule.
				if ("AUTO".equals(model.getRefreshType()) || "MANUAL".equals(model.getRefreshType())) 
				{
					reportHeader.setRoleCode("MI");
					reportHeader.setScheduleTypeCode(model.getRefreshType());
				}
				else
				{
					//can not automatically refresh
					reportHeader.setRoleCode("OPERATIONAL");
					reportHeader.setScheduleTypeCode("MANUAL");
				}
				
				if ("AUTO".equals(model.getRefreshType()))
				{
					TaskScheduleBean scheduleBean = report.getRefresh().getTsb();
					ReportBroadcastProcess.applyFrequencyScheduleModel(scheduleBean, model.getRefreshSchedule(), report.getSource().getLocalTimezoneCode());
					// The schedule bean is updated from the model in place, then wrapped in a new
					// ScheduleWrapperBean.
					report.setRefresh(new ScheduleWrapperBean(scheduleBean));
				}
			}
		}
		
		// Subscribe and broadcast are each honoured only when the role has BROADCAST and the
		// source allows that option; the model's choice is ignored otherwise.
		boolean subscribe = false;
		boolean broadcast = false;
		if (sessionBean.getCurrRole().hasFunction("BROADCAST"))
		{
			if (report.getSource().isPermitted(2))
			{
				subscribe = model.isSubscribe();
			}
			if (report.getSource().isPermitted(1))
			{
				broadcast = model.isBroadcast();
			}
		}
		// The two flags map to one code: both give BROADCASTSUBSCRIBE, and otherwise
		// SUBSCRIBEONLY, BROADCASTONLY or NONE.
		if (subscribe)
		{
			if (broadcast)
			{
				reportHeader.setBroadcastAccessCode("BROADCASTSUBSCRIBE");
			}
			else
			{
				reportHeader.setBroadcastAccessCode("SUBSCRIBEONLY");
			}
		}
		else if (broadcast)
		{
			reportHeader.setBroadcastAccessCode("BROADCASTONLY");
		}
		else
		{
			reportHeader.setBroadcastAccessCode("NONE");
		}
		
		// A web service name is kept only for CORPORATE reports whose role has MULTICAST; every
		// other case clears it.
		if ("CORPORATE".equals(reportHeader.getExternalAccessCode()) && sessionBean.getCurrRole().hasFunction("MULTICAST"))
		{
			if (model.isWebServices())
			{
				reportHeader.setExecutionObjectName(model.getWebServiceName());
			}
			else
			{
				reportHeader.setExecutionObjectName(null);
			}
		}
		else
		{
			reportHeader.setExecutionObjectName(null);
		}
		
		if (sessionBean.getCurrRole().hasFunction("REPORTEMAIL"))
		{
			reportHeader.setAdhocEmailEnabled(model.isEmail());
		}
		else
		{
			reportHeader.setAdhocEmailEnabled(false);
		}
		
		// The model's email security code is used only when broadcast, subscribe or ad hoc email
		// is on; otherwise it is set to NOACCESS.
		if (broadcast || subscribe || reportHeader.isAdhocEmailEnabled())
		{
			reportHeader.setExternalSecurityCode(model.getEmailSecurity());
		}
		else
		{
			reportHeader.setExternalSecurityCode("NOACCESS");
		}
		
		// PERSONAL reports get their private access list rebuilt from the model; other access
		// codes clear it.
		if ("PERSONAL".equals(reportHeader.getExternalAccessCode()))
		{
			List<AccessLevelBean> list = new ArrayList<AccessLevelBean> ();
			List<AccessLevelModel> accessList = model.getPrivateReportAccessList();
			if (accessList != null)
			{
				for (AccessLevelModel alm : accessList)
				{
					AccessLevelBean alb = new AccessLevelBean();
					alb.setAccessSubjectCode(alm.getSubjectType());
					alb.setAccessGroupId(alm.getSubjectId());
					// OWNER access is stored as EDIT; other levels are stored as given.
					if ("OWNER".equals(alm.getAccessLevel()))
					{
						alb.setAccessLevelCode("EDIT");
					}
					else
					{
						alb.setAccessLevelCode(alm.getAccessLevel());
					}
					alb.setEntityTypeCode("PRIVATEREPORT");
					alb.setEntityId(reportHeader.getReportId());
					
					list.add(alb);
				}
			}
			report.setPrivateReportAccessList(list);
		}
		else
		{
			report.setPrivateReportAccessList(null);
		}
		
		// The access-filter load flag is stored as "true"/"false"; export options are stored
		// exactly as the model gives them.
		report.setMappedFormat("REPORT||ACCESS_FILTER_LOAD_ENABLED", model.isAccessFilterLoadEnabled() ? "true" : "false");
		report.setMappedFormat("REPORT||EXPORTCSV", model.getCsvExport());
		report.setMappedFormat("REPORT||EXPORTDOC", model.getDocExport());
		report.setMappedFormat("REPORT||EXPORTPDF", model.getPdfExport());
		report.setMappedFormat("REPORT||EXPORTEXCEL", model.getExcelExport());
	}
	
	
	/**
	 * Returns the report to an empty starting state and optionally saves it. It returns null on
	 * success or the ActionErrors to show; exceptions are logged and turned into error.process
	 * instead of being thrown.
	 */
	public static ActionErrors resetReport(ReportWrapperBean report, SessionBean sessionBean, boolean saveReport)
	{
		ActionErrors errors = null;
		log.debug("Entering resetReport()");
		try
		{
			// Ids are copied so removeReportField, which changes the map and cascades into related
			// reports, can run for each field safely.
			List<Integer> idList = new ArrayList<Integer>(report.getFields().keySet());
			for (Integer fieldId : idList)
			{
				removeReportField(report, fieldId);
			}
			report.setFields(null);
			
			// Calculated fields are removed and the report summary is replaced with an empty one.
			report.removeCalculatedFields();
			report.setReportSummary(new ReportSummary());
			
			// Stored procedures keep only filters whose template is a PARAMETER relationship;
			// drag-drop SQL and MDX reports keep all filters, and every other kind loses all of
			// them.
			if (report.isStoredProcedure())
			{
				//remove all filters apart from the parameters
				Iterator<Integer> itr = report.getFilters().keySet().iterator();
				while (itr.hasNext())
				{
					Integer filterId = itr.next();
					ReportFieldTemplateBean ftb = report.getTemplateForFilter(filterId);
					if (!"PARAMETER".equals(ftb.getRefRltshpTypeCode()))
					{
						itr.remove();
					}
				}
			}
			else if (!report.isDragDropSql() && !report.isMDX())
			{
				report.setFilters(null);
			}
			
			// Parameter filters, formats, associations, related reports, charts and group filters
			// are all cleared.
			report.setParamFilters(null);
			report.setReportFormatList(null);
			report.setRabList(null);
			report.setRelatedReports(null);
			
			report.getReportDefinition().setChartObjects(null);
			
			report.setGroupFilters(null);
			report.getAdvFuncUserPromptedParams().clear();
			
			report.removeAllViewLevelFilterGroups();
			
			// Field-level converters and field-level parameters are removed; entries for other
			// entity types are kept.
			Iterator<ReportFieldConverterBean> itr = report.getConverters().iterator();
			while (itr.hasNext())
			{
				ReportFieldConverterBean converter = itr.next();
				if ("REPORTFIELD".equals(converter.getEntityTypeCode()))
				{
					itr.remove();
				}
			}
			
			Iterator<ReportFieldParameterBean> itr2 = report.getReportFieldParameters().iterator();
			while (itr2.hasNext())
			{
				ReportFieldParameterBean parameter = itr2.next();
				if ("REPORTFIELD".equals(parameter.getEntityTypeCode()))
				{
					itr2.remove();
				}
			}
			
			ReportHeaderBean reportHeader = report.getReportHeader();
			
			// Header defaults for a fresh report: operational role, column layout, chart-and-table
			// template, no row limit, no totals, no broadcast and manual schedule.
			reportHeader.setRoleCode("OPERATIONAL");
			reportHeader.setDataOutputCode("COLUMN");
			
			reportHeader.setRelatedReportsFlag(Boolean.FALSE);
			
			reportHeader.setReportTemplateCode("REPORTANDCHART");
			reportHeader.setMaxRowReturnedCount(Const.ZERO);
			
			// Users who may create corporate reports get a CORPORATE report owned by their search
			// org; others get a PERSONAL report owned by themselves.
			if (sessionBean.getCurrRole().isCRUD("REPORTCORPORATE", "C"))
			{
				reportHeader.setExternalAccessCode("CORPORATE");
				reportHeader.setIpOwner(sessionBean.getPersonSearchIpOrg());
			}
			else
			{
				reportHeader.setExternalAccessCode("PERSONAL");
				reportHeader.setIpOwner(sessionBean.getPrsnBean().getIpPerson());
			}
			
			reportHeader.setUpdateTypeCode("DUPLICATE");
			reportHeader.setRowGrandTotalFlag(Boolean.FALSE);
			reportHeader.setColumnGrandTotalFlag(Boolean.FALSE);
			reportHeader.setDisplayMethodCode("DASHBOARD");
			reportHeader.setBroadcastAccessCode("NONE");
			reportHeader.setScheduleTypeCode("MANUAL");
			reportHeader.setDrillCode("NODRILL");
			// Drill-down is turned on only when the report allows it for this session; otherwise
			// the drill code stays NODRILL.
			if (report.isDrillDownAllowed(sessionBean))
			{
				reportHeader.setDrillCode("DRILLDOWN");
			}
			reportHeader.setExternalSecurityCode("USERVALIDATE");
			reportHeader.setAdhocEmailEnabled(true);
			
			report.setDrillDownMap(null);
			
			if (saveReport)
			{
				errors = ReportSaveProcess.saveReport(report, sessionBean);
				if (errors != null)
				{
					return errors;
				}
			}
			// The cached data is cleared only after a successful save, since a save error returns
			// earlier.
			report.setDataSet(null);
			report.setResultSet(null);
		}
		catch (Exception e)
		{
			log.error("Error: " + e, e);
			errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
			return errors;
        }
		log.debug("resetReport() completed successfully");
		return null;
	}
	
	/**
	 * Resets formatting while keeping structural format rows: chart rows, append-link rows, edit
	 * row limit, remove-distinct and edit-data-refresh settings. Field converters, prompted
	 * advanced-function parameters and field parameters are dropped, each field's formatting is
	 * reset, and every sub-query is reset recursively without saving. Errors come back as
	 * ActionErrors.
	 */
	public static ActionErrors resetReportFormat(ReportWrapperBean report, SessionBean sessionBean, boolean saveReport)
	{
		ActionErrors errors = null;
		log.debug("Entering resetReportFormat()");
		try
		{
			Iterator<ReportFormatBean> itr = report.getReportFormatList().iterator();
			while (itr.hasNext())
			{
				ReportFormatBean rfb = itr.next();
				// Append-link rows must stay or master fields would lose their link to child
				// fields; the report-level query settings stay because they affect the data, not
				// its display.
				if ("CHART".equals(rfb.getEntityCode()) ||
					("REPORTFIELD".equals(rfb.getEntityCode()) && ("APPENDLINKREPORT".equals(rfb.getFormatTypeCode()) || "APPENDLINKFIELD".equals(rfb.getFormatTypeCode()))) ||
					("REPORT".equals(rfb.getEntityCode()) && "EDITROWLIMIT".equals(rfb.getFormatTypeCode())) ||
					("REPORT".equals(rfb.getEntityCode()) && "REMOVEDISTINCT".equals(rfb.getFormatTypeCode())) ||
					("REPORT".equals(rfb.getEntityCode()) && "EDITDATAREFRESH".equals(rfb.getFormatTypeCode())))
				{	
					//keep
					continue;
				}
				//remove
				itr.remove();		
			}
			
			Iterator<ReportFieldConverterBean> itr2 = report.getConverters().iterator();
			while (itr2.hasNext())
			{
				ReportFieldConverterBean converter = itr2.next();
				if ("REPORTFIELD".equals(converter.getEntityTypeCode()))
				{
					itr2.remove();
				}
			}
			
			report.getAdvFuncUserPromptedParams().clear();
				
			Iterator<ReportFieldParameterBean> itr3 = report.getReportFieldParameters().iterator();
			while (itr3.hasNext())
			{
				ReportFieldParameterBean parameter = itr3.next();
				if ("REPORTFIELD".equals(parameter.getEntityTypeCode()))
				{
					itr3.remove();
				}
			}
			
			Collection<ReportFieldBean> fields = report.getFields().values();
			for (ReportFieldBean field : fields)
			{
				resetFieldFormatting(report, field);
			}
			
			// Only entries that are ReportFilterBean instances are passed to the filter format
			// hook.
			for (Object filter : report.getFilters().values())
			{
				if (filter instanceof ReportFilterBean)
				{
					applyReportFilterFormat(report, (ReportFilterBean) filter);
				}
			}
			
			
			Iterator<ReportWrapperBean> subQueryItr = report.getSubQueryReports().values().iterator();
			while (subQueryItr.hasNext())
			{
				ReportWrapperBean subQueryReport = subQueryItr.next();
				// Sub-queries are reset with saving off; the master save below covers them, and
				// the first error stops the loop.
				errors = resetReportFormat(subQueryReport, sessionBean, false);
				if (errors != null)
				{
					return errors;
				}
			}
			
			//persist the report definition
			if (saveReport)
			{
				errors = ReportSaveProcess.saveReport(report, sessionBean);
				if (errors != null)
				{
					return errors;
				}
			}
		}
		catch (Exception e)
		{
			log.error("Error: " + e, e);
			errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
			return errors;
		}
		log.debug("resetReportFormat() completed successfully");
		return null;
	}
	

	/**
	 * Resets the formatting of one field: its format rows (except append-link rows), converters
	 * and parameters, then its heading and types. The same is done for the append-linked child
	 * field, without saving. Errors come back as ActionErrors.
	 */
	public static ActionErrors resetFieldFormat(ReportWrapperBean report, Integer fieldId, SessionBean sessionBean, boolean saveReport)
	{
		ActionErrors errors = null;
		log.debug("Entering resetFieldFormat()");
		try
		{
			Iterator<ReportFormatBean> itr = report.getReportFormatList().iterator();
			while (itr.hasNext())
			{
				ReportFormatBean rfb = itr.next();
				if ("REPORTFIELD".equals(rfb.getEntityCode()) && fieldId.equals(rfb.getEntityId()))
				{
					// Append-link rows are kept so the field stays linked to its child report.
					if ("APPENDLINKREPORT".equals(rfb.getFormatTypeCode()) || "APPENDLINKFIELD".equals(rfb.getFormatTypeCode()))
					{	
						//keep
						continue;
					}
					//remove
					itr.remove();		
				}
			}
			
			Iterator<ReportFieldConverterBean> itr2 = report.getConverters().iterator();
			while (itr2.hasNext())
			{
				ReportFieldConverterBean converter = itr2.next();
				if ("REPORTFIELD".equals(converter.getEntityTypeCode()) && fieldId.equals(converter.getEntityId()))
				{
					itr2.remove();
				}
			}
			
			Iterator<ReportFieldParameterBean> itr3 = report.getReportFieldParameters().iterator();
			while (itr3.hasNext())
			{
				ReportFieldParameterBean parameter = itr3.next();
				if ("REPORTFIELD".equals(parameter.getEntityTypeCode()) && fieldId.equals(parameter.getEntityId()))
				{
					itr3.remove();
				}
			}
			
			ReportFieldBean field = report.getFields().get(fieldId);
			if (field != null)
			{
				resetFieldFormatting(report, field);
			}
			
			
			// Both the child report id and child field id are needed to reset the linked field; a
			// missing related report skips that step.
			Integer subQueryId = report.getAppendChildReportId(fieldId);
			Integer subQueryFieldId = report.getAppendChildFieldId(fieldId);
			if (subQueryId != null && subQueryFieldId != null)
			{
				ReportWrapperBean subQueryReport = report.getRelatedReports().get(subQueryId);
				if (subQueryReport != null)
				{
					errors = resetFieldFormat(subQueryReport, subQueryFieldId, sessionBean, false);
					if (errors != null)
					{
						return errors;
					}
				}
			}
			
			//persist the report definition
			if (saveReport)
			{
				errors = ReportSaveProcess.saveReport(report, sessionBean);
				if (errors != null)
				{
					return errors;
				}
			}
		}
		catch (Exception e)
		{
			log.error("Error: " + e, e);
			errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
			return errors;
		}
		log.debug("resetReportFormat() completed successfully");
		return null;
	}
	
	/**
	 * Clears the field's heading, custom formatter and converted type, then calls
	 * ReportSaveProcess.updateFieldFormat for the field with those values cleared.
	 */
	private static void resetFieldFormatting(ReportWrapperBean report, ReportFieldBean field) throws Exception
	{
		field.setColumnHeading(null);
		field.setCustomDataType(null);
		field.setConvertedDataType(null);
		
		ReportSaveProcess.updateFieldFormat(report, field.getFieldId());
		
	}
	
	private static void applyReportFilterFormat(ReportWrapperBean report, ReportFilterBean filter) throws Exception
	{
	}
	
	
	/**
	 * Creates or updates a calculated-field template and returns it. A null or zero id creates
	 * one, and a known id updates it. An unknown id logs a warning and creates a new template.
	 * Failures become ActionErrorsException with the exception message as the error key. Existing
	 * fields on the template then take its field type.
	 */
	public static ReportFieldTemplateBean applyCalculatedFieldModel(ReportWrapperBean report, CalculatedFieldModel r, SessionBean sessionBean) throws ActionErrorsException
	{
		ReportFieldTemplateBean template = null;
		if ((r.getFieldTemplateId() == null) || Const.ZERO.equals(r.getFieldTemplateId()))
		{
			try
			{
				template = createCalculatedField(report, r, sessionBean);
			}
			catch (Exception e)
			{
				log.warn("Error: " + e, e);
				throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError(e.getMessage()), e);
			}
		}
		else 
		{
			template = report.getReportFieldTemplates().get(r.getFieldTemplateId());
			if (template != null)
			{
				try
				{
					updateCalculatedField(report, template, r, sessionBean);
				}
				catch (Exception e)
				{
					log.warn("Error: " + e, e);
					throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError(e.getMessage()), e);
				}
			}
			else
			{
				log.warn("Existing calculated field " + r.getFieldTemplateId() + " not found in report");
				try
				{
					template = createCalculatedField(report, r, sessionBean);
				}
				catch (Exception e)
				{
					log.warn("Error: " + e, e);
					throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError(e.getMessage()), e);
				}
			}
		}
			
		// The template may have changed between MEASURE and DIMENSION, so every field built on it
		// is brought in line.
		for (ReportFieldBean field : report.getFields().values())
		{
			if (field.getFieldTemplateId().equals(template.getFieldTemplateId()))
			{
				field.setFieldTypeCode(template.getFieldTypeCode());
			}
		}
		return template;
	}

	
	/**
	 * Builds a new report-level calculated template, validates it through updateCalculatedField,
	 * and only then adds it to the report, so a failed formula leaves the report's template map
	 * unchanged.
	 */
	private static ReportFieldTemplateBean createCalculatedField(ReportWrapperBean report, CalculatedFieldModel model, SessionBean sessionBean) throws Exception
	{
		ReportFieldTemplateBean template = new ReportFieldTemplateBean();
		template.setViewId(report.getReportHeader().getViewId());
		
		template.setShortDescription(model.getFieldName());
		template.setLongDescription(template.getShortDescription());
				
		// The sort order is one past the highest among report-level calculated templates (simple,
		// custom-function and SQL). For example orders 3 and 7 give 8, and none gives 1.
		int sortOrderCounter = 0;
		for (ReportFieldTemplateBean template2 : report.getReportFieldTemplates().values())
		{
			if ("CALCFIELDSIMPLE".equals(template2.getRefRltshpTypeCode()) || "CUSTOMFUNCTIONREPORT".equals(template2.getRefRltshpTypeCode())
					|| "SQLREPORT".equals(template2.getRefRltshpTypeCode()))
			{
				if (template2.getSortOrder() != null && template2.getSortOrder() > sortOrderCounter)
				{
					sortOrderCounter = template2.getSortOrder();
				}
			}
		}
		template.setSortOrder(new Integer(sortOrderCounter+1));
		
		String columnName = template.getShortDescription();
		if (columnName == null) columnName = "";
		// Drops every non-word character, so "Total (net) %" becomes "Totalnet"; a name left empty
		// falls back to the mi.text.calcfield resource string.
		columnName = columnName.replaceAll("\\W", "");
		if (columnName.trim().length() == 0)
		{
			columnName = UtilString.getResourceString("mi.text.calcfield");
		}
		template.setColumnName(columnName); 
		
		// Each new template gets a fresh field template id and a random UUID.
		template.setFieldTemplateId(MIViewProcess.getNextFieldTemplateId(null));
		template.setFieldUUID(UUID.randomUUID().toString());
		
		template.setAssociatedReportId(report.getReportId());
		template.setStatusCode("OPEN");
		template.setDisplayPermitted(true);
		template.setCalculationPermitted(false);
		template.setGroupingPermitted(false);
		template.setSortPermitted(true);
		template.setDrillAnywherePermitted(true);
		template.setAccessCode("GLOBAL");
		
		updateCalculatedField(report, template, model, sessionBean);
		
		report.addReportFieldTemplate(template.getFieldTemplateId(), template);
		
		return template;
	}

	/**
	 * Turns a JSON array of [type, data] pairs into the stored TYPE[data] string. FIELD, FIELDID
	 * and VALUE data are escaped, backslashes first and then "]". For example ["VALUE","a]b"]
	 * becomes VALUE[a\]b]. Escaping "]" first would have its added backslash doubled by the second
	 * step. Bad JSON is logged and the template is left unchanged.
	 */
	public static void parseCalculatedFieldFormula(ReportFieldTemplateBean template, String newCalcValue)
	{
	    try
		{
	    	JSONArray jsonFormulaArray = new JSONArray(newCalcValue);
			
			StringBuilder formulaBuilder = new StringBuilder();
			JSONArray chunk = null;
			String formulaTypeName = null;
			String formulaTypeData = null;
			for (int i = 0; i < jsonFormulaArray.length(); i++)
			{
				chunk = jsonFormulaArray.getJSONArray(i);
				formulaTypeName = chunk.getString(0);
				formulaTypeData = chunk.getString(1);
				if ("FIELD".equals(formulaTypeName) ||
				    "FIELDID".equals(formulaTypeName) ||
					"VALUE".equals(formulaTypeName))
				{
					formulaTypeData = formulaTypeData.replace("\\", "\\\\").replace("]", "\\]");
				}
				
				formulaBuilder.append(formulaTypeName).append("[")
							  .append(formulaTypeData).append("]");
			}
			
			template.setValidationFunctionName(formulaBuilder.toString());
		}
		catch (JSONException e)
		{
			log.error("Error: " + e, e);
		}	
	}
	
	
    /**
     * Sets the template's formula and types for one of three calculated kinds: a simple formula
     * whose type the validator works out, a custom function call, or freehand SQL checked against
     * the database. Any other kind only gets its name and relationship code.
     */
    @SuppressWarnings("unchecked")
    private static void updateCalculatedField(ReportWrapperBean report, ReportFieldTemplateBean template, CalculatedFieldModel model, SessionBean sessionBean) throws Exception
	{    	
    	template.setShortDescription(model.getFieldName());    	
    	
    	template.setRefRltshpTypeCode(model.getCalculatedFieldType());

		if ("CALCFIELDSIMPLE".equals(template.getRefRltshpTypeCode()))
		{	
			// The JSON formula is encoded into the escaped TYPE[value] string before being
			// validated.
			String csvValue = parseFormulaList(model.getFormula());
			template.setValidationFunctionName(csvValue);
			
			Integer sourceId = report.getSource().getSourceId();
			
			CalculatedFieldCallback callback = CalculatedFieldCallback.standardCallback(report);
			
			// OLAP sources are validated as non-transactional.
			boolean isTransactional = !report.isOlapSource();
			CalculatedFieldValidator validator = new CalculatedFieldValidator(template.getValidationFunctionName(), callback, sourceId, isTransactional,true);
			CalculatedFieldCallback.DataType dataType = validator.getDataType();
			
			// The validator's type is mapped to a java.sql.Types constant so getColumnType can set
			// the template's data types from it.
			Integer sqlDataType = null;
			switch (dataType)
			{
				case BOOLEAN:
					sqlDataType = new Integer(Types.BIT);
					break;
				case NUMERIC:
					sqlDataType = new Integer(Types.NUMERIC);
					break;
				case TEXT:
					sqlDataType = new Integer(Types.VARCHAR);
					break;
				case DATE:
					sqlDataType = new Integer(Types.DATE);
					break;
				case TIME:
					sqlDataType = new Integer(Types.TIME);
					break;
				case TIMESTAMP:
					sqlDataType = new Integer(Types.TIMESTAMP);
					break;
				// An unmapped type leaves sqlDataType null; getColumnType is then skipped and the
				// template keeps its earlier types.
				default:
					break;
			}
			
			if (sqlDataType != null)
			{
				MIReportProcess.getColumnType(sqlDataType.intValue(), template, sourceId, null);
			}
			
			// A numeric result makes the simple formula a MEASURE; any other type makes it a
			// DIMENSION.
			if ("NUMERIC".equals(template.getConvertedDataType()))
			{
				template.setFieldTypeCode("MEASURE");
			}
			else
			{
				template.setFieldTypeCode("DIMENSION");
			}
		}
		else if ("CUSTOMFUNCTIONREPORT".equals(template.getRefRltshpTypeCode()))
		{
			String functionId = model.getFunctionId();

			CustomFunction function = CustomFunctionList.getInstance().getFunction(functionId);
			// An unknown function id clears the formula instead of raising an error.
			if (function == null)
			{
				template.setValidationFunctionName(null);
			}
			else
			{
				// Each parameter map gives one entry keyed by its index and encoded as
				// index|option|value. Braces in the value are escaped because braces delimit
				// arguments.
				List parameters = model.getParameters();
				Map<Integer,String> parameterMap = new HashMap<Integer,String>();
				if (parameters != null)
				{
					for(Map map : (List<Map>) parameters)
					{
						Number index = (Number) map.get("index");
						
						String value = index.intValue() + "|";
						Object tempValue = map.get("option");
						if (tempValue != null)
						{
							value = value + tempValue;
						}
						
						value = value + "|";
						tempValue = map.get("value");
						if (tempValue != null)
						{
							value = value + tempValue.toString().replace("{", "\\{").replace("}", "\\}");
						}
						parameterMap.put(Integer.valueOf(index.intValue()), value);
					}
				}
				
				// Builds Name[{arg}{arg}...] in the function's argument order, with {} for
				// arguments not supplied. For example arguments 0 and 1 with only index 1 given
				// (option A, value b{c) give Name[{}{1|A|b\{c}].
				StringBuilder customFunctionSyntax = new StringBuilder();
				customFunctionSyntax.append(function.getName());
				customFunctionSyntax.append("[");
				for (CustomFunction.Argument argument : function.getArguments())
				{
					customFunctionSyntax.append("{");
					String param = parameterMap.get(argument.getIndex());
					if (param != null)
					{
						customFunctionSyntax.append(param);
					}
					customFunctionSyntax.append("}");					
				}
				customFunctionSyntax.append("]");
				template.setValidationFunctionName(customFunctionSyntax.toString());
				
				// Text and geometry results are always DIMENSION; numeric, date, time and
				// timestamp results take the field type chosen in the model.
				switch (function.getReturnType())
				{
					case TEXT:
						template.setDataTypeCode("VARCHAR");
						template.setFieldTypeCode("DIMENSION");
						break;
					case NUMERIC:
						template.setDataTypeCode("DECIMAL");
						template.setFieldTypeCode(model.getFieldType());
						break;
					case DATETIME: 
					case TIMESTAMP: 
						template.setDataTypeCode("TIMESTAMP");
						template.setFieldTypeCode(model.getFieldType());
						break;
					case DATE:
						template.setDataTypeCode("DATE");
						template.setFieldTypeCode(model.getFieldType());
						break;
					case TIME:
						template.setDataTypeCode("TIME");
						template.setFieldTypeCode(model.getFieldType());
						break;
					case GEOMETRY:
						template.setDataTypeCode("GISGEOMETRY");
						template.setFieldTypeCode("DIMENSION");
						break;
					default:
						break;
				}
				
				//keep the field type chosen above across the column type initialisation
				String fieldType = template.getFieldTypeCode();
				MIReportProcess.initialiseColumnType(template);
				template.setFieldTypeCode(fieldType);
			}
		}
		else if ("SQLREPORT".equals(template.getRefRltshpTypeCode()))
		{
			// The SQL clause replaces any formula, and the database check must succeed before
			// types are set; a failure is thrown with the database's error text.
			String sql = model.getFormulaSQL();
			template.setSQLClause(sql);
			template.setValidationFunctionName(null);
			
			Map<String, Object> map = validateFreehandSQL(report, template, sessionBean);
			if ("ERROR".equals(map.get("RESULT")))
			{
				throw new Exception((String) map.get("ERROR"));
			}
			
			
			// The result map's DATA_TYPE and DATA_TYPE_NAME give the column type used to set the
			// template's data types.
			int columnType = ((Integer)map.get("DATA_TYPE")).intValue();
			String columnTypeName = (String)map.get("DATA_TYPE_NAME");
			
			MIReportProcess.getColumnType(columnType, template, report.getReportHeader().getSourceId(), columnTypeName);
			
			// Only numeric and date/time results may take the model's field type; other types keep
			// what getColumnType set.
			String dataType = template.getConvertedDataType();
			if ("NUMERIC".equals(dataType) || "DATE".equals(dataType) || "TIME".equals(dataType) || "TIMESTAMP".equals(dataType))
			{
				template.setFieldTypeCode(model.getFieldType());
			}
		}
	}
	
	
	/**
	 * Parses the template's stored formula into [type, value] pairs.
	 */
	public static List<List<String>> parseFormula(ReportFieldTemplateBean template)
	{
		return parseFormula(template.getValidationFunctionName());
	}
	
	
	/**
	 * The inverse of parseFormulaList. Each TYPE[value] match gives a [type, value] pair, with
	 * escapes removed from FIELD, FIELDID and VALUE parts. For example VALUE[a\]b] gives
	 * ["VALUE","a]b"]. The formula must not be null.
	 */
	public static List<List<String>> parseFormula(String formula)
	{
		Matcher typeMatcher = MIReportGeneratorProcess.CALC_FIELD_PATTERN.matcher(formula);
		
		List<List<String>> list = new ArrayList<List<String>>();
		List<String> typeList = null;
		while (typeMatcher.find()) { 
			String type = typeMatcher.group(1); 
		    String value = typeMatcher.group(2); 
		    if ("FIELD".equals(type) ||
	    		"FIELDID".equals(type) ||
	    		"VALUE".equals(type))
		    {
		    	// Escapes are undone in reverse order to encoding: "\]" first, then "\\".
		    	value = value.replace("\\]", "]").replace("\\\\", "\\");
	        }
		    
		    typeList = new ArrayList<String>();
		    typeList.add(type);
		    typeList.add(value);
		    list.add(typeList);
		}
		return list;
	}
	
	/**
	 * Reads [type, value] pairs from a JSON array; an entry whose second element is JSON null is
	 * skipped entirely.
	 */
	public static String parseFormulaList(JSONArray valuesArray) throws JSONException 
	{
		List<List<String>> fieldsData = new ArrayList<List<String>>();
		List<String> fieldData = null;
		JSONArray data2 = null;
		
		for (int i=0; i<valuesArray.length();i++)
		{
			data2 = valuesArray.getJSONArray(i);
			fieldData = new ArrayList<String>();
			fieldData.add(data2.getString(0));
			
		    if (!data2.isNull(1))
		    {
		    	fieldData.add(data2.getString(1));
		    	fieldsData.add(fieldData);
		    }
		}
		
		return parseFormulaList(fieldsData);
	}

	
	/**
	 * Concatenates TYPE[value] for each pair, escaping FIELD, FIELDID and VALUE parts the same way
	 * as parseCalculatedFieldFormula. Each inner list must have at least two elements.
	 */
	public static String parseFormulaList(List<List<String>> fieldsData)
	{
		StringBuilder formulaBuilder = new StringBuilder();
				
		for (List<String> fData : fieldsData)
		{
			String fName = fData.get(0);
			String fValue = fData.get(1);
			
			if ("FIELD".equals(fName) ||
			    "FIELDID".equals(fName) ||
				"VALUE".equals(fName))
			{
				fValue = fValue.replace("\\", "\\\\").replace("]", "\\]");
			}
			
			formulaBuilder.append(fName).append("[")
						  .append(fValue).append("]");
		}
		
		return formulaBuilder.toString();
	}
	
	/**
	 * Checks a calculated template and returns a result map with RESULT and, on failure, ERROR.
	 * Circular references are caught first. Then the formula is run. Finally the returned column
	 * type must map to a display formatter on a copy of the template, so the original template is
	 * never changed.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> validateCalculatedFormula(ReportWrapperBean report, ReportFieldTemplateBean template, SessionBean sessionBean, boolean checkGroupings)
	{
        Map<String, Object> result = null;
		
		if (MIViewProcess.checkForCircularReferences(template, report.getReportFieldTemplates()))
		{
			result = new HashMap<String, Object>();
			result.put("RESULT", "ERROR");
			result.put("ERROR", UtilString.getResourceString("mi.text.calculated.circularreferences"));
			return result;
		}

		try
		{
			result = ReportDataProcess.validateCalcFormula(report, template, sessionBean, checkGroupings);
			if ("ERROR".equals(result.get("RESULT")))
			{
				return result;
			}
		}
		catch (ActionErrorsException e)
		{
			// A caught ActionErrorsException gives the cause's message when there is one;
			// otherwise every error text is joined with newlines.
			result = new HashMap<String, Object>(); 
			result.put("RESULT", "ERROR");
			if (e.getCause() != null && e.getCause().getMessage() != null)
			{
				result.put("ERROR", e.getCause().getMessage());
			}
			else
			{
				StringBuilder builder = new StringBuilder();
				for (String errorText : (ArrayList<String>) (ArrayList) e.getErrorText())
				{
					builder.append(errorText).append("\n");
				}
				result.put("ERROR", builder.toString());
			}
			
			return result;
		}
		
		// Type mapping runs on a copy, so a failed check leaves the real template's types
		// untouched.
		ReportFieldTemplateBean templateClone = template.duplicate();
		
		Integer dataType = (Integer) result.get("DATA_TYPE");
		String dataTypeName = (String) result.get("DATA_TYPE_NAME");
		
		// With no DATA_TYPE, the copy keeps the original's custom formatter, so the check passes
		// when the template already had one.
		if (dataType != null)
		{
			templateClone.setCustomDataType(null);
			try 
			{
				MIReportProcess.getColumnType(dataType.intValue(), templateClone, report.getSource().getSourceId(), dataTypeName);
			}
			catch (Exception e)
			{
				log.error("Error: " + e, e);
			}
		}
		
		// No formatter for the returned type means the field could not be displayed, which is
		// reported as an error.
		if (templateClone.getCustomDataType() == null)
		{
			result.put("RESULT", "ERROR");
			result.put("ERROR", UtilString.getResourceString("error.reports.view.field.nodisplay"));
		}
		
		return result;
	}
	
	/**
	 * Test-runs a template's freehand SQL and returns the result map from runFormulaTest, or an
	 * error map. Empty SQL fails without touching the database. Any exception becomes an error
	 * message, taken from its cause, its message or its text, in that order.
	 */
	public static Map<String, Object> validateFreehandSQL(ReportWrapperBean report, ReportFieldTemplateBean template, SessionBean sessionBean)
	{
		Map<String, Object> errorMap = null;
		DBAction action = null;
		DBAction hofAction = null;
		
		try
		{
			if (template.getSQLClause()==null || template.getSQLClause().trim().length()==0)
			{
				errorMap = new HashMap<String, Object>();
				errorMap.put("RESULT", "ERROR");
				errorMap.put("ERROR", UtilString.getResourceString("error.reports.calcfield.empty"));
				return errorMap;
			}
			
			hofAction = new DBAction();
			
			// Report-on-report views get a layered DBAction built from the parent view for the
			// current person and org; other views connect straight to the report's source.
			if (report.getReportView() != null && "REPORT".equals(report.getReportView().getViewTypeCode()))
			{				
				action = ReportFromReportProcess.createReportBasedDBAction(report.getReportView(), 
			    		report.getReportView().getParentViewId(), 
			    		sessionBean.getPrsnBean().getIpPerson(), 
			    		"PERSON", 
			    		sessionBean.getOrgBean().getIpOrg(),
			    		sessionBean.getPersonSearchIpOrg(),
			    		null,
			    		ReportRunner.RunMode.Layer,
			    		sessionBean.getUserLocalTimeZoneCode());	    		
			}
			else
			{
				action = new DBAction(hofAction, report.getReportHeader().getSourceId());
			}
			
			return MIReportProcess.runFormulaTest(hofAction, action, sessionBean.getOrgBean().getIpOrg(), sessionBean.getClientReferenceId(), sessionBean.getPrsnBean().getIpPerson(), report.getReportHeader().getViewId(), template, null, true);
		}
		catch (Exception e)
		{
			log.error("Error: " + e, e);
			errorMap = new HashMap<String, Object>();
			errorMap.put("RESULT", "ERROR");
			if (e.getCause() != null && e.getCause().getMessage() != null)
			{
				errorMap.put("ERROR", e.getCause().getMessage());
			}
			else if (e.getMessage() != null)
			{
				errorMap.put("ERROR", e.getMessage());
			}
			else
			{
				errorMap.put("ERROR", e.toString());
			}
			return errorMap;
		}	
		finally
		{
			// Each connection is closed in its own try, so a failure closing one still lets the
			// other close.
			try
			{
				if (action != null)
				{
					action.disconnect();
				}
			}
			catch (Exception e)
			{
				log.error("Error: " + e, e);
			}
			
			try
			{
				if (hofAction != null)
				{
					hofAction.disconnect();
				}
			}
			catch (Exception e)
			{
				log.error("Error: " + e, e);
			}
		}
	}

	/**
	 * Removes a calculated template, every field built on it (with the full removeReportField
	 * clean-up), and every plain filter on it.
	 */
	public static void deleteCalculatedField(ReportWrapperBean report, Integer fieldTemplateId)
	{
		//remove the template
		report.removeReportFieldTemplate(fieldTemplateId);
		
		// Ids are collected first because removeReportField changes the fields map.
		List<Integer> fieldIds = new ArrayList<Integer>();
		for (ReportFieldBean field : report.getFields().values())
		{
			if (fieldTemplateId.equals(field.getFieldTemplateId()))
			{
				fieldIds.add(field.getFieldId());
			}
		}
		for (Integer fieldId : fieldIds)
		{
			removeReportField(report, fieldId);
		}
		
		//remove any filters involving the calc field
		Iterator<ReportFilterBean> itr = report.getFilters().values().iterator();
		while (itr.hasNext())
		{
			ReportFilterBean filter = itr.next();
			if (fieldTemplateId.equals(filter.getFieldTemplateId()))
			{
				itr.remove();
			}
		}
	}
	
	
	/**
	 * Applies grouping buckets to one field, which may sit in the master or in a related
	 * sub-query. Group filters are created or updated in model order with sort orders from 0, and
	 * this field's buckets missing from the model are deleted. When grouping is switched off for a
	 * non-text field, the field's alerts are marked for deletion and saved.
	 */
	public static void applyGroupedFieldModel(ReportWrapperBean report, GroupedDataModel groupedModel)
	{
		Integer childReportId = groupedModel.getField().getReportId();
		Integer childFieldId = groupedModel.getField().getFieldId();
		
		// A report id other than the master's selects that related report; an unknown report or
		// field makes the call do nothing.
		ReportWrapperBean subReport = report;
		if (!childReportId.equals(report.getReportId()))
		{
			subReport = report.getRelatedReports().get(childReportId);
		}
		if (subReport == null)
		{
			return;
		}
		
		ReportFieldBean field = subReport.getFields().get(childFieldId);
		if (field == null)
		{
			return;
		}
		
		// The field's grouped state before the change, compared afterwards to detect grouping
		// being switched off.
		boolean wasGroupedField = report.getGroupForField(childFieldId);
		
		Map<Integer, ReportFilterBean> groupFilters = subReport.getGroupFilters();
		ReportFilterBean f = null;
		int order = 0;
		Iterator<GroupedDataGroupModel> groupedFilterItr = groupedModel.getGroupList().iterator();
		Set<Integer> keptFilterIds = new HashSet<Integer>();
		while (groupedFilterItr.hasNext())
		{
			GroupedDataGroupModel groupedFilter = groupedFilterItr.next();
						
			// A null or zero id is a new bucket; an unknown id is logged and recreated instead of
			// failing.
			if ((groupedFilter.getFilterId() == null) || Const.ZERO.equals(groupedFilter.getFilterId()))
			{
				f = createGroupFilter(subReport, childFieldId, groupedFilter);
				groupFilters.put(f.getFilterId(), f);
			}
			else
			{
				f = groupFilters.get(groupedFilter.getFilterId());
				if (f == null)
				{
					log.warn("Existing filter not found in report: " + groupedFilter.getFilterId());
					f = createGroupFilter(subReport, childFieldId, groupedFilter);
					groupFilters.put(f.getFilterId(), f);
				}
				else
				{
					applyGroupFilterValues(subReport, f, groupedFilter);
				}
			}
			
			// Sort orders follow model order from 0, for example three buckets get 0, 1 and 2.
			f.setSortOrder(order++);
			
			keptFilterIds.add(f.getFilterId());
		}
		
		// remove this field's group filters that are no longer in the model
		Iterator<ReportFilterBean> itr = groupFilters.values().iterator();
		// Only this field's group filters are checked; buckets of other fields in the same map are
		// kept.
		while (itr.hasNext())
		{
			ReportFilterBean filter = itr.next();
			if (childFieldId.equals(filter.getFieldId()) && !keptFilterIds.contains(filter.getFilterId()))
			{
				itr.remove();
			}
		}
		
		// True only when the grouped state changed, the field is not TEXT, and the field is no
		// longer grouped, that is, when grouping was just removed.
		if (wasGroupedField != report.getGroupForField(childFieldId) && !"TEXT".equals(field.getConvertedDataType()) && !report.getGroupForField(childFieldId))
		{
			//mark alerts for deletion
			for(ReportAlertBean alert : field.getAlerts())
			{
				alert.setEBChangeStat(EntityBean.EBC_DELETE);
			}
			// The alerts marked above are saved for this field so the deletions are stored.
			MIReportProcess.saveAlerts(null, report, report.getAlertsForField(childFieldId));
		}
	}
	
	/**
	 * Builds a new editable GROUP filter for the field. The field must exist in the report, since
	 * its template id is copied.
	 */
	private static ReportFilterBean createGroupFilter(ReportWrapperBean report, Integer fieldId, GroupedDataGroupModel groupedFilter)
	{
		ReportFilterBean m = new ReportFilterBean();
		m.setFilterId(MIReportProcess.getNextSequenceId());
		m.setReportId(report.getReportId());
		m.setFieldId(fieldId);
		m.setFilterAlertCode("GROUP");
		m.setEditableFlag(Boolean.TRUE);
		ReportFieldBean field = report.getFields().get(fieldId);
		m.setFieldTemplateId(field.getFieldTemplateId());
		m.setFilterUUID(UUID.randomUUID().toString());
		applyGroupFilterValues(report, m, groupedFilter);

		return m;
	}
	
	/**
	 * Copies a bucket's operator and values onto a group filter after clearing old values. List
	 * operators take the whole list, range operators the first two values, and the listed
	 * single-value operators the first. Any other operator stores no values.
	 */
	private static void applyGroupFilterValues(ReportWrapperBean report, ReportFilterBean m, GroupedDataGroupModel groupedFilter)
	{
		m.setColumnOperator(groupedFilter.getOperator());
		m.setValueDataOne(null);
		m.setValueDataTwo(null);
		List<String> values = groupedFilter.getValues();
		
		//list operators
		if ("INLIST".equals(m.getColumnOperator()) || "NOTINLIST".equals(m.getColumnOperator()))
		{
			if (values != null)
			{
				m.setListElements(values);
			}
		}
		//range operators
		else if ("BETWEEN".equals(m.getColumnOperator()) || "NOTBETWEEN".equals(m.getColumnOperator()))
		{
			// For example BETWEEN with ["1","5"] stores "1" and "5"; with a single value only the
			// first slot is set.
			if (values != null)
			{
				if (values.size()>0) m.setValueDataOne(values.get(0));
				if (values.size()>1) m.setValueDataTwo(values.get(1));
			}
		}
		else  //single
		{
			// Operators outside this list, such as null checks, store no values.
			if ("CONTAINS".equals(m.getColumnOperator())||
				"ENDSWITH".equals(m.getColumnOperator())||
				"EQUAL".equals(m.getColumnOperator())||
				"GREATER".equals(m.getColumnOperator())||
				"GREATEREQUAL".equals(m.getColumnOperator())||
				"LESS".equals(m.getColumnOperator())||
				"LIKE".equals(m.getColumnOperator())||
				"NOTLIKE".equals(m.getColumnOperator())||
				"LESSEQUAL".equals(m.getColumnOperator())||
				"NOTCONTAINS".equals(m.getColumnOperator())||
				"NOTENDSWITH".equals(m.getColumnOperator())||
				"NOTEQUAL".equals(m.getColumnOperator())||
				"NOTSTARTSWITH".equals(m.getColumnOperator())||
				"STARTSWITH".equals(m.getColumnOperator()))
			{
				if (values != null && values.size()>0) m.setValueDataOne(values.get(0));
			}
		}
		// The date unit and display text are copied whatever the operator.
		m.setValueUnitCode(groupedFilter.getDateUnit());
		
		m.setGroupDescription(groupedFilter.getDisplayText());
	}

	
	/**
	 * Copies the designer's section open/closed states into the form's toggle map under keys
	 * prefixed "reportdata|"; a null status removes the key.
	 */
	@SuppressWarnings("unchecked")
	public static void applySectionStatuses(MIForm miForm, ReportDefinitionModel r) 
	{
		Map<String, Boolean> sectionStatusMap = r.getSectionStatusMap();
			
		if (sectionStatusMap != null) 
		{
			String mapId;
			for (String id : sectionStatusMap.keySet())
			{
				Boolean status = sectionStatusMap.get(id);
				mapId = "reportdata|"+id;
				
				if (status == null)
				{
					miForm.getToggleStatus().remove(mapId);
				}
				else
				{
					miForm.getToggleStatus().put(mapId, status.toString());
				}
			}
		}
	}
	
	
	
	/**
	 * Decides whether a field produces aggregated values. A non-blank group function is enough. A
	 * simple or plain calculated template counts when a FIELD or FIELDID appears inside an
	 * AGGREGATE block. A custom-function template counts when its function declares aggregates.
	 * Anything else is not aggregated.
	 */
	private static boolean isAggregatedField(ReportWrapperBean report, ReportFieldBean field)
	{		
		if ((field.getGroupFunctionCode()!=null) && (field.getGroupFunctionCode().trim().length()>0)) return true;

		ReportFieldTemplateBean template = report.getTemplateForField(field.getFieldId());
		if ("CALCFIELD".equals(template.getRefRltshpTypeCode()) || "CALCFIELDSIMPLE".equals(template.getRefRltshpTypeCode()))
		{
			String formula = template.getValidationFunctionName();
			// The formula is split into [type, value] parts with the same pattern used when
			// building queries.
			Matcher matcher = MIReportGeneratorProcess.CALC_FIELD_PATTERN.matcher(formula);
						
			Map<String,String> replacements = new HashMap<String,String>();
			// The replacement table undoes the escaping of "]" and backslash that parseFormulaList
			// applies to each value.
			replacements.put("\\\\\\]", "]");
			replacements.put("\\\\\\\\", "\\\\");
			
			List<String[]> fields = new ArrayList<String[]>();
			while (matcher.find())
			{ 
				try
				{
					String type = matcher.group(1); 
				    String value = matcher.group(2); 
				    
				    String fieldComponent[] = {type, UtilString.parseText(value, replacements)};
				    fields.add(fieldComponent);
				}
				catch (Exception e)
				{
					log.error("Error: " + e, e);
				}
			}
			
			// The block opens at AGGREGATE and is tracked by SET "(" and ")" depth, closing when
			// the depth comes back to 0. For example AGGREGATE[SUM]SET[(]FIELD[x]SET[)] returns
			// true, while a FIELD after the closing SET does not count.
			boolean aggregateBlock = false;
			int setLevel = 0;
			String fieldComponent[];
			for (int i = 0; i < fields.size(); i++)
			{
				fieldComponent = fields.get(i);
				if (aggregateBlock)
				{
					if ("SET".equals(fieldComponent[0]))
					{
						if ("(".equals(fieldComponent[1]))
						{
							setLevel++;
						}
						else if (")".equals(fieldComponent[1]))
						{
							setLevel--;
						}
						
						// Any SET whose depth is 0 afterwards closes the block, including a SET
						// that is neither bracket while the depth is 0.
						if (setLevel == 0)
						{
							aggregateBlock = false;
						}
					}
					else if ("FIELD".equals(fieldComponent[0]) || "FIELDID".equals(fieldComponent[0]))
					{
						return true;
					}
				}
				else if ("AGGREGATE".equals(fieldComponent[0]))
				{
					aggregateBlock = true;
					setLevel = 0;
				}
			}
		}
		else if ("CUSTOMFUNCTION".equals(template.getRefRltshpTypeCode()) || "CUSTOMFUNCTIONREPORT".equals(template.getRefRltshpTypeCode()))
		{		
			// The custom function name is taken from the formula's first group and looked up in
			// the function list; lookup errors are logged and the field counts as not aggregated.
			Matcher customFunctionMatcher = MIReportGeneratorProcess.CUSTOM_FUNCTION_PATTERN.matcher(template.getValidationFunctionName());
			if (customFunctionMatcher.matches())
			{
				try 
				{
					CustomFunction function = CustomFunctionList.getInstance().getFunction(customFunctionMatcher.group(1));
					if (function != null && function.getAggregateList().size() > 0)
					{
						return true;
					}
				}
				catch (Exception e)
				{
					log.error("Error: " + e, e);
				}
			}
		
		}
		
		return false;
	}
	

}
