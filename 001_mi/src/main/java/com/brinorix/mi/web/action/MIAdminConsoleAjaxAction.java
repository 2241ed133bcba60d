/*
 * Serves the admin console's Ajax calls and returns JSON for a model type named in the request.
 * runAction first checks logon (or the MIREPORT function when the licence is valid). It then turns
 * the HTTP method, or a POST's _method override, into a create, read, update, patch or delete
 * action and branches on modelType. Each branch loads data into the MIForm or the session through
 * the process classes, then builds its reply from the form or from the returned beans. The
 * user-delete path chains the private helpers: validate the scope, collect org ids, delete, then
 * reload the licence and the users.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.OrganisationDisplayBean;
import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.process.MIClientProcess;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.ReportFilterProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.mi.webservices.data.FieldCategoryBean;
import com.brinorix.mi.webservices.data.TagBean;
import com.brinorix.mi.webservices.data.UserBean;
import com.brinorix.mi.webservices.data.ViewCategoryBean;
import com.brinorix.mi.webservices.process.AdminProcess;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AjaxResult;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.LicenceControl;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilArray;
import com.brinorix.util.UtilComparator;
import com.brinorix.util.UtilInteger;
import com.brinorix.util.UtilString;
import com.brinorix.web.action.AjaxAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MIAdminConsoleAjaxAction extends AjaxAction {

	private static final Logger LOGGER = Logger.getLogger(MIAdminConsoleAjaxAction.class.getName());

	/**
	 * The two accepted values of deleteType: CURRENT_ORG removes the user from the org being
	 * searched, and ALL_ORGS removes them from every client org returned for the user.
	 */
	private static final String ALL_ORGS_SCOPE = "ALL_ORGS";
	private static final String CURRENT_ORG_SCOPE = "CURRENT_ORG";

	@Override
	protected AjaxResult runAction(
		ActionMapping mapping, ActionForm form, HttpServletRequest request,
		HttpServletResponse response
	) throws Exception {
		// A fresh SessionBean stands in when none is stored, so the logon check below gets a
		// non-null bean to judge.
		SessionBean sd = (SessionBean)request.getSession().getAttribute("SessionData");
		if (sd == null) {
			sd = new SessionBean();
		}

		MIForm f = (MIForm)form;
		boolean bLicenceOk = false;

		// Without a valid licence only a logon is required; otherwise the reporting function is required.
		LicenceControl licCtrl = null;
		try {
			licCtrl = LicenceControl.getInstance();
		} catch (Exception e) {
			licCtrl = null;
		}

		bLicenceOk = licCtrl.isValid();
		String url;
		if (!bLicenceOk) {
			url = AuthUtil.checkLogon(sd, request, true);
		} else {
			url = AuthUtil.checkLogonFunction(sd, request, "MIREPORT");
		}
		// A non-null url means the check failed, and the reply becomes a redirect carrying the
		// session's errors.
		if (url != null) {
			return constructRedirect(request, url, sd.getErrors());
		}

		String objectType = request.getParameter("modelType");

		// Only a POST can be overridden: a POST with _method=DELETE is handled as "delete", while
		// _method on a GET is ignored.
		String httpMethod = request.getMethod();
		if ("POST".equals(httpMethod)) {
			String overrideMethod = request.getParameter("_method");
			if (overrideMethod != null) {
				httpMethod = overrideMethod;
			}
		}

		// Any other method leaves action null, so no branch below matches and the reply is the
		// empty object at the end.
		String action = null;
		if ("POST".equals(httpMethod)) {
			action = "create";
		} else if ("PUT".equals(httpMethod)) {
			action = "update";
		} else if ("PATCH".equals(httpMethod)) {
			action = "patch";
		} else if ("DELETE".equals(httpMethod)) {
			action = "delete";
		} else if ("GET".equals(httpMethod)) {
			action = "read";
		}

		LOGGER.info("httpMethod -> " + httpMethod);

		// Each model type handles only some actions; any combination that does not return falls
		// through to the empty "{}" reply.
		if ("DataSource".equals(objectType)) {
			if ("read".equals(action)) {
				List dataSources;

				// The load step fills the form, which the following getter reads, so the two calls
				// must stay in this order.
				ActionErrors errors = MIReportProcess.loadDataSources(f, sd);
				throwErrors(errors);

				dataSources = AdminProcess.getDataSourcesFromForm(f, sd);

				return AjaxResult.createResult(new JSONArray(dataSources).toString(), "application/json");
			}
		} else if ("ContentCategory".equals(objectType)) {
			if ("read".equals(action)) {
				List objects;

				ActionErrors errors = MIAdminProcess.loadCategories(f, sd, sd);
				throwErrors(errors);

				objects = AdminProcess.getContentCategoriesFromForm(f);

				return AjaxResult.createResult(new JSONArray(objects).toString(), "application/json");
			}
		} else if ("User".equals(objectType)) {
			if ("read".equals(action)) {
				ActionErrors errors;

				String param = request.getParameter("q");
				String pageNumStr = request.getParameter("p");
				String adminGroupStr = request.getParameter("g");

				// Exactly one mode runs, in this priority: p pages (non-zero only), q searches, g
				// lists a group, and otherwise a full reload. For example, p=2 with a page size of
				// 20 gives pageStart 40 over the results already held in the form. p="0" falls
				// through to the later checks.
				if ((pageNumStr != null) && (Integer.parseInt(pageNumStr) != 0)) {
					Integer pageNum = new Integer(pageNumStr);
					f.setPageStart(pageNum * f.getPageSize());
				}
				else if (param != null) { //User filter
					// The split is on single commas or whitespace characters, so "ann  smith"
					// yields an empty token, which the loop skips.
					String[] filters = param.split("[,\\s]");

					// The middle initial is searched only when the org parameter
					// DISPLAYMIDDLEINITIAL parses as true.
					boolean displayMiddleInit = Boolean.parseBoolean(OrgCache.getInstance().getOrgParm(f.getIpOrg(), "DISPLAYMIDDLEINITIAL"));
					PersonSearchBean pBean;
					ArrayList searchList = new ArrayList();
					int score = 0;
					String firstName, middleInit, lastName;

					pBean = null;
					// An empty q copies every user in the form's list unfiltered.
					if (UtilString.isNullOrEmpty(param)) {
						searchList.addAll(f.getUserList());
					} else {
						for (int i = 0; i < f.getUserList().size(); i++) {
							pBean = (PersonSearchBean)f
							.getUserList()
							.get(i);
							score = 0;
							// Each token adds at most one point, testing first name, then middle
							// initial, then last name. For example, tokens "ann" and "smi" against
							// Ann Smith give score 2. "ann zzz" still gives 1, so a user is kept
							// when any token matches.
							for (String aQuery : filters) {
								if (UtilString.isNullOrEmpty(aQuery)) {
									continue;
								}
								aQuery = aQuery.trim().toLowerCase();
								firstName = pBean.getFirstName();
								middleInit = pBean.getMiddleInitial();
								lastName = pBean.getLastName();
								if ((firstName != null) && firstName.toLowerCase().contains(aQuery)) {
									score++;
								} else if ((displayMiddleInit && (middleInit != null) && middleInit.toLowerCase().contains(aQuery))) {
									score++;
								} else if ((lastName != null) && lastName.toLowerCase().contains(aQuery)) {
									score++;
								} else {
									continue;
								}
							}
							if (score > 0) {
								searchList.add(pBean);
							}
						}
					}

					//Sort searchList
					UtilComparator comp = new UtilComparator("FullName");
					comp.setCaseSensitive(false);
					Object[] sortedArray = searchList.toArray();
					UtilArray.sortArray(sortedArray, comp);

					f.setSearchResults(new ArrayList(Arrays.asList(sortedArray)));
					f.setPageStart(0);
					f.setChk(null);
				}
				else if (adminGroupStr != null) {
					UtilComparator comp = new UtilComparator("FullName");
					comp.setCaseSensitive(false);
					Object[] sortedArray =
						AdminProcess.getGroupMembers(sd.getOrgBean().getIpOrg(), Integer.parseInt(adminGroupStr)).toArray();
					UtilArray.sortArray(sortedArray, comp);

					f.setSearchResults(new ArrayList(Arrays.asList(sortedArray)));
					f.setPageStart(0);
				} else {
					// The full reload loads the users, sorts them by last name, and clears the
					// search string and role. filterUsers then applies the RESTRICTROLES limit,
					// and the result becomes the userList that later q searches filter.
					errors = MIAdminProcess.loadUsers(f, sd);
					throwErrors(errors);

					f.setSortCode("LASTNAME");

					errors = MIAdminProcess.sortUsers(f);
					throwErrors(errors);

					f.setSearchString(null);
					f.setSearchRole(null);

					errors = MIAdminProcess.filterUsers(f, sd.hasFunction("RESTRICTROLES"));
					throwErrors(errors);

					f.setUserList(f.getSearchResults());

					// Groups and roles are loaded here as well, so the form holds them alongside
					// the fresh user list.
					errors = MIAdminProcess.loadAdminGroups(f);
					throwErrors(errors);

					errors = MIAdminProcess.loadRoles(f, sd);
					throwErrors(errors);

					UtilComparator comp = new UtilComparator("FullName");
					comp.setCaseSensitive(false);
					Object[] sortedArray = f.getUserList().toArray();
					UtilArray.sortArray(sortedArray, comp);

					f.setSearchResults(new ArrayList(Arrays.asList(sortedArray)));
					f.setPageStart(0);
					f.setChk(null);
				}

				// Every mode ends here, serialising the users held in the form.
				List objects = AdminProcess.getUsersFromForm(f);

				return AjaxResult.createResult(new JSONArray(objects).toString(), "application/json");
			} else if ("update".equals(action)) {
				ActionErrors errors;

				// Updating needs the U right on USERS for the current role. Without it a generic
				// error.process is thrown.
				if (!sd.getCurrRole().isCRUD("USERS", "U")) {
					throw new ActionErrorsException(
						"org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process")
					);
				}

				// id, roleCode, firstName, index and lastName are required, and getString or
				// getInt throws JSONException if one is missing. description and jobTitle are set
				// only when present and non-null.
				JSONObject jObj = new JSONObject(request.getParameter("model"));

				UserBean user = new UserBean();

				user.setId(jObj.getInt("id"));
				user.setRoleCode(jObj.getString("roleCode"));
				if (!jObj.isNull("description")) {
					user.setDescription(jObj.getString("description"));
				}
				user.setFirstName(jObj.getString("firstName"));
				user.setIndex(jObj.getInt("index"));
				if (!jObj.isNull("jobTitle")) {
					user.setJobTitle(jObj.getString("jobTitle"));
				}
				user.setLastName(jObj.getString("lastName"));

				// The users are reloaded after the save so the form matches the stored data. The
				// request's model is echoed back as the reply.
				AdminProcess.saveUser(f.getIpPrimaryOrg(), sd.getOrgBean().getIpOrg(), user);

				errors = MIAdminProcess.loadUsers(f, sd);
				throwErrors(errors);

				return AjaxResult.createResult(jObj.toString(), "application/json");
			}
		} else if ("UserDeleteInfo".equals(objectType)) {
			// The D right on USERS is checked before both the read and the delete. A missing right
			// returns a failure envelope instead of throwing.
			Integer ipPerson = UtilInteger.TryParse(request.getParameter("personId"));

			if (!sd.getCurrRole().isCRUD("USERS", "D")) {
				return failureResult(UtilString.getResourceString("mi.text.deleteuser.confirm.error.access"));
			}

			if ("read".equals(action)) {
				return successResult(buildUserDeleteInfo(sd, f, ipPerson));
			} else if ("delete".equals(action)) {
				String scope = request.getParameter("deleteType");

				// Only CURRENT_ORG or ALL_ORGS are accepted; a missing or other value throws
				// error.process.
				if (!isValidDeleteType(scope)) {
					throw new ActionErrorsException(
						"org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process")
					);
				}

				List<Integer> userOrgIds = collectDeleteOrgIds(ipPerson, scope, sd, f);

				deleteUserFromOrgs(ipPerson, userOrgIds, sd, f);

				reloadLicence();
				reloadUsers(sd, f);

				return successResult(new JSONObject());
			}
		} else if ("Role".equals(objectType)) {
			if ("read".equals(action)) {
				ActionErrors errors = MIAdminProcess.loadRoles(f, sd);

				throwErrors(errors);

				List objects = AdminProcess.getRolesFromForm(f);

				return AjaxResult.createResult(new JSONArray(objects).toString(), "application/json");
			}
		} else if ("Group".equals(objectType)) {
			if ("read".equals(action)) {
				ActionErrors errors = MIAdminProcess.loadAdminGroups(f);

				throwErrors(errors);

				List objects = AdminProcess.getGroupsFromForm(f);

				return AjaxResult.createResult(new JSONArray(objects).toString(), "application/json");
			}
		} else if ("View".equals(objectType)) {
			// Views are built even if loading the data sources reported errors.
			if ("read".equals(action)) {

				// errors from loading data sources are ignored here
				MIReportProcess.loadDataSources(f, sd);

				List objects = AdminProcess.getViewsFromForm(f, sd);

				return AjaxResult.createResult(new JSONArray(objects).toString(), "application/json");
			}
		} else if ("FieldCategory".equals(objectType)) {
			if ("read".equals(action)) {
				String refType = request.getParameter("refType");
				String refCode = request.getParameter("refCode");
				String refVersion = request.getParameter("refVersion");

				// A single category is returned only when refType, refCode and refVersion are all
				// present, though only refCode is passed on. Otherwise the whole list is returned.
				if ((refType != null) && (refCode != null) && (refVersion != null)) {
					FieldCategoryBean obj = AdminProcess.getFieldCategory(
						sd.getPersonSearchIpOrg(), refCode
					);

					return AjaxResult.createResult(new JSONObject(obj).toString(), "application/json");
				}

				ArrayList list = AdminProcess.getFieldCategories(sd.getPersonSearchIpOrg());

				return AjaxResult.createResult(new JSONArray(list).toString(), "application/json");
			} else if ("create".equals(action)) {
				JSONObject jObj = new JSONObject(request.getParameter("model"));
				FieldCategoryBean obj = new FieldCategoryBean();

				obj.setName(jObj.getString("name"));
				// The ref type is fixed by the server rather than taken from the model.
				obj.setRefType("FIELDCATEGORY");

				obj = AdminProcess.createFieldCategory(sd.getPersonSearchIpOrg(), obj);

				return AjaxResult.createResult(new JSONObject(obj).toString(), "application/json");
			} else if ("delete".equals(action)) {
				String refCode = request.getParameter("refCode");
				String refVersion = request.getParameter("refVersion");

				AdminProcess.deleteFieldCategory(sd.getPersonSearchIpOrg(), refCode);
			}
		} else if ("ViewCategory".equals(objectType)) {
			if ("read".equals(action)) {
				String refType = request.getParameter("refType");
				String refCode = request.getParameter("refCode");
				String refVersion = request.getParameter("refVersion");

				if ((refType != null) && (refCode != null) && (refVersion != null)) {

					ViewCategoryBean obj = AdminProcess.getViewCategory(
						sd.getPersonSearchIpOrg(), refCode, refVersion
					);

					return AjaxResult.createResult(new JSONObject(obj).toString(), "application/json");
				}

				ArrayList list = AdminProcess.getViewCategories(sd.getPersonSearchIpOrg());

				return AjaxResult.createResult(new JSONArray(list).toString(), "application/json");
			} else if ("update".equals(action)) {
				JSONObject jObj = new JSONObject(request.getParameter("model"));
				ViewCategoryBean obj = new ViewCategoryBean();

				obj.setName(jObj.getString("name"));
				obj.setRefCode(jObj.getString("refCode"));
				obj.setRefType("VIEWCATEGORY");
				obj.setRefVersion(jObj.getString("refVersion"));
				obj.setSortOrder(jObj.getInt("sortOrder"));

				// Each field category is rebuilt from its refCode alone, so any other fields the
				// client sends for it are dropped.
				JSONArray fjArray = jObj.getJSONArray("fieldCategories");
				ArrayList fList = new ArrayList();
				FieldCategoryBean fBean = null;
				JSONObject fJson = null;

				for (int i = 0; i < fjArray.length(); i++) {
					fJson = fjArray.getJSONObject(i);

					fBean = new FieldCategoryBean();
					fBean.setRefType("FIELDCATEGORY");
					fBean.setRefCode(fJson.getString("refCode"));

					fList.add(fBean);
				}

				obj.setFieldCategories(fList);

				obj = AdminProcess.saveViewCategory(sd.getPersonSearchIpOrg(), obj);

				return AjaxResult.createResult(new JSONObject(obj).toString(), "application/json");
			} else if ("create".equals(action)) {
				JSONObject jObj = new JSONObject(request.getParameter("model"));
				ViewCategoryBean obj = new ViewCategoryBean();

				obj.setName(jObj.getString("name"));
				obj.setRefType("VIEWCATEGORY");

				obj = AdminProcess.createViewCategory(sd.getPersonSearchIpOrg(), obj);

				return AjaxResult.createResult(new JSONObject(obj).toString(), "application/json");
			} else if ("delete".equals(action)) {
				String refCode = request.getParameter("refCode");
				String refVersion = request.getParameter("refVersion");

				// The view category delete also passes the acting person and the remote host. The
				// reply is the empty "{}".
				AdminProcess.deleteViewCategory(
					sd.getPersonSearchIpOrg(), sd.getPrsnBean().getIpPerson(), sd.getRemoteHost(),
					refCode, refVersion
				);
			}
		} else if ("ReportRefType".equals(objectType)) {
			if ("read".equals(action)) {
				ArrayList types = AdminProcess.getReportRefTypes(f);

				return AjaxResult.createResult(new JSONArray(types).toString(), "application/json");
			}

		} else if ("StoryboardTheme".equals(objectType)) {
			if ("read".equals(action)) {
				ArrayList themes = AdminProcess.getStoryboardThemes(sd.getPersonSearchIpOrg(), f);

				return AjaxResult.createResult(new JSONArray(themes).toString(), "application/json");
			}
		} else if ("Tag".equals(objectType)) {
			if ("read".equals(action)) {
				String refCode = request.getParameter("refCode");

				// A refCode selects one tag; without it every tag for the org is returned.
				if (refCode != null) {
					TagBean obj = AdminProcess.getTag(sd.getPersonSearchIpOrg(), refCode);
					return AjaxResult.createResult(new JSONObject(obj).toString(), "application/json");
				}

				ArrayList tags = AdminProcess.getTags(sd.getPersonSearchIpOrg());

				return AjaxResult.createResult(new JSONArray(tags).toString(), "application/json");
			} else if ("update".equals(action)) {
				// Tag update builds its bean from name and refCode and replies with "{}".
				JSONObject jObj = new JSONObject(request.getParameter("model"));

				TagBean obj = new TagBean();
				obj.setName(jObj.getString("name"));
				obj.setRefCode(jObj.getString("refCode"));

				AdminProcess.saveTag(sd.getPersonSearchIpOrg(), obj);
			} else if ("create".equals(action)) {
				JSONObject jObj = new JSONObject(request.getParameter("model"));

				TagBean obj = new TagBean();
				obj.setName(jObj.getString("name"));

				AdminProcess.createTag(sd.getPersonSearchIpOrg(), obj);

				return AjaxResult.createResult(new JSONObject(obj).toString(), "application/json");
			} else if ("delete".equals(action)) {
				String refCode = request.getParameter("refCode");

				AdminProcess.deleteTag(sd.getPersonSearchIpOrg(), refCode);
			}
		} else if ("DateFilterPeriod".equals(objectType)) {
			if ("read".equals(action)) {
				ArrayList dateFilterPeriodList = AdminProcess.getDateFilterPeriods(
					sd.getOrgBean().getIpOrg()
				);

				return AjaxResult.createResult(new JSONArray(dateFilterPeriodList).toString(), "application/json");
			} else if ("update".equals(action)) {
				// collection must be a JSON array of strings, one period code each. The list is
				// passed to updateAvailableFilterPeriods for the searched org.
				JSONArray periodArray = new JSONArray(request.getParameter("collection"));
				ArrayList periodList = new ArrayList();

				String filter = null;
				for (int i = 0; i < periodArray.length(); i++) {
					filter = periodArray.getString(i);
					periodList.add(filter);
				}

				ActionErrors errors = ReportFilterProcess.updateAvailableFilterPeriods(
					null, sd.getPersonSearchIpOrg(), periodList
				);

				throwErrors(errors);
			}
		}

		// return an empty JSON object
		return AjaxResult.createResult("{}", "application/json");
	}

	/**
	 * Builds the envelope {"status":"failure","message":...} that the UserDeleteInfo calls use for
	 * refused access.
	 */
	private AjaxResult failureResult(String message) throws JSONException {
		JSONObject response = new JSONObject();
		response.put("status", "failure");
		response.put("message", message);
		return AjaxResult.createResult(response.toString(), "application/json");
	}

	/**
	 * Wraps data as {"status":"success","data":...}.
	 */
	private AjaxResult successResult(JSONObject data) throws JSONException {
		JSONObject response = new JSONObject();
		response.put("status", "success");
		response.put("data", data);
		return AjaxResult.createResult(response.toString(), "application/json");
	}

	private JSONObject buildUserDeleteInfo(SessionBean sd, MIForm f, Integer ipPerson) throws ActionErrorsException, JSONException {
		// When the searched org is the session's primary org, its name is used; otherwise the
		// sub-org's name is.
		String currentOrgName = sd.getPersonSearchIpOrg().equals(sd.getOrgBean().getIpOrg()) ? sd.getOrgBean().getOrgName() : sd.getSubOrg().getOrgName();

		// userClientOrgCount is the number of client orgs returned for this person. isPrimaryOrg
		// reports whether the primary org is the one being searched.
		List clientOrgs = MIClientProcess.loadUserLoginClientOrgs(null, f.getIpPrimaryOrg(), ipPerson);
		JSONObject data = new JSONObject();
		data.put("userClientOrgCount", clientOrgs.size());
		data.put("isPrimaryOrg", sd.getPersonSearchIpOrg().equals(sd.getOrgBean().getIpOrg()));
		data.put("currentOrgName", currentOrgName);
		return data;
	}

	private boolean isValidDeleteType(String scope) {
		return CURRENT_ORG_SCOPE.equals(scope) || ALL_ORGS_SCOPE.equals(scope);
	}

	private List<Integer> collectDeleteOrgIds(Integer ipPerson, String scope, SessionBean sd, MIForm f) throws ActionErrorsException {
		List<Integer> userOrgIds = new ArrayList<Integer>();

		// Viewing another org forces a single-org delete whatever the scope. For example, ALL_ORGS
		// sent while searching a sub-org still yields only that sub-org's id.
		if (isViewingOtherOrg(sd) || CURRENT_ORG_SCOPE.equals(scope)) {
			userOrgIds.add(sd.getPersonSearchIpOrg());
		} else if (ALL_ORGS_SCOPE.equals(scope)) {
			// For ALL_ORGS from the primary org, each returned client org contributes its ipOrg.
			List clientOrgs = MIClientProcess.loadUserLoginClientOrgs(null, f.getIpPrimaryOrg(), ipPerson);
			for (Iterator it = clientOrgs.iterator(); it.hasNext();) {
				OrganisationDisplayBean orgBean = (OrganisationDisplayBean)it.next();
				userOrgIds.add(orgBean.getIpOrg());
			}
		}

		return userOrgIds;
	}

	private boolean isViewingOtherOrg(SessionBean sd) {
		return !sd.getPersonSearchIpOrg().equals(sd.getOrgBean().getIpOrg());
	}

	private void deleteUserFromOrgs(Integer ipPerson, List<Integer> userOrgIds, SessionBean sd, MIForm f) throws ActionErrorsException {
		ActionErrors errs;

		// The threshold comes from the org parameter RECONNECT_DB_THRESHOLD_MULTI_ORG_DELETE. It
		// is null if reading the parameter throws.
		Integer reconnectThreshold = getReconnectThreshold(f.getIpOrg());

		// An empty id list skips the delete and the reloads here.
		if (!userOrgIds.isEmpty()) {
			errs = MIAdminProcess.deleteUserFromMultipleOrgs(sd, ipPerson, userOrgIds, reconnectThreshold);
			throwErrors(errs);

			reloadLicence();
			reloadUsers(sd, f);
		}
	}

	private Integer getReconnectThreshold(Integer ipOrg) {
		try {
			return UtilInteger.TryParse(
				OrgCache.getInstance().getOrgParm(ipOrg, "RECONNECT_DB_THRESHOLD_MULTI_ORG_DELETE")
			);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Any failure while reloading licence details becomes the generic error.process error.
	 */
	private void reloadLicence() throws ActionErrorsException {
		try {
			LicenceControl.getInstance().reloadLicenceDetails(null);
		} catch (Exception e) {
			throw new ActionErrorsException(
				"org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process")
			);
		}
	}

	/**
	 * Unlike the User read branch, this reload leaves the sort code and search settings as they
	 * were, so the user's current sort and filter carry over. It clears the checked items and
	 * resets the page to 0.
	 */
	private void reloadUsers(SessionBean sd, MIForm f) throws ActionErrorsException {
		f.setChk(null);

		ActionErrors errors = MIAdminProcess.loadUsers(f, sd);
		throwErrors(errors);

		errors = MIAdminProcess.sortUsers(f);
		throwErrors(errors);

		errors = MIAdminProcess.filterUsers(f, sd.hasFunction("RESTRICTROLES"));
		throwErrors(errors);

		f.setPageStart(0);
	}

	/**
	 * The logon and function checks are made at the top of runAction.
	 */
	@Override
	protected boolean checkLogon() {
		return true;
	}

	@Override
	protected String checkLogonFunction() {
		return null;
	}

	protected boolean shouldIgnoreLicence() {
		return true;
	}
}
