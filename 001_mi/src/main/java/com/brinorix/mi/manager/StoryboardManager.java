/*
 * Reads and writes rows of the Storyboard table. Each method builds SQL text in a StringBuffer,
 * hands it to the caller's DBAction through setStmtString, and then runs doInsert, doUpdate or
 * doSelect. Values from callers and beans pass through UtilString.toSQL before they are appended.
 * Selects map the 23 columns, in SELECT-list order, into the StoryboardBean constructor and call
 * resetEBChangeStat on each bean. The class keeps no state beyond its logger, so callers own the
 * DBAction and any transaction around these calls; every method that builds SQL logs the statement
 * on failure and rethrows.
 */
package com.brinorix.mi.manager;

import com.brinorix.mi.data.StoryboardBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.ResultSetUtil;
import com.brinorix.util.UtilString;
import com.brinorix.util.i4DateTime;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This is the Storyboard table manager
 **/

public class StoryboardManager {

	/**
	 * REVISION_ID - This stores the CVS revision Id
	 */
	private static final String REVISION_ID = "$Id: StoryboardManager.java,v 1.27 2014/11/06 04:49:52 devuser Exp $";

	/**
	 * LOG - Log4j instance for this class
	 */
	private static final Logger LOG = Logger.getLogger(StoryboardManager.class
			.getName());

	/**
	 * Holds no fields, so one instance can be shared or a new one made per call without any setup
	 * order.
	 */
	public StoryboardManager() {

	}

	/**
	 * insertStoryboard - This method inserts a new StoryboardBean in to the
	 * database.
	 * 
	 */
	public void insertStoryboard(DBAction dbo, StoryboardBean bean)
			throws Exception {
		// The buffer is declared before the try so the catch block can log whatever text was built
		// before a failure; the try then starts again with a fresh buffer of the same size.
		StringBuffer sqlStmt = new StringBuffer(1024);

		LOG.debug("Entering method insertStoryboard()");

		try {

			// Build SQL Statement
			sqlStmt = new StringBuffer(1024);

			// The 23 column names here must stay in the same order as the value appends below,
			// because the VALUES list is matched by position only. For example, the fifth name,
			// CreationDate, pairs with the fifth value, getCreationDate; inserting a column in one
			// list but not the other shifts every later value into the wrong column.
			sqlStmt.append("INSERT INTO Storyboard (\n");
			sqlStmt.append("   StoryboardUUID, StoryboardId, IpOwner, OwnerTypeCode, CreationDate, EndDate, StatusCode, Title, Description, ");
			sqlStmt.append(" LastModifiedTimestamp, IpAuthor, IpLastModifier, VersionId, CategoryCode, SubCategoryCode, TranslationTimestamp, ");
			sqlStmt.append(" TranslationStatusCode, ThumbnailImageId, IpOrg, ThemeId, HitCount, ParentStoryboardUUID, PublishTimestamp) VALUES (\n");
			// Each value is rendered by UtilString.toSQL and followed by ",\n", except the last
			// one, which closes the VALUES list with ")".
			sqlStmt.append(UtilString.toSQL(bean.getStoryboardUUID()));
			sqlStmt.append(",\n");
			sqlStmt.append(UtilString.toSQL(bean.getStoryboardId()));
			sqlStmt.append(",\n");
			sqlStmt.append(UtilString.toSQL(bean.getIpOwner()));
			sqlStmt.append(",\n");
			sqlStmt.append(UtilString.toSQL(bean.getOwnerTypeCode()));
			sqlStmt.append(",\n");
			sqlStmt.append(UtilString.toSQL(bean.getCreationDate()));
			sqlStmt.append(",\n");
			sqlStmt.append(UtilString.toSQL(bean.getEndDate()));
			sqlStmt.append(",\n");
			sqlStmt.append(UtilString.toSQL(bean.getStatusCode()));
			sqlStmt.append(",\n");
			sqlStmt.append(UtilString.toSQL(bean.getTitle()));
			sqlStmt.append(",\n");
			sqlStmt.append(UtilString.toSQL(bean.getDescription()));
			sqlStmt.append(",\n");
			sqlStmt.append(UtilString.toSQL(bean.getLastModifiedTimestamp()));
			sqlStmt.append(",\n");
			sqlStmt.append(UtilString.toSQL(bean.getIpAuthor()));
			sqlStmt.append(",\n");
			sqlStmt.append(UtilString.toSQL(bean.getIpLastModifier()));
			sqlStmt.append(",\n");
			sqlStmt.append(UtilString.toSQL(bean.getVersionId()));
			sqlStmt.append(",\n");
			sqlStmt.append(UtilString.toSQL(bean.getCategoryCode()));
			sqlStmt.append(",\n");
			sqlStmt.append(UtilString.toSQL(bean.getSubCategoryCode()));
			sqlStmt.append(",\n");
			sqlStmt.append(UtilString.toSQL(bean.getTranslationTimestamp()));
			sqlStmt.append(",\n");
			sqlStmt.append(UtilString.toSQL(bean.getTranslationStatusCode()));
			sqlStmt.append(",\n");
			sqlStmt.append(UtilString.toSQL(bean.getThumbnailImageId()));
			sqlStmt.append(",\n");
			sqlStmt.append(UtilString.toSQL(bean.getIpOrg()));
			sqlStmt.append(",\n");
			sqlStmt.append(UtilString.toSQL(bean.getThemeId()));
			sqlStmt.append(",\n");
			sqlStmt.append(UtilString.toSQL(bean.getHitCount()));
			sqlStmt.append(",\n");
			sqlStmt.append(UtilString.toSQL(bean.getParentStoryboardUUID()));
			sqlStmt.append(",\n");
			sqlStmt.append(UtilString.toSQL(bean.getPublishTimestamp()));
			sqlStmt.append(")\n");

			// The guard skips building the long concatenated string when debug logging is off; the
			// statement itself is built either way.
			if (LOG.isDebugEnabled()) {
				LOG.debug("Storyboard INSERT SQL: \n" + sqlStmt.toString()
						+ "\n");
			}

			dbo.setStmtString(sqlStmt.toString());

			// resetEBChangeStat runs only after doInsert returns, so a failed insert throws first
			// and leaves the bean's tracked state as it was.
			dbo.doInsert();
			bean.resetEBChangeStat();
			LOG.debug("Method insertStoryboard() completed successfully");
		} catch (Exception e) {
			// The statement text is logged beside the message so a failing insert can be replayed
			// by hand; the original exception is then rethrown unchanged.
			LOG.error("Errors occured inserting into Storyboard: "
					+ e.getMessage());
			LOG.error("SQL Stmt: \n" + sqlStmt.toString());
			throw e;
		}
	}

	/**
	 * updateStoryboard - This method updates an existing StoryboardBean in the
	 * database.
	 * 
	 */
	public int updateStoryboard(DBAction dbo, StoryboardBean bean)
			throws Exception {
		// Rewrites one existing row from the bean and returns the row count reported by doUpdate.
		StringBuffer sqlStmt = new StringBuffer(1024);

		LOG.debug("Entering method updateStoryboard()");

		try {
			sqlStmt = new StringBuffer(1024);
			// StoryboardUUID, StoryboardId and CreationDate never appear in this SET list, so an
			// update keeps the values those columns were given at insert time.
			sqlStmt.append("UPDATE Storyboard \n");
			sqlStmt.append("SET IpOwner = ");
			sqlStmt.append(UtilString.toSQL(bean.getIpOwner()));
			sqlStmt.append(", OwnerTypeCode = ");
			sqlStmt.append(UtilString.toSQL(bean.getOwnerTypeCode()));
			// EndDate is written only when the bean holds a value; a null EndDate leaves the
			// stored column as it is instead of setting it to null.
			if (bean.getEndDate() != null) {
				sqlStmt.append(", EndDate = ");
				sqlStmt.append(UtilString.toSQL(bean.getEndDate()));
			}
			sqlStmt.append(", StatusCode = ");
			sqlStmt.append(UtilString.toSQL(bean.getStatusCode()));
			sqlStmt.append(", Title = ");
			sqlStmt.append(UtilString.toSQL(bean.getTitle()));
			sqlStmt.append(", Description = ");
			sqlStmt.append(UtilString.toSQL(bean.getDescription()));
			sqlStmt.append(", LastModifiedTimestamp = ");
			sqlStmt.append(UtilString.toSQL(bean.getLastModifiedTimestamp()));
			sqlStmt.append(", IpAuthor = ");
			sqlStmt.append(UtilString.toSQL(bean.getIpAuthor()));
			sqlStmt.append(", IpLastModifier = ");
			sqlStmt.append(UtilString.toSQL(bean.getIpLastModifier()));
			sqlStmt.append(", VersionId = ");
			sqlStmt.append(UtilString.toSQL(bean.getVersionId()));
			sqlStmt.append(", CategoryCode = ");
			sqlStmt.append(UtilString.toSQL(bean.getCategoryCode()));
			sqlStmt.append(", SubCategoryCode = ");
			sqlStmt.append(UtilString.toSQL(bean.getSubCategoryCode()));
			// Both translation fields follow the same rule as EndDate: a null in the bean omits
			// the assignment, so the stored value survives.
			if (bean.getTranslationTimestamp() != null) {
				sqlStmt.append(", TranslationTimeStamp = ");
				sqlStmt.append(UtilString.toSQL(bean.getTranslationTimestamp()));
			}
			if (bean.getTranslationStatusCode() != null) {
				sqlStmt.append(", TranslationStatusCode = ");
				sqlStmt.append(UtilString.toSQL(bean
						.getTranslationStatusCode()));
			}
			sqlStmt.append(", ThumbnailImageId = ");
			sqlStmt.append(UtilString.toSQL(bean.getThumbnailImageId()));
			sqlStmt.append(", IpOrg = ");
			sqlStmt.append(UtilString.toSQL(bean.getIpOrg()));
			sqlStmt.append(", ThemeId = ");
			sqlStmt.append(UtilString.toSQL(bean.getThemeId()));
			sqlStmt.append(", HitCount = ");
			sqlStmt.append(UtilString.toSQL(bean.getHitCount()));
			sqlStmt.append(", ParentStoryboardUUID = ");
			sqlStmt.append(UtilString.toSQL(bean.getParentStoryboardUUID()));
			sqlStmt.append(", PublishTimestamp = ");
			sqlStmt.append(UtilString.toSQL(bean.getPublishTimestamp()));
			// The row is found by the bean's VersionId, the same value also written into VersionId
			// above, so each version row is addressed on its own and other versions with the same
			// StoryboardId stay untouched.
			sqlStmt.append("\n WHERE VersionId = ");
			sqlStmt.append(UtilString.toSQL(bean.getVersionId()));
			sqlStmt.append("\n");

			if (LOG.isDebugEnabled()) {
				LOG.debug("Storyboard update SQL: \n" + sqlStmt.toString()
						+ "\n");
			}
			dbo.setStmtString(sqlStmt.toString());

			// A return of 0 means no row carried that VersionId; the bean is still reset after the
			// call in that case.
			int updNum = dbo.doUpdate();
			bean.resetEBChangeStat();
			LOG.debug("Method updateStoryboard() completed successfully");
			LOG.debug(updNum + " rows updated");
			return updNum;
		} catch (Exception e) {
			LOG.error("Errors occured inserting into Storyboard: "
					+ e.getMessage());
			LOG.error("SQL Stmt: \n" + sqlStmt.toString());
			throw e;
		}
	}

	/**
	 * archiveStoryboard - This method sets the end date of a Storyboard, and
	 * Status code to ARCHIVED
	 * 
	 */
	public int archiveStoryboard(DBAction dbo, Integer versionId,
			Timestamp endDate, Integer ipLastModifier, Integer delIp)
			throws Exception {
		StringBuffer sqlStmt = new StringBuffer(1024);

		LOG.debug("Entering method archiveStoryboard()");

		try {
			sqlStmt = new StringBuffer(1024);
			// The same endDate value is written to both EndDate and LastModifiedTimestamp, and
			// StatusCode is set to the literal ARCHIVED.
			sqlStmt.append("UPDATE Storyboard \n");
			sqlStmt.append("SET EndDate = ");
			sqlStmt.append(UtilString.toSQL(endDate));
			sqlStmt.append(", StatusCode = ");
			sqlStmt.append(UtilString.toSQL("ARCHIVED"));
			sqlStmt.append(", LastModifiedTimestamp = ");
			sqlStmt.append(UtilString.toSQL(endDate));
			sqlStmt.append(", IpLastModifier = ");
			sqlStmt.append(UtilString.toSQL(ipLastModifier));
			// Only the row with this versionId changes; the bean in memory is not touched, so a
			// caller holding one must refresh it itself.
			sqlStmt.append("\n WHERE VersionId = ");
			sqlStmt.append(UtilString.toSQL(versionId));
			sqlStmt.append("\n");

			if (LOG.isDebugEnabled()) {
				LOG.debug("Storyboard update SQL: \n" + sqlStmt.toString()
						+ "\n");
			}
			dbo.setStmtString(sqlStmt.toString());

			int updNum = dbo.doUpdate();
			LOG.debug("Method archiveStoryboard() - number rows updated"
					+ updNum);
			return updNum;
		} catch (Exception e) {
			LOG.error("Errors occured updating Storyboard: " + e.getMessage());
			LOG.error("SQL Stmt: \n" + sqlStmt.toString());
			throw e;
		}
	}

	/**
	 * Looks up by UUID with no version filter; excludeStatus and IpOrg are added as extra
	 * conditions when given.
	 */
	public StoryboardBean selectStoryboardLatest(DBAction dbo,
			String storyboardUUID, Integer IpOrg, String excludeStatus)
			throws Exception {
		return selectStoryboard2(dbo, storyboardUUID, null, null, IpOrg,
				excludeStatus);
	}

	/**
	 * Same as selectStoryboardLatest but keyed by the numeric StoryboardId instead of the UUID.
	 */
	public StoryboardBean selectStoryboardLatestInternal(DBAction dbo,
			Integer storyboardId, Integer IpOrg, String excludeStatus)
			throws Exception {
		return selectStoryboard2(dbo, null, null, storyboardId, IpOrg,
				excludeStatus);
	}

	/**
	 * Fetches one exact version: UUID plus VersionId, with no status filter.
	 */
	public StoryboardBean selectStoryboardVersionUUID(DBAction dbo,
			String storyboardUUID, Integer versionId, Integer IpOrg)
			throws Exception {
		return selectStoryboard2(dbo, storyboardUUID, versionId, null, IpOrg,
				null);
	}

	/**
	 * Fetches one exact version by numeric StoryboardId plus VersionId, with no status filter.
	 */
	public StoryboardBean selectStoryboardVersionInternal(DBAction dbo,
			Integer storyboardId, Integer versionId, Integer IpOrg)
			throws Exception {
		return selectStoryboard2(dbo, null, versionId, storyboardId, IpOrg,
				null);
	}

	/**
	 * Shared lookup for the four public selects. It builds one WHERE clause from whichever keys
	 * are non-null and returns the first matching row as a bean, or null when nothing matches. At
	 * least one of storyboardUUID, storyboardId or versionId has to be given for the later AND
	 * clauses to follow a WHERE.
	 */
	private StoryboardBean selectStoryboard2(DBAction dbo,
			String storyboardUUID, Integer versionId, Integer storyboardId,
			Integer IpOrg, String excludeStatus) throws Exception {
		StringBuffer sqlStmt = new StringBuffer(1024);
		ResultSet results = null;

		LOG.debug("Entering method selectStoryboard()");

		try {

			sqlStmt
					.append("SELECT StoryboardUUID, StoryboardId, IpOwner, OwnerTypeCode, CreationDate, EndDate, StatusCode, Title, Description, ");
			sqlStmt
					.append(" LastModifiedTimestamp, IpAuthor, IpLastModifier, VersionId, CategoryCode, SubCategoryCode, TranslationTimestamp, ");
			sqlStmt
					.append(" TranslationStatusCode, ThumbnailImageId, IpOrg, ThemeId, HitCount, ParentStoryboardUUID, PublishTimestamp");
			sqlStmt.append(" FROM Storyboard\n");

			// User selected UUID of Storyboard
			if (storyboardUUID != null) {
				sqlStmt.append(" WHERE StoryboardUUID = ");
				sqlStmt.append(UtilString.toSQL(storyboardUUID));

				// User selected Internal ID of Storyboard
			} else if (storyboardId != null) {
				sqlStmt.append(" WHERE StoryboardId = ");
				sqlStmt.append(UtilString.toSQL(storyboardId));
			}

			// User selected Specific Version of Storyboard
			if (versionId != null) {

				if (storyboardUUID == null && storyboardId == null) {
					sqlStmt.append(" WHERE ");
				} else {
					sqlStmt.append(" AND ");
				}

				sqlStmt.append(" VersionId = ");
				sqlStmt.append(UtilString.toSQL(versionId));
			}

			// Filter by status
			if (excludeStatus != null) {
				sqlStmt.append(" AND StatusCode = ");
				sqlStmt.append(UtilString.toSQL(excludeStatus));
				sqlStmt.append("\n");
			}

			// filter by organization
			if (IpOrg != null) {
				sqlStmt.append(" AND IpOrg = ");
				sqlStmt.append(UtilString.toSQL(IpOrg));
			}

			if (LOG.isDebugEnabled()) {
				LOG.debug("Storyboard SELECT SQL: \n" + sqlStmt.toString()
						+ "\n");
			}

			dbo.setStmtString(sqlStmt.toString());

			results = dbo.doSelect();

			StoryboardBean bean = null;
			// Only the first row is read. The query has no ORDER BY, so when several versions
			// share a UUID and no versionId is given, which version comes back depends on the
			// database's row order.
			if (results.next()) {
				// Arguments follow the SELECT columns 1 to 23 in order; integer columns go through
				// ResultSetUtil.getInteger on getObject so that SQL NULL can reach the bean as a
				// null Integer.
				bean = new StoryboardBean(results.getString(1), ResultSetUtil
						.getInteger(results.getObject(2)), ResultSetUtil
						.getInteger(results.getObject(3)), results.getString(4),
						results.getTimestamp(5), results.getTimestamp(6),
						results.getString(7), results.getString(8),
						results.getString(9), results.getTimestamp(10),
						ResultSetUtil.getInteger(results.getObject(11)),
						ResultSetUtil.getInteger(results.getObject(12)),
						ResultSetUtil.getInteger(results.getObject(13)),
						results.getString(14), results.getString(15), results
								.getTimestamp(16), results.getString(17),
						ResultSetUtil.getInteger(results.getObject(18)),
						ResultSetUtil.getInteger(results.getObject(19)),
						ResultSetUtil.getInteger(results.getObject(20)),
						ResultSetUtil.getInteger(results.getObject(21)), results
								.getString(22), results.getTimestamp(23));

				bean.resetEBChangeStat();
			}

			LOG.debug("Method selectStoryboard() completed successfully");

			return bean;

		} catch (Exception e) {
			LOG.error("Errors occured obtaining Storyboard: " + e.getMessage());
			LOG.error("SQL Stmt: \n" + sqlStmt.toString());

			throw e;
		} finally {
			// The result set is handed back to the DBAction in finally, so it is released on both
			// the return path and the exception path.
			dbo.closeResultSet(results);
		}
	}

	/**
	 * searchStoryboard - This method returns a collection of Storyboard objects
	 * that meet a selection criteria
	 * 
	 */
	public List<StoryboardBean> searchStoryboardBeans(DBAction dbo,
			StoryboardBean searchBean) throws Exception {
		// Lists beans in one organization, narrowed by the search bean's category, subcategory and
		// status when each is non-null. For example, a search bean with IpOrg 5 and StatusCode
		// OPEN gives WHERE IpOrg = 5 AND StatusCode = 'OPEN'. It returns an empty list when
		// nothing matches, never null.
		StringBuffer sqlStmt = new StringBuffer(1024);
		ResultSet results = null;

		LOG.debug("Entering method selectStoryboard()");

		try {

			sqlStmt
					.append("SELECT StoryboardUUID, StoryboardId, IpOwner, OwnerTypeCode, CreationDate, EndDate, StatusCode, Title, Description, ");
			sqlStmt
					.append(" LastModifiedTimestamp, IpAuthor, IpLastModifier, VersionId, CategoryCode, SubCategoryCode, TranslationTimestamp, ");
			sqlStmt
					.append(" TranslationStatusCode, ThumbnailImageId, IpOrg, ThemeId, HitCount, ParentStoryboardUUID, PublishTimestamp");
			sqlStmt.append(" FROM Storyboard\n");

			// Always filter by organization
			sqlStmt.append("WHERE IpOrg = ");
			// IpOrg is always added, so a search bean without an organization still produces an
			// IpOrg condition rather than an unfiltered query.
			sqlStmt.append(UtilString.toSQL(searchBean.getIpOrg()));

			if (searchBean.getCategoryCode() != null) {
				sqlStmt.append("\nAND CategoryCode = ");
				sqlStmt
						.append(UtilString.toSQL(searchBean.getCategoryCode()));
			}

			if (searchBean.getSubCategoryCode() != null) {
				sqlStmt.append("\nAND SubCategoryCode = ");
				sqlStmt.append(UtilString.toSQL(searchBean
						.getSubCategoryCode()));
			}

			if (searchBean.getStatusCode() != null) {
				sqlStmt.append("\nAND StatusCode = ");
				sqlStmt.append(UtilString.toSQL(searchBean.getStatusCode()));
			}

			if (LOG.isDebugEnabled()) {
				LOG.debug("Storyboard SELECT SQL: \n" + sqlStmt.toString()
						+ "\n");
			}

			dbo.setStmtString(sqlStmt.toString());

			results = dbo.doSelect();

			StoryboardBean bean = null;
			List<StoryboardBean> beans = new ArrayList<StoryboardBean>();
			// Every matching row becomes a bean; unlike selectStoryboard2 there is no single-row
			// limit.
			while (results.next()) {
				bean = new StoryboardBean(results.getString(1), ResultSetUtil
						.getInteger(results.getObject(2)), ResultSetUtil
						.getInteger(results.getObject(3)), results.getString(4),
						results.getTimestamp(5), results.getTimestamp(6),
						results.getString(7), results.getString(8),
						results.getString(9), results.getTimestamp(10),
						ResultSetUtil.getInteger(results.getObject(11)),
						ResultSetUtil.getInteger(results.getObject(12)),
						ResultSetUtil.getInteger(results.getObject(13)),
						results.getString(14), results.getString(15), results
								.getTimestamp(16), results.getString(17),
						ResultSetUtil.getInteger(results.getObject(18)),
						ResultSetUtil.getInteger(results.getObject(19)),
						ResultSetUtil.getInteger(results.getObject(20)),
						ResultSetUtil.getInteger(results.getObject(21)), results
								.getString(22), results.getTimestamp(23));

				bean.resetEBChangeStat();

				beans.add(bean);
			}

			LOG.debug("Method selectStoryboard() completed successfully");

			return beans;

		} catch (Exception e) {
			LOG.error("Errors occured obtaining Storyboard: " + e.getMessage());
			LOG.error("SQL Stmt: \n" + sqlStmt.toString());

			throw e;
		} finally {
			dbo.closeResultSet(results);
		}
	}

	/**
	 * deleteStoryboard - This method sets the StatusCode of a Storyboard to
	 * DELETED
	 * 
	 */
	public int deleteStoryboard(DBAction dbo, StoryboardBean bean)
			throws Exception {
		// Soft delete. The method stamps EndDate with the current GMT time, sets StatusCode to
		// DELETED and saves through updateStoryboard, so the row stays in the table. The bean is
		// changed before the update runs, so it carries the new values even if the update throws.
		StringBuffer sqlStmt = new StringBuffer(1024);

		LOG.debug("Entering method deleteStoryboard()");

		try {
			bean.setEndDate(new Timestamp(i4DateTime.getCurrentDate("GMT")
					.getTime()));
			bean.setStatusCode("DELETED");
			// updateStoryboard matches by VersionId, so only this one version is marked DELETED.
			int updNum = updateStoryboard(dbo, bean);
			LOG.debug("Method deleteStoryboard() completed successfully");
			LOG.debug(updNum + " rows updated");
			// This second reset follows the one already done inside updateStoryboard and runs only
			// when the update returned without an exception.
			bean.resetEBChangeStat();
			return updNum;
		} catch (Exception e) {
			LOG.error("Errors occured deleting from Storyboard: "
					+ e.getMessage());
			LOG.error("SQL Stmt: \n" + sqlStmt.toString());
			throw e;
		}
	}

	/**
	 * selectStoryboards - This method retrieves StoryboardBeans for the current
	 * session
	 * 
	 */
	@SuppressWarnings("null")
	public List<StoryboardBean> selectStoryboards(DBAction dbo,
			Integer sessionOrg) throws Exception {
		// Returns every OPEN or DRAFT storyboard row of the given organization, with each version
		// row as its own bean, or an empty list.
		StringBuffer sqlStmt = new StringBuffer(1024);
		ResultSet results = null;

		LOG.debug("Entering method selectStoryboards()");

		try {

			sqlStmt
					.append("SELECT StoryboardUUID, StoryboardId, IpOwner, OwnerTypeCode, CreationDate, EndDate, StatusCode, Title, Description, ");
			sqlStmt
					.append(" LastModifiedTimestamp, IpAuthor, IpLastModifier, VersionId, CategoryCode, SubCategoryCode, TranslationTimestamp, ");
			sqlStmt
					.append(" TranslationStatusCode, ThumbnailImageId, IpOrg, ThemeId, HitCount, ParentStoryboardUUID, PublishTimestamp");
			sqlStmt.append(" FROM Storyboard\n");

			// Always filter by organization
			sqlStmt.append("WHERE IpOrg = ");
			sqlStmt.append(UtilString.toSQL(sessionOrg));

			// Filter by status (Exclude inactive records from list)
			sqlStmt.append("\nAND StatusCode IN ('OPEN', 'DRAFT')\n");

			if (LOG.isDebugEnabled()) {
				LOG.debug("Storyboard SELECT SQL: \n" + sqlStmt.toString()
						+ "\n");
			}

			dbo.setStmtString(sqlStmt.toString());

			results = dbo.doSelect();

			List<StoryboardBean> storyboardBeanList = new ArrayList<StoryboardBean>();
			StoryboardBean bean = null;
			// The loop fills the list in the database's row order; there is no ORDER BY.
			while (results.next()) {
				bean = new StoryboardBean(results.getString(1), ResultSetUtil
						.getInteger(results.getObject(2)), ResultSetUtil
						.getInteger(results.getObject(3)), results.getString(4),
						results.getTimestamp(5), results.getTimestamp(6),
						results.getString(7), results.getString(8),
						results.getString(9), results.getTimestamp(10),
						ResultSetUtil.getInteger(results.getObject(11)),
						ResultSetUtil.getInteger(results.getObject(12)),
						ResultSetUtil.getInteger(results.getObject(13)),
						results.getString(14), results.getString(15), results
								.getTimestamp(16), results.getString(17),
						ResultSetUtil.getInteger(results.getObject(18)),
						ResultSetUtil.getInteger(results.getObject(19)),
						ResultSetUtil.getInteger(results.getObject(20)),
						ResultSetUtil.getInteger(results.getObject(21)), results
								.getString(22), results.getTimestamp(23));

				bean.resetEBChangeStat();
				storyboardBeanList.add(bean);
			}
			if(bean != null) {
				bean.resetEBChangeStat();
			}

			LOG.debug("Method selectStoryboards() completed successfully");

			return storyboardBeanList;

		} catch (Exception e) {
			LOG.error("Errors occured obtaining Storyboard: " + e.getMessage());
			LOG.error("SQL Stmt: \n" + sqlStmt.toString());

			throw e;
		} finally {
			dbo.closeResultSet(results);
		}
	}

	/**
	 * deleteArchiveStoryboards - This method deletes all archived storyboards
	 * with same versionId of the input storyboard bean
	 * 
	 */
	public void deleteArchiveStoryboards(DBAction dbo, Integer storyBoardVersionId)
			throws Exception {
		// Physically removes rows, unlike deleteStoryboard, which only marks them.
		StringBuffer sqlStmt = new StringBuffer(1024);
		ResultSet results = null;

		LOG.debug("Entering method deleteArchiveStoryboards()");

		try {

			// Only rows that have this VersionId and whose status is exactly ARCHIVED are deleted;
			// an OPEN or DRAFT row with the same VersionId is kept.
			sqlStmt.append("DELETE FROM Storyboard\n");
			sqlStmt.append("WHERE VersionId = ");
			sqlStmt.append(UtilString.toSQL(storyBoardVersionId));
			sqlStmt.append("\nAND StatusCode = 'ARCHIVED'\n");

			if(LOG.isDebugEnabled()){
				LOG.debug("Storyboard SELECT SQL: \n" + sqlStmt.toString()
						+ "\n");		
			}
			
			dbo.setStmtString(sqlStmt.toString());
			
			// The DELETE is run through doUpdate, and the affected-row count is not returned to
			// the caller.
			dbo.doUpdate();		

			LOG.debug("Method deleteArchiveStoryboards() completed successfully");

		} catch (Exception e) {
			LOG.error("Errors occured obtaining Storyboard: " + e.getMessage());
			LOG.error("SQL Stmt: \n" + sqlStmt.toString());

			throw e;
		} finally {
			dbo.closeResultSet(results);
		}
	}

	/**
	 * updateHitCount - This method updates the impression count for a Story Story Board Id for the current session
	 * 
	 */
	public int updateHitCount(DBAction dbo, Integer VersionId, Integer hitCount)
			throws Exception {
		// Stores the given hitCount as the new value rather than adding to the stored one. A
		// caller that read 41 must pass 42 to record one more hit.
		StringBuffer sqlStmt = new StringBuffer(1024);

		LOG.debug("Entering method updateHitCount()");

		try {
			sqlStmt.append("UPDATE Storyboard\n");
			sqlStmt.append("SET HitCount = ");
			sqlStmt.append(UtilString.toSQL(hitCount));
			sqlStmt.append("\nWHERE VersionId = ");
			sqlStmt.append(UtilString.toSQL(VersionId));

			// Unlike most methods here, this debug line is not wrapped in isDebugEnabled, so the
			// message string is built on every call.
			LOG.debug("Storyboard UPDATE SQL: \n" + sqlStmt.toString() + "\n");

			dbo.setStmtString(sqlStmt.toString());
			int updNum = dbo.doUpdate();
			LOG.debug("Method updateHitCount() completed successfully");
			LOG.debug(updNum + " rows updated");
			return updNum;
		} catch (Exception e) {
			LOG.error("Errors occured updating from Storyboard: "
					+ e.getMessage());
			LOG.error("SQL Stmt: \n" + sqlStmt.toString());
			throw e;
		}
	}

	/**
	 * selectRecentStoryboardRuns - This method returns the runs of a Storyboard
	 * since a given time by people related to a given parent
	 * 
	 */
	public List<Map<String, Object>> selectRecentStoryboardRuns(DBAction dbo,
			Integer storyboardId, BigDecimal startDateTime, Integer ipParent)
			throws Exception {
		// Returns one map per run event of a storyboard since startDateTime, limited to people who
		// currently have a relationship row under ipParent.
		StringBuffer sqlStmt = new StringBuffer(1024);
		ResultSet results = null;
		// now is taken once, before the SQL is built, and is used only to decide whether an
		// IpRltshp row is still open.
		java.sql.Date now = new java.sql.Date(System.currentTimeMillis());

		LOG.debug("Entering method selectRecentStoryboardRuns()");

		try {

			// The Event, Person and IpRltshp tables are joined in the WHERE clause: the event
			// source must be a person, and that person must be the child in a relationship whose
			// parent is ipParent.
			sqlStmt.append("SELECT e.IpSource, e.GMTDateTime, p.FirstName, p.MiddleInitial, p.LastName\n");
			sqlStmt.append("FROM Event e, Person p, IpRltshp ip\n");
			sqlStmt.append("WHERE e.EventTypeCode = 'STORYBOARD'\n");
			sqlStmt.append("AND e.EventCode = 'RUNSTORYBOARD'\n");
			sqlStmt.append("AND e.GMTDateTime >= ");
			// startDateTime is a BigDecimal compared directly with e.GMTDateTime, so it must use
			// the same numeric encoding as that column.
			sqlStmt.append(UtilString.toSQL(startDateTime));
			sqlStmt.append("\nAND e.ContentId = ");
			sqlStmt.append(UtilString.toSQL(storyboardId));
			// Events with a null or zero IpSource are dropped, so they can never match a Person
			// row.
			sqlStmt.append("\nAND e.IpSource IS NOT NULL\n");
			sqlStmt.append("AND e.IpSource != 0\n");
			sqlStmt.append("AND e.IpSource = p.IpPerson\n");
			sqlStmt.append("AND ip.IpChild = p.IpPerson\n");
			sqlStmt.append("AND ip.IpParent = ");
			sqlStmt.append(UtilString.toSQL(ipParent));
			// A relationship counts as current when EndDate is null or lies after now.
			sqlStmt.append("\nAND (ip.EndDate IS NULL OR ip.EndDate > ");
			sqlStmt.append(UtilString.toSQL(now));
			sqlStmt.append(")\n");

			LOG
					.debug("Storyboard SELECT SQL: \n" + sqlStmt.toString()
							+ "\n");

			dbo.setStmtString(sqlStmt.toString());

			results = dbo.doSelect();

			List<Map<String, Object>> runList = new ArrayList<Map<String, Object>>();
			Map<String, Object> oMap = null;

			// Each map has three keys: IPSOURCE as an Integer, GMTDATETIME as a BigDecimal, and
			// FULLNAME built from first name, middle initial and last name by
			// UtilString.formatFullName.
			while (results.next()) {
				oMap = new HashMap<String, Object>();
				oMap.put("IPSOURCE", ResultSetUtil.getInteger(results
						.getObject(1)));
				oMap.put("GMTDATETIME", ResultSetUtil.getBigDecimal(results
						.getObject(2)));
				oMap.put("FULLNAME", UtilString.formatFullName(results
						.getString(3), results.getString(4), results
						.getString(5)));
				runList.add(oMap);
			}

			LOG
					.debug("Method selectRecentStoryboardRuns() completed successfully");
			LOG.debug(runList.size() + " results returned");
			return runList;
		} catch (Exception e) {
			LOG.error("Errors occured obtaining ReportGroupBeans: "
					+ e.getMessage());
			LOG.error("SQL Stmt: \n" + sqlStmt.toString());

			throw e;
		} finally {
			dbo.closeResultSet(results);
		}
	}

	/**
	 * selectRelatedStoryboards - This method returns the open Storyboards that
	 * have the given UUID or have it as their parent
	 * 
	 */
	public List<StoryboardBean> selectRelatedStoryboards(DBAction dbo,
			String storyboardUUID) throws Exception {

		// Returns the OPEN row with this UUID together with any OPEN rows that name it as
		// ParentStoryboardUUID, as beans in database order.
		StringBuffer sqlStmt = new StringBuffer(1024);
		ResultSet results = null;

		LOG.debug("Entering method selectRelatedStoryboards()");

		try {

			sqlStmt
					.append("SELECT StoryboardUUID, StoryboardId, IpOwner, OwnerTypeCode, CreationDate, EndDate, StatusCode, Title, Description, ");
			sqlStmt
					.append(" LastModifiedTimestamp, IpAuthor, IpLastModifier, VersionId, CategoryCode, SubCategoryCode, TranslationTimestamp, ");
			sqlStmt
					.append(" TranslationStatusCode, ThumbnailImageId, IpOrg, ThemeId, HitCount, ParentStoryboardUUID, PublishTimestamp");
			sqlStmt.append(" FROM Storyboard\n");
			sqlStmt.append(" WHERE StatusCode = 'OPEN' ");
			// The UUID appears twice, so a UUID U returns the OPEN row whose StoryboardUUID is U
			// plus every OPEN row whose ParentStoryboardUUID is U.
			sqlStmt.append(" AND (ParentStoryboardUUID  = " + UtilString.toSQL(storyboardUUID)
					+ " OR StoryboardUUID  = " + UtilString.toSQL(storyboardUUID) + ")");

			LOG.debug("Storyboard SELECT SQL: \n" + sqlStmt.toString()
					+ "\n");

			dbo.setStmtString(sqlStmt.toString());

			results = dbo.doSelect();

			List<StoryboardBean> beans = new ArrayList<StoryboardBean>();
			StoryboardBean bean = null;
			while (results.next()) {
				bean = new StoryboardBean(results.getString(1), ResultSetUtil
						.getInteger(results.getObject(2)), ResultSetUtil
						.getInteger(results.getObject(3)), results.getString(4),
						results.getTimestamp(5), results.getTimestamp(6),
						results.getString(7), results.getString(8),
						results.getString(9), results.getTimestamp(10),
						ResultSetUtil.getInteger(results.getObject(11)),
						ResultSetUtil.getInteger(results.getObject(12)),
						ResultSetUtil.getInteger(results.getObject(13)),
						results.getString(14), results.getString(15), results
								.getTimestamp(16), results.getString(17),
						ResultSetUtil.getInteger(results.getObject(18)),
						ResultSetUtil.getInteger(results.getObject(19)),
						ResultSetUtil.getInteger(results.getObject(20)),
						ResultSetUtil.getInteger(results.getObject(21)), results
								.getString(22), results.getTimestamp(23));
				bean.resetEBChangeStat();
				beans.add(bean);
			}

			return beans;
		} catch (Exception e) {
			LOG.error("Errors occured obtaining StoryboardBeans: "
					+ e.getMessage());
			LOG.error("SQL Stmt: \n" + sqlStmt.toString());

			throw e;
		} finally {
			dbo.closeResultSet(results);
		}
	}

	/**
	 * selectRecentStoryboards
	 * 
	 */
	public List<StoryboardBean> selectRecentStoryboards(DBAction dbo,
			Integer ipSource, int maxCount) throws Exception {
		// Returns up to maxCount distinct OPEN storyboards that ipSource ran recently, most recent
		// run first, each with the run's GMT time set on the bean.
		StringBuffer sqlStmt = new StringBuffer(1024);
		ResultSet results = null;

		LOG.debug("Entering method selectRecentStoryboards()");

		// The window is 20 days back from the current local time, counted with GregorianCalendar;
		// it is then cut to a java.sql.Date for the EventDate comparison.
		int numDaysLimit = 20;
		GregorianCalendar limitCal = new GregorianCalendar();
		limitCal.add(Calendar.DAY_OF_YEAR, -numDaysLimit);

		try {

			sqlStmt
					.append("SELECT s.StoryboardUUID, s.StoryboardId, s.IpOwner, s.OwnerTypeCode, s.CreationDate, s.EndDate, s.StatusCode, s.Title, s.Description, \n");
			sqlStmt
					.append(" s.LastModifiedTimestamp, s.IpAuthor, s.IpLastModifier, s.VersionId, s.CategoryCode, s.SubCategoryCode, s.TranslationTimestamp, \n");
			sqlStmt
					.append(" s.TranslationStatusCode, s.ThumbnailImageId, s.IpOrg, s.ThemeId, s.HitCount, s.ParentStoryboardUUID, s.PublishTimestamp,\n");
			sqlStmt.append(" e.GMTDateTime \n");
			sqlStmt.append(" FROM Event e, Storyboard s\n");
			sqlStmt.append(" WHERE e.EventTypeCode = 'STORYBOARD' \n");
			sqlStmt.append(" AND e.EventCode = 'RUNSTORYBOARD' \n");
			// IpSource is written without a table alias, so it resolves to whichever joined table
			// has that column.
			sqlStmt.append(" AND IpSource = ");
			sqlStmt.append(UtilString.toSQL(ipSource));
			sqlStmt.append("\n AND e.EventDate >= ");
			sqlStmt
					.append(UtilString.toSQL(new java.sql.Date(limitCal
							.getTimeInMillis())));
			// Each event is joined to its storyboard rows by ContentId, so a storyboard with
			// several OPEN versions sharing that StoryboardId yields one row per version for each
			// run.
			sqlStmt.append("\n AND e.ContentId = s.StoryboardId \n");
			sqlStmt.append(" AND s.StatusCode = 'OPEN' \n");
			// Sorting newest first means the first row seen for any StoryboardId is its latest
			// run, which is the one kept after de-duplication.
			sqlStmt.append(" ORDER BY e.GMTDateTime DESC \n");

			LOG.debug("Storyboard SELECT SQL: \n" + sqlStmt.toString()
					+ "\n");

			dbo.setStmtString(sqlStmt.toString());

			results = dbo.doSelect();

			List<StoryboardBean> storyboardBeanList = new ArrayList<StoryboardBean>();
			Map<Integer, Integer> dedupeMap = new HashMap<Integer, Integer>();
			StoryboardBean bean = null;
			while (results.next()) {
				// de-duplication is keyed on StoryboardId, so repeated runs and extra version rows
				// of the same storyboard are skipped after the first.
				Integer newSBStoryboardId = ResultSetUtil.getInteger(results.getObject(2));

				// Supress Duplicates
				if(dedupeMap.containsKey(newSBStoryboardId) == true) {
					continue;					
				}
				dedupeMap.put(newSBStoryboardId, newSBStoryboardId);
				
				bean = new StoryboardBean(results.getString(1), ResultSetUtil
						.getInteger(results.getObject(2)), ResultSetUtil
						.getInteger(results.getObject(3)), results.getString(4),
						results.getTimestamp(5), results.getTimestamp(6),
						results.getString(7), results.getString(8),
						results.getString(9), results.getTimestamp(10),
						ResultSetUtil.getInteger(results.getObject(11)),
						ResultSetUtil.getInteger(results.getObject(12)),
						ResultSetUtil.getInteger(results.getObject(13)),
						results.getString(14), results.getString(15), results
								.getTimestamp(16), results.getString(17),
						ResultSetUtil.getInteger(results.getObject(18)),
						ResultSetUtil.getInteger(results.getObject(19)),
						ResultSetUtil.getInteger(results.getObject(20)),
						ResultSetUtil.getInteger(results.getObject(21)), results
								.getString(22), results.getTimestamp(23));

				// Column 24 is the event's GMTDateTime, which is not part of the 23-argument
				// constructor and is therefore set separately.
				bean.setEventDateTime(ResultSetUtil.getBigDecimal(results
						.getObject(24)));
				bean.resetEBChangeStat();
				storyboardBeanList.add(bean);

				// The check runs after each add, so the list stops growing once it reaches
				// maxCount. For example, with maxCount 3 and rows for ids 7, 7, 4, 9, 2, the
				// result is 7, 4, 9. With maxCount 0 or below, one bean is still returned whenever
				// any row matches.
				if (storyboardBeanList.size() >= maxCount) {
					break;
				}
			}

			LOG
					.debug("Method selectRecentStoryboards() completed successfully");
			LOG.debug(storyboardBeanList.size() + " storyboards returned");

			return storyboardBeanList;
		} catch (Exception e) {
			LOG.error("Errors occured obtaining StoryboardBeans: "
					+ e.getMessage());
			LOG.error("SQL Stmt: \n" + sqlStmt.toString());

			throw e;
		} finally {
			dbo.closeResultSet(results);
		}
	}

	/**
	 * countStoryboardsInCategory - This method returns the number of open and
	 * draft Storyboards in a category
	 * 
	 */
	public int countStoryboardInCategory(DBAction dbo, Integer sessionOrg,
			String categoryCode, String subCategoryCode) throws Exception {

		LOG.debug("Entering method countStoryboardInCategory()");

		// rtnValue starts at 0, which is what is returned if the result set has no row.
		StringBuffer sqlStmt = new StringBuffer(1024);
		Integer rtnValue = 0;
		ResultSet results = null;
		try {
			sqlStmt.append("SELECT COUNT(StoryboardId)\n");
			sqlStmt.append("FROM Storyboard\n");
			sqlStmt.append("WHERE CategoryCode = ");
			sqlStmt.append(UtilString.toSQL(categoryCode));
			// The subcategory condition is added only when UtilString.isNullOrEmpty rejects the
			// value, so passing null or an empty string counts across all subcategories of the
			// category.
			if (!UtilString.isNullOrEmpty(subCategoryCode)) {
				sqlStmt.append(" AND SubCategoryCode = ");
				sqlStmt.append(UtilString.toSQL(subCategoryCode));
			}
			sqlStmt.append(" AND IpOrg = ");
			sqlStmt.append(UtilString.toSQL(sessionOrg));
			sqlStmt.append(" AND StatusCode IN ('OPEN', 'DRAFT')");

			LOG.debug("Storyboard SELECT SQL: \n" + sqlStmt.toString()
					+ "\n");
			dbo.setStmtString(sqlStmt.toString());

			results = dbo.doSelect();

			// COUNT returns a single row, so only the first row is read.
			if (results.next()) {
				rtnValue = ResultSetUtil.getInteger(results.getObject(1));
			}
		} catch (Exception e) {
			LOG.error("Errors occured obtaining Storyboard Count: "
					+ e.getMessage());
			LOG.error("SQL Stmt: \n" + sqlStmt.toString());

			throw e;
		} finally {
			dbo.closeResultSet(results);
		}

		LOG.debug("Method countStoryboardInCategory() completed successfully");
		return rtnValue;
	}

	/**
	 * updateStoryboardCategories - This method updates the Category code
	 * for all Storyboards with a specific code combination
	 * 
	 */
	public int updateStoryboardCategories(DBAction dbo,
			String oldCategoryCode, String newCategoryCode,
			String oldSubCategoryCode) throws Exception {

		// Moves every storyboard row with this exact category and subcategory pair to
		// newCategoryCode and returns the number of rows changed.
		StringBuffer sqlStmt = new StringBuffer(1024);

		LOG.debug("Entering method updateStoryboard()");

		try {
			sqlStmt = new StringBuffer(1024);
			// Only CategoryCode is rewritten. For example, moving category A to B with subcategory
			// X changes rows (A, X) into (B, X), while rows (A, Y) keep category A.
			sqlStmt.append("UPDATE Storyboard \n");
			sqlStmt.append("SET CategoryCode = ");
			sqlStmt.append(UtilString.toSQL(newCategoryCode));
			sqlStmt.append("\n WHERE CategoryCode = ");
			sqlStmt.append(UtilString.toSQL(oldCategoryCode));
			sqlStmt.append("\n AND SubCategoryCode = ");
			sqlStmt.append(UtilString.toSQL(oldSubCategoryCode));
			sqlStmt.append("\n");

			if (LOG.isDebugEnabled()) {
				LOG.debug("Storyboard update SQL: \n" + sqlStmt.toString()
						+ "\n");
			}
			dbo.setStmtString(sqlStmt.toString());

			int updNum = dbo.doUpdate();
			LOG.debug("Method updateStoryboard() completed successfully");
			LOG.debug(updNum + " rows updated");
			return updNum;
		} catch (Exception e) {
			LOG.error("Errors occured inserting into Storyboard: "
					+ e.getMessage());
			LOG.error("SQL Stmt: \n" + sqlStmt.toString());
			throw e;
		}
	}

	/**
	 * clearStoryboardThumbnail - This method clears any existing thumbnail references for a Storyboard
	 * 
	 */
	public int clearStoryboardThumbnail(DBAction dbo, Integer storyboardId)
			throws Exception {
		// Sets ThumbnailImageId to 0 rather than SQL NULL on every row with this StoryboardId,
		// which covers all versions that share the id, and returns the count.
		StringBuffer sqlStmt = new StringBuffer(1024);

		LOG.debug("Entering method clearStoryboardThumbnail()");

		try {
			sqlStmt = new StringBuffer(1024);
			sqlStmt.append("UPDATE Storyboard \n");
			sqlStmt.append("SET ThumbnailImageId = ");
			sqlStmt.append(UtilString.toSQL(Integer.valueOf(0)));
			sqlStmt.append("\n");
			sqlStmt.append("WHERE StoryboardId = ");
			sqlStmt.append(UtilString.toSQL(storyboardId));

			if (LOG.isDebugEnabled()) {
				LOG.debug("Storyboard update SQL: \n" + sqlStmt.toString()
						+ "\n");
			}

			dbo.setStmtString(sqlStmt.toString());

			int updNum = dbo.doUpdate();
			LOG.debug("Method clearStoryboardThumbnail() completed successfully");
			LOG.debug(updNum + " rows updated");

			return updNum;
		} catch (Exception e) {
			LOG.error("Errors occured updating Storyboard: " + e.getMessage());
			LOG.error("SQL Stmt: \n" + sqlStmt.toString());
			throw e;
		}
	}

	/**
	 * selectStoryboardIdFromVersionId - This method finds a Storyboard versions master/group ID
	 * from any of its versions that are specified
	 * 
	 */
	public Integer selectStoryboardIdFromVersionId(DBAction dbo,
			Integer versionId) throws Exception {

		// Maps a VersionId back to its StoryboardId, returning null when no row has that version.
		StringBuffer sqlStmt = new StringBuffer(1024);
		ResultSet results = null;

		LOG.debug("Entering method selectStoryboardIdFromVersionId()");

		try {
			sqlStmt.append("SELECT StoryboardId ");
			sqlStmt.append(" FROM Storyboard\n");
			sqlStmt.append("WHERE VersionId = ");
			sqlStmt.append(UtilString.toSQL(versionId));

			if (LOG.isDebugEnabled()) {
				LOG.debug("Storyboard SELECT SQL: \n" + sqlStmt.toString()
						+ "\n");
			}

			dbo.setStmtString(sqlStmt.toString());
			results = dbo.doSelect();

			Integer storyboardId = null;
			// Only the first row is read; VersionId is the key used by the update methods above to
			// pick a single row.
			if (results.next()) {
				storyboardId = ResultSetUtil.getInteger(results.getObject(1));
			}

			LOG.debug("Method selectStoryboardIdFromVersionId() completed successfully");

			return storyboardId;

		} catch (Exception e) {
			LOG.error("Errors occured obtaining Storyboard: " + e.getMessage());
			LOG.error("SQL Stmt: \n" + sqlStmt.toString());

			throw e;
		} finally {
			dbo.closeResultSet(results);
		}
	}

	/**
	 * updateStoryboardCategoriesById - This method updates the Category and Sub Category codes
	 * for ONLY all Storyboards within a list of Specific Version IDs
	 * 
	 */
	public int updateStoryboardCategoriesById(DBAction dbo, List<Integer> versionIdList,
			String newCategoryCode, String newSubCategoryCode)
			throws Exception {

		// Sets both category codes on exactly the listed versions and returns the number of rows
		// changed.
		StringBuffer sqlStmt = new StringBuffer(1024);

		LOG.debug("Entering method updateStoryboardCategoriesById()");

		// When either new code is null or the list is null or empty, 0 is returned before any SQL
		// is built or run, so no database call happens; an empty list would otherwise produce an
		// empty IN list.
		if (newCategoryCode == null || newSubCategoryCode == null
				|| versionIdList == null || versionIdList.size() == 0) {
			return (0);
		}

		try {
			sqlStmt.append("UPDATE Storyboard \n");
			sqlStmt.append("SET CategoryCode = ");
			sqlStmt.append(UtilString.toSQL(newCategoryCode));
			sqlStmt.append(", SubCategoryCode = ");
			sqlStmt.append(UtilString.toSQL(newSubCategoryCode));
			sqlStmt.append("\nWHERE VersionId IN (");

			// firstItem puts a comma before every id except the first, so a list of 12, 15 and 20
			// yields VersionId IN (12,15,20) with no trailing comma.
			boolean firstItem = true;
			for (Integer versionId : versionIdList) {

				// Append delimeter
				if (!firstItem) {
					sqlStmt.append(",");
				}

				sqlStmt.append(UtilString.toSQL(versionId));

				firstItem = false;

			}
			sqlStmt.append(")");

			if (LOG.isDebugEnabled()) {
				LOG.debug("Storyboard UPDATE SQL: \n" + sqlStmt.toString()
						+ "\n");
			}
			dbo.setStmtString(sqlStmt.toString());

			int updNum = dbo.doUpdate();
			LOG.debug("Method updateStoryboardCategoriesById() completed successfully");
			LOG.debug(updNum + " rows updated");
			return updNum;
		} catch (Exception e) {
			LOG.error("Errors occured updating Storyboard: " + e.getMessage());
			LOG.error("SQL Stmt: \n" + sqlStmt.toString());
			throw e;
		}
	}
	
	

}
