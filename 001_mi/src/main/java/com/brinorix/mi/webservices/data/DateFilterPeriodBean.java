/*
 * Holds one period's name, config code, type and active flag as plain properties with no logic.
 */
package com.brinorix.mi.webservices.data;

import java.io.Serializable;

/**
 * A predefined date filter period.
 */
public class DateFilterPeriodBean implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String name;
	private String configCode;
	private String type;
	private boolean isActive;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getConfigCode()
	{
		return configCode;
	}

	public void setConfigCode(String configCode)
	{
		this.configCode = configCode;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	/**
	 * Named getIsActive so bean-style readers see a property called isActive; the primitive field
	 * reads false until set.
	 */
	public boolean getIsActive()
	{
		return isActive;
	}

	public void setIsActive(boolean isActive)
	{
		this.isActive = isActive;
	}

}
