package com.brinorix.mi.manager;

import com.brinorix.mi.data.ReportSourceFilterBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.ResultSetUtil;
import com.brinorix.util.UtilString;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Category;

/**
 * Holds no state of its own. Every method builds one SQL statement, runs it on the DBAction passed
 * in and closes only the result set it opened, so the caller owns that action.
 */
public class ReportSourceFilterManager {

	private static final String cvsVersionId = "$Id: ReportSourceFilterManager.java,v 1.8 2014/12/02 00:40:37 devuser Exp $";
	private static Category log = Category.getInstance(ReportSourceFilterManager.class.getName());

	/**
	 * Constructor for ReportSourceFilterManager.
	 */
	public ReportSourceFilterManager() {
		super();
	}


	/**
	 *	Select the ReportSourceFilter rows having for properties the argument
	 * values.
	 * @param action an already initialized DBAction on which
	 * one can execute SQL statements.
	 * @param sourceId ReportSourceFilterBean property
	 * @param ipPerson ReportSourceFilterBean property
	 * @param internalRefType ReportSourceFilterBean property
	 * @throws java.lang.Exception
	 * @return ArrayList of ReportSourceFilterBean
	 */
	public ArrayList<ReportSourceFilterBean> selectReportSourceFilters(
		DBAction action,
		Integer sourceId,
		Integer ipPerson,
		String internalRefType
	)
	throws Exception
	{
		// Declared outside the try so the catch block can log whatever part of the statement was
		// built before the failure.
		StringBuffer buf = new StringBuffer(1024);
		ResultSet rsRcd = null;
		ArrayList<ReportSourceFilterBean> exportedBeans;
		ReportSourceFilterBean bean = null;
		
		log.debug("Entering method selectReportSourceFilters()");
		
		try{
			buf.append("SELECT SourceId, IpPerson, InternalRefType, ReportTaskId,\n");
			buf.append("   InternalRefId\n");
			buf.append("FROM ReportSourceFilter\n");
			// This base condition gives each optional filter below a WHERE to attach its AND to.
			// With all three arguments null, every row with a non-null SourceId is returned.
			buf.append("WHERE SourceId IS NOT NULL ");
			// A null argument leaves that column unrestricted rather than matching SQL NULL.
			if (sourceId != null) {
				buf.append("\nAND SourceId = ").append(UtilString.toSQL(sourceId));				
			}
			if (ipPerson != null) {
				buf.append("\nAND IpPerson = ").append(UtilString.toSQL(ipPerson));				
			}
			if (internalRefType != null) {
				buf.append("\nAND InternalRefType = ").append(UtilString.toSQL(internalRefType));				
			}
			// The guard skips building the logged string when debug output is off.
			if (log.isDebugEnabled()) {
				log.debug("ReportSourceFilter SELECT SQL: \n" + buf.toString() + "\n");		
			}
			action.setStmtString(buf.toString());
	

			rsRcd = action.doSelect();
			// Created only after the select succeeds; no matching rows gives an empty list, never
			// null.
			exportedBeans = new ArrayList<ReportSourceFilterBean>();
			// Fill result set into arraylist
			while (rsRcd.next()) {
				bean = new ReportSourceFilterBean(
					ResultSetUtil.getInteger(rsRcd.getObject(1)),
					ResultSetUtil.getInteger(rsRcd.getObject(2)),
					rsRcd.getString(3),
					ResultSetUtil.getInteger(rsRcd.getObject(4)),
					rsRcd.getString(5)
				);
				// Reset after the constructor has filled every property, so values loaded from the
				// row are not reported as changes.
				bean.resetEBChangeStat();
				exportedBeans.add(bean);
			}	
			log.debug("Method selectReportSourceFilters() completed successfully");
			log.debug(exportedBeans.size() + " rows returned");
			return exportedBeans;
		} catch(Exception e) {
			log.error("Errors occured obtaining ReportSourceFilterBeans: " + e.getMessage());
			log.error("SQL Stmt: \n" + buf.toString());
			// Rethrows the original exception after logging, so callers still see the failure. The
			// statement is logged at error level even when debug is off.
			throw e;
		} finally {
			// Runs on success and failure; rsRcd is still null if the failure came before doSelect
			// returned.
			action.closeResultSet(rsRcd);
		}
	}


	/**
	 *	Select the ReportSourceFilter rows having for properties the argument
	 * values.
	 * @param action an already initialized DBAction on which
	 * one can execute SQL statements.
	 * @param ipPerson ReportSourceFilterBean property
	 * @throws java.lang.Exception
	 * @return ArrayList of ReportSourceFilterBean
	 */
	public ArrayList<ReportSourceFilterBean> selectReportSourceFilters(
		DBAction action,
		Integer ipPerson
	)
	throws Exception
	{
		StringBuffer buf = new StringBuffer(1024);
		ResultSet rsRcd = null;
		ArrayList<ReportSourceFilterBean> exportedBeans;
		ReportSourceFilterBean bean = null;
		
		log.debug("Entering method selectReportSourceFilters()");
		
		try{
			buf.append("SELECT SourceId, IpPerson, InternalRefType, ReportTaskId,\n");
			buf.append("   InternalRefId\n");
			buf.append("FROM ReportSourceFilter\n");
			// Unlike the four-argument overload, ipPerson has no null check here and is always
			// part of the condition.
			buf.append("WHERE IpPerson = ").append(UtilString.toSQL(ipPerson));
			if(log.isDebugEnabled()) {
				log.debug("ReportSourceFilter SELECT SQL: \n" + buf.toString() + "\n");		
			}
			action.setStmtString(buf.toString());
	

			rsRcd = action.doSelect();
			exportedBeans = new ArrayList<ReportSourceFilterBean>();
			// Fill result set into arraylist
			while (rsRcd.next()) {
				bean = new ReportSourceFilterBean(
					ResultSetUtil.getInteger(rsRcd.getObject(1)),
					ResultSetUtil.getInteger(rsRcd.getObject(2)),
					rsRcd.getString(3),
					ResultSetUtil.getInteger(rsRcd.getObject(4)),
					rsRcd.getString(5)
				);
				bean.resetEBChangeStat();
				exportedBeans.add(bean);
			}	
			log.debug("Method selectReportSourceFilters() completed successfully");
			log.debug(exportedBeans.size() + " rows returned");
			return exportedBeans;
		} catch(Exception e) {
			log.error("Errors occured obtaining ReportSourceFilterBeans: " + e.getMessage());
			log.error("SQL Stmt: \n" + buf.toString());
			throw e;
		} finally {
			action.closeResultSet(rsRcd);
		}
	}
	

	/**
	 * 	Select the person filters for a specific report configuration
	 * @param action
	 * @param sourceId
	 * @param reportTaskId
	 * @param namesByIpPerson an optional mapping, filled with ipPerson -> full name
	 *  when not null
	 * @return
	 * @throws Exception
	 */
	public ArrayList<ReportSourceFilterBean> selectPersonFilters(
		DBAction action,
		Integer sourceId,
		Integer reportTaskId,
		Map<Integer, String> namesByIpPerson
	)
	throws Exception
	{
		StringBuffer buf = new StringBuffer(1024);
		ResultSet rsRcd = null;
		ArrayList<ReportSourceFilterBean> exportedBeans;
		ReportSourceFilterBean bean = null;
		
		log.debug("Entering method selectReportSourceFilters()");
		
		try{			
			buf.append("SELECT rsf.SourceId, rsf.IpPerson, rsf.InternalRefType, rsf.ReportTaskId,\n");
			buf.append("   rsf.InternalRefId, p.FirstName, p.MiddleInitial, p.LastName\n");
			// The join on Person drops any filter whose IpPerson has no Person row, so this can
			// return fewer rows than the two selects above for the same source and task.
			buf.append("FROM ReportSourceFilter rsf, Person p\n");
			buf.append("WHERE rsf.SourceId = ").append(UtilString.toSQL(sourceId));
			buf.append("\nAND rsf.ReportTaskId = ").append(UtilString.toSQL(reportTaskId));
			buf.append("\nAND rsf.IpPerson = p.IpPerson\n");
			// Groups rows by person name, then by reference, so the filters of one person come out
			// together.
			buf.append("ORDER BY p.LastName, p.FirstName, rsf.InternalRefType, rsf.InternalRefId\n");
	
			if (log.isDebugEnabled()) {
				log.debug("ReportSourceFilter SELECT SQL: \n" + buf.toString() + "\n");		
			}
			action.setStmtString(buf.toString());

			rsRcd = action.doSelect();
			exportedBeans = new ArrayList<ReportSourceFilterBean>();
			// Fill result set into arraylist
			while (rsRcd.next()) {
				bean = new ReportSourceFilterBean(
					ResultSetUtil.getInteger(rsRcd.getObject(1)),
					ResultSetUtil.getInteger(rsRcd.getObject(2)),
					rsRcd.getString(3),
					ResultSetUtil.getInteger(rsRcd.getObject(4)),
					rsRcd.getString(5)
				);
				bean.resetEBChangeStat();
				exportedBeans.add(bean);
				
				// The map is only added to, never cleared. A person with several filters is put
				// once per row with the same name, so the last put wins with no change in content.
				if (namesByIpPerson != null) {
					String firstName = rsRcd.getString(6);
					String middleInitial = rsRcd.getString(7);
					String lastName = rsRcd.getString(8);
					// Keyed by the bean's IpPerson, which came from column 2, so the keys match
					// the ipPerson values in the returned list.
					namesByIpPerson.put(bean.getIpPerson(), UtilString.formatFullName(firstName, middleInitial, lastName));
				}
			}	
			log.debug("Method selectReportSourceFilters() completed successfully");
			log.debug(exportedBeans.size() + " rows returned");
			return exportedBeans;
		} catch(Exception e) {
			log.error("Errors occured obtaining ReportSourceFilterBeans: " + e.getMessage());
			log.error("SQL Stmt: \n" + buf.toString());
			throw e;
		} finally {
			action.closeResultSet(rsRcd);
		}
	}
	

	/**
	 * 	Inserts A ReportSourceFilterBean in the database.
	 * @param action an already initialized DBAction on which
	 * one can execute SQL statements.
	 * @param bean to insert.
	 */
	public void insertReportSourceFilter(
		DBAction action,
		ReportSourceFilterBean bean
	)
	throws Exception
	{
		StringBuffer buf = new StringBuffer(1024);
		log.debug("Entering method insertReportSourceFilter()");
		try {
			buf.append("INSERT INTO ReportSourceFilter (");
			buf.append("   SourceId, IpPerson, InternalRefType, ReportTaskId,\n");
			buf.append("   InternalRefId ) VALUES (\n");
			buf.append(UtilString.toSQL(bean.getSourceId())).append(",");
			buf.append(UtilString.toSQL(bean.getIpPerson())).append(",");
			buf.append(UtilString.toSQL(bean.getInternalRefType())).append(",");
			buf.append(UtilString.toSQL(bean.getReportTaskId())).append(",");
			buf.append(UtilString.toSQL(bean.getInternalRefId())).append(")");
			
			if (log.isDebugEnabled()) {
				log.debug("ReportSourceFilter INSERT SQL: \n" + buf.toString() + "\n");		
			}
			action.setStmtString(buf.toString());
			action.doInsert();
			log.debug("Method insertReportSourceFilter() completed successfully");
		} catch(Exception e) {
			log.error("Errors occured inserting into ReportSourceFilter: " + e.getMessage());
			log.error("SQL Stmt: \n" + buf.toString());
			throw e;
		}
	}
	

	/**
	 * 	Updates A ReportSourceFilterBean in the database.
	 * @param action
	 * @param bean Bean to update.
	 * @throws java.lang.Exception
	 */
	public int updateReportSourceFilter(
		DBAction action,
		ReportSourceFilterBean bean
	)
	throws Exception
	{
		StringBuffer buf = new StringBuffer(1024);
		int rowCount;
		log.debug("Entering method updateReportSourceFilter()");
		try {
			// Build SET clause for update stmt
			buf.append("UPDATE ReportSourceFilter \n");
			// Only ReportTaskId is changed. The other four columns form the match key, so a bean
			// whose key matches no row updates nothing and returns 0.
			buf.append("SET ReportTaskId = ");
			buf.append(UtilString.toSQL(bean.getReportTaskId()));		
			buf.append("\n");
			// Build WHERE clause for update stmt
			buf.append("WHERE SourceId = ");
			buf.append(UtilString.toSQL(bean.getSourceId())).append("\n");
			buf.append("AND IpPerson = ");
			buf.append(UtilString.toSQL(bean.getIpPerson())).append("\n");
			buf.append("AND InternalRefType = ");
			buf.append(UtilString.toSQL(bean.getInternalRefType())).append("\n");
			buf.append("AND InternalRefId = ");
			buf.append(UtilString.toSQL(bean.getInternalRefId()));
			
			if (log.isDebugEnabled()) {
				log.debug("ReportSourceFilter UPDATE SQL: \n" + buf.toString() + "\n");		
			}
			action.setStmtString(buf.toString());
			// Number of rows matched by the key; callers can treat 0 as "no such filter".
			rowCount = action.doUpdate();
			log.debug("Method updateReportSourceFilter() completed successfully");
			log.debug(rowCount + " rows updated");

			return rowCount;

		} catch(Exception e) {
			log.error("Errors occured updating ReportSourceFilter: " + e.getMessage());
			log.error("SQL Stmt: \n" + buf.toString());
			throw e;
		}
	}
	

	/**
	 *	Delete a ReportSourceFilter from the database.
	 * @param action an already initialized DBAction on which
	 * one can execute SQL statements.
	 * @param bean
	 * @throws java.lang.Exception
	 * @return int
	 */
	public int deleteReportSourceFilter(
		DBAction action,
		ReportSourceFilterBean bean
	)
	throws Exception
	{
		StringBuffer buf = new StringBuffer(1024);
		int rowCount = 0;
		
		log.debug("Entering method deleteReportSourceFilter()");
		try {
			buf.append("DELETE FROM ReportSourceFilter\n");
			// Unlike the update, the delete also matches on ReportTaskId, so all five columns must
			// equal the bean's values.
			buf.append("WHERE SourceId = ").append(UtilString.toSQL(bean.getSourceId()));
			buf.append("\nAND ReportTaskId = ").append(UtilString.toSQL(bean.getReportTaskId()));
			buf.append("\nAND IpPerson = ").append(UtilString.toSQL(bean.getIpPerson()));
			buf.append("\nAND InternalRefType = ").append(UtilString.toSQL(bean.getInternalRefType()));
			buf.append("\nAND InternalRefId = ").append(UtilString.toSQL(bean.getInternalRefId()));
			if (log.isDebugEnabled()) {
				log.debug("ReportSourceFilter DELETE SQL: \n" + buf.toString() + "\n");		
			}
			action.setStmtString(buf.toString());
			rowCount = action.doUpdate();
			log.debug("Method deleteReportSourceFilter() completed successfully");
			log.debug(rowCount + " rows deleted");

			return rowCount;

		} catch(Exception e) {
			log.error("Errors occured deleting from ReportSourceFilter: " + e.getMessage());
			log.error("SQL Stmt: \n" + buf.toString());
			throw e;
		}
	}
	

	/**
	 *	Delete a ReportSourceFilter from the database.
	 * @param action an already initialized DBAction on which
	 * one can execute SQL statements.
	 * @param sourceId the sourceId for Bean to delete.
	 * @param reportTaskId the ReportTaskId for Bean to delete.
	 * @throws java.lang.Exception
	 * @return int
	 */
	public int deleteReportSourceFilters(
		DBAction action,
		Integer sourceId,
		Integer reportTaskId
	)
	throws Exception
	{
		StringBuffer buf = new StringBuffer(1024);
		int rowCount = 0;
		
		log.debug("Entering method deleteReportSourceFilter()");
		try {
			buf.append("DELETE FROM ReportSourceFilter\n");
			// Removes every filter of the source and task pair, whatever the person or reference.
			buf.append("WHERE SourceId = ").append(UtilString.toSQL(sourceId));
			buf.append("\nAND ReportTaskId = ").append(UtilString.toSQL(reportTaskId));
			if (log.isDebugEnabled()) {
				log.debug("ReportSourceFilter DELETE SQL: \n" + buf.toString() + "\n");		
			}
			action.setStmtString(buf.toString());
			rowCount = action.doUpdate();
			log.debug("Method deleteReportSourceFilter() completed successfully");
			log.debug(rowCount + " rows deleted");

			return rowCount;

		} catch(Exception e) {
			log.error("Errors occured deleting from ReportSourceFilter: " + e.getMessage());
			log.error("SQL Stmt: \n" + buf.toString());
			throw e;
		}
	}
	

	/**
	 *	Delete a ReportSourceFilter from the database.
	 * @param action an already initialized DBAction on which
	 * one can execute SQL statements.
	 * @param sourceId the sourceId for Bean to delete.
	 * @param reportTaskId the ReportTaskId for Bean to delete.
	 * @param ipPerson
	 * @param internalRefType
	 * @throws java.lang.Exception
	 * @return int
	 */
	public int deleteReportSourceFilters(
		DBAction action,
		Integer sourceId,
		Integer reportTaskId,
		Integer ipPerson,
		String internalRefType
	)
	throws Exception
	{
		StringBuffer buf = new StringBuffer(1024);
		int rowCount = 0;
		
		log.debug("Entering method deleteReportSourceFilters()");
		try {
			buf.append("DELETE FROM ReportSourceFilter\n");
			buf.append("WHERE SourceId = ").append(UtilString.toSQL(sourceId));
			buf.append("\nAND ReportTaskId = ").append(UtilString.toSQL(reportTaskId));
			// Narrows the source and task delete to one person and one reference type, across all
			// reference ids.
			buf.append("\nAND IpPerson = ").append(UtilString.toSQL(ipPerson));
			buf.append("\nAND InternalRefType = ").append(UtilString.toSQL(internalRefType));

			
			log.debug("ReportSourceFilter DELETE SQL: \n" + buf.toString() + "\n");		
			action.setStmtString(buf.toString());
			rowCount = action.doUpdate();
			log.debug("Method deleteReportSourceFilters() completed successfully");
			log.debug(rowCount + " rows deleted");

			return rowCount;

		} catch(Exception e) {
			log.error("Errors occured deleting from ReportSourceFilter: " + e.getMessage());
			log.error("SQL Stmt: \n" + buf.toString());
			throw e;
		}
	}
	

	/**
	 *	Delete a ReportSourceFilter from the database.
	 * @param action an already initialized DBAction on which
	 * one can execute SQL statements.
	 * @param ipPerson the ipPerson for Bean to delete, optional
	 * @param ipOrg
	 * @throws java.lang.Exception
	 * @return int
	 */
	public int deleteReportSourceFiltersForPersonAtOrg(
		DBAction action,
		Integer ipPerson,
		Integer ipOrg
	)
	throws Exception
	{
		StringBuffer buf = new StringBuffer(1024);
		int rowCount = 0;
		
		log.debug("Entering method deleteReportSourceFiltersForPersonAtOrg()");
		try {
			buf.append("DELETE FROM ReportSourceFilter\n");
			// The subquery selects every source belonging to ipOrg, so filters are removed across
			// all of that org's sources.
			buf.append("   WHERE SourceId IN (\n");
			buf.append("      SELECT SourceId FROM ReportViewSource\n");
			buf.append("      WHERE IpOrg = ").append(UtilString.toSQL(ipOrg)).append("\n");
			buf.append("   )");
			// The AND follows the closing parenthesis, so it restricts ReportSourceFilter.IpPerson
			// and not the subquery. With ipPerson null, the filters of every person on the org's
			// sources are deleted.
			if (ipPerson != null) {
				buf.append(" AND IpPerson = ").append(UtilString.toSQL(ipPerson)).append("\n");
			}
			
			log.debug("ReportSourceFilter DELETE SQL: \n" + buf.toString() + "\n");		
			action.setStmtString(buf.toString());
			rowCount = action.doUpdate();
			log.debug("Method deleteReportSourceFiltersForPersonAtOrg() completed successfully");
			log.debug(rowCount + " rows deleted");

			return rowCount;

		} catch(Exception e) {
			log.error("Errors occured deleting from ReportSourceFilter: " + e.getMessage());
			log.error("SQL Stmt: \n" + buf.toString());
			throw e;
		}
	}




	/**
	 * 	Select the distinct InternalRefTypes used for the reportTaskId
	 * @param action
	 * @param reportTaskId
	 * @return
	 * @throws Exception
	 */
	public List<String> selectInternalRefTypesForReportTaskId(DBAction action, Integer reportTaskId) throws Exception {
		StringBuffer buf = new StringBuffer(1024);
		ResultSet rsRcd = null;
		List<String> refTypes;
		log.debug("Entering method getInternalRefTypesForReportTaskId()");
		
		try{
			// DISTINCT makes each type appear once. With no ORDER BY, the list order is whatever
			// the database returns.
			buf.append("SELECT DISTINCT InternalRefType\n");
			buf.append("FROM ReportSourceFilter\n");
			buf.append("WHERE\n");
			buf.append("   ReportTaskId = ").append(UtilString.toSQL(reportTaskId)).append("\n");
			
			if (log.isDebugEnabled()) {
				log.debug("ReportSourceFilter SELECT SQL: \n" + buf.toString() + "\n");		
			}			
			
			action.setStmtString(buf.toString());
			rsRcd = action.doSelect();
			refTypes = new ArrayList<String>();
			
			// Fill result set into arraylist
			while (rsRcd.next()) {
				// A NULL InternalRefType comes back as a null entry in the list.
				refTypes.add(rsRcd.getString(1));
			}
			log.debug("Method getInternalRefTypesForReportTaskId() completed successfully");
			log.debug(refTypes.size() + " rows returned");
			return refTypes;
		} catch(Exception e) {
			log.error("Errors occured obtaining ReportSourceFilterBeans: " + e.getMessage());
			log.error("SQL Stmt: \n" + buf.toString());
			throw e;
		} finally {
			action.closeResultSet(rsRcd);
		}
	}


	/**
	 * 	Select the distinct InternalRefType from filters
	 * @param action
	 * @param sourceId if null, the filters of all sources are searched
	 * @return
	 * @throws Exception
	 */
	public Set<String> selectInternalRefTypesForSourceId(DBAction action, Integer sourceId) throws Exception {
		StringBuilder buf = new StringBuilder(1024);
		ResultSet rsRcd = null;
		
		log.debug("Entering method selectAllInternalRefTypes()");
		
		try{
			buf.append("SELECT DISTINCT InternalRefType\n");
			buf.append("FROM ReportSourceFilter\n");
			// Without a sourceId no WHERE clause is added, and the types of all sources are read.
			if (sourceId != null) {
				buf.append("WHERE\n");
				buf.append("   SourceId = ").append(UtilString.toSQL(sourceId)).append("\n");				
			}
			
			if (log.isDebugEnabled()) {
				log.debug("ReportSourceFilter SELECT SQL: \n" + buf.toString() + "\n");
			}			
			
			action.setStmtString(buf.toString());
			rsRcd = action.doSelect();
			// A set is returned because callers get the distinct types; iteration order is not
			// kept. A NULL type becomes a null element.
			Set<String> refTypes = new HashSet<String>();
			
			// Fill result set into the set
			while (rsRcd.next()) {
				refTypes.add(rsRcd.getString(1));
			}
			return refTypes;
		} catch(Exception e) {
			log.error("Errors occured obtaining ReportSourceFilterBeans: " + e.getMessage());
			log.error("SQL Stmt: \n" + buf.toString());
			throw e;
		} finally {
			action.closeResultSet(rsRcd);
		}
	}


	/**
	 * 	Delete the filters with the passed refTypes whatever the sources are.
	 * @param action
	 * @param internalRefTypes
	 * @return
	 * @throws Exception
	 */
	public int deleteReportSourceFiltersByInternalRefTypes(DBAction action, Collection<String> internalRefTypes) throws Exception {
		// Returns before building any SQL, because an empty IN list is not valid SQL. Null or
		// empty input deletes nothing and reports 0 rows.
		if (internalRefTypes == null || internalRefTypes.isEmpty()) {
			return 0;
		}
		// Each type is converted with toSQL before joining. For example, two types give "IN (a,
		// b)", where a and b are their toSQL forms separated by ", ".
		List<String> sqlRefTypes = new ArrayList<String>();
		for (String internalRefType : internalRefTypes) {
			sqlRefTypes.add(UtilString.toSQL(internalRefType));
		}

		StringBuffer buf = new StringBuffer(1024);
		int rowCount = 0;
		
		log.debug("Entering method deleteReportSourceFiltersByInternalRefTypes()");
		try {
			buf.append("DELETE FROM ReportSourceFilter\n");
			// Deletes across all sources and tasks; only the reference type is matched.
			buf.append("WHERE InternalRefType IN (").append(UtilString.join(sqlRefTypes, ", ")).append(")");

			if (log.isDebugEnabled()) {
				log.debug("ReportSourceFilter DELETE SQL: \n" + buf.toString() + "\n");		
			}
			action.setStmtString(buf.toString());
			rowCount = action.doUpdate();
			log.debug("Method deleteReportSourceFiltersByInternalRefTypes() completed successfully");
			log.debug(rowCount + " rows deleted");

			return rowCount;

		} catch(Exception e) {
			log.error("Errors occured deleting from ReportSourceFilter: " + e.getMessage());
			log.error("SQL Stmt: \n" + buf.toString());
			throw e;
		}
	}

}
