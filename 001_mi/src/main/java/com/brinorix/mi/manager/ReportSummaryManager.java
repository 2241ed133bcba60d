/*
 * Reads, inserts, updates and deletes rows of the ReportSummaryEntity and ReportSummaryFormat
 * tables, turning result rows into entity and format beans. Every method is static and works
 * through the caller's DBAction. All methods except selectReportSummaryFormat first store the full
 * SQL text on that DBAction with setStmtString and then run it with doSelect, doInsert or
 * doUpdate, so the DBAction carries the statement between those two calls. Entity rows are linked
 * to a report by ReportId, and format rows are linked to an entity by EntityId. No method here
 * removes or changes format rows when their entity changes, so callers must keep the two tables in
 * step themselves.
 */
package com.brinorix.mi.manager;

import com.brinorix.mi.data.ReportSummaryEntityBean;
import com.brinorix.mi.data.ReportSummaryFormatBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.ResultSetUtil;
import com.brinorix.util.UtilString;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Category;

public class ReportSummaryManager {
	
	/**
	 * One log4j category is shared by all methods; it logs each generated SQL string at debug
	 * level and logs failures at error level.
	 */
	static Category logger = Category.getInstance(ReportSummaryManager.class
			.getName());

	/**
	 * Passes a null entityId to the four-argument overload, so only ReportId and an optional
	 * EntityTypeCode narrow the search.
	 */
	static public ReportSummaryEntityBean selectReportSummaryEntity(
			DBAction db, Integer reportId, String entityTypeCode)
	throws Exception {
		return selectReportSummaryEntity(db, reportId, null, entityTypeCode);
	}
	
	/**
	 * Returns a bean built from the first row the query yields, or null when no row matches; any
	 * further matching rows are ignored.
	 */
	static public ReportSummaryEntityBean selectReportSummaryEntity(
			DBAction db, Integer reportId, Integer entityId,
			String entityTypeCode) throws Exception {

		StringBuffer sql = new StringBuffer(1024);
		ResultSet rs = null;

		logger.debug("Entering method selectReportSummaryEntity()");

		try {

			// Construct the SQL statement.

			sql.append("SELECT EntityId, ReportId, EntityTypeCode, SequenceNumber \n");
			sql.append("FROM ReportSummaryEntity\n");
			sql.append("WHERE ReportId = ");
			sql.append(UtilString.toSQL(reportId));
			// A null entityId or entityTypeCode leaves its condition out of the WHERE clause, so
			// passing both as null matches every entity of the report.
			if (entityId != null) {
				sql.append(" AND EntityId = ");
				sql.append(UtilString.toSQL(entityId));
			}
			if (entityTypeCode != null) {
				sql.append(" AND EntityTypeCode = ");
				sql.append(UtilString.toSQL(entityTypeCode));
			}

			// Set the statement string for the DB Action
			logger.debug("ReportSummaryEntity SELECT SQL: \n" + sql.toString()
					+ "\n");

			// The statement text must be set on the DBAction before doSelect runs, because
			// doSelect takes no SQL of its own.
			db.setStmtString(sql.toString());
			rs = db.doSelect();

			ReportSummaryEntityBean e = null;
			if (rs.next()) {
				// Columns are read by position (1 EntityId, 2 ReportId, 3 EntityTypeCode, 4
				// SequenceNumber), so the order in the SELECT list above must stay the same as the
				// order of these arguments.
				e = new ReportSummaryEntityBean(
						ResultSetUtil.getInteger(rs.getObject(1)), ResultSetUtil
						.getInteger(rs.getObject(2)), rs.getString(3),
						ResultSetUtil.getInteger(rs.getObject(4)));
				// Each select method in this class calls resetEBChangeStat on a bean straight
				// after building it from a row, before handing it back.
				e.resetEBChangeStat();
			}
			
			logger.debug("Method selectReportSummaryEntity() completed successfully");
			return e;
		} catch (Exception e) {
			// The log records the message and the generated SQL, and then the same exception is
			// rethrown unchanged to the caller.
			logger.error("Errors occured obtaining ReportSummaryEntity: "
					+ e.getMessage());
			logger.error("SQL Stmt: \n" + sql.toString());
			throw e;
		} finally {
			// Close the result set
			db.closeResultSet(rs);
		}
	}	

	/**
	 * Returns every entity row of the report, optionally narrowed to one EntityTypeCode, keyed by
	 * EntityId; an empty map means no rows matched.
	 */
	static public Map<Integer, ReportSummaryEntityBean> selectReportSummaryEntities(
			DBAction db, Integer reportId, String entityTypeCode) throws Exception {

		StringBuffer sql = new StringBuffer(1024);
		ResultSet rs = null;
		Map<Integer, ReportSummaryEntityBean> es = new HashMap<Integer, ReportSummaryEntityBean>();

		logger.debug("Entering method selectReportSummaryEntity()");

		try {

			// Construct the SQL statement.

			sql.append("SELECT EntityId, ReportId, EntityTypeCode, SequenceNumber \n");
			sql.append("FROM ReportSummaryEntity\n");
			sql.append("WHERE ReportId = ");
			sql.append(UtilString.toSQL(reportId));
			if (entityTypeCode != null) {
				sql.append(" AND EntityTypeCode = ");
				sql.append(UtilString.toSQL(entityTypeCode));
			}

			// Set the statement string for the DB Action
			logger.debug("ReportSummaryEntity SELECT SQL: \n" + sql.toString()
					+ "\n");

			db.setStmtString(sql.toString());
			rs = db.doSelect();
			ReportSummaryEntityBean e = null;
			// HashMap ordering ignores SequenceNumber, so callers that need the sequence order
			// must sort the values themselves.
			while (rs.next()) {
				e = new ReportSummaryEntityBean(
						ResultSetUtil.getInteger(rs.getObject(1)), ResultSetUtil
						.getInteger(rs.getObject(2)), rs.getString(3),
						ResultSetUtil.getInteger(rs.getObject(4)));
				e.resetEBChangeStat();
				// If two rows share an EntityId, the row read later replaces the earlier one in
				// the map.
				es.put(e.getEntityId(), e);
			}

			logger.debug("Method selectReportSummaryEntities() completed successfully");
			return es;
		} catch (Exception e) {
			logger.error("Errors occured obtaining ReportSummaryEntity: "
					+ e.getMessage());
			logger.error("SQL Stmt: \n" + sql.toString());
			throw e;
		} finally {
			// Close the result set
			db.closeResultSet(rs);
		}
	}	

	/**
	 * Returns the first ReportSummaryFormat row found for entityId and formatCode (any format when
	 * formatCode is null), or null when there is none.
	 */
	static public ReportSummaryFormatBean selectReportSummaryFormat(
			DBAction db, String entityTypeCode, String formatCode,
			Integer entityId) throws Exception {

		StringBuffer sql = new StringBuffer(1024);
		ResultSet rs = null;

		logger.debug("Entering method selectReportSummaryEntity()");

		try {

			// Construct the SQL statement.

			sql.append("SELECT EntityId, FormatCode, FormatValue \n");
			sql.append("FROM ReportSummaryFormat\n");
			sql.append("WHERE EntityId = ");
			sql.append(UtilString.toSQL(entityId));
			// Unlike the other queries, the format code is bound as a parameter, while entityId is
			// still written into the text through UtilString.toSQL.
			if (formatCode != null) {
				sql.append(" AND FormatCode = ?");
			}

			// Set the statement string for the DB Action
			logger.debug("ReportSummaryEntity SELECT SQL: \n" + sql.toString()
					+ "\n");

			// The statement is prepared directly rather than set through setStmtString, so the
			// bind step below can fill the placeholder before the query runs.
			PreparedStatement ps = db.prepareStatement(sql.toString());
			if (formatCode != null) {
				// Index 1 is correct because the FormatCode placeholder is the only one in the
				// statement, and it is present only when formatCode is non-null.
				ps.setString(1, formatCode);
			}
			rs = ps.executeQuery();

			 ReportSummaryFormatBean e = null;
			// When formatCode is null, several rows can match and only the first one the driver
			// returns is used.
			if (rs.next()) {
				e =  new ReportSummaryFormatBean(
						ResultSetUtil.getInteger(rs.getObject(1)), rs
						.getString(2), rs.getString(3));
				 e.resetEBChangeStat();
			}
			
			logger.debug("Method selectReportSummaryFormat() completed successfully");
			return e;
		} catch (Exception e) {
			logger.error("Errors occured obtaining ReportSummaryFormatBean: "
					+ e.getMessage());
			logger.error("SQL Stmt: \n" + sql.toString());
			throw e;
		} finally {
			// Close the result set
			db.closeResultSet(rs);
		}
	}
	
	/**
	 * Loads all format rows of one entity into a map keyed by FormatCode; the map is empty when
	 * the entity has none.
	 */
	static public Map<String, ReportSummaryFormatBean> selectReportSummaryFormats(
			DBAction db, Integer entityId) throws Exception {

		StringBuffer sql = new StringBuffer(1024);
		ResultSet rs = null;
		Map<String, ReportSummaryFormatBean> formats = new HashMap<String, ReportSummaryFormatBean>();
		
		logger.debug("Entering method selectReportSummaryFormats()");

		try {

			// Construct the SQL statement.

			sql.append("SELECT EntityId, FormatCode, FormatValue \n");
			sql.append("FROM ReportSummaryFormat\n");
			sql.append("WHERE EntityId = ");
			sql.append(UtilString.toSQL(entityId));

			// Set the statement string for the DB Action
			logger.debug("ReportSummaryEntity SELECT SQL: \n" + sql.toString()
					+ "\n");

			db.setStmtString(sql.toString());
			rs = db.doSelect();
			ReportSummaryFormatBean e = null;
			while (rs.next()) {
				e = new ReportSummaryFormatBean(
						ResultSetUtil.getInteger(rs.getObject(1)), rs
						.getString(2), rs.getString(3));
				e.resetEBChangeStat();
				// A repeated FormatCode for the same entity keeps only the last row read; for
				// example, two rows with code "A" give a map with a single "A" entry.
				formats.put(e.getFormatCode(), e);
			}
			
			logger.debug("Method selectReportSummaryFormats() completed successfully");
			return formats;
		} catch (Exception e) {
			logger.error("Errors occured obtaining ReportSummaryFormatBean: "
					+ e.getMessage());
			logger.error("SQL Stmt: \n" + sql.toString());
			throw e;
		} finally {
			// Close the result set
			db.closeResultSet(rs);
		}
	}
	
	/**
	 * Writes the bean's EntityId, FormatCode and FormatValue as literals, so the caller must
	 * supply an EntityId that already identifies the entity.
	 */
	static public void insertReportSummaryFormat(DBAction db,
			ReportSummaryFormatBean f) throws Exception {
		StringBuffer sql = new StringBuffer(1024); // The SQL statement

		logger.debug("Entering method insertReportField()");

		try {
			// Construct the SQL statement.
			sql.append("INSERT INTO ReportSummaryFormat (");
			sql.append("   EntityId, FormatCode, FormatValue) VALUES (\n");
			sql.append(UtilString.toSQL(f.getEntityId()));
			sql.append(",");
			sql.append(UtilString.toSQL(f.getFormatCode()));
			sql.append(",");
			sql.append(UtilString.toSQL(f.getFormatValue()));
			sql.append(")");

			// Set the statement string for the DB Action
			logger.debug("ReportSummaryFormat INSERT SQL: \n" + sql.toString()
					+ "\n");

			db.setStmtString(sql.toString());
			// No finally block is needed here because an insert opens no result set; on failure
			// the exception is logged and rethrown.
			db.doInsert();

			logger.debug("Method insertReportSummaryFormat() completed successfully");
		} catch (Exception e) {
			logger.error("Errors occured inserting into ReportSummaryFormat: "
					+ e.getMessage());
			logger.error("SQL Stmt: \n" + sql.toString());
			throw e;
		}
	}

	/**
	 * The EntityId comes from the bean and is inserted explicitly, so the caller assigns it before
	 * this call.
	 */
	static public void insertReportSummaryEntity(DBAction db,
			ReportSummaryEntityBean e) throws Exception {
		StringBuffer sql = new StringBuffer(1024); // The SQL statement

		logger.debug("Entering method insertReportField()");

		try {
			// Construct the SQL statement.
			sql.append("INSERT INTO ReportSummaryEntity (");
			sql
					.append("   EntityId, ReportId, EntityTypeCode, SequenceNumber) VALUES (\n");
			sql.append(UtilString.toSQL(e.getEntityId()));
			sql.append(",");
			sql.append(UtilString.toSQL(e.getReportId()));
			sql.append(",");
			sql.append(UtilString.toSQL(e.getEntityTypeCode()));
			sql.append(",");
			sql.append(UtilString.toSQL(e.getSequenceNumber()));
			sql.append(")");

			// Set the statement string for the DB Action
			logger.debug("ReportSummaryEntity INSERT SQL: \n" + sql.toString()
					+ "\n");

			db.setStmtString(sql.toString());
			db.doInsert();

			logger.debug("Method insertReportSummaryEntity() completed successfully");
		} catch (Exception ex) {
			logger.error("Errors occured inserting into ReportSummaryEntity: "
					+ ex.getMessage());
			logger.error("SQL Stmt: \n" + sql.toString());
			throw ex;
		}
	}	

	/**
	 * Only EntityTypeCode and SequenceNumber are rewritten; ReportId keeps its stored value, and
	 * the row is found by EntityId alone.
	 */
	static public int updateReportSummaryEntity(DBAction db,
			ReportSummaryEntityBean e) throws Exception {
		StringBuffer sql = new StringBuffer(1024); // The SQL statement

		logger.debug("Entering method updateReportSummaryEntity()");

		int rc = 0;

		try {
			// Construct the SQL statement.
			sql.append("UPDATE ReportSummaryEntity \n");
			sql.append("SET EntityTypeCode = ");
			sql.append(UtilString.toSQL(e.getEntityTypeCode()));
			sql.append(", SequenceNumber = ");
			sql.append(UtilString.toSQL(e.getSequenceNumber()));
			sql.append("\nWHERE EntityId = ");
			sql.append(UtilString.toSQL(e.getEntityId()));
			sql.append("\n");

			// Set the statement string for the DB Action
			logger.debug("ReportSummaryEntity UPDATE SQL: \n" + sql.toString()
					+ "\n");

			db.setStmtString(sql.toString());

			// Run the update statement.
			rc = db.doUpdate();
			logger.debug("Method updateReportSummaryEntity() completed successfully");
			logger.debug(rc + " rows updated");

			// The count comes from doUpdate; 0 means no row had that EntityId, and the caller must
			// check for that because no exception is raised.
			return rc;
		} catch (Exception ex) {
			logger.error("Errors occured updating ReportSummaryEntity: "
					+ ex.getMessage());
			logger.error("SQL Stmt: \n" + sql.toString());
			throw ex;
		}
	}
	
	/**
	 * Changes only SequenceNumber for one EntityId, for example when entities are reordered, and
	 * returns the number of rows changed.
	 */
	static public int updateReportSummaryEntitySequence(DBAction db,
			Integer reportSummaryEntityId, Integer sequenceNumber) throws Exception {
		StringBuffer sql = new StringBuffer(1024); // The SQL statement

		logger.debug("Entering method updateReportSummaryEntitySequence()");

		int rc = 0;

		try {
			// Construct the SQL statement.
			sql.append("UPDATE ReportSummaryEntity \n");
			sql.append("SET SequenceNumber = ");
			sql.append(UtilString.toSQL(sequenceNumber));
			sql.append("\nWHERE EntityId = ");
			sql.append(UtilString.toSQL(reportSummaryEntityId));
			sql.append("\n");

			// Set the statement string for the DB Action
			logger.debug("ReportSummaryEntity UPDATE SQL: \n" + sql.toString()
					+ "\n");

			db.setStmtString(sql.toString());

			// Run the update statement.
			rc = db.doUpdate();
			logger.debug("Method updateReportSummaryEntitySequence() completed successfully");
			logger.debug(rc + " rows updated");

			return rc;
		} catch (Exception e) {
			logger.error("Errors occured updating ReportSummaryEntity: "
					+ e.getMessage());
			logger.error("SQL Stmt: \n" + sql.toString());
			throw e;
		}
	}
	
		/**
		 * Changes only FormatValue, locating the row by the pair of EntityId and FormatCode, and
		 * returns the number of rows changed, which is 0 when that pair is absent.
		 */
		static public int updateReportSummaryFormat(DBAction db,
			ReportSummaryFormatBean e) throws Exception {
		StringBuffer sql = new StringBuffer(1024); // The SQL statement

		logger.debug("Entering method updateReportSummaryFormat()");

		int rc = 0;

		try {
			// Construct the SQL statement.
			sql.append("UPDATE ReportSummaryFormat \n");
			sql.append("SET FormatValue = ");
			sql.append(UtilString.toSQL(e.getFormatValue()));
			sql.append("\nWHERE EntityId = ");
			sql.append(UtilString.toSQL(e.getEntityId()));
			sql.append("\nAND FormatCode = ");
			sql.append(UtilString.toSQL(e.getFormatCode()));
			sql.append("\n");

			// Set the statement string for the DB Action
			logger.debug("ReportSummaryFormat UPDATE SQL: \n" + sql.toString()
					+ "\n");

			db.setStmtString(sql.toString());

			// Run the update statement.
			rc = db.doUpdate();
			logger.debug("Method updateReportSummaryFormat() completed successfully");
			logger.debug(rc + " rows updated");

			return rc;
		} catch (Exception ex) {
			logger.error("Errors occured updating ReportSummaryFormat: "
					+ ex.getMessage());
			logger.error("SQL Stmt: \n" + sql.toString());
			throw ex;
		}
	}
	

	/**
	 * Deletes the entity rows of a report, and the optional filters narrow which rows go; the
	 * entity's ReportSummaryFormat rows are left in place and need deleteReportSummaryFormat.
	 */
	static public int deleteReportSummaryEntity(DBAction db,
			Integer reportId, Integer entityId, String entityTypeCode) throws Exception {
		StringBuffer sql = new StringBuffer(1024);

		logger.debug("Entering method deleteReportSummaryEntity()");

		int rc = 0;

		try {
			// Construct the SQL statement.

			sql.append("DELETE FROM ReportSummaryEntity\n");
			sql.append("WHERE ReportId = ");
			sql.append(UtilString.toSQL(reportId));
			// With entityId and entityTypeCode both null, only the ReportId condition remains and
			// every entity row of that report is deleted.
			if (entityId != null) {
				sql.append("\nAND EntityId = ");
				sql.append(UtilString.toSQL(entityId));
			}
			if (entityTypeCode != null) {
				sql.append("\nAND EntityTypeCode = ");
				sql.append(UtilString.toSQL(entityTypeCode));
			}

			logger.debug("ReportSummaryEntity DELETE SQL: \n" + sql.toString()
					+ "\n");

			db.setStmtString(sql.toString());
			// doUpdate runs the DELETE as well, and its return value is the number of rows
			// removed.
			rc = db.doUpdate();

			logger.debug("Method deleteReportSummaryEntity() completed successfully");
			logger.debug(rc + " rows deleted");
			return rc;
		} catch (Exception e) {
			logger.error("Errors occured deleting from ReportSummaryEntity: "
					+ e.getMessage());
			logger.error("SQL Stmt: \n" + sql.toString());
			throw e;
		}
	}	
	
	/**
	 * Removes every format row of the entity in one statement and returns how many were deleted,
	 * which is 0 when the entity had none.
	 */
	static public int deleteReportSummaryFormat(DBAction db,
			Integer entityId) throws Exception {
		StringBuffer sql = new StringBuffer(1024);

		logger.debug("Entering method deleteReportSummaryFormat()");

		int rc = 0;

		try {
			// Construct the SQL statement.

			sql.append("DELETE FROM ReportSummaryFormat\n");
			sql.append("WHERE EntityId = ");
			sql.append(UtilString.toSQL(entityId));

			logger.debug("ReportSummaryFormat DELETE SQL: \n" + sql.toString()
					+ "\n");

			db.setStmtString(sql.toString());
			rc = db.doUpdate();

			logger.debug("Method deleteReportSummaryFormat() completed successfully");
			logger.debug(rc + " rows deleted");
			return rc;
		} catch (Exception e) {
			logger.error("Errors occured deleting from ReportSummaryFormat: "
					+ e.getMessage());
			logger.error("SQL Stmt: \n" + sql.toString());
			throw e;
		}
	}
	
	

}
