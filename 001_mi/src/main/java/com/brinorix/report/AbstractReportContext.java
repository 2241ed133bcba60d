/*
 * Holds the per-run settings of a report run and the output caches of its rendering. Constructors
 * fill the requestor and organisation fields either directly or by copying a parent context, and
 * getters supply fallbacks for the client organisation, language and date format. getFormatter and
 * the embedded image and binary methods share the object's lock. Formatters are built lazily per
 * field and, with the two binary maps, are emptied together by reportStateUpdated, which must be
 * called after the report changes so output tied to the old state is not served.
 */
package com.brinorix.report;

import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportInstanceBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.process.ReportRunner.RunMode;
import com.brinorix.mi.util.BinaryObject;
import com.brinorix.mi.util.DataFormatter;
import com.brinorix.mi.util.ReportLevelFilterContext;
import com.brinorix.pool.context.interfaces.ConnectionContext;
import com.brinorix.util.LanguageInfo;
import com.brinorix.util.LanguageInfoImpl;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilString;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * State shared by the session and non session report contexts. The subclasses only decide where
 * the requestor, organisations, language and time zone come from.
 */
public abstract class AbstractReportContext implements ReportContext {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(AbstractReportContext.class);

	protected ReportWrapperBean report = null;
	/**
	 * Defaults to Report; the constructors keep this default whenever a null run mode is passed.
	 */
	protected RunMode reportRunMode = RunMode.Report;
	protected String remoteHost = null;
	protected Integer ipPrimaryOrg = null;
	protected Integer ipClientOrg = null;
	protected Integer ipPerson = null;
	protected String requestorTypeCode = "PERSON";
	protected Integer ipRequestor = null;
	protected LanguageInfo languageInfo = null;
	protected String localTimeZoneCode = null;
	/**
	 * Transient, so a deserialized context has a null connection context until setDbContext is
	 * called.
	 */
	protected transient ConnectionContext dbContext = null;
	protected ReportInstanceBean runInstance = null;
	/**
	 * Instance and XML document creation default to on and source filters to active; the
	 * parent-copy constructor inherits all three, but forceRefresh is not copied and starts false.
	 */
	protected boolean createInstance = true;
	protected boolean createXMLDocument = true;
	protected boolean disableSourceFilters = false;
	protected boolean forceRefresh = false;

	// Output produced while rendering: keyed by the binary's unique key, kept in creation order.
	private final Map<String, BinaryObject> embeddedImages = new LinkedHashMap<String, BinaryObject>();
	private final Map<String, BinaryObject> embeddedBinaries = new LinkedHashMap<String, BinaryObject>();

	// Formatters depend on the field formats, so they are dropped whenever the report changes.
	private transient Map<Integer, DataFormatter> formatters = null;

	protected AbstractReportContext(ReportWrapperBean report, String remoteHost, RunMode runMode) {
		this.report = report;
		this.remoteHost = remoteHost;
		if (runMode != null) {
			this.reportRunMode = runMode;
		}
	}

	/**
	 * Copies the requestor, organisations, language and connection settings of another context
	 * for a related report (drill, co-display, layer ...).
	 */
	protected AbstractReportContext(ReportContext parent, ReportWrapperBean report, RunMode runMode) {
		// The parent's run mode is used only when none is given, so a related report created with
		// null runs in the parent's mode. The run instance and the formatter, image and binary
		// caches are not copied, so the child context starts with empty output.
		this(report, parent.getRemoteHost(), runMode != null ? runMode : parent.getReportRunMode());
		this.ipPrimaryOrg = parent.getIpPrimaryOrg();
		this.ipClientOrg = parent.getIpClientOrg();
		this.ipPerson = parent.getIpPerson();
		this.requestorTypeCode = parent.getRequestorTypeCode();
		this.ipRequestor = parent.getIpRequestor();
		this.languageInfo = parent.getLanguageInfo();
		this.localTimeZoneCode = parent.getLocalTimeZoneCode();
		this.dbContext = parent.getDbContext();
		this.createInstance = parent.isCreateInstance();
		this.createXMLDocument = parent.isCreateXMLDocument();
		this.disableSourceFilters = parent.isDisableSourceFilters();
	}

	public ReportWrapperBean getReport() {
		return report;
	}

	public RunMode getReportRunMode() {
		return reportRunMode;
	}

	public void setReportRunMode(RunMode runMode) {
		this.reportRunMode = runMode;
	}

	public Integer getIpPrimaryOrg() {
		return ipPrimaryOrg;
	}

	public Integer getIpClientOrg() {
		// A run without a client organisation is a run for the primary organisation.
		return ipClientOrg != null ? ipClientOrg : ipPrimaryOrg;
	}

	public Integer getIpPerson() {
		return ipPerson;
	}

	public Integer getIpRequestor() {
		return ipRequestor;
	}

	public String getRequestorTypeCode() {
		return requestorTypeCode;
	}

	public String getRemoteHost() {
		return remoteHost;
	}

	public LanguageInfo getLanguageInfo() {
		// Created lazily with no language and multi-language off when none was set, so this getter
		// never returns null.
		if (languageInfo == null) {
			languageInfo = new LanguageInfoImpl(null, false);
		}
		return languageInfo;
	}

	public String getLocalTimeZoneCode() {
		return localTimeZoneCode;
	}

	public String getDateFormatCode() {
		OrgCache orgCache = OrgCache.getInstance();
		// Looked up for the effective client organisation, which is the primary one when no client
		// organisation is set.
		String dateFormat = orgCache.getOrgParm(getIpClientOrg(), "DATEFORMAT");
		// A client organisation without a date format of its own uses that of the primary one.
		if ((dateFormat == null || "SYSTEM".equals(dateFormat)) && ipPrimaryOrg != null && !ipPrimaryOrg.equals(getIpClientOrg())) {
			dateFormat = orgCache.getOrgParm(ipPrimaryOrg, "DATEFORMAT");
		}
		// Can still be null or SYSTEM when the primary organisation has no format either; it is
		// returned as is.
		return dateFormat;
	}

	public SimpleDateFormat makeDateFormatter(String day, String month, String year, String dateFormat, String separator) {
		// Combines this run's date format code with the caller's parts, format and separator; the
		// session context overrides this method.
		return UtilString.makeFormatter(day, month, year, getDateFormatCode(), dateFormat, separator);
	}

	public ConnectionContext getDbContext() {
		return dbContext;
	}

	public void setDbContext(ConnectionContext dbContext) {
		this.dbContext = dbContext;
	}

	public ReportInstanceBean getRunInstance() {
		return runInstance;
	}

	public void setRunInstance(ReportInstanceBean runInstance) {
		this.runInstance = runInstance;
	}

	public boolean isCreateInstance() {
		return createInstance;
	}

	public void setCreateInstance(boolean createInstance) {
		this.createInstance = createInstance;
	}

	public boolean isCreateXMLDocument() {
		return createXMLDocument;
	}

	public void setCreateXMLDocument(boolean createXMLDocument) {
		this.createXMLDocument = createXMLDocument;
	}

	public boolean isDisableSourceFilters() {
		return disableSourceFilters;
	}

	public void setDisableSourceFilters(boolean disableSourceFilters) {
		this.disableSourceFilters = disableSourceFilters;
	}

	public boolean isForceRefresh() {
		return forceRefresh;
	}

	public void setForceRefresh(boolean forceRefresh) {
		this.forceRefresh = forceRefresh;
	}

	/**
	 * Synchronized with the image and binary methods, so a formatter is built at most once per
	 * field for each report state.
	 */
	public synchronized DataFormatter getFormatter(Integer fieldId) {
		// reportStateUpdated sets the map to null, and it is recreated here on the next request.
		if (formatters == null) {
			formatters = new HashMap<Integer, DataFormatter>();
		}
		DataFormatter formatter = formatters.get(fieldId);
		if (formatter == null) {
			ReportFieldBean field = report.getFields().get(fieldId);
			ReportFieldTemplateBean template = report.getTemplateForField(fieldId);
			// The field and its template come from the report as it is now; the formatter is also
			// given the effective client organisation.
			formatter = new DataFormatter(new ReportLevelFilterContext(report), template, field, false, null, getIpClientOrg());
			// Cached by field id; changes to the field formats are picked up only after
			// reportStateUpdated clears the map.
			formatters.put(fieldId, formatter);
		}
		return formatter;
	}

	public synchronized void addEmbeddedImage(BinaryObject image) {
		if (image != null) {
			// Keyed by unique key: a second image with the same key replaces the first but keeps
			// the first's place in the insertion order.
			embeddedImages.put(image.getUniqueKey(), image);
		}
	}

	public synchronized BinaryObject getEmbeddedImage(String key) {
		if (key == null) {
			return null;
		}
		BinaryObject image = embeddedImages.get(key);
		if (image == null && report != null) {
			// Images of an earlier rendering of the report are still in its binary storage.
			image = report.getBinaryObject(key);
		}
		return image;
	}

	public synchronized Collection<BinaryObject> getEmbeddedImages() {
		// Returns a copy in insertion order, so callers can iterate it while rendering adds more
		// images.
		return new ArrayList<BinaryObject>(embeddedImages.values());
	}

	public synchronized void addEmbeddedBinary(BinaryObject binary) {
		if (binary != null) {
			embeddedBinaries.put(binary.getUniqueKey(), binary);
		}
	}

	public synchronized Collection<BinaryObject> getEmbeddedBinaries() {
		return new ArrayList<BinaryObject>(embeddedBinaries.values());
	}

	public synchronized void reportStateUpdated() {
		// Clears all three caches together. Images from an earlier rendering can still be found
		// through getEmbeddedImage, which falls back to the report's binary storage.
		formatters = null;
		embeddedImages.clear();
		embeddedBinaries.clear();
	}
}
