/*
 * Wraps an opened BIRT design handle; the engine's methods cast reports back to this class to
 * reach the handle, and the name and description are read from the design.
 */
package com.brinorix.mi.birt;

import com.brinorix.mi.interfaces.birt.BirtReport;

import org.eclipse.birt.report.model.api.ReportDesignHandle;

public class BirtReportImpl implements BirtReport {
	private ReportDesignHandle design = null;
	
	public BirtReportImpl(ReportDesignHandle design) {
		this.design = design;
	}
	
	public ReportDesignHandle getDesign() { return design; }

	public String getName() {
		return design.getName();
	}

	public String getDescription() {
		return design.getDescription();
	}

}
