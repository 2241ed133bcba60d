/*
 * Carries a licence's type, holder, expiry and a set of integer counts, plus a list of server
 * names, as serializable properties. The strings are kept as given, and nothing parses the expiry
 * date. Every integer count is a primitive that reads 0 until set. The server-name list starts
 * empty; addServerName grows it, and setServerName replaces it outright.
 */
package com.brinorix.mi.webservices.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The limits of a licence, or the current use of them, as the licence page shows them.
 */
public class LicenceBean implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String licenceType;
	private String licencedTo;
	/**
	 * Held as text; nothing here parses or checks the date format.
	 */
	private String expiryDate;
	private String consumers;
	/**
	 * This and the counts below are primitives, so an unset count cannot be told from a real 0.
	 */
	private int namedUsers;
	private int concurrentUsers;
	private int emailUsers;
	private int writers;
	private int dashboard;
	private int dataSources;
	private int allDataSources;
	private int primaryOrgDataSources;
	private int clientDataSources;
	private int clientOrganisations;
	private int serverCores;
	private int multicast;
	/**
	 * Starts as an empty list so that addServerName and readers normally find a list, though
	 * setServerName can still replace it with null.
	 */
	private ArrayList<String> serverName = new ArrayList<String>();

	public String getLicenceType()
	{
		return licenceType;
	}

	public void setLicenceType(String licenceType)
	{
		this.licenceType = licenceType;
	}

	public String getLicencedTo()
	{
		return licencedTo;
	}

	public void setLicencedTo(String licencedTo)
	{
		this.licencedTo = licencedTo;
	}

	public String getExpiryDate()
	{
		return expiryDate;
	}

	public void setExpiryDate(String expiryDate)
	{
		this.expiryDate = expiryDate;
	}

	public String getConsumers()
	{
		return consumers;
	}

	public void setConsumers(String consumers)
	{
		this.consumers = consumers;
	}

	public int getNamedUsers()
	{
		return namedUsers;
	}

	public void setNamedUsers(int namedUsers)
	{
		this.namedUsers = namedUsers;
	}

	public int getConcurrentUsers()
	{
		return concurrentUsers;
	}

	public void setConcurrentUsers(int concurrentUsers)
	{
		this.concurrentUsers = concurrentUsers;
	}

	public int getEmailUsers()
	{
		return emailUsers;
	}

	public void setEmailUsers(int emailUsers)
	{
		this.emailUsers = emailUsers;
	}

	public int getWriters()
	{
		return writers;
	}

	public void setWriters(int writers)
	{
		this.writers = writers;
	}

	public int getDashboard()
	{
		return dashboard;
	}

	public void setDashboard(int dashboard)
	{
		this.dashboard = dashboard;
	}

	public int getDataSources()
	{
		return dataSources;
	}

	public void setDataSources(int dataSources)
	{
		this.dataSources = dataSources;
	}

	public int getAllDataSources()
	{
		return allDataSources;
	}

	public void setAllDataSources(int allDataSources)
	{
		this.allDataSources = allDataSources;
	}

	public int getPrimaryOrgDataSources()
	{
		return primaryOrgDataSources;
	}

	public void setPrimaryOrgDataSources(int primaryOrgDataSources)
	{
		this.primaryOrgDataSources = primaryOrgDataSources;
	}

	public int getClientDataSources()
	{
		return clientDataSources;
	}

	public void setClientDataSources(int clientDataSources)
	{
		this.clientDataSources = clientDataSources;
	}

	public int getClientOrganisations()
	{
		return clientOrganisations;
	}

	public void setClientOrganisations(int clientOrganisations)
	{
		this.clientOrganisations = clientOrganisations;
	}

	public int getServerCores()
	{
		return serverCores;
	}

	public void setServerCores(int serverCores)
	{
		this.serverCores = serverCores;
	}

	public int getMulticast()
	{
		return multicast;
	}

	public void setMulticast(int multicast)
	{
		this.multicast = multicast;
	}

	public ArrayList<String> getServerName()
	{
		// Returns the live list, so a caller's changes show in this bean.
		return serverName;
	}

	public void setServerName(ArrayList<String> serverName)
	{
		// Stores the reference as given, so later changes to the caller's list show here; null is
		// accepted.
		this.serverName = serverName;
	}

	/**
	 * Adds the name of a server the licence is for.
	 */
	public void addServerName(String name)
	{
		// Rebuilds the list when setServerName(null) has cleared it: setServerName(null) followed
		// by addServerName("a") leaves a one-element list instead of throwing
		// NullPointerException.
		if (serverName == null)
			serverName = new ArrayList<String>();
		serverName.add(name);
	}

}
