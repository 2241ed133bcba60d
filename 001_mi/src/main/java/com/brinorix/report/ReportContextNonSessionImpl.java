package com.brinorix.report;

import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.process.ReportRunner.RunMode;
import com.brinorix.util.LanguageInfo;

/**
 * Report context for runs without a user session (broadcasts, background tasks, web services),
 * or for a related report run on behalf of another context.
 */
public class ReportContextNonSessionImpl extends AbstractReportContext {

	private static final long serialVersionUID = 1L;

	/**
	 * @param report the report
	 * @param remoteHost host the request came from, may be null
	 * @param runMode run mode
	 * @param ipPrimaryOrg organisation of the report
	 * @param ipClientOrg client organisation the report is run for
	 * @param ipPerson person the run is for, null when no person is
	 * @param requestorTypeCode PERSON or the kind of requestor
	 * @param ipRequestor id of the requestor
	 * @param languageInfo language of the output
	 * @param localTimeZoneCode time zone of the requestor, null for the organisation's
	 */
	public ReportContextNonSessionImpl(ReportWrapperBean report, String remoteHost, RunMode runMode, Integer ipPrimaryOrg, Integer ipClientOrg,
			Integer ipPerson, String requestorTypeCode, Integer ipRequestor, LanguageInfo languageInfo, String localTimeZoneCode) {
		super(report, remoteHost, runMode);
		this.ipPrimaryOrg = ipPrimaryOrg;
		this.ipClientOrg = ipClientOrg;
		this.ipPerson = ipPerson;
		this.requestorTypeCode = requestorTypeCode;
		this.ipRequestor = ipRequestor;
		this.languageInfo = languageInfo;
		this.localTimeZoneCode = localTimeZoneCode;
	}

	/**
	 * Context for a related report (drill, co-display, layer), run for the same requestor as the
	 * parent context.
	 */
	public ReportContextNonSessionImpl(ReportContext parent, ReportWrapperBean report, RunMode runMode) {
		super(parent, report, runMode);
	}
}
