package com.brinorix.mi.util;

import com.brinorix.util.UtilString;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;

/**
 * The rows a query returned: one column per report field, with the column labels and the query.
 */
public class ResultSetDataSet implements DataSet, Serializable
{
	private static final long serialVersionUID = 1L;

	private final Object[][] data;
	private final String[] columnLabels;
	private final Integer[] fieldIds;
	private final String sql;

	/**
	 * @param data the rows
	 * @param columnLabels the label of each column
	 * @param fieldIds the report field of each column
	 * @param sql the query that gave the rows
	 */
	public ResultSetDataSet(Object[][] data, String[] columnLabels, Integer[] fieldIds, String sql)
	{
		this.data = data == null ? new Object[0][] : data;
		this.columnLabels = columnLabels == null ? new String[0] : columnLabels;
		this.fieldIds = fieldIds == null ? new Integer[0] : fieldIds;
		this.sql = sql;
	}

	public Object[][] getData()
	{
		return data;
	}

	public String[] getColumnLabels()
	{
		return columnLabels;
	}

	public Integer[] getFieldIds()
	{
		return fieldIds;
	}

	public String getSql()
	{
		return sql;
	}

	public int getNumRows()
	{
		return data.length;
	}

	/**
	 * @return the column of the report field, or -1
	 */
	public int findColumn(Integer fieldId)
	{
		for (int i = 0; i < fieldIds.length; i++)
		{
			if (fieldIds[i] != null && fieldIds[i].equals(fieldId))
				return i;
		}
		return -1;
	}

	@Override
	public boolean canCacheDataSet()
	{
		return true;
	}

	/**
	 * @return the query, the columns and the rows as an XML document
	 */
	public String toXml()
	{
		StringBuilder xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<resultset>\n");
		if (sql != null)
			xml.append("<sql>").append(UtilString.xmlEscape(sql, false)).append("</sql>\n");
		xml.append("<columns>\n");
		for (int i = 0; i < fieldIds.length; i++)
		{
			xml.append("<column fieldId=\"").append(fieldIds[i] == null ? "" : fieldIds[i].toString()).append("\" label=\"")
				.append(UtilString.xmlEscape(i < columnLabels.length && columnLabels[i] != null ? columnLabels[i] : "", true)).append("\"/>\n");
		}
		xml.append("</columns>\n<rows>\n");
		appendRows(xml, data);
		xml.append("</rows>\n</resultset>\n");
		return xml.toString();
	}

	/**
	 * Writes rows as &lt;row&gt; elements of &lt;v&gt; values; a null value is an empty element
	 * with null="true".
	 */
	static void appendRows(StringBuilder xml, Object[][] rows)
	{
		for (Object[] row : rows)
		{
			xml.append("<row>");
			if (row != null)
			{
				for (Object value : row)
				{
					if (value == null)
						xml.append("<v null=\"true\"/>");
					else
						xml.append("<v>").append(UtilString.xmlEscape(valueText(value), false)).append("</v>");
				}
			}
			xml.append("</row>\n");
		}
	}

	private static String valueText(Object value)
	{
		if (value instanceof java.sql.Timestamp)
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format((java.util.Date) value);
		if (value instanceof java.sql.Time)
			return new SimpleDateFormat("HH:mm:ss").format((java.util.Date) value);
		if (value instanceof java.util.Date)
			return new SimpleDateFormat("yyyy-MM-dd").format((java.util.Date) value);
		if (value instanceof BigDecimal)
			return ((BigDecimal) value).toPlainString();
		return value.toString();
	}
}
