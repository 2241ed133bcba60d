package com.brinorix.mi.process;
import com.brinorix.data.PersonBean;
import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.SessionBean;
import com.brinorix.ip.data.PersonFavouriteBean;
import com.brinorix.ip.manager.IpContactManager;
import com.brinorix.manager.PersonManager;
import com.brinorix.mi.data.ReportAssociateBean;
import com.brinorix.mi.data.ReportBroadcastBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.data.StoryboardBean;
import com.brinorix.mi.models.PdfLayoutModelReportImpl;
import com.brinorix.mi.util.BinaryObject;
import com.brinorix.mi.util.BroadcastResult;
import com.brinorix.mi.util.BroadcastResultType;
import com.brinorix.mi.util.CSSInliner;
import com.brinorix.mi.util.EmailBroadcastResult;
import com.brinorix.mi.util.ReportBroadcastThreadCallback;
import com.brinorix.mi.util.StoryboardObject;
import com.brinorix.report.ReportContext;
import com.brinorix.report.ReportContextNonSessionImpl;
import com.brinorix.report.render.DocxReportRenderer;
import com.brinorix.report.render.XlsRenderer;
import com.brinorix.report.render.options.DocRenderOptions;
import com.brinorix.util.DBAction;
import com.brinorix.util.Email;
import com.brinorix.util.EmailAttachment;
import com.brinorix.util.LanguageInfo;
import com.brinorix.util.LanguageInfoImpl;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilString;
import com.brinorix.util.i4DateTime;
import com.brinorix.util.i4RequestRegistry;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.mail.MessagingException;
import javax.servlet.ServletContext;
import org.apache.log4j.Category;
import org.apache.log4j.Logger;

/**
 * Builds one broadcast email per recipient in the chosen format and sends it. After a send it
 * records an EMAIL event and, for known people, an INBOX favourite.
 */
public class ReportBroadcastProcess implements ReportBroadcastThreadCallback{
	
	static Category log = Logger.getLogger(ReportBroadcastProcess.class.getName());
	
	/**
	 * Either rc or storyboardObject must be given, because a null ipOrg is read from one of them.
	 * Only the PDF and LINK branches handle storyboards; the other formats read the report and its
	 * header. An unrecognised broadcast code returns null.
	 */
	@SuppressWarnings("deprecation")
	public static Email createBroadcastEmail(DBAction dba, ReportBroadcastBean broadcast, Integer ipOrg, ReportContext rc, PersonSearchBean thisRecipient, 
			String timezoneCode, PersonSearchBean recipientBeanFromField, ServletContext context, Integer context_IPOrg, String storyboardUrl,
			StoryboardObject storyboardObject) throws Exception{
		
		boolean isStoryboard = storyboardObject != null ? true : false;
		ReportWrapperBean report = null;
		if (rc!=null) {
			report = rc.getReport();
		}
		if (ipOrg == null) {
			if (isStoryboard) {
				ipOrg = storyboardObject.getStoryboardBean().getIpOrg();
			} else {
				ipOrg = report.getReportHeader().getIpOrg();
			}
		}
		PersonManager pm = new PersonManager();
		IpContactManager cm = new IpContactManager();
		SessionBean sb = new SessionBean();
		Date generatedDate = null;
		String timezone = null;
		PersonBean prsnbean = null;
		Integer preferredLanguage = null;
		Integer localeSet = null;
		LanguageInfo languageInfo;
		
		OrgCache cacheOrg = OrgCache.getInstance();
		String dateformat = cacheOrg.getOrgParm(ipOrg,"DATEFORMAT");
		// A missing or "SYSTEM" date format falls back to the context org's setting, but only when
		// that is a different org.
		if ((dateformat == null || "SYSTEM".equals(dateformat)) && !ipOrg.equals(context_IPOrg)) {
			dateformat = cacheOrg.getOrgParm(context_IPOrg,"DATEFORMAT");
		}
		SimpleDateFormat dateformatter = UtilString.makeFormatter("dd","MMM","yyyy",dateformat,""," ");
		generatedDate = i4DateTime.getCurrentDate(timezoneCode);
		// PERSON recipients use their own language. EMAIL recipients use the From person, or for
		// BROADCAST requests with no From person, the last modifier. Any other subject type gets
		// no preferred locale and multi-language off.
		if ("PERSON".equals(thisRecipient.getSubjectType()) && thisRecipient.getIpPerson() != null) {
			preferredLanguage = thisRecipient.getIpPerson();
			prsnbean = pm.selectPersonPS(dba, thisRecipient.getIpPerson());
			boolean ml = TranslationProcess.getMultiLanguage(ipOrg);
			String preferredLanguageLocaleCode = TranslationProcess.getPreferredLanguage(thisRecipient.getIpPerson());
			languageInfo = new LanguageInfoImpl(preferredLanguageLocaleCode,ml);
		} else if ("EMAIL".equals(thisRecipient.getSubjectType())) {
			preferredLanguage = recipientBeanFromField.getIpPerson();
			if (preferredLanguage == null) {
				if ("BROADCAST".equals(broadcast.getRequestTypeCode())) {
					preferredLanguage = broadcast.getIpLastModifier();
				}
			}
			boolean ml = TranslationProcess.getMultiLanguage(ipOrg);
			String preferredLanguageLocaleCode = TranslationProcess.getPreferredLanguage(preferredLanguage);
			languageInfo = new LanguageInfoImpl(preferredLanguageLocaleCode,ml);
		} else {
			languageInfo = new LanguageInfoImpl(null,false);
		}
		
		// Only PERSON recipients load a person bean, so other recipients get a null timezone and a
		// session bean with no person.
		if (prsnbean != null) {
			timezone = prsnbean.getLocalTimeZoneCode();
		}
		sb.setPrsnBean(prsnbean);
		// Only PERSON recipients without an address are looked up; the list holds just this
		// recipient.
		if (thisRecipient.getEmailAddress() == null && "PERSON".equals(thisRecipient.getSubjectType())) {
			//need to load the persons email address
			ArrayList<PersonSearchBean> selectPersonSearch = new ArrayList<PersonSearchBean>();
			selectPersonSearch.add(thisRecipient);
			pm.loadFullNames(dba, selectPersonSearch);
			cm.loadEmailAddresses(dba, selectPersonSearch);
		}
		
		// Without a person id, the recipient is identified by the id chosen for language above
		// (From person or last modifier), which may also be null.
		Integer recipientsPerson;
		if (thisRecipient.getIpPerson() == null) {
			recipientsPerson = preferredLanguage;
		} else {
			recipientsPerson = thisRecipient.getIpPerson();
		}
		ReportContext formattingReportContext = new ReportContextNonSessionImpl(report,null,ReportRunner.RunMode.Broadcast,context_IPOrg,ipOrg,preferredLanguage,thisRecipient.getSubjectType(),recipientsPerson,languageInfo,timezone);
		// The profile link is offered only when the recipient has USERPROFILE and lacks
		// HIDEEXTLINKS.
		boolean allowUserProfileOnWeb = MIUserProcess.userHasFunction(dba, thisRecipient.getIpPerson(), "USERPROFILE") && !MIUserProcess.userHasFunction(dba, thisRecipient.getIpPerson(), "HIDEEXTLINKS");
		if ("HTML".equals(broadcast.getBroadcastCode())) {
			Map<String,BinaryObject> availableChartSvgImages = new HashMap<String,BinaryObject>();
			// SSRS report images go in first. Later puts with the same key replace them: embedded
			// images, then co-displayed child images.
			if ("SSRS".equals(report.getReportHeader().getActionFamilyCode())) {
				availableChartSvgImages.putAll(report.getImages());
			}
			String reportAsHTML = MIReportGeneratorProcess.generateBroadcastReportEmailHtml(formattingReportContext, broadcast);
			int initialLength = reportAsHTML.length();
			//make styles inline
			String stylesInlined = CSSInliner.inlineStyles(reportAsHTML);
			//log how much css inlining changed the size of the html string
			int finalLength = stylesInlined.length();
			if (finalLength > initialLength) {
				// Integer percentage, rounded down: 1000 chars growing to 1250 logs 25%. Equal
				// lengths log nothing.
				log.debug("Inlining css increased html size by " + 100*(finalLength-initialLength)/initialLength + "%");
			} else if (finalLength < initialLength) {
				log.debug("Inlining css decreased html size by " + 100*(initialLength-finalLength)/initialLength + "%");
			}
			reportAsHTML = stylesInlined;
			TranslationProcess.getLocaleForUser(ipOrg, thisRecipient.getIpPerson());
			for (BinaryObject svgBinary : (Collection<BinaryObject>) (Collection) formattingReportContext.getEmbeddedImages()) {
				availableChartSvgImages.put(svgBinary.getUniqueKey(), svgBinary);
			}

			// Co-display children missing from the related-reports map are skipped, not treated as
			// errors.
			for (ReportAssociateBean rab : report.getRabList()) {
				if ("CODISPLAY".equals(rab.getRltshpTypeCode()) 
						|| "CODISPLAYFILTER".equals(rab.getRltshpTypeCode())) {
					ReportWrapperBean childReport = (ReportWrapperBean) report.getRelatedReports().get(rab.getChildReportId());
					if (childReport == null) {
						continue;
					}
					availableChartSvgImages.putAll(childReport.getImages());
				}
			}
			
			Email currentEmail = MIEmailTemplateProcess.generateEmailObject(ipOrg,thisRecipient.getEmailAddress(),thisRecipient.getFullName(),
					recipientBeanFromField.getEmailAddress(),recipientBeanFromField.getFullName(),broadcast.getSubjectLine(), 
					buildBroadcastBody(broadcast,ipOrg, report, languageInfo.getPreferredLanguageLocale()), reportAsHTML, cacheOrg.getExternalURL(context_IPOrg), languageInfo.getPreferredLanguageLocale(), allowUserProfileOnWeb);
			String contentId = null;
			String fileName = null;
			// Each collected image becomes an inline resource under its key. The map has already
			// collapsed duplicate keys, so each key is attached once.
			for (String imageKey : availableChartSvgImages.keySet()) {
				BinaryObject rchlBin = (BinaryObject)availableChartSvgImages.get(imageKey);
				EmailAttachment resourceBin = EmailAttachment.createByteArrayAttachment(imageKey,rchlBin.getMimeType(),(byte[]) rchlBin.getBinaryData());
				currentEmail.addResource(resourceBin,imageKey.toString(),"http://localhost/"+imageKey);
			}
			return currentEmail;
		}
		else if ("PDF".equals(broadcast.getBroadcastCode())) {
			byte[] pdf = null;
			// The storyboard PDF takes its session from the current request registry, so this path
			// needs a request-bound session.
			if (isStoryboard) {
				pdf = null;
				SessionBean sesBean = (SessionBean)i4RequestRegistry.getInstance().getCurrentSession().getAttribute("SessionData");
				pdf = new StoryboardProcess().exportPdf(false, null, sesBean, storyboardObject, true);
			} else {
				MIReportProcess rp = new MIReportProcess();
				pdf = rp.exportPdfBroadcast(formattingReportContext, dba);
			}
			Email currentEmail = null;
			String bodyHTML = null;
			// Storyboards send the broadcast body text escaped as HTML instead of the report-based
			// body.
			if (isStoryboard) {
				bodyHTML = UtilString.makeHtmlSafe(broadcast.getBodyText(),true);
			} else {
				bodyHTML = buildBroadcastBody(broadcast,ipOrg, report, languageInfo.getPreferredLanguageLocale());
			}
			currentEmail = MIEmailTemplateProcess.generateEmailObject(ipOrg,thisRecipient.getEmailAddress(),thisRecipient.getFullName(),
					recipientBeanFromField.getEmailAddress(),recipientBeanFromField.getFullName(),broadcast.getSubjectLine(), 
					bodyHTML, cacheOrg.getExternalURL(context_IPOrg),languageInfo.getPreferredLanguageLocale(), allowUserProfileOnWeb);
			EmailAttachment pdfAtt = null;
			String attIdentifier = null;
			if (isStoryboard) {
				// Storyboard attachments use the title alone. Report attachments add the
				// generation date in the given timezone, e.g. "Sales - 03 Mar 2021.pdf" for a dd
				// MMM yyyy format.
				attIdentifier = storyboardObject.getStoryboardBean().getTitle() + ".pdf";
			} else {
				attIdentifier = report.getReportHeader().getReportName() + " - " + dateformatter.format(generatedDate) + ".pdf";
			}
			pdfAtt = EmailAttachment.createByteArrayAttachment(attIdentifier,"application/pdf",pdf);
			currentEmail.addAttachment(pdfAtt);
			return currentEmail;
		}
		else if ("CSV".equals(broadcast.getBroadcastCode())) {
			byte[] csv = MIReportProcess.renderCsv(formattingReportContext);
			
			EmailAttachment csvAtt = null;
			String attIdentifier = null;
			attIdentifier = report.getReportHeader().getReportName() + " - " + dateformatter.format(generatedDate) + ".csv";
			Email currentEmail = MIEmailTemplateProcess.generateEmailObject(ipOrg,thisRecipient.getEmailAddress(),thisRecipient.getFullName(),
					recipientBeanFromField.getEmailAddress(),recipientBeanFromField.getFullName(),broadcast.getSubjectLine(), 
					buildBroadcastBody(broadcast,ipOrg, report, languageInfo.getPreferredLanguageLocale()), cacheOrg.getExternalURL(context_IPOrg), languageInfo.getPreferredLanguageLocale(), allowUserProfileOnWeb);
			csvAtt = EmailAttachment.createByteArrayAttachment(attIdentifier,"text/comma-separated-values",csv);
			currentEmail.addAttachment(csvAtt);
			return currentEmail;
		}
		else if ("XLS".equals(broadcast.getBroadcastCode())) {
			byte[] xls = XlsRenderer.render(formattingReportContext);
			
			EmailAttachment xlsAtt = null;
			String attIdentifier = null;
			attIdentifier = report.getReportHeader().getReportName() + " - " + dateformatter.format(generatedDate) + ".xlsx";
			Email currentEmail = MIEmailTemplateProcess.generateEmailObject(ipOrg,thisRecipient.getEmailAddress(),thisRecipient.getFullName(),
					recipientBeanFromField.getEmailAddress(),recipientBeanFromField.getFullName(),broadcast.getSubjectLine(), 
					buildBroadcastBody(broadcast,ipOrg, report, languageInfo.getPreferredLanguageLocale()), cacheOrg.getExternalURL(context_IPOrg), languageInfo.getPreferredLanguageLocale(), allowUserProfileOnWeb);
			xlsAtt = EmailAttachment.createByteArrayAttachment(attIdentifier,"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",xls);
			currentEmail.addAttachment(xlsAtt);
			return currentEmail;
		}

		else if ("DOC".equals(broadcast.getBroadcastCode())) {
			DocxReportRenderer docRenderer = new DocxReportRenderer(formattingReportContext,new DocRenderOptions(),new PdfLayoutModelReportImpl(formattingReportContext,null,true),true);
			byte[] doc = docRenderer.renderReport();
			
			EmailAttachment docAtt = null;
			String attIdentifier = null;
			attIdentifier = report.getReportHeader().getReportName() + " - " + dateformatter.format(generatedDate) + ".docx";
			Email currentEmail = MIEmailTemplateProcess.generateEmailObject(ipOrg,thisRecipient.getEmailAddress(),thisRecipient.getFullName(),
					recipientBeanFromField.getEmailAddress(),recipientBeanFromField.getFullName(),broadcast.getSubjectLine(), 
					buildBroadcastBody(broadcast,ipOrg, report, languageInfo.getPreferredLanguageLocale()), cacheOrg.getExternalURL(context_IPOrg), languageInfo.getPreferredLanguageLocale(), allowUserProfileOnWeb);
			docAtt = EmailAttachment.createByteArrayAttachment(attIdentifier,"application/vnd.openxmlformats-officedocument.wordprocessingml.document",doc);
			currentEmail.addAttachment(docAtt);
			return currentEmail;
		}
		else if ("TXT".equals(broadcast.getBroadcastCode())) {
			byte[] txt = MIReportProcess.renderText(formattingReportContext);
			
			EmailAttachment txtAtt = null;
			String attIdentifier = null;
			attIdentifier = report.getReportHeader().getReportName() + " - " + dateformatter.format(generatedDate) + ".txt";
			Email currentEmail = MIEmailTemplateProcess.generateEmailObject(ipOrg,thisRecipient.getEmailAddress(),thisRecipient.getFullName(),
					recipientBeanFromField.getEmailAddress(),recipientBeanFromField.getFullName(),broadcast.getSubjectLine(), 
					buildBroadcastBody(broadcast,ipOrg, report, languageInfo.getPreferredLanguageLocale()), cacheOrg.getExternalURL(context_IPOrg), languageInfo.getPreferredLanguageLocale(), allowUserProfileOnWeb);
			// Text output is labelled with the same MIME type as CSV.
			txtAtt = EmailAttachment.createByteArrayAttachment(attIdentifier,"text/comma-separated-values",txt);
			currentEmail.addAttachment(txtAtt);
			return currentEmail;
		}
		else if ("LINK".equals(broadcast.getBroadcastCode())) {
			// LINK uses the locale from the user's settings, not languageInfo. The report body is
			// left out for storyboards, so the email holds only the link.
			Locale sbLocale = TranslationProcess.getLocaleForUser(ipOrg, thisRecipient.getIpPerson());
			StringBuffer emailSb = new StringBuffer();
			if (!isStoryboard) {
				emailSb.append("<p>");
				emailSb.append(buildBroadcastBody(broadcast,ipOrg, report, sbLocale));
				emailSb.append("</p>");
			}
			emailSb.append("<p><a href=\"");
			// Only the href value is XML-escaped; the link text is appended as given.
			emailSb.append(UtilString.xmlEscape(storyboardUrl,true));
			emailSb.append("\">");
			emailSb.append(storyboardUrl);
			emailSb.append("</a></p>");
			Email currentEmail = MIEmailTemplateProcess.generateEmailObject(ipOrg,thisRecipient.getEmailAddress(),thisRecipient.getFullName(),
					recipientBeanFromField.getEmailAddress(),recipientBeanFromField.getFullName(),broadcast.getSubjectLine(), 
					emailSb.toString(), cacheOrg.getExternalURL(context_IPOrg), sbLocale, allowUserProfileOnWeb);
			return currentEmail;
		}
		// Reached only for a broadcast code none of the branches handles.
		return null;
	}

	/**
	 * Report send: passes no storyboard, so the report drives the event and favourite.
	 */
	private static BroadcastResult sendReportBroadcastEmail(Email currentEmail, DBAction dba, ReportWrapperBean report, PersonSearchBean recipient, 
			PersonSearchBean dbapsb, ReportBroadcastBean broadcast, Integer ipTextEntity){
		return sendBroadcastEmail(currentEmail, dba, report, recipient, dbapsb, broadcast, ipTextEntity, null);
	}

	/**
	 * Storyboard send: passes no report, so the storyboard drives the event and favourite.
	 */
	private static BroadcastResult sendStoryboardBroadcastEmail(Email currentEmail, DBAction dba, StoryboardBean storyboard, PersonSearchBean recipient,
			PersonSearchBean dbapsb, ReportBroadcastBean broadcast, Integer ipTextEntity){
		return sendBroadcastEmail(currentEmail, dba, null, recipient, dbapsb, broadcast, ipTextEntity, storyboard);
	}	
	
	/**
	 * Never throws. Every failure is returned as a result with the recipient. recipient and dbapsb
	 * must be non-null, because both are read after the send. A failure after the mail has gone
	 * out (event, favourite, missing text entity) is still reported as OTHER_ERROR.
	 */
	public static BroadcastResult sendBroadcastEmail(Email currentEmail, DBAction dba, ReportWrapperBean report, PersonSearchBean recipient, 
			PersonSearchBean dbapsb, ReportBroadcastBean broadcast, Integer ipTextEntity, StoryboardBean storyboardBean){
		try {
			StringBuilder log_sb = new StringBuilder("About to email ");
			if (storyboardBean != null) {
				log_sb.append("STORYBOARD (").append(storyboardBean.getStoryboardId()).append(") to ");
			} else if (report != null){
				log_sb.append("REPORT (").append(report.getReportId()).append(") to ");
			}
			if (recipient != null) {
				log_sb.append(recipient.getEmailAddress());
			}
			log.info(log_sb);
			//send email
			currentEmail.send();
			// When both are given, the storyboard takes precedence over the report.
			boolean isStoryboard = false;
			String favpicturecode = null;
			String modtype = null;
			Integer instanceId = null;
			Integer organisationId = null;
			String browserType = null;
			if (storyboardBean != null) {
				isStoryboard = true;
				modtype = "STORYBOARD";
				instanceId = storyboardBean.getStoryboardId();
				organisationId = storyboardBean.getIpOrg();
				browserType = storyboardBean.getOwnerTypeCode();
			} else {
				isStoryboard = false;
				modtype = "REPORT";
				instanceId = report.getReportHeader().getReportId();
				organisationId = report.getReportHeader().getIpOrg();
				browserType = report.getReportHeader().getExternalAccessCode();
			}

			//add event
			Map<String,String> paramsMap = new HashMap<String,String>();
			paramsMap.put("recipient1", recipient.getEmailAddress());
			paramsMap.put("subject", broadcast.getSubjectLine());
			paramsMap.put("message", broadcast.getBodyText());
			// The event always records the sender, dbapsb, and uses the content id for both id
			// arguments.
			MIReportProcess.createEvent(dba, modtype, "EMAIL", paramsMap, dbapsb.getIpPerson(), instanceId, organisationId, instanceId);
			//add to favourites for logged on users
			if (recipient.getIpPerson() != null) {
				PersonFavouriteBean pfbean = new PersonFavouriteBean();
				pfbean.setIpPerson(recipient.getIpPerson());
				pfbean.setContentTypeCode(modtype);
				pfbean.setContentId(instanceId);
				pfbean.setFavouriteTypeCode("INBOX");
				pfbean.setPortletStatusCode("UNREAD");
				pfbean.setStartDate(i4DateTime.getCurrentDate("GMT"));
				pfbean.setStartTimestamp(new Timestamp(System.currentTimeMillis()));
				// Scheduled broadcasts and subscriptions credit the favourite to the broadcast id
				// rather than to a person.
				if ("BROADCAST".equals(broadcast.getRequestTypeCode()) || "SUBSCRIBE".equals(broadcast.getRequestTypeCode())) {
					pfbean.setCreateByCode(broadcast.getRequestTypeCode());
					pfbean.setCreatorId(broadcast.getBroadcastId());
					pfbean.setInstanceId(null);
					//broadcasts with a delivery rule are marked as alerts
					if (!"NO".equals(broadcast.getDeliveryRuleTypeCode()) && broadcast.getDeliveryRuleTypeCode() != null) {
						pfbean.setWidthCode("ALERT");
					}
				} else {
					// Ad hoc shares of PERSONAL reports favourite only recipients on the private
					// access list. Storyboards and other reports always count as accessible.
					boolean hasAccess = true;
					if (!isStoryboard && "PERSONAL".equals(browserType)) {
						hasAccess = false;
						Collection<PersonSearchBean> personalAccess = MIReportProcess.getPrivateReportAccessList(dba, report.getReportHeader(), null, null);
						for (PersonSearchBean personSearchBean : personalAccess) {
							if (personSearchBean.getIpPerson().equals(recipient.getIpPerson())) {
								hasAccess = true;
								break;
							}
						}
					}
					if (hasAccess) {
						pfbean.setCreateByCode("SHARE");
						pfbean.setCreatorId(dbapsb.getIpPerson());
						// Ad hoc shares must carry the saved text entity. Without it the exception
						// becomes OTHER_ERROR even though the email was sent.
						if (ipTextEntity == null) {
							throw new Exception("Failed to Save Text Entity for adhoc email");
						}
						pfbean.setTextEntityId(ipTextEntity);
					} else {
						//recipient has no access to the personal report - so don't add to favourites either
						return new EmailBroadcastResult(BroadcastResultType.SENT,recipient);
					}
				}
				// An existing matching favourite is left alone, so repeat sends do not create
				// duplicates.
				Object existingFav = MIReportProcess.loadPersonFavourite(dba, pfbean);
				if (existingFav == null) {
					MIReportProcess.savePersonFavourite(null, pfbean, null, false);
				}
			}
			return new EmailBroadcastResult(BroadcastResultType.SENT,recipient);
		}  catch (javax.mail.MessagingException me) {
			me.printStackTrace();
			Exception exception = me; 
			Exception unknownHostException = null;
			//search for nested messaging exception for unknownHostException
			while (exception != null) {
				if (exception instanceof java.net.UnknownHostException) {
					unknownHostException = exception;
					break;
				}
				if (!(exception instanceof javax.mail.MessagingException)) {
					break;
				}
				exception = ((MessagingException) exception).getNextException();
			}
			if (unknownHostException != null) {
				String failmsg = "Unknown Host: " + unknownHostException.getMessage();
				log.info("Email failed: " + failmsg);
				return new EmailBroadcastResult(BroadcastResultType.SMTP_UNKNOWN_HOST_ERROR, null, failmsg, recipient);
			}
			String failmsg = me.getMessage();
			// getMessage can be null, so toString keeps the result message non-empty.
			if (failmsg == null) failmsg = me.toString();
			log.info("Email failed: " + failmsg);
			return new EmailBroadcastResult(BroadcastResultType.SMTP_ERROR, null, failmsg, recipient);
		} catch (Exception e) {
			log.info("Email failed: " + e);
			e.printStackTrace();
			String failmsg = e.getMessage();
			if (failmsg == null) failmsg = e.toString();
			return new EmailBroadcastResult(BroadcastResultType.OTHER_ERROR, null, failmsg, recipient);
		}
	}
}
