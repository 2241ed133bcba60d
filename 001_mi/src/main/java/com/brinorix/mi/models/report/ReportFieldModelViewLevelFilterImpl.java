/*
 * Adapts one view-level filter group of a report, and the field template it points at, to the
 * ReportFieldModel interface, so a filter can be handled wherever a report field is expected.
 * Identity values such as filter id, template id and sort order come from the filter group. Type,
 * category, access code and UUID come from the template, and the display name and description are
 * resolved through the session's TranslationCache. The output location is fixed to "FILTER",
 * isFilterAllowed is the one capability hard-coded to true, and the other aggregation, totals,
 * sort, cross-tab and drill flags return false. The four fields are set only by the constructor
 * and read by every getter.
 */
package com.brinorix.mi.models.report;

import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportViewLevelFilterGroupBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.util.TranslationCache;
import com.brinorix.util.RefCodeList;

import java.util.List;

import org.apache.log4j.Logger;

public class ReportFieldModelViewLevelFilterImpl implements ReportFieldModel {
	private static final Logger log = Logger.getLogger( ReportFieldModelViewLevelFilterImpl.class.getName() );

	private ReportWrapperBean rwb = null;
	private ReportViewLevelFilterGroupBean rvlf = null;
	private ReportFieldTemplateBean rftb = null;
	private SessionBean sb = null;
	
	/**
	 * Resolves the filter group from the wrapper by its instance id, then resolves the template
	 * using that group's field template id, and passes both to the main constructor; the group
	 * lookup is performed twice.
	 */
	public ReportFieldModelViewLevelFilterImpl(ReportWrapperBean rwb, Integer viewLevelFilterInstanceId, SessionBean sb ) {
		this( rwb,
				rwb.getViewLevelFilterGroups().get(viewLevelFilterInstanceId),
				rwb.getReportFieldTemplates().get(rwb.getViewLevelFilterGroups().get(viewLevelFilterInstanceId).getFieldTemplateId()),
				sb
				);
	}
	
	/**
	 * The beans are stored as given, so later changes to them show through the getters.
	 */
	public ReportFieldModelViewLevelFilterImpl(ReportWrapperBean rwb, ReportViewLevelFilterGroupBean rvlf, ReportFieldTemplateBean rftb, SessionBean sb ) {
		this.rwb = rwb;
		this.rvlf = rvlf;
		this.rftb = rftb;
		this.sb = sb;
	}
	
	@Override
	public Integer getReportId() {
		return rwb.getReportId();
	}
	@Override
	public Integer getFieldId() {
		return null; //TODO: not sure if needs to be unique, for now set to null
	}
	
	@Override
	public Integer getFilterId() {
		return rvlf.getFilterId();
	}
	@Override
	public Integer getFieldTemplateId() {
		return rvlf.getFieldTemplateId();
	}
	@Override
	public String getFieldType() {
		return rftb.getFieldTypeCode();
	}
	
	@Override
	public String getFieldName() {
		// The translated name is keyed by the report view's publish UUID and the template id, with
		// the template's short description passed as the last argument.
		return TranslationCache.getInstance(sb).getViewFieldName(rwb.getReportView().getPublishUUID(), rftb.getFieldTemplateId(), rftb.getShortDescription());
	}
	@Override
	public String getFieldDescription() {
		// Mirrors getFieldName but uses the template's long description.
		return TranslationCache.getInstance(sb).getViewFieldDesc(rwb.getReportView().getPublishUUID(), rftb.getFieldTemplateId(), rftb.getLongDescription());
	}
	
	@Override
	public String getOutputLocation() {
		return "FILTER";
	}
	@Override
	public String getAggregationType() {
		// Reports the filter bean's group description; getNativeDataType reads the same value to
		// detect COUNT and COUNTDISTINCT.
		return rvlf.getFilterBean().getGroupDescription();
	}
	
	@Override
	public int getSortOrder() {
		return rvlf.getSortOrder();
	}
	
	@Override
	public String getFieldCategoryCode() {
		return rftb.getGroupCode();
	}
	@Override
	public Integer getParentFieldTemplateId() {
		//find the template that has this filter's template as its child
		Integer requestedTemplateId = rvlf.getFieldTemplateId();
		// Linear scan of every template in the wrapper; the first one whose child template id
		// equals this filter's template id is the parent, so with several matches the map's
		// iteration order decides. Returns null when none match.
		for( ReportFieldTemplateBean temp : rwb.getReportFieldTemplates().values() ) {
			if ( requestedTemplateId.equals(temp.getChildFieldTemplateId())) {
				return temp.getFieldTemplateId();
			}
		}
		return null;
	}
	@Override
	public String getDefaultAggregation() {
		return null;
	}
	@Override
	public String getTotalType() {
		return null;
	}

	@Override
	public String getCrossTabColumnTotalType() {
		return null;
	}

	@Override
	public String getCrossTabRowTotalType() {
		return null;
	}
	@Override
	public boolean isHidden() {
		return false;
	}
	@Override
	public boolean isAggregationAllowed() {
		return false;
	}
	@Override
	public boolean isAggregationMandatory() {
		return false;
	}
	@Override
	public boolean isSumAggregationAllowed() {
		return false;
	}
	@Override
	public boolean isMinAggregationAllowed() {
		return false;
	}
	@Override
	public boolean isMaxAggregationAllowed() {
		return false;
	}
	@Override
	public boolean isAverageAggregationAllowed() {
		return false;
	}
	@Override
	public boolean isCountAggregationAllowed() {
		return false;
	}
	@Override
	public boolean isCountDistinctAggregationAllowed() {
		return false;
	}
	@Override
	public boolean isSortAllowed() {
		return false;
	}

	@Override
	public boolean isColumnGroupingAllowed() {
		return false;
	}

	@Override
	public boolean isTotalsAllowed() {
		return false;
	}
	@Override
	public boolean isTotalMandatory() {
		return false;
	}
	@Override
	public boolean isSumTotalsAllowed() {
		return false;
	}
	@Override
	public boolean isAverageTotalsAllowed() {
		return false;
	}
	@Override
	public boolean isCountTotalsAllowed() {
		return false;
	}
	@Override
	public boolean isCountDistinctTotalsAllowed() {
		return false;
	}
	@Override
	public boolean isCalculatedTotalsAllowed() {
		return false;
	}

	@Override
	public boolean isCrossTabColumnTotalAllowed() {
		return false;
	}

	@Override
	public boolean isCrossTabRowTotalAllowed() {
		return false;
	}

	@Override
	public boolean isCrossTabColumnTotalTypeAllowed() {
		return false;
	}

	@Override
	public boolean isCrossTabRowTotalTypeAllowed() {
		return false;
	}
	@Override
	public boolean isConditionalFormatAllowed() {
		return false;
	}

	@Override
	public String getNativeDataType() {
		String nativetype = getNativeDataTypeBeforeAggregation();
		// A COUNT or COUNTDISTINCT group description forces "NUMERIC" whatever the template's own
		// type, since a count is numeric; any other description, including null, keeps the
		// pre-aggregation type.
		if( "COUNT".equals(rvlf.getFilterBean().getGroupDescription())
				|| "COUNTDISTINCT".equals( rvlf.getFilterBean().getGroupDescription()  )) {
			nativetype = "NUMERIC";
		} 
		return nativetype;
	}

	@Override
	public String getNativeDataTypeBeforeAggregation() {
		String nativetype = null;
		String datatype = rftb.getDataTypeCode();
		// A null data type code skips the lookup and yields null.
		if ( datatype != null ) {
			try {
				// Follows the PRIMARY relationship from the DATATYPE code to NATIVETYPE codes;
				// only value2 of the first entry is used, and an empty list or any exception
				// leaves the result null.
				List<RefCodeUtilBean> nativeTypes = RefCodeList.getInstance().getRltshpList("PRIMARY", "DATATYPE", "NATIVETYPE", datatype);
				if ( nativeTypes.size()>0 ) {
					nativetype = nativeTypes.get(0).getValue2(); //just get the first
				}
			} catch ( Exception ex ) {
				//no native type available, leave it null
			}
		}
		
		return nativetype;
	}
	@Override
	public boolean isAdvancedFunctionAllowed() {
		return false;
	}
	@Override
	public boolean isAdvancedFunctionApplied() {
		return false;
	}	

	@Override
	public String getConvertedDataType() {
		return rftb.getConvertedDataType();
	}
	@Override
	public String getConvertedDataTypeDescription() {
		try {
			// Looks up the converted type's description among NATIVETYPE reference codes; on any
			// exception the error is logged and null is returned.
			return RefCodeList.getInstance().getRefCodeDesc("NATIVETYPE", getConvertedDataType() );
		} catch ( Exception ex ) {
			log.error(  "Error: " + ex,  ex );
		}
		return null;
	}

	@Override
	public boolean isFilterAllowed() {
		return true;
	}

	@Override
	public String getFilterDisallowedMessage() {
		return null;
	}

	@Override
	public String getAccessFilterCode() {
		return rftb.getAccessFilterCode();
	}
	@Override
	public boolean isTemplateDataTypeDate() {
		// Date detection uses the template's raw data type code, while isConvertedTypeGeometry
		// checks the converted type.
		return MIReportProcess.isDate( rftb.getDataTypeCode() );
	}
	@Override
	public boolean isConvertedTypeGeometry() {
		return MIReportProcess.isGeometry( getConvertedDataType() );
	}

	@Override
	public Integer getAppendLinkReportId() {
		return null;
	}
	@Override
	public Integer getAppendLinkFieldId() {
		return null;
	}
	@Override
	public String getCalculatedFieldType() {
		return null;
	}
	@Override
	public boolean isViewLevelFilterSubQueryLinked() {
		// Taken from the filter group's link-to-subqueries setting, unlike the drill and format
		// flags below, which are fixed.
		return rvlf.getLinkToSubQueries();
	}

	@Override
	public boolean isDrillAnywhereAllowed() {
		return false;
	}

	@Override
	public boolean isDrillAnywhereEnabled() {
		return false;
	}

	@Override
	public boolean isAdvConditionalFormatPresent() {
		return false;
	}

	@Override
	public String getFieldTemplateUUID() {
		return rftb.getFieldUUID();
	}

	@Override
	public boolean isContainsAggregation() {
		return false;
	}

	@Override
	public boolean isPackField() {
		return false;
	}

	@Override
	public boolean isGreyedOut() {
		return false;
	}
	
}
