/*
 * Holds a reference type, code, version, name and sort order as serializable properties; the
 * version is always stored as text, whichever setter fills it.
 */
package com.brinorix.mi.webservices.data;

import java.io.Serializable;

/**
 * A report reference type (reference code).
 */
public class ReportRefTypeBean implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String refType;
	private String refCode;
	private String refVersion;
	private String name;
	private Integer sortOrder;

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

	/**
	 * Stores the number's decimal text, so 3 becomes "3" and null stays null. A bare null literal
	 * matches both setRefVersion overloads and does not compile, so callers need a typed argument.
	 */
	public void setRefVersion(Integer refVersion)
	{
		this.refVersion = refVersion == null ? null : refVersion.toString();
	}

}
