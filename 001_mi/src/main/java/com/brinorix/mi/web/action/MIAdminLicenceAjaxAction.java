/*
 * Serves the licence administration screen over Ajax, replying to every request with JSON.
 * runAction dispatches on the "action" request parameter. With no action it pairs the limits read
 * from the LicenceControl features with the live usage figures. Other actions check an uploaded
 * licence text, or read and change the reminder configuration rows through AdminLicenceProcess:
 * periods, weekday, prior days and recipients. groupReminderConfigs reshapes those rows into a map
 * the client can show. The overrides tell the base class to ignore licence validity and to report
 * the logon check as passed, so the page stays reachable with a bad licence.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.ConfigurationBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.mi.webservices.data.LicenceBean;
import com.brinorix.mi.webservices.process.AdminLicenceProcess;
import com.brinorix.process.LicenceCheckProcess;
import com.brinorix.servlet.SysSessionListener;
import com.brinorix.util.AjaxResult;
import com.brinorix.util.DateParser;
import com.brinorix.util.LicenceControl;
import com.brinorix.util.UtilAddress;
import com.brinorix.util.UtilString;
import com.brinorix.web.action.AjaxAction;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the ajax Licencing Administrator
 */
public final class MIAdminLicenceAjaxAction extends AjaxAction {
	private final static Logger logger = Logger.getLogger(MIAdminLicenceAjaxAction.class.getName());

	/**
	 * Maps licence type integers to text labels
	 */
	private String getLicenceTypeLabel(int licenceType) {
		// 1 = demo, 3 = development, 2 = full
		if (licenceType == 1)
			return UtilString.getResourceString("mi.text.licence.demo");

		if (licenceType == 3)
			return UtilString.getResourceString("mi.text.licence.development");

		if (licenceType == 2)
			return UtilString.getResourceString("mi.text.licence.full");

		// Any other type code, including 0 or a negative value, gets the unknown label.
		return UtilString.getResourceString("mi.text.unknown");
	}

	/**
	 * Maps version strings to more readable text labels (but we don't report what version we don't have!)
	 */
	private String getLicenceVersionLabel(String version) {
		// Only these two exact, case-sensitive strings are recognised; a null version also falls
		// through to unknown because equals is called on the literal.
		if ("DEMO".equals(version))
			return UtilString.getResourceString("mi.text.licence.demo");

		if ("FULLVERSION".equals(version))
			return UtilString.getResourceString("mi.text.licence.full");

		return UtilString.getResourceString("mi.text.unknown");
	}

	/**
	 * Builds a bean of the actual values which were loaded on loading the licence
	 */
	private LicenceBean buildLicenceFromFeatures(LicenceControl ctl, SessionBean bean) {
		// Each feature is read as text, and a missing or empty one gets a default: "-" for names,
		// "1900-01-01" for the expiry and "0" for counts. Counts go through Integer.parseInt, so a
		// feature holding non-numeric text throws NumberFormatException out of this method.
		LicenceBean result = new LicenceBean();
		String temp;

		temp = ctl.getFeature("Licensee");
		if ((temp == null) || "".equals(temp))
			temp = "-";
		result.setLicencedTo(temp);
		result.setLicenceType(getLicenceTypeLabel(ctl.getLicenceType()));
		temp = ctl.getFeature("ServerName");
		if ((temp == null) || "".equals(temp))
			temp = "-";
		result.addServerName(temp);
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

		// The expiry text is parsed with the English locale and reformatted as yyyy-MM-dd; text
		// that cannot be parsed yields null and so the 1900-01-01 default.
		java.util.Date date = DateParser.toUtilDate(ctl.getFeature("Expiration"), Locale.ENGLISH);
		temp = (date != null) ? df.format(date) : null;

		if ((temp == null) || "".equals(temp))
			temp = "1900-01-01";
		result.setExpiryDate(temp);
		temp = ctl.getFeature("DataSources");

		if ((temp == null) || "".equals(temp))
			temp = "0";
		result.setDataSources(Integer.parseInt(temp));

		temp = ctl.getFeature("ClientDataSources");

		// Unlike the other counts, an absent ClientDataSources feature becomes -1 rather than 0,
		// so the client can tell an absent limit from a zero one.
		if ((temp != null) && !"".equals(temp))
			result.setClientDataSources(Integer.parseInt(temp));
		else
			result.setClientDataSources(-1);

		String clients = null;
		try {
			// Appends the current consumer count in brackets to the licensed figure, e.g. feature
			// "10" with 4 consumers gives "10 (4)".
			clients = " (" + ctl.getLicenceConsumers() + ")";
		} catch (Exception e) {

		}
		temp = ctl.getFeature("Consumers");
		if ((temp == null) || "".equals(temp))
			temp = "0";
		result.setConsumers(temp + clients);
		temp = ctl.getFeature("Writers");
		if ((temp == null) || "".equals(temp))
			temp = "0";
		result.setWriters(Integer.parseInt(temp));
		temp = ctl.getFeature("Dashboard");
		if ((temp == null) || "".equals(temp))
			temp = "0";
		result.setDashboard(Integer.parseInt(temp));
		temp = ctl.getFeature("NamedUsers");
		if ((temp == null) || "".equals(temp))
			temp = "0";
		result.setNamedUsers(Integer.parseInt(temp));
		temp = ctl.getFeature("ServerCores");
		if ((temp == null) || "".equals(temp))
			temp = "0";
		result.setServerCores(Integer.parseInt(temp));
		temp = ctl.getFeature("MultiCast");
		if ((temp == null) || "".equals(temp))
			temp = "0";
		result.setMulticast(Integer.parseInt(temp));
		temp = ctl.getFeature("ConcurrentUsers");
		if ((temp == null) || "".equals(temp))
			temp = "0";
		result.setConcurrentUsers(Integer.parseInt(temp));
		temp = ctl.getFeature("Clients");
		if ((temp == null) || "".equals(temp))
			temp = "0";
		result.setClientOrganisations(Integer.parseInt(temp));
		temp = ctl.getFeature("EmailUsers");
		if ((temp == null) || "".equals(temp))
			temp = "0";
		result.setEmailUsers(Integer.parseInt(temp));
		return result;
	}

	/**
	 * Builds a bean of the actual values which are used right now
	 */
	private LicenceBean buildLiveLicenceUsage(LicenceControl ctl, SessionBean bean) {
		// Fills the same fields as buildLicenceFromFeatures so the client can set licensed and
		// used values side by side. The licensee is blank, the type comes from the runtime version
		// string, the server names are all local host names, the expiry is today's date and
		// concurrent users are the current session count.
		LicenceBean result = new LicenceBean();
		result.setLicencedTo("");
		result.setLicenceType(getLicenceVersionLabel(LicenceControl.getVersion()));
		result.setServerName(UtilAddress.getAllLocalHostNames(true));
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

		java.util.Date date = new Date();
		String temp = df.format(date);

		result.setExpiryDate(temp);
		result.setDataSources(ctl.getDataSources());
		result.setAllDataSources(ctl.getAllDataSources());
		result.setPrimaryOrgDataSources(ctl.getPrimaryOrgDataSources());
		result.setClientDataSources(ctl.getClientDataSources());
		result.setConsumers(ctl.getConsumers().toString());
		result.setWriters(ctl.getWriters());
		result.setDashboard(ctl.getDashBoards());
		result.setNamedUsers(ctl.getNamedUsers());
		result.setServerCores(ctl.getServerCores());
		result.setMulticast(ctl.getMulticasts());
		result.setConcurrentUsers(SysSessionListener.getCurrentSessions());
		result.setClientOrganisations(ctl.getClients());
		result.setEmailUsers(ctl.getEmailUsers());
		return result;
	}

	/**
	 * Sole method to handle all actions
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected AjaxResult runAction(ActionMapping mapping, ActionForm form,
	/**/HttpServletRequest request, HttpServletResponse response) throws Exception {
		SessionBean bean = (SessionBean) request.getSession().getAttribute("SessionData");
		// Requests without a session bean get an empty one.
		if (bean == null)
			bean = new SessionBean();
		MIForm theForm = (MIForm) form;
		boolean licenceProblem = false;
		LicenceControl ctl = null;
		try {
			ctl = LicenceControl.getInstance();
		} catch (Exception e) {
			licenceProblem = true;
		}
		if (!ctl.isValid())
			licenceProblem = true;
		// Unrecognised actions fall through to the empty JSON object at the end.
		String theAction = request.getParameter("action");
		if (theAction == null) {
			// no action: return both the licensed values and the current usage
			LicenceBean original, using;
			original = buildLicenceFromFeatures(ctl, bean);
			using = buildLiveLicenceUsage(ctl, bean);
			JSONObject jo = new JSONObject();
			jo.put("licence", new JSONObject(original));
			jo.put("using", new JSONObject(using));
			return AjaxResult.createResult(jo.toString(), "application/json");

		} else if ("upload".equals(theAction)) {
			ArrayList<String> messages = new ArrayList<String>();
			Properties props = new Properties();
			String licBuff = request.getParameter("licBuff");

			// The licence text is turned into bytes with the platform default charset. A valid
			// licence returns an empty object; otherwise the reply flags isValid as false.
			if (LicenceCheckProcess.isLicenceValid(request.getParameter("licBuff").getBytes(), messages, props)) {
				return AjaxResult.createResult("{}", "application/json");
			} else {
				return AjaxResult.createResult("{'isValid': 'false'}", "application/json");
			}

		} else if ("reminder".equals(theAction)) {
			ArrayList<ConfigurationBean> configs = AdminLicenceProcess.getConfigurations();
			// With no reminder rows at all the client gets an empty object instead of an empty
			// grouping.
			if (configs.isEmpty())
				return AjaxResult.createResult("{}", "application/json");
			Map<String, ArrayList<ConfigurationBean>> replyMap = groupReminderConfigs(configs);
			return AjaxResult.createResult(new JSONObject(replyMap).toString(), "application/json");
		} else if ("setReminder".equals(theAction)) {
			String period = request.getParameter("setPeriod");
			String active = request.getParameter("setActive");
			// A missing period stores nothing.
			if (period == null)
				return AjaxResult.createResult("{}", "application/json");
			boolean toggle = false;
			if (active != null) {
				// Only the exact text "true" turns the reminder on; a missing setActive or any
				// other value turns it off.
				toggle = active.equals("true");
			}
			// The code is built from the upper-cased period while the data keeps the text as sent,
			// e.g. period "daily" gives code LICENCEREMINDER_DAILY with data "daily".
			AdminLicenceProcess.setReminder(new ConfigurationBean(1, "SYSTEM", "LICENCEREMINDER_" + period.toUpperCase(), period), toggle);
			return AjaxResult.createResult("{}", "application/json");
		} else if ("addRecipient".equals(theAction)) {
			ArrayList<ConfigurationBean> configs = AdminLicenceProcess.getConfigurations();
			ConfigurationBean change = new ConfigurationBean();
			// newRecipient must be a JSON object holding all five fields; a missing field makes
			// getInt or getString throw JSONException.
			JSONObject json = new JSONObject(request.getParameter("newRecipient"));
			change.setEBChangeStat((byte) json.getInt("EBChangeStat"));
			change.setIpOrg(json.getInt("ipOrg"));
			change.setConfigTypeCode(json.getString("configTypeCode"));
			change.setConfigCode(json.getString("configCode"));
			change.setConfigData(json.getString("configData"));
			// the parameterized config code creates fragility. If the config code object contains one or more underscores
			// and ends in an int, but does not already exist then any other, newly made config code with that prefix will be
			// misread.
			String numTest = change.getConfigCode().substring(change.getConfigCode().lastIndexOf('_') + 1, change.getConfigCode().length());
			boolean addPostFix = true;
			try {
				Integer.parseInt(numTest);
			} catch (NumberFormatException nfe) {
				addPostFix = false;
			}
			// only create new entries with new config codes
			if (addPostFix == false) {
				// Otherwise the code gets a suffix one above the highest suffix among existing
				// codes starting with it. For example, with existing LICENCEREMINDER_CLIENT_0 and
				// LICENCEREMINDER_CLIENT_2, postFix goes 0 to 1 to 3, giving
				// LICENCEREMINDER_CLIENT_3; with no match it becomes _0.
				int postFix = 0;
				for (ConfigurationBean existing : configs) {
					// utilise the near-certainty that the 'underscore before the int at the end is the prefix
					// divider
					if (existing.getConfigCode().startsWith(change.getConfigCode())) {
						// A matching existing code whose text after its last underscore is not an
						// int makes parseInt throw NumberFormatException.
						int high = Integer.parseInt(existing.getConfigCode().substring(existing.getConfigCode().lastIndexOf('_') + 1, existing.getConfigCode().length()));
						postFix = (high >= postFix) ? high + 1 : postFix;
					}
				}
				change.setConfigCode(change.getConfigCode() + "_" + postFix);
			}
			AdminLicenceProcess.addRecipient(change);
			return AjaxResult.createResult("{}", "application/json");
		} else if ("deleteRecipient".equals(theAction)) {
			ConfigurationBean change = new ConfigurationBean();
			JSONObject json = new JSONObject(request.getParameter("toDelete"));
			change.setEBChangeStat((byte) json.getInt("EBChangeStat"));
			change.setIpOrg(json.getInt("ipOrg"));
			change.setConfigTypeCode(json.getString("configTypeCode"));
			change.setConfigCode(json.getString("configCode"));
			change.setConfigData(json.getString("configData"));
			AdminLicenceProcess.deleteRecipient(change);
			// The fresh grouping is returned after the delete, so the client can redraw the
			// recipient list from it.
			Map<String, ArrayList<ConfigurationBean>> replyMap = groupReminderConfigs(AdminLicenceProcess.getConfigurations());
			return AjaxResult.createResult(new JSONObject(replyMap).toString(), "application/json");
		} else if ("getUserData".equals(theAction)) {
			// users must be a JSON array of integer user codes; getInt throws on any element that
			// is not a number.
			JSONArray ar = new JSONArray(request.getParameter("users"));
			ArrayList<Integer> userCodes = new ArrayList<Integer>();
			for (int i = 0; i < ar.length(); i++)
				userCodes.add(ar.getInt(i));
			Map users = AdminLicenceProcess.getUserData(userCodes);
			return AjaxResult.createResult(new JSONObject(users).toString(), "application/json");
		} else if ("setWeekDay".equals(theAction)) {
			String day = request.getParameter("newDay");
			if (day == null)
				day = "MONDAY";
			AdminLicenceProcess.setWeekDay(new ConfigurationBean(1, "SYSTEM", "LICENCEREMINDER_WEEKLY_WEEKDAY", day));
			return AjaxResult.createResult("{}", "application/json");
		} else if ("setPriorDay".equals(theAction)) {
			String target = request.getParameter("target");
			if (target == null)
				return AjaxResult.createResult("{}", "application/json");
			String prior = request.getParameter("newPrior");
			if (prior == null)
				prior = "0";
			// For example, target "weekly" with newPrior "7" stores code
			// LICENCEREMINDER_WEEKLY_PRIOR with data "7"; a missing newPrior stores "0".
			AdminLicenceProcess.setPriorValue(new ConfigurationBean(1, "SYSTEM", "LICENCEREMINDER_" + target.toUpperCase() + "_PRIOR", prior));
			return AjaxResult.createResult("{}", "application/json");
		}

		return AjaxResult.createResult("{}", "application/json");
	}

	/**
	 * Signfies that this page's functionality should remain accessible even if the licencing is not valid
	 */
	@Override
	protected boolean shouldIgnoreLicence() {
		return true;
	}

	@Override
	protected boolean checkLogon() {
		// logon is not checked for this action
		return true;
	}

	@Override
	protected String checkLogonFunction() {
		return "YFLICENCE";
	}

	/**
	 * Regroups configuration fields into an organised modal so the prior dates, weekday and clients are argumented to the
	 * original config code, e.g. LICENCEREMINDER_(DAILY),(DAILY_PRIOR),(DAILY_WEEKDAY),(CLIENT). The grouping switch relies
	 * on LICENCEREMINDER naming conventions.
	 */
	private Map<String, ArrayList<ConfigurationBean>> groupReminderConfigs(ArrayList<ConfigurationBean> group) {
		// Rows fall into three cases. The five period codes are grouped under their configData, so
		// rows with equal data share one list. Codes ending in PRIOR or WEEKDAY each key their own
		// list by the full code. All other codes are grouped by the part before their last
		// underscore.
		Map<String, ArrayList<ConfigurationBean>> replyMap = new HashMap<String, ArrayList<ConfigurationBean>>();
		for (ConfigurationBean config : group) {
			if ("LICENCEREMINDER_90DAYS".equals(config.getConfigCode()) || "LICENCEREMINDER_60DAYS".equals(config.getConfigCode())
			/**/|| "LICENCEREMINDER_30DAYS".equals(config.getConfigCode()) || "LICENCEREMINDER_WEEKLY".equals(config.getConfigCode())
					|| "LICENCEREMINDER_DAILY".equals(config.getConfigCode())) {
				if (!replyMap.containsKey(config.getConfigData())) {
					replyMap.put(config.getConfigData(), new ArrayList<ConfigurationBean>());
				}
				ArrayList<ConfigurationBean> val2 = replyMap.get(config.getConfigData());
				val2.add(config);
				replyMap.put(config.getConfigData(), val2);
			} else if (config.getConfigCode().endsWith("PRIOR") || config.getConfigCode().endsWith("WEEKDAY")) {
				if (!replyMap.containsKey(config.getConfigCode())) {
					replyMap.put(config.getConfigCode(), new ArrayList<ConfigurationBean>());
				}
				ArrayList<ConfigurationBean> val2 = replyMap.get(config.getConfigCode());
				val2.add(config);
				replyMap.put(config.getConfigCode(), val2);
			} else {
				// For example, LICENCEREMINDER_CLIENT_3 is grouped under LICENCEREMINDER_CLIENT. A
				// code with no underscore gives lastIndexOf -1, and substring(0, -1) throws
				// StringIndexOutOfBoundsException.
				String key = config.getConfigCode();
				key = key.substring(0, key.lastIndexOf('_'));
				if (!replyMap.containsKey(key)) {
					replyMap.put(key, new ArrayList<ConfigurationBean>());
				}
				ArrayList<ConfigurationBean> val2 = replyMap.get(key);
				val2.add(config);
				replyMap.put(key, val2);
			}
		}
		return replyMap;
	}

}
