/*
 * Builds and runs SQL against the WidgetFormat table, where each row holds one named, indexed
 * property value for a widget. Every method renders bean or argument values into a statement with
 * UtilString.toSQL. It passes the text to the caller's DBAction with setStmtString and then runs
 * it with doInsert, doUpdate or doSelect, so the statement string is always set before each run.
 * On failure each method logs the message and the SQL built so far, then rethrows the same
 * exception. Deletes address rows by WidgetUUID alone, while updates and reads use WidgetUUID plus
 * PropertyName.
 */
package com.brinorix.mi.manager;

import com.brinorix.mi.data.WidgetFormatBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.ResultSetUtil;
import com.brinorix.util.UtilString;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class WidgetFormatManager {
    private static final String revisionTag =
        "$Id: WidgetFormatManager.java,v 1.3 2013/10/13 23:58:49 dev Exp $";
    // Initialize Log4J logging
    static org.apache.log4j.Logger logger = 
        org.apache.log4j.Logger.getLogger(com.brinorix.mi.manager.WidgetFormatManager.class.getName());

    /**
     * Adds one row with all four columns in the order of the column list. The SQL pairs values
     * with columns by position, so the values appended below must keep that order. Nothing is
     * returned, and a failure from doInsert goes to the catch block.
     */
    public void insertWidgetFormat(DBAction action , WidgetFormatBean wfb ) throws Exception{
        StringBuffer stmt =  new StringBuffer(1024);
        logger.debug("Entering method insertWidgetFormat()");
        
        try {
            stmt.append( "INSERT INTO WidgetFormat (");
            stmt.append( "   WidgetUUID, PropertyName, PropertyIndex, PropertyValue ) VALUES (\n");
            stmt.append( UtilString.toSQL(wfb.getWidgetUUID()) );
            stmt.append( ",");
            stmt.append( UtilString.toSQL(wfb.getPropertyName()) );
            stmt.append( ",");
            stmt.append( UtilString.toSQL(wfb.getPropertyIndex()) );
            stmt.append( ",");
            stmt.append( UtilString.toSQL(wfb.getPropertyValue()) );
            stmt.append(")");
            // The guard skips building the concatenated log text when debug output is off.
            if ( logger.isDebugEnabled() ) {
                logger.debug( "WidgetFormat INSERT SQL: \n" + 
                              stmt.toString() + "\n" );
            }
            action.setStmtString( stmt.toString() );
            action.doInsert();
            logger.debug("Method insertWidgetFormat() completed successfully");
        } catch (Exception e) {
            // The logged SQL may be partial if the error came while appending, since stmt holds
            // whatever was built up to that point.
            logger.error("Errors occured inserting into WidgetFormat: " + 
                         e.getMessage() );
            logger.error("SQL Stmt: \n" + stmt.toString() );
            throw e;
        }
    }

    /**
     * PropertyName appears in both SET and WHERE with the same bean value, so the row is found by
     * WidgetUUID plus PropertyName and the name itself never changes; only PropertyIndex and
     * PropertyValue take new values. The return is the row count from doUpdate, so 0 means no row
     * had that pair and the caller has to decide what to do next.
     */
    public int updateWidgetFormat(DBAction action , WidgetFormatBean wfb ) throws Exception{
        StringBuffer stmt =  new StringBuffer(1024);
        logger.debug("Entering method updateWidgetFormat()");
        
        try {
            stmt.append( "UPDATE WidgetFormat \n");
            stmt.append( "SET PropertyName = ");
            stmt.append( UtilString.toSQL(wfb.getPropertyName()) );
            stmt.append( ", PropertyIndex = ");
            stmt.append( UtilString.toSQL(wfb.getPropertyIndex()) );
            stmt.append( ", PropertyValue = ");
            stmt.append( UtilString.toSQL(wfb.getPropertyValue()) );
            stmt.append("\n");  
            stmt.append( "WHERE WidgetUUID = ");
            stmt.append( UtilString.toSQL(wfb.getWidgetUUID()) );
            stmt.append( "\n");  
            stmt.append( "AND PropertyName = ");
            stmt.append( UtilString.toSQL(wfb.getPropertyName()) );
            
            if ( logger.isDebugEnabled() ) {
                logger.debug("WidgetFormat UPDATE SQL: \n" + 
                             stmt.toString() + "\n");
            }
            action.setStmtString( stmt.toString() );
            int rc = action.doUpdate(); 
            logger.debug("Method updateWidgetFormat() completed successfully");
            logger.debug(rc + " rows updated");
            return rc; 
        }catch (Exception e) {
            logger.error("Errors occured updating WidgetFormat: " + 
                         e.getMessage() );
            logger.error("SQL Stmt: \n" + stmt.toString() );
            throw e;
        }
    }

    /**
     * Removes every format row for the bean's WidgetUUID, whatever its property name, and ignores
     * the bean's other fields. It returns the number of rows removed.
     */
    public int deleteWidgetFormats(DBAction action , WidgetFormatBean wfb ) throws Exception{
        StringBuffer stmt =  new StringBuffer(1024);
        logger.debug("Entering method deleteWidgetFormat()"); 
        
        try {
            stmt.append( "DELETE FROM WidgetFormat\n");
            stmt.append( "WHERE WidgetUUID = ");
            stmt.append( UtilString.toSQL(wfb.getWidgetUUID()) );
            if ( logger.isDebugEnabled() ) {
                logger.debug("WidgetFormat DELETE SQL: \n" + 
                             stmt.toString() + "\n");
            }
            action.setStmtString( stmt.toString() );
            int rc = action.doUpdate(); 
            logger.debug("Method deleteWidgetFormat() completed successfully");
            logger.debug(rc + " rows deleted");
            return rc; 
        } catch (Exception e) {
            logger.error("Errors occured deleting from WidgetFormat: " + 
                         e.getMessage() );
            logger.error("SQL Stmt: \n" + stmt.toString() );
            throw e;
        }
    }

    /**
     * Loads the rows of one widget whose PropertyName is in dataPropertyNames and returns them
     * keyed by property name.
     */
    public Map<String, WidgetFormatBean> selectWidgetFormats(DBAction action , 
                                                   String widgetId , 
                                                   Set<String> dataPropertyNames) throws Exception {
        // A null or empty name set returns an empty map without touching the database, so
        // toSqlInClause is never called with an empty set.
        if ((null == dataPropertyNames) || (0 == dataPropertyNames.size())) {
            return new HashMap();
        } 
        StringBuffer stmt =  new StringBuffer(1024);
        ResultSet rs = null;
        WidgetFormatBean wb = null;
        logger.debug("Entering method selectWidgetFormats()");
        
        try {
            stmt.append( "SELECT WidgetUUID, PropertyName, PropertyIndex, PropertyValue\n");
            stmt.append( "FROM WidgetFormat\n");
            stmt.append( "WHERE WidgetUUID = ");
            stmt.append( UtilString.toSQL(widgetId) );
            stmt.append( "\n");
            stmt.append( "AND ");
            // The IN clause built from dataPropertyNames narrows the result to the requested names
            // only.
            stmt.append(UtilString.toSqlInClause("PropertyName", dataPropertyNames));
         
            if ( logger.isDebugEnabled() ) {
                logger.debug("WidgetFormat SELECT SQL: \n" + 
                             stmt.toString() + "\n" );
            }
            action.setStmtString( stmt.toString() );
            rs = action.doSelect();
            Map <String, WidgetFormatBean> theResultMap = new HashMap();
            
            while (rs.next()) {
                // Column indexes follow the SELECT list: 1 WidgetUUID, 2 PropertyName, 3
                // PropertyIndex read as an Integer through ResultSetUtil, and 4 PropertyValue.
                wb = new WidgetFormatBean( rs.getString(1),
                                         rs.getString(2),
                                         ResultSetUtil.getInteger(rs.getObject(3)),
                                         rs.getString(4)
                            );
                // resetEBChangeStat runs on every loaded bean before it reaches the caller.
                wb.resetEBChangeStat();
                // If two rows share a PropertyName, the later row replaces the earlier one in the
                // map. The map size, which is logged as rows returned, can then be smaller than
                // the number of rows read.
                theResultMap.put( wb.getPropertyName(), wb);
            }
            
            logger.debug("Method selectWidgetFormats() completed successfully");
            logger.debug( theResultMap.size() + " rows returned");
            return theResultMap;
        } catch (Exception e) {
            logger.error("Errors occured obtaining WidgetFormatBeans: " + 
                         e.getMessage() );
            logger.error("SQL Stmt: \n" + stmt.toString() );
            throw e;
        } finally {
            // The result set is handed back to DBAction on every path, including when doSelect or
            // row reading throws, in which case rs may still be null.
            action.closeResultSet( rs );
        }
    }
}
