package com.brinorix.mi.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A column of a loaded spreadsheet or CSV file as it becomes a column of a table: its position,
 * name, SQL type (name, java.sql.Types code and size), whether it is a dimension or a measure,
 * whether it is part of the table's key, and its values as text.
 */
public class CSVColumn implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final int index;
	private String name;
	private String type;
	private int typeCode;
	private String format;
	private boolean key = false;
	private boolean dimension = true;
	private final List<String> data = new ArrayList<String>();

	/**
	 * @param index the position of the column in the file, from 0
	 */
	public CSVColumn(int index)
	{
		this.index = index;
	}


	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * @return the SQL type name (VARCHAR, DECIMAL, TIMESTAMP, BOOLEAN)
	 */
	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	/**
	 * @return the java.sql.Types code of the type
	 */
	public int getTypeCode()
	{
		return typeCode;
	}

	public void setTypeCode(int typeCode)
	{
		this.typeCode = typeCode;
	}

	/**
	 * @return the size of the type as it follows the type name, e.g. "(34)" or "(12, 4)"
	 */
	public String getFormat()
	{
		return format;
	}

	public void setFormat(String format)
	{
		this.format = format;
	}

	/**
	 * @return true when the column is part of the table's key
	 */
	public boolean getKey()
	{
		return key;
	}



	public void setDimension(boolean dimension)
	{
		this.dimension = dimension;
	}

	/**
	 * @return the values of the column as text, one per row; the list is kept, so callers add to it
	 */
	public List<String> getData()
	{
		return data;
	}
}
