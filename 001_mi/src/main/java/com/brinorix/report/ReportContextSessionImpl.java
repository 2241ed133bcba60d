package com.brinorix.report;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.process.ReportRunner.RunMode;
import com.brinorix.util.LanguageInfoImpl;

import java.text.SimpleDateFormat;

/**
 * Report context of a signed-on user: the requestor, organisations, language, time zone and date
 * format all come from the user's session.
 */
public class ReportContextSessionImpl extends AbstractReportContext {

	private static final long serialVersionUID = 1L;

	private SessionBean sessionBean = null;

	public ReportContextSessionImpl(ReportWrapperBean report, String remoteHost, RunMode runMode, SessionBean sessionBean) {
		super(report, remoteHost, runMode);
		this.sessionBean = sessionBean;
		this.ipPrimaryOrg = sessionBean.getOrgBean().getIpOrg();
		this.ipClientOrg = sessionBean.getPersonSearchIpOrg();
		this.ipPerson = sessionBean.getPrsnBean().getIpPerson();
		this.requestorTypeCode = "PERSON";
		this.ipRequestor = this.ipPerson;
		this.languageInfo = new LanguageInfoImpl(sessionBean.getPreferredLanguage(), sessionBean.isMultiLanguage());
		this.localTimeZoneCode = sessionBean.getUserLocalTimeZoneCode();
	}


	@Override
	public SimpleDateFormat makeDateFormatter(String day, String month, String year, String dateFormat, String separator) {
		// The user's own date format setting takes precedence over the organisation's.
		return sessionBean.makeDateFormatter(day, month, year, dateFormat, separator);
	}
}
