package com.brinorix.mi.util;

import com.brinorix.data.SessionBean;

import java.io.Serializable;

/**
 * Who on-demand filter values are read for: the user, the report, the user's client reference and
 * the (client) organisation whose sources apply.
 */
public class OnDemandContext implements Serializable
{
	private static final long serialVersionUID = 1L;

	public Integer user;
	public Integer reportId;
	public String clientRef;
	public Integer orgId;

	public OnDemandContext()
	{
	}

	/**
	 * @param session the user's session, or null when there is none (the fields stay null)
	 * @param reportId the report
	 */
	public OnDemandContext(SessionBean session, Integer reportId)
	{
		this.reportId = reportId;
		if (session != null)
		{
			this.user = session.getPrsnBean() == null ? null : session.getPrsnBean().getIpPerson();
			this.clientRef = session.getClientReferenceId();
			this.orgId = session.getPersonSearchIpOrg();
		}
	}
}
