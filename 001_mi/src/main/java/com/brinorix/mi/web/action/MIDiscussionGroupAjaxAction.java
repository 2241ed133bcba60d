/*
 * Handles AJAX requests for a discussion-group timeline. It branches on the action request
 * parameter and works on the TimelineForm and the SessionBean stored under SessionData, returning
 * plain text, JSON, a redirect to a JSP include, or an empty payload. Changes to storage go
 * through DiscussionGroupProcess, DiscussionSaveProcess, TimelineSaveProcess and the report and
 * bookmark processes, and their ActionErrors are passed to throwErrors. The delete branches then
 * update the form's thread, list, item and items-by-list maps by hand. Branches that refresh the
 * view call collectMatchingItems, which filters and sorts the form's comment threads, and wrap the
 * result in a TimelineModelSessionImpl that is serialised to JSON.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.DiscussionListItemBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.models.DiscussionListModelImpl;
import com.brinorix.mi.models.timeline.CommentDestinationSetUpModel;
import com.brinorix.mi.models.timeline.DiscussionListItemModelImpl;
import com.brinorix.mi.models.timeline.TimelineModelSessionImpl;
import com.brinorix.mi.process.BookmarkProcess;
import com.brinorix.mi.process.DiscussionProcess;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.timeline.content.CommentThreadItem;
import com.brinorix.mi.timeline.content.TimelineContentItem;
import com.brinorix.mi.timeline.content.TimelineContentItemComparator;
import com.brinorix.mi.timeline.content.TimelineSearchContext;
import com.brinorix.mi.timeline.process.DiscussionGroupProcess;
import com.brinorix.mi.timeline.process.DiscussionSaveProcess;
import com.brinorix.mi.timeline.process.TimelineSaveProcess;
import com.brinorix.mi.web.form.TimelineForm;
import com.brinorix.util.AjaxResult;
import com.brinorix.web.action.AjaxAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Overrides the two logon hooks of AjaxAction with fixed values; all request handling is in
 * runAction.
 */
public class MIDiscussionGroupAjaxAction extends AjaxAction {
    private static final String revisionId = "$Id: MIDiscussionGroupAjaxAction.java,v 1.9 2013/10/11 02:58:04 devuser Exp $";
    private static final Logger logger = Logger
	    .getLogger(MIDiscussionGroupAjaxAction.class.getName());

    @Override
    protected boolean checkLogon() {
	return true;
    }

    /**
     * MIREPORT is the same function code that MIDrawBulletPlotAction passes to
     * AuthUtil.checkLogonFunctionPopup.
     */
    @Override
    protected String checkLogonFunction() {
	return "MIREPORT";
    }

    /**
     * Tests the action with a chain of equals comparisons, and an action that matches no branch
     * reaches the final return null. The branches that read numeric ids return an empty result
     * without doing any work when Integer.parseInt fails, including when the parameter is absent,
     * because parseInt(null) also throws NumberFormatException.
     */
    @Override
    protected AjaxResult runAction(ActionMapping actionMapping,
	    ActionForm actionForm, HttpServletRequest request,
	    HttpServletResponse response) throws Exception {

	HttpSession session = request.getSession();
	TimelineForm tlForm = (TimelineForm) actionForm;
	// This SessionBean is passed to almost every process call and model constructor below.
	SessionBean sess = (SessionBean) session.getAttribute("SessionData");
	String action = request.getParameter("action");

	logger.info("Requested action: " + action);

	// Looks up the thread by id in the form's thread map and returns the root comment author's
	// full name as plain text; a null name is sent as an empty string rather than the text null.
	if (action.equals("loadItemTitle")) {
	    // sidenote could be blank...
	    String id = request.getParameter("id");
	    CommentThreadItem comment = tlForm.getDiscussionThreadMap().get(id);

	    String title = comment.getRootComment().getPersonFullName();
	    if (title == null) {
		title = "";
	    }

	    return AjaxResult.createResult(title, "text/plain");
	} else if (action.equals("applyFilter")) {
	    // Sets the all-content-types flag before collectMatchingItems builds its
	    // TimelineSearchContext from the form, so the flag is in place when items are tested.
	    tlForm.setFilterContentTypeAll(true);
	    List<TimelineContentItem> itemsList = collectMatchingItems(sess,
		    tlForm);

	    // fill json array with simple summary of each item
	    JSONArray alist = new JSONArray();
	    JSONObject jobj = null;
	    // Each entry holds only the item's timestamp as getTime() milliseconds under ts and its
	    // item id under id, so the response stays small compared with a full model.
	    for (TimelineContentItem item : itemsList) {
		jobj = new JSONObject();
		jobj.put("ts", item.getTimestamp().getTime());
		jobj.put("id", item.getItemId());
		alist.put(jobj);
	    }

	    return AjaxResult.createResult(alist.toString(), "application/json");
	} else if (action.equals("filterPosts")) {
	    // searchParameters must be a JSON object; org.json getString and getBoolean throw
	    // JSONException when a key is missing, so filter, priority, status, flagged and searchText
	    // are all required.
	    String jsonSearchParameters = request.getParameter("searchParameters");
	    JSONObject json = new JSONObject(jsonSearchParameters);

	    tlForm.setFilterPostType(json.getString("filter"));
	    tlForm.setFilterPriority(json.getString("priority"));
	    tlForm.setFilterStatus(json.getString("status"));
	    tlForm.setFilterFlagged(json.getBoolean("flagged"));
	    tlForm.setFilterSearchText(json.getString("searchText"));

	    // The filters set just above are on the form when collectMatchingItems builds its search
	    // context, so only items that pass them are listed.
	    List<TimelineContentItem> itemsList = collectMatchingItems(sess,
		    tlForm);

	    // create model for force rebuild
	    TimelineModelSessionImpl model = new TimelineModelSessionImpl(sess,
		    tlForm, itemsList);

	    // only json support atm
	    return AjaxResult.createResult(new JSONObject(model).toString(),
		    "application/json");
	} else if (action.equals("deleteItem")) {
	    // This branch reads the thread id from subAction, not from id as itemDeleted and
	    // loadItemTitle do.
	    String id = request.getParameter("subAction");
	    CommentThreadItem comment = tlForm.getDiscussionThreadMap().get(id);

	    // The stored thread is deleted and its errors checked before any session map is changed,
	    // so the session copy and storage stay in step.
	    ActionErrors errs = TimelineSaveProcess.deleteCommentThread(null,
		    comment, sess);
	    throwErrors(errs);
	    tlForm.getDiscussionThreadMap().remove(id);

	    // A thread can be linked to a discussion list item under the thread's item id; the remove
	    // both finds that entry and drops it from the item map.
	    DiscussionListItemBean item = tlForm.getDiscussionListItemMap()
		    .remove(comment.getItemId());

	    // Threads that belong to no discussion list leave item null and skip the list cleanup.
	    if (item != null) {
		// delete discussionlistitem entry linked to comment thread
		DiscussionGroupProcess.deleteDiscussionListItem(null,
			item.getItemId());

		// update session copy of discussion list items
		Iterator<DiscussionListItemBean> dliIt = tlForm
			.getDiscussionListItemsByDiscussionList()
			.get(item.getDiscussionListId()).iterator();

		DiscussionListItemBean curItem = null;
		// Matches by item id rather than by reference and stops at the first match, removing
		// through the iterator so the list can be changed while it is walked.
		while (dliIt.hasNext()) {
		    curItem = dliIt.next();
		    if (curItem.getItemId().equals(item.getItemId())) {
			dliIt.remove();
			break;
		    }
		}
	    }

	    // empty payload on successful delete
	    return AjaxResult.emptyResult();
	} else if (action.equals("itemDeleted")) {
	    // remove server-side data of an item deleted from the timeline
	    String id = request.getParameter("id");
	    // Only the form's thread map is changed; unlike deleteItem, nothing is deleted from
	    // storage.
	    tlForm.getDiscussionThreadMap().remove(id);

	    // empty payload on successful removal
	    return AjaxResult.emptyResult();
	} else if (action.equals("postUserMessage")) {
	    // A non-blank related URL is validated first, and validateURL puts into validationResult
	    // the message that becomes the argument of the error.invalid.url error.
	    if (tlForm.getRelatedUrl() != null
		    && !tlForm.getRelatedUrl().trim().equals("")) {
		JSONObject validationResult = new JSONObject();
		if (!DiscussionGroupProcess.validateURL(validationResult,
			tlForm.getRelatedUrl())) {
		    ActionErrors errors = new ActionErrors();

		    errors.add(ActionErrors.GLOBAL_MESSAGE,
			    new ActionError("error.invalid.url",
				    validationResult.get("message")));

		    throwErrors(errors);
		}
	    }

	    // The message is posted only when its trimmed text is non-empty, so a request with only a
	    // valid URL or a blank message posts nothing but still returns the item list.
	    if (tlForm.getUserMessageText() != null
		    && tlForm.getUserMessageText().trim().length() > 0) {
		ActionErrors errors = DiscussionGroupProcess
			.postDiscussionGroupMessage(tlForm, sess);

		throwErrors(errors);
	    }

	    // Builds the same ts and id summary list as applyFilter, so the client receives the
	    // refreshed list after the post.
	    tlForm.setFilterContentTypeAll(true);
	    List<TimelineContentItem> itemsList = collectMatchingItems(sess,
		    tlForm);

	    // fill json array with simple summary of each item
	    JSONArray alist = new JSONArray();
	    JSONObject jobj = null;
	    for (TimelineContentItem item : itemsList) {
		jobj = new JSONObject();
		jobj.put("ts", item.getTimestamp().getTime());
		jobj.put("id", item.getItemId());
		alist.put(jobj);
	    }

	    return AjaxResult.createResult(alist.toString(), "application/json");
	} else if (action.equals("sendUserMessageEmail")) {
	    // Passes the group id, the form's org, the session, the event code DISCUSSIONPOST and the
	    // form's primary org; any value the call returns is discarded.
	    DiscussionProcess.sendDiscussionGroupUpdateEmails(null, tlForm
		    .getDiscussion().getGroupId(), tlForm.getIpOrg(), sess,
		    "DISCUSSIONPOST", tlForm.getIpPrimaryOrg());

	    // text/plain empty payload
	    return AjaxResult.emptyResult();
	} else if (action.equals("loadURLEntry")) {
	    // The URL entry fragment is rendered by a JSP include reached through a redirect result
	    // rather than being built here.
	    return AjaxResult.createRedirect(
		    "/includes/timeline/CommentURLEntry.jsp", false);
	} else if (action.equals("validateURL")) {
	    // json result
	    JSONObject result = new JSONObject();
	    // The boolean that validateURL returns is discarded here; the JSON response is the result
	    // object it fills.
	    DiscussionGroupProcess
		    .validateURL(result, tlForm.getRelatedUrl());

	    return AjaxResult.createResult(result.toString(), "application/json");
	} else if (action.equals("userMessageLoadSettings")) {
	    // settings content
	    return AjaxResult.createRedirect(
		    "/includes/timeline/UserMessageSettings.jsp", false);
	} else if (action.equals("userMessageCancelSettings")) {
	    // The cancel and save settings actions do no server-side work and return an empty result.
	    return AjaxResult.emptyResult();
	} else if (action.equals("userMessageSaveSettings")) {
	    return AjaxResult.emptyResult();
	} else if (action.equals("checkReportBookmarks")) {
	    String contentString = request.getParameter("contentId");
	    // contentId has the form TYPE|id; for example REPORT|42 splits into REPORT and 42. The
	    // limit of -1 keeps trailing empty fields.
	    String[] contentSplit = contentString.split("\\|", -1);

	    String acttyp = contentSplit[0];
	    // The id is parsed for every content type, so a non-numeric second field throws
	    // NumberFormatException even when the type is not REPORT.
	    Integer reportId = Integer.valueOf(contentSplit[1]);

	    int bookmarkCount = 0, snapshotCount = 0;

	    // Only REPORT content is counted; any other type returns zero bookmarks and zero
	    // snapshots.
	    if ("REPORT".equals(acttyp)) {
		// TODO: create BookmarkProcess method that counts instead of
		// just loading all
		ReportWrapperBean report = MIReportProcess.loadReport(null,
			reportId);

		// Fills the loaded report's bookmark and snapshot lists for the form's person and org, so
		// the counts below are the sizes of those lists.
		throwErrors(BookmarkProcess.loadReportBookmarks(null, report,
			tlForm.getIpPerson(), tlForm.getIpOrg()));

		bookmarkCount = report.getBookmarks().size();
		snapshotCount = report.getSnapshots().size();
	    }

	    JSONObject result = new JSONObject();

	    // The response is an object such as {"bookmarks":3,"snapshots":1}.
	    result.put("bookmarks", bookmarkCount);
	    result.put("snapshots", snapshotCount);

	    return AjaxResult.createResult(result.toString(), "application/json");
	} else if (action.equals("saveDiscussionList")) {
	    String json = request.getParameter("json");

	    // A missing json parameter returns an empty result; otherwise the parsed model is passed
	    // to applyModel with the form and then serialised back to the client.
	    if (json == null) {
		return AjaxResult.emptyResult();
	    }

	    DiscussionListModelImpl model = DiscussionListModelImpl
		    .fromJson(json);
	    DiscussionGroupProcess.applyModel(model, tlForm);

	    return AjaxResult.createResult(new JSONObject(model).toString(),
		    "application/json");
	} else if (action.equals("deleteDiscussionList")) {
	    Integer id = null;
	    try {
		// A missing or non-numeric id returns an empty result before anything is deleted.
		id = Integer.parseInt(request.getParameter("id"));
	    } catch (NumberFormatException e) {
		return AjaxResult.emptyResult();
	    }

	    ActionErrors errs = DiscussionGroupProcess.deleteDiscussionList(
		    null, id);

	    throwErrors(errs);

	    // The session copy is cleaned only when the process returns no errors object.
	    if (errs == null) {
		// removed entry from session copy
		tlForm.getDiscussionListMap().remove(id);
		List<DiscussionListItemBean> list = tlForm
			.getDiscussionListItemsByDiscussionList().get(id);

		if (list != null) {
		    for (DiscussionListItemBean item : list) {
			// remove entry from main session copy
			tlForm.getDiscussionListItemMap()
				.remove(item.getItemId());
		    }

		    // clear out items by list records that are now obsolete
		    tlForm.getDiscussionListItemsByDiscussionList().remove(id);
		}
	    }

	    // empty payload on successful delete
	    return AjaxResult.emptyResult();
	} else if (action.equals("getCommentDestinationSetUpData")) {
	    // Builds the comment-destination setup model from the session and form and returns it as
	    // JSON.
	    CommentDestinationSetUpModel model = DiscussionGroupProcess
		    .newCommentDestinationSetUpModel(null, sess, tlForm);

	    return AjaxResult.createResult(
		    new JSONObject(model).toString(), "application/json");
	} else if (action.equals("copyPost")) {
	    String commentItemId = null;
	    Integer destDiscussionId = null, destDiscussionListId = null, destPosition = null;

	    // commentItemId is kept as a string, while the destination discussion, list and position
	    // must all parse as integers.
	    try {
		commentItemId = request.getParameter("commentItemId");
		destDiscussionId = Integer.parseInt(request
			.getParameter("destDiscussionId"));
		destDiscussionListId = Integer.parseInt(request
			.getParameter("destDiscussionListId"));
		destPosition = Integer.parseInt(request
			.getParameter("destPosition"));
	    } catch (NumberFormatException e) {
		return AjaxResult.emptyResult();
	    }

	    // copies the post, then modifies sess bean's data
	    ActionErrors errs = DiscussionGroupProcess.copyPost(null, tlForm,
		    sess, commentItemId, destDiscussionId, destDiscussionListId,
		    destPosition);

	    // Unlike deleteItem, no session map is changed here after the check; the branch only
	    // collects items from the form again for the returned model.
	    throwErrors(errs);

	    List<TimelineContentItem> itemsList = collectMatchingItems(sess,
		    tlForm);

	    // create model for force rebuild
	    TimelineModelSessionImpl model = new TimelineModelSessionImpl(sess,
		    tlForm, itemsList);

	    // only json support atm
	    return AjaxResult.createResult(new JSONObject(model).toString(),
		    "application/json");
	} else if (action.equals("movePost")) {
	    String commentItemId = null;
	    Integer destDiscussionId = null, destDiscussionListId = null, destPosition = null;

	    // Parameters and parsing rules are the same as for copyPost; only the process call
	    // differs.
	    try {
		commentItemId = request.getParameter("commentItemId");
		destDiscussionId = Integer.parseInt(request
			.getParameter("destDiscussionId"));
		destDiscussionListId = Integer.parseInt(request
			.getParameter("destDiscussionListId"));
		destPosition = Integer.parseInt(request
			.getParameter("destPosition"));
	    } catch (NumberFormatException e) {
		return AjaxResult.emptyResult();
	    }

	    // moves the post, then modifies sess bean's data
	    ActionErrors errs = DiscussionGroupProcess.movePost(null, tlForm,
		    sess, commentItemId, destDiscussionId, destDiscussionListId,
		    destPosition);

	    throwErrors(errs);

	    List<TimelineContentItem> itemsList = collectMatchingItems(sess,
		    tlForm);

	    // create model for force rebuild
	    TimelineModelSessionImpl model = new TimelineModelSessionImpl(sess,
		    tlForm, itemsList);

	    // only json support atm
	    return AjaxResult.createResult(new JSONObject(model).toString(),
		    "application/json");
	} else if (action.equals("getMoveDiscussionListSetUpData")) {
	    // The process fills this list with maps, and JSONArray turns it into an array of JSON
	    // objects.
	    List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();

	    ActionErrors errs = DiscussionGroupProcess
		    .getMoveDiscussionListSetUpData(null, sess, data);

	    throwErrors(errs);

	    return AjaxResult.createResult(new JSONArray(data).toString(),
		    "application/json");
	} else if (action.equals("moveDiscussionList")) {
	    Integer discussionListId = null, destDiscussionId = null, destPosition = null;

	    try {
		// id names the discussion list being moved, destDiscussionId names the target discussion,
		// and destPosition gives its place there.
		discussionListId = Integer.parseInt(request
			.getParameter("id"));
		destDiscussionId = Integer.parseInt(request
			.getParameter("destDiscussionId"));
		destPosition = Integer.parseInt(request
			.getParameter("destPosition"));
	    } catch (NumberFormatException e) {
		return AjaxResult.emptyResult();
	    }

	    // moves the discussion list, then modifies sess bean's data
	    ActionErrors errs = DiscussionGroupProcess.moveDiscussionList(null,
		    tlForm, sess, discussionListId, destDiscussionId,
		    destPosition);

	    throwErrors(errs);

	    List<TimelineContentItem> itemsList = collectMatchingItems(sess,
		    tlForm);

	    // create model for force rebuild
	    TimelineModelSessionImpl model = new TimelineModelSessionImpl(sess,
		    tlForm, itemsList);

	    // only json support atm
	    return AjaxResult.createResult(new JSONObject(model).toString(),
		    "application/json");
	} else if (action.equals("moveDiscussionListItems")) {
	    Integer discussionListId = null, destDiscussionListId = null, destPosition = null;

	    try {
		// id names the source list, and its items go to destDiscussionListId at destPosition.
		discussionListId = Integer.parseInt(request
			.getParameter("id"));
		destDiscussionListId = Integer.parseInt(request
			.getParameter("destDiscussionListId"));
		destPosition = Integer.parseInt(request
			.getParameter("destPosition"));
	    } catch (NumberFormatException e) {
		return AjaxResult.emptyResult();
	    }

	    // moves the list items, then modifies sess bean's data
	    ActionErrors errs = DiscussionGroupProcess.moveDiscussionListItems(
		    null, tlForm, sess, discussionListId, destDiscussionListId,
		    destPosition);

	    throwErrors(errs);

	    List<TimelineContentItem> itemsList = collectMatchingItems(sess,
		    tlForm);

	    // create model for force rebuild
	    TimelineModelSessionImpl model = new TimelineModelSessionImpl(sess,
		    tlForm, itemsList);

	    // only json support atm
	    return AjaxResult.createResult(new JSONObject(model).toString(),
		    "application/json");
	} else if (action.equals("deleteDiscussionListItems")) {
	    Integer discussionListId = null;

	    try {
		discussionListId = Integer.parseInt(request
			.getParameter("id"));
	    } catch (NumberFormatException e) {
		return AjaxResult.emptyResult();
	    }

	    // deletes the discussions, then clears out sess bean's entries
	    ActionErrors errs = DiscussionGroupProcess.deleteDiscussionListItems(
		    null, tlForm, sess, discussionListId, tlForm
			    .getDiscussionThreadMap());

	    throwErrors(errs);

	    List<DiscussionListItemBean> itemList = tlForm
		    .getDiscussionListItemsByDiscussionList().get(
			    discussionListId);

	    // Item beans are removed from the item map, and the list's entry in the index is cleared
	    // but kept, so the list remains known with no items.
	    if (itemList != null) {
		for (DiscussionListItemBean item : itemList) {
		    // remove entry from main session copy
		    tlForm.getDiscussionListItemMap().remove(item.getItemId());
		}

		// clear out this particular discussion list's items
		tlForm.getDiscussionListItemsByDiscussionList()
			.get(discussionListId).clear();
	    }

	    // empty payload on successful delete
	    return AjaxResult.emptyResult();
	} else if (action.equals("loadTimeline")) {
	    // Boolean.parseBoolean returns true only for the text true in any letter case; a missing
	    // parameter gives false, and the form's current threads are used without a reload.
	    boolean reloadDiscussion = Boolean.parseBoolean(request
		    .getParameter("reloadDiscussion"));

	    if (reloadDiscussion) {
		ActionErrors errs = DiscussionGroupProcess
			.loadDiscussionGroup(tlForm, sess, tlForm
				.getDiscussion().getGroupId(), false);

		throwErrors(errs);
	    }

	    List<TimelineContentItem> itemsList = collectMatchingItems(sess,
		    tlForm);

	    TimelineModelSessionImpl model = new TimelineModelSessionImpl(sess,
		    tlForm, itemsList);

	    return AjaxResult.createResult(new JSONObject(model).toString(),
		    "application/json");
	} else if (action.equals("saveDiscussionListItem")) {
	    String json = request.getParameter("json");

	    if (json == null) {
		return AjaxResult.emptyResult();
	    }

	    DiscussionListItemModelImpl model = DiscussionListItemModelImpl
		    .fromJson(json);
	    DiscussionGroupProcess.applyModel(model, tlForm);

	    return AjaxResult.createResult(new JSONObject(model).toString(),
		    "application/json");
	} else if (action.equals("loadItemJson")) {
	    // model of the single requested item
	    String id = request.getParameter("id");

	    // An optional reload comes first, so the single item is read from the refreshed thread
	    // map.
	    boolean reload = Boolean.parseBoolean(request.getParameter("reload"));

	    if (reload) {
		throwErrors(DiscussionGroupProcess.loadDiscussionGroup(tlForm,
			sess, tlForm.getDiscussion().getGroupId(), false));
	    }

	    TimelineContentItem item = tlForm.getDiscussionThreadMap().get(id);

	    // Wraps the one thread in a list so that the same TimelineModelSessionImpl constructor can
	    // build a model that carries only that item.
	    List<TimelineContentItem> newList = new ArrayList<TimelineContentItem>();
	    newList.add(item);

	    TimelineModelSessionImpl model = new TimelineModelSessionImpl(sess,
		    tlForm, newList);

	    return AjaxResult.createResult(new JSONObject(model).toString(),
		    "application/json");
	} else if (action.equals("loadNewItems")) {
	    // Unlike loadTimeline, this branch always reloads and uses the two-argument constructor,
	    // which receives no filtered item list.
	    throwErrors(DiscussionGroupProcess.loadDiscussionGroup(tlForm, sess,
		    tlForm.getDiscussion().getGroupId(), false));

	    TimelineModelSessionImpl model = new TimelineModelSessionImpl(sess,
		    tlForm);

	    return AjaxResult.createResult(new JSONObject(model).toString(),
		    "application/json");
	} else if ("joinDiscussion".equals(action)) {
	    // Adds the group to the current person's favourites, then reloads it with true as the last
	    // argument, which leaveDiscussion also passes.
	    ActionErrors errs = DiscussionSaveProcess.addDiscussionFavourite(
		    tlForm.getDiscussion().getGroupId(), sess.getPrsnBean()
			    .getIpPerson());

	    throwErrors(errs);

	    errs = DiscussionGroupProcess.loadDiscussionGroup(tlForm, sess,
		    tlForm.getDiscussion().getGroupId(), true);

	    throwErrors(errs);

	    List<TimelineContentItem> itemsList = collectMatchingItems(sess,
		    tlForm);

	    TimelineModelSessionImpl model = new TimelineModelSessionImpl(sess,
		    tlForm, itemsList);

	    return AjaxResult.createResult(new JSONObject(model).toString(),
		    "application/json");
	} else if ("leaveDiscussion".equals(action)) {
	    // Removes the favourite and reloads the group the same way joinDiscussion does.
	    ActionErrors errs = DiscussionSaveProcess.deleteDiscussionFavourite(
		    tlForm.getDiscussion().getGroupId(), sess.getPrsnBean()
			    .getIpPerson());

	    throwErrors(errs);

	    errs = DiscussionGroupProcess.loadDiscussionGroup(tlForm, sess,
		    tlForm.getDiscussion().getGroupId(), true);

	    throwErrors(errs);

	    // After leaving, this user may no longer be able to open the group, and in that case no
	    // timeline is returned.
	    if (tlForm.getDiscussion().userCanOpenDiscussionGroup(sess)) {
		List<TimelineContentItem> itemsList = collectMatchingItems(sess, tlForm);

		TimelineModelSessionImpl model = new TimelineModelSessionImpl(sess, tlForm, itemsList);

		return AjaxResult.createResult(new JSONObject(model).toString(),
			"application/json");
	    } else {
		// send back that there's nothing to display for a discussion
		// group you can't open
		return AjaxResult.emptyResult();
	    }
	} else if ("ping".equals(action)) {
	    // Returns an empty result and does no other work.
	    return AjaxResult.emptyResult();
	}

	// handle bad action requests here
	return null;
    }

    /**
     * Tests each thread in the form's thread map against a TimelineSearchContext built from the
     * form and checked with the session. The matches go into a new list sorted by
     * TimelineContentItemComparator, so the map's iteration order never reaches the client. An
     * empty map gives an empty list.
     */
    private List<TimelineContentItem> collectMatchingItems(SessionBean sess,
	    TimelineForm tlForm) {
	// compile matching timeline items into list
	TimelineSearchContext mc = new TimelineSearchContext(tlForm);

	List<TimelineContentItem> itemsList = new ArrayList<TimelineContentItem>();

	for (CommentThreadItem item : tlForm.getDiscussionThreadMap().values()) {
	    if (mc.itemMatches(item, sess)) {
		itemsList.add(item);
	    }
	}

	// sort them
	Collections.sort(itemsList,
		new TimelineContentItemComparator());

	return itemsList;
    }
}
