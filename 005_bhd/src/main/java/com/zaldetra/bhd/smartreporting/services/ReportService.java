/*
 * Sends report requests to the YF report web service through the stub from getReportServiceStub
 * and reads the reply. Both calls fill a ReportServiceRequest the same way: the configured report
 * user and password serve as both login and report user, with the default org id and the client
 * org as reference. They differ only in request type and filters. refreshReport reports failure by
 * throwing an Exception whose message names the cause, while reportSchema returns the response or
 * null and never throws.
 */
package com.zaldetra.bhd.smartreporting.services;

import com.zaldetra.bhd.cli.CLIParamenters;
import com.brinorix.mi.web.service.ReportFilter;
import com.brinorix.mi.web.service.ReportServiceRequest;
import com.brinorix.mi.web.service.ReportServiceResponse;
import com.brinorix.mi.web.service.ReportServiceSoapBindingStub;

import java.rmi.RemoteException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Report calls against the YF report web service.
 */
public class ReportService extends YFServiceStub implements IReportService {

	private static final Logger LOGGER = LogManager.getLogger(ReportService.class);
	
	/**
	 * Error code that means the report user may not access the requested report; it is checked
	 * only after both success cases.
	 */
	private static final int REPORT_ACCESS_ERROR_CODE = 66;

	@Override
	public void refreshReport(int reportId, String reportName, ReportFilter[] yFfilters) throws Exception {

		LOGGER.info("Refreshing report - '" + reportName + "'");
		ReportServiceResponse rs = null;
		ReportServiceRequest rsr = new ReportServiceRequest();
		ReportServiceSoapBindingStub rssbs = getReportServiceStub();
		rsr.setLoginId(CLIParamenters.getSrReportUser());
		rsr.setPassword(CLIParamenters.getSrReportPwd());
		rsr.setOrgId(DEFAULT_ORG_ID);
		rsr.setReportUserId(CLIParamenters.getSrReportUser());
		rsr.setReportUserPassword(CLIParamenters.getSrReportPwd());
		rsr.setReportRequest(API_HTML_REPORT);
		rsr.setReportId(reportId);
		rsr.setReportClientReferenceId(CLIParamenters.getClientOrg());
		// Filters are passed as given, and only the refresh request carries them.
		rsr.setFilters(yFfilters);
		rsr.setOrgRef(CLIParamenters.getClientOrg());

		try {
			rs = rssbs.remoteReportCall(rsr);
		} catch (RemoteException e) {
			LOGGER.error("Exception occurred in web service call while refreshing report. ", e);
			// The RemoteException is only logged; the thrown Exception carries the message alone,
			// without the cause.
			throw new Exception("REPORT_REFRESH_EXCEPTION");
		}

		if (rs != null && SUCCESS_STATUS_CODE.equals(rs.getStatusCode())) {
			LOGGER.info("Report refreshed successfully - '" + reportName + "'");
		} else if (rs != null && rs.getErrorCode() == ERROR_CODE_NO_ERROR) {
			LOGGER.info("No Error,  Report refreshed successfully - '" + reportName + "'");
		} else if (rs != null && rs.getErrorCode().intValue() == REPORT_ACCESS_ERROR_CODE) {
			LOGGER.error("Exception : Report user specified has no access to the requested report - '" + reportName + "' [Error code : "
					+ rs.getErrorCode() + "]");
			throw new Exception("NO_REPORT_ACCESS");
		} else {
			// Reached for any other error code and also when the call returned no response at all,
			// in which case the log shows a null code.
			LOGGER.error("Exception occurred while refreshing report [Error code : " + (rs != null ? rs.getErrorCode() : null) + "]");
			throw new Exception("REPORT_REFRESH_EXCEPTION");
		}

	}

	@Override
	public ReportServiceResponse reportSchema(int reportId, String reportName) {
		LOGGER.info("Report Schema - '" + reportName + "'");

		ReportServiceResponse rs = null;
		ReportServiceRequest rsr = new ReportServiceRequest();
		ReportServiceSoapBindingStub rssbs = getReportServiceStub();

		rsr.setLoginId(CLIParamenters.getSrReportUser());
		rsr.setPassword(CLIParamenters.getSrReportPwd());
		rsr.setOrgId(DEFAULT_ORG_ID);
		rsr.setReportUserId(CLIParamenters.getSrReportUser());
		rsr.setReportUserPassword(CLIParamenters.getSrReportPwd());
		rsr.setReportRequest(API_SCHEMA);
		rsr.setReportId(reportId);
		rsr.setReportClientReferenceId(CLIParamenters.getClientOrg());
		rsr.setOrgRef(CLIParamenters.getClientOrg());

		try {
			rs = rssbs.remoteReportCall(rsr);
		} catch (RemoteException e) {
			// The failure is not rethrown, so rs stays null and the final branch returns null.
			LOGGER.error("Exception occurred in web service call while fetching schema. ", e);
		}

		if (rs != null && SUCCESS_STATUS_CODE.equals(rs.getStatusCode())) {
			LOGGER.info("Report schema fetched successfully - '" + reportName + "'");
			return rs;

		} else if (rs != null && rs.getErrorCode() == ERROR_CODE_NO_ERROR) {
			LOGGER.info("No Error,  Report schema fetched successfully - '" + reportName + "'");
			return rs;

		} else if (rs != null && rs.getErrorCode().intValue() == REPORT_ACCESS_ERROR_CODE) {
			LOGGER.error("Exception : Report user specified has no access to the requested report - '" + reportName + "' [Error code : "
					+ rs.getErrorCode() + "]");
			// Callers get null both for an access denial and for any other failure, so the return
			// value alone cannot tell these apart.
			return null;
		} else {
			LOGGER.error("Exception occurred while fectching report schema [Error code : " + (rs != null ? rs.getErrorCode() : null) + "]");
			return null;
		}

	}

}
