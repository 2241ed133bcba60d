package com.brinorix.mi.process;
import com.brinorix.content.data.ContentTagBean;
import com.brinorix.content.manager.ContentTagManager;
import com.brinorix.data.AccessLevelBean;
import com.brinorix.data.SessionBean;
import com.brinorix.data.TaskScheduleBean;
import com.brinorix.manager.AccessLevelManager;
import com.brinorix.manager.SeqManager;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.data.ReportViewSourceParameterBean;
import com.brinorix.mi.interfaces.UserInputParameters;
import com.brinorix.mi.manager.ReportViewManager;
import com.brinorix.mi.manager.ReportViewSourceManager;
import com.brinorix.mi.manager.ReportViewSourceParameterManager;
import com.brinorix.mi.thirdparty.interfaces.ScheduleDefinition;
import com.brinorix.mi.util.ThirdPartySourceList;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.pool.DBConnectionManager;
import com.brinorix.pool.DBType;
import com.brinorix.pool.JDBCMetaData;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.UtilString;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

public class MIAdminProcess {

	private static final Logger logger = Logger.getLogger(MIAdminProcess.class.getName());

	/**
	 * Saves the source held in rvsb, then its parameters, pool state, data-load copy, view names
	 * and tags. A non-null dbAction means the caller owns the transaction, and this method neither
	 * commits nor disconnects it. Otherwise it opens, commits and disconnects its own. Returns
	 * null on success and ActionErrors on failure.
	 */
	public static ActionErrors saveDataSource(DBAction dbAction, ReportViewSourceBean rvsb, MIForm form, SessionBean sessionBean) {
		DBAction extDbAction = null;
		boolean isOpen = false;
		if (dbAction != null) {
			isOpen = true;
		}
		logger.debug("Entering saveDataSource()");
		boolean isLoadConnection = false;
		try {
			if (!isOpen) {
				extDbAction = new DBAction();
			} else {
				extDbAction = dbAction;
			}

			ReportViewSourceManager rvsm = new ReportViewSourceManager();
			ReportViewSourceParameterManager rvspm = new ReportViewSourceParameterManager();
			AccessLevelManager alm = new AccessLevelManager();

			if ("JDBC-LOAD".equals(rvsb.getConnectionMethodCode())) {
				isLoadConnection = true;
			}

			Map<String, String> parameterValues = new HashMap<String, String>();

			JDBCMetaData metaData = null;
			if (rvsb.isRelationalSource() || isLoadConnection || "THIRDPARTY".equals(rvsb.getConnectionMethodCode())) {
				if (!"RDBMS".equals(rvsb.getDatabaseTypeCode())) {
					/* Collect connection parameter values from the form */
					if (form.getConnectionMetaData().getParameters() != null) {
						// Null form values are skipped, so they are never stored as parameters.
						for (UserInputParameters.Parameter p : (List<UserInputParameters.Parameter>) (List) form.getConnectionMetaData().getParameters()) {
							Object metaDataParameter = form.getConnectionMetaData().getParameterValue(p.getUniqueKey());
							if (metaDataParameter != null) {
								parameterValues.put(p.getUniqueKey(), metaDataParameter.toString());
							}
						}
					}

					String dbDriverClass = null;

					Object paramClassValue = form.getConnectionMetaData().getParameterValue("SOURCECLASSNAME");

					// A non-empty class name from the form overrides the platform's default driver
					// class.
					if (paramClassValue != null && !UtilString.isNullOrEmpty(paramClassValue.toString())) {
						dbDriverClass = paramClassValue.toString();
					} else {
						dbDriverClass = rvsb.getConnectionPlatformClassName();
					}

					// Capture in Parameter Map
					parameterValues.put("SOURCECLASSNAME", dbDriverClass);

					if ("JDBC".equals(rvsb.getConnectionMethodCode()) || "THIRDPARTY".equals(rvsb.getConnectionMethodCode())) {
						// The type is read from form.getRvsb(), not rvsb, so in the nested
						// data-load save it is the main source's type.
						metaData = DBType.getMetaDataClassForType(DBType.identify(form.getRvsb().getDatabaseTypeCode()),
								form.getRvsb().getDatabaseTypeCode());
						if (metaData.getParameters() != null) {
							for (UserInputParameters.Parameter p : (List<UserInputParameters.Parameter>) (List) metaData.getParameters()) {

								// A parameter the form did not supply is set to null, not left at
								// the metadata default.
								metaData.setParameterValue(p.getUniqueKey(), parameterValues.get(p.getUniqueKey()));
							}
						}
						metaData.setParameterValue("SOURCECLASSNAME", dbDriverClass);

						rvsb.setConnectionDriver(metaData.getConnectingDriver());
						rvsb.setDatabaseURL(metaData.buildConnectionString());
					}
				}
			}

			String sourceEventName = null;

			// Change stat 1 updates the row and closes its pool so old connections are dropped.
			// Stat 2 takes a new id before inserting, so every later step uses that id. Any other
			// value writes nothing and logs no event.
			switch (rvsb.getEBChangeStat()) {
				case 1:
					rvsm.updateReportViewSource(extDbAction, rvsb);
					DBConnectionManager.getInstance().closePool(rvsb.getSourceId());
					sourceEventName = "SOURCEEDIT";
					break;
				case 2:
					rvsb.setSourceId(SeqManager.getNextObjectiveId(extDbAction));
					rvsm.insertReportViewSource(extDbAction, rvsb);
					sourceEventName = "SOURCECREATE";
					break;
			}

			rvsb.resetEBChangeStat();

			if (!"ACCESSLEVEL".equals(rvsb.getAccessCode())) {
				alm.deleteAccessLevels(extDbAction, rvsb.getSourceId(), "REPORTVIEWSOURCE");
			}

			// An access error returns before commit, so a locally owned transaction is not
			// committed.
			ActionErrors aErr = MIReportProcess.refreshReportAccess(extDbAction, form, sessionBean);
			if (aErr != null) {
				return aErr;
			}

			if (sourceEventName != null) {
				Map<String, String> changeValues = new HashMap<String, String>();
				changeValues.put("name", rvsb.getSourceName());
				changeValues.put("access", rvsb.getAccessCode());
				changeValues.put("url", rvsb.getDatabaseURL());
				changeValues.put("username", rvsb.getUserName());

				MIReportProcess.createEvent(extDbAction, "REPORTADMIN", sourceEventName, changeValues, sessionBean.getPrsnBean().getIpPerson(),
						rvsb.getSourceId(), sessionBean.getOrgBean().getIpOrg(), sessionBean.getRemoteHost(), rvsb.getSourceId());
			}

			// Parameters are deleted and then rewritten so removed keys do not linger. Only JDBC
			// and THIRDPARTY non-RDBMS sources get a metaData, so other sources end up with no
			// parameters.
			if (rvsb.isRelationalSource() || isLoadConnection || "THIRDPARTY".equals(rvsb.getConnectionMethodCode())) {
				/* Delete Parameters */
				rvspm.deleteReportViewSourceParameter(extDbAction, rvsb.getSourceId(), null, null);

				if (metaData != null) {
					ReportViewSourceParameterBean rvspb = null;
					if (metaData.getParameters() != null) {
						for (UserInputParameters.Parameter p : (List<UserInputParameters.Parameter>) (List) metaData.getParameters()) {
							rvspb = new ReportViewSourceParameterBean();
							rvspb.setParameterKey(p.getUniqueKey());
							rvspb.setParameterValue(parameterValues.get(p.getUniqueKey()));
							rvspb.setSourceId(rvsb.getSourceId());
							rvspb.setParameterIndex(Const.ZERO);
							rvspb.setParameterTypeCode("TEXT");
							rvspb.setUserVisible(true);
							rvspm.insertReportViewSourceParameter(extDbAction, rvspb);
						}
					}

					if (metaData.getParameterValue("SOURCECLASSNAME") != null) {
						// Add the Class name parameter

						rvspb = new ReportViewSourceParameterBean();
						rvspb.setParameterKey("SOURCECLASSNAME");
						rvspb.setParameterValue(metaData.getParameterValue("SOURCECLASSNAME").toString());
						rvspb.setSourceId(rvsb.getSourceId());
						rvspb.setParameterIndex(Const.ZERO);
						rvspb.setParameterTypeCode("TEXT");
						// The driver class row is stored hidden from users, unlike the form
						// parameters.
						rvspb.setUserVisible(false);
						rvspm.insertReportViewSourceParameter(extDbAction, rvspb);
					}
				}
			}

			// Close the pool, restoring its status afterwards if it was available
			DBConnectionManager.PoolStatus currentStatus = DBConnectionManager.getInstance().getStatus(rvsb.getSourceId());
			// The status is read before closePool, because closing may change it.
			DBConnectionManager.getInstance().closePool(rvsb.getSourceId());
			if (currentStatus == DBConnectionManager.PoolStatus.AVAILABLE) {
				DBConnectionManager.getInstance().setStatus(extDbAction, rvsb.getSourceId(), currentStatus);
			}

			// The nested call gets extDbAction, so it joins this transaction and does not commit.
			// DataLoadPooling is still "YES" inside it, so it stops recursing only when the
			// data-load bean's connection method is "JDBC-LOAD".
			if (!isLoadConnection && "YES".equals(form.getDataLoadPooling())) {
				form.getDlrvsb().setAccessCode(rvsb.getAccessCode());
				form.getDlrvsb().setAuthenticateTypeCode(rvsb.getAuthenticateTypeCode());
				form.getDlrvsb().setCloseSessionCode(rvsb.getCloseSessionCode());
				form.getDlrvsb().setConnectionDriver(rvsb.getConnectionDriver());
				form.getDlrvsb().setConnectionTypeCode(rvsb.getConnectionTypeCode());
				form.getDlrvsb().setDatabasePath(rvsb.getDatabasePath());
				form.getDlrvsb().setDatabaseTypeCode(rvsb.getDatabaseTypeCode());
				form.getDlrvsb().setDatabaseURL(rvsb.getDatabaseURL());
				form.getDlrvsb().setHost(rvsb.getHost());
				form.getDlrvsb().setInternalReferenceId(rvsb.getInternalReferenceId());
				form.getDlrvsb().setIpOrg(rvsb.getIpOrg());
				form.getDlrvsb().setJDBCLogFile(rvsb.getJDBCLogFile());
				form.getDlrvsb().setLocalTimezoneCode(rvsb.getLocalTimezoneCode());
				form.getDlrvsb().setLoggingLevelCode(rvsb.getLoggingLevelCode());
				// The data-load copy never inherits the row limit; it is always set to 0.
				form.getDlrvsb().setMaxRowCount(0);
				form.getDlrvsb().setPassword(rvsb.getPassword());
				form.getDlrvsb().setPlatformTypeCode(rvsb.getPlatformTypeCode());
				form.getDlrvsb().setPort(rvsb.getPort());
				form.getDlrvsb().setProductionSourceId(rvsb.getSourceId());
				form.getDlrvsb().setSchedulesPermitted(rvsb.getSchedulesPermitted());
				form.getDlrvsb().setSourceDescription(rvsb.getSourceDescription());
				form.getDlrvsb().setSourceLogIndicator(rvsb.getSourceLogIndicator());
				form.getDlrvsb().setSourceName(rvsb.getSourceName());
				form.getDlrvsb().setUserName(rvsb.getUserName());

				// Recursive call
				saveDataSource(extDbAction, form.getDlrvsb(), form, sessionBean);

			} else {
				// With pooling off, an existing data-load source is kept but marked "DELETED", and
				// its pool is set UNAVAILABLE.
				if (!isLoadConnection && form.getDlrvsb() != null && form.getDlrvsb().getSourceId() != null) {
					form.getDlrvsb().setAccessCode("DELETED");
					rvsm.updateReportViewSource(extDbAction, form.getDlrvsb());
					DBConnectionManager.getInstance().setStatus(extDbAction, form.getDlrvsb().getSourceId(), DBConnectionManager.PoolStatus.UNAVAILABLE);
				}
			}

			/*
			 * When a schema has been entered, re-qualify schema-qualified views with it
			 */
			if (!UtilString.isNullOrEmpty(rvsb.getDatabasePath()) && parameterValues.containsKey("USESCHEMA")) {

				String quote = MIReportProcess.getIdentifierQuoteString(extDbAction, rvsb.getSourceId());
				String quoteLeft = quote;
				String quoteRight = quote;
				// A two-character quote string holds distinct open and close marks. For example,
				// "[]" with schema "sales" and view "orders" gives [sales].[orders]. A single mark
				// is used on both sides.
				if (quote.length() == 2) {
					quoteLeft = quote.substring(0, 1);
					quoteRight = quote.substring(1, 2);
				}

				String prefix = quoteLeft + rvsb.getDatabasePath() + quoteRight;

				ReportViewManager rvm = new ReportViewManager();
				ReportViewBean.ViewDefinition viewDef = null;

				for (ReportViewBean c : rvm.selectChildViewElements(extDbAction, rvsb.getSourceId(), null)) {
					viewDef = c.parseViewName();

					// Only views that already carry a schema are re-qualified; unqualified names
					// are left alone.
					if (viewDef != null && !UtilString.isNullOrEmpty(viewDef.SchemaName)) {
						c.setViewName(prefix + "." + quoteLeft + viewDef.ViewName + quoteRight);
						rvm.updateReportView(extDbAction, c);
					}
				}

			}

			// Tags are replaced as a whole: old ones are deleted, then each key of the form's tag
			// map is inserted. The same bean is reused, with only the tag code changing.
			ContentTagManager.deleteContentTags(extDbAction, rvsb.getIpOrg(), "SOURCE", rvsb.getSourceId());

			ContentTagBean ctb = new ContentTagBean();
			ctb.setIpOrg(rvsb.getIpOrg());
			ctb.setEntityTypeCode("SOURCE");
			ctb.setEntityId(rvsb.getSourceId());

			for (Object tag : form.getTags().keySet()) {
				ctb.setTagCode(((String) tag));
				ContentTagManager.insertContentTag(extDbAction, ctb);
			}

			if (!isOpen) {
				extDbAction.commit();
			}

		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors ae = new ActionErrors();
			ae.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			return ae;
		} finally {
			try {
				if (!isOpen && extDbAction != null) {
					extDbAction.disconnect();
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}

		logger.debug("saveDataSource() completed successfully");
		return null;
	}

	/**
	 * Always inserts a new source under a fresh id, whatever its change stat. A non-null dbAction
	 * is owned by the caller, as in saveDataSource.
	 */
	public static ActionErrors createSimpleDataSource(DBAction dbAction, ReportViewSourceBean rvsb, SessionBean sessionBean, boolean isReportSource) {
		DBAction extDbAction = null;
		boolean isOpen = false;
		if (dbAction != null) {
			isOpen = true;
		}
		logger.debug("Entering createSimpleDataSource()");
		try {
			if (!isOpen) {
				extDbAction = new DBAction();
			} else {
				extDbAction = dbAction;
			}

			ReportViewSourceManager rvsm = new ReportViewSourceManager();
			ReportViewSourceParameterManager rvspm = new ReportViewSourceParameterManager();

			if (isReportSource) {
				// The read-only check runs before anything is written, so a refused source leaves
				// no rows.
				if (!canWriteToDataSourceDB(rvsb, null)) {
					ActionErrors ae = new ActionErrors();
					ae.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.database.readonly", rvsb.getSourceName()));
					return ae;
				}
				rvsb.setPlatformTypeCode("TARGET");
			} else {
				rvsb.setPlatformTypeCode("");
				rvsb.setSourceLogIndicator(false);
			}

			Map<String, String> parameterValues = new HashMap<String, String>();

			for (ReportViewSourceParameterBean parameter : rvsb.getParameterList()) {
				parameterValues.put(parameter.getParameterKey(), parameter.getParameterValue());
			}

			rvsb.setSourceId(SeqManager.getNextObjectiveId(extDbAction));
			rvsm.insertReportViewSource(extDbAction, rvsb);

			rvsb.resetEBChangeStat();

			if ("THIRDPARTY".equals(rvsb.getConnectionMethodCode())) {

				// The auto-run task is created only when none exists for the source and the driver
				// supplies a schedule definition.
				TaskScheduleBean sourceAutoRunTask = loadSourceAutoRunTask(null, rvsb.getSourceId());
				ScheduleDefinition scheduleDefinition = ThirdPartySourceList.getInstance().getAbstractDataSource(rvsb.getConnectionDriver(), null).getScheduleDefinition();

				if (sourceAutoRunTask == null && scheduleDefinition != null) {
					// Create the auto-run task from the source's schedule definition

					sourceAutoRunTask = new TaskScheduleBean();

					sourceAutoRunTask.setIpOrg(sessionBean.getOrgBean().getIpOrg());
					sourceAutoRunTask.setScheduleSubjectCode("SOURCEAUTORUN");
					sourceAutoRunTask.setScheduleUnitCode("SOURCEID");
					sourceAutoRunTask.setScheduleUnitId(rvsb.getSourceId());
					sourceAutoRunTask.setScheduleIsOn(true);
					sourceAutoRunTask.setLocalTimezoneCode(rvsb.getLocalTimezoneCode());

					sourceAutoRunTask.setFrequencyTypeCode(scheduleDefinition.getFrequencyTypeCode().toString());
					sourceAutoRunTask.setFrequencyCode(scheduleDefinition.getFrequencyCode());
					sourceAutoRunTask.setFrequencyUnit(scheduleDefinition.getFrequencyUnit());

					// The task is saved through saveTaskSchedule, which receives no dbAction.
					ActionErrors back = saveTaskSchedule(sourceAutoRunTask);
					if (back != null) {
						logger.error("Error: " + back);
						ActionErrors ae = new ActionErrors();
						ae.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
						return ae;
					}
				}

			} else {

				// Non-third-party sources must not keep an auto-run task, so any existing one is
				// removed.
				try {
					deleteSourceAutoRunTask(null, rvsb.getSourceId(), rvsb.getIpOrg());
				} catch (ActionErrorsException e) {
					logger.error("Error deleting third party scheduled tasks: " + e);
					e.printStackTrace();
					ActionErrors ae = new ActionErrors();
					ae.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
					return ae;
				}
			}

			Map<String, String> changeValues = new HashMap<String, String>();
			changeValues.put("name", rvsb.getSourceName());
			changeValues.put("access", rvsb.getAccessCode());
			changeValues.put("url", rvsb.getDatabaseURL());
			changeValues.put("username", rvsb.getUserName());

			MIReportProcess.createEvent(extDbAction, "REPORTADMIN", "SOURCECREATE", changeValues, sessionBean.getPrsnBean().getIpPerson(),
					rvsb.getSourceId(), sessionBean.getOrgBean().getIpOrg(), sessionBean.getRemoteHost(), rvsb.getSourceId());

			// Parameters are stored as visible TEXT at index 0 under the new id, and each is
			// marked unchanged once stored.
			for (ReportViewSourceParameterBean parameter : rvsb.getParameterList()) {
				parameter.setSourceId(rvsb.getSourceId());
				parameter.setParameterTypeCode("TEXT");
				parameter.setParameterIndex(0);
				parameter.setUserVisible(true);
				rvspm.insertReportViewSourceParameter(extDbAction, parameter);
				parameter.resetEBChangeStat();
			}

			if (!isOpen) {
				extDbAction.commit();
			}

		} catch (Exception e) {
			logger.error("Error: " + e, e);
			ActionErrors ae = new ActionErrors();
			ae.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			return ae;
		} finally {
			try {
				if (!isOpen && extDbAction != null) {
					extDbAction.disconnect();
				}
			} catch (Exception e) {
				logger.error(e, e);
			}
		}

		logger.debug("createSimpleDataSource() completed successfully");
		return null;
	}

	/**
	 * Always opens, commits and disconnects its own connection.
	 */
	public static ActionErrors saveDataSourceAccess(MIForm form, SessionBean sessionBean) {
		DBAction dbAction = null;

		logger.debug("Entering saveDataSourceAccess()");
		try {
			dbAction = new DBAction();

			new ReportViewSourceManager();
			AccessLevelManager alm = new AccessLevelManager();

			ReportViewSourceBean rvsb = form.getRvsb();

			if ("ACCESSLEVEL".equals(rvsb.getAccessCode())) {

				List levels = form.getAccessLevelList();

				AccessLevelBean alb = null;
				for (int i = 0; i < levels.size(); i++) {

					alb = (AccessLevelBean) levels.get(i);

					// Stat 2 attaches the new level to this source before inserting it.
					switch (alb.getEBChangeStat()) {
						case 1:
							alm.updateAccessLevel(dbAction, alb);
							break;
						case 2:
							alb.setEntityTypeCode("REPORTVIEWSOURCE");
							alb.setEntityId(rvsb.getSourceId());
							alm.insertAccessLevel(dbAction, alb);
							break;
						case 3:
							// Stat 3 deletes only rows with a non-zero entity id; a level that was
							// never stored has nothing to delete.
							if (alb.getEntityId() != null && !Const.ZERO.equals(alb.getEntityId())) {
								alm.deleteAccessLevel(dbAction, alb);
							}
							break;
					}

				}

			} else {
				// Any access code other than "ACCESSLEVEL" removes every level row for the source.
				alm.deleteAccessLevels(dbAction, rvsb.getSourceId(), "REPORTVIEWSOURCE");
			}

			ActionErrors aErr = MIReportProcess.refreshReportAccess(dbAction, form, sessionBean);
			if (aErr != null) {
				return aErr;
			}

			dbAction.commit();

		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors ae = new ActionErrors();
			ae.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			return ae;
		} finally {
			try {
				if (dbAction != null) {
					dbAction.disconnect();
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}

		logger.debug("saveDataSource() completed successfully");
		return null;
	}

}
