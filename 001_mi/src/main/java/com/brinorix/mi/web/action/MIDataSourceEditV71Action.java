/*
 * Handles every button on the data source edit page, as a Struts action. It first checks the
 * licence, the logon and the transaction token, in that order, and changes nothing until all three
 * pass. It then copies the checkbox flags and the "SOURCEPARAMETER_" fields into the form, and
 * dispatches on the "action" request parameter. The branches test a connection and load its
 * tables, save the source, manage the stored password, reset the connection settings, or return to
 * the admin console. The MIForm carries state between these steps: the source bean, the connection
 * metadata, the result map, the search results and the available-table map. Most paths end by
 * saving a new token and forwarding to the mapping named by the action string, which each branch
 * rewrites.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.AccessLevelBean;
import com.brinorix.data.EntityBean;
import com.brinorix.data.SessionBean;
import com.brinorix.data.TaskScheduleBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.data.ReportViewSourceParameterBean;
import com.brinorix.mi.interfaces.UserInputParameters.Parameter;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.thirdparty.interfaces.AbstractDataSet;
import com.brinorix.mi.thirdparty.interfaces.ScheduleDefinition;
import com.brinorix.mi.util.ThirdPartySourceList;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.pool.DBConnectionManager;
import com.brinorix.pool.DBConnectionManager.PoolStatus;
import com.brinorix.pool.DBType;
import com.brinorix.pool.JDBCMetaData;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.Const;
import com.brinorix.util.LicenceControl;
import com.brinorix.util.OrgCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Category;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Stateless Struts action. All per-request state lives in the request, the session and the MIForm
 * passed to execute, and only the static logger is shared between calls.
 */
public final class MIDataSourceEditV71Action extends Action
{

    /** The CVS revision id. */
    private static final String cvsRevisionId = "$Id: MIDataSourceEditV71Action.java,v 1.53 2014/06/19 04:10:55 devuser Exp $";

    /** Apache Log4J Category instance. */
    static Category logger = Category.getInstance(MIDataSourceEditV71Action.class.getName());

    /**
     * This method fires the action, returning an action forward object.
     *
     * @param mapping
     *            the action mapping instance
     * @param form
     *            the form instance
     * @param request
     *            the HTTP servlet request
     * @param response
     *            the HTTP servlet response
     *
     * @return the action forward
     *
     * @throws IOException
     *             if an I/O error occurs
     * @throws ServletException
     *             if a servlet exception occurs
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        // A null value in errors or newErrors means success. Each call to the process layer below
        // is followed by a null check, and a non-null value is saved to the request before a
        // forward.
        ActionErrors errors = null;
        ActionErrors newErrors = null;
        ArrayList<Map<String, Object>> tableList = null;
        HttpSession session = request.getSession(); // New or existing session
        logger.info("MIDataSourceEditV71Action entered");
        // Starts false and becomes true when the licence singleton cannot be obtained or reports
        // itself invalid. It only changes which logon check runs next.
        boolean licInvalid = false;
        int currPersonId = 0;

        LicenceControl licenceControl = null;

        try
        {
            // getInstance may throw. The exception is swallowed and recorded only through
            // licInvalid.
            licenceControl = LicenceControl.getInstance();
        }
        catch (Exception ex)
        {
            licInvalid = true;
        }

        if (licenceControl.isValid()!=true)
        {
            licInvalid = true;
        }


        /*
         * Gather the following objects, if they don't exist, they will be created
         */
        SessionBean sessionData = (SessionBean) session.getAttribute("SessionData");
        // A missing session bean is replaced by a fresh one. The fresh bean is not stored in the
        // session here, so the logon check below works on an empty bean.
        if (sessionData == null)
        {
            sessionData = new SessionBean();
        }

        String destination = null;

        // With an invalid licence, checkLogon is called with true. Otherwise checkLogonFunction
        // also requires the current role to hold the "MIREPORT" function. In both cases a non-null
        // result is a path the user must be sent to.
        if (licInvalid)
        {
            destination = AuthUtil.checkLogon(sessionData, request, true); // Forces the user to be redirected to license.jsp
        }
        else
        {
            destination = AuthUtil.checkLogonFunction(sessionData, request, "MIREPORT");
        }
        if (destination != null)
        {
            // Copies any errors gathered on the session bean into the request, so the redirected
            // page can show them. The forward is created with redirect false, so the request is
            // forwarded and not redirected.
            saveErrors(request, sessionData.getErrors());
            ActionForward logonForward = new ActionForward(destination, false);
            return logonForward;
        }

        /* Make sure this request is being sent to the correct URL, and was not re-sent from the history */
        if (!isTokenValid(request))
        {
            // On a stale or repeated submission the error is recorded. The token is reset and then
            // saved again, so the next submit from the input page is accepted. Control returns to
            // the mapping's input page before any form value is touched.
            ActionErrors transactionErrors = new ActionErrors();
            transactionErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.transaction.token"));
            saveErrors(request, transactionErrors);

            resetToken(request);
            saveToken(request);
            return (new ActionForward(mapping.getInput()));
        }

        MIForm dataSourceForm = (MIForm) form;
        // Selects the branch below. After dispatch the same variable is reused as the name of the
        // forward looked up at the end, which is why many branches overwrite it.
        String action = request.getParameter("action");
        logger.debug("==> Requested action: " + action);

        // If it's a direct broadcast...
        Boolean isBroadcast = new Boolean(request.getParameter("broadcastChk"));
        // new Boolean(String) is true only for a non-null value equal to "true", ignoring case. An
        // unticked checkbox sends no parameter, which gives null and therefore false. Slot 1 takes
        // broadcastChk and slot 2 takes subscribeChk.
        dataSourceForm.getRvsb().setPermitted(1, isBroadcast);

        Boolean isSubscription = new Boolean(request.getParameter("subscribeChk"));
        dataSourceForm.getRvsb().setPermitted(2, isSubscription);


        //Loop thru form and check for parameters
        Map paramMap = request.getParameterMap();
        Set keys = paramMap.keySet();


        Iterator iter = keys.iterator();


        while (iter.hasNext())
        {
            String currKey = (String) iter.next();

            // The prefix "SOURCEPARAMETER_" is 16 characters long, so substring(16) leaves the
            // bare name. For example, "SOURCEPARAMETER_PORT" gives "PORT".
            if (currKey.startsWith("SOURCEPARAMETER_"))
            {


                String currParamValue = null;
                String paramName = currKey.substring(16);

                logger.debug("Parameter Found: " + paramName);

                String currParam[] = (String[]) paramMap.get(currKey);

                if (currParam != null)
                {
                    // Only the first value of a parameter is used. Any further values sent under
                    // the same name are ignored.
                    currParamValue = currParam[0];
                    logger.debug("Value: " + currParamValue);


                    // Stored on the connection metadata, where buildConnectionString and the
                    // third-party parameter list below read it. For that reason this loop must run
                    // before dispatch.
                    dataSourceForm.getConnectionMetaData().setParameterValue(paramName, currParam[0]);

                }
            }

        }

        // Holds the source bean present before dispatch. Branches that later call setRvsb(null) do
        // not affect this reference.
        ReportViewSourceBean currView = dataSourceForm.getRvsb();

        // Tests the connection using the values just submitted. It then refreshes the pool status,
        // the availability flag and the table lists, and finally returns to the edit page.
        if (action.equals("testConnection"))
        {
            //Encrypt the password
            if (dataSourceForm.getRvsb().getEBChangeStat() == EntityBean.EBC_INSERT)
            {
                try
                {
                    DBConnectionManager.encryptPassword(dataSourceForm.getRvsb(), dataSourceForm.getPassword());
                }
                catch (Exception ex)
                {

                    // Unacceptable, but no geat way to gracefully handle it.
                    errors = new ActionErrors();
                    errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
                    saveErrors(request, errors);
                    saveToken(request);
                    return mapping.findForward("failure");

                }
            }

            // For JDBC sources the URL and driver are rebuilt from the metadata before the test,
            // so the test uses the fields the user just edited and not values saved earlier.
            if ("JDBC".equals(dataSourceForm.getRvsb().getConnectionMethodCode()))
            {
                dataSourceForm.getRvsb().setDatabaseURL(dataSourceForm.getConnectionMetaData().buildConnectionString());
                logger.debug("Connection String: " + dataSourceForm.getRvsb().getDatabaseURL());
                dataSourceForm.getRvsb().setConnectionDriver(dataSourceForm.getConnectionMetaData().getConnectingDriver());
                logger.debug("Driver: " + dataSourceForm.getRvsb().getConnectionDriver());
            }
            // A non-null return is a severe failure and goes to the failure forward. An ordinary
            // connection failure is reported differently: the test puts an "ERROR" entry in the
            // result map, which the blocks below check.
            errors = MIAdminProcess.testConnection(dataSourceForm.getRvsb(), dataSourceForm.getConnectionMetaData(), dataSourceForm.getResultMap(), dataSourceForm.getSchemaList(), dataSourceForm.getOlapDataSources(), dataSourceForm.getOlapCatalogs(),
                                                   dataSourceForm.getIsolationLevels());

            if (errors != null)
            {
                saveErrors(request, errors);
                saveToken(request);
                return mapping.findForward("failure");
            }

            // On success the page shows CONNECTED. The pool status is updated only when the source
            // id is non-null and not Const.ZERO, which is how the code recognises a source that
            // has a pool.
            if (dataSourceForm.getResultMap().get("ERROR") == null)
            {
                dataSourceForm.setAvailability("CONNECTED");
                if ((dataSourceForm.getRvsb().getSourceId() != null) && (!Const.ZERO.equals(dataSourceForm.getRvsb().getSourceId())))
                {
                    try
                    {
                        // AVAILABLE is written only when the pool reports some other status. An
                        // exception here is logged and does not stop the table load.
                        if (DBConnectionManager.getInstance().getStatus(dataSourceForm.getRvsb().getSourceId()) != PoolStatus.AVAILABLE)
                        {
                            DBConnectionManager.getInstance().setStatus(null, dataSourceForm.getRvsb().getSourceId(), PoolStatus.AVAILABLE);
                        }
                    }
                    catch (Exception poolEx)
                    {
                        // Not much we can do about it here. However, it will retreive table information
                        // so often a moot point whether the actual connection pool object is in the
                        // correct state.
                        logger.warn("Error setting connection pool status: " + poolEx, poolEx);
                    }
                }
            }
            else
            {
                // On a failed test the page shows UNAVAILABLE, and the pool is marked the same way
                // under the same source-id condition as above.
                dataSourceForm.setAvailability("UNAVAILABLE");
                if ((dataSourceForm.getRvsb().getSourceId() != null) && (!Const.ZERO.equals(dataSourceForm.getRvsb().getSourceId())))
                {
                    try
                    {
                        DBConnectionManager.getInstance().setStatus(null, dataSourceForm.getRvsb().getSourceId(), PoolStatus.UNAVAILABLE);
                    }
                    catch (Exception poolEx)
                    {
                        // Not much we can do about it here. However, it will retreive table information
                        // so often a moot point whether the actual connection pool object is in the
                        // correct state.
                        logger.warn("Error setting connection pool status: " + poolEx, poolEx);
                    }
                }
            }
            // Drops the table map left by an earlier test before the branches below fill it again.
            dataSourceForm.setAvailableTables(null);
            if (dataSourceForm.getResultMap().get("ERROR") == null)
            {
                // Relational sources load their tables into a local list. An exception from
                // loadTables is swallowed, so whatever rows the list holds at that point are still
                // processed.
                if (dataSourceForm.getRvsb().isRelationalSource())
                {
                    tableList = new ArrayList<Map<String, Object>>();
                    try
                    {
                        newErrors = MIReportProcess.loadTables(dataSourceForm.getRvsb(), tableList);
                        if (newErrors != null)
                        {
                            // Severe error, report
                            saveErrors(request, newErrors);
                            saveToken(request);
                            return mapping.findForward("failure");
                        }
                    }
                    catch (Exception loadEx)
                    {
                        // Ignore this exception, it will fail gracefully in the next block
                    }
                    Iterator tableIter = null;
                    Map<String, Object> currTable = null;
                    String currTableName = null;
                    tableIter = tableList.iterator();
                    while (tableIter.hasNext())
                    {
                        // Rows without a TABLE_NAME are skipped. Names are upper-cased as keys, so
                        // "orders" and "ORDERS" land on one entry, and the later row replaces the
                        // earlier one.
                        currTable = (Map<String, Object>) tableIter.next();
                        currTableName = (String) currTable.get("TABLE_NAME");
                        if (currTableName == null)
                        {
                            continue;
                        }
                        dataSourceForm.getAvailableTables().put(currTableName.toUpperCase(), currTable);
                    }
                }
                else if ("XMLAOLAP".equals(dataSourceForm.getRvsb().getConnectionMethodCode()))
                {

                    // XMLA OLAP sources list their cubes in the form's search results, which are
                    // cleared first so old rows do not mix in. A load error goes to the success
                    // forward, which redisplays the edit page with the message instead of the
                    // failure page.
                    dataSourceForm.getSearchResults().clear();
                    newErrors = MIReportProcess.loadCubes(dataSourceForm, dataSourceForm.getRvsb(), false);

                    if (newErrors != null)
                    {
                        // Severe error, report
                        saveErrors(request, newErrors);
                        saveToken(request);
                        return mapping.findForward("success");
                    }

                    Map currTable = null;
                    String currTableName = null;


                    // Each cube row with a TABLE_NAME is added under its upper-cased name, in the
                    // same way as the relational tables.
                    for (int i = 0; i < dataSourceForm.getSearchResults().size(); i++)
                    {
                        currTable = (Map) dataSourceForm.getSearchResults().get(i);
                        currTableName = (String) currTable.get("TABLE_NAME");
                        if (currTableName != null)
                        {

                            dataSourceForm.getAvailableTables().put(currTableName.toUpperCase(), currTable);
                        }
                    }


                }
                else if ("SSRS".equals(dataSourceForm.getRvsb().getConnectionMethodCode()))
                {

                    // SSRS sources fill the search results with reports and follow the same clear,
                    // error and upper-case rules as the OLAP branch.
                    dataSourceForm.getSearchResults().clear();
                    newErrors = MIReportProcess.loadSSRSReports(dataSourceForm, dataSourceForm.getRvsb());

                    if (newErrors != null)
                    {
                        // Severe error, report
                        saveErrors(request, newErrors);
                        saveToken(request);
                        return mapping.findForward("success");
                    }

                    Map currTable = null;
                    String currTableName = null;


                    for (int i = 0; i < dataSourceForm.getSearchResults().size(); i++)
                    {
                        currTable = (Map) dataSourceForm.getSearchResults().get(i);
                        currTableName = (String) currTable.get("TABLE_NAME");
                        if (currTableName != null)
                        {

                            dataSourceForm.getAvailableTables().put(currTableName.toUpperCase(), currTable);
                        }
                    }


                }
                else if ("THIRDPARTY".equals(dataSourceForm.getRvsb().getConnectionMethodCode()))
                {

                    // Third-party sources receive their settings as a list of parameter beans. The
                    // list is built from every parameter the metadata defines, keyed by its unique
                    // key, with the current value converted by toString, or null when no value is
                    // set.
                    ArrayList<AbstractDataSet> thirdPartyDataSets = new ArrayList<AbstractDataSet>();
                    ReportViewSourceParameterBean rvspb = null;
                    List<ReportViewSourceParameterBean> paramList = new ArrayList<ReportViewSourceParameterBean>();

                    Iterator<Parameter> pIter = null;
                    Parameter currPB = null;
                    String currValue = null;

                    if (dataSourceForm.getConnectionMetaData().getParameters() != null)
                    {

                        pIter = dataSourceForm.getConnectionMetaData().getParameters().iterator();
                        while (pIter.hasNext())
                        {

                            currPB = pIter.next();

                            rvspb = new ReportViewSourceParameterBean();
                            rvspb.setParameterKey(currPB.getUniqueKey());
                            Object currObj = dataSourceForm.getConnectionMetaData().getParameterValue(currPB.getUniqueKey());
                            rvspb.setParameterValue(currObj == null ? null : currObj.toString());
                            paramList.add(rvspb);
                            if (currObj == null)
                            {
                                currValue = "";
                            }


                        }
                    }
                    // Attached to the source bean before the load, because loadThirdPartyDataSets
                    // receives only the bean and the output list.
                    dataSourceForm.getRvsb().setParameterList(paramList);

                    newErrors = MIReportProcess.loadThirdPartyDataSets(dataSourceForm.getRvsb(), thirdPartyDataSets);
                    if (newErrors != null)
                    {
                        // Severe error, report
                        saveErrors(request, newErrors);
                        saveToken(request);
                        return mapping.findForward("success");
                    }

                    Iterator tableIter = null;
                    Map<String, Object> currTable = null;
                    tableIter = thirdPartyDataSets.iterator();


                    AbstractDataSet ads = null;
                    while (tableIter.hasNext())
                    {
                        // Each data set becomes a one-entry map holding TABLE_NAME. Unlike the
                        // other branches, the key keeps the data set name's original case.
                        ads = (AbstractDataSet) tableIter.next();
                        currTable = new HashMap<String, Object>();
                        currTable.put("TABLE_NAME", ads.getDataSetName());

                        dataSourceForm.getAvailableTables().put(ads.getDataSetName(), currTable);
                    }


                }
            }
            // Relational sources are loaded again, this time into the form's search results. The
            // available-table map is then filled from those rows, with the same skip and
            // upper-case rules as before.
            if (dataSourceForm.getRvsb().isRelationalSource())
            {
                if (dataSourceForm.getResultMap().get("ERROR") == null)
                {
                    try
                    {
                        newErrors = MIReportProcess.loadTables(dataSourceForm.getRvsb(), dataSourceForm.getSearchResults());
                        if (newErrors != null)
                        {
                            // Severe error, report
                            saveErrors(request, newErrors);
                            saveToken(request);
                            return mapping.findForward("failure");
                        }
                    }
                    catch (Exception loadEx)
                    {
                        // An exception during this load clears the available-table map. Rows
                        // already in the search results are still iterated below.
                        dataSourceForm.setAvailableTables(null);
                    }
                    Iterator tableIter = null;
                    Map currTable = null;
                    String currTableName = null;
                    tableIter = dataSourceForm.getSearchResults().iterator();
                    while (tableIter.hasNext())
                    {
                        currTable = (Map) tableIter.next();
                        currTableName = (String) currTable.get("TABLE_NAME");
                        if (currTableName == null)
                        {
                            continue;
                        }
                        dataSourceForm.getAvailableTables().put(currTableName.toUpperCase(), currTable);
                    }
                }

            }
            // Every outcome of a test that is not a severe error returns to the edit page through
            // the success forward.
            action = "success";
        }
        else if (action.equals("cancel"))
        {
            // Only save the source if it has both a name and a description.
            if ((dataSourceForm.getRvsb().getSourceDescription() == null) || (dataSourceForm.getRvsb().getSourceName() == null))
            {
                // Do nothing
            }
            else
            {
                // The cancel path saves the source only when both its name and description are
                // set, and otherwise just returns. OLAP connection methods, and a request whose
                // maxRowRadio is "true", set the maximum row count to Const.ZERO before saving.
                // The save and default branches apply the same rule.
                if (("XMLAOLAP".equals(dataSourceForm.getRvsb().getConnectionMethodCode())) || ("MONDRIANOLAP".equals(dataSourceForm.getRvsb().getConnectionMethodCode())) || ("MSOLAP".equals(dataSourceForm.getRvsb().getConnectionMethodCode())) ||
                        ("true".equals(request.getParameter("maxRowRadio"))))
                {
                    dataSourceForm.getRvsb().setMaxRowCount(Const.ZERO);
                }
                //Encrypt the password
                if (dataSourceForm.getRvsb().getEBChangeStat() == EntityBean.EBC_INSERT)
                {
                    try
                    {
                        DBConnectionManager.encryptPassword(dataSourceForm.getRvsb(), dataSourceForm.getPassword());
                    }
                    catch (Exception ex)
                    {

                        // Unacceptable, but no geat way to gracefully handle it.
                        errors = new ActionErrors();
                        errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
                        saveErrors(request, errors);
                        saveToken(request);
                        return mapping.findForward("failure");

                    }
                }
                // Saves the source bean together with the form and the session bean. Any errors
                // stop the flow at the failure forward, and the console is not opened.
                errors = MIAdminProcess.saveDataSource(null, dataSourceForm.getRvsb(), dataSourceForm, sessionData);
                if (errors != null)
                {
                    saveErrors(request, errors);
                    saveToken(request);
                    return mapping.findForward("failure");
                }
            }
            // Tells the admin console which section to show open after the forward to
            // "MIAdminConsole".
            session.setAttribute("ADMIN_CONSOLE_OPEN_SECTION_KEY", "DATA_SOURCES");
            action = "MIAdminConsole";
        }
        else if (action.equals("cancelChanges"))
        {
            // Discards the edited bean without saving anything and returns to the data sources
            // section of the console.
            dataSourceForm.setRvsb(null);
            session.setAttribute("ADMIN_CONSOLE_OPEN_SECTION_KEY", "DATA_SOURCES");
            action = "MIAdminConsole";
        }
        else if (action.equals("destroy"))
        {
            // Behaves the same as cancelChanges: the bean is dropped unsaved and control returns
            // to the console.
            dataSourceForm.setRvsb(null);
            session.setAttribute("ADMIN_CONSOLE_OPEN_SECTION_KEY", "DATA_SOURCES");
            action = "MIAdminConsole";
        }
        else if (action.equals("refresh"))
        {
            // Only redisplays the edit page. The checkbox and parameter values copied above are
            // already on the form.
            action = "success";
        }
        else if (action.equals("refreshConnMethod"))
        {
            // A change of connection method replaces the connection metadata. Third-party sources
            // take the first entry in the iteration order of the registered third-party data
            // sources, and every other method falls back to the generic JDBC metadata.
            JDBCMetaData newJDBCMetaData = null;
            // Change any properties previously left uninitialised.
            if ("THIRDPARTY".equals(dataSourceForm.getRvsb().getConnectionMethodCode()))
            {
                // Just pick the first one.
                newJDBCMetaData = DBType.getMetaDataClassForCode(DBType.getThirdPartyDataSources().values().iterator().next().getDatasourceCode());
            }
            else
            {
                newJDBCMetaData = DBType.getMetaDataClassForCode("GENERICJDBC");
            }

            // The database type code is kept in step with the new metadata. The driver and path
            // are cleared so settings of the previous method do not carry over.
            dataSourceForm.setConnectionMetaData(newJDBCMetaData);
            dataSourceForm.getRvsb().setDatabaseTypeCode(newJDBCMetaData.getDatasourceCode());
            currView.setConnectionDriver(null);
            currView.setDatabasePath(null);
            action = "success";
        }
        else if (action.equals("refreshDatabaseType"))
        {
            currView.setConnectionDriver(null);
            currView.setDatabasePath(null);
            // Rebuilds the metadata for the selected database type code, after clearing the driver
            // and path. Parameter values typed for the old type are not copied across.
            dataSourceForm.setConnectionMetaData(DBType.getMetaDataClassForType(DBType.identify(dataSourceForm.getRvsb().getDatabaseTypeCode()), dataSourceForm.getRvsb().getDatabaseTypeCode()));
            action = "success";
        }
        else if (action.equals("changePassword"))
        {
            // Forward to the change password page
        }
        else if (action.equals("cancelPassword"))
        {
            // Dropping the typed password returns to the edit page with the stored password left
            // as it was.
            dataSourceForm.setPassword(null);
            action = "success";
        }
        else if (action.equals("savePassword"))
        {
            // Null fields are treated as empty strings before the comparison, so two blank fields
            // count as matching. For example, null and "" give "" and "", which are equal.
            String password1 = dataSourceForm.getPassword();
            String password2 = dataSourceForm.getPassword2();
            if (password1 == null)
            {
                password1 = "";
            }
            if (password2 == null)
            {
                password2 = "";
            }
            // On a mismatch the user goes back to the change-password page, and nothing is
            // encrypted.
            if (!password1.equals(password2))
            {
                // Failed checking
                errors = new ActionErrors();
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.password.match"));
                saveErrors(request, errors);
                saveToken(request);
                return mapping.findForward("changePassword");
            }
            //Encrypt the password
            try
            {
                // Unlike the other branches, this encrypts for both new and existing sources. The
                // value used is the first password field.
                DBConnectionManager.encryptPassword(dataSourceForm.getRvsb(), dataSourceForm.getPassword());
            }
            catch (Exception ex)
            {

                // Unacceptable, but no geat way to gracefully handle it.
                errors = new ActionErrors();
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
                saveErrors(request, errors);
                saveToken(request);
                return mapping.findForward("failure");

            }
            // Both typed values are cleared once encrypted, so they are not shown again or reused
            // by a later save.
            dataSourceForm.setPassword(null);
            dataSourceForm.setPassword2(null);
            action = "success";
        }
        else if (action.equals("setUnavailable"))
        {
            // Marks the source unavailable on the page and, when it has a non-zero id, in the
            // connection pool. A pool error is only logged.
            dataSourceForm.setAvailability("UNAVAILABLE");
            if ((dataSourceForm.getRvsb().getSourceId() != null) && (!Const.ZERO.equals(dataSourceForm.getRvsb().getSourceId())))
            {
                try
                {
                    DBConnectionManager.getInstance().setStatus(null, dataSourceForm.getRvsb().getSourceId(), PoolStatus.UNAVAILABLE);
                }
                catch (Exception poolEx)
                {
                    logger.warn("Error setting data source status: " + poolEx, poolEx);
                }
            }
            action = "success";
        }
        else if (action.equals("saveclose"))
        {

            // Save and close follows the same steps as the default save branch: row limit,
            // password, log-source check, save, default access and licence refresh. It also
            // creates or removes the source's auto-run schedule, and it always ends at the
            // console.
            if (("XMLAOLAP".equals(dataSourceForm.getRvsb().getConnectionMethodCode())) || ("MONDRIANOLAP".equals(dataSourceForm.getRvsb().getConnectionMethodCode())) || ("MSOLAP".equals(dataSourceForm.getRvsb().getConnectionMethodCode())) ||
                    ("true".equals(request.getParameter("maxRowRadio"))))
            {
                dataSourceForm.getRvsb().setMaxRowCount(Const.ZERO);
            }
            //Encrypt the password
            if (dataSourceForm.getRvsb().getEBChangeStat() == EntityBean.EBC_INSERT)
            {
                try
                {
                    DBConnectionManager.encryptPassword(dataSourceForm.getRvsb(), dataSourceForm.getPassword());
                }
                catch (Exception ex)
                {

                    // Unacceptable, but no geat way to gracefully handle it.
                    errors = new ActionErrors();
                    errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
                    saveErrors(request, errors);
                    saveToken(request);
                    return mapping.findForward("failure");

                }
            }

            // Other sources can't have this on
            if (!"TARGET".equals(dataSourceForm.getRvsb().getPlatformTypeCode()))
            {
                // Only a source with platform type "TARGET" may keep the source log indicator.
                // Every other type has it forced off before the save.
                dataSourceForm.getRvsb().setSourceLogIndicator(false);
            }
            else
            {
                // Ensure that we can write into and create tables in this database.
                if ("JDBC".equals(dataSourceForm.getRvsb().getConnectionMethodCode()))
                {
                    // The JDBC URL and driver are rebuilt from the current metadata, so the write
                    // check below tests the connection the user actually entered.
                    dataSourceForm.getRvsb().setDatabaseURL(dataSourceForm.getConnectionMetaData().buildConnectionString());
                    dataSourceForm.getRvsb().setConnectionDriver(dataSourceForm.getConnectionMetaData().getConnectingDriver());
                }
                if (!MIAdminProcess.canWriteToDataSourceDB(dataSourceForm.getRvsb(), dataSourceForm.getConnectionMetaData()))
                {
                    // If the database cannot be written to, the platform type is cleared and an
                    // error naming the source is shown. The user returns to the edit page through
                    // the success forward, before anything is saved.
                    dataSourceForm.getRvsb().setPlatformTypeCode(null);
                    errors = new ActionErrors();
                    errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.database.readonly", new String[] { currView.getSourceName() }));
                    saveErrors(request, errors);
                    saveToken(request);
                    return (mapping.findForward("success"));
                }
            }

            // Just allow one of these, turn off all others.
            if ((dataSourceForm.getRvsb().getSourceLogIndicator() != null) && (dataSourceForm.getRvsb().getSourceLogIndicator() == true))
            {
                // Switches the log indicator off and saves the change, immediately and one at a
                // time, for every other source in the form's list that has it on. This runs before
                // the current source is saved, so a failure partway leaves the earlier sources
                // already switched off.
                Iterator rvsIter = dataSourceForm.getDataSourceList().values().iterator();
                ReportViewSourceBean currRVS = null;
                while (rvsIter.hasNext())
                {
                    currRVS = (ReportViewSourceBean) rvsIter.next();
                    if ((currRVS.getSourceLogIndicator() != null) && (currRVS.getSourceLogIndicator() == true))
                    {
                        // Turn off anyone else that's true.
                        if (!currRVS.getSourceId().equals(dataSourceForm.getRvsb().getSourceId()))
                        {
                            currRVS.setSourceLogIndicator(false);
                            errors = MIAdminProcess.saveDataSourceDetails(currRVS);
                            if (errors != null)
                            {
                                saveErrors(request, errors);
                                saveToken(request);
                                return mapping.findForward("failure");
                            }
                        }
                    }
                }
            }
            // The main save. The default access entry and the schedule below come after it, so
            // they refer to the source id the bean holds after this call.
            errors = MIAdminProcess.saveDataSource(null, dataSourceForm.getRvsb(), dataSourceForm, sessionData);
            if (errors != null)
            {
                saveErrors(request, errors);
                saveToken(request);
                return mapping.findForward("failure");
            }
            // If creating a new datasource, ensure the current user has full access.
            if ("ACCESSLEVEL".equals(dataSourceForm.getRvsb().getAccessCode()))
            {
                // When access is controlled by access levels and the list is still empty, an entry
                // is added that gives the form's person DELETE access. The entry is saved at once.
                if (dataSourceForm.getAccessLevelList().size() == 0)
                {
                    // Not defaulted yet
                    AccessLevelBean newALB = new AccessLevelBean();
                    newALB.setEntityTypeCode("REPORTVIEWSOURCE");
                    newALB.setEntityId(dataSourceForm.getRvsb().getSourceId());
                    newALB.setAccessLevelCode("DELETE");
                    newALB.setAccessSubjectCode("PERSON");
                    newALB.setAccessGroupId(dataSourceForm.getIpPerson());
                    dataSourceForm.getAccessLevelList().add(newALB);
                    errors = MIAdminProcess.saveDataSourceAccess(dataSourceForm, sessionData);
                    if (errors != null)
                    {
                        saveErrors(request, errors);
                        saveToken(request);
                        return mapping.findForward("failure");
                    }
                    // Marks the saved entry as unchanged, so a later save of the same list does
                    // not insert it a second time.
                    newALB.resetEBChangeStat();
                }
            }
            if ("THIRDPARTY".equals(dataSourceForm.getRvsb().getConnectionMethodCode()))
            {
                // A third-party source gets an auto-run task only when it has none yet and its
                // source definition, found by connection driver, provides a schedule. The new task
                // copies the definition's frequency type, code and unit and the source's time
                // zone, and starts switched on.
                TaskScheduleBean tsb = MIAdminProcess.loadSourceAutoRunTask(null, dataSourceForm.getRvsb().getSourceId());
                ScheduleDefinition scheduleDef = ThirdPartySourceList.getInstance().getAbstractDataSource(dataSourceForm.getRvsb().getConnectionDriver(), null).getScheduleDefinition();

                if (tsb == null && scheduleDef != null)
                {

                    tsb = new TaskScheduleBean();
                    tsb.setIpOrg(dataSourceForm.getIpOrg());
                    tsb.setScheduleSubjectCode("SOURCEAUTORUN");
                    tsb.setScheduleUnitCode("SOURCEID");
                    tsb.setScheduleUnitId(dataSourceForm.getRvsb().getSourceId());
                    tsb.setScheduleIsOn(true);
                    tsb.setLocalTimezoneCode(dataSourceForm.getRvsb().getLocalTimezoneCode());
                    tsb.setFrequencyTypeCode(scheduleDef.getFrequencyTypeCode().toString());
                    tsb.setFrequencyCode(scheduleDef.getFrequencyCode());
                    tsb.setFrequencyUnit(scheduleDef.getFrequencyUnit());

                    errors = MIAdminProcess.saveTaskSchedule(tsb);
                    if (errors != null)
                    {
                        saveErrors(request, errors);
                        saveToken(request);
                        return mapping.findForward("failure");
                    }


                }
            }
            else
            {
                try
                {
                    // Any auto-run task kept for a source that is not third-party is deleted. A
                    // failure here stops the flow at the failure forward, after the source itself
                    // has already been saved.
                    MIAdminProcess.deleteSourceAutoRunTask(null, currView.getSourceId(), currView.getIpOrg());

                }
                catch (ActionErrorsException ae)
                {
                    logger.error("Error deleting third party scheduled tasks: " + ae);
                    ae.printStackTrace();
                    newErrors = new ActionErrors();
                    newErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
                    saveErrors(request, newErrors);
                    saveToken(request);
                    return mapping.findForward("failure");

                }
            }

            try
            {
                // Regenerate the licence details
                LicenceControl.getInstance().reGenerateDataSource();
            }
            catch (Exception e)
            {
                logger.error("Error regenerating licence details: " + e);
                e.printStackTrace();
                newErrors = new ActionErrors();
                newErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
                saveErrors(request, newErrors);
                saveToken(request);
                return mapping.findForward("failure");

            }

            session.setAttribute("ADMIN_CONSOLE_OPEN_SECTION_KEY", "DATA_SOURCES");
            action = "MIAdminConsole";
        }
        else if ("MIAdminConsole".equals(action))
        {
            // Returning to the console only records which section should be open.
            session.setAttribute("ADMIN_CONSOLE_OPEN_SECTION_KEY", "DATA_SOURCES");
        }
        else
        {
            // Any other action value saves the source with the same steps as saveclose, apart from
            // the schedule handling. Examples include "next" and values starting with "topNav".
            // The action value itself then becomes the forward name, except where "next" picks the
            // following page below.
            if (("XMLAOLAP".equals(dataSourceForm.getRvsb().getConnectionMethodCode())) || ("MONDRIANOLAP".equals(dataSourceForm.getRvsb().getConnectionMethodCode())) || ("MSOLAP".equals(dataSourceForm.getRvsb().getConnectionMethodCode())) ||
                    ("true".equals(request.getParameter("maxRowRadio"))))
            {
                dataSourceForm.getRvsb().setMaxRowCount(Const.ZERO);
            }
            //Encrypt the password
            if (dataSourceForm.getRvsb().getEBChangeStat() == EntityBean.EBC_INSERT)
            {
                try
                {
                    DBConnectionManager.encryptPassword(dataSourceForm.getRvsb(), dataSourceForm.getPassword());
                }
                catch (Exception ex)
                {

                    // Unacceptable, but no geat way to gracefully handle it.
                    errors = new ActionErrors();
                    errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
                    saveErrors(request, errors);
                    saveToken(request);
                    return mapping.findForward("failure");

                }
            }

            // Other sources can't have this on
            if (!"TARGET".equals(dataSourceForm.getRvsb().getPlatformTypeCode()))
            {
                dataSourceForm.getRvsb().setSourceLogIndicator(false);
            }
            else
            {
                // Ensure that we can write into and create tables in this database.
                if ("JDBC".equals(dataSourceForm.getRvsb().getConnectionMethodCode()))
                {
                    dataSourceForm.getRvsb().setDatabaseURL(dataSourceForm.getConnectionMetaData().buildConnectionString());
                    dataSourceForm.getRvsb().setConnectionDriver(dataSourceForm.getConnectionMetaData().getConnectingDriver());
                }
                if (!MIAdminProcess.canWriteToDataSourceDB(dataSourceForm.getRvsb(), dataSourceForm.getConnectionMetaData()))
                {
                    dataSourceForm.getRvsb().setPlatformTypeCode(null);
                    errors = new ActionErrors();
                    errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.database.readonly", new String[] { currView.getSourceName() }));
                    saveErrors(request, errors);
                    saveToken(request);
                    return (mapping.findForward("success"));
                }
            }

            // Just allow one of these, turn off all others.
            if ((dataSourceForm.getRvsb().getSourceLogIndicator() != null) && (dataSourceForm.getRvsb().getSourceLogIndicator() == true))
            {
                // Works the same way as in saveclose: other sources with the log indicator on are
                // switched off and saved one by one before this source is saved.
                Iterator rvsIter = dataSourceForm.getDataSourceList().values().iterator();
                ReportViewSourceBean currRVS = null;
                while (rvsIter.hasNext())
                {
                    currRVS = (ReportViewSourceBean) rvsIter.next();
                    if ((currRVS.getSourceLogIndicator() != null) && (currRVS.getSourceLogIndicator() == true))
                    {
                        // Turn off anyone else that's true.
                        if (!currRVS.getSourceId().equals(dataSourceForm.getRvsb().getSourceId()))
                        {
                            currRVS.setSourceLogIndicator(false);
                            errors = MIAdminProcess.saveDataSourceDetails(currRVS);
                            if (errors != null)
                            {
                                saveErrors(request, errors);
                                saveToken(request);
                                return mapping.findForward("failure");
                            }
                        }
                    }
                }
            }
            // Main save for this branch. Any failure stops the flow at the failure forward before
            // access, licence and navigation handling.
            errors = MIAdminProcess.saveDataSource(null, dataSourceForm.getRvsb(), dataSourceForm, sessionData);
            if (errors != null)
            {
                saveErrors(request, errors);
                saveToken(request);
                return mapping.findForward("failure");
            }
            // If creating a new datasource, ensure the current user has full access.
            if ("ACCESSLEVEL".equals(dataSourceForm.getRvsb().getAccessCode()))
            {
                // Same default DELETE entry for the form's person as in saveclose, added only when
                // access levels are used and none exist yet.
                if (dataSourceForm.getAccessLevelList().size() == 0)
                {
                    // Not defaulted yet
                    AccessLevelBean newALB = new AccessLevelBean();
                    newALB.setEntityTypeCode("REPORTVIEWSOURCE");
                    newALB.setEntityId(dataSourceForm.getRvsb().getSourceId());
                    newALB.setAccessLevelCode("DELETE");
                    newALB.setAccessSubjectCode("PERSON");
                    newALB.setAccessGroupId(dataSourceForm.getIpPerson());
                    dataSourceForm.getAccessLevelList().add(newALB);
                    errors = MIAdminProcess.saveDataSourceAccess(dataSourceForm, sessionData);
                    if (errors != null)
                    {
                        saveErrors(request, errors);
                        saveToken(request);
                        return mapping.findForward("failure");
                    }
                    newALB.resetEBChangeStat();
                }
            }
            try
            {
                // Regenerate the licence details
                LicenceControl.getInstance().reGenerateDataSource();
            }
            catch (Exception e)
            {
                logger.error("Error regenerating licence details: " + e);
                e.printStackTrace();
                newErrors = new ActionErrors();
                newErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
                saveErrors(request, newErrors);
                saveToken(request);
                return mapping.findForward("failure");

            }


            // Picks the next wizard page in a fixed order of preference. The access page comes
            // first when access levels are in use. Next is the filter page when the role has
            // SOURCEFILTER and the form asks for filtering. Then comes the client page when client
            // organisations are enabled and the session's org matches the person-search org. The
            // summary page is used otherwise.
            if (action.equals("next"))
            {
                OrgCache orgCacheInstance = null;
                try
                {
                    orgCacheInstance = OrgCache.getInstance();
                }
                catch (Exception e)
                {
                    logger.error("Erorr getting OrgCache instance: " + e);
                    e.printStackTrace();
                    newErrors = new ActionErrors();
                    newErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
                    saveErrors(request, newErrors);
                    saveToken(request);
                    return mapping.findForward("failure");
                }
                boolean enableClientOrgs = false;
                // Client organisations count as enabled only when the primary org's "CLIENTORGS"
                // parameter is exactly "YES".
                if ("YES".equals(orgCacheInstance.getOrgParm(dataSourceForm.getIpPrimaryOrg(), "CLIENTORGS")))
                {
                    enableClientOrgs = true;
                }
                if ("ACCESSLEVEL".equals(dataSourceForm.getRvsb().getAccessCode()))
                {
                    action = "MIDataSourceAccess";
                }
                else if ((sessionData.getCurrRole().hasFunction("SOURCEFILTER")) && (dataSourceForm.isSourceFilter() == true))
                {
                    action = "MIDataSourceFilter";
                }
                else if ((enableClientOrgs == true) && (sessionData.getOrgBean().getIpOrg().equals(sessionData.getPersonSearchIpOrg())))
                {
                    action = "MIDataSourceClient";
                }
                else
                {
                    action = "MIDataSourceSummary";
                }

            }
            // Top navigation leaves the wizard. Removing the session attribute stored under the
            // mapping's name discards the form held there, so a later edit starts from a new form.
            if (action.startsWith("topNav"))
            {
                session.removeAttribute(mapping.getName());
            }

        }
        // A new token is saved on every normal exit so the page being shown can submit again.
        // Actions that no branch renamed, such as "changePassword", "MIAdminConsole" or a "topNav"
        // value, are looked up as forwards with that same name.
        saveToken(request);
        logger.info("MIDataSourceEditV71Action exiting with action: " + action);
        return (mapping.findForward(action));
    }
}
