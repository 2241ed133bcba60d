package com.brinorix.mi.charting;

import com.brinorix.mi.data.ReportImageItemBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.process.MIImageProcess;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.DBAction;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.sql.Timestamp;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionErrors;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.Dataset;
import org.jfree.data.general.PieDataset;
import org.jfree.data.xy.XYDataset;

/**
 * Draws a small plain picture of a report's default chart, for the activity stream and for
 * broadcasts: the chart's data as bars, a pie or lines, without titles, legend or labels.
 */
public class ChartSummaryGenerator {
	private static final Logger log = Logger.getLogger(ChartSummaryGenerator.class);

	public static final int WIDTH = 400;
	public static final int HEIGHT = 200;

	/**
	 * Saves the picture of the report's default chart as an image item of the organisation and
	 * returns its id; null when the report has no chart data that can be drawn plainly.
	 */
	public static Integer saveSimpleChart(DBAction action, ReportWrapperBean report, Integer ipOrg) throws ActionErrorsException {
		Integer chartId = report.getDefaultChartId();
		if (chartId == null || chartId.intValue() == 0)
			return null;
		JFreeChart chart = createSimpleChart(report.getChartDataSet(chartId));
		if (chart == null)
			return null;

		try {
			BufferedImage image = chart.createBufferedImage(WIDTH, HEIGHT);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "png", out);
			byte[] data = out.toByteArray();

			ReportImageItemBean reportImage = new ReportImageItemBean();
			reportImage.setImageName("Simple Chart");
			reportImage.setImageDescription(report.getReportHeader().getReportName());
			reportImage.setImageTypeCode("SIMPLECHART");
			reportImage.setIpOrg(ipOrg);
			reportImage.setImageWidth(WIDTH);
			reportImage.setImageHeight(HEIGHT);
			reportImage.setUploadDate(new Timestamp(System.currentTimeMillis()));
			reportImage.setImageMimeType("image/png");
			reportImage.setFilename("simplechart.png");
			reportImage.setFilenameExtension("png");
			reportImage.setFileSize(data.length);
			if (report.sourceFiltersRequired())
				reportImage.setMapRefCode("SOURCEFILTERS");
			reportImage.setBinaryData(data);

			ActionErrors errors = MIImageProcess.saveImage(action, reportImage, false);
			if (errors != null)
				throw new ActionErrorsException(errors);
			return reportImage.getImageId();
		} catch (ActionErrorsException ae) {
			throw ae;
		} catch (Exception e) {
			log.error("Error saving simple chart: " + e, e);
			return null;
		}
	}

	/**
	 * A plain chart of the data set: a pie for pie data, bars for category data, lines for XY
	 * (time) data; null for any other data.
	 */
	static JFreeChart createSimpleChart(Dataset dataSet) {
		JFreeChart chart;
		if (dataSet instanceof PieDataset) {
			chart = ChartFactory.createPieChart(null, (PieDataset) dataSet, false, false, false);
		} else if (dataSet instanceof CategoryDataset) {
			chart = ChartFactory.createBarChart(null, null, null, (CategoryDataset) dataSet, PlotOrientation.VERTICAL, false, false, false);
		} else if (dataSet instanceof XYDataset) {
			chart = ChartFactory.createXYLineChart(null, null, null, (XYDataset) dataSet, PlotOrientation.VERTICAL, false, false, false);
		} else {
			return null;
		}
		chart.setBackgroundPaint(Color.WHITE);
		chart.getPlot().setBackgroundPaint(Color.WHITE);
		chart.getPlot().setOutlineVisible(false);
		chart.setAntiAlias(true);
		return chart;
	}
}
