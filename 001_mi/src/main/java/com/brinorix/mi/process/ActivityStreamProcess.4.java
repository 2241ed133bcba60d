package com.brinorix.mi.process;

import com.brinorix.content.data.DocumentItemBean;
import com.brinorix.content.data.DocumentRevisionBean;
import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.SessionBean;
import com.brinorix.data.TextEntityBean;
import com.brinorix.ip.data.PersonFavouriteBean;
import com.brinorix.ip.manager.PersonFavouriteManager;
import com.brinorix.manager.AccessLevelManager;
import com.brinorix.manager.EventManager;
import com.brinorix.mi.charting.ChartSummaryGenerator;
import com.brinorix.mi.data.ReportImageItemBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.data.StoryboardBean;
import com.brinorix.mi.data.TextEntityParameterBean;
import com.brinorix.mi.manager.TextEntityParameterManager;
import com.brinorix.mi.models.activityStream.ActivityCommentModel;
import com.brinorix.mi.util.SlideObject;
import com.brinorix.mi.util.StoryboardObject;
import com.brinorix.mi.util.background.ExecutionQueue;
import com.brinorix.mi.util.background.NotificationQueueItem;
import com.brinorix.mi.web.form.DashboardTabForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.KeyValuePair;
import com.brinorix.util.OrgCache;
import com.brinorix.util.PersonCache;
import com.brinorix.util.UtilString;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.upload.FormFile;
import org.jsoup.Jsoup;
import org.jsoup.helper.StringUtil;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.parser.Tag;
import org.jsoup.safety.Whitelist;
import org.jsoup.select.Elements;

public class ActivityStreamProcess {

	private static final Logger logger = Logger.getLogger(ActivityStreamProcess.class.getName());
	private static final String MENTIONCLASSTEXT = "commentNameHightlight";

	/**
	 * Saves a root comment, its access levels and events, and sends the
	 * related notifications
	 * 
	 * @throws ActionErrorsException
	 */
	private static TextEntityBean saveRootComment(ActivityCommentModel model, ReportWrapperBean report,
			StoryboardObject storyboard, SlideObject slide, DashboardTabForm dashboardForm, SessionBean session,
			DocumentItemBean documentItem, DocumentRevisionBean documentRevision, FormFile file,
			ReportImageItemBean reportImage, DBAction action, Integer contextId) throws ActionErrorsException {

		TextEntityBean mainComment = null;
		boolean isSave = true;
		logger.debug("Entering saveRootComment()");
		List<PersonSearchBean> mentions = null;

		// The source access check runs only when a session exists and the model carries a non-zero
		// comment id. It sits outside the try, so its ActionErrorsException reaches the caller
		// unwrapped.
		if (session != null && model.getCommentId() != null && model.getCommentId() != Const.ZERO) {
			checkSourceAccess(action, session, model.getSourceTypeCode(), model.getSourceId(), model.getIpPerson());
		}

		AccessLevelManager accLvlMgr = new AccessLevelManager();

		try {
			// When no DBAction is passed in, this method owns the connection: it opens one here,
			// commits it below and disconnects it in the finally block. A caller-supplied action
			// is never committed or disconnected here, so the caller keeps control of the
			// transaction.
			if (action == null) {
				action = new DBAction();
				isSave = false;
			}

			// This is called before saveComment, so the comparison uses the assignee stored for
			// the comment before this save.
			boolean reassigned = isTaskReassigned(model, action);
			mentions = new ArrayList<>();
			// Besides returning the cleaned body, this fills the mentions list, which the
			// notification and event steps below depend on.
			String bodyHtml = sanitizeCommentHtml(mentions, model);
			mainComment = saveComment(model, session, report, action, documentItem, documentRevision, file,
					reportImage, bodyHtml, contextId);
			String plainTxtBody = summarizeHtml(bodyHtml);
			HashSet<Integer> notifyPersons = new HashSet<>();
			Integer personId = null;
			if (session != null) {
				personId = session.getPrsnBean().getIpPerson();
			} else {
				personId = model.getIpPerson();
			}
			if (model.getPrivateCommentPeople() != null && !model.getPrivateCommentPeople().isEmpty()) {
				if (model.getTask() != null) {
					// The task assignee is added to the private people list so they are included
					// in the access levels of a private task comment.
					model.getPrivateCommentPeople().add(model.getTask().getTaskAssignedRecipient());
				}
				saveCommentAccess(model.getPrivateCommentPeople(), mainComment, action, notifyPersons,
						model.getEdited(), personId);
			} else if (model.getEdited() != null && model.getEdited()) {
				accLvlMgr.deleteAccessLevels(action, mainComment.getTextId(), "COMMENT");
			}

			sendCommentNotifications(dashboardForm, report, storyboard, slide, notifyPersons, mentions, model, action,
					mainComment, contextId, reassigned, plainTxtBody, personId);

			for (PersonSearchBean mention : mentions) {
				// One MENTIONED event is created per entry. A person mentioned twice gets two
				// events, although the notification sets send them only one notification.
				EventManager.createEvent(action, "COMMENT", "MENTIONED", (Map) null, mainComment.getIpPerson(),
						mention.getIpPerson(), null, null, mainComment.getTextId());
			}

			addCommentEvent(action, report, storyboard, dashboardForm, model, session, contextId, mainComment,
					personId);
			// Notifications and events are queued before this commit.
			if (!isSave)
				action.commit();

			// A missing SMTP setting is only logged. The comment is already saved and nothing is
			// rolled back.
			String smtp = OrgCache.getInstance().getOrgParm(Const.UNO, "SMTP");
			if (smtp == null || smtp.trim().length() == 0) {
				logger.error("Error: No SMTP configuration data provided. Email notifications for comment"
						+ " have not been sent");
			}
		} catch (ActionErrorsException ae) {
			// Action errors from the steps above pass through unchanged. Any other exception is
			// logged and turned into the generic error.process.save error.
			throw ae;
		} catch (Exception ex) {
			logger.error("Error: " + ex, ex);
			ActionErrors actionErrors = new ActionErrors();
			ActionError actionError = new ActionError("error.process.save");
			actionErrors.add(ActionErrors.GLOBAL_MESSAGE, actionError);
			throw new ActionErrorsException(actionErrors);
		} finally {
			try {
				if (action != null && !isSave)
					action.disconnect();
			} catch (Exception ex) {
				logger.error(ex, ex);
			}
		}
		logger.debug("saveRootComment() completed successfully");
		return mainComment;
	}

	/**
	 * Records one COMMENT event for the comment's source. An unrecognised source type, or a
	 * report, storyboard or dashboard source without its object, records no event.
	 */
	private static void addCommentEvent(DBAction action, ReportWrapperBean report, StoryboardObject storyboard,
			DashboardTabForm dashboardForm, ActivityCommentModel model, SessionBean session, Integer contextId,
			TextEntityBean mainComment, Integer personId) {
		String source = null;
		String eventName = "COMMENT";
		Integer sourceId = null;
		List<KeyValuePair> detailsList = new ArrayList<KeyValuePair>();
		if (ActivityCommentModel.SourceTypeCode.DISCUSSION_REPORT.toString().equals(model.getSourceTypeCode())
				&& report != null) {
			source = "REPORT";
			sourceId = report.getReportHeader().getReportId();
			Integer rptSummaryId = null;
			// Failures while building the summary and chart images are only logged, so the event
			// is still created, just without that image id in its details.
			try {
				rptSummaryId = MIReportSummaryProcess.saveRptSummaryPreview(action, report, contextId, session);
				if (rptSummaryId != null) {
					detailsList.add(new KeyValuePair("ReportSummaryImageId", rptSummaryId));
				}
			} catch (Exception e) {
				logger.warn("Error creating report summary image", e);
			}
			try {
				Integer imageId = ChartSummaryGenerator.saveSimpleChart(action, report, contextId);
				if (imageId != null)
					detailsList.add(new KeyValuePair("ReportSimpleChartImageId", imageId));
			} catch (Exception e) {
				logger.warn("Error creating simple chart image", e);
			}

		} else if (ActivityCommentModel.SourceTypeCode.DISCUSSION_SLIDE.toString().equals(model.getSourceTypeCode())
				&& storyboard != null) {
			source = "STORYBOARD";
			sourceId = storyboard.getStoryboardBean().getVersionId();
		} else if (ActivityCommentModel.SourceTypeCode.DISCUSSION_DASHBOARD.toString().equals(model.getSourceTypeCode())
				&& dashboardForm != null) {
			source = "DASHBOARD";
			sourceId = dashboardForm.getRgb().getGroupId();
		} else if (ActivityCommentModel.SourceTypeCode.DISCUSSIONGROUP.toString().equals(model.getSourceTypeCode())) {
			source = "DISCUSSIONGROUP";
			sourceId = model.getSourceId();
		} else if (ActivityCommentModel.SourceTypeCode.PERSON.toString().equals(model.getSourceTypeCode())) {
			source = "TIMELINE";
			sourceId = model.getSourceId();
		}
		if (source != null)
			EventManager.createEvent(action, source, eventName, detailsList, personId, mainComment.getTextId(),
					contextId, session != null ? session.getRemoteHost() : "", sourceId);
	}

	/**
	 * Returns true only for an edited task comment whose assignee differs from the stored
	 * TASKIPASSIGNED value. With no stored value it returns false. A non-numeric stored value
	 * makes parseInt throw, and the save then fails.
	 */
	private static boolean isTaskReassigned(ActivityCommentModel model, DBAction action) throws Exception {
		boolean reassigned = false;
		// check if the task is reassigned
		if (model.getTask() != null && model.getTask().getTaskAssignedRecipient() != null && model.getEdited() != null
				&& model.getEdited()) {
			TextEntityParameterManager paramMgr = new TextEntityParameterManager();
			Map<?, ?> hm = paramMgr.selectTextEntityProperties(action, model.getCommentId(),
					TextEntityParameterBean.Type.TASK);
			TextEntityParameterBean tparam = (TextEntityParameterBean) hm
					.get(TextEntityParameterBean.Property.TASKIPASSIGNED);
			if (tparam != null) {
				Integer assignedPerson = Integer.parseInt(tparam.getValue());
				if (!model.getTask().getTaskAssignedRecipient().getRecipientId().equals(assignedPerson)) {
					reassigned = true;
				}
			}
		}
		return reassigned;
	}

	private static void sendCommentNotifications(DashboardTabForm dashboardForm, ReportWrapperBean report,
			StoryboardObject storyboard, SlideObject slide, Set<Integer> notifyPersons,
			List<PersonSearchBean> mentions, ActivityCommentModel model, DBAction action, TextEntityBean mainComment,
			Integer contextId, boolean reassigned, String plainTxtBody, Integer personId) throws Exception {
		if (personId == null) {
			// No sender: skip the notifications
			return;
		}

		// don't send notification of a update unless a task is re-assigned
		boolean update = model.getEdited() != null && model.getEdited();
		Set<Integer> ignoreSubscribers = new HashSet<Integer>();
		Set<Integer> sentNotifyPersons = new HashSet<Integer>();

		// Don't send notification to self
		ignoreSubscribers.add(personId);
		// sentNotifyPersons is shared by every block below, so each person gets at most one
		// notification. The first block that reaches them wins, and the sender is never notified.
		// The order is: task assignment, timeline owner, group members, invited persons, mentions,
		// then favourites.
		sentNotifyPersons.add(personId);

		String name = PersonCache.getFullName(action, personId);
		if (name == null) {
			name = UtilString.getResourceString("mi.text.system");
		}

		// valueOf throws for a null source type code or one that is not in the enum, which aborts
		// the whole save.
		ActivityCommentModel.SourceTypeCode codeEnum = ActivityCommentModel.SourceTypeCode
				.valueOf(model.getSourceTypeCode());

		String source = buildExternalUrl(dashboardForm, storyboard, report, model, codeEnum, Const.UNO, contextId);

		// An edit notifies nobody except the new assignee when a task is reassigned.
		if (!update || reassigned) {
			notifyTaskAssigned(source, mainComment, model, sentNotifyPersons, action, notifyPersons, name, Const.UNO,
					contextId, plainTxtBody);
		}

		if (ActivityCommentModel.SourceTypeCode.PERSON == codeEnum && !update) {
			// Timeline. Notify profile owner unless already notified.
			if (!sentNotifyPersons.contains(mainComment.getSourceId())) {
				Map<String, String> attrib = new HashMap<String, String>();
				attrib.put("FROMNAME", name);
				attrib.put("TYPE", "USERTHREAD");
				attrib.put("EXTERNALURL", source);
				Set<Integer> toUsers = new HashSet<Integer>();
				toUsers.add(mainComment.getSourceId());
				sentNotifyPersons.add(mainComment.getSourceId());
				NotificationQueueItem nqi = new NotificationQueueItem(toUsers,
						UtilString.getResourceString("mi.text.task.notification.email"), attrib, Const.UNO, contextId,
						name, plainTxtBody);
				ExecutionQueue.getInstance().enqueueItem(nqi);
			}
		}

		if (ActivityCommentModel.SourceTypeCode.DISCUSSIONGROUP == codeEnum && !update) {
			// Notify the discussion group members of the comment
			List<PersonFavouriteBean> notifyMembers = new PersonFavouriteManager().selectPersonFavourites(action,
					"DISCUSSIONGROUP", model.getSourceId(), "DISCUSSIONMEMBER", null, null, null);
			String discussion = getSourceName(dashboardForm, storyboard, report, model, codeEnum, action);
			Map<String, String> attrib = new HashMap<String, String>();
			attrib.put("FROMNAME", name);
			attrib.put("TYPE", "DISCUSSIONPOST");
			attrib.put("DISCUSSIONNAME", discussion);
			attrib.put("EXTERNALURL", source);

			Set<Integer> toUsers = new HashSet<Integer>();
			for (PersonFavouriteBean pfb : notifyMembers) {
				// For a RESTRICTED comment, only members who were also given access in
				// notifyPersons are notified.
				if (!sentNotifyPersons.contains(pfb.getIpPerson())
						&& (!"RESTRICTED".equals(mainComment.getAccessCode())
								|| notifyPersons.contains(pfb.getIpPerson()))) {
					toUsers.add(pfb.getIpPerson());
					sentNotifyPersons.add(pfb.getIpPerson());
				}
			}
			if (toUsers.size() > 0) {
				NotificationQueueItem nqi = new NotificationQueueItem(toUsers,
						UtilString.getResourceString("mi.text.comment.notification.email"), attrib, plainTxtBody);
				ExecutionQueue.getInstance().enqueueItem(nqi);
			}
		}

		// Notify the persons invited to the comment
		if (notifyPersons != null && notifyPersons.size() > 0 && !update) {
			Map<String, String> attrib = new HashMap<String, String>();
			attrib.put("FROMNAME", name);
			attrib.put("TYPE", "COMMENTINVITE");
			attrib.put("CONTENTNAME", getSourceName(dashboardForm, storyboard, report, model, codeEnum, action));
			attrib.put("EXTERNALURL", source);
			Set<Integer> subscribers = new HashSet<Integer>();
			for (Integer person : notifyPersons) {
				if (!sentNotifyPersons.contains(person)) {
					subscribers.add(person);
					sentNotifyPersons.add(person);
				}
			}
			if (subscribers.size() > 0) {
				NotificationQueueItem nqi = new NotificationQueueItem(subscribers,
						UtilString.getResourceString("mi.text.comment.notification.email"), attrib, plainTxtBody);
				ExecutionQueue.getInstance().enqueueItem(nqi);
			}
		}

		sendMentionNotifications(action, mentions, sentNotifyPersons, mainComment, model, notifyPersons, mainComment,
				plainTxtBody, personId, contextId);

		if (!update && // don't send out to favourites unless creating the original comment
				(ActivityCommentModel.SourceTypeCode.DISCUSSION_DASHBOARD == codeEnum
						|| ActivityCommentModel.SourceTypeCode.DISCUSSION_REPORT == codeEnum
						|| ActivityCommentModel.SourceTypeCode.DISCUSSION_SLIDE == codeEnum)) {
			// Get a list of all favourites and notify
			PersonFavouriteManager favMgr = new PersonFavouriteManager();
			List<PersonFavouriteBean> notifyMembers = null;
			// Dashboard favourites are looked up by the parent content id. Report and slide
			// favourites use the source id, or for slides the storyboard id.
			if (ActivityCommentModel.SourceTypeCode.DISCUSSION_DASHBOARD == codeEnum) {
				notifyMembers = favMgr.selectPersonFavourites(action, "REPORTGROUP", model.getParentContentId(),
						"REPORTDASHBOARD", null, null);
			} else {
				Integer ipFav = model.getSourceId();
				if (ActivityCommentModel.SourceTypeCode.DISCUSSION_SLIDE == codeEnum) {
					// Look up the storyboard id from the parent content
					StoryboardProcess p = new StoryboardProcess();
					StoryboardBean bstr = p.loadStoryboardBean(action, null, model.getParentContentId(), null, null,
							null);
					// If no storyboard is found, the slide's own source id is used for the
					// favourites lookup.
					if (bstr != null) {
						ipFav = bstr.getStoryboardId();
					}
				}
				notifyMembers = favMgr.selectPersonFavourites(action, null, ipFav, "FAVOURITE", null, null);
			}
			Map<String, String> attrib = new HashMap<String, String>();
			attrib.put("FROMNAME", name);
			attrib.put("TYPE", "FAVOURITECOMMENT");
			attrib.put("CONTENTNAME", getSourceName(dashboardForm, storyboard, report, model, codeEnum, action));
			attrib.put("EXTERNALURL", source);
			Set<Integer> toUsers = new HashSet<Integer>();
			for (PersonFavouriteBean pfb : notifyMembers) {
				if (!sentNotifyPersons.contains(pfb.getIpPerson())
						&& (!"RESTRICTED".equals(mainComment.getAccessCode())
								|| notifyPersons.contains(pfb.getIpPerson()))) {
					toUsers.add(pfb.getIpPerson());
					sentNotifyPersons.add(pfb.getIpPerson());
				}
			}
			if (toUsers.size() > 0) {
				NotificationQueueItem nqi = new NotificationQueueItem(toUsers,
						UtilString.getResourceString("mi.text.comment.notification.email"), attrib, Const.UNO, contextId,
						name, plainTxtBody);
				ExecutionQueue.getInstance().enqueueItem(nqi);
			}
		}
	}

	private static void sendMentionNotifications(DBAction action, List<PersonSearchBean> mentions,
			Set<Integer> sentNotifyPersons, TextEntityBean mainComment, ActivityCommentModel model,
			Set<Integer> notifyPersons, TextEntityBean taskComment, String plainTxtBody, Integer personId,
			Integer contextId) {
		if (mentions == null || mentions.isEmpty()) {
			return;
		}
		Map<String, String> attrib = new HashMap<String, String>();
		// Unlike the caller, there is no fallback to the system name here, so FROMNAME can be
		// null.
		attrib.put("FROMNAME", PersonCache.getFullName(action, personId));
		attrib.put("TYPE", "MENTIONPOST");
		// The link always points to the discussion group page for the source id, whatever the
		// source type.
		attrib.put("URL", "MIPreDiscussionGroup.i4?id=" + model.getSourceId());
		Set<Integer> toUsers = new HashSet<Integer>();
		for (PersonSearchBean mention : mentions) {
			if (!sentNotifyPersons.contains(mention.getIpPerson())
					&& (!"RESTRICTED".equals(taskComment.getAccessCode())
							|| notifyPersons.contains(mention.getIpPerson()))) {
				toUsers.add(mention.getIpPerson());
				sentNotifyPersons.add(mention.getIpPerson());
			}
		}
		if (toUsers.size() > 0) {
			NotificationQueueItem nqi = new NotificationQueueItem(toUsers,
					UtilString.getResourceString("mi.text.comment.notification.email"), attrib, plainTxtBody);
			ExecutionQueue.getInstance().enqueueItem(nqi);
		}
	}

	private static String sanitizeCommentHtml(List<PersonSearchBean> mentions, ActivityCommentModel model) {
		// Collect the mentioned persons and replace each mention input with a
		// plain button input that keeps only the displayed value, then clean
		// the html down to the allowed tags and attributes
		if (model.getActivityText() == null) {
			// A null comment text gives an empty body.
			return "";
		}
		Element body = Jsoup.parse(model.getActivityText()).body();

		Elements inputs = body.select("input");
		for (Iterator<Element> it = inputs.iterator(); it.hasNext();) {
			Element node = it.next();
			// Only inputs with the mention class and a data-entity attribute count as mentions. A
			// non-numeric data-entity makes parseInt throw, and the save then fails. The
			// replacement input carries no data-* attributes, so the person id is not kept in the
			// stored html.
			if (node.hasClass(MENTIONCLASSTEXT) && node.hasAttr("data-entity")) {
				PersonSearchBean mention = new PersonSearchBean();
				mention.setFullName(node.attr("data-displayname"));
				mention.setSubjectType(node.attr("data-displaytype"));
				mention.setIpPerson(Integer.parseInt(node.attr("data-entity")));
				mentions.add(mention);
				String mentionText = node.attr("value");
				Element newNode = new Element(Tag.valueOf("input"), "");
				newNode.attr("type", "button");
				newNode.attr("value", mentionText);
				newNode.attr("tabindex", "-1");
				newNode.addClass(MENTIONCLASSTEXT);
				node.replaceWith(newNode);
			}
		}

		// wrap the body's own text in "span" tags so it is kept in the
		// children's html used below
		List<TextNode> textNodes = body.textNodes();
		if (textNodes != null && textNodes.size() > 0) {
			for (Iterator<TextNode> it = textNodes.iterator(); it.hasNext();) {
				Node node = it.next();
				Element newNode = new Element(Tag.valueOf("span"), "");
				newNode.text(((TextNode) node).getWholeText());
				node.replaceWith(newNode);
			}
		}

		removeTrailingEmptyElements(body);

		String ohtm = body.children().outerHtml();

		Whitelist whitelist = Whitelist.none();
		// Add additional valid tags not already included in Whitelist.none()
		whitelist.addTags(new String[] { "div" });
		whitelist.addTags(new String[] { "span" });
		whitelist.addTags(new String[] { "input" });
		whitelist.addTags(new String[] { "p" });
		whitelist.addTags(new String[] { "br" });

		// input elements and associated attributes shouldn't be removed
		whitelist.addAttributes("input", new String[] { "class" });
		whitelist.addAttributes("input", new String[] { "type" });
		whitelist.addAttributes("input", new String[] { "value" });
		whitelist.addAttributes("input", new String[] { "tabindex" });

		// The newlines in the cleaned html are removed, so the stored body is a single line.
		return Jsoup.clean(ohtm, whitelist).replaceAll("\n", "");
	}

	/**
	 * Walks down through the last children of the element passed and removes
	 * trailing elements that hold no text and no mention input
	 */
	private static void removeTrailingEmptyElements(Element parent) {
		if (parent != null) {
			Elements children = parent.children();
			while (children != null && children.size() > 0) {
				Element lastChild = children.last();
				// A trailing mention input ends the trim, so a comment ending in a mention keeps
				// it.
				if (lastChild.tag().equals(Tag.valueOf("input"))) {
					// stop removing trailing children if the last child is a
					// mention tag.
					break;
				}

				// Determine if the last child contains any mention
				Elements mentionedChildren = lastChild.select("input");
				// Non-breaking spaces count as blank. For "<p>hi</p><p>&nbsp;</p><p><br></p>",
				// both trailing paragraphs are removed, and the walk then descends into the "hi"
				// paragraph, which has no children, and stops.
				if (StringUtil.isBlank(lastChild.text().replaceAll("\u00a0", ""))
						&& (mentionedChildren == null || mentionedChildren.size() == 0)) {
					boolean hasContent = false;
					Node sib = lastChild.nextSibling();
					while (sib != null) {
						// Non-blank nodes after this element, such as loose text, stop the
						// removal, so trailing text is not cut off along with the element before
						// it.
						if (sib.toString().trim().length() > 0) {
							hasContent = true;
							break;
						}
						sib = sib.nextSibling();
					}
					if (!hasContent) {
						children.remove(children.size() - 1);
						lastChild.remove();
					} else {
						break;
					}
				} else {
					// A last child that has text or an input is kept, and its own trailing
					// children are trimmed next.
					children = lastChild.children();
				}
			}
		}
	}

}
