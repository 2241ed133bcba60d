/*
 * Reads and writes rows of the WidgetItem table, each holding one widget's canvas, type, position,
 * size, sort order and draw order. Every method builds one SQL statement by appending values
 * rendered with UtilString.toSQL. It passes the statement to the caller's DBAction with
 * setStmtString and runs it with doSelect, doInsert or doUpdate; deletes also go through doUpdate,
 * which returns the affected row count. Selects map each row into a WidgetItemBean column by
 * column, call resetEBChangeStat before handing it out, and close the result set in a finally
 * block. Rows are addressed by WidgetUUID or by CanvasUUID, and any failure is logged with the SQL
 * text and rethrown unchanged.
 */
package com.brinorix.mi.manager;

import com.brinorix.mi.data.WidgetItemBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.ResultSetUtil;
import com.brinorix.util.UtilString;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class WidgetItemManager {
    private static final String revisionTag =
        "$Id: WidgetItemManager.java,v 1.3 2013/10/21 03:54:12 dev Exp $";
    // Initialize Log4J logging
    static org.apache.log4j.Logger logger = 
        org.apache.log4j.Logger.getLogger(com.brinorix.mi.manager.WidgetItemManager.class.getName());

    /**
     * Returns the widget item whose WidgetUUID matches the bean's, or null when no row matches.
     * Only the WidgetUUID field of wib is read.
     */
    public WidgetItemBean selectWidgetItem(DBAction action , WidgetItemBean wib ) throws Exception {
        StringBuffer stmt =  new StringBuffer(1024);
        ResultSet rs = null;
        WidgetItemBean wb = null, wbResult = null;
        logger.debug("Entering method selectWidgetItem()");

        try {
            stmt.append( "SELECT WidgetUUID, CanvasUUID, WidgetType, PositionLeft,\n");
            stmt.append( "   PositionTop, Width, Height, SortOrder, DrawOrder\n");
            stmt.append( "FROM WidgetItem\n");
            stmt.append( "WHERE WidgetUUID = ");
            stmt.append( UtilString.toSQL(wib.getWidgetUUID()) );
            if ( logger.isDebugEnabled() ) {
                logger.debug("WidgetItem SELECT SQL: \n" + 
                             stmt.toString() + "\n");
            }
    
            action.setStmtString( stmt.toString() );
            rs = action.doSelect();

            // Only the first row is turned into a bean, and any further rows with the same
            // WidgetUUID are ignored. For example, two matching rows yield the bean for whichever
            // row the database returns first.
            if ( rs.next() ) {
                // Indexes 1 to 9 follow the SELECT list. Indexes 1 WidgetUUID, 2 CanvasUUID and 3
                // WidgetType are read as strings. Indexes 4 PositionLeft, 5 PositionTop, 6 Width,
                // 7 Height, 8 SortOrder and 9 DrawOrder are read through ResultSetUtil.getInteger.
                // The constructor arguments must keep this order if the column list changes.
                wb = new WidgetItemBean( rs.getString(1),
                                    rs.getString(2),
                                    rs.getString(3),
                                    ResultSetUtil.getInteger(rs.getObject(4)),
                                    ResultSetUtil.getInteger(rs.getObject(5)),
                                    ResultSetUtil.getInteger(rs.getObject(6)),
                                    ResultSetUtil.getInteger(rs.getObject(7)),
                                    ResultSetUtil.getInteger(rs.getObject(8)),
                                    ResultSetUtil.getInteger(rs.getObject(9))
              );
                                    
                wbResult = wb;
                // The change state is reset only when a row was found, so a null return skips this
                // call.
                wbResult.resetEBChangeStat();
            }
            logger.debug("Method selectWidgetItem() completed successfully");
            return wbResult;
        } catch (Exception e) {
            logger.error("Errors occured obtaining WidgetItemBean: " + 
                         e.getMessage() );
            logger.error("SQL Stmt: \n" + stmt.toString() );
            throw e;
        } finally {
            // This runs on success and failure alike; rs is still null if building the statement
            // or doSelect failed first.
            action.closeResultSet( rs );
        }
    }

    /**
     * Uses the same WHERE clause as selectWidgetItem, but every matching row becomes a bean in the
     * returned list, in result set order. No match gives an empty list, not null.
     */
    public List<WidgetItemBean> selectWidgetItems(DBAction action , WidgetItemBean wib ) throws Exception {
        StringBuffer stmt =  new StringBuffer(1024);
        ResultSet rs = null;
        WidgetItemBean wb = null, wbResult = null;
        logger.debug("Entering method selectWidgetItems()");

        try {
            stmt.append( "SELECT WidgetUUID, CanvasUUID, WidgetType, PositionLeft,\n");
            stmt.append( "   PositionTop, Width, Height, SortOrder, DrawOrder\n");
            stmt.append( "FROM WidgetItem\n");
            stmt.append( "WHERE WidgetUUID = ");
            stmt.append( UtilString.toSQL(wib.getWidgetUUID()) );
            if ( logger.isDebugEnabled() ) {
                logger.debug("WidgetItem SELECT SQL: \n" + 
                             stmt.toString() + "\n");
            }
    
            action.setStmtString( stmt.toString() );
            rs = action.doSelect();
            List <WidgetItemBean> theResultList = new ArrayList();
            
            while ( rs.next() ) {
                wb = new WidgetItemBean( rs.getString(1),
                                        rs.getString(2),
                                        rs.getString(3),
                                        ResultSetUtil.getInteger(rs.getObject(4)),
                                        ResultSetUtil.getInteger(rs.getObject(5)),
                                        ResultSetUtil.getInteger(rs.getObject(6)),
                                        ResultSetUtil.getInteger(rs.getObject(7)),
                                        ResultSetUtil.getInteger(rs.getObject(8)),
                                        ResultSetUtil.getInteger(rs.getObject(9))
              );
                                    
                wbResult = wb;
                wbResult.resetEBChangeStat();
                // Each bean is added after its change state is reset, so the list holds only reset
                // beans.
                theResultList.add(wb);
            }
            logger.debug("Method selectWidgetItems() completed successfully");
            logger.debug( theResultList.size() + " rows returned");
            return theResultList;
        } catch (Exception e) {
            logger.error("Errors occured obtaining WidgetItemBeans: " + 
                         e.getMessage() );
            logger.error("SQL Stmt: \n" + stmt.toString() );
            throw e;
        } finally {
            action.closeResultSet( rs );
        }
    }

    /**
     * Inserts one row with all nine columns. The appended values must follow the column list
     * order, because the SQL pairs them with columns by position. Integer fields go through
     * UtilString.toSQL just like the string fields.
     */
    public void insertWidgetItem(DBAction action , WidgetItemBean wib ) throws Exception {
        StringBuffer stmt =  new StringBuffer(1024);
        logger.debug("Entering method insertWidgetItem()");
        
        try {
            stmt.append( "INSERT INTO WidgetItem (");
            stmt.append( "   WidgetUUID, CanvasUUID, WidgetType, PositionLeft,\n");
            stmt.append( "   PositionTop, Width, Height, SortOrder, DrawOrder ) VALUES (\n");
            stmt.append( UtilString.toSQL(wib.getWidgetUUID()) );
            stmt.append( ",");
            stmt.append( UtilString.toSQL(wib.getCanvasUUID()) );
            stmt.append( ",");
            stmt.append( UtilString.toSQL(wib.getWidgetType()) );
            stmt.append( ",");
            stmt.append( UtilString.toSQL(wib.getPositionLeft()) );
            stmt.append( ",");
            stmt.append( UtilString.toSQL(wib.getPositionTop()) );
            stmt.append( ",");
            stmt.append( UtilString.toSQL(wib.getWidth()) );
            stmt.append( ",");
            stmt.append( UtilString.toSQL(wib.getHeight()) );
            stmt.append( ",");
            stmt.append( UtilString.toSQL(wib.getSortOrder()) );
            stmt.append( ",");
            stmt.append( UtilString.toSQL(wib.getDrawOrder()) );
            stmt.append(")");
            if ( logger.isDebugEnabled() ) {
                logger.debug("WidgetItem INSERT SQL: \n" + 
                             stmt.toString() + "\n" );
            }
            action.setStmtString( stmt.toString() );
            // If doInsert fails, stmt already holds the full statement, so the catch block logs
            // the complete SQL.
            action.doInsert();
            logger.debug("Method insertWidgetItem() completed successfully");
        } catch (Exception e) {
            logger.error("Errors occured inserting into WidgetItem: " + 
                         e.getMessage() );
            logger.error("SQL Stmt: \n" + stmt.toString() );
            throw e;
        }
    }

    /**
     * Overwrites all eight non-key columns from the bean, so a caller changing one field must pass
     * a bean that holds the current values for the rest, such as one read by selectWidgetItem. The
     * row is found by WidgetUUID alone, and the returned count is 0 when no row has it.
     */
    public int updateWidgetItem(DBAction action , WidgetItemBean wib ) throws Exception {
        StringBuffer stmt =  new StringBuffer(1024);
        logger.debug("Entering method updateWidgetItem()");
        
        try {
            stmt.append( "UPDATE WidgetItem \n");
            stmt.append( "SET CanvasUUID = ");
            stmt.append( UtilString.toSQL(wib.getCanvasUUID()) );
            stmt.append( ", WidgetType = ");
            stmt.append( UtilString.toSQL(wib.getWidgetType()) );
            stmt.append( ", PositionLeft = ");
            stmt.append( UtilString.toSQL(wib.getPositionLeft()) );
            stmt.append( ", PositionTop = ");
            stmt.append( UtilString.toSQL(wib.getPositionTop()) );
            stmt.append( ", Width = ");
            stmt.append( UtilString.toSQL(wib.getWidth()) );
            stmt.append( ", Height = ");
            stmt.append( UtilString.toSQL(wib.getHeight()) );
            stmt.append( ", SortOrder = ");
            stmt.append( UtilString.toSQL(wib.getSortOrder()) );
            stmt.append( ", DrawOrder = ");
            stmt.append( UtilString.toSQL(wib.getDrawOrder()) );
            stmt.append("\n");  
            stmt.append( "WHERE WidgetUUID = ");
            stmt.append( UtilString.toSQL(wib.getWidgetUUID()) );
            if ( logger.isDebugEnabled() ) {
                logger.debug("WidgetItem UPDATE SQL: \n" + 
                             stmt.toString() + "\n");
            }
            action.setStmtString( stmt.toString() );
            int rc = action.doUpdate(); 
            logger.debug("Method updateWidgetItem() completed successfully");
            logger.debug(rc + " rows updated");
            return rc; 
        }catch (Exception e) {
            logger.error("Errors occured updating WidgetItem: " + 
                         e.getMessage() );
            logger.error("SQL Stmt: \n" + stmt.toString() );
            throw e;
        }
    }

    /**
     * Removes the rows with the bean's WidgetUUID and returns how many were removed. Only
     * WidgetItem is touched, so the widget's WidgetFormat rows stay until they are removed through
     * WidgetFormatManager.deleteWidgetFormats.
     */
    public int deleteWidgetItem(DBAction action , WidgetItemBean wib ) throws Exception {
        StringBuffer stmt =  new StringBuffer(1024);
        logger.debug("Entering method deleteWidgetItem()"); 
        
        try {
            stmt.append( "DELETE FROM WidgetItem\n");
            stmt.append( "WHERE WidgetUUID = ");
            stmt.append( UtilString.toSQL(wib.getWidgetUUID()) );
            if ( logger.isDebugEnabled() ) {
                logger.debug("WidgetItem DELETE SQL: \n" + 
                             stmt.toString() + "\n");
            }
            action.setStmtString( stmt.toString() );
            int rc = action.doUpdate(); 
            logger.debug("Method deleteWidgetItem() completed successfully");
            logger.debug(rc + " rows deleted");
            return rc; 
        } catch (Exception e) {
            logger.error("Errors occured deleting from WidgetItem: " + 
                         e.getMessage() );
            logger.error("SQL Stmt: \n" + stmt.toString() );
            throw e;
        }
    }

    /**
     * Lists every widget item on one canvas by matching CanvasUUID instead of WidgetUUID. The row
     * mapping and reset step are the same as in selectWidgetItems, and no match gives an empty
     * collection.
     */
    public Collection<WidgetItemBean> selectWidgetItemsForCanvas(DBAction action,
                                                                 String canvasUuid) throws Exception {
        StringBuffer stmt =  new StringBuffer(1024);
        ResultSet rs = null;
        WidgetItemBean wb = null, wbResult = null;
        logger.debug("Entering method selectWidgetItems()");

        try {
            stmt.append( "SELECT WidgetUUID, CanvasUUID, WidgetType, PositionLeft,\n");
            stmt.append( "   PositionTop, Width, Height, SortOrder, DrawOrder\n");
            stmt.append( "FROM WidgetItem\n");
            stmt.append( "WHERE CanvasUUID = ");
            stmt.append( UtilString.toSQL(canvasUuid) );
            if ( logger.isDebugEnabled() ) {
                logger.debug("WidgetItem SELECT SQL: \n" + 
                             stmt.toString() + "\n");
            }
    
            action.setStmtString( stmt.toString() );
            rs = action.doSelect();
            List <WidgetItemBean> theResultList = new ArrayList();
            
            while ( rs.next() ) {
                // Column order matches the SELECT list, so PositionLeft is index 4 and DrawOrder
                // is index 9, as in the other selects.
                wb = new WidgetItemBean( rs.getString(1),
                                        rs.getString(2),
                                        rs.getString(3),
                                        ResultSetUtil.getInteger(rs.getObject(4)),
                                        ResultSetUtil.getInteger(rs.getObject(5)),
                                        ResultSetUtil.getInteger(rs.getObject(6)),
                                        ResultSetUtil.getInteger(rs.getObject(7)),
                                        ResultSetUtil.getInteger(rs.getObject(8)),
                                        ResultSetUtil.getInteger(rs.getObject(9))
              );
                                    
                wbResult = wb;
                wbResult.resetEBChangeStat();
                theResultList.add(wb);
            }
            logger.debug("Method selectWidgetItems() completed successfully");
            logger.debug( theResultList.size() + " rows returned");
            return theResultList;
        } catch (Exception e) {
            logger.error("Errors occured obtaining WidgetItemBeans: " + 
                         e.getMessage() );
            logger.error("SQL Stmt: \n" + stmt.toString() );
            throw e;
        } finally {
            action.closeResultSet( rs );
        }
    }
    
    /**
     * Deletes all widget items on the given canvas in one statement and returns the number
     * removed, which is 0 for a canvas with no widgets. Format rows of those widgets are not
     * removed here. They can still be deleted with deleteWidgetFormats for each WidgetUUID, as
     * long as the UUIDs are read first, for example with selectWidgetItemsForCanvas.
     */
    public int deleteWidgets(DBAction action,
                             String canvasUuid) throws Exception {
        StringBuffer stmt =  new StringBuffer(1024);
        logger.debug("Entering method deleteWidgetItem()"); 
        
        try {
            stmt.append( "DELETE FROM WidgetItem\n");
            stmt.append( "WHERE CanvasUUID = ");
            stmt.append( UtilString.toSQL(canvasUuid) );
            if ( logger.isDebugEnabled() ) {
                logger.debug("WidgetItem DELETE SQL: \n" + 
                             stmt.toString() + "\n");
            }
            action.setStmtString( stmt.toString() );
            // doUpdate also runs DELETE statements, and its return value is the affected row count
            // passed back to the caller.
            int rc = action.doUpdate(); 
            logger.debug("Method deleteWidgetItem() completed successfully");
            logger.debug(rc + " rows deleted");
            return rc; 
        } catch (Exception e) {
            // This error text and the entry log match deleteWidgetItem's, so the logged SQL, which
            // shows CanvasUUID in the WHERE clause, is what tells the two deletes apart.
            logger.error("Errors occured deleting from WidgetItem: " + 
                         e.getMessage() );
            logger.error("SQL Stmt: \n" + stmt.toString() );
            throw e;
        }
    }
}
