/*
 * Reads, inserts, updates and deletes rows of the ReportConstraint table. Each method builds its
 * SQL text in a StringBuffer from values held in a ReportConstraintBean or from plain ids. Every
 * call takes the same path: append the statement, log it at debug level, pass the text to the
 * caller's DBAction with setStmtString, then run it with doSelect, doInsert or doUpdate. Select
 * methods map each row to a ReportConstraintBean using one fixed nine-column order and reset its
 * change status before returning it. The class keeps no per-instance state, so any failure is
 * logged with its SQL and the same exception is rethrown.
 */
package com.brinorix.mi.manager;

import com.brinorix.mi.data.ReportConstraintBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.ResultSetUtil;
import com.brinorix.util.UtilString;

import java.sql.ResultSet;
import java.util.ArrayList;

import org.apache.log4j.Category;

/** 
* Class used to access the ReportConstraint table.
*/
public class ReportConstraintManager 
{
   private static final String revisionId = "$Id: ReportConstraintManager.java,v 1.7 2008/06/13 02:54:23 devuser Exp $";
   
   /**
   * Category logger for the class. 
   */
   static Category logger = Category.getInstance( ReportConstraintManager.class.getName());
   
   
// ::~ METHODS FOLLOW
   
   
   /**
   * Method used to obtain the ReportConstraint for the specified filter field.
   * @param action A DBAction instance.
   * @param rcb ReportConstraintBean data filters.
   * @return ReportConstraintBean, or null if none was found
   * @throws Exception
   */
   public ReportConstraintBean findField( DBAction action, ReportConstraintBean rcb) throws Exception {
      
      // Declared outside the try so the catch block can log the statement as far as it was built,
      // even when the failure came before execution. The 1024 figure is only the starting
      // capacity; the buffer grows past it when needed.
      StringBuffer stmt = new StringBuffer(1024);
      // Declared outside the try so the finally block can reach it. It is still null if anything
      // fails before doSelect returns.
      ResultSet resultSet = null;
      // Stays null unless a row matches, and that null is what the caller receives for "not
      // found".
      ReportConstraintBean report = null;
      logger.debug( "Entering method selectReportConstraint()");
      
      try {
         // The nine columns follow a fixed order that the constructor call below depends on by
         // position: 1 ViewId, 2 to 7 the code and flag columns, 8 ConstraintEntityId, 9
         // RelatedEntityId. Reordering this list means reordering the getter indices as well.
         stmt.append( "SELECT ViewId, ConstraintEntityTypeCode, ConstraintEntityCode, RelatedEntityTypeCode,\n");
         stmt.append( "   RelatedEntityCode, ConstraintRequired, ConstraintTypeCode, ConstraintEntityId,\n");
         stmt.append( "   RelatedEntityId\n");
         stmt.append( "FROM ReportConstraint\n");
         // View, constraint type and constraint entity code are always part of the WHERE clause.
         // Each value is rendered by UtilString.toSQL and appended straight into the text.
         stmt.append( "WHERE ViewId = ").append( UtilString.toSQL( rcb.getViewId() ));
         stmt.append( "\nAND ConstraintTypeCode = ").append( UtilString.toSQL( rcb.getConstraintTypeCode() ));
         stmt.append( "\nAND ConstraintEntityCode = ").append( UtilString.toSQL( rcb.getConstraintEntityCode() ));
         // RelatedEntityCode narrows the match only when the bean holds a value. With null, the
         // lookup spans every related entity code for the same view, type and entity code, and
         // only the first returned row is used.
         if( rcb.getRelatedEntityCode() != null) {
            stmt.append( "\nAND RelatedEntityCode = ").append( UtilString.toSQL( rcb.getRelatedEntityCode() ));
         }

         // The guard avoids building the concatenated message when debug logging is off.
         if( logger.isDebugEnabled()) {
            logger.debug( "ReportConstraint SELECT SQL: \n" + stmt.toString() + "\n");   
         }
         
         // The action carries the statement text between these two calls, so setStmtString has to
         // come before doSelect.
         action.setStmtString( stmt.toString());
         resultSet = action.doSelect();
         
         // Only the first row is read and any further matches are ignored. With no ORDER BY, which
         // row comes first is left to the database.
         if( resultSet.next()) {
            // Columns 1, 8 and 9 are read as objects and converted by ResultSetUtil.getInteger,
            // while the six remaining columns are read as strings. The constructor arguments
            // mirror the SELECT order exactly.
            report =  new ReportConstraintBean( ResultSetUtil.getInteger( resultSet.getObject( 1)), 
                                                resultSet.getString( 2), resultSet.getString( 3), 
                                                resultSet.getString( 4), resultSet.getString( 5),
                                                resultSet.getString( 6), resultSet.getString( 7), 
                                                ResultSetUtil.getInteger( resultSet.getObject( 8)), 
                                                ResultSetUtil.getInteger( resultSet.getObject( 9)));
            
            // setup the bean to trap any changes
            report.resetEBChangeStat();
         }
         
         logger.debug( "Method selectReportConstraint() completed successfully");
         // Returns null when no row matched, or a single bean otherwise.
         return report;
                   
      } catch( Exception e) {
         // The message and the full SQL text are logged together, then the original exception is
         // rethrown unchanged so the caller decides how to handle it.
         logger.error( "Errors occured obtaining ReportConstraintBean: " + e.getMessage());
         logger.error( "SQL Stmt: \n" + stmt.toString());
         throw e;
         
      } finally {
         // Runs on success and failure alike, so the result set is released before the bean or the
         // exception leaves the method. resultSet may still be null here if the select never
         // returned.
         action.closeResultSet( resultSet);
      }
   } // END findField()
  
          
   
   /**
   * Method used to obtain the first ReportConstraint of the given type for the specified view.
   * @param action A DBAction instance.
   * @param rcb ReportConstraintBean data filters.
   * @return ReportConstraintBean, or null if none was found
   * @throws Exception
   */
   public ReportConstraintBean selectReportConstraint( DBAction action, ReportConstraintBean rcb) throws Exception {
      
      StringBuffer stmt = new StringBuffer(1024);
      ResultSet resultSet = null;
      ReportConstraintBean report = null;
      logger.debug( "Entering method selectReportConstraint()");
      
      try {
         stmt.append( "SELECT ViewId, ConstraintEntityTypeCode, ConstraintEntityCode, RelatedEntityTypeCode,\n");
         stmt.append( "   RelatedEntityCode, ConstraintRequired, ConstraintTypeCode, ConstraintEntityId,\n");
         stmt.append( "   RelatedEntityId\n");
         stmt.append( "FROM ReportConstraint\n");
         // Only view and constraint type filter this lookup, so a row with any constraint entity
         // code can match. This makes it looser than findField.
         stmt.append( "WHERE ViewId = ").append( UtilString.toSQL( rcb.getViewId() ));
         stmt.append( "\nAND ConstraintTypeCode = ").append( UtilString.toSQL( rcb.getConstraintTypeCode() ));

         if( logger.isDebugEnabled()) {
            logger.debug( "ReportConstraint SELECT SQL: \n" + stmt.toString() + "\n");   
         }
         
         action.setStmtString( stmt.toString());
         resultSet = action.doSelect();
         
         // Returns the first matching row only. For example, a view holding three constraints of
         // the requested type yields just one of them, picked by the database's row order.
         if( resultSet.next()) {
            report =  new ReportConstraintBean( ResultSetUtil.getInteger( resultSet.getObject( 1)), 
                                                resultSet.getString( 2), resultSet.getString( 3), 
                                                resultSet.getString( 4), resultSet.getString( 5),
                                                resultSet.getString( 6), resultSet.getString( 7), 
                                                ResultSetUtil.getInteger( resultSet.getObject( 8)), 
                                                ResultSetUtil.getInteger( resultSet.getObject( 9)));
            
            // setup the bean to trap any changes
            report.resetEBChangeStat();
         }
         
         // Reached only after the optional row has been mapped. A missing row is not an error
         // here; it simply leaves report null.
         logger.debug( "Method selectReportConstraint() completed successfully");
         return report;
                   
      } catch( Exception e) {
         logger.error( "Errors occured obtaining ReportConstraintBean: " + e.getMessage());
         logger.error( "SQL Stmt: \n" + stmt.toString());
         throw e;
         
      } finally {
         // Closes the result set whether the mapping succeeded or threw.
         action.closeResultSet( resultSet);
      }
   } // END selectReportConstraint()
  
      
   
   /**
   * Method used to obtain all ReportConstraints for the specified view.
   * @param action A DBAction instance.
   * @param rcb ReportConstraintBean data filters.
   * @return Collection of ReportConstraint objects
   * @throws Exception
   */
   public ArrayList<ReportConstraintBean> selectReportConstraints( DBAction action, ReportConstraintBean rcb) throws Exception {
      
      StringBuffer stmt = new StringBuffer( 1024);
      ResultSet resultSet = null;
      // A raw list that is handed back as ArrayList<ReportConstraintBean>. Every element added is
      // a ReportConstraintBean.
      ArrayList reports = null;
      ReportConstraintBean report = null;
      logger.debug( "Entering method selectReportConstraints()");
      
      try {
         stmt.append( "SELECT ViewId, ConstraintEntityTypeCode, ConstraintEntityCode, RelatedEntityTypeCode,\n");
         stmt.append( "   RelatedEntityCode, ConstraintRequired, ConstraintTypeCode, ConstraintEntityId,\n");
         stmt.append( "   RelatedEntityId\n");
         stmt.append( "FROM ReportConstraint\n");
         // ViewId and ConstraintEntityCode are always matched here, unlike the single-row lookups,
         // where the type is the required filter.
         stmt.append( "WHERE ViewId = ").append( UtilString.toSQL( rcb.getViewId() ));
         stmt.append( "\nAND ConstraintEntityCode = ").append( UtilString.toSQL( rcb.getConstraintEntityCode() ));
         // When the type code is null, constraints of every type on that entity code in the view
         // are returned.
         if( rcb.getConstraintTypeCode() != null) {
            stmt.append( "\nAND ConstraintTypeCode = ").append( UtilString.toSQL( rcb.getConstraintTypeCode() ));
         }

         if( logger.isDebugEnabled()) {
            logger.debug( "ReportConstraint SELECT SQL: \n" + stmt.toString() + "\n");   
         }
         
         action.setStmtString( stmt.toString());
         resultSet = action.doSelect();
         // Created only after doSelect succeeds, so a query with no rows returns an empty list
         // rather than null.
         reports = new ArrayList();
         
         // Each row becomes its own bean, in the order the database returns them, and each is
         // reset before being added.
         while( resultSet.next()) {
            
            report =  new ReportConstraintBean( ResultSetUtil.getInteger( resultSet.getObject( 1)), 
                                                resultSet.getString( 2), resultSet.getString( 3), 
                                                resultSet.getString( 4), resultSet.getString( 5),
                                                resultSet.getString( 6), resultSet.getString( 7), 
                                                ResultSetUtil.getInteger( resultSet.getObject( 8)), 
                                                ResultSetUtil.getInteger( resultSet.getObject( 9)));
            
            // setup the bean to trap any changes
            report.resetEBChangeStat();
            
            reports.add( report);
            report = null;
         }
         
         logger.debug( "Method selectReportConstraints() completed successfully");
         // The logged count equals the size of the list handed back.
         logger.debug( reports.size() + " rows returned");
         return reports;
                   
      } catch( Exception e) {
         logger.error( "Errors occured obtaining ReportConstraintBeans: " + e.getMessage());
         logger.error( "SQL Stmt: \n" + stmt.toString());
         throw e;
         
      } finally {
         // The result set is released even when bean construction fails partway through the rows.
         action.closeResultSet( resultSet);
      }
   } // END selectReportConstraints()

   
   
   /**
   * Method used to obtain all ReportConstraints for the specified view.
   * @param action A DBAction instance.
   * @param viewId Id of the view.
   * @return Collection of ReportConstraint objects
   * @throws Exception
   */
   public ArrayList<ReportConstraintBean> selectReportConstraints( DBAction action, Integer viewId) throws Exception {
      
      // Same flow as the bean-filtered overload, but the only input is the view id.
      StringBuffer stmt = new StringBuffer( 1024);
      ResultSet resultSet = null;
      ArrayList<ReportConstraintBean> reports = null;
      ReportConstraintBean report = null;
      logger.debug( "Entering method selectReportConstraints()");
      
      try {
         stmt.append( "SELECT ViewId, ConstraintEntityTypeCode, ConstraintEntityCode, RelatedEntityTypeCode,\n");
         stmt.append( "   RelatedEntityCode, ConstraintRequired, ConstraintTypeCode, ConstraintEntityId,\n");
         stmt.append( "   RelatedEntityId\n");
         stmt.append( "FROM ReportConstraint\n");
         // The view id is the sole filter, so every constraint of the view is returned regardless
         // of type, entity code or related entity.
         stmt.append( "WHERE ViewId = ").append( UtilString.toSQL( viewId));

         if( logger.isDebugEnabled()) {
            logger.debug( "ReportConstraint SELECT SQL: \n" + stmt.toString() + "\n");   
         }
         
         action.setStmtString( stmt.toString());
         resultSet = action.doSelect();
         // Empty, never null, when the view has no constraint rows.
         reports = new ArrayList<ReportConstraintBean>();
         
         // Rows are mapped with the same nine-column order as every other select in the class.
         while( resultSet.next()) {
            
            report =  new ReportConstraintBean( ResultSetUtil.getInteger( resultSet.getObject( 1)), 
                                                resultSet.getString( 2), resultSet.getString( 3), 
                                                resultSet.getString( 4), resultSet.getString( 5),
                                                resultSet.getString( 6), resultSet.getString( 7), 
                                                ResultSetUtil.getInteger( resultSet.getObject( 8)), 
                                                ResultSetUtil.getInteger( resultSet.getObject( 9)));
            
            // setup the bean to trap any changes
            report.resetEBChangeStat();
            
            reports.add( report);
            report = null;
         }
         
         logger.debug( "Method selectReportConstraints() completed successfully");
         // The count logged here matches the number of beans returned.
         logger.debug( reports.size() + " rows returned");
         return reports;
                   
      } catch( Exception e) {
         logger.error( "Errors occured obtaining ReportConstraintBeans: " + e.getMessage());
         logger.error( "SQL Stmt: \n" + stmt.toString());
         throw e;
         
      } finally {
         action.closeResultSet( resultSet);
      }
   } // END selectReportConstraints()

      
   
   /**
   * Method used to obtain all aggregations for the specified view.
   * @param action A DBAction instance.
   * @param rcb ReportConstraintBean data filters.
   * @return Collection of ReportConstraint objects
   * @throws Exception
   */
   public ArrayList<ReportConstraintBean> selectAggregations( DBAction action, ReportConstraintBean rcb) throws Exception {
      
      StringBuffer stmt = new StringBuffer( 1024);
      ResultSet resultSet = null;
      // A raw list holding only ReportConstraintBean instances, returned under the generic type.
      ArrayList reports = null;
      ReportConstraintBean report = null;
      logger.debug( "Entering method selectAggregations()");
      
      try {
         stmt.append( "SELECT ViewId, ConstraintEntityTypeCode, ConstraintEntityCode, RelatedEntityTypeCode,\n");
         stmt.append( "   RelatedEntityCode, ConstraintRequired, ConstraintTypeCode, ConstraintEntityId,\n");
         stmt.append( "   RelatedEntityId\n");
         stmt.append( "FROM ReportConstraint\n");
         // ViewId and ConstraintTypeCode always restrict the rows, while ConstraintEntityCode is
         // optional.
         stmt.append( "WHERE ViewId = ").append( UtilString.toSQL( rcb.getViewId() ));
         stmt.append( "\nAND ConstraintTypeCode = ").append( UtilString.toSQL( rcb.getConstraintTypeCode() ));
         // With a null entity code, the generated SQL is the same as the text built by
         // selectReportConstraintsFilterField.
         if( rcb.getConstraintEntityCode() != null) {
            stmt.append( "\nAND ConstraintEntityCode = ").append( UtilString.toSQL( rcb.getConstraintEntityCode() ));
         }

         if( logger.isDebugEnabled()) {
            logger.debug( "ReportConstraint SELECT SQL: \n" + stmt.toString() + "\n");   
         }
         
         action.setStmtString( stmt.toString());
         resultSet = action.doSelect();
         // Created after the select returns, so no matches give an empty list.
         reports = new ArrayList();
         
         // Every matching row is kept, not only the first.
         while( resultSet.next()) {
            
            report =  new ReportConstraintBean( ResultSetUtil.getInteger( resultSet.getObject( 1)), 
                                                resultSet.getString( 2), resultSet.getString( 3), 
                                                resultSet.getString( 4), resultSet.getString( 5),
                                                resultSet.getString( 6), resultSet.getString( 7), 
                                                ResultSetUtil.getInteger( resultSet.getObject( 8)), 
                                                ResultSetUtil.getInteger( resultSet.getObject( 9)));
            
            // setup the bean to trap any changes
            report.resetEBChangeStat();
            
            reports.add( report);
            report = null;
         }
         
         logger.debug( "Method selectAggregations() completed successfully");
         // Logs how many rows matched the filters.
         logger.debug( reports.size() + " rows returned");
         return reports;
                   
      } catch( Exception e) {
         logger.error( "Errors occured obtaining ReportConstraintBeans: " + e.getMessage());
         logger.error( "SQL Stmt: \n" + stmt.toString());
         throw e;
         
      } finally {
         // Closes the result set on both the normal and the exception path.
         action.closeResultSet( resultSet);
      }
   } // END selectAggregations() 

      
   
   /**
   * Method used to obtain all ReportConstraints of the given type for the specified view.
   * @param action A DBAction instance.
   * @param rcb ReportConstraintBean data filters.
   * @return Collection of ReportConstraint objects
   * @throws Exception
   */
   public ArrayList<ReportConstraintBean> selectReportConstraintsFilterField( DBAction action, ReportConstraintBean rcb) throws Exception {
      
      StringBuffer stmt = new StringBuffer( 1024);
      ResultSet resultSet = null;
      // A raw list filled only with ReportConstraintBean instances.
      ArrayList reports = null;
      ReportConstraintBean report = null;
      logger.debug( "Entering method selectReportConstraintsFilterField()");
      
      try {
         stmt.append( "SELECT ViewId, ConstraintEntityTypeCode, ConstraintEntityCode, RelatedEntityTypeCode,\n");
         stmt.append( "   RelatedEntityCode, ConstraintRequired, ConstraintTypeCode, ConstraintEntityId,\n");
         stmt.append( "   RelatedEntityId\n");
         stmt.append( "FROM ReportConstraint\n");
         // Uses the same two filters as selectReportConstraint, view and constraint type, but
         // collects every matching row instead of stopping at the first.
         stmt.append( "WHERE ViewId = ").append( UtilString.toSQL( rcb.getViewId() ));
         stmt.append( "\nAND ConstraintTypeCode = ").append( UtilString.toSQL( rcb.getConstraintTypeCode() ));

         if( logger.isDebugEnabled()) {
            logger.debug( "ReportConstraint SELECT SQL: \n" + stmt.toString() + "\n");   
         }
         
         action.setStmtString( stmt.toString());
         resultSet = action.doSelect();
         // An empty list is returned when the view has no constraints of that type.
         reports = new ArrayList();
         
         // Rows are mapped by the same positional order used throughout the class.
         while( resultSet.next()) {
            
            report =  new ReportConstraintBean( ResultSetUtil.getInteger( resultSet.getObject( 1)), 
                                                resultSet.getString( 2), resultSet.getString( 3), 
                                                resultSet.getString( 4), resultSet.getString( 5),
                                                resultSet.getString( 6), resultSet.getString( 7), 
                                                ResultSetUtil.getInteger( resultSet.getObject( 8)), 
                                                ResultSetUtil.getInteger( resultSet.getObject( 9)));
            
            // setup the bean to trap any changes
            report.resetEBChangeStat();
            
            reports.add( report);
            report = null;
         }
         
         logger.debug( "Method selectReportConstraintsFilterField() completed successfully");
         logger.debug( reports.size() + " rows returned");
         // The returned list keeps the database's row order.
         return reports;
                   
      } catch( Exception e) {
         logger.error( "Errors occured obtaining ReportConstraintBeans: " + e.getMessage());
         logger.error( "SQL Stmt: \n" + stmt.toString());
         throw e;
         
      } finally {
         action.closeResultSet( resultSet);
      }
   } // END selectReportConstraintsFilterField()

      
   /**
   * Method to insert the specified ReportConstraint into the db.
   * @param action DBAction instance to use for executing SQL.
   * @param rcb Populated ReportConstraintBean instance.
   * @throws Exception
   */
   public void insertReportConstraint( DBAction action, ReportConstraintBean rcb) throws Exception {
      
      // No result set is involved, so this method needs no finally block.
      StringBuffer stmt = new StringBuffer( 1024);
      logger.debug( "Entering method insertReportConstraint()");
      
      try {
         // The column list and the VALUES list must stay in the same order. Each value is followed
         // by a comma except the last, which closes the parenthesis.
         stmt.append( "INSERT INTO  ReportConstraint (\n");
         stmt.append( "   ViewId, ConstraintEntityTypeCode, ConstraintEntityCode, RelatedEntityTypeCode,\n");
         stmt.append( "   RelatedEntityCode, ConstraintRequired, ConstraintTypeCode, ConstraintEntityId,\n");
         stmt.append( "   RelatedEntityId) VALUES (\n");
         // All nine bean values are written, and none is skipped when null. Whatever
         // UtilString.toSQL produces for a null value is what goes into that column.
         stmt.append( UtilString.toSQL( rcb.getViewId())).append( ",");
         stmt.append( UtilString.toSQL( rcb.getConstraintEntityTypeCode() )).append( ",");
         stmt.append( UtilString.toSQL( rcb.getConstraintEntityCode() )).append( ",");
         stmt.append( UtilString.toSQL( rcb.getRelatedEntityTypeCode() )).append( ",");
         stmt.append( UtilString.toSQL( rcb.getRelatedEntityCode() )).append( ",");
         stmt.append( UtilString.toSQL( rcb.getConstraintRequired() )).append( ",");
         stmt.append( UtilString.toSQL( rcb.getConstraintTypeCode() )).append( ",");
         stmt.append( UtilString.toSQL( rcb.getConstraintEntityId() )).append( ",");
         stmt.append( UtilString.toSQL( rcb.getRelatedEntityId() )).append( ")");

         if( logger.isDebugEnabled()) {
            logger.debug( "ReportConstraint INSERT SQL: \n" + stmt.toString() + "\n");   
         }
         
         action.setStmtString( stmt.toString());
         // A failed insert reaches the catch, is logged with its SQL and is rethrown.
         action.doInsert();
         logger.debug( "Method insertReportConstraint() completed successfully");
            
      } catch( Exception e) {
         logger.error( "Errors occured inserting into ReportConstraint: " + e.getMessage());
         logger.error( "SQL Stmt: \n" + stmt.toString());
         throw e;
      }
      
   } // END insertReportConstraint()
   
   
   
   /**
   * Method to update the specified Constraint into the db.
   * @param action DBAction instance to use for executing SQL.
   * @param rcb Populated ReportConstraintBean instance with new values.
   * @return int Number of rows updated.
   * @throws Exception
   */
   public int updateReportConstraint( DBAction action, ReportConstraintBean rcb) throws Exception {
      
      StringBuffer stmt = new StringBuffer( 1024);
      // Assigned only from doUpdate. Every catch path rethrows, so the value is never read unset.
      int rowCount;
      logger.debug( "Entering method updateReportConstraint()");
      
      try {
         stmt.append( "UPDATE ReportConstraint\n");
         // The SET clause writes ConstraintEntityTypeCode through RelatedEntityId. ViewId is not
         // written, so a row never moves to another view through this method.
         stmt.append( "SET ConstraintEntityTypeCode = ").append( UtilString.toSQL( rcb.getConstraintEntityTypeCode()));
         stmt.append( ",\nConstraintEntityCode = ").append( UtilString.toSQL( rcb.getConstraintEntityCode()));
         stmt.append( ",\nRelatedEntityTypeCode = ").append( UtilString.toSQL( rcb.getRelatedEntityTypeCode()));
         stmt.append( ",\nRelatedEntityCode = ").append( UtilString.toSQL( rcb.getRelatedEntityCode()));
         stmt.append( ",\nConstraintRequired = ").append( UtilString.toSQL( rcb.getConstraintRequired()));
         stmt.append( ",\nConstraintTypeCode = ").append( UtilString.toSQL( rcb.getConstraintTypeCode()));
         stmt.append( ",\nConstraintEntityId = ").append( UtilString.toSQL( rcb.getConstraintEntityId()));
         stmt.append( ",\nRelatedEntityId = ").append( UtilString.toSQL( rcb.getRelatedEntityId()));
         // ConstraintEntityCode and ConstraintTypeCode are matched with the same bean values that
         // the SET clause writes, so this method cannot change those two columns on an existing
         // row.
         stmt.append( "\nWHERE ViewId = ").append( UtilString.toSQL( rcb.getViewId()));
         stmt.append( "\nAND ConstraintEntityCode = ").append( UtilString.toSQL( rcb.getConstraintEntityCode() ));
         stmt.append( "\nAND ConstraintTypeCode = ").append( UtilString.toSQL( rcb.getConstraintTypeCode() ));
         // With a null RelatedEntityCode this filter is dropped. Every row with this view, entity
         // code and type is then rewritten with the bean's values, including the RelatedEntityCode
         // that UtilString.toSQL produces for null. For example, three such rows give a rowCount
         // of 3.
         if( rcb.getRelatedEntityCode() != null) {
            stmt.append( "\nAND RelatedEntityCode = ").append( UtilString.toSQL( rcb.getRelatedEntityCode() ));
         }
         
         if( logger.isDebugEnabled()) {
            logger.debug( "ReportConstraint UPDATE SQL: \n" + stmt.toString() + "\n");   
         }
               
         action.setStmtString( stmt.toString());
         // The count from doUpdate is returned as is. It is 0 when no row matched, and more than 1
         // when the filters hit several rows.
         rowCount = action.doUpdate();    
         logger.debug( "Method updateReportConstraint() completed successfully");
         logger.debug( rowCount + " rows updated");
         
         // Callers can check for 0 to learn that nothing was updated, since that case raises no
         // exception.
         return rowCount;
            
      } catch( Exception e) {
         logger.error( "Errors occured updating ReportConstraint: " + e.getMessage());
         logger.error( "SQL Stmt: \n" + stmt.toString());
         throw e;
      }
      
   } // END updateReportConstraint()
   
   
   /**
   * Method to delete ReportConstraints for the specified criteria.
   * @param action DBAction instance to use for executing SQL.
   * @param rcb ReportConstraintBean Data filter.
   * @return int Number of rows deleted from the table.
   * @throws Exception
   */
   public int deleteReportConstraint( DBAction action, ReportConstraintBean rcb) throws Exception {
      
      StringBuffer stmt = new StringBuffer( 1024);
      // Starts at 0 but is returned only after doUpdate has set it. A failure rethrows instead of
      // returning.
      int rowCount = 0;
      logger.debug( "Entering method deleteReportConstraint()");
      
      try {
         stmt.append( "DELETE FROM ReportConstraint\n");
         // ViewId and ConstraintTypeCode always restrict the delete. The other three filters are
         // added only when non-null, so each null widens the set of rows removed.
         stmt.append( "WHERE ViewId = ").append( UtilString.toSQL( rcb.getViewId() ) );
         // For example, a bean with viewId 7 and a type code set, but with required flag, entity
         // code and related code all null, deletes every constraint of that type in view 7.
         if( rcb.getConstraintRequired() != null) {
            stmt.append( "\nAND ConstraintRequired = ").append( UtilString.toSQL( rcb.getConstraintRequired() ) );
         }
         // The type filter is appended after the optional ConstraintRequired clause. Clause order
         // does not change which rows match.
         stmt.append( "\nAND ConstraintTypeCode = ").append( UtilString.toSQL( rcb.getConstraintTypeCode() ));
         if( rcb.getConstraintEntityCode() != null) {
            stmt.append( "\nAND ConstraintEntityCode = ").append( UtilString.toSQL( rcb.getConstraintEntityCode() ));
         }
         if( rcb.getRelatedEntityCode() != null) {
            stmt.append( "\nAND RelatedEntityCode = ").append( UtilString.toSQL( rcb.getRelatedEntityCode() ));
         }

         if( logger.isDebugEnabled()) {
            logger.debug( "ReportConstraint DELETE SQL: \n" + stmt.toString() + "\n");   
         }
         
         action.setStmtString( stmt.toString());
         // The DELETE statement runs through doUpdate, and its affected-row count becomes the
         // return value.
         rowCount = action.doUpdate();
         logger.debug( "Method deleteReportConstraint() completed successfully");
            
      } catch( Exception e) {
         logger.error( "Errors occured deleting from ReportConstraint: " + e.getMessage());
         logger.error( "SQL Stmt: \n" + stmt.toString());
         throw e;
      }
      
      // Reached only when doUpdate completed, because the catch always rethrows.
      return rowCount;
      
   } // END deleteReportConstraint()


   /**
   * Method to delete all Constraints for a report column.
   * @param action
   * @param viewId
   * @param columnId
   * @return int Number of rows deleted from the table.
   * @throws Exception
   */
   public int deleteReportConstraints( DBAction action, Integer viewId, Integer columnId) throws Exception {
      
      StringBuffer stmt = new StringBuffer( 1024);
      int rowCount = 0;
      logger.debug( "Entering method deleteReportConstraint()");
      
      try {
         stmt.append( "DELETE FROM ReportConstraint\n");
         // The match is on the constraint side only: rows whose ConstraintEntityTypeCode is the
         // literal COLUMN and whose ConstraintEntityId equals columnId, of any constraint type.
         // Rows that refer to the column only through RelatedEntityId are not matched.
         stmt.append( "WHERE ViewId = ").append( UtilString.toSQL( viewId));
         // The literal carries its own quotes and a trailing newline. That is why the next append
         // starts with AND and no leading newline.
         stmt.append( "\nAND ConstraintEntityTypeCode = 'COLUMN'\n");
         stmt.append( "AND ConstraintEntityId = ").append( UtilString.toSQL( columnId));

         if( logger.isDebugEnabled()) {
            logger.debug( "ReportConstraint DELETE SQL: \n" + stmt.toString() + "\n");   
         }
         
         action.setStmtString( stmt.toString());
         // Returns the number of rows removed, which is 0 when the column had no constraints in
         // that view.
         rowCount = action.doUpdate();
         logger.debug( "Method deleteReportConstraint() completed successfully");
         logger.debug( rowCount + " rows deleted");
            
      } catch( Exception e) {
         logger.error( "Errors occured deleting from ReportConstraint: " + e.getMessage());
         logger.error( "SQL Stmt: \n" + stmt.toString());
         throw e;
      }
      
      // Returned only on success. A failed delete leaves through the rethrow in the catch.
      return rowCount;
      
   } // END deleteReportConstraints()
      
} // END ReportConstraintManager
