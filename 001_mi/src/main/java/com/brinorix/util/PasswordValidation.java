package com.brinorix.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * Checks a new password.
 */
public class PasswordValidation {

	/** Results of the check. */
	public enum PasswordStatus {
		OK("error.password.ok"),
		EMPTY("error.password.empty"),
		WHITESPACE("error.password.whitespace"),
		SAME_AS_USERID("error.password.userid");

		private final String messageKey;

		private PasswordStatus(String messageKey) {
			this.messageKey = messageKey;
		}

		public String getMessageKey() {
			return messageKey;
		}
	}

	private PasswordValidation() {
	}

	/**
	 * Checks a password: it must not be empty nor hold spaces at its ends, and, when asked, must
	 * differ from the user id.
	 *
	 * @param action a repository action, or null
	 * @param userId the logon name of the user, or null
	 * @param password the password
	 * @param checkUserId whether the password may not be the user id
	 * @return every problem found, or just OK
	 */
	public static PasswordStatus[] validatePassword(DBAction action, String userId, String password, boolean checkUserId) {
		List<PasswordStatus> problems = new ArrayList<PasswordStatus>();
		if (password == null || password.length() == 0) {
			problems.add(PasswordStatus.EMPTY);
		} else {
			if (!password.equals(password.trim())) problems.add(PasswordStatus.WHITESPACE);
			if (checkUserId && userId != null && password.equalsIgnoreCase(userId.trim())) {
				problems.add(PasswordStatus.SAME_AS_USERID);
			}
		}
		if (problems.isEmpty()) problems.add(PasswordStatus.OK);
		return problems.toArray(new PasswordStatus[problems.size()]);
	}

	/**
	 * The errors of a check; null when the password is OK.
	 */
	public static ActionErrors generateActionErrors(PasswordStatus[] statuses) {
		ActionErrors errors = null;
		if (statuses == null) return null;
		for (PasswordStatus s : statuses) {
			if (s == PasswordStatus.OK) continue;
			if (errors == null) errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError(s.getMessageKey()));
		}
		return errors;
	}
}
