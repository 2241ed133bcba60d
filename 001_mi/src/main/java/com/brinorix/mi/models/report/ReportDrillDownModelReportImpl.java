package com.brinorix.mi.models.report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.util.DrillAnywhereObject;
import com.brinorix.util.Const;

/**
 * The drill state of a report's fields: for each field that can be drilled in the report's drill
 * mode (the header's drill code, DRILLDOWN or DRILLANYWHERE), the level it shows now and, for
 * drill down, the levels of its hierarchy.
 */
public class ReportDrillDownModelReportImpl {

	/**
	 * The drill state of one report field.
	 */
	public static class DrillFieldModel {

		private final Integer fieldId;
		private final String fieldName;
		private final Integer currentFieldTemplateId;
		private final String currentLevelName;
		private final boolean drillDownAvailable;
		private final boolean drillDownApplied;
		private final boolean drillAnywhereAvailable;
		private final boolean drillAnywhereApplied;
		private final List<CustomValue<Integer>> levels;

		DrillFieldModel(ReportWrapperBean rwb, ReportFieldBean field) {
			this.fieldId = field.getFieldId();
			ReportFieldTemplateBean own = rwb.getTemplateForField(fieldId);
			ReportFieldTemplateBean current = rwb.getEffectiveFieldTemplateWithDrill(fieldId);
			this.fieldName = own == null ? null : own.getShortDescription();
			this.currentFieldTemplateId = current == null ? null : current.getFieldTemplateId();
			this.currentLevelName = current == null ? null : current.getShortDescription();
			this.drillDownAvailable = rwb.isDrillDownAvailable(fieldId);
			this.drillDownApplied = rwb.isDrillDownApplied(fieldId);
			this.drillAnywhereAvailable = rwb.isDrillAnywhereAvailable(fieldId);
			this.drillAnywhereApplied = rwb.isDrillAnywhereApplied(fieldId);
			this.levels = "DRILLDOWN".equals(rwb.getReportHeader().getDrillCode()) ? hierarchy(rwb, own) : drillPath(rwb, own);
		}

		/**
		 * The field's own template followed by its child templates, down to the lowest level; a
		 * level whose template is not loaded ends the list, and a repeated level ends a loop.
		 */
		private static List<CustomValue<Integer>> hierarchy(ReportWrapperBean rwb, ReportFieldTemplateBean template) {
			List<CustomValue<Integer>> result = new ArrayList<CustomValue<Integer>>();
			Set<Integer> seen = new HashSet<Integer>();
			while (template != null && seen.add(template.getFieldTemplateId())) {
				result.add(new CustomValue<Integer>(template.getFieldTemplateId(), template.getShortDescription()));
				Integer childId = template.getChildFieldTemplateId();
				if (childId == null || Const.ZERO.equals(childId)) {
					break;
				}
				template = rwb.getReportFieldTemplates().get(childId);
			}
			return result;
		}

		/**
		 * The field's own template followed by each template drilled to from it, in drill order.
		 */
		private List<CustomValue<Integer>> drillPath(ReportWrapperBean rwb, ReportFieldTemplateBean own) {
			List<CustomValue<Integer>> result = new ArrayList<CustomValue<Integer>>();
			if (own != null) {
				result.add(new CustomValue<Integer>(own.getFieldTemplateId(), own.getShortDescription()));
			}
			for (DrillAnywhereObject o = rwb.getDrillAnywhereObject(); o != null; o = o.getNextDrillAnywhere()) {
				if (fieldId.equals(o.getFieldId())) {
					ReportFieldTemplateBean template = rwb.findFieldTemplateById(o.getNewReportFieldTemplateId());
					result.add(new CustomValue<Integer>(o.getNewReportFieldTemplateId(), template == null ? null : template.getShortDescription()));
				}
			}
			return result;
		}

		public Integer getFieldId() {
			return fieldId;
		}

		/**
		 * @return the name of the field's own (top) level
		 */
		public String getFieldName() {
			return fieldName;
		}

		public Integer getCurrentFieldTemplateId() {
			return currentFieldTemplateId;
		}

		/**
		 * @return the name of the level the field shows now
		 */
		public String getCurrentLevelName() {
			return currentLevelName;
		}

		public boolean isDrillDownAvailable() {
			return drillDownAvailable;
		}

		public boolean isDrillDownApplied() {
			return drillDownApplied;
		}

		public boolean isDrillAnywhereAvailable() {
			return drillAnywhereAvailable;
		}

		public boolean isDrillAnywhereApplied() {
			return drillAnywhereApplied;
		}

		/**
		 * @return for drill down the hierarchy levels from the top, for drill anywhere the levels
		 *         drilled through; values are field template ids
		 */
		public List<CustomValue<Integer>> getLevels() {
			return levels;
		}
	}

	private final Integer reportId;
	private final String drillCode;
	private final List<DrillFieldModel> fields = new ArrayList<DrillFieldModel>();

	/**
	 * @param rwb the report
	 */
	public ReportDrillDownModelReportImpl(ReportWrapperBean rwb) {
		this.reportId = rwb.getReportId();
		this.drillCode = rwb.getReportHeader().getDrillCode();
		List<ReportFieldBean> reportFields = new ArrayList<ReportFieldBean>(rwb.getFields().values());
		Collections.sort(reportFields, new Comparator<ReportFieldBean>() {
			@Override
			public int compare(ReportFieldBean a, ReportFieldBean b) {
				int sa = a.getSortOrder() == null ? Integer.MAX_VALUE : a.getSortOrder().intValue();
				int sb = b.getSortOrder() == null ? Integer.MAX_VALUE : b.getSortOrder().intValue();
				return sa < sb ? -1 : (sa == sb ? 0 : 1);
			}
		});
		for (ReportFieldBean field : reportFields) {
			boolean drillable = rwb.isDrillDownAvailable(field.getFieldId()) || rwb.isDrillDownApplied(field.getFieldId())
					|| rwb.isDrillAnywhereAvailable(field.getFieldId()) || rwb.isDrillAnywhereApplied(field.getFieldId());
			if (drillable) {
				fields.add(new DrillFieldModel(rwb, field));
			}
		}
	}

	public Integer getReportId() {
		return reportId;
	}

	/**
	 * @return DRILLDOWN, DRILLANYWHERE, DRILLTHROUGH or null
	 */
	public String getDrillCode() {
		return drillCode;
	}

	/**
	 * @return true when at least one field shows another level than its own
	 */
	public boolean isDrillApplied() {
		for (DrillFieldModel field : fields) {
			if (field.isDrillDownApplied() || field.isDrillAnywhereApplied()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the fields that can be or are drilled, in report field order
	 */
	public List<DrillFieldModel> getFields() {
		return fields;
	}
}
