package com.brinorix.report;

import com.brinorix.mi.data.ReportInstanceBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.process.ReportRunner.RunMode;
import com.brinorix.mi.util.BinaryObject;
import com.brinorix.mi.util.DataFormatter;
import com.brinorix.pool.context.interfaces.ConnectionContext;
import com.brinorix.util.LanguageInfo;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Collection;

/**
 * Everything a report run and its rendering need to know besides the report definition itself:
 * who asks for the report, for which organisations, in which run mode, language and time zone,
 * and the images and binaries that rendering produced for the output.
 */
public interface ReportContext extends Serializable {

	/** The report (definition and, after a run, its results) this context is about. */
	public ReportWrapperBean getReport();

	public RunMode getReportRunMode();

	public void setReportRunMode(RunMode runMode);

	/** The organisation the report belongs to. */
	public Integer getIpPrimaryOrg();

	/** The client organisation the report is run for (the primary one when there is none). */
	public Integer getIpClientOrg();

	/** The person running the report, null when no person does (e.g. an FTP broadcast). */
	public Integer getIpPerson();

	/** Id of the requestor, a person or another entity depending on the requestor type. */
	public Integer getIpRequestor();

	/** PERSON, or the kind of entity that requested the run (FTP, SOURCE_FILTER ...). */
	public String getRequestorTypeCode();

	public String getRemoteHost();

	public LanguageInfo getLanguageInfo();

	/** Time zone code of the requestor, used for the run date and date filters. */
	public String getLocalTimeZoneCode();

	/** DATEFORMAT setting that applies to this run. */
	public String getDateFormatCode();

	public SimpleDateFormat makeDateFormatter(String day, String month, String year, String dateFormat, String separator);

	/** Connection context used when opening the source connection, null for the default one. */
	public ConnectionContext getDbContext();

	/** Report instance being replayed, null for a fresh run. */
	public ReportInstanceBean getRunInstance();

	public boolean isCreateInstance();

	public boolean isCreateXMLDocument();

	public boolean isDisableSourceFilters();

	public boolean isForceRefresh();

	public void setForceRefresh(boolean forceRefresh);

	/** Formatter for the values of the given report field, built once per report state. */
	public DataFormatter getFormatter(Integer fieldId);

	public void addEmbeddedImage(BinaryObject image);

	public BinaryObject getEmbeddedImage(String key);

	public Collection<BinaryObject> getEmbeddedImages();

	public void addEmbeddedBinary(BinaryObject binary);

	public Collection<BinaryObject> getEmbeddedBinaries();

	/** To be called whenever the report definition or its results changed, so cached output is dropped. */
	public void reportStateUpdated();
}
