package com.brinorix.mi.process;
import com.brinorix.content.data.ContentManagementBean;
import com.brinorix.data.AccessClassListBean;
import com.brinorix.data.IpClassBean;
import com.brinorix.data.PersonBean;
import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.SessionBean;
import com.brinorix.data.StaffMemberRoleBean;
import com.brinorix.data.TextEntityBean;
import com.brinorix.ip.data.IpContactBean;
import com.brinorix.ip.manager.IpContactManager;
import com.brinorix.manager.IpClassManager;
import com.brinorix.manager.PersonManager;
import com.brinorix.manager.StaffMemberRoleManager;
import com.brinorix.mi.data.ReportTaskBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.manager.ReportSourceFilterManager;
import com.brinorix.process.TextProcess;
import com.brinorix.report.ReportContextNonSessionImpl;
import com.brinorix.report.result.ReportDataValue;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.LanguageInfoImpl;
import com.brinorix.util.LicenceControl;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilString;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class MIAdminProcess
{
    // Static class attributes
    private static final Logger logger = Logger.getLogger(MIAdminProcess.class.getName());

    private Map<Integer, ContentManagementBean> contentManagementBeans = null;

    /**
     * Adapts a JDBC ResultSet to an Iterator whose rows are String arrays of every column.
     */
    private static class ResultSetRowIterator implements Iterator
    {

        private boolean hasMore = false;

        private ResultSet resultSet = null;

        private int columnCount;

        public ResultSetRowIterator(ResultSet rs) throws SQLException
        {
            resultSet = rs;
            columnCount = rs.getMetaData().getColumnCount();
            // Reads one row ahead so hasNext can answer without touching the cursor. An empty
            // result set gives false at once. The ResultSet must stay open until iteration ends.
            hasMore = rs.next();
        }

        @Override
        public boolean hasNext()
        {
            return hasMore;
        }

        @Override
        public void remove()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public Object next()
        {
            String[] row = null;
            try
            {
                row = new String[columnCount];
                for (int i = 0; i < columnCount; i++)
                {
                    // JDBC columns are 1-based.
                    row[i] = resultSet.getString(i + 1);
                }
                // Advance only after copying, so the String[] holds the row hasNext reported.
                hasMore = resultSet.next();
            } catch (Exception e)
            {
            }
            return row;
        }
    }

    /**
     * Yields each row of the report's getSection(-1) data as strings, in row order.
     */
    public static class ReportResultSetIterator implements Iterator<String[]>
    {

        private ReportDataValue[][] data = null;

        private int index = 0;

        public ReportResultSetIterator(ReportWrapperBean report)
        {

            data = report.getResultSet().getSection(-1).getData();
        }

        @Override
        public boolean hasNext()
        {
            return index < data.length;
        }

        @Override
        public String[] next()
        {
            ReportDataValue[] results = data[index++];
            String[] stringResults = new String[results.length];
            for (int i = 0; i < results.length; i++)
            {
                ReportDataValue value = results[i];
                // A null cell or a null raw value becomes an empty string, so every row keeps its
                // full width and holds no nulls.
                String stringValue = "";
                if (value != null)
                {
                    Object rawValue = value.getRawValue();
                    if (rawValue != null)
                    {
                        stringValue = rawValue.toString();
                    }
                }
                stringResults[i] = stringValue;
            }
            return stringResults;
        }

        @Override
        public void remove()
        {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Runs the task's source filter query for one person and applies its rows to that person only.
     */
    public static void runAccessFilterSqlForUser(
            DBAction originalAction,
            ReportTaskBean originalReportTaskBean,
            PersonSearchBean person,
            String queryText,
            ReportViewSourceBean rptviewsrc
    )
        throws Exception
    {
        // Load the Source Filter text.
        TextEntityBean sqlText = new TextEntityBean();

        // With no query supplied, the stored source filter text of the task is used.
        if (queryText == null)
        {
            TextProcess.loadText(sqlText, originalReportTaskBean.getTextId(),
                originalAction);
            queryText = sqlText.getText();
        }
        logger.debug("Processing Task "
                     + originalReportTaskBean.getTaskId()
                     + " for source "
                     + originalReportTaskBean.getSubjectId());

        DBAction sourceAction = null;
        ResultSet rs = null;
        try
        {

            // Build a substitutions map
            Map<String, String> substitutions = new HashMap<String, String>();
            // The keys are regular expressions, escaped so that ?USERID?, ?EMAIL? and ?YFPERSONID?
            // match literally. Each value is formatted for SQL by its type and the task's subject
            // id. getIpPerson() must not be null.
            substitutions.put("\\?USERID\\?",
                UtilString.toSQL("VARCHAR", person.getUsername(),
                    originalReportTaskBean.getSubjectId()));
            substitutions.put("\\?EMAIL\\?",
                UtilString.toSQL("VARCHAR", person.getEmailAddress(), 
                originalReportTaskBean.getSubjectId()));
            substitutions.put("\\?YFPERSONID\\?",
                UtilString.toSQL("INTEGER", person.getIpPerson().toString(),
                    originalReportTaskBean.getSubjectId()));

            // Parsed query
            String parsedSql = UtilString.parseText(queryText, substitutions);

            sourceAction =
                new DBAction(originalAction, rptviewsrc.getSourceId(),
                    "Running Source Filter for User", true);

            logger.debug(parsedSql);

            // Run the original query.
            sourceAction.setStmtString(parsedSql);

            long startTime = System.currentTimeMillis();

            rs = sourceAction.doSelect();

            logger.debug("Source Filter User Task: "
                         + originalReportTaskBean.getTaskId()
                         + " Source: "
                         + originalReportTaskBean.getSubjectId()
                         + " Query executed in "
                         + (System.currentTimeMillis() - startTime) + "ms");

            // Validate query structure.
            ResultSetMetaData rsmd = rs.getMetaData();
            int colCnt = rsmd.getColumnCount();

            // Both filter queries and the filter report must yield exactly four columns, or
            // processing stops before any row is applied.
            if (colCnt != 4)
            {
                throw new Exception("Query does not match required schema. SourceId="
                                    + originalReportTaskBean.getSubjectId()
                                    + (sqlText == null ? "" : (", TextId=" + sqlText.getTextId())));
            }

            // Process the result set against the subject table.
            ArrayList<PersonSearchBean> persons = new ArrayList<PersonSearchBean>();
            // A single-element list restricts processing to this person.
            persons.add(person);
            processSourceFilters
                (originalAction, originalReportTaskBean,
                    new ResultSetRowIterator(rs), true, persons);

            // Release on success and null the references, so the finally block acts only after an
            // exception. Errors there are swallowed so they cannot hide the original exception.
            sourceAction.closeResultSet(rs);
            rs = null;
            sourceAction.disconnect();
            sourceAction = null;

        } finally
        {
            try
            {
                if (rs != null)
                {
                    sourceAction.closeResultSet(rs);
                }
            } catch (Exception e)
            {
                // ignore
            }
            try
            {
                if (sourceAction != null)
                {
                    sourceAction.disconnect();
                }
            } catch (Exception e)
            {
                // ignore
            }
        }
    }

    /**
     * Same flow as runAccessFilterSqlForUser, but with no placeholder substitution, and rows are
     * applied to the given persons.
     */
    public static void runAccessFilterSql(
            DBAction originalAction,
            ReportTaskBean originalReportTaskBean,
            String queryText,
            ArrayList<PersonSearchBean> persons,
            ReportViewSourceBean rptviewsrc)
            throws Exception
    {
        // Load the Source Filter text.
        TextEntityBean sqlText = new TextEntityBean();
        // Loaded even when queryText is given, because the source and text ids in the log and
        // error messages come from it.
        TextProcess.loadText(sqlText, originalReportTaskBean.getTextId(),
                originalAction);

        logger.debug("Processing Task "
                     + originalReportTaskBean.getTaskId()
                     + " for source "
                     + sqlText.getSourceId());

        DBAction sourceAction = null;
        ResultSet rs = null;
        try
        {
            new ReportSourceFilterManager();

            sourceAction = new DBAction(originalAction, rptviewsrc.getSourceId(),
                    "Access Filter Query",
                    true, true, null);

            // A supplied queryText overrides the stored filter text.
            String sql = queryText == null ? sqlText.getText() : queryText;
            logger.debug(sql);
            // Run the original query.
            sourceAction.setStmtString(sql);

            long startTime = System.currentTimeMillis();

            rs = sourceAction.doSelect();

            logger.debug("Source Filter Task: "
                    + originalReportTaskBean.getTaskId()
                    + " Source: "
                    + sqlText.getSourceId()
                    + " Query executed in "
                    + (System.currentTimeMillis() - startTime) + "ms");

            // Validate query structure.
            ResultSetMetaData rsmd = rs.getMetaData();
            int colCnt = rsmd.getColumnCount();

            if (colCnt != 4)
            {
                throw new Exception("Query does not match required schema. SourceId=" +
                        sqlText.getSourceId() + ", TextId=" + sqlText.getTextId());
            }

            // Process the result set against the subject table.
            processSourceFilters
                    (originalAction, originalReportTaskBean,
                            new ResultSetRowIterator(rs), true, persons);

            sourceAction.closeResultSet(rs);
            rs = null;
            sourceAction.disconnect();
            sourceAction = null;

        } finally
        {
            try
            {
                if (rs != null)
                {
                    sourceAction.closeResultSet(rs);
                }
            } catch (Exception e)
            {
                // ignore
            }
            try
            {
                if (sourceAction != null)
                {
                    sourceAction.disconnect();
                }
            } catch (Exception e)
            {
                // ignore
            }
        }
    }

    /**
     * A caller-supplied action is neither committed nor disconnected, so the caller owns that
     * transaction. Only a locally created action is committed and then disconnected.
     */
    public static void runSourceFilterReport(DBAction originalAction,
            ReportTaskBean originalReportTaskBean) throws Exception
    {
        boolean hasOriginalAction = originalAction != null;
        try
        {
            if (!hasOriginalAction)
            {
                originalAction = new DBAction();
            }
            // Process the result set against the subject table.
            ReportResultSetIterator it =
                    openSourceFilterIterator(originalAction,
                            originalReportTaskBean);
            if (it != null)
            {
                processSourceFilters(originalAction, originalReportTaskBean, it, true, null);
            }

            if (!hasOriginalAction)
            {
                originalAction.commit();
            }

        } finally
        {
            try
            {
                if ((!hasOriginalAction) && originalAction != null)
                {
                    originalAction.disconnect();
                    originalAction = null;
                }
            } catch (Exception e)
            {
                logger.error(e, e);
            }
        }
    }

    /**
     * Loads the report named by the task's text id and runs it in background mode. It returns an
     * iterator over the result data. The iterator reads only the report's in-memory result, so
     * disconnecting a local action in finally does not affect it.
     */
    private static ReportResultSetIterator openSourceFilterIterator(
            DBAction originalAction,
            ReportTaskBean originalReportTaskBean) throws Exception
    {
        boolean hasOriginalAction = originalAction != null;

        ReportResultSetIterator it = null;
        try
        {
            if (!hasOriginalAction)
            {
                originalAction = new DBAction();
            }

            // Load the originalReportWrapperBean;
            ReportWrapperBean reportWrapperBean = MIReportProcess.loadReport(originalAction,
                    originalReportTaskBean.
                            getTextId());
            // Same four-column rule as the SQL filters, checked before the report is run.
            if (reportWrapperBean.getFieldArr().length != 4)
            {
                throw new Exception(
                        "Source filter report must contain exactly 4 fields, but it contains " +
                                reportWrapperBean.getFieldArr().length);
            }
            // Run the report Generator to populate the resultSet.
            MIReportGeneratorProcess.runReport(
                    new ReportContextNonSessionImpl(reportWrapperBean, null,
                            ReportRunner.RunMode.Background,
                            Const.UNO,
                            reportWrapperBean.getReportHeader().getIpOrg(), null,
                            "SOURCE_FILTER",
                            originalReportTaskBean.getTaskId(),
                            new LanguageInfoImpl(null, false), null), null, true);

            // Build the iterator
            it = new ReportResultSetIterator(reportWrapperBean);

            return it;

        } finally
        {
            try
            {
                if ((!hasOriginalAction) && originalAction != null)
                {
                    originalAction.disconnect();
                    originalAction = null;
                }
            } catch (Exception e)
            {
                logger.error(e, e);
            }

        }
    }

    /**
     * Returns true when giving the user the roles of newOrg would exceed a licence limit. Current
     * usage comes from LicenceControl. A feature missing from the licence counts as a limit of
     * zero.
     */
    public static boolean checkLicence(Integer userId, String newOrg, String oldOrg)
    {
        LicenceControl lc = null;
        try
        {        
          lc = LicenceControl.getInstance();
        }
        catch (Exception e)
        {
          logger.error("Error getting LicenceControl instance: " + e);
          e.printStackTrace();
        }
        Integer cl = lc.getConsumers();
        Integer dl = lc.getDashBoards();
        Integer wl = lc.getWriters();
        Integer nl = lc.getNamedUsers();
        Integer el = lc.getEmailUsers();

        Integer cllic = Const.ZERO;
        if (lc.getFeature("Consumers") != null )
          cllic = new Integer(lc.getLicenceConsumers());
        Integer wllic = Const.ZERO;
        if (lc.getFeature("Writers") != null )
          wllic = new Integer(lc.getFeature("Writers"));
        Integer dllic = Const.ZERO;
        if (lc.getFeature("Dashboard") != null )
          dllic = new Integer(lc.getFeature("Dashboard"));
        Integer nllic = Const.ZERO;
        if (lc.getFeature("NamedUsers") != null )
          nllic = new Integer(lc.getFeature("NamedUsers"));
        Integer ellic = Const.ZERO;
        if (lc.getFeature("EmailUsers") != null )
          ellic = new Integer(lc.getFeature("EmailUsers"));

        logger.debug("Licence Details: Cosumers:" + cllic +
                        " Writers:" + wllic +
                        " Dashboards:" + dllic +
                        " Named Users:" + nl);
        OrgCache oc = null;
        try
        {        
          oc = OrgCache.getInstance();
        }
        catch (Exception e)
        {
         e.printStackTrace();
        }

        if (oldOrg != null)
        {
          if (RoleWriter(userId, oldOrg))
          {
            // The user's current seat in the old org is released first, as a writer or else as a
            // consumer, never both. This matches the writer/consumer split applied to the new org.
            wl = new Integer((wl.intValue() - 1 ));
          }
          else
          {
            cl = new Integer((cl.intValue() - 1 ));
          }

          if (RoleDashboard(userId, oldOrg))
          {
            dl = new Integer((dl.intValue() - 1 ));
          }
        }

        //lookup roles for new Org
        ArrayList funcs = oc.getOrgRoleFunctions(userId, newOrg);        
        boolean writer = RoleWriter(userId, newOrg);
        boolean consumer = !writer;
        boolean dboard = RoleDashboard(userId, newOrg);
        boolean nuser = RoleNamedUser(userId, newOrg);

        boolean outRange=false;
                    
        int numConsumers = Integer.parseInt(lc.getFeature("Consumers"));
        int num_editors = wl;
        // Consumers over the consumer feature limit spill over into writer seats, but only while
        // writers are below the writer licence. With cl=12, numConsumers=10, wl=3 and wllic=5,
        // num_editors becomes 3+2=5 and no writer seat is left.
        if (cl.intValue() > numConsumers && num_editors < wllic.intValue()) {
           // splillover from consumers
           num_editors += cl.intValue() - numConsumers ;
        }
        // This can go negative when the spillover pushes editors past the writer licence, and that
        // lowers the consumer capacity below.
        int num_editors_av = wllic.intValue() - num_editors ;
                    
        if (writer && (num_editors + 1) > wllic.intValue())
           outRange = true;
        // A new consumer may borrow any writer seats still free. With cllic=10 and
        // num_editors_av=2, up to 12 consumers fit.
        if (consumer && (cl.intValue() + 1) > (cllic.intValue() + num_editors_av))
           outRange = true;
        // Named user and dashboard limits apply on top of the writer or consumer check.
        if (nuser && (nl.intValue() + 1) > nllic.intValue())
           outRange = true;
        if (dboard && (dl.intValue() + 1) > dllic.intValue())
           outRange = true;
        return outRange;


                    
    }

    /**
     * Returns true when a status change would exceed a licence limit. Nothing is released for the
     * old status, and no writer spillover is applied here.
     */
    public static boolean checkLicenceForStatus(Integer userId, String newStatus, String oldStatus, String newOrg)
    {        
        LicenceControl lc = null;
        try
        {        
          lc = LicenceControl.getInstance();
        }
        catch (Exception e)
        {
          logger.error("Error getting LicenceControl instance: " + e);
          e.printStackTrace();
        }
        Integer cl = lc.getConsumers();
        Integer dl = lc.getDashBoards();
        Integer wl = lc.getWriters();
        Integer nl = lc.getNamedUsers();
        Integer el = lc.getEmailUsers();

        Integer cllic = Const.ZERO;
        if (lc.getFeature("Consumers") != null )
          cllic = new Integer(lc.getLicenceConsumers());
        Integer wllic = Const.ZERO;
        if (lc.getFeature("Writers") != null )
          wllic = new Integer(lc.getFeature("Writers"));
        Integer dllic = Const.ZERO;
        if (lc.getFeature("Dashboard") != null )
          dllic = new Integer(lc.getFeature("Dashboard"));
        Integer nllic = Const.ZERO;
        if (lc.getFeature("NamedUsers") != null )
          nllic = new Integer(lc.getFeature("NamedUsers"));
        Integer ellic = Const.ZERO;
        if (lc.getFeature("EmailUsers") != null )
          ellic = new Integer(lc.getFeature("EmailUsers"));

        logger.debug("Licence Details: Cosumers:" + cllic +
                        " Writers:" + wllic +
                        " Dashboards:" + dllic +
                        " Named Users:" + nl);
        OrgCache oc = null;
        try
        {        
          oc = OrgCache.getInstance();
        }
        catch (Exception e)
        {
         e.printStackTrace();
        }

        //lookup roles for new Org
        boolean writer = RoleWriter(userId, newOrg);
        boolean consumer = !writer;
        boolean dboard = RoleDashboard(userId, newOrg);
        boolean nuser = RoleNamedUser(userId, newOrg);
        boolean emailUser = false;

        // Becoming an email user means moving into INACTIVEWITHEMAIL. With no old status, the new
        // status alone decides. Staying in that status does not count again.
        if (oldStatus == null)
        {
         if (newStatus.equals(PersonBean.USER_STATUS.INACTIVEWITHEMAIL.getKey()))
         emailUser = true;
        }else
        {
        if (newStatus.equals(PersonBean.USER_STATUS.INACTIVEWITHEMAIL.getKey())
        && !oldStatus.equals(PersonBean.USER_STATUS.INACTIVEWITHEMAIL.getKey()))
         emailUser = true;
        }
        boolean outRange=false;

        // An email user is checked only against the email limit. The role limits are checked only
        // otherwise.
        if (emailUser)
        {
          if (emailUser && (el.intValue() + 1) > ellic.intValue())
           outRange = true;
        }
        else
        {
          if (writer && (wl.intValue() + 1) > wllic.intValue())
           outRange = true;
        if (consumer && (cl.intValue() + 1) > cllic.intValue())
           outRange = true;
        if (nuser && (nl.intValue() + 1) > nllic.intValue())
           outRange = true;
        if (dboard && (dl.intValue() + 1) > dllic.intValue())
           outRange = true;
                    
        }
        

        return outRange;
                    
    }

    /**
     * The first MIREPORT function found decides, and any later MIREPORT entries are ignored. With
     * no MIREPORT function, or no functions at all, the user is not a writer.
     */
    public static boolean RoleWriter (Integer userId, String orgCode)
    {
      OrgCache oc = null;
      try
      {
        oc = OrgCache.getInstance();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      ArrayList funcs = oc.getOrgRoleFunctions(userId, orgCode);
      if (funcs == null)
      {
        funcs = new ArrayList();
      }
      boolean writer = false;
      for (AccessClassListBean fi: (ArrayList<AccessClassListBean>)funcs)
      {
        // the first MIREPORT function decides: create or update access makes a writer
        if (fi.getFunctionName().equals("MIREPORT"))
        {        
          // This is a substring test, so any access level code holding a C or a U grants writer.
          if (fi.getAccessLevelCode().contains("C") || fi.getAccessLevelCode().contains("U"))
          {
          writer = true;
          break;
          }
          else
          {
            writer = false;
            break;
          }
        }
      }
      return writer;
    }

    /**
     * Any REPORTDASHBOARD function grants this, whatever its access level.
     */
    public static boolean RoleDashboard (Integer userId, String orgCode)
    {
      OrgCache oc = null;
      try
      {
        oc = OrgCache.getInstance();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      ArrayList funcs = oc.getOrgRoleFunctions(userId, orgCode);
      if (funcs == null)
      {
        funcs = new ArrayList();
      }
      boolean dboard = false;
      for (AccessClassListBean fi: (ArrayList<AccessClassListBean>)funcs)
      {
        if (fi.getFunctionName().equals("REPORTDASHBOARD"))
        {        
         dboard = true;
        } 
      }
      return dboard;
    }
    
    /**
     * Any STORYBOARD function grants this, whatever its access level.
     */
    public static boolean RoleStoryboard (Integer userId, String orgCode)
    {
      OrgCache oc = null;
      try
      {
        oc = OrgCache.getInstance();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      ArrayList funcs = oc.getOrgRoleFunctions(userId, orgCode);
      if (funcs == null)
      {
        funcs = new ArrayList();
      }
      boolean storyboard = false;
      for (AccessClassListBean fi: (ArrayList<AccessClassListBean>)funcs)
      {
        if (fi.getFunctionName().equals("STORYBOARD"))
        {        
         storyboard = true;
        } 
      }
      return storyboard;
    }
    
    
    /**
     * Any NAMEDUSER function grants this, whatever its access level.
     */
    public static boolean RoleNamedUser (Integer userId, String orgCode)
    {
      OrgCache oc = null;
      try
      {
        oc = OrgCache.getInstance();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      ArrayList funcs = oc.getOrgRoleFunctions(userId, orgCode);
      if (funcs == null)
      {
        funcs = new ArrayList();
      }
      boolean nuser = false;
      for (AccessClassListBean fi: (ArrayList<AccessClassListBean>)funcs)
      {
        if (fi.getFunctionName().equals("NAMEDUSER"))
        {
         nuser = true;
        } 
      }
      return nuser;
    }
    
    /**
     * Errors are logged, not thrown. The result is null if selectPerson fails, and the action is
     * always disconnected.
     */
    public PersonBean loadUser(Integer userId, SessionBean sessionBean, Integer orgId)
    {
        DBAction action = null;
        PersonBean personBean = null;
        logger.debug("Entering loadUser()");
        try
        {
            action = new DBAction();

            PersonManager manager = new PersonManager();
            IpContactManager contManager = new IpContactManager();
            StaffMemberRoleManager roleManager = new StaffMemberRoleManager();

            personBean = manager.selectPerson(action, userId);
            ArrayList<IpContactBean> contList =
                    contManager.selectIpContacts(action, userId);

            // Get the preferred email address.
            IpContactBean preferredEmail = null;
            for (int i = 0; i < contList.size(); i++)
            {
                IpContactBean contBean = contList.get(i);
                // The preferred flag is a Boolean, so it is tested for null before unboxing.
                if ("EMAIL".equals(contBean.getContactTypeCode()) &&
                        contBean.getPreferredContact() != null &&
                        contBean.getPreferredContact())
                {
                    preferredEmail = contBean;
                    break;
                }
            }
            if (preferredEmail == null)
            {
                // Get the first email address.
                for (int i = 0; i < contList.size(); i++)
                {
                    IpContactBean contBean = contList.get(i);
                    if ("EMAIL".equals(contBean.getContactTypeCode()))
                    {
                        break;
                    }
                }
            }

            ArrayList<StaffMemberRoleBean> roleList =
                    roleManager.selectStaffMemberRoles(action, sessionBean.
                            getOrgBean().getIpOrg(),
                            userId, sessionBean.
                            getOrgBean().getIpOrg());

            StaffMemberRoleBean roleBean = null;
            // With no roles, roleBean stays null.
            if (roleList.size() > 0)
            {
                roleBean = roleList.get(0);
            }
            try
            {
                // read the ORG cache for the required information.
                OrgCache orgCache = OrgCache.getInstance();
                // The class lookup runs only when the org parameter is exactly YES. A null
                // parameter skips it.
                String perd = orgCache.getOrgParm(orgId, "USERID");

                if ("YES".equals(perd))
                {
                    IpClassManager manager2 = new IpClassManager();
                    IpClassBean filterBean = new IpClassBean();

                    filterBean.setIpId(userId);
                    ArrayList ipClassBeans = manager2.selectIpClasss(action, filterBean);
                    // keep only the classes that run until the high date.
                    Iterator iterator = ipClassBeans.iterator();
                    while (iterator.hasNext())
                    {
                        IpClassBean ipClass = (IpClassBean) iterator.next();
                        // Removing through the iterator avoids a ConcurrentModificationException.
                        // Only classes ending on or after HIGH_DATE stay.
                        if (ipClass.getEndDate().before(Const.HIGH_DATE))
                        {
                            iterator.remove();
                        }
                    }

                    // If no class is left this throws, and the inner catch logs it while the
                    // loaded personBean is still returned.
                    IpClassBean ipClassBean = (IpClassBean) ipClassBeans.get(0);
                    String username = ipClassBean.getEmailLeft();
                    if (ipClassBean.getEmailRight() != null)
                    {
                        String email = username + "@" +
                                ipClassBean.getEmailRight();
                    }
                }

            } catch (Exception e1)
            {
                e1.printStackTrace();
                logger.error("Cannot create org cache..");
            }


        } catch (Exception e)
        {
            logger.error("Error: " + e);
            e.printStackTrace();
        } finally
        {
            try
            {
                if (action != null) action.disconnect();
            } catch (Exception e)
            {
                logger.error(e);
            }
        }

        logger.debug("loadUser() completed successfully");
        return personBean;

    }



}
