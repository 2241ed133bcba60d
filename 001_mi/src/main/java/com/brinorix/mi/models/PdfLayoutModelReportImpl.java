package com.brinorix.mi.models;

import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.report.ReportContext;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilString;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The page of a report's PDF export, from the report's PDF formats (falling back to the
 * organisation's default page size and orientation), with given values taking their place.
 * Sizes are worked out in points and returned in pixels (96 to the inch).
 */
public class PdfLayoutModelReportImpl implements PdfLayoutModel {
	private static final Logger log = Logger.getLogger(PdfLayoutModelReportImpl.class.getName());

	/** Page margin on each side, in points. */
	static final int MARGIN = 36;

	protected final ReportContext context;
	private final Map<String, String> formats;
	private final boolean pdf;

	/**
	 * @param context the report being exported
	 * @param formats PDF format values to use in place of the report's, keyed by format code, or
	 *        null
	 * @param pdf true for a PDF export, false for a document (DOCX) export
	 */
	public PdfLayoutModelReportImpl(ReportContext context, Map<String, String> formats, boolean pdf) {
		this.context = context;
		this.formats = formats;
		this.pdf = pdf;
	}

	/**
	 * @return the value of the given PDF format: a given value, else the report's, else null
	 */
	protected String format(String key) {
		if (formats != null && !UtilString.isNullOrEmpty(formats.get(key))) {
			return formats.get(key);
		}
		ReportWrapperBean rwb = context == null ? null : context.getReport();
		String value = rwb == null ? null : rwb.getMappedFormat("PDF||" + key);
		return UtilString.isNullOrEmpty(value) ? null : value;
	}

	private String orgDefault(String parameter) {
		try {
			Integer org = context == null ? null : context.getIpClientOrg();
			return org == null ? null : OrgCache.getInstance().getOrgParm(org, parameter);
		} catch (Exception e) {
			log.warn("Could not read " + parameter + ": " + e);
			return null;
		}
	}

	@Override
	public String getPageSize() {
		String size = format("PAGESIZE");
		if (size == null) {
			size = orgDefault("PDFDEFAULTPAGESIZE");
		}
		return size == null ? "A4" : size;
	}

	@Override
	public String getOrientation() {
		String orientation = format("ORIENTATION");
		if (orientation == null) {
			orientation = orgDefault("PDFDEFAULTPAGEORIENTATION");
		}
		return orientation == null ? "PORTRAIT" : orientation;
	}

	@Override
	public boolean isExportTabbedCodisplay() {
		return "true".equalsIgnoreCase(format("TABBEDCODISPLAY"));
	}

	/**
	 * @return true for a PDF export, false for a document export
	 */
	public boolean isPdf() {
		return pdf;
	}

	/**
	 * The page less its margins and header and footer; a report placed LEFT or RIGHT of another
	 * takes the share of the width its LEFTSIZE or RIGHTSIZE format gives in percent (half when
	 * unset).
	 */
	@Override
	public Integer[] getWidthHeightScaledAmounts(String placement) {
		int[] page = pageSize(getPageSize(), getOrientation());
		int width = page[0] - 2 * MARGIN;
		int height = page[1] - 2 * MARGIN - number(format("HEADERSIZE"), 0) - number(format("FOOTERSIZE"), 0);
		if ("LEFT".equals(placement)) {
			width = width * number(format("LEFTSIZE"), 50) / 100;
		} else if ("RIGHT".equals(placement)) {
			width = width * number(format("RIGHTSIZE"), 50) / 100;
		}
		return new Integer[] { Integer.valueOf(toPixels(width)), Integer.valueOf(toPixels(Math.max(height, 0))) };
	}

	static int number(String value, int defaultValue) {
		try {
			return value == null ? defaultValue : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	static int toPixels(int points) {
		return points * 96 / 72;
	}

	/**
	 * @return width and height in points of the given page size (A4 when unknown) turned to the
	 *         given orientation
	 */
	static int[] pageSize(String size, String orientation) {
		int[] page;
		if ("A3".equalsIgnoreCase(size)) {
			page = new int[] { 842, 1191 };
		} else if ("A5".equalsIgnoreCase(size)) {
			page = new int[] { 420, 595 };
		} else if ("LETTER".equalsIgnoreCase(size)) {
			page = new int[] { 612, 792 };
		} else if ("LEGAL".equalsIgnoreCase(size)) {
			page = new int[] { 612, 1008 };
		} else if ("TABLOID".equalsIgnoreCase(size)) {
			page = new int[] { 792, 1224 };
		} else {
			page = new int[] { 595, 842 };
		}
		if ("LANDSCAPE".equalsIgnoreCase(orientation)) {
			page = new int[] { page[1], page[0] };
		}
		return page;
	}
}
