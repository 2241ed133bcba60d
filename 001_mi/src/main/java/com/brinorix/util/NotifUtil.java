package com.brinorix.util;

import java.util.ArrayList;

import org.apache.log4j.Logger;

import com.brinorix.data.PersonConfigurationBean;
import com.brinorix.manager.PersonConfigurationManager;

/**
 * Whether notification emails are sent, and who they come from.
 */
public class NotifUtil {

	private static final Logger logger = Logger.getLogger(NotifUtil.class);

	/** Kinds of notification. */
	public enum NotificationGroup {
		/** discussion posts, invitations and replies (user setting NOTIFYDISCUSSIONUPDATE) */
		DISCUSSION_UPDATES,
		/** timeline messages and connections (the user's timeline notification setting) */
		TIMELINE_UPDATES,
		/** comments, mentions and tasks (user setting COMMENTSUBSCRIBETYPE: not INBOX) */
		COMMENT_UPDATES,
		/** content shared or distributed to the user */
		CONTENT_DISTRIBUTION,
		/** the user's own account (new user, password) */
		USER_SETTINGS
	}

	private NotifUtil() {
	}

	/**
	 * Whether an organisation sends notification emails (its notification parameter).
	 */
	public static Boolean isOrgEmailNotificationEnabled(Integer ipOrg, NotificationGroup group) {
		return Boolean.valueOf("TRUE".equalsIgnoreCase(OrgCache.getInstance().getOrgParm(ipOrg, "YFNOTIFICATION")));
	}

	/**
	 * Whether a person is sent notification emails of a kind: the organisation sends them and the
	 * person has not turned them off.
	 */
	public static boolean isEmailNotificationEnabled(Integer ipOrg, Integer ipPerson, NotificationGroup group) {
		if (!isOrgEmailNotificationEnabled(ipOrg, group).booleanValue()) return false;
		String setting = null;
		switch (group) {
		case DISCUSSION_UPDATES:
			setting = "NOTIFYDISCUSSIONUPDATE";
			break;
		case TIMELINE_UPDATES:
			setting = "YFNOTIFICATION_TIMELINE";
			break;
		case COMMENT_UPDATES:
			setting = "COMMENTSUBSCRIBETYPE";
			break;
		default:
			return true;
		}
		if (ipPerson == null) return true;
		String value = null;
		DBAction dba = null;
		try {
			dba = new DBAction("Notification settings");
			ArrayList<PersonConfigurationBean> configs = new PersonConfigurationManager().selectPersonConfigurations(dba, ipPerson);
			for (PersonConfigurationBean c : configs) {
				if ("USERCONFIG".equals(c.getConfigTypeCode()) && setting.equals(c.getConfigCode())) {
					value = c.getConfigData();
				}
			}
		} catch (Exception e) {
			logger.error("Cannot read the notification settings of person " + ipPerson + ": " + e, e);
		} finally {
			DBAction.safeDisconnect(dba, logger);
		}
		if (group == NotificationGroup.COMMENT_UPDATES) return !"INBOX".equals(value);
		return value == null || value.trim().length() == 0 || "TRUE".equalsIgnoreCase(value);
	}

	/** The address notification emails of an organisation come from (its notification address parameter). */
	public static String getEmailAddress(Integer ipOrg) {
		return OrgCache.getInstance().getOrgParm(ipOrg, "YFNOTIFICATIONEMAIL");
	}

	/**
	 * The sender name of notification emails of an organisation: the name of its broadcasts
	 * (its broadcast display name parameter), else the name given.
	 */
	public static String getEmailDisplayName(Integer ipOrg, String defaultName) {
		String name = OrgCache.getInstance().getOrgParm(ipOrg, "YFBROADCASTDISPLAY");
		return UtilString.isNullOrEmpty(name) ? defaultName : name;
	}
}
