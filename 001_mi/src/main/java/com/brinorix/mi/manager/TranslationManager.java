/*
 * Reads and writes rows of the TranslationText table, one statement per method, each built as text
 * from a TranslationBean's fields and run through the caller's DBAction. Each method sets its
 * statement on the DBAction with setStmtString and then runs it, so the action's statement text is
 * replaced on every call. Language codes are lowercased on every write and every comparison, so
 * stored and queried codes agree. The update, existence check and delete match on UUID, language
 * and text type plus whichever optional key columns the bean has set. Failures are logged with the
 * statement text and rethrown.
 */
package com.brinorix.mi.manager;

import com.brinorix.mi.data.TranslationBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.ResultSetUtil;
import com.brinorix.util.UtilString;

import java.sql.ResultSet;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class TranslationManager {
	
	private final static String revisionTag = "$Id: TranslationManager.java,v 1.11 2013/11/08 04:33:44 jdoe Exp $";
	private static final Logger log = Logger.getLogger(TranslationManager.class);
	
	/** 
	 * Insert the TranslationText
	 */
	public void insertTranslation(DBAction action, TranslationBean transBean) throws Exception {
		
		// Declared before the try so the catch block can log whatever statement text had been
		// built when the failure happened.
		StringBuffer sql = new StringBuffer(1024);
		
		log.debug("Entering method insertTranslations()");
		
		try {
			sql = new StringBuffer(1024);
		
			sql.append("INSERT INTO TranslationText (\n");
			// The column list fixes the order of the thirteen values appended below; a new column
			// has to be added both here and at the same position in the value list.
			sql.append("   TextType, UUID, ReportUUID, LanguageCode, GroupNumber, FilterId, ParameterId, FieldId, FieldTemplateId, CategoryCode, SubCategoryCode, IpOrg, TranslatedText) VALUES (\n");
			
			sql.append(UtilString.toSQL(transBean.getTextType()));
			sql.append(",\n");
			sql.append(UtilString.toSQL(transBean.getUUID()));
			sql.append(",\n");
			sql.append(UtilString.toSQL(transBean.getReportUUID()));
			sql.append(",\n");
			// The language code is stored lowercased, matching the lowercased comparisons in the
			// select, update, check and delete methods; for example "EN" is written as "en". A
			// null code throws NullPointerException here, before any SQL runs.
			sql.append(UtilString.toSQL(transBean.getLanguageCode().toLowerCase()));
			sql.append(",\n");
			sql.append(UtilString.toSQL(transBean.getGroupNumber()));
			sql.append(",\n");
			sql.append(UtilString.toSQL(transBean.getFilterId()));
			sql.append(",\n");
			sql.append(UtilString.toSQL(transBean.getParameterId()));
			sql.append(",\n");
			sql.append(UtilString.toSQL(transBean.getFieldId()));
			sql.append(",\n");
			sql.append(UtilString.toSQL(transBean.getFieldTemplateId()));
			sql.append(",\n");
			sql.append(UtilString.toSQL(transBean.getCategoryCode()));
			sql.append(",\n");
			sql.append(UtilString.toSQL(transBean.getSubCategoryCode()));
			sql.append(",\n");
			sql.append(UtilString.toSQL(transBean.getIpOrg()));
			sql.append(",\n");
			// Text longer than 4000 characters is cut to its first 4000 before being written, and
			// the cut text is stored back into the caller's bean. After a 4500-character text is
			// inserted, the bean holds only 4000 characters. A null text throws
			// NullPointerException at length().
			if (transBean.getTranslatedText().length() > 4000) {
				transBean.setTranslatedText(transBean.getTranslatedText().substring(0,4000));
			}
			sql.append(UtilString.toSQL(transBean.getTranslatedText()));
			sql.append(")\n");
			
			if (log.isDebugEnabled()) {
				log.debug("Translations INSERT SQL: \n" + sql.toString() + "\n");
			}
		
			// The statement text is set on the shared DBAction first, and doInsert then runs it,
			// so these two calls must stay in this order.
			action.setStmtString(sql.toString());
			action.doInsert();
			
			log.debug("Method insertTranslation() completed successfully");
			
		} catch (Exception e) {
			// The statement, whether complete or only partly built, is logged, and the same
			// exception is rethrown unchanged to the caller.
			log.error("Errors occured inserting into TranslationText: " + e.getMessage());
			log.error("SQL Stmt: \n" + sql.toString());
			throw e;
		} 
	
	} 
	
	/** 
	 * select the TranslationTexts by UUID and optional LanguageCode
	 */
	public ArrayList<TranslationBean> selectTranslations(DBAction action, String script, String languageCode) throws Exception {
		
		StringBuffer sql = new StringBuffer(1024);
		ResultSet rs = null;
		ArrayList<TranslationBean> transBeans = new ArrayList<TranslationBean>();
		TranslationBean transBean = null;
		
		log.debug("Entering method selectTranslations()");
		
		try {
			
			sql.append("SELECT TextType, UUID, ReportUUID, LanguageCode,\n");
			sql.append("   GroupNumber, FilterId, ParameterId, FieldId, FieldTemplateId,\n");
			sql.append("   CategoryCode, SubCategoryCode, IpOrg, TranslatedText\n");
			sql.append(" FROM TranslationText\n");
			sql.append(" WHERE UUID = ");
			// The script argument is compared to the UUID column, so every row whose UUID equals
			// it is returned.
			sql.append(UtilString.toSQL(script));
			
			// A null languageCode leaves out the language filter, so the translations for that
			// UUID in every language come back; a non-null code is lowercased to match the stored
			// codes.
			if (languageCode != null) {
				
				sql.append(" AND LanguageCode = ");
				sql.append(UtilString.toSQL(languageCode.toLowerCase()));
			}
			
			if (log.isDebugEnabled()) {
				log.debug("Translations SELECT SQL: \n" + sql.toString() + "\n");
			}
			
			action.setStmtString(sql.toString());
			rs = action.doSelect();
			
			transBean = null;
			// Each row becomes one bean, read in the SELECT column order. With no rows the method
			// returns an empty list, never null.
			while (rs.next()) {
				
				transBean = new TranslationBean(rs.getString(1),
						 						rs.getString(2), // UUID
						 						rs.getString(3),
						 						rs.getString(4),
						 						ResultSetUtil.getInteger(rs.getObject(5)),
						 						ResultSetUtil.getInteger(rs.getObject(6)),
						 						ResultSetUtil.getInteger(rs.getObject(7)),
						 						ResultSetUtil.getInteger(rs.getObject(8)),
						 						ResultSetUtil.getInteger(rs.getObject(9)),
						 						rs.getString(10),
						 						rs.getString(11),
						 						ResultSetUtil.getInteger(rs.getObject(12)),
						 						rs.getString(13)
				 							   );
				// Clears the bean's change status right after loading, as the loaders in
				// WidgetCanvasManager also do, so the bean starts out matching the row.
				transBean.resetEBChangeStat();
				transBeans.add(transBean);
			}
			
			log.debug("Method selectTranslations() completed successfully");
			
			return transBeans;
			
		} catch (Exception e) {
			log.error("Errors occured obtaining Translations: " + e.getMessage());
			log.error("SQL Stmt: \n" + sql.toString());
			throw e;
		} finally {
			// Runs on both success and failure, so the result set is handed back to the DBAction
			// even when reading a row throws; rs is still null if doSelect itself failed.
			action.closeResultSet(rs);
		}
		
	}
	
	/** 
	 * Update the TranslationText
	 */
	public int updateTranslation(DBAction action, TranslationBean transBean) throws Exception {
		
		StringBuffer sql = new StringBuffer(1024);
		int rows;
		
		log.debug("Entering method updateTranslation()");
		
		try {
			sql = new StringBuffer(1024);
		
			sql.append("UPDATE TranslationText \n");
			sql.append("SET TranslatedText = ");
			// The same 4000-character cut as on insert, and it is also written back into the
			// caller's bean.
			if (transBean.getTranslatedText().length() > 4000) {
				transBean.setTranslatedText(transBean.getTranslatedText().substring(0,4000));
			}
			sql.append(UtilString.toSQL(transBean.getTranslatedText()));
			sql.append("\nWHERE TextType = ");
			sql.append(UtilString.toSQL(transBean.getTextType()));
			sql.append("\nAND UUID = ");
			// Only this method passes the UUID through UtilString.removeWhitespace; insert, check
			// and delete use the bean's UUID unchanged.
			sql.append(UtilString.toSQL(UtilString.removeWhitespace(transBean.getUUID())));
			sql.append("\nAND LanguageCode= ");
			sql.append(UtilString.toSQL(transBean.getLanguageCode().toLowerCase()));
			// Each optional key column below joins the WHERE clause only when the bean's value is
			// non-null. A null leaves that column unconstrained, so one call can update several
			// rows, and the returned count shows how many.
			if (transBean.getGroupNumber() != null ) {
				sql.append("\nAND GroupNumber = ");
				sql.append(UtilString.toSQL(transBean.getGroupNumber()));
			}
			if (transBean.getFilterId() != null ) {
				sql.append("\nAND FilterId = ");
				sql.append(UtilString.toSQL(transBean.getFilterId()));
			}
			if (transBean.getParameterId() != null ) {
				sql.append("\nAND ParameterId = ");
				sql.append(UtilString.toSQL(transBean.getParameterId()));
			}
			if (transBean.getFieldId() != null ) {
				sql.append("\nAND FieldId = ");
				sql.append(UtilString.toSQL(transBean.getFieldId()));
			}
			if (transBean.getFieldTemplateId() != null ) {
				sql.append("\nAND FieldTemplateId = ");
				sql.append(UtilString.toSQL(transBean.getFieldTemplateId()));
			}
			// Unlike checkTranslationExists and deleteTranslation, a null IpOrg adds no condition
			// here rather than IpOrg IS NULL, so rows with any IpOrg value can be updated.
			if (transBean.getIpOrg() != null ) {
				sql.append("\nAND IpOrg = ");
				sql.append(UtilString.toSQL(transBean.getIpOrg()));
			}
			if (transBean.getReportUUID() != null) {
				sql.append("\nAND ReportUUID = ");
				sql.append(UtilString.toSQL(transBean.getReportUUID()));
			}
			if (transBean.getCategoryCode() != null) {
				sql.append("\nAND CategoryCode = ");
				sql.append(UtilString.toSQL(transBean.getCategoryCode()));
			}
			if (transBean.getSubCategoryCode() != null) {
				sql.append("\nAND SubCategoryCode = ");
				sql.append(UtilString.toSQL(transBean.getSubCategoryCode()));
			}
			sql.append("\n");
			
			if (log.isDebugEnabled()) {
				log.debug("Translations update SQL: \n" + sql.toString() + "\n");
			}
		
			action.setStmtString(sql.toString());
			// The count from doUpdate is returned as is. Zero means no row matched, and in that
			// case this method inserts nothing.
			rows = action.doUpdate();
			
			log.debug("Method updateTranslation() - number rows updated" + rows);
			
		} catch (Exception e) {
			log.error("Errors occured inserting into Translation: " + e.getMessage());
			log.error("SQL Stmt: \n" + sql.toString());
			throw e;
		} 
		
		return rows;
	
	}
	
	/**
	 * check if TranslationText exists
	 */
	public boolean checkTranslationExists(DBAction action, TranslationBean transBean) throws Exception {
		
		StringBuffer sql = new StringBuffer(1024);
		ResultSet rs = null;
		boolean exists = false;
		
		log.debug("Entering method checkTranslationExists()");
		
		try {
			
			sql.append("SELECT TextType, UUID, ReportUUID, LanguageCode,\n");
			sql.append("   GroupNumber, FilterId, ParameterId, FieldId, FieldTemplateId,\n");
			sql.append("   CategoryCode, SubCategoryCode, IpOrg, TranslatedText\n");
			sql.append(" FROM TranslationText\n");
			sql.append(" WHERE UUID = ");
			sql.append(UtilString.toSQL(transBean.getUUID()));
			
			sql.append(" AND LanguageCode = ");
			sql.append(UtilString.toSQL(transBean.getLanguageCode().toLowerCase()));
			
			// A null IpOrg is matched with IS NULL, so only rows without an IpOrg count. The
			// optional columns further down are instead left unconstrained when null.
			if (transBean.getIpOrg() == null) {
				sql.append(" AND IpOrg IS NULL");
			} else {
				sql.append(" AND IpOrg = ");
				sql.append(UtilString.toSQL(transBean.getIpOrg()));
			}
			
			sql.append(" AND TextType = ");
			sql.append(UtilString.toSQL(transBean.getTextType()));
			
			if (transBean.getReportUUID() != null ) {
				sql.append(" AND ReportUUID = ");
				sql.append(UtilString.toSQL(transBean.getReportUUID()));
			}
			if (transBean.getGroupNumber() != null ) {
				sql.append(" AND GroupNumber = ");
				sql.append(UtilString.toSQL(transBean.getGroupNumber()));
			}
			if (transBean.getFilterId() != null ) {
				sql.append(" AND FilterId = ");
				sql.append(UtilString.toSQL(transBean.getFilterId()));
			}
			if (transBean.getParameterId() != null ) {
				sql.append(" AND ParameterId = ");
				sql.append(UtilString.toSQL(transBean.getParameterId()));
			}
			if (transBean.getFieldId() != null ) {
				sql.append(" AND FieldId = ");
				sql.append(UtilString.toSQL(transBean.getFieldId()));
			}
			if (transBean.getFieldTemplateId() != null ) {
				sql.append(" AND FieldTemplateId = ");
				sql.append(UtilString.toSQL(transBean.getFieldTemplateId()));
			}
			if (transBean.getCategoryCode() != null) {
				sql.append(" AND CategoryCode = ");
				sql.append(UtilString.toSQL(transBean.getCategoryCode()));
			}
			if (transBean.getSubCategoryCode() != null) {
				sql.append(" AND SubCategoryCode = ");
				sql.append(UtilString.toSQL(transBean.getSubCategoryCode()));
			}
			
			if (log.isDebugEnabled()) {
				log.debug("Translations SELECT SQL: \n" + sql.toString() + "\n");
			}
			
			action.setStmtString(sql.toString());
			rs = action.doSelect();
			
			exists = false;
			// Only the first row matters: the loop breaks at once. exists is true when at least
			// one row matches and stays false for an empty result.
			while (rs.next()) {
				
				exists = true;
				break;
				
			}
			
			log.debug("Method checkTranslationExists() completed successfully");
			
			return exists;
			
		} catch (Exception e) {
			log.error("Errors occured obtaining Translations: " + e.getMessage());
			log.error("SQL Stmt: \n" + sql.toString());
			throw e;
		} finally {
			action.closeResultSet(rs);
		}
		
	}
	
	/** 
	 * delete the TranslationText 
	 */
	public int deleteTranslation(DBAction action, TranslationBean transBean) throws Exception {
		
		StringBuffer sql = new StringBuffer(1024);
		int rows;
		
		log.debug("Entering method deleteTranslation()");
		
		try {
			
			// Builds the same WHERE clause, in the same order, as checkTranslationExists, so this
			// deletes exactly the rows that check would find for the same bean.
			sql.append("DELETE FROM TranslationText ");
			sql.append(" WHERE UUID = ");
			sql.append(UtilString.toSQL(transBean.getUUID()));
			
			sql.append(" AND LanguageCode = ");
			sql.append(UtilString.toSQL(transBean.getLanguageCode().toLowerCase()));
			
			if (transBean.getIpOrg() == null) {
				sql.append(" AND IpOrg IS NULL");
			} else {
				sql.append(" AND IpOrg = ");
				sql.append(UtilString.toSQL(transBean.getIpOrg()));
			}
			
			sql.append(" AND TextType = ");
			sql.append(UtilString.toSQL(transBean.getTextType()));
			
			if (transBean.getReportUUID() != null ) {
				sql.append(" AND ReportUUID = ");
				sql.append(UtilString.toSQL(transBean.getReportUUID()));
			}
			if (transBean.getGroupNumber() != null ) {
				sql.append(" AND GroupNumber = ");
				sql.append(UtilString.toSQL(transBean.getGroupNumber()));
			}
			if (transBean.getFilterId() != null ) {
				sql.append(" AND FilterId = ");
				sql.append(UtilString.toSQL(transBean.getFilterId()));
			}
			if (transBean.getParameterId() != null ) {
				sql.append(" AND ParameterId = ");
				sql.append(UtilString.toSQL(transBean.getParameterId()));
			}
			if (transBean.getFieldId() != null ) {
				sql.append(" AND FieldId = ");
				sql.append(UtilString.toSQL(transBean.getFieldId()));
			}
			if (transBean.getFieldTemplateId() != null ) {
				sql.append(" AND FieldTemplateId = ");
				sql.append(UtilString.toSQL(transBean.getFieldTemplateId()));
			}
			if (transBean.getCategoryCode() != null) {
				sql.append(" AND CategoryCode = ");
				sql.append(UtilString.toSQL(transBean.getCategoryCode()));
			}
			if (transBean.getSubCategoryCode() != null) {
				sql.append(" AND SubCategoryCode = ");
				sql.append(UtilString.toSQL(transBean.getSubCategoryCode()));
			}
			
			if (log.isDebugEnabled()) {
				log.debug("TranslationText DELETE SQL: \n" + sql.toString() + "\n");
			}
			
			action.setStmtString(sql.toString());
			// Deletes go through doUpdate, whose result is the number of rows removed. When
			// optional columns are null, more than one row can be deleted.
			rows = action.doUpdate();
			
			log.debug("Method deleteTranslation() completed successfully");
			
		} catch (Exception e) {
			log.error("Errors occured deleting from deleteTranslation: " + e.getMessage());
			log.error("SQL Stmt: \n" + sql.toString());
			throw e;
		} 
		
		return rows;
		
	}
	
}
