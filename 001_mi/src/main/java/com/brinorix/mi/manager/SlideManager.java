/*
 * Builds SQL text for the Slide table from SlideBean values and runs it through a caller-supplied
 * DBAction. It covers insert, full-row update, reads by storyboard or by slide id, soft delete,
 * bulk archive and hard delete of archived rows. Each method formats values with UtilString.toSQL,
 * passes the finished string to setStmtString, and then calls doInsert, doUpdate or doSelect, so
 * the statement is always set before the execute call. Reads map the fourteen columns by position
 * into SlideBean. Writes and reads clear the bean's change flags so the bean matches the stored
 * row afterward.
 */
package com.brinorix.mi.manager;

import com.brinorix.mi.data.SlideBean;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.ResultSetUtil;
import com.brinorix.util.UtilString;
import com.brinorix.util.i4DateTime;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * manages database access for <code>Slide</code>.
 */
public class SlideManager {
	private static final String revisionId = "$Id; $";
	/**
	 * Shared by every method: the SQL text is logged at debug level only when debug is enabled,
	 * and each method's catch block logs it at error level before rethrowing.
	 */
	private static final Logger logger = Logger.getLogger(SlideManager.class.getName());
	
	/**
	 * Inserts into the Slide table.
	 */
	public void insertSlide(DBAction dba, SlideBean bean) throws Exception {
		// Declared outside the try so the catch block can log whatever SQL had been built before
		// the failure.
		StringBuffer stmt = new StringBuffer(1024);
		logger.debug("Entering method insertSlide()");
		
		try {
		
		stmt = new StringBuffer(1024);
		stmt.append("INSERT INTO Slide (\n");
		// The column order here must match the order of the values appended below. CreationDate,
		// SlideUUID and IpAuthor are written only here, because updateSlide never sets them.
		stmt.append("   SlideUUID, SlideId, StoryboardId, ParentSlideId, SectionId, SlideOrder, SlideTypeCode, CreationDate, EndDate, ");
		stmt.append(" StatusCode, Title, Description, IpAuthor, IpLastModifier) VALUES (\n");								
		// UtilString.toSQL renders each value as SQL literal text, so the statement is sent as one
		// plain string with no bind parameters.
		stmt.append(UtilString.toSQL(bean.getSlideUUID()));stmt.append(",\n");
		stmt.append(UtilString.toSQL(bean.getSlideId()));stmt.append(",\n");
		stmt.append(UtilString.toSQL(bean.getStoryboardId()));stmt.append(",\n");
		stmt.append(UtilString.toSQL(bean.getParentSlideId()));stmt.append(",\n");
		stmt.append(UtilString.toSQL(bean.getSectionId()));stmt.append(",\n");
		stmt.append(UtilString.toSQL(bean.getSlideOrder()));stmt.append(",\n");
		stmt.append(UtilString.toSQL(bean.getSlideTypeCode()));stmt.append(",\n");
		stmt.append(UtilString.toSQL(bean.getCreationDate()));stmt.append(",\n");
		stmt.append(UtilString.toSQL(bean.getEndDate()));stmt.append(",\n");
		stmt.append(UtilString.toSQL(bean.getStatusCode()));stmt.append(",\n");
		stmt.append(UtilString.toSQL(bean.getTitle()));stmt.append(",\n");
		stmt.append(UtilString.toSQL(bean.getDescription()));stmt.append(",\n");
		stmt.append(UtilString.toSQL(bean.getIpAuthor()));stmt.append(",\n");
		stmt.append(UtilString.toSQL(bean.getIpLastModifier()));
		stmt.append(")\n");

		if (logger.isDebugEnabled()) logger.debug("Slide INSERT SQL: \n" + stmt.toString() + "\n");

		dba.setStmtString(stmt.toString());
		dba.doInsert();
		// Change flags are cleared only after doInsert returns, so a failed insert leaves the bean
		// still marked as changed.
		bean.resetEBChangeStat();
		
		} catch (Exception e) {
			logger.error("Errors occured inserting into Slide: " + e.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString());
			// The exception is rethrown unchanged after logging, so recovery is left to the caller
			// that owns dba.
			throw e;
		}
				
		logger.debug("Method insertSlide() completed successfully");
		return;
	}
	
	/**
	 * Updates the Slide table.
	 */
	public int updateSlide(DBAction dba, SlideBean bean) throws Exception {
		StringBuffer stmt = new StringBuffer(1024);
		logger.debug("Entering method updateSlide()");
		
		try {
		
		stmt = new StringBuffer(1024);
		stmt.append("UPDATE Slide \n");
		// Every mutable column is rewritten from the bean, not just the changed ones, so the bean
		// must hold current values for all of them before this is called.
		stmt.append("SET ParentSlideId = "); stmt.append(UtilString.toSQL(bean.getParentSlideId()));
		stmt.append(", StoryboardId = "); stmt.append(UtilString.toSQL(bean.getStoryboardId()));
		stmt.append(", SectionId = "); stmt.append(UtilString.toSQL(bean.getSectionId()));
		stmt.append(", SlideOrder = "); stmt.append(UtilString.toSQL(bean.getSlideOrder()));
		stmt.append(", SlideTypeCode = "); stmt.append(UtilString.toSQL(bean.getSlideTypeCode()));
		stmt.append(", EndDate = "); stmt.append(UtilString.toSQL(bean.getEndDate()));
		stmt.append(", StatusCode = "); stmt.append(UtilString.toSQL(bean.getStatusCode()));
		stmt.append(", Title = "); stmt.append(UtilString.toSQL(bean.getTitle()));
		stmt.append(", Description = "); stmt.append(UtilString.toSQL(bean.getDescription()));
		stmt.append(", IpLastModifier = "); stmt.append(UtilString.toSQL(bean.getIpLastModifier()));
		stmt.append("\n WHERE SlideId = ");stmt.append(UtilString.toSQL(bean.getSlideId()));
		// When the bean's storyboard id is anything other than Const.ZERO, the match is narrowed
		// to that storyboard. Because StoryboardId is also in the SET list, the row must already
		// belong to that storyboard, so under this condition a slide cannot be moved to another
		// storyboard. A null storyboard id throws here and is logged and rethrown below.
		if (!bean.getStoryboardId().equals(Const.ZERO))
		{
			stmt.append("\n AND StoryboardId = ");stmt.append(UtilString.toSQL(bean.getStoryboardId()));
		}
		stmt.append("\n");
						
		if (logger.isDebugEnabled()) logger.debug("Slide update SQL: \n" + stmt.toString() + "\n");

		dba.setStmtString(stmt.toString());
		// doUpdate reports the number of affected rows. Zero means no slide matched the id (and
		// storyboard), so nothing changed even though the bean's flags are still cleared.
		int rowsAffected = dba.doUpdate();
		bean.resetEBChangeStat();
	
		logger.debug("Method updateSlide() - number rows updated" + rowsAffected);
		return rowsAffected;
		
		} catch (Exception e) {
			logger.error("Errors occured inserting into Slide: " + e.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString());
			throw e;
		}
		
	}
	
	/**
	 * Selects from the Slide table returns a collection 
	 * of <code>SlideBean</code>.
	 * Will not return deleted Slides.
	 */
	public List<SlideBean> selectSlides(DBAction dba, Integer storyboardId) throws Exception {
		StringBuffer stmt = new StringBuffer(1024);
		ResultSet rs = null;
		List<SlideBean> result = new ArrayList<SlideBean>();
		logger.debug("Entering method selectSlides()");
		
		try {
		
		// This column list fixes the positional indexes 1 to 14 that the loop below reads into the
		// SlideBean constructor.
		stmt.append("SELECT SlideUUID, SlideId, StoryboardId, ParentSlideId, SectionId, SlideOrder, SlideTypeCode, CreationDate, EndDate, ");
		stmt.append(" StatusCode, Title, Description, IpAuthor, IpLastModifier");
		stmt.append(" FROM Slide\n");
		stmt.append(" WHERE StoryboardId = "); stmt.append(UtilString.toSQL(storyboardId));
		// Only DELETED rows are filtered out; ARCHIVED slides are still returned.
		stmt.append("\n AND StatusCode <> 'DELETED'");
						
		if (logger.isDebugEnabled()) logger.debug("Slide SELECT SQL: \n" + stmt.toString() + "\n");

		dba.setStmtString(stmt.toString());
		// No ORDER BY is applied, so the list follows the database's row order, not SlideOrder.
		rs = dba.doSelect();
		SlideBean bean = null;
		
		// get result set
		while (rs.next()) {
			// ResultSetUtil.getInteger converts the raw column objects for the ids, order and
			// author fields. Each bean then has its flags cleared so it reads as unchanged.
			bean = new SlideBean(
				rs.getString(1)
				, ResultSetUtil.getInteger(rs.getObject(2))
				, ResultSetUtil.getInteger(rs.getObject(3))
				, ResultSetUtil.getInteger(rs.getObject(4))
				, ResultSetUtil.getInteger(rs.getObject(5))
				, ResultSetUtil.getInteger(rs.getObject(6))
				, rs.getString(7) //SlideTypeCode
				, rs.getTimestamp(8) //CreationDate
				, rs.getTimestamp(9) //EndDate
				, rs.getString(10)
				, rs.getString(11)
				, rs.getString(12)
				, ResultSetUtil.getInteger(rs.getObject(13))
				, ResultSetUtil.getInteger(rs.getObject(14)));
			bean.resetEBChangeStat();
			result.add(bean);
		}
		} catch (Exception e) {
			logger.error("Errors occured obtaining Slide: " + e.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString());
			throw e;
		} finally {
			// Runs whether the loop finished or threw. A storyboard with no matching rows yields
			// an empty list rather than null.
			dba.closeResultSet(rs);
		}
		
		logger.debug("Method selectSlides() completed successfully");
		return result;
	}
	
	/**
	 * Selects from the Slide table returns a <code>SlideBean</code>.
	 * Deleted Slides are only returned when includeDeleted is true.
	 */
	public SlideBean selectSlide(DBAction dba, Integer slideId, boolean includeDeleted) throws Exception {
		// Passes null status and storyboard so neither filter is added, leaving only the slide id
		// and the optional DELETED exclusion.
		return selectSlide(dba, slideId, null, null, includeDeleted);
	}
	
	/**
	 * Selects from the Slide table returns a <code>SlideBean</code>.
	 */
	public SlideBean selectSlide(DBAction dba, Integer slideId, String statusCode) throws Exception {
		// Chains through the four-argument form, which excludes deleted slides. Passing a
		// statusCode of DELETED therefore matches nothing, since the query would need StatusCode
		// to be both equal and unequal to DELETED.
		return selectSlide(dba, slideId, statusCode, null);
	}
	
	/**
	 * Selects from the Slide table returns a <code>SlideBean</code>
	 */
	public SlideBean selectSlide(DBAction dba, Integer slideId, String statusCode, Integer storyboardId) throws Exception {
		return selectSlide(dba, slideId, statusCode, storyboardId, false);
	}
	
	/**
	 * Selects from the Slide table returns a <code>SlideBean</code>.
	 */
	public SlideBean selectSlide(DBAction dba, Integer slideId, String statusCode, Integer storyboardId, boolean includeDeleted) throws Exception {
		StringBuffer stmt = new StringBuffer(1024);
		ResultSet rs = null;
		SlideBean bean = null;
		logger.debug("Entering method selectSlides()");
		
		try {
		
		stmt.append("SELECT SlideUUID, SlideId, StoryboardId, ParentSlideId, SectionId,\n");
		stmt.append("   SlideOrder, SlideTypeCode, CreationDate, EndDate, StatusCode,\n");
		stmt.append("   Title, Description, IpAuthor, IpLastModifier\n");
		stmt.append("FROM Slide\n");
		stmt.append("WHERE SlideId = ").append(UtilString.toSQL(slideId)).append("\n");
		
		// A null filter argument is simply left out. For example, selectSlide(dba, 7, null, 3,
		// true) filters on slide id 7 and storyboard 3 only, with no status condition at all.
		if (statusCode != null) {
			stmt.append("AND StatusCode = ").append(UtilString.toSQL(statusCode)).append("\n");
		}
		
		if (storyboardId != null) {
			stmt.append("AND StoryboardId = ").append(UtilString.toSQL(storyboardId)).append("\n");
		}
		
		if (!includeDeleted) {
			stmt.append("\n AND StatusCode <> 'DELETED'");
		}
						
		if (logger.isDebugEnabled()) logger.debug("Slide SELECT SQL: \n" + stmt.toString() + "\n");

		dba.setStmtString(stmt.toString());
		rs = dba.doSelect();
		bean = null;
		
		// get result set
		if (rs.next()) {
			bean = new SlideBean(
				rs.getString(1)
				, ResultSetUtil.getInteger(rs.getObject(2))
				, ResultSetUtil.getInteger(rs.getObject(3))
				, ResultSetUtil.getInteger(rs.getString(4))
				, ResultSetUtil.getInteger(rs.getObject(5))
				, ResultSetUtil.getInteger(rs.getObject(6))
				, rs.getString(7) //SlideTypeCode
				, rs.getTimestamp(8) //CreationDate
				, rs.getTimestamp(9) //EndDate
				, rs.getString(10)
				, rs.getString(11)
				, rs.getString(12)
				, ResultSetUtil.getInteger(rs.getObject(13))
				, ResultSetUtil.getInteger(rs.getObject(14)));
			bean.resetEBChangeStat();
		}
		} catch (Exception e) {
			logger.error("Errors occured obtaining Slide: " + e.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString());
			throw e;
		} finally {
			dba.closeResultSet(rs);
		}
		
		logger.debug("Method selectSlides() completed successfully");
		return bean;
	}
	
	/**
	 * Soft deletes Slide by updating its StatusCode to DELETED.
	 */
	public int deleteSlide(DBAction dba, SlideBean bean, Integer userId) throws Exception {
		StringBuffer stmt = new StringBuffer(1024);
		logger.debug("Entering method deleteSlides()");
		
		try {
			// The caller's bean is changed before the update runs, so if updateSlide throws, the
			// bean still carries DELETED status, the new end date and the modifier.
			bean.setStatusCode("DELETED");
			// The end date is the current time taken for the GMT zone from i4DateTime, converted
			// to a Timestamp.
			bean.setEndDate(new Timestamp(i4DateTime.getCurrentDate("GMT").getTime()));
			bean.setIpLastModifier(userId);
			// Reusing updateSlide gives the same WHERE clause and storyboard check as a normal
			// update. It also rewrites every other mutable column from the bean, and the returned
			// count is zero when no row matched.
			int rowsAffected = updateSlide(dba, bean);
			bean.resetEBChangeStat();
			logger.debug("Method deleteSlide() completed successfully");
			logger.debug(rowsAffected + " rows updated");
		return rowsAffected;
		
		} catch (Exception e) {
			logger.error("Errors occured deleting from Slide: " + e.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString());
			throw e;
		}
	}

	/**
	 * Updates the Slide table setting the
	 * status code to ARCHIVED, and setting the end date to the given timestamp,
	 * for all Slides of the given storyboard.
	 */
	public int archiveSlideBeans(DBAction dba, Integer storyboardId, Timestamp endDate) throws Exception {
		StringBuffer stmt = new StringBuffer(1024);
		logger.debug("Entering method archiveSlideBean()");
		
		try {
		
		stmt = new StringBuffer(1024);
		stmt.append("UPDATE Slide \n");
		// Every slide of the storyboard is archived regardless of its current status, DELETED ones
		// included, and all receive the same endDate.
		stmt.append("SET StatusCode = ");stmt.append(UtilString.toSQL("ARCHIVED"));
		stmt.append(", EndDate = ");stmt.append(UtilString.toSQL(endDate));
		stmt.append("\n WHERE StoryboardId = ");stmt.append(UtilString.toSQL(storyboardId));
		stmt.append("\n");
						
		if (logger.isDebugEnabled()) logger.debug("Slide update SQL: \n" + stmt.toString() + "\n");

		dba.setStmtString(stmt.toString());
		int rowsAffected = dba.doUpdate();
	
		logger.debug("Method archiveSlideBean() - number rows updated" + rowsAffected);
		return rowsAffected;
		
		} catch (Exception e) {
			logger.error("Errors occured updating Slide: " + e.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString());
			throw e;
		}
	}
	
	/**
	 * Hard deletes all Slides that have StoryboardId 
	 * of the argument and a StatusCode = ARCHIVED.
	 */
	public void deleteArchiveSlides(DBAction dba, Integer storyboardId) throws Exception {
		StringBuffer stmt = new StringBuffer(1024);		
		ResultSet rs = null;
		logger.debug("Entering method deleteArchiveSlides()");
		
		try {
		// Removes rows permanently, but only those already set to ARCHIVED, for example by
		// archiveSlideBeans. Slides in any other status in the storyboard are left in place.
		stmt.append("DELETE FROM Slide\n");
		stmt.append("WHERE StoryboardId = "); stmt.append(UtilString.toSQL(storyboardId));
		stmt.append("\nAND StatusCode = 'ARCHIVED'\n");
						
		if (logger.isDebugEnabled()) logger.debug("Storyboard SELECT SQL: \n" + stmt.toString() + "\n");

		dba.setStmtString(stmt.toString());
		// The row count from doUpdate is discarded, so callers cannot tell how many slides were
		// removed.
		dba.doUpdate();
		logger.debug("Method deleteArchiveSlides() completed successfully");
		
		} catch (Exception e) {
			logger.error("Errors occured obtaining Storyboard: " + e.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString());
			throw e;
		} finally {
			dba.closeResultSet(rs);
		}
	}
	
}
