/*
 * Reads and writes rows of the ReportFormat table through a DBAction that the caller supplies,
 * turning each selected row into a ReportFormatBean and each bean back into SQL. The read methods
 * build a WHERE clause and most of them pass it to the private selectReportFormatsByWhere, which
 * puts it after a fixed 11-column SELECT; selectReportFormat and
 * selectReportFormatForMultipleReports build their own full SELECT. Report-level reads ask
 * ReportFilterManager for the report's view level filters so that FILTER rows keyed by filter id
 * come back with the report's own rows. Each statement is handed to the DBAction with
 * setStmtString and then run with doSelect, doInsert or doUpdate, so the statement that runs is
 * the one set last. Failures are logged with the SQL text and rethrown unchanged.
 */
package com.brinorix.mi.manager;

import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.ResultSetUtil;
import com.brinorix.util.UtilString;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Category;

/**
 * Holds no instance state: every public method receives the DBAction it runs on, so any instance
 * can serve any caller, and the only shared member is the static logger.
 */
public class ReportFormatManager {

    private static final String REVISION_ID = "$Id: ReportFormatManager.java,v 1.29 2013/11/22 03:09:57 devuser Exp $";
    /**
     * Static log4j category shared by all instances; some methods test isDebugEnabled before
     * building the SQL debug string so the concatenation is skipped when debug is off.
     */
    private static Category log = Category.getInstance(ReportFormatManager.class.getName());

    public ReportFormatManager() {
    }

    /**
     * Returns the first matching row as a bean, or null when nothing matches. ReportId is always a
     * condition, while EntityCode, EntityId and FormatTypeCode are added only when the bean holds
     * a non-null value, so leaving them null widens the match. For example, a bean with ReportId
     * 5, EntityCode TITLE and the other two null produces ReportId and EntityCode conditions only.
     * With no ORDER BY, which of several matching rows comes back depends on the database.
     */
    public ReportFormatBean selectReportFormat(DBAction dba, ReportFormatBean rfb) throws Exception {
        StringBuffer sql = new StringBuffer(1024);
        ResultSet rs = null;
        ReportFormatBean selectRFB = null;
        log.debug("Entering method selectReportFormat()");
        try {
            sql.append("SELECT ReportId, EntityId, FormatTypeCode,\n");
            sql.append("   FormatCode, FormatValue, Description, EntityCode, FieldId, ChartId, SeriesId, AxisCode\n");
            sql.append("FROM ReportFormat\n");
            sql.append("WHERE ReportId = ").append(UtilString.toSQL(rfb.getReportId()));

            if (rfb.getEntityCode() != null) {
                sql.append("\nAND EntityCode = ").append(UtilString.toSQL(rfb.getEntityCode()));
            }

            if (rfb.getEntityId() != null) {
                sql.append("\nAND EntityId = ").append(UtilString.toSQL(rfb.getEntityId()));
            }

            if (rfb.getFormatTypeCode() != null) {
                sql.append("\nAND FormatTypeCode = ").append(UtilString.toSQL(rfb.getFormatTypeCode()));
            }

            if (log.isDebugEnabled()) {
                log.debug("ReportFormat SELECT SQL: \n" + sql.toString() + "\n");
            }

            dba.setStmtString(sql.toString());
            rs = dba.doSelect();
            // An if rather than a loop, so any further matching rows are ignored.
            if (rs.next()) {
                // Constructor arguments follow the column order of the SELECT above: numeric
                // columns go through ResultSetUtil.getInteger on the raw object, text columns
                // through getString.
                selectRFB = new ReportFormatBean(
                        ResultSetUtil.getInteger(rs.getObject(1)), //ReportId
                        ResultSetUtil.getInteger(rs.getObject(2)), //EntityId
                        rs.getString(3), //FormatTypeCode
                        rs.getString(4), //FormatCode
                        ResultSetUtil.getInteger(rs.getObject(5)), //FormatValue
                        rs.getString(6), //Description
                        rs.getString(7), //EntityCode
                        ResultSetUtil.getInteger(rs.getObject(8)), //FieldId
                        ResultSetUtil.getInteger(rs.getObject(9)), //ChartId
                        ResultSetUtil.getInteger(rs.getObject(10)), //SeriesId
                        rs.getString(11)); //AxisCode
                // Called on every bean built from a row, here and in the other readers, before the
                // bean leaves this class.
                selectRFB.resetEBChangeStat();
            }
            log.debug("Method selectReportFormat() completed successfully");
        } catch (Exception e) {
            log.error("Errors occured obtaining ReportFormatBean: " + e.getMessage());
            log.error("SQL Stmt: \n" + sql.toString());
            throw e;
        } finally {
            // Runs on success and on failure, including the case where doSelect threw and rs is
            // still null.
            dba.closeResultSet(rs);
        }
        return selectRFB;
    }
    
    /**
     * Returns one bean per ReportId for the given entity, keyed by ReportId. EntityCode is always
     * a condition, even when the bean's value is null; EntityId and FormatTypeCode are added only
     * when non-null. When several rows share a ReportId, the map keeps the last one read, so each
     * report id yields at most one bean.
     */
    public Map<Integer,ReportFormatBean> selectReportFormatForMultipleReports(DBAction dba, ReportFormatBean rfb,
        List<Integer> reportIdList) throws Exception {
        StringBuffer sql = new StringBuffer(1024);
        ResultSet rs = null;
        ReportFormatBean selectRFB = null;
        Map<Integer,ReportFormatBean> reportFormatBeans = new HashMap<Integer,ReportFormatBean>();
        log.debug("Entering method selectReportFormatForMultipleReports()");
        // An empty list returns an empty map before any SQL is built, because an IN list with
        // nothing inside it is not valid SQL.
        if (reportIdList.isEmpty()) {
            return reportFormatBeans;
        }
        try {
            sql.append("SELECT ReportId, EntityId, FormatTypeCode,\n");
            sql.append("   FormatCode, FormatValue, Description, EntityCode, FieldId, ChartId, SeriesId, AxisCode\n");
            sql.append("FROM ReportFormat\n");

            sql.append("WHERE EntityCode = ").append(UtilString.toSQL(rfb.getEntityCode()));
            if (rfb.getEntityId() != null) {
                sql.append("\nAND EntityId = ").append(UtilString.toSQL(rfb.getEntityId()));
            }

            if (rfb.getFormatTypeCode() != null) {
                sql.append("\nAND FormatTypeCode = ").append(UtilString.toSQL(rfb.getFormatTypeCode()));
            }
            sql.append("\nAND ReportId IN(");
            // Ids are appended in their plain string form with a separator only between items: the
            // list 3, 7, 9 gives IN(3, 7, 9).
            for(int i =0; i < reportIdList.size(); i++) {
                sql.append(reportIdList.get(i));
                if(i+1 < reportIdList.size()) {
                    sql.append(", ");
                }
            }
            sql.append(")");
            
            if (log.isDebugEnabled()) {
                log.debug("ReportFormat SELECT SQL: \n" + sql.toString() + "\n");
            }

            dba.setStmtString(sql.toString());
            rs = dba.doSelect();
            while (rs.next()) {
                selectRFB = new ReportFormatBean(
                        ResultSetUtil.getInteger(rs.getObject(1)), //ReportId
                        ResultSetUtil.getInteger(rs.getObject(2)), //EntityId
                        rs.getString(3), //FormatTypeCode
                        rs.getString(4), //FormatCode
                        ResultSetUtil.getInteger(rs.getObject(5)), //FormatValue
                        rs.getString(6), //Description
                        rs.getString(7), //EntityCode
                        ResultSetUtil.getInteger(rs.getObject(8)), //FieldId
                        ResultSetUtil.getInteger(rs.getObject(9)), //ChartId
                        ResultSetUtil.getInteger(rs.getObject(10)), //SeriesId
                        rs.getString(11)); //AxisCode
                selectRFB.resetEBChangeStat();
                // A later row with the same ReportId replaces the earlier bean under that key.
                reportFormatBeans.put(selectRFB.getReportId(), selectRFB);
            }
            log.debug("Method selectReportFormatForMultipleReports() completed successfully");
        } catch (Exception e) {
            log.error("Errors occured obtaining ReportFormatBean: " + e.getMessage());
            log.error("SQL Stmt: \n" + sql.toString());
            throw e;
        } finally {
            dba.closeResultSet(rs);
        }
        return reportFormatBeans;
    }

    /**
     * Only FILTER rows of the filter are returned.
     */
    public Map<Integer, List<ReportFormatBean>> selectFilterFormats(DBAction dba, Integer filterId, String formatTypeCode) throws Exception {
        // Wraps the single id in a one-element list and fixes the entity code to FILTER; a null
        // formatTypeCode or an empty one drops the type condition.
        return selectFormatsWithEntityId(dba, Arrays.asList(filterId), "FILTER", formatTypeCode);
    }

    /**
     * Reads all rows whose EntityId is in the collection and groups them into lists keyed by
     * EntityId. A null collection throws IllegalArgumentException and an empty one returns an
     * empty map without a query. A null or empty formatTypeCode or entityCode leaves out that
     * condition. For example, ids 4 and 8 with entity code FILTER select FILTER rows for both ids,
     * and the rows for 4 end up in the list under key 4 in the order the database returned them.
     */
    public Map<Integer, List<ReportFormatBean>> selectFormatsWithEntityId(DBAction dba, Collection<Integer> entityId, String entityCode, String formatTypeCode) throws Exception {
        if (null == entityId) {
            throw new IllegalArgumentException("filterId cannot be null.");
        }
        Map<Integer, List<ReportFormatBean>> formats = new HashMap<Integer, List<ReportFormatBean>>();
        if (0 == entityId.size()) {
            return formats;
        }

        StringBuffer where = new StringBuffer();

        // Set to false after the first id so that the comma goes before every id but the first.
        boolean firstItem = true;
        where.append("WHERE EntityId IN (");
        for (Integer e : entityId) {
            if (!firstItem) {
                where.append(", ");
            }
            firstItem = false;
            where.append(UtilString.toSQL(e));
        }
        where.append(")\n");

        if (null != formatTypeCode && formatTypeCode.length() > 0) {
            where.append("AND FormatTypeCode = ").append(UtilString.toSQL(formatTypeCode)).append("\n");
        }

        if (null != entityCode && entityCode.length() > 0) {
            where.append("AND EntityCode = ").append(UtilString.toSQL(entityCode)).append("\n");
        }

        // Grouping pass: the first row seen for an EntityId creates that id's list, and later rows
        // for the same id are appended to it.
        ArrayList<ReportFormatBean> foundRFB = selectReportFormatsByWhere(dba, where);
        for (ReportFormatBean rfb : foundRFB) {
            List<ReportFormatBean> forEntity = formats.get(rfb.getEntityId());
            if (null == forEntity) {
                forEntity = new ArrayList<ReportFormatBean>();
                formats.put(rfb.getEntityId(), forEntity);
            }
            forEntity.add(rfb);
        }
        return formats;
    }
    
    /**
     * Same as selectFormatsWithEntityId except that FormatTypeCode is matched as a prefix through
     * LIKE. A code of ABC matches any type code beginning with ABC, and SQL reads any % or _
     * inside the given code as a wildcard too.
     */
    public Map<Integer, List<ReportFormatBean>> selectFormatsWithEntityIdAndTypeCodeStarting(DBAction dba, Collection<Integer> entityId, String entityCode, String formatTypeCode) throws Exception {
        if (null == entityId) {
            throw new IllegalArgumentException("filterId cannot be null.");
        }
        Map<Integer, List<ReportFormatBean>> formats = new HashMap<Integer, List<ReportFormatBean>>();
        if (0 == entityId.size()) {
            return formats;
        }

        StringBuffer where = new StringBuffer();

        boolean firstItem = true;
        where.append("WHERE EntityId IN (");
        for (Integer e : entityId) {
            if (!firstItem) {
                where.append(", ");
            }
            firstItem = false;
            where.append(UtilString.toSQL(e));
        }
        where.append(")\n");

        // The % is appended before the value goes through UtilString.toSQL, so it ends up inside
        // the LIKE pattern.
        if (null != formatTypeCode && formatTypeCode.length() > 0) {
            where.append("AND FormatTypeCode LIKE ").append(UtilString.toSQL(formatTypeCode + "%")).append("\n");
        }

        if (null != entityCode && entityCode.length() > 0) {
            where.append("AND EntityCode = ").append(UtilString.toSQL(entityCode)).append("\n");
        }

        ArrayList<ReportFormatBean> foundRFB = selectReportFormatsByWhere(dba, where);
        for (ReportFormatBean rfb : foundRFB) {
            List<ReportFormatBean> forEntity = formats.get(rfb.getEntityId());
            if (null == forEntity) {
                forEntity = new ArrayList<ReportFormatBean>();
                formats.put(rfb.getEntityId(), forEntity);
            }
            forEntity.add(rfb);
        }
        return formats;
    }

    /**
     * No type condition, so every FILTER row whose EntityId is one of the ids is returned.
     */
    public Map<Integer, List<ReportFormatBean>> selectFilterFormats(DBAction dba, List<Integer> filterIds) throws Exception {
        // A null list reaches selectFormatsWithEntityId and is rejected there with
        // IllegalArgumentException; an empty list gives an empty map.
        return selectFormatsWithEntityId(dba, filterIds, "FILTER", null);
    }

    public ArrayList<ReportFormatBean> selectReportFormats(DBAction dba, Integer reportId) throws Exception {
        // Passing null filters makes the three-argument overload look up the view level filters
        // itself, and that overload may insert a TITLE AUTORUN row.
        return selectReportFormats(dba, reportId, null);
    }

    /**
     * Reads the FILTER rows whose EntityId is one of the report's view level filter ids, with no
     * ReportId condition. When the report has no view level filters, an empty list comes back
     * without a query. Unlike selectReportFormats, this never inserts a row, and it does not group
     * the rows.
     */
    public List<ReportFormatBean> selectViewLevelFilterGroupsFormatsForReport(DBAction dba, Integer reportId) throws Exception {
        List<ReportFormatBean> formats = new ArrayList<ReportFormatBean >();
        ReportFilterManager rfm = new ReportFilterManager();
        Map<Integer, ReportFilterBean> filters = rfm.selectViewLevelFilters(dba, reportId);
        
        if(!filters.isEmpty()){
            StringBuffer where = new StringBuffer();
            where.append("WHERE EntityCode = 'FILTER' AND EntityId IN (");

            // The first id is appended outside the loop, which is only valid because the map was
            // checked to be non-empty; each later id is preceded by a comma.
            Iterator<ReportFilterBean> reportFilterIter = filters.values().iterator();
            where.append(UtilString.toSQL(reportFilterIter.next().getFilterId()));
            while(reportFilterIter.hasNext()){
                ReportFilterBean rfb = reportFilterIter.next();             
                where.append(", ").append(UtilString.toSQL(rfb.getFilterId()));
            }
            where.append(")");
            formats.addAll(selectReportFormatsByWhere(dba, where));   
        }
        
        return formats;
    }

    /**
     * Reads the formats of a report together with the formats of its view level filters. The
     * filter part matches FILTER rows on EntityId, with no ReportId condition, joined to the
     * report condition by OR. This read can also write: if no TITLE AUTORUN row is among the
     * results, one is inserted before returning.
     */
    public ArrayList<ReportFormatBean> selectReportFormats(DBAction dba, Integer reportId, Map<Integer, ReportFilterBean> filters) throws Exception {
        // The report condition is built first and the filter clause in a separate buffer, so the
        // filter clause can be dropped whole when there are no filter ids. For report 12 with
        // filters 30 and 31 the result has the ReportId condition for 12, OR'ed with EntityCode
        // FILTER and EntityId IN over 30 and 31.
        StringBuffer where = new StringBuffer();
        
        where.append("WHERE ReportId = ").append(UtilString.toSQL(reportId));

        ReportFilterManager rfm = new ReportFilterManager();

        StringBuffer filterWhere = new StringBuffer();
        filterWhere.append("\nOR (EntityCode = 'FILTER' AND EntityId IN (");
        
        boolean first = true;
        // Only a null map triggers the lookup; an empty map passed in is used as it is and adds no
        // filter clause.
        if (filters == null) {
            filters = rfm.selectViewLevelFilters(dba, reportId);
        }
        Iterator<ReportFilterBean> reportFilterIter = filters.values().iterator();
        while (reportFilterIter.hasNext()) {
            ReportFilterBean rfb = reportFilterIter.next();
            if (!first) {
                filterWhere.append(",");
            }
            filterWhere.append(UtilString.toSQL(rfb.getFilterId()));
            first = false;
        }
        filterWhere.append("))");

        // The filter buffer always ends in the closing brackets, so appending it with no ids would
        // give an empty IN list; first stays true exactly when no id was added.
        if (!first) {
            where.append(filterWhere);
        }

        ArrayList<ReportFormatBean> selectRFBs = selectReportFormatsByWhere(dba, where);

        boolean foundTitleAutorun = false;
        for (ReportFormatBean rfb : selectRFBs) {
            // The check looks at every row read, filter rows included, but only a row with
            // EntityCode TITLE and FormatTypeCode AUTORUN sets the flag.
            if (rfb.getEntityCode().equals("TITLE") && rfb.getFormatTypeCode().equals("AUTORUN")) {
                foundTitleAutorun = true;
            }
        }

        // The missing default row is written through insertReportFormat on the same DBAction. It
        // is then added to the returned list, so the caller sees it without reading again.
        if (!foundTitleAutorun) {
            ReportFormatBean insRFB = new ReportFormatBean();
            insRFB.setReportId(reportId);
            insRFB.setEntityCode("TITLE");
            insRFB.setFormatTypeCode("AUTORUN");
            insRFB.setFormatCode("TRUE");
            insRFB.setEntityId(0);
            insertReportFormat(dba, insRFB);
            selectRFBs.add(insRFB);
        }

        return selectRFBs;
    }

    /**
     * Shared reader for most selects: the caller's buffer is placed right after the FROM line, so
     * it must begin with WHERE and may hold any further conditions. Each row becomes a bean in
     * result order, and an empty result gives an empty list rather than null.
     */
    private ArrayList<ReportFormatBean> selectReportFormatsByWhere(DBAction dba, StringBuffer where) throws Exception {
        StringBuffer sql = new StringBuffer(1024);
        ResultSet rs = null;
        log.debug("Entering method selectReportFormats()");
        try {
            sql.append("SELECT ReportId, EntityId, FormatTypeCode,\n");
            sql.append("   FormatCode, FormatValue, Description, EntityCode, FieldId, ChartId, SeriesId, AxisCode\n");
            sql.append("FROM ReportFormat\n");
            sql.append(where);

            log.debug("ReportFormat SELECT SQL: \n" + sql.toString() + "\n");

            dba.setStmtString(sql.toString());
            rs = dba.doSelect();
            ArrayList<ReportFormatBean> selectRFBs = new ArrayList<ReportFormatBean>();
            ReportFormatBean selectRFB = null;
            while (rs.next()) {
                selectRFB = new ReportFormatBean(
                        ResultSetUtil.getInteger(rs.getObject(1)), //ReportId
                        ResultSetUtil.getInteger(rs.getObject(2)), //EntityId
                        rs.getString(3), //FormatTypeCode
                        rs.getString(4), //FormatCode
                        ResultSetUtil.getInteger(rs.getObject(5)), //FormatValue
                        rs.getString(6), //Description
                        rs.getString(7), //EntityCode
                        ResultSetUtil.getInteger(rs.getObject(8)), //FieldId
                        ResultSetUtil.getInteger(rs.getObject(9)), //ChartId
                        ResultSetUtil.getInteger(rs.getObject(10)), //SeriesId
                        rs.getString(11)); //AxisCode
                selectRFB.resetEBChangeStat();
                selectRFBs.add(selectRFB);
            }
            log.debug("Method selectReportFormats() completed successfully");
            log.debug(selectRFBs.size() + " rows returned");
            // Closed and set to null on the success path, so the finally block only closes a
            // result set that is still open after a failure.
            dba.closeResultSet(rs);
            rs = null;
            return selectRFBs;
        } catch (Exception e) {
            log.error("Errors occured obtaining ReportFormatBeans: " + e.getMessage());
            log.error("SQL Stmt: \n" + sql.toString());
            throw e;
        } finally {
            if (null != rs) {
                dba.closeResultSet(rs);
            }
        }
    }

    /**
     * Writes one row from the bean's eleven values. A bean that reports itself transient is
     * skipped without any SQL. A null value goes to UtilString.toSQL like any other value.
     */
    public void insertReportFormat(DBAction dba, ReportFormatBean rfb) throws Exception {
        if (rfb.isTransientBean()) {
            // Don't insert.
            return;
        }

        // A missing or zero ReportId on a row that is neither FILTER nor FILTERGROUP only produces
        // a warning with up to 10 frames of the current stack; the insert still goes ahead.
        if ((rfb.getReportId() == null || rfb.getReportId().equals(Const.ZERO)) && !"FILTER".equals(rfb.getEntityCode()) && !"FILTERGROUP".equals(rfb.getEntityCode()) ) {
            //log where a non-filter format without a report id is inserted from
            log.warn("ReportFormat with ReportId = 0 detected. Stack: ");
            StackTraceElement [] stack = Thread.currentThread().getStackTrace();
            for (int i = 0; i < stack.length && i < 10; i++) {
                log.warn(stack[i].toString());
            }
        }

        StringBuffer sql = new StringBuffer(1024);
        log.debug("Entering method insertReportFormat()");
        try {
            // The VALUES list follows the column list one for one, so adding or moving a column
            // means changing both lists in the same order.
            sql.append("INSERT INTO ReportFormat (");
            sql.append("   ReportId, EntityId, FormatTypeCode,\n");
            sql.append("   FormatCode, FormatValue, Description, EntityCode, FieldId, ChartId, SeriesId, AxisCode ) VALUES (\n");
            sql.append(UtilString.toSQL(rfb.getReportId()));
            sql.append(",");
            sql.append(UtilString.toSQL(rfb.getEntityId()));
            sql.append(",");
            sql.append(UtilString.toSQL(rfb.getFormatTypeCode()));
            sql.append(",");
            sql.append(UtilString.toSQL(rfb.getFormatCode()));
            sql.append(",");
            sql.append(UtilString.toSQL(rfb.getFormatValue()));
            sql.append(",");
            sql.append(UtilString.toSQL(rfb.getDescription()));
            sql.append(",");
            sql.append(UtilString.toSQL(rfb.getEntityCode()));
            sql.append(",");
            sql.append(UtilString.toSQL(rfb.getFieldId()));
            sql.append(",");
            sql.append(UtilString.toSQL(rfb.getChartId()));
            sql.append(",");
            sql.append(UtilString.toSQL(rfb.getSeriesId()));
            sql.append(",");
            sql.append(UtilString.toSQL(rfb.getAxisCode()));
            sql.append(")");

            log.debug("ReportFormat INSERT SQL: \n" + sql.toString() + "\n");

            dba.setStmtString(sql.toString());
            dba.doInsert();
            log.debug("Method insertReportFormat() completed successfully");
        } catch (Exception e) {
            log.error("Errors occured inserting into ReportFormat: " + e.getMessage());
            log.error("SQL Stmt: \n" + sql.toString());
            throw e;
        }
    }

    /**
     * When filterIdMap is not empty, filter formats are cloned under the new
     * filter ids (keys) in place of the old ones (values).
     */
    public void cloneReportFormats(DBAction dba, Integer sourceReportId, Integer targetReportId, Map<Integer, Integer> filterIdMap) throws Exception {
        StringBuffer sql = new StringBuffer(1024);
        PreparedStatement ps = null;
        ResultSet rs = null;
        log.debug("Entering method cloneReportFormats()");
        try {

            if (filterIdMap.size() == 0) {

                sql.append("INSERT INTO ReportFormat (");
                sql.append("   ReportId, EntityId, FormatTypeCode,\n");
                sql.append("   FormatCode, FormatValue, Description, EntityCode, FieldId, ChartId, SeriesId, AxisCode)\n");
                sql.append("SELECT ");
                sql.append(UtilString.toSQL(targetReportId));
                sql.append(", EntityId, FormatTypeCode,\n");
                sql.append("   FormatCode, FormatValue, Description, EntityCode, FieldId, ChartId, SeriesId, AxisCode\n");
                sql.append("FROM ReportFormat\n");
                sql.append("WHERE ReportId = ");
                sql.append(UtilString.toSQL(sourceReportId));

                log.debug("ReportFormat INSERT SQL: \n" + sql.toString() + "\n");

                dba.setStmtString(sql.toString());
                dba.doInsert();
                log.debug("Method cloneReportFormat() completed successfully");
                
            } else if (filterIdMap.size() != 0) {
                sql.append("INSERT INTO ReportFormat (");
                sql.append("   ReportId, EntityId, FormatTypeCode,\n");
                sql.append("   FormatCode, FormatValue, Description, EntityCode, FieldId, ChartId, SeriesId, AxisCode)\n");
                sql.append("SELECT ");
                sql.append(UtilString.toSQL(targetReportId));
                sql.append(", EntityId, FormatTypeCode,\n");
                sql.append("   FormatCode, FormatValue, Description, EntityCode, FieldId, ChartId, SeriesId, AxisCode\n");
                sql.append("FROM ReportFormat\n");
                sql.append("WHERE ReportId = ");
                sql.append(UtilString.toSQL(sourceReportId));
                // In SQL a row whose EntityCode is NULL fails this != test as well, so such rows
                // are copied by the empty-map branch but not by this one.
                sql.append(" AND EntityCode != 'FILTER'");

                log.debug("ReportFormat INSERT SQL: \n" + sql.toString() + "\n");

                dba.setStmtString(sql.toString());
                dba.doInsert();
                log.debug("Non-filter formats cloned successfully");

                //Reindex the filters
                
                //Get the old and new filter ids in the same sequence
                Iterator<Integer> oldIterator = filterIdMap.values().iterator();
                // Old and new ids are paired by walking the values and keys of the same map in
                // step, which relies on both views visiting entries in the same order. For the map
                // 101 to 7 and 102 to 8, the rows of filter 7 are copied as 101 and those of
                // filter 8 as 102.
                Iterator<Integer> newIterator = filterIdMap.keySet().iterator();
                
                while (oldIterator.hasNext() && newIterator.hasNext()) {
                    Integer oldFilterId = oldIterator.next();
                    Integer newFilterId = newIterator.next();
                    
                    //Copy this filter's formats under its new id
                    sql = new StringBuffer(1024);
                    sql.append("INSERT INTO ReportFormat (");
                    sql.append("   ReportId, EntityId, FormatTypeCode,\n");
                    sql.append("   FormatCode, FormatValue, Description, EntityCode, FieldId, ChartId, SeriesId, AxisCode)\n");
                    sql.append("SELECT ");
                    sql.append(UtilString.toSQL(targetReportId));
                    sql.append(", ").append(UtilString.toSQL(newFilterId));
                    sql.append(", FormatTypeCode,\n");
                    sql.append("   FormatCode, FormatValue, Description, EntityCode, FieldId, ChartId, SeriesId, AxisCode\n");
                    sql.append("FROM ReportFormat\n");
                    sql.append("WHERE ReportId = ");
                    sql.append(UtilString.toSQL(sourceReportId));
                    sql.append(" AND EntityId = ").append(UtilString.toSQL(oldFilterId));
                    sql.append(" AND EntityCode = 'FILTER'");

                    log.debug("ReportFormat INSERT FILTER SQL: \n" + sql.toString() + "\n");

                    dba.setStmtString(sql.toString());
                    dba.doInsert();
                } 
                
                log.debug("Filters cloned successfully");
            }

        } catch (Exception e) {
            log.error("Errors occured inserting into ReportFormat: " + e.getMessage());
            log.error("SQL Stmt: \n" + sql.toString());
            throw e;
        }
    }

    /**
     * On one report's REPORTFIELD rows of type APPENDLINKREPORT, replaces FormatValue
     * oldReportFieldId with newReportFieldId and returns how many rows changed; 0 means no row
     * held the old id.
     */
    public int updateAppendReportFormats(DBAction dba, Integer reportId, Integer oldReportFieldId, Integer newReportFieldId) throws Exception {
        StringBuffer sql = new StringBuffer(1024);
        int rowsAffected = 0;
        log.debug("Entering method updateAppendReportFormats()");
        try {
            sql.append("UPDATE ReportFormat\n");
            sql.append("SET FormatValue = ");
            sql.append(UtilString.toSQL(newReportFieldId));
            sql.append("\nWHERE ReportId = ");
            sql.append(UtilString.toSQL(reportId));
            sql.append("\nAND EntityCode = 'REPORTFIELD'\n");
            sql.append("AND FormatTypeCode = 'APPENDLINKREPORT'\n");
            sql.append("AND FormatValue = ");
            sql.append(UtilString.toSQL(oldReportFieldId));

            log.debug("ReportFormat INSERT SQL: \n" + sql.toString() + "\n");

            dba.setStmtString(sql.toString());
            rowsAffected = dba.doUpdate();
            log.debug("Method updateAppendReportFormats() completed successfully");
            log.debug(rowsAffected + " rows updated");
            return (rowsAffected);
        } catch (Exception e) {
            log.error("Errors occured updating ReportFormat: " + e.getMessage());
            log.error("SQL Stmt: \n" + sql.toString());
            throw e;
        }
    }

    /**
     * Sets FormatCode, FormatValue and Description on the rows matching the bean's ReportId,
     * EntityCode, EntityId and FormatTypeCode. All four are always conditions, null or not.
     * FieldId, ChartId, SeriesId and AxisCode are not in the WHERE, so rows differing only in
     * those are all updated. A transient bean returns 0 without SQL.
     */
    public int updateReportFormatKey(DBAction dba, ReportFormatBean rfb) throws Exception {
        if (rfb.isTransientBean()) {
            // Do nothing.
            return 0;
        }

        StringBuffer sql = new StringBuffer(1024);
        int rowsAffected = 0;
        log.debug("Entering method updateReportFormat()");
        try {
            sql.append("UPDATE ReportFormat \n");
            sql.append("SET FormatCode = ").append(UtilString.toSQL(rfb.getFormatCode()));
            sql.append(", FormatValue = ").append(UtilString.toSQL(rfb.getFormatValue()));
            sql.append(", Description = ").append(UtilString.toSQL(rfb.getDescription()));
            sql.append("\n");

            sql.append("WHERE ReportId = ").append(UtilString.toSQL(rfb.getReportId()));
            sql.append("\n AND EntityCode = ").append(UtilString.toSQL(rfb.getEntityCode()));
            sql.append("\n AND EntityCode = ").append(UtilString.toSQL(rfb.getEntityCode()));
            sql.append("\n AND EntityId = ").append(UtilString.toSQL(rfb.getEntityId()));
            sql.append("\n AND FormatTypeCode = ").append(UtilString.toSQL(rfb.getFormatTypeCode()));


            if (log.isDebugEnabled()) {
                log.debug("ReportFormat UPDATE SQL: \n" + sql.toString() + "\n");
            }

            dba.setStmtString(sql.toString());
            rowsAffected = dba.doUpdate();
            log.debug("Method updateReportFormat() completed successfully");
            log.debug(rowsAffected + " rows updated");
            return (rowsAffected);
        } catch (Exception e) {
            log.error("Errors occured updating ReportFormat: " + e.getMessage());
            log.error("SQL Stmt: \n" + sql.toString());
            throw e;
        }
    }

    /**
     * Deletes by example: ReportId is always a condition, and each of the other seven fields
     * narrows the match only when non-null. A bean holding only a ReportId therefore deletes every
     * row of that report. The DELETE runs through doUpdate, whose return value is passed back as
     * the number of rows removed.
     */
    public int deleteReportFormat(DBAction dba, ReportFormatBean rfb) throws Exception {
        StringBuffer sql = new StringBuffer(1024);
        int rowsAffected = 0;
        log.debug("Entering method deleteReportFormat()");
        try {
            sql.append("DELETE FROM ReportFormat\n");
            sql.append("WHERE ReportId = ").append(UtilString.toSQL(rfb.getReportId()));

            if (null != rfb.getEntityCode()) {
                sql.append("\nAND EntityCode = ").append(UtilString.toSQL(rfb.getEntityCode()));
            }

            if (null != rfb.getEntityId()) {
                sql.append("\nAND EntityId = ").append(UtilString.toSQL(rfb.getEntityId()));
            }

            if (null != rfb.getFormatTypeCode()) {
                sql.append("\nAND FormatTypeCode = ").append(UtilString.toSQL(rfb.getFormatTypeCode()));
            }

            if (null != rfb.getFieldId()) {
                sql.append("\nAND FieldId = ").append(UtilString.toSQL(rfb.getFieldId()));
            }

            if (null != rfb.getChartId()) {
                sql.append("\nAND ChartId = ").append(UtilString.toSQL(rfb.getChartId()));
            }

            if (null != rfb.getSeriesId()) {
                sql.append("\nAND SeriesId = ").append(UtilString.toSQL(rfb.getSeriesId()));
            }

            if (null != rfb.getAxisCode()) {
                sql.append("\nAND AxisCode = ").append(UtilString.toSQL(rfb.getAxisCode()));
            }

            log.debug("ReportFormat DELETE SQL: \n" + sql.toString() + "\n");

            dba.setStmtString(sql.toString());
            rowsAffected = dba.doUpdate();
            log.debug("Method deleteReportFormat() completed successfully");
            log.debug(rowsAffected + " rows deleted");
            return (rowsAffected);
        } catch (Exception e) {
            log.error("Errors occured deleting from ReportFormat: " + e.getMessage());
            log.error("SQL Stmt: \n" + sql.toString());
            throw e;
        }
    }

    public int deleteReportFormats(DBAction dba, Integer reportId, String entityCode, Integer entityId) throws Exception {
        // Leaves FieldId and ChartId out of the match.
        return deleteReportFormats(dba, reportId, entityCode, entityId, null, null);
    }

    /**
     * At least one of reportId, entityCode and entityId must be non-null, otherwise
     * IllegalArgumentException is thrown; fieldId or chartId alone does not pass this check. The
     * and flag puts AND before every condition except the first. For example, a null reportId with
     * entity code FILTER and entity id 9 gives a WHERE with only EntityCode and EntityId joined by
     * AND.
     */
    public int deleteReportFormats(DBAction dba, Integer reportId, String entityCode, Integer entityId, Integer fieldId, Integer chartId) throws Exception {
        if (null == reportId && null == entityCode && null == entityId) {
            throw new IllegalArgumentException("You must provide at least one argument.");
        }

        StringBuffer sql = new StringBuffer(1024);
        int rowsAffected = 0;
        log.debug("Entering method deleteReportFormats()");
        try {
            sql.append("DELETE FROM ReportFormat\n");
            sql.append("WHERE \n");

            boolean and = false;
            if (null != reportId) {
                and = true;
                sql.append("ReportId = ").append(UtilString.toSQL(reportId));
            }
            if (null != entityCode) {
                if (and) {
                    sql.append("\nAND ");
                }
                and = true;
                sql.append("EntityCode = ").append(UtilString.toSQL(entityCode));
            }
            if (null != entityId) {
                if (and) {
                    sql.append("\nAND ");
                }
                and = true;
                sql.append("EntityId = ").append(UtilString.toSQL(entityId));
            }
            if (null != fieldId) {
                if (and) {
                    sql.append("\nAND ");
                }
                and = true;
                sql.append("FieldId = ").append(UtilString.toSQL(fieldId));
            }
            if (null != chartId) {
                if (and) {
                    sql.append("\nAND ");
                }
                and = true;
                sql.append("ChartId = ").append(UtilString.toSQL(chartId));
            }

            log.debug("ReportFormat DELETE SQL: \n" + sql.toString() + "\n");

            dba.setStmtString(sql.toString());
            rowsAffected = dba.doUpdate();
            log.debug("Method deleteReportFormats() completed successfully");
            log.debug(rowsAffected + " rows deleted");
            return (rowsAffected);
        } catch (Exception e) {
            log.error("Errors occured deleting from ReportFormat: " + e.getMessage());
            log.error("SQL Stmt: \n" + sql.toString());
            throw e;
        }
    }

    /**
     * Removes every row of the report with the given format type, whatever its entity.
     */
    public int deleteFormatType(DBAction dba, Integer reportId, String formatTypeCode) throws Exception {
        StringBuffer sql = new StringBuffer(1024);
        int rowsAffected = 0;
        log.debug("Entering method deleteFormatType()");
        try {
            sql.append("DELETE FROM ReportFormat\n");
            sql.append("WHERE ReportId = ").append(UtilString.toSQL(reportId));
            sql.append("\nAND FormatTypeCode = ").append(UtilString.toSQL(formatTypeCode));

            log.debug("ReportFormat DELETE SQL: \n" + sql.toString() + "\n");

            dba.setStmtString(sql.toString());
            rowsAffected = dba.doUpdate();
            log.debug("Method deleteFormatType() completed succesffully");
            log.debug(rowsAffected + " rows deleted");
            return (rowsAffected);
        } catch (Exception e) {
            log.error("Errors occured deleting from ReportFormat: " + e.getMessage());
            log.error("SQL Stmt: \n" + sql.toString());
            throw e;
        }
    }

    /**
     * Clears a report's formats but keeps FILTER and FUNCTIONFILTER rows, the four filter-option
     * format types, and REPORTFIELD rows of type APPENDLINKREPORT or APPENDLINKFIELD. A
     * REPORTFIELD APPENDLINKFIELD row makes the bracketed test false and is kept. A REPORTFIELD
     * row of another type or a TITLE AUTORUN row passes all three tests and is deleted. In SQL,
     * rows with a NULL EntityCode or FormatTypeCode fail these NOT IN and != tests and are kept.
     */
    public int resetReportFormats(DBAction dba, Integer reportId) throws Exception {
        StringBuffer sql = new StringBuffer(1024);
        int rowsAffected = 0;
        log.debug("Entering method resetReportFormats()");
        try {
            sql.append("DELETE FROM ReportFormat\n");
            sql.append("WHERE ReportId = ").append(UtilString.toSQL(reportId));
            sql.append("\nAND EntityCode NOT IN ('FILTER', 'FUNCTIONFILTER')\n");
            sql.append("AND FormatTypeCode NOT IN ('DEFAULTOMIT', 'ALLOWOMIT', 'ALLOWPROMPT', 'FILTERDISPLAY')\n");
            sql.append("AND (\n");
            sql.append("   EntityCode != 'REPORTFIELD'\n");
            sql.append("   OR FormatTypeCode NOT IN ('APPENDLINKREPORT', 'APPENDLINKFIELD')\n");
            sql.append(")\n");

            log.debug("ReportFormat DELETE SQL: \n" + sql.toString() + "\n");

            dba.setStmtString(sql.toString());
            rowsAffected = dba.doUpdate();
            log.debug("Method resetReportFormats() completed successfully");
            log.debug(rowsAffected + " rows deleted");
            return (rowsAffected);
        } catch (Exception e) {
            log.error("Errors occured deleting from ReportFormat: " + e.getMessage());
            log.error("SQL Stmt: \n" + sql.toString());
            throw e;
        }
    }


    /**
     * Collects the distinct ReportIds of rows matching every non-null field of the bean among its
     * ten non-key fields; the bean's own ReportId is not used. A bean with all ten null adds no
     * WHERE, so every ReportId in the table is returned, and the Set removes repeats.
     */
    public Set<Integer> selectReportIdsByFormat(DBAction dba, ReportFormatBean rfb) throws Exception {
        log.debug("Entering method selectReportIdsByFormat()");
        StringBuilder sql = new StringBuilder(1024);
        try {
            List<String> where = new ArrayList<String>();

            if (rfb.getEntityCode() != null) {
                where.add("EntityCode = " + UtilString.toSQL(rfb.getEntityCode()));
            }

            if (rfb.getEntityId() != null) {
                where.add("EntityId = " + UtilString.toSQL(rfb.getEntityId()));
            }

            if (rfb.getFormatTypeCode() != null) {
                where.add("FormatTypeCode = " + UtilString.toSQL(rfb.getFormatTypeCode()));
            }

            if (rfb.getFormatCode() != null) {
                where.add("FormatCode = " + UtilString.toSQL(rfb.getFormatCode()));
            }

            if (rfb.getFormatValue() != null) {
                where.add("FormatValue = " + UtilString.toSQL(rfb.getFormatValue()));
            }

            if (rfb.getDescription() != null) {
                where.add("Description = " + UtilString.toSQL(rfb.getDescription()));
            }

            if (rfb.getFieldId() != null) {
                where.add("FieldId = " + UtilString.toSQL(rfb.getFieldId()));
            }

            if (rfb.getChartId() != null) {
                where.add("ChartId = " + UtilString.toSQL(rfb.getChartId()));
            }

            if (rfb.getSeriesId() != null) {
                where.add("SeriesId = " + UtilString.toSQL(rfb.getSeriesId()));
            }

            if (rfb.getAxisCode() != null) {
                where.add("AxisCode = " + UtilString.toSQL(rfb.getAxisCode()));
            }

            sql.append("SELECT ReportId\n");
            sql.append("FROM ReportFormat\n");

            // The first condition is written after WHERE and each later one after AND, one per
            // line.
            if (where.size() > 0) {
                Iterator<String> iter = where.iterator();
                String number = iter.next();
                sql.append("WHERE ").append(number).append("\n");
                while (iter.hasNext()) {
                    number = iter.next();
                    sql.append("AND ").append(number).append("\n");
                }
            }

            if (log.isDebugEnabled()) {
                log.debug("ReportFormat SELECT SQL: \n" + sql.toString() + "\n");
            }

            dba.setStmtString(sql.toString());
            Set<Integer> reportIds = new HashSet<Integer>();

            ResultSet rs = dba.doSelect();
            // The inner finally closes the result set even when reading a row fails; if doSelect
            // itself throws, there is nothing to close and only the outer catch runs.
            try {
                while (rs.next()) {
                    reportIds.add(ResultSetUtil.getInteger(rs.getObject(1)));
                }
            } finally {
                dba.closeResultSet(rs);
            }

            log.debug("Method selectReportIdsByFormat() completed successfully");
            log.debug(reportIds.size() + " rows returned");
            return reportIds;
        } catch (Exception e) {
            log.error("Errors occured selecting from ReportFormat: " + e.getMessage());
            log.error("SQL Stmt: \n" + sql.toString());
            throw e;
        }
    }
}
