package com.brinorix.mi.olap;

import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.process.ReportFilterProcess;
import com.brinorix.pool.XMLAInfo;
import com.brinorix.util.mdx.MdxQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Builds the MDX query of a cube from select axes and filters. Each axis is the cross join of
 * the sets of its fields: a measure is its member, a named set its set, a calculated field a
 * calculated measure (defined in WITH), and a dimension field the members of its level, cut
 * down by the filters on its hierarchy. The filters on hierarchies not on any axis go to the
 * slicer (WHERE). Filter values are member unique names; an INLIST value is a filter list.
 */
public class MDXGenerator {
	private static final Logger log = Logger.getLogger(MDXGenerator.class);

	private XMLAInfo info;
	private List<OlapSelectAxis> axes;
	private String cubeName;
	private List<OlapFilter> filters;
	private Map<Integer, ReportFieldTemplateBean> templates;

	public MDXGenerator(XMLAInfo info, ArrayList<OlapSelectAxis> axes, String cubeName, ArrayList<OlapFilter> filters,
			Map<Integer, ReportFieldTemplateBean> templates) {
		this.info = info;
		this.axes = axes != null ? axes : new ArrayList<OlapSelectAxis>();
		this.cubeName = cubeName;
		this.filters = filters != null ? filters : new ArrayList<OlapFilter>();
		this.templates = templates;
	}

	public XMLAInfo getInfo() {
		return info;
	}

	/**
	 * The query, or null when it cannot be built (no cube, or an axis without fields).
	 */
	public MdxQuery generateMDXQuery() {
		if (cubeName == null || cubeName.trim().length() == 0) {
			log.error("No cube to query");
			return null;
		}
		try {
			MdxQuery query = new MdxQuery(bracket(cubeName));

			List<OlapSelectAxis> ordered = new ArrayList<OlapSelectAxis>(axes);
			Collections.sort(ordered, new Comparator<OlapSelectAxis>() {
				public int compare(OlapSelectAxis a, OlapSelectAxis b) {
					return a.getAxisIndex() - b.getAxisIndex();
				}
			});

			List<Integer> axisHierarchies = new ArrayList<Integer>();
			for (OlapSelectAxis axis : ordered) {
				List<String> sets = new ArrayList<String>();
				for (OlapSelectField field : axis.getFields()) {
					String set = fieldSet(field, query);
					if (set != null)
						sets.add(set);
					OlapHierarchy hierarchy = hierarchyOf(field.getRftb());
					if (hierarchy != null)
						axisHierarchies.add(hierarchy.getTopFieldId());
				}
				if (sets.isEmpty()) {
					log.error("Axis " + axis.getAxisIndex() + " has no fields");
					return null;
				}
				query.addAxis(crossJoin(sets), axis.isNonEmpty());
			}

			// filters on hierarchies not on an axis, grouped by hierarchy
			Map<Object, List<OlapFilter>> slicerFilters = new LinkedHashMap<Object, List<OlapFilter>>();
			for (OlapFilter filter : filters) {
				Object key = filter.getHierarchy() != null ? filter.getHierarchy().getTopFieldId() : filter.getFieldTemplate().getFieldTemplateId();
				if (filter.getHierarchy() != null && axisHierarchies.contains(filter.getHierarchy().getTopFieldId()))
					continue;
				List<OlapFilter> list = slicerFilters.get(key);
				if (list == null) {
					list = new ArrayList<OlapFilter>();
					slicerFilters.put(key, list);
				}
				list.add(filter);
			}
			List<String> slicerSets = new ArrayList<String>();
			for (List<OlapFilter> list : slicerFilters.values()) {
				String set = filterSet(list);
				if (set != null)
					slicerSets.add(set);
			}
			if (!slicerSets.isEmpty())
				query.addSlicerMember(crossJoin(slicerSets));
			return query;
		} catch (Exception e) {
			log.error("Error generating MDX for cube " + cubeName + ": " + e, e);
			return null;
		}
	}

	private OlapHierarchy hierarchyOf(ReportFieldTemplateBean template) {
		if (template == null || templates == null)
			return null;
		return OlapUtil.getOlapHierarchies(templates).get(template.getFieldTemplateId());
	}

	/**
	 * The set a field contributes to its axis.
	 */
	private String fieldSet(OlapSelectField field, MdxQuery query) {
		ReportFieldTemplateBean template = field.getRftb();
		if (template == null)
			return null;
		String column = template.getColumnName();
		if (field.isCalculatedField()) {
			String alias = field.getCalcFieldAlias() != null ? field.getCalcFieldAlias() : "Calc" + template.getFieldTemplateId();
			String member = "[Measures]." + bracket(alias);
			query.addWith("MEMBER " + member + " AS " + template.getSQLClause());
			return "{" + member + "}";
		}
		if (field.isMeasure())
			return "{" + column + "}";
		if (field.isNamedSet())
			return column;
		String members = column + ".Members";
		List<OlapFilter> hierarchyFilters = field.getHierarchyFilters();
		if (hierarchyFilters.isEmpty())
			return "{" + members + "}";
		String filtered = filterSet(hierarchyFilters);
		if (filtered == null)
			return "{" + members + "}";
		// filters on a higher level of the hierarchy keep the members below the filtered ones
		boolean sameLevel = true;
		for (OlapFilter f : hierarchyFilters)
			if (f.getFieldTemplate() != null && !column.equals(f.getFieldTemplate().getColumnName()))
				sameLevel = false;
		if (sameLevel)
			return filtered;
		return "Descendants(" + filtered + ", " + column + ")";
	}

	/**
	 * The members the filters of one hierarchy let through: AND-joined filters intersect,
	 * OR-joined filters are added to the set.
	 */
	private String filterSet(List<OlapFilter> list) {
		String result = null;
		for (OlapFilter filter : list) {
			String set = singleFilterSet(filter);
			if (set == null)
				continue;
			if (result == null)
				result = set;
			else if ("OR".equals(filter.getConjunction()))
				result = "Union(" + result + ", " + set + ")";
			else
				result = "Intersect(" + result + ", " + set + ")";
		}
		return result;
	}

	private String singleFilterSet(OlapFilter filter) {
		String operator = filter.getOperator();
		String level = filter.getFieldTemplate() == null ? null : filter.getFieldTemplate().getColumnName() + ".Members";
		if ("EQUAL".equals(operator))
			return "{" + filter.getValue1() + "}";
		if ("INLIST".equals(operator))
			return "{" + join(ReportFilterProcess.getFilterListElements(filter.getValue1())) + "}";
		if ("NOTEQUAL".equals(operator) && level != null)
			return "Except(" + level + ", {" + filter.getValue1() + "})";
		if ("NOTINLIST".equals(operator) && level != null)
			return "Except(" + level + ", {" + join(ReportFilterProcess.getFilterListElements(filter.getValue1())) + "})";
		if ("BETWEEN".equals(operator) && filter.getValue2() != null)
			return "{" + filter.getValue1() + " : " + filter.getValue2() + "}";
		log.warn("Filter operator " + operator + " is not supported on a cube dimension");
		return null;
	}

	private static String join(List<String> members) {
		StringBuffer sb = new StringBuffer();
		if (members == null)
			return "";
		for (String m : members) {
			if (sb.length() > 0)
				sb.append(", ");
			sb.append(m);
		}
		return sb.toString();
	}

	private static String crossJoin(List<String> sets) {
		if (sets.size() == 1)
			return sets.get(0);
		StringBuffer sb = new StringBuffer();
		for (String set : sets) {
			if (sb.length() > 0)
				sb.append(" * ");
			sb.append(set);
		}
		return sb.toString();
	}

	private static String bracket(String name) {
		String n = name.trim();
		return n.startsWith("[") ? n : "[" + n + "]";
	}
}
