package com.brinorix.mi.process;
import com.brinorix.content.data.ContentManagementBean;
import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.TaskScheduleBean;
import com.brinorix.ip.data.AccessGroupBean;
import com.brinorix.manager.PersonManager;
import com.brinorix.manager.TaskScheduleManager;
import com.brinorix.mi.data.DiscussionGroupBean;
import com.brinorix.mi.data.ReportBroadcastBean;
import com.brinorix.mi.data.ReportBroadcastRecipientBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportGroupBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportTaskBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.data.StoryboardBean;
import com.brinorix.mi.data.ViewLevelFilterRefreshTaskSchedule;
import com.brinorix.mi.manager.ReportBroadcastManager;
import com.brinorix.mi.manager.ReportBroadcastRecipientManager;
import com.brinorix.mi.manager.ReportFieldTemplateManager;
import com.brinorix.mi.manager.ReportFilterManager;
import com.brinorix.mi.manager.ReportHeaderManager;
import com.brinorix.mi.manager.ReportTaskManager;
import com.brinorix.mi.manager.ReportViewManager;
import com.brinorix.mi.util.TranslationCache;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.LanguageInfo;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilArray;
import com.brinorix.util.UtilComparator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

public class MIAdminProcess {

	private static final String versionId = "$Id: MIAdminProcess.java,v 1.342 2014/12/02 23:18:22 devuser Exp $";

	private static final Logger logger = Logger.getLogger(MIAdminProcess.class.getName());

	public static final int GROUP_ALL = 0;
	public static final int GROUP_PEOPLE = 1;
	public static final int GROUP_GROUP = 2;
	public static final int GROUP_LDAP = 3;
	public static final int GROUP_ROLE = 4;

	private Map<Integer, ReportHeaderBean> reportHeaders = null;
	private Map<Integer, StoryboardBean> storyboards = null;

	private Map<Integer, DiscussionGroupBean> discussionGroups = null;
	private Map<Integer, ReportGroupBean> reportGroups = null;

	private Map<Integer, ReportViewBean> reportViews = null;

	private Map<Integer, ContentManagementBean> contentManagementBeans = null;

	private HashMap<Integer, StoryboardBean> storyboardIndex = null;

	private Map<Integer, ReportViewSourceBean> reportViewSources = null;

	private static final int DEFAULT_PAGE_SIZE = 20;

	private static final String encodedValue = "4w38qnvlamixzyzsq5h6bt0rgvy80jmecwp3kh1mo5yvzmie";

	/*
	 * SORT users by selected column
	 */
	public static ActionErrors sortUsers(final MIForm form) {

		UtilComparator utilComparator = null;

		logger.debug("Entering sortUsers()");

		try {

			OrgCache orgCache = OrgCache.getInstance();

			Object[] usersArray = form.getUserList().toArray();

			// The sort code is read on every compare, and a trailing "-" reverses the order, as in
			// "LASTNAME-". When either bean is null, or the code is not one of the three known
			// codes, the pair compares equal.
			UtilArray.sortArray(usersArray, new Comparator() {
				public int compare(Object o1, Object o2) {
					PersonSearchBean b1 = (PersonSearchBean) o1;
					PersonSearchBean b2 = (PersonSearchBean) o2;

					String sortBy = form.getSortCode();
					boolean descending = false;

					// a trailing "-" on the sort code means descending order
					if (sortBy != null && sortBy.endsWith("-")) {
						sortBy = sortBy.substring(0, sortBy.length() - 1);
						descending = true;
					}

					int compare = 0;

					if (b1 != null && b2 != null) {

						String s1 = "";
						String s2 = "";

						if ("FIRSTNAME".equals(sortBy)) {
							// Null names sort as empty strings, and names compare without regard
							// to case.
							s1 = b1.getFirstName() == null ? "" : b1.getFirstName();
							s2 = b2.getFirstName() == null ? "" : b2.getFirstName();
						}

						else if ("LASTNAME".equals(sortBy)) {
							s1 = b1.getLastName() == null ? "" : b1.getLastName();
							s2 = b2.getLastName() == null ? "" : b2.getLastName();
						}

						else if ("ROLE".equals(sortBy)) {
							// Roles are compared by their description in the primary org, not by
							// their code.
							s1 = orgCache.getOrgRefCodeDesc(form.getIpPrimaryOrg(), "ROLE", b1.getRoleCode());
							s2 = orgCache.getOrgRefCodeDesc(form.getIpPrimaryOrg(), "ROLE", b2.getRoleCode());
						}

						compare = s1.compareToIgnoreCase(s2);
					}

					if (descending) {
						compare = -compare;
					}

					return compare;
				}
			});

			// Arrays.asList is fixed-size, so the sorted result is copied into a resizable list
			// before it is put back on the form.
			List<?> usersList = new ArrayList<Object>(Arrays.asList(usersArray));

			form.setUserList(usersList);
		}

		catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors errorList = new ActionErrors();
			errorList.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process"));
			return errorList;
		}

		logger.debug("sortUsers() completed successfully");

		return null;
	}

	/**
	 * Fills the search results from the user list, filtered by role, name prefix and optionally by
	 * the org's restricted roles. Returns null on success.
	 */
	public static ActionErrors filterUsers(final MIForm form, boolean filterRoles) {

		UtilComparator utilComparator = null;

		logger.debug("Entering filterUsers()");

		try {

			String filterText = form.getSearchString();

			if (filterText == null) {
				filterText = "";
			}

			String roleFilter = form.getSearchRole();

			// A blank role code counts as no role filter.
			if (roleFilter != null && roleFilter.trim().length() == 0) {
				roleFilter = null;
			}

			// search text is "lastName, firstName" or a single prefix
			StringTokenizer strt = new StringTokenizer(filterText, ",");

			String token1 = null;
			String token2 = null;

			if (strt.hasMoreTokens()) {
				token1 = strt.nextToken().trim();
			}

			if (strt.hasMoreTokens()) {
				token2 = strt.nextToken().trim();
			}

			ArrayList<PersonSearchBean> filteredUsers = new ArrayList<PersonSearchBean>();

			PersonSearchBean currentUser = null;

			for (int i = 0; i < form.getUserList().size(); i++) {
				currentUser = (PersonSearchBean) form.getUserList().get(i);
				
				// The role match is exact and case-sensitive.
				if (roleFilter != null && !roleFilter.equals(currentUser.getRoleCode())) {
					continue;
				}
				
				// The name match ignores case. Users with both names null or blank never match
				// once any token is present.
				if (token1 != null) {

					if (token2 == null) {

						if (currentUser.getFirstName() != null || currentUser.getLastName() != null) {

							if (currentUser.getFirstName() != null && currentUser.getLastName() != null
									&& currentUser.getFirstName().trim().length() > 0
									&& currentUser.getLastName().trim().length() > 0) {

								if (currentUser.getFirstName().toUpperCase().startsWith(token1.toUpperCase())
										|| currentUser.getLastName().toUpperCase().startsWith(token1.toUpperCase())) {
									filteredUsers.add(currentUser);
								}

							}

							else if (currentUser.getFirstName() != null && currentUser.getFirstName().trim().length() > 0) {

								if (currentUser.getFirstName().toUpperCase().startsWith(token1.toUpperCase())) {
									filteredUsers.add(currentUser);
								}
							}

							else if (currentUser.getLastName() != null && currentUser.getLastName().trim().length() > 0) {

								if (currentUser.getLastName().toUpperCase().startsWith(token1.toUpperCase())) {
									filteredUsers.add(currentUser);
								}

							}
						}
					}

					else {

						if (currentUser.getFirstName() != null || currentUser.getLastName() != null) {

							if (currentUser.getFirstName() != null && currentUser.getLastName() != null
									&& currentUser.getFirstName().trim().length() > 0
									&& currentUser.getLastName().trim().length() > 0) {

								if (currentUser.getLastName().toUpperCase().startsWith(token1.toUpperCase())
										&& currentUser.getFirstName().toUpperCase().startsWith(token2.toUpperCase())) {
									filteredUsers.add(currentUser);
								}

							}

							else if (currentUser.getLastName() != null && currentUser.getLastName().trim().length() > 0) {

								if (currentUser.getLastName().toUpperCase().startsWith(token1.toUpperCase())) {
									filteredUsers.add(currentUser);
								}

							}
						}
					}

				}

				else { // Filter is null
					filteredUsers.add(currentUser);
				}
			}

			if (filterRoles) {

				ArrayList<PersonSearchBean> filteredUsers2 = new ArrayList<PersonSearchBean>();
				PersonSearchBean currUser = null;
				String restrictedRoles = null;

				try {
					// A failed lookup leaves this null, which means no role is restricted.
					restrictedRoles = OrgCache.getInstance().getOrgParm(Const.UNO, "RESTRICTEDROLES");
				}

				catch (Exception e) {
					// Do nothing, not a problem
				}

				if (restrictedRoles != null) {
					// split takes a regex, so the pipe is escaped: "ADMIN|SUPER" gives the roles
					// ADMIN and SUPER.
					List<String> rolesList = Arrays.asList(restrictedRoles.split("\\|"));
					boolean restrictedUser = false;

					for (int i = 0; i < filteredUsers.size(); i++) {
						currUser = filteredUsers.get(i);
						restrictedUser = false;

						for (String role : rolesList) {
							if (role.equals(currUser.getRoleCode())) {
								restrictedUser = true;
								break;
							}
						}

						if (!restrictedUser) {
							filteredUsers2.add(currUser);
						}
					}

					// Replaces the contents in place so the same list goes to the form.
					filteredUsers.clear();
					filteredUsers.addAll(filteredUsers2);
				}
			}

			form.setSearchResults(filteredUsers);

		}

		catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors errorList = new ActionErrors();
			errorList.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process"));
			return errorList;
		}

		logger.debug("filterUsers() completed successfully");

		return null;
	}

	/**
	 * Fills in the schedule's description from the object its unit code points to. SOURCEAUTORUN
	 * is tested on the subject code and is reached only when no unit code matched. If nothing
	 * matches or a lookup returns null, the description is left as it was.
	 */
	private static void resolveScheduleDescription(DBAction dbAction, TaskScheduleBean taskScheduleBean,
			ReportWrapperBean rwb) throws Exception {

		if ("REPORTTASKID".equals(taskScheduleBean.getScheduleUnitCode())) {

			ReportTaskManager rtm = new ReportTaskManager();
			ReportTaskBean rtb = new ReportTaskBean();
			rtb.setTaskId(taskScheduleBean.getScheduleUnitId());

			ReportTaskBean rtb2 = rtm.selectReportTask(dbAction, rtb);

			if (rtb2 != null) {
				taskScheduleBean.setTaskScheduleDescription(rtb2.getShortDescription());
			}
		}

		else if ("REPORTID".equals(taskScheduleBean.getScheduleUnitCode())) {
			ReportHeaderManager rhm = new ReportHeaderManager();
			ReportHeaderBean rhb = rhm.selectReportHeader(dbAction, taskScheduleBean.getScheduleUnitId());

			if (rhb != null) {
				taskScheduleBean.setTaskScheduleDescription(rhb.getReportName());
			}
		}

		else if ("BROADCASTID".equals(taskScheduleBean.getScheduleUnitCode())) {
			ReportBroadcastManager rbm = new ReportBroadcastManager();
			ReportHeaderManager rhm = new ReportHeaderManager();

			ReportBroadcastBean rbb = rbm.selectReportBroadcast(dbAction, taskScheduleBean.getScheduleUnitId());

			if (rbb != null) {
				// A broadcast is described by the name of the report it sends.
				ReportHeaderBean rhb = rhm.selectReportHeader(dbAction, rbb.getReportId());

				if (rhb != null) {
					taskScheduleBean.setTaskScheduleDescription(rhb.getReportName());
				}
			}

		}

		else if ("VIEWID".equals(taskScheduleBean.getScheduleUnitCode())) {
			ReportViewManager rvm = new ReportViewManager();

			ReportViewBean rvb = rvm.selectReportView(dbAction, taskScheduleBean.getScheduleUnitId());

			if (rvb != null) {
				taskScheduleBean.setTaskScheduleDescription(rvb.getViewDescription());
			}
		}

		else if ("FILTERID".equals(taskScheduleBean.getScheduleUnitCode())) {
			ReportHeaderManager rhm = new ReportHeaderManager();
			ReportFilterManager rfm = new ReportFilterManager();
			ReportViewManager rvm = new ReportViewManager();
			ReportFieldTemplateManager rftm = new ReportFieldTemplateManager();

			ReportFilterBean rfb = rfm.selectReportFilter(dbAction, taskScheduleBean.getScheduleUnitId());

			ReportHeaderBean rhb = null;
			String reportShortDescription = null;

			if (rfb != null) {

				rhb = rhm.selectReportHeader(dbAction, rfb.getReportId());
				if (rhb != null) {
					reportShortDescription = rhb.getReportName();
				}

				ReportFieldTemplateBean rftb = rftm.selectReportFieldTemplate(dbAction, rfb.getFieldTemplateId());

				if (rftb != null) {

					String modifDescription = rftb.getShortDescription();
					String description;

					// With header "Sales" and template "Region" this gives "Sales: Region". With
					// no header it gives only "Region", and with no template nothing is set.
					if (reportShortDescription == null) {
						description = modifDescription;
					}

					else {
						description = reportShortDescription + ": " + modifDescription;
					}

					taskScheduleBean.setTaskScheduleDescription(description);

				}

			}
		}

		else if ("FILTERGROUPID".equals(taskScheduleBean.getScheduleUnitCode())) {
			ReportFieldTemplateManager rftm = new ReportFieldTemplateManager();

			ReportFieldTemplateBean rftb = rftm.selectReportFieldTemplate(dbAction, taskScheduleBean.getScheduleUnitId());

			if (rftb != null) {
				taskScheduleBean.setTaskScheduleDescription(rftb.getShortDescription());
			}
		}

		else if ("SOURCEAUTORUN".equals(taskScheduleBean.getScheduleSubjectCode())) {
			Integer reportViewSourceId = taskScheduleBean.getScheduleUnitId();

			if (reportViewSourceId == null) {
				return;
			}

			ReportViewSourceBean reportViewSourceAndParameters = getReportViewSourceAndParameters(dbAction,
					reportViewSourceId);

			if (reportViewSourceAndParameters == null) {
				return;
			}

			taskScheduleBean.setTaskScheduleDescription(reportViewSourceAndParameters.getSourceName());
		}
	}

	/**
	 * Loads the current org's visible schedules into the form, along with their broadcasts,
	 * filtered recipients and display names. Returns null on success, or a single error.process
	 * error if anything throws.
	 */
	public static ActionErrors loadSchedules(final MIForm form, LanguageInfo langInfo) {

		ActionErrors errorList = null;
		DBAction dbAction = null;

		logger.debug("Entering loadSchedules()");

		TranslationCache trc = TranslationCache.getInstance(langInfo);

		// Groups must be loaded first, because the GROUP recipient check below reads
		// form.getGroupList(); a non-null result aborts before any database work.
		errorList = MIReportProcess.loadGroups(null, form, null, false);

		if (errorList != null) {
			return errorList;
		}

		try {
			dbAction = new DBAction();
			TaskScheduleManager tsm = new TaskScheduleManager();
			ReportBroadcastManager rbm = new ReportBroadcastManager();
			ReportBroadcastRecipientManager rbrm = new ReportBroadcastRecipientManager();
			ReportHeaderManager rhm = new ReportHeaderManager();
			PersonManager pm = new PersonManager();

			ArrayList<TaskScheduleBean> schedules = tsm.selectTaskSchedules(dbAction);

			Map<Integer, ReportBroadcastBean> broadcasts = new HashMap<Integer, ReportBroadcastBean>();
			Map<Integer, ArrayList<ReportBroadcastRecipientBean>> broadcastRecipients = new HashMap<Integer, ArrayList<ReportBroadcastRecipientBean>>();

			ReportBroadcastBean rb = null;
			ReportHeaderBean rhb = null;
			TaskScheduleBean taskScheduleBean = null;

			ArrayList<ReportBroadcastRecipientBean> recipients = null;

			String reportName = null;
			ReportBroadcastRecipientBean rbrb;
			boolean broadcastSource = false;
			boolean groupFound = false;

			// all-organisation access is never granted here, so only the current org's schedules are kept
			boolean allDataAccess = false;
			boolean samePrimaryOrg = form.getIpOrg().equals(form.getIpPrimaryOrg());
			boolean allOrgs = allDataAccess && samePrimaryOrg;

			int j = 0;
			int k = 0;
			// Used as a set of person ids still needing a display name, so duplicates collapse.
			// All names are fetched in one call after the loop.
			Map<Integer, Integer> nameIds = new HashMap<Integer, Integer>();
			UtilComparator uc = new UtilComparator(new String[] {"ScheduleSubjectCode", "TaskScheduleDescription"});
			uc.setCaseSensitive(false);

			// Walk backwards so that remove(i) only shifts entries already visited; a forward loop
			// would skip the entry after each removal.
			for (int i = schedules.size() - 1; i >= 0; i--) {
				taskScheduleBean = schedules.get(i);

				// A schedule with no org is logged and dropped before the org comparison.
				if (taskScheduleBean.getIpOrg() == null) {
					logger.warn("Scheduled task " + taskScheduleBean.getScheduleUnitCode() + ":"
							+ taskScheduleBean.getScheduleUnitId() + " has null for it's ipOrg attribute");

					schedules.remove(i);
					continue;
				}

				if (!allOrgs && !form.getIpOrg().equals(taskScheduleBean.getIpOrg())) {
					schedules.remove(i);
					continue;
				}

				if (taskScheduleBean.getScheduleSubjectCode().equals("SYSTEMTASK")) {
					schedules.remove(i);
					continue;
				}

				else if ("MANUAL".equals(taskScheduleBean.getFrequencyTypeCode())) {
					schedules.remove(i);
					continue;
				}

				else if ("FILTERREFRESH".equals(taskScheduleBean.getScheduleSubjectCode())
						&& "FILTERID".equals(taskScheduleBean.getScheduleUnitCode())) {

					schedules.remove(i);
					continue;
				}

				else if (ViewLevelFilterRefreshTaskSchedule.isViewLevelFilterRefreshTaskSchedule(taskScheduleBean)) {
					// A view-level filter refresh schedule is kept only while isValid accepts it.
					if (false == ViewLevelFilterRefreshTaskSchedule.isValid(dbAction, taskScheduleBean)) {
						schedules.remove(i);
						continue;
					}
				}

				// Descriptions must be filled in before the sort below, which orders by
				// description.
				resolveScheduleDescription(dbAction, taskScheduleBean, form.getRwb());

				// Handle BROADCAST recipients
				if ("BROADCAST".equals(taskScheduleBean.getScheduleSubjectCode())
						&& "BROADCASTID".equals(taskScheduleBean.getScheduleUnitCode())) {
					rb = rbm.selectReportBroadcast(dbAction, taskScheduleBean.getScheduleUnitId());

					if (rb != null) {
						broadcasts.put(rb.getBroadcastId(), rb);

						recipients = rbrm.selectReportBroadcastRecipients(dbAction, rb.getBroadcastId());

						// Tells whether the recipients come from a report (REPORT source)
						broadcastSource = ("REPORT".equals(rb.getRecipientSourceCode()));

						// Backwards for the same reason: recipients are removed by index while
						// looping.
						for (j = recipients.size() - 1; j >= 0; j--) {

							rbrb = recipients.get(j);

							// Keep a recipient only if its type fits the broadcast's source. A
							// REPORT-sourced broadcast keeps only REPORTFILTER rows, and any other
							// source keeps everything except REPORTFILTER rows.
							if ((broadcastSource && "REPORTFILTER".equals(rbrb.getRecipientTypeCode()))
									|| (!broadcastSource && !"REPORTFILTER".equals(rbrb.getRecipientTypeCode()))) {
								if ("PERSON".equals(rbrb.getRecipientTypeCode())) {
									if (form.getName(rbrb.getRecipientId()) == null) {
										nameIds.put(rbrb.getRecipientId(), rbrb.getRecipientId());
									}
								}

								if ("GROUP".equals(rbrb.getRecipientTypeCode())) {
									groupFound = false;

									for (k = 0; k < form.getGroupList().size(); k++) {
										if (((AccessGroupBean) form.getGroupList().get(k)).getAccessGroupId().equals(
												rbrb.getRecipientId())) {
											groupFound = true;
											break;
										}
									}

									if (!groupFound) {
										// A GROUP recipient whose id is not in the form's group
										// list is dropped from the list shown for this broadcast.
										recipients.remove(j);
										continue;
									}
								}

								if ("REPORT".equals(rbrb.getRecipientTypeCode())
										|| "REPORTFILTER".equals(rbrb.getRecipientTypeCode())) {
									if (form.getName(rbrb.getRecipientId()) == null) {
										rhb = rhm.selectReportHeader(dbAction, rbrb.getRecipientId());
										reportName = trc.getReportName(rhb.getPublishUUID(), rhb.getReportName());
										form.getNameMap().put(rbrb.getRecipientId(), reportName);
									}
								}
							}

							else {
								recipients.remove(j);
							}
						}

						broadcastRecipients.put(rb.getBroadcastId(), recipients);

						// The broadcast's last modifier is always queued, even when that id
						// already has a name.
						nameIds.put(rb.getIpLastModifier(), rb.getIpLastModifier());
					}

				}
			}

			// Sort by subject code and description
			UtilArray.sortList(schedules, uc);

			form.setReportViewSchedules(schedules);
			form.setBcMap(broadcasts);
			form.setBrMap(broadcastRecipients);

			// putAll overwrites any name already in the map under the same id. Person names and
			// report names share this map, keyed by id.
			form.getNameMap().putAll(pm.selectFormattedFullNames(dbAction, nameIds.keySet()));

		}

		catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			errorList = new ActionErrors();
			errorList.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process"));
			return errorList;
		}

		finally {
			try {
				if (dbAction != null) {
					// Runs on both success and failure; a disconnect failure is only logged, so
					// the method's result is kept.
					dbAction.disconnect();
				}
			}

			catch (Exception e) {
				logger.error(e);
			}
		}

		logger.debug("loadReportViewSchedules() completed successfully.");

		return null;
	}

}
