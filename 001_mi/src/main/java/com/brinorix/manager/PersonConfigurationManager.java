/*
 * Reads and writes per-person settings stored as (person, type, code, data) rows. Every read
 * passes through select, which builds beans with read, and every write through update; both log
 * the SQL at debug level, log it again with the error and rethrow on failure, and close the
 * statement. selectUserConfigurations looks up one setting for many people with a single IN query,
 * and loadJobTitles feeds it chunks of at most 500 ids and copies the results onto the search
 * beans.
 */
package com.brinorix.manager;

import com.brinorix.data.PersonConfigurationBean;
import com.brinorix.data.PersonSearchBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.StatementUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Category;

/**
 * Reads and writes the PersonConfiguration table: the settings of each person (the USERCONFIG
 * preferences such as DATEFORMAT, ENTRYPAGE or JOBTITLE), keyed by person, type and code.
 */
public class PersonConfigurationManager {

	/** Log4J instance for logging */
	static Category logger = Category.getInstance(PersonConfigurationManager.class.getName());

	private static final String SELECT = "SELECT IpPerson, ConfigTypeCode, ConfigCode, ConfigData FROM PersonConfiguration";

	private PersonConfigurationBean read(ResultSet rs) throws SQLException {
		// The constructor arguments follow the SELECT column order: person, type, code, data.
		PersonConfigurationBean bean = new PersonConfigurationBean(StatementUtil.getInteger(rs, 1), rs.getString(2), rs.getString(3), rs.getString(4));
		bean.resetEBChangeStat();
		return bean;
	}

	/**
	 * @return every setting of the person, ordered by type and code
	 */
	public ArrayList<PersonConfigurationBean> selectPersonConfigurations(DBAction action, Integer ipPerson) throws Exception {
		// An explicit Object[] is passed because select takes an array, not varargs.
		return select(action, SELECT + " WHERE IpPerson = ? ORDER BY ConfigTypeCode, ConfigCode", new Object[] { ipPerson });
	}

	/**
	 * @param criteria the person, type and code of the setting
	 * @return the stored setting, or null when the person does not have it
	 */
	public PersonConfigurationBean selectPersonConfiguration(DBAction action, PersonConfigurationBean criteria) throws Exception {
		ArrayList<PersonConfigurationBean> list = select(action, SELECT + " WHERE IpPerson = ? AND ConfigTypeCode = ? AND ConfigCode = ?",
				new Object[] { criteria.getIpPerson(), criteria.getConfigTypeCode(), criteria.getConfigCode() });
		// Only the first row is used; the person, type and code together select the setting.
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * @param ipPersons the people (Integer ids)
	 * @return person id to the value of the given setting, for the people who have it
	 */
	public Map<Integer, String> selectUserConfigurations(DBAction action, List ipPersons, String configTypeCode, String configCode) throws Exception {
		Map<Integer, String> result = new HashMap<Integer, String>();
		if (ipPersons == null || ipPersons.isEmpty()) {
			return result;
		}
		StringBuffer sql = new StringBuffer(SELECT);
		sql.append(" WHERE ConfigTypeCode = ? AND ConfigCode = ? AND IpPerson IN (");
		StatementUtil.appendMarks(sql, ipPersons.size());
		sql.append(")");
		// Values follow the placeholder order: type, code, then the ids; with three ids the array
		// has five slots, ids at positions 2 to 4.
		Object[] values = new Object[ipPersons.size() + 2];
		values[0] = configTypeCode;
		values[1] = configCode;
		for (int i = 0; i < ipPersons.size(); i++) {
			values[i + 2] = ipPersons.get(i);
		}
		for (PersonConfigurationBean bean : select(action, sql.toString(), values)) {
			// Should a person have more than one row here, the later row's data replaces the
			// earlier one.
			result.put(bean.getIpPerson(), bean.getConfigData());
		}
		return result;
	}

	/**
	 * Sets the job title (the USERCONFIG setting JOBTITLE) of each person listed.
	 */
	public void loadJobTitles(DBAction action, Collection<PersonSearchBean> people) throws Exception {
		if (people == null || people.isEmpty()) {
			return;
		}
		List<Integer> ids = new ArrayList<Integer>();
		for (PersonSearchBean psb : people) {
			// Null ids are skipped so they never reach the IN list.
			if (psb.getIpPerson() != null) {
				ids.add(psb.getIpPerson());
			}
		}
		Map<Integer, String> titles = new HashMap<Integer, String>();
		// Queries in chunks of 500; for 1200 ids the chunks are 0–499, 500–999 and 1000–1199,
		// three queries merged into one map.
		for (int i = 0; i < ids.size(); i += 500) {
			titles.putAll(selectUserConfigurations(action, ids.subList(i, Math.min(i + 500, ids.size())), "USERCONFIG", "JOBTITLE"));
		}
		for (PersonSearchBean psb : people) {
			// People with no stored title keep whatever job title their bean already has.
			if (psb.getIpPerson() != null && titles.containsKey(psb.getIpPerson())) {
				psb.setJobTitle(titles.get(psb.getIpPerson()));
			}
		}
	}

	/**
	 * Shared reader for all queries: binds the values in array order and builds one bean per row.
	 */
	private ArrayList<PersonConfigurationBean> select(DBAction action, String sql, Object[] values) throws Exception {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			if (logger.isDebugEnabled()) logger.debug("PersonConfiguration SELECT SQL: \n" + sql + "\n");
			ps = action.prepareStatement(sql);
			StatementUtil.bind(ps, values);
			rs = ps.executeQuery();
			ArrayList<PersonConfigurationBean> result = new ArrayList<PersonConfigurationBean>();
			while (rs.next()) {
				result.add(read(rs));
			}
			return result;
		} catch (Exception e) {
			logger.error("Errors occured obtaining PersonConfigurationBeans: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql);
			throw e;
		} finally {
			StatementUtil.close(rs, ps);
		}
	}

	public void insertPersonConfiguration(DBAction action, PersonConfigurationBean bean) throws Exception {
		update(action, "INSERT INTO PersonConfiguration (IpPerson, ConfigTypeCode, ConfigCode, ConfigData) VALUES (?, ?, ?, ?)",
				bean.getIpPerson(), bean.getConfigTypeCode(), bean.getConfigCode(), bean.getConfigData());
	}

	public int updatePersonConfiguration(DBAction action, PersonConfigurationBean bean) throws Exception {
		// Returns the number of rows changed, 0 when the person has no such setting; it never
		// inserts one.
		return update(action, "UPDATE PersonConfiguration SET ConfigData = ? WHERE IpPerson = ? AND ConfigTypeCode = ? AND ConfigCode = ?",
				bean.getConfigData(), bean.getIpPerson(), bean.getConfigTypeCode(), bean.getConfigCode());
	}

	public int deletePersonConfiguration(DBAction action, PersonConfigurationBean bean) throws Exception {
		return update(action, "DELETE FROM PersonConfiguration WHERE IpPerson = ? AND ConfigTypeCode = ? AND ConfigCode = ?",
				bean.getIpPerson(), bean.getConfigTypeCode(), bean.getConfigCode());
	}

	/**
	 * Shared writer for insert, update and delete; returns the executeUpdate row count.
	 */
	private int update(DBAction action, String sql, Object... values) throws Exception {
		PreparedStatement ps = null;
		try {
			if (logger.isDebugEnabled()) logger.debug("PersonConfiguration SQL: \n" + sql + "\n");
			ps = action.prepareStatement(sql);
			StatementUtil.bind(ps, values);
			return ps.executeUpdate();
		} catch (Exception e) {
			logger.error("Errors occured writing PersonConfiguration: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql);
			throw e;
		} finally {
			// Null is passed for the result set because an update produces none.
			StatementUtil.close(null, ps);
		}
	}
}
