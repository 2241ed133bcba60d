package com.brinorix.mi.process;

import com.brinorix.data.EntityBean;
import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.custom.format.CalculateFieldSQLFormatter;
import com.brinorix.mi.data.ReportAlertBean;
import com.brinorix.mi.data.ReportAssociateBean;
import com.brinorix.mi.data.ReportBroadcastBean;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportInstanceBean;
import com.brinorix.mi.data.ReportSourceFilterBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ReportViewRltshpBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.data.ViewElementWrapperBean;
import com.brinorix.mi.interfaces.CustomFormatter;
import com.brinorix.mi.manager.ReportViewRltshpManager;
import com.brinorix.mi.manager.ReportViewSourceManager;
import com.brinorix.mi.process.ReportRunner.RunMode;
import com.brinorix.mi.util.FilterContext;
import com.brinorix.mi.util.PredefDateUtil;
import com.brinorix.mi.util.ReportLevelFilterContext;
import com.brinorix.mi.util.ViewCache;
import com.brinorix.mi.util.background.ExecutionQueue;
import com.brinorix.mi.util.background.QueueListener;
import com.brinorix.mi.util.background.ReportQueueItem;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.pool.DBConnectionManager;
import com.brinorix.pool.DBType;
import com.brinorix.pool.JDBCInfo;
import com.brinorix.pool.context.adapter.BackgroundContext;
import com.brinorix.pool.context.adapter.BroadcastContext;
import com.brinorix.pool.context.interfaces.ConnectionContext;
import com.brinorix.report.ReportContext;
import com.brinorix.report.ReportContextNonSessionImpl;
import com.brinorix.report.ReportContextSessionImpl;
import com.brinorix.report.component.ReportComponent;
import com.brinorix.report.render.HtmlComponentRenderer;
import com.brinorix.report.render.options.BroadcastHtmlOutputOptions;
import com.brinorix.report.render.options.RenderOptions;
import com.brinorix.report.result.ReportExecutionResult;
import com.brinorix.report.result.ReportResultSet;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.DSTCache;
import com.brinorix.util.LanguageInfo;
import com.brinorix.util.LanguageInfoImpl;
import com.brinorix.util.OrgCache;
import com.brinorix.util.PersonCache;
import com.brinorix.util.StringHolder;
import com.brinorix.util.UtilString;
import com.brinorix.util.sql.SQLGenerationResult;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * Generates the SQL of reports, views and filter value lists, and runs reports.
 * <p>
 * A report's SQL selects its fields (aggregated by their group functions) from its view, filtered
 * by its filters and the requestor's access filters, grouped, and ordered by its sort settings.
 * The view is the FROM clause: the stored SQL of a free hand SQL view, the tables of a drag and
 * drop view joined as the view defines (only those the report needs), or the view's table.
 * Columns are named by their column names throughout, so filters and calculated fields (whose SQL
 * is stored on their templates) work the same on every kind of view.
 */
public class MIReportGeneratorProcess {

	private static final Logger logger = Logger.getLogger(MIReportGeneratorProcess.class);

	/**
	 * A token of a calculated field formula, TYPE[value]: group 1 is the token type (FIELD,
	 * FIELDID, VALUE, OPERATOR ...) and group 2 its value, in which ] and \ are escaped as \] and
	 * \\.
	 */
	public static final Pattern CALC_FIELD_PATTERN = Pattern.compile("([A-Z]+)\\[((?:\\\\\\\\|\\\\\\]|[^\\]])*)\\]");

	/**
	 * A custom function call, NAME[arguments]: group 1 is the function name and group 2 its
	 * argument text ({index|COLUMN|VALUE|SYSDATE|value} entries).
	 */
	public static final Pattern CUSTOM_FUNCTION_PATTERN = Pattern.compile("([A-Za-z0-9_]+)\\[(.*)\\]", Pattern.DOTALL);

	private static final Pattern SYSDATE_PATTERN = Pattern.compile("(SYSDATE|SYSTIME)\\s*(?:([+-])\\s*(\\d+))?\\s*");

	private static final String[] AGGREGATES = { "SUM", "AVG", "AVERAGE", "COUNT", "COUNTDISTINCT", "MIN", "MAX" };

	/**
	 * The values of the tokens of one type in a calculated field's formula.
	 */
	public static List<String> scanCalcField(ReportFieldTemplateBean template, String tokenType) {
		List<String> values = new ArrayList<String>();
		if (template == null || template.getValidationFunctionName() == null) {
			return values;
		}
		Matcher m = CALC_FIELD_PATTERN.matcher(template.getValidationFunctionName());
		while (m.find()) {
			if (tokenType.equals(m.group(1))) {
				values.add(m.group(2).replace("\\]", "]").replace("\\\\", "\\"));
			}
		}
		return values;
	}

	// ------------------------------------------------------------------------------------------
	// Fields of the query

	/**
	 * The fields a report's own query returns, in column order (their sort order): every field
	 * except those appended from a sub query.
	 */
	public static List<ReportFieldBean> getQueryFields(ReportWrapperBean report) {
		List<ReportFieldBean> fields = new ArrayList<ReportFieldBean>();
		for (ReportFieldBean field : report.getFields().values()) {
			if (report.getAppendChildReportId(field.getFieldId()) == null) {
				fields.add(field);
			}
		}
		sortFields(fields);
		return fields;
	}

	/**
	 * The fields of a report whose values come from an appended sub query, in sort order.
	 */
	public static List<ReportFieldBean> getAppendedFields(ReportWrapperBean report) {
		List<ReportFieldBean> fields = new ArrayList<ReportFieldBean>();
		for (ReportFieldBean field : report.getFields().values()) {
			if (report.getAppendChildReportId(field.getFieldId()) != null) {
				fields.add(field);
			}
		}
		sortFields(fields);
		return fields;
	}

	private static void sortFields(List<ReportFieldBean> fields) {
		Collections.sort(fields, new Comparator<ReportFieldBean>() {
			public int compare(ReportFieldBean a, ReportFieldBean b) {
				int oa = a.getSortOrder() == null ? Integer.MAX_VALUE : a.getSortOrder().intValue();
				int ob = b.getSortOrder() == null ? Integer.MAX_VALUE : b.getSortOrder().intValue();
				if (oa != ob) {
					return oa < ob ? -1 : 1;
				}
				return a.getFieldId().compareTo(b.getFieldId());
			}
		});
	}

	// ------------------------------------------------------------------------------------------
	// Quoting

	/**
	 * Identifier quotes of a source: [0] opening, [1] closing.
	 */
	private static String[] quotes(DBAction action, Integer sourceId) {
		String quote = null;
		try {
			if (action != null) {
				quote = action.getDBInfo().getIdentifierQuoteString();
			}
		} catch (Exception e) {
			quote = null;
		}
		if (quote == null) {
			quote = MIReportProcess.getIdentifierQuoteString(sourceId);
		}
		if (quote == null || quote.trim().length() == 0) {
			quote = "\"";
		}
		if (quote.length() == 2) {
			return new String[] { quote.substring(0, 1), quote.substring(1) };
		}
		return new String[] { quote, quote };
	}

	private static String quote(String[] q, String name) {
		return q[0] + name + q[1];
	}

	private static String quoteString(String[] q) {
		return q[0].equals(q[1]) ? q[0] : q[0] + q[1];
	}

	private static boolean isCalculated(ReportFieldTemplateBean template) {
		String code = template.getRefRltshpTypeCode();
		return "CALCFIELD".equals(code) || "CALCFIELDSIMPLE".equals(code) || "SQL".equals(code) || "SQLREPORT".equals(code)
				|| "CUSTOMFUNCTION".equals(code) || "CUSTOMFUNCTIONREPORT".equals(code);
	}

	/**
	 * The SQL of a template's value: its stored SQL for calculated fields, the SQL of its formula
	 * for formula fields (which store none), else its column.
	 */
	private static String columnSql(ReportFieldTemplateBean template, String[] q) throws Exception {
		if (isCalculated(template) && template.getSQLClause() != null && template.getSQLClause().trim().length() > 0) {
			return "(" + template.getSQLClause() + ")";
		}
		String code = template.getRefRltshpTypeCode();
		if (("CALCFIELD".equals(code) || "CALCFIELDSIMPLE".equals(code)) && template.getValidationFunctionName() != null) {
			return "(" + new CalculateFieldSQLFormatter().render(template.getValidationFunctionName(), CustomFormatter.RENDER_TEXT) + ")";
		}
		return quote(q, template.getColumnName());
	}

	private static boolean isAggregate(String groupFunctionCode) {
		for (String a : AGGREGATES) {
			if (a.equals(groupFunctionCode)) {
				return true;
			}
		}
		return false;
	}

	private static String aggregate(String groupFunctionCode, String sql) {
		if ("COUNTDISTINCT".equals(groupFunctionCode)) {
			return "COUNT(DISTINCT " + sql + ")";
		}
		if ("AVERAGE".equals(groupFunctionCode)) {
			return "AVG(" + sql + ")";
		}
		return groupFunctionCode + "(" + sql + ")";
	}

	// ------------------------------------------------------------------------------------------
	// Views

	/**
	 * The FROM clause part of a view: a derived table for free hand SQL and drag and drop views,
	 * the view's table otherwise (its name as stored, with its schema and quotes).
	 * @param used templates the query needs (drag and drop views join only their tables), null for
	 *            all
	 */
	private static String viewFrom(DBAction action, DBAction sourceAction, ReportViewBean view, Collection<ReportFieldTemplateBean> used, String[] q,
			ConnectionContext cc) throws Exception {
		String type = view.getViewTypeCode();
		if ("DRAGANDDROP".equals(type) || "EXCELREPORT".equals(type)) {
			return "(" + dragAndDropSql(action, sourceAction, view, used, q, cc, null) + ") T";
		}
		if ("FREEHANDSQL".equals(type) || "SQLREPORT".equals(type) || "VIRTUAL".equals(type)) {
			String sql = ViewCache.getInstance().getViewSQL(action, view.getViewId());
			if (sql == null) {
				sql = MIViewProcess.loadViewSQL(action, view);
			}
			if (sql == null) {
				throw new Exception("No SQL for view " + view.getViewId());
			}
			return "(" + sql + ") T";
		}
		return view.getViewName();
	}

	/**
	 * The view elements (tables) a report uses, with those needed to join them, keyed by element
	 * id.
	 */
	public static Map<Integer, ViewElementWrapperBean> getUsedViewElements(DBAction action, ReportWrapperBean report, DBAction sourceAction,
			Collection<ReportFieldTemplateBean> used, ConnectionContext cc) throws Exception {
		ReportViewBean view = report.getReportView();
		Map<String, ViewElementWrapperBean> elements = ViewCache.getInstance().getChildElements(action, sourceAction, view.getViewId(), cc);
		if (used == null) {
			used = templatesUsed(report);
		}
		return usedElements(elements, used);
	}

	/**
	 * The templates a report's fields and filters refer to.
	 */
	private static List<ReportFieldTemplateBean> templatesUsed(ReportWrapperBean report) {
		List<ReportFieldTemplateBean> used = new ArrayList<ReportFieldTemplateBean>();
		for (ReportFieldBean field : report.getFields().values()) {
			ReportFieldTemplateBean template = report.getTemplateForField(field.getFieldId());
			if (template != null) {
				used.add(template);
			}
		}
		if (report.getReportFilterList() != null) {
			for (ReportFilterBean filter : report.getReportFilterList()) {
				ReportFieldTemplateBean template = report.getTemplateForFilter(filter.getFilterId());
				if (template != null) {
					used.add(template);
				}
			}
		}
		// Drilled fields show their child templates.
		if (report.getDrillDownMap() != null) {
			for (Object key : report.getDrillDownMap().keySet()) {
				ReportFieldTemplateBean template = report.getReportFieldTemplates().get(key);
				while (template != null && template.getChildFieldTemplateId() != null && !Const.ZERO.equals(template.getChildFieldTemplateId())) {
					template = report.getReportFieldTemplates().get(template.getChildFieldTemplateId());
					if (template != null) {
						used.add(template);
					}
				}
			}
		}
		return used;
	}

	private static Map<Integer, ViewElementWrapperBean> usedElements(Map<String, ViewElementWrapperBean> elements, Collection<ReportFieldTemplateBean> used) {
		Map<Integer, ViewElementWrapperBean> result = new LinkedHashMap<Integer, ViewElementWrapperBean>();
		if (elements == null || elements.isEmpty()) {
			return result;
		}
		Set<Integer> needed = new HashSet<Integer>();
		for (ReportFieldTemplateBean template : used) {
			if (template.getSubViewId() != null && elements.containsKey(template.getSubViewId().toString())) {
				needed.add(template.getSubViewId());
			}
		}
		if (needed.isEmpty()) {
			// Nothing tied to a table: all of them.
			for (ViewElementWrapperBean element : elements.values()) {
				result.put(element.getReportView().getViewId(), element);
			}
			return result;
		}
		// Join graph between the elements.
		Map<Integer, Set<Integer>> graph = new HashMap<Integer, Set<Integer>>();
		for (ViewElementWrapperBean element : elements.values()) {
			for (ReportViewRltshpBean join : element.getJoins().values()) {
				link(graph, join.getParentViewId(), join.getChildViewId());
				link(graph, join.getChildViewId(), join.getParentViewId());
			}
		}
		// The elements on the paths from the first needed element to every other one.
		Integer start = needed.iterator().next();
		Map<Integer, Integer> previous = new HashMap<Integer, Integer>();
		LinkedList<Integer> queue = new LinkedList<Integer>();
		queue.add(start);
		previous.put(start, null);
		while (!queue.isEmpty()) {
			Integer current = queue.removeFirst();
			Set<Integer> next = graph.get(current);
			if (next == null) {
				continue;
			}
			for (Integer n : next) {
				if (!previous.containsKey(n)) {
					previous.put(n, current);
					queue.add(n);
				}
			}
		}
		Set<Integer> include = new HashSet<Integer>();
		for (Integer id : needed) {
			Integer step = id;
			while (step != null && !include.contains(step)) {
				include.add(step);
				step = previous.containsKey(step) ? previous.get(step) : null;
			}
		}
		for (ViewElementWrapperBean element : elements.values()) {
			if (include.contains(element.getReportView().getViewId())) {
				result.put(element.getReportView().getViewId(), element);
			}
		}
		return result;
	}

	private static void link(Map<Integer, Set<Integer>> graph, Integer a, Integer b) {
		Set<Integer> set = graph.get(a);
		if (set == null) {
			set = new HashSet<Integer>();
			graph.put(a, set);
		}
		set.add(b);
	}

	/**
	 * The SQL of a drag and drop view: its tables joined as the view defines, restricted by their
	 * filters, each column named by its column name.
	 * @param columns filled with the templates selected, in column order, when not null
	 */
	private static String dragAndDropSql(DBAction action, DBAction sourceAction, ReportViewBean view, Collection<ReportFieldTemplateBean> used,
			String[] q, ConnectionContext cc, List<ReportFieldTemplateBean> columns) throws Exception {
		return dragAndDropSql(action, sourceAction, view, used, q, cc, columns, false);
	}

	/**
	 * @param parts true for a composite view, whose tables are the copies of its parts that
	 *            populateCompositeTable makes in the view's source: a column of a copy is named
	 *            by the column and id of the field the part's field was copied from, and the
	 *            templates selected are the parts' fields
	 */
	private static String dragAndDropSql(DBAction action, DBAction sourceAction, ReportViewBean view, Collection<ReportFieldTemplateBean> used,
			String[] q, ConnectionContext cc, List<ReportFieldTemplateBean> columns, boolean parts) throws Exception {
		Map<String, ViewElementWrapperBean> elements = ViewCache.getInstance().getChildElements(action, sourceAction, view.getViewId(), cc);
		Map<Integer, ReportFieldTemplateBean> templates = ViewCache.getInstance().getReportFieldTemplates(action, view.getViewId(), null, false);
		if (elements == null || elements.isEmpty()) {
			throw new Exception("View " + view.getViewId() + " has no tables");
		}
		if (used == null) {
			used = templates == null ? new ArrayList<ReportFieldTemplateBean>() : templates.values();
		}
		Map<Integer, ViewElementWrapperBean> include = usedElements(elements, used);

		// Columns: every column of the included tables the view offers.
		StringBuilder select = new StringBuilder();
		Set<String> names = new HashSet<String>();
		List<ReportFieldTemplateBean> ordered = new ArrayList<ReportFieldTemplateBean>();
		if (templates != null) {
			ordered.addAll(templates.values());
		}
		Collections.sort(ordered, new Comparator<ReportFieldTemplateBean>() {
			public int compare(ReportFieldTemplateBean a, ReportFieldTemplateBean b) {
				return a.getFieldTemplateId().compareTo(b.getFieldTemplateId());
			}
		});
		int maxLength = 0;
		if (parts) {
			try {
				maxLength = sourceAction.getDBInfo().getMaxColumnNameLength();
			} catch (Exception e) {
				maxLength = 0;
			}
		}
		for (ReportFieldTemplateBean template : ordered) {
			ReportFieldTemplateBean field = template;
			if (parts && template.getSubViewId() != null && include.containsKey(template.getSubViewId())) {
				// The part's field the view's field was copied from; the composite table has no
				// column for a filter group.
				field = include.get(template.getSubViewId()).getReportFieldTemplates().get(template.getSubViewFieldTemplateId());
				if (field == null || "VIEWLEVELCACHEDFILTERGROUP".equals(field.getFieldTypeCode())) {
					continue;
				}
			}
			if (template.getSubViewId() == null || !include.containsKey(template.getSubViewId()) || isCalculated(field)
					|| "FILTER".equals(field.getFieldTypeCode()) || "PARAMETER".equals(field.getFieldTypeCode())
					|| names.contains(template.getColumnName().toUpperCase())) {
				continue;
			}
			names.add(template.getColumnName().toUpperCase());
			if (select.length() > 0) {
				select.append(", ");
			}
			select.append(alias(template.getSubViewId())).append(".").append(quote(q, parts ? partColumn(field, maxLength) : template.getColumnName()));
			select.append(" AS ").append(quote(q, template.getColumnName()));
			if (columns != null) {
				columns.add(field);
			}
		}
		if (select.length() == 0) {
			select.append("1 AS ").append(quote(q, "ONE"));
		}

		// Tables joined in the order they are reached from the first one.
		List<Integer> ids = new ArrayList<Integer>(include.keySet());
		Integer first = ids.get(0);
		StringBuilder from = new StringBuilder(table(action, include.get(first), parts)).append(" ").append(alias(first));
		Set<Integer> joined = new HashSet<Integer>();
		joined.add(first);
		boolean progress = true;
		while (joined.size() < ids.size() && progress) {
			progress = false;
			for (Integer id : ids) {
				if (joined.contains(id)) {
					continue;
				}
				List<ReportViewRltshpBean> conditions = new ArrayList<ReportViewRltshpBean>();
				String joinType = null;
				for (Integer other : joined) {
					for (ReportViewRltshpBean join : joinsBetween(include, other, id)) {
						conditions.add(join);
						if (joinType == null || "INNERJOIN".equals(join.getRelationshipTypeCode())) {
							joinType = join.getRelationshipTypeCode();
						}
					}
				}
				if (conditions.isEmpty()) {
					continue;
				}
				if ("CROSSJOIN".equals(joinType)) {
					from.append(" CROSS JOIN ").append(table(action, include.get(id), parts)).append(" ").append(alias(id));
				} else {
					boolean outer = "OUTERJOIN".equals(joinType);
					// An outer join keeps every row of the parent table.
					boolean childIsNew = conditions.get(0).getChildViewId().equals(id);
					from.append(outer ? (childIsNew ? " LEFT OUTER JOIN " : " RIGHT OUTER JOIN ") : " INNER JOIN ");
					from.append(table(action, include.get(id), parts)).append(" ").append(alias(id)).append(" ON ");
					for (int i = 0; i < conditions.size(); i++) {
						ReportViewRltshpBean join = conditions.get(i);
						if (i > 0) {
							from.append(join.getWhereClauseOperator() != null ? " " + join.getWhereClauseOperator() + " " : " AND ");
						}
						from.append(alias(join.getParentViewId())).append(".")
								.append(quote(q, column(include.get(join.getParentViewId()), join.getParentColumnName(), parts, maxLength)));
						from.append(operator(join.getColumnOperator()));
						from.append(alias(join.getChildViewId())).append(".")
								.append(quote(q, column(include.get(join.getChildViewId()), join.getChildColumnName(), parts, maxLength)));
					}
				}
				joined.add(id);
				progress = true;
			}
		}
		// Tables without a join path are crossed in.
		for (Integer id : ids) {
			if (!joined.contains(id)) {
				from.append(" CROSS JOIN ").append(table(action, include.get(id), parts)).append(" ").append(alias(id));
			}
		}

		// Filters of the included tables.
		StringBuilder where = new StringBuilder();
		Integer sourceId = sourceAction != null ? sourceAction.getSourceId() : view.getSourceId();
		for (Integer id : ids) {
			ViewElementWrapperBean element = include.get(id);
			if (element.getFilters() == null) {
				continue;
			}
			for (Object o : element.getFilters()) {
				ReportViewRltshpBean filter = (ReportViewRltshpBean) o;
				if ("DYNAMICFILTER".equals(filter.getRelationshipTypeCode()) && filter.getValueTwo() == null) {
					continue;
				}
				String dataType = null;
				ReportFieldTemplateBean template = element.getReportFieldTemplateNameMap() == null ? null
						: element.getReportFieldTemplateNameMap().get(filter.getParentColumnName().toUpperCase());
				if (template != null) {
					dataType = template.getDataTypeCode();
				}
				if (parts) {
					filter = filter.duplicate();
					filter.setParentColumnName(column(element, filter.getParentColumnName(), parts, maxLength));
				}
				where.append(" ").append(filter.getFilterSql(dataType, alias(id), where.length() == 0 ? null
						: (filter.getWhereClauseOperator() == null ? "AND" : filter.getWhereClauseOperator()), sourceId));
			}
		}
		StringBuilder sql = new StringBuilder("SELECT ").append(select).append(" FROM ").append(from);
		if (where.length() > 0) {
			sql.append(" WHERE").append(where);
		}
		return sql.toString();
	}

	private static List<ReportViewRltshpBean> joinsBetween(Map<Integer, ViewElementWrapperBean> elements, Integer a, Integer b) {
		List<ReportViewRltshpBean> joins = new ArrayList<ReportViewRltshpBean>();
		for (ViewElementWrapperBean element : elements.values()) {
			for (ReportViewRltshpBean join : element.getJoins().values()) {
				if ((join.getParentViewId().equals(a) && join.getChildViewId().equals(b)) || (join.getParentViewId().equals(b) && join.getChildViewId().equals(a))) {
					if (!joins.contains(join)) {
						joins.add(join);
					}
				}
			}
		}
		return joins;
	}

	private static String alias(Integer elementId) {
		return "E" + elementId;
	}

	private static String table(DBAction action, ViewElementWrapperBean element, boolean parts) {
		ReportViewBean view = element.getReportView();
		if (!parts && "VIRTUAL".equals(view.getViewTypeCode())) {
			return "(" + MIViewProcess.loadViewSQL(action, view) + ")";
		}
		return view.getViewName();
	}

	/**
	 * The column of an element's table holding one of its columns: for a part of a composite
	 * view, the column of the part's copy.
	 */
	private static String column(ViewElementWrapperBean element, String name, boolean parts, int maxLength) {
		ReportFieldTemplateBean field = parts && element != null && element.getReportFieldTemplateNameMap() != null
				? element.getReportFieldTemplateNameMap().get(name.toUpperCase()) : null;
		return field == null ? name : partColumn(field, maxLength);
	}

	/**
	 * The column of a part's copy holding a field of the part: the column name and id of the field
	 * it was copied from, as buildSelectSql names them.
	 */
	private static String partColumn(ReportFieldTemplateBean field, int maxLength) {
		String name = field.getColumnName() + "_" + field.getOriginalFieldTemplateId();
		return maxLength > 0 && name.length() > maxLength ? truncatedColumnName(name, field.getOriginalFieldTemplateId(), false, maxLength) : name;
	}

	private static String operator(String columnOperator) {
		if ("NOTEQUAL".equals(columnOperator)) {
			return " <> ";
		} else if ("GREATER".equals(columnOperator)) {
			return " > ";
		} else if ("LESS".equals(columnOperator)) {
			return " < ";
		} else if ("GREATEREQUAL".equals(columnOperator)) {
			return " >= ";
		} else if ("LESSEQUAL".equals(columnOperator)) {
			return " <= ";
		}
		return " = ";
	}

	// ------------------------------------------------------------------------------------------
	// Report SQL

	/**
	 * The SQL of a report.
	 * @param ipOrg organisation of the report
	 * @param clientReferenceId reference of the client organisation the report runs for, null for none
	 * @param ipPartner person the report runs for, null when no person runs it
	 * @param reportInstance instance being replayed, null for a fresh run
	 * @param action repository connection
	 * @param sourceAction connection to the report's source
	 * @param sourceFiltersByReport the requestor's access filter values, by report id
	 * @param code filled with the codes of the access filters applied
	 * @param runMode run mode
	 */
	public static SQLGenerationResult generateSql(Integer ipOrg, String clientReferenceId, Integer ipPartner, ReportWrapperBean report,
			ReportInstanceBean reportInstance, DBAction action, DBAction sourceAction, Map<Integer, ArrayList<ReportSourceFilterBean>> sourceFiltersByReport,
			ArrayList<String> code, RunMode runMode) throws Exception {
		// A report without fields is a run error of its own; thrown, it would become the caller's SQL error.
		if (getQueryFields(report).isEmpty()) {
			report.setRunError(ReportWrapperBean.RunError.RUN_REPORTERROR);
			return new SQLGenerationResult(null, false);
		}
		String sql = reportSql(report, action, sourceAction, sourceFiltersByReport, code, null);

		// Sub queries that combine in SQL (same source, not appended) are added as set operations.
		StringBuilder combined = null;
		for (ReportAssociateBean subQuery : report.getSubQueryList()) {
			ReportWrapperBean child = report.getRelatedReports().get(subQuery.getChildReportId());
			if (child == null || MIReportProcess.isAdvancedSubquery(action, report, subQuery)) {
				continue;
			}
			String operator = subQuery.getPlacementCode();
			if ("UNIONALL".equals(operator)) {
				operator = "UNION ALL";
			} else if ("MINUS".equals(operator)) {
				operator = sourceAction != null && sourceAction.getDbType() == DBType.ORACLE ? "MINUS" : "EXCEPT";
			} else if (!"UNION".equals(operator) && !"INTERSECT".equals(operator)) {
				continue;
			}
			if (combined == null) {
				combined = new StringBuilder("SELECT * FROM (").append(reportSql(report, action, sourceAction, sourceFiltersByReport, code, Boolean.FALSE)).append(") Q0");
			}
			combined.append(" ").append(operator).append(" SELECT * FROM (")
					.append(reportSql(child, action, sourceAction, sourceFiltersByReport, code, Boolean.FALSE)).append(") Q").append(subQuery.getChildReportId());
		}
		if (combined != null) {
			String orderBy = orderBy(report, getQueryFields(report), true);
			if (orderBy.length() > 0) {
				combined.append(orderBy);
			}
			sql = combined.toString();
		}
		return new SQLGenerationResult(sql, false);
	}

	/**
	 * The SQL of one report (without its sub queries).
	 * @param ordered FALSE to leave out the ORDER BY (for set operations)
	 */
	private static String reportSql(ReportWrapperBean report, DBAction action, DBAction sourceAction, Map<Integer, ArrayList<ReportSourceFilterBean>> sourceFiltersByReport,
			ArrayList<String> code, Boolean ordered) throws Exception {
		ReportHeaderBean header = report.getReportHeader();
		Integer sourceId = sourceAction != null ? sourceAction.getSourceId() : header.getSourceId();
		String[] q = quotes(sourceAction, sourceId);
		List<ReportFieldBean> fields = getQueryFields(report);
		if (fields.isEmpty()) {
			report.setRunError(ReportWrapperBean.RunError.RUN_REPORTERROR);
			throw new Exception("Report " + report.getReportId() + " has no fields");
		}

		// Columns.
		StringBuilder select = new StringBuilder();
		List<String> groupBy = new ArrayList<String>();
		boolean aggregated = false;
		for (ReportFieldBean field : fields) {
			ReportFieldTemplateBean template = displayedTemplate(report, field);
			String sql = template == null || "FILTER".equals(template.getFieldTypeCode()) ? "NULL" : columnSql(template, q);
			if (select.length() > 0) {
				select.append(", ");
			}
			if (isAggregate(field.getGroupFunctionCode())) {
				aggregated = true;
				select.append(aggregate(field.getGroupFunctionCode(), sql));
			} else {
				select.append(sql);
				if (!"NULL".equals(sql)) {
					groupBy.add(sql);
				}
			}
		}

		// Conditions: the report's filters, the drill downs, the access filters.
		List<String> where = new ArrayList<String>();
		List<String> having = new ArrayList<String>();
		filterConditions(report, sourceAction, q, where, having);
		drillConditions(report, q, sourceId, where);
		accessConditions(report, action, sourceFiltersByReport, code, q, sourceId, where);

		StringBuilder sql = new StringBuilder("SELECT ");
		ReportFormatBean removeDistinct = reportFormat(report, "REMOVEDISTINCT");
		if (!aggregated && (removeDistinct == null || !"true".equalsIgnoreCase(removeDistinct.getFormatCode()))) {
			sql.append("DISTINCT ");
		}
		sql.append(select);
		sql.append(" FROM ").append(sqlReportParameters(report, viewFrom(action, sourceAction, report.getReportView(), templatesUsed(report), q, null), sourceId));
		if (!where.isEmpty()) {
			sql.append(" WHERE ").append(join(where, " AND "));
		}
		if (aggregated && !groupBy.isEmpty()) {
			sql.append(" GROUP BY ").append(join(groupBy, ", "));
		}
		if (!having.isEmpty()) {
			sql.append(" HAVING ").append(join(having, " AND "));
		}
		if (!Boolean.FALSE.equals(ordered)) {
			sql.append(orderBy(report, fields, false));
		}
		return sql.toString();
	}

	/**
	 * The template a field shows: its own, or the one it has been drilled down or across to.
	 */
	private static ReportFieldTemplateBean displayedTemplate(ReportWrapperBean report, ReportFieldBean field) {
		ReportFieldTemplateBean template = report.getTemplateForField(field.getFieldId());
		if (template == null) {
			return null;
		}
		if (report.getDrillDownMap() != null) {
			while (report.getDrillDownMap().containsKey(template.getFieldTemplateId()) && template.getChildFieldTemplateId() != null
					&& !Const.ZERO.equals(template.getChildFieldTemplateId())) {
				ReportFieldTemplateBean child = report.getReportFieldTemplates().get(template.getChildFieldTemplateId());
				if (child == null) {
					break;
				}
				template = child;
			}
		}
		if (report.getLastDrillAnywhereObject(field.getFieldId()) != null) {
			Integer drilledTo = report.getLastDrillAnywhereObject(field.getFieldId()).getNewReportFieldTemplateId();
			ReportFieldTemplateBean other = drilledTo == null ? null : ViewCache.getInstance().findReportFieldTemplate(null, drilledTo);
			if (other != null) {
				template = other;
			}
		}
		return template;
	}

	/**
	 * The report's filters, as conditions on rows (WHERE) or on groups (HAVING, filters with an
	 * aggregation). A prompted filter takes the value entered; one without a value is left out.
	 */
	private static void filterConditions(ReportWrapperBean report, DBAction sourceAction, String[] q, List<String> where, List<String> having) throws Exception {
		List<ReportFilterBean> rows = new ArrayList<ReportFilterBean>();
		List<ReportFilterBean> groups = new ArrayList<ReportFilterBean>();
		if (report.getReportFilterList() == null) {
			return;
		}
		for (ReportFilterBean filter : report.getReportFilterList()) {
			if (filter.getEBChangeStat() == EntityBean.EBC_DELETE || (filter.getFilterAlertCode() != null && !"FILTER".equals(filter.getFilterAlertCode()))) {
				continue;
			}
			ReportFieldTemplateBean template = report.getTemplateForFilter(filter.getFilterId());
			if (template == null || "SQLFILTER".equals(template.getRefRltshpTypeCode())) {
				// (the parameters of an SQL report's query are set in the query)
				continue;
			}
			ReportFilterBean effective = filter;
			if (filter.isUserPrompt(template, report)) {
				effective = report.getPromptFilter(filter.getFilterId());
			}
			if (effective == null || effective.isIgnore() || !hasValue(effective)) {
				continue;
			}
			if (effective.hasAggregation()) {
				groups.add(effective);
			} else {
				rows.add(effective);
			}
		}
		GregorianCalendar now = new GregorianCalendar();
		String quoteString = quoteString(q);
		String rowSql = filterSql(report, rows, sourceAction, quoteString, now);
		if (rowSql.length() > 0) {
			where.add("(" + rowSql + ")");
		}
		String groupSql = filterSql(report, groups, sourceAction, quoteString, now);
		if (groupSql.length() > 0) {
			having.add("(" + groupSql + ")");
		}
	}

	/**
	 * The query of an SQL report with its parameters ({?}, numbered from 1 as the sort order of
	 * their templates) replaced by the values of the report's filters on them; a prompted filter
	 * takes the value entered, and a parameter without a value is NULL.
	 */
	private static String sqlReportParameters(ReportWrapperBean report, String query, Integer sourceId) {
		if (query.indexOf("{?}") < 0) {
			return query;
		}
		Map<Integer, String> values = new HashMap<Integer, String>();
		if (report.getReportFilterList() != null) {
			for (ReportFilterBean filter : report.getReportFilterList()) {
				ReportFieldTemplateBean template = report.getTemplateForFilter(filter.getFilterId());
				if (template == null || !"SQLFILTER".equals(template.getRefRltshpTypeCode()) || template.getSortOrder() == null) {
					continue;
				}
				ReportFilterBean effective = filter.isUserPrompt(template, report) ? report.getPromptFilter(filter.getFilterId()) : filter;
				if (effective != null && !effective.isIgnore() && hasValue(effective)) {
					values.put(template.getSortOrder(), UtilString.toSQL(template.getConvertedDataType(), effective.getValueDataOne(), sourceId));
				}
			}
		}
		StringBuilder sql = new StringBuilder();
		int parameter = 0;
		int start = 0;
		int at;
		while ((at = query.indexOf("{?}", start)) >= 0) {
			String value = values.get(Integer.valueOf(++parameter));
			sql.append(query, start, at).append(value == null ? "NULL" : value);
			start = at + 3;
		}
		return sql.append(query.substring(start)).toString();
	}

	private static boolean hasValue(ReportFilterBean filter) {
		String op = filter.getColumnOperator();
		if ("ISNULL".equals(op) || "ISNOTNULL".equals(op) || "ISEMPTYSTRING".equals(op) || "ISNOTEMPTYSTRING".equals(op)) {
			return true;
		}
		return filter.getValueDataOne() != null && filter.getValueDataOne().length() > 0;
	}

	/**
	 * Filters joined by their AND/OR operators, with their brackets balanced.
	 */
	private static String filterSql(ReportWrapperBean report, List<ReportFilterBean> filters, DBAction sourceAction, String quoteString, GregorianCalendar now)
			throws Exception {
		StringBuilder sql = new StringBuilder();
		int depth = 0;
		for (ReportFilterBean filter : filters) {
			ReportFieldTemplateBean template = report.getTemplateForFilter(filter.getFilterId());
			String prefix = sql.length() == 0 ? null : (filter.getWhereClauseOperator() == null ? "AND" : filter.getWhereClauseOperator());
			if (sql.length() > 0) {
				sql.append(" ");
			}
			sql.append(filter.getSQLFilterString(template, prefix, sourceAction, null, quoteString, now));
			depth += (filter.getBracketsBefore() == null ? 0 : filter.getBracketsBefore().intValue())
					- (filter.getBracketsAfter() == null ? 0 : filter.getBracketsAfter().intValue());
		}
		// Brackets of filters left out may not close: close or open what is missing.
		while (depth > 0) {
			sql.append(")");
			depth--;
		}
		while (depth < 0) {
			sql.insert(0, "(");
			depth++;
		}
		return sql.toString();
	}

	/**
	 * Rows of the drilled down values: each drilled template equals the value drilled into.
	 */
	private static void drillConditions(ReportWrapperBean report, String[] q, Integer sourceId, List<String> where) throws Exception {
		if (report.getDrillDownMap() == null) {
			return;
		}
		for (Map.Entry<Object, Object> entry : report.getDrillDownMap().entrySet()) {
			ReportFieldTemplateBean template = report.getReportFieldTemplates().get(entry.getKey());
			if (template == null) {
				continue;
			}
			Object value = entry.getValue();
			String text = value instanceof String[] ? ((String[]) value)[0] : (value == null ? null : value.toString());
			if (text == null) {
				where.add(columnSql(template, q) + " IS NULL");
			} else {
				where.add(columnSql(template, q) + " = " + UtilString.toSQL(template.getConvertedDataType(), text, sourceId));
			}
		}
	}

	/**
	 * The access filters of the report: each column carrying one of the report's access filter
	 * codes is restricted to the values the requestor may see.
	 */
	private static void accessConditions(ReportWrapperBean report, DBAction action, Map<Integer, ArrayList<ReportSourceFilterBean>> sourceFiltersByReport,
			ArrayList<String> code, String[] q, Integer sourceId, List<String> where) throws Exception {
		if (sourceFiltersByReport == null) {
			return;
		}
		ArrayList<ReportSourceFilterBean> values = sourceFiltersByReport.get(report.getReportId());
		if (values == null) {
			return;
		}
		List<String> accessCodes = new ArrayList<String>(MIReportProcess.parseAccessFilterList(report.getReportHeader().getAccessFilterCode()));
		if (report.isDragDropSql()) {
			for (ReportFilterBean filter : report.getReportFilterList()) {
				if (filter.isAccessFilter() && filter.getValueDataTwo() != null) {
					accessCodes.add(filter.getValueDataTwo());
				}
			}
		}
		Map<Integer, ReportFieldTemplateBean> templates = ViewCache.getInstance().getReportFieldTemplates(action, report.getReportView().getViewId(), null, false);
		if (templates == null) {
			return;
		}
		for (String accessCode : accessCodes) {
			// A wildcard entry (the SOURCEFILTERWILDCARD parameter) lifts the restriction of its code.
			if (ReportFilterProcess.containsWildCard(values, accessCode)) {
				continue;
			}
			for (ReportFieldTemplateBean template : templates.values()) {
				if (!accessCode.equals(template.getAccessFilterCode())) {
					continue;
				}
				StringBuilder in = new StringBuilder();
				for (ReportSourceFilterBean value : values) {
					if (accessCode.equals(value.getInternalRefType())) {
						if (in.length() > 0) {
							in.append(", ");
						}
						in.append(UtilString.toSQL(template.getDataTypeCode(), value.getInternalRefId(), sourceId));
					}
				}
				// No values: the requestor may see no rows.
				where.add(in.length() == 0 ? "1 = 0" : columnSql(template, q) + " IN (" + in + ")");
				if (code != null && !code.contains(accessCode)) {
					code.add(accessCode);
				}
			}
		}
	}

	/**
	 * ORDER BY of the report: its sort columns (SORTCOLBYFIELD to SORTCOL5BYFIELD, field ids, with their directions) after
	 * its section fields.
	 * @param positions true to order by column positions (for set operations)
	 */
	private static String orderBy(ReportWrapperBean report, List<ReportFieldBean> fields, boolean positions) {
		List<String> order = new ArrayList<String>();
		List<Integer> done = new ArrayList<Integer>();
		List<ReportFieldBean> sections = new ArrayList<ReportFieldBean>();
		for (ReportFieldBean field : fields) {
			if ("BREAK".equals(field.getOutputLocationCode())) {
				sections.add(field);
			}
		}
		Collections.sort(sections, new Comparator<ReportFieldBean>() {
			public int compare(ReportFieldBean a, ReportFieldBean b) {
				int oa = a.getBreakOrder() == null ? 0 : a.getBreakOrder().intValue();
				int ob = b.getBreakOrder() == null ? 0 : b.getBreakOrder().intValue();
				return oa < ob ? -1 : (oa == ob ? 0 : 1);
			}
		});
		for (ReportFieldBean field : sections) {
			order.add(String.valueOf(fields.indexOf(field) + 1));
			done.add(field.getFieldId());
		}
		String[] slots = { "", "2", "3", "4", "5" };
		for (String slot : slots) {
			ReportFormatBean column = reportFormat(report, "SORTCOL" + slot + "BYFIELD");
			if (column == null || column.getFormatValue() == null) {
				continue;
			}
			Integer fieldId = column.getFormatValue();
			int position = -1;
			for (int i = 0; i < fields.size(); i++) {
				if (fields.get(i).getFieldId().equals(fieldId)) {
					position = i + 1;
				}
			}
			if (position < 0 || done.contains(fieldId)) {
				continue;
			}
			ReportFormatBean direction = reportFormat(report, "SORTDIRECTION" + slot);
			order.add(position + ("DESCENDING".equals(direction == null ? null : direction.getFormatCode()) ? " DESC" : ""));
			done.add(fieldId);
		}
		if (order.isEmpty()) {
			return "";
		}
		return " ORDER BY " + join(order, ", ");
	}

	private static ReportFormatBean reportFormat(ReportWrapperBean report, String formatType) {
		ReportFormatBean format = report.getReportFormat("REPORT", null, formatType);
		if (format == null) {
			format = report.getReportFormat("REPORT", Const.ZERO, formatType);
		}
		return format;
	}

	private static String join(List<String> parts, String separator) {
		StringBuilder sb = new StringBuilder();
		for (String part : parts) {
			if (sb.length() > 0) {
				sb.append(separator);
			}
			sb.append(part);
		}
		return sb.toString();
	}

	// ------------------------------------------------------------------------------------------
	// Filter value lists

	/**
	 * SELECT DISTINCT of some columns of a report's view, with conditions, ordered by the first
	 * column.
	 */
	private static SQLGenerationResult distinctSql(DBAction action, DBAction queryAction, ReportWrapperBean report, ReportViewBean view,
			List<ReportFieldTemplateBean> templates, List<String> conditions) throws Exception {
		return distinctSql(action, queryAction, report, view, templates, conditions, null);
	}

	/**
	 * SELECT DISTINCT of some columns of a view, with conditions on the columns of other fields
	 * (alsoUsed), ordered by the first column.
	 */
	private static SQLGenerationResult distinctSql(DBAction action, DBAction queryAction, ReportWrapperBean report, ReportViewBean view,
			List<ReportFieldTemplateBean> templates, List<String> conditions, List<ReportFieldTemplateBean> alsoUsed) throws Exception {
		Integer sourceId = queryAction != null ? queryAction.getSourceId() : view.getSourceId();
		String[] q = quotes(queryAction, sourceId);
		StringBuilder sql = new StringBuilder("SELECT ");
		boolean distinct = true;
		try {
			distinct = queryAction == null || queryAction.getDBInfo().supportsDistinct();
		} catch (Exception e) {
			distinct = true;
		}
		if (distinct) {
			sql.append("DISTINCT ");
		}
		for (int i = 0; i < templates.size(); i++) {
			if (i > 0) {
				sql.append(", ");
			}
			sql.append(columnSql(templates.get(i), q));
		}
		List<ReportFieldTemplateBean> used = new ArrayList<ReportFieldTemplateBean>(templates);
		if (report != null) {
			used.addAll(templatesUsed(report));
		}
		if (alsoUsed != null) {
			used.addAll(alsoUsed);
		}
		sql.append(" FROM ").append(viewFrom(action, queryAction, view, used, q, null));
		if (conditions != null && !conditions.isEmpty()) {
			sql.append(" WHERE ").append(join(conditions, " AND "));
		}
		sql.append(" ORDER BY 1");
		return new SQLGenerationResult(sql.toString(), !distinct);
	}

	/**
	 * The values of a field of its view, restricted to the rows whose other fields hold one of
	 * the access filter values given for them.
	 * @param restrictions field template to the access filter entries its column must match
	 */
	static SQLGenerationResult generateRestrictedValuesSQL(DBAction action, DBAction queryAction, ReportFieldTemplateBean template,
			Map<ReportFieldTemplateBean, List<ReportSourceFilterBean>> restrictions) throws Exception {
		ReportViewBean view = ViewCache.getInstance().getViewForFieldTemplate(action, template.getFieldTemplateId());
		if (view == null) {
			view = ViewCache.getInstance().getReportView(action, template.getViewId());
		}
		String[] q = quotes(queryAction, view.getSourceId());
		List<String> conditions = new ArrayList<String>();
		List<ReportFieldTemplateBean> restricted = new ArrayList<ReportFieldTemplateBean>();
		if (restrictions != null) {
			for (Map.Entry<ReportFieldTemplateBean, List<ReportSourceFilterBean>> entry : restrictions.entrySet()) {
				StringBuilder in = new StringBuilder();
				for (ReportSourceFilterBean value : entry.getValue()) {
					if (in.length() > 0) {
						in.append(", ");
					}
					in.append(UtilString.toSQL(entry.getKey().getDataTypeCode(), value.getInternalRefId(), view.getSourceId()));
				}
				conditions.add(in.length() == 0 ? "1 = 0" : columnSql(entry.getKey(), q) + " IN (" + in + ")");
				restricted.add(entry.getKey());
			}
		}
		List<ReportFieldTemplateBean> templates = new ArrayList<ReportFieldTemplateBean>();
		templates.add(template);
		return distinctSql(action, queryAction, null, view, templates, conditions, restricted);
	}

	/**
	 * A query that tries a field's formula on its view without returning rows: its value, or
	 * its value aggregated by a group function.
	 * @param groupFunction the group function (SUM ...) to try, null for the plain value
	 */
	static String formulaTestSql(DBAction action, DBAction queryAction, ReportViewBean view, ReportFieldTemplateBean template, String groupFunction)
			throws Exception {
		String[] q = quotes(queryAction, view.getSourceId());
		String column = columnSql(template, q);
		if (groupFunction != null && isAggregate(groupFunction)) {
			column = aggregate(groupFunction, column);
		}
		List<ReportFieldTemplateBean> used = new ArrayList<ReportFieldTemplateBean>();
		used.add(template);
		return "SELECT " + column + " FROM " + viewFrom(action, queryAction, view, used, q, null) + " WHERE 1 = 0";
	}

	/**
	 * The report's other (non prompted) filters as one condition, null when there are none.
	 */
	private static String otherFilters(ReportWrapperBean report, ReportFilterBean except, DBAction queryAction) throws Exception {
		List<ReportFilterBean> filters = new ArrayList<ReportFilterBean>();
		for (ReportFilterBean filter : report.getReportFilterList()) {
			if (except != null && filter.getFilterId().equals(except.getFilterId())) {
				continue;
			}
			if (filter.getFilterAlertCode() != null && !"FILTER".equals(filter.getFilterAlertCode())) {
				continue;
			}
			ReportFieldTemplateBean template = report.getTemplateForFilter(filter.getFilterId());
			if (template == null || filter.hasAggregation()) {
				continue;
			}
			ReportFilterBean effective = filter;
			if (filter.isUserPrompt(template, report)) {
				effective = report.getPromptFilter(filter.getFilterId());
				if (effective == null || effective.isUserPrompt(template, report)) {
					continue;
				}
			}
			if (effective.isIgnore() || !hasValue(effective)) {
				continue;
			}
			filters.add(effective);
		}
		if (filters.isEmpty()) {
			return null;
		}
		String[] q = quotes(queryAction, queryAction == null ? report.getReportHeader().getSourceId() : queryAction.getSourceId());
		return "(" + filterSql(report, filters, queryAction, quoteString(q), new GregorianCalendar()) + ")";
	}

	/**
	 * The values of one field of a report, for the values list of its filters.
	 * @param applyFilters true to restrict to the rows the report's other filters allow
	 */
	public static SQLGenerationResult generateDistinctValuesSQL(DBAction action, DBAction queryAction, MIForm form, ReportWrapperBean report,
			ReportFieldTemplateBean template, boolean applyFilters, RunMode runMode) throws Exception {
		List<ReportFieldTemplateBean> templates = new ArrayList<ReportFieldTemplateBean>();
		templates.add(template);
		List<String> conditions = new ArrayList<String>();
		if (applyFilters && report != null) {
			String filters = otherFilters(report, null, queryAction);
			if (filters != null) {
				conditions.add(filters);
			}
		}
		ReportViewBean view = report != null ? report.getReportView() : ViewCache.getInstance().getReportView(action, template.getViewId());
		return distinctSql(action, queryAction, report, view, templates, conditions);
	}

	/**
	 * The values of a filter's field within a filter context.
	 * @param appendOtherFilters true to restrict to the rows the context's other filters allow
	 * @param includeLinkedParentFilter true to restrict by the filter it is linked to
	 */
	public static SQLGenerationResult generateFilterValuesSQL(Integer ipOrg, String clientReferenceId, Integer ipPerson, DBAction action, DBAction queryAction,
			Map<Integer, ArrayList<ReportSourceFilterBean>> sourceFilters, ReportFilterBean filter, FilterContext context, boolean appendOtherFilters,
			boolean includeLinkedParentFilter) throws Exception {
		ReportFieldTemplateBean template = context.getTemplateForFilter(filter.getFilterId());
		List<ReportFieldTemplateBean> templates = new ArrayList<ReportFieldTemplateBean>();
		templates.add(template);
		List<String> conditions = new ArrayList<String>();
		ReportWrapperBean report = context instanceof ReportLevelFilterContext ? ((ReportLevelFilterContext) context).getRwb() : null;
		if (appendOtherFilters && report != null) {
			String filters = otherFilters(report, filter, queryAction);
			if (filters != null) {
				conditions.add(filters);
			}
		}
		if (ipPerson != null && Boolean.TRUE.equals(template.getRestrictBySourceFilter()) && template.getAccessFilterCode() != null) {
			String restriction = personRestriction(action, queryAction, template, ipPerson, context.getSourceId());
			if (restriction != null) {
				conditions.add(restriction);
			}
		}
		return distinctSql(action, queryAction, report, context.getReportView(), templates, conditions);
	}

	/**
	 * The value combinations of several fields of a report.
	 */
	public static SQLGenerationResult generateCachedFilterValuesSQL(DBAction action, DBAction queryAction, ReportFilterBean filter, ReportWrapperBean report,
			ArrayList<ReportFieldTemplateBean> templates, boolean applyFilters) throws Exception {
		List<String> conditions = new ArrayList<String>();
		if (applyFilters) {
			String filters = otherFilters(report, filter, queryAction);
			if (filters != null) {
				conditions.add(filters);
			}
		}
		return distinctSql(action, queryAction, report, report.getReportView(), templates, conditions);
	}

	/**
	 * The value combinations of the fields of several linked filters.
	 */
	public static SQLGenerationResult generateMultipleFilterValuesSQL(DBAction action, DBAction queryAction, ArrayList<ReportFilterBean> filters,
			ReportWrapperBean report, ArrayList<ReportFieldTemplateBean> templates) throws Exception {
		return distinctSql(action, queryAction, report, report.getReportView(), templates, new ArrayList<String>());
	}

	/**
	 * The values of cached filter fields.
	 * @param report the report holding the filter
	 * @param filterReport the report (or sub query) the filter belongs to
	 * @param view view of that report
	 * @param addSourceColumn unused by the SQL: the caller adds the source column itself
	 * @param ipPerson person whose access filters restrict the values, null for all values
	 * @param onDemand true to restrict by the report's other filters
	 */
	public static SQLGenerationResult generateCacheFilterSqlImp(DBAction action, DBAction queryAction, ReportFilterBean filter, ReportWrapperBean report,
			ReportWrapperBean filterReport, ReportViewBean view, ArrayList<ReportFieldTemplateBean> templates, boolean addSourceColumn, Integer ipPerson,
			Integer ipOrg, boolean onDemand) throws Exception {
		List<String> conditions = new ArrayList<String>();
		if (onDemand && filterReport != null) {
			String filters = otherFilters(filterReport, filter, queryAction);
			if (filters != null) {
				conditions.add(filters);
			}
		}
		if (ipPerson != null) {
			for (ReportFieldTemplateBean template : templates) {
				if (Boolean.TRUE.equals(template.getRestrictBySourceFilter()) && template.getAccessFilterCode() != null) {
					String restriction = personRestriction(action, queryAction, template, ipPerson, view.getSourceId());
					if (restriction != null) {
						conditions.add(restriction);
					}
				}
			}
		}
		return distinctSql(action, queryAction, filterReport, view, templates, conditions);
	}

	/**
	 * A template's column restricted to the values a person's access filters allow.
	 */
	private static String personRestriction(DBAction action, DBAction queryAction, ReportFieldTemplateBean template, Integer ipPerson, Integer sourceId)
			throws Exception {
		ArrayList<ReportSourceFilterBean> values = MIReportProcess.getSourceFilters(action, sourceId, ipPerson, template.getAccessFilterCode());
		String[] q = quotes(queryAction, sourceId);
		if (values == null || values.isEmpty()) {
			return "1 = 0";
		}
		StringBuilder in = new StringBuilder();
		for (ReportSourceFilterBean value : values) {
			if (in.length() > 0) {
				in.append(", ");
			}
			in.append(UtilString.toSQL(template.getDataTypeCode(), value.getInternalRefId(), sourceId));
		}
		return columnSql(template, q) + " IN (" + in + ")";
	}

	// ------------------------------------------------------------------------------------------
	// View SQL

	/**
	 * The SQL selecting every field of a view.
	 * @param ipOrg organisation (unused by the SQL of a view, kept for the callers' context)
	 * @param viewId the view
	 * @param action repository connection
	 * @param dataAction connection to the view's source
	 * @param allFields true to select every field (else only those tied to a table)
	 * @param columns filled with the templates selected, in column order
	 * @param noRows true for a query returning its columns but no rows
	 * @param rowLimit largest number of rows, 0 or less for all
	 */
	public static String generateViewSQL(Integer ipOrg, String clientReferenceId, Integer ipPerson, Integer viewId, DBAction action, DBAction dataAction,
			boolean allFields, ArrayList<ReportFieldTemplateBean> columns, boolean noRows, int rowLimit) throws Exception {
		ReportViewBean view = ViewCache.getInstance().getReportView(action, viewId);
		if (view == null) {
			throw new Exception("View not found: " + viewId);
		}
		String[] q = quotes(dataAction, view.getSourceId());
		String sql;
		if ("DRAGANDDROP".equals(view.getViewTypeCode()) || "EXCELREPORT".equals(view.getViewTypeCode())) {
			sql = dragAndDropSql(action, dataAction, view, null, q, null, columns);
		} else {
			Map<Integer, ReportFieldTemplateBean> templates = ViewCache.getInstance().getReportFieldTemplates(action, viewId, null, false);
			List<ReportFieldTemplateBean> ordered = new ArrayList<ReportFieldTemplateBean>();
			if (templates != null) {
				for (ReportFieldTemplateBean template : templates.values()) {
					if (!"FILTER".equals(template.getFieldTypeCode()) && !"PARAMETER".equals(template.getFieldTypeCode())
							&& (allFields || !isCalculated(template))) {
						ordered.add(template);
					}
				}
			}
			Collections.sort(ordered, new Comparator<ReportFieldTemplateBean>() {
				public int compare(ReportFieldTemplateBean a, ReportFieldTemplateBean b) {
					return a.getFieldTemplateId().compareTo(b.getFieldTemplateId());
				}
			});
			StringBuilder select = new StringBuilder();
			for (ReportFieldTemplateBean template : ordered) {
				if (select.length() > 0) {
					select.append(", ");
				}
				select.append(columnSql(template, q)).append(" AS ").append(quote(q, template.getColumnName()));
				if (columns != null) {
					columns.add(template);
				}
			}
			if (select.length() == 0) {
				select.append("*");
			}
			sql = "SELECT " + select + " FROM " + viewFrom(action, dataAction, view, null, q, null);
		}
		if (noRows) {
			sql = "SELECT * FROM (" + sql + ") V WHERE 1 = 0";
		} else if (rowLimit > 0) {
			sql = limit(dataAction, sql, rowLimit);
		}
		return sql;
	}

	/**
	 * A query limited to a number of rows, in the syntax of its database.
	 */
	private static String limit(DBAction action, String sql, int rows) {
		DBType type = null;
		try {
			type = action.getDbType();
		} catch (Exception e) {
			type = null;
		}
		if (type == DBType.ORACLE) {
			return "SELECT * FROM (" + sql + ") WHERE ROWNUM <= " + rows;
		}
		if (type == DBType.SQL_SERVER) {
			return "SELECT TOP " + rows + " * FROM (" + sql + ") V";
		}
		return sql + " LIMIT " + rows;
	}

	/**
	 * The SQL selecting every field of a view for building its cached copy.
	 * @param ipPrimaryOrg organisation building the copy
	 * @param viewId the view
	 * @param action repository connection
	 * @param dataAction connection to the view's source
	 * @param allFields true to select every field
	 * @param columns filled with the templates selected, in column order
	 * @param noRows true for a query returning its columns but no rows
	 * @param rowLimit largest number of rows, 0 or less for all
	 */
	public static String buildSelectSql(Integer ipPrimaryOrg, String clientReferenceId, Integer ipPerson, Integer viewId, DBAction action, DBAction dataAction,
			boolean allFields, ArrayList<ReportFieldTemplateBean> columns, boolean noRows, int rowLimit) throws Exception {
		return generateViewSQL(ipPrimaryOrg, clientReferenceId, ipPerson, viewId, action, dataAction, allFields, columns, noRows, rowLimit);
	}

	/**
	 * The SQL reading the original view of a cached view, for filling its table.
	 * @param viewId the cached view
	 * @param columnNames filled with the names of the table's columns (column name and template
	 *            id), in select order
	 * @param needsSort true to order the rows by all columns
	 */
	public static String buildSelectSql(Integer viewId, DBAction rootAction, DBAction targetAction, DBAction sourceAction, ArrayList columnNames,
			boolean needsSort) throws Exception {
		ReportViewBean cached = ViewCache.getInstance().getReportView(rootAction, viewId);
		Integer originalViewId = cached != null && cached.getOriginalViewId() != null ? cached.getOriginalViewId() : viewId;
		ArrayList<ReportFieldTemplateBean> templates = new ArrayList<ReportFieldTemplateBean>();
		String sql = generateViewSQL(null, null, null, originalViewId, rootAction, sourceAction, true, templates, false, 0);
		int maxLength = 0;
		try {
			maxLength = targetAction.getDBInfo().getMaxColumnNameLength();
		} catch (Exception e) {
			maxLength = 0;
		}
		for (ReportFieldTemplateBean template : templates) {
			String name = template.getColumnName() + "_" + template.getFieldTemplateId();
			if (maxLength > 0 && name.length() > maxLength) {
				name = createTruncatedColumnName(name, template, false, maxLength);
			}
			columnNames.add(name);
		}
		if (needsSort && !templates.isEmpty()) {
			StringBuilder order = new StringBuilder();
			for (int i = 1; i <= templates.size(); i++) {
				order.append(i > 1 ? ", " : "").append(i);
			}
			sql = sql + " ORDER BY " + order;
		}
		return sql;
	}

	/**
	 * A column name shortened to a length, keeping its template id suffix so it stays unique.
	 * @param upperCase true to upper case the name
	 */
	public static String createTruncatedColumnName(String name, ReportFieldTemplateBean template, boolean upperCase, int maxLength) {
		return truncatedColumnName(name, template.getFieldTemplateId(), upperCase, maxLength);
	}

	private static String truncatedColumnName(String name, Integer fieldTemplateId, boolean upperCase, int maxLength) {
		String suffix = "_" + fieldTemplateId;
		String base = name.endsWith(suffix) ? name.substring(0, name.length() - suffix.length()) : name;
		int keep = Math.max(1, maxLength - suffix.length());
		if (base.length() > keep) {
			base = base.substring(0, keep);
		}
		String result = base + suffix;
		return upperCase ? result.toUpperCase() : result;
	}

	/**
	 * The SQL selecting the fields of a composite view from the tables of its parts, which have
	 * been copied to the view's own source.
	 * @param columns filled with the parts' templates selected, in column order
	 */
	public static String generateCompositeViewSQL(Integer viewId, DBAction action, DBAction targetAction, ArrayList<ReportFieldTemplateBean> columns)
			throws Exception {
		ReportViewBean view = ViewCache.getInstance().getReportView(action, viewId);
		String[] q = quotes(targetAction, view.getSourceId());
		return dragAndDropSql(action, targetAction, view, null, q, null, columns, true);
	}

	/**
	 * The SQL of a view as a sample of what it selects: every field of the view.
	 * @param columns filled with the templates selected, in column order (null when not wanted)
	 * @param rowLimit largest number of rows, 0 or less for all
	 */
	public static String generateSampleSQL(Integer ipOrg, String clientReferenceId, Integer ipPerson, Integer viewId, DBAction action, DBAction dataAction,
			ArrayList columns, int rowLimit) throws Exception {
		ArrayList<ReportFieldTemplateBean> selected = new ArrayList<ReportFieldTemplateBean>();
		String sql = generateViewSQL(ipOrg, clientReferenceId, ipPerson, viewId, action, dataAction, true, selected, false, rowLimit);
		if (columns != null) {
			columns.addAll(selected);
		}
		return sql;
	}

	/**
	 * The SQL of a view, as it stands in the repository, selecting the fields tied to its tables.
	 */
	public static String generateSQL(Integer ipOrg, String clientReferenceId, Integer ipPerson, Integer viewId, DBAction action, DBAction dataAction)
			throws Exception {
		return generateViewSQL(ipOrg, clientReferenceId, ipPerson, viewId, action, dataAction, false, new ArrayList<ReportFieldTemplateBean>(), false, 0);
	}

	/**
	 * The SQL previewing the rows of a view.
	 * @param fields filled with the templates selected, in column order
	 * @param rowLimit largest number of rows, 0 or less for all
	 */
	public static String generateViewSelectSql(Integer ipOrg, String clientReferenceId, Integer ipPerson, Integer viewId, DBAction action, DBAction dataAction,
			ArrayList fields, int rowLimit) throws Exception {
		return generateSampleSQL(ipOrg, clientReferenceId, ipPerson, viewId, action, dataAction, fields, rowLimit);
	}

	// ------------------------------------------------------------------------------------------
	// Stored procedures

	/**
	 * The parameters of the stored procedure behind a report's view, in call order, each with the
	 * value of the run: the value entered for the report's filter on the parameter, else the
	 * parameter's default.
	 */
	public static List<ReportViewRltshpBean> getProcedureParameters(DBAction action, ReportWrapperBean report) throws Exception {
		List<ReportViewRltshpBean> parameters = new ArrayList<ReportViewRltshpBean>();
		for (ReportViewRltshpBean parameter : new ReportViewRltshpManager().selectProcedureRltshps(action, report.getReportView().getViewId()).values()) {
			if (!"RETURN".equals(parameter.getRelationshipTypeCode())) {
				parameters.add(parameter.duplicate());
			}
		}
		sortParameters(parameters);
		for (ReportFilterBean filter : report.getReportFilterList()) {
			ReportFieldTemplateBean template = report.getTemplateForFilter(filter.getFilterId());
			if (template == null) {
				continue;
			}
			ReportFilterBean effective = filter;
			if (filter.isUserPrompt(template, report) && report.getPromptFilter(filter.getFilterId()) != null) {
				effective = report.getPromptFilter(filter.getFilterId());
			}
			for (ReportViewRltshpBean parameter : parameters) {
				if (template.getColumnName().equalsIgnoreCase(parameter.getParentColumnName()) && effective.getValueDataOne() != null) {
					parameter.setValueOne(effective.getValueDataOne());
				}
			}
		}
		return parameters;
	}

	private static void sortParameters(List<ReportViewRltshpBean> parameters) {
		Collections.sort(parameters, new Comparator<ReportViewRltshpBean>() {
			public int compare(ReportViewRltshpBean a, ReportViewRltshpBean b) {
				int oa = a.getOrderNumber() == null ? 0 : a.getOrderNumber().intValue();
				int ob = b.getOrderNumber() == null ? 0 : b.getOrderNumber().intValue();
				return oa < ob ? -1 : (oa == ob ? 0 : 1);
			}
		});
	}

	private static String callSql(String procedure, int parameters) {
		StringBuilder sql = new StringBuilder("{call ").append(procedure).append("(");
		for (int i = 0; i < parameters; i++) {
			sql.append(i > 0 ? ", ?" : "?");
		}
		return sql.append(")}").toString();
	}

	/**
	 * The call of a report's stored procedure.
	 * @param values filled with the parameter values, in call order
	 */
	public static String generateSqlProcedure(ReportWrapperBean report, DBAction action, DBAction sourceAction, ArrayList<String> values,
			ReportInstanceBean reportInstance) throws Exception {
		List<ReportViewRltshpBean> parameters = getProcedureParameters(action, report);
		for (ReportViewRltshpBean parameter : parameters) {
			values.add(parameter.getValueOne());
		}
		return callSql(report.getReportView().getViewName(), parameters.size());
	}

	/**
	 * The call of a view's stored procedure with the parameters being edited.
	 * @param columns filled with the view's fields, when not null
	 */
	public static String generateProcedureCallSql(ReportWrapperBean report, Integer viewId, DBAction action, DBAction procedureAction,
			ArrayList<ReportFieldTemplateBean> columns, MIForm form) throws Exception {
		ReportViewBean view = ViewCache.getInstance().getReportView(action, viewId);
		String name = view != null ? view.getViewName() : form.getRvb().getViewName();
		int count = 0;
		for (Object o : form.getProcedureParameters().values()) {
			if (!"RETURN".equals(((ReportViewRltshpBean) o).getRelationshipTypeCode())) {
				count++;
			}
		}
		if (columns != null) {
			Map<Integer, ReportFieldTemplateBean> templates = ViewCache.getInstance().getReportFieldTemplates(action, viewId, null, false);
			if (templates != null) {
				for (ReportFieldTemplateBean template : templates.values()) {
					if (!"PARAMETER".equals(template.getFieldTypeCode()) && !"FILTER".equals(template.getFieldTypeCode())) {
						columns.add(template);
					}
				}
			}
		}
		return callSql(name, count);
	}

	/**
	 * The call of a view's stored procedure, with its fields for reading the result.
	 */
	public static String buildProcedureCallSql(ReportWrapperBean report, Integer viewId, DBAction action, DBAction procedureAction,
			ArrayList<ReportFieldTemplateBean> columns, MIForm form) throws Exception {
		return generateProcedureCallSql(report, viewId, action, procedureAction, columns, form);
	}

	/**
	 * The call of a view's stored procedure for a preview of its result.
	 */
	public static String generateProcedureSelectSql(ReportWrapperBean report, Integer viewId, DBAction action, DBAction procedureAction, ArrayList columns,
			MIForm form) throws Exception {
		return generateProcedureCallSql(report, viewId, action, procedureAction, columns, form);
	}

	/**
	 * A description of a third party report's request: its data set, columns and filters.
	 */
	public static String generateThirdPartySql(ReportWrapperBean report) {
		StringBuilder text = new StringBuilder("DATASET ").append(report.getReportView().getViewName()).append(" COLUMNS (");
		boolean first = true;
		for (ReportFieldBean field : getQueryFields(report)) {
			ReportFieldTemplateBean template = report.getTemplateForField(field.getFieldId());
			if (template == null) {
				continue;
			}
			text.append(first ? "" : ", ");
			first = false;
			if (isAggregate(field.getGroupFunctionCode())) {
				text.append(aggregate(field.getGroupFunctionCode(), template.getColumnName()));
			} else {
				text.append(template.getColumnName());
			}
		}
		text.append(")");
		StringBuilder filters = new StringBuilder();
		for (ReportFilterBean filter : report.getReportFilterList()) {
			ReportFieldTemplateBean template = report.getTemplateForFilter(filter.getFilterId());
			ReportFilterBean effective = filter;
			if (template != null && filter.isUserPrompt(template, report) && report.getPromptFilter(filter.getFilterId()) != null) {
				effective = report.getPromptFilter(filter.getFilterId());
			}
			if (template == null || effective.isIgnore() || !hasValue(effective)) {
				continue;
			}
			filters.append(filters.length() > 0 ? ", " : "").append(template.getColumnName()).append(" ").append(effective.getColumnOperator());
			if (effective.getValueDataOne() != null) {
				filters.append(" ").append(effective.getValueDataOne());
			}
			if (effective.getValueDataTwo() != null) {
				filters.append(" ").append(effective.getValueDataTwo());
			}
		}
		if (filters.length() > 0) {
			text.append(" FILTERS (").append(filters).append(")");
		}
		return text.toString();
	}

	/**
	 * The values that, besides the report, decide the rows of a cached run: the access filter
	 * values and stored procedure parameter values applied.
	 */
	public static String getCustomRunValues(ReportWrapperBean report, ArrayList sourcesApplied, Map<String, ReportViewRltshpBean> storedProcFilters) {
		StringBuilder values = new StringBuilder();
		if (sourcesApplied != null) {
			List<String> keys = new ArrayList<String>();
			for (Object o : sourcesApplied) {
				ReportSourceFilterBean filter = (ReportSourceFilterBean) o;
				keys.add(filter.getInternalRefType() + "=" + filter.getInternalRefId());
			}
			Collections.sort(keys);
			values.append(join(keys, ";"));
		}
		if (storedProcFilters != null) {
			List<String> keys = new ArrayList<String>();
			for (Map.Entry<String, ReportViewRltshpBean> entry : storedProcFilters.entrySet()) {
				keys.add(entry.getKey() + "=" + entry.getValue().getValueOne());
			}
			Collections.sort(keys);
			if (values.length() > 0) {
				values.append("|");
			}
			values.append(join(keys, ";"));
		}
		return values.toString();
	}

	// ------------------------------------------------------------------------------------------
	// Dates

	/**
	 * A relative date (SYSDATE or SYSTIME, optionally followed by +n or -n) as a point in time.
	 * @param value the relative date
	 * @param calendar the current time, in the time zone of the run
	 * @param unit unit of n: DAYS, WEEKS, MONTHS, QUARTERS, YEARS, HOURS, MINUTES or SECONDS
	 */
	public static Calendar getCurrentTime(String value, Calendar calendar, String unit) {
		Calendar result = (Calendar) calendar.clone();
		Matcher m = value == null ? null : SYSDATE_PATTERN.matcher(value.trim());
		if (m == null || !m.matches()) {
			return result;
		}
		if ("SYSDATE".equals(m.group(1))) {
			result.set(Calendar.HOUR_OF_DAY, 0);
			result.set(Calendar.MINUTE, 0);
			result.set(Calendar.SECOND, 0);
			result.set(Calendar.MILLISECOND, 0);
		}
		if (m.group(3) != null) {
			int amount = Integer.parseInt(m.group(3));
			if ("-".equals(m.group(2))) {
				amount = -amount;
			}
			String u = unit == null ? ("SYSDATE".equals(m.group(1)) ? "DAYS" : "SECONDS") : unit;
			if (u.startsWith("WEEK")) {
				result.add(Calendar.WEEK_OF_YEAR, amount);
			} else if (u.startsWith("MONTH")) {
				result.add(Calendar.MONTH, amount);
			} else if (u.startsWith("QUARTER")) {
				result.add(Calendar.MONTH, amount * 3);
			} else if (u.startsWith("YEAR")) {
				result.add(Calendar.YEAR, amount);
			} else if (u.startsWith("HOUR")) {
				result.add(Calendar.HOUR_OF_DAY, amount);
			} else if (u.startsWith("MINUTE")) {
				result.add(Calendar.MINUTE, amount);
			} else if (u.startsWith("SECOND")) {
				result.add(Calendar.SECOND, amount);
			} else {
				result.add(Calendar.DAY_OF_MONTH, amount);
			}
		}
		return result;
	}

	/**
	 * A point in time in the time zone of a person: the person's own, else that of the person's
	 * organisation, else the server's.
	 * @param action repository connection, null to use a connection of the person cache
	 * @param now the point in time
	 * @param ipPerson the person
	 */
	public static GregorianCalendar getUserCurrentTimeCalendar(DBAction action, GregorianCalendar now, Integer ipPerson) {
		String timeZoneCode = null;
		PersonSearchBean person = ipPerson == null ? null
				: (action != null ? PersonCache.getInstance().getPerson(action, ipPerson) : PersonCache.getInstance().getPerson(ipPerson));
		if (person != null) {
			timeZoneCode = person.getTimezoneCode();
			if ((timeZoneCode == null || timeZoneCode.trim().length() == 0) && person.getIpOrg() != null) {
				timeZoneCode = OrgCache.getInstance().getOrgParm(person.getIpOrg(), "TIMEZONE");
			}
		}
		GregorianCalendar result = new GregorianCalendar();
		if (timeZoneCode != null && timeZoneCode.trim().length() > 0) {
			result.setTimeZone(TimeZone.getTimeZone(DSTCache.getJavaTimeZoneID(timeZoneCode)));
		}
		result.setTimeInMillis((now != null ? now : new GregorianCalendar()).getTimeInMillis());
		return result;
	}

	/**
	 * A relative date as a SQL literal of the source: a date for SYSDATE, a timestamp for SYSTIME.
	 */
	public static String getCurrentTimeSQL(Integer sourceId, String value, GregorianCalendar calendar, String unit) {
		GregorianCalendar now = calendar != null ? calendar : new GregorianCalendar();
		Calendar time = getCurrentTime(value, now, unit);
		boolean timestamp = value != null && value.trim().startsWith("SYSTIME");
		return UtilString.toSQL(timestamp ? "TIMESTAMP" : "DATE", time, sourceId);
	}

	private static String format(Calendar calendar) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setTimeZone(calendar.getTimeZone());
		return format.format(calendar.getTime());
	}

	/**
	 * The start of a predefined period (PREDEF_TODAY, PREDEF_LASTMONTH ...) as yyyy-MM-dd HH:mm:ss.
	 * @param now the current time, null for the server's
	 */
	public static String getPredefDateLeftExpr(Calendar now, String period) {
		Calendar date = PredefDateUtil.getInstance().getLeftDate(period, now != null ? now : new GregorianCalendar(), null);
		return date == null ? null : format(date);
	}

	/**
	 * The end of a predefined period as yyyy-MM-dd HH:mm:ss.
	 * @param now the current time, null for the server's
	 */
	public static String getPredefDateRightExpr(Calendar now, String period) {
		Calendar date = PredefDateUtil.getInstance().getRightDate(period, now != null ? now : new GregorianCalendar(), null);
		return date == null ? null : format(date);
	}

	private static final String[] DATE_FORMATS = { "yyyy-MM-dd", "yyyy/MM/dd", "yyyyMMdd", "dd/MM/yyyy", "dd-MM-yyyy", "dd.MM.yyyy", "dd MMM yyyy" };
	private static final String[] TIMESTAMP_FORMATS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd'T'HH:mm:ss", "yyyy/MM/dd HH:mm:ss",
			"dd/MM/yyyy HH:mm:ss", "dd/MM/yyyy HH:mm" };

	private static java.util.Date parse(String value, String[] formats) {
		if (value == null) {
			return null;
		}
		String text = value.trim();
		for (String pattern : formats) {
			SimpleDateFormat format = new SimpleDateFormat(pattern);
			format.setLenient(false);
			java.text.ParsePosition position = new java.text.ParsePosition(0);
			java.util.Date date = format.parse(text, position);
			if (date != null && position.getIndex() == text.length()) {
				return date;
			}
		}
		return null;
	}

	/**
	 * A date entered as text, as yyyy-MM-dd; null when the text is no date.
	 */
	public static String getDateString(String value) {
		java.util.Date date = parse(value, DATE_FORMATS);
		if (date == null) {
			date = parse(value, TIMESTAMP_FORMATS);
		}
		return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	/**
	 * A date and time entered as text, as yyyy-MM-dd HH:mm:ss; null when the text is no date.
	 */
	public static String getTimestampString(String value) {
		java.util.Date date = parse(value, TIMESTAMP_FORMATS);
		if (date == null) {
			date = parse(value, DATE_FORMATS);
		}
		return date == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}

	/**
	 * The value of a date filter linked to another filter, moved by the link's offset.
	 * @param filter the linked filter
	 * @param linkFilter the filter it is linked to (the prompt value, when prompted)
	 * @param offsetValue number of units to move by
	 * @param offsetUnit DAYS, WEEKS, MONTHS, QUARTERS or YEARS
	 * @return a copy of the filter it is linked to with the moved values, null when there is none
	 */
	public static ReportFilterBean doDateLinkOffset(ReportFilterBean filter, ReportFilterBean linkFilter, ReportWrapperBean master, Integer offsetValue,
			String offsetUnit, Integer filterLinkOffsetId) {
		if (linkFilter == null) {
			return null;
		}
		ReportFilterBean result = linkFilter.duplicate();
		if (offsetValue == null || offsetValue.intValue() == 0) {
			return result;
		}
		String offset = (offsetValue.intValue() < 0 ? "-" : "+") + Math.abs(offsetValue.intValue());
		result.setValueDataOne(shift(linkFilter.getValueDataOne(), offset, offsetUnit));
		result.setValueDataTwo(shift(linkFilter.getValueDataTwo(), offset, offsetUnit));
		return result;
	}

	private static String shift(String value, String offset, String unit) {
		if (value == null || value.trim().length() == 0) {
			return value;
		}
		boolean timestamp = value.trim().length() > 10;
		java.util.Date date = timestamp ? parse(value, TIMESTAMP_FORMATS) : parse(value, DATE_FORMATS);
		if (date == null) {
			return value;
		}
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(date);
		Calendar moved = getCurrentTime("SYSTIME" + offset, calendar, unit);
		return new SimpleDateFormat(timestamp ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").format(moved.getTime());
	}

	/**
	 * Turns the value of a date drilled into (a year, quarter, month or day as shown) into the
	 * range of dates it covers, and makes the filter a BETWEEN filter on that range.
	 * @param value the value drilled; set to the first date of its range
	 * @param valueTwo set to the last date of the range
	 * @return false when the value is no date
	 */
	public static Boolean dateDrill(ReportWrapperBean report, ReportFilterBean filter, ReportFieldTemplateBean template, StringHolder value,
			StringHolder valueTwo, SessionBean sessionBean) throws ActionErrorsException {
		String text = value.Value();
		if (text == null || text.trim().length() == 0) {
			return Boolean.FALSE;
		}
		text = text.trim();
		GregorianCalendar start = new GregorianCalendar();
		start.clear();
		GregorianCalendar end;
		Matcher m;
		if ((m = Pattern.compile("(\\d{4})").matcher(text)).matches()) {
			start.set(Integer.parseInt(m.group(1)), 0, 1);
			end = (GregorianCalendar) start.clone();
			end.add(Calendar.YEAR, 1);
		} else if ((m = Pattern.compile("(\\d{4})\\s*-?\\s*Q([1-4])", Pattern.CASE_INSENSITIVE).matcher(text)).matches()) {
			start.set(Integer.parseInt(m.group(1)), (Integer.parseInt(m.group(2)) - 1) * 3, 1);
			end = (GregorianCalendar) start.clone();
			end.add(Calendar.MONTH, 3);
		} else if ((m = Pattern.compile("(\\d{4})[-/](\\d{1,2})").matcher(text)).matches()) {
			start.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, 1);
			end = (GregorianCalendar) start.clone();
			end.add(Calendar.MONTH, 1);
		} else {
			java.util.Date date = parse(text, TIMESTAMP_FORMATS);
			if (date == null) {
				date = parse(text, DATE_FORMATS);
			}
			if (date == null) {
				return Boolean.FALSE;
			}
			start.setTime(date);
			start.set(Calendar.HOUR_OF_DAY, 0);
			start.set(Calendar.MINUTE, 0);
			start.set(Calendar.SECOND, 0);
			start.set(Calendar.MILLISECOND, 0);
			end = (GregorianCalendar) start.clone();
			end.add(Calendar.DAY_OF_MONTH, 1);
		}
		boolean timestamp = "TIMESTAMP".equals(template.getDataTypeCode());
		SimpleDateFormat format = new SimpleDateFormat(timestamp ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd");
		// The range ends just before the next period starts.
		end.add(timestamp ? Calendar.SECOND : Calendar.DAY_OF_MONTH, -1);
		value.set(format.format(start.getTime()));
		valueTwo.set(format.format(end.getTime()));
		filter.setColumnOperator("BETWEEN");
		return Boolean.TRUE;
	}

	// ------------------------------------------------------------------------------------------
	// Sources

	/**
	 * The copy of a source that belongs to a client organisation.
	 * @param clientOrg the client organisation
	 * @param sourceId the source of the report or view
	 * @param action repository connection, null to open one
	 * @return the client's source, null when the client has none of its own
	 */
	public static ReportViewSourceBean getClientSource(Integer clientOrg, Integer sourceId, DBAction action) {
		if (clientOrg == null || sourceId == null) {
			return null;
		}
		boolean own = action == null;
		try {
			if (own) {
				action = new DBAction();
			}
			String reference = MIReportProcess.getClientReferenceId(null, clientOrg);
			if (reference == null) {
				return null;
			}
			return new ReportViewSourceManager().clientSourceForClientOrg(action, sourceId, reference);
		} catch (Exception e) {
			logger.error("Error looking up client source of " + sourceId + " for " + clientOrg + ": " + e, e);
			return null;
		} finally {
			if (own && action != null) {
				try {
					action.disconnect();
				} catch (Exception e) {
					logger.error(e);
				}
			}
		}
	}

	// ------------------------------------------------------------------------------------------
	// Running reports

	/**
	 * Runs a report. With a listener the run is queued on the execution queue and its result is
	 * handed to the listener when done; without one the report is run at once.
	 * @param forceRefresh true to run it again even when its data could come from the cache
	 * @return null when the report ran or was queued, else the errors
	 */
	public static ActionErrors runReport(final ReportContext context, QueueListener listener, boolean forceRefresh, final RenderOptions renderOptions) {
		if (forceRefresh) {
			context.setForceRefresh(true);
		}
		if (listener == null) {
			ActionErrors errors = new ReportRunner(context).runReport();
			context.reportStateUpdated();
			return errors;
		}
		ReportQueueItem item = new ReportQueueItem(context, new Callable<Object>() {
			public Object call() throws Exception {
				new ReportRunner(context).runReport();
				context.reportStateUpdated();
				return new ReportExecutionResult(context, renderOptions);
			}
		});
		item.addListener(listener);
		ExecutionQueue.getInstance().enqueueItem(item);
		return null;
	}

	public static ActionErrors runReport(ReportContext context, QueueListener listener, boolean forceRefresh) {
		return runReport(context, listener, forceRefresh, null);
	}

	/**
	 * Runs a report for the session's user.
	 */
	public static ActionErrors runReport(ReportWrapperBean report, SessionBean sessionBean, RunMode runMode) {
		return runReport(report, sessionBean, runMode, null, false);
	}

	/**
	 * Runs a report for the session's user, handing the result to the listener.
	 * @param forceRefresh true to run it again even when its data could come from the cache
	 */
	public static ActionErrors runReport(ReportWrapperBean report, SessionBean sessionBean, RunMode runMode, QueueListener listener, boolean forceRefresh) {
		ReportContext context = new ReportContextSessionImpl(report, sessionBean.getRemoteHost(), runMode, sessionBean);
		return runReport(context, listener, forceRefresh, null);
	}

	/**
	 * The context of a run without a session.
	 * @param report the report
	 * @param ipRequestor the requestor
	 * @param requestorTypeCode PERSON or the kind of requestor
	 * @param createInstance true to record the run as a report instance
	 * @param createXMLDocument true to keep the data of the run
	 * @param forceRefresh true to read the data again rather than from the cache
	 * @param ipPrimaryOrg organisation of the run
	 * @param ipClientOrg client organisation of the run
	 * @param disableSourceFilters true to run without the requestor's access filters
	 * @param remoteHost host the run was asked from
	 * @param runLayers true to run the map layers of the report
	 * @param runMode run mode
	 * @param languageInfo language of the output
	 * @param connectionContext context of the source connections
	 * @param runOption option of the caller, null for none
	 */
	public static ReportContext buildReportContextForRun(ReportWrapperBean report, Integer ipRequestor, String requestorTypeCode, boolean createInstance,
			boolean createXMLDocument, boolean forceRefresh, Integer ipPrimaryOrg, Integer ipClientOrg, boolean disableSourceFilters, String remoteHost,
			boolean runLayers, RunMode runMode, LanguageInfoImpl languageInfo, ConnectionContext connectionContext, String runOption) {
		ReportContextNonSessionImpl context = new ReportContextNonSessionImpl(report, remoteHost, runMode, ipPrimaryOrg, ipClientOrg,
				"PERSON".equals(requestorTypeCode) ? ipRequestor : null, requestorTypeCode, ipRequestor, languageInfo, null);
		context.setCreateInstance(createInstance);
		context.setCreateXMLDocument(createXMLDocument);
		context.setForceRefresh(forceRefresh);
		context.setDisableSourceFilters(disableSourceFilters);
		context.setDbContext(connectionContext);
		return context;
	}

	private static ActionErrors run(ReportContext context, boolean runLayers) {
		ReportRunner runner = new ReportRunner(context);
		runner.setRunLayers(runLayers);
		ActionErrors errors = runner.runReport();
		context.reportStateUpdated();
		if (errors == null && context.getReport().getRunError() != null && context.getReport().getRunError() != ReportWrapperBean.RunError.RUN_NOERROR
				&& context.getReport().getRunError() != ReportWrapperBean.RunError.RUN_NODISPLAY) {
			errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
		}
		return errors;
	}

	/**
	 * Runs a report without a session.
	 * @return null when the report ran, else the name of its run error
	 */
	public static String runReport(ReportWrapperBean report, Integer ipRequestor, String requestorTypeCode, boolean createInstance, boolean createXMLDocument,
			boolean forceRefresh, Integer ipPrimaryOrg, Integer ipClientOrg, boolean disableSourceFilters, String remoteHost, boolean runLayers, RunMode runMode,
			LanguageInfoImpl languageInfo, ConnectionContext connectionContext, String runOption) {
		ReportContext context = buildReportContextForRun(report, ipRequestor, requestorTypeCode, createInstance, createXMLDocument, forceRefresh, ipPrimaryOrg,
				ipClientOrg, disableSourceFilters, remoteHost, runLayers, runMode, languageInfo, connectionContext, runOption);
		ActionErrors errors = run(context, runLayers);
		if (errors == null) {
			return null;
		}
		return report.getRunError() != null ? report.getRunError().name() : ReportWrapperBean.RunError.RUN_OTHERERROR.name();
	}

	/**
	 * Runs a report for a broadcast.
	 * @return null when the report ran, else the errors
	 */
	public static ActionErrors runReport(ReportWrapperBean report, Integer ipRequestor, String requestorTypeCode, boolean createInstance,
			boolean createXMLDocument, boolean forceRefresh, Integer ipPrimaryOrg, Integer ipClientOrg, boolean disableSourceFilters, String remoteHost,
			boolean runLayers, RunMode runMode, LanguageInfoImpl languageInfo, BroadcastContext connectionContext, String runOption) {
		return run(buildReportContextForRun(report, ipRequestor, requestorTypeCode, createInstance, createXMLDocument, forceRefresh, ipPrimaryOrg,
				ipClientOrg, disableSourceFilters, remoteHost, runLayers, runMode, languageInfo, connectionContext, runOption), runLayers);
	}

	/**
	 * Runs a report as a background task.
	 * @return null when the report ran, else the errors
	 */
	public static ActionErrors runReport(ReportWrapperBean report, Integer ipRequestor, String requestorTypeCode, boolean createInstance,
			boolean createXMLDocument, boolean forceRefresh, Integer ipPrimaryOrg, Integer ipClientOrg, boolean disableSourceFilters, String remoteHost,
			boolean runLayers, RunMode runMode, LanguageInfoImpl languageInfo, BackgroundContext connectionContext, String runOption) {
		return run(buildReportContextForRun(report, ipRequestor, requestorTypeCode, createInstance, createXMLDocument, forceRefresh, ipPrimaryOrg,
				ipClientOrg, disableSourceFilters, remoteHost, runLayers, runMode, languageInfo, connectionContext, runOption), runLayers);
	}

	/**
	 * The reports shown with a report (co-displayed or tabbed) that are to be run after it.
	 */
	private static List<ReportWrapperBean> coDisplayReports(ReportWrapperBean report) {
		List<ReportWrapperBean> children = new ArrayList<ReportWrapperBean>();
		if (report.getRabList() == null) {
			return children;
		}
		for (ReportAssociateBean rab : report.getRabList()) {
			String type = rab.getRltshpTypeCode();
			if ("CODISPLAY".equals(type) || "CODISPLAYFILTER".equals(type) || "TABBED".equals(type) || "TABBEDFILTER".equals(type)) {
				ReportWrapperBean child = report.getRelatedReports().get(rab.getChildReportId());
				if (child != null && !child.isCodisplayStopRun()) {
					children.add(child);
				}
			}
		}
		return children;
	}

	/**
	 * Runs the reports shown with a report, for the session's user.
	 */
	public static ActionErrors runCodisplayReports(ReportWrapperBean report, SessionBean sessionBean) {
		ActionErrors errors = null;
		for (ReportWrapperBean child : coDisplayReports(report)) {
			ActionErrors childErrors = runReport(child, sessionBean, RunMode.CoDisplay);
			if (childErrors != null && errors == null) {
				errors = childErrors;
			}
		}
		return errors;
	}

	/**
	 * Runs the reports shown with a report, without a session.
	 * @return null when they ran, else the name of the first run error
	 */
	public static String runCodisplayReports(ReportWrapperBean report, Integer ipRequestor, String requestorTypeCode, boolean createInstance,
			boolean createXMLDocument, Integer ipPrimaryOrg, Integer ipClientOrg, boolean disableSourceFilters, String remoteHost, String localTimeZoneCode,
			boolean runLayers, LanguageInfoImpl languageInfo, ConnectionContext connectionContext, String runOption) {
		for (ReportWrapperBean child : coDisplayReports(report)) {
			String error = runReport(child, ipRequestor, requestorTypeCode, createInstance, createXMLDocument, false, ipPrimaryOrg, ipClientOrg,
					disableSourceFilters, remoteHost, runLayers, RunMode.CoDisplay, languageInfo, connectionContext, runOption);
			if (error != null) {
				return error;
			}
		}
		return null;
	}

	/**
	 * Runs the reports shown with a broadcast report.
	 * @return null when they ran, else the errors of the first that failed
	 */
	public static ActionErrors runCodisplayReports(ReportWrapperBean report, Integer ipRequestor, String requestorTypeCode, boolean createInstance,
			boolean createXMLDocument, Integer ipPrimaryOrg, Integer ipClientOrg, boolean disableSourceFilters, String remoteHost, String localTimeZoneCode,
			boolean runLayers, LanguageInfoImpl languageInfo, BroadcastContext connectionContext, String runOption) {
		for (ReportWrapperBean child : coDisplayReports(report)) {
			ActionErrors errors = runReport(child, ipRequestor, requestorTypeCode, createInstance, createXMLDocument, false, ipPrimaryOrg, ipClientOrg,
					disableSourceFilters, remoteHost, runLayers, RunMode.CoDisplay, languageInfo, connectionContext, runOption);
			if (errors != null) {
				return errors;
			}
		}
		return null;
	}

	/**
	 * The values a run of a KPI report records: ACTUAL (the metric field's value), TARGET (the
	 * target field's value, or the target entered on the report), VARIANCE and VARIANCEPCT
	 * (actual less target, and that as a percentage of the target), the ranges of the metric's
	 * first three conditional formats (ALERTMIN1 to ALERTMAX3), ALERT (the conditional format the
	 * actual meets: its display type, then its icon set and icon or its colour, split by '|') and,
	 * for a KPI over time, DATEFIELD and DATEVALUE (the date field and the date of the actual),
	 * PREVACTUAL (the earlier values, oldest first, split by ',') and TREND (the move from the
	 * last earlier value: UPGOOD, UPBAD, DOWNGOOD, DOWNBAD or NOCHANGE, good when it goes the way
	 * the report's desired trend asks).
	 * <p>
	 * A spot KPI takes its values from the first row of the result, a KPI over time from the row
	 * with the latest date of its date field.
	 * @param report the report, run
	 * @param languageInfo language of the run (the result's column labels are already in it)
	 * @return the values, null when the report has no result or no metric field in it
	 */
	public static Map getKpiParameters(ReportWrapperBean report, LanguageInfo languageInfo) {
		ReportResultSet resultSet = report.getResultSet();
		if (resultSet == null) {
			return null;
		}
		int metric = resultSet.getColumnForField(kpiField(report, "METRICFIELD"));
		Object[][] rows = resultSet.getRawData();
		if (metric < 0 || rows == null || rows.length == 0) {
			return null;
		}
		Map<String, String> parameters = new HashMap<String, String>();

		// the row of the actual, and for a KPI over time the earlier rows in date order
		List<Object[]> ordered = new ArrayList<Object[]>();
		int dateColumn = -1;
		if ("TIME".equals(report.getMappedFormat("KPI||KPITYPE"))) {
			dateColumn = resultSet.getColumnForField(kpiField(report, "BASEDON"));
		}
		if (dateColumn >= 0) {
			for (Object[] row : rows) {
				if (row[dateColumn] != null) {
					ordered.add(row);
				}
			}
			final int column = dateColumn;
			Collections.sort(ordered, new Comparator<Object[]>() {
				public int compare(Object[] a, Object[] b) {
					return compareValues(a[column], b[column]);
				}
			});
		}
		if (ordered.isEmpty()) {
			ordered.add(rows[0]);
		}
		Object[] row = ordered.get(ordered.size() - 1);
		java.math.BigDecimal actual = toDecimal(row[metric]);
		if (actual != null) {
			parameters.put("ACTUAL", actual.toPlainString());
		}

		// target and variance
		java.math.BigDecimal target = null;
		if ("FIELD".equals(report.getMappedFormat("KPI||TARGETTYPE"))) {
			int targetColumn = resultSet.getColumnForField(kpiField(report, "TARGETFIELD"));
			if (targetColumn >= 0) {
				target = toDecimal(row[targetColumn]);
			}
		} else {
			target = toDecimal(report.getMappedFormat("KPI||TARGETVALUE"));
		}
		if (target != null) {
			parameters.put("TARGET", target.toPlainString());
			if (actual != null) {
				java.math.BigDecimal variance = actual.subtract(target);
				parameters.put("VARIANCE", variance.toPlainString());
				if (target.signum() != 0) {
					parameters.put("VARIANCEPCT", variance.multiply(new java.math.BigDecimal(100))
							.divide(target.abs(), 4, java.math.RoundingMode.HALF_UP).stripTrailingZeros().toPlainString());
				}
			}
		}

		// the date of the actual and the earlier values
		if (dateColumn >= 0) {
			String[] labels = resultSet.getColumnLabels();
			if (labels != null && dateColumn < labels.length && labels[dateColumn] != null) {
				parameters.put("DATEFIELD", labels[dateColumn]);
			}
			if (row[dateColumn] != null) {
				parameters.put("DATEVALUE", row[dateColumn].toString());
			}
			StringBuilder previous = new StringBuilder();
			java.math.BigDecimal last = null;
			for (int i = 0; i < ordered.size() - 1; i++) {
				java.math.BigDecimal value = toDecimal(ordered.get(i)[metric]);
				if (value != null) {
					previous.append(previous.length() > 0 ? "," : "").append(value.toPlainString());
					last = value;
				}
			}
			if (previous.length() > 0) {
				parameters.put("PREVACTUAL", previous.toString());
			}
			if (last != null && actual != null) {
				String desired = report.getMappedFormat("KPI||DESIREDTREND");
				int move = actual.compareTo(last);
				if (move > 0) {
					parameters.put("TREND", "UP".equals(desired) ? "UPGOOD" : "UPBAD");
				} else if (move < 0) {
					parameters.put("TREND", "DOWN".equals(desired) ? "DOWNGOOD" : "DOWNBAD");
				} else {
					parameters.put("TREND", "NOCHANGE");
				}
			}
		}

		// the metric's conditional formats
		Integer metricFieldId = resultSet.getFieldIds()[metric];
		int range = 0;
		for (ReportAlertBean alert : report.getAlertsForField(metricFieldId)) {
			if (range == 3) {
				break;
			}
			if (alert.getLogicFilters() == null || alert.getLogicFilters().isEmpty()) {
				continue;
			}
			range++;
			ReportFilterBean condition = alert.getLogicFilters().get(0);
			String operator = condition.getColumnOperator();
			String min = null;
			String max = null;
			if ("BETWEEN".equals(operator)) {
				min = condition.getValueDataOne();
				max = condition.getValueDataTwo();
			} else if ("GREATER".equals(operator) || "GREATEREQUAL".equals(operator)) {
				min = condition.getValueDataOne();
			} else if ("LESS".equals(operator) || "LESSEQUAL".equals(operator)) {
				max = condition.getValueDataOne();
			} else if ("EQUAL".equals(operator)) {
				min = condition.getValueDataOne();
				max = condition.getValueDataOne();
			}
			if (min != null) {
				parameters.put("ALERTMIN" + range, min);
			}
			if (max != null) {
				parameters.put("ALERTMAX" + range, max);
			}
		}
		ReportAlertBean alert = report.getMatchingAlert(metricFieldId, row[metric], row, rows);
		if (alert != null && alert.getDisplayType() != null) {
			if ("ICON".equals(alert.getDisplayType())) {
				parameters.put("ALERT", "ICON|" + UtilString.nullToSpace(alert.getFormatCode()).trim() + "|" + UtilString.nullToSpace(alert.getColourCode()).trim());
			} else {
				parameters.put("ALERT", alert.getDisplayType() + "|" + UtilString.nullToSpace(alert.getColourCode()).trim());
			}
		}
		return parameters;
	}

	/**
	 * The field a KPI format of a report names, null when not set.
	 */
	private static Integer kpiField(ReportWrapperBean report, String formatType) {
		String value = report.getMappedFormat("KPI||" + formatType);
		if (value == null || value.trim().length() == 0) {
			return null;
		}
		try {
			return Integer.valueOf(value.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * A value as a number, null when it is none.
	 */
	private static java.math.BigDecimal toDecimal(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof java.math.BigDecimal) {
			return (java.math.BigDecimal) value;
		}
		try {
			return new java.math.BigDecimal(value.toString().trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Orders two values of a column: by their natural order where they have one, else by text.
	 */
	@SuppressWarnings("unchecked")
	private static int compareValues(Object a, Object b) {
		if (a instanceof Comparable && a.getClass().isInstance(b)) {
			return ((Comparable<Object>) a).compareTo(b);
		}
		return String.valueOf(a).compareTo(String.valueOf(b));
	}

	/**
	 * The SQL a report would run now, to tell whether its result is out of date.
	 * @return the SQL, null when it cannot be generated
	 */
	public static String checkSql(ReportWrapperBean report, SessionBean sessionBean, RunMode runMode) {
		ReportWrapperBean.RunError before = report.getRunError();
		String sql = new SQLGenerator(report, sessionBean, runMode).generateSQL(report);
		// Only the SQL is wanted: the report keeps the outcome of its last run.
		report.setRunError(before);
		return sql;
	}

	/**
	 * A broadcast report as a mail's HTML: its name, the filters applied and its output, with
	 * the styles written on the elements and images addressed as the mail's resources.
	 */
	public static String generateBroadcastReportEmailHtml(ReportContext context, ReportBroadcastBean broadcast) {
		ReportWrapperBean report = context.getReport();
		BroadcastHtmlOutputOptions outputOptions = new BroadcastHtmlOutputOptions(context, broadcast);
		RenderOptions renderOptions = new com.brinorix.report.render.options.DocRenderOptions();
		HtmlComponentRenderer renderer = new HtmlComponentRenderer(context, renderOptions, outputOptions);
		renderer.render(ReportComponent.create(context, renderOptions));
		StringBuilder html = new StringBuilder("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"/></head><body>");
		html.append("<h2>").append(UtilString.xmlEscape(report.getReportHeader().getReportName(), false)).append("</h2>");
		if (report.getResultSet() != null && report.getResultSet().getFilterText() != null && report.getResultSet().getFilterText().length() > 0) {
			html.append("<p class=\"reportFilters\">").append(UtilString.parseText(UtilString.xmlEscape(report.getResultSet().getFilterText(), false), "\n", "<br />\n"))
					.append("</p>");
		}
		html.append(renderer.getHtml());
		html.append("</body></html>");
		return html.toString();
	}
}
