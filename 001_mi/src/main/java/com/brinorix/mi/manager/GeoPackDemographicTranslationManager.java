/*
 * Reads and writes rows of the GeoPackDemographicTranslation table, which holds one TranslatedText
 * per PackDemographicUUID and LanguageCode pair. Each method builds a single SQL string from bean
 * values passed through UtilString.toSQL, sets it on the caller's DBAction and runs it with
 * doSelect, doInsert or doUpdate. Select methods map rows by position into
 * GeoPackDemographicTranslationBean objects and close the ResultSet in a finally block. Errors are
 * logged together with the statement text and rethrown. Rows can be removed one language at a time
 * or for every language of a demographic at once.
 */
package com.brinorix.mi.manager;

import com.brinorix.mi.data.GeoPackDemographicTranslationBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.UtilString;

import java.sql.ResultSet;
import java.util.ArrayList;

import org.apache.log4j.Category;

public class GeoPackDemographicTranslationManager {

	private static final String revisionId = "$Id: GeoPackDemographicTranslationManager.java,v 1.3 2014/06/05 04:12:22 devuser Exp $";
	
	static Category logger = Category.getInstance(GeoPackDemographicTranslationManager.class.getName());


	/**
	 * Fetches the single translation for the bean's PackDemographicUUID and LanguageCode,
	 * returning a new bean or null when that pair has no row.
	 */
	public GeoPackDemographicTranslationBean selectGeoPackDemographicTranslation(DBAction dba, GeoPackDemographicTranslationBean bean) throws Exception {
		StringBuffer query = new StringBuffer(1024);
		ResultSet rs = null;

		logger.debug("Entering method selectGeoPackDemographicTranslation()");

		try {
			// Both key columns are matched, so a demographic with translations in several
			// languages yields just the requested one.
			query.append(
				"SELECT PackDemographicUUID, LanguageCode, TranslatedText\n"
					+ "FROM GeoPackDemographicTranslation\n"
					+ "WHERE PackDemographicUUID = " + UtilString.toSQL(bean.getPackDemographicUUID())
					+ "   AND LanguageCode = " + UtilString.toSQL(bean.getLanguageCode()));            

			if (logger.isDebugEnabled()) {
				logger.debug("GeoPackDemographicTranslation SELECT SQL: \n" + query.toString() + "\n");
			}

			dba.setStmtString(query.toString());
			rs = dba.doSelect();

			GeoPackDemographicTranslationBean result = null;

			if (rs.next()) {
				// Columns are read by position in SELECT order: PackDemographicUUID, LanguageCode,
				// then TranslatedText.
				result = new GeoPackDemographicTranslationBean(rs.getString(1) ,rs.getString(2) ,rs.getString(3)  );
				result.resetEBChangeStat();
			}

			logger.debug("Method selectGeoPackDemographicTranslation() completed successfully");
			return result;

		} catch (Exception e) {
			logger.error("Errors occured obtaining GeoPackDemographicTranslationBean: " + e.getMessage());
			logger.error("SQL Stmt: \n" + query.toString());
			throw e;
		} finally {
			dba.closeResultSet(rs);
		}
	}

	
	/**
	 * Returns translations of one demographic as a list, empty when none match; only the UUID and,
	 * when set, the language code of selectBean are used.
	 */
	public ArrayList<GeoPackDemographicTranslationBean> selectGeoPackDemographicTranslations(DBAction dba, GeoPackDemographicTranslationBean selectBean) throws Exception {
		StringBuffer query = new StringBuffer(1024);
		ResultSet rs = null;

		logger.debug("Entering method selectGeoPackDemographicTranslations()");

		try {
			query.append(
				"SELECT PackDemographicUUID, LanguageCode, TranslatedText\n"
					+ "FROM GeoPackDemographicTranslation\n"
					+ "WHERE PackDemographicUUID = " + UtilString.toSQL(selectBean.getPackDemographicUUID()));
			
			// The language filter is optional: with UUID X stored in "en" and "fr", a null
			// language code returns both rows, while "fr" returns one.
			if (selectBean.getLanguageCode() != null) {
				query.append(
					            "   AND LanguageCode = " + UtilString.toSQL(selectBean.getLanguageCode()));				
			}
			
			if (logger.isDebugEnabled()) {
				logger.debug("GeoPackDemographicTranslation SELECT SQL: \n" + query.toString() + "\n");
			}

			dba.setStmtString(query.toString());
			rs = dba.doSelect();

			ArrayList<GeoPackDemographicTranslationBean> result = new ArrayList<GeoPackDemographicTranslationBean>();
			GeoPackDemographicTranslationBean bean = null;

			while (rs.next()) {
				bean = new GeoPackDemographicTranslationBean(rs.getString(1) ,rs.getString(2) ,rs.getString(3)  );
				bean.resetEBChangeStat();
				result.add(bean);
			}

			logger.debug("Method selectGeoPackDemographicTranslations() completed successfully");
			logger.debug(result.size() + " rows returned");
			return result;

		} catch (Exception e) {
			logger.error("Errors occured obtaining GeoPackDemographicTranslationBeans: " + e.getMessage());
			logger.error("SQL Stmt: \n" + query.toString());
			throw e;

		} finally {
			dba.closeResultSet(rs);
		}
	}


	/**
	 * Writes all three columns; a second insert of the same UUID and language pair fails or
	 * succeeds according to the table's constraints, and any error is rethrown.
	 */
	public void insertGeoPackDemographicTranslation(DBAction dba, GeoPackDemographicTranslationBean bean) throws Exception {
		StringBuffer stmt = new StringBuffer(1024);

		logger.debug("Entering method insertGeoPackDemographicTranslation()");

		try {
			stmt.append(
			    "INSERT INTO GeoPackDemographicTranslation ("
					+ "   PackDemographicUUID, LanguageCode, TranslatedText ) VALUES (\n" +
				  UtilString.toSQL(bean.getPackDemographicUUID()) + "," +
				  UtilString.toSQL(bean.getLanguageCode()) + "," +
				  UtilString.toSQL(bean.getTranslatedText()) + ")");

			if (logger.isDebugEnabled()) {
				logger.debug("GeoPackDemographicTranslation INSERT SQL: \n" + stmt.toString() + "\n");
			}

			dba.setStmtString(stmt.toString());
			dba.doInsert();

			logger.debug("Method insertGeoPackDemographicTranslation() completed successfully");

		} catch (Exception e) {
			logger.error("Errors occured inserting into GeoPackDemographicTranslation: " + e.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString());
			throw e;
		}
	}


	/**
	 * Changes only TranslatedText; both keys stay in the WHERE clause, so the returned count is 0
	 * when the pair does not exist yet.
	 */
	public int updateGeoPackDemographicTranslation(DBAction dba, GeoPackDemographicTranslationBean bean) throws Exception {
		StringBuffer stmt = new StringBuffer(1024);
		int rowsUpdated = 0;

		logger.debug("Entering method updateGeoPackDemographicTranslation()");

		try {
			stmt.append("UPDATE GeoPackDemographicTranslation \n"
					+ "SET "
					+ "TranslatedText = " + UtilString.toSQL(bean.getTranslatedText()) 
					+ "\n"
					+ "WHERE PackDemographicUUID = " + UtilString.toSQL(bean.getPackDemographicUUID())
					+ "   AND LanguageCode = " + UtilString.toSQL(bean.getLanguageCode())
			);

			if (logger.isDebugEnabled()) {
				logger.debug("GeoPackDemographicTranslation UPDATE SQL: \n" + stmt.toString() + "\n");
			}

			dba.setStmtString(stmt.toString());
			rowsUpdated = dba.doUpdate();

			logger.debug("Method updateGeoPackDemographicTranslation() completed successfully");
			logger.debug(rowsUpdated + " rows updated");
			return rowsUpdated;

		} catch (Exception e) {
			logger.error("Errors occured updating GeoPackDemographicTranslation: " + e.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString());
			throw e;
		}
	}

	
	/**
	 * Removes the one translation matching both PackDemographicUUID and LanguageCode and returns
	 * how many rows doUpdate reports deleted.
	 */
	public int deleteGeoPackDemographicTranslation(DBAction dba, GeoPackDemographicTranslationBean bean) throws Exception {
		StringBuffer stmt = new StringBuffer(1024);
		int rowsDeleted = 0;

		logger.debug("Entering method deleteGeoPackDemographicTranslation()");

		try {
			stmt.append(
			    "DELETE FROM GeoPackDemographicTranslation\n"
					+ "WHERE PackDemographicUUID = " + UtilString.toSQL(bean.getPackDemographicUUID())
					+ "   AND LanguageCode = " + UtilString.toSQL(bean.getLanguageCode()));      

			if (logger.isDebugEnabled()) {
				logger.debug("GeoPackDemographicTranslation DELETE SQL: \n" + stmt.toString() + "\n");
			}

			dba.setStmtString(stmt.toString());
			rowsDeleted = dba.doUpdate();

			logger.debug("Method deleteGeoPackDemographicTranslation() completed successfully");
			logger.debug(rowsDeleted + " rows deleted");
			return rowsDeleted;

		} catch (Exception e) {
			logger.error("Errors occured deleting from GeoPackDemographicTranslation: " + e.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString());
			throw e;
		}
	}

	
	/**
	 * Removes every language's translation for one demographic, taking the UUID as a plain string
	 * instead of a bean; the count covers all languages, for example 2 when "en" and "fr" rows
	 * exist.
	 */
	public int deleteGeoPackDemographicTranslationsByPackDemographicUUID(DBAction dba, String packDemographicUuid) throws Exception {
		StringBuffer stmt = new StringBuffer(1024);
		int rowsDeleted = 0;

		logger.debug("Entering method deleteGeoPackDemographicTranslationsByPackDemographicUUID()");

		try {
			// The newline between "=" and the value is plain whitespace to the database, so the
			// WHERE clause still compares PackDemographicUUID with the given value.
			stmt.append(
			    "DELETE FROM GeoPackDemographicTranslation\n"
					+ "WHERE PackDemographicUUID = \n" + UtilString.toSQL(packDemographicUuid));	

			if (logger.isDebugEnabled()) {
				logger.debug("GeoPackDemographicTranslation DELETE SQL: \n" + stmt.toString() + "\n");
			}

			dba.setStmtString(stmt.toString());
			rowsDeleted = dba.doUpdate();

			logger.debug("Method deleteGeoPackDemographicTranslationsByPackDemographicUUID() completed successfully");
			logger.debug(rowsDeleted + " rows deleted");
			return rowsDeleted;

		} catch (Exception e) {
			logger.error("Errors occured deleting from GeoPackDemographicTranslation: " + e.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString());
			throw e;
		}
	}
}
