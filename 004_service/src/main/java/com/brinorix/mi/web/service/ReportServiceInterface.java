package com.brinorix.mi.web.service;

/**
 * Port of the report web service (/services/ReportService): one rpc operation that takes a
 * ReportServiceRequest, runs the operation named by its reportRequest and answers with a
 * ReportServiceResponse.
 */
public interface ReportServiceInterface extends java.rmi.Remote {
	public ReportServiceResponse remoteReportCall(ReportServiceRequest request) throws java.rmi.RemoteException;
}
