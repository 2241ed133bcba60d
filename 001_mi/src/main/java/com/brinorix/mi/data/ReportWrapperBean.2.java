package com.brinorix.mi.data;
import com.brinorix.mi.charting.ChartPostProcessor;
import com.brinorix.mi.charting.GISLayer;
import com.brinorix.mi.interfaces.ReportFilteringSet;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.util.ReportFieldComparator;
import com.brinorix.report.result.ReportResultSet;
import com.brinorix.util.UtilArray;
import com.brinorix.util.UtilComparator;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// this is the wrapper for all data associated with a user's report
public class ReportWrapperBean implements Serializable {

	/**
	 * Most accessors delegate to this definition and fail with a NullPointerException if it is
	 * null.
	 */
	private ReportDefinitionBean reportDefinition = null;
	private ArrayList<ReportTextLayoutBean> reportTextList = null;

	// ebean changes
	private boolean graphValid = true;

	// run time stuff for current report
	private ReportResultSet resultSet = null;

	private ReportFilteringSet reportResultDataSetFilters = null;


	public ReportViewBean getReportView() {
		return this.reportDefinition.getReportView();
	}

	public void setReportView(final ReportViewBean reportView) {
		this.reportDefinition.setReportView(reportView);
	}

	public void setGraphValid(final boolean graphValid) { // ebean graph valid
		this.graphValid = graphValid;
	}

	/**
	 * Creates and stores an empty map on first use, so callers never get null.
	 */
	public Map<Integer, ReportFieldBean> getFields() {

		if (this.reportDefinition.getFields() == null) {
			this.reportDefinition.setFields(new HashMap<Integer, ReportFieldBean>());
		}

		return this.reportDefinition.getFields();
	}

	// return all fields that are part of the master query
	public Map<Integer, ReportFieldBean> getMasterQueryFields() {
		final Map<Integer, ReportFieldBean> allFields = getFields();
		final Map<Integer, ReportFieldBean> result = new HashMap<>();
		for (final ReportFieldBean rfb : allFields.values()) {
			if (isMasterQueryField(rfb)) {
				result.put(rfb.getFieldId(), rfb);
			}
		}
		return result;
	}

	/**
	 * A field belongs to the master query exactly when getAppendChildFieldId gives null for its
	 * id.
	 */
	public boolean isMasterQueryField(final Integer key) {
		return (this.getAppendChildFieldId(key) == null);
	}

	public boolean isMasterQueryField(final ReportFieldBean field) {
		return this.isMasterQueryField(field.getFieldId());
	}


	public void setFields(final Map<Integer, ReportFieldBean> fields) {

		this.reportDefinition.setFields(fields);
	}

	/**
	 * @return the report fields in the order of the result set, or sorted by the field comparator if no result set exists, or null if there are no fields
	 */
	public ReportFieldBean[] getFieldArr() {

		ReportFieldBean[] fieldArr = null;

		if (this.resultSet != null) {
			final Integer[] fieldIds = this.resultSet.getFieldIds();
			fieldArr = new ReportFieldBean[fieldIds.length];
			for (int i = 0; i < fieldIds.length; i++) {
				fieldArr[i] = this.getFields().get(fieldIds[i]);
			}
		} else if (this.getFields() != null) {
			fieldArr = new ReportFieldBean[this.getFields().size()];
			this.getFields().values().toArray(fieldArr);
			UtilArray.sortArray(fieldArr, new ReportFieldComparator());

		}

		return fieldArr;
	}

	/**
	 * Returns -1 when no column has this id. The field array is rebuilt on every call.
	 */
	public int findColumn(final Integer fieldId) {
		final ReportFieldBean[] fieldArr = this.getFieldArr();
		for (int i = 0; i < fieldArr.length; i++) {
			if (fieldId.equals(fieldArr[i].getFieldId())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * A column index outside the array gives null.
	 */
	public ReportFieldBean findField(final int col) {
		final ReportFieldBean[] fieldArr = this.getFieldArr();
		if ((col >= 0) && (col < fieldArr.length)) {
			return fieldArr[col];
		}
		return null;
	}

	public ReportHeaderBean getReportHeader() {
		if (this.reportDefinition.getReportHeader() == null) {
			this.reportDefinition.setReportHeader(new ReportHeaderBean());
		}
		return this.reportDefinition.getReportHeader();
	}

	public void setReportHeader(final ReportHeaderBean rhb) {
		this.reportDefinition.setReportHeader(rhb);
	}

	public ArrayList<ReportTextLayoutBean> getReportTextList() {
		if (this.reportTextList == null) {
			this.reportTextList = new ArrayList<>();
		}
		return this.reportTextList;
	}

	public void setReportTextList(final ArrayList<ReportTextLayoutBean> reportTextList) {
		this.reportTextList = reportTextList;
	}

	/**
	 * getReportHeader creates an empty header when none exists, so these checks never see null and
	 * may add a header to the definition.
	 */
	public boolean isJasper() {
		return (this.getReportHeader() != null) && "JASPER".equals(this.getReportHeader().getActionFamilyCode());
	}

	public boolean isBirt() {
		return (this.getReportHeader() != null) && "BIRT".equals(this.getReportHeader().getActionFamilyCode());
	}

	public boolean isSSRS() {
		return (this.getReportHeader() != null) && "SSRS".equals(this.getReportHeader().getActionFamilyCode());
	}

	public boolean isMDX() {
		return (this.getReportHeader() != null) && "MDX".equals(this.getReportHeader().getActionFamilyCode());
	}

	public boolean isExcel() {
		return (this.getReportHeader() != null) && "EXCEL".equals(this.getReportHeader().getActionFamilyCode());
	}

	public boolean isSQL() {
		return (this.getReportHeader() != null) && "SQL".equals(this.getReportHeader().getActionFamilyCode());
	}

	/**
	 * Returns null when there is no text list or no type, and the first matching entry otherwise.
	 */
	public ReportTextLayoutBean getText(final String textType) {
		ReportTextLayoutBean result = null;

		if ((this.reportTextList == null) || (textType == null)) {
			return null;
		}

		for (int i = 0; i < this.reportTextList.size(); i++) {
			final ReportTextLayoutBean rtlb = this.reportTextList.get(i);
			// skip entries marked as deleted
			if (rtlb.getEBChangeStat() == 3) {
				continue;
			}
			if (textType.equals(rtlb.getTextLayoutCode())) {
				result = rtlb;
				break;
			}
		}
		return result;

	}

	public void moveFilterRight(final int row) {

		// Brackets are checked before the move so the counts below start from a consistent state.
		MIReportProcess.checkFilterBrackets(this.getReportFilterList());
		final ArrayList<ReportFilterBean> rows = this.getReportFilterList();

		// do nothing to first or beyond end filters
		if ((row > 0) && (row < rows.size())) {
			ReportFilterBean rfb = null;
			int before;
			int after;

			// first step is to close the bracket that is before
			rfb = rows.get(row - 1);
			before = rfb.getBracketsBefore();
			after = rfb.getBracketsAfter();
			if (after > 0) {
				// pull closing bracket to before one criteria
				rfb.setBracketsAfter(Integer.valueOf(after - 1));
			} else {
				// no open brackets to close, so open deeper
				rfb.setBracketsBefore(Integer.valueOf(before + 1));
			}

			// second step is to open a bracket that is after the one we move
			// into
			rfb = rows.get(row);
			before = rfb.getBracketsBefore();
			after = rfb.getBracketsAfter();
			if (before > 0) {
				// push closing bracket to after one criteria
				rfb.setBracketsBefore(Integer.valueOf(before - 1));
			} else {
				// there are no brackets to open, so close a bracket new one
				rfb.setBracketsAfter(Integer.valueOf(after + 1));
			}

			// at end of process, brackets will either be balanced or there will
			// be either a leading { extra bracket
			MIReportProcess.checkFilterBrackets(this.getReportFilterList());
		}

	}

	public void moveFilterLeft(final int row) {
		// Brackets are checked before the move so the counts below start from a consistent state.
		MIReportProcess.checkFilterBrackets(this.getReportFilterList());
		final ArrayList<ReportFilterBean> criteria = this.getReportFilterList();
		ReportFilterBean rfb = null;
		int before;
		int after;
		int beforeAfterDiff;

		// cannot move the first one, nor beyond the last one
		if ((row > 0) && (row < criteria.size())) {
			// first step is to check there is a positive before after status of
			// row we are moving into
			beforeAfterDiff = 0;
			for (int i = 0; i < criteria.size(); i++) {
				rfb = criteria.get(i);
				beforeAfterDiff += rfb.getBracketsBefore();
				beforeAfterDiff -= rfb.getBracketsAfter();
				if (i != (row - 1)) {
					continue;
				}
				// A total of zero means the row above is not bracketed, so there is no bracket to
				// move out of; the method returns without changing anything.
				if (beforeAfterDiff == 0) {
					// do nothing when moving criteria into an unbracketed area
					return;
				} else {
					break;
				}
			}

			// now open before one below and close after the one we are moving
			// out of
			rfb = criteria.get(row - 1);
			before = rfb.getBracketsBefore();
			after = rfb.getBracketsAfter();
			if (before > 0) {
				// pull opening bracket to after one criteria
				rfb.setBracketsBefore(Integer.valueOf(before - 1));
			} else {
				// no open brackets to close, so close deeper
				rfb.setBracketsAfter(Integer.valueOf(after + 1));
			}

			// second step is to close after the one we are moving into
			rfb = criteria.get(row);
			before = rfb.getBracketsBefore();
			after = rfb.getBracketsAfter();
			if (after > 0) {
				// push closinging bracket back to before one criteria
				rfb.setBracketsAfter(Integer.valueOf(after - 1));
			} else {
				// there are no brackets to close, so open a new one
				rfb.setBracketsBefore(Integer.valueOf(before + 1));
			}

			// at end of process, brackets will either be balanced or there will
			// be either a leading { extra bracket
			MIReportProcess.checkFilterBrackets(this.getReportFilterList());
		}
	}

	/**
	 * Depth is raised by a row's opening brackets before the maximum is taken and lowered by its
	 * closing brackets after, so a single bracketed row counts as depth 1. With rows (2 before, 0
	 * after) and (1 before, 3 after), the depth goes 2 then 3, giving 3. A null bracket count is
	 * taken as 0.
	 */
	public int maxFilterBracketDepth() {
		final ArrayList<ReportFilterBean> rows = this.getReportFilterList();
		int depth = 0;
		ReportFilterBean rfb = null;
		int max = 0;

		for (int i = 0; i < rows.size(); i++) {
			rfb = rows.get(i);
			if (rfb.getBracketsBefore() != null) {
				depth += rfb.getBracketsBefore();
			}
			if (depth > max) {
				max = depth;
			}
			if (rfb.getBracketsAfter() != null) {
				depth -= rfb.getBracketsAfter();
			}
		}
		return max;
	}


	/**
	 * @return all the alerts defined for any field in this report
	 */
	public ArrayList<ReportAlertBean> getAllAlerts() {
		final ArrayList<ReportAlertBean> result = new ArrayList<>();

		if (this.getFields() != null) {
			for (final ReportFieldBean field : this.getFields().values()) {
				final ArrayList<ReportAlertBean> fieldAlerts = field.getAlerts();
				result.addAll(fieldAlerts);
			}
		}

		return result;

	}



	/**
	 * Never returns null: an unknown id or a field without alerts gives a new empty list, while a
	 * known field gives its own list.
	 */
	public ArrayList<ReportAlertBean> getAlertsForField(final Integer fieldId) {

		ArrayList<ReportAlertBean> fieldAlerts = null;
		if (fieldId != null) {
			final ReportFieldBean field = this.getFields().get(fieldId);
			if (field != null) {
				fieldAlerts = field.getAlerts();
			}
		}

		if (fieldAlerts == null) {
			fieldAlerts = new ArrayList<>();
		}

		return fieldAlerts;
	}

	public ReportAlertBean getMatchingAlert(final Integer fieldId, final Object fieldValue, final Object[] rowValues, final Object rowArr[][]) {

		final ArrayList<ReportAlertBean> alerts = this.getAlertsForField(fieldId);

		// Step through each alert
		ArrayList<ReportFilterBean> filters;
		ReportFilterBean filter;
		// Alerts are tried in list order and the first one that matches is returned; if none
		// match, the result is null.
		for (final ReportAlertBean alert : alerts) {

			filters = alert.getLogicFilters();

			// An alert with no filters can never match and is passed over.
			if (filters.size() == 0) {
				// we have an alert with no matching criteria
			} else if ("SIMPLEALERT".equals(alert.getAlertType()) && "VALUE".equals(alert.getValueTypeCode())) {
				// deal with this easier first option here for speed
				final Object value = fieldValue;
				// A simple value alert is judged only on its first filter and the cell value,
				// without building a bracket tree.
				filter = filters.get(0);
				if (filter.alertMatch(value, this, rowValues)) {
					return alert;
				}
			} else {

				// put criteria together for matching - deal with brackets using a tree structure
				final boolean showBrackets = filters.size() > 0;
				final AlertFilterGroup root = new AlertFilterGroup();
				AlertFilterGroup current = root;
				int beforeCount = 0;
				for (final ReportFilterBean nextBean : alert.getLogicFilters()) {
					beforeCount = nextBean.getBracketsBefore();
					// Each bracket before a filter opens a nested child group, so with two
					// brackets before, the filter is added two levels below the current group.
					if (nextBean.getBracketsBefore() > 0) {
						for (int i = 0; i < beforeCount; i++) {
							current = current.addChildGroup();
						}
					}
					current.addFilter(nextBean);
					if (nextBean.getBracketsAfter() > 0) {
						for (int i = 0; i < beforeCount; i++) {
							current = current.getParent2();
						}
					}
				}

				if (root.matches(rowValues, rowArr, alert)) {
					return alert;
				}
			}
		}

		return null;
	}

	public boolean isChildFilterWarning() {
		return this.reportDefinition.isChildFilterWarning();
	}

	public void setChildFilterWarning(final boolean childFilterWarning) {
		this.reportDefinition.setChildFilterWarning(childFilterWarning);
	}

	public ArrayList<ReportAssociateBean> getParentList() {
		return this.reportDefinition.getParentList();
	}

	public void setParentList(final ArrayList<ReportAssociateBean> parentList) {
		this.reportDefinition.setParentList(parentList);
	}

	/**
	 * Get the gislayers for this reportwrapper bean.
	 * 
	 * @return the mutable list of gislayers on the default chart
	 * @deprecated Chart of interest should be specified - see {@link #getGisLayers(Integer)}
	 */
	@Deprecated
	public List<GISLayer> getGisLayers() {
		return this.getGisLayers(null);
	}

	/**
	 * Mapping from chart to gis layers for that chart.
	 */
	private final Map<Integer, List<GISLayer>> chartGISLayerMap = new HashMap<>();

	/**
	 * Get the gis layers for the specified chart in this report.
	 * 
	 * @param chartId
	 * @return the mutable list of gislayers for the specified chart
	 */
	public List<GISLayer> getGisLayers(Integer chartId) {
		// A null chartId is the default chart. A missing entry is created and stored, so layers
		// added to the returned list stay with that chart.
		if (null == chartId) {
			// no chart specified, so use the default chart Id
			chartId = getDefaultChartId();
		}

		List<GISLayer> gisLayers = chartGISLayerMap.get(chartId);
		if (null == gisLayers) {
			gisLayers = new ArrayList<>();
			chartGISLayerMap.put(chartId, gisLayers);
		}
		return gisLayers;
	}

	/**
	 * Set the gislayers for this reportwrapper bean.
	 * 
	 * @param gisLayers
	 * @deprecated Chart to add gis layers to should be specified. See {@link #setGisLayers(Integer, List)}
	 */
	@Deprecated
	public void setGisLayers(final List<GISLayer> gisLayers) {
		this.setGisLayers(null, gisLayers);
	}

	/**
	 * Set the gislayers for this reportwrapper bean.
	 * 
	 * @param chartId
	 * @param gisLayers
	 */
	public void setGisLayers(Integer chartId, final List<GISLayer> gisLayers) {
		if (null == chartId) {
			chartId = getDefaultChartId();
		}
		// A null list stored here is replaced by a new empty list on the next getGisLayers call
		// for the same chart.
		this.chartGISLayerMap.put(chartId, gisLayers);
	}

	public ArrayList<ReportFormatBean> getReportFormatList() {
		// guard the list against concurrent modification
		synchronized (this) {
			if (this.reportDefinition.getReportFormatList() == null) {
				this.reportDefinition.setReportFormatList(new ArrayList<ReportFormatBean>());
			}
			return this.reportDefinition.getReportFormatList();
		}
	}

	public void setReportFormatList(final ArrayList<ReportFormatBean> reportFormatList) {
		synchronized (this) {
			this.reportDefinition.setReportFormatList(reportFormatList);
		}
	}

	/**
	 * Every null argument is a wildcard, so passing all nulls returns every format. Matches keep
	 * list order and are added to a new list.
	 */
	public ArrayList<ReportFormatBean> getReportFormats(final String entityCode, final Integer entityId, final String formatTypeCode, final String formatCode, final Integer fieldId, final Integer chartId, final Integer seriesId, final String axisCode) {
		final ArrayList<ReportFormatBean> result = new ArrayList<ReportFormatBean>();

		// guard the list against concurrent modification
		synchronized (this) {
			final List<ReportFormatBean> reportFormatList = getReportFormatList();
			if (reportFormatList == null) {
				return result;
			}

			for (final ReportFormatBean next : reportFormatList) {
				// check each possible search parameter if not null (wildcard)
				if (((entityCode == null) || entityCode.equals(next.getEntityCode())) && ((entityId == null) || entityId.equals(next.getEntityId())) && ((formatTypeCode == null) || formatTypeCode.equals(next.getFormatTypeCode())) && ((formatCode == null) || formatCode.equals(next.getFormatCode())) && ((fieldId == null) || fieldId.equals(next.getFieldId()))&& ((chartId == null) || chartId.equals(next.getChartId()))&& ((seriesId == null) || seriesId.equals(next.getSeriesId()))&& ((axisCode == null) || axisCode.equals(next.getAxisCode()))) {
					result.add(next);
				}
			}

			return result;
		}
	}

	/**
	 * @param entityCode - when null this is a wild card, otherwise must also match entityCode
	 * @param entityId
	 * @param formatTypeCode
	 * @param formatCode
	 */
	public ArrayList<ReportFormatBean> getReportFormats(final String entityCode, final Integer entityId, final String formatTypeCode, final String formatCode) {
		return this.getReportFormats(entityCode, entityId, formatTypeCode, formatCode, null, null,null, null);
	}

	public ArrayList<ReportFormatBean> getReportFormats(final String entityCode, final Integer entityId, final String formatTypeCode, final String formatCode, final Integer chartId) {
		return this.getReportFormats(entityCode, entityId, formatTypeCode, formatCode, null, chartId,null, null);
	}

	public List<ReportFormatBean> getReportFormats(final String entityCode, final Integer fieldId, final Integer chartId) {
		return getReportFormats(entityCode, null, null, null, fieldId, chartId,null,null);
	}
	
	public List<ReportFormatBean> getReportFormatsForChartSeries(final String entityCode, final Integer chartId, final Integer seriesId) {
		return getReportFormats(entityCode, null, null, null, null, chartId,seriesId,null);
	}

	public ArrayList<ReportFormatBean> getReportFormats(final String entityCode) {
		return this.getReportFormats(entityCode, null, null, null, null, null,null, null);
	}

	/**
	 * Key for report fields is entity code, entity id and format type, such as "REPORTFIELD|12|X"
	 * for id 12 and type "X". Other entities leave out the id, so later formats with the same code
	 * and type replace earlier ones in the map. A null chartId takes formats for every chart.
	 */
	public Map<String, ReportFormatBean> getReportFormatListAsMap(final Integer chartId) {
		final Map<String, ReportFormatBean> result = new HashMap<String, ReportFormatBean>();
		ReportFormatBean rfb = null;
		String key = null;
		for (int i = 0; i < this.getReportFormatList().size(); i++) {
			rfb = this.getReportFormatList().get(i);
			if (chartId == null || (rfb.getChartId() != null && chartId.intValue() == rfb.getChartId().intValue())) {
				key = null;
				if ("REPORTFIELD".equals(rfb.getEntityCode())) {
					key = rfb.getEntityCode() + '|' + rfb.getEntityId() + '|' + rfb.getFormatTypeCode();
				} else {
					key = rfb.getEntityCode() + '|' + rfb.getFormatTypeCode();
				}
				result.put(key, rfb);
			}
		}
		return result;
	}

	public Map<String, ReportFormatBean> getReportFormatListAsMap() {
		return this.getReportFormatListAsMap(null);
	}

	public ReportFormatBean getReportFormat(final String entityCode, final Integer entityId, final String formatTypeCode) {

		return this.getReportFormat(entityCode, entityId, formatTypeCode, null, null);
	}

	public ReportFormatBean getReportFormat(final String entityCode, final Integer entityId, final String formatTypeCode, final Integer fieldId, final Integer chartId) {

		return this.getReportFormat(entityCode, entityId, formatTypeCode, fieldId, chartId, null, null);
	}
	
	public ReportFormatBean getReportFormatForChartSeries(final String formatTypeCode, final Integer chartId, final Integer seriesId) {
		return (getReportFormat("CHART", null, formatTypeCode, null, chartId,seriesId, null));
	}
	
	/**
	 * Null arguments are wildcards; the first format in list order that matches every argument
	 * given is returned.
	 */
	public ReportFormatBean getReportFormat(final String entityCode, final Integer entityId, final String formatTypeCode, final Integer fieldId, final Integer chartId,final Integer seriesId, final String axisCode) {
		// guard the list against concurrent modification
		synchronized (this) {
			final List<ReportFormatBean> reportFormatList = getReportFormatList();
			if (reportFormatList == null) {
				return null;
			}

			for (final ReportFormatBean next : reportFormatList) {
				// check each possible search parameter if not null (wild card)
				if (((entityCode == null) || entityCode.equals(next.getEntityCode())) && ((entityId == null) || entityId.equals(next.getEntityId())) && ((formatTypeCode == null) || formatTypeCode.equals(next.getFormatTypeCode())) && ((fieldId == null) || fieldId.equals(next.getFieldId())) && ((chartId == null) || chartId.equals(next.getChartId())) && ((seriesId == null) || seriesId.equals(next.getSeriesId())) && ((axisCode == null) || axisCode.equals(next.getAxisCode()))) {
					return next;
				}
			}

			return null;
		}
	}

	public ReportFormatBean getReportFormat(final String reportKey) {
		if (reportKey == null) {
			return null;
		}

		// The key is passed through reconstructReportKey before it is compared with each format's
		// key.
		final String tempReportKey = ReportFormatBean.reconstructReportKey(reportKey);
		// guard the list against concurrent modification
		synchronized (this) {
			final List<ReportFormatBean> reportFormatList = getReportFormatList();
			if (reportFormatList == null) {
				return null;
			}

			for (final ReportFormatBean next : reportFormatList) {

				if (tempReportKey.equals(next.getReportKey())) {
					return next;
				}
			}

			return null;
		}
	}

	public Map getFilters() {

		if (this.reportDefinition.getFilters() == null) {
			this.reportDefinition.setFilters(new HashMap());
		}

		return this.reportDefinition.getFilters();
	}

	public void setFilters(final Map filters) {

		this.reportDefinition.setFilters(filters);
	}

	/**
	 * Callers get a read-only view or null; changes go through the add, remove and retain methods,
	 * which act on the underlying map.
	 */
	public Map<Integer, ReportViewLevelFilterGroupBean> getViewLevelFilterGroups() {
		//just return the unmodifiable map rather than the one from the
		//ReportDefinitionBean
		if (this.reportDefinition.getViewLevelFilterGroups() == null) {
			return null;
		}

		return Collections.unmodifiableMap(this.reportDefinition.getViewLevelFilterGroups());
	}

	public boolean retainAllViewLevelFilterGroups(final Set<Integer> keys) {

		return this.reportDefinition.getViewLevelFilterGroups().keySet().retainAll(keys);
	}

	public void addViewLevelFilterGroups(final Integer key, final ReportViewLevelFilterGroupBean group) {

		this.reportDefinition.getViewLevelFilterGroups().put(key, group);
	}

	public void removeViewLevelFilterGroups(final Integer key) {

		this.reportDefinition.getViewLevelFilterGroups().remove(key);
	}

	public void removeAllViewLevelFilterGroups() {

		this.reportDefinition.getViewLevelFilterGroups().clear();
	}

	/**
	 * Groups from loaded child reports are added after this report's own groups, so a child group
	 * with the same key replaces the parent's. Sub queries whose child report is not in the
	 * related reports are skipped.
	 */
	public Collection<ReportViewLevelFilterGroupBean> getAllViewLevelFilterGroups() {
		//the report itself and its children sub reports can have viewlevelfiltergroups,
		//combine all the groups

		final Map<Integer, ReportViewLevelFilterGroupBean> allGroups = new HashMap<Integer, ReportViewLevelFilterGroupBean>(this.getViewLevelFilterGroups());

		ReportWrapperBean childReport = null;
		for (final ReportAssociateBean subQueryBean : this.getSubQueryList()) {
			childReport = this.getRelatedReports().get(subQueryBean.getChildReportId());
			if (childReport == null) {
				continue;
			}

			allGroups.putAll(childReport.getViewLevelFilterGroups());
		}

		return allGroups.values();
	}

	public void setViewLevelFilterGroups(final Map<Integer, ReportViewLevelFilterGroupBean> viewLevelFilterGroups) {

		this.reportDefinition.setViewLevelFilterGroups(viewLevelFilterGroups);
	}

	public Map<Integer, ReportFilterBean> getParamFilters() {

		if (this.reportDefinition.getParamFilters() == null) {
			this.reportDefinition.setParamFilters(new HashMap<Integer, ReportFilterBean>());
		}

		return this.reportDefinition.getParamFilters();
	}

	public void setParamFilters(final Map<Integer, ReportFilterBean> paramFilters) {

		this.reportDefinition.setParamFilters(paramFilters);
	}

	/**
	 * Sorts a copy with UtilComparator on "SortOrder", so the map of parameter filters keeps its
	 * contents.
	 */
	public ArrayList<ReportFilterBean> getParamFilterList() {

		final ArrayList<ReportFilterBean> result = new ArrayList<ReportFilterBean>(this.getParamFilters().values());
		Collections.sort(result, new UtilComparator("SortOrder"));
		return result;
	}

	public ArrayList<ReportFilterBean> getReportFilterList() {

		return this.reportDefinition.getReportFilterList();
	}

	public ReportFilteringSet getReportResultDataSetFilters() {
		return reportResultDataSetFilters;
	}

	public void setReportResultDataSetFilters(ReportFilteringSet reportResultDataSetFilters) {
		this.reportResultDataSetFilters = reportResultDataSetFilters;
	}



	/**
	 * Used to show the last SQL query that was run, null otherwise
	 */
	public String getLastSQLQuery() {
		return lastSQLQuery;
	}

	/**
	 * Set the last SQL query that was run
	 * 
	 * @param lastSQLQuery
	 */
	public void setLastSQLQuery(String lastSQLQuery) {
		this.lastSQLQuery = lastSQLQuery;
	}

	private String lastSQLQuery = null;

	private ConcurrentHashMap<Object, ReportFilterBean> overrideFilters = null;

	/**
	 * Created on first use; a ConcurrentHashMap takes no null keys or values.
	 */
	public Map getOverrideFilters() {
		if (overrideFilters == null) {
			overrideFilters = new ConcurrentHashMap<Object, ReportFilterBean>();
		}
		return overrideFilters;
	}

	public void setOverrideFilters(final ConcurrentHashMap overrideFilters) {
		this.overrideFilters = overrideFilters;
	}

	private Map<String, ReportFilterBean> meterAlerts = null;

	public Map<String, ReportFilterBean> getMeterAlerts() {
		if (meterAlerts == null) {
			meterAlerts = new HashMap<String, ReportFilterBean>();
		}
		return meterAlerts;
	}

	public void setMeterAlerts(final Map<String, ReportFilterBean> meterAlerts) {
		this.meterAlerts = meterAlerts;
	}

	private ChartPostProcessor chartPostProcessor = null;

	public ChartPostProcessor getChartPostProcessor() {
		return chartPostProcessor;
	}

	public void setChartPostProcessor(final ChartPostProcessor chartPostProcessor) {
		this.chartPostProcessor = chartPostProcessor;
	}

	// GROUPING FILTERS
	public Map<Integer, ReportFilterBean> getGroupFilters() {

		if (this.reportDefinition.getGroupFilters() == null) {
			this.reportDefinition.setGroupFilters(new HashMap<Integer, ReportFilterBean>());
		}

		return this.reportDefinition.getGroupFilters();
	}

	/**
	 * A null id or a child report that is not loaded gives a new empty map; otherwise the child's
	 * own group filter map is returned, so changes to it reach the child.
	 */
	public Map<Integer, ReportFilterBean> getChildGroupFilters(final Integer subReportId) {
		Map<Integer, ReportFilterBean> result = null;
		if (subReportId == null) {
			result = new HashMap<Integer, ReportFilterBean>();
		} else {
			final ReportWrapperBean childReport = this.getRelatedReports().get(subReportId);
			if (childReport == null) {
				result = new HashMap<Integer, ReportFilterBean>();
			} else {
				result = childReport.getGroupFilters();
			}
		}
		return result;
	}

	public void setGroupFilters(final Map<Integer, ReportFilterBean> groupFilters) {

		this.reportDefinition.setGroupFilters(groupFilters);
	}

	/**
	 * getGroupFilters creates an empty map when none exists, so the null check here never returns
	 * early.
	 */
	public boolean getGroupForField(final Integer fieldId) {

		if (this.getGroupFilters() == null) {
			return false;
		}

		for (final ReportFilterBean criteria : this.getGroupFilters().values()) {
			if (criteria.getFieldId().equals(fieldId)) {
				return true;
			}
		}

		return false;
	}
}
