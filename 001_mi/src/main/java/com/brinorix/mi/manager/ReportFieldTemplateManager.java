/*
 * Reads and writes rows of the ReportFieldTemplate table: each selected row becomes a
 * ReportFieldTemplateBean, and each bean is written back as INSERT or UPDATE text. Every statement
 * is built as one string, with values passed through UtilString.toSQL. The string is set on the
 * caller's DBAction with setStmtString before doSelect, doInsert or doUpdate runs it. The
 * single-id and group lookups, and the report, id-set and access-filter lookups, go through two
 * private helpers that take a ready-made WHERE clause; the other readers repeat the same 43-column
 * SELECT and positional bean construction inline. No commit or rollback is issued, and the two
 * getReportFieldTemplates methods are the only ones that open and close a DBAction themselves, and
 * only when they are passed null.
 */
package com.brinorix.mi.manager;

import com.brinorix.mi.custom.format.OrgRefCodeFormatter;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ViewLevelFilterGroupBean;
import com.brinorix.mi.data.ViewLevelFilterTemplateBean;
import com.brinorix.mi.process.MIViewProcess;
import com.brinorix.pool.DBType;
import com.brinorix.util.DBAction;
import com.brinorix.util.ResultSetUtil;
import com.brinorix.util.UtilString;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.jgroups.util.UUID;

/**
 * Has no instance fields, so each method depends only on its arguments and on the DBAction it is
 * given; the methods can be called in any order and share no state apart from the static logger.
 */
public class ReportFieldTemplateManager {
   private final static String versionTag = "$Id: ReportFieldTemplateManager.java,v 1.52 2014/07/25 01:28:00 devuser Exp $";

   /**
    * Most methods log the full SQL text at debug level before running it, and log the same text at
    * error level when it fails. Turning this logger up to debug therefore shows each statement
    * exactly as it was sent.
    */
   private static final Logger logger = Logger.getLogger(ReportFieldTemplateManager.class.getName());

   /**
    * Looks up one template by FieldTemplateId alone and hands the WHERE text to
    * queryReportFieldTemplate, which returns the first row read, or null when nothing matches. No
    * ORDER BY is added, so if the same id were stored under several views, the row returned would
    * depend on the database's row order. selectReportFieldTemplateWithViewId narrows the match to
    * one view.
    */
   public ReportFieldTemplateBean selectReportFieldTemplate(DBAction db, Integer fieldTemplateId) throws Exception {
      StringBuffer sql = new StringBuffer(1024);
      sql.append("WHERE FieldTemplateId = ").append(UtilString.toSQL(fieldTemplateId));
      return queryReportFieldTemplate(db, sql.toString());

   }

   /**
    * Same single-row lookup, with ViewId added so the match is tied to one view. The newline after
    * the first condition keeps the two conditions on separate lines of the generated and logged
    * text.
    */
   public ReportFieldTemplateBean selectReportFieldTemplateWithViewId(DBAction db, Integer fieldTemplateId, Integer viewId)
         throws Exception {
      StringBuffer sql = new StringBuffer(1024);
      sql.append("WHERE FieldTemplateId = ").append(UtilString.toSQL(fieldTemplateId)).append("\n");
      sql.append(" AND ViewId = ").append(UtilString.toSQL(viewId));
      return queryReportFieldTemplate(db, sql.toString());
   }
   
   /**
    * Treats the filter template's group id as a FieldTemplateId: the matching template row is
    * fetched and wrapped by ViewLevelFilterGroupBean.createInstance. When no row has that id, the
    * result is null rather than an empty group, and a null argument fails with a
    * NullPointerException as soon as getGroupId is called.
    */
   public ViewLevelFilterGroupBean selectViewLevelFilterGroupBean (DBAction db, ViewLevelFilterTemplateBean viewLevelFilterTemplateBean)
         throws Exception {
      ReportFieldTemplateBean groupBean = this.selectReportFieldTemplate(db, viewLevelFilterTemplateBean.getGroupId());
      return groupBean!=null?ViewLevelFilterGroupBean.createInstance(groupBean):null;
   }

   /**
    * Returns every template with the given GroupCode, keyed by FieldTemplateId, through
    * queryReportFieldTemplateMap; a group with no rows gives an empty map rather than null.
    */
   public Map<Integer, ReportFieldTemplateBean> selectReportFieldTemplates(DBAction db, String groupCode)
         throws Exception {
      // The check runs before any SQL is built, so a missing group code fails at once with
      // IllegalArgumentException instead of reaching the database.
      if (null == groupCode) {
         throw new IllegalArgumentException("groupCode cannot be null.");
      }

      StringBuffer sql = new StringBuffer(1024);
      sql.append("WHERE GroupCode = ");
      sql.append(UtilString.toSQL(groupCode));
      return queryReportFieldTemplateMap(db, sql.toString());
   }

   /**
    * Narrows the group lookup to a single view. Both arguments are checked for null first and
    * rejected with IllegalArgumentException before any text is built; the map comes back keyed by
    * FieldTemplateId like the one-argument version.
    */
   public Map<Integer, ReportFieldTemplateBean> selectReportFieldTemplates(DBAction db, String groupCode, Integer viewId)
         throws Exception {
      if (null == groupCode) {
         throw new IllegalArgumentException("groupCode cannot be null.");
      }
      if (null == viewId) {
         throw new IllegalArgumentException("viewId cannot be null.");
      }

      StringBuffer sql = new StringBuffer(1024);
      sql.append("WHERE GroupCode = ");
      sql.append(UtilString.toSQL(groupCode));
      sql.append("AND ViewId = ");
      sql.append(UtilString.toSQL(viewId));

      return queryReportFieldTemplateMap(db, sql.toString());
   }

   /**
    * Shared single-row reader used by the two id lookups above. whereClause is appended directly
    * after the FROM line, so it must begin with WHERE. Only the first row is turned into a bean
    * and later rows are ignored; an empty result leaves bean null, and null is returned.
    */
   private ReportFieldTemplateBean queryReportFieldTemplate(DBAction db, String whereClause) throws Exception {
      StringBuffer sql = new StringBuffer(1024);
      ResultSet rs = null;
      ReportFieldTemplateBean bean = null;

      logger.debug("Entering method selectReportFieldTemplate()");

      try {
         // The 43 columns are read back by position, so this list, the rs indexes below and the
         // parameter order of the ReportFieldTemplateBean constructor must change together. For
         // example, column 30 is FieldTemplateId, and column 27, ModifiedDate, is read as a
         // BigDecimal.
         sql.append(
               "SELECT ColumnName, GroupCode, ShortDescription, LongDescription,\n")
               .append(
                     "   SortOrder, FieldTypeCode, DataTypeCode, RefTypeCode, RefRltshpTypeCode,\n")
               .append(
                     "   FormatCode, ValidationFunctionName, ViewId, ReportSymbol, SQLClause,\n")
               .append(
                     "   HierarchyLevel, AssociatedReportId, StatusCode,\n")
               .append(
                     "   AccessFilterCode, DecimalCount, DisplayPermitted, CalculationPermitted,\n")
               .append(
                     "   GroupingPermitted, SortPermitted, AccessCode, DefaultGroupFunctionCode,\n")
               .append(
                     "   SubViewId, ModifiedDate, CustomDataType, TrendCode, FieldTemplateId,\n")
               .append(
                     "   ConvertedDataType, ChildFieldTemplateId, SubViewFieldTemplateId,\n")
               .append(
                     "   OriginalFieldTemplateId, AssociatedFieldId, DrillAnywherePermitted,\n")
               .append(
                     "   RestrictBySourceFilter, FieldColour, FilterTextSuggestions, FieldUUID,\n")
               .append(
                     "   GeoPackFieldRelationshipUUID, Indexed, FilterValueCase\n")
               .append("FROM ReportFieldTemplate\n")
               .append(whereClause);

         // The whole statement is logged before it runs, which makes it possible to replay a
         // failing query from the log; the catch block logs it again at error level.
         logger.debug("ReportFieldTemplate SELECT SQL: \n" + sql.toString()
               + "\n");

         // The statement text is set first and doSelect is called next; every method in the class
         // keeps this order before each execution call.
         db.setStmtString(sql.toString());

         rs = db.doSelect();
         // if rather than while, so at most one bean is built however many rows match.
         if (rs.next()) {
            // Integer, Boolean and BigDecimal columns pass the result of getObject through the
            // ResultSetUtil helpers, while text columns use getString directly. Positions 20 to
            // 23, 36, 37, 39 and 42 are the boolean permission and flag columns, counted in the
            // SELECT order above.
            bean = new ReportFieldTemplateBean(rs.getString(1), rs
                  .getString(2), rs.getString(3), rs.getString(4), ResultSetUtil.getInteger(rs
                  .getObject(5)), rs.getString(6), rs.getString(7), rs
                  .getString(8), rs.getString(9), rs.getString(10), rs
                  .getString(11), ResultSetUtil.getInteger(rs.getObject(12)), rs.getString(13), rs
                  .getString(14), ResultSetUtil.getInteger(rs.getObject(15)), ResultSetUtil.getInteger(rs
                  .getObject(16)), rs.getString(17), rs.getString(18),
                  ResultSetUtil.getInteger(rs.getObject(19)), ResultSetUtil.getBoolean(rs.getObject(20)),
                  ResultSetUtil.getBoolean(rs.getObject(21)), ResultSetUtil.getBoolean(rs
                        .getObject(22)), ResultSetUtil.getBoolean(rs.getObject(23)), rs
                        .getString(24), rs.getString(25), ResultSetUtil.getInteger(rs
                        .getObject(26)), ResultSetUtil.getBigDecimal(rs.getObject(27)), rs
                        .getString(28), rs.getString(29), ResultSetUtil.getInteger(rs.getObject(30)),
                  rs.getString(31), ResultSetUtil.getInteger(rs.getObject(32)), ResultSetUtil.getInteger(rs
                  .getObject(33)), ResultSetUtil.getInteger(rs.getObject(34)),
                  ResultSetUtil.getInteger(rs.getObject(35)), ResultSetUtil.getBoolean(rs.getObject(36)),
                  ResultSetUtil.getBoolean(rs.getObject(37)), rs.getString(38), ResultSetUtil.getBoolean(rs
                        .getObject(39)), rs.getString(40), rs.getString(41), ResultSetUtil.getBoolean(rs
                        .getObject(42)),
                  rs.getString(43));
            // Every reader in this class calls this on each bean immediately after building it. A
            // new reader should do the same so that its beans come back in the same state as those
            // from the other methods.
            bean.resetEBChangeStat();
         }

         logger.debug("Method selectReportFieldTemplate() completed successfully");
      } catch (Exception e) {
         // On failure the message and the full statement are logged, then the same exception is
         // rethrown unchanged, so callers see the original database error. The finally block still
         // runs with rs, which is null if doSelect threw before returning.
         logger.error(
               "Errors occured obtaining ReportFieldTemplateBean: "
                     + e.getMessage());
         logger.error("SQL Stmt: \n" + sql.toString());
         throw e;
      } finally {
         // close the result set
         db.closeResultSet(rs);
      }
      // A null result means no row matched the WHERE clause; callers must check for it before use.
      return bean;
   }
   
   /**
    * Finds a template whose SubViewFieldTemplateId equals the given id, that is, a row that points
    * at that template. The columns and the row mapping are the same as in
    * queryReportFieldTemplate, written out inline. When several rows point at the same id, only
    * the first one read is returned; when none do, the result is null.
    */
   public ReportFieldTemplateBean selectParentReportFieldTemplate(DBAction db, Integer subViewFieldTemplateId)
	         throws Exception {
	      StringBuffer sql = new StringBuffer(1024);
	      ResultSet rs = null;
	      ReportFieldTemplateBean bean = null;

	      logger.debug("Entering method selectReportFieldTemplate()");

	      try {
	         sql.append(
	               "SELECT ColumnName, GroupCode, ShortDescription, LongDescription,\n")
	               .append(
	                     "   SortOrder, FieldTypeCode, DataTypeCode, RefTypeCode, RefRltshpTypeCode,\n")
	               .append(
	                     "   FormatCode, ValidationFunctionName, ViewId, ReportSymbol, SQLClause,\n")
	               .append(
	                     "   HierarchyLevel, AssociatedReportId, StatusCode,\n")
	               .append(
	                     "   AccessFilterCode, DecimalCount, DisplayPermitted, CalculationPermitted,\n")
	               .append(
	                     "   GroupingPermitted, SortPermitted, AccessCode, DefaultGroupFunctionCode,\n")
	               .append(
	                     "   SubViewId, ModifiedDate, CustomDataType, TrendCode, FieldTemplateId,\n")
	               .append(
	                     "   ConvertedDataType, ChildFieldTemplateId, SubViewFieldTemplateId,\n")
	               .append(
	                     "   OriginalFieldTemplateId, AssociatedFieldId, DrillAnywherePermitted,\n")
	               .append(
	                     "   RestrictBySourceFilter, FieldColour, FilterTextSuggestions, FieldUUID,\n")
	               .append(
	                     "   GeoPackFieldRelationshipUUID, Indexed, FilterValueCase\n")
	               .append("FROM ReportFieldTemplate\n")
	               .append("WHERE SubViewFieldTemplateId = ").append(UtilString.toSQL(subViewFieldTemplateId));

	         logger.debug("ReportFieldTemplate SELECT SQL: \n" + sql.toString()
	               + "\n");

	         db.setStmtString(sql.toString());

	         // The result is read the same way as in queryReportFieldTemplate: a single if, so one
	         // bean at most. updateSubReportFieldTemplateNames changes the names on every row this
	         // query could match, not only the one returned here.
	         rs = db.doSelect();
	         if (rs.next()) {
	            bean = new ReportFieldTemplateBean(rs.getString(1), rs
	                  .getString(2), rs.getString(3), rs.getString(4), ResultSetUtil.getInteger(rs
	                  .getObject(5)), rs.getString(6), rs.getString(7), rs
	                  .getString(8), rs.getString(9), rs.getString(10), rs
	                  .getString(11), ResultSetUtil.getInteger(rs.getObject(12)), rs.getString(13), rs
	                  .getString(14), ResultSetUtil.getInteger(rs.getObject(15)), ResultSetUtil.getInteger(rs
	                  .getObject(16)), rs.getString(17), rs.getString(18),
	                  ResultSetUtil.getInteger(rs.getObject(19)),ResultSetUtil.getBoolean(rs.getObject(20)),
	                  ResultSetUtil.getBoolean(rs.getObject(21)), ResultSetUtil.getBoolean(rs
	                        .getObject(22)), ResultSetUtil.getBoolean(rs.getObject(23)), rs
	                        .getString(24), rs.getString(25), ResultSetUtil.getInteger(rs
	                        .getObject(26)), ResultSetUtil.getBigDecimal(rs.getObject(27)), rs
	                        .getString(28), rs.getString(29), ResultSetUtil.getInteger(rs.getObject(30)),
	                  rs.getString(31), ResultSetUtil.getInteger(rs.getObject(32)), ResultSetUtil.getInteger(rs
	                  .getObject(33)), ResultSetUtil.getInteger(rs.getObject(34)),
	                  ResultSetUtil.getInteger(rs.getObject(35)), ResultSetUtil.getBoolean(rs.getObject(36)),
	                  ResultSetUtil.getBoolean(rs.getObject(37)), rs.getString(38), ResultSetUtil.getBoolean(rs
	                        .getObject(39)), rs.getString(40), rs.getString(41), ResultSetUtil.getBoolean(rs
	                        .getObject(42)),
	                  rs.getString(43));
	            bean.resetEBChangeStat();
	         }

	         logger.debug("Method selectParentReportFieldTemplate() completed successfully");
	      } catch (Exception e) {
	         logger.error(
	               "Errors occured obtaining ReportFieldTemplateBean: "
	                     + e.getMessage());
	         logger.error("SQL Stmt: \n" + sql.toString());
	         throw e;
	      } finally {
	         // close the result set
	         db.closeResultSet(rs);
	      }
	      return bean;
	   }

   /**
    * Selects templates whose CustomDataType equals the fully qualified class name of
    * OrgRefCodeFormatter and that carry a REFTYPECODE parameter matching refType. The join ties
    * each ReportFieldParameter row to its template through the same ViewId, EntityTypeCode
    * 'REPORTFIELDTEMPLATE' and an EntityId equal to FieldTemplateId.
    */
   public Map<Integer, ReportFieldTemplateBean> selectReportFieldTemplatesByRefTypeCode(
         DBAction db, String refType)
         throws Exception {
      StringBuffer sql = new StringBuffer(1024);
      ResultSet rs = null;
      ReportFieldTemplateBean bean;

      boolean noConditionYet = true;

      logger.debug("Entering method selectReportFieldTemplatesByRefTypeCode()");

      try {
         // ParameterValue is compared with LIKE, so a refType containing SQL wildcards such as %
         // matches several reference type codes, while a value without wildcards acts as an
         // equality test. Because the class name is rendered through toSQL like any other value,
         // renaming or moving OrgRefCodeFormatter changes which rows match.
         sql
               .append(
                     "SELECT t.ColumnName, t.GroupCode, t.ShortDescription, t.LongDescription,\n")
               .append(
                     "   t.SortOrder, t.FieldTypeCode, t.DataTypeCode, t.RefTypeCode, t.RefRltshpTypeCode,\n")
               .append(
                     "   t.FormatCode, t.ValidationFunctionName, t.ViewId, t.ReportSymbol, t.SQLClause,\n")
               .append(
                     "   t.HierarchyLevel, t.AssociatedReportId, t.StatusCode,\n")
               .append(
                     "   t.AccessFilterCode, t.DecimalCount, t.DisplayPermitted, t.CalculationPermitted,\n")
               .append(
                     "   t.GroupingPermitted, t.SortPermitted, t.AccessCode, t.DefaultGroupFunctionCode,\n")
               .append(
                     "   t.SubViewId, t.ModifiedDate, t.CustomDataType, t.TrendCode, t.FieldTemplateId,\n")
               .append(
                     "   t.ConvertedDataType, t.ChildFieldTemplateId, t.SubViewFieldTemplateId,\n")
               .append(
                     "   t.OriginalFieldTemplateId, t.AssociatedFieldId, t.DrillAnywherePermitted , t.RestrictBySourceFilter,\n")
               .append(
                     "   t.FieldColour, t.FilterTextSuggestions, FieldUUID, t.GeoPackFieldRelationshipUUID,\n")
                     .append(
                           "   t.Indexed, t.FilterValueCase\n")
               .append("FROM ReportFieldTemplate t, ReportFieldParameter p\nWHERE t.CustomDataType = ")
               .append(
                     UtilString.toSQL(OrgRefCodeFormatter.class
                           .getName())).append("\n")
               .append("AND p.ViewId = t.ViewId\n")
               .append("AND p.EntityTypeCode = 'REPORTFIELDTEMPLATE'\n")
               .append("AND p.EntityId = t.FieldTemplateId\n")
               .append("AND p.ParameterKey = 'REFTYPECODE'\n")
               .append("AND p.ParameterValue LIKE ").append(
                     UtilString.toSQL(refType)).append("\n")
               .append("ORDER BY ColumnName\n");

         logger.debug("ReportFieldTemplate SELECT SQL: \n" + sql.toString()
               + "\n");

         db.setStmtString(sql.toString());

         rs = db.doSelect();
         // Rows arrive sorted by ColumnName, but a HashMap keeps no order, so that sorting does
         // not reach the caller. If two parameter rows match the same template, the join returns
         // the template twice and the second row replaces the first under the same FieldTemplateId
         // key.
         Map<Integer, ReportFieldTemplateBean> beans = new HashMap<Integer, ReportFieldTemplateBean>();
         bean = null;
         while (rs.next()) {
            bean = new ReportFieldTemplateBean(rs.getString(1), rs
                  .getString(2), rs.getString(3), rs.getString(4), ResultSetUtil.getInteger(rs
                  .getObject(5)), rs.getString(6), rs.getString(7), rs
                  .getString(8), rs.getString(9), rs.getString(10), rs
                  .getString(11), ResultSetUtil.getInteger(rs.getObject(12)), rs.getString(13), rs
                  .getString(14), ResultSetUtil.getInteger(rs.getObject(15)), ResultSetUtil.getInteger(rs
                  .getObject(16)), rs.getString(17), rs.getString(18),
                  ResultSetUtil.getInteger(rs.getObject(19)), ResultSetUtil.getBoolean(rs.getObject(20)),
                  ResultSetUtil.getBoolean(rs.getObject(21)), ResultSetUtil.getBoolean(rs
                        .getObject(22)), ResultSetUtil.getBoolean(rs.getObject(23)), rs
                        .getString(24), rs.getString(25), ResultSetUtil.getInteger(rs
                        .getObject(26)), ResultSetUtil.getBigDecimal(rs.getObject(27)), rs
                        .getString(28), rs.getString(29), ResultSetUtil.getInteger(rs.getObject(30)),
                  rs.getString(31), ResultSetUtil.getInteger(rs.getObject(32)), ResultSetUtil.getInteger(rs
                  .getObject(33)), ResultSetUtil.getInteger(rs.getObject(34)),
                  ResultSetUtil.getInteger(rs.getObject(35)), ResultSetUtil.getBoolean(rs.getObject(36)),
                  ResultSetUtil.getBoolean(rs.getObject(37)), rs.getString(38), ResultSetUtil.getBoolean(rs
                        .getObject(39)), rs.getString(40), rs.getString(41),
                        ResultSetUtil.getBoolean(rs.getObject(42)),
                  rs.getString(43));
            bean.resetEBChangeStat();
            beans.put(bean.getFieldTemplateId(), bean);
         }

         logger.debug("Method selectReportFieldTemplates() completed successfully");
         logger.debug("Results: " + beans.size());
         return beans;
      } catch (Exception e) {
         logger.error(
               "Errors occured obtaining ReportFieldTemplateBeans: "
                     + e.getMessage());
         logger.error("SQL Stmt: \n" + sql.toString());
         throw e;
      } finally {
         // close the result set
         db.closeResultSet(rs);
      }
   }
   
   /**
    * Builds the WHERE clause only from the filters that are given. A null viewId or subViewId, or
    * openOnly false, leaves that condition out, and the condition excluding rows with a non-zero
    * AssociatedReportId is always added last. Results are keyed by FieldTemplateId.
    */
   public Map<Integer, ReportFieldTemplateBean> selectReportFieldTemplates(
         DBAction db, Integer viewId, Integer subViewId, boolean openOnly)
         throws Exception {
      StringBuffer sql = new StringBuffer(1024);
      ResultSet rs = null;
      ReportFieldTemplateBean bean;

      boolean noConditionYet = true;

      logger.debug("Entering method selectReportFieldTemplates()");

      try {
         sql.append(
               "SELECT ColumnName, GroupCode, ShortDescription, LongDescription,\n")
               .append(
                     "   SortOrder, FieldTypeCode, DataTypeCode, RefTypeCode, RefRltshpTypeCode,\n")
               .append(
                     "   FormatCode, ValidationFunctionName, ViewId, ReportSymbol, SQLClause,\n")
               .append(
                     "   HierarchyLevel, AssociatedReportId, StatusCode,\n")
               .append(
                     "   AccessFilterCode, DecimalCount, DisplayPermitted, CalculationPermitted,\n")
               .append(
                     "   GroupingPermitted, SortPermitted, AccessCode, DefaultGroupFunctionCode,\n")
               .append(
                     "   SubViewId, ModifiedDate, CustomDataType, TrendCode, FieldTemplateId,\n")
               .append(
                     "   ConvertedDataType, ChildFieldTemplateId, SubViewFieldTemplateId,\n")
               .append(
                     "   OriginalFieldTemplateId, AssociatedFieldId, DrillAnywherePermitted , RestrictBySourceFilter,\n")
               .append(
                     "   FieldColour, FilterTextSuggestions, FieldUUID, GeoPackFieldRelationshipUUID,\n")
                     .append(
                           "   Indexed, FilterValueCase\n")
               .append("FROM ReportFieldTemplate\n");

         // noConditionYet chooses WHERE for the first condition and AND for each later one. For
         // viewId 5, subViewId null and openOnly true, the clause reads WHERE ViewId = toSQL(5),
         // then AND StatusCode = 'OPEN', then AND the AssociatedReportId test, each on its own
         // line.
         if (viewId != null) {
            sql.append(noConditionYet ? "WHERE " : "AND ").append("ViewId = ")
                  .append(UtilString.toSQL(viewId)).append("\n");
            noConditionYet = false;
         }

         if (subViewId != null) {
            sql.append(noConditionYet ? "WHERE " : "AND ").append(
                  "SubViewId = ").append(UtilString.toSQL(subViewId)).append(
                  "\n");
            noConditionYet = false;
         }

         if (openOnly) {
            sql.append(noConditionYet ? "WHERE " : "AND ").append(
                  "StatusCode = 'OPEN'\n");
            noConditionYet = false;
         }
         
         // Because this condition is always appended, the flag gives exactly one WHERE in every
         // case, including when all the filters are absent. Rows whose AssociatedReportId is
         // non-zero are therefore never returned by this method.
         sql.append(noConditionYet ? "WHERE " : "AND ").append(
         "(AssociatedReportId IS NULL OR AssociatedReportId = 0)\n");
         noConditionYet = false;

         // ORDER BY only sets the order in which rows are read; the HashMap built below does not
         // keep it.
         sql.append("ORDER BY ViewId, GroupCode\n");

         logger.debug("ReportFieldTemplate SELECT SQL: \n" + sql.toString()
               + "\n");

         db.setStmtString(sql.toString());

         rs = db.doSelect();
         Map<Integer, ReportFieldTemplateBean> beans = new HashMap<Integer, ReportFieldTemplateBean>();
         bean = null;
         while (rs.next()) {
            bean = new ReportFieldTemplateBean(rs.getString(1), rs
                  .getString(2), rs.getString(3), rs.getString(4), ResultSetUtil.getInteger(rs
                  .getObject(5)), rs.getString(6), rs.getString(7), rs
                  .getString(8), rs.getString(9), rs.getString(10), rs
                  .getString(11), ResultSetUtil.getInteger(rs.getObject(12)), rs.getString(13), rs
                  .getString(14), ResultSetUtil.getInteger(rs.getObject(15)), ResultSetUtil.getInteger(rs
                  .getObject(16)), rs.getString(17), rs.getString(18),
                  ResultSetUtil.getInteger(rs.getObject(19)), ResultSetUtil.getBoolean(rs.getObject(20)),
                  ResultSetUtil.getBoolean(rs.getObject(21)), ResultSetUtil.getBoolean(rs
                        .getObject(22)), ResultSetUtil.getBoolean(rs.getObject(23)), rs
                        .getString(24), rs.getString(25), ResultSetUtil.getInteger(rs
                        .getObject(26)), ResultSetUtil.getBigDecimal(rs.getObject(27)), rs
                        .getString(28), rs.getString(29), ResultSetUtil.getInteger(rs.getObject(30)),
                  rs.getString(31), ResultSetUtil.getInteger(rs.getObject(32)), ResultSetUtil.getInteger(rs
                  .getObject(33)), ResultSetUtil.getInteger(rs.getObject(34)),
                  ResultSetUtil.getInteger(rs.getObject(35)), ResultSetUtil.getBoolean(rs.getObject(36)),
                  ResultSetUtil.getBoolean(rs.getObject(37)), rs.getString(38), ResultSetUtil.getBoolean(rs
                        .getObject(39)), rs.getString(40), rs.getString(41),
                        ResultSetUtil.getBoolean(rs.getObject(42)),
                  rs.getString(43));
            bean.resetEBChangeStat();
            beans.put(bean.getFieldTemplateId(), bean);
         }

         logger.debug("Method selectReportFieldTemplates() completed successfully");
         logger.debug("Results: " + beans.size());
         return beans;
      } catch (Exception e) {
         logger.error(
               "Errors occured obtaining ReportFieldTemplateBeans: "
                     + e.getMessage());
         logger.error("SQL Stmt: \n" + sql.toString());
         throw e;
      } finally {
         // close the result set
         db.closeResultSet(rs);
      }
   }

   /**
    * Returns the templates bound to one report through AssociatedReportId within one view, keyed
    * by FieldTemplateId; cloneCalculatedFields uses it to collect a source report's fields. A call
    * whose second argument is an Integer resolves here, while a String second argument selects the
    * GroupCode overload.
    */
   public Map<Integer, ReportFieldTemplateBean> selectReportFieldTemplates(
         DBAction db, Integer associatedReportId, Integer viewId)
         throws Exception {
      StringBuffer sql = new StringBuffer(1024);

      sql.append("WHERE AssociatedReportId = ").append(UtilString
            .toSQL(associatedReportId)).append("\n");
      sql.append("AND ViewId = ").append(UtilString
            .toSQL(viewId));
      return queryReportFieldTemplateMap(db, sql.toString());
   }

   public Map<Integer, ReportFieldTemplateBean> selectReportFieldTemplates(
         DBAction db, Set<Integer> fieldTemplateIds, Integer viewId)
         throws Exception {
      // A null set is rejected before any SQL is built; an empty set is handled separately below.
      if (null == fieldTemplateIds) {
         throw new IllegalArgumentException("fieldTemplateId cannot be null.");
      }

      // An empty set returns a new empty map without touching the database, because an empty IN ()
      // list is not valid SQL.
      if (0 == fieldTemplateIds.size()) {
         return new HashMap<Integer, ReportFieldTemplateBean>();
      }

      StringBuffer sql = new StringBuffer(1024);
      sql.append("WHERE FieldTemplateId IN (");
      // first suppresses the comma before the first id, so the set {3, 7} gives FieldTemplateId IN
      // (toSQL(3),toSQL(7)). The iteration order of the set only changes the order inside the
      // list, not which rows match.
      boolean first = true;
      Iterator<Integer> iterator = fieldTemplateIds.iterator();
      while (iterator.hasNext()) {
         if (!first) {
            sql.append(",");
         }
         first = false;
         sql.append(UtilString.toSQL(iterator.next()));
      }

      sql.append(")\n");
      // The view condition is required as well, so ids that exist only under other views are not
      // returned.
      sql.append("AND ViewId = ").append(UtilString.toSQL(viewId));
      return queryReportFieldTemplateMap(db, sql.toString());
   }

   /**
    * Shared multi-row reader. sqlWhere is appended right after the FROM line and should hold
    * conditions only, since any ordering is lost in the HashMap. Each row becomes a bean keyed by
    * its FieldTemplateId, and a later row with an id already seen replaces the earlier bean. No
    * rows give an empty map, never null.
    */
   private Map<Integer, ReportFieldTemplateBean> queryReportFieldTemplateMap(
         DBAction db, String sqlWhere)
         throws Exception {
      StringBuffer sql = new StringBuffer(1024);
      ResultSet rs = null;
      ReportFieldTemplateBean bean;

      logger.debug("Entering method selectReportFieldTemplates()");

      try {
         sql.append(
               "SELECT ColumnName, GroupCode, ShortDescription, LongDescription,\n")
               .append(
                     "   SortOrder, FieldTypeCode, DataTypeCode, RefTypeCode, RefRltshpTypeCode,\n")
               .append(
                     "   FormatCode, ValidationFunctionName, ViewId, ReportSymbol, SQLClause,\n")
               .append(
                     "   HierarchyLevel, AssociatedReportId, StatusCode,\n")
               .append(
                     "   AccessFilterCode, DecimalCount, DisplayPermitted, CalculationPermitted,\n")
               .append(
                     "   GroupingPermitted, SortPermitted, AccessCode, DefaultGroupFunctionCode,\n")
               .append(
                     "   SubViewId, ModifiedDate, CustomDataType, TrendCode, FieldTemplateId,\n")
               .append(
                     "   ConvertedDataType, ChildFieldTemplateId, SubViewFieldTemplateId,\n")
               .append(
                     "   OriginalFieldTemplateId, AssociatedFieldId, DrillAnywherePermitted, RestrictBySourceFilter,\n")
               .append(
                     "   FieldColour, FilterTextSuggestions, FieldUUID, GeoPackFieldRelationshipUUID,\n")
                     .append(
                           "   Indexed, FilterValueCase\n")
               .append("FROM ReportFieldTemplate\n").append(sqlWhere);

         logger.debug("ReportFieldTemplate SELECT SQL: \n" + sql.toString()
               + "\n");

         db.setStmtString(sql.toString());

         rs = db.doSelect();
         Map<Integer, ReportFieldTemplateBean> beans = new HashMap<Integer, ReportFieldTemplateBean>();
         bean = null;
         // One bean is built per row, with the same positional mapping as the single-row reader,
         // and it is put in the map only after the reset call.
         while (rs.next()) {
            bean = new ReportFieldTemplateBean(rs.getString(1), rs
                  .getString(2), rs.getString(3), rs.getString(4), ResultSetUtil.getInteger(rs
                  .getObject(5)), rs.getString(6), rs.getString(7), rs
                  .getString(8), rs.getString(9), rs.getString(10), rs
                  .getString(11), ResultSetUtil.getInteger(rs.getObject(12)), rs.getString(13), rs
                  .getString(14), ResultSetUtil.getInteger(rs.getObject(15)), ResultSetUtil.getInteger(rs
                  .getObject(16)), rs.getString(17), rs.getString(18),
                  ResultSetUtil.getInteger(rs.getObject(19)), ResultSetUtil.getBoolean(rs.getObject(20)),
                  ResultSetUtil.getBoolean(rs.getObject(21)), ResultSetUtil.getBoolean(rs
                        .getObject(22)), ResultSetUtil.getBoolean(rs.getObject(23)), rs
                        .getString(24), rs.getString(25), ResultSetUtil.getInteger(rs
                        .getObject(26)), ResultSetUtil.getBigDecimal(rs.getObject(27)), rs
                        .getString(28), rs.getString(29), ResultSetUtil.getInteger(rs.getObject(30)),
                  rs.getString(31), ResultSetUtil.getInteger(rs.getObject(32)), ResultSetUtil.getInteger(rs
                  .getObject(33)), ResultSetUtil.getInteger(rs.getObject(34)),
                  ResultSetUtil.getInteger(rs.getObject(35)), ResultSetUtil.getBoolean(rs.getObject(36)),
                  ResultSetUtil.getBoolean(rs.getObject(37)), rs.getString(38), ResultSetUtil.getBoolean(rs
                        .getObject(39)), rs.getString(40), rs.getString(41),
                        ResultSetUtil.getBoolean(rs.getObject(42)),
                  rs.getString(43));
            bean.resetEBChangeStat();
            beans.put(bean.getFieldTemplateId(), bean);
         }

         logger.debug("Method selectReportFieldTemplates() completed successfully");
         logger.debug("Results: " + beans.size());
         return beans;
      } catch (Exception e) {
         logger.error(
               "Errors occured obtaining ReportFieldTemplateBeans: "
                     + e.getMessage());
         logger.error("SQL Stmt: \n" + sql.toString());
         throw e;
      } finally {
         // close the result set
         db.closeResultSet(rs);
      }
   }

   /**
    * Returns the templates of one view whose AssociatedReportId is neither NULL nor 0, the rows
    * that the other readers exclude as calculation fields. Results are kept in an ArrayList in the
    * order the database returns them, with no ORDER BY, so every matching row appears.
    */
   public ArrayList<ReportFieldTemplateBean> selectReportCalcFields(DBAction db, Integer viewId)
         throws Exception {
      StringBuffer sql = new StringBuffer(1024);
      ResultSet rs = null;
      ReportFieldTemplateBean bean;
      boolean first = true;

      logger.debug("Entering method selectReportCalcFields()");

      try {

         sql.append(
               "SELECT ColumnName, GroupCode, ShortDescription, LongDescription,\n")
               .append(
                     "   SortOrder, FieldTypeCode, DataTypeCode, RefTypeCode, RefRltshpTypeCode,\n")
               .append(
                     "   FormatCode, ValidationFunctionName, ViewId, ReportSymbol, SQLClause,\n")
               .append(
                     "   HierarchyLevel, AssociatedReportId, StatusCode,\n")
               .append(
                     "   AccessFilterCode, DecimalCount, DisplayPermitted, CalculationPermitted,\n")
               .append(
                     "   GroupingPermitted, SortPermitted, AccessCode, DefaultGroupFunctionCode,\n")
               .append(
                     "   SubViewId, ModifiedDate, CustomDataType, TrendCode, FieldTemplateId,\n")
               .append(
                     "   ConvertedDataType, ChildFieldTemplateId, SubViewFieldTemplateId,\n")
               .append(
                     "   OriginalFieldTemplateId, AssociatedFieldId, DrillAnywherePermitted, RestrictBySourceFilter,\n")
               .append(
                     "   FieldColour, FilterTextSuggestions, FieldUUID, GeoPackFieldRelationshipUUID,\n")
                     .append(
                           "   Indexed, FilterValueCase\n")
               .append("FROM ReportFieldTemplate\n").append(
                     "WHERE ViewId = ").append(UtilString.toSQL(viewId))
               .append("\n").append("AND AssociatedReportId IS NOT NULL\n")
               .append("AND AssociatedReportId != 0\n");

         logger.debug("ReportFieldTemplate SELECT SQL: \n" + sql.toString()
               + "\n");

         db.setStmtString(sql.toString());

         rs = db.doSelect();
         ArrayList<ReportFieldTemplateBean> beans = new ArrayList<ReportFieldTemplateBean>();
         bean = null;
         while (rs.next()) {
            bean = new ReportFieldTemplateBean(rs.getString(1), rs
                  .getString(2), rs.getString(3), rs.getString(4), ResultSetUtil.getInteger(rs
                  .getObject(5)), rs.getString(6), rs.getString(7), rs
                  .getString(8), rs.getString(9), rs.getString(10), rs
                  .getString(11), ResultSetUtil.getInteger(rs.getObject(12)), rs.getString(13), rs
                  .getString(14), ResultSetUtil.getInteger(rs.getObject(15)), ResultSetUtil.getInteger(rs
                  .getObject(16)), rs.getString(17), rs.getString(18),
                  ResultSetUtil.getInteger(rs.getObject(19)), ResultSetUtil.getBoolean(rs.getObject(20)),
                  ResultSetUtil.getBoolean(rs.getObject(21)), ResultSetUtil.getBoolean(rs
                        .getObject(22)), ResultSetUtil.getBoolean(rs.getObject(23)), rs
                        .getString(24), rs.getString(25), ResultSetUtil.getInteger(rs
                        .getObject(26)), ResultSetUtil.getBigDecimal(rs.getObject(27)), rs
                        .getString(28), rs.getString(29), ResultSetUtil.getInteger(rs.getObject(30)),
                  rs.getString(31), ResultSetUtil.getInteger(rs.getObject(32)), ResultSetUtil.getInteger(rs
                  .getObject(33)), ResultSetUtil.getInteger(rs.getObject(34)),
                  ResultSetUtil.getInteger(rs.getObject(35)), ResultSetUtil.getBoolean(rs.getObject(36)),
                  ResultSetUtil.getBoolean(rs.getObject(37)), rs.getString(38), ResultSetUtil.getBoolean(rs
                        .getObject(39)), rs.getString(40), rs.getString(41),
                        ResultSetUtil.getBoolean(rs.getObject(42)),
                  rs.getString(43));
            bean.resetEBChangeStat();
            beans.add(bean);
         }

         logger.debug("Method selectReportCalcFields() completed successfully");
         logger.debug("Results: " + beans.size());
         return beans;
      } catch (Exception e) {
         logger.error(
               "Errors occured obtaining ReportFieldTemplateBeans: "
                     + e.getMessage());
         logger.error("SQL Stmt: \n" + sql.toString());
         throw e;
      } finally {
         // close the result set
         db.closeResultSet(rs);
      }
   }

   public Map<Integer, ReportFieldTemplateBean> selectReportFieldTemplates(
         DBAction db, List<Integer> viewIdList)
         throws Exception {
      StringBuffer sql = new StringBuffer(1024);
      ResultSet rs = null;
      ReportFieldTemplateBean bean;
      boolean first = true;

      // A null or empty list returns an empty TreeMap without querying, which also avoids an empty
      // IN () list. Non-empty input returns a HashMap, so callers should depend only on the Map
      // interface and not on the concrete type or on sorted keys.
      if (viewIdList == null || viewIdList.size() == 0) {
         return new TreeMap<Integer, ReportFieldTemplateBean>();
      }
      logger.debug("Entering method selectReportFieldTemplates()");

      try {

         sql.append(
               "SELECT ColumnName, GroupCode, ShortDescription, LongDescription,\n")
               .append(
                     "   SortOrder, FieldTypeCode, DataTypeCode, RefTypeCode, RefRltshpTypeCode,\n")
               .append(
                     "   FormatCode, ValidationFunctionName, ViewId, ReportSymbol, SQLClause,\n")
               .append(
                     "   HierarchyLevel, AssociatedReportId, StatusCode,\n")
               .append(
                     "   AccessFilterCode, DecimalCount, DisplayPermitted, CalculationPermitted,\n")
               .append(
                     "   GroupingPermitted, SortPermitted, AccessCode, DefaultGroupFunctionCode,\n")
               .append(
                     "   SubViewId, ModifiedDate, CustomDataType, TrendCode, FieldTemplateId,\n")
               .append(
                     "   ConvertedDataType, ChildFieldTemplateId, SubViewFieldTemplateId,\n")
               .append(
                     "   OriginalFieldTemplateId, AssociatedFieldId, DrillAnywherePermitted, RestrictBySourceFilter,\n")
               .append(
                     "   FieldColour, FilterTextSuggestions, FieldUUID, GeoPackFieldRelationshipUUID,\n")
                     .append(
                           "   Indexed, FilterValueCase\n")
               .append("FROM ReportFieldTemplate\n")
               .append("WHERE ViewId IN (");
         // i > 0 puts ', ' before every id after the first: [4, 9] gives ViewId IN (toSQL(4),
         // toSQL(9)). List order only affects the text, not the result.
         for (int i=0;i<viewIdList.size();i++) {
            if (i>0) {
               sql.append(", ");
            }
            sql.append(UtilString.toSQL(viewIdList.get(i)));
         }
         sql.append(")\n")    
               // we only need the product report field templates
               // we ignore the calculation fields here
               .append("AND (AssociatedReportId IS NULL OR AssociatedReportId = 0)\n")
               .append("ORDER BY ViewId, GroupCode\n");

         logger.debug("ReportFieldTemplate SELECT SQL: \n" + sql.toString()
               + "\n");

         db.setStmtString(sql.toString());

         rs = db.doSelect();
         // The map is keyed by FieldTemplateId only, so the view of each bean has to be read from
         // bean.getViewId(). If the same id occurred in two listed views, the row read second
         // would replace the first.
         Map<Integer,ReportFieldTemplateBean> retValue = new HashMap<Integer,ReportFieldTemplateBean>();
         bean = null;
         while (rs.next()) {
            bean = new ReportFieldTemplateBean(rs.getString(1), rs
                  .getString(2), rs.getString(3), rs.getString(4), ResultSetUtil.getInteger(rs
                  .getObject(5)), rs.getString(6), rs.getString(7), rs
                  .getString(8), rs.getString(9), rs.getString(10), rs
                  .getString(11), ResultSetUtil.getInteger(rs.getObject(12)), rs.getString(13), rs
                  .getString(14), ResultSetUtil.getInteger(rs.getObject(15)), ResultSetUtil.getInteger(rs
                  .getObject(16)), rs.getString(17), rs.getString(18),
                  ResultSetUtil.getInteger(rs.getObject(19)), ResultSetUtil.getBoolean(rs.getObject(20)),
                  ResultSetUtil.getBoolean(rs.getObject(21)), ResultSetUtil.getBoolean(rs
                        .getObject(22)), ResultSetUtil.getBoolean(rs.getObject(23)), rs
                        .getString(24), rs.getString(25), ResultSetUtil.getInteger(rs
                        .getObject(26)), ResultSetUtil.getBigDecimal(rs.getObject(27)), rs
                        .getString(28), rs.getString(29), ResultSetUtil.getInteger(rs.getObject(30)),
                  rs.getString(31), ResultSetUtil.getInteger(rs.getObject(32)), ResultSetUtil.getInteger(rs
                  .getObject(33)), ResultSetUtil.getInteger(rs.getObject(34)),
                  ResultSetUtil.getInteger(rs.getObject(35)), ResultSetUtil.getBoolean(rs.getObject(36)),
                  ResultSetUtil.getBoolean(rs.getObject(37)), rs.getString(38), ResultSetUtil.getBoolean(rs
                        .getObject(39)), rs.getString(40), rs.getString(41),
                        ResultSetUtil.getBoolean(rs.getObject(42)),
                  rs.getString(43));
            bean.resetEBChangeStat();
            retValue.put(bean.getFieldTemplateId(), bean);
         }

         logger.debug("Method selectReportFieldTemplates() completed successfully");
         logger.debug("Results: " + retValue.size());
         return retValue;
      } catch (Exception e) {
         logger.error(
               "Errors occured obtaining ReportFieldTemplateBeans: "
                     + e.getMessage());
         logger.error("SQL Stmt: \n" + sql.toString());
         throw e;
      } finally {
         // close the result set
         db.closeResultSet(rs);
      }
   }
   
   /**
    * Runs the same query as the List overload, without ORDER BY, and groups the result first by
    * ViewId and then by FieldTemplateId. A view with no matching templates gets no entry, so get
    * returns null for it rather than an empty map. Null or empty input returns an empty HashMap
    * without querying.
    */
   public Map<Integer,Map<Integer, ReportFieldTemplateBean>> selectReportFieldTemplatesByView(
         DBAction db, Collection viewIdList)
         throws Exception {
      StringBuffer sql = new StringBuffer(1024);
      ResultSet rs = null;
      ReportFieldTemplateBean bean;
      boolean first = true;

      if (viewIdList == null || viewIdList.size() == 0) {
         return new HashMap<Integer,Map<Integer, ReportFieldTemplateBean>>();
      }
      logger.debug("Entering method selectReportFieldTemplatesByView()");

      try {

         sql.append(
               "SELECT ColumnName, GroupCode, ShortDescription, LongDescription,\n")
               .append(
                     "   SortOrder, FieldTypeCode, DataTypeCode, RefTypeCode, RefRltshpTypeCode,\n")
               .append(
                     "   FormatCode, ValidationFunctionName, ViewId, ReportSymbol, SQLClause,\n")
               .append(
                     "   HierarchyLevel, AssociatedReportId, StatusCode,\n")
               .append(
                     "   AccessFilterCode, DecimalCount, DisplayPermitted, CalculationPermitted,\n")
               .append(
                     "   GroupingPermitted, SortPermitted, AccessCode, DefaultGroupFunctionCode,\n")
               .append(
                     "   SubViewId, ModifiedDate, CustomDataType, TrendCode, FieldTemplateId,\n")
               .append(
                     "   ConvertedDataType, ChildFieldTemplateId, SubViewFieldTemplateId,\n")
               .append(
                     "   OriginalFieldTemplateId, AssociatedFieldId, DrillAnywherePermitted, RestrictBySourceFilter,\n")
               .append(
                     "   FieldColour, FilterTextSuggestions, FieldUUID, GeoPackFieldRelationshipUUID,\n")
                     .append(
                           "   Indexed, FilterValueCase\n")
               .append("FROM ReportFieldTemplate\n")
               .append("WHERE ViewId IN (");
         // The collection is raw, so each element is cast to Integer as it is read. Any element of
         // another type raises ClassCastException while the SQL is still being built, before the
         // database is called.
         Iterator i =  viewIdList.iterator();
         boolean firstLoop=true;
         while (i.hasNext()) {
            if (!firstLoop) {
               sql.append(", ");
            }
            sql.append(UtilString.toSQL((Integer) i.next()));
            firstLoop=false;
         }
         sql.append(" )\n")   
               // we only need the product report field templates
               // we ignore the calculation fields here
               .append("AND (AssociatedReportId IS NULL OR AssociatedReportId = 0)\n");

         logger.debug("ReportFieldTemplate SELECT SQL: \n" + sql.toString()
               + "\n");

         db.setStmtString(sql.toString());

         rs = db.doSelect();
         Map<Integer,Map<Integer, ReportFieldTemplateBean>> retValue = new HashMap<Integer,Map<Integer, ReportFieldTemplateBean>>();
         bean = null;
         Map<Integer, ReportFieldTemplateBean> temp;
         while (rs.next()) {
            bean = new ReportFieldTemplateBean(rs.getString(1), rs
                  .getString(2), rs.getString(3), rs.getString(4), ResultSetUtil.getInteger(rs
                  .getObject(5)), rs.getString(6), rs.getString(7), rs
                  .getString(8), rs.getString(9), rs.getString(10), rs
                  .getString(11), ResultSetUtil.getInteger(rs.getObject(12)), rs.getString(13), rs
                  .getString(14), ResultSetUtil.getInteger(rs.getObject(15)), ResultSetUtil.getInteger(rs
                  .getObject(16)), rs.getString(17), rs.getString(18),
                  ResultSetUtil.getInteger(rs.getObject(19)), ResultSetUtil.getBoolean(rs.getObject(20)),
                  ResultSetUtil.getBoolean(rs.getObject(21)), ResultSetUtil.getBoolean(rs
                        .getObject(22)), ResultSetUtil.getBoolean(rs.getObject(23)), rs
                        .getString(24), rs.getString(25), ResultSetUtil.getInteger(rs
                        .getObject(26)), ResultSetUtil.getBigDecimal(rs.getObject(27)), rs
                        .getString(28), rs.getString(29), ResultSetUtil.getInteger(rs.getObject(30)),
                  rs.getString(31), ResultSetUtil.getInteger(rs.getObject(32)), ResultSetUtil.getInteger(rs
                  .getObject(33)), ResultSetUtil.getInteger(rs.getObject(34)),
                  ResultSetUtil.getInteger(rs.getObject(35)), ResultSetUtil.getBoolean(rs.getObject(36)),
                  ResultSetUtil.getBoolean(rs.getObject(37)), rs.getString(38), ResultSetUtil.getBoolean(rs
                        .getObject(39)), rs.getString(40), rs.getString(41),
                        ResultSetUtil.getBoolean(rs.getObject(42)),
                  rs.getString(43));
            bean.resetEBChangeStat();
            // The inner map is created at the first bean of each view and reused for later ones.
            // Rows (view 4, id 11), (view 4, id 12) and (view 9, id 30) give {4={11, 12}, 9={30}}.
            temp = retValue.get(bean.getViewId());
            if (temp==null) {
               temp = new HashMap<Integer, ReportFieldTemplateBean>();
               retValue.put(bean.getViewId(), temp);
            }
            temp.put(bean.getFieldTemplateId(), bean);
         }

         logger.debug("Method selectReportFieldTemplatesByView() completed successfully");
         return retValue;
      } catch (Exception e) {
         logger.error(
               "Errors occured obtaining ReportFieldTemplateBeans: "
                     + e.getMessage());
         logger.error("SQL Stmt: \n" + sql.toString());
         throw e;
      } finally {
         // close the result set
         db.closeResultSet(rs);
      }
   }
   
   /**
    * Writes every column exactly as the bean holds it, including FieldTemplateId and FieldUUID. No
    * id or UUID is generated here: the caller supplies them, as cloneCalculatedFields does by
    * calling MIViewProcess.getNextFieldTemplateId and generating a random UUID before each insert.
    */
   public void insertReportFieldTemplate(DBAction db,
         ReportFieldTemplateBean bean) throws Exception {
      StringBuffer sql = new StringBuffer(1024);

      logger.debug("Entering method insertReportFieldTemplate()");

      try {
         // The column list and the appended values both follow the SELECT order, 43 entries each.
         // The 39th value, for the FilterTextSuggestions column, comes from
         // getAllowUserEntryFilterSuggestions. A new column must be added to both lists at the
         // same position, or values land in the wrong columns.
         sql.append("INSERT INTO ReportFieldTemplate (").append(
               "   ColumnName, GroupCode, ShortDescription, LongDescription,\n")
               .append(
                     "   SortOrder, FieldTypeCode, DataTypeCode, RefTypeCode, RefRltshpTypeCode,\n")
               .append(
                     "   FormatCode, ValidationFunctionName, ViewId, ReportSymbol, SQLClause,\n")
               .append(
                     "   HierarchyLevel, AssociatedReportId, StatusCode,\n")
               .append(
                     "   AccessFilterCode, DecimalCount, DisplayPermitted, CalculationPermitted,\n")
               .append(
                     "   GroupingPermitted, SortPermitted, AccessCode, DefaultGroupFunctionCode,\n")
               .append(
                     "   SubViewId, ModifiedDate, CustomDataType, TrendCode, FieldTemplateId,\n")
               .append(
                     "   ConvertedDataType, ChildFieldTemplateId, SubViewFieldTemplateId,\n")
               .append(
                     "   OriginalFieldTemplateId, AssociatedFieldId, DrillAnywherePermitted,\n")
               .append(
                     "   RestrictBySourceFilter, FieldColour, FilterTextSuggestions, FieldUUID,\n")
               .append(
                     "   GeoPackFieldRelationshipUUID, Indexed, FilterValueCase) VALUES (\n")
               .append(UtilString.toSQL(bean.getColumnName()))
               .append(",")
               .append(UtilString.toSQL(bean.getGroupCode()))
               .append(",")
               .append(UtilString.toSQL(bean.getShortDescription()))
               .append(",")
               .append(UtilString.toSQL(bean.getLongDescription()))
               .append(",")
               .append(UtilString.toSQL(bean.getSortOrder()))
               .append(",")
               .append(UtilString.toSQL(bean.getFieldTypeCode()))
               .append(",").append(UtilString.toSQL(bean.getDataTypeCode()))
               .append(",").append(UtilString.toSQL(bean.getRefTypeCode()))
               .append(",").append(
                     UtilString.toSQL(bean.getRefRltshpTypeCode()))
               .append(",").append(UtilString.toSQL(bean.getFormatCode()))
               .append(",").append(
                     UtilString.toSQL(bean.getValidationFunctionName()))
               .append(",").append(UtilString.toSQL(bean.getViewId()))
               .append(",").append(
                     UtilString.toSQL(bean.getReportSymbol())).append(",")
               .append(UtilString.toSQL(bean.getSQLClause()))
               .append(",").append(
                     UtilString.toSQL(bean.getHierarchyLevel())).append(",")
               .append(
                     UtilString.toSQL(bean.getAssociatedReportId()))
               .append(",").append(UtilString.toSQL(bean.getStatusCode()))
               .append(",").append(
                     UtilString.toSQL(bean.getAccessFilterCode()))
               .append(",").append(
                     UtilString.toSQL(bean.getDecimalCount())).append(",")
               .append(
                     UtilString.toSQL(bean.getDisplayPermitted())).append(
                     ",").append(
                     UtilString.toSQL(bean.getCalculationPermitted()))
               .append(",").append(
                     UtilString.toSQL(bean.getGroupingPermitted()))
               .append(",").append(
                     UtilString.toSQL(bean.getSortPermitted())).append(",")
               .append(UtilString.toSQL(bean.getAccessCode()))
               .append(",").append(
                     UtilString
                           .toSQL(bean.getDefaultGroupFunctionCode()))
               .append(",").append(UtilString.toSQL(bean.getSubViewId()))
               .append(",").append(
                     UtilString.toSQL(bean.getModifiedDate())).append(",")
               .append(
                     UtilString.toSQL(bean.getCustomDataType())).append(
                     ",").append(UtilString.toSQL(bean.getTrendCode()))
               .append(",").append(
                     UtilString.toSQL(bean.getFieldTemplateId()))
               .append(",").append(
                     UtilString.toSQL(bean.getConvertedDataType()))
               .append(",").append(
                     UtilString.toSQL(bean.getChildFieldTemplateId()))
               .append(",").append(
                     UtilString.toSQL(bean.getSubViewFieldTemplateId()))
               .append(",").append(
                     UtilString.toSQL(bean.getOriginalFieldTemplateId()))
               .append(",").append(
                     UtilString.toSQL(bean.getAssociatedFieldId()))
               .append(",").append(
                     UtilString.toSQL(bean.getDrillAnywherePermitted()))
               .append(",").append(
                     UtilString.toSQL(bean.getRestrictBySourceFilter()))
               .append(",").append(
                     UtilString.toSQL(bean.getFieldColour()))
               .append(",").append(
                     UtilString.toSQL(bean.getAllowUserEntryFilterSuggestions()))
               .append(",").append(UtilString.toSQL(bean.getFieldUUID()))
               .append(",").append(
                     UtilString.toSQL(bean
                           .getGeoPackFieldRelationshipUUID())).append(",")
                     .append(UtilString.toSQL(bean.getIndexed())).append(",")
                     .append(UtilString.toSQL(bean.getFilterValueCase())).append(")");
               
         logger.debug("ReportFieldTemplate INSERT SQL: \n" + sql.toString()
               + "\n");
         db.setStmtString(sql.toString());
         // No result set is opened, so unlike the readers there is no finally block. A failure is
         // logged together with the statement and rethrown unchanged.
         db.doInsert();
         logger.debug("Method insertReportFieldTemplate() completed successfully");
      } catch (Exception e) {
         logger.error("Errors occured inserting into ReportFieldTemplate: "
               + e.getMessage());
         logger.error("SQL Stmt: \n" + sql.toString());
         throw e;
      }
   }

   /**
    * Overwrites every column except FieldTemplateId, which selects the row, and that includes
    * ViewId. There is no partial update, so a field the caller never set on the bean replaces the
    * stored value instead of leaving it as it was.
    */
   public int updateReportFieldTemplate(DBAction db,
         ReportFieldTemplateBean bean) throws Exception {
      StringBuffer sql = new StringBuffer(1024);
      int numRows = 0;
      logger.debug("Entering method updateReportFieldTemplate()");

      try {
         sql.append("UPDATE ReportFieldTemplate \n").append("SET ")
               .append("ViewId = ").append(UtilString.toSQL(bean.getViewId())).append(
                     ", ColumnName = ").append(UtilString.toSQL(bean
                           .getColumnName())).append(", GroupCode = ").append(
                           UtilString.toSQL(bean.getGroupCode())).append(
                           ", ShortDescription = ").append(
                           UtilString.toSQL(bean.getShortDescription())).append(
                           ", LongDescription = ").append(
                           UtilString.toSQL(bean.getLongDescription())).append(
                           ", SortOrder = ").append(
                           UtilString.toSQL(bean.getSortOrder())).append(
                           ", FieldTypeCode = ").append(
                           UtilString.toSQL(bean.getFieldTypeCode())).append(
                           ", DataTypeCode = ").append(
                           UtilString.toSQL(bean.getDataTypeCode())).append(
                           ", RefTypeCode = ").append(
                           UtilString.toSQL(bean.getRefTypeCode())).append(
                           ", RefRltshpTypeCode = ").append(
                           UtilString.toSQL(bean.getRefRltshpTypeCode())).append(
                           ", FormatCode = ").append(
                           UtilString.toSQL(bean.getFormatCode())).append(
                           ", ValidationFunctionName = ").append(
                           UtilString.toSQL(bean.getValidationFunctionName())).append(
                           ", ReportSymbol = ").append(
                           UtilString.toSQL(bean.getReportSymbol())).append(
                           ", SQLClause = ").append(
                           UtilString.toSQL(bean.getSQLClause())).append(
                           ", HierarchyLevel = ").append(
                           UtilString.toSQL(bean.getHierarchyLevel())).append(
                           ", AssociatedReportId = ").append(
                           UtilString.toSQL(bean.getAssociatedReportId())).append(
                           ", StatusCode = ").append(
                           UtilString.toSQL(bean.getStatusCode())).append(
                           ", AccessFilterCode = ").append(
                           UtilString.toSQL(bean.getAccessFilterCode())).append(
                           ", DecimalCount = ").append(
                           UtilString.toSQL(bean.getDecimalCount())).append(
                           ", DisplayPermitted = ").append(
                           UtilString.toSQL(bean.getDisplayPermitted())).append(
                           ", CalculationPermitted = ").append(
                           UtilString.toSQL(bean.getCalculationPermitted()))
               .append(", GroupingPermitted = ").append(
                     UtilString.toSQL(bean.getGroupingPermitted())).append(
                     ", SortPermitted = ").append(
                     UtilString.toSQL(bean.getSortPermitted()))
               .append(", AccessCode = ").append(
                     UtilString.toSQL(bean.getAccessCode())).append(
                     ", DefaultGroupFunctionCode = ").append(
                     UtilString.toSQL(bean
                           .getDefaultGroupFunctionCode())).append(
                     ", SubViewId = ").append(
                     UtilString.toSQL(bean.getSubViewId())).append(
                     ", ModifiedDate = ").append(
                     UtilString.toSQL(bean.getModifiedDate())).append(
                     ", CustomDataType = ").append(
                     UtilString.toSQL(bean.getCustomDataType())).append(
                     ", TrendCode = ").append(
                     UtilString.toSQL(bean.getTrendCode())).append(
                     ", ConvertedDataType = ").append(
                     UtilString.toSQL(bean.getConvertedDataType()))
               .append(", ChildFieldTemplateId = ").append(
                     UtilString.toSQL(bean.getChildFieldTemplateId())).append(
                     ", SubViewFieldTemplateId = ").append(
                     UtilString.toSQL(bean.getSubViewFieldTemplateId())).append(
                     ", OriginalFieldTemplateId = ").append(
                     UtilString.toSQL(bean.getOriginalFieldTemplateId())).append(
                     ", AssociatedFieldId = ").append(
                     UtilString.toSQL(bean.getAssociatedFieldId())).append(
                     ", DrillAnywherePermitted = ").append(
                     UtilString.toSQL(bean.getDrillAnywherePermitted()))
               .append(", RestrictBySourceFilter = ").append(
                     UtilString.toSQL(bean.getRestrictBySourceFilter())).append(
                     ", FieldColour = ").append(
                     UtilString.toSQL(bean.getFieldColour())).append(
                     ", FilterTextSuggestions = ").append(
                     UtilString.toSQL(bean.getAllowUserEntryFilterSuggestions())).append(
                     ", FieldUUID = ").append(
                     UtilString.toSQL(bean.getFieldUUID())).append(
                     ", GeoPackFieldRelationshipUUID = ").append(
                     UtilString.toSQL(bean.getGeoPackFieldRelationshipUUID())).append(
                     ", Indexed = ").append(
                     UtilString.toSQL(bean.getIndexed())).append(
                     ", FilterValueCase = ").append(
                     UtilString.toSQL(bean.getFilterValueCase())).append("\n").append(
               "WHERE FieldTemplateId = ").append(
               UtilString.toSQL(bean.getFieldTemplateId()));

         logger.debug("ReportFieldTemplate UPDATE SQL: \n" + sql.toString()
               + "\n");

         // executes the update and returns the affected row count
         db.setStmtString(sql.toString());
         // numRows is the count doUpdate reports. Zero means no row had this FieldTemplateId and
         // nothing changed, and it is returned without raising an error.
         numRows = db.doUpdate();
         logger.debug("Method updateReportFieldTemplate() completed successfully");
         logger.debug(numRows + " rows updated");
      } catch (Exception e) {
         logger.error("Errors occured updating ReportFieldTemplate: "
               + e.getMessage());
         logger.error("SQL Stmt: \n" + sql.toString());
         throw e;
      }
      return numRows;
   }
   
   /**
    * Copies the bean's ColumnName, ShortDescription and LongDescription onto every row whose
    * SubViewFieldTemplateId equals the bean's FieldTemplateId, the same rows
    * selectParentReportFieldTemplate searches. The bean's own row is changed only if it points at
    * itself, and the return value counts the rows renamed.
    */
   public int updateSubReportFieldTemplateNames(DBAction db,
	         ReportFieldTemplateBean bean) throws Exception {
	      StringBuffer sql = new StringBuffer(1024);
	      int numRows = 0;
	      logger.debug("Entering method updateReportFieldTemplate()");

	      try {
	         sql.append("UPDATE ReportFieldTemplate \n").append("SET ")
	               .append("ColumnName = ").append(UtilString.toSQL(bean
	                           .getColumnName())).append(
	                           ", ShortDescription = ").append(
	                           UtilString.toSQL(bean.getShortDescription())).append(
	                           ", LongDescription = ").append(
	                           UtilString.toSQL(bean.getLongDescription())).append("\n").append(
	               "WHERE SubViewFieldTemplateId = ").append(
	               UtilString.toSQL(bean.getFieldTemplateId()));

	         logger.debug("ReportFieldTemplate UPDATE SQL: \n" + sql.toString()
	               + "\n");

	         // executes the update and returns the affected row count
	         db.setStmtString(sql.toString());
	         numRows = db.doUpdate();
	         logger.debug("Method updateReportFieldTemplate() completed successfully");
	         logger.debug(numRows + " rows updated");
	      } catch (Exception e) {
	         logger.error("Errors occured updating ReportFieldTemplate: "
	               + e.getMessage());
	         logger.error("SQL Stmt: \n" + sql.toString());
	         throw e;
	      }
	      return numRows;
	   }

   /**
    * Copies every template bound to sourceAssociatedReportId in the given view into new rows bound
    * to destAssociatedReportId. It returns a map from each old FieldTemplateId to its new one, so
    * callers can remap references to the copied fields. Apart from the fields replaced in the loop
    * below, each copy keeps the source's values, including ViewId.
    */
   public HashMap<Integer, Integer> cloneCalculatedFields(DBAction db, Integer sourceAssociatedReportId, Integer destAssociatedReportId, Integer viewId) throws Exception {
      StringBuffer sql = new StringBuffer(1024);

      logger.debug("Entering method cloneCalculatedFields()");

      try {
         // Get a list of Report Field Templates
         Map<Integer, ReportFieldTemplateBean> map = this.selectReportFieldTemplates(db, sourceAssociatedReportId, viewId);

         // Clone them to the destination report
         ReportFieldTemplateBean bean;
         // Templates 501 and 502, with next ids 900 and 901, give for example {501=900, 502=901}.
         // Which old id gets which new id follows HashMap iteration order, so only the pairing in
         // the returned map is meaningful. An empty source gives an empty map and no inserts.
         HashMap<Integer, Integer> idmap = new HashMap<Integer, Integer>();
         for (Iterator i = map.values().iterator() ; i.hasNext() ; ) {
            // The beans were built by the select above for this call alone, so they can be changed
            // in place before they are inserted.
            bean = (ReportFieldTemplateBean) i.next();
            // Get a new field template id
            Integer tmpId = MIViewProcess.getNextFieldTemplateId(db);
            // The old id is recorded before setFieldTemplateId overwrites it; swapping these two
            // steps would map each new id to itself.
            idmap.put(bean.getFieldTemplateId(), tmpId);
            bean.setAssociatedReportId(destAssociatedReportId);
            bean.setFieldTemplateId(tmpId);
            // A fresh random UUID is set so the copy does not reuse the source row's FieldUUID,
            // which other queries here use to find a single template.
            bean.setFieldUUID(UUID.randomUUID().toString());
            // Each copy is inserted as soon as it is prepared. Rows inserted before a failure in a
            // later iteration are not removed here; the exception is logged and rethrown.
            this.insertReportFieldTemplate(db, bean);
         }

         logger.debug("Method cloneCalculatedFields() completed successfully");
         return idmap;
      } catch (Exception e) {
         logger.error("Errors occured inserting into ReportField: "
               + e.getMessage());
         logger.error("SQL Stmt: \n" + sql.toString());
         throw e;
      }
   }

   /**
    * Deletes by FieldTemplateId only, ignoring the bean's other fields such as ViewId, so every
    * row with that id is removed. The count from doUpdate is returned, and zero means nothing
    * matched.
    */
   public int deleteReportFieldTemplate(DBAction db, ReportFieldTemplateBean bean) throws Exception {
      StringBuffer sql = new StringBuffer(1024);
      int numRows = 0;
      logger.debug("Entering method deleteReportFieldTemplate()");

      try {
         sql.append("DELETE FROM ReportFieldTemplate\n")
               .append("WHERE FieldTemplateId = ")
               .append(UtilString.toSQL(bean.getFieldTemplateId()));

         logger.debug("ReportFieldTemplate DELETE SQL: \n" + sql.toString()
               + "\n");

         // executes the delete
         db.setStmtString(sql.toString());
         numRows = db.doUpdate();

         logger.debug("Method deleteReportFieldTemplate() completed successfully");
         logger.debug(numRows + " rows deleted");
      } catch (Exception e) {
         logger.error("Errors occured deleting from ReportFieldTemplate: "
               + e.getMessage());
         logger.error("SQL Stmt: \n" + sql.toString());
         throw e;
      }
      return numRows;
   }
   
   /**
    * Deletes every template of a view or, when subViewId is given, only those with that SubViewId.
    * A null subViewId drops the extra condition altogether, so it means all sub-views, not rows
    * whose SubViewId is NULL.
    */
   public int deleteReportFieldTemplates(DBAction db, Integer viewId, Integer subViewId) throws Exception {
      StringBuffer sql = new StringBuffer(1024);
      int numRows = 0;
      logger.debug("Entering method deleteReportFieldTemplates()");

      try {
         sql.append("DELETE FROM ReportFieldTemplate\n")
               .append("WHERE ViewId = ").append(UtilString.toSQL(viewId));
         if (subViewId != null) {
        	 // The condition starts with a newline because the ViewId condition above ends without
        	 // one.
        	 sql.append("\nAND SubViewId = ").append(UtilString.toSQL(subViewId));
         }

         logger.debug("ReportFieldTemplate DELETE SQL: \n" + sql.toString()
               + "\n");

         // executes the delete
         db.setStmtString(sql.toString());
         numRows = db.doUpdate();

         logger.debug("Method deleteReportFieldTemplates() completed successfully");
         logger.debug(numRows + " rows deleted");
      } catch (Exception e) {
         logger.error("Errors occured deleting from ReportFieldTemplate: "
               + e.getMessage());
         logger.error("SQL Stmt: \n" + sql.toString());
         throw e;
      }
      return numRows;
   }
   
    
   /**
    * Returns the templates of groupCode from every view in the same category as viewId whose
    * status is not DELETED, REPLACED or ROLLEDBACK; viewId itself is included when its own status
    * qualifies. Results form a list in database order, and no AssociatedReportId filter is
    * applied, so calculation fields are returned too.
    */
   public ArrayList<ReportFieldTemplateBean> getReportFieldTemplates(DBAction db, String groupCode, Integer viewId) throws Exception {
      logger.debug("Entering method getReportFieldTemplates(DBAction db, String groupCode, Integer viewId)");
      StringBuffer sql = new StringBuffer(1024);
      ResultSet rs = null;
      ReportFieldTemplateBean bean;
      ArrayList<ReportFieldTemplateBean> beanList = new ArrayList<ReportFieldTemplateBean>();
      
      // When db is null, a DBAction is created here, and manageConnection records that this method
      // owns it, so the finally block disconnects only that one. A DBAction passed in by the
      // caller stays connected.
      boolean manageConnection = false;
      if (db == null) {
         db = new DBAction();
         manageConnection = true;
      }

      try {
         // The innermost query reads the category of viewId, and the middle one lists every view
         // in that category with a live status. A viewId that does not exist gives no category and
         // therefore an empty list.
         sql.append("SELECT ColumnName, GroupCode, ShortDescription, LongDescription,\n")
               .append("   SortOrder, FieldTypeCode, DataTypeCode, RefTypeCode, RefRltshpTypeCode,\n")
               .append("   FormatCode, ValidationFunctionName, ViewId, ReportSymbol, SQLClause,\n")
               .append("   HierarchyLevel, AssociatedReportId, StatusCode,\n")
               .append("   AccessFilterCode, DecimalCount, DisplayPermitted, CalculationPermitted,\n")
               .append("   GroupingPermitted, SortPermitted, AccessCode, DefaultGroupFunctionCode,\n")
               .append("   SubViewId, ModifiedDate, CustomDataType, TrendCode, FieldTemplateId,\n")
               .append("   ConvertedDataType, ChildFieldTemplateId, SubViewFieldTemplateId,\n")
               .append("   OriginalFieldTemplateId, AssociatedFieldId, DrillAnywherePermitted, RestrictBySourceFilter,\n")
               .append("   FieldColour, FilterTextSuggestions, FieldUUID, GeoPackFieldRelationshipUUID,\n")
                    .append("   Indexed, FilterValueCase\n")
               .append("from ReportFieldTemplate\n")
               .append("WHERE GroupCode = \n")
               .append(UtilString.toSQL(groupCode))
               .append("AND ViewId in (\n")
               .append("\tSELECT ViewId from ReportView\n")
               .append("\tWHERE ViewStatusCode NOT IN ('DELETED', 'REPLACED', 'ROLLEDBACK')\n")
               .append("\tAND CategoryCode in (\n")
               .append("\t\tSELECT CategoryCode from ReportView where ViewId = \n")
               .append(UtilString.toSQL(viewId))
               .append("))");

         db.setStmtString(sql.toString());

         rs = db.doSelect();                
         while (rs.next()) {
            bean = new ReportFieldTemplateBean(rs.getString(1), 
                  rs.getString(2),
                  rs.getString(3),
                  rs.getString(4), 
                  ResultSetUtil.getInteger(rs.getObject(5)),
                  rs.getString(6),rs.getString(7), rs.getString(8), 
                  rs.getString(9), rs.getString(10), rs.getString(11), 
                  ResultSetUtil.getInteger(rs.getObject(12)),
                  rs.getString(13), 
                  rs.getString(14),
                  ResultSetUtil.getInteger(rs.getObject(15)), 
                  ResultSetUtil.getInteger(rs.getObject(16)), 
                  rs.getString(17), rs.getString(18),
                  ResultSetUtil.getInteger(rs.getObject(19)), 
                  ResultSetUtil.getBoolean(rs.getObject(20)),
                  ResultSetUtil.getBoolean(rs.getObject(21)), 
                  ResultSetUtil.getBoolean(rs.getObject(22)), 
                  ResultSetUtil.getBoolean(rs.getObject(23)), 
                  rs.getString(24),
                  rs.getString(25),
                  ResultSetUtil.getInteger(rs.getObject(26)), 
                  ResultSetUtil.getBigDecimal(rs.getObject(27)),
                  rs.getString(28), rs.getString(29),ResultSetUtil.getInteger(rs.getObject(30)),
                  rs.getString(31), 
                  ResultSetUtil.getInteger(rs.getObject(32)), 
                  ResultSetUtil.getInteger(rs.getObject(33)),
                  ResultSetUtil.getInteger(rs.getObject(34)),
                  ResultSetUtil.getInteger(rs.getObject(35)), 
                  ResultSetUtil.getBoolean(rs.getObject(36)),
                  ResultSetUtil.getBoolean(rs.getObject(37)), 
                  rs.getString(38), 
                  ResultSetUtil.getBoolean(rs.getObject(39)),
                  rs.getString(40), rs.getString(41), ResultSetUtil.getBoolean(rs.getObject(42)),
                  rs.getString(43));
            bean.resetEBChangeStat();
            beanList.add(bean);
         }
         return beanList;
      } catch (Exception e) {
         logger.error("Errors occured obtaining ReportFieldTemplateBeans: " + e.getMessage());
         logger.error("SQL Stmt: \n" + sql.toString());
         throw e;
      } finally {
         // Cleanup errors are logged and swallowed so they never replace the exception already
         // being thrown or the list being returned.
         try {
            db.closeResultSet(rs);
            if (manageConnection && db != null) {
               db.disconnect();
            }
         }
         catch (Exception e) {
            logger.error("Error: " + e);
         }      }
   }

   /**
    * Same query as the viewId overload, but the category code is given directly instead of being
    * looked up from a view. Because the third parameter is a String here and an Integer there, a
    * call passing a bare null as the third argument does not compile; cast the null to choose an
    * overload.
    */
   public ArrayList<ReportFieldTemplateBean> getReportFieldTemplates(DBAction db, String groupCode, String viewCategoryCode) throws Exception {
      logger.debug("Entering method getReportFieldTemplates(DBAction db, String groupCode, String viewCategoryCode)");
      StringBuffer sql = new StringBuffer(1024);
      ResultSet rs = null;
      ReportFieldTemplateBean bean;
      ArrayList<ReportFieldTemplateBean> beanList = new ArrayList<ReportFieldTemplateBean>();
      
      boolean manageConnection = false;
      if (db == null) {
         db = new DBAction();
         manageConnection = true;
      }

      try {
         sql.append("SELECT ColumnName, GroupCode, ShortDescription, LongDescription,\n")
               .append("   SortOrder, FieldTypeCode, DataTypeCode, RefTypeCode, RefRltshpTypeCode,\n")
               .append("   FormatCode, ValidationFunctionName, ViewId, ReportSymbol, SQLClause,\n")
               .append("   HierarchyLevel, AssociatedReportId, StatusCode,\n")
               .append("   AccessFilterCode, DecimalCount, DisplayPermitted, CalculationPermitted,\n")
               .append("   GroupingPermitted, SortPermitted, AccessCode, DefaultGroupFunctionCode,\n")
               .append("   SubViewId, ModifiedDate, CustomDataType, TrendCode, FieldTemplateId,\n")
               .append("   ConvertedDataType, ChildFieldTemplateId, SubViewFieldTemplateId,\n")
               .append("   OriginalFieldTemplateId, AssociatedFieldId, DrillAnywherePermitted, RestrictBySourceFilter,\n")
               .append("   FieldColour, FilterTextSuggestions, FieldUUID, GeoPackFieldRelationshipUUID,\n")
                    .append("   Indexed, FilterValueCase\n")
               .append("from ReportFieldTemplate\n")
               .append("WHERE GroupCode = \n")
               .append(UtilString.toSQL(groupCode))
               .append("AND ViewId in (\n")
               .append("\tSELECT ViewId from ReportView\n")
               .append("\tWHERE ViewStatusCode NOT IN ('DELETED', 'REPLACED', 'ROLLEDBACK')\n")
               .append("\tAND CategoryCode = ")
               .append(UtilString.toSQL(viewCategoryCode))
               .append(")");

         db.setStmtString(sql.toString());

         rs = db.doSelect();                
         while (rs.next()) {
            bean = new ReportFieldTemplateBean(rs.getString(1), 
                  rs.getString(2),
                  rs.getString(3),
                  rs.getString(4), 
                  ResultSetUtil.getInteger(rs.getObject(5)),
                  rs.getString(6),rs.getString(7), rs.getString(8), 
                  rs.getString(9), rs.getString(10), rs.getString(11), 
                  ResultSetUtil.getInteger(rs.getObject(12)),
                  rs.getString(13), 
                  rs.getString(14),
                  ResultSetUtil.getInteger(rs.getObject(15)), 
                  ResultSetUtil.getInteger(rs.getObject(16)), 
                  rs.getString(17), rs.getString(18),
                  ResultSetUtil.getInteger(rs.getObject(19)), 
                  ResultSetUtil.getBoolean(rs.getObject(20)),
                  ResultSetUtil.getBoolean(rs.getObject(21)), 
                  ResultSetUtil.getBoolean(rs.getObject(22)), 
                  ResultSetUtil.getBoolean(rs.getObject(23)), 
                  rs.getString(24),
                  rs.getString(25),
                  ResultSetUtil.getInteger(rs.getObject(26)), 
                  ResultSetUtil.getBigDecimal(rs.getObject(27)),
                  rs.getString(28), rs.getString(29),ResultSetUtil.getInteger(rs.getObject(30)),
                  rs.getString(31), 
                  ResultSetUtil.getInteger(rs.getObject(32)), 
                  ResultSetUtil.getInteger(rs.getObject(33)),
                  ResultSetUtil.getInteger(rs.getObject(34)),
                  ResultSetUtil.getInteger(rs.getObject(35)), 
                  ResultSetUtil.getBoolean(rs.getObject(36)),
                  ResultSetUtil.getBoolean(rs.getObject(37)), 
                  rs.getString(38), 
                  ResultSetUtil.getBoolean(rs.getObject(39)),
                  rs.getString(40), rs.getString(41), ResultSetUtil.getBoolean(rs.getObject(42)),
                  rs.getString(43));
            bean.resetEBChangeStat();
            beanList.add(bean);
         }
         return beanList;
      } catch (Exception e) {
         logger.error("Errors occured obtaining ReportFieldTemplateBeans: " + e.getMessage());
         logger.error("SQL Stmt: \n" + sql.toString());
         throw e;
      } finally {
         // The DBAction is disconnected only when this method created it; the result set is closed
         // in either case.
         try {
            db.closeResultSet(rs);
            if (manageConnection && db != null) {
               db.disconnect();
            }
         }
         catch (Exception e) {
            logger.error("Error: " + e);
         }      }
   }
   
   /**
    * Detaches templates from a pack relationship: for every row whose GeoPackFieldRelationshipUUID
    * equals packUuid, that column and FormatCode are both set to NULL in one statement. The number
    * of rows changed is returned, and other rows are not touched.
    */
   public int clearReportFieldTemplatePackId(DBAction db, String packUuid) throws Exception {
      StringBuffer sql = new StringBuffer(1024);
      int numRows = 0;
      logger.debug("Entering method clearReportFieldTemplatePackId()");

      try {
         sql.append("UPDATE ReportFieldTemplate \n")
               .append("SET ")
               .append("GeoPackFieldRelationshipUUID = ")
               .append("NULL, FormatCode = NULL\n")
               .append("WHERE GeoPackFieldRelationshipUUID = ")
               .append(UtilString.toSQL(packUuid));

         logger.debug("ReportFieldTemplate UPDATE SQL: \n" + sql.toString()
               + "\n");

         // executes the update and returns the affected row count
         db.setStmtString(sql.toString());
         numRows = db.doUpdate();
         logger.debug("Method clearReportFieldTemplatePackId() completed successfully");
         logger.debug(numRows + " rows updated");
      } catch (Exception e) {
         logger.error("Errors occured updating ReportFieldTemplate: "
               + e.getMessage());
         logger.error("SQL Stmt: \n" + sql.toString());
         throw e;
      }
      return numRows;
   }
   
   /**
    * Looks a template up by FieldUUID. With openViewOnly, the inner join keeps only rows whose
    * ReportView has ViewStatusCode 'OPEN', so a template in a view with any other status, or with
    * no ReportView row, gives null. Without the flag, view status is not checked.
    */
   public ReportFieldTemplateBean selectReportFieldTemplateUsingViewIdUUID(DBAction db, String fieldUuid, boolean openViewOnly)
         throws Exception {
      StringBuffer sql = new StringBuffer(1024);
      ResultSet rs = null;
      ReportFieldTemplateBean bean = null;

      logger.debug("Entering method selectReportFieldTemplateUsingViewIDUIID()");

      try {
         sql.append(
               "SELECT a.ColumnName, a.GroupCode, a.ShortDescription, a.LongDescription,\n")
               .append(
                     "   a.SortOrder, a.FieldTypeCode, a.DataTypeCode, a.RefTypeCode, a.RefRltshpTypeCode,\n")
               .append(
                     "   a.FormatCode, a.ValidationFunctionName, a.ViewId, a.ReportSymbol, a.SQLClause,\n")
               .append(
                     "   a.HierarchyLevel, a.AssociatedReportId, a.StatusCode,\n")
               .append(
                     "   a.AccessFilterCode, a.DecimalCount, a.DisplayPermitted, a.CalculationPermitted,\n")
               .append(
                     "   a.GroupingPermitted, a.SortPermitted, a.AccessCode, a.DefaultGroupFunctionCode,\n")
               .append(
                     "   a.SubViewId, a.ModifiedDate, a.CustomDataType, a.TrendCode, a.FieldTemplateId,\n")
               .append(
                     "   a.ConvertedDataType, a.ChildFieldTemplateId, a.SubViewFieldTemplateId,\n")
               .append(
                     "   a.OriginalFieldTemplateId, a.AssociatedFieldId, a.DrillAnywherePermitted, a.RestrictBySourceFilter,\n")
               .append(
                     "   a.FieldColour, a.FilterTextSuggestions, a.FieldUUID, a.GeoPackFieldRelationshipUUID,\n")
                    .append(
                         "   a.Indexed, a.FilterValueCase\n")
               .append("from ReportFieldTemplate a \n");
         
         // The join has to be appended before the WHERE text added below, which is why it is built
         // in its own step.
         if (openViewOnly) {
            sql.append("INNER JOIN ReportView b \n")
               .append("ON (a.ViewId = b.ViewId AND b.ViewStatusCode = 'OPEN') \n");
         }
         sql.append("WHERE a.FieldUUID = ").append(UtilString.toSQL(fieldUuid));

         logger.debug("ReportFieldTemplate SELECT SQL: \n" + sql.toString()
               + "\n");

         db.setStmtString(sql.toString());

         rs = db.doSelect();
         // Only the first matching row is returned. If a UUID exists under several views and the
         // status filter is off, which one comes back depends on database order.
         if (rs.next()) {
            bean = new ReportFieldTemplateBean(rs.getString(1), rs
                  .getString(2), rs.getString(3), rs.getString(4), ResultSetUtil.getInteger(rs
                  .getObject(5)), rs.getString(6), rs.getString(7), rs
                  .getString(8), rs.getString(9), rs.getString(10), rs
                  .getString(11), ResultSetUtil.getInteger(rs.getObject(12)), rs.getString(13), rs
                  .getString(14), ResultSetUtil.getInteger(rs.getObject(15)), ResultSetUtil.getInteger(rs
                  .getObject(16)), rs.getString(17), rs.getString(18),
                  ResultSetUtil.getInteger(rs.getObject(19)), ResultSetUtil.getBoolean(rs.getObject(20)),
                  ResultSetUtil.getBoolean(rs.getObject(21)), ResultSetUtil.getBoolean(rs
                        .getObject(22)), ResultSetUtil.getBoolean(rs.getObject(23)), rs
                        .getString(24), rs.getString(25), ResultSetUtil.getInteger(rs
                        .getObject(26)), ResultSetUtil.getBigDecimal(rs.getObject(27)), rs
                        .getString(28), rs.getString(29), ResultSetUtil.getInteger(rs.getObject(30)),
                  rs.getString(31), ResultSetUtil.getInteger(rs.getObject(32)), ResultSetUtil.getInteger(rs
                  .getObject(33)), ResultSetUtil.getInteger(rs.getObject(34)),
                  ResultSetUtil.getInteger(rs.getObject(35)), ResultSetUtil.getBoolean(rs.getObject(36)),
                  ResultSetUtil.getBoolean(rs.getObject(37)), rs.getString(38), ResultSetUtil.getBoolean(rs
                        .getObject(39)), rs.getString(40), rs.getString(41), ResultSetUtil.getBoolean(rs
                        .getObject(42)), rs.getString(43));
            bean.resetEBChangeStat();
         }
         return bean;
      } catch (Exception e) {
         logger.error(
               "Errors occured obtaining ReportFieldTemplateBeans: "
                     + e.getMessage());
         logger.error("SQL Stmt: \n" + sql.toString());
         throw e;
      } finally {
         db.closeResultSet(rs);
      }
   }
   
   /**
    * Returns the templates linked to a pack through GeoPackFieldRelationship, matching each
    * template's FieldUUID with a relationship row whose PackUUID equals pluginPackId. A template
    * linked by more than one relationship row appears once per row, because results are collected
    * in a list.
    */
   public ArrayList<ReportFieldTemplateBean> selectReportFieldTemplatesUsingPackId(DBAction db, String pluginPackId)
         throws Exception {
      StringBuffer sql = new StringBuffer(1024);
      ResultSet rs = null;
      ReportFieldTemplateBean bean;
      boolean first = true;

      logger.debug("Entering method selectReportFieldTemplates()");

      try {

         sql.append(
               "SELECT ColumnName, a.GroupCode, a.ShortDescription, a.LongDescription,\n")
               .append(
                     "   SortOrder, a.FieldTypeCode, a.DataTypeCode, a.RefTypeCode, a.RefRltshpTypeCode,\n")
               .append(
                     "   FormatCode, a.ValidationFunctionName, a.ViewId, a.ReportSymbol, a.SQLClause,\n")
               .append(
                     "   HierarchyLevel, a.AssociatedReportId, a.StatusCode,\n")
               .append(
                     "   AccessFilterCode, a.DecimalCount, a.DisplayPermitted, a.CalculationPermitted,\n")
               .append(
                     "   GroupingPermitted, a.SortPermitted, a.AccessCode, a.DefaultGroupFunctionCode,\n")
               .append(
                     "   SubViewId, a.ModifiedDate, a.CustomDataType, a.TrendCode, a.FieldTemplateId,\n")
               .append(
                     "   ConvertedDataType, a.ChildFieldTemplateId, a.SubViewFieldTemplateId,\n")
               .append(
                     "   OriginalFieldTemplateId, a.AssociatedFieldId, a.DrillAnywherePermitted , a.RestrictBySourceFilter,\n")
               .append(
                     "   FieldColour, a.FilterTextSuggestions, a.FieldUUID, a.GeoPackFieldRelationshipUUID,\n")
                    .append(
                          "   Indexed, FilterValueCase\n")
               .append("FROM ReportFieldTemplate a, GeoPackFieldRelationship b\n").append(
                     "WHERE a.FieldUUID = b.FieldUUID\n").append(
                     "AND b.PackUUID = ").append(UtilString.toSQL(pluginPackId));

         logger.debug("ReportFieldTemplate SELECT SQL: \n" + sql.toString()
               + "\n");

         db.setStmtString(sql.toString());

         rs = db.doSelect();
         ArrayList<ReportFieldTemplateBean> beans = new ArrayList<ReportFieldTemplateBean>();
         bean = null;
         while (rs.next()) {
            bean = new ReportFieldTemplateBean(rs.getString(1), rs
                  .getString(2), rs.getString(3), rs.getString(4), ResultSetUtil.getInteger(rs
                  .getObject(5)), rs.getString(6), rs.getString(7), rs
                  .getString(8), rs.getString(9), rs.getString(10), rs
                  .getString(11), ResultSetUtil.getInteger(rs.getObject(12)), rs.getString(13), rs
                  .getString(14), ResultSetUtil.getInteger(rs.getObject(15)), ResultSetUtil.getInteger(rs
                  .getObject(16)), rs.getString(17), rs.getString(18),
                  ResultSetUtil.getInteger(rs.getObject(19)), ResultSetUtil.getBoolean(rs.getObject(20)),
                  ResultSetUtil.getBoolean(rs.getObject(21)), ResultSetUtil.getBoolean(rs
                        .getObject(22)), ResultSetUtil.getBoolean(rs.getObject(23)), rs
                        .getString(24), rs.getString(25), ResultSetUtil.getInteger(rs
                        .getObject(26)), ResultSetUtil.getBigDecimal(rs.getObject(27)), rs
                        .getString(28), rs.getString(29), ResultSetUtil.getInteger(rs.getObject(30)),
                  rs.getString(31), ResultSetUtil.getInteger(rs.getObject(32)), ResultSetUtil.getInteger(rs
                  .getObject(33)), ResultSetUtil.getInteger(rs.getObject(34)),
                  ResultSetUtil.getInteger(rs.getObject(35)), ResultSetUtil.getBoolean(rs.getObject(36)),
                  ResultSetUtil.getBoolean(rs.getObject(37)), rs.getString(38), ResultSetUtil.getBoolean(rs
                        .getObject(39)), rs.getString(40), rs.getString(41), ResultSetUtil.getBoolean(rs
                        .getObject(42)), 
                        rs.getString(43));
            bean.resetEBChangeStat();
            beans.add(bean);
         }

         logger.debug("Method selectReportFieldTemplates() completed successfully");
         logger.debug("Results: " + beans.size());
         return beans;
      } catch (Exception e) {
         logger.error(
               "Errors occured obtaining ReportFieldTemplateBeans: "
                     + e.getMessage());
         logger.error("SQL Stmt: \n" + sql.toString());
         throw e;
      } finally {
         // close the result set
         db.closeResultSet(rs);
      }
   }

   /**
    * Selects templates that have an access filter, optionally limited to given codes and views.
    * With codes given, AccessFilterCode must be one of them; with null or an empty list, any
    * non-empty code qualifies. A null or empty view list applies no view limit. Results are keyed
    * by FieldTemplateId.
    */
   public Map<Integer, ReportFieldTemplateBean> selectReportFieldTemplatesUsingAccessFilters(DBAction action, 
         List<Integer> viewIdsOrNull, List<String> accessFilterCodesOrNull) throws Exception {
      StringBuffer sql = new StringBuffer(1024);
      sql.append("WHERE AccessFilterCode ");
      if (accessFilterCodesOrNull != null && !accessFilterCodesOrNull.isEmpty()) {
         List<String> quotedAccessFilterCodes = new ArrayList<String>();
         for (String accessFilterCode : accessFilterCodesOrNull) {
            quotedAccessFilterCodes.add(UtilString.toSQL(accessFilterCode));
         }
         // Each code is passed through toSQL before UtilString.join places ', ' between the codes,
         // so codes [A, B] become IN (toSQL(A), toSQL(B)).
         sql.append("IN ").append("(").append(UtilString.join(quotedAccessFilterCodes, ", ")).append(")\n");
      }
      else {
         // Oracle stores an empty string as NULL, and a comparison with NULL is never true, so
         // adding != '' there would reject every row. On Oracle, IS NOT NULL alone already
         // excludes empty codes, while other databases need the extra test.
         if (action.getDbType() == DBType.ORACLE) {
            sql.append("IS NOT NULL\n");
         }
         else {
            sql.append("IS NOT NULL AND AccessFilterCode != ''\n");
         }
      }
      
      // The view condition always starts with AND because the access filter condition above always
      // opens the WHERE clause, whichever branch built it.
      if (viewIdsOrNull != null && !viewIdsOrNull.isEmpty()) {
         List<String> quotedViewIds = new ArrayList<String>();
         for (Integer viewId : viewIdsOrNull) {
            quotedViewIds.add(UtilString.toSQL(viewId));
         }
         sql.append("   AND ViewId IN ").append("(").append(UtilString.join(quotedViewIds, ", ")).append(")\n");
      }

      return queryReportFieldTemplateMap(action, sql.toString());
   }
   
   /**
    * Shortcut for any non-empty access filter code: passing null codes takes the IS NOT NULL
    * branch of the overload above.
    */
   public Map<Integer, ReportFieldTemplateBean> selectReportFieldTemplatesUsingAccessFilters(DBAction action, List<Integer> viewIdsOrNull) throws Exception {
      return selectReportFieldTemplatesUsingAccessFilters(action, viewIdsOrNull, null);
   }
   
   /**
    * Returns templates of field type VIEWLEVELCACHEDFILTERGROUP that have a non-empty access
    * filter code, optionally limited to the given views, keyed by FieldTemplateId through
    * queryReportFieldTemplateMap.
    */
   public Map<Integer, ReportFieldTemplateBean> selectViewLevelFilterGroupTemplatesUsingAccessFilters
                                               (DBAction action, List<Integer> viewIdsOrNull) throws Exception {
      StringBuffer sql = new StringBuffer(1024);
      sql.append("WHERE FieldTypeCode = 'VIEWLEVELCACHEDFILTERGROUP'\n");
      
      // Same database split as selectReportFieldTemplatesUsingAccessFilters, and for the same
      // reason: on Oracle an empty code is already NULL.
      if (action.getDbType() == DBType.ORACLE) {
         sql.append("   AND AccessFilterCode IS NOT NULL\n");
      }
      else {
         sql.append("   AND AccessFilterCode IS NOT NULL AND AccessFilterCode != ''\n");
      }
      
      // A null or empty view list adds no condition, so group templates from every view are
      // returned; the AND prefix follows the field type condition, which always opens the WHERE
      // clause.
      if (viewIdsOrNull != null && !viewIdsOrNull.isEmpty()) {
         List<String> quotedViewIds = new ArrayList<String>();
         for (Integer viewId : viewIdsOrNull) {
            quotedViewIds.add(UtilString.toSQL(viewId));
         }
         sql.append("   AND ViewId IN ").append("(").append(UtilString.join(quotedViewIds, ", ")).append(")\n");
      }

      return queryReportFieldTemplateMap(action, sql.toString());
   }
}
