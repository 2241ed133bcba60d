/*
 * Sends notification emails about discussions, replies, mentions, tasks, resolutions and
 * connections, and also counts discussion text for a report, splits comma lists and stores polls.
 * sendDiscussionGroupUpdateEmails looks up a group's members and calls sendUpdateEmail once for
 * each of them. sendUpdateEmail checks the recipient's notification settings for the type and then
 * hands off to sendSubscriptionEmail, which picks a locale, builds an HTML body and subject for
 * the type and passes them to the email template sender. Methods that take a DBAction use the
 * caller's connection when one is given; otherwise they open their own and disconnect it in
 * finally.
 */
package com.brinorix.mi.process;

import com.brinorix.data.PersonBean;
import com.brinorix.data.SessionBean;
import com.brinorix.ip.data.PersonFavouriteBean;
import com.brinorix.ip.manager.PersonFavouriteManager;
import com.brinorix.manager.PersonManager;
import com.brinorix.manager.TextEntityManager;
import com.brinorix.mi.data.DecisionResponseBean;
import com.brinorix.mi.data.DiscussionGroupBean;
import com.brinorix.mi.manager.DecisionResponseManager;
import com.brinorix.mi.manager.DiscussionGroupManager;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.DBAction;
import com.brinorix.util.LanguageInfo;
import com.brinorix.util.LanguageInfoImpl;
import com.brinorix.util.NotifUtil;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMessages;

public class DiscussionProcess {

	private static final String version = "$Id: DiscussionProcess.java,v 1.46 2014/01/24 02:27:10 devuser Exp $";

	private static final Logger logger = Logger.getLogger(DiscussionProcess.class);

	
	/**
	 * Returns null when the email was sent or skipped, and an ActionErrors holding
	 * error.process.save on any failure. The caller's emailArgs map is written to, so TYPE,
	 * FROMNAME and a default URL stay in it after the call.
	 */
	public static ActionErrors sendUpdateEmail(DBAction dbAction, Integer ipPerson, Integer ipOrg, String type, 
		String fromName, Integer ipOrgURL, Map<String,String> emailArgs, String excerpt) {
		// Records whether the caller owns the connection, so that finally disconnects only a
		// connection opened here.
		boolean connected = dbAction != null;
		ActionErrors errors = null;
		try {
			if (!connected) {
				dbAction = new DBAction();
			}

			// types outside the known notification groups are always sent
			boolean sendit = true;
			// Each known type is checked against one notification group for this org and person.
			// For example, TASKREVIEW is checked against COMMENT_UPDATES, and a type in none of
			// the three lists leaves sendit true.
			if ("DISCUSSIONPOST".equals(type) || "DISCUSSIONINVITE".equals(type) || "DISCUSSIONREPLY".equals(type)) {
				sendit = NotifUtil.isEmailNotificationEnabled(ipOrg, ipPerson, NotifUtil.NotificationGroup.DISCUSSION_UPDATES);
			} else if ("NEWCONNECTION".equals(type) || "USERTHREAD".equals(type) || "TIMELINEREPLY".equals(type)) {
				sendit = NotifUtil.isEmailNotificationEnabled(ipOrg, ipPerson, NotifUtil.NotificationGroup.TIMELINE_UPDATES);
			} else if ("COMMENTREPLY".equals(type) || "COMMENTINVITE".equals(type) || "MENTIONPOST".equals(type) || "FLAGNOTIFY".equals(type) 
				|| "TASKASSIGNED".equals(type) || "TASKREVIEW".equals(type) || "TASKREJECT".equals(type) || "TASKACCEPT".equals(type)
				|| "RESOLUTIONPROPOSED".equals(type) || "RESOLUTIONREJECTED".equals(type) || "RESOLUTIONACCEPTED".equals(type)
				|| "FAVOURITECOMMENT".equals(type)) {
				sendit = NotifUtil.isEmailNotificationEnabled(ipOrg, ipPerson, NotifUtil.NotificationGroup.COMMENT_UPDATES);
			}
			if (sendit) {
				if (emailArgs == null) {
					emailArgs = new HashMap<String,String>();
				}
				emailArgs.put("TYPE", type);
				emailArgs.put("FROMNAME", fromName);
				// sendSubscriptionEmail builds its link from URL only when URL is non-empty. An
				// empty URL makes it fall back to the EXTERNALURL argument.
				if (emailArgs.get("URL") == null) {
					emailArgs.put("URL", "");
				}
				errors = sendSubscriptionEmail(dbAction, ipPerson, ipOrg, ipOrgURL, emailArgs, excerpt);

				// Turning returned errors into an exception sends them to the catch below, which
				// replaces them with the generic error.process.save message.
				if (errors != null) {
					throw new ActionErrorsException(errors);
				}
			}
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			return errors;
		}
		finally {
			try {
				if (!connected && dbAction != null) {
					dbAction.disconnect();
				}
			} catch (Exception e) {
				logger.error(e, e);
			}
		}
		return null;
	}
	

	/**
	 * Emails every member of the discussion group except the person in the session. The group and
	 * its member list come from the same connection used to send, and the return value covers only
	 * the lookup and the loop. Each member's send already catches its own failures inside
	 * sendUpdateEmail, so the loop goes on to the next member.
	 */
	public static ActionErrors sendDiscussionGroupUpdateEmails(DBAction dbAction, Integer ipGroup, Integer ipOrg, SessionBean sess, String type, Integer ipOrgURL) {
		boolean connected = dbAction != null;
		DiscussionGroupBean group = null;
		try {
			if (!connected) {
				dbAction = new DBAction();
			}
			group = new DiscussionGroupManager().selectDiscussionGroup(dbAction, ipGroup);
			// Members are the person favourites of kind DISCUSSIONMEMBER recorded against this
			// group. A group with none gives an empty loop, and nothing is sent.
			List<PersonFavouriteBean> favs = new PersonFavouriteManager().selectPersonFavourites(dbAction, "DISCUSSIONGROUP", ipGroup, "DISCUSSIONMEMBER", null,null,null);
			Map<String,String> emailArgs = new HashMap<String,String>();
 			// One map is shared by every recipient. sendUpdateEmail writes the same TYPE, FROMNAME
 			// and URL values into it on each call, so the later calls do not change what earlier
 			// ones saw.
 			emailArgs.put("FROMNAME", sess.getPrsnBean().getFormattedFullName());
			emailArgs.put("TYPE", type);
			// If the group was not found, group is null and this line throws. The catch then
			// returns error.process.save.
			emailArgs.put("DISCUSSIONNAME", group.getGroupName());
			// The relative URL has the org's external URL prefixed in sendSubscriptionEmail. For
			// example, an external URL X and group 7 give X/MIPreDiscussionGroup.i4?id=7.
			emailArgs.put("URL", "MIPreDiscussionGroup.i4?id=" + ipGroup);
			for (PersonFavouriteBean fav : favs) {
				// Skips the author, so the person making the change is not emailed about it.
				if (sess.getPrsnBean().getIpPerson().equals(fav.getIpPerson())) {
					continue;
				}
				sendUpdateEmail(dbAction, fav.getIpPerson(), ipOrg, type, sess.getPrsnBean().getFormattedFullName(), ipOrgURL, emailArgs, null);
			}
		}
		catch (Exception e) {
			logger.error("Error: " + e, e);
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			return errors;
		}
		finally {
			try {
				if (!connected && dbAction != null) {
					dbAction.disconnect();
				}
			} catch (Exception e) {
				logger.error(e, e);
			}
		}
		return null;
	}
	

	/**
	 * Send auto-generated subscription email
	 */
	private static ActionErrors sendSubscriptionEmail(DBAction dbAction, Integer ipSubscriber, Integer ipOrg, Integer ipOrgURL, Map<String,String> emailArgs, String excerpt) throws Exception {

		// The language is used only when the org is multi-language. Otherwise the email is built
		// in the JVM's default locale.
		String preferredLanguage = TranslationProcess.getPreferredLanguage(ipSubscriber);
		boolean multiLanguage = TranslationProcess.getMultiLanguage(ipOrg);
		LanguageInfo languageInfo = new LanguageInfoImpl(preferredLanguage, multiLanguage);

		String externalURL = null;
		String subscriberEmail = null;
		PersonBean person = null;
		String description = null;
		Locale emailLocale = multiLanguage ? languageInfo.getPreferredLanguageLocale() : Locale.getDefault();

		person = new PersonManager().selectPerson(dbAction, ipSubscriber);
		// A missing person, an inactive person or a missing email address all return null. This
		// sends nothing and is treated as success by the callers.
		if (person == null) return null;

		if (!person.isActive()) {
			logger.debug("User " + person.getIpPerson() + " not active, not sending notification");
			return null;
		}
		String subscriberName = person.getFormattedFullName();
		subscriberEmail = MIReportProcess.loadEmailAddress(dbAction, ipSubscriber);
		if (subscriberEmail == null) return null;
		
		// The body starts with a newline. For a type with no branch below, or when no link text is
		// available, the body is only that newline, and the subject stays the generic discussion
		// subject.
		StringBuffer sb = new StringBuffer(200);
		OrgCache oc = OrgCache.getInstance();
		externalURL = oc.getExternalURL(ipOrgURL);
		String orgName = oc.getAppName();
		sb.append("\n");
		String type = emailArgs.get("TYPE");
		String url = emailArgs.get("URL");
		description = null;
		// The link text is the external URL plus URL when URL is set. Otherwise it is the caller's
		// EXTERNALURL argument, and if that is also absent the whole type-specific body is
		// skipped.
		if (!UtilString.isNullOrEmpty(url)) {
			description = externalURL + "/" + url;
		} else {
			description = emailArgs.get("EXTERNALURL");
		}
		String fromName = emailArgs.get("FROMNAME");
		String subject = UtilString.getResourceString(emailLocale, "mi.text.email.subscription.discussion.subject");
		if (description != null) {
			// DISCUSSIONNAME feeds the discussion post and invite texts, while CONTENTNAME feeds
			// the comment invite and favourite texts. Either may be null if the caller did not
			// supply it.
			String name = emailArgs.get("DISCUSSIONNAME");
			String contentName = emailArgs.get("CONTENTNAME");
			// Every branch sets a type-specific subject and then appends a topic line. Most
			// branches then add the italic excerpt, when one is given, followed by a link line
			// built from the description.
			if ("DISCUSSIONPOST".equals(type)) {
				subject = UtilString.getResourceString(emailLocale, "mi.text.email.subscription.discussion.header", new Object[]{name});
				String topic = UtilString.getResourceString(emailLocale, "mi.text.email.subscription.discussion.topic", new Object[]{fromName, description, name});
				sb.append(topic);
				sb.append("<br /><br />");
				if (excerpt != null) {
					sb.append(italicize(excerpt));
					sb.append("<br /><br />");
				}
				// A discussion post reuses the invite link text rather than a post-specific key.
				String link = UtilString.getResourceString(emailLocale, "mi.text.email.subscription.invite.link", new Object[]{description});
				sb.append(link);
			} else if ("DISCUSSIONREPLY".equals(type) || "TIMELINEREPLY".equals(type) || "COMMENTREPLY".equals(type)) {
				subject = UtilString.getResourceString(emailLocale, "mi.text.email.subscription.reply.header", new Object[0]);
				String topic = UtilString.getResourceString(emailLocale, "mi.text.email.subscription.reply.topic", new Object[]{fromName});
				sb.append(topic);
				sb.append("<br /><br />");
				if (excerpt != null) {
					sb.append(italicize(excerpt));
					sb.append("<br /><br />");
				}
				String link = UtilString.getResourceString(emailLocale, "mi.text.email.subscription.reply.link", new Object[]{description});
				sb.append(link);
			} else if ("DISCUSSIONINVITE".equals(type)) {
				String discussionDescription = emailArgs.get("DISCUSSIONDESCRIPTION");
				subject = UtilString.getResourceString(emailLocale, "mi.text.email.subscription.invite.header", new Object[0]);
				String topic = UtilString.getResourceString(emailLocale, "mi.text.email.subscription.invite.topic", new Object[]{fromName, description, name});
				sb.append(topic);
				sb.append("<br /><br />");
				if (!UtilString.isNullOrEmpty(discussionDescription)) {
					sb.append(discussionDescription);
					sb.append("<br /><br />");
				}
				String link = UtilString.getResourceString(emailLocale, "mi.text.email.subscription.invite.link", new Object[]{description});
				sb.append(link);
			} else if ("USERTHREAD".equals(type)) {
				subject = UtilString.getResourceString(emailLocale, "mi.text.email.subscription.userthread.header", new Object[0]);
				String topic = UtilString.getResourceString(emailLocale, "mi.text.email.subscription.userthread.topic", new Object[]{fromName});
				sb.append(topic);
				sb.append("<br /><br />");
				if (excerpt != null) {
					sb.append(italicize(excerpt));
					sb.append("<br /><br />");
				}
				String link = UtilString.getResourceString(emailLocale, "mi.text.email.subscription.userthread.link", new Object[]{description});
				sb.append(link);
			} else if ("NEWCONNECTION".equals(type)) {
				String jobTitle = emailArgs.get("JOBTITLE");
				String userDescription = emailArgs.get("USERDESCRIPTION");
				subject = UtilString.getResourceString(emailLocale, "mi.text.email.subscription.connection.header", new Object[0]);
				String topic = UtilString.getResourceString(emailLocale, "mi.text.email.subscription.connection.topic", new Object[]{fromName});
				sb.append(topic);
				if (!UtilString.isNullOrEmpty(jobTitle)) {
					sb.append("<br />");
					sb.append("<br />");
					sb.append(jobTitle);
				}
				if (!UtilString.isNullOrEmpty(userDescription)) {
					sb.append("<br />");
					sb.append("<br />");
					sb.append(userDescription);
				}
			} else if ("MENTIONPOST".equals(type)) {
				subject = UtilString.getResourceString(emailLocale, "mi.text.email.subscription.mention.header", new Object[0]);
				String topic = UtilString.getResourceString(emailLocale, "mi.text.email.subscription.mention.link", new Object[]{fromName, description});
				sb.append(topic);
				sb.append("<br /><br />");
				if (excerpt != null) {
					sb.append(italicize(excerpt));
					sb.append("<br /><br />");
				}
			} else if ("FLAGNOTIFY".equals(type)) {
				subject = UtilString.getResourceString(emailLocale, "mi.text.email.subscription.flag.header", new Object[0]);
				String topic = UtilString.getResourceString(emailLocale, "mi.text.email.subscription.flag.topic", new Object[]{fromName});
				sb.append(topic);
				sb.append("<br />");
				String link = UtilString.getResourceString(emailLocale, "mi.text.email.subscription.invite.link", new Object[]{description});
				sb.append(link);
			} else if ("TASKASSIGNED".equals(type)) {
				subject = UtilString.getResourceString(emailLocale, "mi.text.email.subscription.task.assigned.header", new Object[0]);
				String topic = UtilString.getResourceString(emailLocale, "mi.text.email.subscription.task.assigned.topic", new Object[]{fromName});
				sb.append(topic);
				sb.append("<br /><br />");
				if (excerpt != null) {
					sb.append(italicize(excerpt));
					sb.append("<br /><br />");
				}
				String link = UtilString.getResourceString(emailLocale, "mi.text.email.subscription.invite.link", new Object[]{description});
				sb.append(link);
			}
			else if ("TASKREVIEW".equals(type)) {
				subject = UtilString.getResourceString(emailLocale, "mi.text.email.subscription.task.review.header", new Object[0]);
				String topic = UtilString.getResourceString(emailLocale, "mi.text.email.subscription.task.review.topic", new Object[]{fromName});
				sb.append(topic);
				sb.append("<br />");
				String link = UtilString.getResourceString(emailLocale, "mi.text.email.subscription.task.review.link", new Object[]{description});
				sb.append(link);
			} else if ("TASKREJECT".equals(type)) {
				subject = UtilString.getResourceString(emailLocale, "mi.text.email.subscription.task.reject.header", new Object[0]);
				String topic = UtilString.getResourceString(emailLocale, "mi.text.email.subscription.task.reject.topic", new Object[]{fromName});
				sb.append(topic);
				sb.append("<br />");
				String link = UtilString.getResourceString(emailLocale, "mi.text.email.subscription.task.view.link", new Object[]{description});
				sb.append(link);
			} else if ("TASKACCEPT".equals(type)) {
				subject = UtilString.getResourceString(emailLocale, "mi.text.email.subscription.task.accept.header", new Object[0]);
				String topic = UtilString.getResourceString(emailLocale, "mi.text.email.subscription.task.accept.topic", new Object[]{fromName});
				sb.append(topic);
				sb.append("<br />");
				String link = UtilString.getResourceString(emailLocale, "mi.text.email.subscription.task.view.link", new Object[]{description});
				sb.append(link);
			} else if ("RESOLUTIONPROPOSED".equals(type)) {
				subject = UtilString.getResourceString(emailLocale, "mi.text.email.subscription.resolution.proposed.header", new Object[0]);
				String topic = UtilString.getResourceString(emailLocale, "mi.text.email.subscription.resolution.proposed.topic", new Object[]{fromName});
				sb.append(topic);
				sb.append("<br /><br />");
				if (excerpt != null) {
					sb.append(italicize(excerpt));
					sb.append("<br /><br />");
				}
				String link = UtilString.getResourceString(emailLocale, "mi.text.email.subscription.resolution.proposed.link", new Object[]{description});
				sb.append(link);
			} else if ("RESOLUTIONREJECTED".equals(type)) {
				subject = UtilString.getResourceString(emailLocale, "mi.text.email.subscription.resolution.rejected.header", new Object[0]);
				String topic = UtilString.getResourceString(emailLocale, "mi.text.email.subscription.resolution.rejected.topic", new Object[]{fromName});
				sb.append(topic);
				sb.append("<br />");
				String link = UtilString.getResourceString(emailLocale, "mi.text.email.subscription.resolution.rejected.link", new Object[]{description});
				sb.append(link);
			} else if ("RESOLUTIONACCEPTED".equals(type)) {
				subject = UtilString.getResourceString(emailLocale, "mi.text.email.subscription.resolution.accepted.header", new Object[0]);
				String topic = UtilString.getResourceString(emailLocale, "mi.text.email.subscription.resolution.accepted.topic", new Object[]{fromName});
				sb.append(topic);
				sb.append("<br />");
				String link = UtilString.getResourceString(emailLocale, "mi.text.email.subscription.resolution.accepted.link", new Object[]{description});
				sb.append(link);
			} else if ("COMMENTINVITE".equals(type)) {
				subject = UtilString.getResourceString(emailLocale, "mi.text.email.subscription.invite.comment.header", new Object[0]);
				String topic = UtilString.getResourceString(emailLocale, "mi.text.email.subscription.invite.comment.topic", new Object[]{fromName, contentName});
				sb.append(topic);
				sb.append("<br /><br />");
				if (excerpt != null) {
					sb.append(italicize(excerpt));
					sb.append("<br /><br />");
				}
				String link = UtilString.getResourceString(emailLocale, "mi.text.email.subscription.invite.comment.link", new Object[]{description});
				sb.append(link);
			} else if ("FAVOURITECOMMENT".equals(type)) {
				subject = UtilString.getResourceString(emailLocale, "mi.text.email.subscription.favourite.header", new Object[0]);
				String topic = UtilString.getResourceString(emailLocale, "mi.text.email.subscription.favourite.topic", new Object[]{fromName, contentName});
				sb.append(topic);
				sb.append("<br /><br />");
				if (excerpt != null) {
					sb.append(italicize(excerpt));
					sb.append("<br /><br />");
				}
				String link = UtilString.getResourceString(emailLocale, "mi.text.email.subscription.favourite.link", new Object[]{description});
				sb.append(link);
			}
		}
		// The sender display name defaults to the app name followed by the localized administrator
		// label, unless the org supplies its own.
		String fromEmail = NotifUtil.getEmailAddress(ipOrg);
		String fromDisplayName = NotifUtil.getEmailDisplayName(ipOrg, orgName + " " + UtilString.getResourceString(emailLocale, "mi.text.administrator"));

		// Whether the template shows the recipient's name depends on that recipient having the
		// USERPROFILE function.
		boolean showname = MIUserProcess.userHasFunction(person.getIpPerson(), "USERPROFILE");
		return MIEmailTemplateProcess.sendEmailTemplate(ipOrg, subscriberEmail, subscriberName, fromEmail, fromDisplayName,
				subject, sb.toString(), externalURL, emailLocale, showname);
	}
	
	
 	/**
 	 * Wraps the text in an italic span without escaping it. The result is appended to the body
 	 * through StringBuffer.append(Object), which uses its string form.
 	 */
 	private static Object italicize(String name) {
 		return "<span style=\"font-style:italic\">" + name + "</span>";
 	}
	
	
	/**
	 * Always opens and closes its own connection, and returns how many discussion text rows belong
	 * to the report. Any failure is logged and rethrown as error.process.load.
	 */
	public static int getDiscussionReportCount(Integer lngReportId) throws ActionErrorsException {
		logger.debug("Entering getDiscussionReportCount()");
		DBAction dbAction = null;
		try{
			dbAction = new DBAction();
			List<?> allBeans = new TextEntityManager().selectDiscussionTextByReport(dbAction, lngReportId);
			return allBeans.size();
		} catch (Exception e){
			logger.error("Error: " + e);
			e.printStackTrace();
			throw new ActionErrorsException(ActionMessages.GLOBAL_MESSAGE, new ActionError("error.process.load"));
		} finally {
			try{
				if (dbAction != null){
					dbAction.disconnect();
				}
			} catch(Exception e){
				logger.error(e);
			}
		}
		
	}
	

	/**
	 * Turn CSV list into ArrayList
	 * 
	 * @param strAns - CSV string		
	 * 
	 * @return - ArrayList<String> of Strings split by commas
	 */
	public static ArrayList<String> csvToStrList(String strAns){
		// StringTokenizer drops empty fields and keeps surrounding spaces. For example, "a,,b"
		// gives [a, b], "a, b" gives [a,  b], and an empty string gives an empty list.
		StringTokenizer stRecipients = new StringTokenizer(strAns, ",");
		ArrayList<String> alRecipients = new ArrayList<String>();
		while (stRecipients.hasMoreTokens()){
			String strRecipient = stRecipients.nextToken();
			alRecipients.add(strRecipient);
		}

		return alRecipients;
	}
	

	/**
	 * Create poll
	 * @param strTitle - Name of the option set
	 * @param alOptions - Options that voters can choose from
	 * @param lngContentId - ipObject of associated content
	 * @param strContentType - Type code of associated content
	 */
	public static ActionErrors createPoll(DBAction dbAction, String strTitle, ArrayList<String> alOptions, Integer lngContentId, String strContentType) {
		// Writes one TITLE row and then one OPTION row per option, all tied to the same content id
		// and type. With a caller's connection, committing is left to the caller.
		logger.debug("Entering createPoll()");

		boolean connected = dbAction != null;
		try {
			if (!connected) {
				dbAction = new DBAction();
			}

			// The same bean is used for every insert. Entity id, type code and status are set only
			// once here; later rows change only the response type, number and text.
			DecisionResponseBean drb = new DecisionResponseBean();
			drb.setEntityId(lngContentId);
			drb.setEntityTypeCode(strContentType);
			drb.setStatusCode("ACTIVE");
			// The title is XML-escaped before storage, and its response number is never set.
			drb.setResponseText(UtilString.xmlEscape(strTitle, true));
			drb.setResponseType("TITLE");
			DecisionResponseManager.insertDecisionResponse(dbAction, drb);
			drb.setResponseType("OPTION");
			// Options are numbered from 0 in list order. For example, [Yes, No] gives OPTION 0 Yes
			// and OPTION 1 No, and an empty list stores only the title.
			for (int i = 0; i < alOptions.size(); i++) {
				drb.setResponseNbr(i);
				// An option may hold a comma encoded as &#44;, which csvToStrList would otherwise
				// split on. It is turned back into a real comma here and then escaped with the
				// rest of the text.
				drb.setResponseText(UtilString.xmlEscape(alOptions.get(i).replaceAll("&#44;", ","), true));
				DecisionResponseManager.insertDecisionResponse(dbAction, drb);
			}
			// Commits only a connection opened here. If an insert fails, no commit is made here
			// and the errors are returned instead.
			if (!connected) {
				dbAction.commit();
			}
		} catch (ActionErrorsException e) {
			// Errors raised by the manager as ActionErrorsException are returned as they are. Any
			// other exception becomes error.process.save.
			return e.getErrors();
		} catch (Exception e) {
			logger.error(e);
			e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			return errors;
		} finally {
			try {
				if (!connected && dbAction != null) {
					dbAction.disconnect();
				}
			} catch (Exception e) {
				e.printStackTrace();
				logger.error(e);
			}
		}
		return null;
	}
}
