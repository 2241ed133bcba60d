/*
 * Builds the HTML for a templated email and sends account and content-distribution notifications
 * through MIEmailTemplateProcess. generateEmailTemplateContent lays out nested fixed-width tables.
 * Their colours, fonts, header image, footer and content all come from the EmailTemplate passed
 * in. The generateEmailTemplate overloads set the email mode and URL on that template before
 * rendering. Each send method runs the same steps in order: get the OrgCache instance, read the
 * app name and the entity's external URL, and return silently if the recipient has email
 * notifications turned off. It then looks up the session user's sender address and display name,
 * validates the URL and sender address, and hands a localised subject and body to
 * MIEmailTemplateProcess.sendEmailTemplate. A non-null ActionErrors result from that call is
 * rethrown as ActionErrorsException.
 */
package com.brinorix.mi.email;

import com.brinorix.data.PersonSearchBean;
import com.brinorix.mi.process.MIEmailTemplateProcess;
import com.brinorix.mi.process.MIUserProcess;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.NotifUtil;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilString;

import java.util.Locale;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * Holds only static methods and no fields, so it keeps no state between calls and needs no
 * instance.
 */
public class EmailTemplateGenerator {
	
	/**
	 * Builds the HTML for an email from the template's colours, styles, header image, salutation,
	 * subject, body, attachment and footer.
	 * 
	 * @param emailTemplate
	 * @return HTML representation of an emailTemplate object
	 */
	public static String generateEmailTemplateContent(EmailTemplate emailTemplate) {
		// One buffer collects the whole document. The pieces are appended with no line breaks, so
		// the leading spaces inside each string end up as plain whitespace in the output.
		StringBuffer htmlContent = new StringBuffer();
		htmlContent.append("<html>");
			htmlContent.append("  <head>");
			htmlContent.append("  </head>");
			htmlContent.append("  <body>");
			// The outer table is 660 wide with cellpadding 30, which leaves 600 for the inner
			// table opened below. The page colour from EMAILTEMPLATEPAGECOLOR is written twice,
			// once as the bgcolor attribute and once as an inline background-color.
			htmlContent.append("    <table cellpadding=\"30\" cellspacing=\"0\" width=\"660\" bgcolor=\"" + emailTemplate.getValue("EMAILTEMPLATEPAGECOLOR") + "\" " +
									 "style=\"width: 660px; background-color:" + emailTemplate.getValue("EMAILTEMPLATEPAGECOLOR") + "\">");
			htmlContent.append("      <tr>");
			htmlContent.append("        <td style=\"padding: 30px\">");
			// Width 600 is the outer 660 minus 30 padding on each side. The background colour
			// comes from EMAILTEMPLATEBODYCOLOR, and the rest of the inline style is whatever
			// getBodyStyle returns, appended after the width.
			htmlContent.append("          <table cellspacing=\"0\" cellpadding=\"0\" width=\"600\" bgcolor=\"" + emailTemplate.getValue("EMAILTEMPLATEBODYCOLOR") + "\" " +
											 "style=\"width: 600px; " + emailTemplate.getBodyStyle() + "\">");
			htmlContent.append("            <tr>");
			htmlContent.append("              <td>");
			// The header row is always written, but the img tag appears only when the template
			// holds an image under EMAILTEMPLATEHEADERIMAGE. Its src comes from
			// getHeaderImageSource rather than from that image object.
			if(emailTemplate.getImage("EMAILTEMPLATEHEADERIMAGE") != null){
				htmlContent.append("			<img src=\"" + emailTemplate.getHeaderImageSource() + "\" />");
			}
			htmlContent.append("              </td>");
			htmlContent.append("            </tr>");
			//Change the Recipient guiding text here
			if (!"".equals(UtilString.escapeText(emailTemplate.getRecipientName(), "xml"))) {
				htmlContent.append("            <tr>");
				htmlContent.append("              <td style=\"padding-top: 10px; padding-left: 70px; " + emailTemplate.getFontStyle("EMAILTEMPLATESALUTATIONFONT") + "\">");
				// The greeting is formatted in the recipient's locale, not the sender's, and takes
				// the escaped name as its only argument.
				htmlContent.append(UtilString.getResourceString(emailTemplate.getRecipientLocale(), "mi.text.email.template.hi", new Object[] { UtilString.escapeText(emailTemplate.getRecipientName(), "xml") }));
				htmlContent.append("              </td>");
				htmlContent.append("            </tr>");
				htmlContent.append("            <tr>");
				htmlContent.append("              <td style=\"padding: 0 44px;\">");
				htmlContent.append("                <hr style=\"" + emailTemplate.getLineBreakStyle() + "\" />");
				htmlContent.append("              </td>");
				htmlContent.append("            </tr>");
			}
			//Change the Email subject here
			htmlContent.append("            <tr>");
			// A left padding of 70 lines the subject up with the salutation above, which also uses
			// padding-left 70.
			htmlContent.append("              <td style=\"padding: 20px 50px 0 70px; " + emailTemplate.getFontStyle("EMAILTEMPLATESUBJECTFONT") + "\">");
			htmlContent.append(emailTemplate.getEmailSubject()); // Returns the contents of the email's subject
			htmlContent.append("              </td>");
			htmlContent.append("            </tr>");
			//Email body and file attach body here
			htmlContent.append("            <tr>");
			// Both the height attribute and the CSS min-height are 380. This keeps the body area
			// at least that tall even when the message is short.
			htmlContent.append("              <td valign=\"top\" height=\"380\" style=\"min-height: 380px; padding: 20px 44px;\">");
			// The margin-left of 26 plus the cell's 44 horizontal padding gives 70, the same left
			// offset as the salutation and the subject.
			htmlContent.append("                <div style=\"margin-left: 26px; " + emailTemplate.getFontStyle("EMAILTEMPLATEBODYFONT") + "\">");
			htmlContent.append(emailTemplate.getEmailBody()); // Returns the contents of the email's body
			htmlContent.append("                </div>");
			// The attachment markup goes in its own relatively positioned div after the body text,
			// inside the same cell.
			htmlContent.append("                <div style=\"position: relative;\">");
			htmlContent.append(emailTemplate.getEmailHtmlAttachment());
			htmlContent.append("                </div>");
			htmlContent.append("              </td>");
			htmlContent.append("            </tr>");
			//Footer body here
			htmlContent.append("            <tr>");
			// The footer-top strip sets font size and line height to 1px, so the non-breaking
			// space adds almost no height. The strip's look therefore comes from
			// getFooterTopStyle, which is applied to both the cell and the inner div.
			htmlContent.append("              <td style=\"font-size: 1px; line-height: 1px; " + emailTemplate.getFooterTopStyle() + "\">");
			htmlContent.append("			       <div style=\"" + emailTemplate.getFooterTopStyle() + "\">&nbsp;</div>");
			htmlContent.append("              </td>");
			htmlContent.append("            </tr>");
			htmlContent.append("            <tr>");
			// The footer cell combines the template's footer style with the
			// EMAILTEMPLATEFOOTERFONT font style, and the 20px padding comes first in the style
			// string.
			htmlContent.append("              <td style=\"padding: 20px; " + emailTemplate.getFooterStyle() + " " + emailTemplate.getFontStyle("EMAILTEMPLATEFOOTERFONT") + "\">");
			htmlContent.append(emailTemplate.getFooterText());
			// The custom footer text is optional. A null value becomes empty, so xmlEscape still
			// receives a string and an empty margin-top div is still written.
			String footerText = emailTemplate.getValue("EMAILTEMPLATECUSTOMFOOTERTEXT"); 
			if (footerText == null) {
				footerText = "";
			}
			htmlContent.append("				   <div style=\"margin-top: 10px;\">");
			// The custom text is passed through xmlEscape, with false as the second argument,
			// before it is appended under the standard footer text.
			htmlContent.append(UtilString.xmlEscape(footerText, false));
			htmlContent.append("                </div>");
			htmlContent.append("              </td>");
			htmlContent.append("            </tr>");
			htmlContent.append("          </table>");
			htmlContent.append("        </td>");
			htmlContent.append("      </tr>");
			htmlContent.append("    </table>");
			htmlContent.append("  </body>");
		htmlContent.append("</html>");
		return htmlContent.toString();
	}
	
	//Generates email template
	public static String generateEmailTemplate(EmailTemplate emailTemplate) {
		// Passes a null URL and email mode false. The template's existing mode and URL are
		// therefore overwritten with those values, not left as they were.
		return generateEmailTemplate(emailTemplate, null, false); 
	}
	
	//Generates email template after setting the email mode and URL on it
	public static String generateEmailTemplate(EmailTemplate emailTemplate, String emailURL, boolean emailMode) {
		// Both setters run before rendering so that the getters used while building the HTML see
		// the new values. The template is changed in place and keeps these values after the call
		// returns.
		emailTemplate.setEmailMode(emailMode);
		emailTemplate.setYellowfinURL(emailURL);
		return generateEmailTemplateContent(emailTemplate);
	}
	
	/**
	 * Throws one global error naming whichever of the external host and the sender address is null
	 * or empty, and returns normally when both are present. For example, if both are missing,
	 * errorInfo is the host label, then ", ", then the email-address label. If only the email is
	 * missing, errorInfo is just the email-address label.
	 */
	public static void checkEmailUrlAndEmail(String externalURL, String email) throws ActionErrorsException {
		if (UtilString.isNullOrEmpty(externalURL) || UtilString.isNullOrEmpty(email)) {
			String errorInfo = "";
			if (UtilString.isNullOrEmpty(externalURL)){
				errorInfo = UtilString.getResourceString("mi.text.externalyellowfinhost");
			}	
			// The separator is added only when both values are missing, so a single missing item
			// is listed without a stray comma.
			if (UtilString.isNullOrEmpty(externalURL) && UtilString.isNullOrEmpty(email)){
				errorInfo += ", ";
			}
			if (UtilString.isNullOrEmpty(email)){
				errorInfo += UtilString.getResourceString("mi.text.notification.email.address");
			}	
			// errorInfo is passed as the argument of the error.process.email message.
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.email", errorInfo));
		}
	}
	
	/**
	 * Send an email to the user that has been given a new account
	 * @param entityId
	 * @param sessionUserId
	 * @param newUser
	 * @param locale
	 * @param embedLinks
	 * @throws ActionErrorsException
	 */
	public static void sendNewUserEmail(Integer entityId, Integer sessionUserId, PersonSearchBean newUser, Locale locale, boolean embedLinks) throws ActionErrorsException {
		ActionErrors actionErrors;
		String appName;
		String externalURL;
		OrgCache orgCache = null;
		// Any exception from OrgCache.getInstance is printed and turned into a generic
		// error.process global message. This step therefore fails only with ActionErrorsException.
		try {
			orgCache = OrgCache.getInstance();
		}
		catch(Exception e) {
			e.printStackTrace();
			actionErrors = new ActionErrors();
			actionErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
			throw new ActionErrorsException(actionErrors);
		}
		appName = orgCache.getAppName();
		// The external URL is looked up per entity. It is used three times: as a body argument, in
		// the validation check, and as an argument to sendEmailTemplate.
		externalURL = orgCache.getExternalURL(entityId);
		//Don't send an email if email notifications are disabled for this person
		if (!NotifUtil.isEmailNotificationEnabled(sessionUserId, newUser.getIpPerson(), NotifUtil.NotificationGroup.USER_SETTINGS)){
			return;
		}
		// Sender details belong to the session user, not the recipient. The second argument to
		// getEmailDisplayName is the app name, a space and the localised administrator label; for
		// an app named "Reports" it starts "Reports ".
		String emailAddress = NotifUtil.getEmailAddress(sessionUserId);
		String emailDisplayName = NotifUtil.getEmailDisplayName(sessionUserId, appName + " " + UtilString.getResourceString(locale, "mi.text.administrator"));
		// Validation runs before any subject or body text is formatted, so a missing URL or sender
		// address stops the send with an error.
		checkEmailUrlAndEmail(externalURL, emailAddress);
		String userName = newUser.getUsername();
		String password = newUser.getPassword();
		// The body resource receives five arguments in this order: app name, external URL, escaped
		// username, escaped password and sender address. The embedLinks flag is passed straight
		// through from the caller.
		ActionErrors errors = MIEmailTemplateProcess.sendEmailTemplate(
				sessionUserId, newUser.getEmailAddress(), newUser.getFullName(), 
				emailAddress, emailDisplayName, 
				UtilString.getResourceString(locale, "email.subject.newuser", new String[]{appName}), 
				UtilString.getResourceString(locale, "email.body.newuser", new String[]{appName, externalURL, UtilString.escapeText(userName, "xml"), UtilString.escapeText(password, "xml"), emailAddress}), 
				externalURL, locale, embedLinks
			);
		// sendEmailTemplate reports failure as a non-null ActionErrors rather than throwing.
		// Wrapping that result here means callers see every failure as ActionErrorsException.
		if (errors != null) {
			throw new ActionErrorsException(errors);
		}
	}
	
	public static void sendChangePasswordEmail(Integer entityId, Integer sessionUserId, PersonSearchBean newUser, Locale locale) throws ActionErrorsException{
		ActionErrors actionErrors;
		String appName;
		String externalURL;
		OrgCache orgCache = null;
		try {
			orgCache = OrgCache.getInstance();
		}
		catch(Exception e) {
			e.printStackTrace();
			actionErrors = new ActionErrors();
			actionErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
			throw new ActionErrorsException(actionErrors);
		}
		appName = orgCache.getAppName();
		externalURL = orgCache.getExternalURL(entityId);
		//Don't send an email if email notifications are disabled for this person
		if (!NotifUtil.isEmailNotificationEnabled(sessionUserId, newUser.getIpPerson(), NotifUtil.NotificationGroup.USER_SETTINGS)){
			return;
		}
		String emailAddress = NotifUtil.getEmailAddress(sessionUserId);
		String emailDisplayName = NotifUtil.getEmailDisplayName(sessionUserId, appName + " " + UtilString.getResourceString(locale, "mi.text.administrator"));
		checkEmailUrlAndEmail(externalURL, emailAddress);
		String userName = newUser.getUsername();
		String password = newUser.getPassword();
		// This is the same flow as sendNewUserEmail but with the change-password resource entries.
		// The final link flag is worked out here and is true only when the recipient has the
		// USERPROFILE function and lacks HIDEEXTLINKS.
		ActionErrors errors = MIEmailTemplateProcess.sendEmailTemplate(
				sessionUserId, newUser.getEmailAddress(), newUser.getFullName(), 
				emailAddress, emailDisplayName, 
				UtilString.getResourceString(locale, "email.subject.changepassword", new String[]{appName}), 
				UtilString.getResourceString(locale, "email.body.changepassword", new String[]{appName, externalURL, UtilString.escapeText(userName, "xml"), UtilString.escapeText(password, "xml"), emailAddress}), 
				externalURL, locale, 
				MIUserProcess.userHasFunction(newUser.getIpPerson(), "USERPROFILE") && !MIUserProcess.userHasFunction(newUser.getIpPerson(), "HIDEEXTLINKS")
			);
		if (errors != null) {
			throw new ActionErrorsException(errors);
		}
	}
	
	public static void sendDistributeDashboardEmail(Integer entityId, Integer sessionUserId, PersonSearchBean person, String dashboardName, String dashboardTitle,
			String dashboardDescription, Locale locale, String emailMessage) throws ActionErrorsException{
		ActionErrors actionErrors;
		String appName;
		String externalURL;
		OrgCache orgCache = null;
		try {
			orgCache = OrgCache.getInstance();
		}
		catch(Exception e) {
			e.printStackTrace();
			actionErrors = new ActionErrors();
			actionErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
			throw new ActionErrorsException(actionErrors);
		}
		appName = orgCache.getAppName();
		externalURL = orgCache.getExternalURL(entityId);
		//Don't send an email if email notifications are disabled for this person
		if (!NotifUtil.isEmailNotificationEnabled(sessionUserId, person.getIpPerson(), NotifUtil.NotificationGroup.CONTENT_DISTRIBUTION)){
			return;
		}
		String emailAddress = NotifUtil.getEmailAddress(sessionUserId);
		String emailDisplayName = NotifUtil.getEmailDisplayName(sessionUserId, appName + " " + UtilString.getResourceString(locale, "mi.text.administrator"));
		checkEmailUrlAndEmail(externalURL, emailAddress);
		// The subject takes no arguments. The body takes six, in this order: escaped title,
		// escaped description, dashboard name, app name, sender address and escaped message. The
		// order must match the placeholders in the resource entry.
		ActionErrors errors = MIEmailTemplateProcess.sendEmailTemplate(
				sessionUserId, person.getEmailAddress(), person.getFullName(), 
				emailAddress, emailDisplayName, 
				UtilString.getResourceString(locale, "email.subject.distributedashboard"), 
				UtilString.getResourceString(locale, "email.body.distributedashboard", new String[]{UtilString.escapeText(dashboardTitle, "xml"), UtilString.escapeText(dashboardDescription, "xml"), dashboardName, appName, emailAddress, UtilString.escapeText(emailMessage, "xml")}), 
				externalURL, locale, 
				MIUserProcess.userHasFunction(person.getIpPerson(), "USERPROFILE") && !MIUserProcess.userHasFunction(person.getIpPerson(), "HIDEEXTLINKS")
			);
		if (errors != null) {
			throw new ActionErrorsException(errors);
		}
	}
	
	public static void sendDistributeReportEmail(Integer entityId, Integer sessionUserId, PersonSearchBean person, String reportName, String reportTitle,
			String reportDescription, Locale locale, String emailMessage) throws ActionErrorsException{
		ActionErrors actionErrors;
		String appName;
		String externalURL;
		OrgCache orgCache = null;
		try {
			orgCache = OrgCache.getInstance();
		}
		catch(Exception e) {
			e.printStackTrace();
			actionErrors = new ActionErrors();
			actionErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
			throw new ActionErrorsException(actionErrors);
		}
		appName = orgCache.getAppName();
		externalURL = orgCache.getExternalURL(entityId);
		//Don't send an email if email notifications are disabled for this person
		if (!NotifUtil.isEmailNotificationEnabled(sessionUserId, person.getIpPerson(), NotifUtil.NotificationGroup.CONTENT_DISTRIBUTION)){
			return;
		}
		String emailAddress = NotifUtil.getEmailAddress(sessionUserId);
		String emailDisplayName = NotifUtil.getEmailDisplayName(sessionUserId, appName + " " + UtilString.getResourceString(locale, "mi.text.administrator"));
		checkEmailUrlAndEmail(externalURL, emailAddress);
		// The argument order differs from the dashboard email: the escaped message comes first,
		// then the escaped title, the escaped description and the report name. Neither the app
		// name nor the sender address is passed.
		ActionErrors errors = MIEmailTemplateProcess.sendEmailTemplate(
				sessionUserId, person.getEmailAddress(), person.getFullName(), 
				emailAddress, emailDisplayName, 
				UtilString.getResourceString(locale, "email.subject.distributereport"), 
				UtilString.getResourceString(locale, "email.body.distributereport", new String[]{UtilString.escapeText(emailMessage, "xml"), UtilString.escapeText(reportTitle, "xml"), UtilString.escapeText(reportDescription, "xml"), reportName}), 
				externalURL, locale, 
				MIUserProcess.userHasFunction(person.getIpPerson(), "USERPROFILE") && !MIUserProcess.userHasFunction(person.getIpPerson(), "HIDEEXTLINKS")
			);
		if (errors != null) {
			throw new ActionErrorsException(errors);
		}
	}
	
	public static void sendDistributeStoryboardEmail(Integer entityId, Integer sessionUserId, PersonSearchBean person, String storyboardName, String storyboardTitle,
			String storyboardDescription, Locale locale, String emailMessage) throws ActionErrorsException{
		ActionErrors actionErrors;
		String appName;
		String externalURL;
		OrgCache orgCache = null;
		try {
			orgCache = OrgCache.getInstance();
		}
		catch(Exception e) {
			e.printStackTrace();
			actionErrors = new ActionErrors();
			actionErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
			throw new ActionErrorsException(actionErrors);
		}
		appName = orgCache.getAppName();
		externalURL = orgCache.getExternalURL(entityId);
		//Don't send an email if email notifications are disabled for this person
		if (!NotifUtil.isEmailNotificationEnabled(sessionUserId, person.getIpPerson(), NotifUtil.NotificationGroup.CONTENT_DISTRIBUTION)){
			return;
		}
		String emailAddress = NotifUtil.getEmailAddress(sessionUserId);
		String emailDisplayName = NotifUtil.getEmailDisplayName(sessionUserId, appName + " " + UtilString.getResourceString(locale, "mi.text.administrator"));
		checkEmailUrlAndEmail(externalURL, emailAddress);
		// This uses the same four-argument layout as the report email, with the storyboard subject
		// and body resource entries and the storyboard name last.
		ActionErrors errors = MIEmailTemplateProcess.sendEmailTemplate(
				sessionUserId, person.getEmailAddress(), person.getFullName(), 
				emailAddress, emailDisplayName, 
				UtilString.getResourceString(locale, "email.subject.distributestoryboard"), 
				UtilString.getResourceString(locale, "email.body.distributestoryboard", new String[]{UtilString.escapeText(emailMessage, "xml"), UtilString.escapeText(storyboardTitle, "xml"), UtilString.escapeText(storyboardDescription, "xml"), storyboardName}), 
				externalURL, locale, 
				MIUserProcess.userHasFunction(person.getIpPerson(), "USERPROFILE") && !MIUserProcess.userHasFunction(person.getIpPerson(), "HIDEEXTLINKS")
			);
		if (errors != null) {
			throw new ActionErrorsException(errors);
		}
	}
	
	/**
	 * This generates an email to send to the user who is requesting a password reset 
	 * The email they recieve will contain their new password
	 * 
	 * @param entityId
	 * @param sessionUserId
	 * @param newUser
	 * @param locale
	 * @throws ActionErrorsException
	 */
	public static void sendPasswordResetEmail(Integer entityId, Integer sessionUserId, PersonSearchBean newUser, Locale locale) throws ActionErrorsException {
		ActionErrors actionErrors;
		String appName;
		String externalURL;
		OrgCache orgCache = null;
		try {
			orgCache = OrgCache.getInstance();
		}
		catch(Exception e) {
			e.printStackTrace();
			actionErrors = new ActionErrors();
			actionErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
			throw new ActionErrorsException(actionErrors);
		}
		appName = orgCache.getAppName();
		externalURL = orgCache.getExternalURL(entityId);
		//Don't send an email if email notifications are disabled for this person
		if (!NotifUtil.isEmailNotificationEnabled(sessionUserId, newUser.getIpPerson(), NotifUtil.NotificationGroup.USER_SETTINGS)){
			return;
		}
		String emailAddress = NotifUtil.getEmailAddress(sessionUserId);
		String emailDisplayName = NotifUtil.getEmailDisplayName(sessionUserId, appName + " " + UtilString.getResourceString(locale, "mi.text.administrator"));
		checkEmailUrlAndEmail(externalURL, emailAddress);
		// The body arguments are the app name, read again from orgCache, and the escaped password,
		// passed as an Object array. Unlike the new-user and change-password emails, the body gets
		// neither the URL nor the username.
		ActionErrors errors = MIEmailTemplateProcess.sendEmailTemplate(
				sessionUserId, newUser.getEmailAddress(), newUser.getFullName(), 
				emailAddress, emailDisplayName, 
				UtilString.getResourceString(locale, "mi.test.passwordsentsubject", new String[]{appName}), 
				UtilString.getResourceString(locale, "mi.test.passwordsentcontent", new Object[]{orgCache.getAppName(), UtilString.escapeText(newUser.getPassword(), "xml")}), 
				externalURL, locale, 
				MIUserProcess.userHasFunction(newUser.getIpPerson(), "USERPROFILE") && !MIUserProcess.userHasFunction(newUser.getIpPerson(), "HIDEEXTLINKS")
			);
		// A non-null result is rethrown unchanged, so the caller receives the exact errors that
		// sendEmailTemplate collected.
		if (errors != null) {
			throw new ActionErrorsException(errors);
		}
	}
	
}
