package com.brinorix.ip.web.form;

import org.apache.struts.action.ActionForm;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportImageItemBean;

/**
 * The logon page: the organisation, user id and password entered, and, once LogonProcess has
 * run, the session of the user and the outcome (see {@link #getNextAction()}).
 */
public class LogonForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	/** nextAction: logged on */
	public static final int LOGON_OK = 0;
	/** nextAction: not logged on */
	public static final int LOGON_FAILED = 1;
	/** nextAction: logged on, the password has expired and must be changed */
	public static final int LOGON_PASSWORD_EXPIRED = 2;

	private Integer org = null;
	private String email = null;
	private String password = null;
	private String clientReferenceId = null;
	private boolean clientRefIdSet = false;
	private SessionBean session = null;
	private int nextAction = LOGON_FAILED;
	private ReportImageItemBean profileImage = null;

	public LogonForm() {
	}

	/** The primary organisation logged on to. */
	public Integer getOrg() {
		return org;
	}

	public void setOrg(Integer org) {
		this.org = org;
	}

	/** The user id (an email address or a plain name). */
	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/** The internal reference of the client organisation logged on to, or null for the primary one. */
	public String getClientReferenceId() {
		return clientReferenceId;
	}

	public void setClientReferenceId(String clientReferenceId) {
		this.clientReferenceId = clientReferenceId;
	}

	public void setClientRefIdSet(boolean clientRefIdSet) {
		this.clientRefIdSet = clientRefIdSet;
	}

	/** The session of the user logged on, or null. */
	public SessionBean getSession() {
		return session;
	}

	public void setSession(SessionBean session) {
		this.session = session;
	}

	/** The outcome of the logon: LOGON_OK, LOGON_FAILED or LOGON_PASSWORD_EXPIRED. */
	public int getNextAction() {
		return nextAction;
	}

	public void setNextAction(int nextAction) {
		this.nextAction = nextAction;
	}

	/** A profile image chosen on the logon pages (e.g. when the user completes the profile). */
	public ReportImageItemBean getProfileImage() {
		return profileImage;
	}

	public void setProfileImage(ReportImageItemBean profileImage) {
		this.profileImage = profileImage;
	}
}
