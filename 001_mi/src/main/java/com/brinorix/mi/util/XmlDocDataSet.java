package com.brinorix.mi.util;

import java.io.Serializable;

/**
 * Data read back from a stored XML document of an earlier run (a snapshot), around the data set
 * it was read into.
 */
public class XmlDocDataSet implements DataSet, Serializable
{
	private static final long serialVersionUID = 1L;

	private final DataSet original;

	/**
	 * @param original the data set the document was read into
	 */
	public XmlDocDataSet(DataSet original)
	{
		this.original = original;
	}

	public DataSet getOriginal()
	{
		return original;
	}
}
