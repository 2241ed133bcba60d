/*
 * Holds a tag's reference code, name and a map of usage counts by key as serializable properties.
 */
package com.brinorix.mi.webservices.data;

import java.io.Serializable;
import java.util.Map;

/**
 * A content tag and how often each kind of content uses it.
 */
public class TagBean implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String refCode;
	private String name;
	/**
	 * Null until setUsage is called; the getter and setter pass the map itself, so a change made
	 * through either shows in both.
	 */
	private Map<String, Integer> usage;

	public String getRefCode()
	{
		return refCode;
	}

	public void setRefCode(String refCode)
	{
		this.refCode = refCode;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public Map<String, Integer> getUsage()
	{
		return usage;
	}

	public void setUsage(Map<String, Integer> usage)
	{
		this.usage = usage;
	}

}
