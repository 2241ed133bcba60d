package com.brinorix.mi.util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A report rendered by a report server: the HTML it gave and the images that HTML refers to.
 */
public class SSRSDataSet implements DataSet, Serializable
{
	private static final long serialVersionUID = 1L;

	private final String html;
	private final Map<String, BinaryObject> images;

	/**
	 * @param html the rendered report
	 * @param images the images of the report by key
	 */
	public SSRSDataSet(String html, Map<String, BinaryObject> images)
	{
		this.html = html;
		this.images = images == null ? new HashMap<String, BinaryObject>() : images;
	}

	public String getHtml()
	{
		return html;
	}

	public Map<String, BinaryObject> getImages()
	{
		return images;
	}
}
