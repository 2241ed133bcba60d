package com.brinorix.mi.process;
import com.brinorix.data.AccessLevelBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.UtilArray;
import com.brinorix.util.UtilComparator;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * Loads and saves the access levels of report views and their columns, and reads column metadata
 * for queries that use {?} filter placeholders. Every public method reports failure as
 * ActionErrors and returns null on success.
 */
public class MIViewProcess {

	
	
	private static final Logger logger = Logger
			.getLogger(com.brinorix.mi.process.MIViewProcess.class);
	private static final String lockCloningKey = "LOCK_CLONING";
	
	
	/**
	 * Loads column metadata of a java.sql.PreparedStatement into the given
	 * Map. If the statement's metadata is unavailable, placeholder values are
	 * bound to its parameters and it is executed to read the metadata of the
	 * result set.
	 * 
	 * @param ps
	 *            java.sql PreparedStatement object
	 * @param map
	 *            Map object that receives the COLUMNS list; its FILTERS entry
	 *            gives the parameter types when the statement is executed
	 * @throws Exception
	 */
	private static void loadColumnMetaData(PreparedStatement ps, Map map)
			throws Exception {

		try {

			// Some drivers cannot describe a statement before it runs. If getMetaData fails, or
			// returns null so that getColumnCount throws, the catch block binds dummy parameters
			// and runs the query instead.
			java.sql.ResultSetMetaData val_rstMetaData = ps.getMetaData();
			java.util.ArrayList columnList = new java.util.ArrayList();
			java.util.Map columnMap = null;
			for (int i = 1; i <= val_rstMetaData.getColumnCount(); i++) {
				columnMap = new java.util.HashMap();
				columnMap.put("COLUMN_NAME", val_rstMetaData.getColumnName(i));
				columnMap.put("COLUMN_LABEL",
						val_rstMetaData.getColumnLabel(i));
				columnMap.put("COLUMN_TYPE", new Integer(val_rstMetaData
						.getColumnType(i)));
				columnMap.put("COLUMN_INDEX", new Integer(i));
				columnList.add(columnMap);
			}
			map.put("COLUMNS", columnList);
		} catch (Exception e) {

			// FILTERS must hold one map per parameter, in placeholder order, each with an Integer
			// COLUMN_TYPE. JDBC parameters are 1-based, so filter i binds to parameter i + 1.
			java.util.ArrayList filters = (java.util.ArrayList) map
					.get("FILTERS");
			for (int i = 0; i < filters.size(); i++) {

				java.util.Map aFilterMap = (java.util.Map) filters.get(i);
				int v_type = ((Integer) aFilterMap.get("COLUMN_TYPE"))
						.intValue();

				try {
					// The dummy values only need to match the parameter type so that the statement
					// executes. For example, numeric types get zero, text types get an empty
					// string and date/time types get the current time. Each continue moves on to
					// the next filter.
					switch (v_type) {

					case java.sql.Types.BOOLEAN:
					case java.sql.Types.BIT:
						ps.setBoolean(i + 1, false);
						continue;

					case java.sql.Types.TINYINT:
					case java.sql.Types.SMALLINT:
					case java.sql.Types.INTEGER:
					case java.sql.Types.BIGINT:
					case java.sql.Types.FLOAT:
					case java.sql.Types.REAL:
					case java.sql.Types.DOUBLE:
					case java.sql.Types.NUMERIC:
					case java.sql.Types.DECIMAL:
						ps.setBigDecimal(i + 1, Const.BDZERO);
						continue;

					case java.sql.Types.CHAR:
					case java.sql.Types.VARCHAR:
					case java.sql.Types.CLOB:
					case java.sql.Types.LONGVARCHAR:
						ps.setString(i + 1, "");
						continue;

					case java.sql.Types.DATE:
						ps.setDate(i + 1, new Date(System.currentTimeMillis()));
						continue;

					case java.sql.Types.TIME:
						ps.setTime(i + 1, new Time(System.currentTimeMillis()));
						continue;

					case java.sql.Types.TIMESTAMP:
						ps.setTimestamp(i + 1, new Timestamp(System
								.currentTimeMillis()));
						continue;

					default:
						ps.setNull(i + 1, v_type);
						continue;

					}
				} catch (Exception filterException) {

					// When filter info was used, FILTERINFOREQUIRED is set before rethrowing, so
					// the caller can tell that the failure may come from the filter values and not
					// from the query text.
					if ("TRUE".equals(map.get("FILTERINFOUSED"))) {
						map.put("FILTERINFOREQUIRED", "TRUE");
					}
					throw filterException;

				}
			}

			// Only the result set metadata is read, so one row per fetch is enough.
			ps.setFetchSize(1);

			java.sql.ResultSet val_rstMetaData = null;
			try {
				val_rstMetaData = ps.executeQuery();
			} catch (Exception someQueryException) {
				if ("TRUE".equals(map.get("FILTERINFOUSED"))) {
					map.put("FILTERINFOREQUIRED", "TRUE");
				}
				throw someQueryException;
			}

			ResultSetMetaData _rsmd = null;

			try {
				_rsmd = val_rstMetaData.getMetaData();
				java.util.ArrayList columns = new java.util.ArrayList();
				java.util.Map rs_columnMap = null;
				// Unlike the first path, these column maps carry no COLUMN_INDEX.
				for (int i = 1; i <= _rsmd.getColumnCount(); i++) {
					rs_columnMap = new java.util.HashMap();
					rs_columnMap.put("COLUMN_NAME", _rsmd.getColumnName(i));
					rs_columnMap.put("COLUMN_LABEL", _rsmd.getColumnLabel(i));
					rs_columnMap.put("COLUMN_TYPE", new Integer(_rsmd
							.getColumnType(i)));

					columns.add(rs_columnMap);
				}
				map.put("COLUMNS", columns);

			} finally {

				// A failure on close is only logged, so it never replaces the metadata already put
				// in the map.
				try {
					if (val_rstMetaData != null) {
						val_rstMetaData.close();
					}
				} catch (Exception caughtException) {
					logger.error(caughtException);
				}
			}
		}
	}
	
	
	
	
	/**
	 * Method obtains a Map object containing column metaData of a supplied
	 * query that may contain {?} placeholders and have a set of filter
	 * values
	 * 
	 * @param dba
	 *            database connection used to prepare the query
	 * @param v_query
	 *            the query to be examined
	 * @param aFilters
	 *            filter values for the {?} placeholders
	 * @param fillTypeInfo
	 *            passed on when the query has no placeholders
	 * @return a Map containing metadata info
	 */
	static java.util.Map runFilteredQuery(DBAction dba, String v_query,
			java.util.Map aFilters, boolean fillTypeInfo) {

		// Break out the query first
		String query = v_query;
		// Rewrites each three-character {?} token as a JDBC ? and counts them. For example, "a =
		// {?} and b = {?}" becomes "a = ? and b = ?" with inNumber 2.
		int v_searchFrom = 0;
		int inNumber = 0;

		StringBuffer sb = new StringBuffer();
		while (true) {

			int v_found = query.indexOf("{?}", v_searchFrom);
			if (v_found >= 0) {
				sb.append(query.substring(v_searchFrom, v_found));
				sb.append("?");
				v_searchFrom = v_found + 3;
				inNumber++;
			} else {
				sb.append(query.substring(v_searchFrom));
				break;
			}
		}
		query = sb.toString();

		// With no placeholders the text is unchanged, so the original query goes to the simple
		// metadata path.
		if (inNumber == 0) {
			// Call a simple query
			return getQueryColumnMetadata(dba, v_query, fillTypeInfo);
		}

		Map metaDataMap = new HashMap();
		metaDataMap.put("NUMFILTERS", new Integer(inNumber)); // Expected
																// instances of
																// ?

		ResultSet rst = null;
		PreparedStatement ps = null;

		try {

			ps = dba.prepareStatement(query);
			synchronized (ps) {

				// A false result means the parameters could not be described from the filters. The
				// map is then returned with FILTERINFOREQUIRED and without a RESULT entry.
				if (!fillParameterMetadata(ps, metaDataMap, aFilters, inNumber,
						dba.getDbType())) {

					metaDataMap.put("FILTERINFOREQUIRED", "TRUE");
					return metaDataMap;

				}

				Integer metaParCnt = (Integer) metaDataMap
						.get("METADATAPARAMETERCOUNT");
				// The count check only runs when the driver reported a parameter count.
				if (metaParCnt != null) {
					if (metaParCnt.intValue() != inNumber) {
						throw new Exception("Parameter count mismatch. Found "
								+ metaParCnt + ", expecting " + inNumber);
					}
				}
				loadColumnMetaData(ps, metaDataMap);

			} // end Synchronized block

			metaDataMap.put("RESULT", "OK");
			return metaDataMap;

		} catch (Exception exPrepare) {
			metaDataMap.put("RESULT", "ERROR");
			if (exPrepare.getCause() == null) {
				metaDataMap.put("ERROR", exPrepare.getMessage());
			} else {
				metaDataMap.put("ERROR", exPrepare.getCause().getMessage());
			}
			metaDataMap.put("EXCEPTION", exPrepare);
			return metaDataMap;
		} finally {
			try {
				if (rst != null) {
					rst.close();
				}
			} catch (Exception eClose) {
				logger.error(eClose);
			}

			rst = null;

		}
	}
	
	
	/**
	 * This method is for loading security access groups/members of an
	 * existing ReportView
	 * 
	 * @param aForm
	 *            MIForm that receives the loaded access lists
	 * @param v_viewId
	 *            ViewId (Integer) of the ReportView to load
	 * @return errors, or null on success
	 */
	public static ActionErrors loadViewSecurityList(MIForm aForm,
			Integer v_viewId) {

		// Get a 'security' ReportViewBean & swap with
		// permanent one while we're loading it
		ReportViewBean loadReportViewBean = new ReportViewBean();
		// loadViewSecurity reads the view id from the form's ReportViewBean, so a temporary bean
		// carrying v_viewId is swapped in. The original bean is put back afterwards, whatever the
		// result.
		ReportViewBean oldRvb = aForm.getRvb();
		loadReportViewBean.setViewId(v_viewId);
		aForm.setRvb(loadReportViewBean);
		ActionErrors err = loadViewSecurity(aForm);
		aForm.setRvb(oldRvb);

		return err;

	}
	
	
	
	/**
	 * Loads the access levels of the form's ReportView and of its columns,
	 * and works out the access level of the current user.
	 * 
	 * @param aForm
	 *            MIForm holding the ReportViewBean
	 * @return errors, or null on success
	 */
	public static ActionErrors loadViewSecurity(MIForm aForm) {
		DBAction dba = null;
		logger.debug("Entering loadViewSecurity()");

		try {

			dba = new DBAction();

			com.brinorix.manager.AccessLevelManager alMgr = new com.brinorix.manager.AccessLevelManager();
			com.brinorix.manager.PersonManager psnMgr = new com.brinorix.manager.PersonManager();

			ActionErrors errs = MIReportProcess.loadGroups(dba, aForm, true);
			if (errs != null) {
				return errs;
			}

			// Groups are keyed by id so that group entries can be given their names further down.
			HashMap groupMap = new HashMap();
			Iterator iter = aForm.getGroupList().iterator();
			while (iter.hasNext()) {
				com.brinorix.ip.data.AccessGroupBean grp = (com.brinorix.ip.data.AccessGroupBean) iter
						.next();
				groupMap.put(grp.getAccessGroupId(), grp);
			}

			// Get RV accessLevelCode list
			java.util.List alBeanList = alMgr.selectAccessLevels(dba, aForm
					.getRvb().getViewId(), "REPORTVIEW");

			// If the RV is new, set the initial record access to the
			// logged on user
			if (alBeanList == null || alBeanList.size() == 0) {
				// An empty list means the view has no stored access yet. The current person gets a
				// DELETE entry that is not yet saved.
				com.brinorix.data.AccessLevelBean alBean = new com.brinorix.data.AccessLevelBean();
				alBean.setAccessGroupId(aForm.getIpPerson());
				alBean.setAccessLevelCode("DELETE");
				alBean.setAccessSubjectCode("PERSON");
				alBeanList.add(alBean);
			}

			aForm.setAccessLevelList(alBeanList);

			/* Get the highest access level for the user! */
			com.brinorix.data.AccessLevelBean highestAL = null;
			com.brinorix.data.AccessLevelBean personAL = null;
			java.util.Map accessCodeMap = new java.util.HashMap();
			// Ranks used to find the highest level: READ < UPDATE < DELETE. Every code compared
			// must be one of these three keys.
			accessCodeMap.put("READ", new Integer(0));
			accessCodeMap.put("UPDATE", new Integer(1));
			accessCodeMap.put("DELETE", new Integer(2));

			int p = 0;
			// Initialise the security access list...
			for (p = 0; p < alBeanList.size(); p++) {

				com.brinorix.data.AccessLevelBean alBean = (com.brinorix.data.AccessLevelBean) aForm
						.getAccessLevelList().get(p);
				if ("GROUP".equals(alBean
						.getAccessSubjectCode())) {
					java.util.ArrayList members = new java.util.ArrayList();
					// Expands each GROUP entry into its members. When the current person is a
					// member, a PERSON copy of the entry is made for them.
					errs = com.brinorix.mi.process.MIAdminProcess.loadAdminGroup(
							null, alBean.getAccessGroupId(), aForm
									.getIpPrimaryOrg(), members, 1);
					if (errs != null) {
						return errs;
					}
					java.util.Iterator membersIter = members.iterator();
					while (membersIter.hasNext()) {
						com.brinorix.ip.data.AccessGroupMembersBean member = (com.brinorix.ip.data.AccessGroupMembersBean) membersIter
								.next();
						if (member.getSubjectId().equals(aForm.getIpPerson())) {
							// The entry is duplicated so that the list entry stays a GROUP entry.
							com.brinorix.data.AccessLevelBean tmpBean = alBean
									.duplicate();
							tmpBean.setAccessGroupId(aForm.getIpPerson());
							tmpBean.setAccessSubjectCode("PERSON");
							// Only a strictly higher level replaces the current one, so among
							// equal levels the first group found is kept.
							if (highestAL != null) {
								if (((Integer) accessCodeMap.get(tmpBean
										.getAccessLevelCode())).intValue() > ((Integer) accessCodeMap
										.get(highestAL.getAccessLevelCode()))
										.intValue()) {
									highestAL = tmpBean;
								}
							} else {
								highestAL = tmpBean; // Found User's first
														// group entry
							}
						}
					}
				} else if ("PERSON".equals(alBean.getAccessSubjectCode()) && alBean.getAccessGroupId().equals(aForm.getIpPerson())) {
					personAL = alBean;

				}

			}

			if (highestAL != null && personAL != null) {

				if (((Integer) accessCodeMap.get(highestAL.getAccessLevelCode())).intValue() > ((Integer) accessCodeMap.get(personAL.getAccessLevelCode())).intValue()) {
					aForm.setUserCSVAccessLevelBean(highestAL);
				}
			}

			// Prefer the GROUP access when there is one
			if (highestAL != null) {
				aForm.setUserCSVAccessLevelBean(highestAL);
			} else {
				// Otherwise return the PERSON access
				aForm.setUserCSVAccessLevelBean(personAL);
			}


			java.util.ListIterator iter2;
			com.brinorix.data.AccessLevelBean alBean = null;

			// Fill in the entity names and remove the 'zombie' people from the list
			iter2 = alBeanList.listIterator();
			while (iter2.hasNext()) {
				alBean = (com.brinorix.data.AccessLevelBean) iter2.next();
				if ("PERSON".equals(alBean.getAccessSubjectCode())) {
					if (aForm.getNameMap().containsKey(alBean.getAccessGroupId())) {
						alBean.setEntityDescription(aForm.getName(alBean.getAccessGroupId()));
					}
					else {
						com.brinorix.data.PersonBean psnBean = psnMgr.selectPerson(dba, alBean.getAccessGroupId());

						if (psnBean == null) {
							logger.warn("No matching PersonBean (IpPerson=" + alBean.getAccessGroupId() + "). " + "Skipping this AccessLevelBean...");
							// A PERSON entry whose person no longer exists is dropped from the
							// list held by the form. It is removed through the iterator, so the
							// loop can go on.
							iter2.remove();
							continue;
						}
						alBean.setEntityDescription(psnBean.getFormattedFullName());
						aForm.setName(psnBean.getIpPerson(),psnBean.getFormattedFullName());
					}
				} else if ("GROUP".equals(alBean.getAccessSubjectCode())) {
					com.brinorix.ip.data.AccessGroupBean tmpGroup = (com.brinorix.ip.data.AccessGroupBean) groupMap.get(alBean.getAccessGroupId());
					if (tmpGroup != null) {
						alBean.setEntityDescription(tmpGroup.getShortDescription());
					}
				}

			}
			
			// Sorted by display name, ignoring case. Entries with no name found keep whatever
			// description they already had.
			UtilComparator comparator = new UtilComparator("EntityDescription");
			comparator.setCaseSensitive(false);
			
			UtilArray.sortList(alBeanList,comparator);

			// Now load the column security list!
			java.util.List colBeanList = alMgr.selectAccessLevels(dba, aForm
					.getRvb().getViewId(), "REPORTVIEWCOL");

			// If the RVCol list is new, set the initial record access to the
			// logged on user
			if (colBeanList == null || colBeanList.size() == 0) {
				// As with the view list, an empty column list gets an unsaved DELETE entry for the
				// current person.
				com.brinorix.data.AccessLevelBean alBean2 = new com.brinorix.data.AccessLevelBean();
				alBean2.setAccessGroupId(aForm.getIpPerson());
				alBean2.setAccessLevelCode("DELETE");
				alBean2.setAccessSubjectCode("PERSON");
				colBeanList.add(alBean2);
			}

			aForm.setColAccessList(colBeanList);

			// Fill in the entity names of the column access list
			for (iter2 = colBeanList.listIterator(); iter2.hasNext();) {
				alBean = (com.brinorix.data.AccessLevelBean) iter2.next();
				if ("PERSON".equals(alBean.getAccessSubjectCode())) {
					if (aForm.getNameMap().containsKey(alBean.getAccessGroupId())) {
						alBean.setEntityDescription(aForm.getName(alBean.getAccessGroupId()));
					}
					else {
						com.brinorix.data.PersonBean psnBean = psnMgr.selectPerson(dba, alBean.getAccessGroupId());
						if (psnBean == null) {
							logger.warn("No matching PersonBean (IpPerson=" + alBean.getAccessGroupId() + "). " + "Skipping this AccessLevelBean...");
							iter2.remove();
							continue;
						}
						alBean.setEntityDescription(psnBean.getFormattedFullName());
						aForm.setName(psnBean.getIpPerson(),psnBean.getFormattedFullName());
					}
				} else if ("GROUP".equals(alBean.getAccessSubjectCode())) {
					com.brinorix.ip.data.AccessGroupBean tmpGroup = (com.brinorix.ip.data.AccessGroupBean) groupMap.get(alBean.getAccessGroupId());
					if (tmpGroup != null) {
						alBean.setEntityDescription(tmpGroup.getShortDescription());
					}
				}
			}
			UtilArray.sortList(colBeanList,comparator);
			

		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError(
					"error.process.load"));
			return errors;
		} finally {
			try {
				if (dba != null) {
					// The connection is always opened here, so it is always closed here, on both
					// success and error.
					dba.disconnect();
				}
			} catch (Exception caughtException) {
				logger.error(caughtException);
			}
		}

		logger.debug("loadViewSecurity() completed successfully");
		return null;

	}
	

	

	public static ActionErrors saveViewSecurity(ReportViewBean viewBean,
			List<AccessLevelBean> accessList, List<AccessLevelBean> colAccessList, SessionBean psnBean) {

		DBAction dba = null;
		logger.debug("Entering saveViewSecurity()");
			
		try {

			dba = new DBAction();
			com.brinorix.manager.AccessLevelManager alMgr = new com.brinorix.manager.AccessLevelManager();
			com.brinorix.data.AccessLevelBean alBean;

			for (int p = 0; p < accessList.size(); p++) {
				alBean = (com.brinorix.data.AccessLevelBean) accessList.get(p);

				// ACCESSLEVELEDIT views drop their READ entries; views that
				// are not secured by access level drop all entries
				if ("ACCESSLEVELEDIT".equals(viewBean.getAccessCode())) {
					if ("READ".equals(alBean.getAccessLevelCode())) {
						alBean.setEBChangeStat((byte) 3);
					}
				} else {
					if (!"ACCESSLEVEL".equals(viewBean.getAccessCode())) {
						alBean.setEBChangeStat((byte) 3);
					}
				}

				// Change status as handled here: 1 updates, 2 inserts under this view and 3
				// deletes.
				switch (alBean.getEBChangeStat()) {
				case 1:
					alMgr.updateAccessLevel(dba, alBean);
					break;
				case 2:
					alBean.setEntityTypeCode("REPORTVIEW");
					alBean.setEntityId(viewBean.getViewId());
					alMgr.insertAccessLevel(dba, alBean);
					break;
				case 3:
					// An entry with no entity id, or a zero id, was never stored, so there is
					// nothing to delete.
					if (alBean.getEntityId() == null
							|| com.brinorix.util.Const.ZERO.equals(alBean
									.getEntityId())) {
						continue;
					}
					alMgr.deleteAccessLevel(dba, alBean);
					break;
				}

			}

			// Update the Row column access list
			if (colAccessList != null) {
				// The loop runs backwards so that remove(p) does not shift entries that are still
				// to be visited. Column entries have no update case.
				for (int p = colAccessList.size() - 1; p >= 0; p = p - 1) {
					alBean = (com.brinorix.data.AccessLevelBean) colAccessList
							.get(p);
					switch (alBean.getEBChangeStat()) {
					case 2:
						alBean.setEntityTypeCode("REPORTVIEWCOL");
						alBean.setEntityId(viewBean.getViewId());
						alMgr.insertAccessLevel(dba, alBean);
						break;
					case 3:
						if (alBean.getEntityId() != null
								&& !com.brinorix.util.Const.ZERO.equals(alBean
										.getEntityId())) {
							alMgr.deleteAccessLevel(dba, alBean);
						}
						colAccessList.remove(p);
						break;
					}
					alBean.resetEBChangeStat();
				}
			}

			// Changes are committed before the access map is refreshed, so a failed refresh still
			// leaves them saved.
			dba.commit();

			// Reload the access list in the manager!
			ActionErrors errs = MIReportProcess.refreshReportAccess(dba,
					psnBean);
			if (errs != null) {
				return errs;
			}

		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError(
					"error.process.save"));
			return errors;
		} finally {
			try {
				if (dba != null) {
					dba.disconnect();
				}
			} catch (Exception caughtException) {
				logger.error(caughtException);
			}
		}

		logger.debug("saveViewSecurity() completed successfully");
		return null;

	}

	public static ActionErrors loadReportViewAccess(DBAction aDba,
			SessionBean psnBean) {

		// A caller's DBAction is used as given and is never disconnected here. Only a connection
		// opened by this method is closed.
		boolean isDbAvailable = ((aDba != null) ? true : false);
		DBAction dba = null;
		logger.debug("Entering loadReportViewAccess()");
		try {

			if (!isDbAvailable) {
				dba = new DBAction();
			} else {
				dba = aDba;
			}
			// Get RV accessLevelCode list
			com.brinorix.manager.AccessLevelManager alMgr = new com.brinorix.manager.AccessLevelManager();

			// Build the access list based on the person!
			java.util.ArrayList alBeanList = alMgr.selectAccessLevels(dba,
					"REPORTVIEW", psnBean.getPrsnBean()
							.getIpPerson());

			// This will remove all the duplicate access levels (highest only is
			// remaining)
			java.util.Map beanMap = new java.util.HashMap();

			AccessLevelBean alBean;
			AccessLevelBean duplBean;
			com.brinorix.mi.manager.ReportViewManager rvMgr = new com.brinorix.mi.manager.ReportViewManager();

			for (int p = 0; p < alBeanList.size(); p++) {
				alBean = (AccessLevelBean) alBeanList.get(p);
				duplBean = (AccessLevelBean) beanMap.get(alBean.getEntityId());

				// Keeps the highest level per view. For example, READ then DELETE keeps DELETE,
				// UPDATE then READ keeps UPDATE, and a stored DELETE is never replaced.
				if (/*
					 * Replace the stored entry when it has READ access, or
					 * UPDATE access while this one is not READ
					 */
				(duplBean != null)
						&& (("READ".equals(duplBean.getAccessLevelCode()))
								|| (("UPDATE".equals(duplBean
										.getAccessLevelCode())) && !("READ"
										.equals(alBean.getAccessLevelCode()))))) {
					duplBean = null;
				}

				if (duplBean == null) {
					beanMap.put(alBean.getEntityId(), alBean);
				}
			}

			/*
			 * Get RV access for this person for the current org or provide a
			 * list for the person search's current org (personSearchIpOrg).
			 */
			ArrayList rvList = rvMgr.selectAllReportViews(dba, psnBean
					.getOrgBean().getIpOrg(),
					psnBean.getPersonSearchIpOrg());

			HashMap rvMap = new HashMap();
			ReportViewBean rvBean;
			AccessLevelBean tmpBean;
			String accessLevel;

			for (Iterator it = rvList.listIterator(); it.hasNext(); /* */) {
				rvBean = (ReportViewBean) it.next();
				// Map values have the form "<access code>|<level>". For example, an unsecured view
				// gives "UNSECURE|DELETE" to everyone.
				if ("UNSECURE".equals(rvBean.getAccessCode())) {
					rvMap.put(rvBean.getViewId(), "UNSECURE|DELETE");
					continue;
				}

				// OK, the access levels require the totals
				if ("ACCESSLEVELEDIT".equals(rvBean.getAccessCode())
						|| "ACCESSLEVEL".equals(rvBean.getAccessCode())) {
					tmpBean = (AccessLevelBean) beanMap.get(rvBean.getViewId());
					accessLevel = null;
					// ACCESSLEVELEDIT views default to READ when the person has no entry.
					// ACCESSLEVEL views without an entry, and views with any other code, are left
					// out of the map.
					if ((tmpBean == null)
							&& "ACCESSLEVELEDIT".equals(rvBean
									.getAccessCode())) {
						accessLevel = "READ";
					} else if (tmpBean != null) {
						accessLevel = tmpBean.getAccessLevelCode();
					}
					if (accessLevel != null) {
						rvMap.put(rvBean.getViewId(), rvBean.getAccessCode()
								+ "|" + accessLevel);
					}
				}
			}

			psnBean.setRVAccessMap(rvMap);

			// Now load the column ids that are accessible at this level
			ArrayList colAccessList = alMgr.selectAccessLevels(dba,
					"REPORTVIEWCOL", psnBean.getPrsnBean()
							.getIpPerson());
			ArrayList newList = new ArrayList();
			// Only the ids of views with column access are kept. The level is ignored, and the
			// same id may appear more than once.
			for (int p = 0; p < colAccessList.size(); p++) {
				alBean = (AccessLevelBean) colAccessList.get(p);
				newList.add(alBean.getEntityId());
			}

			psnBean.setRVColAccessList(newList);

		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError(
					"error.process.load"));
			return errors;
		} finally {
			try {
				if (isDbAvailable == false && dba != null) {
					dba.disconnect();
				}
			} catch (Exception caughtException) {
				logger.error(caughtException);
			}
		}

		logger.debug("loadReportViewAccess() completed successfully");
		return null;

	}

	public static ActionErrors loadReportViewsForExport(DBAction aDba,
			Integer v_orgId, Integer searchIpOrg, ArrayList reportViewBeanList) {

		boolean isDbAvailable = (aDba != null) ? true : false;
		DBAction dba = null;
		logger.debug("Entering loadReportViewsForExport()");
		try {

			if (!isDbAvailable) {
				dba = new DBAction();
			} else {
				dba = aDba;
			}
			com.brinorix.manager.AccessLevelManager alMgr = new com.brinorix.manager.AccessLevelManager();

			com.brinorix.mi.manager.ReportViewManager rvMgr = new com.brinorix.mi.manager.ReportViewManager();
			java.util.List rvList = rvMgr.selectAllReportViews(dba, v_orgId,
					searchIpOrg);

			// Results are appended to the caller's list, and nothing in it is cleared first.
			reportViewBeanList.addAll(rvList);

		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError(
					"error.process.load"));
			return errors;
		} finally {
			try {
				if (isDbAvailable == false && dba != null) {
					dba.disconnect();
				}
			} catch (Exception caughtException) {
				logger.error(caughtException);
			}
		}

		logger.debug("loadReportViewsForExport() completed successfully");
		return null;

	}

	public static ActionErrors saveCubeMetaData(MIForm aForm) {

		logger.debug("Entering saveCubeMetaData()");

		try {
			com.brinorix.mi.manager.ReportFieldTemplateManager rftMgr = new com.brinorix.mi.manager.ReportFieldTemplateManager();
			// and load up the ReportFieldTemplateBean Maps
			java.util.HashMap templateMap = new java.util.HashMap();
			java.util.HashMap templateNameMap = new java.util.HashMap();

			java.util.Iterator iter;
			logger.debug(" Loading View Fields for: "
					+ aForm.getRvb().getViewId());

			// Collect the template fields of every cube hierarchy
			java.util.ArrayList hierarcies = OLAPProcess.getCubeHierarchies(
					null, (ReportViewSourceBean) aForm.getDataSourceList().get(
							aForm.getRvb().getSourceId()), aForm.getRvb(),
					aForm.getIpPrimaryOrg());

			com.brinorix.mi.data.ReportFieldTemplateBean tempBean;

			iter = hierarcies.iterator();

			while (iter.hasNext()) {
				java.util.Iterator members = ((ArrayList) iter.next())
						.iterator();
				while (members.hasNext()) {
					tempBean = (com.brinorix.mi.data.ReportFieldTemplateBean) members
							.next();
					// Templates are keyed by upper-cased column name so that lookups ignore case.
					// A later hierarchy overwrites an earlier one that has the same column name.
					templateMap.put(tempBean.getColumnName().toUpperCase(),
							tempBean);
					templateNameMap.put(tempBean.getColumnName().toUpperCase(),
							tempBean);
				}
			}
			aForm.setTemplateMap(templateMap);
			aForm.setTemplateNameMap(templateNameMap);

			// Save the view fields from the templates
			saveViewFields(null, aForm);

		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError(
					"error.process.load"));
			return errors;
		}

		logger.debug("saveCubeMetaData() completed successfully");
		return null;

	}

}
