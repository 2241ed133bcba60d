package com.zaldetra.bhd.smartreporting.services;

import com.brinorix.mi.web.service.AdministrationServiceInterface;
import com.brinorix.mi.web.service.AdministrationServiceServiceLocator;
import com.brinorix.mi.web.service.AdministrationServiceSoapBindingStub;
import com.brinorix.mi.web.service.ReportServiceInterface;
import com.brinorix.mi.web.service.ReportServiceServiceLocator;
import com.brinorix.mi.web.service.ReportServiceSoapBindingStub;
import com.zaldetra.bhd.cli.CLIParamenters;

import java.net.URL;

/**
 * Base of the service classes: builds the Axis stubs of the report and administration web
 * services at the server address given on the command line.
 */
public class YFServiceStub implements YFServices {

	/**
	 * @return a stub of the report service; an address or stub that cannot be made throws
	 *         IllegalStateException.
	 */
	protected ReportServiceSoapBindingStub getReportServiceStub() {
		String address = CLIParamenters.getServerUrl() + YF_REPORT_SERVICE;
		ReportServiceInterface port;
		try {
			port = new ReportServiceServiceLocator().getReportService(new URL(address));
		} catch (Exception e) {
			throw new IllegalStateException("Cannot reach the report service at " + address, e);
		}
		if (port == null) {
			throw new IllegalStateException("Cannot create the report service stub for " + address);
		}
		return (ReportServiceSoapBindingStub) port;
	}

	/**
	 * @return a stub of the administration service; an address or stub that cannot be made throws
	 *         IllegalStateException.
	 */
	protected AdministrationServiceSoapBindingStub getAdministrationServiceStub() {
		String address = CLIParamenters.getServerUrl() + YF_ADMINISTRATION_SERVICE;
		AdministrationServiceInterface port;
		try {
			port = new AdministrationServiceServiceLocator().getAdministrationService(new URL(address));
		} catch (Exception e) {
			throw new IllegalStateException("Cannot reach the administration service at " + address, e);
		}
		if (port == null) {
			throw new IllegalStateException("Cannot create the administration service stub for " + address);
		}
		return (AdministrationServiceSoapBindingStub) port;
	}
}
