package com.brinorix.mi.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.entity.CategoryItemEntity;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.plot.dial.DialPlot;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.time.Day;
import org.jfree.data.xy.DefaultXYZDataset;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.brinorix.mi.charting.AutoPlotPlot;
import com.brinorix.mi.charting.ChartUtil;
import com.brinorix.mi.charting.ColourRangeController;
import com.brinorix.mi.charting.CustomCategoryPlot;
import com.brinorix.mi.charting.CustomStackedBarRenderer;
import com.brinorix.mi.charting.CustomXYBubbleRenderer;
import com.brinorix.mi.charting.CylinderRenderer;
import com.brinorix.mi.charting.ImageSizePositionProportionPlot;
import com.brinorix.mi.charting.MultiCrossTabPlot;
import com.brinorix.mi.charting.SquarifiedTreemapPlot;
import com.brinorix.mi.charting.ValueNumberPlot;
import com.brinorix.mi.charting.ValueRangeProvider;
import com.brinorix.mi.charting.animation.AnimatableSVGGraphics2D;
import com.brinorix.mi.charting.trending.ChartTrendType;
import com.brinorix.mi.charting.trending.TrendEngine;
import com.brinorix.mi.charting.trending.TrendVariables;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ChartFieldBean;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.models.report.ChartGISFormatModel;
import com.brinorix.mi.models.report.ChartGISFormatModelSaveImpl;
import com.brinorix.mi.process.ReportFormatProcess;
import com.brinorix.mi.process.ReportFormatSaveProcess;
import com.brinorix.mi.util.CategoryDataSet;
import com.brinorix.mi.util.ChartObject;
import com.brinorix.mi.util.TimeSeriesDataSet;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.report.component.ReportChartComponent;
import com.brinorix.report.render.options.RenderOptions;

/**
 * The charts of a report, one kind each as the chart code tells them apart: the auto charts
 * (multi, value, tree map, group heat map; the trellis in ReportDesignTest) and the chart types
 * drawn from categories, pie sections, time series, points and a gauge; an auto chart that fits
 * no kind is not drawn; a forecast on a time series.
 */
public class ReportChartsTest {

	static final String SQL = "SELECT REGION, SUM(AMOUNT) AS TOTAL, COUNT(*) AS N FROM SALES GROUP BY REGION";

	/**
	 * A report on the query with the chart the chart builder's save (an AJAX action, refused
	 * without a licence) leaves: its type and the place of each field (heading, place); the
	 * chart drawn for it.
	 */
	static JFreeChart chart(String sql, String type, String... places) throws Exception {
		return drawn(session(sql, type, places));
	}

	/** The session whose report on display has that chart, run. */
	static ReportFixture.Session session(String sql, String type, String... places) throws Exception {
		ReportFixture.Session s = new ReportFixture.Session();
		s.sqlReport(sql);
		s.get("/MIPreChartBuilder.i4");
		ReportWrapperBean report = form(s).getRwb();
		ChartObject chart = report.getChart(null);
		chart.getChart().setChartType(type);
		for (ChartFieldBean f : new ArrayList<ChartFieldBean>(chart.getAllChartFieldsIdMap().values()))
			chart.removeChartField(f);
		Map<String, Integer> orders = new HashMap<String, Integer>();
		for (int i = 0; i < places.length; i += 2) {
			Integer order = orders.containsKey(places[i + 1]) ? orders.get(places[i + 1]) + 1 : 1;
			orders.put(places[i + 1], order);
			chart.addChartField(new ChartFieldBean(report.getReportId(), field(report, places[i]).getFieldId(), chart.getChart().getChartId(),
					places[i + 1], order, 900000 + i, null, null, null));
		}
		s.get("/MIPreReportOutput.i4");
		s.run();
		return s;
	}

	/** The default chart of the report on display, drawn by the report run for its first section. */
	static JFreeChart drawn(ReportFixture.Session s) {
		MIForm form = form(s);
		return ReportChartComponent.create(form.getReportContextMap().get(form.getDisplayReportId().toString()), new RenderOptions(), 0, null, true,
				0, 0, null, -1).getJFreeChart();
	}

	static MIForm form(ReportFixture.Session s) {
		return (MIForm) s.session().getAttribute("MIForm");
	}

	static ReportFieldBean field(ReportWrapperBean report, String heading) {
		for (ReportFieldBean f : report.getFields().values())
			if (heading.equals(f.getColumnHeading()))
				return f;
		throw new AssertionError("no field " + heading);
	}

	@Test
	public void autoChartWhoseFieldsFitNoKindIsNotDrawn() throws Exception {
		assertNull(chart(SQL, "AUTO"));
	}

	@Test
	public void multiChartHasAPlotPerMeasure() throws Exception {
		AutoPlotPlot plot = (AutoPlotPlot) chart(SQL, "AUTO", "REGION", "TRELLISCOLUMN", "TOTAL", "TRELLISROW", "N", "TRELLISROW").getPlot();
		assertEquals(2, plot.getPlotList().size());
		assertEquals(20.0, ((CategoryPlot) plot.getPlotList().get(0)).getDataset().getValue("TOTAL", "South").doubleValue(), 0);
		assertEquals(2.0, ((CategoryPlot) plot.getPlotList().get(1)).getDataset().getValue("N", "North").doubleValue(), 0);
	}

	@Test
	public void valueChartShowsTheTotalOfItsMeasure() throws Exception {
		AutoPlotPlot plot = (AutoPlotPlot) chart(SQL, "AUTO", "TOTAL", "TRELLISROW").getPlot();
		assertEquals(35.0, ((ValueNumberPlot) plot.getPlotList().get(0)).getDataset().getValue().doubleValue(), 0);
	}

	@Test
	public void treemapSizesItsCellsByTheMeasure() throws Exception {
		AutoPlotPlot plot = (AutoPlotPlot) chart(SQL, "AUTO", "REGION", "TRELLISCOLUMN", "TOTAL", "TRELLISCOLUMN").getPlot();
		assertEquals(15.0, ((SquarifiedTreemapPlot) plot.getPlotList().get(0)).getTmds().getValue("North", "", "").doubleValue(), 0);
	}

	@Test
	public void groupHeatMapCrossesTheDimensions() throws Exception {
		AutoPlotPlot plot = (AutoPlotPlot) chart("SELECT REGION, REGION AS R2, SUM(AMOUNT) AS TOTAL FROM SALES GROUP BY REGION", "AUTO", "REGION",
				"TRELLISCOLUMN", "R2", "TRELLISROW", "TOTAL", "TRELLISCOLOUR").getPlot();
		assertEquals(20.0, ((MultiCrossTabPlot) plot.getPlotList().get(0)).getDataset().getValue("South", "South").doubleValue(), 0);
	}

	/** Images placed by their value between the smallest and the largest, all of one value: drawn in the middle of the plot area. */
	@Test
	public void imagesOfEqualValuesArePlacedInTheMiddle() {
		DefaultPieDataset data = new DefaultPieDataset();
		data.setValue("North", 5);
		data.setValue("South", 5);
		ImageSizePositionProportionPlot plot = new ImageSizePositionProportionPlot(data);
		BufferedImage image = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
		plot.setImage(image);
		plot.setSectionColor("North", Color.RED);
		plot.setSectionColor("South", Color.BLUE);
		ChartRenderingInfo info = new ChartRenderingInfo();
		plot.draw(new BufferedImage(600, 300, BufferedImage.TYPE_INT_ARGB).createGraphics(), new Rectangle2D.Double(100, 0, 400, 300), null, null,
				new PlotRenderingInfo(info));
		assertEquals(2, info.getEntityCollection().getEntityCount());
		for (Object e : info.getEntityCollection().getEntities())
			assertEquals(300, ((ChartEntity) e).getArea().getBounds().getCenterX(), 10);
	}

	/**
	 * Bubbles drawn as SVG: each bubble and its outline fade in at the bubble's turn, and what was
	 * drawn before the bubbles (the chart's background and axes) stays in the SVG.
	 */
	@Test
	public void bubblesDrawnAsSvgFadeInOneAfterAnother() throws Exception {
		DefaultXYZDataset data = new DefaultXYZDataset();
		data.addSeries("TOTAL", new double[][] { { 1, 2 }, { 15, 20 }, { 1, 1 } });
		JFreeChart chart = new JFreeChart(new XYPlot(data, new NumberAxis(), new NumberAxis(), new CustomXYBubbleRenderer(null)));
		AnimatableSVGGraphics2D g2 = new AnimatableSVGGraphics2D(DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument());
		chart.draw(g2, new Rectangle2D.Double(0, 0, 600, 400));
		Element svg = g2.getRoot();
		NodeList animations = svg.getElementsByTagName("animate");
		List<String> begins = new ArrayList<String>();
		for (int i = 0; i < animations.getLength(); i++)
			begins.add(((Element) animations.item(i)).getAttribute("begin"));
		assertTrue(begins.toString(), begins.containsAll(Arrays.asList("0.000s", "0.300s", "1.400s", "1.700s")));
		assertTrue(svg.getElementsByTagName("rect").getLength() > 0);
	}

	/** A bar coloured by a colour range takes the colour of its colour value, not the series colour. */
	@Test
	public void barTakesTheRangeColourOfItsColourValue() {
		CategoryDataSet data = new CategoryDataSet();
		data.addValue(5, "TOTAL", "North");
		data.setColourValue(new BigDecimal(10), "TOTAL", "North");
		CylinderRenderer renderer = new CylinderRenderer(null);
		new CategoryPlot(data, new CategoryAxis(), new NumberAxis(), renderer);
		renderer.setColourRangeController(new ColourRangeController(new ValueRangeProvider(BigDecimal.ZERO, BigDecimal.TEN), Color.BLUE, Color.WHITE,
				Color.RED, false), NumberFormat.getInstance());
		assertEquals(Color.RED, renderer.getItemPaint(0, 0));
	}

	/**
	 * A category kept only for spacing is not drawn: its plot and renderer, joined as the auto
	 * charts join them, draw the bars of the other categories only.
	 */
	@Test
	public void spacingCategoryIsNotDrawn() {
		CategoryDataSet data = new CategoryDataSet();
		data.addValue(5, "TOTAL", "North");
		data.addValue(0, "TOTAL", "Spacer");
		data.addSkipDrawCol("Spacer");
		CustomCategoryPlot plot = new CustomCategoryPlot(data, new CategoryAxis(), new NumberAxis(), new CustomStackedBarRenderer(null));
		plot.addHideItems(data.getSkipDrawCols());
		ChartRenderingInfo info = new ChartRenderingInfo();
		new JFreeChart(plot).draw(new BufferedImage(400, 300, BufferedImage.TYPE_INT_ARGB).createGraphics(), new Rectangle2D.Double(0, 0, 400, 300),
				info);
		List<Object> drawn = new ArrayList<Object>();
		for (Object e : info.getEntityCollection().getEntities())
			if (e instanceof CategoryItemEntity)
				drawn.add(((CategoryItemEntity) e).getColumnKey());
		assertEquals(Arrays.asList((Object) "North"), drawn);
	}

	@Test
	public void categoryChartHasASeriesPerYField() throws Exception {
		CategoryPlot plot = (CategoryPlot) chart(SQL, "VERTICALBAR", "REGION", "X", "TOTAL", "Y", "N", "Y").getPlot();
		assertEquals(2, plot.getDataset().getRowCount());
		assertEquals(15.0, plot.getDataset().getValue("TOTAL", "North").doubleValue(), 0);
	}

	@Test
	public void pieHasASectionPerValue() throws Exception {
		PiePlot plot = (PiePlot) chart(SQL, "PIE", "REGION", "X", "TOTAL", "Y").getPlot();
		assertEquals(20.0, plot.getDataset().getValue("South").doubleValue(), 0);
	}

	@Test
	public void timeSeriesRunsAlongTheDates() throws Exception {
		XYPlot plot = (XYPlot) chart("SELECT CASE REGION WHEN 'North' THEN DATE '2024-01-01' ELSE DATE '2024-01-02' END AS DAY, SUM(AMOUNT) AS TOTAL"
				+ " FROM SALES GROUP BY REGION", "TIMESERIES", "DAY", "X", "TOTAL", "Y").getPlot();
		assertEquals(2, plot.getDataset().getItemCount(0));
		assertEquals(20.0, plot.getDataset().getYValue(0, 1), 0);
	}

	@Test
	public void scatterPlacesAPointPerRow() throws Exception {
		XYPlot plot = (XYPlot) chart(SQL, "SCATTER", "N", "X", "TOTAL", "Y").getPlot();
		assertEquals(2, plot.getDataset().getItemCount(0));
		assertEquals(35.0, plot.getDataset().getYValue(0, 0) + plot.getDataset().getYValue(0, 1), 0);
	}

	@Test
	public void dialShowsTheTotalOfItsMeasure() throws Exception {
		DialPlot plot = (DialPlot) chart(SQL, "DIAL", "TOTAL", "MEASURE").getPlot();
		assertEquals(35.0, plot.getDataset(0).getValue().doubleValue(), 0);
	}

	/**
	 * A linear forecast of a series along days, the trend the chart builder's save (an AJAX
	 * action, refused without a licence) adds: the points AMOUNT days into 2024 of value AMOUNT
	 * (5, 10, 20 at indexes 0, 5, 15 of the days from the first) lie on y = index + 5, so the
	 * fitted series keeps them and its forecast adds 21 on the next day. The drawing does not call
	 * the trend engine yet, so the test calls it on the drawn data set.
	 */
	@Test
	public void forecastContinuesALinearSeries() throws Exception {
		ReportFixture.Session s = session("SELECT DATEADD('day', AMOUNT, DATE '2024-01-01') AS DAY, AMOUNT FROM SALES", "TIMESERIES", "DAY", "X",
				"AMOUNT", "Y");
		ReportWrapperBean report = form(s).getRwb();
		ChartObject chart = report.getChart(null);
		Integer chartId = chart.getChart().getChartId();
		String uuid = report.addChartAnalyticField(field(report, "AMOUNT").getFieldId(), chartId, ChartTrendType.FORECAST);
		chart.getAnalyticField(uuid).setTrendType("MULTIPLELINEAR");
		report.addChartField(null, chartId, "Y", 2, null, null, uuid);
		TimeSeriesDataSet data = (TimeSeriesDataSet) ((XYPlot) drawn(s).getPlot()).getDataset();
		TrendEngine.createForecast(data, chart, 0, uuid, ChartUtil.getChartGranularity(report, chartId), new TrendVariables(), "t", null);
		assertEquals(4, data.getItemCount(0));
		assertEquals(20.0, data.getYValue(0, 2), 1e-9);
		assertEquals(21.0, data.getYValue(0, 3), 1e-9);
		assertEquals(new Day(22, 1, 2024), data.getSeries(0).getTimePeriod(3));
		assertEquals(ChartTrendType.FORECAST, data.getTrendType(0));
	}

	/**
	 * The map settings that the GIS format dialog's save (an AJAX action, refused without a
	 * licence) stores read back as saved when the dialog loads them again: a layer's colour and the
	 * chart's base point size.
	 */
	@Test
	public void mapSettingsReadBackAsSaved() throws Exception {
		ReportFixture.Session s = session(SQL, "GISMAP", "REGION", "X", "TOTAL", "Y");
		ReportWrapperBean report = form(s).getRwb();
		Integer chartId = report.getChart(null).getChart().getChartId();
		SessionBean sb = (SessionBean) s.session().getAttribute("SessionData");
		new ReportFormatSaveProcess(report, sb).applyChartGISFormats(
				ChartGISFormatModelSaveImpl.fromJSON("{\"gislcolour\":\"#FF0000\",\"gisbasepointsize\":\"8\"}"), chartId, 1, sb);
		ReportFormatProcess.loadReportFormats(report);
		ChartGISFormatModel model = report.createChartGISFormatModel(chartId, 1, sb);
		assertEquals("#FF0000", model.getGislcolour());
		assertEquals("8", model.getGisbasepointsize());
	}
}
