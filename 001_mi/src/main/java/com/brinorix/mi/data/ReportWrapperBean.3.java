package com.brinorix.mi.data;

import com.brinorix.content.data.ContentManagementBean;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.data.TextEntityBean;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.util.BinaryObject;
import com.brinorix.mi.util.CacheDataSet;
import com.brinorix.mi.util.DataSet;
import com.brinorix.mi.util.OlapDataSet;
import com.brinorix.mi.util.ReportFieldTemplateComparator;
import com.brinorix.mi.util.ResultSetDataSet;
import com.brinorix.mi.util.SSRSDataSet;
import com.brinorix.mi.util.ThirdPartyDataSet;
import com.brinorix.mi.util.XmlDocDataSet;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.Const;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilArray;
import com.brinorix.util.UtilString;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds one report's definition together with its per-run state: data set, images, paging, binary
 * output, warnings and annotations. The collection getters create their collections on first use,
 * so they never return null, even after a setter stored null.
 */
public class ReportWrapperBean implements Serializable {

	private ReportDefinitionBean reportDefinition = null;

	private ReportWrapperBean parent = null;

	private String graphTitle = null;
	private String lastQueryFilterString = null;

	private ArrayList<ReportInstanceBean> miInstances = null;
	private ArrayList<ReportBroadcastBean> broadcastList = null;
	private Map<Integer, ReportBroadcastBean> subscriptionMap = null;

	// data set of the last run; may wrap the original data set
	private DataSet dataSet = null;

	// images generated for the report output
	private Map images = null;
	private Map<String, String> svgImages = null;
	private ArrayList<String> chartKeys = null;

	// drill down state for in-report drilling
	private Map<Object, Object> drillDownMap = null;

	// last instance run
	private ReportInstanceBean lastRunInstance = null;

	private Map<String, TextEntityBean> annotations = null;

	// report runner, sorting and paging state
	private boolean analyticalSort = false;
	private boolean analyticalFields = false;
	private boolean containsBreaks = false;
	private Boolean containsDeletes = null;
	private boolean sortAction = false;
	private boolean analyticsDone = false;
	private boolean relatedreportsloaded = false;

	private int reportDisplayOffset = 0; // Cursor for displaying a section of
											// the report
	private int virtualPages = 0;
	/**
	 * -1 means not yet set. The same applies to absoluteRows and dataSetSize.
	 */
	private int reportPageSize = -1; // Actual page size for this Report
	private int absoluteRows = -1;
	private int dataSetSize = -1;

	// report runner, binary info generated for output formats
	private boolean safeLinks = false;
	private String linkPrefix = null;
	private String binaryPrefix = null;
	private boolean otherSectionExploded = false;

	private Map<String, BinaryObject> binaryStorage = null;

	private RunError runError = RunError.RUN_NOERROR;

	private ArrayList<RunWarning> runWarnings = null;

	/**
	 * Returns a new list, empty when no group filters exist or none match. Each filter's field id
	 * must be non-null.
	 */
	public ArrayList<ReportFilterBean> getGroupFilters(Integer field) {
		ArrayList<ReportFilterBean> groupFltrs = new ArrayList<>();
		if (null != getGroupFilters()) {
			for (ReportFilterBean rf : getGroupFilters().values()) {
				if (rf.getFieldId().equals(field)) {
					groupFltrs.add(rf);
				}
			}
		}
		return groupFltrs;
	}

	public RunError getRunError() {
		return runError;
	}

	public void setRunError(RunError runError) {
		this.runError = runError;
	}

	public ArrayList<ReportInstanceBean> getMiInstances() {
		if (miInstances == null) {
			miInstances = new ArrayList<ReportInstanceBean>();
		}
		return miInstances;
	}

	public void setMiInstances(ArrayList<ReportInstanceBean> miInstances) {
		this.miInstances = miInstances;
	}

	/**
	 * Delegates to the report definition, which must be set. getSource and setSource do the same.
	 */
	public ContentManagementBean getCmb() {
		return reportDefinition.getCmb();
	}

	public void setCmb(ContentManagementBean cmb) {
		reportDefinition.setCmb(cmb);
	}

	public ArrayList<ReportBroadcastBean> getBroadcastList() {
		if (broadcastList == null) {
			broadcastList = new ArrayList<ReportBroadcastBean>();
		}
		return broadcastList;
	}

	public void setBroadcastList(ArrayList<ReportBroadcastBean> broadcastList) {
		this.broadcastList = broadcastList;
	}

	public Map<Integer, ReportBroadcastBean> getSubscriptionMap() {
		if (subscriptionMap == null) {
			subscriptionMap = new HashMap<Integer, ReportBroadcastBean>();
		}
		return subscriptionMap;
	}

	public void setSubscriptionMap(Map<Integer, ReportBroadcastBean> subscriptionMap) {
		this.subscriptionMap = subscriptionMap;
	}

	public ReportViewSourceBean getSource() {
		return reportDefinition.getSource();
	}

	public void setSource(ReportViewSourceBean source) {
		reportDefinition.setSource(source);
	}

	public DataSet getDataSet() {
		return dataSet;
	}

	public void setDataSet(DataSet dataSet) {
		this.dataSet = dataSet;
	}

	/**
	 * Walks down through XmlDocDataSet and CacheDataSet wrappers, in any nesting order, until it
	 * reaches a ResultSetDataSet. Any other kind of data set ends the walk and yields null.
	 */
	public ResultSetDataSet getResultSetDataSet() {
		if (dataSet == null) {
			return null;
		}
		DataSet ds = dataSet;
		while (ds != null && !(ds instanceof ResultSetDataSet)) {
			if (ds instanceof XmlDocDataSet) {
				ds = ((XmlDocDataSet) ds).getOriginal();
			} else if (ds instanceof CacheDataSet) {
				ds = ((CacheDataSet) ds).getOriginal();
			} else {
				ds = null;
			}
		}
		return (ResultSetDataSet) ds;
	}

	/**
	 * Unwraps the same way as getResultSetDataSet, but looks for an OlapDataSet.
	 */
	public OlapDataSet getOlapDataSet() {
		if (dataSet == null) {
			return null;
		}
		DataSet ds = dataSet;
		while (ds != null && !(ds instanceof OlapDataSet)) {
			if (ds instanceof XmlDocDataSet) {
				ds = ((XmlDocDataSet) ds).getOriginal();
			} else if (ds instanceof CacheDataSet) {
				ds = ((CacheDataSet) ds).getOriginal();
			} else {
				ds = null;
			}
		}
		return (OlapDataSet) ds;
	}

	/**
	 * Unwraps the same way as getResultSetDataSet, but looks for an SSRSDataSet.
	 */
	public SSRSDataSet getSSRSDataSet() {
		if (dataSet == null) {
			return null;
		}
		DataSet ds = dataSet;
		while (ds != null && !(ds instanceof SSRSDataSet)) {
			if (ds instanceof XmlDocDataSet) {
				ds = ((XmlDocDataSet) ds).getOriginal();
			} else if (ds instanceof CacheDataSet) {
				ds = ((CacheDataSet) ds).getOriginal();
			} else {
				ds = null;
			}
		}
		return (SSRSDataSet) ds;
	}

	/**
	 * Checks only the outermost data set. A third-party set inside an XmlDocDataSet or
	 * CacheDataSet wrapper is not found.
	 */
	public ThirdPartyDataSet getThirdPartyDataSet() {
		if (dataSet == null) {
			return null;
		}
		DataSet ds = dataSet;
		if (ds instanceof ThirdPartyDataSet) {
			return (ThirdPartyDataSet) ds;
		}
		return null;
	}

	/**
	 * Returns the innermost data set that is not an XmlDocDataSet or CacheDataSet. It is null if a
	 * wrapper's original is null.
	 */
	public DataSet getOriginalDataSet() {
		if (dataSet == null) {
			return null;
		}
		DataSet ds = dataSet;
		while (ds != null) {
			if (ds instanceof XmlDocDataSet) {
				ds = ((XmlDocDataSet) ds).getOriginal();
			} else if (ds instanceof CacheDataSet) {
				ds = ((CacheDataSet) ds).getOriginal();
			} else {
				break;
			}
		}
		return ds;
	}

	public Map getImages() {
		if (images == null) {
			images = new HashMap();
		}
		// The SSRS images are merged into the cached map on every call. Entries with the same key
		// are overwritten, and this needs a report header to be present.
		if ("SSRS".equals(getReportHeader().getActionFamilyCode()) && getSSRSDataSet() != null) {
			images.putAll(getSSRSDataSet().getImages());
		}
		return images;
	}

	public void setImages(Map images) {
		this.images = images;
	}

	public Map getSvgImages() {
		if (svgImages == null) {
			svgImages = new HashMap<String, String>();
		}
		return svgImages;
	}

	public void setSvgImages(Map svgImages) {
		this.svgImages = svgImages;
	}

	public ArrayList<String> getChartKeys() {
		if (chartKeys == null) {
			chartKeys = new ArrayList<String>();
		}
		return chartKeys;
	}

	public void setChartKeys(ArrayList<String> chartKeys) {
		this.chartKeys = chartKeys;
	}

	/**
	 * Returns null when OrgCache cannot be obtained, and an empty or filled list otherwise.
	 * Callers must tell these apart.
	 */
	public ArrayList<RefCodeUtilBean> getAccessFilters(Integer ipOrg) {
		OrgCache oc = null;
		try {
			oc = OrgCache.getInstance();
		} catch (Exception e) {
			return null;
		}
		boolean clientFilter = "YES".equals(oc.getOrgParm(ipOrg, "CLIENTORGS"));
		ArrayList<RefCodeUtilBean> filters = null;
		// Drag-and-drop SQL reports offer every FILTERREFTYPE code of the source's org. The client
		// entry is added only when the org's CLIENTORGS parameter is "YES".
		if (isDragDropSql()) {
			filters = new ArrayList<RefCodeUtilBean>(oc.getOrgRefCodes(getSource().getIpOrg(), "FILTERREFTYPE"));
			if (clientFilter) {
				filters.add(new RefCodeUtilBean(null, "CLIENTREFID", UtilString.getResourceString("mi.text.client.refid")));
			}
		} else {
			// Other reports offer one entry per field template with a non-blank access filter
			// code, in comparator order. A code whose description resolves to blank is left out.
			ReportFieldTemplateBean[] rfts = getReportFieldTemplates().values().toArray(new ReportFieldTemplateBean[0]);
			UtilArray.sortArray(rfts, new ReportFieldTemplateComparator());

			filters = new ArrayList<RefCodeUtilBean>();
			RefCodeUtilBean refCode = null;
			String desc = null;
			for (int i = 0; i < rfts.length; i++) {
				ReportFieldTemplateBean rft = rfts[i];
				if (rft.getAccessFilterCode() != null && rft.getAccessFilterCode().trim().length() != 0) {
					// CLIENTREFID takes the resource text only when client filtering is on.
					// Otherwise it is looked up like any other code and may be dropped.
					if (clientFilter && "CLIENTREFID".equals(rft.getAccessFilterCode())) {
						desc = UtilString.getResourceString("mi.text.client.refid");
					} else {
						desc = oc.getOrgRefCodeDesc(getSource().getIpOrg(), "FILTERREFTYPE", rft.getAccessFilterCode());
					}
					if (desc != null && desc.trim().length() != 0) {
						refCode = new RefCodeUtilBean(null, rft.getAccessFilterCode(), desc, rft.getFieldTemplateId().intValue());
						filters.add(refCode);
					}
				}
			}
		}
		return filters;
	}

	public Map<Object, Object> getDrillDownMap() {
		if (drillDownMap == null) {
			drillDownMap = new HashMap<Object, Object>();
		}
		return drillDownMap;
	}

	public void setDrillDownMap(Map<Object, Object> drillDownMap) {
		this.drillDownMap = drillDownMap;
	}

	public boolean isAnalyticalSort() {
		return analyticalSort;
	}

	public void setAnalyticalSort(boolean analyticalSort) {
		this.analyticalSort = analyticalSort;
	}

	public boolean isContainsBreaks() {
		return containsBreaks;
	}

	public void setContainsBreaks(boolean containsBreaks) {
		this.containsBreaks = containsBreaks;
	}

	public boolean isSortAction() {
		return sortAction;
	}

	public void setSortAction(boolean sortAction) {
		this.sortAction = sortAction;
	}

	public boolean isAnalyticsDone() {
		return analyticsDone;
	}

	public void setAnalyticsDone(boolean analyticsDone) {
		this.analyticsDone = analyticsDone;
	}

	public int getReportDisplayOffset() {
		return reportDisplayOffset;
	}

	public void setReportDisplayOffset(int reportDisplayOffset) {
		this.reportDisplayOffset = reportDisplayOffset;
	}

	public int getReportPageSize() {
		return reportPageSize;
	}

	public void setReportPageSize(int reportPageSize) {
		this.reportPageSize = reportPageSize;
	}

	public boolean isContainsDeletes() {
		// An unset value counts as true, so deletes are assumed until setContainsDeletes is
		// called.
		return (containsDeletes == null || containsDeletes.equals(Boolean.TRUE));
	}

	public void setContainsDeletes(boolean containsDeletes) {
		if (containsDeletes) {
			this.containsDeletes = Boolean.TRUE;
		} else {
			this.containsDeletes = Boolean.FALSE;
		}
	}

	public int getAbsoluteRows() {
		return absoluteRows;
	}

	public void setAbsoluteRows(int absoluteRows) {
		this.absoluteRows = absoluteRows;
	}

	public boolean isAnalyticalFields() {
		return analyticalFields;
	}

	public void setAnalyticalFields(boolean analyticalFields) {
		this.analyticalFields = analyticalFields;
	}

	public int getDataSetSize() {
		return dataSetSize;
	}

	public void setDataSetSize(int dataSetSize) {
		this.dataSetSize = dataSetSize;
	}

	/**
	 * True if any field has a SECTIONPAGE format of "TRUE".
	 */
	public boolean isSectionPagenated() {
		ReportFormatBean pg = null;
		for (ReportFieldBean rf : getFields().values()) {
			pg = getReportFormat("REPORTFIELD", rf.getFieldId(), "SECTIONPAGE");
			if (pg != null && "TRUE".equals(pg.getFormatCode())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the first field, in the field map's iteration order, that has SECTIONPAGE "TRUE", or
	 * null if none does.
	 */
	public ReportFieldBean getMultipageSectionField() {
		ReportFormatBean pg = null;
		for (ReportFieldBean rf : getFields().values()) {
			pg = getReportFormat("REPORTFIELD", rf.getFieldId(), "SECTIONPAGE");
			if (pg != null && "TRUE".equals(pg.getFormatCode())) {
				return rf;
			}
		}
		return null;
	}

	public Integer getTablePageSize() {
		// Null when no PERPAGE table format is defined.
		ReportFormatBean result = getReportFormat("TABLE", Const.ZERO, "PERPAGE");
		return null != result ? result.getFormatValue() : null;
	}

	public String getLinkPrefix() {
		return linkPrefix;
	}

	public void setLinkPrefix(String linkPrefix) {
		this.linkPrefix = linkPrefix;
	}

	public boolean isSafeLinks() {
		return safeLinks;
	}

	public void setSafeLinks(boolean safeLinks) {
		this.safeLinks = safeLinks;
	}

	public BinaryObject addToBinaryStorage(byte[] storage) {
		BinaryObject bo = new BinaryObject(null, storage, "application/octet-stream");
		addToBinaryStorage(bo);
		return bo;
	}

	public void addToBinaryStorage(BinaryObject bo) {
		if (binaryStorage == null) {
			binaryStorage = new HashMap<String, BinaryObject>();
		}
		// Keys are the report id, then "obin", then the current count. For report 42 the third
		// object stored gets "42obin2". They stay unique only because entries are never removed.
		bo.setUniqueKey(getReportHeader().getReportId() + "obin" + binaryStorage.size());
		binaryStorage.put(bo.getUniqueKey(), bo);
	}

	public BinaryObject getBinaryObject(String uniqueKey) {
		if (binaryStorage == null) {
			return null;
		}
		return binaryStorage.get(uniqueKey);
	}

	/**
	 * Only the prefix is reset. Objects already stored, and the key counter, are kept.
	 */
	public void clearBinaryStorage() {
		binaryPrefix = null;
	}

	/**
	 * Returns the live values view of the map, not a copy.
	 */
	public Collection<BinaryObject> getAllBinaryObjects() {
		if (binaryStorage == null) {
			binaryStorage = new HashMap<String, BinaryObject>();
		}
		return binaryStorage.values();
	}

	public String getBinaryPrefix() {
		return binaryPrefix;
	}

	public void setBinaryPrefix(String binaryPrefix) {
		this.binaryPrefix = binaryPrefix;
	}

	public boolean getOtherSectionExploded() {
		return otherSectionExploded;
	}

	public void setOtherSectionExploded(boolean otherSectionExploded) {
		this.otherSectionExploded = otherSectionExploded;
	}

	public String getLastQueryFilterString() {
		// Never returns null. An unset value becomes an empty string.
		if (lastQueryFilterString == null) {
			lastQueryFilterString = new String("");
		}
		return lastQueryFilterString;
	}

	public void setLastQueryFilterString(String lastQueryFilterString) {
		this.lastQueryFilterString = lastQueryFilterString;
	}

	/**
	 * Every check must pass, and the first failure returns false. Guest roles are always refused,
	 * even with the MIREPORT update right.
	 */
	public boolean userHasEditAccess(SessionBean session, MIForm form) {
		ReportHeaderBean hb = getReportHeader();
		Integer ipOrg = null;
		// The org comes from the form when one is given, otherwise from the session. It is
		// compared with the report's org at the end.
		if (form != null) {
			ipOrg = form.getIpOrg();
		} else {
			ipOrg = session.getPersonSearchIpOrg();
		}
		if (session.getCurrRole() == null || !session.getCurrRole().isCRUD("MIREPORT", "U")) {
			return false;
		}

		if (!session.getCurrRole().isGuest()) {
			// private reports need explicit edit access
			if ("PERSONAL".equals(hb.getExternalAccessCode()) && hb.getIpLastModifier() != null
					&& !Const.ZERO.equals(hb.getIpLastModifier())) {
				try {
					if (!MIReportProcess.doesUserHavePrivateReportEditAccess(null, hb.getReportId(), session.getPrsnBean().getIpPerson())) {
						return false;
					}
				} catch (ActionErrorsException afe) {
					return false;
				}
			}

			if (!doesUserHaveAccessToAllFields(session)) {
				return false;
			}

			if (!session.hasKBAccess(hb.getIpOrg(), "REPORT", hb.getCategoryCode(), hb.getSubCategoryCode(), "UPDATE")) {
				return false;
			}

			// detailed reports need update access on the view
			if (("JAVA".equals(hb.getActionFamilyCode()) || "EXCEL".equals(hb.getActionFamilyCode()))
					&& !session.hasRVAccess(hb.getViewId(), "UPDATE")) {
				return false;
			}

			if ("CORPORATE".equals(hb.getExternalAccessCode()) && !session.getCurrRole().isCRUD("REPORTCORPORATE", "U")) {
				return false;
			}

			// Report types other than JAVA and EXCEL also need the RUNTYPE function.
			if (!"JAVA".equals(hb.getActionFamilyCode()) && !"EXCEL".equals(hb.getActionFamilyCode())) {
				if (!session.getCurrRole().hasFunction("RUNTYPE")) {
					return false;
				}
			}
			if ("SQL".equals(hb.getActionFamilyCode())) {
				if (!session.checkSourceAccess(hb.getSourceId(), "UPDATE")) {
					return false;
				}
			}

			if (!hb.getIpOrg().equals(ipOrg)) {
				return false;
			}

			return true;
		}

		return false;
	}

	public String getGraphTitle() {
		return graphTitle;
	}

	public void setGraphTitle(String graphTitle) {
		this.graphTitle = graphTitle;
	}

	public int getVirtualPages() {
		return virtualPages;
	}

	public void setVirtualPages(int virtualPages) {
		this.virtualPages = virtualPages;
	}

	public boolean isOlapSource() {
		ReportViewSourceBean source = getSource();
		// A report built on another report is never classed as OLAP, third-party, stored
		// procedure, MDX or composite. It is classed only by isReportFromReport.
		return (source != null && source.isOlapSource() && !isReportFromReport());
	}

	public boolean isOlapCubeReport() {
		if (!isOlapSource()) {
			return false;
		}
		ReportViewBean rvb = getReportView();
		return (rvb != null && "CUBE".equals(rvb.getViewTypeCode()) && !isReportFromReport());
	}

	public boolean isStoredProcedure() {
		return (getReportHeader() != null && "JAVA".equals(getReportHeader().getActionFamilyCode()) && getReportView() != null
				&& "PROCEDURE".equals(getReportView().getViewTypeCode()) && !isReportFromReport());
	}

	public boolean isThirdParty() {
		ReportViewSourceBean source = getSource();
		return (source != null && source.isThirdPartySource() && !isReportFromReport());
	}

	public boolean isReportFromReport() {
		ReportViewBean rvb = getReportView();
		return (rvb != null && "REPORT".equals(rvb.getViewTypeCode()));
	}

	public boolean isDragDropSql() {
		return (getReportHeader() != null && "SQL".equals(getReportHeader().getActionFamilyCode()) && getReportView() != null
				&& "SQLREPORT".equals(getReportView().getViewTypeCode()));
	}

	public boolean isFreehandMDX() {
		if (!this.isOlapSource()) {
			return false;
		}
		ReportHeaderBean rhb = getReportHeader();
		ReportViewBean rvb = getReportView();
		return (rhb != null && "MDX".equals(rhb.getActionFamilyCode()) && rvb != null && "MDXREPORT".equals(rvb.getViewTypeCode()) && !isReportFromReport());
	}

	public boolean isCompositeSource() {
		return (getReportView() != null && "COMPOSITE".equals(getReportView().getViewTypeCode()) && !isReportFromReport());
	}

	public ReportWrapperBean getParent() {
		return parent;
	}

	public void setParent(ReportWrapperBean parent) {
		this.parent = parent;
	}

	public ReportInstanceBean getLastRunInstance() {
		return lastRunInstance;
	}

	public void setLastRunInstance(ReportInstanceBean lastRunInstance) {
		this.lastRunInstance = lastRunInstance;
	}

	public void clearWarnings() {
		runWarnings = null;
	}

	public void addWarning(RunWarning warning) {
		if (runWarnings == null) {
			runWarnings = new ArrayList<RunWarning>();
		}
		runWarnings.add(warning);
	}

	public ArrayList<RunWarning> getWarnings() {
		if (runWarnings == null) {
			runWarnings = new ArrayList<RunWarning>();
		}
		return runWarnings;
	}

	/**
	 * Does not create the list, unlike getWarnings.
	 */
	public boolean hasWarning(RunWarning warning) {
		if (runWarnings == null) {
			return false;
		}
		return runWarnings.contains(warning);
	}

	public Map<String, TextEntityBean> getAnnotations() {
		if (annotations == null) {
			annotations = new HashMap<String, TextEntityBean>();
		}
		return annotations;
	}

	public void setAnnotations(Map<String, TextEntityBean> annotations) {
		this.annotations = annotations;
	}

	public TextEntityBean getFieldAnnotation(Integer fieldId) {
		if (annotations == null) {
			return null;
		}
		// Field annotation keys look like "type=field,field=12".
		String key = "type=field,field=" + fieldId;
		return annotations.get(key);
	}

	public TextEntityBean getCellAnnotation(Integer fieldId, Integer dateField, Object dateValue) {
		if (annotations == null) {
			return null;
		}
		// Example key: "type=datebasedcell,field=12,datefield=3,datevalue=" followed by the
		// value's toString. The caller's value must print the same way as the one used when the
		// annotation was stored.
		String key = "type=datebasedcell,field=" + fieldId + ",datefield=" + dateField + ",datevalue=" + dateValue;
		return annotations.get(key);
	}

	public TextEntityBean getReportAnnotation() {
		if (annotations == null) {
			return null;
		}
		return annotations.get("type=report");
	}

	public boolean isRelatedreportsloaded() {
		return relatedreportsloaded;
	}
}
