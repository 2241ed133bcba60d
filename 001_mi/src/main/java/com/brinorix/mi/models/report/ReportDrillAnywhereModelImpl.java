package com.brinorix.mi.models.report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.util.DrillAnywhereObject;
import com.brinorix.mi.util.TranslationCache;
import com.brinorix.report.ReportContext;
import com.brinorix.util.UtilString;

/**
 * The drill anywhere menu of one report field: the view fields it can be drilled to, by category,
 * and the levels it has been drilled through so far. Fields offered are the view's dimension
 * templates that allow drill anywhere, less the level shown now and those already drilled
 * through. Names are in the viewer's language.
 */
public class ReportDrillAnywhereModelImpl {

	private final Integer reportId;
	private final Integer fieldId;
	private final boolean available;
	private final boolean applied;
	private final String currentFieldName;
	private final List<CustomValue<Integer>> path = new ArrayList<CustomValue<Integer>>();
	private final Map<String, List<CustomValue<Integer>>> fields = new TreeMap<String, List<CustomValue<Integer>>>();

	/**
	 * @param context the report being viewed
	 * @param fieldId the report field drilled on
	 */
	public ReportDrillAnywhereModelImpl(ReportContext context, Integer fieldId) {
		ReportWrapperBean rwb = context.getReport();
		this.reportId = rwb.getReportId();
		this.fieldId = fieldId;
		this.available = rwb.isDrillAnywhereAvailable(fieldId);
		this.applied = rwb.isDrillAnywhereApplied(fieldId);

		TranslationCache translations = context.getLanguageInfo() == null ? null : TranslationCache.getInstance(context.getLanguageInfo());
		String viewUUID = rwb.getReportView() == null ? null : rwb.getReportView().getPublishUUID();

		Set<Integer> excluded = new HashSet<Integer>();
		ReportFieldTemplateBean own = rwb.getTemplateForField(fieldId);
		if (own != null) {
			excluded.add(own.getFieldTemplateId());
			path.add(new CustomValue<Integer>(own.getFieldTemplateId(), name(translations, viewUUID, own)));
		}
		for (DrillAnywhereObject o = rwb.getDrillAnywhereObject(); o != null; o = o.getNextDrillAnywhere()) {
			if (fieldId.equals(o.getFieldId())) {
				excluded.add(o.getNewReportFieldTemplateId());
				ReportFieldTemplateBean template = rwb.findFieldTemplateById(o.getNewReportFieldTemplateId());
				path.add(new CustomValue<Integer>(o.getNewReportFieldTemplateId(), template == null ? null : name(translations, viewUUID, template)));
			}
		}
		ReportFieldTemplateBean current = rwb.getEffectiveFieldTemplateWithDrill(fieldId);
		this.currentFieldName = current == null ? null : name(translations, viewUUID, current);

		if (available) {
			for (ReportFieldTemplateBean template : rwb.getReportFieldTemplates().values()) {
				if (excluded.contains(template.getFieldTemplateId()) || !template.isAllowDrillAnywhere()) {
					continue;
				}
				String category = template.getEffectiveCategoryDesc(context.getIpPrimaryOrg());
				if (UtilString.isNullOrEmpty(category)) {
					category = UtilString.getResourceString("mi.text.dimensions");
				}
				List<CustomValue<Integer>> list = fields.get(category);
				if (list == null) {
					list = new ArrayList<CustomValue<Integer>>();
					fields.put(category, list);
				}
				list.add(new CustomValue<Integer>(template.getFieldTemplateId(), name(translations, viewUUID, template)));
			}
			Comparator<CustomValue<Integer>> byName = new Comparator<CustomValue<Integer>>() {
				@Override
				public int compare(CustomValue<Integer> a, CustomValue<Integer> b) {
					String na = a.getDescription() == null ? "" : a.getDescription();
					String nb = b.getDescription() == null ? "" : b.getDescription();
					return na.compareToIgnoreCase(nb);
				}
			};
			for (List<CustomValue<Integer>> list : fields.values()) {
				Collections.sort(list, byName);
			}
		}
	}

	private static String name(TranslationCache translations, String viewUUID, ReportFieldTemplateBean template) {
		if (translations == null || viewUUID == null) {
			return template.getShortDescription();
		}
		return translations.getViewFieldName(viewUUID, template.getFieldTemplateId(), template.getShortDescription());
	}

	public Integer getReportId() {
		return reportId;
	}

	public Integer getFieldId() {
		return fieldId;
	}

	/**
	 * @return true when the field can be drilled anywhere
	 */
	public boolean isAvailable() {
		return available;
	}

	/**
	 * @return true when the field has been drilled to another level
	 */
	public boolean isApplied() {
		return applied;
	}

	/**
	 * @return the name of the level the field shows now
	 */
	public String getCurrentFieldName() {
		return currentFieldName;
	}

	/**
	 * @return the field's own level followed by each level drilled to; values are field template
	 *         ids
	 */
	public List<CustomValue<Integer>> getPath() {
		return path;
	}

	/**
	 * @return the category names, sorted
	 */
	public List<String> getCategories() {
		return new ArrayList<String>(fields.keySet());
	}

	/**
	 * @return per category, the fields the value can be drilled to, by name; values are field
	 *         template ids
	 */
	public Map<String, List<CustomValue<Integer>>> getFields() {
		return fields;
	}
}
