/*
 * Drives the report summary logic directly, in the order its AJAX action uses: load the styles and
 * the summary, validate and process each entity, then reload the summary and draw its previews.
 * The first test checks the total, the comparison with a target and the shares of a primary metric
 * and a dimension; the second checks that loading a draft's summary drops a dimension whose field
 * has left the report. Fields are found by column heading in the report and passed as field id
 * strings, the form the entity data arrays take.
 */
package com.brinorix.mi.reportsummary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;

import javax.imageio.ImageIO;

import org.junit.Test;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.charting.CategoryDatasetCreator;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.process.MIReportSummaryProcess;
import com.brinorix.mi.report.ReportFixture;
import com.brinorix.mi.util.BinaryObject;
import com.brinorix.mi.web.form.MIForm;

/**
 * The summary of a report whose result holds two values (North 15, South 20), built as the report
 * summary AJAX action builds it behind its licence gate: each entity validated, processed and
 * saved, then the summary loaded back and its panel drawn.
 */
public class ReportSummaryTest {

	@Test
	public void summaryTotalsComparesAndSharesTheTwoValues() throws Exception {
		ReportFixture.Session s = new ReportFixture.Session();
		// Grouping the sales by region gives two rows, North 15 and South 20.
		s.sqlReport("SELECT REGION, SUM(AMOUNT) AS TOTAL FROM SALES GROUP BY REGION");
		s.run();
		MIForm form = (MIForm) s.session().getAttribute("MIForm");
		SessionBean language = (SessionBean) s.session().getAttribute("SessionData");
		ReportWrapperBean rwb = form.getRwb();
		// Ids as strings, matching the data arrays given to save.
		String region = field(rwb, "REGION"), total = field(rwb, "TOTAL");
		// "init": the styles and the summary with the fields it may use
		assertNull(MIAdminProcess.loadReportStyles(form));
		// Null means no error; the load puts the summary on the wrapper, where getReportSummary
		// reads it, together with the metric and dimension field options.
		assertNull(MIReportSummaryProcess.loadReportSummary(null, rwb.getReportDefinition()));
		ReportSummary summary = rwb.getReportSummary();
		assertTrue(summary.getMetricFieldOptions().containsKey(total) && summary.getDimensionFieldOptions().containsKey(region));
		// "saveEntity" of a primary metric with a target of 28 (up is better), then of a dimension
		save(rwb, new ReportSummaryPrimaryMetric(), "false", total, "Sales", "Target", "12", "BOLD", "LEFT", "TOP", "", "UP", "28", "MONTH");
		save(rwb, new ReportSummaryDimension(), "false", region, total, "");
		// Loaded again after the saves, so the summary read next holds both saved entities.
		assertNull(MIReportSummaryProcess.loadReportSummary(null, rwb.getReportDefinition()));
		// Draws the previews into the wrapper's image map under "reportSummaryPreview" plus the
		// report id.
		MIReportSummaryProcess.refreshEntityPreviews(form, language);

		summary = rwb.getReportSummary();
		BinaryObject panel = (BinaryObject) rwb.getImages().get("reportSummaryPreview" + rwb.getReportId());
		// The drawn panel is exactly as wide as the summary's panel width.
		assertEquals(summary.getPanelWidth(), ImageIO.read(new ByteArrayInputStream((byte[]) panel.getBinaryData())).getWidth());
		ReportSummaryEntityInfo metric = new ReportSummaryEntityInfo(summary.getPrimaryMetric(), rwb);
		// Total 35 = 15 + 20; against the target 28 the change is (35 − 28) / 28 = +25.0%, and 35
		// reaching 28 with up desired gives DesiredUpReached.
		assertEquals("35", metric.getTotalValueString());
		assertEquals("28", metric.getTargetValueString());
		assertEquals("+25.0%", metric.getChange());
		assertEquals(ReportSummaryEntityInfo.TrendType.DesiredUpReached, metric.getTrend());
		// The dimension splits the total by region into the categories North and South with values
		// 15 and 20.
		CategoryDatasetCreator shares = new ReportSummaryEntityInfo(summary.getDimensions().get(0), rwb).generateCategoryDataSet();
		assertArrayEquals(new String[] { "North", "South" }, shares.getCategoryArray());
		assertArrayEquals(new BigDecimal[] { new BigDecimal(15), new BigDecimal(20) }, shares.getValArray());
	}

	@Test
	public void dimensionOfAFieldNoLongerInTheDraftIsDroppedOnLoad() throws Exception {
		ReportFixture.Session s = new ReportFixture.Session();
		// Three measures, so one can leave the report while the other stays.
		s.sqlReport("SELECT REGION, SUM(AMOUNT) AS TOTAL, COUNT(*) AS CNT FROM SALES GROUP BY REGION");
		MIForm form = (MIForm) s.session().getAttribute("MIForm");
		ReportWrapperBean rwb = form.getRwb();
		// The pruning checked below is the draft case.
		assertTrue(rwb.getReportHeader().isDraft());
		String region = field(rwb, "REGION"), total = field(rwb, "TOTAL"), count = field(rwb, "CNT");
		assertNull(MIReportSummaryProcess.loadReportSummary(null, rwb.getReportDefinition()));
		// Two dimensions on region, one measuring the count and one the total.
		save(rwb, new ReportSummaryDimension(), "false", region, count, "");
		save(rwb, new ReportSummaryDimension(), "false", region, total, "");
		// the count field leaves the report, so its dimension is pruned when the draft's summary loads
		rwb.getReportDefinition().getFields().remove(Integer.valueOf(count));
		assertNull(MIReportSummaryProcess.loadReportSummary(null, rwb.getReportDefinition()));
		ReportSummary summary = rwb.getReportSummary();
		assertEquals(1, summary.getDimensions().size());
		// The dimension that stays is the one on the total.
		assertEquals(total, ((ReportSummaryDimension) summary.getDimensions().get(0)).getMetric().getSelectedValue());
	}

	/**
	 * Makes the entity current on the summary, then validates and processes the same data; either
	 * step returning non-null, an error, fails the test.
	 */
	private static void save(ReportWrapperBean rwb, ReportSummaryEntityInterface entity, String... data) {
		rwb.getReportSummary().setCurrentEntity(entity);
		assertNull(MIReportSummaryProcess.validateEntity(data, rwb, true));
		assertNull(MIReportSummaryProcess.processEntity(data, rwb, true));
	}

	/**
	 * Returns the id of the first field whose heading matches; no match throws, failing the test.
	 */
	private static String field(ReportWrapperBean report, String heading) {
		for (ReportFieldBean f : report.getFields().values())
			if (heading.equals(f.getColumnHeading()))
				return f.getFieldId().toString();
		throw new AssertionError("no field " + heading);
	}
}
