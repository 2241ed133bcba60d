package com.brinorix.mi.models.report;

import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.util.ReportLevelFilterContext;
import com.brinorix.mi.util.TranslationCache;
import com.brinorix.util.RefCodeList;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * One filter of a report, read from the report's filter and the view field it is on.
 */
public class ReportFieldModelFilterImpl implements ReportFieldModel {

	private static final Logger log = Logger.getLogger(ReportFieldModelFilterImpl.class.getName());

	private ReportWrapperBean rwb = null;
	private ReportFilterBean rfb = null;
	private ReportFieldTemplateBean rftb = null;
	private SessionBean sb = null;

	/** Constructor
	 * @param rwb The ReportWrapperBean
	 * @param filterId the id of the filter on the report
	 * @param sb the session
	 */
	public ReportFieldModelFilterImpl(ReportWrapperBean rwb, Integer filterId, SessionBean sb) {
		this(rwb, rwb.getFilterBean(filterId), rwb.getTemplateForFilter(filterId), sb);
	}

	/**
	 * @param rwb the report
	 * @param rfb the filter
	 * @param rftb the view field the filter is on
	 * @param sb the session
	 */
	public ReportFieldModelFilterImpl(ReportWrapperBean rwb, ReportFilterBean rfb, ReportFieldTemplateBean rftb, SessionBean sb) {
		this.rwb = rwb;
		this.rfb = rfb;

		this.rftb = rftb;

		this.sb = sb;
	}


	@Override
	public boolean isTotalsAllowed() {
		return false;
	}

	@Override
	public boolean isSortAllowed() {
		return false;
	}

	@Override
	public boolean isConditionalFormatAllowed() {
		return false;
	}

	@Override
	public boolean isColumnGroupingAllowed() {
		return false;
	}

	@Override
	public boolean isAggregationAllowed() {
		return false;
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
	public int getSortOrder() {
		return rfb.getSortOrder();
	}

	@Override
	public Integer getReportId() {
		return rwb.getReportId();
	}

	@Override
	public Integer getParentFieldTemplateId() {
		return null;
	}

	@Override
	public String getOutputLocation() {
		return "FILTER";
	}


	@Override
	public String getNativeDataTypeBeforeAggregation() {
		String nativeType = null;
		String dataType = rftb.getDataTypeCode();
		if (dataType != null) {
			try {
				List rltshpList = RefCodeList.getInstance().getRltshpList("PRIMARY", "DATATYPE", "NATIVETYPE", dataType);
				if (rltshpList.size() > 0) {
					RefCodeUtilBean rcub = (RefCodeUtilBean)rltshpList.get(0);
					nativeType = rcub.getValue2();
				}
			} catch (Exception e) {
				// lookup failures leave the native type unset
			}
		}
		return nativeType;
	}

	@Override
	public String getNativeDataType() {
		return getNativeDataTypeBeforeAggregation();
	}


	@Override
	public Integer getFilterId() {
		return rfb.getFilterId();
	}

	@Override
	public String getFieldType() {
		return rftb.getFieldTypeCode();
	}

	@Override
	public Integer getFieldTemplateId() {
		return rfb.getFieldTemplateId();
	}

	@Override
	public String getFieldName() {
		return rwb.getFilterDisplayName(rfb.getFilterId(), sb);
	}

	/**
	 * Get the Field Description..
	 */
	@Override
	public String getFieldDescription() {
		ReportFieldTemplateBean rftb = rwb.getTemplateForFilter(rfb.getFilterId());
		if (rftb == null) {
			return null;
		}

		return TranslationCache.getInstance(sb).getViewFieldDesc(rwb.getReportView().getPublishUUID(), rfb.getFieldTemplateId(), rftb.getLongDescription());
	}

	@Override
	public Integer getFieldId() {
		return rfb.getFieldId();
	}

	@Override
	public String getFieldCategoryCode() {
		return rftb.getGroupCode();
	}

	@Override
	public String getDefaultAggregation() {
		return null;
	}

	@Override
	public String getConvertedDataType() {
		return rftb.getConvertedDataType();
	}

	/*
	 * (non-Javadoc)
	 * @see com.brinorix.mi.models.report.ReportFieldModel#getConvertedDataTypeDescription()
	 */
	@Override
	public String getConvertedDataTypeDescription() {
		try {
				return RefCodeList.getInstance().getRefCodeDesc("NATIVETYPE", getConvertedDataType());
		} catch (Exception e) {
			log.error("Error: " + e, e);
			return null;
		}
	}

	@Override
	public String getAggregationType() {
		return null;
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
	public String getTotalType() {
		return null;
	}

	@Override
	public boolean isHidden() {
		return false;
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
	public boolean isTemplateDataTypeDate() {
		return MIReportProcess.isDate(rftb.getDataTypeCode());
	}

	@Override
	public boolean isConvertedTypeGeometry() {
		return MIReportProcess.isGeometry(rfb.getConvertedDataType());
	}

	@Override
	public String getAccessFilterCode() {
		return rftb.getAccessFilterCode();
	}

	@Override
	public Integer getAppendLinkFieldId() {
		return null;
	}

	@Override
	public Integer getAppendLinkReportId() {
		return null;
	}

	@Override
	public boolean isCrossTabRowTotalAllowed() {
		return false;
	}

	@Override
	public boolean isCrossTabColumnTotalAllowed() {
		return false;
	}

	@Override
	public boolean isAggregationMandatory() {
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
	public String getCrossTabColumnTotalType() {
		return null;
	}

	@Override
	public String getCrossTabRowTotalType() {
		return null;
	}

	@Override
	public boolean isTotalMandatory() {
		return false;
	}

	@Override
	public String getCalculatedFieldType() {
		return null;
	}

	@Override
	public boolean isViewLevelFilterSubQueryLinked() {
		return false;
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
		return MIReportProcess.filterContainsAggregation(rfb, rftb);
	}

	@Override
	public boolean isPackField() {
		return false;
	}

	/**
	 * @return true when the user is prompted for the filter's value
	 */
	public boolean isUserPromptFilter() {
		return rfb.isUserPrompt(new ReportLevelFilterContext (rwb));
	}

	@Override
	public boolean isGreyedOut() {
		return false;
	}

}
