package com.brinorix.mi.manager;

import com.brinorix.mi.data.AnalyticalFunctionPromptBean;
import com.brinorix.util.DBAction;

import java.sql.PreparedStatement;
import java.sql.Types;

import org.apache.log4j.Logger;

/**
 * Writes AnalyticalFunctionPrompt rows through the DBAction the caller passes in. Failures are
 * logged together with the SQL and rethrown unchanged.
 */
public class AnalyticalFunctionPromptManager {
	private static final String cvsId = "$Id$";
	private static final Logger logger = Logger.getLogger(AnalyticalFunctionPromptManager.class.getName());

	/**
	 * Inserts one prompt row; all values are bound as parameters.
	 */
	public void insertAnalyticalFunctionPrompt(DBAction dba, AnalyticalFunctionPromptBean bean) throws Exception {
		StringBuffer ssb = new StringBuffer(1024);

		logger.debug("Entering method insertAnalyticalFunctionPrompt()");

		try {
			ssb.append("INSERT INTO AnalyticalFunctionPrompt (\n");
			ssb.append("   ReportId, ReportFieldId, ReportFieldTemplateId, ParameterKey,\n");
			ssb.append("   InternalReportFilterId, InternalReportFieldTemplateId) VALUES (?, ?, ?, ?, ?, ?)");

			if (logger.isDebugEnabled()) {
				logger.debug("AnalyticalFunctionPrompt INSERT SQL: \n" + ssb.toString() + "\n");
			}

			PreparedStatement ps = dba.prepareStatement(ssb.toString());
			setInteger(ps, 1, bean.getReportId());
			setInteger(ps, 2, bean.getReportFieldId());
			setInteger(ps, 3, bean.getReportFieldTemplateId());
			ps.setString(4, bean.getParameterKey());
			setInteger(ps, 5, bean.getInternalReportFilterId());
			setInteger(ps, 6, bean.getInternalReportFieldTemplateId());
			ps.executeUpdate();

			bean.resetEBChangeStat();
			logger.debug("Method insertAnalyticalFunctionPrompt() completed successfully");
		} catch (Exception ex) {
			logger.error("Errors occured inserting into AnalyticalFunctionPrompt: " + ex.getMessage());
			logger.error("SQL Stmt: \n" + ssb.toString());
			throw ex;
		}
	}

	private static void setInteger(PreparedStatement ps, int index, Integer value) throws Exception {
		if (value == null) {
			ps.setNull(index, Types.INTEGER);
		} else {
			ps.setInt(index, value.intValue());
		}
	}
}
