package com.brinorix.mi.webservices.process;

import com.brinorix.data.ConfigurationBean;
import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.SessionBean;
import com.brinorix.manager.ConfigurationManager;
import com.brinorix.process.PersonProcess;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.OrgCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * The licence reminder settings of the licence page: SYSTEM configuration rows of the primary
 * organisation whose codes start with LICENCEREMINDER (the reminder periods, their recipients, the
 * week day and how long before expiry to remind).
 */
public class AdminLicenceProcess
{
	private static final Logger	log			= Logger.getLogger(AdminLicenceProcess.class);

	/** The prefix of the configuration codes of the licence reminders. */
	public static final String	PREFIX		= "LICENCEREMINDER";

	private AdminLicenceProcess()
	{
	}

	/**
	 * The reminder settings of the primary organisation.
	 */
	public static ArrayList<ConfigurationBean> getConfigurations() throws ActionErrorsException
	{
		DBAction dba = null;
		try
		{
			dba = new DBAction();
			ConfigurationBean criteria = new ConfigurationBean();
			criteria.setIpOrg(Const.UNO);
			criteria.setConfigTypeCode("SYSTEM");
			ArrayList<ConfigurationBean> result = new ArrayList<ConfigurationBean>();
			for (ConfigurationBean bean : new ConfigurationManager().selectConfigurations(dba, criteria))
			{
				if (bean.getConfigCode() != null && bean.getConfigCode().startsWith(PREFIX))
					result.add(bean);
			}
			return result;
		}
		catch (Exception e)
		{
			log.error("Licence reminders could not be loaded: " + e, e);
			throw error("error.process.load");
		}
		finally
		{
			if (dba != null)
				dba.disconnect();
		}
	}

	/**
	 * Turns a reminder period on (stores the setting) or off (removes it).
	 */
	public static void setReminder(ConfigurationBean config, boolean active) throws ActionErrorsException
	{
		if (active)
			store(config);
		else
			delete(config);
	}

	/** Adds a recipient of the reminders. */
	public static void addRecipient(ConfigurationBean config) throws ActionErrorsException
	{
		store(config);
	}

	/** Removes a recipient of the reminders. */
	public static void deleteRecipient(ConfigurationBean config) throws ActionErrorsException
	{
		delete(config);
	}

	/** Sets the week day of the weekly reminder. */
	public static void setWeekDay(ConfigurationBean config) throws ActionErrorsException
	{
		store(config);
	}

	/** Sets how long before expiry a reminder is sent. */
	public static void setPriorValue(ConfigurationBean config) throws ActionErrorsException
	{
		store(config);
	}

	/**
	 * The names and email addresses of people, by person id.
	 */
	public static Map<String, Map<String, String>> getUserData(ArrayList<Integer> personIds) throws ActionErrorsException
	{
		Map<String, Map<String, String>> users = new HashMap<String, Map<String, String>>();
		if (personIds == null || personIds.isEmpty())
			return users;
		Map<Integer, PersonSearchBean> people;
		try
		{
			people = PersonProcess.loadPersonSearchBeans(null, new HashSet<Integer>(personIds));
		}
		catch (Exception e)
		{
			log.error("People could not be loaded: " + e, e);
			throw error("error.process.load");
		}
		for (PersonSearchBean psb : people.values())
		{
			Map<String, String> user = new HashMap<String, String>();
			user.put("name", psb.getFullName());
			user.put("email", psb.getEmailAddress());
			users.put(String.valueOf(psb.getIpPerson()), user);
		}
		return users;
	}

	/**
	 * Reloads the role functions, so that the roles reflect the licence now in force.
	 */
	public static void resetLicenceRoles(SessionBean sessionBean) throws ActionErrorsException
	{
		try
		{
			OrgCache.getInstance().refreshCache(null, OrgCache.CacheType.ROLEFN);
		}
		catch (Exception e)
		{
			log.error("Role functions could not be reloaded: " + e, e);
			throw error("error.process.licence");
		}
	}

	/**
	 * Inserts a setting, or updates it when it exists.
	 */
	private static void store(ConfigurationBean config) throws ActionErrorsException
	{
		DBAction dba = null;
		try
		{
			dba = new DBAction();
			ConfigurationManager manager = new ConfigurationManager();
			if (manager.selectConfiguration(dba, config.getIpOrg(), config.getConfigTypeCode(), config.getConfigCode()) == null)
				manager.insertConfiguration(dba, config);
			else
				manager.updateConfiguration(dba, config);
			dba.commit();
			OrgCache.getInstance().refreshCache(dba, OrgCache.CacheType.PARAMETER);
		}
		catch (Exception e)
		{
			log.error("Licence reminder " + config.getConfigCode() + " could not be saved: " + e, e);
			throw error("error.process.save");
		}
		finally
		{
			if (dba != null)
				dba.disconnect();
		}
	}

	private static void delete(ConfigurationBean config) throws ActionErrorsException
	{
		DBAction dba = null;
		try
		{
			dba = new DBAction();
			new ConfigurationManager().deleteConfiguration(dba, config);
			dba.commit();
			OrgCache.getInstance().refreshCache(dba, OrgCache.CacheType.PARAMETER);
		}
		catch (Exception e)
		{
			log.error("Licence reminder " + config.getConfigCode() + " could not be deleted: " + e, e);
			throw error("error.process.save");
		}
		finally
		{
			if (dba != null)
				dba.disconnect();
		}
	}

	private static ActionErrorsException error(String key)
	{
		ActionErrors errors = new ActionErrors();
		errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError(key));
		return new ActionErrorsException(errors);
	}
}
