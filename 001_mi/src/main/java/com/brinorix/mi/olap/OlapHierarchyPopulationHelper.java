package com.brinorix.mi.olap;

import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportWrapperBean;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Decides which dimension fields of an OLAP report are read from the cube query. A cube
 * hierarchy can appear only once on a query axis, so of the report's fields on one hierarchy only
 * the deepest level is queried; the fields on the levels above it are left out of the query and
 * filled afterwards from the ancestors of the queried member. Measures and simple calculated
 * fields are always queried.
 */
public class OlapHierarchyPopulationHelper {
	private Set<Integer> unpopulatedFieldIds = new HashSet<Integer>();
	/** For each unpopulated field, the queried field of its hierarchy. */
	private Map<Integer, Integer> sourceFieldIds = new HashMap<Integer, Integer>();
	private Map<Integer, ReportFieldTemplateBean> templates = new HashMap<Integer, ReportFieldTemplateBean>();
	private Map<Integer, Integer> levels = new HashMap<Integer, Integer>();

	public OlapHierarchyPopulationHelper(ReportWrapperBean report) {
		Map<Integer, OlapHierarchy> hierarchies = OlapUtil.getOlapHierarchies(report.getReportFieldTemplates());

		// The deepest report field on each hierarchy, keyed by the hierarchy's top field
		Map<Integer, Integer> deepestField = new HashMap<Integer, Integer>();
		Map<Integer, Integer> hierarchyOfField = new HashMap<Integer, Integer>();
		for (ReportFieldBean field : report.getFields().values()) {
			if (report.getAppendChildReportId(field.getFieldId()) != null)
				continue;
			ReportFieldTemplateBean template = report.getEffectiveFieldTemplateWithDrill(field.getFieldId());
			if (template == null)
				continue;
			if ("MEASURE".equals(template.getFieldTypeCode()) || "CALCFIELDSIMPLE".equals(template.getRefRltshpTypeCode()))
				continue;
			OlapHierarchy hierarchy = hierarchies.get(template.getFieldTemplateId());
			if (hierarchy == null)
				continue;
			Integer level = hierarchy.getHierarchyLevel(template);
			if (level == null)
				continue;
			templates.put(field.getFieldId(), template);
			levels.put(field.getFieldId(), level);
			hierarchyOfField.put(field.getFieldId(), hierarchy.getTopFieldId());

			Integer deepest = deepestField.get(hierarchy.getTopFieldId());
			if (deepest == null || levels.get(deepest).intValue() < level.intValue())
				deepestField.put(hierarchy.getTopFieldId(), field.getFieldId());
		}

		for (Map.Entry<Integer, Integer> e : hierarchyOfField.entrySet()) {
			Integer deepest = deepestField.get(e.getValue());
			if (!deepest.equals(e.getKey())) {
				unpopulatedFieldIds.add(e.getKey());
				sourceFieldIds.put(e.getKey(), deepest);
			}
		}
	}

	/**
	 * True when the field is read from the cube query.
	 */
	public boolean isFieldPopulated(Integer fieldId) {
		return !unpopulatedFieldIds.contains(fieldId);
	}

	public boolean hasUnpopulatedFields() {
		return !unpopulatedFieldIds.isEmpty();
	}

	/**
	 * Fills the cells of the fields left out of the query with the ancestor, on the field's
	 * level, of the member in the cell of the queried field of the same hierarchy. A cell stays
	 * null when that member is missing.
	 */
	public void populateAdditionalFields(Object[] row, Integer[] dsFieldIds) {
		Map<Integer, Integer> columns = new HashMap<Integer, Integer>();
		for (int i = 0; i < dsFieldIds.length; i++)
			columns.put(dsFieldIds[i], i);

		for (Integer fieldId : unpopulatedFieldIds) {
			Integer column = columns.get(fieldId);
			Integer sourceColumn = columns.get(sourceFieldIds.get(fieldId));
			if (column == null || sourceColumn == null || !(row[sourceColumn] instanceof OlapMemberValue))
				continue;
			OlapMemberValue source = (OlapMemberValue) row[sourceColumn];
			ReportFieldTemplateBean template = templates.get(fieldId);

			OlapMemberValue ancestor = source.getAncestorOnLevel(template.getColumnName());
			if (ancestor == null) {
				int generations = levels.get(sourceFieldIds.get(fieldId)).intValue() - levels.get(fieldId).intValue();
				ancestor = source.getAncestor(generations);
			}
			row[column] = ancestor == null ? null : ancestor.asValueOf(template);
		}
	}
}
