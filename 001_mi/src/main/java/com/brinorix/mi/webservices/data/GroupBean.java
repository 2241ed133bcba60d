/*
 * Holds one group's id, name, description, status, access code, member count and list index as
 * serializable properties, each read and written through a plain getter and setter with no checks
 * or derived values.
 */
package com.brinorix.mi.webservices.data;

import java.io.Serializable;

/**
 * A user group as the administration web service returns it.
 */
public class GroupBean implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Boxed, so it stays null until set, unlike index below.
	 */
	private Integer id;
	private String name;
	private String description;
	private String status;
	private String accessCode;
	/**
	 * Null until set, so callers must check it before unboxing to an int.
	 */
	private Integer memberCount;
	/**
	 * Primitive, so an unset index reads as 0.
	 */
	private int index;

	public Integer getId()
	{
		return id;
	}

	public void setId(Integer id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getStatus()
	{
		return status;
	}

	public void setStatus(String status)
	{
		this.status = status;
	}

	public String getAccessCode()
	{
		return accessCode;
	}

	public void setAccessCode(String accessCode)
	{
		this.accessCode = accessCode;
	}

	public Integer getMemberCount()
	{
		return memberCount;
	}

	public void setMemberCount(Integer memberCount)
	{
		this.memberCount = memberCount;
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

}
