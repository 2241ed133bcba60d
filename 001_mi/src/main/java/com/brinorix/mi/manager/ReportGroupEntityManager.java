/*
 * Reads and writes rows of the ReportGroupEntity table, where each row places one entity (typed by
 * EntityTypeCode as REPORT, BOOKMARK or REPORTGROUP in the queries here) into a group at a column,
 * sequence and row position. Each method that touches the database builds its SQL text in a
 * StringBuffer, sets it on the caller's DBAction with setStmtString and then immediately runs
 * doSelect, doInsert or doUpdate on that same DBAction. Select methods turn each row into a
 * ReportGroupEntityBean from the fixed nine-column list and skip rows whose PortletStatusCode is
 * DELETED. On failure a method logs the message and SQL text and rethrows the same exception, and
 * the class keeps no state beyond its logger, so connection and transaction handling stay with the
 * DBAction.
 */
package com.brinorix.mi.manager;

import com.brinorix.mi.data.ReportGroupEntityBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.ResultSetUtil;
import com.brinorix.util.UtilString;
import com.brinorix.util.i4DateTime;

import java.sql.Date;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Category;

/**
 *
 * This is the manager that handles a report group entity.
 */
public class ReportGroupEntityManager {

	private final static String	cvsRevision = "$Id: ReportGroupEntityManager.java,v 1.13 2013/12/05 03:58:07 devuser Exp $";
	/**
	 * Shared by every method: debug level traces the generated SQL and row counts, and error level
	 * records the failing statement text before the exception is rethrown.
	 */
	private final static Category logger = Category.getInstance(ReportGroupEntityManager.class.getName());

	/**
	 * Runs two separate queries through the single-group overload, so the result lists every
	 * REPORT row (in column, then sequence order) followed by every BOOKMARK row; the two kinds
	 * are never interleaved by position.
	 */
	public ArrayList<ReportGroupEntityBean> selectReportGroupEntitys(DBAction dbAction, Integer groupId) throws Exception {
		ArrayList<ReportGroupEntityBean> groupReports = selectReportGroupEntitys(dbAction, groupId, "REPORT");
		// The REPORT list returned by the first call is a new ArrayList, so appending the BOOKMARK
		// rows to it changes nothing the caller already holds.
		groupReports.addAll(selectReportGroupEntitys(dbAction, groupId, "BOOKMARK"));
		return groupReports;
	}
	
	/**
	 * Groups the rows of several groups by GroupId; a group with no matching rows gets no key at
	 * all, so callers must handle a null lookup rather than expect an empty list.
	 */
	public Map<Integer, List<ReportGroupEntityBean>> selectReportGroupEntitys(DBAction dbAction, Collection<Integer> groupIds,
			String entityTypeCode) throws Exception {
		StringBuffer sqlStmt = new StringBuffer(1024);
		ResultSet rs = null;
		logger.debug("Entering method selectReportGroupEntitys()");

		try {
			// construct SQL
			sqlStmt.append("SELECT GroupId, EntityId, EntityTypeCode, ColumnNumber,\n");
			sqlStmt.append("   SequenceNumber, StartDate, PortletStatusCode, PortalHeight, RowNumber\n");
			sqlStmt.append("FROM ReportGroupEntity\n");
			// Seeding the IN list with -1 lets every real id be prefixed with a comma and keeps
			// the SQL valid when groupIds is empty, which yields IN (-1) and so an empty map
			// unless rows with GroupId -1 exist.
			sqlStmt.append("WHERE GroupId IN (-1 ");
			// A null collection throws NullPointerException here, inside the try, so it is logged
			// with the partial SQL and rethrown before any query runs.
			for (Integer groupId : groupIds) {
				sqlStmt.append(",");
				sqlStmt.append(UtilString.toSQL(groupId));
			}
			sqlStmt.append(")");
			sqlStmt.append("\n AND EntityTypeCode= ");
			sqlStmt.append(UtilString.toSQL(entityTypeCode));
			// A plain != comparison is false for NULL in SQL, so the IS NULL branch is what keeps
			// rows with no status code in the result.
			sqlStmt.append("\n AND (PortletStatusCode != ");
			sqlStmt.append(UtilString.toSQL("DELETED"));
			sqlStmt.append(" OR PortletStatusCode IS NULL) ");
			// Ordering covers all requested groups at once; because rows are appended to their
			// group's list in result order, each list still comes out sorted by ColumnNumber, then
			// SequenceNumber, while RowNumber plays no part.
			sqlStmt.append("\n ORDER BY ColumnNumber, SequenceNumber\n");
			
			logger.debug("ReportGroupEntity SELECT SQL: \n" + sqlStmt.toString() + "\n");

			// execute the query
			dbAction.setStmtString(sqlStmt.toString());
			rs = dbAction.doSelect();

			ReportGroupEntityBean group = null;
			// Keys are the Integer GroupId of each bean, so lookups must use the same boxed id
			// value the database returned.
			Map<Integer, List<ReportGroupEntityBean>> groupEntities = new HashMap<Integer, List<ReportGroupEntityBean>>();
			
			// read and store the results
			while (rs.next()) {
				// Column indices 1 to 9 follow the SELECT list order, so adding or reordering a
				// selected column means changing these indices and the bean constructor arguments
				// together.
				group = new ReportGroupEntityBean(ResultSetUtil.getInteger(rs.getObject(1)),
						ResultSetUtil.getInteger(rs.getObject(2)), rs.getString(3),
						ResultSetUtil.getInteger(rs.getObject(4)), ResultSetUtil.getInteger(rs.getObject(5)),
						rs.getDate(6), rs.getString(7), ResultSetUtil.getInteger(rs.getObject(8)),
						ResultSetUtil.getInteger(rs.getObject(9)));
				
				// default the EntityBean change status to none
				group.resetEBChangeStat();
				
				// Creates the list on a group's first row and puts it back each time; with rows
				// for group 4 then 9 then 4, the map ends as 4 holding two beans and 9 holding
				// one.
				List<ReportGroupEntityBean> entities = groupEntities.get(group.getGroupId());
				if (entities == null) {
					entities = new ArrayList<ReportGroupEntityBean>();
				}
				entities.add(group);
				groupEntities.put(group.getGroupId(), entities);
			}

			logger.debug("Method selectReportGroupEntitys() completed successfully");
			logger.debug(groupEntities.size() + " rows returned");

			return groupEntities;
		}
		catch (Exception e) {
			logger.error("Errors occured obtaining ReportGroupEntityBeans: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sqlStmt.toString());
			// Rethrowing the caught exception itself keeps its original type and stack for the
			// caller, after the SQL has been logged.
			throw e;
		}
		finally {
			// Runs on success and on failure, so the result set is handed back to DBAction even
			// when row mapping throws.
			dbAction.closeResultSet(rs);
		}
	}


	/**
	 *  Select report group entities.
	 *
	 * @param  dbAction the db Action
	 * @param  groupId group ID to select on
	 * @param  reportTypeCode entity type code to select on
	 * @return ArrayList<ReportGroupEntityBean> the result
	 * @exception  Exception
	 */
	public ArrayList<ReportGroupEntityBean> selectReportGroupEntitys(DBAction dbAction, Integer groupId,
			String reportTypeCode) throws Exception {

		StringBuffer sqlStmt = new StringBuffer(1024);
		ResultSet rs = null;
		logger.debug("Entering method selectReportGroupEntitys()");

		try {
			// construct SQL
			sqlStmt.append("SELECT GroupId, EntityId, EntityTypeCode, ColumnNumber,\n");
			sqlStmt.append("   SequenceNumber, StartDate, PortletStatusCode, PortalHeight, RowNumber\n");
			sqlStmt.append("FROM ReportGroupEntity\n");
			// Exact match on one group id; the entity type is supplied by the caller, and only the
			// two-argument overload above fixes it to REPORT and BOOKMARK.
			sqlStmt.append("WHERE GroupId = ");
			sqlStmt.append(UtilString.toSQL(groupId));
			sqlStmt.append("\n AND EntityTypeCode= ");
			sqlStmt.append(UtilString.toSQL(reportTypeCode));
			sqlStmt.append("\n AND (PortletStatusCode != ");
			sqlStmt.append(UtilString.toSQL("DELETED"));
			sqlStmt.append(" OR PortletStatusCode IS NULL) ");
			sqlStmt.append("\n ORDER BY ColumnNumber, SequenceNumber\n");
			logger.debug("ReportGroupEntity SELECT SQL: \n" + sqlStmt.toString() + "\n");

			// execute the query
			dbAction.setStmtString(sqlStmt.toString());
			rs = dbAction.doSelect();

			// Returns an empty, non-null list when the group has no live rows of the requested
			// type.
			ArrayList<ReportGroupEntityBean> groups = new ArrayList<ReportGroupEntityBean>();
			ReportGroupEntityBean group = null;

			// read and store the results
			while (rs.next()) {
				group = new ReportGroupEntityBean(ResultSetUtil.getInteger(rs.getObject(1)),
						ResultSetUtil.getInteger(rs.getObject(2)), rs.getString(3),
						ResultSetUtil.getInteger(rs.getObject(4)), ResultSetUtil.getInteger(rs.getObject(5)),
						rs.getDate(6), rs.getString(7), ResultSetUtil.getInteger(rs.getObject(8)),
						ResultSetUtil.getInteger(rs.getObject(9)));
				
				// default the EntityBean change status to none
				group.resetEBChangeStat();
				
				groups.add(group);
			}

			logger.debug("Method selectReportGroupEntitys() completed successfully");
			logger.debug(groups.size() + " rows returned");

			return groups;
		}
		catch (Exception e) {
			logger.error("Errors occured obtaining ReportGroupEntityBeans: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sqlStmt.toString());
			throw e;
		}
		finally {
			dbAction.closeResultSet(rs);
		}
	}


	/**
	 * Unlike the Map variant, returns one flat list across all given groups, sorted by
	 * ColumnNumber and SequenceNumber over the whole result, so rows of different groups can be
	 * interleaved.
	 */
	public List<ReportGroupEntityBean> selectReportGroupEntities(DBAction dbAction, Collection<Integer> groupIds, String entityTypeCode) throws Exception {
		logger.debug("Entering method selectReportGroupEntities()");

		StringBuffer sqlStmt = new StringBuffer(1024);
		ResultSet rs = null;

		try {
			// construct SQL
			List<ReportGroupEntityBean> groupEntities = new ArrayList<ReportGroupEntityBean>();

			// A null or empty collection skips the query entirely and returns an empty list,
			// leaving rs null for the finally block.
			if (groupIds != null && groupIds.size() > 0) {
				sqlStmt.append("SELECT GroupId, EntityId, EntityTypeCode, ColumnNumber,\n");
				sqlStmt.append("   SequenceNumber, StartDate, PortletStatusCode, PortalHeight, RowNumber\n");
				sqlStmt.append("FROM ReportGroupEntity\n");
				sqlStmt.append("WHERE GroupId IN (");

				// The size check above guarantees this first next() succeeds, which lets the first
				// id go in without a leading comma; ids {3, 8} give IN (3, 8).
				Iterator<Integer> groups = groupIds.iterator();
				
				// append the first group
				sqlStmt.append(UtilString.toSQL(groups.next()));

				// append the remaining groups
				while (groups.hasNext()) {
					sqlStmt.append(", ");
					sqlStmt.append(UtilString.toSQL(groups.next()));
				}

				sqlStmt.append(")");
				sqlStmt.append("\n AND EntityTypeCode= ");
				sqlStmt.append(UtilString.toSQL(entityTypeCode));
				sqlStmt.append("\n AND (PortletStatusCode != ");
				sqlStmt.append(UtilString.toSQL("DELETED"));
				sqlStmt.append(" OR PortletStatusCode IS NULL) ");
				sqlStmt.append("\n ORDER BY ColumnNumber, SequenceNumber\n");
				logger.debug("ReportGroupEntity SELECT SQL: \n" + sqlStmt.toString() + "\n");

				// execute the query
				dbAction.setStmtString(sqlStmt.toString());
				rs = dbAction.doSelect();

				ReportGroupEntityBean reportGroupEntity = null;

				// read and store the results
				while (rs.next()) {
					reportGroupEntity = new ReportGroupEntityBean(ResultSetUtil.getInteger(rs.getObject(1)),
							ResultSetUtil.getInteger(rs.getObject(2)), rs.getString(3),
							ResultSetUtil.getInteger(rs.getObject(4)), ResultSetUtil.getInteger(rs.getObject(5)),
							rs.getDate(6), rs.getString(7), ResultSetUtil.getInteger(rs.getObject(8)),
							ResultSetUtil.getInteger(rs.getObject(9)));
					
					// default the EntityBean change status to none
					reportGroupEntity.resetEBChangeStat();
					
					groupEntities.add(reportGroupEntity);
				}
			}

			logger.debug("Method selectReportGroupEntitys() completed successfully");
			logger.debug(groupEntities.size() + " rows returned");

			return groupEntities;
		}
		catch (Exception e) {
			logger.error("Errors occured obtaining ReportGroupEntityBeans: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sqlStmt.toString());
			throw e;
		}
		finally {
			dbAction.closeResultSet(rs);
		}
	}



	/**
	 *  Insert ReportGroupEntity.
	 *
	 * @param  dbAction the dbAction
	 * @param  reportGroupEntity Entity To Insert
	 * @exception  Exception
	 */
	public void insertReportGroupEntity(DBAction dbAction, ReportGroupEntityBean reportGroupEntity) throws Exception {

		// Builds one literal INSERT from all nine bean fields; the order of the appended values
		// must match the column list, since values are matched to columns by position.
		StringBuffer sqlStmt = new StringBuffer(1024);
		logger.debug("Entering method insertReportGroupEntity()");

		try {
			// construct SQL
			sqlStmt.append("INSERT INTO ReportGroupEntity (");
			sqlStmt.append("   GroupId, EntityId, EntityTypeCode, ColumnNumber,\n");
			sqlStmt.append("   SequenceNumber, StartDate, PortletStatusCode, PortalHeight, RowNumber ) VALUES (\n");
			sqlStmt.append(UtilString.toSQL(reportGroupEntity.getGroupId()));
			sqlStmt.append(",");
			sqlStmt.append(UtilString.toSQL(reportGroupEntity.getEntityId()));
			sqlStmt.append(",");
			sqlStmt.append(UtilString.toSQL(reportGroupEntity.getEntityTypeCode()));
			sqlStmt.append(",");
			sqlStmt.append(UtilString.toSQL(reportGroupEntity.getColumnNumber()));
			sqlStmt.append(",");
			sqlStmt.append(UtilString.toSQL(reportGroupEntity.getSequenceNumber()));
			sqlStmt.append(",");
			sqlStmt.append(UtilString.toSQL(reportGroupEntity.getStartDate()));
			sqlStmt.append(",");
			sqlStmt.append(UtilString.toSQL(reportGroupEntity.getPortletStatusCode()));
			sqlStmt.append(",");
			sqlStmt.append(UtilString.toSQL(reportGroupEntity.getPortalHeight()));
			sqlStmt.append(",");
			sqlStmt.append(UtilString.toSQL(reportGroupEntity.getRowNumber()));
			sqlStmt.append(")");
			// Guarding the debug call avoids concatenating the full statement when debug logging
			// is off.
			if (logger.isDebugEnabled()) {
				logger.debug("ReportGroupEntity INSERT SQL: \n" + sqlStmt.toString() + "\n");
			}

			// execute the insert
			dbAction.setStmtString(sqlStmt.toString());
			dbAction.doInsert();

			logger.debug("Method insertReportGroupEntity() completed successfully");
		}
		catch (Exception e) {
			logger.error("Errors occured inserting into ReportGroupEntity: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sqlStmt.toString());
			throw e;
		}
	}
	
	/**
	 * Copies every row of the source group into the target group with one INSERT ... SELECT,
	 * keeping entity, position, height and status but not filtering on status, so DELETED rows are
	 * copied as well.
	 */
	public void cloneReportGroupEntities(DBAction dbAction, Integer sourceGroupId, Integer targetGroupId) throws Exception {
		StringBuffer sqlStmt = new StringBuffer(1024);
		logger.debug("Entering method cloneReportGroupEntities()");
		// Taken once before the statement is built, so every copied row gets the same StartDate,
		// the current date in GMT, rather than the source row's date.
		Date curDate = i4DateTime.getCurrentDate("GMT");
		
		try {
			// construct SQL
			sqlStmt.append("INSERT INTO ReportGroupEntity (");
			sqlStmt.append("   GroupId, EntityId, EntityTypeCode, ColumnNumber,\n");
			sqlStmt.append("   SequenceNumber, StartDate, PortletStatusCode, PortalHeight, RowNumber)\n");
			sqlStmt.append("SELECT ");
			// The target id is written as a constant in the select list, so it replaces GroupId
			// for every copied row while the other columns come from the source rows.
			sqlStmt.append(UtilString.toSQL(targetGroupId));
			sqlStmt.append(", EntityId, EntityTypeCode, ColumnNumber,\n");
			sqlStmt.append("   SequenceNumber, ");
			sqlStmt.append(UtilString.toSQL(curDate));
			sqlStmt.append(", PortletStatusCode, PortalHeight, RowNumber\n");
			sqlStmt.append("FROM ReportGroupEntity\n");
			sqlStmt.append("WHERE GroupId = ");
			sqlStmt.append(UtilString.toSQL(sourceGroupId));
			logger.debug("ReportGroupEntity INSERT SQL: \n" + sqlStmt.toString() + "\n");
			
			// execute the insert
			dbAction.setStmtString(sqlStmt.toString());
			dbAction.doInsert();
			
			logger.debug("Method cloneReportGroupEntities() completed successfully");
		}
		catch (Exception e) {
			logger.error("Errors occured inserting into ReportGroupEntity: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sqlStmt.toString());
			throw e;
		}
	}


	/**
	 *  Update ReportGroupEntity.
	 *
	 * @param  dbAction the db Action
	 * @param  reportGroupEntity group to Update
	 * @return int number of records updated
	 * @exception  Exception
	 */
	public int updateReportGroupEntity(DBAction dbAction, ReportGroupEntityBean reportGroupEntity) throws Exception {

		// Rows are matched by GroupId, EntityTypeCode and EntityId, and those three columns are
		// never changed here; the other six columns are overwritten from the bean, including null
		// values.
		StringBuffer sqlStmt = new StringBuffer(1024);
		logger.debug("Entering method updateReportGroupEntity()");

		try {
			// construct SQL
			sqlStmt.append("UPDATE ReportGroupEntity \n");
			sqlStmt.append("SET ColumnNumber = ");
			sqlStmt.append(UtilString.toSQL(reportGroupEntity.getColumnNumber()));
			sqlStmt.append(", SequenceNumber = ");
			sqlStmt.append(UtilString.toSQL(reportGroupEntity.getSequenceNumber()));
			sqlStmt.append(", StartDate = ");
			sqlStmt.append(UtilString.toSQL(reportGroupEntity.getStartDate()));
			sqlStmt.append(", PortletStatusCode = ");
			sqlStmt.append(UtilString.toSQL(reportGroupEntity.getPortletStatusCode()));
			sqlStmt.append(", PortalHeight = ");
			sqlStmt.append(UtilString.toSQL(reportGroupEntity.getPortalHeight()));
			sqlStmt.append(", RowNumber = ");
			sqlStmt.append(UtilString.toSQL(reportGroupEntity.getRowNumber()));
			sqlStmt.append("\nWHERE GroupId = ");
			sqlStmt.append(UtilString.toSQL(reportGroupEntity.getGroupId()));
			sqlStmt.append("\nAND EntityTypeCode = ");
			sqlStmt.append(UtilString.toSQL(reportGroupEntity.getEntityTypeCode()));
			sqlStmt.append("\nAND EntityId = ");
			sqlStmt.append(UtilString.toSQL(reportGroupEntity.getEntityId()));

			logger.debug("ReportGroupEntity UPDATE SQL: \n" + sqlStmt.toString() + "\n");

			// execute the update
			dbAction.setStmtString(sqlStmt.toString());
			// The returned count is 0 when no row matches the key, so callers can tell a missing
			// row from a successful update.
			int count = dbAction.doUpdate();

			logger.debug("Method updateReportGroupEntity() completed successfully");
			logger.debug(count + " rows updated");
			return count;
		}
		catch (Exception e) {
			logger.error("Errors occured updating ReportGroupEntity: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sqlStmt.toString());
			throw e;
		}
	}


	/**
	 *  Update the ReportGroupEntity's section records of a Group.
	 *
	 * @param  dbAction the db Action
	 * @param  oldGroupId old section group
	 * @param  newGroupId new section group
	 * @return int number of records updated
	 * @exception  Exception
	 */
	public int updateGroupDashboards(DBAction dbAction, Integer oldGroupId, Integer newGroupId) throws Exception {

		// Repoints links to a group: every REPORTGROUP row whose EntityId is oldGroupId, in any
		// owning group, gets newGroupId instead, but only where PortletStatusCode is exactly
		// DEFAULT.
		StringBuffer sqlStmt = new StringBuffer(1024);
		logger.debug("Entering method updateGroupDashboards()");

		try {
			// construct SQL
			sqlStmt.append("UPDATE ReportGroupEntity\n");
			sqlStmt.append("SET EntityId = ");
			sqlStmt.append(UtilString.toSQL(newGroupId));
			sqlStmt.append("\nWHERE EntityTypeCode = 'REPORTGROUP'\n");
			sqlStmt.append("AND EntityId = ");
			sqlStmt.append(UtilString.toSQL(oldGroupId));
			// Rows with a NULL or any other status keep pointing at oldGroupId, since the equality
			// test is false for them.
			sqlStmt.append("\nAND PortletStatusCode = 'DEFAULT'\n");

			logger.debug("ReportGroupEntity UPDATE SQL: \n" + sqlStmt.toString() + "\n");

			// execute the update
			dbAction.setStmtString(sqlStmt.toString());
			int count = dbAction.doUpdate();

			logger.debug("Method updateGroupDashboards() completed successfully");
			logger.debug(count + " rows updated");
			return count;
		}
		catch (Exception e) {
			logger.error("Errors occured updating ReportGroupEntity: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sqlStmt.toString());
			throw e;
		}
	}


	/**
	 *  Update the ReportGroupEntity's report association.
	 *
	 * @param  dbAction the db Action
	 * @param  oldReportId old report id
	 * @param  newReportId new report id
	 * @return int number of records updated
	 * @exception  Exception
	 */
	public int updateReportEntities(DBAction dbAction, Integer oldReportId, Integer newReportId) throws Exception {

		// Moves every REPORT row in every group from oldReportId to newReportId, with no status
		// filter, so rows marked DELETED are repointed too; BOOKMARK rows with the same id are
		// left alone.
		StringBuffer sqlStmt = new StringBuffer(1024);
		logger.debug("Entering method updateReportEntities()");

		try {
			// construct SQL
			sqlStmt.append("UPDATE ReportGroupEntity\n");
			sqlStmt.append("SET EntityId = ");
			sqlStmt.append(UtilString.toSQL(newReportId));
			sqlStmt.append("\nWHERE EntityTypeCode = 'REPORT'\n");
			sqlStmt.append("AND EntityId = ");
			sqlStmt.append(UtilString.toSQL(oldReportId));

			logger.debug("ReportGroupEntity UPDATE SQL: \n" + sqlStmt.toString() + "\n");

			// execute the update
			dbAction.setStmtString(sqlStmt.toString());
			int count = dbAction.doUpdate();

			logger.debug("Method updateReportEntities() completed successfully");
			logger.debug(count + " rows updated");
			return count;
		}
		catch (Exception e) {
			logger.error("Errors occured updating ReportGroupEntity: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sqlStmt.toString());
			throw e;
		}
	}


	/**
	 *  Delete ReportGroupEntity.
	 *
	 * @param  dbAction the db Action
	 * @param  reportGroupEntity group to be deleted
	 * @return int number of records deleted
	 * @exception  Exception
	 */
	public int deleteReportGroupEntity(DBAction dbAction, ReportGroupEntityBean reportGroupEntity) throws Exception {
		// Removes the row outright instead of setting PortletStatusCode to DELETED, using the same
		// three-column key as updateReportGroupEntity.
		StringBuffer sqlStmt = new StringBuffer(1024);
		logger.debug("Entering method deleteReportGroupEntity()");

		try {
			// construct SQL
			sqlStmt.append("DELETE FROM ReportGroupEntity\n");
			sqlStmt.append("WHERE GroupId = ");
			sqlStmt.append(UtilString.toSQL(reportGroupEntity.getGroupId()));
			sqlStmt.append("\nAND EntityTypeCode = ");
			sqlStmt.append(UtilString.toSQL(reportGroupEntity.getEntityTypeCode()));
			sqlStmt.append("\nAND EntityId = ");
			sqlStmt.append(UtilString.toSQL(reportGroupEntity.getEntityId()));

			logger.debug("ReportGroupEntity DELETE SQL: \n" + sqlStmt.toString() + "\n");

			// execute the delete
			dbAction.setStmtString(sqlStmt.toString());
			// doUpdate is used for the DELETE so that the affected row count can be returned.
			int count = dbAction.doUpdate();

			logger.debug("Method deleteReportGroupEntity() completed successfully");
			logger.debug(count + " rows deleted");
			return count;
		}
		catch (Exception e) {
			logger.error("Errors occured deleting from ReportGroupEntity: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sqlStmt.toString());
			throw e;
		}
	}
	
	/**
	 *  Delete ReportGroupEntities.
	 *
	 * @param  dbAction the db Action
	 * @param  groupId group to be deleted
	 * @return int number of records deleted
	 * @exception  Exception
	 */
	public int deleteReportGroupEntities(DBAction dbAction, Integer groupId) throws Exception {
		// Removes every row of the group regardless of entity type or status, returning how many
		// went.
		StringBuffer sqlStmt = new StringBuffer(1024);
		logger.debug("Entering method deleteReportGroupEntities()");

		try {
			// construct SQL
			sqlStmt.append("DELETE FROM ReportGroupEntity\n");
			sqlStmt.append("WHERE GroupId = ");
			sqlStmt.append(UtilString.toSQL(groupId));

			logger.debug("ReportGroupEntity DELETE SQL: \n" + sqlStmt.toString() + "\n");

			// execute the delete
			dbAction.setStmtString(sqlStmt.toString());
			int count = dbAction.doUpdate();

			logger.debug("Method deleteReportGroupEntities() completed successfully");
			logger.debug(count + " rows deleted");
			return count;
		}
		catch (Exception e) {
			logger.error("Errors occured deleting from ReportGroupEntity: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sqlStmt.toString());
			throw e;
		}
	}
	/**
	 * Return a report Group ID that the report or bookmark exists on
	 *
	 * @param dbAction the db Action
	 * @param reportTypeCode entity type code, or null for any type
	 * @param reportId entity id to look up
	 * @return the first matching group id, or null if there is none
	 * @throws Exception
	 */
	public Integer selectReportGroupIdByEntityId(DBAction dbAction, String reportTypeCode, Integer reportId) throws Exception {
		// The list comes from a HashSet, so the group returned as first is whichever the set
		// iterates first, not the lowest id or the first row found; null means the entity is in no
		// live group.
		List<Integer> groupIds = selectReportGroupIdsByEntityId(dbAction, reportTypeCode, reportId);
		
		if (!groupIds.isEmpty()) {
			return groupIds.get(0);
		}
		
		return null;
	}
	
	/**
	 * Passing a null type drops the EntityTypeCode condition, so all groups holding the id under
	 * any entity type are returned.
	 */
	public List<Integer> selectReportGroupIdsByEntityId(DBAction dbAction, Integer reportId) throws Exception {
		return selectReportGroupIdsByEntityId(dbAction, null, reportId);
	}

	/**
	 * Return one or more report Group IDs that the report or bookmark exists on
	 * 
	 * @param dbAction the db Action
	 * @param reportTypeCode entity type code, or null for any type
	 * @param reportId entity id to look up
	 * @return the distinct matching group ids
	 * @throws Exception
	 */
	public List<Integer> selectReportGroupIdsByEntityId(DBAction dbAction, String reportTypeCode, Integer reportId) throws Exception {

		StringBuffer sqlStmt = new StringBuffer(1024);
		ResultSet rs = null;
		logger.debug("Entering method selectReportGroupIdsByEntityId()");

		try {
			// construct SQL
			sqlStmt.append("SELECT GroupId\n");
			sqlStmt.append("FROM ReportGroupEntity\n");
			sqlStmt.append("WHERE EntityId = ").append(UtilString.toSQL(reportId)).append("\n");
			// With a null type the query matches the id for reports, bookmarks and report groups
			// alike.
			if (reportTypeCode != null) {
				sqlStmt.append("AND EntityTypeCode = ").append(UtilString.toSQL(reportTypeCode)).append("\n");
			}
			// Same live-row rule as the other selects, written with IS NULL first; only rows whose
			// status is DELETED are excluded.
			sqlStmt.append("AND (PortletStatusCode IS NULL OR PortletStatusCode != 'DELETED')\n");

			logger.debug("selectReportGroupIdsByEntityId SELECT SQL: \n" + sqlStmt.toString() + "\n");

			// execute the query
			dbAction.setStmtString(sqlStmt.toString());
			rs = dbAction.doSelect();

			// Deduplicates group ids, so an entity placed twice in group 7 and once in group 12
			// yields two ids, 7 and 12.
			Set<Integer> groupSet = new HashSet<Integer>();

			// read and store the results
			while (rs.next()) {
				groupSet.add(ResultSetUtil.getInteger(rs.getObject(1)));
			}

			logger.debug("Method selectReportGroupIdsByEntityId() completed successfully");
			logger.debug(groupSet.size() + " rows returned");

			// Copies the set into a new list whose order follows HashSet iteration, not any
			// database ordering.
			return new ArrayList<Integer>(groupSet);
		}
		catch (Exception e) {
			logger.error("Errors occured obtaining ReportGroupEntityBeans: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sqlStmt.toString());
			throw e;
		}
		finally {
			// Closes the result set on both the success and the failure path, as in the other
			// select methods.
			dbAction.closeResultSet(rs);
		}
	}

}
