/*
 * A FilterLogicModel that reads its values live from a report's beans. The constructor resolves
 * the filter bean and its field template once and works out whether the filter heads its
 * view-level group. After that, most getters delegate straight to those beans or to the report on
 * every call, so they reflect the beans' current state. The only independent state is indent and
 * nextIndent, which callers set. getFieldModel and getComparableFields build new objects on each
 * call: a field model matching the filter's kind, and a grouped list of fields the filter can be
 * compared against.
 */
package com.brinorix.mi.models.report;

import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportViewLevelFilterBean;
import com.brinorix.mi.data.ReportViewLevelFilterGroupBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.process.ReportFilterProcess;
import com.brinorix.mi.util.ReportLevelFilterContext;
import com.brinorix.mi.util.TranslationCache;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilComparator;
import com.brinorix.util.UtilString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class FilterLogicModelFilterImpl implements FilterLogicModel 
{
    /**
     * The logger is used only to record an OrgCache lookup failure in getComparableFields.
     */
    private static final Logger log = Logger.getLogger(FilterLogicModelFilterImpl.class.getName());

    private static final String cvsId = "$Id: FilterLogicModelFilterImpl.java,v 1.13 2014/09/12 04:48:19 devuser Exp $";

	/**
	 * rfb and rftb are fixed by the constructor; every delegating getter reads from them.
	 */
	private ReportFilterBean rfb = null;
	private ReportFieldTemplateBean rftb = null;
	private SessionBean sb = null;
	private ReportWrapperBean rwb = null;
	/**
	 * Neither indent nor nextIndent is derived from the beans; both stay null until the setters
	 * are called.
	 */
	private Integer indent = null;
	private Integer nextIndent = null;
	private boolean firstViewLevelFilterInGroup = false;

	/**
	 * Constructor
	 * @param rwb the report
	 * @param filterId the filterId to use for this FilterLogicModel object
	 * @param sb the session bean
	 * @param filterBeans all filters defined for this report
	 */
	public FilterLogicModelFilterImpl(ReportWrapperBean rwb, Integer filterId, SessionBean sb, List<ReportFilterBean> filterBeans)
	{
		// Regular filters are searched before parameter filters. filterId must exist in one of the
		// two, because the next check dereferences rfb.
		rfb = rwb.getFilterBean(filterId);
		if (rfb == null)
		{
			rfb = rwb.getParamFilterBean(filterId);
		}
		if (rfb.isParameter())
		{
			// Parameter filters resolve their field template through a separate lookup from
			// ordinary filters.
			rftb = rwb.getTemplateForParamFilter(filterId);
		} else
		{
			rftb = rwb.getTemplateForFilter(filterId);
		}
		this.sb = sb;
		this.rwb = rwb;
		// determine whether this is the first filter in the view level group or not
		if (ReportViewLevelFilterBean.isViewLevelFilter(rfb))
		{
			// For a view-level filter the group id must be non-null, since it is the receiver of
			// equals below.
			Integer groupId = rfb.getViewLevelCachedFilterGroupId();
			// The scan stops at the first bean in filterBeans order that shares the group. For
			// example, with filterBeans [A(g1), B(g2), C(g2)], B's model is flagged first and C's
			// is not.
			for (ReportFilterBean filterBean : filterBeans)
			{
				// this is the first filter in the group
				if (groupId.equals(filterBean.getViewLevelCachedFilterGroupId()))
				{
					if (filterBean.getFilterId().equals(filterId))
					{
						firstViewLevelFilterInGroup = true;
					}
					break;
				}
			}
		}
	}

	@Override
	public Integer getReportId() 
	{
		return rwb.getReportId();
	}

	@Override
	public String getWhereClauseOperator() 
	{
		return rfb.getWhereClauseOperator();
	}

	@Override
	public String getValueOne() 
	{
		return rfb.getValueDataOne();
	}

	@Override
	public String getValueTwo() 
	{
		return rfb.getValueDataTwo();
	}

	@Override
	public String getValueDisplay() 
	{
		// The display string is rebuilt on each call; it is not cached.
		return rfb.getDisplayString(rwb, false, null, null);	
	}

	@Override
	public boolean isUserPrompt() 
	{
		// Each call wraps the report in a fresh ReportLevelFilterContext before the prompt check.
		return rfb.isUserPrompt(new ReportLevelFilterContext(rwb));
	}

	@Override
	public String getColumnOperator() 
	{
		return rfb.getColumnOperator();
	}

	@Override
	public String getFilterPosition() 
	{
		// This implementation never has a position, so it always returns null.
		return null;
	}

	@Override
	public ReportFieldModel getFieldModel() 
	{
		// Parameter status is checked before view-level status, so a parameter is modelled as a
		// parameter even if it also passes the view-level test.
		if (isParameter())
		{
			return new ReportFieldModelParameterImpl(rwb, rfb, rftb, sb );
		}
		if (ReportViewLevelFilterBean.isViewLevelFilter(rfb))
		{
			ReportViewLevelFilterGroupBean groupBean = null;
			for (Object entry : rwb.getViewLevelFilterGroups().entrySet())
			{
				groupBean = (ReportViewLevelFilterGroupBean) ((Map.Entry) entry).getValue();
				if (rfb.getViewLevelCachedFilterGroupId().equals(groupBean.getViewLevelGroupId()))
				{
					break;
				}
				// Clearing on each miss means that if no group id matches, null is passed to the
				// view-level field model.
				groupBean = null;
			}
			return new ReportFieldModelViewLevelFilterImpl(rwb, groupBean, rftb, sb );
		}
		return new ReportFieldModelFilterImpl(rwb, rfb, rftb, sb );
	}

	@Override
	public Integer getFilterId() 
	{
		return rfb.getFilterId();
	}

	@Override
	public ReportFilterBean getReportFilterBean() 
	{
		return rfb;
	}

	@Override
	public Integer getFieldId() 
	{
		return rfb.getFieldId();
	}

	@Override
	public Integer getCompareFieldId() 
	{
		return rfb.getCompareTemplateId();
	}

	@Override
	public Integer getIndent() 
	{
		return indent;
	}

	@Override
	public void setIndent(final Integer indent) 
	{
		this.indent = indent;
	}

	@Override
	public Integer getNextIndent() 
	{
		return nextIndent;
	}

	@Override
	public void setNextIndent(final Integer nextIndent) 
	{
		this.nextIndent = nextIndent;
	}

	@Override
	public ArrayList<CustomValue<String>> getOperations() 
	{
		// The list is recomputed by ReportFilterProcess on every call.
		return ReportFilterProcess.getCustomValueOperations(rwb, rfb, rftb, sb, true, false);
	}

	@Override
	public ArrayList<CustomValue<Integer>> getComparableFields() 
	{
		ArrayList<CustomValue<Integer>> fieldList = new ArrayList<CustomValue<Integer>>();
		//get all relevant fields from all groups and store them in a temporary map
		Map tempMap = new HashMap();
		ArrayList fieldTemplates = null;
		ReportFieldTemplateBean listBean;
		Iterator paramItr = null;

		// COUNT and COUNTDISTINCT aggregations produce numbers whatever the underlying type, so a
		// count of a text field is compared with NUMERIC fields.
		String dataType = rftb.getConvertedDataType();
		if ("COUNT".equals(rfb.getGroupDescription())
				|| "COUNTDISTINCT".equals(rfb.getGroupDescription()))
		{
			dataType = "NUMERIC";
		}

		// This map is used only as a set: it holds the field template ids that are backed by a
		// parameter filter of this report.
		Map paramCheck = new HashMap();
		for (paramItr = rwb.getParamFilters().values().iterator(); paramItr.hasNext();)
		{
			ReportFilterBean paramRfb = (ReportFilterBean)paramItr.next();
			paramCheck.put(paramRfb.getFieldTemplateId(), paramRfb.getFieldTemplateId());
		}
		for (Iterator fieldItr = rwb.getReportFieldTemplates().values().iterator(); fieldItr.hasNext();)
		{
			listBean = (ReportFieldTemplateBean)fieldItr.next();
			// A candidate must be a different template, have the same isWkb flag and the same
			// converted data type, and, if it is a PARAMETER template, be backed by a parameter
			// filter.
			if (!listBean.getFieldTemplateId().equals(rftb.getFieldTemplateId()) && listBean.isWkb() == rftb.isWkb() 
					&& dataType.equals(listBean.getConvertedDataType()) 
					&& (!"PARAMETER".equals(listBean.getFieldTypeCode()) || paramCheck.containsKey(listBean.getFieldTemplateId()))) 
			{
				//check to see if this field belongs to a sql restricted view and only provide access if the user has the privileges
	            if (!"RESTRICTED".equals(listBean.getAccessCode()) || sb.hasRVColAccess(listBean.getViewId()))
	            {
					// Candidates are bucketed by group code so they can be emitted category by
					// category below.
					fieldTemplates = (ArrayList) tempMap.get(listBean.getGroupCode());
					if (fieldTemplates == null) 
					{
						fieldTemplates = new ArrayList();
						tempMap.put(listBean.getGroupCode(), fieldTemplates);
					}
					fieldTemplates.add(listBean);
	            }
			}
		}
		OrgCache oc = null;
		try 
		{
			oc = OrgCache.getInstance();
		} catch(Exception e) 
		{
			log.error("Error: " + e, e);
			// If the org cache cannot be obtained, the method returns null rather than an empty
			// list.
			return null;
		}
		TranslationCache tc = TranslationCache.getInstance(sb);
		//get the field category and field cat / description

		List groups = oc.getOrgRefCodes(rwb.getSource().getIpOrg(), "FIELDCATEGORY");
		Iterator groupFieldItr = null;

		for (Iterator itr = groups.iterator(); itr.hasNext();)
		{
			RefCodeUtilBean utilBean = (RefCodeUtilBean)itr.next();
			fieldTemplates = (ArrayList) tempMap.get(utilBean.getValue2());
			if (fieldTemplates == null) 
			{
				continue;
			}
			// Each bucket is sorted in place by its SortOrder property before it is emitted.
			Collections.sort(fieldTemplates, new UtilComparator("SortOrder"));
			// value5 must hold an integer string, or parseInt throws a NumberFormatException out
			// of this method.
			String groupDescription = tc.getFieldCategoryCode(utilBean.getValue2(), Integer.parseInt(utilBean.getValue5()), utilBean.getValue3());
			// Each category opens with a header entry that has a null id and true as its third
			// argument, followed by that category's fields.
			fieldList.add(new CustomValue(null, " - " + groupDescription + " - ", true));
			//add all fields of this group to the list
			for (groupFieldItr = fieldTemplates.iterator(); groupFieldItr.hasNext();) 
			{
				listBean = (ReportFieldTemplateBean)groupFieldItr.next();
				// Labels are translated against the published report view, with the template's
				// short description passed as the final argument.
				String label = tc.getViewFieldName(rwb.getReportView().getPublishUUID(), listBean.getFieldTemplateId(), listBean.getShortDescription());
				fieldList.add( new CustomValue(listBean.getFieldTemplateId(), label) );
			}
		}

		//add the parameters to the bottom of the list
		ReportWrapperBean masterRwb = rwb.getMaster();
		// Parameters come from the master report, not this one, and their header is added only
		// when the master has at least one parameter.
		if (masterRwb != null && masterRwb.getParamFilters().size() > 0) 
		{
			fieldList.add(new CustomValue(null, " -  " + UtilString.getResourceString("mi.text.parameters") + " - ", true));
			for (paramItr = masterRwb.getParamFilters().values().iterator(); paramItr.hasNext();)
			{
				ReportFilterBean listRfb = (ReportFilterBean)paramItr.next();
				ReportFieldTemplateBean listRftb = masterRwb.getTemplateForParamFilter(listRfb.getFilterId());
				fieldList.add(new CustomValue(listRftb.getFieldTemplateId(), listRftb.getShortDescription()));
			}
		}

		return fieldList;
	}

	@Override
	public boolean isParameter()
	{
		return rfb.isParameter();
	}

	@Override
	public boolean isViewLevelFilter()
	{
		return ReportViewLevelFilterBean.isViewLevelFilter(rfb);
	}

	@Override
	public boolean isFirstViewLevelFilterInGroup() 
	{
		return firstViewLevelFilterInGroup;
	}

	@Override
	public boolean isSqlReport() 
	{
		return rwb.isDragDropSql();
	}

	@Override
	public boolean isStoredProcedure() 
	{
		return rwb.isStoredProcedure();
	}

	@Override
	public boolean isOlapReport() 
	{
		return rwb.isOlapCubeReport();
	}

	@Override
	public boolean isThirdPartyReport() 
	{
		return rwb.isThirdParty();
	}

	@Override
	public boolean isMdxReport() 
	{
		return rwb.isFreehandMDX();
	}
	
	@Override
	public Integer getLinkFilterId()
	{
		Integer id = null;
		
		// Only the LINKFILTER column operator yields a linked id. It is read from
		// getCompareFieldId, whereas getCompareFieldId on this model returns the compare template
		// id.
		if ("LINKFILTER".equals(rfb.getColumnOperator()))
		{
			id = rfb.getCompareFieldId();
		}
		
		return id;
	}
	
	@Override
	public boolean isShowUserPrompt()
	{
		return rfb.allowPrompt(rwb);
	}

	@Override
	public boolean isCalculatedFilter() {
		// A filter counts as calculated when its template's field type code is FILTER.
		return "FILTER".equals(rftb.getFieldTypeCode());
	}
	
	@Override
	public boolean isThirdPartyFilter() {
		// Both conditions must hold: the report is third-party, and the template's relationship
		// type is PARAMETER or OPTIONALFILTER.
		return rwb.isThirdParty() && ("PARAMETER".equals(rftb.getRefRltshpTypeCode()) 
				|| "OPTIONALFILTER".equals(rftb.getRefRltshpTypeCode()));
	}
}
