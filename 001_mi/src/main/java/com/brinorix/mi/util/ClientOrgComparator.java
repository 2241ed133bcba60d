package com.brinorix.mi.util;

import com.brinorix.data.OrganisationBean;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders organisations for the list of clients: the primary organisation first, then the others
 * by name, ignoring case.
 */
public class ClientOrgComparator implements Comparator<OrganisationBean>, Serializable
{
	private static final long serialVersionUID = 1L;

	private final Integer primaryOrg;

	public ClientOrgComparator(Integer primaryOrg)
	{
		this.primaryOrg = primaryOrg;
	}

	public int compare(OrganisationBean a, OrganisationBean b)
	{
		boolean pa = primaryOrg != null && primaryOrg.equals(a.getIpOrg());
		boolean pb = primaryOrg != null && primaryOrg.equals(b.getIpOrg());
		if (pa != pb)
			return pa ? -1 : 1;
		String na = a.getOrgName() == null ? "" : a.getOrgName();
		String nb = b.getOrgName() == null ? "" : b.getOrgName();
		return na.compareToIgnoreCase(nb);
	}
}
