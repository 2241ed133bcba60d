/*
 * Builds, once at construction, everything a PDF export needs for one report: HTML and CSS for the
 * main report, HTML and CSS for each co-displayed related report, the images those renders embed,
 * and the header and footer strings. The constructor sorts related reports into above, below and
 * right lists and renders each one through getHtmlReportPdf. It then renders the main report,
 * sized for whether a right-hand column exists, and last builds the inner ReportHeaderFooter.
 * Every render and every header or footer image token adds bytes to the shared imageData map, and
 * header images are stored under the same ids their img tags carry. After construction the object
 * is read through getters only.
 */
package com.brinorix.mi.models.report;

import com.brinorix.content.data.DocumentItemDisplayBean;
import com.brinorix.mi.data.ReportAssociateBean;
import com.brinorix.mi.data.ReportImageItemBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.models.PdfLayoutModel;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.process.MIImageProcess;
import com.brinorix.mi.servlet.MIStartup;
import com.brinorix.mi.util.BinaryObject;
import com.brinorix.mi.util.StoryboardObject;
import com.brinorix.mi.util.TranslationCache;
import com.brinorix.mi.widgetcanvas.WidgetItem;
import com.brinorix.report.ReportContext;
import com.brinorix.report.ReportContextNonSessionImpl;
import com.brinorix.report.component.MultiChartComponent;
import com.brinorix.report.component.MultiChartWidgetComponent;
import com.brinorix.report.component.ReportComponent;
import com.brinorix.report.component.ReportSectionComponent;
import com.brinorix.report.component.SectionChartComponent;
import com.brinorix.report.render.CSSRenderer;
import com.brinorix.report.render.HtmlComponentRenderer;
import com.brinorix.report.render.options.PdfCoDisplayRenderOptions;
import com.brinorix.report.render.options.PdfHtmlOutputOptions;
import com.brinorix.report.render.options.PdfRenderOptions;
import com.brinorix.report.render.options.RenderOptions;
import com.brinorix.report.render.options.StoryboardPdfRenderOptions;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.Base64;
import com.brinorix.util.FileUtil;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilComparator;
import com.brinorix.util.UtilString;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;
import org.jsoup.nodes.Element;

public class ReportModelPdf implements Serializable {
	private static final org.apache.log4j.Logger log = Logger.getLogger(ReportModelPdf.class.getName());
	/**
	 * Keys for the six header and footer slots; getHeaderFooterMinHeight matches them by
	 * substring, so "HEADER" covers all three header keys.
	 */
	public static final String HEADERLEFT = "HEADERLEFT";
	public static final String HEADERMID = "HEADERMID";
	public static final String HEADERRIGHT = "HEADERRIGHT";
	public static final String FOOTERLEFT = "FOOTERLEFT";
	public static final String FOOTERMID = "FOOTERMID";
	public static final String FOOTERRIGHT = "FOOTERRIGHT";
	
	private Integer reportId = null;
	private ReportHtmlResult reportHtml = null;
	/**
	 * Shared by the main render, every co-display render and convertValue; a later put under an
	 * existing key replaces the earlier bytes.
	 */
	private Map<String, BinaryObject> imageData = null;
	
	private PdfLayoutModel pdfLayoutModel = null;
	private ReportHeaderFooter reportHeaderFooter = null;
	private List<ReportAssociateBean> aboveCoDisplay = null;
	private List<ReportAssociateBean> belowCoDisplay = null;
	private List<ReportAssociateBean> rightCoDisplay = null;
	/**
	 * Rendered co-display results keyed by the related report's id, filled for every related
	 * report that passes the constructor's checks, including tabbed ones left out of the lists.
	 */
	private Map<Integer, ReportHtmlResult> codisplayReportHtml = null;
	
	/**
	 * When set, every render in this model uses storyboard options for this slide instead of the
	 * plain or co-display PDF options.
	 */
	private StoryboardObject sso = null;
	private Integer slideId = null;
	
	public ReportModelPdf(ReportContext context, PdfLayoutModel pdfLayoutModel) {
		this(context, pdfLayoutModel, null, null);
	}
	
	public ReportModelPdf(ReportContext context, PdfLayoutModel pdfLayoutModel, StoryboardObject sso, Integer slideId) {
		log.debug("Generating the report model for pdf export");
		
		ReportWrapperBean baseReport = null;
		ReportWrapperBean targetReport = null;
		imageData = new HashMap<String, BinaryObject>();
		// A null context returns here with only imageData created, so every other field stays
		// null.
		if(context == null) {
			return;
		}
		
		ReportWrapperBean report = context.getReport();
		this.reportId = report.getReportHeader().getReportId();
		this.pdfLayoutModel = pdfLayoutModel;
		
		ReportWrapperBean tabbedTarget = null;
		this.aboveCoDisplay = new ArrayList<ReportAssociateBean>();
		this.belowCoDisplay = new ArrayList<ReportAssociateBean>();
		this.rightCoDisplay = new ArrayList<ReportAssociateBean>();
		List<ReportAssociateBean> tabbedCoDisplay = new ArrayList<ReportAssociateBean>();
		
		this.codisplayReportHtml = new HashMap<Integer, ReportHtmlResult>();
		
		this.sso = sso;
		this.slideId = slideId;
		
		boolean coDisplayOnRight = false;
		// Only the four co-display and tabbed relationship types are handled; a related report
		// that is absent or has no result set is skipped entirely and gets neither a list entry
		// nor rendered HTML.
		for(ReportAssociateBean rab: report.getRabList()) {
			if("CODISPLAY".equals(rab.getRltshpTypeCode()) || "CODISPLAYFILTER".equals(rab.getRltshpTypeCode()) ||
					 "TABBED".equals(rab.getRltshpTypeCode()) || "TABBEDFILTER".equals(rab.getRltshpTypeCode())) {
				if(report.getRelatedReports().get(rab.getChildReportId()) == null) {
					continue;
				}
				targetReport = report.getRelatedReports().get(rab.getChildReportId());
				
				if(targetReport.getResultSet() == null) {
					continue;
				}
				
				// Placement picks the list. A tabbed relation with any other placement is kept
				// only when the layout asks for tabbed export and the target is not in DRAFT
				// status, yet it is still rendered below even when dropped.
				if("ABOVE".equals(rab.getPlacementCode())) {
					aboveCoDisplay.add(rab);
				} else if("BELOW".equals(rab.getPlacementCode())) {
					belowCoDisplay.add(rab);
				} else if("RIGHT".equals(rab.getPlacementCode())) {
					coDisplayOnRight = true;
					rightCoDisplay.add(rab);
				} else if("TABBED".equals(rab.getRltshpTypeCode()) || "TABBEDFILTER".equals(rab.getRltshpTypeCode())) {
					if(pdfLayoutModel.isExportTabbedCodisplay() && !"DRAFT".equals(targetReport.getReportHeader().getReportStatusCode())) {
						tabbedCoDisplay.add(rab);
					}
				}
				
				
				// Image size comes from the placement code, so a right-hand report is scaled for
				// the narrow column; index 0 is width and index 1 is height.
				Integer[] dimensions = pdfLayoutModel.getWidthHeightScaledAmounts(rab.getPlacementCode());
				Integer width = dimensions[0];
				Integer height = dimensions[1];
				
				ReportContext coRepCon = new ReportContextNonSessionImpl(context, targetReport, context.getReportRunMode());																		
				// Passing the main report as base makes getHtmlReportPdf use co-display render
				// options.
				codisplayReportHtml.put(targetReport.getReportId(), getHtmlReportPdf(coRepCon, report, width, height, "RIGHT".equals(rab.getPlacementCode())));
				
				coRepCon = null;
				baseReport = null;
				targetReport = null;
				tabbedTarget = null;
			}
		}
		
		UtilComparator uc = new UtilComparator("SortOrder");
		Collections.sort(aboveCoDisplay, uc);
		Collections.sort(belowCoDisplay, uc);
		Collections.sort(rightCoDisplay, uc);
		Collections.sort(tabbedCoDisplay, uc);
		// Tabbed reports are appended after the sorted below list, so they print after every below
		// report whatever their SortOrder.
		belowCoDisplay.addAll(tabbedCoDisplay);
		
		uc = null;
		tabbedCoDisplay = null;
		
		// The main report is sized for the left column when any right co-display exists, otherwise
		// for the full width under an empty code.
		Integer[] baseDimensions = pdfLayoutModel.getWidthHeightScaledAmounts(coDisplayOnRight ? "LEFT" : "");
		// Rendered after all co-displays, so its embedded images overwrite any co-display entry
		// with the same key.
		reportHtml = getHtmlReportPdf(context, null, baseDimensions[0], baseDimensions[1], coDisplayOnRight);
		baseDimensions = null;
		
		// Built after rendering; convertValue adds header and footer images to the same imageData
		// map.
		this.reportHeaderFooter = new ReportHeaderFooter(context);
		
		log.debug("Finished generating the report model for pdf export");
	}
	
	private ReportHtmlResult getHtmlReportPdf(ReportContext context, ReportWrapperBean baseReport, Integer imgWidth, Integer imgHeight, boolean rightSideCoDisplay) {
		ReportWrapperBean report = context.getReport();
		log.debug("Getting the html for report - " + report.getReportId());
		RenderOptions renderOptions = null;	
		// Storyboard options win whenever a storyboard is set; otherwise a null baseReport means
		// the main report and a non-null one means a co-display.
		if(sso != null) {
			renderOptions = new StoryboardPdfRenderOptions(sso, slideId, report.getReportId());
		} else {
			if(baseReport == null) {
				renderOptions = new PdfRenderOptions();
			} else {				
				renderOptions = new PdfCoDisplayRenderOptions(context, baseReport);				
			}
		}
		
		PdfHtmlOutputOptions outputOptions = new PdfHtmlOutputOptions(pdfLayoutModel);
		
		HtmlComponentRenderer htmlRenderer = null;
		
		htmlRenderer = new HtmlComponentRenderer(context, renderOptions, outputOptions);
		ReportComponent reportComponent = ReportComponent.create(context, renderOptions);
		htmlRenderer.render(reportComponent);			
		
		Element element = htmlRenderer.getContainer();
		
		// Images embedded during rendering are read from the context after render and merged in by
		// each object's unique key.
		for(BinaryObject binObj: (Collection<BinaryObject>) (Collection) context.getEmbeddedImages()) {
			imageData.put(binObj.getUniqueKey(), binObj);
		}
		CSSRenderer cssRenderer = new CSSRenderer(context);
		
		StringBuilder cssStringBuilder = new StringBuilder();
		cssStringBuilder.append(cssRenderer.renderCSS(renderOptions, outputOptions));
		// Widget canvas CSS is inlined only when some section's chart is a multi-chart, and icon
		// font CSS only when one of those charts has an icon widget.
		if(this.hasMultiChartComponent(reportComponent)) {
			try {
				String[] cssList = new String[]{"/css/widgetcanvas"};
				
				StringBuffer cssStringBuffer =  FileUtil.getInlinedCSS(cssList, MIStartup.getInstance().getServletContext());			
				cssStringBuilder.append(cssStringBuffer);				
				
				cssList = null;
				cssStringBuffer = null;
				
				if(this.hasIconWidget(reportComponent)) {
					String cssLocation = "/css/font-awesome/css/font-awesome";
					cssList = new String[]{cssLocation};					
					cssStringBuffer =  FileUtil.getInlinedCSS(cssList, MIStartup.getInstance().getServletContext());
					
					// escape ampersands in the inlined icon CSS
					int index = cssStringBuffer.indexOf("&");
					// Copies the text up to each '&', writes "&amp;", then drops the consumed
					// prefix. Example: "a&b&c" becomes "a&amp;b&amp;c".
					while(index != -1) {		
						cssStringBuilder.append(cssStringBuffer.substring(0, index));
						cssStringBuilder.append("&amp;");
						cssStringBuffer.delete(0, index + 1);
						
						index = cssStringBuffer.indexOf("&");
					}	
					// Appends the text after the last ampersand, or the whole buffer when it held
					// none.
					cssStringBuilder.append(cssStringBuffer);
					
					cssList = null;
					cssStringBuffer = null;		
				}
			} catch (IOException e) {
				// A failed inline logs a warning and keeps the CSS gathered so far.
				log.warn("Failed to inline CSS", e);
			}
		}
		
		log.debug("Finished getting the html for report - " + report.getReportId());
		return new ReportHtmlResult(element, cssStringBuilder.toString(), report.getReportId());
	}
	
	/**
	 * Inspects only each section's top-level chart; returns true at the first multi-chart and
	 * false for an empty section list.
	 */
	private boolean hasMultiChartComponent(ReportComponent reportComponent) {
		for (ReportSectionComponent rsc : (List<ReportSectionComponent>) (List) reportComponent.getSectionList()) {
			SectionChartComponent scc = rsc.getChart();
			if (scc != null) {
				if (scc instanceof MultiChartComponent) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Same walk as hasMultiChartComponent, but searches each multi-chart's widgets for one of type
	 * ICON.
	 */
	private boolean hasIconWidget(ReportComponent reportComponent) {
		for (ReportSectionComponent rsc : (List<ReportSectionComponent>) (List) reportComponent.getSectionList()) {
			SectionChartComponent scc = rsc.getChart();
			if (scc != null) {
				if (scc instanceof MultiChartComponent) {
					List<MultiChartWidgetComponent> widgetList = (List<MultiChartWidgetComponent>) (List) ((MultiChartComponent)scc).getWidgets();
					for (MultiChartWidgetComponent mcwc : widgetList) {
						if (mcwc.getWidget().getType() == WidgetItem.WidgetType.ICON) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}
	
	public Integer getReportId() {
		return reportId;
	}
	
	/**
	 * Null when the constructor returned early on a null context.
	 */
	public Element getReportHtmlElement() {
		if(reportHtml == null) {
			return null;
		}
		return reportHtml.getReportHtmlElement();
	}
	
	public String getReportCss() {
		if(reportHtml == null) {
			return null;
		}
		return reportHtml.getReportCss();
	}
	
	public PdfLayoutModel getPdfLayoutModel() {
		return pdfLayoutModel;
	}
	
	public Map<String, BinaryObject> getImageData() {
		return imageData;
	}
	
	public List<ReportAssociateBean> getAboveCoDisplay() {
		return aboveCoDisplay;
	}
	
	public List<ReportAssociateBean> getBelowCoDisplay() {
		return belowCoDisplay;
	}
	
	public List<ReportAssociateBean> getRightCoDisplay() {
		return rightCoDisplay;
	}
	
	/**
	 * reportId must be a key the constructor stored; for any other id the map returns null and
	 * this call throws NullPointerException.
	 */
	public Element getCodisplayReportHtmlElement(Integer reportId) {
		return codisplayReportHtml.get(reportId).getReportHtmlElement();
	}
	
	public String getCodisplayReportCss(Integer reportId) {
		return codisplayReportHtml.get(reportId).getReportCss();
	}
	
	/**
	 * Joins every co-display CSS string with a trailing space, in HashMap iteration order; empty
	 * when there are no co-displays.
	 */
	public String getAllCodisplayReportCss() {
		StringBuilder cssStringBuilder = new StringBuilder();
		for(ReportHtmlResult rhr: codisplayReportHtml.values()) {
			cssStringBuilder.append(rhr.getReportCss());
			cssStringBuilder.append(" ");
		}
		
		return cssStringBuilder.toString();
	}
	
	public String getHeaderFooterValue(String key) {
		return reportHeaderFooter.getHeaderFooterValue(key);
	}
	
	public int getHeaderFooterMinHeight(String key) {
		return reportHeaderFooter.getHeaderFooterMinHeight(key);
	}
		
	/**
	 * Resolves the six header and footer slots once at construction, from either org defaults or
	 * the report's own page header and footer, and keeps the converted HTML by slot key.
	 */
	private class ReportHeaderFooter {
		private Map<String, String> headerFooterMap = null;
		private Integer reportIpOrg = null;
		private ReportContext context;
		
		public ReportHeaderFooter(ReportContext context) {
			log.debug("Generating objects for header and footer pdf export");
			this.context = context;
			headerFooterMap = new HashMap<String, String>();
			
			ReportWrapperBean report = context.getReport();
			reportIpOrg = report.getReportHeader().getIpOrg();
			Date date = new Date();
			Integer clientIpOrg = context.getIpClientOrg();			
			TranslationCache tc = TranslationCache.getInstance(context.getLanguageInfo());
			// DEFAULT takes each slot from that position's org parameter through the translation
			// cache; a null result leaves the slot empty, and any exception stops the filling but
			// keeps slots already set.
			if("DEFAULT".equals(report.getMappedFormat("REPORT||CUSTOMHDRFTR"))) {
				String defaultValue = null;
				try {
					OrgCache oc = OrgCache.getInstance();
					defaultValue = tc.getDefaultPageHeaderPosition(reportIpOrg, "LEFT", oc.getOrgParm(clientIpOrg, "REPORTSTYLEFMTHDRLEFT"));
					if(defaultValue != null) {
						headerFooterMap.put(HEADERLEFT, convertValue(date, defaultValue));
					}
					defaultValue = null;
					
					defaultValue = tc.getDefaultPageFooterPosition(reportIpOrg, "LEFT", oc.getOrgParm(clientIpOrg, "REPORTSTYLEFMTFTRLEFT"));
					if(defaultValue != null) {
						headerFooterMap.put(FOOTERLEFT, convertValue(date, defaultValue));
					}
					defaultValue = null;
					
					defaultValue = tc.getDefaultPageHeaderPosition(reportIpOrg, "MID", oc.getOrgParm(clientIpOrg, "REPORTSTYLEFMTHDRMID"));
					if(defaultValue != null) {
						headerFooterMap.put(HEADERMID, convertValue(date, defaultValue));
					}
					defaultValue = null;
					
					defaultValue = tc.getDefaultPageFooterPosition(reportIpOrg, "MID", oc.getOrgParm(clientIpOrg, "REPORTSTYLEFMTFTRMID"));
					if(defaultValue != null) {
						headerFooterMap.put(FOOTERMID, convertValue(date, defaultValue));
					}
					defaultValue = null;
					
					defaultValue = tc.getDefaultPageHeaderPosition(reportIpOrg, "RIGHT", oc.getOrgParm(clientIpOrg, "REPORTSTYLEFMTHDRRIGHT"));
					if(defaultValue != null) {
						headerFooterMap.put(HEADERRIGHT, convertValue(date, defaultValue));
					}
					defaultValue = null;
					
					defaultValue = tc.getDefaultPageFooterPosition(reportIpOrg, "RIGHT", oc.getOrgParm(clientIpOrg, "REPORTSTYLEFMTFTRRIGHT"));
					if(defaultValue != null) {
						headerFooterMap.put(FOOTERRIGHT, convertValue(date, defaultValue));
					}
					defaultValue = null;
					
					oc = null;
				} catch(Exception e) {}
			} else {				
				// Otherwise the translated header is split on '|' into left, middle and right:
				// "A|B|C" fills all three, and because split drops trailing empty parts, "A||"
				// fills only the left.
				String reportHeaderValue = tc.getReportPageHeader(report.getReportHeader().getPublishUUID(), report.getReportHeader().getPageHeader());
				if(reportHeaderValue != null) {
					String[] pieces = reportHeaderValue.split("\\|");
					if(pieces.length >= 1) {
						headerFooterMap.put(HEADERLEFT, convertValue(date, pieces[0]));
					}
					if(pieces.length >= 2) {
						headerFooterMap.put(HEADERMID, convertValue(date, pieces[1]));
					}
					if(pieces.length >= 3) {
						headerFooterMap.put(HEADERRIGHT, convertValue(date, pieces[2]));
					}
					
					pieces = null;
				}
				reportHeaderValue = null;
				
				// The footer goes through the same getReportPageHeader call with the page footer
				// value and is split the same way.
				reportHeaderValue = tc.getReportPageHeader(report.getReportHeader().getPublishUUID(), report.getReportHeader().getPageFooter());
				if(reportHeaderValue != null) {
					String[] pieces = reportHeaderValue.split("\\|");
					if(pieces.length >= 1) {
						headerFooterMap.put(FOOTERLEFT, convertValue(date, pieces[0]));
					}
					if(pieces.length >= 2) {
						headerFooterMap.put(FOOTERMID, convertValue(date, pieces[1]));
					}
					if(pieces.length >= 3) {
						headerFooterMap.put(FOOTERRIGHT, convertValue(date, pieces[2]));
					}
					
					pieces = null;
				}
				reportHeaderValue = null;
			}
			tc = null;
			log.debug("Finished generating objects for header and footer pdf export");
		}
		
		private String getDateFormat() throws Exception {
			return(context.getDateFormatCode());
		}
		
		public String getHeaderFooterValue(String key) {
			// A slot with no value reads as an empty string.
			return headerFooterMap.get(key) == null ? "" : headerFooterMap.get(key); 
		}
		
		/***
		 * Loops through the header and or the footer templates and if there is a height defined, for instance <div style="height:51px;"></div>,
		 * then it gathers that number and calculates the maximum minimum height values for the header and footer.
		 * In this example the return value will be 51 if this value is the largest found through-out all the templates.
		 */
		public int getHeaderFooterMinHeight(String key) {
			//a null key defaults to the header entries
			if(key == null) {
				key = "HEADER";
			}
			
			int maxHeight = 0;
			int startIndex;
			int endIndex;
			for(String currentKey: headerFooterMap.keySet()) {
				String currValue = headerFooterMap.get(currentKey);
				//make sure that this is the key we want to look at and that the div with height and px is actually there
				if(currentKey != null && currentKey.contains(key) && currValue != null 
						&& currValue.contains("height") && currValue.contains("px")) {
					//get the range of the digit value in the values string 
					startIndex = currValue.indexOf("height") + "height".length() + 1;
					// The search starts one character past "height", where the colon is expected:
					// for "height:51px" the substring is "51", while "height: 51px" gives " 51",
					// which fails the digit check and is ignored.
					endIndex = currValue.indexOf("px", startIndex);
					// indexOf from startIndex returns -1 only when no "px" follows, which skips
					// the entry.
					if(endIndex < startIndex) {
						continue;
					}
					String heightAmt = currValue.substring(startIndex, endIndex);
					//is this a number or not, match anything 0-9 but nothing else
					if(heightAmt != null && heightAmt.matches("^[0-9]*$")) { 
						int value = Integer.parseInt(heightAmt);
						maxHeight = value > maxHeight ? value : maxHeight;
					}
				}
			}
			
			if(maxHeight > 0) {
				return maxHeight;
			}
			return 0;
		}
		
		/**
		 * Turns one template into header or footer HTML: text tokens first, then date and time,
		 * then image tokens, whose bytes go into imageData.
		 */
		private String convertValue(Date date, String value) {
			log.debug("Converting values for header and footer pdf export");
			OrgCache oc = null;
			try {
				oc = OrgCache.getInstance();
			} 
			catch(Exception e) {}
			
			if(value == null) {
				value = "";
			}
			ReportWrapperBean report = context.getReport();			
			// TITLE and DESCRIPTION are HTML-escaped and quoted, so a '$' or backslash in a report
			// name is inserted literally instead of being read as a group reference.
			String returnValue = value.replaceAll("\\{PAGENO\\}", "<span id=\"pagenumber\"></span>")
					.replaceAll("\\{TITLE\\}", Matcher.quoteReplacement(UtilString.makeHtmlSafe(report.getReportHeader().getReportName())))
					.replaceAll("\\{DESCRIPTION\\}", Matcher.quoteReplacement(UtilString.makeHtmlSafe(report.getReportHeader().getReportDescription())))	
					.replaceAll("\\{SPACE\\}", "&nbsp;")
					.replaceAll("\\{NEWLINE\\}", "<br />");	
			SimpleDateFormat dateFormat = null;
			
			try {
				// Day, full month name and year are ordered by the context's date format code; any
				// failure falls back to day, full month name, year.
				dateFormat = UtilString.makeFormatter("dd", "MMMM", "yyyy", getDateFormat(), "", " ");
			} catch(Exception e) {
				dateFormat = new SimpleDateFormat("d MMMM yyyy");
			}
			
			returnValue = returnValue.replaceAll("\\{DATE\\}", dateFormat.format(date));
			dateFormat = null;
			
			// TIME always uses a 12-hour clock with an AM/PM marker.
			dateFormat = new SimpleDateFormat("h:mm a");
			returnValue = returnValue.replaceAll("\\{TIME\\}", dateFormat.format(date));
			dateFormat = null;
			
			// Replacements are gathered while scanning and applied afterwards, keyed by the token
			// with its braces escaped so the key works as a regex; a repeated token is processed
			// again but stored once.
			Pattern imagePattern = Pattern.compile("\\{((IMG::\\d*)|(LOGO)|(CLIENTLOGO))\\}");
			Matcher m = imagePattern.matcher(returnValue);
			Integer imageId;
			Map<String, String> toReplace = new HashMap<String, String>();
			while(m.find()) {
				String currMatch = m.group();
				
				if("{LOGO}".equals(currMatch)) {
					// The logo is stored under LOGO even when none exists, as an empty array with
					// a null mime type.
					DocumentItemDisplayBean imageBinary = loadLogoImage(); 
					byte[] logoData;
					if(imageBinary == null) {
						logoData = new byte[0];
					} else {
						logoData = Base64.decode(imageBinary.getDocumentBase64Data().toString());
					}
					BinaryObject binObj = new BinaryObject("LOGO", logoData, imageBinary == null ? null : imageBinary.getMimeTypeCode());
					imageData.put("LOGO", binObj);
					imageBinary = null;
					binObj = null;
					
					BufferedImage imageResult;
					try {
						imageResult = ImageIO.read(new ByteArrayInputStream(logoData));
						// Bytes ImageIO cannot decode, the empty array included, remove the token.
						if(imageResult == null) {
							toReplace.put(currMatch.replaceAll("\\{", "\\\\{").replaceAll("\\}", "\\\\}"), "");
							continue;
						}
						int height;
						int width;
						
				        String orgLogoScaleParm = oc.getOrgParm(context.getIpPrimaryOrg(), "ORGLOGOSCALE");  //  125 or 50 (percentage)
				        Double scalePercent = 1d;
				        // ORGLOGOSCALE is a percentage: "50" gives 0.5, so a 200x100 logo becomes
				        // 100x50; zero or negative keeps the natural size, and so does a missing
				        // parameter.
				        if(orgLogoScaleParm != null) {
				        	scalePercent = (Double.parseDouble(orgLogoScaleParm));
				        	if (scalePercent > 0) {
				        		 scalePercent = scalePercent/100d; 
				        	}
				        	else {
				        		   scalePercent = 1d; 
				        	}
				        }				         

						height = (int)(imageResult.getHeight() * scalePercent);
						width = (int)(imageResult.getWidth() * scalePercent);
						
						toReplace.put(currMatch.replaceAll("\\{", "\\\\{").replaceAll("\\}", "\\\\}"), "<img id=\"LOGO\" style=\"height:" + height + "px; width:" + width + "px;\" />");
						
						imageResult = null;
						height = 0;
						width = 0;
						logoData = null;
						currMatch = null;
					} catch (IOException e) {
						// A read failure removes the token.
						e.printStackTrace();
						toReplace.put(currMatch.replaceAll("\\{", "\\\\{").replaceAll("\\}", "\\\\}"), "");
					}
				} else if("{CLIENTLOGO}".equals(currMatch)) {
					// Stored under CLIENTLOGO even when null; a missing or unreadable logo leaves
					// clientLogo empty, so the token is removed.
					BinaryObject binObj = loadClientLogoImage(); 
					imageData.put("CLIENTLOGO", binObj);
					String clientLogo = "";

					if(binObj != null) {
						BufferedImage imageResult;
						try {
							imageResult = ImageIO.read(new ByteArrayInputStream((byte[]) binObj.getBinaryData()));
							if(imageResult == null) {
								throw new IOException("Unreadable client logo image");
							}
							int height;
							int width;
							
							height = imageResult.getHeight();
							width = imageResult.getWidth();													
							
							clientLogo = "<img id=\"CLIENTLOGO\" style=\"height:" + height + "px; width:" + width + "px;\" />";
							
							imageResult = null;
							height = 0;
							width = 0;
						} catch (IOException e) {
							e.printStackTrace();
						}						
					}		
					binObj = null;
					
					toReplace.put(currMatch.replaceAll("\\{", "\\\\{").replaceAll("\\}", "\\\\}"), clientLogo);
				} else {
					// The id is the text between the six-character "{IMG::" prefix and the closing
					// brace: "{IMG::42}" gives 42.
					imageId = Integer.valueOf(currMatch.substring(6, currMatch.length() - 1));
					ReportImageItemBean imageBinary = loadImageFromId(imageId);
					// A missing or deleted image removes the token.
					if(imageBinary == null) {
						toReplace.put(currMatch.replaceAll("\\{", "\\\\{").replaceAll("\\}", "\\\\}"), "");
						continue;
					}
					BinaryObject binObj = new BinaryObject("IMG" + imageId, imageBinary.getBinaryData(), imageBinary.getImageMimeType());
					imageData.put("IMG" + imageId, binObj);
					
					// Size comes from the image bean, not from decoding the bytes; the img id
					// matches the imageData key IMG plus the id.
					toReplace.put(currMatch.replaceAll("\\{", "\\\\{").replaceAll("\\}", "\\\\}"), "<img id=\"IMG" + imageId + "\" style=\"height:" + imageBinary.getImageHeight() + "px; width:" + imageBinary.getImageWidth() + "px;\" />");
					
					imageBinary = null;
					binObj = null;
					imageId = null;
					currMatch = null;
				}
			}
			
			// Each stored key is a regex for its token, so every occurrence of that token is
			// replaced at once.
			for(String replacement: toReplace.keySet()) {
				returnValue = returnValue.replaceAll(replacement, toReplace.get(replacement));
			}
			
			dateFormat = null;
			toReplace = null;
			imagePattern = null;
			m = null;
			oc = null;
			log.debug("Finished values for header and footer pdf export");
			return returnValue;
		}
		
		/**
		 * DELETED status and ActionErrorsException both count as not found and return null.
		 */
		private ReportImageItemBean loadImageFromId(Integer imageId) {
			try {
				ReportImageItemBean bean = MIImageProcess.loadImage(null, imageId, true);
				if(bean == null || "DELETED".equals(bean.getImageStatusCode())) {
					return null;
				}
				return bean;
			} catch(ActionErrorsException e) {
				return null;
			}
		}
		
		private DocumentItemDisplayBean loadLogoImage() {
			// Logo of the context's primary org.
			return(MIAdminProcess.loadOrgLogo(context.getIpPrimaryOrg()));
		}
		
		private BinaryObject loadClientLogoImage() {
			// Client logo looked up by both primary and client org.
			return(MIAdminProcess.loadClientOrgLogo(context.getIpPrimaryOrg(), context.getIpClientOrg()));
		}
	}

	/**
	 * Holder set once in its constructor, pairing one render's element and CSS with the id of the
	 * report rendered.
	 */
	private class ReportHtmlResult {
		private Element reportHtmlElement = null;
		private String reportCss = null;
		private Integer reportId = null;
		
		public ReportHtmlResult(Element reportHtmlElement, String reportCss, Integer reportId) {
			this.reportHtmlElement = reportHtmlElement;
			this.reportCss = reportCss;
			this.reportId = reportId;
		}
		
		public Integer getReportId() {
			return reportId;
		}
		
		public Element getReportHtmlElement() {
			return reportHtmlElement;
		} 
		
		public String getReportCss() {
			return reportCss;
		}
	}
}
