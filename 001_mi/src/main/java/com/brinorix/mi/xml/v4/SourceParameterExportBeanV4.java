/*
 * Holds one key/value pair of a data source's parameters. Both values are strings that start null
 * and are set and read through plain accessors with no checks.
 */
package com.brinorix.mi.xml.v4;

import java.io.Serializable;

/**
 * A data source parameter in a version 4 export file.
 */
public class SourceParameterExportBeanV4 implements Serializable {

	private String parameterKey = null;
	private String parameterValue = null;

	public String getParameterKey() {
		return parameterKey;
	}

	public void setParameterKey(String parameterKey) {
		this.parameterKey = parameterKey;
	}

	public String getParameterValue() {
		return parameterValue;
	}

	public void setParameterValue(String parameterValue) {
		this.parameterValue = parameterValue;
	}

}
