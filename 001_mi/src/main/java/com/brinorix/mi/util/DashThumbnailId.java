package com.brinorix.mi.util;

import java.io.Serializable;

/**
 * Identifies a dashboard thumbnail: the dashboard and the size.
 */
public class DashThumbnailId implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * The sizes dashboard thumbnails are made in (width x height in pixels).
	 */
	public enum DashThumbSize
	{
		THUMB_120_70(120, 70),
		THUMB_240_140(240, 140),
		THUMB_290_170(290, 170);

		private final int width;
		private final int height;

		private DashThumbSize(int width, int height)
		{
			this.width = width;
			this.height = height;
		}

		public int getWidth()
		{
			return width;
		}

		public int getHeight()
		{
			return height;
		}
	}

	private final Integer dashboardId;
	private final DashThumbSize size;

	public DashThumbnailId(Integer dashboardId, DashThumbSize size)
	{
		this.dashboardId = dashboardId;
		this.size = size == null ? getBestSize(0, 0) : size;
	}

	public Integer getDashboardId()
	{
		return dashboardId;
	}

	public DashThumbSize getSize()
	{
		return size;
	}

	/**
	 * @return the smallest size at least as large as the given one, else the largest
	 */
	public static DashThumbSize getBestSize(int width, int height)
	{
		for (DashThumbSize s : DashThumbSize.values())
		{
			if (s.getWidth() >= width && s.getHeight() >= height)
				return s;
		}
		return DashThumbSize.values()[DashThumbSize.values().length - 1];
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof DashThumbnailId))
			return false;
		DashThumbnailId other = (DashThumbnailId) o;
		return size == other.size && (dashboardId == null ? other.dashboardId == null : dashboardId.equals(other.dashboardId));
	}

	@Override
	public int hashCode()
	{
		return (dashboardId == null ? 0 : dashboardId.hashCode()) * 31 + size.hashCode();
	}

	@Override
	public String toString()
	{
		return dashboardId + "|" + size;
	}
}
