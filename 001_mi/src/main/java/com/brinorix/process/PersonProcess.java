package com.brinorix.process;

import com.brinorix.data.PersonBean;
import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.StaffMemberRoleBean;
import com.brinorix.ip.data.IpContactBean;
import com.brinorix.ip.manager.IpContactManager;
import com.brinorix.manager.IpClassManager;
import com.brinorix.manager.OrgRoleManager;
import com.brinorix.manager.PersonManager;
import com.brinorix.manager.StaffMemberRoleManager;
import com.brinorix.util.DBAction;
import com.brinorix.util.StringHolder;
import com.brinorix.util.ActionErrorsException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * Loads and saves people: their names, logon id, email address and role. Methods given a
 * DBAction work in the caller's transaction; given null they use a connection of their own.
 */
public class PersonProcess {

	private static final Logger log = Logger.getLogger(PersonProcess.class.getName());

	private PersonProcess() {
	}

	private static ActionErrors errors(String key) {
		ActionErrors errors = new ActionErrors();
		errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError(key));
		return errors;
	}

	private static void copy(PersonBean from, PersonBean to) {
		to.setIpPerson(from.getIpPerson());
		to.setFirstName(from.getFirstName());
		to.setMiddleInitial(from.getMiddleInitial());
		to.setLastName(from.getLastName());
		to.setFullName(from.getFullName());
		to.setPreferredName(from.getPreferredName());
		to.setSalutationCode(from.getSalutationCode());
		to.setSoundex(from.getSoundex());
		to.setStatus(from.getStatus());
		to.setLocalTimeZoneCode(from.getLocalTimeZoneCode());
		to.setPreferredLanguageCode(from.getPreferredLanguageCode());
		to.setPreferredContactMethodCode(from.getPreferredContactMethodCode());
		to.setPrivacyLevelCode(from.getPrivacyLevelCode());
		to.setExposureLevelCode(from.getExposureLevelCode());
		to.setPrivateKeyId(from.getPrivateKeyId());
		to.resetEBChangeStat();
	}

	/**
	 * @return the person, or null when there is none with the id
	 */
	public static PersonBean loadPerson(DBAction action, Integer ipPerson) throws ActionErrorsException {
		boolean own = (action == null);
		DBAction dba = own ? new DBAction() : action;
		try {
			return new PersonManager().selectPerson(dba, ipPerson);
		} catch (ActionErrorsException e) {
			throw e;
		} catch (Exception e) {
			log.error("Unable to load person " + ipPerson + ": " + e, e);
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"), e);
		} finally {
			if (own) {
				dba.disconnect();
			}
		}
	}

	/**
	 * Loads a person into the given bean.
	 * 
	 * @return null, or the errors when the person could not be loaded or does not exist
	 */
	public static ActionErrors loadPerson(DBAction action, Integer ipPerson, PersonBean person) {
		try {
			PersonBean loaded = loadPerson(action, ipPerson);
			if (loaded == null) {
				return errors("error.process.load");
			}
			copy(loaded, person);
			return null;
		} catch (Exception e) {
			log.error("Unable to load person " + ipPerson + ": " + e, e);
			return errors("error.process.load");
		}
	}

	/**
	 * Loads a person into the given bean through a plain repository connection (a
	 * java.sql.Connection; a DBAction or null is passed on to loadPerson(DBAction, ...)).
	 * 
	 * @return null, or the errors when the person could not be loaded or does not exist
	 */
	public static ActionErrors loadPerson(Object plainConnection, Integer ipPerson, PersonBean person) {
		if (!(plainConnection instanceof Connection)) {
			return loadPerson((DBAction) plainConnection, ipPerson, person);
		}
		Connection connection = (Connection) plainConnection;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = connection.prepareStatement("SELECT IpPerson, FirstName, MiddleInitial, LastName, FullName, PreferredName, SalutationCode, Soundex, Status, LocalTimeZoneCode,"
					+ " PreferredLanguageCode, PreferredContactMethodCode, PrivacyLevelCode, ExposureLevelCode, PrivateKeyId FROM Person WHERE IpPerson = ?");
			ps.setInt(1, ipPerson.intValue());
			rs = ps.executeQuery();
			if (!rs.next()) {
				return errors("error.process.load");
			}
			PersonBean loaded = new PersonBean();
			loaded.setIpPerson(Integer.valueOf(rs.getInt(1)));
			loaded.setFirstName(rs.getString(2));
			loaded.setMiddleInitial(rs.getString(3));
			loaded.setLastName(rs.getString(4));
			loaded.setFullName(rs.getString(5));
			loaded.setPreferredName(rs.getString(6));
			loaded.setSalutationCode(rs.getString(7));
			loaded.setSoundex(rs.getString(8));
			loaded.setStatus(rs.getString(9));
			loaded.setLocalTimeZoneCode(rs.getString(10));
			loaded.setPreferredLanguageCode(rs.getString(11));
			loaded.setPreferredContactMethodCode(rs.getString(12));
			loaded.setPrivacyLevelCode(rs.getString(13));
			loaded.setExposureLevelCode(rs.getString(14));
			loaded.setPrivateKeyId(rs.getString(15));
			copy(loaded, person);
			return null;
		} catch (Exception e) {
			log.error("Unable to load person " + ipPerson + ": " + e, e);
			return errors("error.process.load");
		} finally {
			try {
				if (rs != null) rs.close();
				if (ps != null) ps.close();
			} catch (Exception e) {
				log.debug("Unable to close statement: " + e);
			}
		}
	}

	/**
	 * Writes the values of the person.
	 */
	public static ActionErrors savePerson(DBAction action, PersonBean person) {
		boolean own = (action == null);
		DBAction dba = null;
		try {
			dba = own ? new DBAction() : action;
			new PersonManager().updatePerson(dba, person);
			if (own) {
				dba.commit();
			}
			person.resetEBChangeStat();
			return null;
		} catch (Exception e) {
			log.error("Unable to save person " + person.getIpPerson() + ": " + e, e);
			return errors("error.process.save");
		} finally {
			if (own && dba != null) {
				dba.disconnect();
			}
		}
	}

	/**
	 * @return the person as a search entry with names, status, logon id and email address, or null
	 *         when there is none with the id
	 */
	public static PersonSearchBean loadPersonSearchBean(DBAction action, Integer ipPerson) throws ActionErrorsException {
		List<Integer> ids = new ArrayList<Integer>();
		ids.add(ipPerson);
		return loadPersonSearchBeans(action, ids).get(ipPerson);
	}

	/**
	 * @param ipPersons person ids (Integer)
	 * @return person id to search entry with names, status, logon id and email address, for the
	 *         people that exist
	 */
	public static Map<Integer, PersonSearchBean> loadPersonSearchBeans(DBAction action, Collection<Integer> ipPersons) throws ActionErrorsException {
		boolean own = (action == null);
		DBAction dba = own ? new DBAction() : action;
		try {
			Map<Integer, PersonSearchBean> result = new HashMap<Integer, PersonSearchBean>();
			for (PersonBean person : new PersonManager().selectPersons(dba, ipPersons).values()) {
				result.put(person.getIpPerson(), new PersonSearchBean(person));
			}
			List<PersonSearchBean> list = new ArrayList<PersonSearchBean>(result.values());
			new IpContactManager().loadEmailAddresses(dba, list);
			IpClassManager ipClassManager = new IpClassManager();
			for (PersonSearchBean psb : list) {
				ArrayList<com.brinorix.data.IpClassBean> logons = ipClassManager.selectIpClasss(dba, psb.getIpPerson(), true);
				if (!logons.isEmpty()) {
					String userId = logons.get(0).getEmailLeft();
					if (logons.get(0).getEmailRight() != null) {
						userId = userId + "@" + logons.get(0).getEmailRight();
					}
					psb.setUsername(userId);
				}
			}
			return result;
		} catch (ActionErrorsException e) {
			throw e;
		} catch (Exception e) {
			log.error("Unable to load people: " + e, e);
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"), e);
		} finally {
			if (own) {
				dba.disconnect();
			}
		}
	}

	/**
	 * Sets the names of the people listed.
	 */
	public static void loadFullNames(DBAction action, List<PersonSearchBean> people) throws Exception {
		boolean own = (action == null);
		DBAction dba = own ? new DBAction() : action;
		try {
			new PersonManager().loadNames(dba, people);
		} finally {
			if (own) {
				dba.disconnect();
			}
		}
	}

	/**
	 * @return the name of the person, or null when there is none with the id
	 */
	public static String loadFullName(DBAction action, Integer ipPerson) throws Exception {
		if (ipPerson == null) {
			return null;
		}
		boolean own = (action == null);
		DBAction dba = own ? new DBAction() : action;
		try {
			return new PersonManager().loadName(dba, ipPerson);
		} finally {
			if (own) {
				dba.disconnect();
			}
		}
	}

	/**
	 * Puts the name of the person in the holder.
	 */
	public static ActionErrors loadFullName(DBAction action, Integer ipPerson, StringHolder name) {
		try {
			name.set(loadFullName(action, ipPerson));
			return null;
		} catch (Exception e) {
			log.error("Unable to load the name of " + ipPerson + ": " + e, e);
			return errors("error.process.load");
		}
	}

	/**
	 * Puts the preferred email contact of the person into the given bean.
	 * 
	 * @return null, or the errors when the person has no email address or it could not be loaded
	 */
	public static ActionErrors loadEmailAddress(DBAction action, Integer ipPerson, IpContactBean contact) {
		boolean own = (action == null);
		DBAction dba = null;
		try {
			dba = own ? new DBAction() : action;
			ArrayList<IpContactBean> emails = new IpContactManager().selectIpContactsByContactType(dba, ipPerson, "EMAIL");
			if (emails.isEmpty()) {
				return errors("error.process.load");
			}
			IpContactBean found = emails.get(0);
			contact.setIpId(found.getIpId());
			contact.setContactTypeCode(found.getContactTypeCode());
			contact.setContactFormatCode(found.getContactFormatCode());
			contact.setContactCode(found.getContactCode());
			contact.setEmailAddress(found.getEmailAddress());
			contact.setPreferredContact(found.getPreferredContact());
			contact.resetEBChangeStat();
			return null;
		} catch (Exception e) {
			log.error("Unable to load the email address of " + ipPerson + ": " + e, e);
			return errors("error.process.load");
		} finally {
			if (own && dba != null) {
				dba.disconnect();
			}
		}
	}

	/**
	 * Adds the contacts (email addresses) of the person to the list.
	 */
	public static ActionErrors loadContactInfo(DBAction action, Integer ipPerson, ArrayList contacts) {
		boolean own = (action == null);
		DBAction dba = null;
		try {
			dba = own ? new DBAction() : action;
			contacts.addAll(new IpContactManager().selectIpContacts(dba, ipPerson));
			return null;
		} catch (Exception e) {
			log.error("Unable to load the contacts of " + ipPerson + ": " + e, e);
			return errors("error.process.load");
		} finally {
			if (own && dba != null) {
				dba.disconnect();
			}
		}
	}

	/**
	 * @return the code of the role the person holds today in the organisation, the organisation's
	 *         default role when the person holds none, or null
	 */
	public static String loadDefaultRole(DBAction action, Integer ipOrg, Integer ipPerson) {
		boolean own = (action == null);
		DBAction dba = null;
		try {
			dba = own ? new DBAction() : action;
			for (StaffMemberRoleBean role : new StaffMemberRoleManager().selectStaffMemberRoles(dba, ipOrg, ipPerson, ipOrg)) {
				if (!"(Unknown Role)".equals(role.getRoleDescription())) {
					return role.getRoleCode();
				}
			}
			return new OrgRoleManager().selectDefaultOrgRole(dba, ipOrg, null);
		} catch (Exception e) {
			log.error("Unable to load the role of " + ipPerson + ": " + e, e);
			return null;
		} finally {
			if (own && dba != null) {
				dba.disconnect();
			}
		}
	}
}
