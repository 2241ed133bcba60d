/*
 * Holds one reference code's type, code, version, name, sort order and usage counts as plain
 * properties, with extra setters that take the version and sort order in another type and convert
 * them.
 */
package com.brinorix.mi.webservices.data;

import java.io.Serializable;
import java.util.Map;

/**
 * A field category (reference code) and its use.
 */
public class FieldCategoryBean implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String refType;
	private String refCode;
	private String refVersion;
	private String name;
	private Integer sortOrder;
	/**
	 * Text keys to Integer counts; null until set, and the setter stores the caller's map itself
	 * rather than a copy.
	 */
	private Map<String, Integer> usage;

	public String getRefType()
	{
		return refType;
	}

	public void setRefType(String refType)
	{
		this.refType = refType;
	}

	public String getRefCode()
	{
		return refCode;
	}

	public void setRefCode(String refCode)
	{
		this.refCode = refCode;
	}

	public String getRefVersion()
	{
		return refVersion;
	}

	public void setRefVersion(String refVersion)
	{
		this.refVersion = refVersion;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public Integer getSortOrder()
	{
		return sortOrder;
	}

	public void setSortOrder(Integer sortOrder)
	{
		this.sortOrder = sortOrder;
	}

	public Map<String, Integer> getUsage()
	{
		return usage;
	}

	public void setUsage(Map<String, Integer> usage)
	{
		this.usage = usage;
	}

	/**
	 * Stores the version as its decimal text, so 3 becomes "3"; a null argument gives null, not
	 * the text "null".
	 */
	public void setRefVersion(Integer refVersion)
	{
		this.refVersion = refVersion == null ? null : refVersion.toString();
	}

	/**
	 * Boxes the primitive into sortOrder; an int argument selects this overload, an Integer the
	 * one above.
	 */
	public void setSortOrder(int sortOrder)
	{
		this.sortOrder = Integer.valueOf(sortOrder);
	}

}
