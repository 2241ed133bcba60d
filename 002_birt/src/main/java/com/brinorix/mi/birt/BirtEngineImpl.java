/*
 * Adapts the BIRT report engine to the application's report interfaces. The engine, its emitter
 * list and the highest readable design version live in static state shared by every instance.
 * initialise creates that state once and shutdown releases it, so initialise must run before any
 * method that uses the engine. Designs are loaded from streams into BirtReportImpl wrappers,
 * edited in memory (images, parameters, data sources) and written back by serialiseReport.
 * runReport runs a design into report document bytes, which the page count and the HTML and format
 * exports reopen through IReportDocWrapper to render or extract.
 */
package com.brinorix.mi.birt;

import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.interfaces.birt.BirtEmitter;
import com.brinorix.mi.interfaces.birt.BirtEngine;
import com.brinorix.mi.interfaces.birt.BirtReport;
import com.brinorix.mi.interfaces.birt.BirtReportImage;
import com.brinorix.mi.interfaces.birt.BirtReportParameter;
import com.brinorix.mi.util.BinaryObject;
import com.brinorix.mi.util.BirtDataSet;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.UtilString;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.report.engine.api.EmitterInfo;
import org.eclipse.birt.report.engine.api.IDataExtractionTask;
import org.eclipse.birt.report.engine.api.IResultSetItem;
import org.eclipse.birt.report.engine.api.EngineConfig;
import org.eclipse.birt.report.engine.api.HTMLActionHandler;
import org.eclipse.birt.report.engine.api.HTMLRenderOption;
import org.eclipse.birt.report.engine.api.IGetParameterDefinitionTask;
import org.eclipse.birt.report.engine.api.IParameterDefnBase;
import org.eclipse.birt.report.engine.api.IParameterGroupDefn;
import org.eclipse.birt.report.engine.api.IRenderOption;
import org.eclipse.birt.report.engine.api.IRenderTask;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IReportEngineFactory;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.engine.api.IRunTask;
import org.eclipse.birt.report.engine.api.IScalarParameterDefn;
import org.eclipse.birt.report.engine.dataextraction.CSVDataExtractionOption;
import org.eclipse.birt.report.engine.api.RenderOption;
import org.eclipse.birt.report.model.api.DataSetHandle;
import org.eclipse.birt.report.model.api.DataSourceHandle;
import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.DesignEngine;
import org.eclipse.birt.report.model.api.DesignFileException;
import org.eclipse.birt.report.model.api.ElementFactory;
import org.eclipse.birt.report.model.api.ErrorDetail;
import org.eclipse.birt.report.model.api.ModuleUtil;
import org.eclipse.birt.report.model.api.OdaDataSetHandle;
import org.eclipse.birt.report.model.api.OdaDataSourceHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.SessionHandle;
import org.eclipse.birt.report.model.api.SlotHandle;
import org.eclipse.birt.report.model.parser.DesignSchemaConstants;

public class BirtEngineImpl implements BirtEngine {
	
	private static Logger log = Logger.getLogger(BirtEngineImpl.class);
	
	/**
	 * Holds the map from the first initialise call. A non-null value marks the engine as started,
	 * and shutdown sets it back to null so that a later initialise starts the engine again.
	 */
	private static Map<String, String> configuration = null;
	
	private static IReportEngine engine = null;
	private static String reportVersion = null;
	/**
	 * One wrapper for each emitter the engine reported at start-up; getEmitterInfo searches this
	 * list.
	 */
	private static ArrayList<BirtEmitter> emitters = null;
	
	private static final int BUF_SIZE = 32500;
	
	/**
	 * Delegates to a static synchronized method so that callers on different instances are
	 * serialised on the class lock.
	 */
	public void initialise(Map<String, String> configuration) throws Exception {
		initialiseImpl(configuration);
	}
	
	/**
	 * Only the first call since start or since the last shutdown has any effect; later calls
	 * return at once and their map is ignored.
	 */
	private static synchronized void initialiseImpl(Map<String, String> configuration) throws Exception {
		if(BirtEngineImpl.configuration != null) {
			return; // Already initialised
		}
		
		log.debug("Starting BIRT Adapter initialisation");
		// Derives the engine home from where the BIRT model classes were loaded. For example, a
		// jar at /opt/app/birt/lib/model.jar gives /opt/app/birt, because a parent folder named
		// lib is skipped.
		URL url = DesignSchemaConstants.class.getProtectionDomain().getCodeSource().getLocation();
		File fi = new File(url.toURI());
		File p = fi.getParentFile();
		if (p.getName().equals("lib")) {
			p = p.getParentFile();
		}
		log.debug("Setting birt home to " + p);
		// Writes into the caller's own map, so getConfigurationOption("BirtHomePath") returns the
		// derived path afterwards.
		configuration.put("BirtHomePath", p.getCanonicalPath());
		BirtEngineImpl.configuration = configuration; // This will make the configuration available to instance methods
		
		EngineConfig config = new EngineConfig();
		config.setEngineHome(configuration.get("BirtHomePath"));
		// The platform must be started before the engine factory can be created from it.
		Platform.startup(config);
		IReportEngineFactory factory = (IReportEngineFactory) Platform.createFactoryObject("org.eclipse.birt.report.engine.ReportEngineFactory");
		engine = factory.createReportEngine(config);
		reportVersion = ModuleUtil.getReportVersion();
		
		// Generate the emitter list
		emitters = new ArrayList<BirtEmitter>();
		EmitterInfo[] earr = engine.getEmitterInfo();

		if (earr != null) {
			for (EmitterInfo em : earr) {
				emitters.add(new BirtEmitterImpl(em));
			}
		}
		
		log.debug("BIRT Adapter initialisation complete");
	}
	
	public void shutdown() throws Exception {
		shutdownImpl();
	}
	
	/**
	 * Errors from destroying the engine or stopping the platform are only logged, and
	 * configuration is reset either way.
	 */
	private static synchronized void shutdownImpl() throws Exception {
		if (configuration == null) {
			return; // Nothing initialised, just return
		}
		
		try {
			engine.destroy();
			Platform.shutdown();
		} catch(Exception e) {
			log.debug("Error shutting down BIRT engine: " + e);
		}
		configuration = null;
	}
	
	public String getAdapterVersion() {
		return "2.5.2";
	}
	
	/**
	 * Compares dotted numeric versions part by part and returns the first nonzero difference. Only
	 * the common prefix counts, so "3.2" against "3.2.20" gives 0, and "3.10" against "3.2" gives
	 * 8. A non-numeric part makes parseInt throw NumberFormatException.
	 */
	private int compareVersions(String version1, String version2) {
		String[] sarr1 = version1.split("\\.");
		String[] sarr2 = version2.split("\\.");
		
		for (int i=0; i < sarr1.length && i < sarr2.length; i++) {
			// Compare each part as integers
			int v1 = Integer.parseInt(sarr1[i]);
			int v2 = Integer.parseInt(sarr2[i]);
			int cmp = v1 - v2;
			
			if (cmp != 0) {
				return cmp;
			}
		}
		// They are the same so far, so return 0
		return 0;
	}
	
	public String getMaxReportVersion() {
		return reportVersion;
	}
	
	/**
	 * True when the version is at or below the engine's maximum; for example "3.2.14" against
	 * "3.2.20" gives -6, so it is supported.
	 */
	public boolean supportsReportVersion(String version) {
		// Compare it with the max version
		int cmp = compareVersions(version, getMaxReportVersion());
		return cmp <= 0;
	}
	
	public ArrayList<BirtEmitter> getSupportedEmitters() {
		return emitters;
	}
	
	/**
	 * Returns the first emitter whose format equals the argument ignoring case, so "PDF" finds
	 * "pdf"; returns null when none matches.
	 */
	public BirtEmitter getEmitterInfo(String format) {
		for (BirtEmitter emitter : emitters) {
			if (emitter.getFormatType().equalsIgnoreCase(format)) {
				return emitter;
			}
		}
		return null;
	}
	
	public String getConfigurationOption(String key) {
		return configuration.get(key);
	}
	
	/**
	 * Each call opens the design in a new design session, with no file name. An
	 * unsupported-version error is turned into a Struts global error, and any other design error
	 * is rethrown unchanged.
	 */
	public BirtReportImpl loadBirtReport(InputStream is) throws Exception {
		log.debug("Entering loadBirtReport()");
		SessionHandle session = new DesignEngine(null).newSessionHandle(null);
		ReportDesignHandle design = null;
		
		try {
			design = session.openDesign((String) null, is);// Open the design file
		}catch(DesignFileException e) {
			List<ErrorDetail> l = e.getErrorList();
			
			for(ErrorDetail ed : l) {
				if (ed.getErrorCode().equals("Error.DesignParserException.UNSUPPORTED_VERSION")) {// Give the unsupported version error
					log.warn("Unsupported BIRT file version: " + ed.getMessage());
					log.info("Max supported version: " + this.getMaxReportVersion());
					throw new ActionErrorsException("org.apache.struts.action.GLOBAL_ERROR", new ActionError("error.reports.birt.unsupported.version"));
				}
			}
			
			// Per the checks above it would appear there was not an error related to a different version
			throw e; // Throw the original exception
		}
		
		BirtReportImpl rpt = new BirtReportImpl(design);
		
		log.debug("loadBIRTDesign() completed successfully");
		
		return rpt;
	} 
	
	/**
	 * Lists the background image name of each master page that has one, in master page order;
	 * pages without a background add nothing.
	 */
	public ArrayList<BirtReportImage> getReportImages(BirtReport be) throws Exception {
		log.debug("Entering getReportImages()");
        BirtReportImpl rpt = (BirtReportImpl) be;
        ReportDesignHandle design = rpt.getDesign();
		
		SlotHandle slh = design.getMasterPages();
		DesignElementHandle deh = null;
		String bg = null;
		ArrayList<BirtReportImage> images = new ArrayList<BirtReportImage>();
		
		for (int i=0; i<slh.getCount(); i++) {
			deh = slh.get(i);
			bg = (String) deh.getProperty("backgroundImage");
			
			if (bg != null) {
				bg = bg.replaceAll("\\\\\\\\", "\\\\");// Change any double backslashes to single
				images.add(new BirtReportImageImpl(bg));
			}
		}
		
		log.debug("getReportImages() completed successfully");
        
        return images;
	}
	
	/**
	 * Renames the background on every master page whose normalised name equals the image's file
	 * name. The change is made only to the in-memory design, and it appears in serialiseReport
	 * output.
	 */
	public void updateReportImage(BirtReport be, BirtReportImage image, String newFileName) throws Exception {
		log.debug("Entering updateReportImage()");
        BirtReportImpl rpt = (BirtReportImpl) be;
        ReportDesignHandle design = rpt.getDesign();
		
		SlotHandle slh = design.getMasterPages();
		DesignElementHandle deh = null;
		String bg = null;
		
		for (int i=0; i<slh.getCount(); i++) {
			deh = slh.get(i);
			bg = (String) deh.getProperty("backgroundImage");
			
			if (bg != null) {
				// The name is normalised the same way as in getReportImages, so a name returned
				// there compares equal here.
				bg = bg.replaceAll("\\\\\\\\", "\\\\");// Change any double backslashes to single
				if (bg.equals(image.getFileName())) {
					// The loop continues after a match, so several pages that share one image all
					// get the new name.
					deh.setProperty("backgroundImage", newFileName);
				}
			}
		}

		log.debug("updateReportImage() completed successfully");
	}
	
	/**
	 * Builds a runnable from the design and asks a parameter definition task for its definitions.
	 * Each scalar definition becomes a BirtReportParameterImpl carrying its type, default value
	 * and display texts.
	 */
	public ArrayList<BirtReportParameter> getReportParameters(BirtReport be) throws Exception {
		log.debug("Entering getReportParameters()");
        BirtReportImpl rpt = (BirtReportImpl) be;
        ReportDesignHandle design = rpt.getDesign();
		
		IReportRunnable irr = engine.openReportDesign(design);
		IGetParameterDefinitionTask task = engine.createGetParameterDefinitionTask(irr);
		Iterator<IParameterDefnBase> it = task.getParameterDefns(true).iterator();
		// Counts only scalar parameters, so the IDs stay consecutive when group entries are
		// skipped; two parameters get IDs 1 and 2.
		int id = 0;
		IParameterDefnBase param = null;
		IScalarParameterDefn scalar = null;
		ArrayList<BirtReportParameter> parms = new ArrayList<BirtReportParameter>();
		BirtReportParameterImpl p = null;
		
		while (it.hasNext()) {
			param = it.next();
			
			if (param instanceof IParameterGroupDefn) {
				// Skip groups
				continue;
			}
			
			scalar = (IScalarParameterDefn) param;
			log.debug("Parameter Name: " + param.getName());
			log.debug("DataType:       " + scalar.getDataType());
			
			p = new BirtReportParameterImpl();
			
			// Map datatypes
			switch(scalar.getDataType()) {
				case IScalarParameterDefn.TYPE_STRING:
					p.setDataType(BirtReportParameter.DataType.TEXT);
					break;
				case IScalarParameterDefn.TYPE_INTEGER:
					p.setDataType(BirtReportParameter.DataType.INTEGER);
					break;
				case IScalarParameterDefn.TYPE_FLOAT:
				case IScalarParameterDefn.TYPE_DECIMAL:
					p.setDataType(BirtReportParameter.DataType.DECIMAL);
					break;
				case IScalarParameterDefn.TYPE_DATE:
				case IScalarParameterDefn.TYPE_DATE_TIME:
					p.setDataType(BirtReportParameter.DataType.DATE);
					break;
				case IScalarParameterDefn.TYPE_BOOLEAN:
					p.setDataType(BirtReportParameter.DataType.BOOLEAN);
					break;
				default:
					p.setDataType(BirtReportParameter.DataType.TEXT);// Unknown types default to text
					break;
			}
			
			p.setDefaultValue(task.getDefaultValue(param));
			p.setName(scalar.getName());
			p.setDisplayName(scalar.getDisplayName());
			p.setHelpText(scalar.getHelpText());
			p.setPromptText(scalar.getPromptText());
			p.setParameterId(new Integer(++id));// IDs start at 1
			
			parms.add(p);
		}
		
		log.debug("getReportParameters() completed successfully");
        
        return parms;
	}
	
	/**
	 * Sources already named with the reserved name get the new driver, URL, user and password in
	 * place, and at most one source with any other name is allowed. When that one other source
	 * exists and no reserved source does, a new JDBC source under the reserved name is added and
	 * the ODA data sets are moved to it. Examples: [reserved, other] updates only the reserved
	 * source; [other] adds the new source; [other, other2] throws; no sources changes nothing.
	 */
	public void convertReport(BirtReport be, String jdbcDriver, String jdbcURL, String jdbcUser, String jdbcPassword) throws Exception {
		log.debug("Entering convertReport()");
        BirtReportImpl rpt = (BirtReportImpl) be;
        ReportDesignHandle design = rpt.getDesign();
		ElementFactory elementFactory = design.getElementFactory();

		log.debug("Existing DataSources: " + design.getDataSources().getCount());
		log.debug("Existing DataSets: " + design.getDataSets().getCount());
		
		// Are there any existing data sources? It depends on the "YellowfinSource" name
		int yfSources = 0;
		int otherSources = 0;
		Iterator<DataSourceHandle> it = design.getDataSources().iterator();
		DataSourceHandle dsh = null;
		
		while(it.hasNext()) {
			dsh = it.next();
			
			if("YellowfinSource".equals(dsh.getName())) {
				// Assume this is a YF source that we can modify the credentials for rather than recreating
				yfSources++;
				
				dsh.setProperty("odaDriverClass", jdbcDriver);
				dsh.setProperty("odaURL", jdbcURL);
				dsh.setProperty("odaUser", jdbcUser);
				dsh.setProperty("odaPassword", jdbcPassword);
			}else{
				// The check runs before the count is increased, so the second non-reserved source
				// raises the error, whatever reserved sources came before it.
				if(otherSources > 0) {
					// Only one other data source is supported
					throw new ActionErrorsException("org.apache.struts.action.GLOBAL_ERROR", new ActionError("error.reports.birt.onedatasource"));
				}
				otherSources++;
			}
		}
		
		// The existing non-reserved source is left in the design; only the data sets are
		// repointed.
		if(otherSources > 0 && yfSources == 0) {// This is the new datasource
			OdaDataSourceHandle dsrc = elementFactory.newOdaDataSource("YellowfinSource", "org.eclipse.birt.report.data.oda.jdbc");
			dsrc.setProperty("odaDriverClass", jdbcDriver);
			dsrc.setProperty("odaURL", jdbcURL);
			dsrc.setProperty("odaUser", jdbcUser);
			dsrc.setProperty("odaPassword", jdbcPassword);
	
			design.getDataSources().add(dsrc);
			
			// All the datasets need to be updated to point to this new source as well
			Iterator<DataSetHandle> dsit = design.getDataSets().iterator();
			DataSetHandle dseth = null;
			
			while(dsit.hasNext()) {
				dseth = dsit.next();
				// Only ODA data sets have a data source to repoint; data sets of other kinds keep
				// their source.
				if(dseth instanceof OdaDataSetHandle) {
					((OdaDataSetHandle) dseth).setDataSource("YellowfinSource");
				}
			}
		}

		log.debug("convertReport() completed successfully");
	}
	
	public byte[] serialiseReport(BirtReport be) throws Exception {
		BirtReportImpl rpt = (BirtReportImpl) be;
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		rpt.getDesign().serialize(baos);
		
		return baos.toByteArray();
	}

	/**
	 * Runs the design with the wrapper's filter values into a temporary report document file and
	 * returns that file's bytes together with the first data set's query text. On a run error it
	 * sets an SQL run error and the query on the wrapper and returns null.
	 */
	public BirtDataSet runReport(BirtReport be, ReportWrapperBean rwb) throws Exception {
		log.debug("Entering runReport()");
        BirtReportImpl rpt = (BirtReportImpl) be;
        ReportDesignHandle handle = rpt.getDesign();
		
		IReportRunnable design = engine.openReportDesign(handle);
		
		String sql = "";
		
		// Take the query text of the first data set
		Iterator<DataSetHandle> it = handle.getModuleHandle().getAllDataSets().iterator();
		if (it.hasNext()) {
			OdaDataSetHandle dataSet = (OdaDataSetHandle) it.next();
			sql = dataSet.getQueryText();
		}
		
		// The report is all set up, now get a task ready
		log.debug("Creating BIRT Task....");
		IRunTask task = engine.createRunTask(design);
		
		// Now pass in the report paramaters
		Iterator<Object> fit = rwb.getFilters().keySet().iterator();
		Object key = null;
		Object value = null;
		BirtReportParameter param = null;
		ReportFilterBean filb = null;
		
		while(fit.hasNext()) {
			key = fit.next();
			
			param = (BirtReportParameter) rwb.getFilters().get(key);
			filb = rwb.getAltPromptFilter(key);
			
			log.debug("Display Name: " + param.getName());
			log.debug("Assigned Value: " + filb.getValueDataOne());
			
			value = null;
			
			// Converts the entered text by parameter type: INTEGER "42" becomes Integer 42,
			// DECIMAL "1.50" becomes a BigDecimal with scale 2, and BOOLEAN is true only for
			// "true" in any case, so "yes" gives false. Unparseable numeric text throws
			// NumberFormatException.
			switch(param.getDataType()) {
				case BOOLEAN:
					value = new Boolean(filb.getValueDataOne());
					break;
				case DECIMAL:
					value = new BigDecimal(filb.getValueDataOne());
					break;
				case INTEGER:
					value = new Integer(filb.getValueDataOne());
					break;
				case TEXT:
					value = filb.getValueDataOne();
					break;
				case DATE:
					value = UtilString.dateValueOf(filb.getValueDataOne());
					break;
				default:
					break;
			}
			
			task.setParameterValue(param.getName(), value);
		}
		
		// Do the business
		File f = File.createTempFile("birt", ".tmp");
		f.deleteOnExit();
		log.debug("Temp file: " + f.getCanonicalPath());
		task.run(f.getCanonicalPath());
		
		// Now that the report has been created as a binary file we need to create the stream used later by IReportDocWrapper
		if(task.getErrors().size() > 0) {
			BirtException bex = (BirtException) task.getErrors().get(0);// Only the first error is reported
			log.error("Error retrieving results: " + bex);
			bex.printStackTrace();
			
			rwb.setRunError(ReportWrapperBean.RunError.RUN_SQLERROR);
			rwb.setLastSQLQuery(sql);
			task.close();
			f.delete();
			return null;
		}
		
		task.close();
		
		// Now copy the result file to a ByteArrayOutputStream
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		FileInputStream fis = new FileInputStream(f);
		// copyAllData leaves both streams open, so the file stream is closed here before the file
		// is deleted.
		this.copyAllData(fis, baos);
		fis.close();
		f.delete();
		
		log.debug("runReport() completed successfully");
		
		return new BirtDataSet(baos.toByteArray(), sql);
	}
	
	/**
	 * Reopens the document bytes produced by runReport and reads their page count; any failure is
	 * logged and returns -1 instead of throwing.
	 */
	public long getReportPageCount(BirtDataSet bds) throws Exception {
		try {
			IReportDocWrapper wrapper = new IReportDocWrapper(engine, bds.getReportDocData());
			long count = wrapper.getDocument().getPageCount();
			wrapper.close();
			return count;
		}catch(Exception e) {
			log.error(e);
			
			return -1;
		}
	}
	
	/**
	 * Renders the stored report document as embeddable HTML in memory. BirtImageHandler stores the
	 * images the output refers to in imgMap and links them through imageURL or its default.
	 */
	public String exportReportHtml(ReportWrapperBean rwb, Map<String, BinaryObject> imgMap, String imageURL, boolean singlePage, Map<String, Object> emitterOptions) throws Exception {
		BirtDataSet ds = (BirtDataSet) (Object) rwb.getDataSet();
		
		IReportDocWrapper wrapper = new IReportDocWrapper(engine, ds.getReportDocData());
		
		BirtImageHandler imageHandler = new BirtImageHandler(rwb.getReportHeader().getReportId(), imgMap, imageURL);
		
		HTMLRenderOption options = new HTMLRenderOption();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		options.setEmbeddable(true);
		options.setOutputStream(baos);
		options.setOutputFormat("html");
		options.setActionHandler(new HTMLActionHandler());
		options.setImageHandler(imageHandler);
		
		// Now apply custom emitter options
		if(emitterOptions != null) {
			for (String key : emitterOptions.keySet()) {
				options.setOption(key, emitterOptions.get(key));
			}
		}
		
		IRenderTask rtask = engine.createRenderTask(wrapper.getDocument());// Fill from the report document
		rtask.setRenderOption(options);
		
		// A true flag renders every page into one HTML output. Otherwise only the page at the
		// wrapper's display offset is rendered, so offset 0 gives page 1.
		if (singlePage) {
			rtask.setPageRange("ALL");
		}else {
			rtask.setPageNumber(rwb.getReportDisplayOffset() + 1);// Page numbers are 1 based, not 0 based
		}
		
		try {
			rtask.render();
		} finally {
			rtask.close();
			
			wrapper.close();
		}
		
		return baos.toString("UTF-8");// BIRT HTML output is UTF-8
	}
	
	/**
	 * Exports the stored report document in the named format. "csv" and "txt" (exact case) return
	 * the rows of the first result set, or an empty array when there is none. Any other format is
	 * rendered by the emitter registered for that format name.
	 */
	public byte[] exportReport(ReportWrapperBean rwb, String format, Map<String, Object> emitterOptions) throws Exception {
		BirtDataSet ds = (BirtDataSet) (Object) rwb.getDataSet();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		IReportDocWrapper wrapper = new IReportDocWrapper(engine, ds.getReportDocData());
		if ("csv".equals(format) || "txt".equals(format)) {
			// No emitter writes values alone: the rows of the report's first result set, by the
			// engine's CSV data extraction (tab separated for text).
			IDataExtractionTask extraction = engine.createDataExtractionTask(wrapper.getDocument());
			List<?> resultSets = extraction.getResultSetList();
			if (!resultSets.isEmpty()) {
				extraction.selectResultSet(((IResultSetItem) resultSets.get(0)).getResultSetName());
				CSVDataExtractionOption extractionOptions = new CSVDataExtractionOption();
				extractionOptions.setExtension("org.eclipse.birt.report.engine.dataextraction.csv");
				extractionOptions.setSeparator("csv".equals(format) ? "," : "\t");
				extractionOptions.setOutputStream(baos);
				extraction.extract(extractionOptions);
			}
			extraction.close();
			wrapper.close();
			return baos.toByteArray();
		}
		IRenderTask rtask = engine.createRenderTask(wrapper.getDocument());
		IRenderOption options = new RenderOption();
		
		options.setOutputFormat(format);
		options.setOutputStream(baos);
		
		// Now modify the options based on the emitter
		BirtEmitterImpl emitter = (BirtEmitterImpl) getEmitterInfo(format);
		
		// Emitter specific options
		if("org.uguess.birt.report.engine.emitter.xls".equals(emitter.getInfo().getID())) {
			options.setOption("fixed_column_width", new Integer(20));
		}
		
		// Now apply custom emitter options
		if (emitterOptions != null) {
			for (String key : emitterOptions.keySet()) {
				options.setOption(key, emitterOptions.get(key));
			}
		}
		
		rtask.setRenderOption(options);// Apply the "options"
		
		try {
			rtask.render();
		} finally {
			rtask.close();
			
			wrapper.close();
		}
		
		return baos.toByteArray();
	}
	
	/**
	 * Copies until read returns -1, and a zero-length read simply loops again. Neither stream is
	 * closed here, so closing them is the caller's job.
	 */
	private void copyAllData(InputStream is, OutputStream os) throws IOException {
		byte[] buf = new byte[BirtEngineImpl.BUF_SIZE];
		int n = 0;
		
		while((n = is.read(buf)) >= 0) {
			os.write(buf, 0, n);
		}
	}
}
