package com.brinorix.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import com.brinorix.data.PersonSearchBean;
import com.brinorix.manager.PersonManager;
import com.brinorix.mi.servlet.ClusterManagement;

/**
 * Cache of the names of people (PersonSearchBeans), read from the repository on first use.
 */
public class PersonCache {

	private static final Logger logger = Logger.getLogger(PersonCache.class);

	private static PersonCache instance = null;

	private final LRUCache<Integer, PersonSearchBean> people = new LRUCache<Integer, PersonSearchBean>(new Integer(5000), null);

	private PersonCache() {
	}

	public static synchronized PersonCache getInstance() {
		if (instance == null) instance = new PersonCache();
		return instance;
	}

	/**
	 * The full name of a person.
	 *
	 * @param action a repository action, or null
	 */
	public static String getFullName(DBAction action, Integer ipPerson) {
		PersonSearchBean p = getInstance().getPerson(action, ipPerson);
		return p == null ? null : p.getFullName();
	}

	/**
	 * A person; null for a null id.
	 */
	public PersonSearchBean getPerson(Integer ipPerson) {
		return getPerson(null, ipPerson);
	}

	/**
	 * A person, read with the action given (or its own when null); null for a null id.
	 */
	public PersonSearchBean getPerson(DBAction action, Integer ipPerson) {
		if (ipPerson == null) return null;
		PersonSearchBean p = people.get(ipPerson);
		if (p != null) return p;
		boolean own = (action == null);
		DBAction dba = null;
		try {
			dba = own ? new DBAction("PersonCache") : action;
			p = new PersonSearchBean();
			p.setIpPerson(ipPerson);
			p.setSubjectType("PERSON");
			List<PersonSearchBean> list = new ArrayList<PersonSearchBean>();
			list.add(p);
			new PersonManager().loadNames(dba, list);
		} catch (Exception e) {
			logger.error("Cannot read person " + ipPerson + ": " + e, e);
			throw new IllegalStateException("Cannot read person " + ipPerson + ": " + e.getMessage(), e);
		} finally {
			if (own) DBAction.safeDisconnect(dba, logger);
		}
		people.put(ipPerson, p);
		return p;
	}

	/**
	 * Forgets a person (after a change) here and on the other servers of a cluster.
	 */
	public void removePerson(Integer ipPerson) {
		removePerson(ipPerson, true);
	}

	/**
	 * @param notifyCluster whether the other servers of a cluster forget the person too
	 */
	public void removePerson(Integer ipPerson, boolean notifyCluster) {
		people.remove(ipPerson);
		if (notifyCluster) {
			ClusterManagement cm = ClusterManagement.getInstance();
			if (cm != null) cm.notifyPersonCacheObjectRemoval(ipPerson);
		}
	}
}
