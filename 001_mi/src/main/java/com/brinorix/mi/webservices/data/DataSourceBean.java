/*
 * Carries one data source's id, owning org, name, description, access code, platform type, log
 * flag and status as plain properties, with no checks or logic in any accessor.
 */
package com.brinorix.mi.webservices.data;

import java.io.Serializable;

/**
 * A data source as the administration web service returns it.
 */
public class DataSourceBean implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Boxed Integer like ipOrg, so both stay null until set and callers must not unbox them
	 * unchecked.
	 */
	private Integer id;
	private Integer ipOrg;
	private String name;
	private String description;
	private String accessCode;
	private String platformTypeCode;
	/**
	 * A Boolean object, so it has three states (null when unset, true or false); unboxing it while
	 * null throws a NullPointerException.
	 */
	private Boolean sourceLogIndicator;
	private String status;

	public Integer getId()
	{
		return id;
	}

	public void setId(Integer id)
	{
		this.id = id;
	}

	public Integer getIpOrg()
	{
		return ipOrg;
	}

	public void setIpOrg(Integer ipOrg)
	{
		this.ipOrg = ipOrg;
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

	public String getAccessCode()
	{
		return accessCode;
	}

	public void setAccessCode(String accessCode)
	{
		this.accessCode = accessCode;
	}

	public String getPlatformTypeCode()
	{
		return platformTypeCode;
	}

	public void setPlatformTypeCode(String platformTypeCode)
	{
		this.platformTypeCode = platformTypeCode;
	}

	public Boolean getSourceLogIndicator()
	{
		return sourceLogIndicator;
	}

	public void setSourceLogIndicator(Boolean sourceLogIndicator)
	{
		this.sourceLogIndicator = sourceLogIndicator;
	}

	public String getStatus()
	{
		return status;
	}

	public void setStatus(String status)
	{
		this.status = status;
	}

}
