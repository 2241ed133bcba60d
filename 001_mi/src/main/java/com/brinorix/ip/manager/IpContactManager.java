package com.brinorix.ip.manager;

import com.brinorix.data.PersonSearchBean;
import com.brinorix.ip.data.IpContactBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.StatementUtil;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Category;

/**
 * Reads and writes the IpContact table: the email addresses (and other contacts) of people and
 * organisations. A contact is known by its party, type and code (e.g. EMAIL and WORK); email addresses
 * are matched without regard to case.
 */
public class IpContactManager {

	/** Log4J instance for logging */
	static Category logger = Category.getInstance(IpContactManager.class.getName());

	private static final String SELECT = "SELECT IpId, ContactTypeCode, ContactFormatCode, ContactCode, EmailAddress, PreferredContact FROM IpContact";

	private IpContactBean read(ResultSet rs) throws SQLException {
		IpContactBean bean = new IpContactBean();
		bean.setIpId(StatementUtil.getInteger(rs, 1));
		bean.setContactTypeCode(rs.getString(2));
		bean.setContactFormatCode(rs.getString(3));
		bean.setContactCode(rs.getString(4));
		bean.setEmailAddress(rs.getString(5));
		bean.setPreferredContact(StatementUtil.getBoolean(rs, 6));
		bean.resetEBChangeStat();
		return bean;
	}

	private ArrayList<IpContactBean> select(DBAction action, String sql, Object... values) throws Exception {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			if (logger.isDebugEnabled()) logger.debug("IpContact SELECT SQL: \n" + sql + "\n");
			ps = action.prepareStatement(sql);
			StatementUtil.bind(ps, values);
			rs = ps.executeQuery();
			ArrayList<IpContactBean> result = new ArrayList<IpContactBean>();
			while (rs.next()) {
				result.add(read(rs));
			}
			return result;
		} catch (Exception e) {
			logger.error("Errors occured obtaining IpContactBeans: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql);
			throw e;
		} finally {
			StatementUtil.close(rs, ps);
		}
	}

	/**
	 * @return every contact of the party, the preferred ones first
	 */
	public ArrayList<IpContactBean> selectIpContacts(DBAction action, Integer ipId) throws Exception {
		return select(action, SELECT + " WHERE IpId = ? ORDER BY PreferredContact DESC, ContactTypeCode, ContactCode", ipId);
	}

	/**
	 * @return the contacts of one type (e.g. EMAIL) of the party, the preferred ones first
	 */
	public ArrayList<IpContactBean> selectIpContactsByContactType(DBAction action, Integer ipId, String contactTypeCode) throws Exception {
		return select(action, SELECT + " WHERE IpId = ? AND ContactTypeCode = ? ORDER BY PreferredContact DESC, ContactCode", ipId, contactTypeCode);
	}

	/**
	 * @param criteria the party, type and code of the contact
	 * @return the contact, or null when there is none
	 */
	public IpContactBean selectIpContact(DBAction action, IpContactBean criteria) throws Exception {
		ArrayList<IpContactBean> list = select(action, SELECT + " WHERE IpId = ? AND ContactTypeCode = ? AND ContactCode = ?", criteria.getIpId(), criteria.getContactTypeCode(), criteria.getContactCode());
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * @param criteria the party, type, code and/or email address to match; null values match any
	 * @return the first matching contact, a preferred one before others, or null when none match
	 */
	public IpContactBean selectMatchingIpContact(DBAction action, IpContactBean criteria) throws Exception {
		StringBuffer sql = new StringBuffer(SELECT);
		List<Object> values = new ArrayList<Object>();
		String glue = " WHERE ";
		if (criteria.getIpId() != null) {
			sql.append(glue).append("IpId = ?");
			values.add(criteria.getIpId());
			glue = " AND ";
		}
		if (criteria.getContactTypeCode() != null) {
			sql.append(glue).append("ContactTypeCode = ?");
			values.add(criteria.getContactTypeCode());
			glue = " AND ";
		}
		if (criteria.getContactCode() != null) {
			sql.append(glue).append("ContactCode = ?");
			values.add(criteria.getContactCode());
			glue = " AND ";
		}
		if (criteria.getEmailAddress() != null) {
			sql.append(glue).append("UPPER(EmailAddress) = ?");
			values.add(criteria.getEmailAddress().toUpperCase());
		}
		sql.append(" ORDER BY PreferredContact DESC");
		ArrayList<IpContactBean> list = select(action, sql.toString(), values.toArray());
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * @return the person with the email address, or null when no one has it
	 */
	public Integer findPersonByEmail(DBAction action, String emailAddress) throws Exception {
		if (emailAddress == null) {
			return null;
		}
		ArrayList<IpContactBean> list = select(action, SELECT + " WHERE ContactTypeCode = 'EMAIL' AND UPPER(EmailAddress) = ? AND IpId IN (SELECT IpPerson FROM Person) ORDER BY PreferredContact DESC",
				emailAddress.trim().toUpperCase());
		return list.isEmpty() ? null : list.get(0).getIpId();
	}

	/**
	 * @return the ids of the parties holding the email address (case ignored), preferred first
	 */
	public ArrayList<Integer> searchByEmail(DBAction action, String emailAddress) throws Exception {
		ArrayList<Integer> result = new ArrayList<Integer>();
		if (emailAddress == null) {
			return result;
		}
		for (IpContactBean contact : select(action, SELECT + " WHERE ContactTypeCode = 'EMAIL' AND UPPER(EmailAddress) = ? ORDER BY PreferredContact DESC",
				emailAddress.trim().toUpperCase())) {
			if (!result.contains(contact.getIpId())) {
				result.add(contact.getIpId());
			}
		}
		return result;
	}

	/**
	 * @return the email contact of a user with a current logon that has the email address, or null
	 *         when there is none
	 */
	public IpContactBean searchCurrentUserByEmail(DBAction action, String emailAddress) throws Exception {
		if (emailAddress == null) {
			return null;
		}
		ArrayList<IpContactBean> list = select(action, SELECT + " WHERE ContactTypeCode = 'EMAIL' AND UPPER(EmailAddress) = ? AND IpId IN (SELECT IpId FROM IpClass WHERE EndDate > ?) ORDER BY PreferredContact DESC",
				emailAddress.trim().toUpperCase(), new Date(System.currentTimeMillis()));
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * Sets the email address (the preferred EMAIL contact) of each person listed.
	 * 
	 * @param people PersonSearchBeans
	 */
	public void loadEmailAddresses(DBAction action, List people) throws Exception {
		if (people == null || people.isEmpty()) {
			return;
		}
		List<Integer> ids = new ArrayList<Integer>();
		for (Object o : people) {
			PersonSearchBean psb = (PersonSearchBean) o;
			if (psb.getIpPerson() != null) {
				ids.add(psb.getIpPerson());
			}
		}
		Map<Integer, String> emails = new HashMap<Integer, String>();
		for (int i = 0; i < ids.size(); i += 500) {
			List<Integer> batch = ids.subList(i, Math.min(i + 500, ids.size()));
			StringBuffer sql = new StringBuffer(SELECT);
			sql.append(" WHERE ContactTypeCode = 'EMAIL' AND IpId IN (");
			StatementUtil.appendMarks(sql, batch.size());
			sql.append(") ORDER BY PreferredContact DESC");
			for (IpContactBean contact : select(action, sql.toString(), batch.toArray())) {
				// preferred contacts come first, so the first address of a person is kept
				if (!emails.containsKey(contact.getIpId())) {
					emails.put(contact.getIpId(), contact.getEmailAddress());
				}
			}
		}
		for (Object o : people) {
			PersonSearchBean psb = (PersonSearchBean) o;
			if (psb.getIpPerson() != null && emails.containsKey(psb.getIpPerson())) {
				psb.setEmailAddress(emails.get(psb.getIpPerson()));
			}
		}
	}

	public void insertIpContact(DBAction action, IpContactBean bean) throws Exception {
		StatementUtil.execute(action, "INSERT INTO IpContact (IpId, ContactTypeCode, ContactFormatCode, ContactCode, EmailAddress, PreferredContact) VALUES (?, ?, ?, ?, ?, ?)",
				bean.getIpId(), bean.getContactTypeCode(), bean.getContactFormatCode(), bean.getContactCode(), bean.getEmailAddress(), bean.getPreferredContact());
	}

	/**
	 * Writes the format, address and preference of the contact known by party, type and code.
	 */
	public int updateIpContact(DBAction action, IpContactBean bean) throws Exception {
		return StatementUtil.execute(action, "UPDATE IpContact SET ContactFormatCode = ?, EmailAddress = ?, PreferredContact = ? WHERE IpId = ? AND ContactTypeCode = ? AND ContactCode = ?",
				bean.getContactFormatCode(), bean.getEmailAddress(), bean.getPreferredContact(), bean.getIpId(), bean.getContactTypeCode(), bean.getContactCode());
	}

	/**
	 * Removes the contact known by party, type and code (and address, when the bean has one).
	 */
	public int deleteIpContact(DBAction action, IpContactBean bean) throws Exception {
		if (bean.getEmailAddress() != null) {
			return StatementUtil.execute(action, "DELETE FROM IpContact WHERE IpId = ? AND ContactTypeCode = ? AND ContactCode = ? AND UPPER(EmailAddress) = ?",
					bean.getIpId(), bean.getContactTypeCode(), bean.getContactCode(), bean.getEmailAddress().toUpperCase());
		}
		return StatementUtil.execute(action, "DELETE FROM IpContact WHERE IpId = ? AND ContactTypeCode = ? AND ContactCode = ?", bean.getIpId(), bean.getContactTypeCode(), bean.getContactCode());
	}
}
