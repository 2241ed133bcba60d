package com.brinorix.mi.util;

import com.brinorix.mi.data.ReportImageItemBean;
import com.brinorix.mi.process.MIImageProcess;
import com.brinorix.util.DBAction;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Images of the image repository (with their data and thumbnails) by image id, read on first use.
 */
public class ImageCache
{
	private static final Logger logger = Logger.getLogger(ImageCache.class);

	private static ImageCache instance = null;

	private final Map<Integer, ReportImageItemBean> images = new HashMap<Integer, ReportImageItemBean>();

	private ImageCache()
	{
	}

	public static synchronized ImageCache getInstance()
	{
		if (instance == null)
			instance = new ImageCache();
		return instance;
	}

	/**
	 * @param action the connection to read with, or null for one of its own
	 * @return the image with its data, or null when there is no such image
	 */
	public ReportImageItemBean getImage(DBAction action, Integer imageId)
	{
		if (imageId == null)
			return null;
		synchronized (images)
		{
			ReportImageItemBean image = images.get(imageId);
			if (image != null)
				return image;
		}
		ReportImageItemBean image;
		try
		{
			image = MIImageProcess.loadImage(action, imageId, true);
		}
		catch (Exception e)
		{
			logger.error("Image " + imageId + " not loaded: " + e, e);
			return null;
		}
		if (image != null)
		{
			synchronized (images)
			{
				images.put(imageId, image);
			}
		}
		return image;
	}

	/**
	 * Forgets an image, so it is read again on next use.
	 */
	public void removeImage(Integer imageId)
	{
		synchronized (images)
		{
			images.remove(imageId);
		}
	}
}
