package com.brinorix.mi.web.action;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brinorix.data.AccessLevelBean;
import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.SessionBean;
import com.brinorix.ip.data.PersonFavouriteBean;
import com.brinorix.mi.data.ReportAssociateBean;
import com.brinorix.mi.data.ReportAssociateFieldBean;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportGroupBean;
import com.brinorix.mi.data.ReportGroupEntityBean;
import com.brinorix.mi.data.ReportGroupFormatBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.data.StoryboardBean;
import com.brinorix.mi.data.UserSelectionOption;
import com.brinorix.mi.models.MenuModel;
import com.brinorix.mi.models.dashboard.DashReportMenuModel;
import com.brinorix.mi.models.dashboard.DashReportModelImpl;
import com.brinorix.mi.models.dashboard.DashboardSaveModelImpl;
import com.brinorix.mi.models.dashboard.DashboardSecurityModel;
import com.brinorix.mi.models.dashboard.DashboardSecurityModelSaveImpl;
import com.brinorix.mi.models.filter.DashboardFilterDataSource;
import com.brinorix.mi.models.filter.DashboardResetFiltersResult;
import com.brinorix.mi.models.filter.FilterOutputListModelApplyImpl;
import com.brinorix.mi.models.filter.FilterOutputListModelDashboardImpl;
import com.brinorix.mi.models.filter.ReportFilterModel;
import com.brinorix.mi.models.filter.ReportFilterModelFactory;
import com.brinorix.mi.models.filter.ReportFilterModelJSONAdapator;
import com.brinorix.mi.models.filter.ReportFiltersModel;
import com.brinorix.mi.models.util.ViewModelUtils;
import com.brinorix.mi.process.BookmarkProcess;
import com.brinorix.mi.process.DashboardProcess;
import com.brinorix.mi.process.MIFilterPromptProcess;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.ReportFilterProcess;
import com.brinorix.mi.process.ReportFormatProcess;
import com.brinorix.mi.process.ReportHeaderProcess;
import com.brinorix.mi.process.StoryboardProcess;
import com.brinorix.mi.util.CheckedValueCollectionModel;
import com.brinorix.mi.util.DashThumbnailCache;
import com.brinorix.mi.util.DashboardHelpItem;
import com.brinorix.mi.util.DashboardUtilObject;
import com.brinorix.mi.util.PromptFilter;
import com.brinorix.mi.util.ReportFilterUtils;
import com.brinorix.mi.util.background.QueueListener;
import com.brinorix.mi.web.form.DashboardTabForm;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.mi.web.viewmodels.ReportLevelFilterPromptViewModel;
import com.brinorix.process.PersonProcess;
import com.brinorix.report.ReportContext;
import com.brinorix.report.result.ReportResultSetUtil;
import com.brinorix.servlet.SysSessionListener;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AjaxResult;
import com.brinorix.util.Const;
import com.brinorix.util.LanguageInfoImpl;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilArray;
import com.brinorix.util.UtilComparator;
import com.brinorix.util.UtilInteger;
import com.brinorix.util.UtilString;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An AJAX action dealing with Dashboard interactions.
 */
public final class MIDashboardAjaxAction extends AbstractReportOutputAjaxAction implements HttpReportMap{

	private static final Logger logger5 = Logger
			.getLogger(MIDashboardAjaxAction.class);
	
	@Override
	protected AjaxResult handleAction(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception
	{
		String result = null;
		String resultType = "text/xml";
		ActionErrors errors = null;
		HttpSession session = request.getSession();
		SessionBean sessionBean = (SessionBean) session.getAttribute("SessionData");
		MIForm miform = (MIForm) form;
		DashboardTabForm dashTab = miform.getCurrentTab();				
		
		String subAction, subSubAction;
		String tabId;
		int pos;
		String action = request.getParameter("action");
		logger5.debug("==> Requested action: " + action);		
		if (action == null)
		{
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
		}
				
		if (!"getReportStateAjax".equals(action) && (dashTab != null) && !Const.ZERO.equals(dashTab.getRgb().getGroupId()))
		{
			// If dashboard group was edited, save it
			ReportGroupBean rgb = dashTab.getRgb();
			if (rgb.getEBChangeStat() == 1)
			{					
				errors = DashboardProcess.saveReportGroup(null, rgb, sessionBean);
				if (errors != null)
					throw new ActionErrorsException(errors);
				rgb.resetEBChangeStat();
			}
		}					
		
		if (action.equals("applySortField"))
		{
			Integer reportId = Integer.valueOf(request.getParameter("reportId"));
			Integer fieldId = Integer.valueOf(request.getParameter("fieldId"));
			String direction = request.getParameter("direction");
			
			ReportContext ctx = dashTab.getReportContext(reportId);
			ReportWrapperBean rwb = ctx.getReport();
			
			// set the sort field and direction
			if(UtilString.isNullOrEmpty(direction)) fieldId = null; // null out the field if direction is being reset (means no sort)
			rwb.setSortField(fieldId, direction);
			
			// refresh the result set with this new sort info
			ReportResultSetUtil.reApplyModifiers(ctx);
			
			result = "";
			resultType = "text/plain";
		}
		else if (action.equals("dashboardWidth"))
		{
			String width = request.getParameter("subAction");
			try
			{
				sessionBean.setUserWindowWidth(Integer.parseInt(width));
				result = "OK";
			}
			catch (Exception e)
			{
				result = "ERROR: " + e.getMessage();
			}
			
			resultType = "text/plain";
		}
		else if (action.equals("drillAnywhereMenu"))
		{
			StringBuilder xml = new StringBuilder();
			
			// Arguments: drill field | drill report field id [| existing filter]
			String drillInfo = request.getParameter("drillReportArgs");
			String[] items = drillInfo.split("\\|");
			int rptId = Integer.parseInt(request.getParameter("drillReportId"));
			ReportWrapperBean rwb = dashTab.getReport(rptId);
			
			String yesterdrillField = items[0];
			Integer drillReportFieldId = Integer.valueOf(items[1]);
			
			String existingFilter = null;
			if (items.length == 3)
				existingFilter = items[2];
			
			Map<String, ? extends List<String>> fieldList = MIReportProcess.generateDrillAnywhereData(
					miform,rwb,drillReportFieldId,yesterdrillField,sessionBean,null,existingFilter);
			
			List<String> orderedCategoryListList = new ArrayList<String>(fieldList.keySet());
			Collections.sort(orderedCategoryListList);
			
			xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
			xml.append("<info>");

			xml.append("<categorylist>"); //list of categories
				
			int catcount = 1;
			for (String cat: orderedCategoryListList)
			{
				xml.append(UtilString.xmlEscape(cat, false));
				
				if (catcount < orderedCategoryListList.size())
					xml.append(",");
				catcount++;
			}
			xml.append("</categorylist>");
			
			xml.append("<fieldList>"); //fields of each category
			
			for (String rfn: orderedCategoryListList) {
				
				List<String> fidList =  fieldList.get(rfn);
				
				for (String fid:fidList){
						xml.append(UtilString.xmlEscape(fid+"&", false));
					
				}
				xml.append("|");

			}
			
			xml.append("</fieldList>");
			
			xml.append("</info>");
			
			result = UtilString.stripNonValidXMLCharacters(xml.toString());
			
		}

		else if (action.equals("refreshAnalyticFilters"))
		{
			return AjaxResult.createRedirect("/includes/MIDashAnalyticFilters.jsp", false);
		}
		else if (action.equals("drillUp"))
		{
			Integer reportId = Integer.valueOf(request.getParameter("reportId"));
			Integer fieldId = Integer.valueOf(request.getParameter("fieldId"));
			
			ReportContext ctx = dashTab.getReportContext(reportId);
			ReportWrapperBean rwb = ctx.getReport();
			
			ReportFieldBean rfb = (ReportFieldBean) rwb.getFields().get(fieldId);
			ReportFieldTemplateBean rfields = (ReportFieldTemplateBean) rwb.getReportFieldTemplates().get(rfb.getFieldTemplateId());
			
			// check if it is already drilled down
			if (rwb.getDrillDownMap().get(rfields.getFieldTemplateId()) != null)
			{
				Integer ctxId = rfields.getFieldTemplateId();
				
				// go up until the top drill down
				while (true)
				{
					rfields = (ReportFieldTemplateBean) rwb.getReportFieldTemplates().get(rfields.getChildFieldTemplateId());
					if (rfields == null)
						break;

					// stop at top var sub
					if (rwb.getDrillDownMap().get(rfields.getFieldTemplateId()) == null)
						break;					
					
					ctxId = rfields.getFieldTemplateId();
				}						
				
				rwb.getDrillDownMap().remove(ctxId);												
			}
			
			rwb.setResultSet(null);
			rwb.setDataSet(null);
			
			ctx.reportStateUpdated();
			
			result = "";
			resultType = "text/plain";

		}
		
		else if (action.equals("hideField"))
		{
			Integer reportId = Integer.valueOf(request.getParameter("reportId"));
			Integer fieldId = Integer.valueOf(request.getParameter("fieldId"));

			ReportContext ctx = miform.getCurrentTab().getReportContext(reportId);
			ReportWrapperBean rwb = ctx.getReport();
			
			miform.setFormatMap(null);
			miform.setFormatParameterMap(null);
			
			errors = ReportFormatProcess.populateFieldFormatMap(miform.getFormatMap(), miform.getFormatParameterMap(),
					rwb, fieldId, sessionBean);
			if (errors != null)
				throw new ActionErrorsException(errors);
			
			miform.getFormatMap().put("DISPLAYCOLUMN", "FALSE");				
			miform.setDisplayReportId(reportId);
			miform.setCurrentRwb(rwb);
			miform.setFormatFieldId(fieldId);
			miform.setRwb(rwb);
			
			errors = ReportFormatProcess.saveColumnFormat(miform);
			if (errors != null)
				throw new ActionErrorsException(errors);
			
			rwb.getReportHeader().setReportStatusCode("OPEN");
			ReportHeaderProcess.saveReportHeader(rwb.getReportHeader(), sessionBean.getPrsnBean().getIpPerson());
			
			ctx.reportStateUpdated();			
		
			result = "";
			resultType = "text/plain";
		}
		else if ("addLinkedReportResultField".equals(action))
		{
			miform.getCurrentLinkedDataSetupViewModel().addField();
			
			return AjaxResult.createRedirect("/includes/LinkedDataSetup.jsp", false);
		}
		else if ("removeLinkedReportResultField".equals(action))
		{
			subAction = request.getParameter("subAction");
			Integer fieldIndex = UtilInteger.TryParse(subAction);
			if (null != fieldIndex)
				miform.getCurrentLinkedDataSetupViewModel().removeField(fieldIndex);
			
			return AjaxResult.createRedirect("/includes/LinkedDataSetup.jsp", false);
		}
		else if (action.equals("setDashTimeUnit"))
		{
			
			String code = request.getParameter("subAction");
			List rwbList = new ArrayList();

			if(code != null && code.trim().length() > 0){
				dashTab.setCurrentTimeUnitSelection(code);				
				rwbList = DashboardProcess.setupTimeUnit(dashTab);
			}
			
			StringBuffer sb = new StringBuffer();
			
			String generatedScript = "refreshReportList(" + this.buildReportJsonArrayWithRequest(rwbList,miform,dashTab,sessionBean,
					request) + ");";
					
			sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
			sb.append("<info>\n");
			sb.append("<javascript>");
			sb.append(UtilString.xmlEscape(generatedScript, false));
			sb.append("</javascript>\n");
			sb.append("</info>\n");							
			
		
			result = UtilString.stripNonValidXMLCharacters(sb.toString());			
		}
		else if (action.equals("resetDrillAjax"))
		{
			Integer reportId = Integer.valueOf(request.getParameter("subAction"));
			ReportWrapperBean rwb = miform.getCurrentTab().getReport(reportId);
			Map<String, String> formatMap = new HashMap<String,String>();
			Integer parentFieldId = null;
			
			String elementName = null;
			
			if ("DRILLDOWN".equals(rwb.getReportHeader().getDrillCode())){
				//get all fields, find associated ftm and add to format a 0 value of drills
				for (ReportFieldBean  rfb :rwb.getFields().values()){
					ReportFieldTemplateBean rftm = rwb.getTemplateForField(rfb.getFieldId());
					//only do if this field is the parent of drill down
					if (rftm.getChildFieldTemplateId() != null
							&& !Const.ZERO.equals(rftm.getChildFieldTemplateId())){
						parentFieldId = rfb.getFieldId();
						elementName = "analyticFilter|" + rwb.getReportId() + "|DRILL|" 
							+ parentFieldId + "|" + rftm.getFieldTemplateId() + "|value1";
						
						formatMap.put(elementName, null);
						while (rftm.getChildFieldTemplateId() != null	&& 
								!Const.ZERO.equals(rftm.getChildFieldTemplateId())){
							//the child fields
							rftm = (ReportFieldTemplateBean) rwb.getReportFieldTemplates().get(rftm.getChildFieldTemplateId());
							elementName = "analyticFilter|" + rwb.getReportId() + "|DRILL|" 
								+ parentFieldId + "|" + rftm.getFieldTemplateId() + "|value1";
							
							formatMap.put(elementName, null);
							
						}
					}
				}
			}
			List<Integer> changedList = dashTab.applyAnalyticFilters(formatMap, sessionBean);
						
	
			Collections.sort(changedList,new EntityOrderComparator(dashTab));
			
			
			
			StringBuffer sb = new StringBuffer();
			sb.append("refreshReportList(");
			sb.append(this.buildReportJsonArrayWithRequest(changedList,miform,dashTab,sessionBean,
				request));
			sb.append(");\n");  
			sb.append("refreshAnalyticFilters();\n");
			
			StringBuffer sbOut = new StringBuffer();
			
			sbOut.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
			sbOut.append("<info>\n");
			sbOut.append("<javascript>");
			sbOut.append(UtilString.xmlEscape(sb.toString(), false));
			sbOut.append("</javascript>\n");
			sbOut.append("</info>\n");							
		
			result = UtilString.stripNonValidXMLCharacters(sbOut.toString());
			
		}
		
		else if (action.equals("resetAnalyticDrill"))
		{
			List<Integer> changedList = dashTab.resetAnalyticFilters(sessionBean);
			
			// Merge linked report entities
			 Map<Integer,Integer> linkedReportIdMap = new HashMap<Integer,Integer>();
			 for (Integer entityId:changedList){
					linkedReportIdMap.put(entityId,entityId);
			}
			// ReportEntityBean also contains linked reports, these must be included
			 ReportGroupEntityBean tmpREB = null;
			 ReportWrapperBean tmpRWB = null;
			 for (int i = 0; i < dashTab.getEntityList().size(); i++)
			 {
				 tmpREB = (ReportGroupEntityBean) dashTab.getEntityList().get(i);
				 tmpRWB = dashTab.getReportForEntity(tmpREB);
				 
				 if (tmpRWB != null && tmpRWB.getOtherSectionExploded())
				 {
					tmpRWB.setOtherSectionExploded(false);
					
					linkedReportIdMap.put(tmpRWB.getReportHeader().getReportId(), tmpRWB.getReportHeader().getReportId());

				 }
			 }
			
		
			 // Setup Reports for filter options and refresh filters			 
			 List<Integer> linkedReportIds = new ArrayList<Integer>(linkedReportIdMap.keySet());		
			

		 	UtilArray.sortList(linkedReportIds,new EntityOrderComparator(dashTab));
				
			StringBuffer sb = new StringBuffer();
			sb.append("refreshReportList(");
			sb.append(this.buildReportJsonArrayWithRequest(linkedReportIds,miform,dashTab,sessionBean,
				request));
			sb.append(");\n"); 
			
			sb.append("refreshAnalyticFilters();\n");

			StringBuffer sbOut = new StringBuffer();
			
			sbOut.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
			sbOut.append("<info>\n");
			sbOut.append("<javascript>");
			sbOut.append(UtilString.xmlEscape(sb.toString(), false));
			sbOut.append("</javascript>\n");
			sbOut.append("</info>\n");
			
			result = UtilString.stripNonValidXMLCharacters(sbOut.toString());			
		}
		else if (action.equals("saveRefreshAF") || action.equals("refreshFilters") || "suggestionsPrefetch".equals(action))
		{
			dashTab.applyAnalyticFilters(getAnalyticFilterParams(request), sessionBean);

			if ("suggestionsPrefetch".equals(action))
				return AjaxResult.emptyResult();
			else
				return AjaxResult.createRedirect("/includes/MIDashAnalyticFilters.jsp", false);
		}
		else if (action.equals("updateAnalyticFilters"))
		{				
			List<Integer> changedList = dashTab.applyAnalyticFilters(getAnalyticFilterParams(request), sessionBean);
			
			UtilArray.sortList(changedList,new EntityOrderComparator(dashTab));
			
			
			StringBuffer sb = new StringBuffer();
			sb.append("refreshReportList(");
			sb.append(this.buildReportJsonArrayWithRequest(changedList,miform,dashTab,sessionBean,
			request));
			sb.append(");\n"); 
			sb.append("refreshAnalyticFilters();\n");

			StringBuffer sbOut = new StringBuffer();
			
			sbOut.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
			sbOut.append("<info>\n");
			sbOut.append("<javascript>");
			sbOut.append(UtilString.xmlEscape(sb.toString(), false));
			sbOut.append("</javascript>\n");
			sbOut.append("</info>\n");
			
			result = UtilString.stripNonValidXMLCharacters(sbOut.toString());						
		}
		else if (action.equals("addAFListElement"))
		{
			dashTab.applyAnalyticFilters(getAnalyticFilterParams(request), sessionBean);
			
			subAction = request.getParameter("subAction");
			String[] items = subAction.split("\\|");
			Integer reportId = Integer.valueOf(items[1]);
			Integer filterId = Integer.valueOf(items[3]);
			ReportWrapperBean rwb = dashTab.getReport(reportId);
			ReportFilterBean rfb = rwb.getPromptFilter(filterId);
			ArrayList<String> valueList = rfb.getListElements();
			
			if (valueList != null)
			{
				valueList.add("");
				rfb.setListElements(valueList);
			}			
			
			return AjaxResult.createRedirect("/includes/MIDashAnalyticFilters.jsp", false);
		}
		else if (action.equals("deleteAFListElement"))
		{
			dashTab.applyAnalyticFilters(getAnalyticFilterParams(request), sessionBean);
			
			subAction = request.getParameter("subAction");
			String[] items = subAction.split("\\|");
			Integer reportId = Integer.valueOf(items[1]);
			Integer filterId = Integer.valueOf(items[3]);
			ReportWrapperBean rwb = dashTab.getReport(reportId);
			ReportFilterBean rfb = rwb.getPromptFilter(filterId);
			ArrayList<String> valueList = rfb.getListElements();
			
			if (valueList != null)
			{
				pos = Integer.parseInt(items[4]);
				if (pos >= 0 && pos < valueList.size())
					valueList.remove(pos);
				rfb.setListElements(valueList);
			}			
			
			return AjaxResult.createRedirect("/includes/MIDashAnalyticFilters.jsp", false);
		}
		else if (action.equals("changeTemplate"))
		{
			Integer reportId = Integer.valueOf(request.getParameter("reportId"));
			
			// Toggle between report and chart display
			DashboardUtilObject duo = new DashboardUtilObject(miform, dashTab, sessionBean);
			String curDisplay = duo.getDisplayTemplate(reportId);
			String newDisplay;
			if ("REPORT".equals(curDisplay))
			{
				// Toggle to last chart display
				Integer subtabId = null;
				try {
					subtabId = Integer.valueOf(request.getParameter("subTabId"));				
				} catch (Exception ignore){}
				if (subtabId == null)
					subtabId = Const.ZERO;
				
				// Get stored format
				newDisplay = null;
				ReportGroupFormatBean rgfb = dashTab.getFormatBean("REPORTGROUP", subtabId, "REPORT", reportId, "DEFAULTDISPLAY");
				if (rgfb != null)
					newDisplay = rgfb.getFormatValue();
				
				if (UtilString.isNullOrEmpty(newDisplay) || "REPORT".equals(newDisplay) )
					newDisplay = "CHART";
			}
			else
			{
				newDisplay = "REPORT";
			}
			
			dashTab.getReportTemplateMap().put(reportId, newDisplay);			
			return AjaxResult.emptyResult();			
		}
		else if (action.equals("deleteDraftReport"))
		{
			subAction = request.getParameter("subAction");
			String[] items = subAction.split("\\|");
			String width = items[2];
			miform.setReportChk(new String[] {items[1]});
			
			errors = MIReportProcess.deleteReports(miform, null);
			if (errors != null)
				throw new ActionErrorsException(errors);
			
			miform.setReportChk(null);			

			if ("LEFTSIDENAV".equals(OrgCache.getInstance().getOrgParm(miform.getIpOrg(), "MYREPORTSLOCATION")))
			{
				return AjaxResult.createRedirect("/includes/MyReportsDraft.jsp", false);
			}
			
			return AjaxResult.createRedirect("/includes/MIMyReports.jsp?page=dashboard&width=" + width, false);						
		}
		else if (action.equals("deleteDraftStoryboard"))
		{
			subAction = request.getParameter("subAction");
			String[] items = subAction.split("\\|");
			String width = items[2];
			Integer id = Integer.parseInt(items[1]);
			
			StoryboardProcess proc = new StoryboardProcess();
			
			// Get bean
			StoryboardBean sb = null;
			for (StoryboardBean b : (List<StoryboardBean>) miform.getStoryboards())
			{
				if (id.equals(b.getVersionId()) && "DRAFT".equals(b.getStatusCode()))
				{
					miform.getStoryboards().remove(b);
					sb = b;				
					break;
				}
			}
			
			if (sb != null)
			{
				errors = proc.deleteStoryboard(sb, sessionBean);
				if (errors != null)
					throw new ActionErrorsException(errors);
			}
			
			if ("LEFTSIDENAV".equals(OrgCache.getInstance().getOrgParm(miform.getIpOrg(), "MYREPORTSLOCATION")))
			{
				return AjaxResult.createRedirect("/includes/MyReportsDraft.jsp", false);
			}
			
			return AjaxResult.createRedirect("/includes/MIMyReports.jsp?page=dashboard&width=" + width, false);									
		}
		else if (action.equals("saveAnalyticFilters"))
		{
			errors = DashboardProcess.saveGroupFormats(dashTab);
			if (errors != null)
				throw new ActionErrorsException(errors);
			
			return AjaxResult.createRedirect("/includes/dashboard/dashboardEditFilters.jsp", false);									
		}
		else if (action.equals("moveFilter"))
		{
			// Move the filter key and resave the display order of all filters
			String moveKey = request.getParameter("subAction");
			String destKey = request.getParameter("subSubAction");
			if ("null".equals(destKey))
				destKey = null;
			
			// Build order list
			@SuppressWarnings("unchecked")
			List<String> filterList = (List<String>) dashTab.getAnalyticFilterKeys();
			List<String> moveKeys = new ArrayList<String>();
			
			// Check if need to drag other entries along to destination
			pos = filterList.indexOf(moveKey);
			int endPos;
			if (pos >= 0)
			{
				endPos = -1;
				String[] entityDetails = moveKey.split("\\|", -1);
				if ("FILTERGROUP".equals(entityDetails[2]) && "CLOSED".equals(dashTab.getFilterGroupState(Integer.valueOf(entityDetails[3]))))
				{
					// Find next filter
					for (int i = pos + 1; i < filterList.size(); i++)
					{
						entityDetails = filterList.get(i).split("\\|", -1);
						if ("FILTERGROUP".equals(entityDetails[2]))
						{
							endPos = i;
							break;
						}
					}
					if (endPos < 0)
						endPos = filterList.size();
				}
				
				if (endPos < 0)
					moveKeys.add(moveKey);
				else
					moveKeys.addAll(filterList.subList(pos, endPos));				
			}						
			
			if (filterList.removeAll(moveKeys))
			{
				// Put string at destination
				int destPos = -1;
				if (destKey == null || destKey.trim().length() == 0)
					destPos = 0;
				else
				{
					// Check if need to drag other entries along from destination
					destPos = filterList.indexOf(destKey) + 1;
					
					String[] entityDetails = destKey.split("\\|", -1);
					if ("FILTERGROUP".equals(entityDetails[2]) && "CLOSED".equals(dashTab.getFilterGroupState(Integer.valueOf(entityDetails[3]))))
					{
						// Find next filter
						boolean found = false;
						for (int i = destPos; i < filterList.size(); i++)
						{
							entityDetails = filterList.get(i).split("\\|", -1);
							if ("FILTERGROUP".equals(entityDetails[2]))
							{
								destPos = i;
								found = true;
								break;
							}
						}
						if (!found)
							destPos = filterList.size();
					}
				}
				filterList.addAll(destPos, moveKeys);
				
				// Resave filter orders
				String entityTypeCode, componentTypeCode;
				Integer entityId, componentId;
				for (int i = 0; i < filterList.size(); i++)
				{
					String key = filterList.get(i);
					String[] entityDetails = key.split("\\|", -1);
					
					if ("DRILL".equals(entityDetails[2]))
					{
						entityTypeCode = "REPORT";
						entityId = Integer.valueOf(entityDetails[1]);
						componentTypeCode = "REPORTFIELD";
						componentId = Integer.valueOf(entityDetails[3]);
					}
					else if ("FILTER".equals(entityDetails[2]))
					{
						entityTypeCode = "REPORT";
						entityId = Integer.valueOf(entityDetails[1]);
						componentTypeCode = "FILTER";
						componentId = Integer.valueOf(entityDetails[3]);
					}
					else if ("PARAMETER".equals(entityDetails[2]))
					{
						entityTypeCode = "REPORT";
						entityId = Integer.valueOf(entityDetails[1]);
						componentTypeCode = "PARAMETER";
						componentId = Integer.valueOf(entityDetails[3]);
					}
					else if ("FILTERGROUP".equals(entityDetails[2]))
					{
						entityTypeCode = "REPORTGROUP";
						entityId = dashTab.getRgb().getGroupId();
						componentTypeCode = "FILTERGROUP";
						componentId = Integer.valueOf(entityDetails[3]);						
					}
					else
					{
						continue;
					}		

					ReportGroupFormatBean rgfb = dashTab.getFormatBean(entityTypeCode, entityId, componentTypeCode, componentId, "DASHDISPLAYORDER");
					if (rgfb == null)
					{
						// Create format and add to list
						rgfb = new ReportGroupFormatBean();
						rgfb.setGroupId(dashTab.getRgb().getGroupId());
						rgfb.setEntityTypeCode(entityTypeCode);
						rgfb.setEntityId(entityId);
						rgfb.setComponentTypeCode(componentTypeCode);
						rgfb.setComponentId(componentId);
						rgfb.setFormatKey("DASHDISPLAYORDER");
						dashTab.getFormatList().add(rgfb);
					}
					
					rgfb.setFormatValue(String.valueOf(i + 1));		
				}
				
				errors = DashboardProcess.saveGroupFormats(dashTab);
				if (errors != null)
					throw new ActionErrorsException(errors);
			}
			
			return AjaxResult.createRedirect("/includes/dashboard/dashboardEditFilters.jsp", false);			
		}
		else if (action.equals("loadFilterProperties"))
		{
			String editKey = request.getParameter("subAction");
			return AjaxResult.createRedirect("/includes/MIDashFilterProperties.jsp?key=" + editKey, false);
		}
		else if (action.equals("saveFilterProperties"))
		{
			saveFilterEdits(request, dashTab);
			
			// Update formats
			errors = DashboardProcess.saveGroupFormats(dashTab);
			if (errors != null)
				throw new ActionErrorsException(errors);
			
			// Analytic dashboards must reload their filters
			if ("ANALYTIC".equals(dashTab.getRgb().getGroupTypeCode()))
			{
				dashTab.resetAnalyticFilters(sessionBean);
			}
			
			return AjaxResult.createRedirect("/includes/dashboard/dashboardEditFilters.jsp", false);									
		}
		else if (action.equals("addAFListElementDef"))
		{
			saveFilterEdits(request, dashTab);
			
			subAction = request.getParameter("subAction");
			String[] items = subAction.split("\\|", -1);
			Integer reportId = Integer.valueOf(items[2]);
			String componentCode = items[3];
			Integer componentId = Integer.valueOf(items[4]);
			ReportGroupFormatBean rgfb = dashTab.getFormatBean("REPORT", reportId, componentCode, componentId, "DEFAULTVALUE1");
			ArrayList<String> valueList = ReportFilterProcess.getFilterListElements(rgfb.getFormatValue());
			
			if (valueList != null)
			{
				valueList.add("");
				rgfb.setFormatValue(ReportFilterProcess.convertFilterListElements(valueList));
			}
			
			String filterEditKey = request.getParameter("filterEditKey");
			return AjaxResult.createRedirect("/includes/MIDashFilterProperties.jsp?key=" + filterEditKey, false);
		}
		else if (action.equals("deleteAFListElementDef"))
		{
			saveFilterEdits(request, dashTab);
			
			subAction = request.getParameter("subAction");
			String[] items = subAction.split("\\|", -1);
			Integer reportId = Integer.valueOf(items[2]);
			String componentCode = items[3];
			Integer componentId = Integer.valueOf(items[4]);			
			ReportGroupFormatBean rgfb = dashTab.getFormatBean("REPORT", reportId, componentCode, componentId, "DEFAULTVALUE1");
			ArrayList<String> valueList = ReportFilterProcess.getFilterListElements(rgfb.getFormatValue());
			
			if (valueList != null)
			{
				pos = Integer.parseInt(items[5]);
				if (pos < valueList.size())
				{
					valueList.remove(pos);
					rgfb.setFormatValue(ReportFilterProcess.convertFilterListElements(valueList));
				}				
			}
			
			String filterEditKey = request.getParameter("filterEditKey");
			return AjaxResult.createRedirect("/includes/MIDashFilterProperties.jsp?key=" + filterEditKey, false);						
		}
		else if (action.equals("addFilterGroup"))
		{
			// Must apply filters and scan for highest group id
			dashTab.applyAnalyticFilters(getAnalyticFilterParams(request), sessionBean);
			
			@SuppressWarnings("unchecked")
			List<String> fList = dashTab.getAnalyticFilterKeys();
			Integer groupId = null;
			int maxGroupId = 0, order = 0, maxOrder = 0;
			ReportGroupFormatBean rgfb;
						
			for (String fKey : fList)
			{				
				String[] entityDetails = fKey.split("\\|", -1);
				if ("FILTERGROUP".equals(entityDetails[2]))
				{
					groupId = Integer.parseInt(entityDetails[3]);
					if (groupId > maxGroupId)
						maxGroupId = groupId;
					rgfb = dashTab.getFormatBean("REPORTGROUP", dashTab.getRgb().getGroupId(), "FILTERGROUP", groupId, "DASHDISPLAYORDER");				
				}				
				else if ("DRILL".equals(entityDetails[2]))
				{
					rgfb = dashTab.getFormatBean("REPORT", Integer.valueOf(entityDetails[1]), "REPORTFIELD", Integer.valueOf(entityDetails[3]), "DASHDISPLAYORDER");
				}
				else
				{
					rgfb = dashTab.getFormatBean("REPORT", Integer.valueOf(entityDetails[1]), entityDetails[2], Integer.valueOf(entityDetails[3]), "DASHDISPLAYORDER");
				}
				
				order = 0;
				try {
					order = Integer.parseInt(rgfb.getFormatValue());
				} catch (Exception ignore){}
				if (order > maxOrder)
					maxOrder = order;
			}
			
			rgfb = new ReportGroupFormatBean();
			rgfb.setGroupId(dashTab.getRgb().getGroupId());
			rgfb.setEntityTypeCode("REPORTGROUP");
			rgfb.setEntityId(dashTab.getRgb().getGroupId());
			rgfb.setComponentTypeCode("FILTERGROUP");
			rgfb.setComponentId(maxGroupId + 1);
			rgfb.setFormatKey("DASHDISPLAYORDER");
			rgfb.setFormatValue(String.valueOf(maxOrder + 1));
			dashTab.getFormatList().add(rgfb);
			
			rgfb = new ReportGroupFormatBean();
			rgfb.setGroupId(dashTab.getRgb().getGroupId());
			rgfb.setEntityTypeCode("REPORTGROUP");
			rgfb.setEntityId(dashTab.getRgb().getGroupId());
			rgfb.setComponentTypeCode("FILTERGROUP");
			rgfb.setComponentId(maxGroupId + 1);
			rgfb.setFormatKey("DESCRIPTION");
			rgfb.setFormatValue(request.getParameter("newFilterGroupName"));
			dashTab.getFormatList().add(rgfb);
			
			errors = DashboardProcess.saveGroupFormats(dashTab);
			if (errors != null)
				throw new ActionErrorsException(errors);
		
			return AjaxResult.createRedirect("/includes/dashboard/dashboardEditFilters.jsp", false);
		}
		else if (action.equals("loadFilterGroupHtml"))
		{
			Integer groupId = null;
			try {
				groupId = Integer.valueOf(request.getParameter("subAction"));
			} catch (Exception ignore){}
			return AjaxResult.createRedirect("/includes/MIDashAnalyticFilterGroup.jsp?groupId=" + groupId, false);
		}
		else if (action.equals("deleteFilterGroup"))
		{
			String filterEditKey = request.getParameter("filterEditKey");
			String[] items = filterEditKey.split("\\|", -1);
			
			if ("FILTERGROUP".equals(items[2]))
			{
				Integer groupId = Integer.valueOf(items[3]);
				for (ReportGroupFormatBean rgfb : (List<ReportGroupFormatBean>) dashTab.getFormatList())
				{
					if ("REPORTGROUP".equals(rgfb.getEntityTypeCode()) && dashTab.getRgb().getGroupId().equals(rgfb.getEntityId())
						&& "FILTERGROUP".equals(rgfb.getComponentTypeCode()) && groupId.equals(rgfb.getComponentId()))
					{
						rgfb.setEBChangeStat((byte) 3);
					}
				}
				
				errors = DashboardProcess.saveGroupFormats(dashTab);
				if (errors != null)
					throw new ActionErrorsException(errors);				
			}
			
			return AjaxResult.createRedirect("/includes/dashboard/dashboardEditFilters.jsp", false);						
		}
		else if (action.equals("deleteFav"))
		{
			subAction = request.getParameter("subAction");
			String[] items = subAction.split("\\|");
			String width = items[2];
			Integer id = Integer.parseInt(items[1]);
			
			PersonFavouriteBean pfb = new PersonFavouriteBean();
			pfb.setIpPerson(miform.getIpPerson());
			pfb.setContentTypeCode(items[0]);
			pfb.setContentId(id);
			pfb.setFavouriteTypeCode("FAVOURITE");
			pfb.setEBChangeStat((byte) 3);
									
			errors = MIReportProcess.savePersonFavourite(null, pfb, sessionBean);
			if (errors != null)
				throw new ActionErrorsException(errors);					
			
			// Load Favourites
			errors = MIReportProcess.loadFavourites(miform, sessionBean);
			if (errors != null)
				throw new ActionErrorsException(errors);
					
			miform.setReloadFavourites(false);		
			
			// Deleting a favourite, refresh bar
			if ("LEFTSIDENAV".equals(OrgCache.getInstance().getOrgParm(miform.getIpOrg(), "MYREPORTSLOCATION")))
			{
				return AjaxResult.createRedirect("/includes/MyReportsFavourites.jsp", false);
			}
			
			return AjaxResult.createRedirect("/includes/MIMyReports.jsp?page=dashboard&width=" + width, false);			
		}
		
		else if (action.equals("checkReportBookmarks"))
		{
			subAction = request.getParameter("subAction");	
			Integer reportId = Integer.valueOf(subAction);						
			
			ReportWrapperBean rwb = new ReportWrapperBean();
			errors = MIReportProcess.loadReport(null, reportId, rwb);
			if (errors != null)
				throw new ActionErrorsException(errors);
			
			errors = BookmarkProcess.loadReportBookmarks(null, rwb, miform.getIpPerson(), miform.getIpOrg());
			if (errors != null)
				throw new ActionErrorsException(errors);					
			
			if (rwb.getBookmarks().size() > 0)
			{
				// Bookmarks found, load menu			
				request.setAttribute("DashReport", rwb);
				return AjaxResult.createRedirect("/includes/MIDashRptBookmarks.jsp", false);
			}
			
			// No bookmarks found, just erase menu
			result = "";
			resultType = "text/plain";
		}
		else if (action.equals("updateDashThumbnail"))
		{
			if (dashTab != null)
			{				
				DashThumbnailCache.instance().updateDashThumbnail(dashTab,false, miform.getIpPrimaryOrg());
			}
			
			result = "";
			resultType = "text/plain";
		}
		else if (action.equals("updateReportsForFilters"))
		{
			List<Integer> rptIds = (List<Integer>) session.getAttribute("MIDashboardAjaxAction.ReportIds");
			if (rptIds == null)
				rptIds = new ArrayList<Integer>();
			
			result = this.buildReportJsonArrayWithRequest(rptIds, miform, dashTab, sessionBean, request).toString();
			resultType = "application/json";
			session.removeAttribute("MIDashboardAjaxAction.ReportIds");
		}
		else if (action.equals("updateFilterModel"))
		{
			DashboardFilterDataSource ds = new DashboardFilterDataSource(dashTab, sessionBean);
			ReportFiltersModel model = new ReportFiltersModel(ds);
		
			String valuesString = request.getParameter("filterValues");
			
			try
			{
				// Applies all filter values at once
				ReportFilterModelJSONAdapator.applyValues(model, new JSONArray(valuesString));
			}
			catch (JSONException e)
			{
				throw logErrorWithException(logger5, "Error forming JSON filters object: " + e.getMessage(), e);
			} catch (ReportFilterModelJSONAdapator.ReportFilterJSONAdapatorException e) {
				throw logErrorWithException(logger5, "Error applying filter values: " + e.getMessage(), e);
			}
						
			List<Integer> rptIds = (List<Integer>) session.getAttribute("MIDashboardAjaxAction.ReportIds");
			if (rptIds == null)
				rptIds = new ArrayList<Integer>();			
			
			// Apply the filter values that have not been applied yet
			rptIds.addAll(dashTab.applyAnalyticFilters(ds.getUnappliedFilterValues(), sessionBean));
			ds.resetUnappliedFilterValues();
			if (rptIds.size() == 0)
				session.removeAttribute("MIDashboardAjaxAction.ReportIds");
			else
				session.setAttribute("MIDashboardAjaxAction.ReportIds", rptIds);
			
			result = new JSONObject(model).toString();
			resultType = "application/json";
		}
		else if (action.equals("resetSidenavFilters"))
		{
			List<Integer> changedList = dashTab.resetAnalyticFilters(sessionBean);

			DashboardFilterDataSource ds = new DashboardFilterDataSource(dashTab, sessionBean);		
			ReportFiltersModel model = new ReportFiltersModel(ds);	
			
			Integer enclosingGroupId = dashTab.getRgb().getGroupId();
			Integer selectedGroupId = dashTab.getCurrentSubtabId();
			
			// Setup selectedGroupId if we are in no tab option mode
			if ( selectedGroupId == null )
			{
				selectedGroupId = enclosingGroupId;
			}

			DashboardUtilObject prerequisiteDuo = new DashboardUtilObject(miform, dashTab, sessionBean);
			Map<Integer, List<ReportWrapperBean>> prerequisiteMap = new LinkedHashMap<Integer, List<ReportWrapperBean>>();
			
			// Prepare prerequisite rwbs
			for (Integer rptId : changedList)
			{
				List<ReportWrapperBean> rwbList = prerequisiteDuo.getPrerequisiteRunReports(dashTab, rptId);
				prerequisiteMap.put(rptId, rwbList);
			}
			
			return AjaxResult.createJSONResult(
				new DashboardResetFiltersResult
				(
					model, 
					changedList, 
					enclosingGroupId, 
					selectedGroupId, 
					prerequisiteMap
				)
			);
		}
		else if (action.equals("refreshFiltersViewModel"))
		{
			DashboardFilterDataSource ds = new DashboardFilterDataSource(dashTab, sessionBean);
			ReportFiltersModel model = new ReportFiltersModel(ds);
			return AjaxResult.createJSONResult(model);	
		}
		else if (action.equals("refreshFilterViewModel"))
		{
			Integer filterId = Integer.valueOf(request.getParameter("filterId"));
			return AjaxResult.createJSONResult(
				ReportFilterModelFactory.createFilterModelInstance(
					new DashboardFilterDataSource(dashTab, sessionBean),
					filterId
				)
			);
		}
		else if (action.equals("invokeFilterViewMethod"))
		{
			Integer filterId = Integer.valueOf(request.getParameter("filterId"));
			String invocationString = request.getParameter("json");
			
			DashboardFilterDataSource ds = new DashboardFilterDataSource(dashTab, sessionBean); 
			ReportFilterModel model = ReportFilterModelFactory.createFilterModelInstance(ds, filterId);
			
			ViewModelUtils.invokeMethod(new JSONObject(invocationString), model);
			
			List<Integer> rptIds = (List<Integer>) session.getAttribute("MIDashboardAjaxAction.ReportIds");
			if (rptIds == null)
				rptIds = new ArrayList<Integer>();
			
			// Apply any filter values left unapplied by the invoked method
			rptIds.addAll(dashTab.applyAnalyticFilters(ds.getUnappliedFilterValues(), sessionBean));
			ds.resetUnappliedFilterValues();
			
			if (rptIds.size() == 0)
				session.removeAttribute("MIDashboardAjaxAction.ReportIds");
			else
				session.setAttribute("MIDashboardAjaxAction.ReportIds", rptIds);
			
			return AjaxResult.createJSONResult(model);
		}
		else if (action.equals("getReportInfo"))
		{			
			request.setAttribute("ReportInfoRWB", dashTab.getReport(Integer.valueOf(request.getParameter("reportId"))));
			return AjaxResult.createRedirect("/MIPreReportInfo.i4", false);
		}
		else if (action.equals("deleteBookmarkFav"))
		{
			subAction = request.getParameter("subAction");
			Integer id = Integer.valueOf(subAction);
			
			PersonFavouriteBean pfb = new PersonFavouriteBean();
			pfb.setIpPerson(miform.getIpPerson());
			pfb.setContentTypeCode("REPORTBOOKMARK");
			pfb.setContentId(id);
			pfb.setEBChangeStat((byte) 3);
									
			errors = MIReportProcess.savePersonFavourite(null, pfb, sessionBean);
			if (errors != null)
				throw new ActionErrorsException(errors);					
			
			// Load Favourites
			errors = MIReportProcess.loadFavourites(miform, sessionBean);
			if (errors != null)
				throw new ActionErrorsException(errors);
					
			miform.setReloadFavourites(false);	
			
			// Deleting a favourite, refresh bar
			if ("LEFTSIDENAV".equals(OrgCache.getInstance().getOrgParm(miform.getIpOrg(), "MYREPORTSLOCATION")))
			{
				return AjaxResult.createRedirect("/includes/MyReportsFavourites.jsp", false);
			}
			
			return AjaxResult.createRedirect("/includes/MIMyReports.jsp?page=dashboard&width=200", false);								
		}
		else if ("loadDashEditPanel".equals(action)) 
		{
			String panelToLoad = request.getParameter("subAction");
			
			if ("save".equals(panelToLoad))
			{
				DashboardProcess.loadSelectedCategory(miform, dashTab);
				
				return AjaxResult.createRedirect("/includes/dashboard/dashboardEditSave.jsp", false);
			}
			else if ("layout".equals(panelToLoad)) {
				String redirect = null;
				if (dashTab.getSubtabMap().isEmpty() == true ) //no tab option mode
				{
					redirect = "/includes/dashboard/dashboardEditLayout.jsp";

				}
				else
				{
					redirect = "/includes/dashboard/dashboardEditLayout.jsp?" +
							"selectedSubtabId="+ dashTab.getCurrentSubtabId();
				}
				return AjaxResult.createRedirect(redirect, false);
			}
			else if ("analytic".equals(panelToLoad))
			{
				miform.setRab(null);
				miform.setDashDrillMap(null);
				miform.setDashChildDrillMap(null);
				miform.clearLinkedDataSetupViewModels();				
				
				return AjaxResult.createRedirect("/includes/MIDashboardAnalytic.jsp", false);
			}	
			else if ("filters".equals(panelToLoad))
			{
				return AjaxResult.createRedirect("/includes/dashboard/dashboardEditFilters.jsp", false);
			}	
			else if ("series".equals(panelToLoad))
			{
				miform.setSeriesSelReport(null);
				Integer entityId = dashTab.getRgb().getGroupId();	
				// Get series master, if any
				Integer selReport = null;
				dashTab.setDashAction("SETUPSERIESSELECTION");
				try
				{
					ReportAssociateBean rabean = DashboardProcess.loadSSLinkMaster(entityId, null);
					if (rabean != null && rabean.getParentReportId() != null && rabean.getParentReportId().intValue() != 0)
					{						
						// Clear previous auto-associations						
						miform.setSeriesSelMaster(Integer.toString(rabean.getParentReportId()));
						miform.setSeriesSelDefault(Integer.toString(rabean.getHyperlinkFieldId()));
						miform.getLinkedReports().clear();			
						
						// Sort the reports by row and column
						ArrayList<ReportGroupEntityBean> al = new ArrayList<ReportGroupEntityBean>();
								
						for (Iterator iter = (Iterator) dashTab.getEntityList().iterator(); iter
								.hasNext();) 
						{
							ReportGroupEntityBean rgeb = (ReportGroupEntityBean) iter.next();
							if (("REPORT".equals(rgeb.getEntityTypeCode()) || "BOOKMARK".equals(rgeb.getEntityTypeCode()))
								&& rgeb.getRowNumber().intValue() != 0)
								al.add(rgeb);
						}	
						UtilArray.sortList(al, new UtilComparator(new String[] {"RowNumber", "ColumnNumber", "SequenceNumber"}));
						
						// Loop through once to determine and pick default child report
						ArrayList lrkSeries;
						if (selReport == null) // A series selection must be specified
						{
							for (Iterator iter = al.iterator(); iter.hasNext();) 
							{
								ReportGroupEntityBean rgeb = (ReportGroupEntityBean) iter.next();
								ReportWrapperBean report = dashTab.getReportForEntity(rgeb);							
								if (report != null)
								{
																		
									lrkSeries = DashboardProcess.createLinkableSeries(report,new LanguageInfoImpl(null,false));
	
									if ((rabean.getParentReportId() != null) && (!(report.getReportHeader().getReportId().equals(rabean.getParentReportId()))))
									 {
										// report is not master and has a valid hyperlink
								
										if ((lrkSeries != null) && (lrkSeries.size() > 0))
										{
											// If no selreport defined, choose this one
											miform.setSeriesSelReport(report.getReportHeader().getReportId());
											selReport = report.getReportHeader().getReportId();
											break;
										}
									}
								}
							}
						}
						
						// Loop through again to determine which reports have existing definitions
						for (Iterator iter = al.iterator(); iter.hasNext();) 
						{
							ReportGroupEntityBean rgeb = (ReportGroupEntityBean) iter.next();
							ReportWrapperBean report = dashTab.getReportForEntity(rgeb);							
							if (report != null)
							{
								ArrayList<ReportAssociateFieldBean> fl = DashboardProcess.loadSSLinks(entityId, report.getReportHeader().getReportId(), rabean.getParentReportId(), null);
								if ((fl != null) && (fl.size() > 0))									
								{
									miform.getLinkedReports().add(report.getReportHeader().getReportId());					
								}							
							}
						}															
					
						miform.getSeriesMap().clear();
						if (rabean != null && selReport != null)
						{
							ArrayList<ReportAssociateFieldBean> fl = DashboardProcess.loadSSLinks(entityId, selReport, rabean.getParentReportId(), null);
							if (fl != null)
							{
								for (ReportAssociateFieldBean bean : fl)
								{
									miform.getSeriesMap().put(bean.getParentFieldId().toString(), bean.getChildFilterId().toString());
								}	
							}
													
						}								
					}
					else
					{
						miform.setSeriesSelMaster(null);
					}
				}
				catch(ActionErrorsException ex){
					saveErrors(request, ex.getErrors());
					saveToken(request);
				}
								
				return AjaxResult.createRedirect("/includes/MIDashboardSeriesSel.jsp", false);
			}	
			else if ("security".equals(panelToLoad))
			{
				return AjaxResult.createRedirect("/includes/MIDashEditMenuSecurity.jsp", false);
			}	
			else if ("settings".equals(panelToLoad))
			{
				return AjaxResult.createRedirect("/includes/dashboard/dashboardEditSettings.jsp", false);
			}
			else if ("refresh".equals(panelToLoad))
			{
				String redirect = null;
				if (dashTab.getSubtabMap().isEmpty() == true ) //no tab option mode
				{
					redirect = "/includes/dashboard/dashboardRefreshSettings.jsp";

				}
				else
				{
					redirect = "/includes/dashboard/dashboardRefreshSettings.jsp?"+ 
					    "selectedSubtabId=" + dashTab.getCurrentSubtabId();					
				}
				return AjaxResult.createRedirect(redirect, false);
			}
		}
		else if ("refreshDashSave".equals(action))
		{
			String accessCode = request.getParameter("currentTab.rgb.accessCode");
			if (accessCode != null )
			{
				dashTab.getRgb().setAccessCode(accessCode);
			}
			if ("ACCESSLEVEL".equals(dashTab.getRgb().getAccessCode()))
			{
				if (dashTab.getAccessMap().size() == 0 ){
					//if there is no access defined then give the logged in user full access
					
					PersonSearchBean psb = new PersonSearchBean(sessionBean.getPrsnBean());
					psb.setEmailAddress(MIReportProcess.loadEmailAddress(null, sessionBean.getPrsnBean().getIpPerson()));
					miform.getAccessMap().put(psb.getIpPerson(), psb);
					AccessLevelBean alb = new AccessLevelBean();
					alb.setAccessGroupId(psb.getIpPerson());
					alb.setAccessSubjectCode("PERSON");
					alb.setAccessLevelCode("DELETE");
					alb.setEntityTypeCode("REPORTVIEW");
					dashTab.addToAccessMap(alb);
					DashboardProcess.saveDashboardTabAccess(dashTab, null);
				}
			}
			else
			{
				miform.setAccessLevelList(null);
			}
			ActionErrors Errors = DashboardProcess.saveReportGroup(null, dashTab.getRgb(), sessionBean);
			if (Errors != null)
			{
				throw new ActionErrorsException(Errors);

			}
			else
			{
				miform.getCurrentTab().setRgb(dashTab.getRgb());
			}
			
			DashboardProcess.loadSelectedCategory(miform, dashTab);

			return AjaxResult.createRedirect("/includes/dashboard/dashboardEditSave.jsp", false);
			
			
		}
		else if (action.equals("selectAnalyticChildReport"))
		{
			errors = DashboardProcess.saveAnalyticDrillFormats(miform);
			if (errors != null)
				throw new ActionErrorsException(errors);
			
			miform.getRab().setChildReportId(Integer.valueOf(request.getParameter("subAction")));
			HashMap childDrillMap = new HashMap();
			DashboardProcess.setupAnalyticChildReport(dashTab, dashTab.getReport(miform.getRab().getParentReportId()), dashTab.getReport(miform.getRab().getChildReportId()), childDrillMap);
			miform.setDashChildDrillMap(childDrillMap);
			
			return AjaxResult.createRedirect("/includes/MIDashboardAnalytic.jsp", false);			
		}
		else if (action.equals("selectAnalyticParentReport"))
		{
			// Save current selection if there was one before
			if (miform.getRab().getParentReportId() != null && !Const.ZERO.equals(miform.getRab().getParentReportId()))
			{				
				errors = DashboardProcess.saveAnalyticDrillFormats(miform);
				if (errors != null)
					throw new ActionErrorsException(errors);
			}
			
			miform.getRab().setParentReportId(Integer.valueOf(request.getParameter("subAction")));
			miform.getRab().setChildReportId(null);
			ReportWrapperBean rwb = dashTab.getReport(miform.getRab().getParentReportId());
			HashMap drillMap = new HashMap();				
			DashboardProcess.setupAnalyticParentReport(dashTab, rwb, drillMap);					
			miform.setDashDrillMap(drillMap);
			
			return AjaxResult.createRedirect("/includes/MIDashboardAnalytic.jsp", false);					
		}
		else if (action.equals("refreshAnalyticSetup"))
		{
			// Save current selection if there was one before						
			errors = DashboardProcess.saveAnalyticDrillFormats(miform);
			if (errors != null)
				throw new ActionErrorsException(errors);
						
			return AjaxResult.createRedirect("/includes/MIDashboardAnalytic.jsp", false);					
		}
		else if (action.equals("toggleLinkDrill"))
		{			
			ReportWrapperBean rwb = dashTab.getReport(miform.getRab().getParentReportId());
			String draft = request.getParameter("currentTab.hasDrillLinking");
			
			ReportGroupFormatBean rgfb = dashTab.getFormatBean("REPORTGROUP", 0, "FILTER", 0, "LINKDRILLFILTERS|" + rwb.getReportHeader().getReportId());
			if (rgfb != null)
			{
				rgfb.setFormatValue(draft);
			}
			else
			{
				rgfb = new ReportGroupFormatBean(dashTab.getRgb().getGroupId(), "REPORTGROUP", Integer.valueOf(0), "FILTER", Integer.valueOf(0), "LINKDRILLFILTERS|" + rwb.getReportHeader().getReportId(), draft);
				dashTab.getFormatList().add(rgfb);
			}
			
			DashboardProcess.saveGroupFormats(dashTab);
			
			if ("false".equals(draft))
			{
				// Also remove all associates
				for (ReportAssociateBean rab : dashTab.getAssociateList())
				{
					if (("DRILLFILTER".equals(rab.getPlacementCode()) || "DRILLDOWN".equals(rab.getPlacementCode()))
						&& rwb.getReportHeader().getReportId().equals(rab.getParentReportId()))
						DashboardProcess.deleteAssociate(dashTab, rab);							
				}
			}
			
			return AjaxResult.createRedirect("/includes/MIDashboardAnalytic.jsp", false);								
		}
		else if (action.equals("toggleTimeSlider"))
		{
			DashboardProcess.saveGroupFormats(dashTab);
			return AjaxResult.createRedirect("/includes/MIDashboardAnalytic.jsp", false);			
		}
		else if (action.equals("toggleBrushLinks"))
		{
			ReportWrapperBean rwb = dashTab.getReport(miform.getRab().getParentReportId());
			ReportGroupFormatBean rgfb = dashTab.getFormatBean("REPORTGROUP", 0, "FILTER", 0, "SHOWBRUSHFILTERS|" + rwb.getReportHeader().getReportId());
			String draft = request.getParameter("currentTab.hasBrushLinking");
			if (rgfb != null)
			{
				rgfb.setFormatValue(draft);
			}
			else
			{
				rgfb = new ReportGroupFormatBean(dashTab.getRgb().getGroupId(), "REPORTGROUP", Integer.valueOf(0), "FILTER", Integer.valueOf(0), "SHOWBRUSHFILTERS|" + rwb.getReportHeader().getReportId(), draft);
				dashTab.getFormatList().add(rgfb);
			}
			
			DashboardProcess.saveGroupFormats(dashTab);
			
			if (draft.equals("false"))
			{
				// Also remove all brush associates
				for (ReportAssociateBean rab : dashTab.getAssociateList())
				{
					if (("BRUSHFILTER".equals(rab.getPlacementCode()))
						&& rwb.getReportHeader().getReportId().equals(rab.getParentReportId()))
						DashboardProcess.deleteAssociate(dashTab, rab);							
				}
			}
			
			return AjaxResult.createRedirect("/includes/MIDashboardAnalytic.jsp", false);								
		}
		else if (action.equals("saveAnalyticLink"))
		{
			if (miform.getRab().getParentReportId() != null && !Const.ZERO.equals(miform.getRab().getParentReportId()))
			{
				// Check if current report has had changes
				errors = DashboardProcess.saveAnalyticDrillFormats(miform);
				if (errors != null)
				{
					saveErrors(request, errors);
					saveToken(request);
				}
			}
				
			errors = DashboardProcess.saveAnalyticalLink(miform, sessionBean);
			if (errors != null)
				throw new ActionErrorsException(errors);
			
			miform.getRab().setChildReportId(null);
			miform.setDashChildDrillMap(null);
			return AjaxResult.createRedirect("/includes/MIDashboardAnalytic.jsp", false);	
		}
		else if (action.equals("resetAnalyticLinks"))
		{
			errors = DashboardProcess.resetAnalyticalLinks(miform);
			if (errors != null)
				throw new ActionErrorsException(errors);
			
			miform.getRab().setChildReportId(null);
			miform.setDashChildDrillMap(null);
			return AjaxResult.createRedirect("/includes/MIDashboardAnalytic.jsp", false);								
		}
		else if (action.equals("closeAnalyticChildReport"))
		{
			errors = DashboardProcess.saveAnalyticDrillFormats(miform);
			if (errors != null)
				throw new ActionErrorsException(errors);
			
			miform.getRab().setChildReportId(null);
			return AjaxResult.createRedirect("/includes/MIDashboardAnalytic.jsp", false);	
		}
		else if (action.equals("changeStyle"))
		{
			subAction = request.getParameter("subAction");
			String[] items = subAction.split("\\|");
			Integer groupId = Integer.parseInt(items[0]);
			String styleCode = items[1];
			
			int maxColumns;
			if ("SINGLE".equals(styleCode))
				maxColumns = 1;
			else if ("THREE".equals(styleCode))
				maxColumns = 3;
			else
				maxColumns = 2;
			
			// Limit the report columns to the new style
			ReportGroupBean rgb;
			ReportGroupEntityBean rgeb;
						
			for (Iterator iter = (Iterator) dashTab.getEntityList().iterator(); iter
					.hasNext();) 
			{
				rgeb = (ReportGroupEntityBean) iter.next();
				if (!groupId.equals(rgeb.getGroupId()))
					continue;
					
				if ("KPI".equals(dashTab.getRgb().getGroupTypeCode()) && 
					(rgeb.getRowNumber() == null || rgeb.getRowNumber().intValue() == 0 || rgeb.getRowNumber().intValue() == 2))
					continue;

				if (rgeb.getColumnNumber().intValue() > maxColumns)
				{
					rgeb.setColumnNumber(new Integer(maxColumns));
				}							
			}
			
			// Save report list
			errors = DashboardProcess.saveReportGroupEntities(null, dashTab.getEntityList());
			if (errors != null)
				throw new ActionErrorsException(errors);
			
			rgb = null;
			if (!dashTab.getSubtabMap().isEmpty())
			{
				// Update subtab
				rgb = (ReportGroupBean)dashTab.getSubtabMap().get(groupId);
				rgb.setStyleCode(styleCode);
			}
			else
			{
				// Update main group
				rgb = dashTab.getRgb();
				rgb.setStyleCode(styleCode);
			}
				
			errors = DashboardProcess.saveReportGroup(null, rgb, sessionBean);
			if (errors != null)
				throw new ActionErrorsException(errors);
			
			return AjaxResult.createRedirect("/includes/dashboard/dashboardEditLayout.jsp?selectedSubtabId="
					+ groupId, false);
		}
		else if (action.equals("updateSubtabName"))
		{
			subAction = request.getParameter("subAction");
			String[] items = subAction.split("\\|");
			Integer groupId = Integer.parseInt(items[0]);
			String name = items[1];
			
			ReportGroupBean rgb = (ReportGroupBean)dashTab.getSubtabMap().get(groupId);
			rgb.setShortDescription(name);
				
			errors = DashboardProcess.saveReportGroup(null, rgb, sessionBean);
			if (errors != null)
				throw new ActionErrorsException(errors);
			
			return AjaxResult.createRedirect("/includes/dashboard/dashboardSubtabList.jsp?selectedSubtabId="
					+ groupId, false);				
		}
		else if (action.equals("changeEditSubtab"))
		{
			Integer groupId = Integer.parseInt(request.getParameter("subAction"));	
			return AjaxResult.createRedirect("/includes/dashboard/dashboardEditLayout.jsp?selectedSubtabId="
					+ groupId, false);	
		}
		else if (action.equals("seriesSelDefaultSelect"))
		{
			String selMaster = miform.getSeriesSelMaster();
			String selDefault = miform.getSubAction();
			Integer master = 0;
			Integer childFilter = 0;
			Integer entityId = dashTab.getRgb().getGroupId();					
			try
			{
				master = Integer.parseInt(selMaster);
				childFilter = Integer.parseInt(selDefault);						
			}
			catch(Exception ex){}
		
			try 
			{
				DashboardProcess.setupSSLinkMaster(entityId, master, childFilter);
			}
			catch(Exception ex){ex.printStackTrace();}
			
			return AjaxResult.createRedirect("/includes/MIDashboardSeriesSel.jsp", false);
		}	
		else if (action.equals("seriesSelMasterSelect"))
		{
			// Default master report
			String selMaster = miform.getSubAction();
			Integer master = 0;
			Integer entityId = dashTab.getRgb().getGroupId();							
			try
			{
				master = Integer.parseInt(selMaster);						
			}
			catch(Exception ex){}
			if (miform.getSubAction().length() == 0)
			{
				miform.setSeriesSelMaster(null);					
				miform.setSeriesSelDefault(null);
			} 
			else
			{
				miform.setSeriesSelMaster(miform.getSubAction());
			
				ReportWrapperBean selReport = null;
				try
				{
					DashboardProcess.clearSSLinks(entityId);
					miform.getLinkedReports().clear();
					ArrayList<ReportGroupEntityBean> al = new ArrayList<ReportGroupEntityBean>();
							
					for (Iterator iter = (Iterator) dashTab.getEntityList().iterator(); iter
							.hasNext();) 
					{
						ReportGroupEntityBean rgeb = (ReportGroupEntityBean) iter.next();
						if (("REPORT".equals(rgeb.getEntityTypeCode()) || "BOOKMARK".equals(rgeb.getEntityTypeCode()))
							&& rgeb.getRowNumber().intValue() != 0)
							al.add(rgeb);
					}	
					UtilArray.sortList(al, new UtilComparator(new String[] {"RowNumber", "ColumnNumber", "SequenceNumber"}));
					
					ReportWrapperBean report;
					ArrayList lrkSeries;
					for (Iterator iter = al.iterator(); iter.hasNext();) 
					{
						ReportGroupEntityBean rgeb = (ReportGroupEntityBean) iter.next();
						report = dashTab.getReportForEntity(rgeb);							
						if (report == null)
							continue;
						
						lrkSeries = DashboardProcess.createLinkableSeries(report,new LanguageInfoImpl(null,false));
											
						if ((!(report.getReportHeader().getReportId().equals(master))))
						 {
							// report is not master and has a valid hyperlink
					
							if ((lrkSeries != null) && (lrkSeries.size() > 0))
							{
								// If no selreport defined, choose this one
								miform.setSeriesSelReport(report.getReportHeader().getReportId());
								selReport = report;
								break;
							}
						}							
					}
		
					miform.getSeriesMap().clear();
					if (selReport != null)
					{
						ArrayList<ReportAssociateFieldBean> fl = DashboardProcess.loadSSLinks(entityId, selReport.getReportHeader().getReportId(), master, null);
						if (fl != null)
						{
							for (ReportAssociateFieldBean bean : fl)
							{
								miform.getSeriesMap().put(bean.getParentFieldId().toString(), bean.getChildFilterId().toString());
							}	
						}												
					}
				}						
				catch(Exception ex){ex.printStackTrace();}
			}
			
			DashboardProcess.setupSSLinkMaster(entityId, master, null);
			return AjaxResult.createRedirect("/includes/MIDashboardSeriesSel.jsp", false);
		}		
		else if (action.equals("setSelectionSeries"))
		{
			// Save the selected report
			Integer entityId = dashTab.getRgb().getGroupId();
			String targetName = miform.getSubAction();
			Integer reportId = null;
			Integer master = null;
			try
			{
				reportId = Integer.parseInt(targetName);		
				master = Integer.parseInt(miform.getSeriesSelMaster());
				miform.setSeriesSelReport(reportId);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			
			miform.getSeriesMap().clear();
			if (reportId != null && master != null)
			{
				ArrayList<ReportAssociateFieldBean> fl = DashboardProcess.loadSSLinks(entityId, reportId, master, null);
				if (fl != null)
				{
					for (ReportAssociateFieldBean bean : fl)
					{
						miform.getSeriesMap().put(bean.getParentFieldId().toString(), bean.getChildFilterId().toString());
					}	
				}
										
			}
			
			return AjaxResult.createRedirect("/includes/MIDashboardSeriesSel.jsp", false);			
		}
		else if (action.equals("checkDashboardUsers"))
		{
				
			Integer checkType = Integer.parseInt(request.getParameter("subAction"));
			String accessType = request.getParameter("subSubAction");
			if ("edit".equals(accessType))
			{
				if (!DashboardProcess.checkTabExistsEditable(sessionBean.getPrsnBean().getIpPerson(),dashTab.getRgb().getGroupId()))
				{
					errors = new ActionErrors();
					errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.dash.tab.refreshedit"));
					if (errors != null)
						throw new ActionErrorsException(errors);
				}
				//check whether someone is already editing it
				
				Integer editIp = DashboardProcess.checkUserEditing(dashTab.getRgb().getPublishUUID(),dashTab.getRgb().getGroupId());
		
				PersonSearchBean psb = null;
				if (editIp != null && editIp.intValue() != -1)
				{
					psb = PersonProcess.loadPersonSearchBean(null,editIp);
					miform.getNameMap().put(psb.getIpPerson(), psb.getFullName());
					if (!editIp.equals(sessionBean.getPrsnBean().getIpPerson()))
					{
						if (!sessionBean.hasFunction("DRAFTDASHBOARDS"))
						{
							return AjaxResult.createRedirect("/includes/DashboardAlreadyBeingEdited.jsp?editor="+ editIp, false);
						} 
						else if (SysSessionListener.isUserLoggedIn(editIp))
						{
							return AjaxResult.createRedirect("/includes/DashboardAlreadyBeingEdited.jsp?editor="+ editIp +"&type=userloggedin", false);	
						}
					}
					
				}							
			}
			errors = DashboardProcess.loadDashboardFavourites(null, miform, checkType, sessionBean.getPrsnBean().getIpPerson(),false);		

			if (errors != null)
				throw new ActionErrorsException(errors);
			
			
			if (miform.getContentFavouriteList().size() != 0)
			{
				StringBuffer sb = new StringBuffer();
				
				//send to warning page
				sb.append("?entityId=");
				sb.append(checkType);
				sb.append("&mode="+accessType);
				sb.append("&contentType=dashboard");
				if ("edit".equals(accessType))
				{
					sb.append("&jsCall=on_submit('editTab')");
				}
				else if ("delete".equals(accessType))
				{
					sb.append("&jsCall=on_submit('confirmDeleteCorpTab')");
				}
				return AjaxResult.createRedirect("/includes/MIDashboardEditWarning.jsp"
						+ sb.toString(), false);
			}
			
			result = "NOWARN";
			
		}
		else if (action.equals("closeSeriesSelLink"))
		{
			// Get current report
			Integer entityId = dashTab.getRgb().getGroupId();
			Integer reportId = null;
			Integer master = null;
			try
			{
				reportId = miform.getSeriesSelReport();
				master = Integer.parseInt(miform.getSeriesSelMaster());
				miform.setSeriesSelReport(reportId);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			
			miform.getSeriesMap().clear();
			if (reportId != null && master != null)
			{
				ArrayList<ReportAssociateFieldBean> fl = DashboardProcess.loadSSLinks(entityId, reportId, master, null);
				if (fl != null)
				{
					for (ReportAssociateFieldBean bean : fl)
					{
						miform.getSeriesMap().put(bean.getParentFieldId().toString(), bean.getChildFilterId().toString());
					}	
				}
										
			}										
			
			return AjaxResult.createRedirect("/includes/MIDashboardSeriesSel.jsp", false);						
		}
		else if (action.equals("saveSeriesSelLink"))
		{			
			Integer entityId = dashTab.getRgb().getGroupId();				
			Integer master = Integer.parseInt(miform.getSeriesSelMaster());
			
						
			// If any values are not null; then create a link; otherwise delete the link
			boolean hasValues = false;
			for (String value : miform.getSeriesMap().values())
			{
				if (value != null && value.trim().length() > 0)
				{
					hasValues = true;
					break;
				}
			}
			if (hasValues)
			{
				miform.getLinkedReports().add(miform.getSeriesSelReport());
			}
			else
			{
				miform.getLinkedReports().remove(miform.getSeriesSelReport());
			}
			
			errors = DashboardProcess.saveSSLinks(entityId, miform.getSeriesSelReport(), master, miform.getSeriesMap());
			if (errors != null)
				throw new ActionErrorsException(errors);
			
			// Flag save was successful
			return AjaxResult.createRedirect("/includes/MIDashboardSeriesSel.jsp?save=true", false);						
		}
		else if (action.equals("notifyLastModifier"))
		{			
			subAction = request.getParameter("subAction");	
			Integer ipPerson = Integer.valueOf(subAction);						
						
			// Send message
			DashboardProcess dashProc = new DashboardProcess();	
			errors = dashProc.notifyLastModifier(dashTab.getRgb().getGroupId(), ipPerson, sessionBean);
			if (errors != null)
				throw new ActionErrorsException(errors);
			
			result = "";
			resultType = "text/plain";			
		}
		else if (action.equals("saveUnitSelection")){
		
			errors = DashboardProcess.saveGroupFormats(dashTab);
			if (errors != null)
				throw new ActionErrorsException(errors);
			
			// pull format values
			String defaultCode = dashTab.getMappedFormat("REPORTGROUP|" + dashTab.getRgb().getGroupId() + "|||DEFAULTUNIT");
			String unselected = dashTab.getMappedFormat("REPORTGROUP|" + dashTab.getRgb().getGroupId() + "|||UNITSELECTION");
			
			if("ON".equals(unselected)){
				//user can change selector
				dashTab.setCurrentTimeUnitSelection(defaultCode);
				dashTab.setHasTimeUnitSelection(true);
				
			} else {
				//user can not change selector
				dashTab.setHasTimeUnitSelection(false);
			}
							
			DashboardProcess.setupTimeUnit(dashTab);
						
			return AjaxResult.createRedirect("/includes/dashboard/dashboardEditSettings.jsp", false);
		}
		else if(action.equals("addUserAccess"))
		{
				
			Integer memberId = Integer.parseInt(miform.getUserAccessEntityId());
			String memberType = miform.getUserAccessEntityType();
			miform.getUserAccessEntityDescription();
	
			
			boolean hasMemberAccessMap = false;
			
			// check if already existing in access list
			for (int i = 0; i < miform.getAccessLevelList().size(); i++)
			{
				AccessLevelBean alb = (AccessLevelBean) miform.getAccessLevelList().get(i);
				if (alb.getAccessGroupId().equals(memberId))
				{
					hasMemberAccessMap = true;
					result = "INLIST";
					break;
				}
			}
			
			// add to access level list
			if (!hasMemberAccessMap)
			{
				AccessLevelBean alb = new AccessLevelBean();
				alb.setAccessGroupId(memberId);
				alb.setAccessSubjectCode(memberType);
				alb.setAccessLevelCode("READ");
				alb.setEntityTypeCode("REPORTGROUP");
							
				miform.getAccessLevelList().add(alb);
				subAction = request.getParameter("subAction");					
				return AjaxResult.createRedirect("/includes/UserAccessList.jsp"+subAction, false);
			}
		}
		else if (action.equals("deleteMemberAccess"))
		{
			Integer memberId = Integer.parseInt(miform.getUserAccessEntityId());
			
			for (int i = 0; i < miform.getAccessLevelList().size(); i++)
			{
				AccessLevelBean rcb = (AccessLevelBean) miform.getAccessLevelList().get(i);
				if (rcb.getAccessGroupId().equals(memberId))
				{
					rcb.setEBChangeStat((byte) 3);
					break;
				}
			}
			
			subAction = request.getParameter("subAction");			
			return AjaxResult.createRedirect("/includes/UserAccessList.jsp"+subAction, false);
		}
		else if (action.equals("saveAccessList"))
		{				
			dashTab.setAccessMapFromList(miform.getAccessLevelList());
			boolean hasDelete = false;
			for (AccessLevelBean alb:dashTab.getAccessMapAsList()){
				if (alb.getAccessLevelCode().equals("DELETE")){
					hasDelete = true;
					break;
				}
			}
			
			if (!hasDelete)
			{
				logger5.error("Error: No delete ");
				errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.content.access.editreq"));
				if (errors != null)
					throw new ActionErrorsException(errors);
			} else {
				DashboardProcess.saveDashboardTabAccess(dashTab, null);
			
				
				miform.setAccessLevelList(new ArrayList<AccessLevelBean>(dashTab.getAccessMapAsList()));
						
				result = "success";
			}
		} 
		else if (action.equals("addSubtab"))
		{
			errors = DashboardProcess.addSubtab(null, dashTab, sessionBean);
			if (errors != null)
				throw new ActionErrorsException(errors);
			
			ReportGroupBean rgb = dashTab.getSubtab(dashTab.getSubtabMap().size());
			return AjaxResult.createRedirect("/includes/dashboard/dashboardEditLayout.jsp?selectedSubtabId="
					+ rgb.getGroupId(), false);				
		}
		else if (action.equals("changeSubtab"))
		{
			// Set the new current subtab			
			dashTab.setCurrentSubtabId(Integer.parseInt(request.getParameter("subAction")));	

			// Reset the dash utility object to the selected tabs objects
			DashboardUtilObject duo = new DashboardUtilObject(miform, dashTab, sessionBean);
			miform.getCurrentTab().setDuo(duo);
			// Reset help items
			miform.setTabHelpItems(DashboardProcess.getHelpItems(miform.getCurrentTab(), sessionBean, miform, false));
			miform.setTabHelpIndex(-1);
			return AjaxResult.createRedirect("/includes/dashboard/dashboardContent.jsp", false);		
			
		}	
		else if(action.equals("changeTab"))
		{	
			// Kill background listeners
			removeAllBackgroundListeners(dashTab);
			
			tabId = request.getParameter("subAction");
			Integer newTabId = Integer.valueOf(tabId);
			
			// save currentTab 
			miform.setPrevTabId(miform.getTabId());
			// change to new tab
			miform.setTabId(newTabId);
			
			// Allow id to be set but not use any further data
			if (!"DRAFT".equals(miform.getCurrentTab().getRgb().getStatusCode()))
			{			
				dashTab = miform.getCurrentTab();
				dashTab.setFiltersSeen(false);
				
				DashboardProcess.loadDashboardTabAccess(miform, dashTab.getRgb());
				// Load source filter values
				try {
					miform.setSourceFilterValues(ReportFilterProcess.loadSourceFilterValues(null, miform.getIpPerson()));
				}
				catch (ActionErrorsException e)
				{
					throw new ActionErrorsException(errors);
				}
				
				// Load the tab data if not done so previously
				boolean entitiesLoaded = dashTab.isEntitiesLoaded();
				if (!entitiesLoaded)
				{
					errors = DashboardProcess.loadDashboardTab(null, dashTab, sessionBean);			
					if (errors != null)
						throw new ActionErrorsException(errors);
				}
				miform.setTags(dashTab.getTags());

				miform.setRwb(null);
				// Prepare objects for usage
				DashboardProcess.populateDashboardReports(null, dashTab, sessionBean);			
				DashboardProcess.setupSSelDefaults(dashTab);
				//use to select correct units and load options
				DashboardProcess.setupTimeUnit(dashTab);

				// Reset help items
				miform.setTabHelpItems(DashboardProcess.getHelpItems(miform.getCurrentTab(), sessionBean, miform, true ));
				miform.setTabHelpIndex(-1);
				
				// Setup analytic filter on initial tab load
				if (!entitiesLoaded && "ANALYTIC".equals(dashTab.getRgb().getGroupTypeCode()))
				{
					try {
						dashTab.resetAnalyticFilters(sessionBean);						
					}
					catch (ActionErrorsException e)
					{
						throw new ActionErrorsException(errors);
					}						
				}
				if ("ANALYTIC".equals(dashTab.getRgb().getGroupTypeCode()))
				{
					
					//Is there any session stored filters?
					Map<String,String> sessionFilters = ((Map<String,String>)session.getAttribute(MIRunDashboardAction.FILTERS_KEY));
					session.removeAttribute(MIRunDashboardAction.FILTERS_KEY);
					if (sessionFilters != null)
					{
						try {
							dashTab.applyAnalyticFilters(sessionFilters,sessionBean);
						}
						catch (ActionErrorsException e)
						{
							throw new ActionErrorsException(errors);
						}	
					}
				} 
				//pick up any tab stored filters
				try {
					dashTab.applyAnalyticFilters(new DashboardFilterDataSource(dashTab, sessionBean).getFilterValues(), sessionBean);
				}
				catch (ActionErrorsException e)
				{
					throw new ActionErrorsException(errors);
				}	
				
				// Build util object sets of data
				DashboardUtilObject duo = new DashboardUtilObject(miform, dashTab, sessionBean);
				miform.getCurrentTab().setDuo(duo);
				
				// Create event for this
				Map<String,Object> params = new HashMap<String,Object>();
				params.put("requestortype", "PERSON");
				params.put("requestor", miform.getIpPerson());
				params.put("dashboardid", dashTab.getRgb().getGroupId());
				params.put("dashboardtype", dashTab.getRgb().getGroupTypeCode());	
				params.put("dashboardstatus", dashTab.getRgb().getStatusCode());
				params.put("dashboardname", dashTab.getRgb().getShortDescription());

				MIReportProcess.createEvent(null, "REPORT", "DASHBOARD", params, miform.getIpPerson(), dashTab.getRgb().getGroupId(),miform.getIpOrg(),sessionBean.getRemoteHost(),dashTab.getRgb().getGroupId());
				
				//increment hit count on loading tab
				errors = DashboardProcess.updateHitCount(dashTab.getRgb());
				if (errors != null)
				{
					throw new ActionErrorsException(errors);
				}
				
				return AjaxResult.createRedirect("/includes/dashboard/dashboardContent.jsp", false);				
			}
			
			// Redirect
			result = "draftTabRedirect";
			resultType = "text/plain";
		}
		else if (action.equals("loadDashboardTabBar"))
		{	
			return AjaxResult.createRedirect("/includes/dashboard/dashboardTabs.jsp", false);				
		}
		else if (action.equals("loadDateTimeUnitSelection"))
		{
			return AjaxResult.createRedirect("/includes/dashboard/dashboardUnitSelection.jsp", false);				
		}
		else if (action.equals("loadAssociatedReportPanel"))
		{
			return AjaxResult.createRedirect("/includes/dashboard/dashboardAssociatedReports.jsp", false);				
		}
		else if (action.equals("refreshDashboardMenus"))
		{
			return AjaxResult.createRedirect("/includes/dashboard/dashboardMenusJS.jsp", false);				
		}
		else if (action.equals("addReport") || action.equals("addReportBookmark"))
		{
			// Kill all background listeners
			removeAllBackgroundListeners(dashTab);
			
			subAction = request.getParameter("subAction");
			String[] reportIds = subAction.split("\\|", -1);			
			
			boolean isBookmark = false;	
			if (action.equals("addReportBookmark"))
				isBookmark = true;
			
			errors = DashboardProcess.addReport(miform, reportIds, sessionBean, isBookmark);
			if (errors != null)
			{
				logger5.debug(errors.toString());
				throw new ActionErrorsException(errors);
			}
						
			subSubAction = request.getParameter("subSubAction");			
			if (subSubAction == null)
				subSubAction = "";	
			
			return AjaxResult.createRedirect("/includes/dashboard/dashboardContent.jsp?" +
					 "reportListSpacerWidth=" + subSubAction, false);					
		}
		else if ("changeDefaultDisplay".equals(action)) 
		{
			Integer reportId = Integer.valueOf(request.getParameter("reportId"));
			String display = request.getParameter("template");
			
			ReportGroupFormatBean rgfb = dashTab.getFormatBean("REPORTGROUP", dashTab.getCurrentSubtabId(), "REPORT", reportId, "DEFAULTDISPLAY");					
			if (rgfb != null)
				rgfb.setFormatValue(display);
			else
			{
				rgfb = new ReportGroupFormatBean(dashTab.getRgb().getGroupId(), "REPORTGROUP", dashTab.getCurrentSubtabId(), "REPORT", reportId, "DEFAULTDISPLAY", display);					
				dashTab.getFormatList().add(rgfb);
			}	
			
			DashboardProcess.saveGroupFormats(dashTab);
			
			// Save for dashboard usage
			dashTab.getReportTemplateMap().put(reportId, display);					
			
			return AjaxResult.emptyResult();				
		}
		else if ("dismissHelp".equals(action))
		{
			DashboardHelpItem item = (DashboardHelpItem) miform.getTabHelpItems().get(miform.getTabHelpIndex());
			
			//put help id in session 
			if (item.getIdentifier() != null)
			{
				sessionBean.getSeenHelps().add(item.getIdentifier());
				sessionBean.getSeenHelpsSession().add(item.getIdentifier());
			}
			
			if (item.getItemType() == DashboardHelpItem.ItemType.GENERIC)
			{
				DashboardProcess.markHelpSeen(item.getIdentifier(), "GENERIC", sessionBean, "DISMISSED");
			}
			else
			{			
				String dashHelpId = dashTab.getRgb().getPublishUUID();
				
				if (dashTab.isSubtabs())
				{
					dashHelpId += "|" + dashTab.getCurrentSubtabId();
				}
				
				//put help id in session 
				sessionBean.getSeenHelps().add(dashHelpId);
				sessionBean.getSeenHelpsSession().add(dashHelpId);
				
				DashboardProcess.markHelpSeen(dashHelpId, "DASHBOARD", sessionBean, "DISMISSED");
			}				
			// Don't require page reload
			result = "";
			resultType = "text/plain";							
		}
		else if ("moveToPreviousHelpItem".equals(action))
		{
			// Display previous help item
			if (miform.getTabHelpIndex() > 0)
			{
				miform.setTabHelpIndex(miform.getTabHelpIndex() - 1);
			}
			DashboardHelpItem item = (DashboardHelpItem) miform.getTabHelpItems().get(miform.getTabHelpIndex());
			result = item.getAnchorObjectId();
			resultType = "text/plain";				
		}
		else if ("moveToNextHelpItem".equals(action))
		{
			if (miform.getTabHelpItems().size() == 0)
			{
				result = "";
				resultType = "text/plain";												
			}
			else
			{
				if (miform.getTabHelpIndex() != -1)
				{	
					DashboardHelpItem item = (DashboardHelpItem) miform.getTabHelpItems().get(miform.getTabHelpIndex());
					if (item.getItemType() == DashboardHelpItem.ItemType.GENERIC && "seen".equals(request.getParameter("subAction")))
					{
						DashboardProcess.markHelpSeen(item.getIdentifier(), "GENERIC", sessionBean, "COMPLETE");
						sessionBean.getSeenHelps().add(item.getIdentifier());
						sessionBean.getSeenHelpsSession().add(item.getIdentifier());
					}
				}
				
				// Get next index
				miform.setTabHelpIndex(miform.getTabHelpIndex() + 1);
				
				// If this item when plus one exceeds list size, close all menus
				if (miform.getTabHelpIndex() > (miform.getTabHelpItems().size() - 1))
				{
					if ("seen".equals(request.getParameter("subAction")))
					{
						String dashHelpId = dashTab.getRgb().getPublishUUID();
						
						if (dashTab.isSubtabs())
						{
							dashHelpId += "|" + dashTab.getCurrentSubtabId();
						}
						
						//mark as seen
						DashboardProcess.markHelpSeen(dashHelpId, "DASHBOARD", sessionBean, "COMPLETE");
						//put help id in session 
						sessionBean.getSeenHelps().add(dashHelpId);
						sessionBean.getSeenHelpsSession().add(dashHelpId);
						
						
					}
					result = "";
				}
				else
				{
					DashboardHelpItem item = (DashboardHelpItem) miform.getTabHelpItems().get(miform.getTabHelpIndex());
					result = item.getAnchorObjectId();							
				}
				resultType = "text/plain";
			}
		}
		else if ("showNextHelpItem".equals(action))
		{
			return AjaxResult.createRedirect("/includes/dashhelp.jsp", false);				
		}
		else if ("manualShowHelps".equals(action))
		{
			miform.setTabHelpItems(DashboardProcess.getHelpItems(miform.getCurrentTab(), sessionBean, miform, true , true));
			miform.setTabHelpIndex(-1);
			resultType = "text/plain";
			result = "";
		}
		else if (action.equals("moveLeft"))
		{
			// Move tab one place to the left
			errors = DashboardProcess.moveTabLeft(miform, sessionBean);
			if (errors != null)
			{
				logger5.debug(errors.toString());
				throw new ActionErrorsException(errors);
			}
			
			// Reset the duo visible tabs
			if (miform.getCurrentTab().getDuo() != null )
			{
				miform.getCurrentTab().getDuo().generateVisibleTabs(miform);
			}
						
			return AjaxResult.createRedirect("/includes/dashboard/dashboardTabs.jsp", false);				
		}
		else if (action.equals("moveRight"))
		{
			// Move tab one place to the right
			errors = DashboardProcess.moveTabRight(miform, sessionBean);
			if (errors != null)
			{
				logger5.debug(errors.toString());
				throw new ActionErrorsException(errors);
			}
			
			// Reset the duo visible tabs
			if (miform.getCurrentTab().getDuo() != null )
			{
				miform.getCurrentTab().getDuo().generateVisibleTabs(miform);
			}
						
			return AjaxResult.createRedirect("/includes/dashboard/dashboardTabs.jsp", false);				
		}
		else if ("refreshDashTab".equals(action))
		{
			// Prepare for new data
			removeAllBackgroundListeners(dashTab);
			
			subAction = request.getParameter("subAction");
			// capture template change
			pos = subAction.indexOf('|');
			if (pos != -1)
			{
				dashTab.getReportTemplateMap().put(Integer.valueOf(subAction.substring(0, pos)), subAction.substring(pos + 1));
			}
						
			DashboardProcess.saveGroupFormats(dashTab);
			
			// Rebuild the series selection list
			errors = DashboardProcess.reloadSeriesSel(dashTab);
			if (errors != null)
			{
				logger5.debug(errors.toString());
				throw new ActionErrorsException(errors);
			}
			
			return AjaxResult.createRedirect("/includes/dashboard/dashboardContent.jsp", false);				
		}
		else if ("saveSubtabOption".equals(action))
		{
			subAction = request.getParameter("subAction");
			boolean subtabOption = "true".equals(subAction);
			errors = DashboardProcess.saveSubtabOption(dashTab, subtabOption, null);
			if (errors != null)
			{
				logger5.debug(errors.toString());
				throw new ActionErrorsException(errors);
			}
			if ("false".equals(subAction))
			{
				// Remove all subtabs when the option is turned off
				DashboardProcess.deleteAllSubtabs(dashTab, sessionBean, null);
			}
			
			ReportGroupBean rgb = dashTab.getSubtab(Integer.valueOf(1));
			return AjaxResult.createRedirect("/includes/dashboard/dashboardSubtabList.jsp?selectedSubtabId="
					+ rgb.getGroupId(), false);					
		}		
		else if (action.equals("moveReport"))
		{
			subAction = request.getParameter("subAction");
			
			String[] items = subAction.split("\\|", -1);
			Integer reportId = Integer.valueOf(items[0]);
			Integer sourceEntityNumber = Integer.valueOf(items[1]);
			Integer targetEntityNumber = Integer.valueOf(items[2]);
			int seqNum = Integer.parseInt(items[3]);
			
			try
			{
				moveReportEntity(miform, reportId, sourceEntityNumber, targetEntityNumber, seqNum);						
			}
			catch (ActionErrorsException e)
			{
				logger5.debug(e.toString());
				throw e;
			}
			
			// Display all the reports
			return AjaxResult.createRedirect("/includes/dashboard/dashboardContent.jsp", false);						
		}
		else if ("close".equals(action) || "closenow".equals(action))
		{
			// Kill all background listeners
			removeAllBackgroundListeners(dashTab);
			
			// Remove the report
			errors = DashboardProcess.removeReportFromDashboard(dashTab, Integer.valueOf(request.getParameter("subAction")), sessionBean);
			if (errors != null)
			{
				logger5.debug(errors.toString());
				throw new ActionErrorsException(errors);
			}
						
			return AjaxResult.createRedirect("/includes/dashboard/dashboardContent.jsp", false);								
		}
		else if (action.equals("moveEntity"))
		{
			subAction = request.getParameter("subAction");
			
			String[] items = subAction.split("\\|");
			String moveId = items[0];
			int sourceNumber = Integer.parseInt(items[1]);
			int destNumber = Integer.parseInt(items[2]);
			ReportGroupEntityBean subtabReb = (ReportGroupEntityBean) dashTab.getSubtabEntityMapAsList().get(destNumber);
			
			errors = DashboardProcess.reorderSubtabs(moveId, sourceNumber, destNumber, dashTab);
			if (errors != null)
			{
				logger5.debug(errors.toString());
				throw new ActionErrorsException(errors);
			}
			
			return AjaxResult.createRedirect("/includes/dashboard/dashboardEditLayout.jsp?selectedSubtabId="
					+ subtabReb.getEntityId(), false);				
		}	
		else if ("deleteSubtab".equals(action))
		{
			Integer groupId = Integer.parseInt(request.getParameter("subAction"));
			
			if (dashTab.getSubtabEntityMap().size() < 2)
			{
				errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.subtab.delete.last"));
				throw new ActionErrorsException(errors);
			}
			
			errors = DashboardProcess.deleteSubtab(dashTab, groupId, sessionBean);
			if (errors != null)
			{
				logger5.debug(errors.toString());
				throw new ActionErrorsException(errors);
			}
			
			return AjaxResult.createRedirect("/includes/dashboard/dashboardEditLayout.jsp?selectedSubtabId="
				+ dashTab.getCurrentSubtabId(), false);	
		}
		 else if ("reloadSubtabBar".equals(action))
		 {
			return AjaxResult.createRedirect("/includes/dashboard/subtabMenu.jsp", false);
		 }
		 else if ("reloadEditFilterList".equals(action))
		 {
			return AjaxResult.createRedirect("/includes/dashboard/dashboardEditFilterList.jsp?selectedFilterKey="
					+ request.getParameter("subAction"), false);		
		 }	
		 else if ("reloadDashEditToolbar".equals(action))
		 {
			return AjaxResult.createRedirect("/includes/MIDashEditMenu.jsp", false);
		 }
		 else if ("changeUrl".equals(action))
		 {
			result = dashTab.getInternalRunURL(miform.getIpPrimaryOrg(), miform.getIpOrg(), false, false, true).substring(1);
			resultType = "text/plain";
		 }		
		 else if ("refreshFilterPopupValues".equals(action))
		 {
			//check if this is calling for initialization of filter popup
			if ("GET".equals(request.getMethod()))
			{
				Integer popupRid = UtilInteger.TryParse(request.getParameter("reportid"));
				Integer popupFid = UtilInteger.TryParse(request.getParameter("filterid"));
				Integer popupMaxRows = UtilInteger.TryParse(request.getParameter("rowlimit"), Integer.valueOf(0));
				if ((null != popupRid) && (null != popupFid))
				{
					//Find report using the supplied reportid
					ReportWrapperBean rwb = dashTab.getReport(popupRid);
					// Find filter using the supplied filterid
					PromptFilter filter = MIReportProcess.getPromptFilter(rwb, popupFid, sessionBean);
					// Initialize the value collection data return structure
					CheckedValueCollectionModel cvc = new CheckedValueCollectionModel(filter.isList(), popupMaxRows, request.getParameter("searchstr"));
					// Create prompts using the supplied values
					List<UserSelectionOption> options = MIReportProcess.getPromptFilterUserOptions(rwb, filter, sessionBean, false, false);
					
					// Map the options by id
					Map<String, UserSelectionOption> optionsMap = new HashMap<String, UserSelectionOption>();					
					for (UserSelectionOption option : options)
						optionsMap.put(option.getId(), option);
					
					Set<String> chkset = miform.getChkSet();

					int rowCounter = 0;
					for (UserSelectionOption option : options)
					{
						String chkValue = option.getId();
						String chkText = option.getLabel();
						String internalvalue = option.getValue();
						boolean chkSelected = chkset.contains(option.getId());
						++rowCounter;
						cvc.addRow(chkValue, chkText, internalvalue, chkSelected, rowCounter);
					}
					return AjaxResult.createJSONResult(cvc.toString());
					
				} else {
					//Bad request - Return empty data structure
					CheckedValueCollectionModel cvc = new CheckedValueCollectionModel(true, 0);
					return AjaxResult.createJSONResult(cvc.toString());
				}
			} else if ("POST".equals(request.getMethod()))
			{
				//Service the submit function which will pass the checkbox data as 
				//a JSON string with the form of [{id:xxx,checked:xxx},{id:xxx,checked:xxx},...]
				//where xxx represents the values for id (the unique idendifier for the checkbox object) and 
				//checked (the value 'true' or 'false' indicating the checked state of the checkbox object
				String jsonString =  request.getParameter("data");
				if (!UtilString.isNullOrEmpty(jsonString))
				{
					JSONArray jsonArray = new JSONArray(jsonString);
					for (int i = 0; i < jsonArray.length(); i++)
					{
						JSONObject obj = jsonArray.getJSONObject(i);
						String id = obj.getString("id");
						boolean checked = obj.getBoolean("checked");
						miform.setChk(id, checked);
					}
				}

				return persistPopupSelectionValues(request, sessionBean, miform, dashTab);
			}	
		 }
		 else if ("suggestionSearch".equals(action))
		 {
			 return DashboardFilterSuggestionListBuilder.buildSuggestionsResult(request, miform, sessionBean, dashTab);
		 }
		 else if ("loadPdfPopupDashboard".equals(action))
		 {
		 	// Build a report wrapper bean for the current report or current tab and
		 	// store it on the form so that MIReportPdfoptions can be used to generate the page.
		 	subAction = request.getParameter("subAction");
		 	String[] items = subAction.split("\\|");

		 	ReportWrapperBean rwb = null;
		 	String pdfExportType = null;
		 	if ("REPORT".equals(items[0]))
		 	{
		 		Integer cachedReportId = null;
		 		try { cachedReportId = Integer.valueOf(items[1]); } catch (Exception ignore) { }
		 		
		 		if (null == cachedReportId)
		 			cachedReportId = miform.getDisplayReportId();
		 		
		 		rwb = miform.getRwb();
		 		if (null == rwb || null == rwb.getReportHeader() || !cachedReportId.equals(rwb.getReportHeader().getReportId()))
		 		{
		 			rwb = miform.getCurrentRwb();
			 		if ((null == rwb || null == rwb.getReportHeader() || !cachedReportId.equals(rwb.getReportHeader().getReportId())) && null != dashTab)
			 		{
	 					rwb = dashTab.getReport(cachedReportId);
			 		}
		 		}
		 		pdfExportType = "REPORT";
		 	} else {
			 	// Must create a report wrapper bean based on the current tab
				rwb = DashboardProcess.buildReportFromTab(miform.getCurrentTab(), "pdf");
                if(null == rwb && dashTab.isSubtabs()) {
					if(dashTab.getEntityList(dashTab.getCurrentSubtabId()).isEmpty()){
						errors = new ActionErrors();
						errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.none.subtab.export"));
						if (errors != null)
						{
							throw new ActionErrorsException(errors);

						}
					}
                }
                
		 		pdfExportType = "TAB";
		 	}
		 	miform.setPopupRwb(rwb);
		 	
			return AjaxResult.createRedirect("/includes/MIReportPdfoptions.jsp?exportType=" + pdfExportType, false);		
		 }
		 else if ("getPromptListOptionsInfo".equals(action))
		 {
			 return createPromptListCommunicator(request, dashTab, sessionBean).reply();
		 }
		 else if (action.equals("cancelPdfGeneration"))
		 {
			result = "";
			resultType = "text/plain";
		 }
		 else if ("loadSeriesOptions".equals(action))
		 {
			return ReportSeriesSelectionHelper.getSeriesSelectionOptions(miform, request, this);
		 }
		 else if ("loadUnitOptions".equals(action))
		 {
			return ReportSeriesSelectionHelper.buildAggregationSelection(miform, request, this, dashTab.getAvailableTimeUnits());
		 }
		 else if ("loadSeriesInfo".equals(action))
		 {
			return ReportSeriesSelectionHelper.getSeriesSelectionTabs(miform, request, this);
		 }
		 else if ("loadReportMenu".equals(action))
		 {
			MenuModel menu = DashReportMenuModel.createDashReportMenu(
				dashTab, 
				Integer.valueOf(request.getParameter("reportId")), 
				sessionBean
			);
			if ( menu == null)
			{
				return AjaxResult.emptyResult();
			}
			JSONObject json = new JSONObject(menu);
			result = json.toString();
			resultType = "application/json";
			
		 }
		 else if ("loadRefreshSettingPanel".equals(action))
		 {
			// Update the formats first
			DashboardProcess.saveGroupFormats(dashTab); 
			subAction = request.getParameter("subAction"); 
			String[] reportIdItems = subAction.split("\\|"); 
			return AjaxResult.createRedirect("/includes/dashboard/dashboardRefreshInner.jsp?selectedSubtabId="
					+ reportIdItems[0] + "&selectedReportId=" + reportIdItems[1], false);
		 } 
		 else if (action.equals("getReportStateAjax"))
		 {	
			Integer reportId = Integer.valueOf(request.getParameter("subAction"));						
			String bgId = request.getParameter("subSubAction");
			
			ReportWrapperBean rwb = dashTab.getReport(reportId);
			Integer groupId = dashTab.getRgb().getGroupId();
			Integer subtabId = dashTab.getCurrentSubtabId();
			if (subtabId == null)
			{
				subtabId = groupId;
			}
			
			result = buildSeriesRefreshScript(miform, rwb, sessionBean, session,dashTab, errors, (QueueListener) dashTab.getBackgroundListeners().get(bgId));
		}
		else if ("loadFilterOutput".equals(action))
		{
			if (dashTab == null)
			{
				return AjaxResult.emptyResult();
			}			
			FilterOutputListModelDashboardImpl filtersModel = new FilterOutputListModelDashboardImpl(dashTab, sessionBean);
			return AjaxResult.createJSONResult(new JSONObject(filtersModel));
		}	
		else if ("applyFilters".equals(action))
		{
			FilterOutputListModelApplyImpl m = FilterOutputListModelApplyImpl.fromJson(request.getParameter("json"));
			List<Integer> ids = dashTab.applyAnalyticFilters(DashboardProcess.applyDashboardFiltersFromModel(m, dashTab), sessionBean);
			return AjaxResult.createResult(buildReportJsonArrayWithRequest(ids,miform,dashTab,sessionBean,
					request).toString(), "application/json");
		}
		else if ("updateCache".equals(action))
		{
			FilterOutputListModelApplyImpl m = FilterOutputListModelApplyImpl.fromJson(request.getParameter("json"));
			dashTab.applyAnalyticFilters(DashboardProcess.applyDashboardFiltersFromModel(m, dashTab), sessionBean);
			
			String refreshedFilters = request.getParameter("childFilters");
			Type listType = new TypeToken<ArrayList<Integer>>(){}.getType();
			ArrayList<Integer> filterIds = new Gson().fromJson(refreshedFilters, listType);
			
			return AjaxResult.createResult(DashboardProcess.getUpdatedFilterModels(dashTab, filterIds, sessionBean).toString(), "application/json");
		}
		else if ("refreshCachedFilters".equals(action))
		{
			for (ReportContext rc : dashTab.getReportContexts())
			{
				ReportWrapperBean rwb = rc.getReport();
				if (ReportFilterUtils.hasRefreshableCachedValues(rwb.getPromptFilters(), rwb.getFilterContext()))
				{
					MIReportProcess.refreshReportCachedFilters(rwb);
				}
			}

			FilterOutputListModelDashboardImpl filtersModel = new FilterOutputListModelDashboardImpl(dashTab, sessionBean);
			return AjaxResult.createJSONResult(new JSONObject(filtersModel));
		}
		else if ("promptCondition".equals(action))
		{
			MIFilterPromptProcess proc = new MIFilterPromptProcess();
			Integer reportId = Integer.parseInt(request.getParameter("reportId"));
			if (miform.getRwb() == null || !reportId.equals(miform.getRwb().getReportId()))
			{
				miform.setRwb(dashTab.getReport(reportId));
				miform.setDisplayReportId(reportId);
			}
			miform.setDisplayReportId(reportId);
			proc.generateFilterPrompt(miform, request.getParameter("subAction"), sessionBean);
			request.setAttribute("FilterPromptViewModel", ReportLevelFilterPromptViewModel.createInstance(miform, sessionBean));
			return AjaxResult.createRedirect("/includes/MIFilterPrompt.jsp", false);
		}
		else if ("promptValues".equals(action))
		{
			AjaxResult ajaxResult = new ReportFilterPrompt(request, miform, sessionBean).reportPromptValuesAction(false);
			miform.getRwb().resetPromptFilter(miform.getFilter().getFilterId());
			return ajaxResult;
		}
		else if ("loadDashboardSubscribers".equals(action))
		{
			DashboardSecurityModel model = buildDashboardSecurityModel(dashTab.getRgb(), sessionBean, null, miform, null, null);
			miform.setPersonList(model.getSubscriberList());
			return AjaxResult.createResult(new JSONObject(model).toString(), "application/json");
		}
		else if ("saveDashboardSubscribers".equals(action))
		{
			DashboardSecurityModel model = DashboardSecurityModelSaveImpl.fromJSON(request.getParameter("json"));
			String searchText = model.getSearchText();
			Integer searchPage = model.getSearchPage();
			ArrayList affectedPeople = new ArrayList();
			DashboardProcess.saveSubscriberList(dashTab.getRgb(), model.getSubscriberList(), sessionBean, miform.getIpPrimaryOrg(), affectedPeople);
			model = buildDashboardSecurityModel(dashTab.getRgb(), sessionBean, null, miform, searchText, searchPage);
			return AjaxResult.createResult(new JSONObject(model).toString(), "application/json");
		}
		else if ("loadDashReportModel".equals(action))
		{
			ReportGroupEntityBean reb = dashTab.getEntityForReport(Integer.valueOf(request.getParameter("reportId")));
			DashboardUtilObject duo = new DashboardUtilObject(miform, dashTab, sessionBean);
			DashReportModelImpl model = new DashReportModelImpl(dashTab, duo, reb, sessionBean);
			return AjaxResult.createResult(new JSONObject(model).toString(), "application/json");
		}
		else if ("resizeReport".equals(action))
		{
			Integer reportId = Integer.valueOf(request.getParameter("reportId"));
			int height = Math.round(Float.parseFloat(request.getParameter("height")));		
			ReportGroupEntityBean reb = dashTab.getEntityForReport(reportId);
			
			if(height < 0)
				height = 0;
			
			reb.setPortalHeight(height);
			errors = DashboardProcess.saveReportGroupEntities(null, dashTab.getEntityList());
			throwErrors(errors);
			
			return AjaxResult.emptyResult();
		}
		else if ("loadDashboardSave".equals(action))
		{
			DashboardSaveModelImpl model = new DashboardSaveModelImpl(dashTab.getRgb(), sessionBean);
			return AjaxResult.createResult(new JSONObject(model).toString(), "application/json");
		}		
		else if ("applyUnitSelection".equals(action))
		{
			
			String code = request.getParameter("unit");

			if(!UtilString.isNullOrEmpty(code)){
				dashTab.setCurrentTimeUnitSelection(code);
				List rptIds = DashboardProcess.setupTimeUnit(dashTab);
				return AjaxResult.createResult(buildReportJsonArrayWithRequest(rptIds, miform, dashTab,
						sessionBean, request).toString(), "application/json");
			}
			else
			{
				return AjaxResult.emptyResult();
			}
		}
		else
		{
			logger5.debug("action: " + action);						
		}
		
		if (result == null)
		{
			logger5.debug("Result is null");				
			
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
		}
		
		return AjaxResult.createResult(result, resultType);
	}

	/**
	 * Orders report ids by the column and then sequence number of their dashboard entities.
	 */
	private class EntityOrderComparator implements Comparator<Integer>
	{
		private DashboardTabForm tabForm = null;

		public EntityOrderComparator(DashboardTabForm form)
		{
			tabForm = form;
		}

		@Override
		public int compare(Integer o1, Integer o2)
		{
			if (o1.equals(o2))
				return 0;

			int column1 = -1;
			int column2 = -1;
			int seq1 = -1;
			int seq2 = -1;

			ReportGroupEntityBean entity = null;

			for (Iterator iter = tabForm.getEntityList().iterator(); iter.hasNext();)
			{
				entity = (ReportGroupEntityBean) iter.next();
				
				if ( tabForm.getReportIdForEntity(entity) == null )
					continue;
				
				if (o1.equals(entity.getEntityId()))
				{
					column1 = entity.getColumnNumber();
					seq1 = entity.getSequenceNumber();
				}
				else if (o2.equals(entity.getEntityId()))
				{
					column2 = entity.getColumnNumber();
					seq2 = entity.getSequenceNumber();
				}
			}
			int result = column1 - column2;
			if (result == 0)
				result = seq1 - seq2;

			return result;
		}
	}
}
