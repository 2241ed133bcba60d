package com.brinorix.util;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.apache.log4j.Logger;

import com.brinorix.data.ConfigurationBean;
import com.brinorix.manager.ConfigurationManager;

/**
 * Access to the licence record held in the repository: the licence file as uploaded, kept in the
 * Configuration table (organisation 1, type LICENCE, code LICENCEFILE).
 */
public class LicenseManager {

	private static final Logger logger = Logger.getLogger(LicenseManager.class);

	/** Configuration type of the licence record. */
	public static final String CONFIG_TYPE = "LICENCE";
	/** Configuration code of the licence record. */
	public static final String CONFIG_CODE = "LICENCEFILE";

	private final DBAction action;

	private LicenseManager(DBAction action) {
		this.action = action;
	}

	/**
	 * The licence record access working on a repository action.
	 */
	public static LicenseManager getInstance(DBAction action) {
		return new LicenseManager(action);
	}

	/**
	 * The licence file held in the repository, or null when none has been installed.
	 */
	public byte[] getLicenceData() throws Exception {
		ConfigurationBean search = new ConfigurationBean();
		search.setIpOrg(Const.UNO);
		search.setConfigTypeCode(CONFIG_TYPE);
		search.setConfigCode(CONFIG_CODE);
		ArrayList<ConfigurationBean> rows = new ConfigurationManager().selectConfigurations(action, search);
		for (ConfigurationBean b : rows) {
			if (CONFIG_CODE.equals(b.getConfigCode()) && b.getConfigData() != null && b.getConfigData().length() > 0) {
				return b.getConfigData().getBytes(StandardCharsets.UTF_8);
			}
		}
		logger.debug("No licence record in the repository");
		return null;
	}
}
