/*
 * Models a view field that is not yet part of any report, so it answers only from the view field
 * template. Its totals, sort, aggregation, cross-tab and drill permissions are false, and its
 * report settings are null. The constructor decides once whether the field is greyed out by
 * scanning the view's constraints, and that flag also decides whether the field may be used as a
 * filter. Names and descriptions are translated through the translation cache, keyed by the
 * publish UUID of the field's view, which is fetched from the view cache on each request.
 */
package com.brinorix.mi.models.report;

import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportConstraintBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.util.TranslationCache;
import com.brinorix.mi.util.ViewCache;
import com.brinorix.util.RefCodeList;

import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * A view field offered as a source filter of a report: it is not yet a field or filter of the
 * report, so the report's settings are all unset. A field that a view constraint makes need
 * another field the view does not hold is greyed out.
 */
public class ReportFieldModelTemplateImpl implements ReportFieldModel {

	private static final Logger log = Logger.getLogger(ReportFieldModelTemplateImpl.class.getName());

	private ReportFieldTemplateBean rftb = null;
	private SessionBean sb = null;
	/**
	 * Set only in the constructor and never cleared afterwards.
	 */
	private boolean greyedOut = false;

	/**
	 * @param rftb the view field
	 * @param templates the fields of the report's view
	 * @param constraints the constraints of the report's view
	 * @param sb the session
	 */
	public ReportFieldModelTemplateImpl(ReportFieldTemplateBean rftb, Collection<ReportFieldTemplateBean> templates, Collection<ReportConstraintBean> constraints,
			SessionBean sb) {
		this.rftb = rftb;
		this.sb = sb;
		// With no constraints the field is never greyed out.
		if (constraints != null) {
			for (ReportConstraintBean rcb : constraints) {
				// A MANDATE constraint on this field whose related field is not among the view's
				// fields greys it out. For example, a mandate on field 5 needing field 9, with
				// fields 5 and 7 in the view, sets the flag. Constraints without a related id are
				// skipped.
				if ("MANDATE".equals(rcb.getConstraintRequired()) && rftb.getFieldTemplateId().equals(rcb.getConstraintEntityId())
						&& rcb.getRelatedEntityId() != null && !contains(templates, rcb.getRelatedEntityId())) {
					greyedOut = true;
				}
			}
		}
	}

	private static boolean contains(Collection<ReportFieldTemplateBean> templates, Integer fieldTemplateId) {
		// With no field list, every related field counts as missing, so each mandate that has a
		// related id greys the field out.
		if (templates == null) {
			return false;
		}
		for (ReportFieldTemplateBean template : templates) {
			if (fieldTemplateId.equals(template.getFieldTemplateId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Loads the view on every call; a failure is logged and the translation lookup then gets a
	 * null UUID.
	 */
	private String viewUUID() {
		try {
			return ViewCache.getInstance().getReportView(null, rftb.getViewId()).getPublishUUID();
		} catch (Exception e) {
			log.warn("Could not load view " + rftb.getViewId() + ": " + e);
			return null;
		}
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
		// A null sort order reads as 0.
		return rftb.getSortOrder() == null ? 0 : rftb.getSortOrder().intValue();
	}

	@Override
	public Integer getReportId() {
		return null;
	}

	@Override
	public Integer getParentFieldTemplateId() {
		return rftb.getChildFieldTemplateId();
	}

	@Override
	public String getOutputLocation() {
		return null;
	}

	@Override
	public String getNativeDataTypeBeforeAggregation() {
		// No aggregation can apply yet, so the type before aggregation equals the native type.
		return getNativeDataType();
	}

	@Override
	public String getNativeDataType() {
		try {
			// There is no null check on the data type code here. Any failure in the lookup is
			// logged and gives null.
			List<?> list = RefCodeList.getInstance().getRltshpList("PRIMARY", "DATATYPE", "NATIVETYPE", rftb.getDataTypeCode());
			if (list != null && list.size() > 0) {
				return ((RefCodeUtilBean) list.get(0)).getValue2();
			}
		} catch (Exception e) {
			log.warn("Could not look up the native type of " + rftb.getDataTypeCode() + ": " + e);
		}
		return null;
	}

	@Override
	public Integer getFilterId() {
		return null;
	}

	@Override
	public String getFieldType() {
		return rftb.getFieldTypeCode();
	}

	@Override
	public Integer getFieldTemplateId() {
		return rftb.getFieldTemplateId();
	}

	@Override
	public String getFieldName() {
		return TranslationCache.getInstance(sb).getViewFieldName(viewUUID(), rftb.getFieldTemplateId(), rftb.getShortDescription());
	}

	@Override
	public String getFieldDescription() {
		return TranslationCache.getInstance(sb).getViewFieldDesc(viewUUID(), rftb.getFieldTemplateId(), rftb.getLongDescription());
	}

	@Override
	public Integer getFieldId() {
		// Null because the view field is not yet a field of any report.
		return null;
	}

	@Override
	public String getFieldCategoryCode() {
		return rftb.getGroupCode();
	}

	@Override
	public String getDefaultAggregation() {
		return rftb.getDefaultGroupFunctionCode();
	}

	@Override
	public String getConvertedDataType() {
		return rftb.getConvertedDataType();
	}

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
		// Filtering follows the greyed-out state alone, and getFilterDisallowedMessage stays null
		// even when it is refused.
		return !greyedOut;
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
		// Uses the template's converted type, the same value getConvertedDataType returns.
		return MIReportProcess.isGeometry(rftb.getConvertedDataType());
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
		return false;
	}

	@Override
	public boolean isPackField() {
		return false;
	}

	@Override
	public boolean isGreyedOut() {
		// Fixed at construction from the constraint scan.
		return greyedOut;
	}
}
