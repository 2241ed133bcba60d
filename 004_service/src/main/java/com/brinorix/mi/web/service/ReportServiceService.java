package com.brinorix.mi.web.service;

/**
 * Client-side service locator interface used to obtain
 * a stub for the remote report service.
 */
public interface ReportServiceService extends javax.xml.rpc.Service {
	public static final String cvsId = "$Id: ReportServiceService.java,v 1.1 2006-04-05 03:56:37 user2 Exp $";
	public java.lang.String getReportServiceAddress();

	/**
	 * Connects to the configured address. The overload below uses the given URL instead, and both
	 * may throw ServiceException.
	 */
	public com.brinorix.mi.web.service.ReportServiceInterface getReportService() throws javax.xml.rpc.ServiceException;

	public com.brinorix.mi.web.service.ReportServiceInterface getReportService(java.net.URL portAddress) throws javax.xml.rpc.ServiceException;
}
