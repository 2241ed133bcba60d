package com.brinorix.mi.process;

import com.brinorix.content.data.ContentManagementBean;
import com.brinorix.data.IpClassBean;
import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.SessionBean;
import com.brinorix.data.TaskScheduleBean;
import com.brinorix.ip.data.IpContactBean;
import com.brinorix.ip.manager.IpContactManager;
import com.brinorix.manager.IpClassManager;
import com.brinorix.manager.PersonManager;
import com.brinorix.manager.StaffMemberRoleManager;
import com.brinorix.manager.TaskScheduleManager;
import com.brinorix.mi.data.ReportBroadcastBean;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.manager.ReportBroadcastManager;
import com.brinorix.mi.manager.ReportFormatManager;
import com.brinorix.mi.manager.ReportTaskParameterManager;
import com.brinorix.mi.manager.ReportViewManager;
import com.brinorix.mi.util.ReportDefinitionCache;
import com.brinorix.mi.util.ViewCache;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.ObjectByReference;
import com.brinorix.util.ResultSetUtil;
import com.brinorix.util.SublistIterator;
import com.brinorix.util.UtilString;
import com.brinorix.util.i4DateTime;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

public class MIAdminProcess{

	private static final Logger logger = Logger.getLogger(MIAdminProcess.class.getName());

	private Map<Integer, ContentManagementBean> contentBeans = null;

	
	public static ActionErrors deleteSchedule(TaskScheduleBean taskScheduleBean,
										SessionBean sessionBean)
	{

		ActionErrors errors = null;
		DBAction dbAction = null;
		
		logger.debug("Entering deleteSchedule()");
		
		try {
			
			dbAction = new DBAction();
			
			TaskScheduleManager taskScheduleManager = new TaskScheduleManager();
			ReportBroadcastManager reportBroadcastManager = new ReportBroadcastManager();
			taskScheduleManager.deleteTaskSchedule(dbAction, taskScheduleBean);
			
			//delete any task parameter associated with this taskSchedule
			if (taskScheduleBean.getScheduleUnitCode() != null && taskScheduleBean.getScheduleUnitCode().equals("REPORTTASKID")) {
				ReportTaskParameterManager reportTaskParameterManager = new ReportTaskParameterManager();
				reportTaskParameterManager.deleteReportTaskParametersForTask(dbAction, taskScheduleBean.getScheduleUnitId(), "SOURCEFILTER_REMINDER_TASK_ASSIGNEE");
			}
	
			
			//END the broadcast if this tasks is the raising schedule
			if ("BROADCAST".equals(taskScheduleBean.getScheduleSubjectCode()) 
				&& "BROADCASTID".equals(taskScheduleBean.getScheduleUnitCode())) {
				
				ReportBroadcastBean reportBroadcastBean = reportBroadcastManager.selectReportBroadcast(dbAction,taskScheduleBean.getScheduleUnitId());
				
				if (reportBroadcastBean != null) {
					reportBroadcastBean.setEndDate(i4DateTime.getYesterdayDate("GMT"));
					reportBroadcastManager.updateReportBroadcast(dbAction, reportBroadcastBean);
				}
				
			}
			
			//mark a CACHED view as deleted if this task is its schedule
			if ("COMPOSITEVIEW".equals(taskScheduleBean.getScheduleSubjectCode())
					&& "VIEWID".equals(taskScheduleBean.getScheduleUnitCode())) {
					
				ViewCache viewCache = ViewCache.getInstance();
				ReportViewBean reportViewBean = viewCache.getReportView(dbAction,taskScheduleBean.getScheduleUnitId());

				if (reportViewBean != null) {
					if("CACHED".equals(reportViewBean.getViewTypeCode())){
						
						ReportViewManager reportViewManager = new ReportViewManager();
						reportViewBean.setViewStatusCode("DELETED");
						reportViewBean.setIpLastModifier(sessionBean.getPrsnBean().getIpPerson());
						GregorianCalendar dateNow = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
						reportViewBean.setLastModifiedDate(i4DateTime.getAsSQLDate(dateNow));
						reportViewBean.setLastModifiedGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(dateNow));
						reportViewBean.setLastModifiedTime(i4DateTime.getTimeInSeconds(dateNow));				
						reportViewManager.updateReportView(dbAction, reportViewBean);
							
						//remove it from cache
						viewCache.removeView(reportViewBean.getViewId());
					}		

				}
			}

			
			//update report format to remove scheduling info if this is the filter refresh schedule.
			//when schedule is deleted - update report format to remove scheduled data refresh
			if ("FILTERREFRESH".equals(taskScheduleBean.getScheduleSubjectCode()) 
					&& "REPORTID".equals(taskScheduleBean.getScheduleUnitCode())) {
					
				ReportFormatManager reportFormatManager = new ReportFormatManager();
				ReportFormatBean reportFormatKeyBean = new ReportFormatBean();
				reportFormatKeyBean.setReportId(taskScheduleBean.getScheduleUnitId());
				reportFormatKeyBean.setEntityCode("REPORT");
				reportFormatKeyBean.setFormatTypeCode("FILTERREFRESH");
				
				//get the reportFormatBean for the current report layout
				ReportFormatBean reportFormatBean = reportFormatManager.selectReportFormat(dbAction, reportFormatKeyBean);
				
				if (reportFormatBean != null && "SCHEDULED".equals(reportFormatBean.getFormatCode())) {
					reportFormatManager.deleteReportFormat(dbAction, reportFormatBean);
					
					//set format code to Manual and save it
					reportFormatBean.setFormatCode("MANUAL");

					reportFormatManager.insertReportFormat(dbAction, reportFormatBean);
				}
				
			}
			
			//reset the report header's schedule type once the schedule is deleted
			//If it is a KPI we will set the ScheduleType to MANUAL                
			if ("REPORTID".equals(taskScheduleBean.getScheduleUnitCode())) {
				
				ReportHeaderBean reportHeaderData = ReportHeaderProcess.loadReportHeader(dbAction, taskScheduleBean.getScheduleUnitId());		
					
				if("KPI".equals(reportHeaderData.getRoleCode())){
					reportHeaderData.setScheduleTypeCode("MANUAL");
				}else{
					reportHeaderData.setScheduleTypeCode("NONE");
				}
				
				ReportHeaderProcess.saveReportHeader(reportHeaderData, sessionBean.getPrsnBean().getIpPerson());
		
				ReportDefinitionCache reportDefinitionCache = ReportDefinitionCache.getInstance();
				reportDefinitionCache.removeReportDefinition(dbAction, reportHeaderData.getReportId());
							
			}
			
			Map data = new HashMap();
			data.put("ScheduleSubjectCode",taskScheduleBean.getScheduleSubjectCode());
			data.put("ScheduleUnitCode",taskScheduleBean.getScheduleUnitCode());
			data.put("ScheduleUnitId",taskScheduleBean.getScheduleUnitId());

			MIReportProcess.createEvent(dbAction,"REPORTADMIN", "DELETESCHEDULE",
					data, sessionBean.getPrsnBean().getIpPerson(), null, sessionBean.getOrgBean().getIpOrg(),
					sessionBean.getRemoteHost(),taskScheduleBean.getScheduleUnitId());
			
			dbAction.commit();
		
		} catch (Exception e) {

			logger.error("Error: " + e);
			e.printStackTrace();
			errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			
			return errors;
					
		} finally {

			try {
				if (dbAction != null) dbAction.disconnect();
			} catch (Exception e) {
				logger.error(e);
			}
		}
		
		return null;
		
	}
	
	/**
	 * Loads the users with a login, with their e-mail addresses, user names and
	 * passwords, into the form.
	 * 
	 * @param form
	 * @param sessionBean
	 * @return ActionErrors
	 */
	public static ActionErrors loadUsers(MIForm form,
										SessionBean sessionBean)
	{

		ActionErrors errors = null;
		DBAction dbAction = null;
		ArrayList userList = null;
		SublistIterator subList = null;
		List currentSub = null;
		
		logger.debug("Entering loadUsers()");
		
		
		try {
			
			dbAction = new DBAction();
			
			PersonManager personManager = new PersonManager();
			IpContactManager contactManager = new IpContactManager();
			
			userList = personManager.yfListUsersWithLogin(dbAction, sessionBean.getOrgBean().getIpOrg(), sessionBean.getPersonSearchIpOrg(), 0, null, null);
			
			// load the details in batches of 50 users
			subList = new SublistIterator(userList, 50);

			while (subList.hasNext()) {		
			
				currentSub = subList.next();
				contactManager.loadEmailAddresses(dbAction, currentSub);
				loadUserNamePasswords2(dbAction, currentSub);
			}
			
			form.setUserList(userList);
			
		} catch (Exception e) {

			logger.error("Error: " + e);
			e.printStackTrace();
			errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
			
			return errors;
					
		} finally {

			try {
				if (dbAction != null) dbAction.disconnect();
			} catch (Exception e) {
				logger.error(e);
			}
		}

		logger.debug("loadUsers() completed successfully");
		
		return null;
		
	}

	
	public static ArrayList<PersonSearchBean> listAllUsers(DBAction dbAction,   Integer ipOrg, Integer ipOrgSearch, String filterText, String filterCode)
		throws Exception
	{

		List allUsers = null;
		boolean dbActionExists = false;
		
		logger.debug("Entering listAllUsers()");
		
		try {
			
			if(dbAction != null) dbActionExists = true;

			if(!dbActionExists) {
				dbAction = new DBAction();
			}
			
			PersonManager personManager = new PersonManager();
			IpContactManager contactManager = new IpContactManager();
			
			allUsers = personManager.yfListUsersWithLogin(dbAction, ipOrg, ipOrgSearch, 0, filterText, filterCode);
		
			logger.debug("listAllUsers() completed successfully");
			
			return (ArrayList<PersonSearchBean>) allUsers;
			
		} finally {
			try {
				if (!dbActionExists && dbAction != null) dbAction.disconnect();
			} catch (Exception e) {
				logger.error(e);
			}
		}

	}
	
	/**
	 * Lists the users with their e-mail addresses, user names and passwords.
	 * 
	 * @param ipOrg
	 * @param ipOrgSearch
	 * @param ipCurrentOrg
	 * @return the users, or null on error
	 */
	public ArrayList<PersonSearchBean> loadUsers(Integer ipOrg, 
												 Integer ipOrgSearch, 
												 Integer ipCurrentOrg)
	{

		ActionErrors errors = null;
		DBAction dbAction = null;
		ArrayList userList = null;
		SublistIterator subList = null;
		List currentSub = null;
		
		logger.debug("Entering loadUsers()");
		
		
		try {
			
			dbAction = new DBAction();
			
			PersonManager personManager = new PersonManager();
			IpContactManager contactManager = new IpContactManager();
			StaffMemberRoleManager staffMemberRoleManager = new StaffMemberRoleManager();
			
			userList = personManager.yfListUsers(dbAction, ipOrgSearch, ipOrg, 0, true);
			
			// load the details in batches of 50 users
			subList = new SublistIterator(userList, 50);

			while (subList.hasNext()) {		
			
				currentSub = subList.next();
				contactManager.loadEmailAddresses(dbAction, currentSub);
				loadUserNamePasswords2(dbAction, currentSub);
			}
			
		} catch (Exception e) {

			logger.error("Error: " + e);
			e.printStackTrace();
			errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
			
			return null;
					
		} finally {

			try {
				if (dbAction != null) dbAction.disconnect();
			} catch (Exception e) {
				logger.error(e);
			}
		}

		logger.debug("dummyLoadUsers() completed successfully");
		
		return userList;
		
	}
	

	
	
	private static void loadUserNamePasswords2(DBAction dbAction,
									  		   Collection personBeans)
		throws Exception
	{
	
		StringBuffer sqlKeys = new StringBuffer(1024);
		ResultSet resultSet = null;
		i4DateTime systemDateTime = new i4DateTime(); 
		String username = null;
		String usernameLeft = null;
		String usernameRight = null;
		String password = null;
		
		logger.debug("Entering method loadUserNamePasswords()");
		
		if (personBeans == null || personBeans.size() == 0) return;
		
			
		try {
	
			sqlKeys.append("SELECT IpId, EmailLeft, EmailRight, Password\n");
			sqlKeys.append("FROM IpClass\n");
			sqlKeys.append("WHERE EndDate > ").append(UtilString.toSQL(systemDateTime.getCurrentSQLDate()));
			sqlKeys.append(" \nAND StartDate <= ").append(UtilString.toSQL(systemDateTime.getCurrentSQLDate()));
			sqlKeys.append(" \nAND IpId IN (");
			
			PersonSearchBean personBean = null;
			Iterator personIter = personBeans.iterator();
			boolean firstTime = true;

			while (personIter.hasNext()) {
				personBean = (PersonSearchBean)personIter.next();
				if (personBean.getIpPerson() == null || Const.ZERO.equals(personBean.getIpPerson())) continue;
				if (!firstTime) {
					sqlKeys.append(", ");
				}
				sqlKeys.append(UtilString.toSQL(personBean.getIpPerson()));
				firstTime = false;
			}
			sqlKeys.append(")\n");
			
			sqlKeys.append("ORDER BY IpId\n");		
			
			logger.debug("IpClass SELECT SQL: \n" + sqlKeys.toString() + "\n");
			dbAction.setStmtString(sqlKeys.toString());
			
			
			resultSet = dbAction.doSelect();	

			HashMap usernameMap = new HashMap();
			HashMap passwordMap = new HashMap();

			Integer ipId = null;

			int colNum = 1;
			
			while (resultSet.next()) {
				
				colNum = 1;
				
				ipId = ResultSetUtil.getInteger(resultSet.getObject(colNum++));
				usernameLeft = resultSet.getString(colNum++);
				usernameRight = resultSet.getString(colNum++);
				if (usernameRight == null) {
					username = usernameLeft;
				} else {
					username = usernameLeft + "@" + usernameRight;	
				}
				password = resultSet.getString(colNum++);
				
				usernameMap.put(ipId, username);
				passwordMap.put(ipId, password);
			}
			
			for (personIter = personBeans.iterator(); personIter.hasNext(); ) {
				personBean = (PersonSearchBean)personIter.next();	
				personBean.setUsername((String)usernameMap.get(personBean.getIpPerson()));
				personBean.setPassword((String)passwordMap.get(personBean.getIpPerson()));
			}

			logger.debug("Method loadUserNamePasswords() completed successfully");
				
		} catch (Exception e) {
			
			logger.error("Errors occured obtaining IpClass Beans: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sqlKeys.toString());
			
			throw e;
			
		} finally {

			dbAction.closeResultSet(resultSet);
		}
		
	}
	
	/**
	 * Looks up the current login for a user id and stores its IpId, or null, in the reference.
	 * 
	 * @param userId
	 * @param ipPersonRef
	 * @return ActionErrors
	 */
	public static ActionErrors checkExistingUser(String userId,
												 ObjectByReference ipPersonRef)
	{
		
		logger.debug("Entering checkExistingUser()");
		
		ActionErrors errors = null;
		DBAction dbAction = null;
		
		try {
			
			dbAction = new DBAction();
			
			IpClassManager ipClassManager = new IpClassManager();
		
			IpClassBean source = new IpClassBean();
			MIUserProcess.setUserId(source, userId);

			IpClassBean ipClassResult = ipClassManager.selectIpClass(dbAction, source, true);
			
			if (ipClassResult == null) {
				ipPersonRef.set(null);
			} else {
				ipPersonRef.set(ipClassResult.getIpId());
			}
			
		} catch (Exception e) {

			logger.error("Error: " + e);
			e.printStackTrace();
			errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
			
			return errors;
					
		} finally {

			try {
				if (dbAction != null) dbAction.disconnect();
			} catch (Exception e) {
				logger.error(e);
			}
		}
		
		logger.debug("checkExistingUser() completed successfully");

		return null;
		
	}
	
	/**
	 * Finds the current user with the given e-mail address.
	 * 
	 * @param dbAction
	 * @param email
	 * @return the user's IpId, or null if there is none
	 */
	public static Integer checkExistingEmail(DBAction dbAction,
												 	  String email)
		throws ActionErrorsException
	{
		
		boolean dbActionExists = false;
		
		logger.debug("Entering checkExistingEmail()");

		try {

			if(dbAction != null)
				dbActionExists = true;
			
			if(!dbActionExists){
				dbAction = new DBAction();
			}
			
			IpContactManager ipContactManager = new IpContactManager();
		
			IpContactBean ipContactBean = ipContactManager.searchCurrentUserByEmail(dbAction, email);
			
			if (ipContactBean == null) {
				return null;
			} else {
				return ipContactBean.getIpId();
			}
			
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
		} finally {
			try {
				if (!dbActionExists && dbAction != null) dbAction.disconnect();
			} catch (Exception e) {
				logger.error(e);
			}
		}
		
	}
	
	/**
	 * createUser
	 * 
	 * @param form
	 * @param sessionBean
	 * @return ActionErrors
	 */
	public static ActionErrors createUser(MIForm form,
										  SessionBean sessionBean)
	{
		
		return createUser(null,
				          form.getPb(),
				          form.getUserid(),
					      form.getEmail(),
					      form.getPassword(),
					      form.getRoleCode(),
					      sessionBean.getOrgBean().getIpOrg(),
					      sessionBean.getPersonSearchIpOrg(),
					      sessionBean,
						  false,
						  true,
						  true,
						  true,
						  true,
						  null);
		
	}
	
}
