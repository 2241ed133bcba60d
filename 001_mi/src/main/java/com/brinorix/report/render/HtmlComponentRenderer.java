/*
 * Builds an HTML element tree from report components under one container div named after the
 * report id. Each public render call appends to that container, so several calls add up in call
 * order, and getHtml or getContainer read the result afterwards. A section puts its chart before
 * or after its table according to the report's chart placement code. Tables get header rows,
 * striped body rows and a total row, with each data cell shown as a drill link, a binary image or
 * link, or plain text. Styles come from one StyleUtil built on first use and are written inline
 * only when the output options ask for it.
 */
package com.brinorix.report.render;

import com.brinorix.mi.data.ReportAlertBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.export.StyleUtil;
import com.brinorix.mi.util.BinaryObject;
import com.brinorix.report.ReportContext;
import com.brinorix.report.component.ChartWidgetComponent;
import com.brinorix.report.component.MultiChartComponent;
import com.brinorix.report.component.MultiChartWidgetComponent;
import com.brinorix.report.component.ReportChartComponent;
import com.brinorix.report.component.ReportComponent;
import com.brinorix.report.component.ReportSectionComponent;
import com.brinorix.report.component.ReportTableComponent;
import com.brinorix.report.component.ReportTableComponent.TableCell;
import com.brinorix.report.component.SectionChartComponent;
import com.brinorix.report.component.SingleChartComponent;
import com.brinorix.report.render.options.HtmlOutputOptions;
import com.brinorix.report.render.options.RenderOptions;
import com.brinorix.report.result.ReportDataValue;
import com.brinorix.util.ImageInfo;
import com.brinorix.util.UtilString;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jsoup.nodes.Element;
import org.json.JSONObject;

/**
 * Renders report components as HTML: sections with their titles, tables and chart images. The
 * HTML is built as an element tree, so it can be written out (getHtml) or handed on as elements
 * (getContainer). Drill links carry the link type and its data for the page's script; cell styles
 * come from the report's formats, written on the elements when the output needs inline styles.
 */
public class HtmlComponentRenderer {

	private static final Logger logger = Logger.getLogger(HtmlComponentRenderer.class);

	private ReportContext context = null;
	private RenderOptions renderOptions = null;
	private HtmlOutputOptions outputOptions = null;
	private Element container = null;
	private StyleUtil styleUtil = null;

	public HtmlComponentRenderer(ReportContext context, RenderOptions renderOptions, HtmlOutputOptions outputOptions) {
		this.context = context;
		// Falls back to default render options so later reads such as isShowLinks never meet null;
		// the output options are kept as given and may be null, which each use here checks.
		this.renderOptions = renderOptions != null ? renderOptions : new RenderOptions();
		this.outputOptions = outputOptions;
		ReportWrapperBean report = context.getReport();
		// The id joins the report id to a fixed prefix, e.g. report id 42 gives "report42", so
		// several reports on one page get distinct ids.
		this.container = new Element("div").addClass("reportOutput").attr("id", "report" + report.getReportId());
	}

	/**
	 * Renders the whole report: every section of the component tree.
	 */
	public void render(ReportComponent component) {
		// A null tree renders nothing and leaves the container as it was.
		if (component == null) {
			return;
		}
		for (ReportSectionComponent section : component.getSectionList()) {
			renderSection(container, section);
		}
	}

	/**
	 * Renders one chart.
	 */
	public void render(ReportChartComponent chart) {
		renderChart(container, chart);
	}

	/**
	 * Renders the canvas of a multi-chart report.
	 */
	public void render(MultiChartComponent multiChart) {
		renderMultiChart(container, multiChart);
	}

	/** The rendered HTML. */
	public String getHtml() {
		// The container's own div is part of the output; calling this before any render gives only
		// the empty wrapper.
		return container.outerHtml();
	}

	/** The element holding the rendered HTML. */
	public Element getContainer() {
		return container;
	}

	private void renderSection(Element parent, ReportSectionComponent section) {
		Element div = parent.appendElement("div").addClass("reportSection").attr("data-section", String.valueOf(section.getSectionIndex()));
		if (!section.getTitleValues().isEmpty()) {
			Element title = div.appendElement("div").addClass("reportSectionTitle");
			// Headings and values are paired by index, so the heading list must be at least as
			// long as the value list; a pair reads e.g. "Region: North", and a null value shows as
			// empty text.
			for (int i = 0; i < section.getTitleValues().size(); i++) {
				Element part = title.appendElement("span").addClass("sectionTitleValue");
				part.text(section.getTitleHeadings().get(i) + ": " + text(section.getTitleValues().get(i)));
			}
		}
		SectionChartComponent chart = section.getChart();
		ReportTableComponent table = section.getTable();
		String placement = context.getReport().getReportHeader().getChartPlacementCode();
		// The chart comes first for placement TOP or LEFT, or whenever there is no table, so a
		// chart-only section still shows it; any other placement code puts it after the table.
		boolean chartFirst = chart != null && ("TOP".equals(placement) || "LEFT".equals(placement) || table == null);
		if (chartFirst) {
			renderSectionChart(div, chart);
		}
		if (table != null) {
			renderTable(div, table);
		}
		// The second test keeps a chart that already went first from being rendered twice.
		if (chart != null && !chartFirst) {
			renderSectionChart(div, chart);
		}
	}

	private void renderSectionChart(Element parent, SectionChartComponent chart) {
		// Only the two known section chart kinds render; any other subtype adds nothing.
		if (chart instanceof SingleChartComponent) {
			renderChart(parent, ((SingleChartComponent) chart).getChartComponent());
		} else if (chart instanceof MultiChartComponent) {
			renderMultiChart(parent, (MultiChartComponent) chart);
		}
	}

	private void renderChart(Element parent, ReportChartComponent chart) {
		if (chart == null) {
			return;
		}
		Element div = parent.appendElement("div").addClass("reportChart").attr("data-chart", String.valueOf(chart.getChartId()));
		// A chart without image data still leaves its div, marked unavailable, so the page keeps a
		// place for it.
		if (chart.getChart() == null) {
			div.addClass("chartUnavailable");
			return;
		}
		// The source joins the output's image prefix URL with the chart's image key through
		// UtilString.safeLinkReplace; without output options the prefix passed is null.
		String src = UtilString.safeLinkReplace(outputOptions == null ? null : outputOptions.getImagePrefixURL(), chart.getChart().getImageKey());
		div.appendElement("img").attr("src", src).attr("width", String.valueOf(chart.getContainerWidth()))
				.attr("height", String.valueOf(chart.getContainerHeight())).attr("alt", "");
	}

	private void renderMultiChart(Element parent, MultiChartComponent multiChart) {
		Element canvas = parent.appendElement("div").addClass("widgetCanvas");
		for (MultiChartWidgetComponent widget : multiChart.getWidgets()) {
			Element item = canvas.appendElement("div").addClass("widgetItem");
			// The widget type's enum name becomes a class, e.g. a type named TEXT gives
			// "widgetTEXT"; widgets without a type keep only "widgetItem".
			if (widget.getWidget() != null && widget.getWidget().getType() != null) {
				item.addClass("widget" + widget.getWidget().getType().name());
			}
			// Only chart widgets get content; other widgets stay as empty items.
			if (widget instanceof ChartWidgetComponent) {
				renderChart(item, ((ChartWidgetComponent) widget).getChartComponent());
			}
		}
	}

	private void renderTable(Element parent, ReportTableComponent table) {
		ReportWrapperBean report = context.getReport();
		Element element = parent.appendElement("table").addClass("reportTable").attr("cellspacing", "0");
		if (table.isCrossTab()) {
			element.addClass("crossTab");
		}
		Element head = element.appendElement("thead");
		for (TableCell[] row : table.getHeaderRows()) {
			Element tr = head.appendElement("tr");
			for (TableCell cell : row) {
				Element th = tr.appendElement("th").addClass(TableCell.PIVOTHEADER.equals(cell.getCellType()) ? "pivotHeader" : "columnHeader");
				th.text(cell.getText());
				if (cell.getFieldId() != null) {
					th.attr("data-field", String.valueOf(cell.getFieldId()));
				}
				if (cell.getColSpan() > 1) {
					th.attr("colspan", String.valueOf(cell.getColSpan()));
				}
				// Pivot header styles are fetched with false here and with true for row headers in
				// the body.
				style(th, TableCell.PIVOTHEADER.equals(cell.getCellType()) ? styles().getPivotHeaderStyles(cell, false) : styles().getColHeaderStyles(cell));
			}
		}
		Element body = element.appendElement("tbody");
		// n counts data rows from zero, so the first row is "row", the second "rowAlt", the third
		// "row" again; the same flag selects alternate data styles.
		int n = 0;
		for (TableCell[] row : table.getDataRows()) {
			boolean alternate = (n++ % 2) == 1;
			Element tr = body.appendElement("tr").addClass(alternate ? "rowAlt" : "row");
			// The row's raw values are collected once and passed both to the drill link and to the
			// alert lookup of each cell.
			Object[] rowValues = rowValues(row);
			for (TableCell cell : row) {
				boolean rowHeader = TableCell.PIVOTHEADER.equals(cell.getCellType());
				Element td = tr.appendElement("td").addClass(rowHeader ? "pivotHeader" : "data");
				if (cell.getFieldId() != null) {
					td.attr("data-field", String.valueOf(cell.getFieldId()));
				}
				dataCell(td, cell, report, rowValues);
				// Base styles are written before any alert style, so where both set the same
				// property the alert's later declaration takes effect.
				style(td, rowHeader ? styles().getPivotHeaderStyles(cell, true) : styles().getDataStyles(cell, alternate));
				ReportAlertBean alert = null;
				// Alerts are looked for only on data cells with a field and a non-null raw value;
				// row headers never get one.
				if (!rowHeader && cell.getFieldId() != null && cell.getValue() != null && cell.getValue().getRawValue() != null) {
					// A failing lookup is logged at debug level and the cell simply goes without
					// alert styling.
					try {
						alert = report.getMatchingAlert(cell.getFieldId(), cell.getValue().getRawValue(), rowValues, null);
					} catch (Exception e) {
						logger.debug("Alert check failed: " + e);
					}
				}
				if (alert != null) {
					style(td, styles().getAlertStyles(alert));
				}
			}
		}
		if (table.getTotalRow() != null) {
			Element tr = element.appendElement("tfoot").appendElement("tr").addClass("totals");
			for (TableCell cell : table.getTotalRow()) {
				// Total cells carry only their text: no drill links, binaries or alerts.
				Element td = tr.appendElement("td").addClass("total").text(cell.getText());
				if (cell.getFieldId() != null) {
					td.attr("data-field", String.valueOf(cell.getFieldId()));
				}
				style(td, styles().getTotalStyles(cell));
			}
		}
	}

	/**
	 * A data cell's text, as a drill link when the field can be drilled.
	 */
	private void dataCell(Element td, TableCell cell, ReportWrapperBean report, Object[] rowValues) {
		String text = cell.getText();
		Integer fieldId = cell.getFieldId();
		ReportDataValue value = cell.getValue();
		// Binary values are handled before the link test, so a BLOB cell is never a drill link
		// even with links on.
		if (value != null && value.getRawValue() instanceof byte[]) {
			binaryCell(td, context, outputOptions, (byte[]) value.getRawValue(), text);
			return;
		}
		// Plain text when links are off in the render options or there is no field or raw value to
		// drill on.
		if (!renderOptions.isShowLinks() || fieldId == null || value == null || value.getRawValue() == null) {
			td.text(text);
			return;
		}
		try {
			String linkType = null;
			JSONObject data = new JSONObject();
			// the template shown (the level drilled down to) drills on to its child, when it has one
			ReportFieldTemplateBean shown = report.isDrillDownAvailable(fieldId) ? report.getEffectiveFieldTemplateWithDrill(fieldId) : null;
			// A child template id of 0 counts as none, so the field falls through to the
			// drill-anywhere test.
			if (shown != null && shown.getChildFieldTemplateId() != null && shown.getChildFieldTemplateId().intValue() != 0) {
				linkType = "drilldown";
				// Drill-down data holds the shown template's id under "t" and the value under "v";
				// drill-anywhere puts the field id under "f" instead.
				data.put("t", shown.getFieldTemplateId());
				data.put("v", value.getRawValue().toString());
			} else if (report.isDrillAnywhereAvailable(fieldId)) {
				linkType = "drillanywhere";
				data.put("f", fieldId);
				data.put("v", value.getRawValue().toString());
			}
			if (linkType != null) {
				// The JSON is Base64-encoded from its UTF-8 bytes, whose alphabet has no quotes or
				// angle brackets, e.g. {"f":7,"v":"A"} travels in the data-link-data attribute for
				// the page's script to decode.
				String encoded = Base64.getEncoder().encodeToString(data.toString().getBytes(StandardCharsets.UTF_8));
				td.appendElement("a").attr("href", "#").addClass("reportLink").attr("data-link-type", linkType).attr("data-link-data", encoded).text(text);
				return;
			}
		} catch (Exception e) {
			logger.debug("No drill link for field " + fieldId + ": " + e);
		}
		td.text(text);
	}

	/**
	 * A binary value (a BLOB cell): kept in the report's binary storage, where the output's
	 * binary URL finds it by its key, and among the context's embedded binaries (the files written
	 * beside exported HTML); shown as an image when it is one, else as a link with the text.
	 */
	public static Element binaryCell(Element td, ReportContext context, HtmlOutputOptions outputOptions, byte[] data, String text) {
		// The stored object supplies the unique key that the binary URL below is built from.
		BinaryObject binary = context.getReport().addToBinaryStorage(data);
		ImageInfo info = new ImageInfo();
		info.setInput(new ByteArrayInputStream(data));
		// ImageInfo reads the bytes to decide whether they form an image; only then is a mime type
		// recorded on the stored object.
		boolean image = info.check();
		if (image) {
			binary.setMimeType(info.getMimeType());
		}
		// Registered after the mime type is set, so the context holds the image type along with
		// the bytes.
		context.addEmbeddedBinary(binary);
		String url = UtilString.safeLinkReplace(outputOptions == null ? null : outputOptions.getBinaryPrefixURL(), binary.getUniqueKey());
		if (image) {
			// A null text gives an empty alt or link text rather than failing.
			td.appendElement("img").attr("src", url).attr("alt", text == null ? "" : text);
		} else {
			td.appendElement("a").attr("href", url).text(text == null ? "" : text);
		}
		// Returns the same cell it was given, with the image or link appended.
		return td;
	}

	private static Object[] rowValues(TableCell[] row) {
		// Values sit at the same positions as the row's cells; a cell without a value gives a null
		// entry.
		Object[] values = new Object[row.length];
		for (int i = 0; i < row.length; i++) {
			values[i] = row[i].getValue() == null ? null : row[i].getValue().getRawValue();
		}
		return values;
	}

	private StyleUtil styles() {
		// Built on first use and kept for this renderer's life, so the report and client
		// organisation are read only once.
		if (styleUtil == null) {
			ReportWrapperBean report = context.getReport();
			styleUtil = new StyleUtil(report, report.getReportId(), context.getIpClientOrg());
		}
		return styleUtil;
	}

	/**
	 * Styles go on the element for outputs read without the report's CSS (mail, documents).
	 */
	private void style(Element element, Map<String, String> styles) {
		// Nothing is written without output options, with inline styles off, or with no
		// declarations.
		if (outputOptions == null || !outputOptions.isInlineStyles() || styles == null || styles.isEmpty()) {
			return;
		}
		String existing = element.attr("style");
		String added = StyleUtil.serialiseStyleMap(styles, false);
		// New declarations go after any already present, separated by a space, so base styles
		// precede alert styles on the same cell.
		element.attr("style", existing.length() > 0 ? existing + " " + added : added);
	}

	private static String text(ReportDataValue value) {
		// A null value or formatted value gives empty text rather than "null".
		return value == null || value.getFormattedValue() == null ? "" : value.getFormattedValue();
	}
}
