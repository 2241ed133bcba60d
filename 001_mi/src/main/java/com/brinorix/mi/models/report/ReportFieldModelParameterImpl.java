/*
 * Presents one parameter filter of a report as a ReportFieldModel, so code that reads report
 * fields can handle a parameter like any other field. Each getter reads from the wrapped report,
 * filter and field template beans on every call, or returns a fixed value. Nothing is cached, so
 * changes to those beans show up on the next read. Aggregation, totals, sorting, grouping, drill
 * and formatting options are all reported as off, while filtering is reported as allowed. Data
 * type answers come from reference-code lookups, which log any failure and yield null.
 */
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
 * This is a wrapper class that acts as if it were a row of information from the DB but actually wraps the data object that holds the data
 *
 *
 */
public class ReportFieldModelParameterImpl implements ReportFieldModel {

	private static final Logger log = Logger.getLogger(ReportFieldModelParameterImpl.class.getName());

	private ReportWrapperBean rwb = null;
	private ReportFilterBean rfb = null;
	private ReportFieldTemplateBean rftb = null;
	private SessionBean sb = null;

	/** Constructor
	 * @param rwb The ReportWrapperBean
	 * @param filterId the id of the parameter filter on the report
	 * @param sb the session
	 */
	public ReportFieldModelParameterImpl(ReportWrapperBean rwb, Integer filterId, SessionBean sb) {
		// The filter bean and its template are both resolved from the wrapper by the same filter
		// id, so rwb must be non-null or this call throws before delegating.
		this(rwb, rwb.getParamFilterBean(filterId), rwb.getTemplateForParamFilter(filterId), sb);
	}

	/**
	 * The beans are stored as passed and not checked; most getters dereference rfb or rftb
	 * directly, so callers must supply non-null beans.
	 */
	public ReportFieldModelParameterImpl(ReportWrapperBean rwb, ReportFilterBean rfb, ReportFieldTemplateBean rftb, SessionBean sb) {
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
		// This value is constant: a parameter reports the FILTER location whatever the state of
		// the filter bean.
		return "FILTER";
	}


	@Override
	public String getNativeDataTypeBeforeAggregation() {
		// Maps the template's data type code to a native type through the PRIMARY relationship
		// from DATATYPE to NATIVETYPE reference codes. The result stays null when the code is
		// null, no relationship exists, or the lookup throws.
		String nativeType = null;
		String dataType = rftb.getDataTypeCode();
		if (dataType != null) {
			try {
				List rltshpList = RefCodeList.getInstance().getRltshpList("PRIMARY", "DATATYPE", "NATIVETYPE", dataType);
				// When several relationships match, only the first entry's value2 is used.
				if (rltshpList.size() > 0) {
					RefCodeUtilBean rcub = (RefCodeUtilBean)rltshpList.get(0);
					nativeType = rcub.getValue2();
				}
			} catch (Exception e) {
				// lookup failures leave the native type unset
				log.error("Error: " + e, e);
			}
		}
		return nativeType;
	}

	@Override
	public String getNativeDataType() {
		// Aggregation is never allowed here and getAggregationType is null, so the native type
		// after aggregation is the same as before.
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
		// The name comes from the wrapper's parameter description for this filter id and session,
		// not from the template.
		return rwb.getParameterDescription(rfb.getFilterId(), sb);
	}

	/**
	 * Get the Field Description..
	 */
	@Override
	public String getFieldDescription() {
		// This local shadows the rftb field. The template is fetched again through
		// getTemplateForFilter rather than reusing the constructor's template, and null is
		// returned when the wrapper has none.
		ReportFieldTemplateBean rftb = rwb.getTemplateForFilter(rfb.getFilterId());
		if (rftb == null) {
			return null;
		}

		// The translation is keyed on the published view UUID and the filter's field template id,
		// and the template's long description is passed in as well.
		return TranslationCache.getInstance(sb).getViewFieldDesc(rwb.getReportView().getPublishUUID(), rfb.getFieldTemplateId(), rftb.getLongDescription());
	}

	@Override
	public Integer getFieldId() {
		return null;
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
			// Looks up the NATIVETYPE description of the template's converted type; any exception
			// is logged and gives null.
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
		// This is the only capability flag that reports true for a parameter.
		return true;
	}

	@Override
	public String getFilterDisallowedMessage() {
		return null;
	}

	@Override
	public boolean isTemplateDataTypeDate() {
		// The date check uses the template's data type code.
		return MIReportProcess.isDate(rftb.getDataTypeCode());
	}

	@Override
	public boolean isConvertedTypeGeometry() {
		// The geometry check reads the converted type from the filter bean, while
		// getConvertedDataType reads it from the template, so the two answers can differ.
		return MIReportProcess.isGeometry(rfb.getConvertedDataType());
	}

	@Override
	public String getAccessFilterCode() {
		return null;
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
		// Both the filter and its template are handed over, so the answer depends on the pair.
		return MIReportProcess.filterContainsAggregation(rfb, rftb);
	}

	@Override
	public boolean isPackField() {
		return false;
	}

	/*
	 * returns if the parameter is a userpromptfilter
	 */
	public boolean isUserPromptFilter() {
		// A new ReportLevelFilterContext is built from the wrapper on every call.
		return rfb.isUserPrompt(new ReportLevelFilterContext (rwb));
	}

	@Override
	public boolean isGreyedOut() {
		return false;
	}

}
