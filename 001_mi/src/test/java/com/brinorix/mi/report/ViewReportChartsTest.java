package com.brinorix.mi.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.jfree.chart.plot.CategoryPlot;
import org.jfree.data.category.CategoryDataset;
import org.junit.Test;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.charting.AutoPlotPlot;
import com.brinorix.mi.process.StoryboardProcess;
import com.brinorix.mi.util.SlideObject;
import com.brinorix.mi.util.StoryboardObject;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

/** A report on the sales view, its amount summed by region, with the chart the chart builder gives it, and on a storyboard slide. */
public class ViewReportChartsTest {

	private static ReportFixture.Session report() throws Exception {
		return ReportLayoutTest.report("{\"fieldTemplateId\":REGION,\"outputLocation\":\"COLUMN\",\"sortOrder\":1},"
				+ "{\"fieldTemplateId\":AMOUNT,\"outputLocation\":\"COLUMN\",\"sortOrder\":2,\"aggregationType\":\"SUM\"}", "");
	}

	@Test
	public void chartOfTheRunDrawsTheSumsByRegion() throws Exception {
		ReportFixture.Session s = report();
		s.get("/MIPreChartBuilder.i4");
		s.get("/MIPreReportOutput.i4");
		s.run();
		CategoryDataset data = ((CategoryPlot) ((AutoPlotPlot) ReportChartsTest.drawn(s).getPlot()).getPlotList().get(0)).getDataset();
		// the series of the measure, its heading left blank by the save, bears the view field's name
		assertEquals(15.0, data.getValue("Amount", "North").doubleValue(), 0);
		assertEquals(20.0, data.getValue("Amount", "South").doubleValue(), 0);
	}

	/** The report on the content slide of a new storyboard, as the storyboard's AJAX calls (refused without a licence) put it there. */
	@Test
	public void storyboardPdfShowsTheSumsOfItsReportSlide() throws Exception {
		ReportFixture.Session s = report();
		s.get("/MIStoryboardCreate.i4");
		SessionBean session = (SessionBean) s.session().getAttribute("SessionData");
		StoryboardObject sso = ReportChartsTest.form(s).getSso();
		StoryboardProcess process = new StoryboardProcess();
		sso.incrementStoryboardLength();
		assertNull(process.addSlide(sso, 0, sso.getNewSectionId(1), sso.getStoryboardLength(), "CONTENT", "Sales", "", "", session.getPrsnBean()
				.getIpPerson(), session.getPersonSearchIpOrg()));
		SlideObject slide = sso.getSlide(sso.getStoryboardLength());
		assertNull(process.addContentToSlide(slide, 0, "IMAGE", "LEFT", "FULL"));
		assertNull(process.changeSlideContent(sso, slide, "REPORT|" + s.reportId, session));
		s.post("/MIStoryboard.i4", "action", "exportPdf");
		assertEquals("application/pdf", s.contentType);
		PdfReader pdf = new PdfReader(s.bytes);
		StringBuffer text = new StringBuffer();
		for (int i = 1; i <= pdf.getNumberOfPages(); i++)
			text.append(new PdfTextExtractor(pdf).getTextFromPage(i));
		assertTrue(text.toString(), text.toString().matches("(?s).*Region\\s*Amount\\s*North\\s*15(\\.00)?\\s*South\\s*20(\\.00)?.*"));
	}
}
