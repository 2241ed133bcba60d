package com.brinorix.mi.process;
import com.brinorix.data.ConfigurationBean;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.ip.data.AccessGroupBean;
import com.brinorix.ip.manager.AccessGroupFlatManager;
import com.brinorix.ip.manager.AccessGroupManager;
import com.brinorix.ip.manager.AccessGroupMembersManager;
import com.brinorix.manager.ConfigurationManager;
import com.brinorix.manager.OrganisationManager;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.process.ConfigurationProcess;
import com.brinorix.process.OrgRefCodeProcess;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.DBAction;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilString;
import com.brinorix.web.form.RefCodeForm;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * Static helpers for the admin screens. Each save opens its own DBAction and commits once, after
 * all its writes. OrgCache is refreshed only after that commit. A failed save comes back as a
 * Struts global "error.process.save" message, while the change checks throw ActionErrorsException
 * with "error.process.load" instead.
 */
public class MIAdminProcess
{
	/** Log4j Logger for this class. */
	private static final Logger logger = Logger.getLogger(MIAdminProcess.class.getName());

	/**
	 * saves the client configuration data to the database
	 * @param form
	 * @param sessionBean
	 * @return ActionErrors contains errors if there were problems
	 */
	public static ActionErrors saveClientConfigData(MIForm form, SessionBean sessionBean)
	{
		// Applies the form's SYSTEM parameter values to every org whose id is ticked in chk. The
		// current rows are read per org, so existing codes are updated and new ones inserted. A
		// null chk or a non-numeric entry throws inside the try and is returned as the save error.
		// Returns null on success.
		DBAction dba = null;

		logger.debug("Entering saveClientConfigData()");

		try
		{
			dba = new DBAction();
			ConfigurationManager configurationManager = new ConfigurationManager();

			ConfigurationBean configurationSearchBean;
			ConfigurationBean configurationBean;
			ArrayList<ConfigurationBean> configurationBeans;
			Integer ipOrg;
			Map<String, ConfigurationBean> configCodeMap;
			String[] chk = form.getChk();
			for (String chk1 : chk)
			{
				//cycle through each of the selected clients and save all parameters for this client
				ipOrg = Integer.valueOf(chk1);

				//get current parameters from database
				configurationSearchBean = new ConfigurationBean();
				configurationSearchBean.setIpOrg(ipOrg);
				configurationSearchBean.setConfigTypeCode("SYSTEM");
				// Rebuilt for each org so one org's stored rows never take part in another org's
				// merge.
				configCodeMap = new HashMap<String, ConfigurationBean>();
				configurationBeans = configurationManager.selectConfigurations(dba, configurationSearchBean);
				for (ConfigurationBean configurationBean1 : configurationBeans)
				{
					configCodeMap.put(configurationBean1.getConfigCode(), configurationBean1);
				}

				//merge parameters from form with current
				for (OrgCache.ConfigurationParameter parameter : form.getParameterList())
				{
					configurationBean = configCodeMap.get(parameter.getConfigCode());
					if (configurationBean == null)
					{
						// A code with no stored row and no form entry is left alone rather than
						// inserted as an empty row.
						if (!form.getConfigMap().containsKey(parameter.getConfigCode()))
						{
							//if its not in the map don't attempt to add it
							continue;
						}
						configurationBean = new ConfigurationBean();
						configurationBean.setIpOrg(ipOrg);
						configurationBean.setConfigTypeCode("SYSTEM");
						configurationBean.setConfigCode(parameter.getConfigCode());
					}
					Object val = form.getConfigMap().get(parameter.getConfigCode());
					String configData = val == null ? null : val.toString();
					configurationBean.setConfigData(configData);
					// Null, empty and whitespace-only values all mark the row for deletion, so a
					// blank field removes the stored value.
					if (configData == null || configData.trim().length() == 0)
					{
						//delete if empty
						configurationBean.setEBChangeStat((byte) 3);
					}

					//the default PDF password is stored encrypted
					if ("PDFSECUREDEFAULTPASSWORD".equals(configurationBean.getConfigCode())
							&& configurationBean.getConfigData() != null && !"".equals(configurationBean.getConfigData()))
					{
						// The check above skips null and "", so only non-empty passwords are
						// encrypted. The stored value is the encrypted text, which
						// getChangedConfig decrypts before comparing.
						configurationBean.setConfigData(MIAdminProcess.encryptPDFPassword(configurationBean.getConfigData()));
					}

					//check if this parameter has been changed, and if so update
					switch (configurationBean.getEBChangeStat())
					{
						// Status 1 updates, 2 inserts and 3 deletes. Any other status writes
						// nothing for this code.
						case 1:
							configurationManager.updateConfiguration(dba, configurationBean);
							break;
						case 2:
							configurationManager.insertConfiguration(dba, configurationBean);
							break;
						case 3:
							configurationManager.deleteConfiguration(dba, configurationBean);
							break;
					}
				}

				//add event
				MIReportProcess.createEvent(dba, "REPORTADMIN",
						"UPDATECONFIG", new HashMap<String, Object>(), sessionBean.getPrsnBean()
								.getIpPerson(), null, ipOrg, sessionBean.getRemoteHost(), null);
			}

			//everything worked fine, commit the transaction
			dba.commit();
			// Nulled after disconnecting so the finally block does not disconnect a second time.
			dba.disconnect();
			dba = null;

			//update the caches
			OrgCache.getInstance().refreshCache(null, OrgCache.CacheType.PARAMETER);
			// Re-read after the commit so the session sees the saved parameters. It uses the
			// session's search org, whichever orgs were ticked.
			sessionBean.setMultilanguage(TranslationProcess.getMultiLanguage(sessionBean.getPersonSearchIpOrg()));
		}
		catch (Exception e)
		{
			// Any failure skips the commit and the cache refresh, and the caller only gets the
			// generic save error.
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors actionErrors = new ActionErrors();
			actionErrors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
			return actionErrors;
		}
		finally
		{
			try
			{
				if (dba != null)
					dba.disconnect();
			}
			catch (Exception e)
			{
				logger.error(e);
			}
		}

		logger.debug("saveClientConfigData() completed successfully");
		return null;
	}
	/**
	 * returns a list of which parameters need changing when saving this FORM. THis method only attempts to detect changes in parameters that are different from the default when compared to the parameters already in the database.
	 * @param form
	 * @param configMapOverride
	 * @param customConfigMapOverride
	 * @return
	 * @throws ActionErrorsException
	 */
	public static List<OrgCache.ConfigurationParameter> getChangedConfig(MIForm form, Map<String, Object> configMapOverride,
			Map<String, Object> customConfigMapOverride) throws ActionErrorsException
	{
		// Lists CONFIGURATION_TABLE parameters whose submitted value differs from the stored one,
		// or from the code's default when no row exists. Values in configMapOverride take
		// precedence over the form's config map. customConfigMapOverride is only passed on to
		// checkLongConfigChange.
		DBAction dba = null;
		logger.debug("Entering getChangedConfig()");
		try
		{
			dba = new DBAction();
			ConfigurationManager configurationManager = new ConfigurationManager();
			new OrganisationManager();
			List<OrgCache.ConfigurationParameter> typedParameters;
			String configCode;

			//get all the parameters for the current org
			ConfigurationBean configurationSearchBean = new ConfigurationBean();
			configurationSearchBean.setIpOrg(form.getIpOrg());
			configurationSearchBean.setConfigTypeCode("SYSTEM");
			Map<String, ConfigurationBean> configCodeMap = new HashMap<String, ConfigurationBean>();
			ConfigurationBean configurationBean;

			ArrayList<ConfigurationBean> configurationBeans = configurationManager.selectConfigurations(dba, configurationSearchBean);
			for (ConfigurationBean configurationBean1 : configurationBeans)
			{
				configCodeMap.put(configurationBean1.getConfigCode(), configurationBean1);
			}
			typedParameters = new ArrayList<OrgCache.ConfigurationParameter>();

			//FIND ALL THE SYSTEM PARAMETERS FOR THE CURRENT CLIENT
			Object configMapValue;
			for (OrgCache.ConfigurationParameter parameter : OrgCache.CONFIGURATION_TABLE)
			{
				// Primary-only parameters are skipped for any org other than the form's primary
				// org, so they never count as changed there.
				if (!form.getIpPrimaryOrg().equals(form.getIpOrg())
						&& parameter.getOrgType() == OrgCache.ParameterOrgType.PRIMARY)
				{
					//don't display primary client only parameter
					continue;
				}
				else if (form.getLongConfigCodes().containsKey(parameter.getConfigCode()))
				{
					//process for long parameters
					checkLongConfigChange(form, typedParameters, parameter, configMapOverride, customConfigMapOverride);
				}
				else
				{
					configCode = null;

					//get value from config table
					configurationBean = configCodeMap.get(parameter.getConfigCode());
					// With no row, the default is the baseline. When a row exists, its data
					// replaces that baseline below.
					if (configurationBean == null || configurationBean.getConfigData() == null)
					{
						configCode = ConfigurationProcess.getDefaultValueForConfigCode(parameter.getConfigCode());
					}
					if (configurationBean != null)
					{
						// The stored password is encrypted, so it is decrypted before being
						// compared with the plain form value. If decryption throws for non-null
						// stored data, the baseline stays null and becomes "" below.
						if ("PDFSECUREDEFAULTPASSWORD".equals(configurationBean.getConfigCode()))
						{
							try
							{
								configCode = MIAdminProcess.decryptPDFPassword(configurationBean.getConfigData());
							}
							catch (Exception e)
							{
								//Don't really care here
							}
						}
						else
						{
							configCode = configurationBean.getConfigData();
						}
					}

					// Normalised so the equals below never sees null. A missing value and an empty
					// one therefore compare the same.
					if (configCode == null)
					{
						configCode = "";
					}

					//if form value is different to current then this needs saving
					if (configMapOverride != null && configMapOverride.containsKey(parameter.getConfigCode()))
					{
						//these have been edited by the process and need to be checked against the configcode
						configMapValue = configMapOverride.get(parameter.getConfigCode());
					}
					else
					{
						configMapValue = form.getConfigMap().get(parameter.getConfigCode());
					}

					// A null value, meaning absent from both maps or mapped to null in the
					// override, never counts as a change. Otherwise the comparison is by toString,
					// so an Integer 5 matches a stored "5".
					if (configMapValue != null && !configCode.equals(configMapValue.toString()))
					{
						typedParameters.add(parameter);
					}

				}
			}
			return typedParameters;
		}
		catch (Exception e)
		{
			logger.error("Error: " + e, e);
			e.printStackTrace();
			throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
		}
		finally
		{
			try
			{
				if (dba != null)
					dba.disconnect();
			}
			catch (Exception e)
			{
				logger.error(e, e);
			}
		}
	}

	/**
	 * returns a list of which parameters need changing when saving this FORM. THis method only attempts to detect changes in parameters that are different from the default when compared to the parameters already in the database.
	 * @param form
	 * @return
	 * @throws ActionErrorsException
	 */
	public static List<OrgCache.ConfigurationParameter> getChangedConfig(MIForm form) throws ActionErrorsException
	{
		// Same as the three-argument form with no overrides.
		return MIAdminProcess.getChangedConfig(form, null, null);
	}

	/**
	 * returns true if the user has changed the configuration for this client
	 * @param form
	 * @return
	 * @throws ActionErrorsException
	 */
	public static boolean hasConfigChanged(MIForm form) throws ActionErrorsException
	{
		//get changed parameters
		return !MIAdminProcess.getChangedConfig(form).isEmpty();
	}
	/**
	 * returns true if the user has changed the configuration for this client
	 * @param form
	 * @return
	 * @throws ActionErrorsException
	 */
	public static boolean hasConfigChanged(MIForm form, Map<String, Object> configMapOverride, Map<String, Object> customConfigMapOverride)
			throws ActionErrorsException
	{
		//get changed parameters
		return !MIAdminProcess.getChangedConfig(form, configMapOverride, customConfigMapOverride).isEmpty();
	}
	/**
	 * returns true if the user has changed the custom config for this client
	 * @param form
	 * @return
	 * @throws ActionErrorsException
	 */
	public static boolean hasCustomConfigMapChanged(MIForm form) throws ActionErrorsException
	{
		// Compares the org's stored CUSTOM rows with the form's custom config map as whole maps.
		// An added, removed or altered key all count as a change.
		DBAction dba = null;
		logger.debug("Entering getChangedConfig()");
		try
		{
			dba = new DBAction();
			ConfigurationManager configurationManager = new ConfigurationManager();

			//get current saved config
			ConfigurationBean configurationSearchBean = new ConfigurationBean();
			configurationSearchBean.setIpOrg(form.getIpOrg());
			configurationSearchBean.setConfigTypeCode("CUSTOM");
			Map<String, Object> currentConfig = new HashMap<String, Object>();
			ArrayList<ConfigurationBean> configurationBeans = configurationManager.selectConfigurations(dba,
					configurationSearchBean);
			for (ConfigurationBean configurationBean : configurationBeans)
			{
				currentConfig.put(configurationBean.getConfigCode(), configurationBean.getConfigData());
			}

			//compare current saved config with this new config
			Map<String, Object> newConfig = new HashMap<String, Object>();
			// Map.equals compares values with equals, so a form value must be a String equal to
			// the stored data to match. A non-String value, such as an Integer, never equals the
			// stored text. A null custom config map throws and is reported as the load error.
			newConfig.putAll(form.getCustomConfigMap());
			return !currentConfig.equals(newConfig);
		}
		catch (Exception e)
		{
			logger.error("Error: " + e, e);
			e.printStackTrace();
			throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
		}
		finally
		{
			try
			{
				if (dba != null)
					dba.disconnect();
			}
			catch (Exception e)
			{
				logger.error(e, e);
			}
		}
	}
	/**
	 * returns a list of which parameters need changing when saving this FORM. THis method only attempts to detect changes in parameters that are different from the default when compared to the parameters already in the database.
	 * @param form
	 * @param configMapOverride
	 * @param customConfigMapOverride
	 * @return
	 * @throws ActionErrorsException
	 */
	public static List<OrgCache.ConfigurationParameter> getChangedReportStyles(MIForm form, Map<String, Object> configMapOverride,
			Map<String, Object> customConfigMapOverride) throws ActionErrorsException
	{
		// Same check as getChangedConfig but over REPORT_STYLES_TABLE. There is no password
		// decryption here, and JS header values are converted before comparing.
		DBAction dba = null;
		logger.debug("Entering getChangedReportStyles()");
		try
		{
			dba = new DBAction();
			ConfigurationManager configurationManager = new ConfigurationManager();
			new OrganisationManager();
			List<OrgCache.ConfigurationParameter> typedParameters;
			String configCode;

			//get all the parameters for the current org
			ConfigurationBean configurationSearchBean = new ConfigurationBean();
			configurationSearchBean.setIpOrg(form.getIpOrg());
			configurationSearchBean.setConfigTypeCode("SYSTEM");
			Map<String, ConfigurationBean> configCodeMap = new HashMap<String, ConfigurationBean>();
			ConfigurationBean configurationBean;

			ArrayList<ConfigurationBean> configurationBeans = configurationManager.selectConfigurations(dba, configurationSearchBean);
			for (ConfigurationBean configurationBean1 : configurationBeans)
			{
				configCodeMap.put(configurationBean1.getConfigCode(), configurationBean1);
			}
			typedParameters = new ArrayList<OrgCache.ConfigurationParameter>();

			//FIND ALL THE REPORT STYLE PARAMETERS FOR THE CURRENT CLIENT
			Object configMapValue;
			for (OrgCache.ConfigurationParameter parameter : OrgCache.REPORT_STYLES_TABLE)
			{
				if (!form.getIpPrimaryOrg().equals(form.getIpOrg())
						&& parameter.getOrgType() == OrgCache.ParameterOrgType.PRIMARY)
				{
					//don't display primary client only parameter
					continue;
				}
				else if (form.getLongConfigCodes().containsKey(parameter.getConfigCode()))
				{
					//process for long parameters
					checkLongConfigChange(form, typedParameters, parameter, configMapOverride, customConfigMapOverride);
				}
				else
				{
					configCode = null;

					//get value from config table
					configurationBean = configCodeMap.get(parameter.getConfigCode());
					// With no row the default is the baseline; an existing row's data replaces it
					// below.
					if (configurationBean == null || configurationBean.getConfigData() == null)
					{
						configCode = ConfigurationProcess.getDefaultValueForConfigCode(parameter.getConfigCode());
					}
					if (configurationBean != null)
					{
						configCode = configurationBean.getConfigData();
					}

					if (configCode == null)
					{
						configCode = "";
					}

					//if form value is different to current then this needs saving
					if (configMapOverride != null && configMapOverride.containsKey(parameter.getConfigCode()))
					{
						//these have been edited by the process and need to be checked against the configcode
						configMapValue = configMapOverride.get(parameter.getConfigCode());
					}
					else
					{
						configMapValue = form.getConfigMap().get(parameter.getConfigCode());
					}

					if (configMapValue != null)
					{
						String newValue = configMapValue.toString();
						// Header values can arrive in the JS format, recognised by "}|{". They are
						// converted first so the comparison is made against the stored format.
						if (newValue.contains("}|{"))
						{
							//convert from the JS header format before comparing
							newValue = UtilString.convertHeaderStringFromJSFormat(newValue);
						}
						if (!configCode.equals(newValue))
						{
							typedParameters.add(parameter);
						}
					}

				}
			}
			return typedParameters;
		}
		catch (Exception e)
		{
			logger.error("Error: " + e, e);
			e.printStackTrace();
			throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
		}
		finally
		{
			try
			{
				if (dba != null)
					dba.disconnect();
			}
			catch (Exception e)
			{
				logger.error(e, e);
			}
		}
	}

	/**
	 * returns a list of which parameters need changing when saving this FORM. THis method only attempts to detect changes in parameters that are different from the default when compared to the parameters already in the database.
	 * @param form
	 * @return
	 * @throws ActionErrorsException
	 */
	public static List<OrgCache.ConfigurationParameter> getChangedReportStyles(MIForm form) throws ActionErrorsException
	{
		// Same as the three-argument form with no overrides.
		return MIAdminProcess.getChangedReportStyles(form, null, null);
	}

	/**
	 * returns true if the user has changed the report styles config for this client
	 * @param form
	 * @return
	 * @throws ActionErrorsException
	 */
	public static boolean hasReportStylesChanged(MIForm form) throws ActionErrorsException
	{
		//get changed parameters
		return !MIAdminProcess.getChangedReportStyles(form).isEmpty();
	}

	/**
	 * returns true if the user has changed the report style configuration for this client
	 * @param form
	 * @return
	 * @throws ActionErrorsException
	 */
	public static boolean hasReportStylesChanged(MIForm form, Map<String, Object> configMapOverride,
			Map<String, Object> customConfigMapOverride) throws ActionErrorsException
	{
		//get changed parameters
		return !MIAdminProcess.getChangedReportStyles(form, configMapOverride, customConfigMapOverride).isEmpty();
	}

	/**
	 * saves the report styles back to the database
	 * @param form
	 * @param sessionBean
	 * @return ActionErrors contains errors if there were problems
	 */
	public static ActionErrors saveReportStyles(MIForm form, SessionBean sessionBean)
	{
		// Saves REPORT_STYLES_TABLE for the form's single org, then asks for the dashboard and
		// reports to be reloaded.
		DBAction dba = null;

		logger.debug("Entering saveReportStyles()");

		//save the long configuration parameters
		saveLongConfigData(form, sessionBean);

		// saveLongConfigData runs before this DBAction is created, so its writes are not part of
		// the commit below.
		try
		{
			dba = new DBAction();
			ConfigurationManager configurationManager = new ConfigurationManager();

			//get current parameters from database for this client
			Integer ipOrg = form.getIpOrg();
			ConfigurationBean configurationSearchBean = new ConfigurationBean();
			configurationSearchBean.setIpOrg(ipOrg);
			configurationSearchBean.setConfigTypeCode("SYSTEM");
			Map<String, ConfigurationBean> configCodeMap = new HashMap<String, ConfigurationBean>();
			ConfigurationBean configurationBean;

			ArrayList<ConfigurationBean> configurationBeans = configurationManager.selectConfigurations(dba, configurationSearchBean);
			for (ConfigurationBean configurationBean1 : configurationBeans)
			{
				configCodeMap.put(configurationBean1.getConfigCode(), configurationBean1);
			}

			//merge parameters from form with current
			for (OrgCache.ConfigurationParameter parameter : OrgCache.REPORT_STYLES_TABLE)
			{
				if (!form.getIpPrimaryOrg().equals(form.getIpOrg())
						&& parameter.getOrgType() == OrgCache.ParameterOrgType.PRIMARY)
				{
					//don't try and save primary only values for child orgs
					continue;
				}
				configurationBean = configCodeMap.get(parameter.getConfigCode());
				if (configurationBean == null)
				{
					if (!form.getConfigMap().containsKey(parameter.getConfigCode()))
					{
						//if its not in the map don't attempt to add it
						continue;
					}
					configurationBean = new ConfigurationBean();
					configurationBean.setIpOrg(form.getIpOrg());
					configurationBean.setConfigTypeCode("SYSTEM");
					configurationBean.setConfigCode(parameter.getConfigCode());
				}
				Object val = form.getConfigMap().get(parameter.getConfigCode());
				String configData = val == null ? null : val.toString();
				configurationBean.setConfigData(configData);
				// Null, empty and whitespace-only values all mark the row for deletion.
				if (configData == null || configData.trim().length() == 0)
				{
					//delete if empty
					configurationBean.setEBChangeStat((byte) 3);
				}

				//check if this parameter has been changed, and if so update
				switch (configurationBean.getEBChangeStat())
				{
					case 1:
						configurationManager.updateConfiguration(dba, configurationBean);
						break;
					case 2:
						configurationManager.insertConfiguration(dba, configurationBean);
						break;
					case 3:
						configurationManager.deleteConfiguration(dba, configurationBean);
						break;
				}
			}

			//add event
			MIReportProcess.createEvent(dba, "REPORTADMIN",
					"UPDATEREPORTSTYLES", new HashMap<String, Object>(), sessionBean
							.getPrsnBean().getIpPerson(), null, form.getIpOrg(), sessionBean.getRemoteHost(), null);

			//everything worked fine, commit the transaction
			dba.commit();
			dba.disconnect();
			dba = null;

			//update the caches
			OrgCache.getInstance().refreshCache(null, OrgCache.CacheType.PARAMETER);

			//reload dashboard and reports
			form.setReloadDashboard(true);
			// Reached only after the commit, so a failed save requests no reload.
			form.setReloadReports(true);
		}
		catch (Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors actionErrors = new ActionErrors();
			actionErrors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
			return actionErrors;
		}
		finally
		{
			try
			{
				if (dba != null)
					dba.disconnect();
			}
			catch (Exception e)
			{
				logger.error(e);
			}
		}

		logger.debug("saveConfigData() completed successfully");
		return null;
	}

	/**
	 * saves the client report styles to the database
	 * @param form
	 * @param sessionBean
	 * @return ActionErrors contains errors if there were problems
	 */
	public static ActionErrors saveClientReportStyles(MIForm form, SessionBean sessionBean)
	{
		// Works like saveClientConfigData for every ticked org but without password encryption.
		// One commit covers all the orgs.
		DBAction dba = null;

		logger.debug("Entering saveClientReportStyles()");

		try
		{
			dba = new DBAction();
			ConfigurationManager configurationManager = new ConfigurationManager();

			ConfigurationBean configurationSearchBean;
			ConfigurationBean configurationBean;
			ArrayList<ConfigurationBean> configurationBeans;
			Integer ipOrg;
			Map<String, ConfigurationBean> configCodeMap;
			String[] chk = form.getChk();
			// A null chk or a non-numeric entry throws and is returned as the save error.
			for (String chk1 : chk)
			{
				//cycle through each of the selected clients and save all parameters for this client
				ipOrg = Integer.valueOf(chk1);

				//get current parameters from database
				configurationSearchBean = new ConfigurationBean();
				configurationSearchBean.setIpOrg(ipOrg);
				configurationSearchBean.setConfigTypeCode("SYSTEM");
				configCodeMap = new HashMap<String, ConfigurationBean>();
				configurationBeans = configurationManager.selectConfigurations(dba, configurationSearchBean);
				for (ConfigurationBean configurationBean1 : configurationBeans)
				{
					configCodeMap.put(configurationBean1.getConfigCode(), configurationBean1);
				}

				//merge parameters from form with current
				for (OrgCache.ConfigurationParameter parameter : form.getParameterList())
				{
					configurationBean = configCodeMap.get(parameter.getConfigCode());
					if (configurationBean == null)
					{
						if (!form.getConfigMap().containsKey(parameter.getConfigCode()))
						{
							//if its not in the map don't attempt to add it
							continue;
						}
						configurationBean = new ConfigurationBean();
						configurationBean.setIpOrg(ipOrg);
						configurationBean.setConfigTypeCode("SYSTEM");
						configurationBean.setConfigCode(parameter.getConfigCode());
					}
					Object val = form.getConfigMap().get(parameter.getConfigCode());
					String configData = val == null ? null : val.toString();
					configurationBean.setConfigData(configData);
					if (configData == null || configData.trim().length() == 0)
					{
						//delete if empty
						configurationBean.setEBChangeStat((byte) 3);
					}

					//check if this parameter has been changed, and if so update
					switch (configurationBean.getEBChangeStat())
					{
						case 1:
							configurationManager.updateConfiguration(dba, configurationBean);
							break;
						case 2:
							configurationManager.insertConfiguration(dba, configurationBean);
							break;
						case 3:
							configurationManager.deleteConfiguration(dba, configurationBean);
							break;
					}
				}

				//add event
				MIReportProcess.createEvent(dba, "REPORTADMIN",
						"UPDATEREPORTSTYLES", new HashMap<String, Object>(), sessionBean
								.getPrsnBean().getIpPerson(), null, ipOrg, sessionBean.getRemoteHost(), null);
			}

			//everything worked fine, commit the transaction
			dba.commit();
			dba.disconnect();
			dba = null;

			//update the caches
			OrgCache.getInstance().refreshCache(null, OrgCache.CacheType.PARAMETER);
		}
		catch (Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors actionErrors = new ActionErrors();
			actionErrors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
			return actionErrors;
		}
		finally
		{
			try
			{
				if (dba != null)
					dba.disconnect();
			}
			catch (Exception e)
			{
				logger.error(e);
			}
		}

		logger.debug("saveClientReportStyles() completed successfully");
		return null;
	}

	/**
	 * assign the categories in form to the field
	 * @param form
	 * @param field
	 * @return
	 */
	public static ActionErrors saveFieldCategories(RefCodeForm form, String field)
	{
		// Makes the field's FIELDCATEGORY links for the org match the form's column list. Links
		// missing from the list are removed, and list entries without a link are created.
		DBAction dba = null;

		logger.debug("Entering saveFieldCategories()");

		try
		{
			OrgCache orgCache = OrgCache.getInstance();
			dba = new DBAction();

			//categories selected in the form
			Map<String, RefCodeUtilBean> fields = form.getColumnListIn();

			//find the categories currently assigned to this field
			@SuppressWarnings("unchecked")
			ArrayList<RefCodeUtilBean> assignedFields = orgCache.getOrgRltshpList(form.getIpOrg(), "PRIMARY",
					"VIEWCATEGORY", field, "FIELDCATEGORY");

			//remove assignments no longer in the form; those still in the form are taken out of the map,
			//so only new ones remain to be inserted
			RefCodeUtilBean refCodeUtilBean;

			for (int c = 0; c < assignedFields.size(); c++)
			{
				refCodeUtilBean = assignedFields.get(c);
				// The remove doubles as the membership test, keyed by value2. Entries left in the
				// map afterwards are the categories not yet assigned. An empty list removes every
				// link.
				if (fields.remove(refCodeUtilBean.getValue2()) == null)
				{
					//remove
					OrgRefCodeProcess.removeOrgRltshp(dba, form.getIpOrg(), "PRIMARY",
							"VIEWCATEGORY", field,
							"FIELDCATEGORY", refCodeUtilBean.getValue2());
				}
			}
			for (RefCodeUtilBean bean : fields.values())
			{
				//insert new records
				OrgRefCodeProcess.createOrgRltshp(dba, form.getIpOrg(), "PRIMARY",
						"VIEWCATEGORY", field,
						"FIELDCATEGORY", bean.getValue2());
			}

			//everything worked fine, commit the transaction
			dba.commit();
			// The REFCODE cache is refreshed only after the commit. Until then, getOrgRltshpList
			// still returns the old links.
			dba.disconnect();
			dba = null;

			//update the caches
			orgCache.refreshCache(null, OrgCache.CacheType.REFCODE);
		}
		catch (Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors actionErrors = new ActionErrors();
			actionErrors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
			return actionErrors;
		}
		finally
		{
			try
			{
				if (dba != null)
					dba.disconnect();
			}
			catch (Exception e)
			{
				logger.error(e);
			}
		}

		logger.debug("saveFieldCategories() completed successfully");
		return null;
	}

	/**
	 * delete the specified groups and add event
	 * @param form
	 * @param sessionBean
	 * @return
	 */
	public static ActionErrors deleteGroups(MIForm form, SessionBean sessionBean)
	{
		// chk holds row indexes into form.getGroups(), not group ids. Each group is removed from
		// the session user's org rather than the form's org, and logged as a DELETEGROUP event.
		// One commit covers all of them. No cache is refreshed here, and dba is left set so the
		// finally block disconnects.
		DBAction dba = null;

		logger.debug("Entering deleteGroups()");

		try
		{
			dba = new DBAction();
			new AccessGroupMembersManager();
			new AccessGroupFlatManager();
			new AccessGroupManager();
			String chk[] = form.getChk();
			int i;
			int groupIndex;
			AccessGroupBean accessGroupBean;
			Map<String, Object> params;

			for (i = 0; i < chk.length; i++)
			{
				//for each row that has been selected
				//get the access group info
				groupIndex = Integer.parseInt(chk[i]);
				// An index with no group behind it throws and fails the whole delete with the save
				// error.
				accessGroupBean = (AccessGroupBean) form.getGroups().get(groupIndex);

				//delete from acccess groups tables
				deleteGroupFromOrg(dba, accessGroupBean.getAccessGroupId(), sessionBean.getOrgBean().getIpOrg());

				//add to event table
				params = new HashMap<String, Object>();
				params.put("Group", accessGroupBean.getAccessGroupId());
				MIReportProcess.createEvent(dba, "GROUP", "DELETEGROUP",
						params, sessionBean.getPrsnBean().getIpPerson(), accessGroupBean.getAccessGroupId(), sessionBean.getOrgBean()
								.getIpOrg(), sessionBean.getRemoteHost(), accessGroupBean.getAccessGroupId());
			}

			//everything worked fine, commit the transaction
			dba.commit();
		}
		catch (Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors actionErrors = new ActionErrors();
			actionErrors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
			return actionErrors;
		}
		finally
		{
			try
			{
				if (dba != null)
					dba.disconnect();
			}
			catch (Exception e)
			{
				logger.error(e);
			}
		}

		logger.debug("deleteGroups() completed successfully");
		return null;
	}
}
