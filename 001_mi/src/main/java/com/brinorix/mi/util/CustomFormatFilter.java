package com.brinorix.mi.util;

import com.brinorix.mi.data.ReportWrapperBean;

import java.io.Serializable;

/**
 * A check that decides whether a format option applies to a report beyond its chart and data set
 * types.
 */
public abstract class CustomFormatFilter implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * @return true when the format applies to the report
	 */
	public abstract boolean runCheck(ReportWrapperBean reportObj);
}
