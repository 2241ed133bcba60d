package com.brinorix.mi.models;

import com.brinorix.data.SessionBean;
import com.brinorix.util.OrgCache;

import org.apache.log4j.Logger;

/**
 * The page of a storyboard's PDF export: landscape slides on the organisation's default page
 * size, with the content (slides or slides with notes) chosen for the export.
 */
public class PdfLayoutModelStoryboardImpl implements PdfLayoutModel {
	private static final Logger log = Logger.getLogger(PdfLayoutModelStoryboardImpl.class.getName());

	private final SessionBean sessionBean;
	private final String content;

	/**
	 * @param sessionBean the current session
	 * @param content what is exported
	 */
	public PdfLayoutModelStoryboardImpl(SessionBean sessionBean, String content) {
		this.sessionBean = sessionBean;
		this.content = content;
	}

	public String getContent() {
		return content;
	}

	@Override
	public String getPageSize() {
		try {
			String size = OrgCache.getInstance().getOrgParm(sessionBean.getPersonSearchIpOrg(), "PDFDEFAULTPAGESIZE");
			if (size != null && size.length() > 0) {
				return size;
			}
		} catch (Exception e) {
			log.warn("Could not read the default page size: " + e);
		}
		return "A4";
	}

	/**
	 * Slides are wider than high, so storyboards are exported on landscape pages.
	 */
	@Override
	public String getOrientation() {
		return "LANDSCAPE";
	}

	@Override
	public boolean isExportTabbedCodisplay() {
		return false;
	}

	@Override
	public Integer[] getWidthHeightScaledAmounts(String placement) {
		int[] page = PdfLayoutModelReportImpl.pageSize(getPageSize(), getOrientation());
		int width = page[0] - 2 * PdfLayoutModelReportImpl.MARGIN;
		int height = page[1] - 2 * PdfLayoutModelReportImpl.MARGIN;
		return new Integer[] { Integer.valueOf(PdfLayoutModelReportImpl.toPixels(width)), Integer.valueOf(PdfLayoutModelReportImpl.toPixels(height)) };
	}
}
