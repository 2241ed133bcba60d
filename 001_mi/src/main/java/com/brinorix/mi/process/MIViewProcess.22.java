package com.brinorix.mi.process;

import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportSourceFilterBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.data.ViewLevelFilterTemplateBean;
import com.brinorix.mi.manager.ReportFieldTemplateManager;
import com.brinorix.mi.manager.ReportSourceFilterManager;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.pool.DBConnectionManager;
import com.brinorix.pool.JDBCInfo;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.LanguageInfo;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilString;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

public class MIViewProcess
{
	private static final String CVS_ID = "$Id: MIViewProcess.java,v 1.487 2014/12/02 06:32:21 devuser Exp $";

	/**
	 *  Write stuff to the log file (using log4j).
	 */
	private final static Logger logger = Logger.getLogger(MIViewProcess.class);

	private static final String LOCK_CLONING = "LOCK_CLONING";

	/**
	 * Returns an empty map for any view that is not a CUBE. Otherwise it returns every cube
	 * hierarchy level, keyed by field template id. Levels that have no stored template are
	 * inserted as new templates.
	 */
	private static Map buildCubeFieldTemplates(DBAction DBA, ReportViewBean rvb, ReportViewSourceBean rvsb, Integer clientId, Map<String, ReportFieldTemplateBean> viewFields) throws Exception
	{
		if (!"CUBE".equals(rvb.getViewTypeCode()))
		{
			return new HashMap();
		}

		ArrayList<ArrayList<ReportFieldTemplateBean>> rftblistlist = OLAPProcess.getCubeHierarchies(null, rvsb, rvb, clientId);
		Map<Integer, ReportFieldTemplateBean> resultMap = new HashMap();
		ReportFieldTemplateManager rftm = new ReportFieldTemplateManager();
		
		for(ArrayList<ReportFieldTemplateBean> list : rftblistlist)
		{
			for(int i = 0; i < list.size(); i++)
			{
				ReportFieldTemplateBean rftb = list.get(i);
				// Both keys are upper-cased column names, so matching ignores case. This must stay
				// in step with how loadViewFields builds viewFields.
				ReportFieldTemplateBean viewFieldTemplate = viewFields.get(rftb.getColumnName().toUpperCase());
				
				if(viewFieldTemplate == null)
				{
					// A new level gets a fresh template id and a random UUID before it is
					// inserted, so it has its own identity in the store.
					rftb.setFieldTemplateId(getNextFieldTemplateId(DBA));
					rftb.setFieldUUID(UUID.randomUUID().toString());
					rftm.insertReportFieldTemplate(DBA, rftb);
					rftb.resetEBChangeStat();
				}
				else
				{
					// The status checked here is that of the hierarchy bean from the cube, not of
					// the stored template that replaces it below.
					if("DISCONNECTED".equals(rftb.getStatusCode()))
					{
						rftb.setStatusCode("OPEN");
						rftm.updateReportFieldTemplate(DBA, rftb);
						rftb.resetEBChangeStat();
					}
					// The hierarchy now holds the stored template, so the child links and the
					// result keys use its existing id.
					list.set(i, viewFieldTemplate);
				}
			}
		}

		// This second pass starts only after every level has been resolved, so each next level
		// already has its final id when it is linked.
		for(int i = 0; i < rftblistlist.size(); i++)
		{
			ArrayList<ReportFieldTemplateBean> list = rftblistlist.get(i);
			for(int i1 = 0; i1 < list.size(); i1++)
			{
				ReportFieldTemplateBean rftb = list.get(i1);

				// Each level is linked to the level below it in the same hierarchy. The deepest
				// level gets no child id, and neither does any level of the final hierarchy. With
				// three hierarchies of two levels, only the first level of the first two
				// hierarchies is updated.
				if((i != rftblistlist.size() - 1) && (i1 < list.size() - 1))
				{
					ReportFieldTemplateBean nextrftb = list.get(i1 + 1);

					rftb.setChildFieldTemplateId(nextrftb.getFieldTemplateId());
					rftm.updateReportFieldTemplate(DBA, rftb);
					rftb.resetEBChangeStat();
				}

				resultMap.put(rftb.getFieldTemplateId(), rftb);
			}
		}

		return resultMap;
	}

	/**
	 * Returns null on success, otherwise the errors to show. Everything is committed once at the
	 * end, so an error part way through leaves no commit.
	 */
	public static ActionErrors loadViewFields(MIForm miForm, LanguageInfo languageInfo)
	{
		DBAction DBA = null;
		DBAction sourceDBA = null;
		
		logger.debug("Entering loadViewFields()");

		try
		{
			DBA = new DBAction();

			ReportFieldTemplateManager rftm = new ReportFieldTemplateManager();
			ReportFieldTemplateBean rftb = null;

			OrgCache oc = OrgCache.getInstance();
			
			RefCodeUtilBean rcb = null;
			ArrayList availableFields = new ArrayList();
			Map templateMap = new HashMap();
			Map viewFields = null;
			Map fieldMap = null;
			Set errorGroupCode = null;

			logger.debug(" Loading View Fields for: " + miForm.getRvb().getViewId());
 
			if("CUBE".equals(miForm.getRvb().getViewTypeCode()))
			{
				ReportViewSourceBean rvsb = (ReportViewSourceBean) miForm.getDataSourceList().get(miForm.getRvb().getSourceId());
				errorGroupCode = new HashSet();
				Iterator iter = null;
				ReportFieldTemplateBean rftbTemp = null;

				viewFields = rftm.selectReportFieldTemplates(DBA, miForm.getRvb().getViewId(), null, false);
				Map<String, ReportFieldTemplateBean> viewFieldsOrderByColumnName = new HashMap();

				for(Iterator iter1 = viewFields.values().iterator(); iter1.hasNext(); )
				{
					rftbTemp = (ReportFieldTemplateBean) iter1.next();
					// Keyed by upper-cased column name for buildCubeFieldTemplates.
					viewFieldsOrderByColumnName.put(rftbTemp.getColumnName().toUpperCase(), rftbTemp);
				}
				
				miForm.setTemplateNameMap(viewFieldsOrderByColumnName);
				
				templateMap = buildCubeFieldTemplates(DBA, miForm.getRvb(), rvsb, miForm.getIpPrimaryOrg(), viewFieldsOrderByColumnName);

				// Clears the replacement and error state left by any earlier load before it is
				// rebuilt for this one.
				miForm.setFixOLAPFieldReplacements(null);
				miForm.setFixOLAPFieldCategoryReplacements(null);
				miForm.setFixOLAPCategoryReplacements(null);
				miForm.setErrorFields(null);
				miForm.setOLAPViewBuilderErrorState(false);

				iter = viewFields.values().iterator();
				ReportFieldTemplateBean rftb1 = null;
				while(iter.hasNext())
				{
					rftb1 = (ReportFieldTemplateBean) iter.next();
					if("DISCONNECTED".equals(rftb1.getStatusCode()))
					{
						miForm.setOLAPViewBuilderErrorState(true);
						miForm.getErrorFields().put(rftb1.getColumnName().toUpperCase(), rftb1);
						errorGroupCode.add(rftb1.getGroupCode());
					}
					else
					{
						// A stored field that is missing from the rebuilt cube hierarchy is marked
						// DISCONNECTED and saved, and it puts the builder into its error state.
						if(!templateMap.containsKey(rftb1.getFieldTemplateId()))
						{
							logger.warn("Marking field " + rftb1.getFieldTemplateId() + " - " + rftb1.getColumnName() + " as disconnected");
							rftb1.setStatusCode("DISCONNECTED");
							rftm.updateReportFieldTemplate(DBA, rftb1);
							rftb1.resetEBChangeStat();
							miForm.setOLAPViewBuilderErrorState(true);
							miForm.getErrorFields().put(rftb1.getColumnName().toUpperCase(), rftb1);
							errorGroupCode.add(rftb1.getGroupCode());
						}
					}
				}

				// Replacement candidates are only built when at least one field is disconnected.
				if(miForm.isOLAPViewBuilderErrorState())
				{
					String fieldCategoryDesc = null;
					iter = templateMap.values().iterator();
					while(iter.hasNext())
					{
						rftb = (ReportFieldTemplateBean) iter.next();

						miForm.getFixOLAPFieldReplacements().add(rftb);

						if("NAMEDSET".equals(rftb.getRefRltshpTypeCode()))
						{
							fieldCategoryDesc = UtilString.getResourceString("mi.text.olap.named.sets");
						}
						else
						{
							rcb = oc.getOrgRefCode(miForm.getIpOrg(), "FIELDCATEGORY", rftb.getGroupCode());

							// If the category has no reference code, the raw group code is used as
							// its description.
							if(rcb == null)
							{
								fieldCategoryDesc = rftb.getGroupCode();
							}
							else
							{
								fieldCategoryDesc = rcb.getValue3();
							}
						}

						miForm.getFixOLAPCategoryReplacements().put(rftb.getGroupCode(), fieldCategoryDesc);

						HashMap fieldCategory = new HashMap();
						fieldCategory.put("fieldId", rftb.getFieldTemplateId().toString());
						fieldCategory.put("fieldDesc", rftb.getShortDescription());
						fieldCategory.put("groupCode", rftb.getGroupCode());
						fieldCategory.put("columnName", rftb.getColumnName());
						fieldCategory.put("groupDesc", fieldCategoryDesc);
						miForm.getFixOLAPFieldCategoryReplacements().add(fieldCategory);
					}
				}
			}
			else if("PROCEDURE".equals(miForm.getRvb().getViewTypeCode()))
			{
				syncProcedureFieldTemplates(DBA, miForm.getRvb(), miForm.getProcedureParameters(), miForm.getProcedureColumns(), templateMap, availableFields);
			}
			else if("THIRDPARTY".equals(miForm.getRvb().getViewTypeCode()))
			{
				loadThirdPartyDataSetColumns(DBA, miForm);
				syncThirdPartyFieldTemplates(DBA, miForm.getRvb() , miForm.getThirdPartyDatasetFilters(), miForm.getThirdPartyDatasetColumns(), templateMap, availableFields);
			}
			else if("DRAGANDDROP".equals(miForm.getRvb().getViewTypeCode()))
			{
				// Both filter maps are refilled from the stored templates below, so they are
				// cleared first.
				miForm.getViewEditData().getFilterFieldTemplates().clear();
				miForm.getViewEditData().getWorkingFilterFieldTemplates().clear();

				availableFields = buildViewElementFieldTemplates(miForm.getRvb(), miForm.getViewElements());

				ReportFieldTemplateBean rftb1 = null;
				ViewLevelFilterTemplateBean vlftb = null;
				Map fieldMapDDD = new HashMap();
				Iterator iterr = null;

				for(int i = 0; i < availableFields.size(); i++)
				{
					rftb1 = (ReportFieldTemplateBean) availableFields.get(i);
					// Keyed by sub-view field template id, which is what the stored templates are
					// matched on below.
					fieldMapDDD.put(rftb1.getSubViewFieldTemplateId(), rftb1);
				}
	
				viewFields = rftm.selectReportFieldTemplates(DBA, miForm.getRvb().getViewId(), null, false);

				for(iterr = viewFields.values().iterator(); iterr.hasNext(); )
				{
					rftb1 = (ReportFieldTemplateBean) iterr.next();

					vlftb = ViewLevelFilterTemplateBean.createInstance(rftb1);
	
					if(vlftb != null)
					{
						// This is a filter field template as it is a V_L_F_T
						if(Const.ZERO.equals(vlftb.getGroupId()) || !viewFields.containsKey(vlftb.getPrimaryKey()))
						{
							// If the filter field template has no parent or if the parent has gone missing?!
							logger.warn(String.format("WARNING: View level filter template: [FieldTemplateId = %d] has been detected as missing from the view, flagging as DISCONNECTED.", rftb1.getFieldTemplateId()));
							// A filter template whose group id is zero, or whose parent template
							// is missing from the view, is marked disconnected and left out of
							// templateMap.
							rftb1.setStatusCode("DISCONNECTED");
							rftm.updateReportFieldTemplate(DBA, rftb1);
						}
						else
						{
							// Non-null parent
							miForm.getViewEditData().getFilterFieldTemplates().put(vlftb.getGroupId(), vlftb);
							miForm.getViewEditData().getWorkingFilterFieldTemplates().put(vlftb.getGroupId(), vlftb);
							templateMap.put(rftb1.getFieldTemplateId(), rftb1);
						}
					}
					else if(fieldMapDDD.containsKey(rftb1.getSubViewFieldTemplateId()) || "CALCFIELD".equals(rftb1.getRefRltshpTypeCode()) ||  "SQL".equals(rftb1.getRefRltshpTypeCode()) ||  "CUSTOMFUNCTION".equals(rftb1.getRefRltshpTypeCode()) ||  "FIELDPARAMETER".equals(rftb1.getRefRltshpTypeCode()) || "GROUPEDVALUES".equals(rftb1.getRefRltshpTypeCode()) || "DATEHIERARCHY".equals(rftb1.getRefRltshpTypeCode())  || "VIEWLEVELCACHEDFILTERGROUP".equals(rftb1.getRefRltshpTypeCode()))
					{
						// Field is still in the view, or is of a kind that cannot be detected there
						templateMap.put(rftb1.getFieldTemplateId(), rftb1);
					}
					else
					{
						logger.warn(String.format("WARNING: Report Field: [ColumnName = %s, RefRltshpTypeCode = %s, FieldTemplateId = %d] has been detected as missing from the view, flagging as DISCONNECTED.", rftb1.getColumnName(), rftb1.getRefRltshpTypeCode(), rftb1.getFieldTemplateId()));
						rftb1.setStatusCode("DISCONNECTED");
						rftm.updateReportFieldTemplate(DBA, rftb1);
					}
				}

				miForm.getViewEditData().load(DBA, languageInfo, miForm, templateMap);
			}
			else
			{
				if("FREEHANDSQL".equals(miForm.getRvb().getViewTypeCode()))
				{
					sourceDBA = new DBAction(DBA, miForm.getRvb().getSourceId(), "Load View Feilds", false);

					availableFields = buildFreehandSqlFieldTemplates(sourceDBA, miForm.getRvb(), miForm.getViewSQL());

					// Set to null after disconnecting, so the finally block does not disconnect it
					// a second time.
					sourceDBA.disconnect();
					sourceDBA = null;
				}
				else if("EXCELREPORT".equals(miForm.getRvb().getViewTypeCode()))
				{
					availableFields = buildViewElementFieldTemplates(miForm.getRvb(), miForm.getViewElements());
				}
				else if("REPORT".equals(miForm.getRvb().getViewTypeCode()))
				{

				}
				else if("COMPOSITE".equals(miForm.getRvb().getViewTypeCode()))
				{
					JDBCInfo jdbcObject = DBConnectionManager.getInstance().getJDBCInfo(DBA, miForm.getRvb().getSourceId());
					availableFields = buildCompositeFieldTemplates(miForm.getRvb(), miForm.getViewElements(), jdbcObject);
				}
				else
				{
					sourceDBA = new DBAction(DBA, miForm.getRvb().getSourceId());

					availableFields = buildTableFieldTemplates(sourceDBA, miForm.getRvb());

					sourceDBA.disconnect();
					sourceDBA = null;
				}

				ReportFieldTemplateBean rftb1 = null;
				Map availableFieldsMap = new HashMap();
				for(int i = 0; i < availableFields.size(); i++)
				{
					rftb1 = (ReportFieldTemplateBean) availableFields.get(i);
					availableFieldsMap.put(rftb1.getColumnName().toUpperCase(), rftb1);
				}

				// REPORT views keep all of their stored templates, and none are ever marked
				// disconnected.
				boolean reportView = (miForm.getRvb() != null) && "REPORT".equals(miForm.getRvb().getViewTypeCode());

				viewFields = rftm.selectReportFieldTemplates(DBA, miForm.getRvb().getViewId(), null, false);
				for(Iterator iter = viewFields.values().iterator(); iter.hasNext();)
				{
					rftb1 = (ReportFieldTemplateBean) iter.next();

					// Could be calculated field, parameter, etc.
					if(availableFieldsMap.containsKey(rftb1.getColumnName().toUpperCase())		// it exists
							|| reportView													// we don't care about its existance
							|| "CALCFIELD".equals(rftb1.getRefRltshpTypeCode())				// we already know
							|| "SQL".equals(rftb1.getRefRltshpTypeCode())						// it cannot
							|| "CUSTOMFUNCTION".equals(rftb1.getRefRltshpTypeCode())			// be detected
							|| "EXCELREPORT".equals(miForm.getRvb().getViewTypeCode())
							)
					{
						templateMap.put(rftb1.getFieldTemplateId(), rftb1);
					}
					else
					{
						// Must have been disconnected from the table
						if(!"REPORT".equals(miForm.getRvb().getViewTypeCode()))
						{
							// Only fields that are no longer found in the source, and are not of a
							// kind that cannot be detected, reach this point.
							rftb1.setStatusCode("DISCONNECTED");
							rftm.updateReportFieldTemplate(DBA, rftb1);
						}
					}
				}

				if("EXCELREPORT".equals(miForm.getRvb().getViewTypeCode()))
				{
					miForm.getViewEditData().load(DBA, languageInfo, miForm, templateMap);	
				}
			}

			miForm.setAvailableFields(availableFields);

			// An empty result leaves whatever template map the form already holds.
			if(templateMap.size() > 0)
			{
				miForm.setTemplateMap(templateMap);
			}

			ReportSourceFilterManager rsfm = new ReportSourceFilterManager();
			
			ArrayList sourceFilterssList = rsfm.selectReportSourceFilters(DBA, miForm.getRvb().getSourceId(), null, null);

			fieldMap = new HashMap();
			ReportSourceFilterBean sourceFilterBean = null;

      for (int i = 0; i < sourceFilterssList.size(); i++) {
        sourceFilterBean = (ReportSourceFilterBean) sourceFilterssList.get(i);
        // Used as a set, so each internal reference type appears once. The list order follows
        // HashMap iteration.
        fieldMap.put(sourceFilterBean.getInternalRefType(), sourceFilterBean.getInternalRefType());
      }

			miForm.setSourceFiltersList(new ArrayList(fieldMap.keySet()));
			
			if("COMPOSITE".equals(miForm.getRvb().getViewTypeCode()))
			{
				// Composite view fields are saved on the same connection before the commit. If
				// errors are returned, the method returns before the commit.
				ActionErrors errors = saveViewFields(DBA, miForm);
				if(errors != null)
				{
					return errors;
				}
			}

			DBA.commit();
		}
		catch(ActionErrorsException aee)
		{
			// These errors are returned as they are, without being logged.
			return aee.getErrors();
		}
		catch(Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
			return errors;
		}
		finally
		{
			// A separate try, so a failure here does not stop the main connection from being
			// disconnected.
			try
			{
				if(sourceDBA != null)
				{
					sourceDBA.disconnect();
				}
			}
			catch(Exception e1)
			{
				logger.error(e1);
			}

			try
			{
				if(DBA != null)
				{
					DBA.disconnect();
				}
			}
			catch(Exception e1)
			{
				logger.error(e1);
			}
		}

		logger.debug("loadViewFields() completed successfully");

		return null;
	}	
}
