package com.brinorix.mi.timeline;

import com.brinorix.content.data.DocumentItemDisplayBean;
import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.SessionBean;
import com.brinorix.data.TextEntityBean;
import com.brinorix.mi.data.DecisionResponseBean;
import com.brinorix.mi.data.ReportDefinitionBean;
import com.brinorix.mi.data.ReportGroupBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportInstanceBean;
import com.brinorix.mi.data.StoryboardBean;
import com.brinorix.mi.models.activityStream.ActivityCommentModel;
import com.brinorix.mi.models.timeline.CommentAttachmentModel;
import com.brinorix.mi.process.BookmarkProcess;
import com.brinorix.mi.process.DiscussionProcess;
import com.brinorix.mi.process.MIUserProcess;
import com.brinorix.mi.process.StoryboardProcess;
import com.brinorix.mi.timeline.content.CommentItem;
import com.brinorix.mi.timeline.content.CommentThreadItem;
import com.brinorix.mi.timeline.content.DecisionCommentItem;
import com.brinorix.mi.timeline.content.TimelineContentItem;
import com.brinorix.mi.timeline.content.TimelineContentItemJSP;
import com.brinorix.mi.timeline.content.TimelineSearchContext;
import com.brinorix.mi.timeline.content.discussion.DiscussionGroupMember;
import com.brinorix.mi.timeline.content.user.ConnectedUser;
import com.brinorix.mi.timeline.process.ConnectionsLoadProcess;
import com.brinorix.mi.timeline.process.ConnectionsSaveProcess;
import com.brinorix.mi.util.ReportDefinitionCache;
import com.brinorix.mi.util.ReportThumbnailCache;
import com.brinorix.mi.util.TranslationCache;
import com.brinorix.mi.web.form.DashboardTabForm;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.mi.web.form.TimelineForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.DSTCache;
import com.brinorix.util.LanguageInfo;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilComparator;
import com.brinorix.util.UtilInteger;
import com.brinorix.util.UtilString;
import com.brinorix.util.i4DateTime;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * TimelineUtil
 * 
 * Utility class used by Timeline code
 * 
 */
public class TimelineUtil {

	private static final String versionId = "$Id: TimelineUtil.java,v 1.15 2013/10/09 23:51:28 devuser Exp $";
	private static final Logger logger = Logger.getLogger(TimelineUtil.class.getName());

	/**
	 * Returns the Timeline page url for the given person id, or null if
	 * timeline is not viewable by current user
	 * 
	 * @param ipPerson
	 * @param form
	 * @return
	 */
	public static String getUserUrl(Integer ipPerson, TimelineForm form) {
		boolean canView = false;
		PersonSearchBean psb = form.getPersonMap().get(ipPerson);
		if (psb != null && psb.isCanViewTimeline()) {
			canView = true;
		}
		if (canView) {
			String url = "javascript:on_submit('viewUserTimeline', '" + ipPerson + "');";
			return url;
		} else {
			return null;
		}
	}

	/**
	 * Formats date into a String.
	 * 
	 * Example output: Jun 3 at 4:17 pm Nov 25, 2011 at 8:48 pm Yesterday, at
	 * 10:56 pm Today at 1:25 am
	 * 
	 * @param date
	 * @param sb
	 *            - Session Bean
	 * @param isTimeline
	 *            - Flag indicating the time of day should be appended.
	 * @return - String representation
	 */
	public static String getTimestampString(Date date, SessionBean sb, boolean isTimeline) {
		Date todaysDate = null;
		Date ydaysDate = null;

		String userTimeZoneCode = sb.getUserLocalTimeZoneCode();
		TimeZone tz = TimeZone.getTimeZone(DSTCache.getJavaTimeZoneID(userTimeZoneCode));

		// use an internal Java format as template to determine timestamp string
		// -- timeline articles use user time zone
		String newdate = null;
		if (i4DateTime.isToday(userTimeZoneCode, date)) {
			newdate = UtilString.getResourceString("mi.text.timeline.time.today");
		} else if (i4DateTime.isYesterday(userTimeZoneCode, date)) {
			/** Date is yesterday **/
			newdate = UtilString.getResourceString("mi.text.timeline.time.yesterday");
		} else {
			// date is neither today, nor yesterday
			Date threeMonthsAgo;
			// Get today's date.
			Calendar now = new GregorianCalendar(tz);
			// calculate three months ago date.
			now.add(Calendar.MONTH, -3);
			threeMonthsAgo = now.getTime();

			// If the article is created in last three months format like 'Jun
			// 3'
			// else include the year.
			if (threeMonthsAgo.before(date)) {
				SimpleDateFormat df = new SimpleDateFormat("MMM d");
				df.setTimeZone(tz);
				newdate = df.format(date);
			} else {
				// Sep 5, 2011
				SimpleDateFormat df = new SimpleDateFormat("MMM d, yyyy" + (isTimeline ? "," : ""));
				df.setTimeZone(tz);
				newdate = df.format(date);
			}
		}

		// format time to local time zone (am/pm)
		String time = null;
		if (isTimeline) {
			SimpleDateFormat df = new SimpleDateFormat("h:mm a");
			df.setTimeZone(tz);
			// Lowercased so "4:17 PM" reads "4:17 pm", matching the documented output.
			time = df.format(date).toLowerCase();
			newdate = UtilString.getResourceString("mi.text.timeline.time.timestamp", new Object[] { newdate, time });
		}

		return newdate;
	}

	/**
	 * Determines if the current user has a pending Connection with the user
	 * 
	 * @param ipPerson
	 *            the user that you are checking the connection status
	 * @param tf
	 *            form
	 * 
	 * @return true if the user has a pending connection with the user,
	 *         otherwise false.
	 */
	public static boolean isPendingConnection(Integer ipPerson, TimelineForm tf) {
		// The subject of the timeline is never reported as connected to itself.
		if (tf.getSubjectIpPerson().equals(ipPerson)) {
			return false;
		}

		for (ConnectedUser cu : tf.getConnectionList()) {
			if (cu.getPfb().getContentId().equals(ipPerson)) {
				// Any other status, including null, counts as an established connection in
				// isConnectedToUser.
				if ("PENDING".equals(cu.getPfb().getPortletStatusCode())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Determines if the current user has a Connection with the user
	 * 
	 * @param ipPerson
	 *            the user that you are checking the connection status
	 * @param tf
	 *            form
	 * 
	 * @return true if the user has a connection with the user, otherwise false.
	 */
	public static boolean isConnectedToUser(Integer ipPerson, TimelineForm tf) {
		if (tf.getSubjectIpPerson().equals(ipPerson)) {
			return false;
		}

		for (ConnectedUser cu : tf.getConnectionList()) {
			if (cu.getPfb().getContentId().equals(ipPerson)) {
				if (!"PENDING".equals(cu.getPfb().getPortletStatusCode())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Get the number of distinct members who posted in the current discussion.
	 * 
	 * @param tf
	 * @return
	 */
	public static int getDiscussionParticipatingMemberCount(TimelineForm tf) {
		if (null != tf && null != tf.getDiscussionThreadMap()) {
			return getDiscussionParticipatingMemberCount(tf.getDiscussionThreadMap().values());
		}

		return 0;
	}

	public static int getDiscussionParticipatingMemberCount(Collection<CommentThreadItem> discussions) {
		// The set removes duplicates so a member with several threads is counted once; an empty or
		// null collection gives 0.
		Set<Integer> uniqueMembers = new HashSet<Integer>();

		if (null != discussions) {
			for (CommentThreadItem item : discussions) {
				uniqueMembers.add(item.getSourceIpPerson());
			}
		}

		return uniqueMembers.size();
	}

	/**
	 * Get jsp name for the item.
	 */
	public static String getContentItemJSP(Object object) {

		if (null != object) {
			// Defaults to the class's simple name, e.g. CommentItem gives "CommentItem.jsp"; a
			// non-empty JSPName in the annotation overrides it.
			String jsp = object.getClass().getSimpleName() + ".jsp";

			if (object.getClass().isAnnotationPresent(TimelineContentItemJSP.class)) {
				TimelineContentItemJSP anno = object.getClass().getAnnotation(
						TimelineContentItemJSP.class);
				if (!UtilString.isNullOrEmpty(anno.JSPName())) {
					jsp = anno.JSPName() + ".jsp";
				}
			}

			return jsp;
		}
		return null;
	}

	public static int getDiscussionSubscribedMemberCount(TimelineForm tf) {
		int count = 0;

		for (DiscussionGroupMember member : tf.getDiscussionPersonList()) {
			// Members whose membership is still pending are not counted as subscribed.
			if ("PENDING".equals(member.getPfb().getPortletStatusCode())) {
				continue;
			}

			count++;
		}

		return count;

	}

	/**
	 * Convenience function to add a connection and refresh the list of
	 * connections for the Timeline form
	 * 
	 * @param ipPerson
	 * @param tf
	 *            - may be null if form is not present or currently N/A
	 * @param sb
	 * 
	 * @return An ActionErrors object if errors were encountered, otherwise null
	 * @throws ActionErrorsException
	 */
	public static ActionErrors addConnection(Integer ipPerson, TimelineForm tf, SessionBean sb)
			throws ActionErrorsException {
		ActionErrors ae;

		// The connection is saved before anything else, so no email is sent and no list is
		// refreshed if saving fails.
		ae = ConnectionsSaveProcess.addConnection(sb, ipPerson);
		if (ae != null) {
			return ae;
		}

		Map<String, String> updateParams = new HashMap<String, String>();
		Map<String, String> prefs = new HashMap<String, String>();
		// Preferences are those of the current user, who is the sender of the new-connection
		// email.
		ae = MIUserProcess.loadUserPreferences(null, sb.getPrsnBean().getIpPerson(), null, prefs);
		if (ae != null) {
			return ae;
		}
		updateParams.put("USERDESCRIPTION", prefs.get("USERDESCRIPTION"));
		updateParams.put("JOBTITLE", prefs.get("JOBTITLE"));
		String url = null;
		try {
			url = OrgCache.getInstance().getExternalURL(sb.getOrgBean().getIpOrg());
		} catch (Exception e) {
			// A failed external URL lookup leaves an empty link instead of stopping the email.
			url = "";
		}

		updateParams.put("EXTERNALURL", url);

		DiscussionProcess.sendUpdateEmail(null, ipPerson, sb.getOrgBean().getIpOrg(), "NEWCONNECTION", sb
				.getPrsnBean().getFormattedFullName(), sb.getOrgBean().getIpOrg(), updateParams, null);

		if (tf != null) {
			ConnectionsLoadProcess.loadConnections(tf, sb);

			List<ConnectedUser> cuConnectionSearchList = tf.getConnectionSearchResultsList();
			// remove newly connected user from search list.
			for (int i = cuConnectionSearchList.size() - 1; i >= 0; i--) {
				if (ipPerson.equals((cuConnectionSearchList.get(i)).getPsb().getIpPerson())) {
					cuConnectionSearchList.remove(i);
				}
			}

			List<ConnectedUser> cuConnectionSuggestList = tf.getConnectionSuggestList();
			// remove newly connected user from suggest list.
			for (int i = cuConnectionSuggestList.size() - 1; i >= 0; i--) {
				if (ipPerson.equals((cuConnectionSuggestList.get(i)).getPsb().getIpPerson())) {
					cuConnectionSuggestList.remove(i);
				}
			}
		}

		// Always null here, because every earlier error has already returned.
		return ae;

	}

	/**
	 * Convenience function to delete a connection and refresh the list of
	 * connections for the Timeline form
	 * 
	 * @param ipPerson
	 * @param tf
	 *            - may be null if form is not present or currently N/A
	 * @param sb
	 * @return An ActionErrors object if errors were encountered, otherwise null
	 */
	public static ActionErrors deleteConnection(Integer ipPerson, TimelineForm tf, SessionBean sb) {
		ActionErrors ae;

		ae = ConnectionsSaveProcess.deleteConnection(tf, sb, ipPerson);
		if (ae != null) {
			return ae;
		}

		// The connection is already deleted at this point; a reload failure only reports errors
		// and does not undo it.
		if (tf != null) {
			try {
				ConnectionsLoadProcess.loadConnections(tf, sb);
			} catch (ActionErrorsException e) {
				ae = e.getErrors();
			}
		}

		return ae;
	}

	/**
	 * This method returns the last DecisionResponse from the decision comment
	 * item. This method also filters options and questions. It is intended to
	 * be used for primary decision response which indicates current decision
	 * status.
	 * 
	 * @param dci
	 * @param includeVotes
	 * @return the last DecisionResponse in this decision comment item
	 */
	public static DecisionResponseBean getLastProposalResponse(DecisionCommentItem dci, boolean includeVotes) {
		// Only proposals and resolutions are examined; any other decision type returns null
		// without reading responses.
		if (!"PROPOSEDRESOLUTION".equals(dci.getTeb().getDecisionType())
				&& !"REJECTEDRESOLUTION".equals(dci.getTeb().getDecisionType())
				&& !"ACCEPTEDRESOLUTION".equals(dci.getTeb().getDecisionType())) {
			// Only proposals and resolutions carry a proposal response
			return null;
		}

		List<DecisionResponseBean> responses = dci.getResponses();

		if (responses == null || responses.size() == 0) {
			return null;
		}

		// Work on a copy so removing votes, options and questions never changes the item's own
		// response list.
		List<DecisionResponseBean> drbListTemp = new ArrayList<DecisionResponseBean>(responses);

		if (!includeVotes) {
			for (Iterator<DecisionResponseBean> it = drbListTemp.iterator(); it.hasNext();) {
				// filter out votes
				if ("VOTE".equals(it.next().getResponseType())) {
					it.remove();
				}
			}
		}
		for (Iterator<DecisionResponseBean> it = drbListTemp.iterator(); it.hasNext();) {
			DecisionResponseBean drb = it.next();

			if (("OPTION".equals(drb.getResponseType()))
					|| ("QUESTION".equals(drb.getResponseType()))) {
				// filter out options and questions
				it.remove();
			}
		}

		if (drbListTemp.size() == 0) {
			return null;
		}

		// Only the element at index 0 is returned as the last response, so its correctness depends
		// on the direction set by the comparator's second argument.
		Collections.sort(drbListTemp, new UtilComparator("ResponseDate", (byte) 1));
		return drbListTemp.get(0);
	}

	/**
	 * This method returns the last DecisionResponse from commentThreadItem. This
	 * method also filters options and questions. It is intended to be used for
	 * primary decision response which indicates current decision status.
	 * 
	 * @param ctItem
	 * 
	 * @return the last DecisionResponse in this commentThreadItem
	 */
	public static DecisionResponseBean getLastProposalResponse(CommentThreadItem ctItem) {
		return getLastProposalResponse(ctItem, true);
	}

	/**
	 * This method returns the last DecisionResponse from commentThreadItem. This
	 * method also filters options and questions. It is intended to be used for
	 * primary decision response which indicates current decision status.
	 * 
	 * @param ctItem
	 * @param bIncludeVotes
	 * 
	 * @return the last DecisionResponse in this commentThreadItem
	 */
	public static DecisionResponseBean getLastProposalResponse(CommentThreadItem ctItem, boolean bIncludeVotes) {
		DecisionResponseBean drbLast = null;
		DecisionCommentItem dcLast = null;

		// Iterate over the CommentItems
		for (CommentItem ci : ctItem.getReplyList()) {
			if (ci instanceof DecisionCommentItem) {

				DecisionResponseBean drbTemp = getLastProposalResponse((DecisionCommentItem) ci, bIncludeVotes);

				if (drbTemp == null) {
					// this is an empty item, continue
					continue;
				}

				// A response without a date cannot be ordered against the others, so it is
				// skipped.
				if (drbTemp.getResponseDate() == null) {
					logger.warn("DecisionResponse.ResponseDate is null");
					// this is a bad entry, continue
					continue;
				}

				// Strict after() means that, when two replies share the latest date, the one
				// earlier in the reply list wins.
				if (drbLast == null || drbTemp.getResponseDate().after(drbLast.getResponseDate())) {
					drbLast = drbTemp;
				}
			}
		}

		return drbLast;
	}

	/**
	 * Returns the total vote count for the object identified by the
	 * signature(textId, responseCode). If responseCode is null, this returns a
	 * count of all the votes of all response codes. This method also filters
	 * replies that are not DecisionCommentItems.
	 * 
	 * @param ci
	 * @param textId
	 * @param responseCode
	 * @return the number of matching votes, 0 if the reply is not found.
	 */
	public static int getVotesCast(CommentThreadItem ci, Integer textId, String responseCode) {
		for (CommentItem tempI : ci.getReplyList()) {
			// Only the first reply whose text id matches is counted. A matching reply that is not
			// a decision item yields 0, and a null responseCode counts every vote.
			if (textId.equals(tempI.getTeb().getTextId())) {
				List<DecisionResponseBean> items = null;

				if (tempI instanceof DecisionCommentItem) {
					items = ((DecisionCommentItem) tempI).getResponses();
				}

				int cnt = 0;
				if (items != null) {
					for (DecisionResponseBean drBean : items) {
						if (!"VOTE".equals(drBean.getResponseType())) {
							continue;
						}

						if (responseCode == null || responseCode.equals(drBean.getResponseCode())) {
							cnt++;
						}
					}
				}

				return cnt;
			}
		}
		return 0;
	}

	/**
	 * Determines if the responder has voted on the reply identified by
	 * textId.
	 * 
	 * @param ci
	 * @param textId
	 * @param responderId
	 * @return
	 */
	public static boolean userHasVoted(CommentThreadItem ci, Integer textId, Integer responderId) {
		for (CommentItem tempI : ci.getReplyList()) {
			// Only the first reply with a matching text id is checked, and only its VOTE responses
			// count.
			if (textId.equals(tempI.getTeb().getTextId())) {
				List<DecisionResponseBean> items = null;
				if (tempI instanceof DecisionCommentItem) {
					items = ((DecisionCommentItem) tempI).getResponses();
				}

				if (items != null) {
					for (DecisionResponseBean drBean : items) {
						if (!"VOTE".equals(drBean.getResponseType())) {
							continue;
						}
						if (responderId.equals(drBean.getIpResponder())) {
							return true;
						}
					}
				}

				return false;
			}
		}
		return false;
	}

	public static boolean isDecisionThread(CommentThreadItem dtItem) {
		CommentItem rootComment = dtItem.getRootComment();
		TextEntityBean tb = rootComment.getTeb();

		// A thread is a decision thread only when its root comment, not a reply, requires a
		// decision.
		if (!"DECISIONREQUIRED".equals(tb.getDecisionType())) {
			// this needs to have a decision
			return false;
		}

		return true;

	}

	public static boolean isDecisionThreadResolved(CommentThreadItem dtItem) {
		// Only a valid decision thread can have a decision.
		if (!isDecisionThread(dtItem)) {
			return false;
		}

		for (CommentItem ci : dtItem.getReplyList()) {
			// A single accepted resolution anywhere among the replies marks the thread resolved.
			if ("ACCEPTEDRESOLUTION".equals(ci.getTeb().getDecisionType())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * 
	 * This method determines if the decision thread has an active proposal.
	 * <b>Note</b> - If an active proposal for this thread exists, it will be
	 * returned, otherwise null is returned
	 * 
	 * 
	 * @param dtItem
	 *            - The CommentThreadItem
	 * @return The reply which corresponds to the current active proposal, if
	 *         found, otherwise null.
	 */
	public static CommentItem getActiveProposalReply(CommentThreadItem dtItem) {
		if (!isDecisionThread(dtItem)) {
			// Only a valid decision thread can have an active proposal.
			return null;
		}

		// The first PROPOSEDRESOLUTION in reply-list order is treated as the active proposal.
		for (CommentItem ci : dtItem.getReplyList()) {
			if ("PROPOSEDRESOLUTION".equals(ci.getTeb().getDecisionType())) {
				return ci;
			}
		}

		return null;
	}

	/**
	 * This method finds the reply that corresponds to the DecisionResponse
	 * proposal argument.
	 * 
	 * 
	 * @param ctItem
	 * @param drb
	 * @return
	 */
	public static DecisionCommentItem getProposalReplyForProposalResponse(DecisionResponseBean drb,
			CommentThreadItem ctItem) {
		if (!isDecisionThread(ctItem)) {
			// Only a valid decision thread can have an active proposal.
			return null;
		}

		for (CommentItem ci : ctItem.getReplyList()) {
			// The matching reply is assumed to be a DecisionCommentItem; the cast requires it.
			if (drb.getEntityId().equals(ci.getTeb().getTextId())) {
				return (DecisionCommentItem) ci;
			}
		}

		return null;
	}

	// ++++++++++++++++++ Activity Stream ++++++++++++++++++++++++
	/**
	 * Gets an ActivityStreams Actor reference (ASBase) corresponding to a
	 * Discussion, Task, or Decision
	 * 
	 * @param ctItem
	 * @return
	 */
	public static ASBase getActorForTimelineContentItem(ASContext ctx, TimelineContentItem ctItem) {

		ASObject.Builder sub = new ASObject.Builder().setObjectType("user")
				.setId(ctItem.getSourceIpPerson());
		// Without a context the actor carries only its type and id.
		if (ctx != null) {
			sub.setDisplayName(ctx.getUserFullName(ctItem.getSourceIpPerson()));
			sub.setUrl(ctx.getUserUrl(ctItem.getSourceIpPerson()));
		}

		return sub.build();
	}

	/**
	 * Gets an ActivityStreams image link for the thumbnail of a Discussion,
	 * Task, or Decision
	 * 
	 * @param ctItem
	 * @return
	 */
	public static ASMediaLink getImageForTimelineContentItem(ASContext ctx, TimelineContentItem ctItem) {

		String thumbUrl = null;
		int width = 0;
		int height = 0;
		if (ctItem != null) {
			// A fixed 260x140 thumbnail is requested, and the same size is set on the image link.
			width = 260;
			height = 140;
			thumbUrl = ctItem.getThumbnailUrl(width, height);
		}

		// If there is no thumbnail url don't set an image
		ASMediaLink image = null;
		if (thumbUrl != null) {
			image = new ASMediaLink.Builder().setWidth(width).setHeight(height).setUrl(thumbUrl).build();
		}
		return image;
	}

	/**
	 * Formats a date using the RFC 3339 format (e.g. "2012-04-28T14:13:55-07:00").
	 * 
	 * @param tz
	 * @param date
	 * @return
	 */
	public static String formatDateRfc3339(TimeZone tz, Date date) {
		// A new formatter is built on each call because SimpleDateFormat is not thread-safe. XXX
		// writes the offset as "-07:00", or "Z" for a zero offset.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");

		// With no time zone the formatter keeps the JVM default zone.
		if (tz != null) {
			sdf.setTimeZone(tz);
		}
		String formattedDate = sdf.format(date);
		return formattedDate;
	}

	// ------------------ Activity Stream ------------------------

	/**
	 * Gets localized title for TextEntityBean RelatedContents
	 */
	public static String getRelatedContentTitle(TextEntityBean teb, Object relatedContentObject, LanguageInfo langInfo) {
		if (relatedContentObject == null) {
			return null;
		}

		TranslationCache tc = TranslationCache.getInstance(langInfo);

		// The type code decides which bean the related object is cast to, so the two must agree.
		if ("REPORT".equals(teb.getRelatedContentTypeCode())) {
			ReportHeaderBean rhb = (ReportHeaderBean) relatedContentObject;
			return tc.getReportName(rhb.getPublishUUID(), rhb.getReportName());
		} else if ("SNAPSHOT".equals(teb.getRelatedContentTypeCode())
				|| "BOOKMARK".equals(teb.getRelatedContentTypeCode())) {
			ReportInstanceBean rib = (ReportInstanceBean) relatedContentObject;
			String reportName = "";
			ReportDefinitionBean rdb = ReportDefinitionCache.getInstance().getReportDefinition(rib.getReportId());
			// When the report definition is not in the cache the title is just the instance name,
			// without the "ReportName - " prefix.
			if (rdb != null) {
				reportName = tc.getReportName(rdb.getReportHeader().getPublishUUID(), rdb.getReportHeader()
						.getReportName())
						+ " - ";
			}
			return reportName + rib.getInstanceName();
		} else if ("DASHBOARD".equals(teb.getRelatedContentTypeCode())) {
			ReportGroupBean rgb = (ReportGroupBean) relatedContentObject;
			return tc.getDashboardTabName(rgb.getPublishUUID(), rgb.getShortDescription());
		} else if ("STORYBOARD".equals(teb.getRelatedContentTypeCode())) {
			StoryboardBean sb = (StoryboardBean) relatedContentObject;
			return sb.getTitle();
		} else if ("DOCUMENT".equals(teb.getRelatedContentTypeCode())) {
			DocumentItemDisplayBean did = (DocumentItemDisplayBean) relatedContentObject;
			return did.getFileName();
		}

		return null;
	}

	public static String getRelatedContentThumbnailUrl(int width, int height, Object relatedContentObject,
			TextEntityBean teb) {
		if (relatedContentObject == null) {
			return null;
		}

		// Documents have a title but no thumbnail, so they fall through to null.
		if ("REPORT".equals(teb.getRelatedContentTypeCode())) {
			ReportHeaderBean rhb = (ReportHeaderBean) relatedContentObject;
			return ReportThumbnailCache.instance().getReportThumbnailURL(rhb.getReportId(), width, height);
		} else if ("BOOKMARK".equals(teb.getRelatedContentTypeCode())
				|| "SNAPSHOT".equals(teb.getRelatedContentTypeCode())) {
			ReportInstanceBean rib = (ReportInstanceBean) relatedContentObject;
			return rib.getThumbnailURL(width, height);
		} else if ("DASHBOARD".equals(teb.getRelatedContentTypeCode())) {
			ReportGroupBean rgb = (ReportGroupBean) relatedContentObject;
			return DashboardTabForm.getThumbnailURL(rgb.getGroupId(), width, height);
		} else if ("STORYBOARD".equals(teb.getRelatedContentTypeCode())) {
			StoryboardBean sb = (StoryboardBean) relatedContentObject;
			return sb.getThumbnailUrl(width, height);
		}

		return null;
	}

	public static TimelineSearchContext.Priority getCommentSearchPriority(DecisionCommentItem dci) {
		TimelineSearchContext.Priority priority = null;

		if (dci.getTaskObject() != null) {
			// valueOf requires the task priority to match a Priority constant exactly. The result
			// is null when there is neither a task nor a step code.
			priority = TimelineSearchContext.Priority.valueOf(dci.getTaskObject().getTaskPriority());
		} else if (!UtilString.isNullOrEmpty(dci.getTeb().getStepCode())) {
			ActivityCommentModel.StepCode stepCode = ActivityCommentModel.StepCode.valueOf(dci.getTeb().getStepCode());

			if (ActivityCommentModel.StepCode.ISSUE == stepCode) {
				priority = TimelineSearchContext.Priority.HIGH;
			} else if (ActivityCommentModel.StepCode.OPPORTUNITY == stepCode) {
				priority = TimelineSearchContext.Priority.MEDIUM;
			} else {
				priority = TimelineSearchContext.Priority.LOW;
			}
		}

		return priority;
	}

	public static TimelineSearchContext.PostType getCommentSearchPostType(DecisionCommentItem dci) {
		TimelineSearchContext.PostType type = null;

		// Decision type is tested before the task, so a task that is also a proposal or accepted
		// resolution counts as a proposal or decision.
		if ("PROPOSEDRESOLUTION".equals(dci.getTeb().getDecisionType())) {
			type = TimelineSearchContext.PostType.PROPOSALS;
		} else if ("ACCEPTEDRESOLUTION".equals(dci.getTeb().getDecisionType())) {
			type = TimelineSearchContext.PostType.DECISIONS;
		} else if (dci.getTaskObject() != null) {
			type = TimelineSearchContext.PostType.TASKS;
		} else {
			type = TimelineSearchContext.PostType.DISCUSSIONS;
		}

		return type;
	}

	public static TimelineSearchContext.Status getCommentSearchStatusType(DecisionCommentItem dci) {
		TimelineSearchContext.Status status = null;

		if (dci.getTaskObject() != null) {
			status = TimelineSearchContext.Status.valueOf(dci.getTaskObject().getTaskStatus());

			// Unassigned tasks are searched under ASSIGNED.
			if (status == TimelineSearchContext.Status.UNASSIGNED) {
				status = TimelineSearchContext.Status.ASSIGNED;
			}
		}

		// Except for task resolutions, a recognised decision type overrides any status taken from
		// the task.
		if (!"TASKRESOLUTION".equals(dci.getTeb().getTextTypeCode())) {
			if ("DECISIONREQUIRED".equals(dci.getTeb().getDecisionType())) {
				status = TimelineSearchContext.Status.INPROGRESS;
			} else if ("PROPOSEDRESOLUTION".equals(dci.getTeb().getDecisionType())) {
				status = TimelineSearchContext.Status.REVIEW;
			} else if ("ACCEPTEDRESOLUTION".equals(dci.getTeb().getDecisionType())) {
				status = TimelineSearchContext.Status.CLOSED;
			} else if ("REJECTEDRESOLUTION".equals(dci.getTeb().getDecisionType())) {
				status = TimelineSearchContext.Status.REJECTED;
			}
		}

		return status;
	}

	/**
	 * Holds either an action name or a forward, never both; each setter clears the other.
	 */
	public static class TimelineActionResult {
		private String actionName = null;
		private ActionForward actionForward = null;

		public void setResult(String actionName) {
			this.actionName = actionName;
			this.actionForward = null;
		}

		public void setResult(ActionForward forward) {
			this.actionName = null;
			this.actionForward = forward;
		}

		public String getActionName() {
			return actionName;
		}

		public ActionForward getActionForward() {
			return actionForward;
		}
	}

	public static ActionErrors executeOpenContentAction(SessionBean sb, TimelineForm tf, ActionMapping mapping,
			ActionForm form, HttpServletRequest request, HttpServletResponse response, TimelineActionResult result)
			throws IOException, ServletException {
		HttpSession session = request.getSession();
		String subAction = request.getParameter("subAction");

		// The parameter is either "Type|ReportID|ItemID" or "Type|ItemID";
		// the first value determines what type of item to open
		String[] idArray = subAction.split("\\|", -1);
		subAction = idArray[0];

		if ("REPORT".equals(subAction)) {
			// When we get to ReportPreview via the Timeline, it should go to
			// the Timeline when the report window is closed
			request.setAttribute("ReportId", Integer.valueOf(idArray[1]));
			((MIForm) session.getAttribute("MIForm"))
					.setReturnToEntry(MIForm.EntryPoint.TIMELINE);
			session.removeAttribute(mapping.getName());
			result.setResult("reportpreview");
		} else if ("BOOKMARK".equals(subAction)
				|| "REPORTBOOKMARK".equals(subAction)) {
			Integer reportId = null;
			Integer itemId = null;

			if (idArray.length == 2) {
				itemId = Integer.valueOf(idArray[1]);
			} else {
				reportId = UtilInteger.TryParse(idArray[1]);
				itemId = Integer.valueOf(idArray[2]);
			}

			// No report id came from the request, either because only "Type|ItemID" was sent or
			// because the report field did not parse, so it is read from the stored bookmark. A
			// load failure returns its errors and leaves the result unset.
			if (reportId == null) {
				try {
					reportId = BookmarkProcess.loadBookmarkById(null, itemId).getReportId();
				} catch (ActionErrorsException e) {
					return e.getErrors();
				}
			}

			request.setAttribute("ReportId", reportId);
			request.setAttribute("BookmarkId", itemId);
			((MIForm) session.getAttribute("MIForm"))
					.setReturnToEntry(MIForm.EntryPoint.TIMELINE);
			session.removeAttribute(mapping.getName());
			result.setResult("reportpreview");
		} else if ("SNAPSHOT".equals(subAction)) {
			Integer reportId = null;
			Integer itemId = null;

			if (idArray.length == 2) {
				itemId = Integer.valueOf(idArray[1]);
			} else {
				reportId = UtilInteger.TryParse(idArray[1]);
				itemId = Integer.valueOf(idArray[2]);
			}

			if (reportId == null) {
				try {
					reportId = BookmarkProcess.loadBookmarkById(null, itemId).getReportId();
				} catch (ActionErrorsException e) {
					return e.getErrors();
				}
			}

			request.setAttribute("ReportId", reportId);
			request.setAttribute("SnapshotId", itemId);
			((MIForm) session.getAttribute("MIForm"))
					.setReturnToEntry(MIForm.EntryPoint.TIMELINE);
			session.removeAttribute(mapping.getName());
			result.setResult("reportpreview");
		} else if ("DASHBOARD".equals(subAction)) {
			request.setAttribute("DashId", Integer.valueOf(idArray[1]));
			((MIForm) session.getAttribute("MIForm"))
					.setReturnToEntry(MIForm.EntryPoint.TIMELINE);
			session.removeAttribute(mapping.getName());
			result.setResult("MIDashboard");
		} else if ("STORYBOARD".equals(subAction)) {
			Integer id = Integer.valueOf(idArray[1]);

			StoryboardProcess process = new StoryboardProcess();
			StoryboardBean sb2;
			try {
				sb2 = process.loadStoryboardBean(null, null, null, id, tf.getIpOrg(), false);
				if (sb2 == null) {
					sb2 = process.loadStoryboardBean(null, null, null, id, tf.getIpOrg(), true);
				}
			} catch (Exception e) {
				logger.error("Error: " + e, e);
				ActionErrors errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
				result.setResult(mapping.findForward("failure"));
				return errors;
			}

			if (sb2 == null) {
				ActionErrors errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
				result.setResult(mapping.findForward("failure"));
				return errors;
			}

			// Both load attempts must have succeeded by here; the second call differs from the
			// first only in its last flag and runs only when the first returns null.
			String url = process.getInternalURL(sb2.getStoryboardUUID(), sb2.getIpOrg());
			((MIForm) session.getAttribute("MIForm"))
					.setReturnToEntry(MIForm.EntryPoint.TIMELINE);
			session.removeAttribute(mapping.getName());
			result.setResult(new ActionForward(url, true));
		} else if ("DISCUSSIONGROUP".equals(subAction)) {
			Integer groupId = Integer.valueOf(idArray[1]);
			// The discussion group page is reached by redirect, after the timeline filter is reset
			// so it does not carry over.
			String url = "/MIPreDiscussionGroup.i4?id=" + groupId;

			// Reset the timeline filter
			tf.resetFilter();
			result.setResult(new ActionForward(url, true));
		}

		// Null means success; the destination travels in the result. An unknown type also ends
		// here and leaves the result as it was.
		return null;
	}

	public static boolean hasValidAttachment(CommentItem comment) {
		if (UtilString.isNullOrEmpty(comment.getRelatedContentType())) {
			return false;
		}

		// Snapshots and bookmarks are valid only once their related object is loaded; any other
		// non-empty type is valid by its type alone.
		if (CommentAttachmentModel.AttachmentType.SNAPSHOT.toString().equals(comment.getRelatedContentType())
				|| CommentAttachmentModel.AttachmentType.BOOKMARK.toString().equals(comment.getRelatedContentType())) {
			if (comment.getRelatedContentObject() == null) {
				return false;
			}
		}

		return true;
	}

	private static boolean canConvertToTask(SessionBean sb, String textTypeCode, String decisionType, Integer ipPerson) {
		// Needs TASKS plus either public or personal task rights. The text type must name an
		// ActivityCommentModel.TextType constant, since valueOf requires an exact match.
		if (sb.hasFunction("TASKS")
				&& (sb.hasFunction("TASKPUBLIC") || sb
						.hasFunction("TASKPERSONAL"))) {
			if (ActivityCommentModel.TextType.TASK == ActivityCommentModel.TextType.valueOf(textTypeCode)) {
				// already a task
				return false;
			} else if (!UtilString.isNullOrEmpty(decisionType) && ActivityCommentModel.DecisionType.DECISIONREQUIRED == ActivityCommentModel.DecisionType.valueOf(decisionType)) {
				// decision required comments can't be converted
				return false;
			} else if (!sb.getPrsnBean().getIpPerson().equals(ipPerson)) {
				// only the author may convert it to a task
				return false;
			}
			return true;
		}
		return false;
	}

	public static boolean isConvertToTaskAllowedForTextEntity(SessionBean sb, TextEntityBean teb) {
		return canConvertToTask(sb, teb.getTextTypeCode(), teb.getDecisionType(), teb.getIpPerson());
	}

	public static boolean isConvertToTaskAllowedForActivityCommentModel(SessionBean sb, ActivityCommentModel acm) {
		return canConvertToTask(sb, acm.getTextTypeCode(), acm.getDecisionType(), acm.getIpPerson());
	}
}
