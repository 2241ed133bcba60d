package com.brinorix.mi.process;
import com.brinorix.data.ScheduleWrapperBean;
import com.brinorix.data.SessionBean;
import com.brinorix.data.TaskScheduleBean;
import com.brinorix.manager.PersonManager;
import com.brinorix.manager.TaskScheduleManager;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ReportViewRltshpBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.data.ViewElementWrapperBean;
import com.brinorix.mi.manager.ReportFieldConverterManager;
import com.brinorix.mi.manager.ReportFieldParameterManager;
import com.brinorix.mi.manager.ReportFieldTemplateManager;
import com.brinorix.mi.manager.ReportHeaderManager;
import com.brinorix.mi.manager.ReportViewRltshpManager;
import com.brinorix.mi.manager.ReportViewSourceManager;
import com.brinorix.mi.util.ViewCache;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.pool.DBType;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.DocumentCache;
import com.brinorix.util.OrgCache;
import com.brinorix.util.i4RequestRegistry;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/** <p> View specific bl </p> */
public class MIViewProcess
{
    private static final Logger logger = Logger.getLogger(MIViewProcess.class);
    private static final String LOCK_CLONING = "LOCK_CLONING";

    /**
     * Reads the column metadata of the view's virtual table SQL through the source connection and
     * fills the available fields and scales, keyed by column name. Connections passed in are left
     * open, and only those created here are disconnected in finally. It returns null on success.
     * On failure it returns a load error only when reportError is true, otherwise null, so in that
     * mode a failure looks the same as success.
     */
    public static ActionErrors loadVirtualColumns(DBAction action, DBAction sourceAction, ViewElementWrapperBean elementWrapper, boolean reportError)
    {
        boolean oActionPassed = false;
        boolean oSourceActionPassed = false;
        int iColumn;
        ResultSet rs = null;
        try
        {
            if (null == action)
            {
                action = new DBAction();
            }
            else
            {
                oActionPassed = true;
            }
            if (null == sourceAction)
            {
                // The source connection is opened from the main action for the view's source id,
                // so the main action must exist first.
                sourceAction = new DBAction(action, elementWrapper.getReportView().getSourceId(), "Load Virtual Columns", false);
            }
            else
            {
                oSourceActionPassed = true;
            }
            DBType oDbType = sourceAction.getDbType();
            // Drops the field list from any earlier load before the columns are read again.
            elementWrapper.setAvailableFields(null);
            rs = selectForMetaData(sourceAction, elementWrapper.getVirtualTableSql());
            ResultSetMetaData metaData = rs.getMetaData();
            int columnCount = metaData.getColumnCount();
            String prefix = null;
            String suffix = null;
            int unknownColumnCount = 0;
            for (iColumn = 1; iColumn <= columnCount; iColumn++)
            {
                // The label is preferred so that SQL aliases become the field names. The physical
                // column name is used only when the driver gives no label.
                String columnName = metaData.getColumnLabel(iColumn);
                if (columnName == null || columnName.length() == 0)
                {
                    columnName = metaData.getColumnName(iColumn);
                }
                int columnType = metaData.getColumnType(iColumn);
                String columnTypeName = metaData.getColumnTypeName(iColumn);
                // map Oracle specific column types onto standard JDBC types
                if (oDbType == DBType.ORACLE)
                {
                    // Oracle DATE carries a time of day, so it is treated as TIMESTAMP to keep the
                    // time part. Oracle NVARCHAR and NVARCHAR2 reported as OTHER are treated as
                    // VARCHAR.
                    switch (columnType)
                    {
                        case java.sql.Types.DATE:
                            columnType = java.sql.Types.TIMESTAMP;
                            break;
                        case java.sql.Types.OTHER:
                            if ("nvarchar".equalsIgnoreCase(columnTypeName) || "nvarchar2".equalsIgnoreCase(columnTypeName))
                            {
                                columnType = java.sql.Types.VARCHAR;
                            }
                            break;
                    }
                }
                String sColumnType = MIReportProcess.getColumnType(columnType, elementWrapper.getReportView().getSourceId(), columnTypeName);
                // Names still empty after the fallback get generated keys numbered among the
                // unnamed columns only. For example, if the third and fifth columns are unnamed
                // they become UnknownName1 and UnknownName2, so neither overwrites the other.
                if (columnName.equals(""))
                {
                    columnName = "UnknownName" + (++unknownColumnCount);
                }
                // A repeated column name replaces the earlier entry in both maps, so the last
                // column with that name wins.
                elementWrapper.getAvailableFields().put(columnName, sColumnType);
                elementWrapper.getFieldScales().put(columnName, new Integer(metaData.getScale(iColumn)));
            }
        }
        catch (Exception e)
        {
            logger.error("Error: " + e);
            e.printStackTrace();
            if (reportError)
            {
                ActionErrors errors = new ActionErrors();
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
                return errors;
            }
            else
            {
                return null;
            }
        }
        finally
        {
            // The result set is closed before its connection is disconnected. Each cleanup step
            // has its own try, so one failure does not skip the steps after it.
            try
            {
                if (rs != null && sourceAction != null)
                {
                    sourceAction.closeResultSet(rs);
                }
            }
            catch (Exception e)
            {
                logger.error(e);
            }
            try
            {
                if (oSourceActionPassed == false && null != sourceAction)
                {
                    sourceAction.disconnect();
                }
            }
            catch (Exception e)
            {
                logger.error(e);
            }
            try
            {
                if (oActionPassed == false && null != action)
                {
                    action.disconnect();
                }
            }
            catch (Exception e)
            {
                logger.error(e);
            }
        }
        return null;
    }

    /**
     * Replaces the contents of the caller's templateMap in place with this view's field templates.
     */
    public static ActionErrors loadViewTemplates(DBAction action, Integer iViewId, Map<Integer, ReportFieldTemplateBean> templateMap)
    {
        boolean oActionPassed = false;
        if (null != action)
        {
            oActionPassed = true;
        }
        logger.debug("Entering loadViewTemplates()");
        try
        {
            if (oActionPassed == false)
            {
                action = new DBAction();
            }
            ReportFieldTemplateManager manager = new ReportFieldTemplateManager();
            Map<Integer, ReportFieldTemplateBean> templates = manager.selectReportFieldTemplates(action, iViewId, null, false);
            logger.debug("Loaded  Views Field Templates: " + templates.size());
            // The map is cleared only after the select succeeds, so a failed select leaves the
            // caller's map unchanged.
            templateMap.clear();
            templateMap.putAll(templates);
        }
        catch (Exception e)
        {
            logger.error("Error: " + e);
            e.printStackTrace();
            ActionErrors errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
            return errors;
        }
        finally
        {
            try
            {
                if (oActionPassed == false && null != action)
                {
                    action.disconnect();
                }
            }
            catch (Exception e)
            {
                logger.error(e);
            }
        }
        logger.debug("loadViewTemplates() completed successfully");
        return null;
    }

    /**
     * The schedule is set to null first, so a view that is not composite, or a composite view with
     * no schedule, ends up with no schedule on the form.
     */
    public static ActionErrors loadViewSchedule(DBAction action, MIForm MIForm)
    {
        boolean oActionPassed = false;
        if (null != action)
        {
            oActionPassed = true;
        }
        logger.debug("Entering loadViewSchedule()");
        try
        {
            if (oActionPassed == false)
            {
                action = new DBAction();
            }
            MIForm.setSwb(null);
            if ("COMPOSITE".equals(MIForm.getRvb().getViewTypeCode()))
            {
                TaskScheduleManager taskScheduleManager = new TaskScheduleManager();
                ArrayList<TaskScheduleBean> taskSchedules = taskScheduleManager.selectTaskSchedules(action, "COMPOSITEVIEW", "VIEWID", MIForm.getRvb().getViewId());
                if (taskSchedules.size() > 0)
                {
                    // When several schedules exist, only the first one is used.
                    TaskScheduleBean taskSchedule = taskSchedules.get(0);
                    ScheduleWrapperBean schedule = new ScheduleWrapperBean(taskSchedule);
                    MIForm.setSwb(schedule);
                }
            }
        }
        catch (Exception e)
        {
            logger.error("Error: " + e);
            e.printStackTrace();
            ActionErrors errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
            return errors;
        }
        finally
        {
            try
            {
                if (oActionPassed == false && null != action)
                {
                    action.disconnect();
                }
            }
            catch (Exception e)
            {
                logger.error(e);
            }
        }
        logger.debug("loadViewSchedule() completed successfully");
        return null;
    }

    /**
     * Stores the spreadsheet view on the form and returns null in every path, including a missing
     * view or an exception. Callers have to check getCsvRvb() for null. A sourceAction passed in
     * is left open, and none is created here.
     */
    public static ActionErrors loadSpreadsheetView(DBAction action, DBAction sourceAction, MIForm form, Integer viewId)
    {
        boolean oActionPassed = false;
        boolean oSourceActionPassed = false;
        if (null != action)
        {
            oActionPassed = true;
        }
        if (null != sourceAction)
        {
            oSourceActionPassed = true;
        }
        logger.debug("Entering loadView()");
        try
        {
            if (oActionPassed == false)
            {
                action = new DBAction();
            }
            ReportViewBean reportViewBean = ViewCache.getInstance().getSpreadsheetReportView(action, viewId);
            // The view is set before the null check, so a missing view also clears any earlier
            // spreadsheet view on the form.
            form.setCsvRvb(reportViewBean);
            if (reportViewBean == null)
            {
                logger.warn("View not found: " + viewId);
                ActionErrors errors = new ActionErrors();
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
            }
        }
        catch (Exception e)
        {
            logger.error("Error: " + e);
            e.printStackTrace();
            ActionErrors errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
            return null;
        }
        finally
        {
            try
            {
                if (oSourceActionPassed == false && null != sourceAction)
                {
                    sourceAction.disconnect();
                }
            }
            catch (Exception e)
            {
                logger.error(e);
            }
            try
            {
                if (oActionPassed == false && null != action)
                {
                    action.disconnect();
                }
            }
            catch (Exception e)
            {
                logger.error(e);
            }
        }
        logger.debug("loadView() completed successfully");
        return null;
    }

    /**
     * Fills the form with the view, its cache period, schedule, source, elements, SQL, templates,
     * last modifier name and security. It returns a load error when the view is missing or any
     * step throws.
     */
    public static ActionErrors loadView(DBAction action, DBAction sourceAction, MIForm form, Integer viewId)
    {
        boolean oActionPassed = false;
        boolean oSourceActionPassed = false;
        if (null != action)
        {
            oActionPassed = true;
        }
        if (null != sourceAction)
        {
            oSourceActionPassed = true;
        }
        logger.debug("Entering loadView()");
        try
        {
            if (oActionPassed == false)
            {
                action = new DBAction();
            }
            ReportViewSourceManager sourceManager = new ReportViewSourceManager();
            ReportFieldConverterManager converterManager = new ReportFieldConverterManager();
            ReportFieldParameterManager parmManager = new ReportFieldParameterManager();

            ViewCache oCache = ViewCache.getInstance();

            ReportViewBean reportViewBean = oCache.getReportView(action, viewId);
            if (reportViewBean == null)
            {
                logger.warn("View not found: " + viewId);
                ActionErrors errors = new ActionErrors();
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
                return errors;
            }
            form.setRvb(reportViewBean);

            int defaultCacheHours = 0;
            if (reportViewBean.getDefaultCachePeriod() != null)
            {
                // The cache period is stored in seconds and shown in whole hours, and integer
                // division drops the remainder. For example, 5400 seconds shows as 1 hour.
                defaultCacheHours = reportViewBean.getDefaultCachePeriod().intValue() / 3600;
            }
            form.setDefaultCache(new Integer(defaultCacheHours));

            // Resets the schedule fields so values from a previously loaded view do not carry over
            // to this one.
            form.setSwb(null);
            form.setStartTime(null);
            form.setDayOfWeek(null);
            form.setMinutes(0);
            if ("COMPOSITE".equals(reportViewBean.getViewTypeCode()))
            {
                TaskScheduleManager taskScheduleManager = new TaskScheduleManager();
                ArrayList<TaskScheduleBean> taskSchedules = taskScheduleManager.selectTaskSchedules(action, "COMPOSITEVIEW", "VIEWID", viewId);
                if (taskSchedules.size() > 0)
                {
                    TaskScheduleBean taskSchedule = taskSchedules.get(0);
                    ScheduleWrapperBean schedule = new ScheduleWrapperBean(taskSchedule);
                    form.setSwb(schedule);
                }
            }

            form.getSwb().setAdvanced(true);

            ReportViewSourceBean reportViewSource = oCache.getSourceBean(action, reportViewBean.getSourceId());

            form.setRvsb(reportViewSource);

            Map elementMap = null;
            Map templateMap = null;
            String viewSQL = null;

            // Elements, SQL and templates are loaded only for relational sources. For any other
            // source the form gets null for all three.
            if (reportViewSource.isRelationalSource())
            {
                if (oSourceActionPassed == false)
                {
                    sourceAction = new DBAction(action, reportViewBean.getSourceId(), "Load View", false);
                }
                elementMap = oCache.getChildElements(action, sourceAction, viewId);
                // These view types keep their SQL as stored text. Procedure views instead load
                // their parameters and call the procedure.
                if ("DRAGANDDROP".equals(reportViewBean.getViewTypeCode()) || "COMPOSITE".equals(reportViewBean.getViewTypeCode()) || "FREEHANDSQL".equals(reportViewBean.getViewTypeCode()))
                {
                    viewSQL = MIViewProcess.loadViewSQL(action, reportViewBean);
                }
                else if ("PROCEDURE".equals(reportViewBean.getViewTypeCode()))
                {
                    // Empty Objects
                    form.getProcedureColumns().clear();
                    form.getProcedureMeta().clear();
                    form.getProcedureParameters().clear();
                    // Load Input Params
                    form.setProcedureParameters(loadProcedureFilters(action, reportViewBean));
                    callStoredProcedure(action, reportViewBean, form);
                }
                templateMap = oCache.getReportFieldTemplates(action, viewId, null, true);
            }

            form.setViewElements(elementMap);
            form.setViewSQL(viewSQL);
            form.setTemplateMap(templateMap);

            // load last modifier name
            if (reportViewBean.getIpLastModifier() != null && !Const.ZERO.equals(reportViewBean.getIpLastModifier()))
            {
                // nameMap keeps names across loads, so the name is looked up only for an id not
                // yet in it. A null or zero id is skipped, and a null name is not stored, so that
                // id is looked up again on the next load.
                if (!form.getNameMap().containsKey(reportViewBean.getIpLastModifier()))
                {
                    PersonManager manager = new PersonManager();
                    String sName = manager.loadName(action, reportViewBean.getIpLastModifier());
                    if (sName != null)
                    {
                        form.getNameMap().put(reportViewBean.getIpLastModifier(), sName);
                    }
                }
            }

            // Any non-null result from loadViewSecurity is replaced by a generic load error, so
            // its own messages never reach the caller.
            ActionErrors errors = loadViewSecurity(form);
            if (errors != null)
            {
                errors = new ActionErrors();
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
                return errors;
            }
        }
        catch (Exception e)
        {
            logger.error("Error: " + e);
            e.printStackTrace();
            ActionErrors errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
            return errors;
        }
        finally
        {
            try
            {
                if (oSourceActionPassed == false && null != sourceAction)
                {
                    sourceAction.disconnect();
                }
            }
            catch (Exception e)
            {
                logger.error(e);
            }
            try
            {
                if (oActionPassed == false && null != action)
                {
                    action.disconnect();
                }
            }
            catch (Exception e)
            {
                logger.error(e);
            }
        }
        logger.debug("loadView() completed successfully");
        return null;
    }

    /**
     * Maps the view's procedure relationships by parent column name. Two entries with the same
     * name keep whichever the iteration reaches last. Errors are thrown to the caller.
     */
    public static HashMap<String, ReportViewRltshpBean> loadProcedureFilters(DBAction action, ReportViewBean reportViewBean) throws Exception
    {
        ReportViewRltshpManager oRltshpMgr = new ReportViewRltshpManager();
        Map<Integer, ReportViewRltshpBean> rltshpMap = oRltshpMgr.selectProcedureRltshps(action, reportViewBean.getViewId());

        HashMap<String, ReportViewRltshpBean> procedureParameters = new HashMap<String, ReportViewRltshpBean>();

        Iterator<ReportViewRltshpBean> iter = rltshpMap.values().iterator();
        while (iter.hasNext())
        {
            ReportViewRltshpBean viewRltshpBean = iter.next();
            procedureParameters.put(viewRltshpBean.getParentColumnName(), viewRltshpBean);
        }

        return procedureParameters;
    }

    /**
     * Resolves the view's SQL text in one of three ways. MDX reports take it from the first report
     * header. Views with a null or zero document id use the inline text. All others decode the
     * stored document as UTF-8. Any failure is logged as a warning and returns null, so null means
     * either no SQL or a failed load.
     */
    public static String loadViewSQL(DBAction action, ReportViewBean form)
    {
        boolean oActionPassed = false;
        if (null != action)
        {
            oActionPassed = true;
        }
        logger.debug("Entering loadViewSQL()");
        try
        {
            if (oActionPassed == false)
            {
                action = new DBAction();
            }
            if ("MDXREPORT".equals(form.getViewTypeCode()))
            {
                ReportHeaderManager headerManager = new ReportHeaderManager();
                ArrayList<Integer> viewIds = new ArrayList<Integer>();
                viewIds.add(form.getViewId());
                Map<Integer, List<ReportHeaderBean>> headerMap = headerManager.selectReportHeaders(action, viewIds);
                List<ReportHeaderBean> headers = headerMap.get(form.getViewId());
                // Only the first header's text is used. A missing header list throws, and the
                // catch turns that into null.
                return (headers.get(0)).getSQLText();
            }
            else if (form.getSQLDocumentId() == null || Const.ZERO.equals(form.getSQLDocumentId()))
            {
                // Text that is only whitespace counts as missing.
                if (form.getSQLText() != null && form.getSQLText().trim().length() > 0)
                {
                    return form.getSQLText();
                }
                else
                {
                    throw new Exception("SQL Document Id is NULL!");
                }
            }
            else
            {
                DocumentCache cache = DocumentCache.getInstance();
                byte[] data = cache.getDocumentData(action, form.getSQLDocumentId());
                if (data == null)
                {
                    throw new Exception("Error loading document data");
                }
                return new String(data, "UTF-8");
            }
        }
        catch (Exception e)
        {
            logger.warn(e);
        }
        finally
        {
            try
            {
                if (oActionPassed == false && null != action)
                {
                    action.disconnect();
                }
            }
            catch (Exception e)
            {
                logger.error(e);
            }
        }
        return null;

    }

    /**
     * Generates sample SQL for the form's view and stores it on the form, without saving or
     * committing anything. Errors from ActionErrorsException are returned unchanged. Other
     * generation failures give error.process, and failures elsewhere give error.process.save.
     */
    public static ActionErrors generateSampleViewSql(DBAction action, DBAction sourceAction, MIForm form, SessionBean sessionBean)
    {
        boolean oActionPassed = false;
        boolean oSourceActionPassed = false;
        if (null != action)
        {
            oActionPassed = true;
        }
        if (null != sourceAction)
        {
            oSourceActionPassed = true;
        }
        logger.debug("Entering generateSampleViewSql()");
        try
        {
            if (oActionPassed == false)
            {
                action = new DBAction();
            }
            if (oSourceActionPassed == false)
            {
                sourceAction = new DBAction(action, form.getRvb().getSourceId(), "Generate Sample View SQL", false);
            }
            // Starts empty rather than null, so the form gets a non-null value once generation
            // returns.
            String viewSQL = "";
            try
            {
                viewSQL = MIReportGeneratorProcess.generateSampleSQL(form.getIpPrimaryOrg(), form.getClientReferenceId(), form.getIpPerson(), form.getRvb().getViewId(), action, sourceAction, null, 0);
            }
            catch (ActionErrorsException e)
            {
                return e.getErrors();
            }
            catch (Exception e)
            {
                logger.error("sql generation failed: " + e, e);
                ActionErrors errors = new ActionErrors();
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
                return errors;
            }
            form.setSampleViewSQL(viewSQL);
        }
        catch (ActionErrorsException e)
        {
            return e.getErrors();
        }
        catch (Exception e)
        {
            logger.error("Error: " + e, e);
            ActionErrors errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
            return errors;
        }
        finally
        {
            try
            {
                if (oSourceActionPassed == false && null != sourceAction)
                {
                    sourceAction.disconnect();
                }
            }
            catch (Exception e)
            {
                logger.error(e);
            }
            try
            {
                if (oActionPassed == false && null != action)
                {
                    action.disconnect();
                }
            }
            catch (Exception e)
            {
                logger.error(e);
            }
        }
        logger.debug("generateSampleViewSql() completed successfully");
        return null;
    }

    public static ActionErrors generateAndSaveViewSQL(DBAction action, DBAction sourceAction, MIForm form, SessionBean sessionBean)
    {
        return generateAndSaveViewSQL(action, sourceAction, form, sessionBean, false);
    }

    /**
     * With preview true, this only generates the SQL and sets it on the form; the cache, the
     * stored SQL and the transaction are untouched. With preview false, it also evicts the cached
     * view, saves the SQL and commits.
     */
    public static ActionErrors generateAndSaveViewSQL(DBAction action, DBAction sourceAction, MIForm form, SessionBean sessionBean, boolean preview)
    {
        boolean oActionPassed = false;
        boolean oSourceActionPassed = false;
        if (null != action)
        {
            oActionPassed = true;
        }
        if (null != sourceAction)
        {
            oSourceActionPassed = true;
        }
        logger.debug("Entering generateAndSaveViewSQL()");
        String viewSQL = null;
        try
        {
            if (oActionPassed == false)
            {
                action = new DBAction();
            }
            if (oSourceActionPassed == false)
            {
                sourceAction = new DBAction(action, form.getRvb().getSourceId(), "Generate and Save View SQL", false);
            }
            if (preview == false)
            {
                // Eviction happens before generation, so the cached view is dropped even if
                // generation or saving fails later.
                ViewCache.getInstance().removeView(form.getRvb().getViewId());
            }
            // generateViewSQL may throw ActionErrorsException
            try
            {
                viewSQL = MIReportGeneratorProcess.generateViewSQL(form.getIpPrimaryOrg(), form.getClientReferenceId(), form.getIpPerson(), form.getRvb().getViewId(), action, sourceAction, true, null, false, -1);
            }
            catch (ActionErrorsException e)
            {
                return e.getErrors();
            }
            catch (Exception e)
            {
                logger.error("sql generation failed: " + e, e);
                ActionErrors errors = new ActionErrors();
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
                return errors;
            }
            // Null SQL is not saved but is still set on the form.
            if (viewSQL != null && preview == false)
            {
                ActionErrors errors = saveViewSQL(action, form.getRvb(), sessionBean, viewSQL);
                if (errors != null)
                {
                    return errors;
                }
            }

            form.setViewSQL(viewSQL);
            // Commits only a connection opened here; a passed-in action is left for the caller to
            // commit.
            if (preview == false && oActionPassed == false)
            {
                action.commit();
            }
        }
        catch (ActionErrorsException e)
        {
            return e.getErrors();
        }
        catch (Exception e)
        {
            logger.error("Error: " + e, e);
            ActionErrors errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
            return errors;
        }
        finally
        {
            try
            {
                if (oSourceActionPassed == false && null != sourceAction)
                {
                    sourceAction.disconnect();
                }
            }
            catch (Exception e)
            {
                logger.error(e);
            }
            try
            {
                if (oActionPassed == false && null != action)
                {
                    action.disconnect();
                }
            }
            catch (Exception e)
            {
                logger.error(e);
            }
        }
        logger.debug("generateAndSaveViewSQL() completed successfully");
        return null;
    }

    /**
     * Returns null early in three cases: the session has SKIPSCHEMACHECK, the org parameter
     * CHECKSCHEMAFORUSER is not "TRUE" (ignoring case), or the view is not DRAGANDDROP. Without a
     * session bean it falls back to the current request's session.
     */
    public static ActionErrors listInaccessibleFieldsForView(DBAction action, DBAction sourceAction, Integer viewId, HashSet<Integer> inaccessibleFieldIds, SessionBean sessionBean)
    {
        if (sessionBean == null)
        {
            sessionBean = i4RequestRegistry.getInstance().getCurrentSessionBean();
        }
        if (sessionBean != null && sessionBean.hasFunction("SKIPSCHEMACHECK"))
        {
            return null;
        }
        boolean bUserSchemaCheckEnabled = false;
        try
        {
            OrgCache oCache = OrgCache.getInstance();
            String sParmValue = oCache.getOrgParm(Const.UNO, "CHECKSCHEMAFORUSER");
            if (sParmValue != null && sParmValue.equalsIgnoreCase("TRUE"))
            {
                bUserSchemaCheckEnabled = true;
            }
            // This early return is inside the try. If reading the parameter throws, the method
            // carries on with the check instead of skipping it.
            if (!bUserSchemaCheckEnabled)
            {
                return null;
            }
        }
        catch (Exception e)
        {
            logger.error("Could not load OrgCache!");
            e.printStackTrace();
        }

        boolean oActionPassed = false;
        boolean oSourceActionPassed = false;
        if (null != action)
        {
            oActionPassed = true;
        }
        if (null != sourceAction)
        {
            oSourceActionPassed = true;
        }

        logger.debug("Entering listInaccessibleFieldsForView()");
        ViewCache oViewCache = ViewCache.getInstance();
        ReportViewBean oReportViewBean = oViewCache.getReportView(action, viewId);
        // Only drag-and-drop views have their fields checked.
        if (oReportViewBean.getViewTypeCode().equals("DRAGANDDROP") == false)
        {
            return null;
        }

        Collection<ReportFieldTemplateBean> oReportFieldTemplates = oViewCache.getReportFieldTemplates(action, viewId, null, true, true).values();
        return listInaccessibleFieldsFromList(action, sourceAction, viewId, oReportFieldTemplates, inaccessibleFieldIds);
    }
}
