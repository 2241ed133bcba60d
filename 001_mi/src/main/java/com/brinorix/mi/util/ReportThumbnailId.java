package com.brinorix.mi.util;

import java.io.Serializable;

/**
 * Identifies a report thumbnail: the report and the size.
 */
public class ReportThumbnailId implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * The sizes report thumbnails are made in (width x height in pixels).
	 */
	public enum ReportThumbSize
	{
		THUMB_120_70(120, 70),
		THUMB_240_140(240, 140),
		THUMB_290_170(290, 170);

		private final int width;
		private final int height;

		private ReportThumbSize(int width, int height)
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

	/** The size used when none (or an unknown one) is asked for. */
	public static final ReportThumbSize DEFAULT_SIZE = ReportThumbSize.THUMB_290_170;

	private final Integer reportId;
	private final ReportThumbSize size;

	public ReportThumbnailId(Integer reportId, ReportThumbSize size)
	{
		this.reportId = reportId;
		this.size = size == null ? DEFAULT_SIZE : size;
	}

	public Integer getReportId()
	{
		return reportId;
	}

	public ReportThumbSize getSize()
	{
		return size;
	}

	/**
	 * @return the smallest size at least as large as the given one, else the largest
	 */
	public static ReportThumbSize getBestSize(int width, int height)
	{
		for (ReportThumbSize s : ReportThumbSize.values())
		{
			if (s.getWidth() >= width && s.getHeight() >= height)
				return s;
		}
		return ReportThumbSize.values()[ReportThumbSize.values().length - 1];
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof ReportThumbnailId))
			return false;
		ReportThumbnailId other = (ReportThumbnailId) o;
		return size == other.size && (reportId == null ? other.reportId == null : reportId.equals(other.reportId));
	}

	@Override
	public int hashCode()
	{
		return (reportId == null ? 0 : reportId.hashCode()) * 31 + size.hashCode();
	}

	@Override
	public String toString()
	{
		return reportId + "|" + size;
	}
}
