package com.brinorix.mi.util;

import java.io.Serializable;

/**
 * Binary content kept for a later request (an image, a chart, a file): its key, its data (bytes,
 * or text) and its MIME type.
 */
public class BinaryObject implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String uniqueKey;
	private Object binaryData;
	private String mimeType;

	/**
	 * @param uniqueKey the key the content is found by, may be set later
	 * @param binaryData the content: a byte array, or a String for text
	 * @param mimeType the MIME type of the content
	 */
	public BinaryObject(String uniqueKey, Object binaryData, String mimeType)
	{
		this.uniqueKey = uniqueKey;
		this.binaryData = binaryData;
		this.mimeType = mimeType;
	}

	public String getUniqueKey()
	{
		return uniqueKey;
	}

	public void setUniqueKey(String uniqueKey)
	{
		this.uniqueKey = uniqueKey;
	}

	/**
	 * @return the content: a byte array, or a String for text
	 */
	public Object getBinaryData()
	{
		return binaryData;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}
}
