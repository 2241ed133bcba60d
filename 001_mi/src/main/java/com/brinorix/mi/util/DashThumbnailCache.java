package com.brinorix.mi.util;

import com.brinorix.mi.data.ReportImageItemBean;
import com.brinorix.mi.process.MIImageProcess;
import com.brinorix.mi.web.form.DashboardTabForm;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The thumbnails of dashboards (pictures made of the charts on them, one per size), read from the
 * image repository on first use.
 */
public class DashThumbnailCache
{
	private static final Logger logger = Logger.getLogger(DashThumbnailCache.class);

	private static DashThumbnailCache instance = null;

	private final Map<DashThumbnailId, ReportImageItemBean> thumbnails = new HashMap<DashThumbnailId, ReportImageItemBean>();

	private DashThumbnailCache()
	{
	}

	public static synchronized DashThumbnailCache instance()
	{
		if (instance == null)
			instance = new DashThumbnailCache();
		return instance;
	}

	/**
	 * @return the thumbnail (with its image data), or null when the dashboard has none of that size
	 */
	public ReportImageItemBean getDashThumbnail(DashThumbnailId id)
	{
		if (id == null || id.getDashboardId() == null)
			return null;
		synchronized (thumbnails)
		{
			if (thumbnails.containsKey(id))
				return thumbnails.get(id);
		}
		ReportImageItemBean thumbnail = null;
		try
		{
			thumbnail = MIImageProcess.loadDashThumbnail(id.getDashboardId(), id.getSize().getWidth(), id.getSize().getHeight());
		}
		catch (Exception e)
		{
			logger.error("Thumbnail of dashboard " + id.getDashboardId() + " not loaded: " + e, e);
			return null;
		}
		synchronized (thumbnails)
		{
			thumbnails.put(id, thumbnail);
		}
		return thumbnail;
	}

	/**
	 * Makes the dashboard's thumbnails from the charts it shows.
	 *
	 * @param form the dashboard, with its reports run
	 * @param onlyIfMissing true to make only the sizes the dashboard has no thumbnail of
	 * @param ipOrg the organisation of the thumbnails
	 */
	public void updateDashThumbnail(DashboardTabForm form, boolean onlyIfMissing, Integer ipOrg)
	{
		if (form == null || form.getRgb() == null)
			return;
		Integer dashboardId = form.getRgb().getGroupId();
		for (DashThumbnailId.DashThumbSize size : DashThumbnailId.DashThumbSize.values())
		{
			DashThumbnailId id = new DashThumbnailId(dashboardId, size);
			if (onlyIfMissing && getDashThumbnail(id) != null)
				continue;
			try
			{
				ReportImageItemBean thumbnail = MIImageProcess.generateDashThumbnail(form, size.getWidth(), size.getHeight(), ipOrg);
				synchronized (thumbnails)
				{
					thumbnails.put(id, thumbnail);
				}
			}
			catch (Exception e)
			{
				logger.error("Thumbnail of dashboard " + dashboardId + " not made: " + e, e);
				evict(dashboardId);
			}
		}
	}

	/**
	 * Deletes the dashboard's thumbnails.
	 */
	public void deleteDashThumbnails(Integer dashboardId)
	{
		if (MIImageProcess.deleteDashThumbnails(dashboardId) != null)
			logger.error("Thumbnails of dashboard " + dashboardId + " not deleted");
		evict(dashboardId);
	}

	private void evict(Integer dashboardId)
	{
		synchronized (thumbnails)
		{
			for (Iterator<DashThumbnailId> it = thumbnails.keySet().iterator(); it.hasNext();)
			{
				DashThumbnailId key = it.next();
				if (dashboardId != null && dashboardId.equals(key.getDashboardId()))
					it.remove();
			}
		}
	}
}
