package com.brinorix.mi.thirdparty.interfaces;

import java.io.Serializable;

/**
 * How often a third-party data source wants its auto-run: the frequency type (e.g. DAILY), the
 * frequency code and the number of units, as a task schedule takes them.
 */
public class ScheduleDefinition implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String frequencyTypeCode;
	private final String frequencyCode;
	private final Integer frequencyUnit;

	public ScheduleDefinition(String frequencyTypeCode, String frequencyCode, Integer frequencyUnit)
	{
		this.frequencyTypeCode = frequencyTypeCode;
		this.frequencyCode = frequencyCode;
		this.frequencyUnit = frequencyUnit;
	}

	public String getFrequencyTypeCode()
	{
		return frequencyTypeCode;
	}

	public String getFrequencyCode()
	{
		return frequencyCode;
	}

	public Integer getFrequencyUnit()
	{
		return frequencyUnit;
	}
}
