package com.brinorix.ip.process;

import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.web.form.MIForm;

/**
 * What a search box looks for: the text, whether people and/or user groups are found, the
 * organisation searched and the largest number of results.
 * <p>
 * From a request: the parameters text, people (true/false), groups (true/false) and max; or,
 * for the JSON form, a parameter options holding a JSON object with the same keys.
 */
public class PeopleSearchOptions implements Serializable {

	private static final long serialVersionUID = 1L;

	/** results returned when the request sets no maximum */
	public static final int DEFAULT_MAX_RESULTS = 50;

	private String text = null;
	private boolean people = true;
	private boolean groups = true;
	private int maxResults = DEFAULT_MAX_RESULTS;
	private Integer ipOrg = null;
	private Integer ipPrimaryOrg = null;

	/**
	 * Options searching the organisation of the form (else the one the session searches).
	 */
	public PeopleSearchOptions(MIForm form, SessionBean sessionBean) {
		if (form != null) {
			this.ipOrg = form.getIpOrg();
			this.ipPrimaryOrg = form.getIpPrimaryOrg();
		}
		if (sessionBean != null) {
			if (this.ipOrg == null) {
				this.ipOrg = sessionBean.getPersonSearchIpOrg();
			}
			if (this.ipPrimaryOrg == null && sessionBean.getOrgBean() != null) {
				this.ipPrimaryOrg = sessionBean.getOrgBean().getIpOrg();
			}
		}
	}

	/**
	 * Takes the options from the request parameters text, people, groups and max.
	 */
	public void setOptions(HttpServletRequest request) {
		text = request.getParameter("text");
		people = flag(request.getParameter("people"), true);
		groups = flag(request.getParameter("groups"), true);
		maxResults = number(request.getParameter("max"), DEFAULT_MAX_RESULTS);
	}

	/**
	 * Takes the options from the request parameter options, a JSON object with the keys text,
	 * people, groups and max.
	 */
	public void setOptionsJSON(HttpServletRequest request) {
		String value = request.getParameter("options");
		if (value == null || value.trim().length() == 0) {
			setOptions(request);
			return;
		}
		JSONObject json = new JSONObject(value);
		text = json.optString("text", null);
		people = json.optBoolean("people", true);
		groups = json.optBoolean("groups", true);
		maxResults = json.optInt("max", DEFAULT_MAX_RESULTS);
	}

	private static boolean flag(String value, boolean defaultValue) {
		return (value == null || value.length() == 0) ? defaultValue : Boolean.valueOf(value.trim()).booleanValue();
	}

	private static int number(String value, int defaultValue) {
		if (value == null || value.trim().length() == 0) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/** The text searched for. */
	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	/** Whether people are found. */
	public boolean isPeople() {
		return people;
	}

	/** Whether user groups are found. */
	public boolean isGroups() {
		return groups;
	}

	/** The largest number of results; 0 or less for all. */
	public int getMaxResults() {
		return maxResults;
	}

	/** The organisation searched. */
	public Integer getIpOrg() {
		return ipOrg;
	}

	/** The primary organisation. */
	public Integer getIpPrimaryOrg() {
		return ipPrimaryOrg;
	}
}
