package com.brinorix.mi.web.service;
import com.brinorix.data.SessionBean;
import com.brinorix.data.StaffMemberRoleBean;
import com.brinorix.ip.data.IpContactBean;
import com.brinorix.ip.manager.IpContactManager;
import com.brinorix.manager.PersonManager;
import com.brinorix.manager.StaffMemberRoleManager;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.manager.ReportViewManager;
import com.brinorix.mi.manager.ReportViewSourceManager;
import com.brinorix.mi.process.MIGroupProcess;
import com.brinorix.mi.process.MIViewProcess;
import com.brinorix.mi.util.ChartObject;
import com.brinorix.mi.util.ReportDefinitionCache;
import com.brinorix.pool.DBConnectionManager;
import com.brinorix.process.PersonProcess;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.LicenceControl;
import com.brinorix.util.OrgCache;
import java.rmi.RemoteException;
import java.sql.Date;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;

public class AdministrationService extends YellowfinWebService implements AdministrationServiceInterface
{
	static Category log = Logger.getLogger(AdministrationService.class.getName());

	/** Returns the chart type of the first Google map chart ("GISGMAP" or "GMAP") in the report, or null if there is none */
	private String getMapType(ReportDefinitionCache reportDefCache, ReportHeaderBean viewBean)
	{
		String mapType = null;
		for (ChartObject co : reportDefCache.getReportDefinition(viewBean.getReportId()).getChartObjects().values())
		{
			String dc = co.getChart().getChartType();
			if ("GISGMAP".equals(dc) || "GMAP".equals(dc))
			{
				mapType = dc;
				break;
			}
		}
		return mapType;
	}

	/**
	 * Executes the specified SQL statement. If a sourcePassword is given, the statement runs against a connection built
	 * from the default source's details with that password; otherwise it runs against the default connection. For a
	 * SELECT the selected rows are returned; for any other statement a single row holding the update count is returned
	 * and the change is committed.
	 * 
	 * @param sourcePassword - The password for the source connection, or null to use the default connection
	 * @param sql - The sql to run
	 * @param messages - An ArrayList for any error messages to be returned
	 * @return The rows for any data that is selected by the SQL query.
	 * @throws WebserviceException
	 */
	private ReportRow[] executeDBQuery(String sourcePassword, String sql, ArrayList<String> messages) throws WebserviceException
	{
		DBAction action = null;
		ArrayList rows = new ArrayList();
		try
		{
			if (sourcePassword != null)
			{
				// Construct a ViewSource bean to pass in to the DBAction
				ReportViewSourceBean viewSourceBean = new ReportViewSourceBean();
				viewSourceBean.setConnectionDriver(DBConnectionManager.getInstance().getSourceURL(Const.ZERO));
				viewSourceBean.setUserName(DBConnectionManager.getInstance().getSourceUsername(Const.ZERO));
				viewSourceBean.setDatabaseURL(DBConnectionManager.getInstance().getSourceURL(Const.ZERO));
				viewSourceBean.setConnectionDriver(DBConnectionManager.getInstance().getSourceDriverClass(Const.ZERO));
				viewSourceBean.setConnectionTypeCode("GENERICUSER");
				viewSourceBean.setConnectionMethodCode("JDBC");
				viewSourceBean.setPassword(DBConnectionManager.encryptPassword(sourcePassword));
				action = new DBAction(viewSourceBean);
			}
			else
				action = new DBAction("Webservice Meta-Data Query");

			action.setStmtString(sql);

			if (sql.trim().toLowerCase().startsWith("select"))
			{
				ResultSet rs = action.doSelect();
				int numCols = rs.getMetaData().getColumnCount();

				while (rs.next())
				{
					String[] row = new String[numCols];

					for (int i = 0; i < numCols; i++)
					{
						Object field = rs.getObject(i + 1);
						if (field != null)
							row[i] = field.toString();
					}

					ReportRow reportRow = new ReportRow();
					reportRow.setDataValue(row);
					rows.add(reportRow);
				}
			}
			else
			{
				int noUpdates = action.doUpdate();
				// Return a ReportRow with the number of updates
				ReportRow reportRow = new ReportRow();
				String[] updateStr =
				{ Integer.toString(noUpdates) };
				reportRow.setDataValue(updateStr);
				rows.add(reportRow);

				action.commit();
			}
		}
		catch (Exception e)
		{
			messages.add("Error occured running SQL Query: " + e.getMessage());
			log.error("Error occured running SQL Query: " + e.getMessage());
			e.printStackTrace();
			throw new WebserviceException(-2);
		}
		finally
		{

			try
			{
				if (action != null)
					action.disconnect();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return (ReportRow[]) rows.toArray(new ReportRow[0]);
	}

	private void parseSourcePasswords(ImportOption[] importOptionSelections)
	{
		for (int i = 0; i < importOptionSelections.length; i++)
		{
			ImportOption option = importOptionSelections[i];
			if ("PASSWORD1".equalsIgnoreCase(option.getOptionKey()))
			{
				try
				{
					option.setOptionValue(DBConnectionManager.encryptPassword(option.getOptionValue()));
					option.setOptionKey("PASSWORDENC");
				}
				catch (Exception e)
				{
					log.error("Could not encrypt source password");
				}
			}
		}
	}

	private void loadReportMetaData(AdministrationReport[] reports) throws Exception
	{
		DBAction action = null;
		try
		{
			action = new DBAction();
			HashMap userIds = new HashMap();
			HashMap viewIds = new HashMap();
			for (AdministrationReport rep : reports)
			{
				viewIds.put(rep.getViewId(), rep.getViewId());
				userIds.put(rep.getLastModifierId(), rep.getLastModifierId());
			}

			PersonManager personMgr = new PersonManager();
			ReportViewManager viewMgr = new ReportViewManager();

			boolean bFirst = true;
			OrgCache orgCache = OrgCache.getInstance();

			// "LF" means names are shown as "Last, First"
			if ("LF".equals(orgCache.getOrgParm(Const.UNO, "NAMEFORMAT")))
				bFirst = false;
			else
				bFirst = true;

			Map userDets = personMgr.selectNamesAndEmails(action, userIds.keySet());

			Map viewBeans = viewMgr.selectReportViewsById(action, viewIds.keySet());
			for (AdministrationReport rep : reports)
			{
				if (userDets.containsKey(rep.getLastModifierId()))
				{
					if (bFirst)
						rep.setLastModifierName((String) ((HashMap) userDets.get(rep.getLastModifierId())).get("FIRST") + " "
								+ (String) ((HashMap) userDets.get(rep.getLastModifierId())).get("LAST"));
					else
						rep.setLastModifierName((String) ((HashMap) userDets.get(rep.getLastModifierId())).get("LAST") + ", "
								+ (String) ((HashMap) userDets.get(rep.getLastModifierId())).get("FIRST"));
				}
				ReportViewBean bean = (ReportViewBean) viewBeans.get(rep.getViewId());
				if (bean != null)
				{
					rep.setViewName(bean.getViewName());
					rep.setViewDescription(bean.getViewDescription());
				}
			}
		}
		finally
		{

			try
			{
				if (action != null)
					action.disconnect();
			}
			catch (Exception e)
			{
				log.error(e, e);
			}
		}
	}

	/**
	 * Checks to see if the Yellowfin Licence is valid. Throws a WebServiceException if it is not valid.
	 * 
	 * @throws WebserviceException
	 */
	private void checkLicence() throws WebserviceException
	{
		LicenceControl licence = null;
		try
		{
			licence = LicenceControl.getInstance();
		}
		catch (Exception e)
		{
			throw new WebserviceException(9);
		}

		if (!licence.isValid())
			throw new WebserviceException(9);
	}

	@Override
	public AdministrationServiceResponse addColumnToViews(String username, String password, Integer viewSourceId, String columnName,
			String columnType, String columnDefault) throws RemoteException
	{
		SessionBean svBean = null;
		AdministrationServiceResponse retResponse = new AdministrationServiceResponse();
		ArrayList messageList = new ArrayList();
		retResponse.setStatusCode("PENDING");
		try
		{
			checkLicence();
			if (!isUnSecureWebservice)
			{
				log.debug("Authenticating User: " + username);
				svBean = authenticate(null, username, password, new Integer(1), null, false, true, true);
				if (svBean == null)
				{
					log.debug("Failure authenticating user: " + username);
					retResponse.setStatusCode("FAILURE");
					messageList.add("Failure Authenticating User: " + username);
					throw new WebserviceException(1);
				}
				else
				{
					log.debug("Successfully authenticated user: " + username);
					messageList.add("Successfully Authenticated User: " + username);
				}
			}

			// Check if the user has access to the WEBSERVICES module
			boolean hasAccess = false;
			if (isUnSecureWebservice)
				hasAccess = true;
			else
			{
				StaffMemberRoleBean svr = svBean.getCurrRole();
				if (svr != null)
					hasAccess = svr.hasFunction("WEBSERVICES");
			}
			if (!hasAccess)
			{
				log.debug("User does not have WEBSERVICES function");
				retResponse.setStatusCode("FAILURE");
				messageList.add("Authenticated User does not have access to WEBSERVICES function");
				throw new WebserviceException(2);
			}

			if (svBean == null)
				svBean = generateSession(null, new Integer(1), null, new Integer(99), null);

			registerRequest(svBean);

			MIViewProcess.addColumnToViews(viewSourceId, columnName, columnType, columnDefault);

			messageList.add("Web Service Request Complete");

			String[] logMessage = new String[messageList.size()];
			messageList.toArray(logMessage);
			retResponse.setMessages(logMessage);

			retResponse.setStatusCode("SUCCESS");
			retResponse.setErrorCode(new Integer(0));
			log.debug("addColumnToViews() completed");
		}
		catch (WebserviceException wse)
		{
			log.info("WebserviceException caught: " + wse.getErrorCode() + "(" + wse.getErrorString() + ")");

			retResponse.setErrorCode(new Integer(wse.getErrorCode()));
			retResponse.setStatusCode("FAILURE");
		}
		catch (RemoteException rex)
		{
			log.info("Throwing RemoteException: " + rex);
			throw rex;
		}
		catch (Exception e)
		{
			log.error("Exception caught: " + e, e);
			e.printStackTrace();
			throw new RemoteException("Error calling web service: " + e, e);
		}
		finally
		{
			unregisterRequest();
		}
		return retResponse;
	}

	@Override
	public AdministrationServiceResponse addColumnToViews(String username, String password, String sourceCode, String columnName,
			String columnType, String columnDefault) throws RemoteException
	{
		AdministrationServiceResponse retResponse = null;
		DBAction action = null;
		try
		{
			action = new DBAction();
			ReportViewSourceBean srcBean = new ReportViewSourceManager().selectReportViewSource(action, sourceCode);
			if (srcBean == null)
				throw new WebserviceException(30);

			retResponse = addColumnToViews(username, password, srcBean.getSourceId(), columnName, columnType, columnDefault);
		}
		catch (WebserviceException wse)
		{
			log.info("WebserviceException caught: " + wse.getErrorCode() + "(" + wse.getErrorString() + ")", wse);

			retResponse = new AdministrationServiceResponse();
			retResponse.setErrorCode(new Integer(wse.getErrorCode()));
			retResponse.setStatusCode("FAILURE");
		}
		catch (RemoteException rex)
		{
			log.info("Throwing RemoteException: " + rex, rex);
			throw rex;
		}
		catch (Exception e)
		{
			log.error("Exception caught: " + e, e);
			e.printStackTrace();
			throw new RemoteException("Error calling web service: " + e, e);
		}
		finally
		{
			try
			{
				if (action != null)
					action.disconnect();
			}
			catch (Exception e)
			{
				log.error(e, e);
			}
		}
		return retResponse;
	}

	private void updateRole(Integer userId, Integer orgRef, String role) throws Exception
	{
		DBAction action = null;
		try
		{
			action = new DBAction();
			StaffMemberRoleManager manager = new StaffMemberRoleManager();
			StaffMemberRoleBean bean = null;

			Date sysDate = new Date(System.currentTimeMillis());
			ArrayList currRoles = manager.selectStaffMemberRoles(action, orgRef, userId, orgRef);
			boolean alreadyHasRole = false;
			String prevRole = "";
			for (int i = 0; i < currRoles.size(); i++)
			{
				bean = (StaffMemberRoleBean) currRoles.get(i);
				if (bean.getEndDate().before(sysDate))
					continue;

				if (bean.getRoleCode().equals(role))
					alreadyHasRole = true;
				else
				{
					prevRole = bean.getRoleCode();
					manager.endDateStaffMemberRole(action, bean);
				}
			}

			if (!alreadyHasRole)
			{
				bean = new StaffMemberRoleBean();
				bean.setIpAccessOrg(orgRef);
				bean.setIpEmployer(orgRef);
				bean.setIpEmployee(userId);
				bean.setRoleCode(role);
				bean.setStartDate(sysDate);
				bean.setEndDate(Const.HIGH_DATE);
				// Insert the new Role
				manager.insertStaffMemberRole(action, bean);
			}

			log.debug("Updated Role. ");
			action.commit();
			MIGroupProcess.flattenGroupsForRoles(orgRef, null, role, prevRole);
		}
		finally
		{
			try
			{
				if (action != null)
					action.disconnect();
			}
			catch (Exception e)
			{
				log.error("Error: " + e, e);
			}
		}
	}

	private void updateEmail(Integer userId, String oldEmail, String email) throws Exception
	{
		DBAction action = null;
		try
		{
			action = new DBAction();

			IpContactBean bean = new IpContactBean();
			ArrayList contacts = new ArrayList();
			PersonProcess.loadContactInfo(null, userId, contacts);
			Iterator i = contacts.iterator();
			IpContactManager manager = new IpContactManager();
			while (i.hasNext())
			{
				bean = (IpContactBean) i.next();
				if (bean.getEmailAddress().equals(oldEmail))
				{
					bean.setEmailAddress(email);
					manager.updateIpContact(action, bean);
					break;
				}
			}
			action.commit();
		}
		finally
		{
			try
			{
				if (action != null)
					action.disconnect();
			}
			catch (Exception e)
			{
				log.error(e, e);
			}
		}
	}
}
