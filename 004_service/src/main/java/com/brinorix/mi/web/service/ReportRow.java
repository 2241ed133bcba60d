/*
 * Serializable row whose values sit in one String array, which is null until set and returned as
 * the same array that was stored.
 */
package com.brinorix.mi.web.service;

import java.io.Serializable;

public class ReportRow implements Serializable  {
 	public static final String cvsId = "$Id: ReportRow.java,v 1.3 2008-07-18 00:57:40 devuser1 Exp $";   
    
	private String[] DataValue = null;
	
	public String[] getDataValue() {
		return DataValue;
	}

	public void setDataValue(String[] dataValue) {
	    DataValue = dataValue;
	}	
}
