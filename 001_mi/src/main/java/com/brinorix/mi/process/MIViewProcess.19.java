package com.brinorix.mi.process;
import com.brinorix.data.SessionBean;
import com.brinorix.manager.SeqManager;
import com.brinorix.mi.data.ReportAssociateBean;
import com.brinorix.mi.data.ReportAssociateFieldBean;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.manager.ChartFieldManager;
import com.brinorix.mi.manager.ChartManager;
import com.brinorix.mi.manager.ReportFieldManager;
import com.brinorix.mi.manager.ReportFieldTemplateManager;
import com.brinorix.mi.manager.ReportFilterManager;
import com.brinorix.mi.manager.ReportFormatManager;
import com.brinorix.mi.manager.ReportViewManager;
import com.brinorix.mi.olap.OlapException;
import com.brinorix.mi.olap.XMLAAction;
import com.brinorix.mi.util.ViewCache;
import com.brinorix.pool.DBType;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.i4DateTime;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.olap4j.CellSet;
import org.olap4j.CellSetAxis;
import org.olap4j.Position;
import org.olap4j.mdx.IdentifierNode;
import org.olap4j.metadata.Member;

public class MIViewProcess {

    private static final Logger logger = Logger.getLogger(MIViewProcess.class);
    private static final String lockCloningKey = "LOCK_CLONING";

    /**
     * Rebuilds the view, field templates and fields of an MDX report from its MDX text. Returns
     * null on success, otherwise the errors to show. When actionExtern is null, this method opens,
     * commits and disconnects its own DBAction. Otherwise commit and disconnect are left to the
     * caller. An early error return never commits.
     */
    public static ActionErrors generateViewForMDXReport(DBAction actionExtern, SessionBean sBean, ReportWrapperBean reportWrapperBean) {
        boolean removedFields = false;

        DBAction action = null;

        try {
            if (actionExtern != null) {
                action = actionExtern;
            } else {
                action = new DBAction();
            }

            GregorianCalendar gmtCal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));

            ReportViewBean reportView = reportWrapperBean.getReportView();
            // With no view yet, a LOCKED MDXREPORT view is inserted and the report header is saved
            // pointing at it.
            if (reportView == null) {
                reportView = new ReportViewBean();

                reportView.setViewName(null);
                reportView.setViewDescription("MDX Report");
                reportView.setViewStatusCode("LOCKED");
                reportView.setSourceId(reportWrapperBean.getSource().getSourceId());

                reportView.setViewTypeCode("MDXREPORT");
                reportView.setEBChangeStat((byte) 2);

                ReportViewManager vm = new ReportViewManager();

                reportView.setViewId(SeqManager.getNextObjectiveId(action));
                reportView.setCreationDate(i4DateTime.getAsSQLDate(gmtCal));
                reportView.setIpCreator(reportWrapperBean.getReportHeader().getIpLastModifier());
                reportView.setIpLastModifier(reportWrapperBean.getReportHeader().getIpLastModifier());
                reportView.setLastModifiedGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(gmtCal));
                reportView.setLastModifiedDate(i4DateTime.getAsSQLDate(gmtCal));
                reportView.setLastModifiedTime(i4DateTime.getTimeInSeconds(gmtCal));
                reportView.setPublishUUID(UUID.randomUUID().toString());

                vm.insertReportView(action, reportView);

                reportWrapperBean.getReportHeader().setViewId(reportView.getViewId());
                reportWrapperBean.setReportView(reportView);
                ActionErrors error = ReportHeaderProcess.saveReportHeader(action, reportWrapperBean.getReportHeader(), sBean.getPrsnBean().getIpPerson());
                if (error != null) {
                    return error;
                }
            } else if (!(reportView.getViewId().equals(reportWrapperBean.getReportHeader().getViewId()))) {
                reportView = ViewCache.getInstance().getReportView(null, reportWrapperBean.getReportHeader().getViewId());
                reportWrapperBean.getReportHeader().setViewId(reportView.getViewId());
                reportWrapperBean.setReportView(reportView);
                ActionErrors error = ReportHeaderProcess.saveReportHeader(action, reportWrapperBean.getReportHeader(), sBean.getPrsnBean().getIpPerson());
                if (error != null) {
                    return error;
                }
            }

            ActionErrors errors = saveViewMDX(action, reportView, sBean, reportWrapperBean.getReportHeader().getSQLText());
            if (errors != null) {
                return errors;
            }

            logger.debug("Retreiving MetaData from SQL Statement");
            String sql = reportWrapperBean.getReportHeader().getSQLText();
            boolean columnar = "PIVOT".equals(reportWrapperBean.getReportHeader().getDataOutputCode()) ? true : false;
            Map queryMetaData = null;
            try {
                queryMetaData = buildFieldsFromMdx(action, reportWrapperBean.getSource(), sql, reportView.getViewId(), reportWrapperBean.getReportHeader().getReportId(), columnar);
            } catch (OlapException oe) {
                logger.error(oe, oe);
                ActionErrors errReturn = new ActionErrors();
                errReturn.add("org.apache.struts.action.GLOBAL_MESSAGE",
                               new ActionError("error.internal"));
                return errReturn;
            } catch (ActionErrorsException ae) {
                return ae.getErrors();
            }

            ReportFieldTemplateManager rftm = new ReportFieldTemplateManager();
            Map rftMap = new HashMap();
            Map fields = new HashMap();

            Map oldReportFieldTemplates = reportWrapperBean.getReportFieldTemplates();

            logger.info("Deleting ReportFieldTemplates for MDX View " + reportView.getViewId() + " before regeneration.");
            // All templates of the view are dropped before the regenerated ones are inserted, so
            // template ids from an earlier run no longer exist after this point.
            rftm.deleteReportFieldTemplates(action, reportView.getViewId(), null);
            for (ReportFieldTemplateBean rft : (List<ReportFieldTemplateBean>) queryMetaData.get("REPORTFIELDTEMPLATES")) {
                rftMap.put(rft.getFieldTemplateId(), rft);
                rftm.insertReportFieldTemplate(action, rft);

                rft.resetEBChangeStat();
            }

            List<ReportFieldBean> metaFields = (List<ReportFieldBean>) queryMetaData.get("REPORTFIELDS");
            int j = 0;
            // New template ids never equal the old ones, so old fields are matched to the
            // regenerated templates by column name (the member or level unique name). A matching
            // old field is pointed at the new template id, and the new field is marked 1 so it is
            // updated rather than inserted.
            for (ReportFieldBean field : metaFields) {
                ReportFieldTemplateBean item = (ReportFieldTemplateBean) rftMap.get(field.getFieldTemplateId());
                boolean found = false;
                for (ReportFieldBean preRf : reportWrapperBean.getFields().values()) {
                    ReportFieldTemplateBean oldItem = (ReportFieldTemplateBean) oldReportFieldTemplates.get(preRf.getFieldTemplateId());
                    if (oldItem == null) {
                        continue;
                    }
                    if (oldItem.getColumnName().equals(item.getColumnName())) {
                        preRf.setFieldTemplateId(item.getFieldTemplateId());
                        fields.put(field.getFieldId(), field);
                        field.setEBChangeStat((byte) 1);
                        found = true;
                    }
                }
                // An unmatched new field keeps the change status it was built with.
                if (!found) {
                    fields.put(field.getFieldId(), field);
                }
            }

            // Fields that an appended child report depends on are kept even when no regenerated
            // template matches them.
            for (ReportFieldBean oldField : reportWrapperBean.getFields().values()) {
                if (reportWrapperBean.getAppendChildReportId(oldField.getFieldId()) != null) {
                    fields.put(oldField.getFieldId(), oldField);
                }
            }

            reportWrapperBean.setReportFieldTemplates(rftMap);

            ReportFieldManager rfm = new ReportFieldManager();
            ReportFormatManager rfm2 = new ReportFormatManager();
            ReportFilterManager rfm3 = new ReportFilterManager();

            ChartManager chartManager = new ChartManager();
            ChartFieldManager chartFieldManager = new ChartFieldManager();

            // Now go through the current fields and delete those that the template could not be cloned
            // to.
            for (Iterator it = reportWrapperBean.getFields().values().iterator(); it.hasNext(); ) {
                ReportFieldBean rf = (ReportFieldBean) it.next();

                // If we could not interpret the old field template from which it was created
                // delete this field
                if (!rftMap.containsKey(rf.getFieldTemplateId())) {
                    // Old fields that matched were already pointed at a new template id, so only
                    // unmatched fields reach this branch; they are deleted together with their
                    // formats.
                    rfm.deleteReportField(action, rf.getReportId(), rf.getFieldId());
                    rfm2.deleteReportFormats(action, rf.getReportId(), "REPORTFIELD", rf.getFieldId());

                    it.remove();
                    removedFields = true;
                }
            }
            // This must follow the deletion loop above, which walks the old field map.
            reportWrapperBean.setFields(fields);
            for (ReportFieldBean field : reportWrapperBean.getFields().values()) {
                // Status 2 inserts the field and 1 only updates its template id; any other status
                // writes nothing. Every status is reset afterwards.
                if (2 == field.getEBChangeStat()) {
                    rfm.insertReportField(action, field);
                } else if (1 == field.getEBChangeStat()) {
                    rfm.updateFieldTemplateId(action, field);
                }
                field.resetEBChangeStat();
            }

            // Removing any field drops every chart and chart field of the report, both stored and
            // in memory.
            if (removedFields) {
                chartManager.deleteAllChartsForReport(action, reportWrapperBean.getReportHeader().getReportId());
                chartFieldManager.deleteAllChartFieldsForReport(action, reportWrapperBean.getReportHeader().getReportId());
                reportWrapperBean.removeCharts();
            }

            // Fix any sub-queries that may have become invalid.
            List<ReportAssociateBean> rasRemove = new ArrayList<ReportAssociateBean>();
            for (ReportAssociateBean ra : reportWrapperBean.getSubQueryList()) {
                boolean remove = false;
                for (ReportAssociateFieldBean raf : ra.getReportAssociateFields()) {
                    if (!reportWrapperBean.getFields().containsKey(raf.getParentFieldId())) {
                        remove = true;
                        break;
                    }
                }
                if (remove) {
                    rasRemove.add(ra);
                }
            }

            for (ReportAssociateBean ra : rasRemove) {
                errors = ReportDataProcess.deleteSubQuery(action, reportWrapperBean, ra,
                                                          (ReportWrapperBean) reportWrapperBean.getRelatedReports().get(ra.getChildReportId()), sBean.getPrsnBean().getIpPerson());
                if (errors != null) {
                    return errors;
                }
            }

            // Commit only when this method created the action; a caller-supplied action stays
            // uncommitted.
            if (actionExtern == null) {
                action.commit();
            }

            return null;
        } catch (Exception x) {
            logger.error("Error: " + x);
            x.printStackTrace();
            ActionErrors errReturn = new ActionErrors();
            errReturn.add("org.apache.struts.action.GLOBAL_MESSAGE",
                           new ActionError("error.process.load"));
            return errReturn;
        } finally {
            try {
                // Only an action created by this method is disconnected.
                if (actionExtern == null && action != null) {
                    action.disconnect();
                }
            } catch (Exception x) {
                logger.error(x);
            }
        }
    }

    /**
     * Runs the MDX and returns two lists under REPORTFIELDTEMPLATES and REPORTFIELDS. Entry k of
     * one list belongs to entry k of the other. Field ids and sort orders both count up from 1
     * across all axes, so they are equal. For example, 2 measures on the first axis and 1
     * dimension slot on the next give ids 1, 2 and 3.
     */
    private static Map<String, Object> buildFieldsFromMdx(DBAction action, ReportViewSourceBean viewSource, String mdx, Integer viewId, Integer reportId, boolean columnarReport) throws OlapException, ActionErrorsException {

        XMLAAction dla = null;
        CellSet cellSet = null;
        HashSet allFieldsSeen = null;
        logger.debug("Entering runMDX()");

        try {
            dla = new XMLAAction(action, viewSource.getSourceId(), "Source connection for getQueryMetaDataMDX");

            logger.debug("Running Report MDX: " + mdx);
            //Actually execute the query
            cellSet = dla.executeQuery(mdx);

            CellSetAxis axis;
            Position pos;

            List<ReportFieldTemplateBean> reportFieldTemplates = new ArrayList<ReportFieldTemplateBean>();
            List<ReportFieldBean> reportFields = new ArrayList<ReportFieldBean>();
            int counter = 1;
            int przRank = 1;
            Member member;
            allFieldsSeen = new HashSet();
            for (Iterator it = cellSet.getAxes().iterator(); it.hasNext(); ) {
                axis = (CellSetAxis) it.next();
                //For each row and column

                if (axis.getPositionCount() == 0) {
                    continue;
                }

                // The member layout of the first position decides what each slot is; later
                // positions are read with the same slot index i.
                pos = (Position) axis.getPositions().get(0);
                List<Member> mems = pos.getMembers();
                for (int i = 0; i < mems.size(); i++) {
                    member = mems.get(i);

                    // A failed lookup is swallowed and the member stays UNKNOWN, which then counts
                    // as a metric below.
                    if (member.getMemberType() == Member.Type.UNKNOWN) {
                        // An unknown member may resolve to a member of the cube;
                        // if so, use that member instead.
                        try {
                            Member m = cellSet.getMetaData().getCube().lookupMember(
                                              IdentifierNode.parseIdentifier(member.getUniqueName()).getSegmentList());
                            if (m != null) {
                                member = m;
                            }
                        } catch (Exception x) {
                            // If we can't lookup the member, leave as is.
                        }
                    }

                    boolean isMetric = false;
                    // MEASURE, FORMULA and any member still UNKNOWN after the lookup count as
                    // metrics; every other type is a dimension.
                    switch (member.getMemberType()) {
                    case MEASURE:
                        isMetric = true;
                        break;
                    case FORMULA:
                        isMetric = true;
                        break;
                    case UNKNOWN:
                        isMetric = true;
                        break;
                    }

                    Member posMember;
                    String memberName;
                    if (isMetric) {

                        // Duplicates on a metric slot are found by unique name, per axis and per
                        // member slot. For example, 2 measures crossed with 3 row members give 6
                        // positions on the axis but only 2 fields.
                        HashSet seenMembers = new HashSet();
                        for (int j = 0; j < axis.getPositionCount(); j++) {
                            posMember = axis.getPositions().get(j).getMembers().get(i);

                            memberName = posMember.getUniqueName();
                            if (seenMembers.contains(memberName)) {
                                continue;
                            }

                            seenMembers.add(memberName);
                            logger.debug("Found metric field " + posMember.getUniqueName() + " on axis " +
                                          axis.getAxisOrdinal().axisOrdinal() + ", position " + j +
                                          ", member " + i);

                            // We don't have a field template - auto-generate it
                            ReportFieldTemplateBean rft2 = new ReportFieldTemplateBean();
                            rft2.setColumnName(posMember.getUniqueName());
                            rft2.setGroupCode("FILTER");
                            rft2.setRefRltshpTypeCode("MDXFIELD");

                            rft2.setShortDescription(posMember.getCaption());
                            rft2.setLongDescription(rft2.getShortDescription());
                            rft2.setFieldTypeCode("MEASURE");
                            rft2.setStatusCode("OPEN");

                            rft2.setDisplayPermitted(Boolean.TRUE);
                            rft2.setCalculationPermitted(Boolean.TRUE);
                            rft2.setGroupingPermitted(Boolean.FALSE);
                            rft2.setSortPermitted(Boolean.TRUE);
                            rft2.setDrillAnywherePermitted(Boolean.FALSE);
                            rft2.setRestrictBySourceFilter(Boolean.FALSE);

                            rft2.setAccessCode("GLOBAL");
                            rft2.setCustomDataType("com.brinorix.mi.custom.format.NumericFormatter");
                            rft2.setViewId(viewId);
                            rft2.setConvertedDataType("NUMERIC");
                            rft2.setDataTypeCode("DECIMAL");

                            try {
                                // A failure here becomes an OlapException, which the caller
                                // reports as error.internal.
                                rft2.setFieldTemplateId(MIViewProcess.getNextFieldTemplateId(action));
                                rft2.setFieldUUID(UUID.randomUUID().toString());
                            } catch (Exception x) {
                                throw new OlapException("Failed assigning field template id", x);
                            }

                            // Create an initial field for placing on the report.
                            ReportFieldBean rf = new ReportFieldBean();
                            rf.setReportId(reportId);
                            rf.setSortOrder(reportFields.size() + 1);

                            rf.setOutputLocationCode("COLUMN");

                            rf.setFieldTypeCode("MEASURE");
                            rf.setFieldId(counter++);
                            rf.setFieldTemplateId(rft2.getFieldTemplateId());
                            rf.setCustomDataType("com.brinorix.mi.custom.format.NumericFormatter");
                            rf.setConvertedDataType("NUMERIC");
                            reportFieldTemplates.add(rft2);
                            reportFields.add(rf);
                        }
                    } else {

                        // A dimension slot yields one field per level, not per member, so only the
                        // first position's member is used.
                        memberName = member.getLevel().getUniqueName();
                        logger.debug("Found dimension field " + member.getLevel().getUniqueName() + " on axis " +
                                      axis.getAxisOrdinal().axisOrdinal() + ", member " + i);

                        // We don't have a field template - auto-generate it
                        ReportFieldTemplateBean rft2 = new ReportFieldTemplateBean();
                        rft2.setColumnName(member.getLevel().getUniqueName());
                        rft2.setGroupCode("FILTER");
                        rft2.setRefRltshpTypeCode("MDXFIELD");

                        rft2.setShortDescription(member.getLevel().getCaption());
                        rft2.setLongDescription(rft2.getShortDescription());
                        rft2.setFieldTypeCode("DIMENSION");
                        rft2.setStatusCode("OPEN");

                        rft2.setDisplayPermitted(Boolean.TRUE);
                        rft2.setCalculationPermitted(Boolean.FALSE);
                        rft2.setGroupingPermitted(Boolean.FALSE);
                        rft2.setSortPermitted(Boolean.TRUE);

                        rft2.setAccessCode("GLOBAL");
                        rft2.setCustomDataType("com.brinorix.mi.custom.format.TextFormatter");
                        rft2.setViewId(viewId);
                        rft2.setConvertedDataType("TEXT");
                        rft2.setDataTypeCode("VARCHAR");

                        try {
                            rft2.setFieldTemplateId(MIViewProcess.getNextFieldTemplateId(action));
                            rft2.setFieldUUID(UUID.randomUUID().toString());
                        } catch (Exception x) {
                            throw new OlapException("Failed assigning field template id", x);
                        }

                        // Create an initial field for placing on the report.
                        ReportFieldBean rf = new ReportFieldBean();
                        rf.setReportId(reportId);
                        rf.setSortOrder(reportFields.size() + 1);
                        rf.setOutputLocationCode("COLUMN");
                        rf.setFieldTypeCode("DIMENSION");
                        rf.setFieldId(counter++);
                        rf.setFieldTemplateId(rft2.getFieldTemplateId());
                        rf.setCustomDataType("com.brinorix.mi.custom.format.TextFormatter");
                        rf.setConvertedDataType("TEXT");

                        reportFieldTemplates.add(rft2);
                        reportFields.add(rf);

                    }

                }
            }

            Map<String, Object> data = new HashMap<String, Object>();
            data.put("REPORTFIELDTEMPLATES", reportFieldTemplates);
            data.put("REPORTFIELDS", reportFields);
            return data;
        } finally {
            try {
                if (dla != null) {
                    dla.disconnect();
                }
            } catch (Exception x) {
                logger.error(x);
            }

        }
    }


    /**
     * Keys in existing are assumed to be upper case. The candidate is returned unchanged if free;
     * otherwise digits 1 to 99 are appended. For example, "Sales" with SALES and SALES1 taken
     * gives "Sales2". Returns null when all 99 are taken.
     */
    private static String makeUniqueKey(Map existing, String candidate) {
        if (!existing.containsKey(candidate.toUpperCase())) {
            return candidate;
        }

        for (int i = 1; i < 100; i++) {
            String key = candidate + i;
            if (!existing.containsKey(key.toUpperCase())) {
                return key;
            }
        }

        return null; // if unable to generate, punt.
    }

    /**
     * Describes the result columns of sql. RESULT is OK with a 1-based COLUMNS list, or ERROR with
     * ERROR and EXCEPTION set. NUMFILTERS is always present.
     */
    static Map getQueryColumnMetadata(DBAction action, String sql, boolean warnNoParam) {

        ResultSet rs = null;
        Map returnMap = new HashMap();
        // Let's set a default of zero no matter what happens.  This will be overridden
        // if the query successfully parses.
        returnMap.put("NUMFILTERS", Const.ZERO);
        try {

            // The connection is switched to read-only before the query runs and is not switched
            // back here.
            if (!action.getJdbcConnection().isReadOnly()) {
                action.getJdbcConnection().setReadOnly(true);
            }

            rs = selectForMetaData(action, sql);
            ResultSetMetaData rsmd = rs.getMetaData();
            ArrayList columns = new ArrayList();
            HashMap column = null;
            String ct = null;
            int i = 0;
            DBType dbType = action.getDbType();

            for (i = 1; i <= rsmd.getColumnCount(); i++) {
                column = new HashMap();
                column.put("COLUMN_NAME", rsmd.getColumnName(i));
                column.put("COLUMN_LABEL", rsmd.getColumnLabel(i));

                ct = rsmd.getColumnTypeName(i);
                int type = rsmd.getColumnType(i);

                if (dbType == DBType.ORACLE) {

                    // On Oracle, report DATE columns as TIMESTAMP and
                    // nvarchar/nvarchar2 columns as VARCHAR.
                    switch (type) {
                    case java.sql.Types.DATE: {
                            type = java.sql.Types.TIMESTAMP;
                            break;
                        }
                    case java.sql.Types.OTHER: {
                            if ("nvarchar".equalsIgnoreCase(ct) ||
                                "nvarchar2".equalsIgnoreCase(ct)) {
                                type = java.sql.Types.VARCHAR;
                            }
                            break;
                        }
                    }

                }

                // The stored type is the value after the Oracle mapping, not the raw driver type.
                column.put("COLUMN_TYPE", new Integer(type));
                column.put("COLUMN_PRECISION", new Integer(rsmd.getPrecision(i)));
                column.put("COLUMN_SCALE", new Integer(rsmd.getScale(i)));
                column.put("COLUMN_INDEX", new Integer(i));
                columns.add(column);

            }

            returnMap.put("COLUMNS", columns);
            returnMap.put("RESULT", "OK");


        } catch (Exception x) {
            returnMap.put("RESULT", "ERROR");
            // The cause's message is preferred because it is usually the driver's own text.
            if (x.getCause() == null) {
                returnMap.put("ERROR", x.getMessage());
            } else {
                returnMap.put("ERROR", x.getCause().getMessage());
            }
            returnMap.put("EXCEPTION", x);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
            } catch (Exception x) {
                logger.error(x);
            }
        }
        return returnMap;
    }

    /**
     * Builds a FILTERS list with one entry per parameter, numbered from 1 to paramCount. Returns
     * false if any parameter's type cannot be resolved or anything throws. In that case FILTERS is
     * not stored, though FILTERINFOUSED may already be.
     */
    private static boolean fillParameterMetadata(PreparedStatement stmt, Map returnMap, Map parameterMap, int paramCount, DBType dbtype) {
        try {
            ParameterMetaData pmd = null;
            try {
                pmd = stmt.getParameterMetaData();
                // METADATAPARAMETERCOUNT is only recorded; the loop always runs to paramCount.
                returnMap.put("METADATAPARAMETERCOUNT", new Integer(pmd.getParameterCount()));
            } catch (Exception x) {
                // Parameter metadata is optional; the filter types below are used instead.
            }

            HashMap filter = null;
            String ct = null;
            int type = 0;
            int i = 0, j = 0;
            ArrayList filters = new ArrayList();
            for (i = 1; i <= paramCount; i++) {
                filter = new HashMap();
                filter.put("INDEX", new Integer(i));

                type = 0;
                try {
                    if (pmd != null) {
                        type = pmd.getParameterType(i);
                    }
                } catch (Exception x) {
                    // Fall back to the filter type information below.
                }

                // On Sybase IQ the driver's parameter type is discarded, so the filter types are
                // always used.
                if (dbtype == DBType.SYBASE_IQ) {
                    type = 0;
                }
                
                // A type of 0 means no driver type is available. The type then comes from the
                // FILTER|i|TYPE entry of parameterMap, and FILTERINFOUSED is set.
                if (type == 0) {
                    returnMap.put("FILTERINFOUSED", "TRUE");
                    ct = (String) parameterMap.get("FILTER|" + i + "|TYPE");
                    if ("TEXT".equals(ct)) {
                        type = java.sql.Types.VARCHAR;
                    } else if ("NUMERIC".equals(ct)) {
                        type = java.sql.Types.DECIMAL;
                    } else if ("BOOLEAN".equals(ct)) {
                        type = java.sql.Types.BOOLEAN;
                    } else if ("DATE".equals(ct)) {
                        type = java.sql.Types.DATE;
                    } else if ("TIME".equals(ct)) {
                        type = java.sql.Types.TIME;
                    } else if ("TIMESTAMP".equals(ct)) {
                        type = java.sql.Types.TIMESTAMP;
                    } else {
                        // Unknown parameter type.
                        return false;
                    }
                }

                filter.put("COLUMN_TYPE", new Integer(type));
                filters.add(filter);
            }
            returnMap.put("FILTERS", filters);
        } catch (Exception x) {
            return false;
        }
        return true;
    }
}
