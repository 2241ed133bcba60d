/*
 * Keeps one shared map from chart id to thumbnail. The map is filled from the image repository on
 * first read, replaced when a chart picture is turned into a new thumbnail, and cleared for a
 * chart when its stored thumbnails are deleted. Every access to the map happens under a lock on
 * the map itself, while loading, generating and deleting run outside that lock.
 */
package com.brinorix.mi.util;

import com.brinorix.mi.data.ReportImageItemBean;
import com.brinorix.mi.manager.ReportImageDataManager;
import com.brinorix.mi.manager.ReportImageItemManager;
import com.brinorix.mi.process.MIImageProcess;
import com.brinorix.util.DBAction;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The thumbnails of the charts of multi-chart reports, by chart id, read from the image
 * repository on first use.
 */
public class MultiChartThumbnailCache
{
	private static final Logger logger = Logger.getLogger(MultiChartThumbnailCache.class);

	/** The size of a chart thumbnail in pixels. */
	private static final int WIDTH = 120;
	private static final int HEIGHT = 70;

	private static MultiChartThumbnailCache instance = null;

	private final Map<Integer, ReportImageItemBean> thumbnails = new HashMap<Integer, ReportImageItemBean>();

	private MultiChartThumbnailCache()
	{
	}

	/**
	 * Creates the single instance on first call; synchronizing on the class makes concurrent first
	 * calls share one object.
	 */
	public static synchronized MultiChartThumbnailCache instance()
	{
		if (instance == null)
			instance = new MultiChartThumbnailCache();
		return instance;
	}

	/**
	 * @return the chart's thumbnail (with its image data), or null when it has none
	 */
	public ReportImageItemBean getThumbnail(int chartId)
	{
		Integer key = Integer.valueOf(chartId);
		synchronized (thumbnails)
		{
			// Uses containsKey rather than a null test, so a chart found to have no thumbnail (a
			// cached null) is not looked up again.
			if (thumbnails.containsKey(key))
				return thumbnails.get(key);
		}
		ReportImageItemBean thumbnail = null;
		try
		{
			// Loads outside the lock, so two threads that miss at once may both load, and the
			// later put wins.
			thumbnail = MIImageProcess.loadSubchartThumbnail(null, key);
		}
		catch (Exception e)
		{
			logger.error("Thumbnail of chart " + chartId + " not loaded: " + e, e);
			// A failed load is not cached, so the next call tries again.
			return null;
		}
		synchronized (thumbnails)
		{
			thumbnails.put(key, thumbnail);
		}
		return thumbnail;
	}

	/**
	 * Makes the chart's thumbnail from a picture of the chart.
	 */
	public void updateThumbnail(Integer chartId, byte[] image, String mimeType, Integer ipOrg)
	{
		if (chartId == null || image == null || image.length == 0)
			return;
		try
		{
			ReportImageItemBean thumbnail = MIImageProcess.generateSubchartThumbail(image, mimeType, WIDTH, HEIGHT, ipOrg, chartId.intValue());
			synchronized (thumbnails)
			{
				thumbnails.put(chartId, thumbnail);
			}
		}
		catch (Exception e)
		{
			logger.error("Thumbnail of chart " + chartId + " not made: " + e, e);
			synchronized (thumbnails)
			{
				// Dropping the entry makes the next getThumbnail reload from the repository
				// instead of serving the old picture.
				thumbnails.remove(chartId);
			}
		}
	}

	/**
	 * Deletes the chart's thumbnails.
	 */
	public void deleteThumbnail(Integer chartId)
	{
		if (chartId == null)
			return;
		DBAction action = null;
		try
		{
			action = new DBAction();
			ReportImageItemManager items = new ReportImageItemManager();
			ReportImageDataManager data = new ReportImageDataManager();
			ReportImageItemBean thumbnail = items.selectSubchartThumbnail(action, chartId, null, null);
			// Selects again after each delete until none is left, so every stored thumbnail of the
			// chart goes, item and data alike, under one commit.
			while (thumbnail != null)
			{
				items.deleteReportImageItem(action, thumbnail.getImageId());
				data.deleteReportImageData(action, thumbnail.getImageId());
				thumbnail = items.selectSubchartThumbnail(action, chartId, null, null);
			}
			action.commit();
		}
		catch (Exception e)
		{
			logger.error("Thumbnail of chart " + chartId + " not deleted: " + e, e);
		}
		finally
		{
			if (action != null)
			{
				try
				{
					action.disconnect();
				}
				catch (Exception e)
				{
					logger.error(e, e);
				}
			}
		}
		// The cache entry is dropped even when the delete failed.
		synchronized (thumbnails)
		{
			thumbnails.remove(chartId);
		}
	}
}
