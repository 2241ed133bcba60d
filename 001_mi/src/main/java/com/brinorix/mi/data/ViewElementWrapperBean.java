package com.brinorix.mi.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * One element (a table, a virtual table or a sub view) on the view builder canvas: the child view
 * behind it, its joins, filters and incremental load key, its field templates, the columns the
 * database offers for it with their types, scales and primary keys, and where it is drawn.
 * <p>
 * Its persistence state is that of its view: an element added on the canvas is an insert (2),
 * and one removed from the canvas is marked for deletion (3) so its view is deleted on save.
 */
public class ViewElementWrapperBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private ReportViewBean reportView = null;
	// State kept while the element has no view yet.
	private byte changeStat = 2;

	private ArrayList<ReportViewRltshpBean> filters = new ArrayList<ReportViewRltshpBean>();
	private TreeMap<String, ReportViewRltshpBean> joins = new TreeMap<String, ReportViewRltshpBean>();
	private ReportViewRltshpBean incrementalLoadKey = null;
	private Map<Integer, ReportFieldTemplateBean> reportFieldTemplates = new HashMap<Integer, ReportFieldTemplateBean>();
	private HashMap<String, ReportFieldTemplateBean> reportFieldTemplateNameMap = new HashMap<String, ReportFieldTemplateBean>();

	// Column name to data type, as the database reports them.
	private TreeMap<String, Object> availableFields = new TreeMap<String, Object>();
	// Column name to numeric scale.
	private Map<String, Integer> fieldScales = new HashMap<String, Integer>();
	// Upper-cased column name to column name, for the primary key columns.
	private Map<String, String> primaryKeys = new HashMap<String, String>();

	private String tableCatalog = null;
	private String tableSchema = null;
	private String tableName = null;
	private String tableType = null;
	private String virtualTableSql = null;

	private Integer xposition = null;
	private Integer yposition = null;
	private String displayStatus = null;

	public ReportViewBean getReportView() {
		return reportView;
	}

	public void setReportView(ReportViewBean reportView) {
		this.reportView = reportView;
	}

	/** The state of the element's view (or of the element while it has none). */
	public byte getEBChangeStat() {
		return reportView != null ? reportView.getEBChangeStat() : changeStat;
	}

	public void setEBChangeStat(byte changeVal) {
		changeStat = changeVal;
		if (reportView != null) {
			reportView.setEBChangeStat(changeVal);
		}
	}

	public ArrayList<ReportViewRltshpBean> getFilters() {
		return filters;
	}

	public void setFilters(ArrayList<ReportViewRltshpBean> filters) {
		this.filters = (filters == null) ? new ArrayList<ReportViewRltshpBean>() : filters;
	}

	/** The joins of the element keyed by relationship key, in key order. */
	public TreeMap<String, ReportViewRltshpBean> getJoins() {
		return joins;
	}

	public void setJoins(TreeMap<String, ReportViewRltshpBean> joins) {
		this.joins = (joins == null) ? new TreeMap<String, ReportViewRltshpBean>() : joins;
	}

	public ReportViewRltshpBean getIncrementalLoadKey() {
		return incrementalLoadKey;
	}

	public void setIncrementalLoadKey(ReportViewRltshpBean incrementalLoadKey) {
		this.incrementalLoadKey = incrementalLoadKey;
	}

	/** The field templates of the element's view keyed by field template id. */
	public Map<Integer, ReportFieldTemplateBean> getReportFieldTemplates() {
		return reportFieldTemplates;
	}

	public void setReportFieldTemplates(Map<Integer, ReportFieldTemplateBean> reportFieldTemplates) {
		this.reportFieldTemplates = (reportFieldTemplates == null)
				? new HashMap<Integer, ReportFieldTemplateBean>() : reportFieldTemplates;
	}

	/** The field templates of the element's view keyed by upper-cased column name. */
	public HashMap<String, ReportFieldTemplateBean> getReportFieldTemplateNameMap() {
		return reportFieldTemplateNameMap;
	}

	public void setReportFieldTemplateNameMap(HashMap<String, ReportFieldTemplateBean> reportFieldTemplateNameMap) {
		this.reportFieldTemplateNameMap = (reportFieldTemplateNameMap == null)
				? new HashMap<String, ReportFieldTemplateBean>() : reportFieldTemplateNameMap;
	}

	/** The columns the database offers for the element, keyed by name, with their data types. */
	public TreeMap<String, Object> getAvailableFields() {
		return availableFields;
	}

	public void setAvailableFields(Map<String, ?> availableFields) {
		this.availableFields = (availableFields == null) ? new TreeMap<String, Object>() : new TreeMap<String, Object>(availableFields);
	}

	/** The data type of one available column, or null when the element has no such column. */
	public String getDataType(String columnName) {
		Object type = availableFields.get(columnName);
		return (type == null) ? null : type.toString();
	}

	/** The numeric scales of the available columns, keyed by column name. */
	public Map<String, Integer> getFieldScales() {
		return fieldScales;
	}

	/** The primary key columns of the table, keyed by upper-cased column name. */
	public Map<String, String> getPrimaryKeys() {
		return primaryKeys;
	}

	public void setTableCatalog(String tableCatalog) {
		this.tableCatalog = tableCatalog;
	}

	public String getTableSchema() {
		return tableSchema;
	}

	public void setTableSchema(String tableSchema) {
		this.tableSchema = tableSchema;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public void setTableType(String tableType) {
		this.tableType = tableType;
	}

	/** The SQL of a virtual table element. */
	public String getVirtualTableSql() {
		return virtualTableSql;
	}

	public void setVirtualTableSql(String virtualTableSql) {
		this.virtualTableSql = virtualTableSql;
	}

	public Integer getXposition() {
		return xposition;
	}

	public void setXposition(Integer xposition) {
		this.xposition = xposition;
	}

	public Integer getYposition() {
		return yposition;
	}

	public void setYposition(Integer yposition) {
		this.yposition = yposition;
	}

	/** Whether the element is drawn open or closed on the canvas. */
	public String getDisplayStatus() {
		return displayStatus;
	}

	public void setDisplayStatus(String displayStatus) {
		this.displayStatus = displayStatus;
	}
}
