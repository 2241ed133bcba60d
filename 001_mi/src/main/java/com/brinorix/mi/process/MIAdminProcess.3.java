package com.brinorix.mi.process;
import com.brinorix.content.data.ContentManagementBean;
import com.brinorix.data.IpClassBean;
import com.brinorix.data.IpRltshpBean;
import com.brinorix.data.OrganisationBean;
import com.brinorix.data.PersonBean;
import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.data.StaffMemberRoleBean;
import com.brinorix.data.TextEntityBean;
import com.brinorix.interfaces.Authentication;
import com.brinorix.interfaces.GroupFlatten;
import com.brinorix.ip.data.IpContactBean;
import com.brinorix.ip.manager.IpContactManager;
import com.brinorix.ip.process.LogonProcess;
import com.brinorix.manager.IpClassManager;
import com.brinorix.manager.IpRltshpManager;
import com.brinorix.manager.OrganisationManager;
import com.brinorix.manager.PersonManager;
import com.brinorix.manager.StaffMemberRoleManager;
import com.brinorix.mi.data.ReportTaskBean;
import com.brinorix.mi.data.ReportTaskParameterBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.data.StoryboardBean;
import com.brinorix.mi.email.EmailTemplateGenerator;
import com.brinorix.mi.manager.ReportSourceFilterManager;
import com.brinorix.mi.manager.ReportTaskManager;
import com.brinorix.mi.manager.ReportTaskParameterManager;
import com.brinorix.mi.util.ViewCache;
import com.brinorix.mi.web.service.WebserviceException;
import com.brinorix.process.TextProcess;
import com.brinorix.report.result.ReportDataValue;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.BOFinder;
import com.brinorix.util.CSVDecoder;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.LicenceControl;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilString;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.upload.FormFile;

public class MIAdminProcess
{
    private static final Logger logger = Logger.getLogger(MIAdminProcess.class.getName());
    
    private Map<Integer, StoryboardBean> storyboards = null;
    private Map<Integer, ContentManagementBean> contentManagementBeans = null;
  
    /**
     * Creates a user with contact, person, relationship and role records. Returns null on success,
     * or ActionErrors describing the first failure. Any exception is caught and reported as
     * error.process.save. When dba is supplied, the caller owns commit and disconnect; otherwise a
     * connection is opened, committed and closed here.
     */
    public static ActionErrors createUser(DBAction dba, PersonBean prsnbn, String sUserId, String sEmail, String sPassword, String sRole, Integer iOrg, Integer iAdditionalOrg, SessionBean sessionbn, boolean bGetUserId, boolean bSendMail, boolean bFlattenGroups, boolean bRellLic, boolean bRefreshSourceFilters, HashSet<String> negativeRoles) {
        Integer iNewUser = null;
        boolean externalDBA = (dba != null);
        logger.debug("Entering createUser()");
        long start = System.currentTimeMillis();
        try {
            if (!externalDBA) dba = new DBAction();
            IpClassManager ipClsMgr = new IpClassManager();
            IpContactManager ipCntMgr = new IpContactManager();
            PersonManager prsnMgr = new PersonManager();
            IpRltshpManager ipRsMgr = new IpRltshpManager();
            StaffMemberRoleManager smrMgr = new StaffMemberRoleManager();
            Authentication aut = null;
            IpClassBean ipClsBn = new IpClassBean(); // Search bean to check if userid already used
            IpClassBean ipClsOldBn = null; // Existing record with the same userid
        
            aut = (Authentication)BOFinder.getInstance().find(Authentication.class.getName());
    
            if (dba.getJdbcConnection() == null) logger.error("Connection is null");
            
            if (!bGetUserId) {
                MIUserProcess.setUserId(ipClsBn, sUserId);
                // A match on this lookup rejects the userid. A match on the second lookup below is
                // deleted so the new user can take the id.
                if (ipClsMgr.selectIpClass(dba, ipClsBn, true) != null) {
                    ActionErrors errors = new ActionErrors();
                    errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.userid.alreadyexist"));
                    return errors;
                }
                // Remove any other record with the same userid
                if ((ipClsOldBn = ipClsMgr.selectIpClass(dba, ipClsBn, false)) != null) {
                    ipClsMgr.deleteIpClass(dba, ipClsOldBn);
                }            
                // The user record is created here, before the role, status and licence checks.
                // When dba was opened in this method, an early return below skips the commit and
                // only disconnects.
                iNewUser = aut.createUser(dba, iOrg, sUserId, sPassword, true);
            } else if (bGetUserId) {
                iNewUser = aut.createUniqueUser(dba, iOrg, sPassword, true);
                // Generated ids take the form of the new id plus "@User", e.g. 1234 gives
                // "1234@User".
                sUserId = iNewUser + "@User";
            }
            
            prsnbn.setIpPerson(iNewUser);
            Date startDate = new Date(System.currentTimeMillis());
            // With negativeRoles, the role is kept only if it is in that set and no substitution
            // is done. Otherwise findRole may swap an alias for its mapped role, or throw, which
            // ends in error.process.save.
            if (negativeRoles != null) {
                if (!negativeRoles.contains(sRole)) sRole = null;
            } else {
                sRole = findRole(iOrg, sRole);
            }
            
            if (sRole == null) {
                ActionErrors errors = new ActionErrors();
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.roles.invalid"));
                return errors;
            }
            
            // A null or unrecognised status matches no USER_STATUS key and is rejected.
            boolean foundStatus = false;
            for (PersonBean.USER_STATUS status : PersonBean.USER_STATUS.values())
            {
                if (status.getKey().equals(prsnbn.getStatus()))
                {
                    foundStatus = true;
                    break;
                }
            }
            
            if (!foundStatus)
            {
                ActionErrors errors = new ActionErrors();
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.licence.user.unknown.status"));
                return errors;
            }
    
            // Only ACTIVE and INACTIVEWITHEMAIL users are checked against the licence; a true
            // result means the user cannot be added. Other statuses skip the check.
            if (prsnbn.getStatus().equals(PersonBean.USER_STATUS.ACTIVE.getKey()))
            {
                if (checkLicence(iOrg, sRole, null))
                {
                    ActionErrors errors = new ActionErrors();
                    errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.licence.user"));
                    return errors;
                }
            }
            else if (prsnbn.getStatus().equals(PersonBean.USER_STATUS.INACTIVEWITHEMAIL.getKey()))
            {
                if (checkLicenceForStatus(iOrg, prsnbn.getStatus(), null, sRole))
                {
                    ActionErrors errors = new ActionErrors();
                    errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.licence.user"));
                    return errors;
                }
            }
            
            IpContactBean ipCntBn = new IpContactBean();
            ipCntBn.setIpId(iNewUser);
            ipCntBn.setContactTypeCode("EMAIL");
            ipCntBn.setContactFormatCode("TEXT");
            ipCntBn.setContactCode("WORK");
            ipCntBn.setPreferredContact(Boolean.valueOf("true"));
            ipCntBn.setEmailAddress(sEmail);
            ipCntMgr.insertIpContact(dba, ipCntBn);  
            
            String sFullName = prsnbn.getFirstName();
            // A blank middle initial is left out, e.g. "Ann", " ", "Smith" gives "Ann Smith",
            // while "Ann", "B", "Smith" gives "Ann B Smith".
            if (prsnbn.getMiddleInitial() != null && prsnbn.getMiddleInitial().trim().length() > 0) {
                sFullName += " " + prsnbn.getMiddleInitial();
            }
            sFullName += " " + prsnbn.getLastName();
            prsnbn.setFullName(sFullName);
            prsnbn.setPreferredName(prsnbn.getFirstName());
            // Last name metaphone first, then first name, separated by one space.
            prsnbn.setSoundex(UtilString.metaPhone(prsnbn.getLastName()) + " " + UtilString.metaPhone(prsnbn.getFirstName()));
            prsnbn.setPrivacyLevelCode("4");
            prsnbn.setExposureLevelCode("PRIVATE");
            prsnbn.setPreferredContactMethodCode("EMAIL");
            // Defaults to the organisation's time zone; stays null if the organisation is not
            // found.
            if (prsnbn.getLocalTimeZoneCode() == null) {
                OrganisationBean ob = new OrganisationManager().selectOrganisation(dba, iOrg);
                if (ob != null) prsnbn.setLocalTimeZoneCode(ob.getLocalTimeZoneCode());
            }
            prsnMgr.insertPerson(dba, prsnbn);
            
            IpRltshpBean ipRsBn = new IpRltshpBean();
            ipRsBn.setIpParent(iOrg);
            ipRsBn.setIpChild(iNewUser);
            ipRsBn.setStartDate(startDate);
            ipRsBn.setEndDate(Const.HIGH_DATE);
            // With a distinct additional org, the link to iOrg is MEMBER and the additional org
            // gets the STAFFMEMBER link. Otherwise there is a single STAFFMEMBER link to iOrg. All
            // links run from today to Const.HIGH_DATE.
            if (iAdditionalOrg != null && !iAdditionalOrg.equals(iOrg)) {
                ipRsBn.setRltshpTypeCode("MEMBER");
            } else {
                ipRsBn.setRltshpTypeCode("STAFFMEMBER");
            }
            ipRsBn.setPrivacyLevelCode(prsnbn.getPrivacyLevelCode());
            ipRsMgr.insertIpRltshp(dba, ipRsBn);
                
            if (iAdditionalOrg != null && !iAdditionalOrg.equals(iOrg)) {
                ipRsBn = new IpRltshpBean();
                ipRsBn.setIpParent(iAdditionalOrg);
                ipRsBn.setIpChild(iNewUser);
                ipRsBn.setStartDate(startDate);
                ipRsBn.setEndDate(Const.HIGH_DATE);
                ipRsBn.setRltshpTypeCode("STAFFMEMBER");
                ipRsBn.setPrivacyLevelCode(prsnbn.getPrivacyLevelCode());
                ipRsMgr.insertIpRltshp(dba, ipRsBn);
            }
            
            StaffMemberRoleBean smrBn = new StaffMemberRoleBean();
            smrBn.setIpAccessOrg(iOrg);
            smrBn.setIpEmployer(iOrg);
            smrBn.setIpEmployee(iNewUser);
            smrBn.setRoleCode(sRole);
            smrBn.setStartDate(startDate);            
            smrBn.setEndDate(Const.HIGH_DATE);    
            smrMgr.insertStaffMemberRole(dba, smrBn);                  
            
            if (bSendMail) {
                // A SUPPRESSUSEREMAIL parameter of "YES" on Const.UNO turns off the email even
                // when the caller asked for it.
                bSendMail = !"YES".equals(OrgCache.getInstance().getOrgParm(Const.UNO, "SUPPRESSUSEREMAIL"));
            }
            
            if (bSendMail) {
                try {
                    PersonSearchBean psBn = new PersonSearchBean();
                    psBn.setIpPerson(iNewUser);
                    psBn.setSubjectType("PERSON");
                    psBn.setFullName(prsnbn.getFormattedFullName());
                    psBn.setUsername(sUserId);
                    psBn.setPassword(sPassword);
                    psBn.setEmailAddress(sEmail);
                    
                    boolean bMyProfile = MIUserProcess.userHasFunction(dba, psBn.getIpPerson(), "USERPROFILE") && !MIUserProcess.userHasFunction(dba, psBn.getIpPerson(), "HIDEEXTLINKS");
                    
                    EmailTemplateGenerator.sendNewUserEmail(iOrg, iAdditionalOrg, psBn, TranslationProcess.getLocaleForUser(dba, iAdditionalOrg, psBn.getIpPerson()), bMyProfile);
                } catch (ActionErrorsException aee) { // If an error occurred we log it but continue
                    logger.error(aee.getErrorText());
                    aee.printStackTrace();
                }
            }
            
            Map<String, Object> parameters = new HashMap<String, Object>();
            parameters.put("IpPerson", iNewUser);
            parameters.put("PersonName", prsnbn.getFormattedFullName());
            parameters.put("UserId", sUserId);
            parameters.put("RoleCode", sRole);
            
            // sessionbn and its person and org beans must be non-null. A null here ends in
            // error.process.save.
            MIReportProcess.createEvent(dba, "REGISTRATION", "CREATEUSER", parameters, sessionbn.getPrsnBean().getIpPerson(), iNewUser, sessionbn.getOrgBean().getIpOrg(), sessionbn.getRemoteHost(), iNewUser);
            
            // This commit must come before the steps below. Setting dba to null makes flattening,
            // source filter refresh and licence reload open and commit their own connections. It
            // also stops the finally block from disconnecting twice. A failure after this point
            // still returns error.process.save, although the user is already committed.
            if (!externalDBA) {
                dba.commit();
                dba.disconnect();
                dba = null; // Don't disconnect again in finally block
            }
            
            if (bFlattenGroups) {
                // LDAP groups are included only for users whose private key id is "LDAP".
                flattenGroupsForRoles(dba, iOrg, Arrays.asList(sRole), "LDAP".equals(prsnbn.getPrivateKeyId())); 
                
                // checkDashboardTabs needs the role's functions; when the bean has none, they are
                // loaded from the org cache for the role.
                if (smrBn.getAllFunctions().isEmpty()) {
                    smrBn.setFunctions(OrgCache.getInstance().getOrgRoleFunctions(smrBn.getIpAccessOrg(), smrBn.getRoleCode()));
                }
                LogonProcess.checkDashboardTabs(dba, iOrg, iAdditionalOrg, iNewUser, smrBn, sessionbn, false);
            }
            
            if (bRefreshSourceFilters) {
                PersonSearchBean psrn = new PersonSearchBean();
                psrn.setEmailAddress(sEmail);
                psrn.setIpPerson(iNewUser);
                psrn.setUsername(sUserId);
                psrn.setFirstName(prsnbn.getFirstName());
                psrn.setLastName(prsnbn.getLastName());
                psrn.setFullName(prsnbn.getFormattedFullName());
                refreshSourceFilters(dba, psrn);
            }
            if (bRellLic) {
                LicenceControl.getInstance().reloadLicenceDetails(dba);
            }            
        } catch (Exception e) {
            logger.error("Error: " + e);
            e.printStackTrace();
            ActionErrors errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
    
            return errors;
        }
        finally
        {
            try
            {
                if (!externalDBA && dba != null) dba.disconnect();
            }
            catch (Exception ex)
            {
                logger.error(ex);
            }
        }
        logger.debug("createUser() completed successfully in " + (System.currentTimeMillis() - start) + "ms");
        return null;
    }

    /**
     * Flattens each group linked to any of the given roles, plus LDAP groups when asked. The
     * HashSet means a group shared by several roles is flattened once.
     */
    public static void flattenGroupsForRoles(DBAction dba, Integer iOrganisation, Collection<String> rolesToFlatten, boolean bAddLDAPGroups) throws Exception {
        boolean externalDBA = (dba != null);
        try {
            if (!externalDBA) dba = new DBAction("Flatten Groups For Roles");  
            
            HashSet<Integer> groups = new HashSet<Integer>();
            for (String sRole : rolesToFlatten) {
                groups.addAll(getGroupsForRole(dba, sRole));
            }
            
            if (bAddLDAPGroups) {
                // Include groups with LDAP members as well as those linked to a role
                groups.addAll(getGroupsWithLDAPMembers(dba));
            }
            
            GroupFlatten flatter = (GroupFlatten)BOFinder.getInstance().find(GroupFlatten.class);
            for (Integer group : groups) {
                flatter.flatten(dba, group, iOrganisation, true);
            }            
        } finally {
            try
            {
                // With its own connection, this commits in the finally block, so groups flattened
                // before an exception are committed.
                if (!externalDBA && dba != null)
                {
                    dba.commit();
                    dba.disconnect();
                    dba = null;
                }
            }
            catch (Exception ex)
            {
                logger.error(ex);
            }
        }
    }

    /**
     * Reruns source filter SQL for one user, covering only OPEN tasks with USERREFRESH priority
     * whose view and filter sources exist and are not DELETED. A failing query is logged and the
     * other tasks still run.
     */
    public static void refreshSourceFilters(DBAction dba, PersonSearchBean psGlobal) throws Exception {
        boolean externalDBA = (dba != null);
        try {
            if (!externalDBA) dba = new DBAction("Refresh Source Filters");  
            ReportTaskManager rtm = new ReportTaskManager();
            ReportTaskParameterManager rtpm = new ReportTaskParameterManager(); 
            ArrayList<ReportTaskBean> rtBeans = rtm.selectReportTasks(dba, "SOURCEFILTER", "REPORTVIEWSOURCE", null);
            ReportViewSourceBean rvs = null;
            for (int i = 0; i < rtBeans.size(); i++) {
                rvs = null;
                ReportTaskBean bn = rtBeans.get(i);
                if ("OPEN".equals(bn.getStatusCode()) && "USERREFRESH".equals(bn.getPriorityCode())) {
                    rvs = ViewCache.getInstance().getSourceBean(dba, bn.getSubjectId());
                    if (rvs == null) {
                        logger.warn("Missing ReportViewSource record for ReportTask: " + bn.getTaskId());
                    } else if (!"DELETED".equals(rvs.getAccessCode())) {
                        Collection<ReportTaskParameterBean> rtpBeans = rtpm.selectReportTaskParametersForTask(dba, bn.getTaskId());
                        ReportViewSourceBean sourceViewBean = null;
                        
                        for (ReportTaskParameterBean rtpBean : rtpBeans) {
                            if ("SOURCEFILTER_SQL_SOURCEID".equals(rtpBean.getParameterKey())) {
                                // The first SOURCEFILTER_SQL_SOURCEID parameter wins. A
                                // non-numeric value throws outside the per-task try and ends the
                                // whole refresh.
                                sourceViewBean = ViewCache.getInstance().getSourceBean(dba, Integer.parseInt(rtpBean.getParameterValue()));                                
                                break;
                            }    
                        }
                        
                        if (sourceViewBean == null) {
                            logger.warn("Missing ReportViewSource record for ReportTask: " + bn.getTaskId());
                        }
                        else if (!"DELETED".equals(sourceViewBean.getAccessCode())) {
                            try {
                                long start = System.currentTimeMillis();
                                runAccessFilterSqlForUser(dba, bn, psGlobal, null, sourceViewBean);
                                long end = System.currentTimeMillis();
                                logger.debug("source filter query " + bn.getShortDescription() + " completed in " + (end-start) + "ms");
                            } catch (Exception e) {
                                logger.error("Error running source filter query: " + e);
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            // Commits only its own connection, and only when the loop finishes.
            if (!externalDBA) dba.commit();
        } finally {
            try
            {
                if (!externalDBA && dba != null)
                {
                    dba.disconnect();
                    dba = null;
                }
            }
            catch (Exception ex)
            {
                logger.error(ex);
            }
        }
    }
    
    /**
     * Returns sRole when it is a ROLE ref code for the org. Otherwise returns value2 of the first
     * ref code whose value3 equals sRole. With no match, throws WebserviceException(27).
     */
    public static String findRole(Integer iOrg, String sRole) throws Exception
    {
        // Take the passed in role and lookup in the role ref codes - if provided on "value3" it should be substituted with the "value2" role
        OrgCache oc = OrgCache.getInstance();
        if (oc.getOrgRefCode(iOrg, "ROLE", sRole) != null) return sRole;
        ArrayList<RefCodeUtilBean> refs = (ArrayList<RefCodeUtilBean>) (ArrayList) oc.getOrgRefCodes(iOrg, "ROLE");
        for (RefCodeUtilBean ref : refs) {
            if (sRole.equals(ref.getValue3())) return ref.getValue2();
        }
        throw new WebserviceException(27);
    }

    private static class ResultSetRowIterator implements Iterator
    {
        private boolean hasMore = false;
        private ResultSet resultSet = null;
        private int iColumnCount;
        
        public ResultSetRowIterator(ResultSet resultSet) throws SQLException
        {        
            this.resultSet = resultSet;
            this.iColumnCount = resultSet.getMetaData().getColumnCount();
            // The first row is read here so hasNext reflects whether the result set is empty.
            this.hasMore = resultSet.next();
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
            String[] result = null;
            try
            {
                result = new String[iColumnCount];
                for (int i = 0; i < iColumnCount; i++)
                {
                    // JDBC columns are 1-based, so column i+1 fills slot i.
                    result[i] = resultSet.getString(i+1);
                }
                hasMore = resultSet.next();
            }
            catch (Exception ex)
            {
                // Errors reading the row are ignored
            }
            return result;
        }
    }
    
    private static class RefCodeIterator implements Iterator
    {
        private ArrayList items = null;
        private int index = 0;
        
        public RefCodeIterator(ArrayList items)
        {        
            this.items = items;
        }
        
        @Override
        public boolean hasNext()
        {
            return index < items.size();
        }
        @Override
        public void remove()
        {
            throw new UnsupportedOperationException();
        }
        @Override
        public Object next()
        {
            String[] result = null;
            try
            {
                RefCodeUtilBean refcode = (RefCodeUtilBean)items.get(index);
                result = new String[] {refcode.getValue1(), refcode.getValue2(), refcode.getValue3(), refcode.getValue4()};
            }
            catch (Exception ex)
            {
                // Unreadable entries are returned as null
            }
            // The index advances even when an entry cannot be read, so iteration always moves
            // forward.
            index++;
            return result;
        }
    }
    
    public static class CsvFileIterator implements Iterator<String[]>
    {
        private CSVDecoder decoder = null;
        private String[] next = null;
        
        public CsvFileIterator(FormFile file) throws Exception {        
            this.decoder = new CSVDecoder(file, false);
            advance();
            
            // The first record is dropped only when its first four cells, trimmed and ignoring
            // case, are the expected header names. Any other first record is returned as data.
            if (next != null && next.length >= 4 && "Identifier Type".equalsIgnoreCase(next[0].trim()) && "Identifier".equalsIgnoreCase(next[1].trim()) && "Reference Type".equalsIgnoreCase(next[2].trim()) && "Reference Id".equalsIgnoreCase(next[3].trim())){
                advance(); // Skip the header record
            }
        }
        
        // Reads the next non-empty record, or null at the end of the file
        private void advance() {
            next = (String[]) decoder.next();
            // Empty records are skipped recursively, one call per consecutive empty record.
            if (next != null && next.length == 0) advance();
        }
        
        @Override
        public boolean hasNext()
        {
            return next != null;
        }
        @Override
        public String[] next()
        {
            // After the last record this returns null rather than throwing.
            String[] result = next;
            advance();
            return result;
        }
        @Override
        public void remove()
        {
            throw new UnsupportedOperationException();
        }
    }
    public static class ReportResultSetIterator implements Iterator<String[]>
    {
        private ReportDataValue[][] data = null;
        private int index = 0;
        
        public ReportResultSetIterator(ReportWrapperBean reportbn)
        {
            // Section -1 is read, and its data array is iterated one row at a time.
            data = reportbn.getResultSet().getSection(-1).getData();
        }
        
        @Override
        public boolean hasNext()
        {
            return index < data.length;
        }
        @Override
        public String[] next()
        {
            // Calling next past the end throws ArrayIndexOutOfBoundsException.
            ReportDataValue[] values = data[index++];
            String[] result = new String[values.length];
            String value;
            for (int i = 0; i < values.length; i++) {
                // Null cells and null raw values both become "".
                value = "";
                if (values[i] != null) {
                    Object ovalue = values[i].getRawValue();
                    if (ovalue != null) {
                        value = ovalue.toString();
                    }
                }
                result[i] = value;
            }
            return result;
        }
        @Override
        public void remove()
        {
            throw new UnsupportedOperationException();
        }
    }
    
    /**
     * Reloads a source filter task on a new connection that is always opened and closed here.
     * Returns null on success, or error.process.save on any exception.
     */
    public static ActionErrors refreshSqlAccessFilter(ReportTaskBean bn, String sSQL, Integer iOrgId, ReportViewSourceBean rvs) {
        DBAction dba = null;
        logger.debug("Entering refreshSqlAccessFilter()");
       
        try {
            dba = new DBAction();
            ReportSourceFilterManager rsfm = new ReportSourceFilterManager();
            // Remove any existing ReportSourceFilter entries for the given source view
            if ("OVERWRITE".equals(bn.getRefreshCode())) {
                // OVERWRITE clears this task's existing entries for the source before rerunning,
                // and this happens before the SQL is loaded.
                rsfm.deleteReportSourceFilters(dba, bn.getSubjectId(), bn.getTaskId());
            }
            
            // See if the SQL contains "?USERID?", "?YFPERSONID?" or "?EMAIL?"
            boolean bComplete = false;
            // When no SQL is passed in, it is loaded from the task's text entity.
            if (sSQL == null) {
                TextEntityBean teBean = new TextEntityBean();
                TextProcess.loadText(teBean, bn.getTextId(), dba);
                sSQL = teBean.getText();
            }
            if (sSQL != null && (sSQL.contains("?USERID?") || sSQL.contains("?YFPERSONID?") || sSQL.contains("?EMAIL?"))) {
                bComplete = true;
            }
                       
            // An org id of null or 1 passes null to the user loader instead of the id.
            Integer iOrg = (iOrgId == null || iOrgId.intValue() == 1) ? null : iOrgId;
            ArrayList<PersonSearchBean> users = new PersonManager().loadPersonSearchBeansForOrg(dba, null, iOrg);
            // Per-user runs happen only for USERREFRESH tasks whose SQL has a user token.
            // Otherwise the SQL runs once over the whole user list.
            if ("USERREFRESH".equals(bn.getPriorityCode()) && bComplete) {
                // Per user token substitution
                PersonSearchBean psBn;
                for (int i = 0; i < users.size(); i++) {
                    psBn = users.get(i);
                    runAccessFilterSqlForUser(dba, bn, psBn, sSQL, rvs);
                }
            } else {
                runAccessFilterSql(dba, bn, sSQL, users, rvs);
            }
            
            dba.commit();
        } catch (Exception e) {
            logger.error("Error: " + e);
            e.printStackTrace();

            ActionErrors errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));

            return errors;
        }
        finally
        {
            try
            {
                if (dba != null) dba.disconnect();
            }
            catch (Exception ex)
            {
                logger.error(ex);
            }
        }
        logger.debug("refreshSqlAccessFilter() completed successfully");
        return null;
    }
}
