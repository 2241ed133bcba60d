package com.brinorix.manager;

import com.brinorix.data.ConfigurationBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.StatementUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.log4j.Category;

/**
 * Reads and writes the Configuration table: the settings of each organisation, keyed by organisation,
 * type (SYSTEM, CUSTOM, ...) and code.
 */
public class ConfigurationManager {

	/** Log4J instance for logging */
	static Category logger = Category.getInstance(ConfigurationManager.class.getName());

	private static final String SELECT = "SELECT IpOrg, ConfigTypeCode, ConfigCode, ConfigData FROM Configuration";

	private ConfigurationBean read(ResultSet rs) throws SQLException {
		ConfigurationBean bean = new ConfigurationBean(StatementUtil.getInteger(rs, 1), rs.getString(2), rs.getString(3), rs.getString(4));
		bean.resetEBChangeStat();
		return bean;
	}

	/**
	 * @param criteria the organisation, type and code to match; a null value matches any
	 * @return the matching settings ordered by type and code, empty when none match
	 */
	public ArrayList<ConfigurationBean> selectConfigurations(DBAction action, ConfigurationBean criteria) throws Exception {
		StringBuffer sql = new StringBuffer(SELECT);
		ArrayList<Object> values = new ArrayList<Object>();
		String glue = " WHERE ";
		if (criteria.getIpOrg() != null) {
			sql.append(glue).append("IpOrg = ?");
			values.add(criteria.getIpOrg());
			glue = " AND ";
		}
		if (criteria.getConfigTypeCode() != null) {
			sql.append(glue).append("ConfigTypeCode = ?");
			values.add(criteria.getConfigTypeCode());
			glue = " AND ";
		}
		if (criteria.getConfigCode() != null) {
			sql.append(glue).append("ConfigCode = ?");
			values.add(criteria.getConfigCode());
		}
		sql.append(" ORDER BY IpOrg, ConfigTypeCode, ConfigCode");
		return select(action, sql.toString(), values.toArray());
	}

	/**
	 * @return the setting, or null when the organisation does not have it
	 */
	public ConfigurationBean selectConfiguration(DBAction action, Integer ipOrg, String configTypeCode, String configCode) throws Exception {
		ArrayList<ConfigurationBean> list = select(action, SELECT + " WHERE IpOrg = ? AND ConfigTypeCode = ? AND ConfigCode = ?", new Object[] { ipOrg, configTypeCode, configCode });
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * @return the SYSTEM setting of the organisation, or null when it does not have it
	 */
	public ConfigurationBean selectSystemParameter(DBAction action, Integer ipOrg, String configCode) throws Exception {
		return selectConfiguration(action, ipOrg, "SYSTEM", configCode);
	}

	private ArrayList<ConfigurationBean> select(DBAction action, String sql, Object[] values) throws Exception {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			if (logger.isDebugEnabled()) logger.debug("Configuration SELECT SQL: \n" + sql + "\n");
			ps = action.prepareStatement(sql);
			StatementUtil.bind(ps, values);
			rs = ps.executeQuery();
			ArrayList<ConfigurationBean> result = new ArrayList<ConfigurationBean>();
			while (rs.next()) {
				result.add(read(rs));
			}
			return result;
		} catch (Exception e) {
			logger.error("Errors occured obtaining ConfigurationBeans: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql);
			throw e;
		} finally {
			StatementUtil.close(rs, ps);
		}
	}

	public void insertConfiguration(DBAction action, ConfigurationBean bean) throws Exception {
		update(action, "INSERT INTO Configuration (IpOrg, ConfigTypeCode, ConfigCode, ConfigData) VALUES (?, ?, ?, ?)",
				bean.getIpOrg(), bean.getConfigTypeCode(), bean.getConfigCode(), bean.getConfigData());
	}

	/**
	 * Writes the value of the setting named by the bean.
	 * 
	 * @return the number of rows changed
	 */
	public int updateConfiguration(DBAction action, ConfigurationBean bean) throws Exception {
		return update(action, "UPDATE Configuration SET ConfigData = ? WHERE IpOrg = ? AND ConfigTypeCode = ? AND ConfigCode = ?",
				bean.getConfigData(), bean.getIpOrg(), bean.getConfigTypeCode(), bean.getConfigCode());
	}

	/**
	 * Removes the setting named by the bean.
	 */
	public int deleteConfiguration(DBAction action, ConfigurationBean bean) throws Exception {
		return update(action, "DELETE FROM Configuration WHERE IpOrg = ? AND ConfigTypeCode = ? AND ConfigCode = ?",
				bean.getIpOrg(), bean.getConfigTypeCode(), bean.getConfigCode());
	}

	/**
	 * Removes every setting of one type of the organisation.
	 */
	public int deleteConfigurations(DBAction action, Integer ipOrg, String configTypeCode) throws Exception {
		return update(action, "DELETE FROM Configuration WHERE IpOrg = ? AND ConfigTypeCode = ?", ipOrg, configTypeCode);
	}

	private int update(DBAction action, String sql, Object... values) throws Exception {
		PreparedStatement ps = null;
		try {
			if (logger.isDebugEnabled()) logger.debug("Configuration SQL: \n" + sql + "\n");
			ps = action.prepareStatement(sql);
			StatementUtil.bind(ps, values);
			return ps.executeUpdate();
		} catch (Exception e) {
			logger.error("Errors occured writing Configuration: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql);
			throw e;
		} finally {
			StatementUtil.close(null, ps);
		}
	}
}
