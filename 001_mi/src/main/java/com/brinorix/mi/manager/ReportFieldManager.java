package com.brinorix.mi.manager;

import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.ResultSetUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Reads and writes ReportField rows (the fields of a report, each on a field template of its view)
 * through the DBAction the caller passes in. Values are bound as parameters. Failures are logged
 * together with the SQL and rethrown unchanged.
 */
public class ReportFieldManager {
	private static final String cvsId = "$Id$";
	private static final Logger logger = Logger.getLogger(ReportFieldManager.class.getName());

	// The column list every SELECT uses; the order is that of the ReportFieldBean constructor.
	private static final String SELECT_COLUMNS =
		"SELECT ReportId, ColumnHeading, SortOrder, BreakOrder, GroupFunctionCode,\n" +
		"   ChartAxisOrder, ChartAxisCode, ClientViewFlag, OutputLocationCode, FieldTypeCode,\n" +
		"   HideFlag, RankCode, MaxDrillLevel, TrendCode, FieldId,\n" +
		"   FieldTemplateId, CustomDataType, ConvertedDataType, GeoPackDemographicUUID, GeoPackAliasUUID\n" +
		"FROM ReportField\n";

	/**
	 * All fields of a report in FieldId order; an empty list when it has none.
	 */
	public ArrayList<ReportFieldBean> selectReportFields(DBAction dba, Integer reportId) throws Exception {
		StringBuffer sql = new StringBuffer(1024);
		ResultSet rs = null;

		logger.debug("Entering method selectReportFields()");

		try {
			sql.append(SELECT_COLUMNS);
			sql.append("WHERE ReportId = ?\n");
			sql.append("ORDER BY FieldId");

			if (logger.isDebugEnabled()) {
				logger.debug("ReportField SELECT SQL: \n" + sql.toString() + "\n");
			}

			PreparedStatement ps = dba.prepareStatement(sql.toString());
			setInteger(ps, 1, reportId);
			rs = ps.executeQuery();

			ArrayList<ReportFieldBean> fields = new ArrayList<ReportFieldBean>();
			while (rs.next()) {
				fields.add(readField(rs));
			}
			logger.debug("Method selectReportFields() completed successfully");
			logger.debug(fields.size() + " rows returned");
			return fields;
		} catch (Exception e) {
			logger.error("Errors occured obtaining ReportFieldBeans: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql.toString());
			throw e;
		} finally {
			dba.closeResultSet(rs);
		}
	}

	/**
	 * All fields of a report keyed by FieldId.
	 */
	public Map<Integer, ReportFieldBean> selectReportFieldsMap(DBAction dba, Integer reportId) throws Exception {
		Map<Integer, ReportFieldBean> fields = new HashMap<Integer, ReportFieldBean>();
		for (ReportFieldBean field : selectReportFields(dba, reportId)) {
			fields.put(field.getFieldId(), field);
		}
		return fields;
	}

	/**
	 * One field of a report, or null when there is no such row.
	 */
	public ReportFieldBean selectReportField(DBAction dba, Integer reportId, Integer fieldId) throws Exception {
		StringBuffer sql = new StringBuffer(1024);
		ResultSet rs = null;

		logger.debug("Entering method selectReportField()");

		try {
			sql.append(SELECT_COLUMNS);
			sql.append("WHERE ReportId = ?\n");
			sql.append("AND FieldId = ?");

			if (logger.isDebugEnabled()) {
				logger.debug("ReportField SELECT SQL: \n" + sql.toString() + "\n");
			}

			PreparedStatement ps = dba.prepareStatement(sql.toString());
			setInteger(ps, 1, reportId);
			setInteger(ps, 2, fieldId);
			rs = ps.executeQuery();

			ReportFieldBean field = null;
			if (rs.next()) {
				field = readField(rs);
			}
			logger.debug("Method selectReportField() completed successfully");
			return field;
		} catch (Exception e) {
			logger.error("Errors occured obtaining ReportFieldBean: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql.toString());
			throw e;
		} finally {
			dba.closeResultSet(rs);
		}
	}

	/**
	 * The fields, of any report, that use one of the given field templates. The ids may be given
	 * as numbers or as their text; an empty or null list gives an empty result without a query.
	 */
	public ArrayList<ReportFieldBean> selectReportFieldsByTemplateIds(DBAction dba, List<?> fieldTemplateIds) throws Exception {
		ArrayList<ReportFieldBean> fields = new ArrayList<ReportFieldBean>();
		if (fieldTemplateIds == null || fieldTemplateIds.isEmpty()) {
			return fields;
		}

		StringBuffer sql = new StringBuffer(1024);
		ResultSet rs = null;

		logger.debug("Entering method selectReportFieldsByTemplateIds()");

		try {
			sql.append(SELECT_COLUMNS);
			sql.append("WHERE FieldTemplateId IN (");
			for (int i = 0; i < fieldTemplateIds.size(); i++) {
				sql.append(i == 0 ? "?" : ", ?");
			}
			sql.append(")\n");
			sql.append("ORDER BY ReportId, FieldId");

			if (logger.isDebugEnabled()) {
				logger.debug("ReportField SELECT SQL: \n" + sql.toString() + "\n");
			}

			PreparedStatement ps = dba.prepareStatement(sql.toString());
			int index = 1;
			for (Object id : fieldTemplateIds) {
				setInteger(ps, index++, id == null ? null : Integer.valueOf(id.toString().trim()));
			}
			rs = ps.executeQuery();

			while (rs.next()) {
				fields.add(readField(rs));
			}
			logger.debug("Method selectReportFieldsByTemplateIds() completed successfully");
			logger.debug(fields.size() + " rows returned");
			return fields;
		} catch (Exception e) {
			logger.error("Errors occured obtaining ReportFieldBeans: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql.toString());
			throw e;
		} finally {
			dba.closeResultSet(rs);
		}
	}

	/**
	 * The ids of the open or draft, non ad hoc reports that have a field on the given field
	 * template, each once.
	 */
	public ArrayList<Integer> getReportsIds(DBAction dba, Integer fieldTemplateId) throws Exception {
		StringBuffer sql = new StringBuffer(1024);
		ResultSet rs = null;

		logger.debug("Entering method getReportsIds()");

		try {
			sql.append("SELECT DISTINCT h.ReportId\n");
			sql.append("FROM ReportField f, ReportHeader h\n");
			sql.append("WHERE f.FieldTemplateId = ?\n");
			sql.append("AND f.ReportId = h.ReportId\n");
			sql.append("AND (\n");
			sql.append("   h.ReportStatusCode = 'OPEN'\n");
			sql.append("   OR h.ReportStatusCode = 'DRAFT'\n");
			sql.append(")\n");
			sql.append("AND h.RoleCode != 'ADHOC'\n");

			if (logger.isDebugEnabled()) {
				logger.debug("ReportField SELECT SQL: \n" + sql.toString() + "\n");
			}

			PreparedStatement ps = dba.prepareStatement(sql.toString());
			setInteger(ps, 1, fieldTemplateId);
			rs = ps.executeQuery();

			ArrayList<Integer> reportIds = new ArrayList<Integer>();
			while (rs.next()) {
				reportIds.add(ResultSetUtil.getInteger(rs.getObject(1)));
			}
			logger.debug("Method getReportsIds() completed successfully");
			logger.debug(reportIds.size() + " rows returned");
			return reportIds;
		} catch (Exception e) {
			logger.error("Errors occured obtaining report ids for ReportField: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql.toString());
			throw e;
		} finally {
			dba.closeResultSet(rs);
		}
	}

	/**
	 * Inserts one field row as given.
	 */
	public void insertReportField(DBAction dba, ReportFieldBean field) throws Exception {
		StringBuffer sql = new StringBuffer(1024);

		logger.debug("Entering method insertReportField()");

		try {
			sql.append("INSERT INTO ReportField (\n");
			sql.append("   ReportId, ColumnHeading, SortOrder, BreakOrder, GroupFunctionCode,\n");
			sql.append("   ClientViewFlag, OutputLocationCode, FieldTypeCode,\n");
			sql.append("   HideFlag, RankCode, MaxDrillLevel, TrendCode, FieldId,\n");
			sql.append("   FieldTemplateId, CustomDataType, ConvertedDataType, GeoPackDemographicUUID, GeoPackAliasUUID)\n");
			sql.append("VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

			if (logger.isDebugEnabled()) {
				logger.debug("ReportField INSERT SQL: \n" + sql.toString() + "\n");
			}

			// The deprecated chart axis columns are not written; charts keep their fields in ChartField.
			PreparedStatement ps = dba.prepareStatement(sql.toString());
			setInteger(ps, 1, field.getReportId());
			ps.setString(2, field.getColumnHeading());
			setInteger(ps, 3, field.getSortOrder());
			setInteger(ps, 4, field.getBreakOrder());
			ps.setString(5, field.getGroupFunctionCode());
			setBoolean(ps, 6, field.getClientViewFlag());
			ps.setString(7, field.getOutputLocationCode());
			ps.setString(8, field.getFieldTypeCode());
			setBoolean(ps, 9, field.getHideFlag());
			ps.setString(10, field.getRankCode());
			setInteger(ps, 11, field.getMaxDrillLevel());
			ps.setString(12, field.getTrendCode());
			setInteger(ps, 13, field.getFieldId());
			setInteger(ps, 14, field.getFieldTemplateId());
			ps.setString(15, field.getCustomDataType());
			ps.setString(16, field.getConvertedDataType());
			ps.setString(17, field.getGeoPackDemographicUUID());
			ps.setString(18, field.getGeoPackAliasUUID());
			ps.executeUpdate();

			logger.debug("Method insertReportField() completed successfully");
		} catch (Exception e) {
			logger.error("Errors occured inserting into ReportField: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql.toString());
			throw e;
		}
	}

	/**
	 * Writes every column of one field, found by ReportId and FieldId. Returns the number of rows
	 * updated.
	 */
	public int updateReportField(DBAction dba, ReportFieldBean field) throws Exception {
		StringBuffer sql = new StringBuffer(1024);
		int rows = 0;

		logger.debug("Entering method updateReportField()");

		try {
			sql.append("UPDATE ReportField SET\n");
			sql.append("   ColumnHeading = ?, SortOrder = ?, BreakOrder = ?, GroupFunctionCode = ?,\n");
			sql.append("   ClientViewFlag = ?, OutputLocationCode = ?,\n");
			sql.append("   FieldTypeCode = ?, HideFlag = ?, RankCode = ?, MaxDrillLevel = ?, TrendCode = ?,\n");
			sql.append("   FieldTemplateId = ?, CustomDataType = ?, ConvertedDataType = ?,\n");
			sql.append("   GeoPackDemographicUUID = ?, GeoPackAliasUUID = ?\n");
			sql.append("WHERE ReportId = ?\n");
			sql.append("AND FieldId = ?");

			if (logger.isDebugEnabled()) {
				logger.debug("ReportField UPDATE SQL: \n" + sql.toString() + "\n");
			}

			PreparedStatement ps = dba.prepareStatement(sql.toString());
			ps.setString(1, field.getColumnHeading());
			setInteger(ps, 2, field.getSortOrder());
			setInteger(ps, 3, field.getBreakOrder());
			ps.setString(4, field.getGroupFunctionCode());
			setBoolean(ps, 5, field.getClientViewFlag());
			ps.setString(6, field.getOutputLocationCode());
			ps.setString(7, field.getFieldTypeCode());
			setBoolean(ps, 8, field.getHideFlag());
			ps.setString(9, field.getRankCode());
			setInteger(ps, 10, field.getMaxDrillLevel());
			ps.setString(11, field.getTrendCode());
			setInteger(ps, 12, field.getFieldTemplateId());
			ps.setString(13, field.getCustomDataType());
			ps.setString(14, field.getConvertedDataType());
			ps.setString(15, field.getGeoPackDemographicUUID());
			ps.setString(16, field.getGeoPackAliasUUID());
			setInteger(ps, 17, field.getReportId());
			setInteger(ps, 18, field.getFieldId());
			rows = ps.executeUpdate();

			logger.debug("Method updateReportField() completed successfully");
			logger.debug(rows + " rows updated");
		} catch (Exception e) {
			logger.error("Errors occured updating ReportField: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql.toString());
			throw e;
		}
		return rows;
	}

	/**
	 * Moves one field to the field template the bean holds. Returns the number of rows updated.
	 */
	public int updateFieldTemplateId(DBAction dba, ReportFieldBean field) throws Exception {
		StringBuffer sql = new StringBuffer(1024);
		int rows = 0;

		logger.debug("Entering method updateFieldTemplateId()");

		try {
			sql.append("UPDATE ReportField SET FieldTemplateId = ?\n");
			sql.append("WHERE ReportId = ?\n");
			sql.append("AND FieldId = ?");

			if (logger.isDebugEnabled()) {
				logger.debug("ReportField UPDATE SQL: \n" + sql.toString() + "\n");
			}

			PreparedStatement ps = dba.prepareStatement(sql.toString());
			setInteger(ps, 1, field.getFieldTemplateId());
			setInteger(ps, 2, field.getReportId());
			setInteger(ps, 3, field.getFieldId());
			rows = ps.executeUpdate();

			logger.debug("Method updateFieldTemplateId() completed successfully");
		} catch (Exception e) {
			logger.error("Errors occured updating ReportField: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql.toString());
			throw e;
		}
		return rows;
	}

	/**
	 * Removes the demographic of a geo pack from every field that shows it. Returns the number of
	 * rows updated.
	 */
	public int clearReportFieldDemogrpahic(DBAction dba, String packDemographicUUID) throws Exception {
		StringBuffer sql = new StringBuffer(1024);
		int rows = 0;

		logger.debug("Entering method clearReportFieldDemogrpahic()");

		try {
			sql.append("UPDATE ReportField SET GeoPackDemographicUUID = NULL\n");
			sql.append("WHERE GeoPackDemographicUUID = ?");

			if (logger.isDebugEnabled()) {
				logger.debug("ReportField UPDATE SQL: \n" + sql.toString() + "\n");
			}

			PreparedStatement ps = dba.prepareStatement(sql.toString());
			ps.setString(1, packDemographicUUID);
			rows = ps.executeUpdate();

			logger.debug("Method clearReportFieldDemogrpahic() completed successfully");
			logger.debug(rows + " rows updated");
		} catch (Exception e) {
			logger.error("Errors occured updating ReportField: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql.toString());
			throw e;
		}
		return rows;
	}

	/**
	 * Deletes one field of a report. Returns the number of rows deleted.
	 */
	public int deleteReportField(DBAction dba, Integer reportId, Integer fieldId) throws Exception {
		StringBuffer sql = new StringBuffer(1024);
		int rows = 0;

		logger.debug("Entering method deleteReportField()");

		try {
			sql.append("DELETE FROM ReportField\n");
			sql.append("WHERE ReportId = ?\n");
			sql.append("AND FieldId = ?");

			if (logger.isDebugEnabled()) {
				logger.debug("ReportField DELETE SQL: \n" + sql.toString() + "\n");
			}

			PreparedStatement ps = dba.prepareStatement(sql.toString());
			setInteger(ps, 1, reportId);
			setInteger(ps, 2, fieldId);
			rows = ps.executeUpdate();

			logger.debug("Method deleteReportField() completed successfully");
		} catch (Exception e) {
			logger.error("Errors occured deleting from ReportField: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql.toString());
			throw e;
		}
		return rows;
	}

	/**
	 * Deletes all fields of a report. Returns the number of rows deleted.
	 */
	public int deleteReportFields(DBAction dba, Integer reportId) throws Exception {
		StringBuffer sql = new StringBuffer(1024);
		int rows = 0;

		logger.debug("Entering method deleteReportFields()");

		try {
			sql.append("DELETE FROM ReportField\n");
			sql.append("WHERE ReportId = ?");

			if (logger.isDebugEnabled()) {
				logger.debug("ReportField DELETE SQL: \n" + sql.toString() + "\n");
			}

			PreparedStatement ps = dba.prepareStatement(sql.toString());
			setInteger(ps, 1, reportId);
			rows = ps.executeUpdate();

			logger.debug("Method deleteReportFields() completed successfully");
			logger.debug(rows + " rows deleted");
		} catch (Exception e) {
			logger.error("Errors occured deleting from ReportField: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql.toString());
			throw e;
		}
		return rows;
	}

	/**
	 * One bean from the current row of a SELECT_COLUMNS query, reset to unchanged.
	 */
	private ReportFieldBean readField(ResultSet rs) throws Exception {
		ReportFieldBean field = new ReportFieldBean(
			ResultSetUtil.getInteger(rs.getObject(1)),
			rs.getString(2),
			ResultSetUtil.getInteger(rs.getObject(3)),
			ResultSetUtil.getInteger(rs.getObject(4)),
			rs.getString(5),
			ResultSetUtil.getInteger(rs.getObject(6)),
			rs.getString(7),
			ResultSetUtil.getBoolean(rs.getObject(8)),
			rs.getString(9),
			rs.getString(10),
			ResultSetUtil.getBoolean(rs.getObject(11)),
			rs.getString(12),
			ResultSetUtil.getInteger(rs.getObject(13)),
			rs.getString(14),
			ResultSetUtil.getInteger(rs.getObject(15)),
			ResultSetUtil.getInteger(rs.getObject(16)),
			rs.getString(17),
			rs.getString(18),
			rs.getString(19),
			rs.getString(20));
		field.resetEBChangeStat();
		return field;
	}

	private static void setInteger(PreparedStatement ps, int index, Integer value) throws Exception {
		if (value == null) {
			ps.setNull(index, Types.INTEGER);
		} else {
			ps.setInt(index, value.intValue());
		}
	}

	private static void setBoolean(PreparedStatement ps, int index, Boolean value) throws Exception {
		if (value == null) {
			ps.setNull(index, Types.BOOLEAN);
		} else {
			ps.setBoolean(index, value.booleanValue());
		}
	}
}
