/*
 * Reads and writes rows of the ReportView table. Each method takes a caller-supplied DBAction,
 * builds one SQL statement as text by appending values rendered with UtilString.toSQL, runs it
 * through the action and turns the rows into ReportViewBean objects, id lists, maps or search
 * beans. Most selects read the same 46 columns in the same order and pass them by position to the
 * ReportViewBean constructor, so a select list and its constructor call must always be changed
 * together. Result sets are closed in finally blocks, and the caller owns the connection except in
 * the two methods that create their own DBAction when given null. Each catch block logs the error
 * message and the SQL text, then rethrows the same exception.
 */
package com.brinorix.mi.manager;

import com.brinorix.data.AccessLevelBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ViewSearchBean;
import com.brinorix.mi.util.TranslationCache;
import com.brinorix.mi.util.ViewCache;
import com.brinorix.util.DBAction;
import com.brinorix.util.ResultSetUtil;
import com.brinorix.util.UtilString;
import com.brinorix.util.i4DateTime;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.log4j.Category;

/**
 * Instances hold no fields of their own, because every method keeps its state in local variables.
 * All shared state lives in the DBAction handed to each call and in the database, so one instance
 * can serve any number of calls in turn.
 */
public class ReportViewManager {
	private final static String VERSION_ID = "$Id: ReportViewManager.java,v 1.55 2014/08/27 06:14:18 devuser Exp $";

	/**
	 * define Log4J logger
	 */
	static Category LOG = Category.getInstance(ReportViewManager.class.getName());

	/**
	 * selectSpreadsheetReportView
	 * retrieves a single spreadsheet view from the reportview table corresponding to the
	 * parameters passed
	 * 
	 * @param action
	 * @param viewId
	 * @return ReportViewBean
	 */
	public ReportViewBean selectSpreadsheetReportView(DBAction action, Integer viewId)
		throws Exception {
		// This lookup adds two filters to the plain id lookup below: the row must have
		// ViewTypeCode SPREADSHEET and a status other than DELETED, REPLACED or ROLLEDBACK. An id
		// that exists with another type or a retired status therefore yields null rather than a
		// bean.
		StringBuffer sql	= new StringBuffer(1024);
		ResultSet results	= null;
		// Stays null when no row passes the filters, so callers must be ready for a null return.
		ReportViewBean bean	= null;
			
		LOG.debug("Entering method selectReportView()");
			
		try {
			sql.append("SELECT ViewId, ViewName, ViewDescription, ViewStatusCode,\n");
			sql.append("   DefaultFilterCode, SourceId, AccessCode, ViewTypeCode, SQLText,\n");
			sql.append("   BusinessDescription, TechnicalDescription, IpApprover, CreationDate,\n");
			sql.append("   IpCreator, IpLastModifier, LastModifiedGMTDateTime, LastModifiedDate,\n");
			sql.append("   LastModifiedTime, ParentViewId, TimeDimensionRequiredCode, DefaultCachePeriod, \n");
			sql.append("   IpTester, ImpactTestDateTime,\n");
			sql.append("   ImpactTestCode, TestSQLDateTime, TestSQLCode, ApprovedDateTime, SQLDocumentId,\n");
			sql.append("   OriginalViewId, VersionNumber, Audience, ChangeDesc, DisplayProperties,\n");
			sql.append("   ViewRowLimit, CategoryCode, ResultBuildCode, ResultUpdateCode, QuerySequence,\n");
			sql.append("   QuerySequenceType, TableSize, PublishUUID, TranslationTimestamp, TranslationStatusCode,\n");
			sql.append("   PublishTimestamp, FilterTextSuggestions, AutoRefresh\n");
			sql.append("FROM ReportView\n");
			sql.append("WHERE ViewId = ");
			// The id is written into the statement text by UtilString.toSQL instead of being bound
			// as a parameter. The newline appended next keeps the AND clauses that follow on their
			// own lines in the logged SQL.
			sql.append(UtilString.toSQL(viewId));
			sql.append("\n");
			sql.append(" AND ViewTypeCode = 'SPREADSHEET'\n");
			sql.append(" AND ViewStatusCode NOT IN ('DELETED', 'REPLACED', 'ROLLEDBACK')\n");
			
			LOG.debug("ReportView SELECT SQL: \n" + sql.toString() + "\n");
			
			action.setStmtString(sql.toString());
			// doSelect runs whatever text was last set on the action, so setStmtString must always
			// come first.
			results = action.doSelect();
			
			//if a row was returned then process into a bean 
			if ( results.next() ) {
				// The arguments are positional: argument n comes from column n of the select list
				// above. Integers and decimals are converted through ResultSetUtil from getObject,
				// while dates, timestamps and strings are read directly. Adding, removing or
				// moving a column means editing both the select list and this call in every method
				// that repeats the mapping.
				bean = new ReportViewBean(
					ResultSetUtil.getInteger(results.getObject(1)), //ViewId
					results.getString(2), //ViewName
					results.getString(3), //ViewDescription
					results.getString(4), //ViewStatusCode
					results.getString(5), //DefaultFilterCode
					ResultSetUtil.getInteger(results.getObject(6)), //SourceId
					results.getString(7), //AccessCode
					results.getString(8), //ViewTypeCode
					results.getString(9), //SQLText
					results.getString(10), //BusinessDescription
					results.getString(11), //TechnicalDescription
					ResultSetUtil.getInteger(results.getObject(12)), //IpApprover
					results.getDate(13), //CreationDate
					ResultSetUtil.getInteger(results.getObject(14)), //IpCreator
					ResultSetUtil.getInteger(results.getObject(15)), //IpLastModifier
					ResultSetUtil.getBigDecimal(results.getObject(16)), //LastModifiedGMTDateTime
					results.getDate(17), // LastModifiedDate
					ResultSetUtil.getInteger(results.getObject(18)), // LastModifiedTime
					ResultSetUtil.getInteger(results.getObject(19)), //ParentViewId
					results.getString(20), //TimeDimensionRequiredCode
					ResultSetUtil.getInteger(results.getObject(21)), //DefaultCachePeriod
					ResultSetUtil.getInteger(results.getObject(22)), //IpTester
					ResultSetUtil.getBigDecimal(results.getObject(23)), //ImpactTestDateTime
					results.getString(24), //ImpactTestCode
					ResultSetUtil.getBigDecimal(results.getObject(25)), //TestSQLDateTime
					results.getString(26), //TestSQLCode
					ResultSetUtil.getBigDecimal(results.getObject(27)), //ApprovedDateTime
					ResultSetUtil.getInteger(results.getObject(28)),	//SqlDocumentId
					ResultSetUtil.getInteger(results.getObject(29)),	//OriginalViewId
					ResultSetUtil.getInteger(results.getObject(30)),	//VersionNumber
					results.getString(31),	//Audience
					results.getString(32),	//ChangeDesc
					results.getString(33),	//DisplayProperties
					ResultSetUtil.getInteger(results.getObject(34)),	//ViewRowLimit
					results.getString(35),	//CategoryCode
					results.getString(36),	//ResultBuildCode
					results.getString(37),	//ResultUpdateCode
					ResultSetUtil.getInteger(results.getObject(38)),	//QuerySequence
					results.getString(39),	//QuerySequenceType
					ResultSetUtil.getInteger(results.getObject(40)),	//TableSize
					results.getString(41),	//PublishUUID
					results.getTimestamp(42),	//TranslationTimestamp
					results.getString(43),	//TranslationStatusCode
					results.getTimestamp(44), //PublishTimestamp
					ResultSetUtil.getBoolean(results.getObject(45)), //FilterSuggestions
					ResultSetUtil.getBoolean(results.getObject(46)) //AutoRefresh
				);
				// Called only after all 46 fields are set and before the bean leaves the method.
				// Every select in this class that builds a ReportViewBean follows this same order.
				bean.resetEBChangeStat();
			}
			
			LOG.debug("Method selectReportView() completed successfully");

		} catch(Exception e) {
			// Only the message is logged here. The original exception is then rethrown unchanged,
			// so the caller sees the same type, and the SQL text is logged as well to tie the
			// failure to the exact statement.
			LOG.error("Errors occured obtaining ReportViewBean: " + e.getMessage());
			LOG.error("SQL Stmt: \n" + sql.toString() );
			throw e;
		} finally {
			//close the result set
			action.closeResultSet(results);
		}
	
		// Returned after the finally block has closed the result set, so the bean is fully built
		// and no longer depends on the rows.
		return bean;
	}
	
	/**
	 * Looks up a view by id with no type or status filter, so rows marked DELETED, REPLACED or
	 * ROLLEDBACK come back as well. A null return means no row has that id at all.
	 */
	public ReportViewBean selectReportView(DBAction action, Integer viewId)
		throws Exception {
		StringBuffer sql	= new StringBuffer(1024);
		ResultSet results	= null;
		ReportViewBean bean	= null;
			
		LOG.debug("Entering method selectReportView()");
			
		try {
			sql.append("SELECT ViewId, ViewName, ViewDescription, ViewStatusCode,\n");
			sql.append("   DefaultFilterCode, SourceId, AccessCode, ViewTypeCode, SQLText,\n");
			sql.append("   BusinessDescription, TechnicalDescription, IpApprover, CreationDate,\n");
			sql.append("   IpCreator, IpLastModifier, LastModifiedGMTDateTime, LastModifiedDate,\n");
			sql.append("   LastModifiedTime, ParentViewId, TimeDimensionRequiredCode, DefaultCachePeriod, \n");
			sql.append("   IpTester, ImpactTestDateTime,\n");
			sql.append("   ImpactTestCode, TestSQLDateTime, TestSQLCode, ApprovedDateTime, SQLDocumentId,\n");
			sql.append("   OriginalViewId, VersionNumber, Audience, ChangeDesc, DisplayProperties,\n");
			sql.append("   ViewRowLimit, CategoryCode, ResultBuildCode, ResultUpdateCode, QuerySequence,\n");
			sql.append("   QuerySequenceType, TableSize, PublishUUID, TranslationTimestamp, TranslationStatusCode,\n");
			sql.append("   PublishTimestamp, FilterTextSuggestions, AutoRefresh\n");
			sql.append("FROM ReportView\n");
			sql.append("WHERE ViewId = ");
			// Nothing follows the id in this statement, so no closing newline is appended.
			sql.append(UtilString.toSQL(viewId));
			
			LOG.debug("ReportView SELECT SQL: \n" + sql.toString() + "\n");
			
			action.setStmtString(sql.toString());
			results = action.doSelect();
			
			//if a row was returned then process into a bean 
			if ( results.next() ) {
				// This is the same 46-argument mapping as in the spreadsheet lookup. Column 45 is
				// FilterTextSuggestions in the select list, although its inline note calls it
				// FilterSuggestions.
				bean = new ReportViewBean(
					ResultSetUtil.getInteger(results.getObject(1)), //ViewId
					results.getString(2), //ViewName
					results.getString(3), //ViewDescription
					results.getString(4), //ViewStatusCode
					results.getString(5), //DefaultFilterCode
					ResultSetUtil.getInteger(results.getObject(6)), //SourceId
					results.getString(7), //AccessCode
					results.getString(8), //ViewTypeCode
					results.getString(9), //SQLText
					results.getString(10), //BusinessDescription
					results.getString(11), //TechnicalDescription
					ResultSetUtil.getInteger(results.getObject(12)), //IpApprover
					results.getDate(13), //CreationDate
					ResultSetUtil.getInteger(results.getObject(14)), //IpCreator
					ResultSetUtil.getInteger(results.getObject(15)), //IpLastModifier
					ResultSetUtil.getBigDecimal(results.getObject(16)), //LastModifiedGMTDateTime
					results.getDate(17), // LastModifiedDate
					ResultSetUtil.getInteger(results.getObject(18)), // LastModifiedTime
					ResultSetUtil.getInteger(results.getObject(19)), //ParentViewId
					results.getString(20), //TimeDimensionRequiredCode
					ResultSetUtil.getInteger(results.getObject(21)), //DefaultCachePeriod
					ResultSetUtil.getInteger(results.getObject(22)), //IpTester
					ResultSetUtil.getBigDecimal(results.getObject(23)), //ImpactTestDateTime
					results.getString(24), //ImpactTestCode
					ResultSetUtil.getBigDecimal(results.getObject(25)), //TestSQLDateTime
					results.getString(26), //TestSQLCode
					ResultSetUtil.getBigDecimal(results.getObject(27)), //ApprovedDateTime
					ResultSetUtil.getInteger(results.getObject(28)),	//SqlDocumentId
					ResultSetUtil.getInteger(results.getObject(29)),	//OriginalViewId
					ResultSetUtil.getInteger(results.getObject(30)),	//VersionNumber
					results.getString(31),	//Audience
					results.getString(32),	//ChangeDesc
					results.getString(33),	//DisplayProperties
					ResultSetUtil.getInteger(results.getObject(34)),	//ViewRowLimit
					results.getString(35),	//CategoryCode
					results.getString(36),	//ResultBuildCode
					results.getString(37),	//ResultUpdateCode
					ResultSetUtil.getInteger(results.getObject(38)),	//QuerySequence
					results.getString(39),	//QuerySequenceType
					ResultSetUtil.getInteger(results.getObject(40)),	//TableSize
					results.getString(41),	//PublishUUID
					results.getTimestamp(42),	//TranslationTimestamp
					results.getString(43),	//TranslationStatusCode
					results.getTimestamp(44), //PublishTimestamp
					ResultSetUtil.getBoolean(results.getObject(45)), //FilterSuggestions
					ResultSetUtil.getBoolean(results.getObject(46)) //AutoRefresh
				);
				bean.resetEBChangeStat();
			}
			
			LOG.debug("Method selectReportView() completed successfully");

		} catch(Exception e) {
			LOG.error("Errors occured obtaining ReportViewBean: " + e.getMessage());
			LOG.error("SQL Stmt: \n" + sql.toString() );
			throw e;
		} finally {
			//close the result set
			action.closeResultSet(results);
		}
	
		return bean;
	}
	
	/**
	 * Finds a view by its PublishUUID, again with no status or type filter. Nothing in the query
	 * limits a UUID to one row. If several rows match, only the first one the database returns is
	 * kept, and with no ORDER BY which row comes first is not fixed.
	 */
	public ReportViewBean selectReportView(DBAction action, String publishUUID)
		throws Exception {
		StringBuffer sql	= new StringBuffer(1024);
		ResultSet results	= null;
		ReportViewBean bean	= null;
			
		LOG.debug("Entering method selectReportView()");
			
		try {
			sql.append("SELECT ViewId, ViewName, ViewDescription, ViewStatusCode,\n");
			sql.append("   DefaultFilterCode, SourceId, AccessCode, ViewTypeCode, SQLText,\n");
			sql.append("   BusinessDescription, TechnicalDescription, IpApprover, CreationDate,\n");
			sql.append("   IpCreator, IpLastModifier, LastModifiedGMTDateTime, LastModifiedDate,\n");
			sql.append("   LastModifiedTime, ParentViewId, TimeDimensionRequiredCode, DefaultCachePeriod, \n");
			sql.append("   IpTester, ImpactTestDateTime,\n");
			sql.append("   ImpactTestCode, TestSQLDateTime, TestSQLCode, ApprovedDateTime, SQLDocumentId,\n");
			sql.append("   OriginalViewId, VersionNumber, Audience, ChangeDesc, DisplayProperties,\n");
			sql.append("   ViewRowLimit, CategoryCode, ResultBuildCode, ResultUpdateCode, QuerySequence,\n");
			sql.append("   QuerySequenceType, TableSize, PublishUUID, TranslationTimestamp, TranslationStatusCode,\n");
			sql.append("   PublishTimestamp, FilterTextSuggestions, AutoRefresh\n");
			sql.append("FROM ReportView\n");
			sql.append("WHERE PublishUUID = ");
			// The UUID is embedded as a literal and matched by exact equality, so case and
			// whitespace must agree with the stored value.
			sql.append(UtilString.toSQL(publishUUID));
			
			LOG.debug("ReportView SELECT SQL: \n" + sql.toString() + "\n");
			
			action.setStmtString(sql.toString());
			results = action.doSelect();
			
			//if a row was returned then process into a bean 
			if ( results.next() ) {
				bean = new ReportViewBean(
					ResultSetUtil.getInteger(results.getObject(1)), //ViewId
					results.getString(2), //ViewName
					results.getString(3), //ViewDescription
					results.getString(4), //ViewStatusCode
					results.getString(5), //DefaultFilterCode
					ResultSetUtil.getInteger(results.getObject(6)), //SourceId
					results.getString(7), //AccessCode
					results.getString(8), //ViewTypeCode
					results.getString(9), //SQLText
					results.getString(10), //BusinessDescription
					results.getString(11), //TechnicalDescription
					ResultSetUtil.getInteger(results.getObject(12)), //IpApprover
					results.getDate(13), //CreationDate
					ResultSetUtil.getInteger(results.getObject(14)), //IpCreator
					ResultSetUtil.getInteger(results.getObject(15)), //IpLastModifier
					ResultSetUtil.getBigDecimal(results.getObject(16)), //LastModifiedGMTDateTime
					results.getDate(17), // LastModifiedDate
					ResultSetUtil.getInteger(results.getObject(18)), // LastModifiedTime
					ResultSetUtil.getInteger(results.getObject(19)), //ParentViewId
					results.getString(20), //TimeDimensionRequiredCode
					ResultSetUtil.getInteger(results.getObject(21)), //DefaultCachePeriod
					ResultSetUtil.getInteger(results.getObject(22)), //IpTester
					ResultSetUtil.getBigDecimal(results.getObject(23)), //ImpactTestDateTime
					results.getString(24), //ImpactTestCode
					ResultSetUtil.getBigDecimal(results.getObject(25)), //TestSQLDateTime
					results.getString(26), //TestSQLCode
					ResultSetUtil.getBigDecimal(results.getObject(27)), //ApprovedDateTime
					ResultSetUtil.getInteger(results.getObject(28)),	//SqlDocumentId
					ResultSetUtil.getInteger(results.getObject(29)),	//OriginalViewId
					ResultSetUtil.getInteger(results.getObject(30)),	//VersionNumber
					results.getString(31),	//Audience
					results.getString(32),	//ChangeDesc
					results.getString(33),	//DisplayProperties
					ResultSetUtil.getInteger(results.getObject(34)),	//ViewRowLimit
					results.getString(35),	//CategoryCode
					results.getString(36),	//ResultBuildCode
					results.getString(37),	//ResultUpdateCode
					ResultSetUtil.getInteger(results.getObject(38)),	//QuerySequence
					results.getString(39),	//QuerySequenceType
					ResultSetUtil.getInteger(results.getObject(40)),	//TableSize
					results.getString(41),	//PublishUUID
					results.getTimestamp(42),	//TranslationTimestamp
					results.getString(43),	//TranslationStatusCode
					results.getTimestamp(44), //PublishTimestamp
					ResultSetUtil.getBoolean(results.getObject(45)), //FilterSuggestions
					ResultSetUtil.getBoolean(results.getObject(46)) //AutoRefresh
				);
				bean.resetEBChangeStat();
			}
			
			LOG.debug("Method selectReportView() completed successfully");

		} catch(Exception e) {
			LOG.error("Errors occured obtaining ReportViewBean: " + e.getMessage());
			LOG.error("SQL Stmt: \n" + sql.toString() );
			throw e;
		} finally {
			//close the result set
			action.closeResultSet(results);
		}
	
		return bean;
	}
			
	/**
	 *	selectReportViews
	 *	returns all available reportviews in the system, optionally only those of one source
	 */
	public ArrayList<ReportViewBean> selectReportViews(DBAction action, Integer sourceId)
		throws Exception {
			
		// Lists views that meet three conditions: the status is not DELETED, REPLACED or
		// ROLLEDBACK, the AccessCode is not null, and the type is not CACHED. The source filter is
		// optional, and a null sourceId leaves it out so that matching views of every source are
		// returned.
		StringBuffer sql	= new StringBuffer(1024);
		ResultSet results	= null;
		
		LOG.debug("Entering method selectReportViews()");
			
		try {
			sql.append("SELECT ViewId, ViewName, ViewDescription, ViewStatusCode,\n");
			sql.append("   DefaultFilterCode, SourceId, AccessCode, ViewTypeCode, SQLText,\n");
			sql.append("   BusinessDescription, TechnicalDescription, IpApprover, CreationDate,\n");
			sql.append("   IpCreator, IpLastModifier, LastModifiedGMTDateTime, LastModifiedDate,\n");
			sql.append("   LastModifiedTime, ParentViewId, TimeDimensionRequiredCode, DefaultCachePeriod, \n");
			sql.append("   IpTester, ImpactTestDateTime,\n");
			sql.append("   ImpactTestCode, TestSQLDateTime, TestSQLCode, ApprovedDateTime, SQLDocumentId,\n");
			sql.append("   OriginalViewId, VersionNumber, Audience, ChangeDesc, DisplayProperties,\n");
			sql.append("   ViewRowLimit, CategoryCode, ResultBuildCode, ResultUpdateCode, QuerySequence,\n");
			sql.append("   QuerySequenceType, TableSize, PublishUUID, TranslationTimestamp, TranslationStatusCode,\n");
			sql.append("   PublishTimestamp, FilterTextSuggestions, AutoRefresh\n");
			sql.append("FROM ReportView\n");
			sql.append("WHERE ViewStatusCode NOT IN ('DELETED', 'REPLACED', 'ROLLEDBACK')\n");
			// Rows with a null AccessCode are dropped entirely here. The PublishUUID variant below
			// relaxes this rule for SQLREPORT views.
			sql.append("AND AccessCode IS NOT NULL\n");
			sql.append("AND ViewTypeCode != 'CACHED'\n");
			
			// For example, sourceId 12 appends one more line restricting SourceId to 12, while
			// null appends nothing. The statement stays well formed either way, because every
			// earlier clause already ends in a newline.
			if (sourceId!=null) {
				sql.append("AND SourceId = ");
				sql.append(UtilString.toSQL(sourceId));
				sql.append("\n");
			}
			
			//this.set up the bean to hold the results
			ReportViewBean bean = null;
			
			LOG.debug("ReportView SELECT SQL: \n" + sql.toString() + "\n");
			
			action.setStmtString(sql.toString());
			results = action.doSelect();
			
			//this.set up the ArrayList to hold the results
			ArrayList<ReportViewBean> beanArray = new ArrayList<ReportViewBean>();
	
			//loop through the result set
			while ( results.next() ) {
				// A new bean is built for each row. The variable only holds the current instance,
				// and each instance is added to the list exactly once.
				bean = new ReportViewBean(
					ResultSetUtil.getInteger(results.getObject(1)), //ViewId
					results.getString(2), //ViewName
					results.getString(3), //ViewDescription
					results.getString(4), //ViewStatusCode
					results.getString(5), //DefaultFilterCode
					ResultSetUtil.getInteger(results.getObject(6)), //SourceId
					results.getString(7), //AccessCode
					results.getString(8), //ViewTypeCode
					results.getString(9), //SQLText
					results.getString(10), //BusinessDescription
					results.getString(11), //TechnicalDescription
					ResultSetUtil.getInteger(results.getObject(12)), //IpApprover
					results.getDate(13), //CreationDate
					ResultSetUtil.getInteger(results.getObject(14)), //IpCreator
					ResultSetUtil.getInteger(results.getObject(15)), //IpLastModifier
					ResultSetUtil.getBigDecimal(results.getObject(16)), //LastModifiedGMTDateTime
					results.getDate(17), // LastModifiedDate
					ResultSetUtil.getInteger(results.getObject(18)), // LastModifiedTime
					ResultSetUtil.getInteger(results.getObject(19)), //ParentViewId
					results.getString(20), //TimeDimensionRequiredCode
					ResultSetUtil.getInteger(results.getObject(21)), //DefaultCachePeriod
					ResultSetUtil.getInteger(results.getObject(22)), //IpTester
					ResultSetUtil.getBigDecimal(results.getObject(23)), //ImpactTestDateTime
					results.getString(24), //ImpactTestCode
					ResultSetUtil.getBigDecimal(results.getObject(25)), //TestSQLDateTime
					results.getString(26), //TestSQLCode
					ResultSetUtil.getBigDecimal(results.getObject(27)), //ApprovedDateTime
					ResultSetUtil.getInteger(results.getObject(28)),	//SqlDocumentId
					ResultSetUtil.getInteger(results.getObject(29)),	//OriginalViewId
					ResultSetUtil.getInteger(results.getObject(30)),	//VersionNumber
					results.getString(31),	//Audience
					results.getString(32),	//ChangeDesc
					results.getString(33),	//DisplayProperties
					ResultSetUtil.getInteger(results.getObject(34)),	//ViewRowLimit
					results.getString(35),	//CategoryCode
					results.getString(36),	//ResultBuildCode
					results.getString(37),	//ResultUpdateCode
					ResultSetUtil.getInteger(results.getObject(38)),	//QuerySequence
					results.getString(39),	//QuerySequenceType
					ResultSetUtil.getInteger(results.getObject(40)),	//TableSize
					results.getString(41),	//PublishUUID
					results.getTimestamp(42),	//TranslationTimestamp
					results.getString(43),	//TranslationStatusCode
					results.getTimestamp(44), //PublishTimestamp
					ResultSetUtil.getBoolean(results.getObject(45)), //FilterSuggestions
					ResultSetUtil.getBoolean(results.getObject(46)) //AutoRefresh
				);
					
				bean.resetEBChangeStat();
				// The list keeps the order in which the database returns the rows. No ORDER BY is
				// given, so callers should not rely on any particular order.
				beanArray.add(bean);
			}
			
			LOG.debug("Method selectReportViews() completed successfully");
			// The size is logged after the loop, so a query that matches nothing logs 0 rows and
			// returns an empty list, not null.
			LOG.debug(beanArray.size() + " rows returned");

			// Returning inside the try block still runs the finally block, so the result set is
			// closed before the caller receives the list.
			return beanArray;

		} catch(Exception e) {
			LOG.error("Errors occured obtaining ReportViewBeans: " + e.getMessage());
			LOG.error("SQL Stmt: \n" + sql.toString() );
			throw e;
		} finally {
			//close the result set
			action.closeResultSet(results);
		}
	}
	
	/**
	 *	selectReportViews
	 *	returns the available reportviews with the given publish UUID
	 */
	public ArrayList<ReportViewBean> selectReportViews(DBAction action, String publishUUID)
		throws Exception {
			
		// This has the same shape as the source-id list, but it is limited to one PublishUUID and
		// widens the access rule. A view with a null AccessCode is kept when its type is
		// SQLREPORT, and CACHED views are still excluded.
		StringBuffer sql	= new StringBuffer(1024);
		ResultSet results	= null;
		
		LOG.debug("Entering method selectReportViews()");
			
		try {
			sql.append("SELECT ViewId, ViewName, ViewDescription, ViewStatusCode,\n");
			sql.append("   DefaultFilterCode, SourceId, AccessCode, ViewTypeCode, SQLText,\n");
			sql.append("   BusinessDescription, TechnicalDescription, IpApprover, CreationDate,\n");
			sql.append("   IpCreator, IpLastModifier, LastModifiedGMTDateTime, LastModifiedDate,\n");
			sql.append("   LastModifiedTime, ParentViewId, TimeDimensionRequiredCode, DefaultCachePeriod, \n");
			sql.append("   IpTester, ImpactTestDateTime,\n");
			sql.append("   ImpactTestCode, TestSQLDateTime, TestSQLCode, ApprovedDateTime, SQLDocumentId,\n");
			sql.append("   OriginalViewId, VersionNumber, Audience, ChangeDesc, DisplayProperties,\n");
			sql.append("   ViewRowLimit, CategoryCode, ResultBuildCode, ResultUpdateCode, QuerySequence,\n");
			sql.append("   QuerySequenceType, TableSize, PublishUUID, TranslationTimestamp, TranslationStatusCode,\n");
			sql.append("   PublishTimestamp, FilterTextSuggestions, AutoRefresh\n");
			sql.append("FROM ReportView\n");
			sql.append("WHERE ViewStatusCode NOT IN ('DELETED', 'REPLACED', 'ROLLEDBACK')\n");
			// The parentheses matter here. Without them, the OR would bind to the whole WHERE
			// clause and admit SQLREPORT rows of any status or UUID.
			sql.append("AND (AccessCode IS NOT NULL OR ViewTypeCode = 'SQLREPORT')\n");
			sql.append("AND ViewTypeCode != 'CACHED'\n");
			sql.append("AND PublishUUID = ");
			// The UUID literal is the final condition, so the list holds only rows that also pass
			// the status, access and type tests above.
			sql.append(UtilString.toSQL(publishUUID));
			sql.append("\n");
			
			//this.set up the bean to hold the results
			ReportViewBean bean = null;
			
			LOG.debug("ReportView SELECT SQL: \n" + sql.toString() + "\n");
			
			action.setStmtString(sql.toString());
			results = action.doSelect();
			
			//this.set up the ArrayList to hold the results
			ArrayList<ReportViewBean> beanArray = new ArrayList<ReportViewBean>();
	
			//loop through the result set
			while ( results.next() ) {
				bean = new ReportViewBean(
					ResultSetUtil.getInteger(results.getObject(1)), //ViewId
					results.getString(2), //ViewName
					results.getString(3), //ViewDescription
					results.getString(4), //ViewStatusCode
					results.getString(5), //DefaultFilterCode
					ResultSetUtil.getInteger(results.getObject(6)), //SourceId
					results.getString(7), //AccessCode
					results.getString(8), //ViewTypeCode
					results.getString(9), //SQLText
					results.getString(10), //BusinessDescription
					results.getString(11), //TechnicalDescription
					ResultSetUtil.getInteger(results.getObject(12)), //IpApprover
					results.getDate(13), //CreationDate
					ResultSetUtil.getInteger(results.getObject(14)), //IpCreator
					ResultSetUtil.getInteger(results.getObject(15)), //IpLastModifier
					ResultSetUtil.getBigDecimal(results.getObject(16)), //LastModifiedGMTDateTime
					results.getDate(17), // LastModifiedDate
					ResultSetUtil.getInteger(results.getObject(18)), // LastModifiedTime
					ResultSetUtil.getInteger(results.getObject(19)), //ParentViewId
					results.getString(20), //TimeDimensionRequiredCode
					ResultSetUtil.getInteger(results.getObject(21)), //DefaultCachePeriod
					ResultSetUtil.getInteger(results.getObject(22)), //IpTester
					ResultSetUtil.getBigDecimal(results.getObject(23)), //ImpactTestDateTime
					results.getString(24), //ImpactTestCode
					ResultSetUtil.getBigDecimal(results.getObject(25)), //TestSQLDateTime
					results.getString(26), //TestSQLCode
					ResultSetUtil.getBigDecimal(results.getObject(27)), //ApprovedDateTime
					ResultSetUtil.getInteger(results.getObject(28)),	//SqlDocumentId
					ResultSetUtil.getInteger(results.getObject(29)),	//OriginalViewId
					ResultSetUtil.getInteger(results.getObject(30)),	//VersionNumber
					results.getString(31),	//Audience
					results.getString(32),	//ChangeDesc
					results.getString(33),	//DisplayProperties
					ResultSetUtil.getInteger(results.getObject(34)),	//ViewRowLimit
					results.getString(35),	//CategoryCode
					results.getString(36),	//ResultBuildCode
					results.getString(37),	//ResultUpdateCode
					ResultSetUtil.getInteger(results.getObject(38)),	//QuerySequence
					results.getString(39),	//QuerySequenceType
					ResultSetUtil.getInteger(results.getObject(40)),	//TableSize
					results.getString(41),	//PublishUUID
					results.getTimestamp(42),	//TranslationTimestamp
					results.getString(43),	//TranslationStatusCode
					results.getTimestamp(44), //PublishTimestamp
					ResultSetUtil.getBoolean(results.getObject(45)), //FilterSuggestions
					ResultSetUtil.getBoolean(results.getObject(46)) //AutoRefresh
				);
					
				bean.resetEBChangeStat();
				beanArray.add(bean);
			}
			
			LOG.debug("Method selectReportViews() completed successfully");
			LOG.debug(beanArray.size() + " rows returned");

			// As in the other lists, the finally block below closes the result set even though the
			// method returns from inside the try.
			return beanArray;

		} catch(Exception e) {
			LOG.error("Errors occured obtaining ReportViewBeans: " + e.getMessage());
			LOG.error("SQL Stmt: \n" + sql.toString() );
			throw e;
		} finally {
			//close the result set
			action.closeResultSet(results);
		}
	}

	/**
	 *	selectReportViewsForTranslations
	 *	returns all available reportviews in the system that might need translations
	 */
	public ArrayList<ReportViewBean> selectReportViewsForTranslations(DBAction action, Integer ipOrg, Integer otherIpOrg)
			throws Exception {    

		// Joins each view to its ReportViewSource row on SourceId, so that rows can be limited by
		// the IpOrg of the owning source. A view with no matching source row drops out of the
		// inner join.
		StringBuffer sql	= new StringBuffer(1024);
		ResultSet results	= null;

		LOG.debug("Entering method selectReportViews()");

		try {
			sql.append("SELECT v.ViewId, v.ViewName, v.ViewDescription, v.ViewStatusCode,\n");
			sql.append("   v.DefaultFilterCode, v.SourceId, v.AccessCode, v.ViewTypeCode, v.SQLText,\n");
			sql.append("   v.BusinessDescription, v.TechnicalDescription, v.IpApprover, v.CreationDate,\n");
			sql.append("   v.IpCreator, v.IpLastModifier, v.LastModifiedGMTDateTime, v.LastModifiedDate,\n");
			sql.append("   v.LastModifiedTime, v.ParentViewId, v.TimeDimensionRequiredCode,\n");
			sql.append("   v.DefaultCachePeriod, \n");
			sql.append("   v.IpTester, v.ImpactTestDateTime,\n");
			sql.append("   v.ImpactTestCode, v.TestSQLDateTime, v.TestSQLCode, v.ApprovedDateTime, v.SQLDocumentId,\n");
			sql.append("   v.OriginalViewId, v.VersionNumber, v.Audience, v.ChangeDesc, v.DisplayProperties,\n");
			sql.append("   v.ViewRowLimit, v.CategoryCode, v.ResultBuildCode, v.ResultUpdateCode, v.QuerySequence,\n");
			sql.append("   v.QuerySequenceType, v.TableSize, v.PublishUUID, v.TranslationTimestamp, v.TranslationStatusCode,\n");
			// FilterTextSuggestions and AutoRefresh are written without the v prefix. They resolve
			// to the view table only as long as ReportViewSource has no columns with those names.
			sql.append("   v.PublishTimestamp, FilterTextSuggestions, AutoRefresh\n");
			sql.append("FROM ReportView v, ReportViewSource s\n");
			sql.append("WHERE v.SourceId = s.SourceId\n");
			sql.append("AND v.ViewStatusCode NOT IN ('DELETED', 'REPLACED', 'ROLLEDBACK')\n");
			sql.append("AND v.AccessCode IS NOT NULL\n");
			// Besides the retired statuses and a null AccessCode, six view types are excluded:
			// CACHED, CHILDELEMENT, VIRTUAL, SQLREPORT, MDXREPORT and SPREADSHEET. Every other
			// type can be returned for translation.
			sql.append("AND v.ViewTypeCode != 'CACHED'\n");
			sql.append("AND v.ViewTypeCode != 'CHILDELEMENT'\n");
			sql.append("AND v.ViewTypeCode != 'VIRTUAL'\n");
			sql.append("AND v.ViewTypeCode != 'SQLREPORT'\n");
			sql.append("AND v.ViewTypeCode != 'MDXREPORT'\n");
			sql.append("AND v.ViewTypeCode != 'SPREADSHEET'\n");
			sql.append("AND (s.IpOrg = ");
			sql.append(UtilString.toSQL(ipOrg));
			// ipOrg must be non-null, since equals is called on it. For example, ipOrg 4 with
			// otherIpOrg 4 gives (s.IpOrg = 4), and ipOrg 4 with otherIpOrg 7 gives (s.IpOrg = 4
			// OR s.IpOrg = 7). A null otherIpOrg is not equal to ipOrg, so it is still added as a
			// second term.
			if(!ipOrg.equals(otherIpOrg)) {
				sql.append(" OR s.IpOrg = ");
				sql.append(UtilString.toSQL(otherIpOrg));
			}
			// Closes the bracket opened before the first IpOrg term, which keeps the OR inside it
			// and away from the rest of the WHERE clause.
			sql.append(")\n");

			//this.set up the bean to hold the results
			ReportViewBean bean = null;

			LOG.debug("ReportView SELECT SQL: \n" + sql.toString() + "\n");

			action.setStmtString(sql.toString());
			results = action.doSelect();

			//this.set up the ArrayList to hold the results
			ArrayList<ReportViewBean> beanArray = new ArrayList<ReportViewBean>();

			//loop through the result set
			while ( results.next() ) {
				bean = new ReportViewBean(
						ResultSetUtil.getInteger(results.getObject(1)), //ViewId
						results.getString(2), //ViewName
						results.getString(3), //ViewDescription
						results.getString(4), //ViewStatusCode
						results.getString(5), //DefaultFilterCode
						ResultSetUtil.getInteger(results.getObject(6)), //SourceId
						results.getString(7), //AccessCode
						results.getString(8), //ViewTypeCode
						results.getString(9), //SQLText
						results.getString(10), //BusinessDescription
						results.getString(11), //TechnicalDescription
						ResultSetUtil.getInteger(results.getObject(12)), //IpApprover
						results.getDate(13), //CreationDate
						ResultSetUtil.getInteger(results.getObject(14)), //IpCreator
						ResultSetUtil.getInteger(results.getObject(15)), //IpLastModifier
						ResultSetUtil.getBigDecimal(results.getObject(16)), //LastModifiedGMTDateTime
						results.getDate(17), // LastModifiedDate
						ResultSetUtil.getInteger(results.getObject(18)), // LastModifiedTime
						ResultSetUtil.getInteger(results.getObject(19)), //ParentViewId
						results.getString(20), //TimeDimensionRequiredCode
						ResultSetUtil.getInteger(results.getObject(21)), //DefaultCachePeriod
						ResultSetUtil.getInteger(results.getObject(22)), //IpTester
						ResultSetUtil.getBigDecimal(results.getObject(23)), //ImpactTestDateTime
						results.getString(24), //ImpactTestCode
						ResultSetUtil.getBigDecimal(results.getObject(25)), //TestSQLDateTime
						results.getString(26), //TestSQLCode
						ResultSetUtil.getBigDecimal(results.getObject(27)), //ApprovedDateTime
						ResultSetUtil.getInteger(results.getObject(28)),    //SqlDocumentId
						ResultSetUtil.getInteger(results.getObject(29)),    //OriginalViewId
						ResultSetUtil.getInteger(results.getObject(30)),    //VersionNumber
						results.getString(31),  //Audience
						results.getString(32),  //ChangeDesc
						results.getString(33),  //DisplayProperties
						ResultSetUtil.getInteger(results.getObject(34)),    //ViewRowLimit
						results.getString(35),  //CategoryCode
						results.getString(36),  //ResultBuildCode
						results.getString(37),  //ResultUpdateCode
						ResultSetUtil.getInteger(results.getObject(38)),    //QuerySequence
						results.getString(39),  //QuerySequenceType
						ResultSetUtil.getInteger(results.getObject(40)),    //TableSize
						results.getString(41),  //PublishUUID
						results.getTimestamp(42),   //TranslationTimestamp
						results.getString(43),  //TranslationStatusCode
						results.getTimestamp(44), //PublishTimestamp
						ResultSetUtil.getBoolean(results.getObject(45)), //FilterSuggestions
						ResultSetUtil.getBoolean(results.getObject(46)) //AutoRefresh
				);

				bean.resetEBChangeStat();
				beanArray.add(bean);
			}

			LOG.debug("Method selectReportViews() completed successfully");
			LOG.debug(beanArray.size() + " rows returned");

			// The list is returned in database order. It is empty when neither organisation owns a
			// qualifying view.
			return beanArray;

		} catch(Exception e) {
			LOG.error("Errors occured obtaining ReportViewBeans: " + e.getMessage());
			LOG.error("SQL Stmt: \n" + sql.toString() );
			throw e;
		} finally {
			//close the result set
			action.closeResultSet(results);
		}
	}

	public ArrayList<ReportViewBean> selectChildViewElements(DBAction action, Integer sourceId, String viewName)
		throws Exception {
			
		// Returns the CHILDELEMENT views of one source, optionally narrowed to one ViewName. The
		// status filter here leaves out only DELETED and REPLACED, so ROLLEDBACK child elements
		// are still returned, unlike in the other lists of this class.
		StringBuffer sql	= new StringBuffer(1024);
		ResultSet results	= null;
			
		LOG.debug("Entering method selectChildViewElements()");
			
		try {
			sql.append("SELECT ViewId, ViewName, ViewDescription, ViewStatusCode,\n");
			sql.append("   DefaultFilterCode, SourceId, AccessCode, ViewTypeCode, SQLText,\n");
			sql.append("   BusinessDescription, TechnicalDescription, IpApprover, CreationDate,\n");
			sql.append("   IpCreator, IpLastModifier, LastModifiedGMTDateTime, LastModifiedDate,\n");
			sql.append("   LastModifiedTime, ParentViewId, TimeDimensionRequiredCode, DefaultCachePeriod, \n");
			sql.append("   IpTester, ImpactTestDateTime,\n");
			sql.append("   ImpactTestCode, TestSQLDateTime, TestSQLCode, ApprovedDateTime, SQLDocumentId,\n");
			sql.append("   OriginalViewId, VersionNumber, Audience, ChangeDesc, DisplayProperties,\n");
			sql.append("   ViewRowLimit, CategoryCode, ResultBuildCode, ResultUpdateCode, QuerySequence,\n");
			sql.append("   QuerySequenceType, TableSize, PublishUUID, TranslationTimestamp, TranslationStatusCode,\n");
			sql.append("   PublishTimestamp, FilterTextSuggestions, AutoRefresh\n");
			sql.append("FROM ReportView\n");
			sql.append("WHERE SourceId = ");
			// sourceId is not checked for null, and the SourceId comparison is always written into
			// the statement.
			sql.append(UtilString.toSQL(sourceId));
			sql.append("\nAND ViewTypeCode = 'CHILDELEMENT'\n");
			sql.append("AND ViewStatusCode NOT IN ('DELETED', 'REPLACED')\n");
			// With a name, only the child elements of that exact name in the source are returned.
			// Without a name, every child element of the source that passes the status filter is
			// returned.
			if (viewName != null) {
				sql.append("AND ViewName = ");
				sql.append(UtilString.toSQL(viewName));
				sql.append("\n");
			}
			
			//this.set up the bean to hold the results
			ReportViewBean bean = null;
			
			LOG.debug("ReportView SELECT SQL: \n" + sql.toString() + "\n");
			
			action.setStmtString(sql.toString());
			results = action.doSelect();
			
			//this.set up the ArrayList to hold the results
			ArrayList<ReportViewBean> beanArray = new ArrayList<ReportViewBean>();
	
			//loop through the result set
			while ( results.next() ) {
				bean = new ReportViewBean(
					ResultSetUtil.getInteger(results.getObject(1)), //ViewId
					results.getString(2), //ViewName
					results.getString(3), //ViewDescription
					results.getString(4), //ViewStatusCode
					results.getString(5), //DefaultFilterCode
					ResultSetUtil.getInteger(results.getObject(6)), //SourceId
					results.getString(7), //AccessCode
					results.getString(8), //ViewTypeCode
					results.getString(9), //SQLText
					results.getString(10), //BusinessDescription
					results.getString(11), //TechnicalDescription
					ResultSetUtil.getInteger(results.getObject(12)), //IpApprover
					results.getDate(13), //CreationDate
					ResultSetUtil.getInteger(results.getObject(14)), //IpCreator
					ResultSetUtil.getInteger(results.getObject(15)), //IpLastModifier
					ResultSetUtil.getBigDecimal(results.getObject(16)), //LastModifiedGMTDateTime
					results.getDate(17), // LastModifiedDate
					ResultSetUtil.getInteger(results.getObject(18)), // LastModifiedTime
					ResultSetUtil.getInteger(results.getObject(19)), //ParentViewId
					results.getString(20), //TimeDimensionRequiredCode
					ResultSetUtil.getInteger(results.getObject(21)), //DefaultCachePeriod
					ResultSetUtil.getInteger(results.getObject(22)), //IpTester
					ResultSetUtil.getBigDecimal(results.getObject(23)), //ImpactTestDateTime
					results.getString(24), //ImpactTestCode
					ResultSetUtil.getBigDecimal(results.getObject(25)), //TestSQLDateTime
					results.getString(26), //TestSQLCode
					ResultSetUtil.getBigDecimal(results.getObject(27)), //ApprovedDateTime
					ResultSetUtil.getInteger(results.getObject(28)),	//SqlDocumentId
					ResultSetUtil.getInteger(results.getObject(29)),	//OriginalViewId
					ResultSetUtil.getInteger(results.getObject(30)),	//VersionNumber
					results.getString(31),	//Audience
					results.getString(32),	//ChangeDesc
					results.getString(33),	//DisplayProperties
					ResultSetUtil.getInteger(results.getObject(34)),	//ViewRowLimit
					results.getString(35),	//CategoryCode
					results.getString(36),	//ResultBuildCode
					results.getString(37),	//ResultUpdateCode
					ResultSetUtil.getInteger(results.getObject(38)),	//QuerySequence
					results.getString(39),	//QuerySequenceType
					ResultSetUtil.getInteger(results.getObject(40)),	//TableSize
					results.getString(41),	//PublishUUID
					results.getTimestamp(42),	//TranslationTimestamp
					results.getString(43),	//TranslationStatusCode
					results.getTimestamp(44), //PublishTimestamp
					ResultSetUtil.getBoolean(results.getObject(45)), //FilterSuggestions
					ResultSetUtil.getBoolean(results.getObject(46)) //AutoRefresh
				);
					
				bean.resetEBChangeStat();
				beanArray.add(bean);
			}
			
			LOG.debug("Method selectChildViewElements() completed successfully");
			LOG.debug(beanArray.size() + " rows returned");

			// The list is empty, not null, when the source has no qualifying child elements.
			return beanArray;

		} catch(Exception e) {
			LOG.error("Errors occured obtaining ReportViewBeans: " + e.getMessage());
			LOG.error("SQL Stmt: \n" + sql.toString() );
			throw e;
		} finally {
			//close the result set
			action.closeResultSet(results);
		}
	}
	
	/**
	 * A shortcut with no type filter that considers both organisations. It behaves exactly like
	 * the five-argument form called with viewTypeCode null and skipFirstOrg false.
	 */
	public ArrayList<ReportViewBean> selectAllReportViews(DBAction action, Integer ipOrg, Integer otherIpOrg)
		throws Exception {
		return selectAllReportViews(action, ipOrg, otherIpOrg, null, false);
	}
	
	/**
	 * Lists non-retired views, optionally of one type, for one or two organisations, and leaves
	 * out views whose source is DELETED. Unlike the other lists, it does not require a non-null
	 * view AccessCode, and it excludes no view type unless viewTypeCode is given.
	 */
	public ArrayList<ReportViewBean> selectAllReportViews(DBAction action, Integer ipOrg, Integer otherIpOrg, String viewTypeCode, boolean skipFirstOrg)
			throws Exception {

		StringBuffer sql	= new StringBuffer(1024);
		ResultSet results	= null;

		LOG.debug("Entering method selectAllReportViews()");

		try {
			sql.append("SELECT v.ViewId, v.ViewName, v.ViewDescription, v.ViewStatusCode,\n");
			sql.append("   v.DefaultFilterCode, v.SourceId, v.AccessCode, v.ViewTypeCode, v.SQLText,\n");
			sql.append("   v.BusinessDescription, v.TechnicalDescription, v.IpApprover, v.CreationDate,\n");
			sql.append("   v.IpCreator, v.IpLastModifier, v.LastModifiedGMTDateTime, v.LastModifiedDate,\n");
			sql.append("   v.LastModifiedTime, v.ParentViewId, v.TimeDimensionRequiredCode,\n");
			sql.append("   v.DefaultCachePeriod, \n");
			sql.append("   v.IpTester, v.ImpactTestDateTime,\n");
			sql.append("   v.ImpactTestCode, v.TestSQLDateTime, v.TestSQLCode, v.ApprovedDateTime, v.SQLDocumentId,\n");
			sql.append("   v.OriginalViewId, v.VersionNumber, v.Audience, v.ChangeDesc, v.DisplayProperties,\n");
			sql.append("   v.ViewRowLimit, v.CategoryCode, v.ResultBuildCode, v.ResultUpdateCode, v.QuerySequence,\n");
			sql.append("   v.QuerySequenceType, v.TableSize, v.PublishUUID, v.TranslationTimestamp, v.TranslationStatusCode,\n");
			sql.append("   v.PublishTimestamp, FilterTextSuggestions, AutoRefresh\n");
			sql.append("FROM ReportView v, ReportViewSource s\n");
			sql.append("WHERE v.SourceId = s.SourceId\n");
			sql.append("AND v.ViewStatusCode NOT IN ('DELETED', 'REPLACED', 'ROLLEDBACK')\n");
			// This AccessCode belongs to the source table s, not to the view. Marking a source
			// DELETED therefore hides every view of that source from this list.
			sql.append("AND s.AccessCode != 'DELETED'\n");

			// A null viewTypeCode means every type, including CACHED and CHILDELEMENT. A given
			// code must match ViewTypeCode exactly.
			if(viewTypeCode!=null) {
				sql.append("AND v.ViewTypeCode = ");
				sql.append(UtilString.toSQL(viewTypeCode));
				sql.append("\n");
			}

			// The short-circuit matters: when skipFirstOrg is true, ipOrg.equals is never called,
			// so ipOrg may be null; otherwise ipOrg must be non-null. Traces: ipOrg 3, otherIpOrg
			// 3, skip false gives (s.IpOrg = 3). Values 3, 8, false give (s.IpOrg = 3 OR s.IpOrg =
			// 8). Skip true gives (s.IpOrg = 8) whatever ipOrg holds.
			boolean useIpOrg2 = skipFirstOrg || !ipOrg.equals(otherIpOrg);
			sql.append("AND (");
			// The OR is written only when a second term follows, so the bracket never ends with a
			// dangling OR.
			if (!skipFirstOrg) {
				sql.append("s.IpOrg = ");
				sql.append(UtilString.toSQL(ipOrg));
				if (useIpOrg2)
					sql.append(" OR ");
			}
			// When skipFirstOrg is true, this is the only term in the bracket. useIpOrg2 is always
			// true in that case, so the bracket is never left empty.
			if (useIpOrg2) {
				sql.append("s.IpOrg = ");
				sql.append(UtilString.toSQL(otherIpOrg));
			}
			sql.append(")\n");
			

			//this.set up the bean to hold the results
			ReportViewBean bean = null;

			LOG.debug("ReportView SELECT SQL: \n" + sql.toString() + "\n");

			action.setStmtString(sql.toString());
			results = action.doSelect();

			//this.set up the ArrayList to hold the results
			ArrayList<ReportViewBean> beanArray = new ArrayList<ReportViewBean>();

			//loop through the result set
			while ( results.next() ) {
				bean = new ReportViewBean(
						ResultSetUtil.getInteger(results.getObject(1)), //ViewId
						results.getString(2), //ViewName
						results.getString(3), //ViewDescription
						results.getString(4), //ViewStatusCode
						results.getString(5), //DefaultFilterCode
						ResultSetUtil.getInteger(results.getObject(6)), //SourceId
						results.getString(7), //AccessCode
						results.getString(8), //ViewTypeCode
						results.getString(9), //SQLText
						results.getString(10), //BusinessDescription
						results.getString(11), //TechnicalDescription
						ResultSetUtil.getInteger(results.getObject(12)), //IpApprover
						results.getDate(13), //CreationDate
						ResultSetUtil.getInteger(results.getObject(14)), //IpCreator
						ResultSetUtil.getInteger(results.getObject(15)), //IpLastModifier
						ResultSetUtil.getBigDecimal(results.getObject(16)), //LastModifiedGMTDateTime
						results.getDate(17), // LastModifiedDate
						ResultSetUtil.getInteger(results.getObject(18)), // LastModifiedTime
						ResultSetUtil.getInteger(results.getObject(19)), //ParentViewId
						results.getString(20), //TimeDimensionRequiredCode
						ResultSetUtil.getInteger(results.getObject(21)), //DefaultCachePeriod
						ResultSetUtil.getInteger(results.getObject(22)), //IpTester
						ResultSetUtil.getBigDecimal(results.getObject(23)), //ImpactTestDateTime
						results.getString(24), //ImpactTestCode
						ResultSetUtil.getBigDecimal(results.getObject(25)), //TestSQLDateTime
						results.getString(26), //TestSQLCode
						ResultSetUtil.getBigDecimal(results.getObject(27)), //ApprovedDateTime
						ResultSetUtil.getInteger(results.getObject(28)),    //SqlDocumentId
						ResultSetUtil.getInteger(results.getObject(29)),    //OriginalViewId
						ResultSetUtil.getInteger(results.getObject(30)),    //VersionNumber
						results.getString(31),  //Audience
						results.getString(32),  //ChangeDesc
						results.getString(33),  //DisplayProperties
						ResultSetUtil.getInteger(results.getObject(34)),    //ViewRowLimit
						results.getString(35),  //CategoryCode
						results.getString(36),  //ResultBuildCode
						results.getString(37),  //ResultUpdateCode
						ResultSetUtil.getInteger(results.getObject(38)),    //QuerySequence
						results.getString(39),  //QuerySequenceType
						ResultSetUtil.getInteger(results.getObject(40)),    //TableSize
						results.getString(41),  //PublishUUID
						results.getTimestamp(42),   //TranslationTimestamp
						results.getString(43),  //TranslationStatusCode
						results.getTimestamp(44), //PublishTimestamp
						ResultSetUtil.getBoolean(results.getObject(45)), //FilterSuggestions
						ResultSetUtil.getBoolean(results.getObject(46)) //AutoRefresh
				);

				bean.resetEBChangeStat();
				beanArray.add(bean);
			}

			LOG.debug("Method selectAllReportViews() completed successfully");
			LOG.debug(beanArray.size() + " rows returned");

			// The list holds the views in database order. The finally block closes the result set
			// before the caller receives it.
			return beanArray;

		} catch(Exception e) {
			LOG.error("Errors occured obtaining ReportViewBeans: " + e.getMessage());
			LOG.error("SQL Stmt: \n" + sql.toString() );
			throw e;
		} finally {
			//close the result set
			action.closeResultSet(results);
		}
	}

	/**
	 *	selectReportViews
	 *	returns the available reportviews of the given sources, mapped by source id and view id
	 */
	public Map<Integer, Map<Integer, ReportViewBean>> selectReportViews(DBAction action, Collection<Integer> sourceIds)
		throws Exception {
			
		StringBuffer sql	= new StringBuffer(1024);
		ResultSet results	= null;
			
		//if no source ids are passed in then return an empty map
		if(sourceIds == null || sourceIds.size() == 0) 
		{
			// Returned before any SQL is built, so an empty IN () list is never sent to the
			// database. The caller gets a new empty map that it may change freely.
			return new HashMap<Integer, Map<Integer, ReportViewBean>>();
		}
			
		LOG.debug("Entering method selectReportViews()");
			
		try {
			// The filters are those of the single-source list, except that CACHED views are not
			// excluded here and the source restriction takes a list of ids.
			sql.append("SELECT ViewId, ViewName, ViewDescription, ViewStatusCode,\n");
			sql.append("   DefaultFilterCode, SourceId, AccessCode, ViewTypeCode, SQLText,\n");
			sql.append("   BusinessDescription, TechnicalDescription, IpApprover, CreationDate,\n");
			sql.append("   IpCreator, IpLastModifier, LastModifiedGMTDateTime, LastModifiedDate,\n");
			sql.append("   LastModifiedTime, ParentViewId, TimeDimensionRequiredCode, DefaultCachePeriod,\n");
			sql.append("   IpTester, ImpactTestDateTime,\n");
			sql.append("   ImpactTestCode, TestSQLDateTime, TestSQLCode, ApprovedDateTime, SQLDocumentId,\n");
			sql.append("   OriginalViewId, VersionNumber, Audience, ChangeDesc, DisplayProperties,\n");
			sql.append("   ViewRowLimit, CategoryCode, ResultBuildCode, ResultUpdateCode, QuerySequence,\n");
			sql.append("   QuerySequenceType, TableSize, PublishUUID, TranslationTimestamp, TranslationStatusCode,\n");
			sql.append("   PublishTimestamp, FilterTextSuggestions, AutoRefresh\n");
			sql.append("FROM ReportView\n");
			sql.append("WHERE ViewStatusCode NOT IN ('DELETED' , 'REPLACED', 'ROLLEDBACK')\n");
			sql.append("AND AccessCode IS NOT NULL \n");
			sql.append("AND SourceId IN (");
			
			// Joins the ids by writing ', ' before every id except the first. For three ids, the
			// loop writes the first, then a separator and the second, then a separator and the
			// third, and the bracket appended after the loop closes the list.
			Iterator<Integer> siIter = sourceIds.iterator();
			boolean firstSourceId = true;
			while (siIter.hasNext()) 
			{
				if(!firstSourceId) sql.append(", ") ;
				
				sql.append(UtilString.toSQL(siIter.next()));
				firstSourceId = false;
			}
			
			sql.append(")\n");
			
			//this.set up the bean to hold the results
			ReportViewBean bean = null;
			
			LOG.debug("ReportView SELECT SQL: \n" + sql.toString() + "\n");
			
			action.setStmtString(sql.toString());
			results = action.doSelect();
			
			//this.set up the map to hold the results
			Map<Integer, Map<Integer, ReportViewBean>> beanMap = new HashMap<Integer, Map<Integer, ReportViewBean>>();
			// Reused on each row to hold the inner map for the source of the current row.
			Map<Integer, ReportViewBean> reportViews = null;
	
			//loop through the result set
			while ( results.next() ) {
				bean = new ReportViewBean(
					ResultSetUtil.getInteger(results.getObject(1)), //ViewId
					results.getString(2), //ViewName
					results.getString(3), //ViewDescription
					results.getString(4), //ViewStatusCode
					results.getString(5), //DefaultFilterCode
					ResultSetUtil.getInteger(results.getObject(6)), //SourceId
					results.getString(7), //AccessCode
					results.getString(8), //ViewTypeCode
					results.getString(9), //SQLText
					results.getString(10), //BusinessDescription
					results.getString(11), //TechnicalDescription
					ResultSetUtil.getInteger(results.getObject(12)), //IpApprover
					results.getDate(13), //CreationDate
					ResultSetUtil.getInteger(results.getObject(14)), //IpCreator
					ResultSetUtil.getInteger(results.getObject(15)), //IpLastModifier
					ResultSetUtil.getBigDecimal(results.getObject(16)), //LastModifiedGMTDateTime
					results.getDate(17), // LastModifiedDate
					ResultSetUtil.getInteger(results.getObject(18)), // LastModifiedTime
					ResultSetUtil.getInteger(results.getObject(19)), //ParentViewId
					results.getString(20), //TimeDimensionRequiredCode
					ResultSetUtil.getInteger(results.getObject(21)), //DefaultCachePeriod
					ResultSetUtil.getInteger(results.getObject(22)), //IpTester
					ResultSetUtil.getBigDecimal(results.getObject(23)), //ImpactTestDateTime
					results.getString(24), //ImpactTestCode
					ResultSetUtil.getBigDecimal(results.getObject(25)), //TestSQLDateTime
					results.getString(26), //TestSQLCode
					ResultSetUtil.getBigDecimal(results.getObject(27)), //ApprovedDateTime
					ResultSetUtil.getInteger(results.getObject(28)),	//SqlDocumentId
					ResultSetUtil.getInteger(results.getObject(29)),	//OriginalViewId
					ResultSetUtil.getInteger(results.getObject(30)),	//VersionNumber
					results.getString(31),	//Audience
					results.getString(32),	//ChangeDesc
					results.getString(33),	//DisplayProperties
					ResultSetUtil.getInteger(results.getObject(34)),	//ViewRowLimit
					results.getString(35),	//CategoryCode
					results.getString(36),	//ResultBuildCode
					results.getString(37),	//ResultUpdateCode
					ResultSetUtil.getInteger(results.getObject(38)),	//QuerySequence
					results.getString(39),	//QuerySequenceType
					ResultSetUtil.getInteger(results.getObject(40)),	//TableSize
					results.getString(41),	//PublishUUID
					results.getTimestamp(42),	//TranslationTimestamp
					results.getString(43),	//TranslationStatusCode
					results.getTimestamp(44), //PublishTimestamp
					ResultSetUtil.getBoolean(results.getObject(45)), //FilterSuggestions
					ResultSetUtil.getBoolean(results.getObject(46)) //AutoRefresh
				);
					
				bean.resetEBChangeStat();

				//obtain the report views for the source id
				reportViews = beanMap.get(bean.getSourceId());
				
				//if there is not already a map set up for this source id then add one
				if(reportViews == null)
				{
					// The inner map is created the first time a source id is seen and is stored in
					// the outer map at once, so later rows of the same source add to that same
					// map. For example, rows (source 2, view 10), (2, 11) and (5, 30) give {2:
					// {10, 11}, 5: {30}}.
					reportViews = new HashMap<Integer, ReportViewBean>();
					beanMap.put(bean.getSourceId(), reportViews);
				}
				
				// A repeated view id within one source replaces the earlier bean. A source that
				// was passed in but has no qualifying views gets no key at all, so get returns
				// null for it rather than an empty map.
				reportViews.put(bean.getViewId(), bean);
				
			}
			
			LOG.debug("Method selectReportViews() completed successfully");

			return beanMap;

		} catch(Exception e) {
			LOG.error("Errors occured obtaining ReportViewBeans: " + e.getMessage());
			LOG.error("SQL Stmt: \n" + sql.toString() );
			throw e;
		} finally {
			//close the result set
			action.closeResultSet(results);
		}
	}

	
	/**
	 *	selectReportViewsById
	 *	returns the available reportviews with the given view ids, mapped by view id
	 */
	public Map<Integer, ReportViewBean> selectReportViewsById(DBAction action, Collection<Integer> viewIds)
		throws Exception {
			
		StringBuffer sql	= new StringBuffer(1024);
		ResultSet results	= null;
			
		//if no view ids are passed in then return an empty map
		if(viewIds == null || viewIds.size() == 0)
		{
			// As with the source-id form, no query is run for a null or empty collection, and a
			// fresh empty map is returned.
			return new HashMap<Integer, ReportViewBean>();
		}
			
		LOG.debug("Entering method selectReportViewsById()");
			
		try {
			sql.append("SELECT ViewId, ViewName, ViewDescription, ViewStatusCode,\n");
			sql.append("   DefaultFilterCode, SourceId, AccessCode, ViewTypeCode, SQLText,\n");
			sql.append("   BusinessDescription, TechnicalDescription, IpApprover, CreationDate,\n");
			sql.append("   IpCreator, IpLastModifier, LastModifiedGMTDateTime, LastModifiedDate,\n");
			sql.append("   LastModifiedTime, ParentViewId, TimeDimensionRequiredCode, DefaultCachePeriod,\n");
			sql.append("   IpTester, ImpactTestDateTime,\n");
			sql.append("   ImpactTestCode, TestSQLDateTime, TestSQLCode, ApprovedDateTime, SQLDocumentId,\n");
			sql.append("   OriginalViewId, VersionNumber, Audience, ChangeDesc, DisplayProperties,\n");
			sql.append("   ViewRowLimit, CategoryCode, ResultBuildCode, ResultUpdateCode, QuerySequence,\n");
			sql.append("   QuerySequenceType, TableSize, PublishUUID, TranslationTimestamp, TranslationStatusCode,\n");
			sql.append("   PublishTimestamp, FilterTextSuggestions, AutoRefresh\n");
			
			// Uses the same filters as the source-id map: retired statuses and a null AccessCode
			// are excluded, and any view type is allowed.
			sql.append("FROM ReportView\n");
			sql.append("WHERE ViewStatusCode NOT IN ('DELETED' , 'REPLACED', 'ROLLEDBACK')\n");
			sql.append("AND AccessCode IS NOT NULL \n");
			sql.append("AND ViewId IN (");
			
			// The ids are joined the same way as in the source-id form, with a separator written
			// before each id except the first.
			Iterator<Integer> viIter = viewIds.iterator();
			boolean firstViewId = true;
			while (viIter.hasNext()) 
			{
				if(!firstViewId) sql.append(", ") ;
				
				sql.append(UtilString.toSQL(viIter.next()));
				firstViewId = false;
			}
			
			sql.append(")\n");
			
			//this.set up the bean to hold the results
			ReportViewBean bean = null;
			
			LOG.debug("ReportView SELECT SQL: \n" + sql.toString() + "\n");
			
			action.setStmtString(sql.toString());
			results = action.doSelect();
			
			//this.set up the map to hold the results
			Map<Integer, ReportViewBean> beanMap = new HashMap<Integer, ReportViewBean>();
	
			//loop through the result set
			while ( results.next() ) {
				bean = new ReportViewBean(
					ResultSetUtil.getInteger(results.getObject(1)), //ViewId
					results.getString(2), //ViewName
					results.getString(3), //ViewDescription
					results.getString(4), //ViewStatusCode
					results.getString(5), //DefaultFilterCode
					ResultSetUtil.getInteger(results.getObject(6)), //SourceId
					results.getString(7), //AccessCode
					results.getString(8), //ViewTypeCode
					results.getString(9), //SQLText
					results.getString(10), //BusinessDescription
					results.getString(11), //TechnicalDescription
					ResultSetUtil.getInteger(results.getObject(12)), //IpApprover
					results.getDate(13), //CreationDate
					ResultSetUtil.getInteger(results.getObject(14)), //IpCreator
					ResultSetUtil.getInteger(results.getObject(15)), //IpLastModifier
					ResultSetUtil.getBigDecimal(results.getObject(16)), //LastModifiedGMTDateTime
					results.getDate(17), // LastModifiedDate
					ResultSetUtil.getInteger(results.getObject(18)), // LastModifiedTime
					ResultSetUtil.getInteger(results.getObject(19)), //ParentViewId
					results.getString(20), //TimeDimensionRequiredCode
					ResultSetUtil.getInteger(results.getObject(21)), //DefaultCachePeriod
					ResultSetUtil.getInteger(results.getObject(22)), //IpTester
					ResultSetUtil.getBigDecimal(results.getObject(23)), //ImpactTestDateTime
					results.getString(24), //ImpactTestCode
					ResultSetUtil.getBigDecimal(results.getObject(25)), //TestSQLDateTime
					results.getString(26), //TestSQLCode
					ResultSetUtil.getBigDecimal(results.getObject(27)), //ApprovedDateTime
					ResultSetUtil.getInteger(results.getObject(28)),	//SqlDocumentId
					ResultSetUtil.getInteger(results.getObject(29)),	//OriginalViewId
					ResultSetUtil.getInteger(results.getObject(30)),	//VersionNumber
					results.getString(31),	//Audience
					results.getString(32),	//ChangeDesc
					results.getString(33),	//DisplayProperties
					ResultSetUtil.getInteger(results.getObject(34)),	//ViewRowLimit
					results.getString(35),	//CategoryCode
					results.getString(36),	//ResultBuildCode
					results.getString(37),	//ResultUpdateCode
					ResultSetUtil.getInteger(results.getObject(38)),	//QuerySequence
					results.getString(39),	//QuerySequenceType
					ResultSetUtil.getInteger(results.getObject(40)),	//TableSize
					results.getString(41),	//PublishUUID
					results.getTimestamp(42),	//TranslationTimestamp
					results.getString(43),	//TranslationStatusCode
					results.getTimestamp(44), //PublishTimestamp
					ResultSetUtil.getBoolean(results.getObject(45)), //FilterSuggestions
					ResultSetUtil.getBoolean(results.getObject(46)) //AutoRefresh
				);
					
				bean.resetEBChangeStat();
				// Ids that match no qualifying row are simply absent. The map can therefore hold
				// fewer entries than the collection had, and callers must check get for null.
				beanMap.put(bean.getViewId(), bean);
				
			}
			
			LOG.debug("Method selectReportViewsById() completed successfully");

			return beanMap;

		} catch(Exception e) {
			LOG.error("Errors occured obtaining ReportViewBeans: " + e.getMessage());
			LOG.error("SQL Stmt: \n" + sql.toString() );
			throw e;
		} finally {
			//close the result set
			action.closeResultSet(results);
		}
	}

	/**
	 * insertReportView
	 * inserts a single ReportViewBean into the system
	 * 
	 * @param action
	 * @param bean
	 */
	public void insertReportView(DBAction action, ReportViewBean bean)
		throws Exception {
			
		StringBuffer sql	= new StringBuffer(1024);
			
		LOG.debug("Entering method insertReportView()");
			
		try {
			// Writes every column of one row in a single INSERT. The column list above and the
			// values below are matched only by position, so the two must always stay in the same
			// order.
			sql.append("INSERT INTO ReportView (");
			sql.append("   ViewId, ViewName, ViewDescription, ViewStatusCode,\n");
			sql.append("   DefaultFilterCode, SourceId, AccessCode, ViewTypeCode,\n");
			sql.append("   SQLText, BusinessDescription, TechnicalDescription,\n");
			sql.append("   IpApprover, CreationDate, IpCreator, IpLastModifier,\n");
			sql.append("   LastModifiedGMTDateTime, LastModifiedDate, LastModifiedTime,\n");
			sql.append("   ParentViewId, TimeDimensionRequiredCode, DefaultCachePeriod, \n ");
			sql.append("   IpTester, ImpactTestDateTime,\n");
			sql.append("   ImpactTestCode, TestSQLDateTime, TestSQLCode, ApprovedDateTime, SQLDocumentId,\n");
			sql.append("   OriginalViewId, VersionNumber, Audience, ChangeDesc, DisplayProperties,\n");
			sql.append("   ViewRowLimit, CategoryCode, ResultBuildCode, ResultUpdateCode, QuerySequence,\n");
			sql.append("   QuerySequenceType, TableSize, PublishUUID, TranslationTimestamp, TranslationStatusCode,\n");
			sql.append("   PublishTimestamp, FilterTextSuggestions, AutoRefresh) VALUES (\n");
			
			// ViewId is taken from the bean as it stands, because nothing in this method assigns
			// one.
			sql.append(UtilString.toSQL(bean.getViewId()));
			sql.append(",");
			sql.append(UtilString.toSQL(bean.getViewName()));
			sql.append(",");
			sql.append(UtilString.toSQL(bean.getViewDescription()));
			sql.append(",");
			sql.append(UtilString.toSQL(bean.getViewStatusCode()));
			sql.append(",");
			sql.append(UtilString.toSQL(bean.getDefaultFilterCode()));
			sql.append(",");
			sql.append(UtilString.toSQL(bean.getSourceId()));
			sql.append(",");
			sql.append(UtilString.toSQL(bean.getAccessCode()));
			sql.append(",");
			sql.append(UtilString.toSQL(bean.getViewTypeCode()));
			sql.append(",");
			sql.append("null"); //Do not store SQLText
			sql.append(",");
			sql.append(UtilString.toSQL(bean.getBusinessDescription()));
			sql.append(",");
			sql.append(UtilString.toSQL(bean.getTechnicalDescription()));
			sql.append(",");
			sql.append(UtilString.toSQL(bean.getIpApprover()));
			sql.append(",");
			// Dates, timestamps, decimals and booleans are all rendered by the same
			// UtilString.toSQL call as strings and integers. The literal format of each type is
			// decided there.
			sql.append(UtilString.toSQL(bean.getCreationDate()));
			sql.append(",");
			sql.append(UtilString.toSQL(bean.getIpCreator()));
			sql.append(",");
			sql.append(UtilString.toSQL(bean.getIpLastModifier()));
			sql.append(",");
			sql.append(UtilString.toSQL(bean.getLastModifiedGMTDateTime()));
			sql.append(",");
			sql.append(UtilString.toSQL(bean.getLastModifiedDate()));
			sql.append(",");
			sql.append(UtilString.toSQL(bean.getLastModifiedTime()));
			sql.append(",");
			sql.append(UtilString.toSQL(bean.getParentViewId()));
			sql.append(",");
			sql.append(UtilString.toSQL(bean.getTimeDimensionRequiredCode()));
			sql.append(",");
			sql.append(UtilString.toSQL(bean.getDefaultCachePeriod()));
			sql.append(",");
			sql.append(UtilString.toSQL(bean.getIpTester()));
			sql.append(",");
			sql.append(UtilString.toSQL(bean.getImpactTestDateTime()));
			sql.append(",");
			sql.append(UtilString.toSQL(bean.getImpactTestCode()));
			sql.append(",");
			sql.append(UtilString.toSQL(bean.getTestSQLDateTime()));
			sql.append(",");
			sql.append(UtilString.toSQL(bean.getTestSQLCode()));
			sql.append(",");
			sql.append(UtilString.toSQL(bean.getApprovedDateTime()));
			sql.append(",");
			sql.append(UtilString.toSQL(bean.getSQLDocumentId()));
			sql.append(",");
			sql.append(UtilString.toSQL(bean.getOriginalViewId()));
			sql.append(",");
			sql.append(UtilString.toSQL(bean.getVersionNumber()));
			sql.append(",");
			sql.append(UtilString.toSQL(bean.getAudience()));
			sql.append(",");
			sql.append(UtilString.toSQL(bean.getChangeDesc()));
			sql.append(",");
			sql.append(UtilString.toSQL(bean.getDisplayProperties()));
			sql.append(",");
			sql.append(UtilString.toSQL(bean.getViewRowLimit()));
			sql.append(",");
			sql.append(UtilString.toSQL(bean.getCategoryCode()));
			sql.append(",");
			sql.append(UtilString.toSQL(bean.getResultBuildCode()));
			sql.append(",");
			sql.append(UtilString.toSQL(bean.getResultUpdateCode()));
			sql.append(",");
			sql.append(UtilString.toSQL(bean.getQuerySequence()));
			sql.append(",");
			sql.append(UtilString.toSQL(bean.getQuerySequenceType()));
			sql.append(",");
			sql.append(UtilString.toSQL(bean.getTableSize()));
			sql.append(",");
			sql.append(UtilString.toSQL(bean.getPublishUUID()));
			sql.append(",");
			sql.append(UtilString.toSQL(bean.getTranslationTimestamp()));
			sql.append(",");
			sql.append(UtilString.toSQL(bean.getTranslationStatusCode()));
			sql.append(",");
			sql.append(UtilString.toSQL(bean.getPublishTimestamp()));
			sql.append(",");
			// The two Boolean flags are the last values, and they pair with FilterTextSuggestions
			// and AutoRefresh at the end of the column list.
			sql.append(UtilString.toSQL(bean.getFilterTextSuggestions()));
			sql.append(",");
			sql.append(UtilString.toSQL(bean.getAutoRefresh()));
			sql.append(")");
			
			LOG.debug("ReportView INSERT SQL: \n" + sql.toString() + "\n");
			
			action.setStmtString(sql.toString());
			// No row count is kept for the insert. Success is shown only by the absence of an
			// exception.
			action.doInsert();
			
			LOG.debug("Method insertReportView() completed successfully");

		} catch(Exception e) {
			LOG.error("Errors occured inserting into ReportView: " + e.getMessage());
			LOG.error("SQL Stmt: \n" + sql.toString() );
			// No finally block is needed here, because no result set is opened.
			throw e;
		}
	}
	
	/**
	 * updateReportView
	 * Updates a single record in the ReportView table with the values in the
	 * ReportViewBean passed
	 * 
	 * @param action
	 * @param bean
	 * @return int
	 */
	public int updateReportView(DBAction action, ReportViewBean bean)
		throws Exception {
			
		// Stays 0 unless doUpdate runs. The value returned is the number of rows the UPDATE
		// changed.
		int retVal			= 0;
		StringBuffer sql	= new StringBuffer(1024);
			
		LOG.debug("Entering method updateReportView()");
			
		try {
			// Overwrites every column except ViewId with the values the bean holds, including
			// CreationDate and IpCreator. The bean therefore needs the full row, such as one
			// loaded by a select in this class, or fields it never set replace the stored values.
			sql.append("UPDATE ReportView \n");
			sql.append("SET ViewName = ");
			sql.append(UtilString.toSQL(bean.getViewName()));
			sql.append(", ViewDescription = ");
			sql.append(UtilString.toSQL(bean.getViewDescription()));
			sql.append(", ViewStatusCode = ");
			sql.append(UtilString.toSQL(bean.getViewStatusCode()));
			sql.append(", DefaultFilterCode = ");
			sql.append(UtilString.toSQL(bean.getDefaultFilterCode()));
			sql.append(", SourceId = ");
			sql.append(UtilString.toSQL(bean.getSourceId()));
			sql.append(", AccessCode = ");
			sql.append(UtilString.toSQL(bean.getAccessCode()));
			sql.append(", ViewTypeCode = ");
			sql.append(UtilString.toSQL(bean.getViewTypeCode()));
			sql.append(", SQLText = ");
			// SQLText is cleared on every update, just as insertReportView never stores it.
			sql.append("null");
			sql.append(", BusinessDescription = ");
			sql.append(UtilString.toSQL(bean.getBusinessDescription()));
			sql.append(", TechnicalDescription = ");
			sql.append(UtilString.toSQL(bean.getTechnicalDescription()));
			sql.append(", IpApprover = ");
			sql.append(UtilString.toSQL(bean.getIpApprover()));
			sql.append(", CreationDate = ");
			sql.append(UtilString.toSQL(bean.getCreationDate()));
			sql.append(", IpCreator = ");
			sql.append(UtilString.toSQL(bean.getIpCreator()));
			sql.append(", IpLastModifier = ");
			sql.append(UtilString.toSQL(bean.getIpLastModifier()));
			sql.append(", LastModifiedGMTDateTime = ");
			sql.append(UtilString.toSQL(bean.getLastModifiedGMTDateTime()));
			sql.append(", LastModifiedDate = ");
			sql.append(UtilString.toSQL(bean.getLastModifiedDate()));
			sql.append(", LastModifiedTime = ");
			sql.append(UtilString.toSQL(bean.getLastModifiedTime()));
			sql.append(", ParentViewId = ");
			sql.append(UtilString.toSQL(bean.getParentViewId()));
			sql.append(", TimeDimensionRequiredCode = ");
			sql.append(UtilString.toSQL(bean.getTimeDimensionRequiredCode()));	
			sql.append(", DefaultCachePeriod = ");
			sql.append(UtilString.toSQL(bean.getDefaultCachePeriod()));	
			sql.append(", IpTester = ");
			sql.append(UtilString.toSQL(bean.getIpTester()));	
			sql.append(", ImpactTestDateTime = ");
			sql.append(UtilString.toSQL(bean.getImpactTestDateTime()));	
			sql.append(", ImpactTestCode = ");
			sql.append(UtilString.toSQL(bean.getImpactTestCode()));	
			sql.append(", TestSQLDateTime = ");
			sql.append(UtilString.toSQL(bean.getTestSQLDateTime()));	
			sql.append(", TestSQLCode = ");
			sql.append(UtilString.toSQL(bean.getTestSQLCode()));	
			sql.append(", ApprovedDateTime = ");
			sql.append(UtilString.toSQL(bean.getApprovedDateTime()));	
			sql.append(", SQLDocumentId = ");
			sql.append(UtilString.toSQL(bean.getSQLDocumentId()));	
			sql.append(", OriginalViewId = ");
			sql.append(UtilString.toSQL(bean.getOriginalViewId()));	
			sql.append(", VersionNumber = ");
			sql.append(UtilString.toSQL(bean.getVersionNumber()));	
			sql.append(", Audience = ");
			sql.append(UtilString.toSQL(bean.getAudience()));	
			sql.append(", ChangeDesc = ");
			sql.append(UtilString.toSQL(bean.getChangeDesc()));	
			sql.append(", DisplayProperties = ");
			sql.append(UtilString.toSQL(bean.getDisplayProperties()));	
			sql.append(", ViewRowLimit = ");
			sql.append(UtilString.toSQL(bean.getViewRowLimit()));	
			sql.append(", CategoryCode = ");
			sql.append(UtilString.toSQL(bean.getCategoryCode()));	
			sql.append(", ResultBuildCode = ");
			sql.append(UtilString.toSQL(bean.getResultBuildCode()));	
			sql.append(", ResultUpdateCode = ");
			sql.append(UtilString.toSQL(bean.getResultUpdateCode()));	
			sql.append(", QuerySequence = ");
			sql.append(UtilString.toSQL(bean.getQuerySequence()));	
			sql.append(", QuerySequenceType = ");
			sql.append(UtilString.toSQL(bean.getQuerySequenceType()));	
			sql.append(", TableSize = ");
			sql.append(UtilString.toSQL(bean.getTableSize()));	
			sql.append(", PublishUUID = ");
			sql.append(UtilString.toSQL(bean.getPublishUUID()));	
			sql.append(", TranslationTimestamp = ");
			sql.append(UtilString.toSQL(bean.getTranslationTimestamp()));	
			sql.append(", TranslationStatusCode = ");
			sql.append(UtilString.toSQL(bean.getTranslationStatusCode()));	
			sql.append(", PublishTimestamp = ");
			sql.append(UtilString.toSQL(bean.getPublishTimestamp()));	
			sql.append(", FilterTextSuggestions = ");
			sql.append(UtilString.toSQL(bean.getFilterTextSuggestions()));	
			sql.append(", AutoRefresh = ");
			sql.append(UtilString.toSQL(bean.getAutoRefresh()));
			sql.append("\n");
			// Only ViewId picks the row, and there is no status check, so retired rows can be
			// updated too. A return of 0 means no row has that id.
			sql.append("WHERE ViewId = ");
			sql.append(UtilString.toSQL(bean.getViewId()));
			
			LOG.debug("ReportView UPDATE SQL: \n" + sql.toString() + "\n");
			
			action.setStmtString(sql.toString());
			retVal = action.doUpdate();
			
			LOG.debug("Method updateReportView() completed successfully");
			LOG.debug(retVal + " rows updated");

		} catch(Exception e) {
			LOG.error("Errors occured updating ReportView: " + e.getMessage());
			LOG.error("SQL Stmt: \n" + sql.toString() );
			throw e;
		}
	
		return retVal;
	}
	
	/**
	 * updateReportViewSourceId
	 * Moves a view and the views whose parent it is to a new source
	 * 
	 * @param action
	 * @param viewId
	 * @param newSourceId
	 * @return int
	 */
	public int updateReportViewSourceId(DBAction action, Integer viewId, Integer newSourceId)
		throws Exception {
			
		int retVal			= 0;
		StringBuffer sql	= new StringBuffer(1024);
			
		LOG.debug("Entering method updateReportViewSource()");
			
		try {						
			sql.append("UPDATE ReportView \n");
			
			sql.append("SET SourceId = ");
			sql.append(UtilString.toSQL(newSourceId));
			sql.append("\n");
			
			// Moves the view and its direct children in one statement, meaning every row whose
			// ViewId or ParentViewId equals the id. Deeper levels are not reached: for view 50
			// with child 51, whose own child is 52, only rows 50 and 51 change.
			sql.append("WHERE ViewId = ");
			sql.append(UtilString.toSQL(viewId));
			sql.append(" OR ParentViewId = ");
			sql.append(UtilString.toSQL(viewId));
			
			LOG.debug("ReportView UPDATE SQL: \n" + sql.toString() + "\n");
			
			action.setStmtString(sql.toString());
			// The count includes the view itself. A result of 1 means a view with no direct
			// children was moved, and 0 means nothing matched.
			retVal = action.doUpdate();
			
			LOG.debug("Method updateReportViewSourceId() completed successfully");
			LOG.debug(retVal + " rows updated");

		} catch(Exception e) {
			LOG.error("Errors occured updating ReportView: " + e.getMessage());
			LOG.error("SQL Stmt: \n" + sql.toString() );
			throw e;
		}
	
		return retVal;
	}
	
	/**
	 * deleteReportView
	 * Deletes a single record from the ReportView table with the values in the
	 * ReportViewBean passed
	 * 
	 * @param action
	 * @param bean
	 * @return int
	 */
	public int deleteReportView(DBAction action, ReportViewBean bean)
		throws Exception {
			
		int retVal			= 0;
		StringBuffer sql	= new StringBuffer(1024);
			
		LOG.debug("Entering method deleteReportView()");
			
		try {
			// Removes the row outright rather than setting a DELETED status. Only the ViewId of
			// the bean is used, and child views and rows in other tables are left untouched by
			// this statement.
			sql.append("DELETE FROM ReportView\n");
			sql.append("WHERE ViewId = ");
			sql.append(UtilString.toSQL(bean.getViewId()));
			
			LOG.debug("ReportView DELETE SQL: \n" + sql.toString() + "\n");
			
			action.setStmtString(sql.toString());
			// doUpdate also runs the DELETE, and its return value is the number of rows removed.
			retVal = action.doUpdate();
			
			LOG.debug("Method deleteReportView() completed successfully");
			LOG.debug(retVal + " rows deleted");

		} catch(Exception e) {
			LOG.error("Errors occured deleting from ReportView: " + e.getMessage());
			LOG.error("SQL Stmt: \n" + sql.toString() );
			throw e;
		}
	
		return retVal;
	}
	
	/**
	 * Returns the ids of OPEN views whose own description, or the short or long description of any
	 * of their field templates, matches the search text with wildcards on both sides. Because of
	 * the inner join, a view with no ReportFieldTemplate rows is never found, even if its own
	 * description matches.
	 */
	public List<Integer> searchViewsFor(DBAction action, String searchText)
		throws Exception {
			
		StringBuffer sql	= new StringBuffer(1024);
		PreparedStatement preparedStmt = null;
		ResultSet results	= null;
			
		LOG.debug("Entering method selectGuestReportViewAccess()");
			
		try {
			// toSQL receives the source id of the action along with the pattern. For example,
			// searchText sales becomes the pattern %sales% before toSQL renders it.
			String likeVal = UtilString.toSQL(action.getSourceId(), "%"+searchText+"%"); //search value is the same for all three checks
			// DISTINCT collapses the one row per matching field template into a single id per
			// view.
			sql.append("SELECT DISTINCT b.ViewId\n");
			sql.append("FROM ReportView b INNER JOIN ReportFieldTemplate a ON (a.viewId = b.viewID)\n");
			sql.append("WHERE b.ViewStatusCode = 'OPEN'\n");
			sql.append("AND (b.viewdescription LIKE "); 
			sql.append(likeVal);
			sql.append(" OR a.shortdescription LIKE ");
			sql.append(likeVal);
			sql.append(" OR a.longDescription LIKE ");
			sql.append(likeVal);
			sql.append(")\n");
			
			LOG.debug("SearchViewsFor SELECT SQL: \n" + sql.toString() + "\n");

			// Unlike most methods here, this statement goes through prepareStatement. No
			// parameters are bound, so the whole query is still in the text.
			preparedStmt = action.prepareStatement(sql.toString());
			//synchronized makes sure that only one query is processed through at a time
			synchronized( preparedStmt ) {
				results = preparedStmt.executeQuery();
			}
			// Ids are collected in the order the database returns them, since there is no ORDER
			// BY.
			List<Integer> viewIds = new ArrayList<Integer>();  //holds the view ids that we are returning
			

			while ( results.next() ) {
				viewIds.add(ResultSetUtil.getInteger(results.getObject(1)));
			}
			
			LOG.debug("Method selectGuestReportViewAccess() completed successfully");
			
			return viewIds;

		} catch(Exception e) {
			LOG.error("Errors occured obtaining ContentManagementBeans: " + e);
			LOG.error("SQL Stmt: \n" + sql.toString() );
			throw e;
		} finally {
			action.closeResultSet(results);
		}
	}
	
	
	/**
	 * Builds one search entry for each OPEN view of a listed type in the user's organisation, or
	 * also in the person-search organisation when that differs, that the user may UPDATE. Each
	 * entry carries the days since the later of the view's last change and its reports' last
	 * change, and the view's whole-number share of all counted reports. A second pass then fills
	 * access, category, text and type from ViewCache and TranslationCache.
	 */
	public List<ViewSearchBean> selectViewSearchBeans(DBAction action, SessionBean userInfo)
		throws Exception {
			
		StringBuffer sql	= new StringBuffer(1024);
		ResultSet results	= null;

		LOG.debug("Entering method selectViewSearchBeans()");
		
		try {
			// COUNT(a.ReportId) skips the NULLs produced by the outer join, so a view with no
			// matching reports gets 0 rather than 1. MAX gives the newest report change, or NULL
			// when the view has no reports.
			sql.append("SELECT s.IpOrg, b.ViewId, b.SourceId, b.PublishUUID, b.LastModifiedGMTDateTime, COUNT(a.ReportId), MAX(a.LastModifiedGMTDateTime) ");
			sql.append("FROM ReportViewSource s\n");
			sql.append("INNER JOIN ReportView b\n");
			sql.append("ON s.SourceId = b.SourceId\n");
			sql.append("LEFT OUTER JOIN ReportHeader a\n");
			sql.append("ON a.ViewId = b.ViewId\n");
			// These report conditions sit in the ON clause, not in WHERE. Views without any open
			// top-level report therefore still appear with a zero count instead of being dropped.
			sql.append("AND a.ReportStatusCode = 'OPEN'\n");
			// A report counts only when its ParentReportId is 0 or NULL, so child reports are left
			// out of the count and the max.
			sql.append("AND (a.ParentReportId = 0 OR a.ParentReportId IS NULL)\n");
			sql.append("WHERE b.ViewStatusCode = 'OPEN'\n");
			sql.append("AND b.ViewTypeCode IN ('THIRDPARTY', 'DRAGANDDROP', 'FREEHANDSQL', 'COMPOSITE', 'CUBE', 'TABLE', 'VIEW', 'PROCEDURE', 'EXCELREPORT', 'REPORT')\n");
			
			//Make sure the person can actually see the report view
			sql.append("AND s.IpOrg IN (");
			// getOrgBean and its IpOrg must be non-null, since equals is called on that value. For
			// example, org 6 with person-search org 6 gives IN (6), and org 6 with org 9 gives IN
			// (6, 9).
			sql.append(UtilString.toSQL(userInfo.getOrgBean().getIpOrg()));
			if(!userInfo.getOrgBean().getIpOrg().equals(userInfo.getPersonSearchIpOrg())) {
				sql.append(", ");
				sql.append(UtilString.toSQL(userInfo.getPersonSearchIpOrg()));
			}
			sql.append(")\n");
			// Grouping by every non-aggregate column gives one row per view. The count and the max
			// are computed over that view's open top-level reports.
			sql.append("GROUP BY s.IpOrg, b.ViewId, b.SourceId, b.PublishUUID, b.LastModifiedGMTDateTime\n");
			
			LOG.debug("ReportView SELECT SQL: \n" + sql.toString() + "\n");
			
			action.setStmtString(sql.toString());
			results = action.doSelect();
			
			List<ViewSearchBean> viewSearchBeans = new ArrayList<ViewSearchBean>();
			ViewSearchBean viewSearchBean = null;
			// Obtained once for the user before the loop and used only in the second pass.
			TranslationCache translationCache = TranslationCache.getInstance(userInfo);
			String localeCode = null;
			String businessDesc = null;
			BigDecimal lastModifiedDate = null;
			// The current time in GMT is the fixed end point for every day count, so all rows are
			// measured against the same moment.
			Calendar now = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
			int numberOfDays = 0;
			// A running total over the kept rows only. Views the user cannot update add nothing,
			// so the percentages are shares among the visible views.
			int summedNumOfReports = 0;
			Integer numOfReports = null;
			// Both maps are keyed by view id and carry the report count and column 4 of each kept
			// row from the first pass into the second.
			Map<Integer, Integer> numberOfReportsMap = new HashMap<Integer, Integer>(); 
			Map<Integer, String> lastUpdatedMap = new HashMap<Integer, String>(); 

			while ( results.next() ) {
			    // The access check runs before any other value is read, so a skipped row affects
			    // neither the list nor the total.
			    if(!userInfo.hasRVAccess(ResultSetUtil.getInteger(results.getObject(2)), "UPDATE")) {
					continue;  //Not interested in values if the user does not have access to the report view
				}
			    // Starts from the view's own LastModifiedGMTDateTime, read as a decimal.
			    lastModifiedDate = ResultSetUtil.getBigDecimal(results.getObject(5)); 
			    BigDecimal lastModifiedWithReport = ResultSetUtil.getBigDecimal(results.getObject(7));
			    if(lastModifiedWithReport != null) {
			    	// Keeps the later of the two stamps. For example, a view stamp of 100 and a
			    	// newest report stamp of 250 give 250. When the view has no reports, MAX is
			    	// NULL and the view's own stamp stays.
			    	if(lastModifiedWithReport.compareTo(lastModifiedDate) > 0) {  //Last modified date with report is greater than the SQL modified date
			    		lastModifiedDate = lastModifiedWithReport;
			    	}
			    }
			    // The chosen stamp is turned into a GMT calendar, so the day count uses the same
			    // zone as now.
			    Calendar lastModified = i4DateTime.getAsCalendar(lastModifiedDate, "GMT");
				numberOfDays = i4DateTime.daysBetween(lastModified, now);
				
				// Only org, source, view and the day count are known at this point. The second
				// pass sets the usage percent, access code, category, description, name and type
				// on this same bean.
				viewSearchBean = new ViewSearchBean(
					ResultSetUtil.getInteger(results.getObject(1)), //orgId
					ResultSetUtil.getInteger(results.getObject(3)), //sourceId
					ResultSetUtil.getInteger(results.getObject(2)), //viewId
					null, null, null, null, null, 0, numberOfDays
				);
				viewSearchBeans.add(viewSearchBean);
				lastUpdatedMap.put(viewSearchBean.getViewId(), results.getString(4));
				numOfReports = ResultSetUtil.getInteger(results.getObject(6));
				// A missing count is treated as 0, so that the total and the later percentage stay
				// defined.
				if(numOfReports == null) numOfReports = 0;
				numberOfReportsMap.put(viewSearchBean.getViewId(), numOfReports);
				summedNumOfReports += numOfReports.intValue();
			}
			// All rows have been read by now, so the result set is closed before the second pass
			// hands the same action to the view cache. The finally block calls closeResultSet on
			// it again.
			action.closeResultSet(results);
			
			//now calculate percentages for the number of reports
			ViewCache viewCache  = ViewCache.getInstance();
			ReportViewBean viewBean = null;
			for(ViewSearchBean searchBean : viewSearchBeans) {
				numOfReports = numberOfReportsMap.get(searchBean.getViewId());
				// Integer division truncates. With 7 reports in total, a view with 3 gets 3 * 100
				// / 7 = 42, so the shares can add up to less than 100. A total of 0 gives every
				// view 0 instead of dividing by zero.
				searchBean.setReportUsagePercent(
					summedNumOfReports == 0 ? 0 : numOfReports.intValue() * 100 / summedNumOfReports
				);
				// A view the cache cannot supply keeps null text, access, category and type
				// fields. Its percentage and day count are already set.
				viewBean = viewCache.getReportView(action, searchBean.getViewId());
				if(viewBean != null) {
					businessDesc = lastUpdatedMap.get(searchBean.getViewId());
					searchBean.setAccessCode(viewBean.getAccessCode());
					searchBean.setViewCategoryCode(viewBean.getCategoryCode());
					localeCode = businessDesc;
					searchBean.setViewDescription(translationCache.getViewBusinessDesc(localeCode, viewBean.getBusinessDescription()));
					searchBean.setViewName(translationCache.getViewDescription(localeCode, viewBean.getViewDescription()));
					searchBean.setViewTypeCode(viewBean.getViewTypeCode());
				}
			}

			LOG.debug("Method selectViewSearchBeans() completed successfully");
		
			return viewSearchBeans;

		} catch(Exception e) {
			LOG.error("Errors occured obtaining ReportViewBeans: " + e);
			LOG.error("SQL Stmt: \n" + sql.toString() );
			throw e;
		} finally {
			action.closeResultSet(results);
		}
	}

	/**
	 * selectGuestReportViewAccessPS
	 * select Report Views for Guest users which have a Guest access Attribute
	 */
	public Map<Integer, AccessLevelBean> selectGuestReportViewAccessPS(DBAction action)
		throws Exception {
			
		StringBuffer sql	= new StringBuffer(1024);
		PreparedStatement stmt = null;
		ResultSet results	= null;
			
		i4DateTime.getAsSQLDate(new GregorianCalendar(TimeZone.getTimeZone("GMT")));
		
		LOG.debug("Entering method selectGuestReportViewAccess()");
			
		try {
			// Maps every view whose AccessCode is UNSECURE to an AccessLevelBean for that view.
			// Status and type are not checked, so retired views are included as well.
			sql.append("SELECT rv.ViewId, rv.AccessCode\n");
			sql.append("FROM ReportView rv\n");
			sql.append("WHERE rv.AccessCode = 'UNSECURE'\n");
			
			LOG.debug("ReportView SELECT SQL: \n" + sql.toString() + "\n");

			// This variant runs the same query through prepareStatement rather than setStmtString
			// and doSelect. The map it returns is built the same way.
			stmt = action.prepareStatement(sql.toString());
			//synchronized makes sure that only one query is processed through at a time
			synchronized( stmt ) {
				results = stmt.executeQuery();
			}
			
			Map<Integer, AccessLevelBean> reportAccessMap = new HashMap<Integer, AccessLevelBean>();
			Integer viewId = null;
			String accessCode = null;
			AccessLevelBean accessLevelBean = null;

			while ( results.next() ) {
			    viewId = ResultSetUtil.getInteger(results.getObject(1)); 
			    accessCode = results.getString(2);
				// Each bean records the view id, the entity type REPORTVIEW and the access code.
				// The WHERE clause makes that code UNSECURE for every row.
				accessLevelBean = new AccessLevelBean();
				accessLevelBean.setEntityId(viewId);
				accessLevelBean.setEntityTypeCode("REPORTVIEW");
				accessLevelBean.setAccessSubjectCode(accessCode);
				reportAccessMap.put(viewId, accessLevelBean);  //Map the view id to their access guest level bean
			}
			
			LOG.debug("Method selectGuestReportViewAccess() completed successfully");
		
			return reportAccessMap;

		} catch(Exception e) {
			LOG.error("Errors occured obtaining ContentManagementBeans: " + e);
			LOG.error("SQL Stmt: \n" + sql.toString() );
			throw e;
		} finally {
			action.closeResultSet(results);
		}
	}
	
	/**
	 * selectGuestReportViewAccess()
	 * select Report Views for Guest users which have a Guest access Attribute
	 */
	public Map<Integer, AccessLevelBean> selectGuestReportViewAccess(DBAction action)
		throws Exception {
			
		StringBuffer sql	= new StringBuffer(1024);
		ResultSet results	= null;
			
		i4DateTime.getAsSQLDate(new GregorianCalendar(TimeZone.getTimeZone("GMT")));
		
		LOG.debug("Entering method selectGuestReportViewAccess()");
			
		try {

			
			// The query and the mapping are identical to the prepared-statement variant above.
			// Only the way the statement is run differs.
			sql.append("SELECT rv.ViewId, rv.AccessCode\n");
			sql.append("FROM ReportView rv\n");
			sql.append("WHERE rv.AccessCode = 'UNSECURE'\n");
			
			LOG.debug("ReportView SELECT SQL: \n" + sql.toString() + "\n");
			
			action.setStmtString(sql.toString());
			results = action.doSelect();
			
			Map<Integer, AccessLevelBean> reportAccessMap = new HashMap<Integer, AccessLevelBean>();
			Integer viewId = null;
			String accessCode = null;
			AccessLevelBean accessLevelBean = null;

			while ( results.next() ) {
			    viewId = ResultSetUtil.getInteger(results.getObject(1)); 
			    accessCode = results.getString(2);
				accessLevelBean = new AccessLevelBean();
				accessLevelBean.setEntityId(viewId);
				accessLevelBean.setEntityTypeCode("REPORTVIEW");
				accessLevelBean.setAccessSubjectCode(accessCode);
				reportAccessMap.put(viewId, accessLevelBean);  //Map the view id to their access guest level bean
			}
			
			LOG.debug("Method selectGuestReportViewAccess() completed successfully");
		
			return reportAccessMap;

		} catch(Exception e) {
			LOG.error("Errors occured obtaining ContentManagementBeans: " + e);
			LOG.error("SQL Stmt: \n" + sql.toString() );
			throw e;
		} finally {
			action.closeResultSet(results);
		}
	}
	
	/**
	 * selectChildViews
	 * retrieves the child views of the given type based on the passed parentViewId
	 * 
	 * @param action
	 * @param parentViewId
	 * @param viewTypeCode
	 * @return ArrayList<ReportViewBean>
	 */
	public ArrayList<ReportViewBean> selectChildViews(DBAction action, Integer parentViewId, String viewTypeCode)
		throws Exception {
			
		StringBuffer sql	= new StringBuffer(1024);
		ResultSet results	= null;
			
		LOG.debug("Entering method selectChildViews()");
			
		try {
			sql.append("SELECT ViewId, ViewName, ViewDescription, ViewStatusCode,\n");
			sql.append("   DefaultFilterCode, SourceId, AccessCode, ViewTypeCode, SQLText,\n");
			sql.append("   BusinessDescription, TechnicalDescription, IpApprover, CreationDate,\n");
			sql.append("   IpCreator, IpLastModifier, LastModifiedGMTDateTime, LastModifiedDate,\n");
			sql.append("   LastModifiedTime, ParentViewId, TimeDimensionRequiredCode, DefaultCachePeriod,\n");
			sql.append("   IpTester, ImpactTestDateTime,\n");
			sql.append("   ImpactTestCode, TestSQLDateTime, TestSQLCode, ApprovedDateTime, SQLDocumentId,\n");
			sql.append("   OriginalViewId, VersionNumber, Audience, ChangeDesc, DisplayProperties,\n");
			sql.append("   ViewRowLimit, CategoryCode, ResultBuildCode, ResultUpdateCode, QuerySequence,\n");
			sql.append("   QuerySequenceType, TableSize, PublishUUID, TranslationTimestamp, TranslationStatusCode,\n");
			sql.append("   PublishTimestamp, FilterTextSuggestions, AutoRefresh\n");
			sql.append("FROM ReportView\n");
			// Returns the non-retired children of one parent that have exactly the given type.
			// Children of any other type are left out.
			sql.append("WHERE ViewStatusCode NOT IN ('DELETED', 'REPLACED', 'ROLLEDBACK') \n");
			sql.append("AND ParentViewId = ");
			sql.append(UtilString.toSQL(parentViewId));
			sql.append("\nAND ViewTypeCode = ");
			sql.append(UtilString.toSQL(viewTypeCode));
				
			LOG.debug("ReportView SELECT SQL: \n" + sql.toString() + "\n");
			
			action.setStmtString(sql.toString());
			results = action.doSelect();
			
			// An empty list, not null, is returned when the parent has no children of that type.
			ArrayList<ReportViewBean> beanArray = new ArrayList<ReportViewBean>(); 
			ReportViewBean bean = null; 
			
			//if a row was returned then process into a bean 
			while ( results.next() ) {
				bean = new ReportViewBean(
					ResultSetUtil.getInteger(results.getObject(1)), //ViewId
					results.getString(2), //ViewName
					results.getString(3), //ViewDescription
					results.getString(4), //ViewStatusCode
					results.getString(5), //DefaultFilterCode
					ResultSetUtil.getInteger(results.getObject(6)), //SourceId
					results.getString(7), //AccessCode
					results.getString(8), //ViewTypeCode
					results.getString(9), //SQLText
					results.getString(10), //BusinessDescription
					results.getString(11), //TechnicalDescription
					ResultSetUtil.getInteger(results.getObject(12)), //IpApprover
					results.getDate(13), //CreationDate
					ResultSetUtil.getInteger(results.getObject(14)), //IpCreator
					ResultSetUtil.getInteger(results.getObject(15)), //IpLastModifier
					ResultSetUtil.getBigDecimal(results.getObject(16)), //LastModifiedGMTDateTime
					results.getDate(17), // LastModifiedDate
					ResultSetUtil.getInteger(results.getObject(18)), // LastModifiedTime
					ResultSetUtil.getInteger(results.getObject(19)), //ParentViewId
					results.getString(20), //TimeDimensionRequiredCode
					ResultSetUtil.getInteger(results.getObject(21)), //DefaultCachePeriod
					ResultSetUtil.getInteger(results.getObject(22)), //IpTester
					ResultSetUtil.getBigDecimal(results.getObject(23)), //ImpactTestDateTime
					results.getString(24), //ImpactTestCode
					ResultSetUtil.getBigDecimal(results.getObject(25)), //TestSQLDateTime
					results.getString(26), //TestSQLCode
					ResultSetUtil.getBigDecimal(results.getObject(27)), //ApprovedDateTime
					ResultSetUtil.getInteger(results.getObject(28)),	//SqlDocumentId
					ResultSetUtil.getInteger(results.getObject(29)),	//OriginalViewId
					ResultSetUtil.getInteger(results.getObject(30)),	//VersionNumber
					results.getString(31),	//Audience
					results.getString(32),	//ChangeDesc
					results.getString(33),	//DisplayProperties
					ResultSetUtil.getInteger(results.getObject(34)),	//ViewRowLimit
					results.getString(35),	//CategoryCode
					results.getString(36),	//ResultBuildCode
					results.getString(37),	//ResultUpdateCode
					ResultSetUtil.getInteger(results.getObject(38)),	//QuerySequence
					results.getString(39),	//QuerySequenceType
					ResultSetUtil.getInteger(results.getObject(40)),	//TableSize
					results.getString(41),	//PublishUUID
					results.getTimestamp(42),	//TranslationTimestamp
					results.getString(43),	//TranslationStatusCode
					results.getTimestamp(44), //PublishTimestamp
					ResultSetUtil.getBoolean(results.getObject(45)), //FilterSuggestions
					ResultSetUtil.getBoolean(results.getObject(46)) //AutoRefresh
				);
					
				bean.resetEBChangeStat();
				beanArray.add(bean);
			}
			
			LOG.debug("Method selectChildViews() completed successfully");
			LOG.debug(beanArray.size() + " rows returned");

			// The children come back in database order, each bean built by the same 46-column
			// mapping used throughout this class.
			return beanArray;

		} catch(Exception e) {
			LOG.error("Errors occured obtaining ReportViewBeans: " + e.getMessage());
			LOG.error("SQL Stmt: \n" + sql.toString() );
			throw e;
		} finally {
			//close the result set
			action.closeResultSet(results);
		}
	}
	
	/**
	 * selectCompositeChildViews
	 * maps each of the passed original view ids to the ids of the open or draft
	 * composite views that contain it
	 * 
	 * @param action
	 * @param originalViewIds
	 * @return Map<Integer, ArrayList<Integer>>
	 */
	public Map<Integer, ArrayList<Integer>> selectCompositeChildViews(DBAction action, Collection<Integer> originalViewIds)
		throws Exception {
			
		StringBuffer sql	= new StringBuffer(1024);
		ResultSet results	= null;
			
		LOG.debug("Entering method selectCompositeChildViews()");
			
		try {
			// Self-join: a is the composite view, and b is each row whose ParentViewId points at
			// it. For each requested OriginalViewId found in b, the query returns the composite's
			// id. Only composites that are OPEN or DRAFT count, and the statuses of the b rows are
			// not checked.
			sql.append("SELECT b.OriginalViewId, b.ParentViewId FROM ReportView a INNER JOIN ReportView b ON (a.ViewID = b.ParentViewId) \n");
			sql.append("WHERE a.ViewTypeCode = 'COMPOSITE' AND a.ViewStatusCode IN ('OPEN','DRAFT') \n");
			sql.append("AND b.OriginalViewId IN ( ");
			boolean firstId = true;
			// Ids are appended as plain numbers through StringBuffer.append rather than toSQL. A
			// comma goes before every id except the first.
			for(Integer viewId : originalViewIds) {
				if(!firstId) {
					sql.append(",");
				} else {
					firstId = false;
				}
				sql.append(viewId);
			}
			sql.append(")");
		
			LOG.debug("ReportView SELECT SQL: \n" + sql.toString() + "\n");
			
			action.setStmtString(sql.toString());
			results = action.doSelect();
			
			HashMap<Integer, ArrayList<Integer>>childViewMap = new HashMap<Integer, ArrayList<Integer>>(); //maps each original view id to its parent view ids
			Integer viewId = null;
			Integer parentViewId = null;
			ArrayList<Integer> childViews = null;
			
			//add each returned row to the map
			while ( results.next() ) {
				viewId = ResultSetUtil.getInteger(results.getObject(1)); //OriginalviewId (this is our map key)
				parentViewId = ResultSetUtil.getInteger(results.getObject(2)); 
				
				// For example, rows (10, 100), (10, 200) and (11, 100) build {10: [100, 200], 11:
				// [100]}. A composite id is added once for each row that links it to the original
				// id.
				childViews = childViewMap.get(viewId);
				
				if(childViews == null) {
					childViews = new ArrayList<Integer>(); //create the arraylist if needed
				}
				
				childViews.add(parentViewId); //Create a list of all the parentViewIds for a given originalviewId
				// The put runs on every row. For an existing key it stores the same list again, so
				// it changes the map only the first time a key is seen.
				childViewMap.put(viewId, childViews);
			}
			
			LOG.debug("Method selectCompositeChildViews() completed successfully");
			// The logged count is the number of distinct original view ids, not the number of rows
			// read.
			LOG.debug(childViewMap.size() + " rows returned");

			return childViewMap;
			
		} catch(Exception e) {
			LOG.error("Errors occured obtaining ReportViewBeans: " + e.getMessage());
			LOG.error("SQL Stmt: \n" + sql.toString() );
			throw e;
		} finally {
			//close the result set
			action.closeResultSet(results);
		}
	}
	
	/**
	 * getViewsInViewCategory
	 * gets all the views in a view category
	 * 
	 * @param action, categoryCode
	 * @return ArrayList<ReportViewBean>

	 */
	public ArrayList<ReportViewBean> getViewsInViewCategory (DBAction action, String categoryCode)
			throws Exception {

		LOG.debug("Entering method getViewsInViewCategory()");

		StringBuffer sql	= new StringBuffer(1024);
		ResultSet results	= null;
		ArrayList<ReportViewBean> beanArray = new ArrayList<ReportViewBean>(); 
		ReportViewBean bean = null; 
		// Records whether this call owns the connection, so that the finally block disconnects
		// only an action it created itself.
		boolean hasOwnTransaction = false;

		//If a DBAction is not passed, then create a new one
		if (action == null) {
			// Passing null lets a caller run the query without holding a connection. An action the
			// caller supplies is never disconnected here.
			action = new DBAction();
			hasOwnTransaction = true;
		}

		try	{

			//get the views
			sql.append("SELECT ViewId, ViewName, ViewDescription, ViewStatusCode,\n");
			sql.append("   DefaultFilterCode, SourceId, AccessCode, ViewTypeCode, SQLText,\n");
			sql.append("   BusinessDescription, TechnicalDescription, IpApprover, CreationDate,\n");
			sql.append("   IpCreator, IpLastModifier, LastModifiedGMTDateTime, LastModifiedDate,\n");
			sql.append("   LastModifiedTime, ParentViewId, TimeDimensionRequiredCode, DefaultCachePeriod,\n");
			sql.append("   IpTester, ImpactTestDateTime,\n");
			sql.append("   ImpactTestCode, TestSQLDateTime, TestSQLCode, ApprovedDateTime, SQLDocumentId,\n");
			sql.append("   OriginalViewId, VersionNumber, Audience, ChangeDesc, DisplayProperties,\n");
			sql.append("   ViewRowLimit, CategoryCode, ResultBuildCode, ResultUpdateCode, QuerySequence,\n");
			sql.append("   QuerySequenceType, TableSize, PublishUUID, TranslationTimestamp, TranslationStatusCode,\n");
			sql.append("   PublishTimestamp, FilterTextSuggestions, AutoRefresh\n");
			sql.append("FROM ReportView\n");
			// Excludes retired views and CHILDELEMENT rows. Any other type in the category is
			// returned.
			sql.append("WHERE ViewStatusCode NOT IN ('DELETED', 'REPLACED', 'ROLLEDBACK') \n");
			sql.append("AND ViewTypeCode != 'CHILDELEMENT'\n");
			sql.append("AND CategoryCode = ");
			sql.append(UtilString.toSQL(categoryCode));

			// Unlike most selects here, the statement is not logged before it runs, though it is
			// still logged on failure.
			action.setStmtString(sql.toString());
			results = action.doSelect();

			//if a row was returned then process into a bean 
			while ( results.next() ) {
				bean = new ReportViewBean(
					ResultSetUtil.getInteger(results.getObject(1)), //ViewId
					results.getString(2), //ViewName
					results.getString(3), //ViewDescription
					results.getString(4), //ViewStatusCode
					results.getString(5), //DefaultFilterCode
					ResultSetUtil.getInteger(results.getObject(6)), //SourceId
					results.getString(7), //AccessCode
					results.getString(8), //ViewTypeCode
					results.getString(9), //SQLText
					results.getString(10), //BusinessDescription
					results.getString(11), //TechnicalDescription
					ResultSetUtil.getInteger(results.getObject(12)), //IpApprover
					results.getDate(13), //CreationDate
					ResultSetUtil.getInteger(results.getObject(14)), //IpCreator
					ResultSetUtil.getInteger(results.getObject(15)), //IpLastModifier
					ResultSetUtil.getBigDecimal(results.getObject(16)), //LastModifiedGMTDateTime
					results.getDate(17), // LastModifiedDate
					ResultSetUtil.getInteger(results.getObject(18)), // LastModifiedTime
					ResultSetUtil.getInteger(results.getObject(19)), //ParentViewId
					results.getString(20), //TimeDimensionRequiredCode
					ResultSetUtil.getInteger(results.getObject(21)), //DefaultCachePeriod
					ResultSetUtil.getInteger(results.getObject(22)), //IpTester
					ResultSetUtil.getBigDecimal(results.getObject(23)), //ImpactTestDateTime
					results.getString(24), //ImpactTestCode
					ResultSetUtil.getBigDecimal(results.getObject(25)), //TestSQLDateTime
					results.getString(26), //TestSQLCode
					ResultSetUtil.getBigDecimal(results.getObject(27)), //ApprovedDateTime
					ResultSetUtil.getInteger(results.getObject(28)),	//SqlDocumentId
					ResultSetUtil.getInteger(results.getObject(29)),	//OriginalViewId
					ResultSetUtil.getInteger(results.getObject(30)),	//VersionNumber
					results.getString(31),	//Audience
					results.getString(32),	//ChangeDesc
					results.getString(33),	//DisplayProperties
					ResultSetUtil.getInteger(results.getObject(34)),	//ViewRowLimit
					results.getString(35),	//CategoryCode
					results.getString(36),	//ResultBuildCode
					results.getString(37),	//ResultUpdateCode
					ResultSetUtil.getInteger(results.getObject(38)),	//QuerySequence
					results.getString(39),	//QuerySequenceType
					ResultSetUtil.getInteger(results.getObject(40)),	//TableSize
					results.getString(41),	//PublishUUID
					results.getTimestamp(42),	//TranslationTimestamp
					results.getString(43),	//TranslationStatusCode
					results.getTimestamp(44), //PublishTimestamp
					ResultSetUtil.getBoolean(results.getObject(45)), //FilterSuggestions
					ResultSetUtil.getBoolean(results.getObject(46)) //AutoRefresh
				);
				bean.resetEBChangeStat();
				beanArray.add(bean);
			}
		} catch(Exception e)	{
			LOG.error("Errors occured obtaining ReportViewBeans: " + e.getMessage());
			LOG.error("SQL Stmt: \n" + sql.toString());
			throw e;
		}
		finally	{
			// Closing and disconnecting have their own try block. A failure there is only logged,
			// so it neither replaces the result nor replaces an exception already thrown from the
			// query.
			try	{
				action.closeResultSet(results);
				if (hasOwnTransaction) {
					if (action!=null) action.disconnect();
				}
			} catch (Exception e)	{
				LOG.error("Error: " + e);
			}
		}

		// Returned after the finally block. If the query failed, the exception has already left
		// the method and this line is never reached.
		return beanArray;
	}
	
	//translation timestamp
	public int updateTranslationTimestampStatus(DBAction action, String publishUUID, Timestamp translationTimestamp, String translationStatusCode)
		throws Exception {
		StringBuffer sql	= new StringBuffer(1024);
		
		LOG.debug("Entering method updateTranslationTimestamp()");
		
		try {
			sql.append("UPDATE ReportView\n");
			sql.append(" SET TranslationTimestamp = ");
			sql.append(UtilString.toSQL(translationTimestamp));
			sql.append(", TranslationStatusCode = ");
			sql.append(UtilString.toSQL(translationStatusCode));
			// Matches on PublishUUID alone, so every row sharing the UUID gets the same timestamp
			// and status code, whatever its status. The return value is how many rows that was.
			sql.append(" WHERE PublishUUID = ");
			sql.append(UtilString.toSQL(publishUUID));
			LOG.debug("ReportView UPDATESQL: \n" + sql.toString() + "\n");

			
			action.setStmtString(sql.toString());
			int retVal = action.doUpdate();
				
			LOG.debug("Method updateTranslationTimestamp() completed successfully");
			LOG.debug(retVal + " rows updated");
			return retVal;

		} catch(Exception e) {
			LOG.error("Errors occured updating from ReportView: " + e.getMessage());
			LOG.error("SQL Stmt: \n" + sql.toString() );
			throw e;
		}
	}
	
	/**
	 * Maps the CHILDELEMENT views with one exact name, across all sources, by view id. There is no
	 * status filter here, so DELETED, REPLACED and ROLLEDBACK rows are included, unlike in
	 * selectChildViewElements.
	 */
	public Map<Integer, ReportViewBean> selectChildElementsByTableName(DBAction action, String viewName)
		throws Exception { 
		LOG.debug("Entering method selectReportViewsByName()");

		StringBuffer sql	= new StringBuffer(1024);
		ResultSet results	= null;
		Map<Integer, ReportViewBean> beanMap = new HashMap<Integer, ReportViewBean>(); //container for ReportViewBeans by viewId

		// Set to true only when this method creates its own DBAction. The finally block uses it to
		// decide whether to disconnect.
		boolean hasOwnTransaction = false;

		//If a DBAction is not passed, then create a new one
		if (action == null) {
			action = new DBAction();
			hasOwnTransaction = true;
		}
		ReportViewBean bean = null;
		try	{
			sql.append("SELECT ViewId, ViewName, ViewDescription, ViewStatusCode,\n");
			sql.append("   DefaultFilterCode, SourceId, AccessCode, ViewTypeCode, SQLText,\n");
			sql.append("   BusinessDescription, TechnicalDescription, IpApprover, CreationDate,\n");
			sql.append("   IpCreator, IpLastModifier, LastModifiedGMTDateTime, LastModifiedDate,\n");
			sql.append("   LastModifiedTime, ParentViewId, TimeDimensionRequiredCode, DefaultCachePeriod,\n");
			sql.append("   IpTester, ImpactTestDateTime,\n");
			sql.append("   ImpactTestCode, TestSQLDateTime, TestSQLCode, ApprovedDateTime, SQLDocumentId,\n");
			sql.append("   OriginalViewId, VersionNumber, Audience, ChangeDesc, DisplayProperties,\n");
			sql.append("   ViewRowLimit, CategoryCode, ResultBuildCode, ResultUpdateCode, QuerySequence,\n");
			sql.append("   QuerySequenceType, TableSize, PublishUUID, TranslationTimestamp, TranslationStatusCode,\n");
			sql.append("   PublishTimestamp, FilterTextSuggestions, AutoRefresh\n");
			sql.append("FROM ReportView\n");
			sql.append("WHERE ViewTypeCode = 'CHILDELEMENT' \n");
			// The name comparison is the only other condition. A name used in several sources
			// returns a bean for each of those sources.
			sql.append("AND ViewName = " + UtilString.toSQL(viewName));
			
			action.setStmtString(sql.toString());
			results = action.doSelect();

			while ( results.next() ) {
				bean = new ReportViewBean(
					ResultSetUtil.getInteger(results.getObject(1)), //ViewId
					results.getString(2), //ViewName
					results.getString(3), //ViewDescription
					results.getString(4), //ViewStatusCode
					results.getString(5), //DefaultFilterCode
					ResultSetUtil.getInteger(results.getObject(6)), //SourceId
					results.getString(7), //AccessCode
					results.getString(8), //ViewTypeCode
					results.getString(9), //SQLText
					results.getString(10), //BusinessDescription
					results.getString(11), //TechnicalDescription
					ResultSetUtil.getInteger(results.getObject(12)), //IpApprover
					results.getDate(13), //CreationDate
					ResultSetUtil.getInteger(results.getObject(14)), //IpCreator
					ResultSetUtil.getInteger(results.getObject(15)), //IpLastModifier
					ResultSetUtil.getBigDecimal(results.getObject(16)), //LastModifiedGMTDateTime
					results.getDate(17), // LastModifiedDate
					ResultSetUtil.getInteger(results.getObject(18)), // LastModifiedTime
					ResultSetUtil.getInteger(results.getObject(19)), //ParentViewId
					results.getString(20), //TimeDimensionRequiredCode
					ResultSetUtil.getInteger(results.getObject(21)), //DefaultCachePeriod
					ResultSetUtil.getInteger(results.getObject(22)), //IpTester
					ResultSetUtil.getBigDecimal(results.getObject(23)), //ImpactTestDateTime
					results.getString(24), //ImpactTestCode
					ResultSetUtil.getBigDecimal(results.getObject(25)), //TestSQLDateTime
					results.getString(26), //TestSQLCode
					ResultSetUtil.getBigDecimal(results.getObject(27)), //ApprovedDateTime
					ResultSetUtil.getInteger(results.getObject(28)),	//SqlDocumentId
					ResultSetUtil.getInteger(results.getObject(29)),	//OriginalViewId
					ResultSetUtil.getInteger(results.getObject(30)),	//VersionNumber
					results.getString(31),	//Audience
					results.getString(32),	//ChangeDesc
					results.getString(33),	//DisplayProperties
					ResultSetUtil.getInteger(results.getObject(34)),	//ViewRowLimit
					results.getString(35),	//CategoryCode
					results.getString(36),	//ResultBuildCode
					results.getString(37),	//ResultUpdateCode
					ResultSetUtil.getInteger(results.getObject(38)),	//QuerySequence
					results.getString(39),	//QuerySequenceType
					ResultSetUtil.getInteger(results.getObject(40)),	//TableSize
					results.getString(41),	//PublishUUID
					results.getTimestamp(42),	//TranslationTimestamp
					results.getString(43),	//TranslationStatusCode
					results.getTimestamp(44), //PublishTimestamp
					ResultSetUtil.getBoolean(results.getObject(45)), //FilterSuggestions
					ResultSetUtil.getBoolean(results.getObject(46)) //AutoRefresh
				);
				bean.resetEBChangeStat();
				// Keyed by view id, so each view appears once in the map.
				beanMap.put(bean.getViewId(), bean);
			}
		} catch(Exception e)	{
			LOG.error("Errors occured obtaining ReportViewBeans: " + e.getMessage());
			LOG.error("SQL Stmt: \n" + sql.toString());
			throw e;
		}
		finally	{
			try	{
				action.closeResultSet(results);
				if (hasOwnTransaction) {
					if (action!=null) action.disconnect();
				}
			} catch (Exception e)	{
				LOG.error("Error: " + e);
			}
		}
		return beanMap;
	}

	/**
	 * Returns the ids of EXCELREPORT views that share the given view's source and name. The given
	 * view itself and any retired view are excluded.
	 */
	public List<Integer> selectCsvViewIdsUsingSameDataSourceTableAsCsvView(DBAction action, ReportViewBean spreadSheetViewBean)
			throws Exception {
		LOG.debug("Entering method selectCsvViewIdsByName()");

		StringBuffer sql	= new StringBuffer(1024);
		ResultSet results	= null;
		List<Integer> viewIdList = new ArrayList<Integer>(); 

		try	{
			sql.append("SELECT ViewId\n");
			sql.append("FROM ReportView\n");
			// The passed bean must carry its ViewId, SourceId and ViewName, since each one is read
			// into the statement.
			sql.append("WHERE ViewId <> ").append(UtilString.toSQL(spreadSheetViewBean.getViewId())).append("\n");
			sql.append("   AND SourceId = ").append(UtilString.toSQL(spreadSheetViewBean.getSourceId())).append("\n");
			sql.append("   AND ViewName = ").append(UtilString.toSQL(spreadSheetViewBean.getViewName())).append("\n");
			sql.append("   AND ViewTypeCode = 'EXCELREPORT'\n");
			sql.append("   AND ViewStatusCode NOT IN ('DELETED', 'REPLACED', 'ROLLEDBACK')\n");

			LOG.debug("ReportView SELECT SQL: \n" + sql.toString() + "\n");
			action.setStmtString(sql.toString());
			results = action.doSelect();

			while ( results.next() ) {
				viewIdList.add(ResultSetUtil.getInteger(results.getObject(1)));
			}
			LOG.debug("Method selectCsvViewIdsByName() completed successfully");
		} catch(Exception e)	{
			LOG.error("Errors occured obtaining ReportView ViewId: " + e.getMessage());
			LOG.error("SQL Stmt: \n" + sql.toString());
			throw e;
		}
		finally	{
			action.closeResultSet(results);
		}
		// An empty list is returned when no other view shares the source and name.
		return viewIdList;
	}
	
	/**
	 * Returns the id of an OPEN view with this PublishUUID. When there is none, it returns 0
	 * rather than null.
	 */
	public Integer selectActiveViewId(DBAction action, String publishUUID)
			throws Exception {
		LOG.debug("Entering method selectActiveViewId()");
		
		StringBuffer sql = new StringBuffer(1024);
		ResultSet results = null;
		
		try {
			sql.append("SELECT ViewId\n");
			sql.append("FROM ReportView\n");
			sql.append("WHERE PublishUUID = ");
			sql.append(UtilString.toSQL(publishUUID));
			sql.append("\nAND ViewStatusCode = 'OPEN'");

			LOG.debug("ReportView SELECT SQL: \n" + sql.toString() + "\n");
			action.setStmtString(sql.toString());
			results = action.doSelect();

			//if a row was returned then return the viewId
			if ( results.next() ) {
				// Returning inside the try block still runs the finally block, so the result set
				// is closed. If several OPEN rows share the UUID, only the first one returned is
				// used.
				return ResultSetUtil.getInteger(results.getObject(1));
			}
			
			LOG.debug("Method selectActiveViewId() completed successfully");

		} catch(Exception e)	{
			LOG.error("Errors occured obtaining ReportView ViewId: " + e.getMessage());
			LOG.error("SQL Stmt: \n" + sql.toString());
			throw e;
		}
		finally	{
			action.closeResultSet(results);
		}
		// Reached only when no OPEN row matched. The value 0, not null, signals that no view was
		// found.
		return 0;
	}
	
	/**
	 * Returns one child of the parent whose status is OPEN or REPLACED, with no type filter. When
	 * several children match, the first row the database returns wins, and null means there is
	 * none.
	 */
	public ReportViewBean selectChildView(DBAction action, Integer parentViewId)
			throws Exception {
			
		StringBuffer sql	= new StringBuffer(1024);
		ResultSet results	= null;
			
		LOG.debug("Entering method selectChildViews()");
			
		try {
			sql.append("SELECT ViewId, ViewName, ViewDescription, ViewStatusCode,\n");
			sql.append("   DefaultFilterCode, SourceId, AccessCode, ViewTypeCode, SQLText,\n");
			sql.append("   BusinessDescription, TechnicalDescription, IpApprover, CreationDate,\n");
			sql.append("   IpCreator, IpLastModifier, LastModifiedGMTDateTime, LastModifiedDate,\n");
			sql.append("   LastModifiedTime, ParentViewId, TimeDimensionRequiredCode, DefaultCachePeriod,\n");
			sql.append("   IpTester, ImpactTestDateTime,\n");
			sql.append("   ImpactTestCode, TestSQLDateTime, TestSQLCode, ApprovedDateTime, SQLDocumentId,\n");
			sql.append("   OriginalViewId, VersionNumber, Audience, ChangeDesc, DisplayProperties,\n");
			sql.append("   ViewRowLimit, CategoryCode, ResultBuildCode, ResultUpdateCode, QuerySequence,\n");
			sql.append("   QuerySequenceType, TableSize, PublishUUID, TranslationTimestamp, TranslationStatusCode,\n");
			sql.append("   PublishTimestamp, FilterTextSuggestions, AutoRefresh\n");
			sql.append("FROM ReportView\n");
			sql.append("WHERE ParentViewId = ");
			sql.append(UtilString.toSQL(parentViewId));
			// The parentheses keep the OR inside the status test, so the ParentViewId condition
			// applies to both statuses.
			sql.append("\nAND (ViewStatusCode = 'OPEN' OR ViewStatusCode = 'REPLACED')");
			
			LOG.debug("ReportView SELECT SQL: \n" + sql.toString() + "\n");
			action.setStmtString(sql.toString());
			results = action.doSelect();
			
			//if a row was returned then process into a bean 
			ReportViewBean bean = null; 
			if(results.next()) {
				bean = new ReportViewBean(
						ResultSetUtil.getInteger(results.getObject(1)), //ViewId
						results.getString(2), //ViewName
						results.getString(3), //ViewDescription
						results.getString(4), //ViewStatusCode
						results.getString(5), //DefaultFilterCode
						ResultSetUtil.getInteger(results.getObject(6)), //SourceId
						results.getString(7), //AccessCode
						results.getString(8), //ViewTypeCode
						results.getString(9), //SQLText
						results.getString(10), //BusinessDescription
						results.getString(11), //TechnicalDescription
						ResultSetUtil.getInteger(results.getObject(12)), //IpApprover
						results.getDate(13), //CreationDate
						ResultSetUtil.getInteger(results.getObject(14)), //IpCreator
						ResultSetUtil.getInteger(results.getObject(15)), //IpLastModifier
						ResultSetUtil.getBigDecimal(results.getObject(16)), //LastModifiedGMTDateTime
						results.getDate(17), // LastModifiedDate
						ResultSetUtil.getInteger(results.getObject(18)), // LastModifiedTime
						ResultSetUtil.getInteger(results.getObject(19)), //ParentViewId
						results.getString(20), //TimeDimensionRequiredCode
						ResultSetUtil.getInteger(results.getObject(21)), //DefaultCachePeriod
						ResultSetUtil.getInteger(results.getObject(22)), //IpTester
						ResultSetUtil.getBigDecimal(results.getObject(23)), //ImpactTestDateTime
						results.getString(24), //ImpactTestCode
						ResultSetUtil.getBigDecimal(results.getObject(25)), //TestSQLDateTime
						results.getString(26), //TestSQLCode
						ResultSetUtil.getBigDecimal(results.getObject(27)), //ApprovedDateTime
						ResultSetUtil.getInteger(results.getObject(28)),	//SqlDocumentId
						ResultSetUtil.getInteger(results.getObject(29)),	//OriginalViewId
						ResultSetUtil.getInteger(results.getObject(30)),	//VersionNumber
						results.getString(31),	//Audience
						results.getString(32),	//ChangeDesc
						results.getString(33),	//DisplayProperties
						ResultSetUtil.getInteger(results.getObject(34)),	//ViewRowLimit
						results.getString(35),	//CategoryCode
						results.getString(36),	//ResultBuildCode
						results.getString(37),	//ResultUpdateCode
						ResultSetUtil.getInteger(results.getObject(38)),	//QuerySequence
						results.getString(39),	//QuerySequenceType
						ResultSetUtil.getInteger(results.getObject(40)),	//TableSize
						results.getString(41),	//PublishUUID
						results.getTimestamp(42),	//TranslationTimestamp
						results.getString(43),	//TranslationStatusCode
						results.getTimestamp(44), //PublishTimestamp
						ResultSetUtil.getBoolean(results.getObject(45)), //FilterSuggestions
						ResultSetUtil.getBoolean(results.getObject(46)) //AutoRefresh
					);
				bean.resetEBChangeStat();
			}
			
			LOG.debug("Method selectChildViews() completed successfully");
			return bean;

		} catch(Exception e) {
			LOG.error("Errors occured obtaining ReportViewBeans: " + e.getMessage());
			LOG.error("SQL Stmt: \n" + sql.toString() );
			throw e;
		} finally {
			//close the result set
			action.closeResultSet(results);
		}
	}
	
	/**
	 * Lists the ids of all non-retired views of one source, leaving out CHILDELEMENT rows. The
	 * list is empty when the source has none.
	 */
	public List<Integer> selectViewIdsForSourceId(DBAction action, Integer sourceId) 
		throws Exception {
		LOG.debug("Entering method selectViewIdsForSourceId()");
			
		StringBuffer sql	= new StringBuffer(1024);
		ResultSet results	= null;
		
		try {
			sql.append("SELECT ViewId\n");
			sql.append("FROM ReportView\n");
			sql.append("WHERE\n");
			sql.append("   SourceId = ").append(UtilString.toSQL(sourceId)).append("\n");
			sql.append("   AND ViewTypeCode != 'CHILDELEMENT'\n");
			sql.append("   AND ViewStatusCode NOT IN ('DELETED', 'REPLACED', 'ROLLEDBACK')\n");
		
			LOG.debug("ReportView SELECT SQL: \n" + sql.toString() + "\n");
			action.setStmtString(sql.toString());
			results = action.doSelect();
			
			//collect the returned view ids
			List<Integer> views = new ArrayList<Integer>();
			// Each row holds only a ViewId, so no bean is built here.
			while(results.next()) {
				views.add(ResultSetUtil.getInteger(results.getObject(1)));
			}
			
			LOG.debug("Method selectViewIdsForSourceId() completed successfully");
			return views;

		} catch(Exception e)	{
			LOG.error("Errors occured obtaining ReportView ViewId: " + e.getMessage());
			LOG.error("SQL Stmt: \n" + sql.toString());
			throw e;
		} finally	{
			action.closeResultSet(results);
		}
	}
		
	/**
	 * Moves OPEN views of type REPORT from one parent to another. Views of other types or statuses
	 * keep the old parent, and the return value is the number of views moved.
	 */
	public int updateReportFromReportView(DBAction action, Integer oldParentViewId, Integer newParentViewId)
	throws Exception {
		
		StringBuffer sql = new StringBuffer(1024);
		
		LOG.debug("Entering method updateReportFromReportView()");
		
		try {					
			sql.append("UPDATE ReportView \n");
			
			sql.append("SET ParentViewId = ");
			sql.append(UtilString.toSQL(newParentViewId));
			sql.append("\n");
			
			sql.append("WHERE ParentViewId = ");
			sql.append(UtilString.toSQL(oldParentViewId));
			sql.append("\nAND ViewTypeCode = 'REPORT' AND ViewStatusCode = 'OPEN' ");
			
			LOG.debug("ReportView UPDATE SQL: \n" + sql.toString() + "\n");
			
			action.setStmtString(sql.toString());
			int retVal = action.doUpdate();
			
			LOG.debug("Method updateReportFromReportView() completed successfully");
			LOG.debug(retVal + " rows updated");

			return retVal;

		} catch(Exception e) {
			LOG.error("Errors occured updating ReportView: " + e.getMessage());
			LOG.error("SQL Stmt: \n" + sql.toString() );
			throw e;
		}

	}
	
	/**
	 * Returns the id of the first OPEN child of type REPORT under the given parent. When there is
	 * none, it returns null, unlike selectActiveViewId, which returns 0.
	 */
	public Integer selectReportBasedViewForReportId(DBAction action, Integer parentViewId)
		throws Exception {
		LOG.debug("Entering method selectActiveViewId()");
		
		StringBuffer sql = new StringBuffer(1024);
		ResultSet results = null;
		
		try {
			sql.append("SELECT ViewId\n");
			sql.append("FROM ReportView\n");
			sql.append("WHERE ParentViewId = ");
			sql.append(UtilString.toSQL(parentViewId));
			sql.append("\nAND ViewTypeCode = 'REPORT' AND ViewStatusCode = 'OPEN' ");

			LOG.debug("ReportView SELECT SQL: \n" + sql.toString() + "\n");
			action.setStmtString(sql.toString());
			results = action.doSelect();

			//if a row was returned then return the viewId
			if ( results.next() ) {
				return ResultSetUtil.getInteger(results.getObject(1));
			}
			
			LOG.debug("Method selectActiveViewId() completed successfully");

		} catch(Exception e)	{
			LOG.error("Errors occured obtaining ReportView ViewId: " + e.getMessage());
			LOG.error("SQL Stmt: \n" + sql.toString());
			throw e;
		}
		finally	{
			action.closeResultSet(results);
		}
		// Reached only when no matching child row exists.
		return null;
	}
}
