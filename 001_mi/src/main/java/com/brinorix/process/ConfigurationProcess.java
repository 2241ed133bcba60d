package com.brinorix.process;

import com.brinorix.data.ConfigurationBean;
import com.brinorix.manager.ConfigurationManager;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;

import org.apache.log4j.Logger;

/**
 * Gives the default values of organisation settings. The defaults are the Configuration rows of
 * type DEFAULT held for the system (organisation 0); a setting without such a row has no default.
 */
public class ConfigurationProcess {

	private static final Logger log = Logger.getLogger(ConfigurationProcess.class.getName());

	/** configuration type of the default values */
	public static final String DEFAULT_TYPE = "DEFAULT";

	private ConfigurationProcess() {
	}

	/**
	 * @return the default value of the setting, or null when it has none
	 */
	public static String getDefaultValueForConfigCode(String configCode) {
		DBAction action = null;
		try {
			action = new DBAction();
			ConfigurationBean bean = new ConfigurationManager().selectConfiguration(action, Const.ZERO, DEFAULT_TYPE, configCode);
			return (bean == null) ? null : bean.getConfigData();
		} catch (Exception e) {
			log.error("Unable to read the default of " + configCode + ": " + e, e);
			return null;
		} finally {
			if (action != null) {
				action.disconnect();
			}
		}
	}
}
