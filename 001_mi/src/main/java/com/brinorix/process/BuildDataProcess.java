package com.brinorix.process;

import com.brinorix.data.ConfigurationBean;
import com.brinorix.manager.ConfigurationManager;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the build data of the repository: the Configuration rows of type BUILDDATA held for the
 * system (organisation 0), such as CODEVERSION (the code version the repository was created with)
 * and SCHEMAVERSION.
 */
public class BuildDataProcess {

	/** configuration type of the build data */
	public static final String BUILD_DATA_TYPE = "BUILDDATA";

	private BuildDataProcess() {
	}

	/**
	 * @return build data code to value
	 */
	public static Map<String, String> getBuildData() throws Exception {
		DBAction action = new DBAction();
		try {
			ConfigurationBean search = new ConfigurationBean();
			search.setIpOrg(Const.ZERO);
			search.setConfigTypeCode(BUILD_DATA_TYPE);
			Map<String, String> data = new HashMap<String, String>();
			for (ConfigurationBean bean : new ConfigurationManager().selectConfigurations(action, search)) {
				data.put(bean.getConfigCode(), bean.getConfigData());
			}
			return data;
		} finally {
			action.disconnect();
		}
	}
}
