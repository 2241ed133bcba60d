/*
 * Builds the MDX query string for a report whose view is an OLAP cube. The constructor stores the
 * cube connection, the report, the person's access filter entries and the organisation, person and
 * client context. generateReportQuery first turns the access entries into member filters. It then
 * converts each report filter through createOlapFilter, using a calendar set to the organisation's
 * first day of week. It splits the query fields into a measures axis and a rows axis, moving any
 * filter on a row field's hierarchy onto that field. Finally it hands the axes and the remaining
 * filters to MDXGenerator. A run error set on the report while filters are built stops generation
 * with null.
 */
package com.brinorix.mi.process;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportSourceFilterBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.olap.MDXGenerator;
import com.brinorix.mi.olap.OlapException;
import com.brinorix.mi.olap.OlapFilter;
import com.brinorix.mi.olap.OlapHierarchy;
import com.brinorix.mi.olap.OlapSelectAxis;
import com.brinorix.mi.olap.OlapSelectField;
import com.brinorix.mi.olap.OlapUtil;
import com.brinorix.mi.olap.XMLAAction;
import com.brinorix.mi.util.FilterContext;
import com.brinorix.mi.util.ReportLevelFilterContext;
import com.brinorix.util.OrgCache;
import com.brinorix.util.mdx.MdxOptions;
import com.brinorix.util.mdx.MdxQuery;

/**
 * Generates the MDX query of a report on an OLAP cube: its measures on the columns, its other
 * fields on the rows, restricted by the person's access filters and the report's filters.
 */
public class ReportMDXGenerator {

	private static final Logger logger = Logger.getLogger(ReportMDXGenerator.class);

	private final XMLAAction action;
	private final ReportWrapperBean report;
	private final ArrayList<ReportSourceFilterBean> sourceFilters;
	private final Integer ipOrg;
	private final Integer ipPerson;
	/**
	 * Passed to every member-name lookup, so member names resolve for the client organisation the
	 * report runs for.
	 */
	private final String clientReference;

	/**
	 * @param action the connection to the cube
	 * @param sourceFilters the person's access filter entries (null for none)
	 * @param clientReference the reference of the client organisation the report runs for
	 */
	public ReportMDXGenerator(XMLAAction action, ReportWrapperBean report, ArrayList<ReportSourceFilterBean> sourceFilters, Integer ipOrg, Integer ipPerson,
			String clientReference) {
		this.action = action;
		this.report = report;
		this.sourceFilters = sourceFilters;
		this.ipOrg = ipOrg;
		this.ipPerson = ipPerson;
		this.clientReference = clientReference;
	}

	/** The calendar relative dates are taken from, with the organisation's first day of week. */
	private Calendar calendar() {
		Calendar calendar = new GregorianCalendar();
		String first = OrgCache.getInstance().getOrgParm(ipOrg, "FIRSTDAYOFWEEK");
		// The parameter is used only when it is all digits after trimming. For example " 2" sets
		// the first day to 2, which is Calendar.MONDAY. A missing or non-numeric value leaves the
		// default first day of the locale.
		if (first != null && first.trim().matches("\\d+")) calendar.setFirstDayOfWeek(Integer.parseInt(first.trim()));
		return calendar;
	}

	/**
	 * @return the MDX, or null when it cannot be generated (or a filter of the report stops it)
	 */
	public String generateReportQuery() throws OlapException {
		ReportViewBean view = report.getReportView();
		Map<Integer, ReportFieldTemplateBean> templates = report.getReportFieldTemplates();
		Map<Integer, OlapHierarchy> hierarchies = OlapUtil.getOlapHierarchies(templates);
		ArrayList<OlapFilter> filters = new ArrayList<OlapFilter>();

		// access filters: the person's entries by field
		if (sourceFilters != null) {
			// Member names grouped by field template id, so each field gets a single access filter
			// however many entries name it.
			Map<Integer, ArrayList<String>> values = new HashMap<Integer, ArrayList<String>>();
			for (ReportSourceFilterBean entry : sourceFilters) {
				// Each entry goes to the first template, in the map's iteration order, whose
				// access filter code equals the entry's internal reference type. The break stops
				// the same entry being added under a second template. An entry whose type matches
				// no template is dropped.
				for (ReportFieldTemplateBean template : templates.values()) {
					if (entry.getInternalRefType() != null && entry.getInternalRefType().equals(template.getAccessFilterCode())) {
						ArrayList<String> list = values.get(template.getFieldTemplateId());
						if (list == null) {
							list = new ArrayList<String>();
							values.put(template.getFieldTemplateId(), list);
						}
						// Looked up through the cube connection, turning the entry's internal
						// reference id into the cube member it names.
						list.add(OlapUtil.getMemberName(action, view, template, entry.getInternalRefId(), clientReference));
						break;
					}
				}
			}
			for (Map.Entry<Integer, ArrayList<String>> entry : values.entrySet()) {
				ReportFieldTemplateBean template = templates.get(entry.getKey());
				// One value gives an EQUAL filter and several give one INLIST filter over the
				// joined list. For example, two entries of the same type on one field make one
				// INLIST filter, not two filters.
				if (entry.getValue().size() == 1) {
					filters.add(new OlapFilter("AND", template, "EQUAL", entry.getValue().get(0), null, hierarchies.get(template.getFieldTemplateId())));
				} else {
					filters.add(new OlapFilter("AND", template, "INLIST", ReportFilterProcess.convertFilterListElements(entry.getValue()), null,
							hierarchies.get(template.getFieldTemplateId())));
				}
			}
		}

		// the report's filters
		FilterContext context = new ReportLevelFilterContext(report);
		// Made once and shared by every report filter. relativeDate clones it, so each SYSDATE
		// value starts from the same base.
		Calendar calendar = calendar();
		for (Object o : report.getFilters().values()) {
			ReportFilterBean filter = (ReportFilterBean) o;
			OlapFilter olap = createOlapFilter(context, filter, hierarchies, calendar, ipOrg, ipPerson, clientReference);
			// Checked after each filter. Once the run error is other than RUN_NOERROR, no query is
			// built from the filters gathered so far.
			if (report.getRunError() != ReportWrapperBean.RunError.RUN_NOERROR) return null;
			// A null filter (ignored, without a value or without a template) adds nothing.
			if (olap != null) filters.add(olap);
		}

		// the axes: measures on the columns, the other fields on the rows
		ArrayList<OlapSelectField> measures = new ArrayList<OlapSelectField>();
		ArrayList<OlapSelectField> dimensions = new ArrayList<OlapSelectField>();
		// Fields without a template are left off both axes.
		for (ReportFieldBean field : MIReportGeneratorProcess.getQueryFields(report)) {
			ReportFieldTemplateBean template = report.getTemplateForField(field.getFieldId());
			if (template == null) continue;
			if ("MEASURE".equals(template.getFieldTypeCode())) {
				// Measures carry no filters of their own.
				measures.add(new OlapSelectField(field, template, new ArrayList<OlapFilter>()));
			} else {
				// Filters on this field's hierarchy move from the shared list onto the field, so
				// MDXGenerator no longer gets them as general filters. A second field of the same
				// hierarchy finds them already taken and gets an empty list.
				dimensions.add(new OlapSelectField(field, template, takeHierarchyFilters(filters, hierarchies.get(template.getFieldTemplateId()))));
			}
		}
		ArrayList<OlapSelectAxis> axes = new ArrayList<OlapSelectAxis>();
		if (!measures.isEmpty()) axes.add(new OlapSelectAxis(measures, 0, true, true));
		// The axis numbers follow what is present. Measures are axis 0 when there are any. The
		// rows axis takes axes.size(), so it is 1 after a measures axis and 0 without one.
		if (!dimensions.isEmpty()) axes.add(new OlapSelectAxis(dimensions, axes.size(), true, false));

		// Only the filters no row field took are passed as query filters. All templates go along
		// with them.
		MdxQuery query = new MDXGenerator(action.getXMLAInfo(), axes, view.getViewName(), filters, templates).generateMDXQuery();
		if (query == null) {
			logger.error("No MDX for report " + report.getReportId());
			return null;
		}
		try {
			// Pretty-printed with a three-space indent. A failure while writing is logged as a
			// warning and returns null, the same result as no query at all.
			MdxOptions options = new MdxOptions();
			options.setIndentOutput(true);
			options.setIndentSize(3);
			return query.toMDX(options);
		} catch (Exception e) {
			logger.warn("MDX of report " + report.getReportId() + " not written: " + e, e);
			return null;
		}
	}

	/** Takes the filters on a hierarchy out of a list (they restrict the field on an axis). */
	private static List<OlapFilter> takeHierarchyFilters(List<OlapFilter> filters, OlapHierarchy hierarchy) {
		List<OlapFilter> taken = new ArrayList<OlapFilter>();
		if (hierarchy == null) return taken;
		// Walks backwards so removing index i does not shift entries still to be visited. Each
		// taken filter is inserted at the front, so the taken list keeps the original order.
		for (int i = filters.size() - 1; i >= 0; i--) {
			OlapFilter filter = filters.get(i);
			// Matched on the top field id of the hierarchy, so filters on any level of the same
			// hierarchy are taken.
			if (filter.getHierarchy() != null && hierarchy.getTopFieldId().equals(filter.getHierarchy().getTopFieldId())) {
				taken.add(0, filters.remove(i));
			}
		}
		return taken;
	}

	/**
	 * The OLAP filter of a report filter: its operator on the members its values name (relative
	 * dates, SYSDATE+n, taken from the calendar); none for a filter that is ignored or has no
	 * value.
	 *
	 * @return the filter, or null
	 */
	public static OlapFilter createOlapFilter(FilterContext context, ReportFilterBean filter, Map<Integer, OlapHierarchy> hierarchies, Calendar calendar,
			Integer ipOrg, Integer ipPerson, String clientReference) {
		if (filter.isIgnore()) return null;
		String operator = filter.getColumnOperator();
		// ISNULL and ISNOTNULL need no value. Any other operator with a null or blank first value
		// gives no filter; for example, EQUAL with "  " returns null.
		boolean noValue = "ISNULL".equals(operator) || "ISNOTNULL".equals(operator);
		if (!noValue && (filter.getValueDataOne() == null || filter.getValueDataOne().trim().length() == 0)) return null;
		ReportFieldTemplateBean template = context.getTemplateForFilter(filter.getFilterId());
		if (template == null) return null;
		// Measure values are compared as typed. Only dimension values are turned into member
		// names.
		boolean measure = "MEASURE".equals(template.getFieldTypeCode());
		// Each value first has a SYSDATE expression resolved to a yyyy-MM-dd date, then, for a
		// dimension, is looked up as a member. A null second value stays null.
		String value1 = member(context, template, relativeDate(filter.getValueDataOne(), calendar, filter.getValueUnitCode()), measure, clientReference);
		String value2 = member(context, template, relativeDate(filter.getValueDataTwo(), calendar, filter.getValueUnitCode()), measure, clientReference);
		// For list operators on a dimension, value1 is rebuilt element by element: each list
		// element is looked up as a member and the names are joined again by
		// convertFilterListElements.
		if (("INLIST".equals(operator) || "NOTINLIST".equals(operator)) && !measure) {
			List<String> members = new ArrayList<String>();
			for (String element : ReportFilterProcess.getFilterListElements(filter.getValueDataOne())) {
				members.add(member(context, template, element, false, clientReference));
			}
			value1 = ReportFilterProcess.convertFilterListElements(members);
		}
		// A filter with no conjunction is ANDed.
		String conjunction = (filter.getWhereClauseOperator() == null) ? "AND" : filter.getWhereClauseOperator();
		return new OlapFilter(conjunction, template, operator, value1, value2, hierarchies.get(template.getFieldTemplateId()));
	}

	private static String member(FilterContext context, ReportFieldTemplateBean template, String value, boolean measure, String clientReference) {
		// Null and measure values pass through unchanged. Other values are looked up without a
		// cube connection, on the filter context's view.
		if (value == null || measure) return value;
		return OlapUtil.getMemberName(null, context.getReportView(), template, value, clientReference);
	}

	private static String relativeDate(String value, Calendar calendar, String unit) {
		// Only values that start with SYSDATE after trimming are converted. Any other text, null
		// included, is returned as given.
		if (value == null || !value.trim().startsWith("SYSDATE")) return value;
		// Cloning keeps the shared calendar unmoved for the next filter. A calendar that is not
		// Gregorian is replaced by a new default one, which does not carry the organisation's
		// first day of week.
		GregorianCalendar base = (calendar instanceof GregorianCalendar) ? (GregorianCalendar) calendar.clone() : new GregorianCalendar();
		Calendar date = MIReportGeneratorProcess.getCurrentTime(value, base, unit);
		// Only the date part is kept. When getCurrentTime gives null, the original SYSDATE text is
		// returned unchanged.
		return (date == null) ? value : new SimpleDateFormat("yyyy-MM-dd").format(date.getTime());
	}
}
