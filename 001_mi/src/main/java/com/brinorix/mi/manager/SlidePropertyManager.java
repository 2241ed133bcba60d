package com.brinorix.mi.manager;

import com.brinorix.mi.data.SlidePropertyBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.ResultSetUtil;
import com.brinorix.util.UtilString;
import com.brinorix.util.i4DateTime;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Category;

/**
 * Class to access table SlideProperty
 */
public class SlidePropertyManager {

	// for issuing debug/error messages during execution
	static Category logger = Category.getInstance(SlidePropertyManager.class
			.getName());

	/**
	 * Insert method to do the insert operation on SlideProperty record
	 */
	public void insertSlideProperty(DBAction dba, SlidePropertyBean slidePropertyBean)
			throws Exception {
		StringBuffer stmt = new StringBuffer(1024);

		logger.debug("Entering method insertSlideProperty()");

		try {
			/* make the insert statement into a string */
			stmt = new StringBuffer(1024);
			// All nine columns are written from the bean, so fields left null are stored as
			// whatever toSQL renders for null.
			stmt.append("INSERT INTO SlideProperty (\n");
			stmt.append(
					"   StoryboardId, SlideId, FormatLevelType, FormatLevelId, FormatKey, FormatValue, CreationDate, EndDate, StatusCode) VALUES (\n")
					.append(UtilString.toSQL(slidePropertyBean.getStoryboardId()))
					.append(",\n")
					.append(UtilString.toSQL(slidePropertyBean.getSlideId()))
					.append(",\n")
					.append(UtilString.toSQL(slidePropertyBean
							.getFormatLevelType()))
					.append(",\n")
					.append(UtilString.toSQL(slidePropertyBean
							.getFormatLevelId()))
					.append(",\n")
					.append(UtilString.toSQL(slidePropertyBean.getFormatKey()))
					.append(",\n")
					.append(UtilString.toSQL(slidePropertyBean.getFormatValue()))
					.append(",\n")
					.append(UtilString.toSQL(slidePropertyBean.getCreationDate()))
					.append(",\n")
					.append(UtilString.toSQL(slidePropertyBean.getEndDate()))
					.append(",\n")
					.append(UtilString.toSQL(slidePropertyBean.getStatusCode()))
					.append(")\n");

			if (logger.isDebugEnabled()) {
				logger.debug("SlideProperty INSERT SQL: \n" + stmt.toString()
						+ "\n");
			}
			dba.setStmtString(stmt.toString());
			dba.doInsert();
			// The change flag is reset only after a successful insert; on failure the exception is
			// logged with the SQL and rethrown, and the bean stays marked as modified.
			slidePropertyBean.resetEBChangeStat();

			logger.debug("Method insertSlideProperty() completed successfully");
		} catch (Exception e) {
			logger.error("Errors occured inserting into SlideProperty: "
					+ e.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString());
			throw e;
		}
	}

	/**
	 * Update method to do the update operation on SlideProperty record
	 */
	public int updateSlideProperty(DBAction dba,
								   SlidePropertyBean slidePropertyBean)
			throws Exception {
		// Matches on the bean's own level type and id, and only rows in DRAFT status.
		return updateSlideProperty(dba, slidePropertyBean, null, null, null);
	}

	/**
	 * Update method to do the update operation on SlideProperty record
	 */
	public int updateSlideProperty(DBAction dba,
								   SlidePropertyBean slidePropertyBean, String prevStatus) throws Exception {
		// Matches on the bean's own level type and id, and only rows whose current status equals
		// prevStatus, or DRAFT when it is null.
		return updateSlideProperty(dba, slidePropertyBean, null, null, prevStatus);
	}

	/**
	 * Update method to do the update operation on SlideProperty record
	 */
	public int updateSlideProperty(DBAction dba,
								   SlidePropertyBean slidePropertyBean, String prevFormatLevelType,
								   Integer prevFormatLevelId, String prevStatus) throws Exception {

		int rowsAffected = 0;
		StringBuffer stmt = new StringBuffer(1024);

		logger.debug("Entering method updateSlideProperty()");

		try {
			stmt
					.append("UPDATE SlideProperty \n")
					.append("SET FormatValue = ")
					.append(UtilString.toSQL(slidePropertyBean.getFormatValue()));

			// FormatLevelId is only moved when both previous values are given, because only then
			// does the WHERE clause below match on the old level. Otherwise it is set to the value
			// it is already matched on.
			if (prevFormatLevelType != null && prevFormatLevelId != null) {
				stmt.append(", FormatLevelId = ").append(
						UtilString.toSQL(slidePropertyBean.getFormatLevelId()));
			}

			// A null EndDate leaves the stored end date as it is; this update cannot clear it.
			if (slidePropertyBean.getEndDate() != null) {
				stmt.append(", EndDate = ").append(
						UtilString.toSQL(slidePropertyBean.getEndDate()));
			}

			stmt.append(", FormatLevelType =").append(
					UtilString.toSQL(slidePropertyBean.getFormatLevelType()));
			
			stmt.append(", StatusCode = ").append(
					UtilString.toSQL(slidePropertyBean.getStatusCode()));
			
			stmt.append("\n").append("WHERE StoryboardId = ").append(
																	  UtilString.toSQL(slidePropertyBean.getStoryboardId())).append(
																	  " AND SlideId = ").append(
																	  UtilString.toSQL(slidePropertyBean.getSlideId()))
					.append(" AND FormatKey = ").append(
														 UtilString.toSQL(slidePropertyBean.getFormatKey()));

			if (prevFormatLevelType != null && prevFormatLevelId != null) {
				stmt.append(" AND FormatLevelId = ").append(
						UtilString.toSQL(prevFormatLevelId));
				stmt.append(" AND FormatLevelType = ").append(
						UtilString.toSQL(prevFormatLevelType));
			} else {
				stmt.append(" AND FormatLevelId = ").append(
						UtilString.toSQL(slidePropertyBean.getFormatLevelId())
				);			
				stmt.append(" AND FormatLevelType = ").append(
				UtilString.toSQL(slidePropertyBean.getFormatLevelType())
				);
				
			}
			// With no previous status only DRAFT rows match. If nothing matches, 0 is returned and
			// no exception is thrown.
			if(prevStatus != null) {
				stmt.append(" AND StatusCode = ").append(UtilString.toSQL(prevStatus)).append(" ");
			} else {
				stmt.append(" AND StatusCode = 'DRAFT'");
			}
				
			if (logger.isDebugEnabled())
				logger.debug("SlideProperty update SQL: \n" + stmt.toString()
						+ "\n");

			//	execute the update
			dba.setStmtString(stmt.toString());
			rowsAffected = dba.doUpdate();
			// The change flag is reset only after the update succeeds; when doUpdate throws, the
			// bean stays marked as modified.
			slidePropertyBean.resetEBChangeStat(); //this statement is very important, because EB's modified flag is reset = false

			logger.debug("Method updateSlideProperty() completed successfully");

		} catch (Exception e) {
			logger.error("Errors occured updating SlideProperty: "
					+ e.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString());
			throw e;
		}

		return rowsAffected;
	}

	/**
	 * Update method to update the link between reports and slides
	 * @param dba
	 * @param prevFormatLevelId
	 * @param currFormatLevelId
	 * @return number of rows updated
	 * @throws Exception
	 */
	public int updateSlideProperties(DBAction dba, Integer prevFormatLevelId,
									 Integer currFormatLevelId) throws Exception {

		int rowsAffected = 0;
		StringBuffer stmt = new StringBuffer(1024);

		logger.debug("Entering method updateSlideProperties()");

		try {
			// Repoints every REPORT link to the old id in all storyboards and in any status.
			stmt.append("UPDATE SlideProperty\n").append("SET FormatLevelId = ").append(
					UtilString.toSQL(currFormatLevelId)).append("\n").append(
																			 "WHERE FormatLevelType = 'REPORT'\n").append(
																			 "AND FormatLevelId = ").append(
																			 UtilString.toSQL(prevFormatLevelId))
					.append("\n");

			if (logger.isDebugEnabled())
				logger.debug("SlideProperty update SQL: \n" + stmt.toString()
						+ "\n");

			//	execute the update
			dba.setStmtString(stmt.toString());
			rowsAffected = dba.doUpdate();

			logger.debug("Method updateSlideProperty() completed successfully");
			logger.debug(rowsAffected + " rows updated");
		} catch (Exception e) {
			logger.error("Errors occured updating SlideProperty: "
					+ e.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString());
			throw e;
		}

		return rowsAffected;
	}

	/**
	 * Update method to update the link between linked filters and slides
	 * 
	 * @param dba
	 * @param prevFormatLevelId
	 * @param currFormatLevelId
	 * @return number of rows updated and re-inserted
	 * @throws Exception
	 */
	public int updateSlideFilterProperties(DBAction dba, Integer prevFormatLevelId,
										   Integer currFormatLevelId) throws Exception {

		int rowsAffected = 0;
		StringBuffer stmt = new StringBuffer(1024);
		ResultSet rs = null;

		logger.debug("Entering method updateSlideFilterProperties()");

		try {
			// This first pass only repoints rows whose FormatLevelId names the old filter; links
			// that hold the old id in FormatValue are handled below by delete and reinsert.
			stmt.append("UPDATE SlideProperty\n").append("SET FormatLevelId = ").append(
					UtilString.toSQL(currFormatLevelId.toString())).append(
					"\n").append("WHERE FormatLevelType = 'LINKEDFILTER'\n")
					.append("AND FormatLevelId = ").append(
														   UtilString.toSQL(prevFormatLevelId.toString())).append("\n");

			if (logger.isDebugEnabled())
				logger.debug("SlideProperty update SQL: \n" + stmt.toString()
						+ "\n");

			// 	execute the update
			dba.setStmtString(stmt.toString());
			rowsAffected = dba.doUpdate();

			// 	Select out all records to check which, if any, need to be updated
			stmt = new StringBuffer(1024);
			stmt.append("SELECT StoryboardId, SlideId, FormatValue\n").append("FROM SlideProperty\n").append(
					"WHERE FormatLevelType = 'LINKEDFILTER'\n").append(
							"AND StatusCode != 'DELETED'\n");

			if(logger.isDebugEnabled())
				logger.debug("SlideProperty update SQL: \n" + stmt.toString() + "\n");

			dba.setStmtString(stmt.toString());
			rs = dba.doSelect();

			Map<String, Integer[]> lStoryboardSlideMap = new HashMap<String, Integer[]>();
			while(rs.next())
	        {
	            Integer lStoryboardId = ResultSetUtil.getInteger(rs.getObject(1));
	            Integer lSlideId = ResultSetUtil.getInteger(rs.getObject(2));
	            String lFormatValue = rs.getString(3);

	            // if the link needs to be updated then mark it as so in the hashmap
	            if(prevFormatLevelId.toString().equals(lFormatValue))
	            	lStoryboardSlideMap.put(lStoryboardId+"|"+lSlideId, new Integer[]{
	            			lStoryboardId, lSlideId});
	        }
	        // The result set is closed and nulled before the loop reuses dba for more statements,
	        // so the finally block does not close it a second time.
	        dba.closeResultSet(rs);
	        rs = null;
			
	        // 	for each of the records to be updated, fetch and replace the property records
	        List<SlidePropertyBean> lSpList = null;
	        for(Integer[] lStorySlideArray : lStoryboardSlideMap.values())
	        {
	        	// 	retrieve the records that need to be changed
	        	lSpList = querySlideProperties(dba, lStorySlideArray[0], lStorySlideArray[1], 
	        			"LINKEDFILTER", null, null);
	        	
	        	// 	delete all the records for this storyboard/slide
	        	deleteSlidePropertiesOfType(dba, lStorySlideArray[0], lStorySlideArray[1], 
	        			"LINKEDFILTER");
	        	
	        	// 	insert all the records back in
	        	for(SlidePropertyBean lSpBean : lSpList)
	        	{
	        		// Only values equal to the old id change, e.g. with old 12 and new 15 the
	        		// value "12" becomes "15"; every other row goes back unchanged. The returned
	        		// count adds every reinserted row to the rows updated above, changed or not.
	        		if(prevFormatLevelId.toString().equals(lSpBean.getFormatValue()))
		        		lSpBean.setFormatValue(currFormatLevelId.toString());
	        		insertSlideProperty(dba, lSpBean);
	        		rowsAffected++;
	        	}
	        }

			logger.debug("Method updateSlideFilterProperties() completed successfully");
			logger.debug(rowsAffected + " rows updated");
		} catch (Exception e) {
			logger.error("Errors occured updating SlideProperty: "
					+ e.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString());
			throw e;
		} finally {
			if(rs != null)
				dba.closeResultSet(rs);
		}

		return rowsAffected;
	}

	/**
	 * set slide property record(s) to archived
	 * 
	 * @param dba
	 * @param storyboardId
	 * @param endDate
	 * @param creatorIndivId
	 * @return number of rows updated
	 * @throws Exception
	 */
	public int archiveSlideProperty(DBAction dba, Integer storyboardId,
									Timestamp endDate, Integer creatorIndivId) throws Exception {
		int rowsAffected = 0;
		StringBuffer stmt = new StringBuffer(1024);

		logger.debug("Entering method archiveSlideProperty()");

		try {
			stmt.append("UPDATE SlideProperty \n");
			// Only OPEN rows become ARCHIVED; DRAFT and DELETED rows of the storyboard are not
			// touched.
			stmt.append("SET StatusCode = ").append(
					UtilString.toSQL("ARCHIVED"));
			stmt.append(", EndDate = ").append(UtilString.toSQL(endDate));
			stmt.append(" WHERE StoryboardId = ").append(
					UtilString.toSQL(storyboardId));
			stmt.append(" AND StatusCode = 'OPEN'");

			if (logger.isDebugEnabled()) {
				logger.debug("Storyboard update SQL: \n" + stmt.toString()
						+ "\n");
			}

			// make changes
			dba.setStmtString(stmt.toString());
			rowsAffected = dba.doUpdate();
			logger.debug("Method archiveSlideProperty() - number rows updated"
					+ rowsAffected);

		} catch (Exception e) {
			logger.error("Errors occured updating Storyboard: "
					+ e.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString());
			throw e;
		}

		return rowsAffected;

	}

	/**
	 * select a group of SlidePropertyBeans by storyboard, slide and formatLevel the beans belong
	 * to.
	 * 
	 * @param dba
	 * @param storyboardId
	 * @param slideId
	 * @param statusCode
	 * @return list of SlidePropertyBean
	 * @throws Exception
	 */
	public List<SlidePropertyBean> selectSlidePropertiesSlide(DBAction dba,
															  Integer storyboardId, Integer slideId, String statusCode)
			throws Exception {
		// Slide-level properties are found by putting the slide id in FormatLevelId, not SlideId,
		// which is left unfiltered.
		return querySlideProperties(dba, storyboardId, null,
				"SLIDE", slideId, statusCode);
	}

	/**
	 * select a group of SlidePropertyBeans by storyboard and section the beans belong to.
	 * 
	 * @param dba
	 * @param storyboardId
	 * @param sectionId
	 * @param statusCode
	 * @return list of SlidePropertyBean
	 * @throws Exception
	 */
	public List<SlidePropertyBean> selectSlidePropertiesSection(DBAction dba,
																Integer storyboardId, Integer sectionId, String statusCode)
			throws Exception {
		return querySlideProperties(dba, storyboardId, null,
				"SECTION", sectionId, statusCode);
	}

	/**
	 * select a group of SlidePropertyBeans by storyboard, slide and format level the beans belong to.
	 * 
	 * @param dba
	 * @param storyboardId
	 * @param slideId
	 * @param formatLevelType
	 * @param formatLevelId
	 * @param statusCode
	 * @return list of SlidePropertyBean
	 * @throws Exception
	 */
	public List<SlidePropertyBean> selectSlidePropertiesComponent(DBAction dba,
			Integer storyboardId, Integer slideId, String formatLevelType,
			Integer formatLevelId, String statusCode) throws Exception {
		return querySlideProperties(dba, storyboardId, slideId,
				formatLevelType, formatLevelId, statusCode);
	}
	
	/**
	 * select the linked filter SlidePropertyBeans of a storyboard.
	 * 
	 * @param dba
	 * @param storyboardId
	 * @param statusCode
	 * @return list of SlidePropertyBean
	 * @throws Exception
	 */
	public List<SlidePropertyBean> selectSlidePropertiesLink(DBAction dba,
			Integer storyboardId, String statusCode) throws Exception {
		// Linked filter rows for the whole storyboard are read from SlideId 0 only; any status
		// other than DELETED is returned when statusCode is null.
		return querySlideProperties(dba, storyboardId, 0,
				"LINKEDFILTER", null, statusCode);
	}

	/**
	 * select a group of SlidePropertyBeans by storyboard, slide, formatLevelType, formatLevelID and/or status
	 * 
	 * @param dba
	 * @param storyboardId
	 * @param slideId
	 * @param formatLevelType
	 * @param formatLevelId
	 * @param statusCode
	 * @return list of SlidePropertyBean
	 * @throws Exception
	 */
	private List<SlidePropertyBean> querySlideProperties(DBAction dba,
			Integer storyboardId, Integer slideId, String formatLevelType,
			Integer formatLevelId, String statusCode) throws Exception {
		StringBuffer stmt = new StringBuffer(1024);
		ResultSet rset = null;
		SlidePropertyBean slidePropertyBean = null;

		logger.debug("Entering method selectSlideProperties()");

		try {
			stmt
					.append(
							"SELECT StoryboardId, SlideId, FormatLevelType, FormatLevelId, FormatKey, FormatValue, CreationDate, EndDate, StatusCode")
					.append(" \nFROM SlideProperty");

			stmt.append(" \nWHERE StoryboardId = ").append(storyboardId);
			stmt.append(" \nAND FormatLevelType = ").append(UtilString.toSQL(formatLevelType))
					.append(" ");
			// DELETED rows are always left out, so passing "DELETED" as statusCode returns an
			// empty list.
			stmt.append("\n AND StatusCode <> 'DELETED'");

			if (formatLevelId != null)
				stmt.append(" \nAND FormatLevelId = ").append(formatLevelId);
			if (statusCode != null)
				stmt.append("\n AND StatusCode=").append(UtilString.toSQL(statusCode)).append(
						" ");
			// A null slideId returns rows for every slide of the storyboard.
			if (slideId != null)
				stmt.append(" \nAND SlideId = ").append(slideId);

			if (logger.isDebugEnabled()) {
				logger.debug("SlideProperty SELECT SQL: \n" + stmt.toString()
						+ "\n");
			}

			dba.setStmtString(stmt.toString());
			rset = dba.doSelect();

			List<SlidePropertyBean> spList = new ArrayList<SlidePropertyBean>();
			while (rset.next()) {
				slidePropertyBean = new SlidePropertyBean(
						ResultSetUtil.getInteger(rset.getObject(1)),
						ResultSetUtil.getInteger(rset.getObject(2)), rset
								.getString(3), ResultSetUtil.getInteger(rset
								.getObject(4)), rset.getString(5), rset
								.getString(6), rset.getTimestamp(7), rset
								.getTimestamp(8), rset.getString(9));
				// Beans just loaded from the table start out as unmodified.
				slidePropertyBean.resetEBChangeStat();
				spList.add(slidePropertyBean);
			}

			logger.debug("Method selectSlideProperties() completed successfully");

			return spList;
		} catch (Exception e) {
			logger.error("Errors occured obtaining SlideProperty: "
					+ e.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString());
			throw e;
		} finally {
			dba.closeResultSet(rset);
		}
	}

	/**
	 * Select all records that are part of the global filter
	 */
	public List<SlidePropertyBean> selectGlobalFilterProperties(DBAction dba)
			throws Exception {
		StringBuffer stmt = new StringBuffer(1024);
		ResultSet rset = null;
		SlidePropertyBean slidePropertyBean = null;

		logger.debug("Entering method selectGlobalFilterProperties()");

		try {
			// Reads across all storyboards, and with no status filter, so DELETED and ARCHIVED
			// rows are returned as well.
			stmt
					.append("SELECT StoryboardId, SlideId, FormatLevelType, FormatLevelId,\n")
					.append("   FormatKey, FormatValue, CreationDate, EndDate, StatusCode\n")
					.append("FROM SlideProperty\n").append(
							"WHERE FormatLevelType = 'SLIDE'\n").append(
							"AND FormatKey = 'SAVEDGLOBALFILTER'\n");

			if (logger.isDebugEnabled()) {
				logger.debug("SlideProperty SELECT SQL: \n" + stmt.toString()
						+ "\n");
			}

			dba.setStmtString(stmt.toString());
			rset = dba.doSelect();

			List<SlidePropertyBean> spList = new ArrayList<SlidePropertyBean>();
			while (rset.next()) {
				slidePropertyBean = new SlidePropertyBean(
						ResultSetUtil.getInteger(rset.getObject(1)),
						ResultSetUtil.getInteger(rset.getObject(2)), rset
								.getString(3), ResultSetUtil.getInteger(rset
								.getObject(4)), rset.getString(5), rset
								.getString(6), rset.getTimestamp(7), rset
								.getTimestamp(8), rset.getString(9));
				slidePropertyBean.resetEBChangeStat();
				spList.add(slidePropertyBean);
			}

			logger
					.debug("Method selectGlobalFilterProperties() completed successfully");
			logger.debug(spList.size() + " rows returned");
			return spList;
		} catch (Exception e) {
			logger.error("Errors occured obtaining SlideProperty: "
					+ e.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString());
			throw e;
		} finally {
			dba.closeResultSet(rset);
		}
	}

	/**
	 * delete a SlideProperty of dbBean by setting the status of a bean to deleted. Property
	 * can be on slide or section level
	 * 
	 * @param dba
	 * @param slidePropertyBean
	 * @param status
	 * @return number of rows updated
	 * @throws Exception
	 */
	public int deleteSlideProperty(DBAction dba, SlidePropertyBean slidePropertyBean, String status)
			throws Exception {
		//try to delete a SlidePropertyBean

		StringBuffer stmt = new StringBuffer(1024);
		int numFetched = 0;

		logger.debug("Entering method deleteSlideProperty()");

		try {
			// This is a soft delete: the bean itself gets a GMT end date and status DELETED before
			// the update, and keeps them even when the update fails or matches no row. status is
			// the status the stored row must have now, with null meaning DRAFT.
			slidePropertyBean.setEndDate(new Timestamp(i4DateTime
					.getCurrentDate("GMT").getTime()));
			slidePropertyBean.setStatusCode("DELETED");

			//get the number of affected rows
			numFetched = updateSlideProperty(dba, slidePropertyBean, status);
			logger.debug("Method deleteSlideProperty() completed successfully");
			logger.debug(numFetched + " rows updated");

			slidePropertyBean.resetEBChangeStat(); //this statement is very important, because of to keep EB's modified flag correct

			return numFetched;
		} catch (Exception e) {
			logger
					.error("Errors occured deleting from StoryboardPropertyManager: "
							+ e.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString());
			throw e;
		}
	}

	/**
	 * Delete all property records for a slide.
	 * @param dba
	 * @param slideId
	 * @return number of deleted rows
	 * @throws Exception
	 */
	public int deleteSlidePropertiesForSlide(DBAction dba, Integer slideId)
			throws Exception {

		StringBuffer stmt = new StringBuffer(1024);

		logger.debug("Entering method deleteSlidePropertiesForSlide()");

		try {
			// A hard delete of every row for this slide id, whatever its storyboard, type or
			// status.
			stmt.append("DELETE FROM SlideProperty\n").append("WHERE SlideId = ").append(
					UtilString.toSQL(slideId));

			logger.debug("SlideProperty DELETE SQL: \n" + stmt.toString()
					+ "\n");

			dba.setStmtString(stmt.toString());
			int numRowsDeleted = dba.doUpdate();

			logger
					.debug("Method deleteSlidePropertiesForSlide() completed successfully");

			return numRowsDeleted;
		} catch (Exception e) {
			logger.error("Errors occured deleting from SlideProperty: "
					+ e.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString());
			throw e;
		}
	}
	
	/**
	 * Delete all filter link property records for a storyboard.
	 * @param dba
	 * @param storyboardId
	 * @return number of deleted rows
	 * @throws Exception
	 */
	public int deleteFilterLinkPropertiesForStoryboard(DBAction dba, Integer storyboardId)
			throws Exception {

		StringBuffer stmt = new StringBuffer(1024);

		logger.debug("Entering method deleteFilterLinkPropertiesForStoryboard()");

		try {
			// A hard delete of the storyboard's linked filter rows in every status.
			stmt.append("DELETE FROM SlideProperty\n").append("WHERE StoryboardId = ").append(
					UtilString.toSQL(storyboardId)).append(" AND FormatLevelType = 'LINKEDFILTER'");

			logger.debug("SlideProperty DELETE SQL: \n" + stmt.toString()
					+ "\n");

			dba.setStmtString(stmt.toString());
			int numRowsDeleted = dba.doUpdate();
			
			logger.debug(numRowsDeleted + " deleted.");
			logger
					.debug("Method deleteFilterLinkPropertiesForStoryboard() completed successfully");

			return numRowsDeleted;
		} catch (Exception e) {
			logger.error("Errors occured deleting from SlideProperty: "
					+ e.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString());
			throw e;
		}
	}
	
	/**
	 * Delete all archive status components
	 * @param dba
	 * @param storyboardId
	 * @throws Exception
	 */
	public void deleteArchiveSlideProperties(DBAction dba, Integer storyboardId) throws Exception {
		StringBuffer stmt = new StringBuffer(1024);
		ResultSet rs = null;

		logger.debug("Entering method deleteArchiveSlideProperties()");

		try {
			// A hard delete limited to ARCHIVED rows; the row count is not returned.
			stmt.append("DELETE FROM SlideProperty\n");
			stmt.append("WHERE StoryboardId = ").append(UtilString.toSQL(storyboardId)).append("\n");
			stmt.append("AND StatusCode = 'ARCHIVED'\n");

			if (logger.isDebugEnabled()) {
				logger.debug("Storyboard SELECT SQL: \n" + stmt.toString()
						+ "\n");
			}

			dba.setStmtString(stmt.toString());
			dba.doUpdate();
			
			logger.debug("Method deleteArchiveSlideProperties() completed successfully");
		} catch (Exception e) {
			logger.error("Errors occured obtaining Storyboard: "
					+ e.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString());
			throw e;
		} finally {
			dba.closeResultSet(rs);
		}
	}

	/**
	 * Delete all records of a format level type for a storyboard slide
	 * @param dba
	 * @param storyboardId
	 * @param slideId
	 * @param formatLevelType
	 * @return number of deleted rows
	 * @throws Exception
	 */
	private int deleteSlidePropertiesOfType(DBAction dba, Integer storyboardId, Integer slideId, String formatLevelType) 
		throws Exception {
		
		StringBuffer stmt = new StringBuffer(1024);

		logger.debug("Entering method deleteSlideProperties()");

		try {
			// build the sql delete statement
			stmt.append("DELETE FROM SlideProperty\n")
				.append("WHERE StoryboardId = ").append(UtilString.toSQL(storyboardId)).append("\n")
				.append("AND SlideId = ").append(UtilString.toSQL(slideId)).append("\n")
				.append("AND FormatLevelType = ").append(UtilString.toSQL(formatLevelType)).append("\n");

			if (logger.isDebugEnabled())
				logger.debug("SlideProperty DELETE SQL: \n" + stmt.toString() + "\n");

			// execute the delete statement
			dba.setStmtString(stmt.toString());
			int lDeleted = dba.doUpdate();
			
			logger.debug("Method deleteSlideProperties() completed successfully");
			logger.debug(lDeleted+" rows deleted");
			
			return lDeleted;
		}catch (Exception e) {
			logger.error("Errors occured deleting SlideProperty: " + e.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString());
			throw e;
		}
	}
}
