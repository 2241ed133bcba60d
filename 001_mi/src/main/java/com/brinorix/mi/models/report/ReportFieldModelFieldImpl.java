/*
 * Answers the report builder's questions about one column of a report by joining three sources:
 * the report wrapper (analytical functions, stored formats, display names, append joins), the
 * report's own field bean, and the view field template behind it, which may be null. Most
 * permissions come from the template's flags and data type. A COUNT or COUNTDISTINCT aggregation
 * makes the column numeric for totals and native type. Without a template, sorting, grouping and
 * conditional format stay allowed, while aggregation, filtering, drill anywhere and the date check
 * are refused.
 */
package com.brinorix.mi.models.report;

import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.util.TranslationCache;
import com.brinorix.util.RefCodeList;
import com.brinorix.util.UtilString;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * One field (column) of a report, read from the report's field and the view field it is built
 * on. What the user may do with the field follows the view field's permissions and data type.
 */
public class ReportFieldModelFieldImpl implements ReportFieldModel {

	private static final Logger log = Logger.getLogger(ReportFieldModelFieldImpl.class.getName());

	private ReportWrapperBean rwb = null;
	/**
	 * Taken from the report's field map and used with no null check, so the id must name a field
	 * of the report.
	 */
	private ReportFieldBean rfb = null;
	/**
	 * May be null; every method here checks it before use.
	 */
	private ReportFieldTemplateBean rftb = null;
	private SessionBean sb = null;

	/**
	 * @param rwb the report
	 * @param fieldId the report field
	 * @param sb the session
	 */
	public ReportFieldModelFieldImpl(ReportWrapperBean rwb, Integer fieldId, SessionBean sb) {
		this.rwb = rwb;
		// Both lookups use the same id, so the field and its template always describe the same
		// column.
		this.rfb = rwb.getFields().get(fieldId);
		this.rftb = rwb.getTemplateForField(fieldId);
		this.sb = sb;
	}

	/**
	 * Builds the key REPORTFIELD|field id|name; for example field 12 and TOTALTYPE give
	 * REPORTFIELD|12|TOTALTYPE.
	 */
	private String format(String name) {
		return rwb.getMappedFormat("REPORTFIELD|" + rfb.getFieldId() + "|" + name);
	}

	private boolean isNumeric() {
		return rftb != null && rftb.isNumeric();
	}

	private boolean isDateField() {
		return rftb != null && rftb.isDate();
	}

	/**
	 * A count yields numbers whatever the field's own type, so totals, advanced functions and the
	 * native type treat it as numeric.
	 */
	private boolean isCount() {
		String aggregation = getAggregationType();
		return "COUNT".equals(aggregation) || "COUNTDISTINCT".equals(aggregation);
	}

	@Override
	public boolean isTotalsAllowed() {
		// A counted text field with no analytical function gives true. A numeric field with an
		// analytical function gives false.
		return (isNumeric() || isCount()) && !isAdvancedFunctionApplied();
	}

	@Override
	public boolean isSortAllowed() {
		// Only an explicit FALSE forbids sorting; a null permission or a missing template allows
		// it.
		return rftb == null || !Boolean.FALSE.equals(rftb.getSortPermitted());
	}

	@Override
	public boolean isConditionalFormatAllowed() {
		return rftb == null || !rftb.isBinary();
	}

	@Override
	public boolean isColumnGroupingAllowed() {
		// Same rule as sorting: only an explicit FALSE blocks grouping.
		return rftb == null || !Boolean.FALSE.equals(rftb.getGroupingPermitted());
	}

	@Override
	public boolean isAggregationAllowed() {
		// Unlike sorting, aggregation needs a template, an explicit TRUE permission and a
		// non-binary type.
		return rftb != null && Boolean.TRUE.equals(rftb.getCalculationPermitted()) && !rftb.isBinary();
	}

	@Override
	public boolean isAdvancedFunctionAllowed() {
		return isNumeric() || isCount();
	}

	@Override
	public boolean isAdvancedFunctionApplied() {
		return rwb.getAnalyticalFunction(rfb.getFieldId()) != null;
	}

	@Override
	public int getSortOrder() {
		return rfb.getSortOrder() == null ? 0 : rfb.getSortOrder().intValue();
	}

	@Override
	public Integer getReportId() {
		return rwb.getReportId();
	}

	@Override
	public Integer getParentFieldTemplateId() {
		return rftb == null ? null : rftb.getChildFieldTemplateId();
	}

	@Override
	public String getOutputLocation() {
		return rfb.getOutputLocationCode();
	}

	/**
	 * The native type of the view field's data type, from its first PRIMARY DATATYPE to
	 * NATIVETYPE relationship; null when there is none.
	 */
	@Override
	public String getNativeDataTypeBeforeAggregation() {
		if (rftb == null || rftb.getDataTypeCode() == null) {
			return null;
		}
		try {
			// Takes the second value of the first PRIMARY relationship found from this DATATYPE
			// code to a NATIVETYPE.
			List<?> rltshpList = RefCodeList.getInstance().getRltshpList("PRIMARY", "DATATYPE", "NATIVETYPE", rftb.getDataTypeCode());
			if (rltshpList != null && rltshpList.size() > 0) {
				return ((RefCodeUtilBean) rltshpList.get(0)).getValue2();
			}
		} catch (Exception e) {
			log.warn("Could not look up the native type of " + rftb.getDataTypeCode() + ": " + e);
		}
		return null;
	}

	/**
	 * A counted field is numeric whatever its own type.
	 */
	@Override
	public String getNativeDataType() {
		if (isCount()) {
			return "NUMERIC";
		}
		return getNativeDataTypeBeforeAggregation();
	}

	@Override
	public Integer getFilterId() {
		return null;
	}

	@Override
	public String getFieldType() {
		// The report field's own type wins. The template's type is used only when the report field
		// has none and a template exists; otherwise the report field's null is returned.
		return rfb.getFieldTypeCode() != null || rftb == null ? rfb.getFieldTypeCode() : rftb.getFieldTypeCode();
	}

	@Override
	public Integer getFieldTemplateId() {
		return rfb.getFieldTemplateId();
	}

	@Override
	public String getFieldName() {
		return rwb.getFieldDisplayName(rfb.getFieldId(), sb);
	}

	@Override
	public String getFieldDescription() {
		if (rftb == null) {
			return null;
		}
		return TranslationCache.getInstance(sb).getViewFieldDesc(rwb.getReportView().getPublishUUID(), rftb.getFieldTemplateId(), rftb.getLongDescription());
	}

	@Override
	public Integer getFieldId() {
		return rfb.getFieldId();
	}

	@Override
	public String getFieldCategoryCode() {
		return rftb == null ? null : rftb.getGroupCode();
	}

	@Override
	public String getDefaultAggregation() {
		return rftb == null ? null : rftb.getDefaultGroupFunctionCode();
	}

	@Override
	public String getConvertedDataType() {
		// A conversion stored on the report field overrides the template's converted type.
		if (rfb.getConvertedDataType() != null) {
			return rfb.getConvertedDataType();
		}
		return rftb == null ? null : rftb.getConvertedDataType();
	}

	@Override
	public String getConvertedDataTypeDescription() {
		try {
			return RefCodeList.getInstance().getRefCodeDesc("NATIVETYPE", getConvertedDataType());
		} catch (Exception e) {
			// A failing lookup is logged and gives null.
			log.error("Error: " + e, e);
			return null;
		}
	}

	@Override
	public String getAggregationType() {
		return rfb.getGroupFunctionCode();
	}

	@Override
	public boolean isSumAggregationAllowed() {
		// Sum and average need numeric values, min and max also take dates, and the two counts
		// need only the aggregation permission.
		return isAggregationAllowed() && isNumeric();
	}

	@Override
	public boolean isMinAggregationAllowed() {
		return isAggregationAllowed() && (isNumeric() || isDateField());
	}

	@Override
	public boolean isMaxAggregationAllowed() {
		return isAggregationAllowed() && (isNumeric() || isDateField());
	}

	@Override
	public boolean isAverageAggregationAllowed() {
		return isAggregationAllowed() && isNumeric();
	}

	@Override
	public boolean isCountAggregationAllowed() {
		return isAggregationAllowed();
	}

	@Override
	public boolean isCountDistinctAggregationAllowed() {
		return isAggregationAllowed();
	}

	@Override
	public boolean isSumTotalsAllowed() {
		return isTotalsAllowed();
	}

	@Override
	public boolean isAverageTotalsAllowed() {
		return isTotalsAllowed();
	}

	@Override
	public boolean isCountTotalsAllowed() {
		// Count totals are offered for every column, whatever its type or analytical function.
		return true;
	}

	@Override
	public boolean isCountDistinctTotalsAllowed() {
		return true;
	}

	@Override
	public boolean isCalculatedTotalsAllowed() {
		// Calculated totals need everything that plain totals need, and also a calculated view
		// field.
		return isTotalsAllowed() && rftb != null && rftb.isCalculatedField();
	}

	@Override
	public String getTotalType() {
		return format("TOTALTYPE");
	}

	@Override
	public boolean isHidden() {
		return Boolean.TRUE.equals(rfb.getHideFlag());
	}

	@Override
	public boolean isFilterAllowed() {
		return rftb != null && !rftb.isBinary() && !rftb.isBlob();
	}

	@Override
	public String getFilterDisallowedMessage() {
		// The message is a localised resource text and is given only when filtering is refused.
		return isFilterAllowed() ? null : UtilString.getResourceString("mi.text.filter.not.allowed");
	}

	@Override
	public boolean isTemplateDataTypeDate() {
		return rftb != null && MIReportProcess.isDate(rftb.getDataTypeCode());
	}

	@Override
	public boolean isConvertedTypeGeometry() {
		return MIReportProcess.isGeometry(getConvertedDataType());
	}

	@Override
	public String getAccessFilterCode() {
		return rftb == null ? null : rftb.getAccessFilterCode();
	}

	@Override
	public Integer getAppendLinkFieldId() {
		return rwb.getAppendChildFieldId(rfb.getFieldId());
	}

	@Override
	public Integer getAppendLinkReportId() {
		// Gives the report's own id only when the field is an append join field, otherwise null.
		return rwb.isAppendJoinField(rfb.getFieldId()) ? rwb.getReportId() : null;
	}

	@Override
	public boolean isCrossTabRowTotalAllowed() {
		// Row totals follow the output location alone: only a ROW field may have them, and COLUMN
		// works the same way below.
		return "ROW".equals(rfb.getOutputLocationCode());
	}

	@Override
	public boolean isCrossTabColumnTotalAllowed() {
		return "COLUMN".equals(rfb.getOutputLocationCode());
	}

	@Override
	public boolean isAggregationMandatory() {
		// For a non-numeric field placed in DATA that may be aggregated, an aggregation is
		// required. A numeric field in DATA is not forced.
		return "DATA".equals(rfb.getOutputLocationCode()) && isAggregationAllowed() && !isNumeric();
	}

	@Override
	public boolean isCrossTabColumnTotalTypeAllowed() {
		return isCrossTabColumnTotalAllowed();
	}

	@Override
	public boolean isCrossTabRowTotalTypeAllowed() {
		return isCrossTabRowTotalAllowed();
	}

	@Override
	public String getCrossTabColumnTotalType() {
		return format("CROSSTABCOLUMNTOTALTYPE");
	}

	@Override
	public String getCrossTabRowTotalType() {
		return format("CROSSTABROWTOTALTYPE");
	}

	@Override
	public boolean isTotalMandatory() {
		return false;
	}

	@Override
	public String getCalculatedFieldType() {
		return rftb != null && rftb.isCalculatedField() ? rftb.getFieldTypeCode() : null;
	}

	@Override
	public boolean isViewLevelFilterSubQueryLinked() {
		return false;
	}

	@Override
	public boolean isDrillAnywhereAllowed() {
		return rftb != null && rftb.isAllowDrillAnywhere();
	}

	@Override
	public boolean isDrillAnywhereEnabled() {
		// Needs both the template's permission and a stored DRILLANYWHEREENABLED format on the
		// field; any non-null format value counts.
		return isDrillAnywhereAllowed() && rwb.getReportFormat("REPORTFIELD", rfb.getFieldId(), "DRILLANYWHEREENABLED") != null;
	}

	@Override
	public boolean isAdvConditionalFormatPresent() {
		// The field's alert list is read without a null check; any alert counts as an advanced
		// conditional format.
		return !rfb.getAlerts().isEmpty();
	}

	@Override
	public String getFieldTemplateUUID() {
		return rftb == null ? null : rftb.getFieldUUID();
	}

	@Override
	public boolean isContainsAggregation() {
		// A null code or GROUP gives false; for example SUM or COUNT gives true.
		return getAggregationType() != null && !"GROUP".equals(getAggregationType());
	}

	@Override
	public boolean isPackField() {
		return rfb.getGeoPackDemographicUUID() != null;
	}

	@Override
	public boolean isGreyedOut() {
		// Decided by the report wrapper from the field id alone.
		return rwb.isFieldFromAdvancedSubQuery(rfb.getFieldId());
	}
}
