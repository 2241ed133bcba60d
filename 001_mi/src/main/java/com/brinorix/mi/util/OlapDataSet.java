package com.brinorix.mi.util;

import com.brinorix.mi.olap.OlapReportResult;
import com.brinorix.mi.olap.OlapReportResultDataSet;
import com.brinorix.util.UtilString;

import java.io.Serializable;

/**
 * The result of an MDX query on an OLAP source, with the query.
 */
public class OlapDataSet implements DataSet, Serializable
{
	private static final long serialVersionUID = 1L;

	private final OlapReportResult result;
	private final String mdx;

	public OlapDataSet(OlapReportResult result)
	{
		this(result, null);
	}

	/**
	 * @param result the result
	 * @param mdx the query that gave it
	 */
	public OlapDataSet(OlapReportResult result, String mdx)
	{
		this.result = result;
		this.mdx = mdx;
	}

	public OlapReportResult getResult()
	{
		return result;
	}

	public String getMdx()
	{
		return mdx;
	}

	@Override
	public boolean canCacheDataSet()
	{
		return result != null;
	}

	/**
	 * @return the query, the fields and every data set of the result (its break values and rows)
	 *         as an XML document
	 */
	public String toXml()
	{
		StringBuilder xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<olapresult>\n");
		if (mdx != null)
			xml.append("<mdx>").append(UtilString.xmlEscape(mdx, false)).append("</mdx>\n");
		if (result != null)
		{
			appendIds(xml, "fields", result.getFieldIds());
			appendIds(xml, "breakfields", result.getBrkFieldIds());
			if (result.getDataSets() != null)
			{
				for (OlapReportResultDataSet dataSet : result.getDataSets())
				{
					xml.append("<dataset>\n<breakvalues>");
					if (dataSet.getBreakValues() != null)
					{
						for (Object value : dataSet.getBreakValues())
							xml.append("<v>").append(value == null ? "" : UtilString.xmlEscape(value.toString(), false)).append("</v>");
					}
					xml.append("</breakvalues>\n<rows>\n");
					ResultSetDataSet.appendRows(xml, dataSet.getData() == null ? new Object[0][] : dataSet.getData());
					xml.append("</rows>\n</dataset>\n");
				}
			}
		}
		xml.append("</olapresult>\n");
		return xml.toString();
	}

	private static void appendIds(StringBuilder xml, String element, Integer[] ids)
	{
		xml.append("<").append(element).append(">");
		if (ids != null)
		{
			for (int i = 0; i < ids.length; i++)
			{
				if (i > 0)
					xml.append(",");
				xml.append(ids[i]);
			}
		}
		xml.append("</").append(element).append(">\n");
	}
}
