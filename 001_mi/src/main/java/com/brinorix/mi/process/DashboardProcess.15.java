package com.brinorix.mi.process;
import com.brinorix.data.AccessLevelBean;
import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.SessionBean;
import com.brinorix.data.TextEntityBean;
import com.brinorix.ip.data.PersonFavouriteBean;
import com.brinorix.manager.EventManager;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportGroupBean;
import com.brinorix.mi.data.ReportGroupEntityBean;
import com.brinorix.mi.data.ReportGroupFormatBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportInstanceBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.email.EmailTemplateGenerator;
import com.brinorix.mi.manager.ReportGroupEntityManager;
import com.brinorix.mi.models.DashboardUserListModel;
import com.brinorix.mi.util.DashboardDefinitionCache;
import com.brinorix.mi.util.PromptFilter;
import com.brinorix.mi.util.TranslationCache;
import com.brinorix.mi.web.form.DashboardTabForm;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.process.TextProcess;
import com.brinorix.report.ReportContextSessionImpl;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.DBAction;
import com.brinorix.util.KeyValuePair;
import com.brinorix.util.StringHolder;
import com.brinorix.util.UtilComparator;
import com.brinorix.util.i4DateTime;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * Process for all actions relating to creating and managing Report Dashboards.
 * 
 */
public class DashboardProcess {

	// Log4J Logger
	private static Category logger = Logger.getLogger(DashboardProcess.class.getName());
	

	/**
	 * The addReport array holds the report id, row, column and requested sequence at indexes 0 to
	 * 3, and the bookmark id at index 4, which is read only when isInstance is true. A short array
	 * or a non-numeric entry throws rather than returning errors. Returns null on success.
	 */
	public static ActionErrors addReport(MIForm mForm, String[] addReport, SessionBean sesh, boolean isInstance) {
		ReportWrapperBean rwb = null;
		ReportHeaderBean rhb = null;
		Integer reportId = null;
		Integer instanceId = null;
		int sequence = -1;
		int row = -1;
		int column = -1;
		reportId = Integer.valueOf(addReport[0]);
		row = Integer.parseInt(addReport[1]);
		column = Integer.parseInt(addReport[2]);
		sequence = Integer.parseInt(addReport[3]);
		if (isInstance) {
			instanceId = Integer.valueOf(addReport[4]);
		}
		DashboardTabForm currentTab = mForm.getCurrentTab();
		//If the chosen bookmark is the last run bookmark, then
		//we add the report to the dashboard, rather than a bookmark
		if (instanceId != null && instanceId.equals(reportId)) {
			// The last-run bookmark shares the report's id, so it is treated as the plain report
			// and stored as entity type REPORT.
			instanceId = null;
		}
		String entityType = null;
		Integer entityId = null;
		if (instanceId == null) {
			entityType = "REPORT";
			entityId = reportId;
		} else {
			entityType = "BOOKMARK";
			entityId = instanceId;
		}
		
		// We cannot add certain types of reports to certain dashboards
		ActionErrors ae = null;
		// Any exception from the filter check, including a missing group bean, is reported to the
		// user as the same filter error.
		try {
			if (!"ANALYTIC".equals(currentTab.getRgb().getGroupTypeCode())) {
				//Analytic Dashboards can have reports with filters
				if (reportHasIncompatibleFilters(reportId)) {
					ae = new ActionErrors();
                    ae.add("org.apache.struts.action.GLOBAL_MESSAGE",new ActionError("mi.text.dashboard.filter.error.add"));
                    logger.debug(ae.toString());
                    return ae;	
				}
			}
		} catch (Exception e) {
			ae = new ActionErrors();
            ae.add("org.apache.struts.action.GLOBAL_MESSAGE",new ActionError("mi.text.dashboard.filter.error.add"));
            logger.debug(ae.toString());
            return ae;
		}
		
		// Do we have this report already on the dashboard?
		List<ReportGroupEntityBean> entityList = currentTab.getEntityList();
		// Duplicates are judged by report id, so a bookmark of a report already on the tab is
		// rejected too. Entities with no resolvable report id are skipped.
		boolean sameReportErr = false;
		for (ReportGroupEntityBean entity : entityList) {
			Integer compareReportId = currentTab.getReportIdForEntity(entity);
			if (compareReportId == null) {
				continue;
			}
			if (reportId.equals(compareReportId)) {
				sameReportErr = true;
				break;
			}
		}
		if (sameReportErr) {
			ae = new ActionErrors();
            ae.add("org.apache.struts.action.GLOBAL_MESSAGE",new ActionError("mi.text.dashboard.report.exists"));
            logger.debug(ae.toString());
            return ae;
		}
		
		
		// Is it a KPI?
		try {
			// The KPI rule applies only to row 2 of a KPI dashboard. A header that fails to load
			// is reported as "not a KPI".
			if ("KPI".equals(currentTab.getRgb().getGroupTypeCode()) &&
					row == 2) {
				rhb = ReportHeaderProcess.loadReportHeader(null, reportId);
				if (rhb == null || !"KPI".equals(rhb.getRoleCode())) {
					// The given report is not of type KPI
					ae = new ActionErrors();
		            ae.add("org.apache.struts.action.GLOBAL_MESSAGE",new ActionError("mi.text.dashboard.notkpi"));
		            logger.debug(ae.toString());
		            return ae;
				}
			}
		} catch (Exception e) {
			ae = new ActionErrors();
            ae.add("org.apache.struts.action.GLOBAL_MESSAGE",new ActionError("mi.text.dashboard.notkpi"));
            logger.debug(ae.toString());
            return ae;
		}
		
		// If KPI, set the sequence number to the last of whatever is
		// in that column, so it appears to the right of the other KPIs.
		if ("KPI".equals(currentTab.getRgb().getGroupTypeCode()) &&
				row == 2) {
			int maxSeq = 0;
			for (ReportGroupEntityBean entity : currentTab.getEntityList()) {
				if (entity.getColumnNumber() == column) {
					if (entity.getRowNumber() == row) {
						if (entity.getSequenceNumber() > maxSeq) {
							maxSeq = entity.getSequenceNumber();
						}
					}
				}
			}
			// The requested sequence is ignored here. If KPIs in this row and column have
			// sequences 1 and 3, the new one gets 4 and shows rightmost.
			sequence = maxSeq + 1;
		} else {
			// Resequence the existing entities, leaving a gap at the
			// position of the new entity in the current column and row
			List<ReportGroupEntityBean> sequenceList = currentTab.getEntities(row, column, "REPORT", false);
			// This must run before the new entity joins the list, or it would be renumbered as
			// well. With three existing entities and sequence 2, they become 1, 3 and 4 and the
			// new one takes 2. Sequence 1 or lower shifts all of them up by one.
			for (int i = 0; i < sequenceList.size(); i++) {
				ReportGroupEntityBean sentry = sequenceList.get(i);
				int newSeq = i + 1;
				if (newSeq >= sequence) {
					newSeq++;
				}
				sentry.setSequenceNumber(newSeq);
			}
		}

		// Create an entity list
		Integer groupId = currentTab.getRgb().getGroupId();
		if (!currentTab.getSubtabMap().isEmpty()) {
			// When subtabs exist, the entity belongs to the current subtab's group, so the current
			// subtab id must be a key of the map.
			groupId = ((ReportGroupBean) currentTab.getSubtabMap().get(currentTab.getCurrentSubtabId())).getGroupId();
		}
		ReportGroupEntityBean rgeb = new ReportGroupEntityBean();
		rgeb.setGroupId(groupId);
		rgeb.setEntityTypeCode(entityType);
		rgeb.setEntityId(entityId);
		rgeb.setRowNumber(row);
		rgeb.setColumnNumber(column);
		rgeb.setSequenceNumber(sequence);
		rgeb.setStartDate(i4DateTime.getCurrentDate("GMT"));	// Hard-coded timezone
		rgeb.setPortletStatusCode("RESTORED");
		rgeb.setPortalHeight(new Integer(200));	// default height of container for a chart
		currentTab.addEntityToEntityList(rgeb);
		
		// Save report entity to the database
		ae = saveReportGroupEntities(null, currentTab.getEntityList());
		if (ae != null) {
			return ae;
		}
		
		// Re-sort the entityList
        UtilComparator uc = new UtilComparator(new String[]{"RowNumber", "ColumnNumber", "SequenceNumber"});
		// Sorting comes after the save, so display order is by row, then column, then sequence.
		Collections.sort(currentTab.getEntityList(), uc);
		
		// Load the report
		rwb = new ReportWrapperBean();
		ae = MIReportProcess.loadReport(null, reportId, rwb);
		if (ae != null) {
            logger.debug(ae.toString());
            return ae;
        }
		
		// Load all related reports
		ae = MIReportProcess.loadRelatedReports(null, rwb, sesh, false);
		
		if (ae != null) {
            logger.debug(ae.toString());
            return ae;
        }
		
		// Store the report wrapper in the DashboardTab's map
		ReportContextSessionImpl dr = new ReportContextSessionImpl(rwb, sesh.getRemoteHost(), ReportRunner.RunMode.Dashboard, sesh);
		// The context is keyed by report id even when a bookmark was added.
		currentTab.setReportContext(reportId, dr);
		
		// Replenish the rwb
		mForm.setRwb(rwb);
		
		// If the entityType is bookmark, then we must set up the tab's bookmark map.
		if ("BOOKMARK".equals(entityType)) {
			ae = BookmarkProcess.loadReportBookmarks(null, rwb, mForm.getIpPerson(), mForm.getIpOrg());
			if (ae != null) {
	            logger.debug(ae.toString());
	            return ae;
	        }
			// The above loads ALL the bookmarks - we only need one, which is set up in the map
			for (ReportInstanceBean rib : rwb.getBookmarks()) {
				if (entityId.equals(rib.getReportInstanceId())) {
					currentTab.getBookmarkMap().put(entityId, rib);
				}
			}
			rwb.setLastRunBookmarkId(entityId);
			ae = BookmarkProcess.setupReportForBookmark(null, rwb, entityId);
			if (ae != null) {
	            logger.debug(ae.toString());
	            return ae;
	        }
		}
		
		// If this is an ANALYTIC dashboard, we need to:
		// (a) load the access filters
		// (b) Check values for 'can hide' filters
		if ("ANALYTIC".equals(currentTab.getRgb().getGroupTypeCode())) {
			// (a)
			ae = DashboardProcess.loadAccessFilters(null, currentTab, rwb, mForm.getIpPerson());
			if (ae != null) {
	            logger.debug(ae.toString());
	            return ae;
	        }
			
			// (b) Add format beans to the current tab to indicate non-hidden prompts
			String value1 = null;
			String value2 = null;
			ReportGroupFormatBean formatBean;
			for (ReportFilterBean rfb : rwb.getPromptFilters()) {
				PromptFilter prompt = MIReportProcess.getPromptFilter(rwb, rfb.getFilterId(), sesh);
				if (!prompt.canOmit()) {
					// Create format beans for each non-hidden prompt filter
					formatBean = new ReportGroupFormatBean();
					// These beans use the tab's own group id, not the subtab group id used for the
					// entity, and always the report id with type REPORT.
					formatBean.setGroupId(currentTab.getRgb().getGroupId());
					formatBean.setEntityTypeCode("REPORT");
					formatBean.setEntityId(rwb.getReportHeader().getReportId());
					formatBean.setComponentTypeCode("FILTER");
					formatBean.setComponentId(prompt.getFilterId());
					formatBean.setFormatKey("DASHDISPLAYFILTER");					
					formatBean.setFormatValue("true");
					currentTab.getFormatList().add(formatBean);
					
					// For a bookmark, the values are taken from the report's filter bean
					// instead of the prompt filter
					value1 = prompt.getValue1();
					value2 = prompt.getValue2();
					// A bookmark's stored filter values replace the prompt's current values as the
					// defaults.
					if ("BOOKMARK".equals(entityType)) {
						value1 = rfb.getValueDataOne();
						value2 = rfb.getValueDataTwo();
					}
					
					// Create format beans for each non-hidden prompt filter's default value 1
					formatBean = new ReportGroupFormatBean();
					formatBean.setGroupId(currentTab.getRgb().getGroupId());
					formatBean.setEntityTypeCode("REPORT");
					formatBean.setEntityId(rwb.getReportHeader().getReportId());
					formatBean.setComponentTypeCode("FILTER");
					formatBean.setComponentId(prompt.getFilterId());
					formatBean.setFormatKey("DEFAULTVALUE1");					
					formatBean.setFormatValue(value1);
					currentTab.getFormatList().add(formatBean);
					
					// Create format beans for each non-hidden prompt filter's default value 2
					formatBean = new ReportGroupFormatBean();
					formatBean.setGroupId(currentTab.getRgb().getGroupId());
					formatBean.setEntityTypeCode("REPORT");
					formatBean.setEntityId(rwb.getReportHeader().getReportId());
					formatBean.setComponentTypeCode("FILTER");
					formatBean.setComponentId(prompt.getFilterId());
					formatBean.setFormatKey("DEFAULTVALUE2");					
					formatBean.setFormatValue(value2);
					currentTab.getFormatList().add(formatBean);
					
					// Create format beans for each non-hidden prompt filter's default date unit
					formatBean = new ReportGroupFormatBean();
					formatBean.setGroupId(currentTab.getRgb().getGroupId());
					formatBean.setEntityTypeCode("REPORT");
					formatBean.setEntityId(rwb.getReportHeader().getReportId());
					formatBean.setComponentTypeCode("FILTER");
					formatBean.setComponentId(prompt.getFilterId());
					formatBean.setFormatKey("DATEUNITCODE");					
					formatBean.setFormatValue(prompt.getValueUnitCode());
					currentTab.getFormatList().add(formatBean);
				}
			}
		}
		
		// Save the dashboard formats
		ae = saveGroupFormats(currentTab);
		if (ae != null) {
			logger.debug(ae.toString());
            return ae;
		}
		
		//Regenerate the entity list
		if (currentTab.getDuo() != null) {
			currentTab.getDuo().generateEntityList(currentTab);
		}
		
		//Remove dashboard definition from Dashboard Definition Cache
		DashboardDefinitionCache.getInstance().removeDashboardDefinition(currentTab.getRgb().getGroupId());
		
		return ae; 
	}
	
	/**
	 * Convert the Dashboard to the New Security Model, where the owner of the dashboard is
	 * the organisation rather than the individual.
	 * 
	 * If a group is not of owner type PERSON, no action is taken.
	 * Otherwise the owner type code for the report group is updated to ORGANISATION, and the
	 * current user is given delete access to the tab.
	 * 
	 * @param mForm  the MIForm, can be null
	 * @param currentTab  the tab to convert
	 * @param sesh  the current session bean
	 * @return errors, or null on success
	 */
	public static ActionErrors convertToNewDashboardSecurityModel(MIForm mForm, DashboardTabForm currentTab, SessionBean sesh) {
		ActionErrors ae = null;
		//If already updated, then no need to do the conversion again
		if (!"PERSON".equals(currentTab.getRgb().getOwnerTypeCode())) {
			return ae;
		}
		ReportGroupBean rgb = currentTab.getRgb();
		rgb.setOwnerTypeCode("ORGANISATION");
		rgb.setAccessCode("ACCESSLEVEL");
		rgb.setIpOwner(sesh.getPersonSearchIpOrg());
		ae = saveReportGroup(null, rgb, sesh);
		if (ae != null) {
			return ae;
		}
		// The tab takes the updated group only after it is saved.
		currentTab.setRgb(rgb);
		
		//Add this user to the list of people with delete access to the tab
		PersonSearchBean psb = new PersonSearchBean(sesh.getPrsnBean());
		// Without a form, the person is not added to the form's access map, but the DELETE access
		// is still stored below.
		psb.setEmailAddress(MIReportProcess.loadEmailAddress(null, sesh.getPrsnBean().getIpPerson()));
		if (mForm != null) {
			mForm.getAccessMap().put(psb.getIpPerson(), psb);
		}
		AccessLevelBean alb = new AccessLevelBean();
		alb.setAccessGroupId(psb.getIpPerson());
        alb.setAccessSubjectCode("PERSON");
        alb.setAccessLevelCode("DELETE");
        alb.setEntityTypeCode("REPORTVIEW");
        currentTab.addToAccessMap(alb);
		//Store the access in the database
		ae = saveDashboardTabAccess(currentTab, null);
		if (ae != null) {
			return ae;
		}
		return ae;
	}
	
	/**
	 * Only tabs owned by ORGANISATION are handled. For any other owner this returns null and
	 * leaves returnPage unset.
	 */
	public static ActionErrors editTab(MIForm mForm, DashboardTabForm currentTab, SessionBean sesh, StringHolder returnPage) {
		ActionErrors ae = null;
		if ("ORGANISATION".equals(currentTab.getRgb().getOwnerTypeCode())) {
			//Check if the user has access to edit the tab
			boolean access = checkCorpTabAccess(null, currentTab.getRgb(), sesh, "UPDATE");
			if (!access) {
				ae = new ActionErrors();
	            ae.add("org.apache.struts.action.GLOBAL_MESSAGE",new ActionError("error.reports.dash.tab.access.edit"));
				return ae;
			}
			
			//Show the sharing options, if permitted
			mForm.setShowAccess(access);
			
			//First of all, we must check whether the tab actually still exists
			boolean exists = checkTabExistsEditable(sesh.getPrsnBean().getIpPerson(),
                    currentTab.getRgb().getGroupId()
            );
            
            // A tab that no longer exists, or can no longer be edited, sends the user back with a
            // reload rather than editing stale data.
            if (!exists) {
                // Refresh the page
                mForm.setReloadDashboard(true);
                ae = new ActionErrors();
                ae.add("org.apache.struts.action.GLOBAL_MESSAGE",new ActionError("error.reports.dash.tab.refreshedit"));
                returnPage.set("success");
                return ae;
            }
			
			// An OPEN tab is not edited in place. The user gets a clone, which replaces the
			// original in their tab list.
			if ("OPEN".equals(currentTab.getRgb().getStatusCode())) {
				//User requires an editable version of the dashboard
				//Therefore, clone the tab
				ae = cloneReportGroup(mForm, mForm.getCurrentTab(), false, sesh);
				if (ae != null) {
					returnPage.set("failure");
					return ae;
				}
				
				Map<String, Object> eventProperties = new HashMap<>();
				eventProperties.put("reportgroup", currentTab.getRgb().getGroupId());
				eventProperties.put("parentgroup", currentTab.getRgb().getParentGroupId());
				MIReportProcess.createEvent(null, "REPORT", "DASHEDIT", eventProperties,
								sesh.getPrsnBean().getIpPerson(),
								currentTab.getRgb().getGroupId(),
								sesh.getOrgBean().getIpOrg(), sesh.getRemoteHost(), currentTab.getRgb().getGroupId());
				
				//Take the cloned tab's group from the form
				ReportGroupBean rgb = mForm.getRgb();
				
				//Add tab to the user's favourites list
				PersonFavouriteBean pfb = new PersonFavouriteBean();
				pfb.setIpPerson(mForm.getIpPerson());
				pfb.setContentTypeCode("REPORTGROUP");
				pfb.setContentId(rgb.getGroupId());
				pfb.setStartDate(i4DateTime.getCurrentDate("GMT"));
				pfb.setStartTimestamp(new Timestamp(System.currentTimeMillis()));
				pfb.setFavouriteTypeCode("REPORTDASHBOARD");
				// The clone's favourite reuses the original's sequence, so it takes the same place
				// in the user's list.
				pfb.setSequenceNumber(currentTab.getPfb().getSequenceNumber());
				ae = MIReportProcess.savePersonFavourite(null, pfb, sesh, false);
				if (ae != null) {
					returnPage.set("failure");
					return ae;
				}
				
				//Show the new tab instead of the current tab
				currentTab.setHidden(true);
				// The new tab goes in at the original's index, pushing the hidden original one
				// place right. If the original is not found, the new tab is appended.
				int idx = -1;
				for (int i = 0; i < mForm.getTabList().size(); i++) {
					if (currentTab.getRgb().getGroupId().equals(
							mForm.getTabList().get(i).getRgb().getGroupId())) {
						idx = i;
						break;
					}
				}
				DashboardTabForm tab = new DashboardTabForm();
				tab.setRgb(rgb);
				tab.setPfb(pfb);
				if (idx >= 0) {
					mForm.getTabList().add(idx, tab);
				} else {
					mForm.getTabList().add(tab);
				}
				// The previous tab id is kept so the original tab can be found again.
				mForm.setPrevTabId(mForm.getTabId());
				mForm.setTabId(rgb.getGroupId());
				tab.setDuo(null);
				returnPage.set("MIDashboard");
			} else {
				//User is editing the dashboard itself
				//Edit a duplicate of the dashboard bean from the form
		        ReportGroupBean dupRgb = currentTab.getRgb().duplicate();
		        mForm.setRgb(dupRgb);
		        currentTab.setDuo(null);
		        returnPage.set("success");
			}
		}
		
		return ae;
	}
	
	/**
	 * Return all report groups aka dashboard tabs containing reportId, directly or through a subtab.
	 * 
	 * @param action the database action object. If it is null, it will automatically be created and freed locally.
	 * @param reportId  the id of the report
	 * @return the report groups containing the report
	 * @throws ActionErrorsException
	 */
	public static List<ReportGroupBean> getReportGroupsForReport(DBAction action, Integer reportId) throws ActionErrorsException {
		// Walks upward level by level. A group found to be a SUBTAB is replaced by the groups that
		// contain it. For example, a report on subtab 7, which sits in tab 3, gives tab 3 only.
		// Groups that fail to load are skipped.
		logger.debug("Entering getReportGroupsForReport()");

		boolean providedAction = (action != null);

		List<ReportGroupBean> rgbList = new ArrayList<>();

		try {

			if (!providedAction) {
				action = new DBAction(); 
			}
			
			ReportGroupEntityManager rgem = new ReportGroupEntityManager();
			List<Integer> groupIds = rgem.selectReportGroupIdsByEntityId(action, reportId);
			
			while (!groupIds.isEmpty()) {
				List<Integer> newSearchGroupIds = new ArrayList<>();
				
				for (Integer groupId : groupIds) {
					ReportGroupBean rgb = loadReportGroup(groupId);
					if (rgb == null) {
						continue;
					}
					
					if ("SUBTAB".equals(rgb.getGroupTypeCode())) {
						newSearchGroupIds.addAll(rgem.selectReportGroupIdsByEntityId(
								action, "SUBTAB", rgb.getGroupId()));
					} else {
						rgbList.add(rgb);
					}
				}
				
				groupIds = newSearchGroupIds;
			}

		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors ae = new ActionErrors();
            ae.add("org.apache.struts.action.GLOBAL_MESSAGE",new ActionError("error.process.load"));
            throw new ActionErrorsException(ae);
		} finally {
            try {
                // Only an action created here is disconnected. A caller-supplied action stays
                // open.
                if (!providedAction) {
                    if (action != null) {
                        action.disconnect();
                    }
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }
		logger.debug("getReportGroupsForReport() completed successfully");
		return rgbList;
	}
	
	/**
	 * Distributes a dashboard, and sends notifications to all users. If the user
	 * does not have permission DISTRIBUTEREPORT, this method does nothing.
	 * 
	 * @param rgb  the ReportGroupBean
	 * @param psbList  the users to distribute to
	 * @param messageId  the message ID
	 * @param noAccess  returned list of users without access
	 * @param errString  the message text sent with the distribution
	 * @param mForm  the MIForm, can be null
	 * @param sesh  the current session bean
	 * @throws ActionErrorsException
	 */
	public static void distributeDashboard(ReportGroupBean rgb, Map<Integer, PersonSearchBean> psbList, Integer messageId, List<PersonSearchBean> noAccess, String errString, MIForm mForm, SessionBean sesh) throws ActionErrorsException {
		distributeDashboard(rgb, psbList, messageId, noAccess, errString, mForm, sesh, false);
	}
	
	/**
	 * Distributes a dashboard, and sends notifications to all users. If the user
	 * does not have permission DISTRIBUTEREPORT and the permission is not overridden,
	 * this method does nothing.
	 * 
	 * @param rgb  the ReportGroupBean
	 * @param psbList  the users to distribute to
	 * @param messageId  the message ID
	 * @param noAccess  returned list of users without access
	 * @param errString  the message text sent with the distribution
	 * @param mForm  the MIForm, can be null
	 * @param sesh  the current session bean
	 * @param overridePermission  if true, permission DISTRIBUTEREPORT is not checked
	 * @throws ActionErrorsException
	 */
	public static void distributeDashboard(ReportGroupBean rgb, Map<Integer, PersonSearchBean> psbList, 
			Integer messageId, List<PersonSearchBean> noAccess, String errString, MIForm mForm,
			SessionBean sesh, boolean overridePermission) throws ActionErrorsException {
		
		//Check that the user has permission to distribute the dashboard
		if (!sesh.getCurrRole().hasFunction("DISTRIBUTEREPORT") && !overridePermission) {
			return;
		}
		
		//Get a list of all users who already have this dashboard
		List<PersonFavouriteBean> fullFavList = new ArrayList<>();
		// Existing holders are loaded once before the loop. People who already have the dashboard
		// get no new favourite or inbox entry, but still receive the email and event.
		ActionErrors ae = MIReportProcess.loadPersonFavourites("REPORTGROUP", rgb.getGroupId(),
				"REPORTDASHBOARD",
				(Integer)null, fullFavList);
		if (ae != null) {
	        throw new ActionErrorsException(ae);
	    }
		
		//Save the dashboard distribution to the database
		Integer textId = null;
		boolean distribute;
		for (PersonSearchBean psBean : psbList.values()) {
			// Make sure the recipient has access to view the
			// dashboard in question, otherwise add to the noAccess list
			boolean access = checkCorpTabAccess(null, rgb.getGroupId(), psBean, sesh.getPersonSearchIpOrg(), "READ");
			if (!access) {
				// noAccess may be null, and then recipients without READ access are dropped with
				// no record.
				if (noAccess != null) {
					noAccess.add(psBean);
				}
				continue;
			}

			//For each person, check whether they already have the dashboard in their list
			//of Favourites; if not, add to their Inbox and Favourites
			distribute = true;
			for (PersonFavouriteBean pfb : fullFavList) {
                if (pfb.getIpPerson().equals(psBean.getIpPerson())) {
                    distribute = false;
                    break;
                }
            }
			if (distribute) {
				//Add favourite dashboard tab for the person
				ae = DashboardProcess.addFavourite(psBean.getIpPerson(), rgb.getGroupId(), "DISTRIBUTE");
				if (ae != null) {
					throw new ActionErrorsException(ae);
				}
				
				//Add entry to Person Inbox
				ae = DashboardProcess.addDistributeDashboardInbox(rgb, sesh, psBean, errString);
				if (ae != null)	{
					throw new ActionErrorsException(ae);
				}
			}
			
			//Send notification email
			if (mForm != null && sesh != null) {
				try {
					TranslationCache tc = TranslationCache.getInstance(sesh);
					String tabname = tc.getDashboardTabName(rgb.getPublishUUID(), rgb.getShortDescription());
					String url = mForm.getCurrentTab().getExternalRunURL(sesh, true, true);
					EmailTemplateGenerator.sendDistributeDashboardEmail(messageId, mForm.getIpOrg(), psBean, errString, tabname, sesh.getPrsnBean().getFormattedFullName(),
							TranslationProcess.getLocaleForUser(mForm.getIpOrg(), psBean.getIpPerson()), url);
				} catch (ActionErrorsException aee) {
					logger.error(aee.getErrorText(), aee);
				}
				
				//Add event for each distribution
				if (textId == null) {
					TextProcess tp = new TextProcess();
			    	TextEntityBean teb = new TextEntityBean();
			    	teb.setSourceId(rgb.getGroupId());
			    	teb.setSourceTypeCode("DISTRIBUTEDASH");
			    	teb.setIpOrg(sesh.getOrgBean().getIpOrg());
			    	teb.setTextTypeCode("EMAIL");
			    	teb.setSubjectLine("Dashboard tab distributed");
			    	teb.setAccessCode("OPEN");
			    	ae = tp.saveText(null, null, errString, teb);
			    	if (ae == null) {
			    		textId = teb.getTextId();
			    	}
				}

		        List<KeyValuePair> eventProperties = new ArrayList<>();
		        eventProperties.add(new KeyValuePair("fullname", sesh.getPrsnBean().getFormattedFullName()));
		        eventProperties.add(new KeyValuePair("userId", sesh.getUserid()));
		        eventProperties.add(new KeyValuePair("recipient", psBean.getIpPerson()));
		        eventProperties.add(new KeyValuePair("tabId", rgb.getGroupId()));
		        EventManager.createEvent(null, "REPORTADMIN", "DISTRIBUTEDASH", eventProperties, sesh.getPrsnBean().getIpPerson(), 
		                   textId, 
		                   psBean.getIpPerson(), 
		                   sesh.getRemoteHost(),
		                   rgb.getGroupId());
			}
		}
	}

	/**
	 * Saves a dashboard subscriber list, with access checks.
	 * 
	 * @param rgb  the ReportGroupBean
	 * @param dualList  the list of unsubscribers\subscribers
	 * @param sesh  the current session bean
	 * @param subtabId  the id of the subtab
	 * @param noAccess  returned list of users without access
	 * @throws ActionErrorsException
	 */
	public static void saveSubscriberList(ReportGroupBean rgb, List<DashboardUserListModel> dualList, 
			SessionBean sesh, Integer subtabId, List<PersonSearchBean> noAccess) throws ActionErrorsException {
		// Delegates to the six-argument overload with its last flag set to false.
		DashboardProcess.saveSubscriberList(rgb, dualList, sesh, subtabId, noAccess, false);
	}
	
}
