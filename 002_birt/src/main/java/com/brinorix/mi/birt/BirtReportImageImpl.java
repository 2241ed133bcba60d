/*
 * Holds one master page background image name, normalised as getReportImages lists it.
 */
package com.brinorix.mi.birt;

import com.brinorix.mi.interfaces.birt.BirtReportImage;

public class BirtReportImageImpl implements BirtReportImage {
	
	private String fileName = null;
	
	public BirtReportImageImpl(String fileName) {
		this.fileName = fileName;
	}
	
	public String getFileName() { return fileName; }

}
