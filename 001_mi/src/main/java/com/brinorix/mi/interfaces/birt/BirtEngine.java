package com.brinorix.mi.interfaces.birt;

import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.util.BinaryObject;
import com.brinorix.mi.util.BirtDataSet;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

/**
 * The report design engine: it loads report designs, points them at a data source, runs them and
 * renders them. The implementation is loaded by class name (see BirtEngineLoader).
 */
public interface BirtEngine {

	/**
	 * Starts the engine (once per application).
	 *
	 * @param configuration the settings of the engine (e.g. BirtResourcePath); the engine adds
	 *                      its own (BirtHomePath), so the map must be modifiable
	 */
	public void initialise(Map<String, String> configuration) throws Exception;

	/**
	 * Stops the engine.
	 */
	public void shutdown() throws Exception;

	/**
	 * The version of the adapter between the application and the engine.
	 */
	public String getAdapterVersion();

	/**
	 * The newest version of report design the engine reads.
	 */
	public String getMaxReportVersion();

	/**
	 * Whether the engine reads report designs of the given version.
	 */
	public boolean supportsReportVersion(String version);

	/**
	 * The output formats the engine renders.
	 */
	public ArrayList<BirtEmitter> getSupportedEmitters();

	/**
	 * The output format of the given name (matched without regard to case), or null.
	 */
	public BirtEmitter getEmitterInfo(String format);

	/**
	 * A setting of the engine (BirtHomePath, BirtResourcePath, ...).
	 */
	public String getConfigurationOption(String key);

	/**
	 * Reads a report design.
	 */
	public BirtReport loadBirtReport(InputStream is) throws Exception;

	/**
	 * The image files the design refers to.
	 */
	public ArrayList<BirtReportImage> getReportImages(BirtReport report) throws Exception;

	/**
	 * Points the design's references to an image at another file.
	 */
	public void updateReportImage(BirtReport report, BirtReportImage image, String newFileName) throws Exception;

	/**
	 * The parameters of the design.
	 */
	public ArrayList<BirtReportParameter> getReportParameters(BirtReport report) throws Exception;

	/**
	 * Points the data source of the design at a JDBC connection.
	 */
	public void convertReport(BirtReport report, String jdbcDriver, String jdbcURL, String jdbcUser, String jdbcPassword) throws Exception;

	/**
	 * The design as it is stored.
	 */
	public byte[] serialiseReport(BirtReport report) throws Exception;

	/**
	 * Runs the design with the values of the report's prompt filters as its parameters.
	 *
	 * @return the report document, or null when the run failed (the error is set on the report)
	 */
	public BirtDataSet runReport(BirtReport report, ReportWrapperBean rwb) throws Exception;

	/**
	 * The number of pages of a report document.
	 */
	public long getReportPageCount(BirtDataSet dataSet) throws Exception;

	/**
	 * Renders the report document of the report as HTML to be placed in a page.
	 *
	 * @param imgMap         receives the images of the output by key
	 * @param imageURL       the URL the images are linked with
	 * @param singlePage     whether all pages are rendered (or only the current one)
	 * @param emitterOptions options of the output, or null
	 */
	public String exportReportHtml(ReportWrapperBean rwb, Map<String, BinaryObject> imgMap, String imageURL, boolean singlePage,
			Map<String, Object> emitterOptions) throws Exception;

	/**
	 * Renders the report document of the report in an output format.
	 *
	 * @param emitterOptions options of the output, or null
	 */
	public byte[] exportReport(ReportWrapperBean rwb, String format, Map<String, Object> emitterOptions) throws Exception;
}
