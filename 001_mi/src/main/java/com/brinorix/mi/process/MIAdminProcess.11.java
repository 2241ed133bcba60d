package com.brinorix.mi.process;
import com.brinorix.content.data.ContentManagementBean;
import com.brinorix.content.process.ContentTagProcess;
import com.brinorix.data.AccessLevelBean;
import com.brinorix.data.SessionBean;
import com.brinorix.interfaces.ConnectionAction;
import com.brinorix.manager.AccessLevelManager;
import com.brinorix.manager.PersonManager;
import com.brinorix.manager.ReferenceCodeManager;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.data.ReportViewSourceParameterBean;
import com.brinorix.mi.interfaces.UserInputParameters;
import com.brinorix.mi.interfaces.ssrs.SSRSAction;
import com.brinorix.mi.manager.ReportHeaderManager;
import com.brinorix.mi.manager.ReportViewManager;
import com.brinorix.mi.manager.ReportViewSourceManager;
import com.brinorix.mi.manager.ReportViewSourceParameterManager;
import com.brinorix.mi.olap.XMLAAction;
import com.brinorix.mi.util.ViewCache;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.pool.DBType;
import com.brinorix.pool.DBUtil;
import com.brinorix.pool.JDBCInfo;
import com.brinorix.pool.JDBCMetaData;
import com.brinorix.pool.jdbc.metadata.GenericJDBCMetaData;
import com.brinorix.pool.jdbc.metadata.HSQLDBMetaData;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.OrgCache;
import com.brinorix.util.RefCodeList;
import com.brinorix.util.ThirdPartyAction;
import com.brinorix.util.UtilString;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * Static helpers for the data source admin screens. Methods that take a DBAction use the caller's
 * one when given and close only the ones they open.
 */
public class MIAdminProcess {
	private static final Logger	logger	= Logger.getLogger(MIAdminProcess.class.getName());
	
	private Map<Integer,ContentManagementBean>	contentManagementBeans	= null;
	
	/**
	 * Test a connection using the passed connection parameters. This method will not save any of the details passed to it to the database.
	 * 
	 * @return null on success, or ActionErrors if an unexpected error occurs; connection errors are returned in the map under the key ERROR
	 */
	public static ActionErrors testConnection(ReportViewSourceBean sourceBean, JDBCMetaData metaData, Map connectionInfo, ArrayList schemaList, ArrayList<String> availableDatabaseList, ArrayList<String> availableCatalogList, Map<Integer,String> availableIsolationLevels) {
		// A null metaData falls back to the one held by the source bean.
		if (metaData == null) {
			metaData = sourceBean.getConnectionMetaData();
		}
		
		ConnectionAction connection = null;
		
		logger.debug("Entering testConnection()");
		
		try {
			
			// Results from an earlier test must not survive. Only keys written by this call
			// remain. A connection method code matched by no branch leaves the map empty.
			connectionInfo.clear();
			
			try {
				if (sourceBean.isRelationalSource()) {
					DBAction action = new DBAction(metaData, sourceBean, null);
					connection = action;
					
					JDBCInfo scouper = action.getDBInfo();
					
					if (scouper.getJdbcProductName() != null)
						connectionInfo.put("DATABASE", scouper.getJdbcProductName());
						
					if (scouper.getJdbcProductVersion() != null)
						connectionInfo.put("PRODUCTVERSION", scouper.getJdbcProductVersion());
						
					if (scouper.getJdbcDriverName() != null)
						connectionInfo.put("DRIVER", scouper.getJdbcDriverName());
						
					if (scouper.getJdbcDriverVersion() != null)
						connectionInfo.put("DRIVERVERSION", scouper.getJdbcDriverVersion());
						
					if (scouper.getDbMajorVersion() >= 0 && scouper.getDbMinorVersion() >= 0)
						connectionInfo.put("DBVERSION", scouper.getDbMajorVersion() + "." + scouper.getDbMinorVersion());
						
					connectionInfo.put("YELLOWFINID", scouper.getDisplayName());
					
					if (availableIsolationLevels != null) {
						availableIsolationLevels.clear();
						try {
							if (action.getMetaData().supportsTransactionIsolationLevel(Connection.TRANSACTION_NONE))
								availableIsolationLevels.put(Connection.TRANSACTION_NONE, "None");
								
							if (action.getMetaData().supportsTransactionIsolationLevel(Connection.TRANSACTION_READ_COMMITTED))
								availableIsolationLevels.put(Connection.TRANSACTION_READ_COMMITTED, "Read Committed");
								
							if (action.getMetaData().supportsTransactionIsolationLevel(Connection.TRANSACTION_READ_UNCOMMITTED))
								availableIsolationLevels.put(Connection.TRANSACTION_READ_UNCOMMITTED, "Read Uncommitted");
								
							if (action.getMetaData().supportsTransactionIsolationLevel(Connection.TRANSACTION_REPEATABLE_READ))
								availableIsolationLevels.put(Connection.TRANSACTION_REPEATABLE_READ, "Repeatable Reads");
								
							if (action.getMetaData().supportsTransactionIsolationLevel(Connection.TRANSACTION_SERIALIZABLE))
								availableIsolationLevels.put(Connection.TRANSACTION_SERIALIZABLE, "Serializable");
						} catch (Exception e) {
							// If the driver cannot be asked, None is the only level offered.
							availableIsolationLevels.put(Connection.TRANSACTION_NONE, "None");
						}
					}
					
					if (schemaList != null) {
						// This is computed before the clear below because it depends on the list
						// being empty on entry. Only then, for a bean with change status 2 and no
						// database path, is a schema whose name equals the user name (ignoring
						// case) taken as the path. If several match, the last one wins.
						boolean addUser = (sourceBean.getEBChangeStat() == 2 && sourceBean.getDatabasePath() == null && schemaList.size() == 0);
						
						schemaList.clear();
						try {
							
							Object[][] schemas = DBUtil.getSchemas(action);
							
							for (int x = 0; x < schemas.length; x++) {
								if (addUser && ((String) schemas[x][0]).equalsIgnoreCase(sourceBean.getUserName())) {
									sourceBean.setDatabasePath((String) schemas[x][0]);
								}
								schemaList.add((String) schemas[x][0]);
							}
						} catch (Throwable t) {
							//do nothing
						}
					}
					
					// The relational test ends here. The finally block below disconnects again in
					// case an earlier step failed.
					action.disconnect();
				} else if (sourceBean.getConnectionMethodCode().equals("XMLAOLAP")) {
					XMLAAction xmlaAction = null;
					
					xmlaAction = new XMLAAction(sourceBean);
					connection = xmlaAction;
					
					// Each info field has its own try, so one failed lookup does not drop the
					// others.
					try {
						connectionInfo.put("XMLADATASOURCENAME", xmlaAction.getXMLAInfo().getDataSourceName());
					} catch (Throwable t) {
						//do nothing
					}
					try {
						connectionInfo.put("XMLADATASOURCEDESC", xmlaAction.getXMLAInfo().getDataSourceDescription());
					} catch (Throwable t) {
						//do nothing
					}
					try {
						connectionInfo.put("XMLAPROVIDERNAME", xmlaAction.getXMLAInfo().getProviderName());
					} catch (Throwable t) {
						//do nothing
					}
					try {
						connectionInfo.put("XMLAPROVIDERTYPE", xmlaAction.getXMLAInfo().getProviderType());
					} catch (Throwable t) {
						//do nothing
					}
					
					ResultSet rs = null;
					
					if (availableDatabaseList != null) {
						availableDatabaseList.clear();
						try {
							try {
								rs = xmlaAction.getMetaData().getDatabases();
								
								while (rs.next()) {
									availableDatabaseList.add(rs.getString(1));
								}
							} finally {
								try { if (rs != null) rs.close(); } catch (Exception e) { logger.error(e, e); }
								rs = null;
							}
							
							// This is filled in only for a bean with change status 2 and no
							// driver, and only when the server offers exactly one database. With
							// two or more, the choice is left to the user.
							if (sourceBean.getEBChangeStat() == 2 && sourceBean.getConnectionDriver() == null && availableDatabaseList.size() == 1) {
								sourceBean.setConnectionDriver(availableDatabaseList.get(0));
							}
						} catch (Throwable t) {
							// A failure listing databases is rethrown, so it ends up under the
							// ERROR key rather than being ignored like the info fields above.
							throw t;
						}
					}
					
					if (availableCatalogList != null) {
						availableCatalogList.clear();
						
						try {
							try {
								rs = xmlaAction.getMetaData().getCatalogs();
								
								while (rs.next()) {
									availableCatalogList.add(rs.getString(1));
								}
							} finally {
								try { if (rs != null) rs.close(); } catch (Exception e) { logger.error(e, e); }
								rs = null;
							}
							
							if (sourceBean.getEBChangeStat() == 2 && sourceBean.getDatabasePath() == null && availableCatalogList.size() == 1) {
								sourceBean.setDatabasePath(availableCatalogList.get(0));
							}
						} finally {
						}
					}
					
					xmlaAction.disconnect();
				} else if (sourceBean.getConnectionMethodCode().equals("SSRS")) {
					SSRSAction action2 = new SSRSAction(sourceBean);
					connection = action2;
					
					try {
						connectionInfo.put("SSRSDATASOURCENAME", action2.getSSRSInfo().getDataSourceName());
						connectionInfo.put("SSRSDATASOURCEDESCRIPTION", action2.getSSRSInfo().getDataSourceName());
					} catch (Throwable t) {
						//do nothing
					}
					
					action2.disconnect();
					
					action2 = null;
				} else if (sourceBean.getConnectionMethodCode().equals("THIRDPARTY")) {
					logger.debug("Testing third party connection");
					
					// Parameters already on the bean win. Otherwise they are built from the
					// metadata's defined parameters, with values stringified and nulls kept as
					// null. This branch needs a non-null metaData.
					if (sourceBean.getParameterList() == null || sourceBean.getParameterList().isEmpty()) {
						List<ReportViewSourceParameterBean> parameterBeans = new ArrayList<ReportViewSourceParameterBean>();
						
						ReportViewSourceParameterBean parameterBean = null;
						
						if (metaData.getParameters() != null) {
							for (UserInputParameters.Parameter parameter : (List<UserInputParameters.Parameter>) (List) metaData.getParameters()) {
								parameterBean = new ReportViewSourceParameterBean();
								parameterBean.setParameterKey(parameter.getUniqueKey());
								
								Object value = metaData.getParameterValue(parameter.getUniqueKey());
								
								parameterBean.setParameterValue(value == null ? null : value.toString());
								
								parameterBeans.add(parameterBean);
							}
						}
						
						sourceBean.setParameterList(parameterBeans);
					}
					
					ThirdPartyAction action2 = new ThirdPartyAction(sourceBean);
					
					try {
						// Every entry the third-party driver reports is copied as it is; a failure
						// here is ignored.
						for (String key : (Set<String>) (Set) action2.getConnectionMetaInfo().keySet()) {
							connectionInfo.put(key, action2.getConnectionMetaInfo().get(key));
						}
					} catch (Throwable t) {
						//do nothing
					}
					
					logger.debug("Connected to: " + metaData.getDatasourceName());
					
					action2.disconnect();
					action2 = null;
				}
			} catch (Throwable t) {
				logger.debug("Got Error: " + t, t);
				// A failed connection still returns null; the caller finds the root cause's text
				// under ERROR. Only failures outside this inner block produce ActionErrors.
				connectionInfo.put("ERROR", getRootCause(t).toString());
			} finally {
				// This covers connections that failed before their own disconnect. Errors while
				// disconnecting here are discarded so they cannot hide the test result.
				try {
					if (connection != null) {
						connection.disconnect();
					}
				} catch (Exception e) {
				}
				
			}

		} catch (Throwable all) {
			logger.error("Error: " + all);
			all.printStackTrace();
			
			ActionErrors aes = new ActionErrors();

	      	aes.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));

	      	return aes;
		}
		
		logger.debug("testConnection() completed successfully");
		
		return null;
	}
	
	/**
	 * Follows the cause chain to its end and stops if a throwable names itself as its cause. For
	 * example, an SQLException wrapped in a RuntimeException yields the SQLException.
	 */
	private static Throwable getRootCause(Throwable t) {
		Throwable root = t;
		
		while (root.getCause() != null && root.getCause() != root) {
			root = root.getCause();
		}
		
		return root;
	}
	
	/**
	 * Returns the first JDBC-LOAD source found for the id, or null when there is none or the
	 * lookup fails. A caller-supplied action is used as it is and never disconnected here.
	 */
	public static ReportViewSourceBean loadSecondaryDataSource(DBAction action, Integer secReportSourceId) {
		DBAction myAction = null;
		ReportViewSourceBean rvsb = null;
		
		if (action != null) {
			myAction = action;
		}
		
		logger.debug("Entering loadSecondaryDataSource()");
		
		try {
			if (myAction == null) {
				myAction = new DBAction();
			}
			
			ReportViewSourceManager rvsm = new ReportViewSourceManager();
			
			ReportViewSourceBean temp = null;
			
			Iterator i = rvsm.selectClientSources(myAction, secReportSourceId, "JDBC-LOAD", true).iterator();
			
			while (i.hasNext()) {
				temp = (ReportViewSourceBean) i.next();
				
				if ("JDBC-LOAD".equals(temp.getConnectionMethodCode())) {
					rvsb = temp;
					
					break;
				}
			}
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			
			return null;
		} finally {
			try {
				// Only an action created by this method is closed. The caller's stays open.
				if (action == null && myAction != null)
					myAction.disconnect();
			} catch (Exception e) {
				logger.error(e);
			}
		}
		
		logger.debug("loadSecondaryDataSource() completed successfully");
		
		return rvsb;
	}

	/**
	 * Fills the form for the data source editor: access levels, OLAP lists, groups, report views,
	 * connection metadata with stored parameters, schemas and tags. It returns ActionErrors with
	 * error.process.load on any failure, otherwise null.
	 */
	public static ActionErrors loadDataSource(MIForm form, SessionBean sessionBean) {
		DBAction action = null;
		DBAction action2 = null;
		
		logger.debug("Entering loadDataSource()");
		
		try {
			action = new DBAction();
			
			List temp;
			
			AccessLevelManager alm = new AccessLevelManager();
			PersonManager pm = new PersonManager();
			ReportViewManager rvm = new ReportViewManager();
			ReportHeaderManager rhm = new ReportHeaderManager();
			ReferenceCodeManager rcm = new ReferenceCodeManager();
			ReportViewSourceParameterManager rvspm = new ReportViewSourceParameterManager();
			
			Integer sourceId = form.getRvsb().getSourceId();
			
			// A source id of zero means an unsaved source and is treated the same as no id.
			if (Const.ZERO.equals(sourceId))
				sourceId = null;
				
			if (sourceId != null && "ACCESSLEVEL".equals(form.getRvsb().getAccessCode())) {
				List alhl = alm.selectAccessLevels(action, sourceId, "REPORTVIEWSOURCE");
				
				form.setAccessLevelList(alhl);
				
				Map nlm = new HashMap();
				
				AccessLevelBean alb;
				
				for (int x = 0; x < alhl.size(); x++) {
					alb = (AccessLevelBean) alhl.get(x);
					// Only person subjects need a display name, and names already in the map are
					// skipped. The map's keys remove duplicate ids, so all names are fetched in
					// one query.
					if ("PERSON".equals(alb.getAccessSubjectCode()) && !form.getNameMap().containsKey(alb.getAccessGroupId())) {
						nlm.put(alb.getAccessGroupId(), alb.getAccessGroupId());
					}
				}
				
				form.getNameMap().putAll(pm.selectFullNames(action, nlm.keySet()));

			} else {
				form.setAccessLevelList(null);
			}
			
			ArrayList olapDataSources = null;
			ArrayList olapCatalogs = null;
			ResultSet rs = null;
			
			// OLAP lists are loaded only for a saved XMLA source; otherwise both are set to null.
			// A failure part way leaves the databases partly filled and the catalogs null.
			if (form.getRvsb().getSourceId() != null && !Const.ZERO.equals(form.getRvsb().getSourceId()) && "XMLAOLAP".equals(form.getRvsb().getConnectionMethodCode())) {
				XMLAAction xmlaAction = null;
				try {
					xmlaAction = new XMLAAction(form.getRvsb());
					
					rs = xmlaAction.getMetaData().getDatabases();
					
					olapDataSources = new ArrayList();
					
					while (rs.next()) {
						olapDataSources.add(rs.getString(1));
					}
					rs.close();
					
					rs = xmlaAction.getMetaData().getCatalogs();
					
					olapCatalogs = new ArrayList();
					
					while (rs.next()) {
						olapCatalogs.add(rs.getString(1));
					}
					rs.close();
				} catch (Throwable t) {
					// OLAP lists stay as far as they were loaded
				} finally {
					try {
						if (xmlaAction != null)
							xmlaAction.disconnect();
					} catch (Exception e) {
						logger.error(e, e);
					}
				}
			}
			
			form.setOlapDataSources(olapDataSources);
			form.setOlapCatalogs(olapCatalogs);
			
			ActionErrors ae = MIReportProcess.loadGroups(action, form);
			
			// Errors from loading groups are returned as they are. The finally block still
			// disconnects.
			if (ae != null)
				return ae;
				
			if (sourceId == null) {
				form.setReportViewList(null);
			} else {
				form.setReportViewList(rvm.selectReportViews(action, sourceId));
				form.setHeaderCountMap(rhm.selectReportHeaderCounts(action));
			}
			
			form.setTemplateDescs(RefCodeList.getInstance(sessionBean).getLongDescriptions(action, "LOGINACCESS"));

			if ("RDBMS".equals(form.getRvsb().getDatabaseTypeCode())) {
				JDBCMetaData metaData = new GenericJDBCMetaData(form.getRvsb().getConnectionDriver());
				metaData.parameterInitialisation();

				metaData.setParameterValue("CONNECTIONSTRING", form.getRvsb().getDatabaseURL());

				form.setConnectionMetaData(metaData);
				// For RDBMS the type code is overwritten with the code derived from the driver, so
				// the form shows what the metadata detected.
				form.getRvsb().setDatabaseTypeCode(metaData.getDatasourceCode());
				
				form.setConnectionMetaData(metaData);
			} else if ("THIRDPARTY".equals(form.getRvsb().getConnectionMethodCode())) {
				form.setConnectionMetaData(DBType.getMetaDataClassForType(DBType.identify(form.getRvsb().getDatabaseTypeCode()), form.getRvsb().getDatabaseTypeCode()));
				
				temp = (List) rvspm.selectReportViewSourceParameters(action, form.getRvsb().getSourceId());

				ReportViewSourceParameterBean paramBean;

				Iterator i = temp.iterator();
				int x = 0;

				while (i.hasNext()) {
					paramBean = (ReportViewSourceParameterBean) i.next();

					form.getConnectionMetaData().setParameterValue(paramBean.getParameterKey(), paramBean.getParameterValue());
				}
				
			} else {
				form.setConnectionMetaData(DBType.getMetaDataClassForType(DBType.identify(form.getRvsb().getDatabaseTypeCode())));
				
				temp = (List) rvspm.selectReportViewSourceParameters(action, form.getRvsb().getSourceId());
				
				ReportViewSourceParameterBean paramBean;
				
				Iterator i = temp.iterator();
				
				boolean foundIL = false;
				
				while (i.hasNext()) {
					paramBean = (ReportViewSourceParameterBean) i.next();

					// Stored HSQLDB driver class names of either form are replaced by whichever
					// HSQLDB driver class is available, so saved sources keep loading.
					if ("DRIVER".equals(paramBean.getParameterKey()) && ("org.hsqldb.jdbc.JDBCDriver".equals(paramBean.getParameterValue()) || "org.hsqldb.jdbcDriver".equals(paramBean.getParameterValue()))) {
							paramBean.setParameterValue(HSQLDBMetaData.getAvailableDriverClassName());
					}

					form.getConnectionMetaData().setParameterValue(paramBean.getParameterKey(), paramBean.getParameterValue());
					if (paramBean.getParameterKey().equals("ISOLATIONLEVEL")) 
						foundIL = true;
				}
				
				// With no stored ISOLATIONLEVEL, the organisation setting is used, and it falls
				// back to READ_COMMITTED when missing, unknown or unreadable. The value is stored
				// as the JDBC constant's number; for example, READ_COMMITTED becomes "2".
				if (!foundIL) {
					Integer isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
					try {
						String level = OrgCache.getInstance().getOrgParm(Const.UNO, "TRANSACTIONISOLATION");
						
						if ("NONE".equals(level)) {
							isolationLevel = Connection.TRANSACTION_NONE;
						} else if ("READ_COMMITTED".equals(level)) {
							isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
						} else if ("READ_UNCOMMITTED".equals(level)) {
							isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
						} else if ("REPEATABLE_READ".equals(level)) {
							isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
						} else if ("SERIALIZABLE".equals(level)) {
							isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
						}
					} catch (Exception e) {
						//use default
					}
					
					form.getConnectionMetaData().setParameterValue("ISOLATIONLEVEL", isolationLevel.toString());
				}
			}
			
			ArrayList schemas = new ArrayList();
			
			// Schemas and isolation levels are read only for a saved relational source. Isolation
			// levels are set on the form only if the connection succeeded, while the schema list
			// is always set, and may be empty.
			if (form.getRvsb().getSourceId() != null && !Const.ZERO.equals(form.getRvsb().getSourceId()) && form.getRvsb().isRelationalSource()) {
				action2 = null;
				try {
					action2 = new DBAction(form.getConnectionMetaData(), form.getRvsb(), null);
					
					Object[][] schemaArr = DBUtil.getSchemas(action2);
					
					for (int x = 0; x < schemaArr.length; x++) {
						schemas.add(schemaArr[x][0]);
					}
					
					HashMap<Integer,String> isolationLevels = new HashMap<Integer,String>();
					try {
						if (action2.getMetaData().supportsTransactionIsolationLevel(Connection.TRANSACTION_NONE))
							isolationLevels.put(Connection.TRANSACTION_NONE, UtilString.getResourceString("mi.text.isolation.none"));
						
						if (action2.getMetaData().supportsTransactionIsolationLevel(Connection.TRANSACTION_READ_COMMITTED))			
							isolationLevels.put(Connection.TRANSACTION_READ_COMMITTED, UtilString.getResourceString("mi.text.isolation.read.committed"));
						
						if (action2.getMetaData().supportsTransactionIsolationLevel(Connection.TRANSACTION_READ_UNCOMMITTED))
							isolationLevels.put(Connection.TRANSACTION_READ_UNCOMMITTED, UtilString.getResourceString("mi.text.isolation.read.uncommitted"));
						
						if (action2.getMetaData().supportsTransactionIsolationLevel(Connection.TRANSACTION_REPEATABLE_READ))
							isolationLevels.put(Connection.TRANSACTION_REPEATABLE_READ, UtilString.getResourceString("mi.text.isolation.repeatable.reads"));
						
						if (action2.getMetaData().supportsTransactionIsolationLevel(Connection.TRANSACTION_SERIALIZABLE))
							isolationLevels.put(Connection.TRANSACTION_SERIALIZABLE, UtilString.getResourceString("mi.text.isolation.serializable"));
					} catch (Exception e) {
						// If the driver cannot be asked, None is the only level offered.
						isolationLevels.put(Connection.TRANSACTION_NONE, UtilString.getResourceString("mi.text.isolation.none"));
					}
					
					form.setIsolationLevels(isolationLevels);
				} catch (Throwable t) {
					// schema list stays as far as it was loaded
				} finally {
					try {
						if (action2 != null)
							action2.disconnect();
					} catch (Exception e) {
						logger.error(e, e);
					}
				}
			}
			
			form.setSchemaList(schemas);
			
			form.setTags(ContentTagProcess.loadSourceTags(action, form.getRvsb()));
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			
			ActionErrors aes = new ActionErrors();

	      	aes.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));

	      	return aes;
		} finally {
			try {
				if (action != null)
					action.disconnect();
			} catch (Exception e) {
				logger.error(e);
			}
		}
		
		logger.debug("loadDataSource() completed successfully");
		
		return null;
	}
	
	/**
	 * Loads the source bean through the view cache and attaches its stored parameters. Errors are
	 * passed to the caller. As with the other loaders, only an action created here is
	 * disconnected.
	 */
	public static ReportViewSourceBean getReportViewSourceAndParameters(DBAction action, Integer sourceId) throws Exception {
		DBAction myAction = null;
		
		if (action != null)
			myAction = action;
		
		ReportViewSourceBean rvsb = null; 
				
		try {
			if (myAction == null)
				myAction = new DBAction();
				
			rvsb = ViewCache.getInstance().getSourceBean(myAction, sourceId);

			// The bean's parameter list is replaced with the stored parameters on every call.
			rvsb.setParameterList(new ReportViewSourceParameterManager().selectReportViewSourceParameters(myAction, sourceId));
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (action == null && myAction != null)
					myAction.disconnect();
			} catch (Exception e) {
				logger.error("Error disconnecting: " + e, e);
				e.printStackTrace();
			}
		}
		
		return rvsb;
	}
}
