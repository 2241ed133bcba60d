/*
 * Reads and writes rows of the ReportFieldParameter table through a DBAction supplied by the
 * caller. Each method builds its SQL text in a StringBuffer, hands it to the action with
 * setStmtString, then runs doSelect, doInsert or doUpdate. Rows are keyed by ViewId, ReportId,
 * EntityTypeCode, EntityId, ClassName and ParameterKey; 'REPORTFIELDTEMPLATE' rows are listed for
 * a view whatever their ReportId, while 'REPORTFIELD' rows are tied to one report.
 * selectRefCodeUsageDetails chains further queries on the same action: a count of open reports for
 * each match, and a field-template lookup through ReportFieldTemplateManager that fills in a
 * category. Every method logs the failing SQL and rethrows, and none commits or closes the action.
 */
package com.brinorix.mi.manager;

import com.brinorix.mi.data.RefCodeUsageBean;
import com.brinorix.mi.data.ReportFieldParameterBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ViewLevelFilterGroupBean;
import com.brinorix.mi.data.ViewLevelFilterTemplateBean;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.ResultSetUtil;
import com.brinorix.util.UtilString;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Category;

/**
 * Holds no instance fields, so one instance can serve any number of calls; all per-call state
 * travels in the DBAction and bean arguments.
 */
public class ReportFieldParameterManager {
	private final static String revisionIdTag = "$Id: ReportFieldParameterManager.java,v 1.16 2014/05/19 07:05:35 devuser Exp $";

    /**
     * Shared log4j category for the class. Debug output includes the full SQL only when debug is
     * enabled, and error output always includes the statement that was being run.
     */
    static Category log = Category.getInstance(ReportFieldParameterManager.class.getName());

    /**
     * Counts the open reports on a view that use the given field template.
     * @param action An open database action
     * @param viewId Report View to check
     * @param fieldTemplateId Field Template On which the parameter is defined
     * @return the number of open reports, zero if none
     * @throws Exception if the query fails
     */
    public Integer selectRefCodeInReportCount(DBAction action, Integer viewId, Integer fieldTemplateId) throws Exception {
        StringBuffer stmtStr = new StringBuffer(1024);
        ResultSet rs = null;
        // Stays null only if an exception escapes before it is assigned, and in that case the
        // method throws instead of returning.
        Integer count = null;

        log.debug("Entering method selectRefCodeInReportCount()");

        try {
        	// Counts OPEN report headers of the view that hold the field template in at least one
        	// ReportField row.
        	stmtStr.append("SELECT COUNT(h.reportId)");
        	stmtStr.append("\nFROM ReportHeader h");
			stmtStr.append("\nWHERE h.viewId = ").append(viewId);
			stmtStr.append("\nAND EXISTS (");
			stmtStr.append("\nSELECT f.*");
			stmtStr.append("\nFROM ReportField f");
			stmtStr.append("\nWHERE f.ReportId = h.ReportId");
			// The EXISTS subquery is correlated on ReportId, so a report that holds the template
			// in several ReportField rows is counted once. For example, a view with 3 OPEN
			// reports, 2 of which use the template (one of them twice), yields 2.
			stmtStr.append("\nAND f.FieldTemplateId = ").append(fieldTemplateId).append(")");
			// Only reports whose status code is OPEN are counted; closed reports on the same view
			// are ignored.
			stmtStr.append("\nAND h.ReportStatusCode = 'OPEN'");

            // The isDebugEnabled guard avoids building the concatenated message when debug logging
            // is off.
            if (log.isDebugEnabled())  log.debug("selectRefCodeInReportCount SELECT SQL: \n" + stmtStr.toString() + "\n");

            action.setStmtString(stmtStr.toString());
            rs = action.doSelect();

            // Should only be one object returned.
            if (rs.next()) {
                count = ResultSetUtil.getInteger(rs.getObject(1));
            }else{
            	count = Const.ZERO;
            }
            // The set is closed here on success, and the finally block closes it as well, which
            // also covers the failure path.
            action.closeResultSet(rs);

        } catch (Exception e) {
            log.error("Errors occured obtaining ReportFieldParameterBean: " + e.getMessage());
            log.error("SQL Stmt: \n" + stmtStr.toString());
            throw e;
        } finally {
            action.closeResultSet(rs);
        }

        log.debug("Method selectRefCodeInReportCount() completed successfully");

        return count;
    }

    /**
     * Finds where an org reference-code value is used as a field-template parameter. It returns
     * one RefCodeUsageBean per matching parameter row on an OPEN view of the given ipOrg, each
     * with its open-report usage count and, when one can be resolved, a view category. It runs one
     * join query and then two more lookups per result, so the cost grows with the number of
     * matches. It returns an empty list, not null, when nothing matches.
     */
    public List<RefCodeUsageBean> selectRefCodeUsageDetails(DBAction action, Integer ipOrg, String parameterValue) throws Exception {
        StringBuffer stmtStr = new StringBuffer(1024);
        ResultSet rs = null;
        List<RefCodeUsageBean> usage = new ArrayList<RefCodeUsageBean>();

        log.debug("Entering method selectRefCodeUsageDetails()");

        try {
			stmtStr.append("SELECT ReportView.ViewId, ViewDescription, ShortDescription, ReportFieldTemplate.FieldTemplateId");
			stmtStr.append("\nFROM ReportViewSource");
			stmtStr.append("\nJOIN ReportView");
			stmtStr.append("\nON ReportViewSource.SourceId = ReportView.SourceId");
			stmtStr.append("\nJOIN ReportFieldTemplate");
			stmtStr.append("\nON ReportView.ViewId = ReportFieldTemplate.ViewId");
			stmtStr.append("\nJOIN ReportFieldParameter");
			// Parameters are joined on both EntityId and ViewId, and only template-level rows
			// qualify, so report-level rows for the same field are not found by this search.
			stmtStr.append("\nON ReportFieldTemplate.FieldTemplateId = ReportFieldParameter.EntityId");
			stmtStr.append("\nAND ReportFieldTemplate.ViewId = ReportFieldParameter.ViewId");
			stmtStr.append("\nAND ReportFieldParameter.EntityTypeCode = 'REPORTFIELDTEMPLATE'");
			stmtStr.append("\nWHERE IpOrg = ").append(ipOrg);
			stmtStr.append("\nAND ViewStatusCode = 'OPEN'");
			// Limits results to fields whose CustomDataType is the org reference-code formatter
			// class named here, so other parameters holding a matching value are ignored.
			stmtStr.append("\nAND CustomDataType = 'com.brinorix.mi.custom.format.OrgRefCodeFormatter'");
			// The value is compared with LIKE, so a caller may pass % or _ wildcards. A value
			// without them matches only itself; for example 'ABC' finds only 'ABC', while 'ABC%'
			// also finds 'ABC1'.
			stmtStr.append("\nAND ParameterValue LIKE ").append(UtilString.toSQL(parameterValue));

            if (log.isDebugEnabled())  log.debug("selectRefCodeUsageDetails SELECT SQL: \n" + stmtStr.toString() + "\n");

            action.setStmtString(stmtStr.toString());
            rs = action.doSelect();

            RefCodeUsageBean bean = null;
            while (rs.next()) {
                // The usage count is left null here and filled in by the second pass once the
                // result set is closed.
                bean = new RefCodeUsageBean(
                	ResultSetUtil.getInteger(rs.getObject(1)), //ViewId,
                	rs.getString(2), //ViewDescription,
               		rs.getString(3), //ShortDescription,
               		ResultSetUtil.getInteger(rs.getObject(4)), //FieldTemplateId
               		null); //Count
            	usage.add(bean);
            }

            // Every row is read into the list and the set is closed before the follow-up queries
            // below, which send new statements through the same action.
            action.closeResultSet(rs);

            for (RefCodeUsageBean aBean: usage) {
            	// Runs one count query per bean. A template that appears in no open report gets
            	// zero rather than null.
            	aBean.setUsage(selectRefCodeInReportCount(action, aBean.getViewId(), aBean.getFieldTemplateId()));
            }

            // If the field template is NOT a ViewLevelFilterTemplate, set the viewCategory to the FieldTemplate groupCode, else use the ViewLevelFilterGroupBean
            ReportFieldTemplateManager ftMngr = new ReportFieldTemplateManager();
            for (RefCodeUsageBean aBean: usage) {
            	// A one-element set per bean makes each lookup fetch exactly this template within
            	// this bean's view. The same template id under another view is a separate bean and
            	// gets a separate lookup.
            	Set<Integer> fieldTemplateIds = new HashSet<Integer>();
            	fieldTemplateIds.add(aBean.getFieldTemplateId());
            	ReportFieldTemplateBean reportFieldTemplateBean = ftMngr.selectReportFieldTemplates(action, fieldTemplateIds, aBean.getViewId()).get(aBean.getFieldTemplateId());
            	// When no template comes back, viewCategory stays unset and the bean is still
            	// returned in the list.
            	if (null!=reportFieldTemplateBean) {
            		if (ViewLevelFilterTemplateBean.isViewLevelFilterTemplate(reportFieldTemplateBean)) {
            			final ViewLevelFilterTemplateBean viewLevelFilterTemplateBean = ViewLevelFilterTemplateBean.createInstance(reportFieldTemplateBean);
            			// For view-level filter templates the category comes from the filter group
            			// found for the template; if no group is found, the category stays unset.
            			ViewLevelFilterGroupBean viewLevelFilterBean = ftMngr.selectViewLevelFilterGroupBean(action, viewLevelFilterTemplateBean);
            			if (null!=viewLevelFilterBean) {
            				aBean.setViewCategory(viewLevelFilterBean.getGroupCode());
            			}
            		} else {
            			// Ordinary templates carry their own group code, which is used directly as
            			// the category.
            			aBean.setViewCategory(reportFieldTemplateBean.getGroupCode());
            		}
            	}
            }

        } catch (Exception e) {
            // Nested count and template lookups also fail into this block. Any SQL they log
            // themselves is followed here by this method's join query, which may not be the
            // statement that failed.
            log.error("Errors occured obtaining ReportFieldParameterBean: " + e.getMessage());
            log.error("SQL Stmt: \n" + stmtStr.toString());
            throw e;
        } finally {
            action.closeResultSet(rs);
        }

        log.debug("Method selectRefCodeUsageDetails() completed successfully");

        return usage;
    }

    /**
     * Looks up the single parameter row matching the bean's key columns and returns a new bean
     * with the stored value, or null when no row matches. The argument serves only as a key; its
     * ParameterValue and UserVisible are never read.
     */
    public ReportFieldParameterBean selectReportFieldParameter(DBAction action, ReportFieldParameterBean aReportFieldParameterBean) throws Exception {
        StringBuffer stmtStr = new StringBuffer(1024);
        ResultSet rs = null;
        ReportFieldParameterBean returnValue;

        log.debug("Entering method selectReportFieldParameter()");

        try {
            stmtStr.append("SELECT ViewId, ReportId, EntityTypeCode, EntityId, ClassName, ParameterKey, \n");
            stmtStr.append("   ParameterValue, UserVisible\n");
            stmtStr.append("FROM ReportFieldParameter\n");
            stmtStr.append("WHERE ViewId = ").append(UtilString.toSQL(aReportFieldParameterBean.getViewId()));
            // A null or zero ReportId drops the ReportId condition. For example, with ReportId 0
            // the query matches a row of any ReportId that shares the other five keys. The update
            // and single-bean delete apply the same rule.
            if (aReportFieldParameterBean.getReportId() != null && !Const.ZERO.equals(aReportFieldParameterBean.getReportId())) {
                stmtStr.append("\nAND ReportId = ").append(UtilString.toSQL(aReportFieldParameterBean.getReportId()));
            }
            stmtStr.append("\nAND EntityTypeCode = ").append(UtilString.toSQL(aReportFieldParameterBean.getEntityTypeCode()));
            stmtStr.append("\nAND EntityId = ").append(UtilString.toSQL(aReportFieldParameterBean.getEntityId()));
            stmtStr.append("\nAND ClassName = ").append(UtilString.toSQL(aReportFieldParameterBean.getClassName()));
            stmtStr.append("\nAND ParameterKey = ").append(UtilString.toSQL(aReportFieldParameterBean.getParameterKey()));

            if (log.isDebugEnabled())  log.debug("ReportFieldParameter SELECT SQL: \n" + stmtStr.toString() + "\n");

            action.setStmtString(stmtStr.toString());
            rs = action.doSelect();

            // Should only be one object returned.
            if (rs.next()) {
                // Column indexes follow the SELECT list order; changing that list means shifting
                // every index here and in the list methods below.
                returnValue = new ReportFieldParameterBean(
                	ResultSetUtil.getInteger(rs.getObject(1)), //ViewId,
                	ResultSetUtil.getInteger(rs.getObject(2)), //ReportId,
                	rs.getString(3), //EntityTypeCode,
                	ResultSetUtil.getInteger(rs.getObject(4)), //EntityId,
                	rs.getString(5), //ClassName,
                	rs.getString(6), //ParameterKey,
                	rs.getString(7), //ParameterValue,
                	ResultSetUtil.getBoolean(rs.getObject(8))); //UserVisible
                // Each bean built from a row, here and in the three list queries, has
                // resetEBChangeStat called on it before it leaves the manager.
                returnValue.resetEBChangeStat();
            } else {
                // No match gives null rather than an empty bean, so callers must check the result
                // before using it.
                returnValue = null;
            }

        } catch (Exception e) {
            log.error("Errors occured obtaining ReportFieldParameterBean: " + e.getMessage());
            log.error("SQL Stmt: \n" + stmtStr.toString());
            throw e;
        } finally {
            action.closeResultSet(rs);
        }

        log.debug("Method selectReportFieldParameter() completed successfully");

        return returnValue;
    }

    /**
     * Lists the parameters that apply to one report of a view: every template-level row of the
     * view plus the report-level rows of that report. The two kinds come back mixed in database
     * order, with no precedence applied between them.
     */
    public ArrayList<ReportFieldParameterBean> selectReportFieldParameters(DBAction action, Integer viewId, Integer reportId) throws Exception {
        StringBuffer stmtStr = new StringBuffer(1024);
        ResultSet rs = null;

        log.debug("Entering method selectReportFieldParameters()");

        try {
            stmtStr.append("SELECT ViewId, ReportId, EntityTypeCode, EntityId, ClassName, ParameterKey, \n");
            stmtStr.append("   ParameterValue, UserVisible\n");
            stmtStr.append("FROM ReportFieldParameter\n");
            stmtStr.append("WHERE ViewId = ").append(UtilString.toSQL(viewId));
            // The parentheses keep the ViewId condition on both branches. For viewId 5 and
            // reportId 12, the query returns REPORTFIELDTEMPLATE rows of view 5 with any ReportId
            // and REPORTFIELD rows of view 5 with ReportId 12, but no REPORTFIELD rows of report
            // 12 under another view.
            stmtStr.append("\nAND ((\n");
            stmtStr.append("   EntityTypeCode = 'REPORTFIELDTEMPLATE'\n");
            stmtStr.append(") OR (\n");
            stmtStr.append("   ReportId = ").append(UtilString.toSQL(reportId));
            stmtStr.append("\n   AND EntityTypeCode = 'REPORTFIELD'\n");
            stmtStr.append("))\n");

            if (log.isDebugEnabled())  log.debug("ReportFieldParameter SELECT SQL: \n" + stmtStr.toString() + "\n");

            action.setStmtString(stmtStr.toString());
            rs = action.doSelect();

            ArrayList<ReportFieldParameterBean> returnValue = new ArrayList<ReportFieldParameterBean>();
            ReportFieldParameterBean bean = null;
            while (rs.next()) {
                bean = new ReportFieldParameterBean(
                	ResultSetUtil.getInteger(rs.getObject(1)), //ViewId,
                	ResultSetUtil.getInteger(rs.getObject(2)), //ReportId,
                	rs.getString(3), //EntityTypeCode,
                	ResultSetUtil.getInteger(rs.getObject(4)), //EntityId,
                	rs.getString(5), //ClassName,
                	rs.getString(6), //ParameterKey,
                	rs.getString(7), //ParameterValue,
                	ResultSetUtil.getBoolean(rs.getObject(8))); //UserVisible
                bean.resetEBChangeStat();
                returnValue.add(bean);
            }

            log.debug("Method selectReportFieldParameters() completed successfully");
            log.debug(returnValue.size() + " rows returned");

            // Returns an empty list, never null, when no rows match.
            return returnValue;
        } catch (Exception e) {
            log.error("Errors occured obtaining ReportFieldParameterBeans: " + e.getMessage());
            log.error("SQL Stmt: \n" + stmtStr.toString());
            throw e;
        } finally {
            action.closeResultSet(rs);
        }
    }

    /**
     * Returns only the template-level parameters of a view, with no report-level rows, and an
     * empty list when there are none.
     */
    public ArrayList<ReportFieldParameterBean> selectReportFieldParameters(DBAction action, Integer viewId) throws Exception {
        StringBuffer stmtStr = new StringBuffer(1024);
        ResultSet rs = null;

        log.debug("Entering method selectReportFieldParameters()");

        try {
            stmtStr.append("SELECT ViewId, ReportId, EntityTypeCode, EntityId, ClassName, ParameterKey, \n");
            stmtStr.append("   ParameterValue, UserVisible\n");
            stmtStr.append("FROM ReportFieldParameter\n");
            stmtStr.append("WHERE ViewId = ").append(UtilString.toSQL(viewId));
            stmtStr.append("\nAND EntityTypeCode = 'REPORTFIELDTEMPLATE'\n");

            if (log.isDebugEnabled())  log.debug("ReportFieldParameter SELECT SQL: \n" + stmtStr.toString() + "\n");

            action.setStmtString(stmtStr.toString());
            rs = action.doSelect();

            ArrayList<ReportFieldParameterBean> returnValue = new ArrayList<ReportFieldParameterBean>();
            ReportFieldParameterBean bean = null;
            while (rs.next()) {
                bean = new ReportFieldParameterBean(
                	ResultSetUtil.getInteger(rs.getObject(1)), //ViewId,
                	ResultSetUtil.getInteger(rs.getObject(2)), //ReportId,
                	rs.getString(3), //EntityTypeCode,
                	ResultSetUtil.getInteger(rs.getObject(4)), //EntityId,
                	rs.getString(5), //ClassName,
                	rs.getString(6), //ParameterKey,
                	rs.getString(7), //ParameterValue,
                	ResultSetUtil.getBoolean(rs.getObject(8))); //UserVisible
                bean.resetEBChangeStat();
                returnValue.add(bean);
            }

            log.debug("Method selectReportFieldParameters() completed successfully");
            log.debug(returnValue.size() + " rows returned");

            return returnValue;
        } catch (Exception e) {
            log.error("Errors occured obtaining ReportFieldParameterBeans: " + e.getMessage());
            log.error("SQL Stmt: \n" + stmtStr.toString());
            throw e;
        } finally {
            action.closeResultSet(rs);
        }
    }

    /**
     * A filter search in which each argument after viewId narrows the query only when it is
     * non-null. With all four null, it returns every parameter row of the view. Unlike the
     * single-row lookup, a ReportId of zero is applied here as a filter rather than ignored.
     */
    public ArrayList<ReportFieldParameterBean> selectReportFieldParameters(DBAction action, Integer viewId, Integer reportId, String entityTypeCode, Integer entityId, String className) throws Exception {
        StringBuffer stmtStr = new StringBuffer(1024);
        ResultSet rs = null;

        log.debug("Entering method selectReportFieldParameters()");

        try {
            stmtStr.append("SELECT ViewId, ReportId, EntityTypeCode, EntityId, ClassName, ParameterKey, \n");
            stmtStr.append("   ParameterValue, UserVisible\n");
            stmtStr.append("FROM ReportFieldParameter\n");
            stmtStr.append("WHERE ViewId = ").append(UtilString.toSQL(viewId));
            if (reportId != null) {
	            stmtStr.append("\nAND ReportId = ").append(UtilString.toSQL(reportId));
            }
            if (entityTypeCode != null) {
            stmtStr.append("\nAND EntityTypeCode = ").append(UtilString.toSQL(entityTypeCode));
            }
            if (entityId != null) {
	            stmtStr.append("\nAND EntityId = ").append(UtilString.toSQL(entityId));
            }
            if (className != null) {
            stmtStr.append("\nAND ClassName = ").append(UtilString.toSQL(className));
            }

            if (log.isDebugEnabled())  log.debug("ReportFieldParameter SELECT SQL: \n" + stmtStr.toString() + "\n");

            action.setStmtString(stmtStr.toString());
            rs = action.doSelect();

            ArrayList<ReportFieldParameterBean> returnValue = new ArrayList<ReportFieldParameterBean>();
            ReportFieldParameterBean bean = null;
            while (rs.next()) {
                bean = new ReportFieldParameterBean(
                	ResultSetUtil.getInteger(rs.getObject(1)), //ViewId,
                	ResultSetUtil.getInteger(rs.getObject(2)), //ReportId,
                	rs.getString(3), //EntityTypeCode,
                	ResultSetUtil.getInteger(rs.getObject(4)), //EntityId,
                	rs.getString(5), //ClassName,
                	rs.getString(6), //ParameterKey,
                	rs.getString(7), //ParameterValue,
                	ResultSetUtil.getBoolean(rs.getObject(8))); //UserVisible
                bean.resetEBChangeStat();
                returnValue.add(bean);
            }

            log.debug("Method selectReportFieldParameters() completed successfully");
            log.debug(returnValue.size() + " rows returned");

            return returnValue;
        } catch (Exception e) {
            log.error("Errors occured obtaining ReportFieldParameterBeans: " + e.getMessage());
            log.error("SQL Stmt: \n" + stmtStr.toString());
            throw e;
        } finally {
            action.closeResultSet(rs);
        }
    }

    /**
     * Writes one row holding all eight columns from the bean, with ReportId stored exactly as
     * given, including zero or null. Exceptions from doInsert are logged with the statement and
     * rethrown.
     */
    public void insertReportFieldParameter(DBAction action, ReportFieldParameterBean aReportFieldParameterBean) throws Exception {
        StringBuffer stmtStr = new StringBuffer(1024);

        log.debug("Entering method insertReportFieldParameter()");

        try {
            stmtStr.append("INSERT INTO ReportFieldParameter (\n");
            stmtStr.append("   ViewId, ReportId, EntityTypeCode, EntityId, ClassName, ParameterKey, \n");
            stmtStr.append("   ParameterValue, UserVisible) VALUES (\n");
            // Values are appended in the same order as the column list above; reordering one side
            // without the other stores values under the wrong columns.
            stmtStr.append(UtilString.toSQL(aReportFieldParameterBean.getViewId())).append(",\n");
            stmtStr.append(UtilString.toSQL(aReportFieldParameterBean.getReportId())).append(",\n");
            stmtStr.append(UtilString.toSQL(aReportFieldParameterBean.getEntityTypeCode())).append(",\n");
            stmtStr.append(UtilString.toSQL(aReportFieldParameterBean.getEntityId())).append(",\n");
            stmtStr.append(UtilString.toSQL(aReportFieldParameterBean.getClassName())).append(",\n");
            stmtStr.append(UtilString.toSQL(aReportFieldParameterBean.getParameterKey())).append(",\n");
            stmtStr.append(UtilString.toSQL(aReportFieldParameterBean.getParameterValue())).append(",\n");
            stmtStr.append(UtilString.toSQL(aReportFieldParameterBean.getUserVisible()));
            stmtStr.append(")\n");

            if (log.isDebugEnabled())  log.debug("ReportFieldParameter INSERT SQL: \n" + stmtStr.toString() + "\n");

            action.setStmtString(stmtStr.toString());
            action.doInsert();

        } catch (Exception e) {
            log.error("Errors occured inserting into ReportFieldParameter: " + e.getMessage());
            log.error("SQL Stmt: \n" + stmtStr.toString());
            throw e;
        }

        log.debug("Method insertReportFieldParameter() completed successfully");
    }

    /**
     * Copies every report-level parameter of one report to another report in a single INSERT ...
     * SELECT. It keeps view, entity, class name, key, value and visibility, and replaces only
     * ReportId. Template-level rows are not copied; the view-and-report list lookup already
     * returns them for any report of the view. If the source report has no report-level rows,
     * nothing is inserted.
     */
    public void cloneReportFieldParameters(DBAction action, Integer reportId, Integer newReportId) throws Exception {
        StringBuffer stmtStr = new StringBuffer(1024);

        log.debug("Entering method cloneReportFieldParameters()");

        try {
            stmtStr.append("INSERT INTO ReportFieldParameter (\n");
            stmtStr.append("   ViewId, ReportId, EntityTypeCode, EntityId, ClassName, ParameterKey, \n");
            stmtStr.append("   ParameterValue, UserVisible)\n");
            // newReportId is placed as a literal in the select list, so each copied row takes it
            // as its ReportId. For example, cloning report 12 to 40 turns a row (view 5, report
            // 12, REPORTFIELD, entity 8) into (view 5, report 40, REPORTFIELD, entity 8).
            stmtStr.append("SELECT ViewId, ").append(UtilString.toSQL(newReportId)).append(", EntityTypeCode, EntityId, ClassName, ParameterKey,\n");
            stmtStr.append("   ParameterValue, UserVisible\n");
            stmtStr.append("FROM ReportFieldParameter\n");
            stmtStr.append("WHERE ReportId = ").append(UtilString.toSQL(reportId));
            stmtStr.append("\nAND EntityTypeCode = 'REPORTFIELD'\n");

            if (log.isDebugEnabled())  log.debug("ReportFieldParameter INSERT SQL: \n" + stmtStr.toString() + "\n");

            action.setStmtString(stmtStr.toString());
            action.doInsert();

        } catch (Exception e) {
            log.error("Errors occured inserting into ReportFieldParameter: " + e.getMessage());
            log.error("SQL Stmt: \n" + stmtStr.toString());
            throw e;
        }

        log.debug("Method cloneReportFieldParameters() completed successfully");

    }

    /**
     * Changes only ParameterValue and UserVisible on rows matching the bean's key columns and
     * returns the number of rows changed. Zero means no row matched, and the key columns
     * themselves are never altered.
     */
    public int updateReportFieldParameter(DBAction action, ReportFieldParameterBean aReportFieldParameterBean) throws Exception {
    	StringBuffer stmtStr = new StringBuffer(1024);
        log.debug("Entering method updateReportFieldParameter()");

        try {
            stmtStr.append("UPDATE ReportFieldParameter \n");
            stmtStr.append("SET ParameterValue = ").append(UtilString.toSQL(aReportFieldParameterBean.getParameterValue()));
            stmtStr.append(",\n   UserVisible = ").append(UtilString.toSQL(aReportFieldParameterBean.getUserVisible()));
            stmtStr.append("\n");
            stmtStr.append("WHERE ViewId = ").append(UtilString.toSQL(aReportFieldParameterBean.getViewId()));
            // As in the lookup, a null or zero ReportId leaves ReportId out, so every row sharing
            // the other five keys is updated whatever its ReportId.
            if (aReportFieldParameterBean.getReportId() != null && !Const.ZERO.equals(aReportFieldParameterBean.getReportId())) {
            stmtStr.append("\nAND ReportId = ").append(UtilString.toSQL(aReportFieldParameterBean.getReportId()));
            }
            stmtStr.append("\nAND EntityTypeCode = ").append(UtilString.toSQL(aReportFieldParameterBean.getEntityTypeCode()));
            stmtStr.append("\nAND EntityId = ").append(UtilString.toSQL(aReportFieldParameterBean.getEntityId()));
            stmtStr.append("\nAND ClassName = ").append(UtilString.toSQL(aReportFieldParameterBean.getClassName()));
            stmtStr.append("\nAND ParameterKey = ").append(UtilString.toSQL(aReportFieldParameterBean.getParameterKey()));

            if (log.isDebugEnabled())  log.debug("ReportFieldParameter UPDATE SQL: \n" + stmtStr.toString() + "\n");

            action.setStmtString(stmtStr.toString());
            int rowCount = action.doUpdate();
            log.debug("Method updateReportFieldParameter() completed successfully");
            log.debug(rowCount + " rows updated");
            return rowCount;
        } catch (Exception e) {
            log.error("Errors occured updating ReportFieldParameter: " + e.getMessage());
            log.error("SQL Stmt: \n" + stmtStr.toString());
            throw e;
        }
    }

    /**
     * Points the report-level parameters of a view at another view id and returns how many rows
     * moved; template-level rows keep the old view id.
     */
    public int updateReportFieldParameters(DBAction action, Integer viewId, Integer newViewId) throws Exception {
        StringBuffer stmtStr = new StringBuffer(1024);

        log.debug("Entering method updateReportFieldParameters()");

        try {
            stmtStr.append("UPDATE ReportFieldParameter\n");
            stmtStr.append("SET ViewId = ").append(UtilString.toSQL(newViewId)).append("\n");
            stmtStr.append("WHERE ViewId = ").append(UtilString.toSQL(viewId));
            stmtStr.append("\nAND EntityTypeCode = 'REPORTFIELD'\n");

            if (log.isDebugEnabled())  log.debug("ReportFieldParameter UPDATE SQL: \n" + stmtStr.toString() + "\n");

            action.setStmtString(stmtStr.toString());
            int rowCount = action.doUpdate();

            log.debug("Method updateReportFieldParameters() completed successfully");
            log.debug(rowCount + " rows updated");

            return rowCount;
        } catch (Exception e) {
            log.error("Errors occured updating ReportFieldParameter: " + e.getMessage());
            log.error("SQL Stmt: \n" + stmtStr.toString());
            throw e;
        }
    }

    /**
     * Deletes rows matching the bean's key columns and returns the number removed; doUpdate runs
     * the DELETE and supplies the affected-row count.
     */
    public int deleteReportFieldParameter(DBAction action, ReportFieldParameterBean aReportFieldParameterBean) throws Exception {
    	StringBuffer stmtStr = new StringBuffer(1024);
        log.debug("Entering method deleteReportFieldParameter()");

        try {
            stmtStr.append("DELETE FROM ReportFieldParameter\n");
            stmtStr.append("WHERE ViewId = ").append(UtilString.toSQL(aReportFieldParameterBean.getViewId()));
            // With a null or zero ReportId the condition is dropped, so the delete covers matching
            // rows under every ReportId of the view.
            if (aReportFieldParameterBean.getReportId() != null && !Const.ZERO.equals(aReportFieldParameterBean.getReportId())) {
            stmtStr.append("\nAND ReportId = ").append(UtilString.toSQL(aReportFieldParameterBean.getReportId()));
            }
            stmtStr.append("\nAND EntityTypeCode = ").append(UtilString.toSQL(aReportFieldParameterBean.getEntityTypeCode()));
            stmtStr.append("\nAND EntityId = ").append(UtilString.toSQL(aReportFieldParameterBean.getEntityId()));
            stmtStr.append("\nAND ClassName = ").append(UtilString.toSQL(aReportFieldParameterBean.getClassName()));
            stmtStr.append("\nAND ParameterKey = ").append(UtilString.toSQL(aReportFieldParameterBean.getParameterKey()));

            if (log.isDebugEnabled())  log.debug("ReportFieldParameter DELETE SQL: \n" + stmtStr.toString() + "\n");

            action.setStmtString(stmtStr.toString());
            int rowCount = action.doUpdate();
            log.debug("Method deleteReportFieldParameter() completed successfully");
            log.debug(rowCount + " rows deleted");
            return rowCount;
        } catch (Exception e) {
            log.error("Errors occured deleting from ReportFieldParameter: " + e.getMessage());
            log.error("SQL Stmt: \n" + stmtStr.toString());
            throw e;
        }
    }

    /**
     * Deletes by view, entity type and entity id, narrowing further by ReportId when it is
     * non-null and non-zero and by ClassName when it is non-null. ParameterKey is never a
     * condition, so every key of the matched entity is removed. Unlike ReportId and ClassName,
     * entityTypeCode and entityId are always written into the condition, null or not.
     */
    public int deleteReportFieldParameters(DBAction action, Integer viewId, Integer reportId, String entityTypeCode, Integer entityId, String className) throws Exception {
    	StringBuffer stmtStr = new StringBuffer(1024);
        log.debug("Entering method deleteReportFieldParameter()");

        try {
            stmtStr.append("DELETE FROM ReportFieldParameter\n");
            stmtStr.append("WHERE ViewId = ").append(UtilString.toSQL(viewId));
            if (reportId != null && !Const.ZERO.equals(reportId)) {
            stmtStr.append("\nAND ReportId = ").append(UtilString.toSQL(reportId));
            }
            stmtStr.append("\nAND EntityTypeCode = ").append(UtilString.toSQL(entityTypeCode));
            stmtStr.append("\nAND EntityId = ").append(UtilString.toSQL(entityId));
            if (className != null) {
            stmtStr.append("\nAND ClassName = ").append(UtilString.toSQL(className));
            }

            if (log.isDebugEnabled())  log.debug("ReportFieldParameter DELETE SQL: \n" + stmtStr.toString() + "\n");

            action.setStmtString(stmtStr.toString());
            int rowCount = action.doUpdate();
            log.debug("Method deleteReportFieldParameters() completed successfully");
            log.debug(rowCount + " rows deleted");
            return rowCount;
        } catch (Exception e) {
            log.error("Errors occured deleting from ReportFieldParameter: " + e.getMessage());
            log.error("SQL Stmt: \n" + stmtStr.toString());
            throw e;
        }
    }

    /**
     * Removes the report-level parameters of one report field within one report of a view, across
     * all keys and class names, and returns the count deleted.
     */
    public int deleteReportFieldParameters(DBAction action, Integer viewId, Integer originalReportId, Integer reportFieldId) throws Exception {
    	StringBuffer stmtStr = new StringBuffer(1024);
        log.debug("Entering method deleteReportFieldParameter()");

        try {
            stmtStr.append("DELETE FROM ReportFieldParameter\n");
            stmtStr.append("WHERE ViewId = ").append(UtilString.toSQL(viewId));
            stmtStr.append("\nAND ReportId = ").append(UtilString.toSQL(originalReportId));
            stmtStr.append("\nAND EntityTypeCode = 'REPORTFIELD'");
            stmtStr.append("\nAND EntityId = ").append(UtilString.toSQL(reportFieldId));

            if (log.isDebugEnabled())  log.debug("ReportFieldParameter DELETE SQL: \n" + stmtStr.toString() + "\n");

            action.setStmtString(stmtStr.toString());
            int rowCount = action.doUpdate();
            log.debug("Method deleteReportFieldParameters() completed successfully");
            log.debug(rowCount + " rows deleted");
            return rowCount;
        } catch (Exception e) {
            log.error("Errors occured deleting from ReportFieldParameter: " + e.getMessage());
            log.error("SQL Stmt: \n" + stmtStr.toString());
            throw e;
        }
    }

    /**
     * Removes every row that carries the given ReportId, across all views and entity types, and
     * returns the count deleted.
     */
    public int deleteReportFieldParameters(DBAction action, Integer originalReportId) throws Exception {
    	StringBuffer stmtStr = new StringBuffer(1024);
        log.debug("Entering method deleteReportFieldParameter()");

        try {
            stmtStr.append("DELETE FROM ReportFieldParameter\n");
            stmtStr.append("WHERE ReportId = ").append(UtilString.toSQL(originalReportId));

            if (log.isDebugEnabled())  log.debug("ReportFieldParameter DELETE SQL: \n" + stmtStr.toString() + "\n");

            action.setStmtString(stmtStr.toString());
            int rowCount = action.doUpdate();
            log.debug("Method deleteReportFieldParameters() completed successfully");
            log.debug(rowCount + " rows deleted");
            return rowCount;
        } catch (Exception e) {
            log.error("Errors occured deleting from ReportFieldParameter: " + e.getMessage());
            log.error("SQL Stmt: \n" + stmtStr.toString());
            throw e;
        }
    }

}
