package com.brinorix.mi.util;

import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportImageItemBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.process.MIImageProcess;
import com.brinorix.util.SessionUtil;
import com.brinorix.util.i4RequestRegistry;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The thumbnails of reports (pictures of their default chart, one per size), read from the image
 * repository on first use. A report with no thumbnail is remembered as having none until its
 * thumbnail is updated or deleted.
 */
public class ReportThumbnailCache
{
	private static final Logger logger = Logger.getLogger(ReportThumbnailCache.class);

	private static ReportThumbnailCache instance = null;

	private final Map<ReportThumbnailId, ReportImageItemBean> thumbnails = new HashMap<ReportThumbnailId, ReportImageItemBean>();

	private ReportThumbnailCache()
	{
	}

	public static synchronized ReportThumbnailCache instance()
	{
		if (instance == null)
			instance = new ReportThumbnailCache();
		return instance;
	}

	/**
	 * @return the thumbnail (with its image data), or null when the report has none of that size
	 */
	public ReportImageItemBean getReportThumbnail(ReportThumbnailId id)
	{
		if (id == null || id.getReportId() == null)
			return null;
		synchronized (thumbnails)
		{
			if (thumbnails.containsKey(id))
				return thumbnails.get(id);
		}
		ReportImageItemBean thumbnail = null;
		try
		{
			thumbnail = MIImageProcess.loadReportThumbnail(id.getReportId(), id.getSize().getWidth(), id.getSize().getHeight());
		}
		catch (Exception e)
		{
			logger.error("Thumbnail of report " + id.getReportId() + " not loaded: " + e, e);
			return null;
		}
		synchronized (thumbnails)
		{
			thumbnails.put(id, thumbnail);
		}
		return thumbnail;
	}

	/**
	 * @return the URL of the report's thumbnail image, or null when the report has none
	 */
	public String getReportThumbnailURL(Integer reportId, ReportThumbnailId.ReportThumbSize size)
	{
		ReportImageItemBean thumbnail = getReportThumbnail(new ReportThumbnailId(reportId, size));
		if (thumbnail == null || thumbnail.getImageId() == null)
			return null;
		return SessionUtil.encodeURL("MIImage.i4", i4RequestRegistry.getInstance().getCurrentRequest()) + "?imageId=" + thumbnail.getImageId();
	}

	/**
	 * @return the URL of the report's thumbnail image of the size nearest the given one, or null
	 */
	public String getReportThumbnailURL(Integer reportId, int width, int height)
	{
		return getReportThumbnailURL(reportId, ReportThumbnailId.getBestSize(width, height));
	}

	/**
	 * @return the URL of the report's thumbnail image, or null when the report has none
	 */
	public String getReportThumbnailURL(ReportHeaderBean report, ReportThumbnailId.ReportThumbSize size)
	{
		return report == null ? null : getReportThumbnailURL(report.getReportId(), size);
	}

	/**
	 * Makes the report's thumbnails again from the picture of its default chart, when the report
	 * is published (a draft leaves the published thumbnails as they are). A report with no chart
	 * picture keeps its thumbnails.
	 *
	 * @param rwb the report as saved
	 * @param open true when the saved report is the published one
	 */
	public void updateReportThumbnail(ReportWrapperBean rwb, boolean open)
	{
		if (!open || rwb == null || rwb.getReportHeader() == null)
			return;
		Integer chartId = rwb.getDefaultChartId();
		if (chartId == null)
			return;
		byte[] image = rwb.getChartImageData(null, chartId);
		if (image == null || image.length == 0)
			return;
		String mimeType = rwb.getChartImageMimeType(null, chartId.intValue());
		Integer reportId = rwb.getReportHeader().getReportId();
		for (ReportThumbnailId.ReportThumbSize size : ReportThumbnailId.ReportThumbSize.values())
		{
			try
			{
				ReportImageItemBean thumbnail = MIImageProcess.generateReportThumbnail(rwb.getReportHeader(), image, mimeType, size.getWidth(), size.getHeight());
				synchronized (thumbnails)
				{
					thumbnails.put(new ReportThumbnailId(reportId, size), thumbnail);
				}
			}
			catch (Exception e)
			{
				logger.error("Thumbnail of report " + reportId + " not made: " + e, e);
				evict(reportId);
			}
		}
	}

	/**
	 * Deletes the report's thumbnails.
	 */
	public void deleteReportThumbnail(Integer reportId)
	{
		if (MIImageProcess.deleteReportThumbnail(reportId) != null)
			logger.error("Thumbnails of report " + reportId + " not deleted");
		evict(reportId);
	}

	private void evict(Integer reportId)
	{
		synchronized (thumbnails)
		{
			for (Iterator<ReportThumbnailId> it = thumbnails.keySet().iterator(); it.hasNext();)
			{
				ReportThumbnailId id = it.next();
				if (reportId != null && reportId.equals(id.getReportId()))
					it.remove();
			}
		}
	}
}
