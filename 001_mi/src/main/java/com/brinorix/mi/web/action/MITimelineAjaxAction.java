/*
 * Answers the timeline page's Ajax requests. runAction reads the "action" request parameter, tries
 * each known name in turn and returns from the first branch that matches, with JSON, plain text, a
 * redirect to a JSP include, or an empty result. Most branches work on the TimelineForm's item
 * map: they look items up by id, filter and sort them through getMatchingItems, or drop entries
 * after a delete. Broadcast editing spans several requests. loadEditBroadcast stores the broadcast
 * and report wrappers on the session's MIForm, and reloadDeliveryRules and saveEditBroadcast
 * require those wrappers and check them against the ids in the request. Saving, mail, image and
 * scheduling work is handed to the process classes.
 */
package com.brinorix.mi.web.action;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.content.DiscussionGroupItem;
import com.brinorix.mi.content.model.SearchContentItemModel;
import com.brinorix.mi.models.activityStream.CommunityModel;
import com.brinorix.mi.content.model.SearchContentItemModelImpl;
import com.brinorix.mi.data.BroadcastWrapperBean;
import com.brinorix.mi.data.DiscussionGroupBean;
import com.brinorix.mi.data.ReportBroadcastBean;
import com.brinorix.mi.data.ReportImageItemBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.models.report.ReportBroadcastEditModel;
import com.brinorix.mi.models.report.ReportBroadcastEditModelImpl;
import com.brinorix.mi.models.report.ReportBroadcastEditModelReportImpl;
import com.brinorix.mi.models.report.ReportBroadcastModel;
import com.brinorix.mi.models.report.ReportBroadcastModelReportImpl;
import com.brinorix.mi.models.timeline.DiscussionSaveModelImpl;
import com.brinorix.mi.models.timeline.DiscussionSaveModelSaveImpl;
import com.brinorix.mi.models.timeline.TimelineModelSessionImpl;
import com.brinorix.mi.process.BookmarkProcess;
import com.brinorix.mi.process.ContentProcess;
import com.brinorix.mi.process.DiscussionProcess;
import com.brinorix.mi.process.MIImageProcess;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.ReportBroadcastProcess;
import com.brinorix.mi.servlet.TaskScheduler;
import com.brinorix.mi.timeline.TimelineUtil;
import com.brinorix.mi.timeline.content.CommentThreadItem;
import com.brinorix.mi.timeline.content.TimelineContentItem;
import com.brinorix.mi.timeline.content.TimelineContentItemComparator;
import com.brinorix.mi.timeline.content.TimelineSearchContext;
import com.brinorix.mi.timeline.content.discussion.DiscussionGroup;
import com.brinorix.mi.timeline.content.discussion.DiscussionGroupMember;
import com.brinorix.mi.timeline.content.discussion.DiscussionPostThreadItem;
import com.brinorix.mi.timeline.content.report.ReportCommentThreadItem;
import com.brinorix.mi.timeline.content.storyboard.StoryboardCommentThreadItem;
import com.brinorix.mi.timeline.content.user.UserMessageThreadItem;
import com.brinorix.mi.timeline.process.DiscussionGroupProcess;
import com.brinorix.mi.timeline.process.DiscussionPeopleLoadProcess;
import com.brinorix.mi.timeline.process.TimelineLoadProcess;
import com.brinorix.mi.timeline.process.TimelineSaveProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.mi.web.form.TimelineForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AjaxResult;
import com.brinorix.web.action.AjaxAction;

import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.internet.InternetAddress;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;
import org.json.JSONArray;
import org.json.JSONObject;

public class MITimelineAjaxAction extends AjaxAction {
	
	private static final String VERSION_ID = "$Id: MITimelineAjaxAction.java,v 1.24 2014/01/24 02:27:10 devuser Exp $";  // NOI18N
	  
    private static final Logger LOG = Logger.getLogger(MITimelineAjaxAction.class.getName());

    /**
     * Base-class hook; it returns true for every request this action handles.
     */
    @Override
	protected boolean checkLogon() {
		return true;
	}

	/**
	 * Gives the base class's logon check the function code "MIREPORT" to test against.
	 */
	@Override
	protected String checkLogonFunction() {
		return "MIREPORT";
	}

    /**
     * Dispatches on the action name, and a name that matches no branch falls through to a null
     * result. A branch either returns a result or throws: it throws a plain Exception when a
     * looked-up record is missing, and throwErrors receives any ActionErrors that a process call
     * returns. The "action" parameter must be present, because the first comparison calls equals
     * on it.
     */
    @Override
    protected AjaxResult runAction(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    	HttpSession session            = request.getSession();
    	// Every branch that calls a process method needs this SessionBean, stored in the session
    	// under "SessionData", for the current person and organisation.
    	SessionBean sessionBean = (SessionBean)session.getAttribute("SessionData");
        TimelineForm timelineForm = (TimelineForm)form;
        String action = request.getParameter("action");
        
        LOG.debug("Action: " + action);
        
        // Returns one JSON object per newly found item that passes the current filters, each
        // holding "draft", "ts" (epoch milliseconds) and "id". The client can then request the
        // full item data with loadItemJson or bulkLoadItemJson.
        if (action.equals("loadMoreItems")) {
        	// Load the next chunk into the form time line
        	// Return the IDs of the items we added and if they are draft
        	
        	// create a search context to match existing filters
        	TimelineSearchContext stc = new TimelineSearchContext(timelineForm);
        	
        	// Stays empty, and is sent back as "[]", when the loaded start time is already at or
        	// before the oldest record time.
        	JSONArray jArray = new JSONArray();
        	
        	// OK... as we iterate over weeks, we will have no idea if we are actually finding non-filtered items
        	// continue loading weeks until we find at least one matching item
        	
    		// end time is already set as the oldest loaded time
        	if (timelineForm.getLoadedStartTime() > timelineForm.getOldestRecordTime()) {
    			// The first window ends at the form's loaded start time and reaches back from
    			// there. For example, a loaded start of 1,000,000,000,000 ms first loads
    			// 999,395,200,000 to 1,000,000,000,000.
    			long endTime = timelineForm.getLoadedStartTime(), startTime;
    			
    			// Each pass moves the window back one week (604,800,000 ms is 7 × 24 × 3,600,000).
    			// The loop keeps going while nothing has matched and the form's loaded start time,
    			// read again on every pass, is still after the oldest record time. It therefore
    			// depends on the state loadUserTimeline leaves on the form, or on the
    			// negative-time break.
    			do {
    				startTime = endTime;
    				// step back one week
    				endTime = startTime - 604800000L;
    				// Stops before a window would reach before time zero, so a start time under
    				// one week never produces a negative bound.
    				if (endTime < 0 || startTime < 0) break;

    				// Loads the window with endTime as the lower bound and startTime as the upper
    				// bound. The same argument order appears in the reload calls below, which pass
    				// the loaded start time and then now.
    				List<TimelineContentItem> itemList = TimelineLoadProcess.loadUserTimeline(timelineForm, sessionBean, endTime, startTime);

    				for (TimelineContentItem item : itemList) {
        				// make sure this item matches current filter
        				if (stc.itemMatches(item, sessionBean)) {
        					// Items that fail the filters are skipped here, so a week full of
        					// filtered-out items adds nothing and the loop goes back another week.
        					JSONObject jObj = new JSONObject();
        					jObj.put("draft", item.isDraft());
        					jObj.put("ts", item.getTimestamp().getTime());
        					jObj.put("id", item.getItemId());
        					jArray.put(jObj);
        				}
    				}
    				
    				// until we have at least on item found
    				// or until we are already loading the oldest possible item!
    			} while (jArray.length() <= 0 && timelineForm.getLoadedStartTime() > timelineForm.getOldestRecordTime());
        	}
			return AjaxResult.createResult(jArray.toString(), "application/json");
        }
        
        // Redirects to the JSP include that renders the selected item, after putting the item and
        // its id on the request for that page to read.
        if (action.equals("loadItemHtml")) {
        	// get a reference to the item that was selected on the timeline.
        	String itemId = request.getParameter("id");
        	// The id must be a key in the form's item map. The branch calls methods on the item,
        	// so an unknown id stops this branch with an exception.
        	TimelineContentItem item = timelineForm.getItemMap().get(itemId);
        	request.setAttribute("TimelineContentItem", item );
        	request.setAttribute("TimelineContentItemId", itemId );
        	
        	// include the JSP file that represents this item on the timeline info panel
        	String jspPage = TimelineUtil.getContentItemJSP(item );
        	String retval = "";


			// Just add on content item package name

			String pkg = item.getClass().getPackage().getName();

			// remove parent path from package name
			String rootPkg = "com.brinorix.mi.timeline.content.";

			// Builds a sub-folder from the item class's package below the content root. For
			// example, DiscussionPostThreadItem in ...content.discussion gives "discussion/", and
			// a package a.b below the root gives "a/b/".
			if (pkg.startsWith(rootPkg)) {

				pkg = pkg.substring(rootPkg.length());
				pkg = pkg.replace(".", "/");

			} else {
				// A class directly in the content package, or anywhere else, does not match the
				// prefix with its trailing dot, so its JSP is taken straight from
				// /includes/timeline/.
				pkg = "";
			}

			if (pkg.length() > 0) {
				pkg += "/";
			}
			
        	// For a discussion post this becomes "/includes/timeline/discussion/" followed by the
        	// name that TimelineUtil returns.
        	retval = "/includes/timeline/" + pkg + jspPage;
        	
        	
        	return AjaxResult.createRedirect(retval, false);
		}
        
        // Returns the full JSON model for one item. With reload=true it first loads everything
        // from the loaded start time up to now, so that an item created since the last load can be
        // found.
        if (action.equals("loadItemJson")) {
        	String itemId = request.getParameter("id");
        	
        	// Boolean.parseBoolean treats a missing or unrecognised value as false, so the reload
        	// is skipped unless the parameter is exactly "true" in any letter case.
        	boolean reload = Boolean.parseBoolean(request.getParameter("reload"));
        	
        	if (reload) {
        		// reload items since given timestamp
            	// must include all content types and filters as it may be an item that is currently filtered
        		long now = System.currentTimeMillis();

        		// Runs before the map lookup below, because the id may belong to an item that only
        		// this reload brings in.
        		TimelineLoadProcess.loadUserTimeline(timelineForm, sessionBean, timelineForm.getLoadedStartTime(), now);
        	}
        	
        	// Whatever the lookup returns, even null for an unknown id, becomes the single entry
        	// of the list handed to the model.
        	TimelineContentItem item = timelineForm.getItemMap().get(itemId);
        	
        	List<TimelineContentItem> items = new ArrayList<>();
        	
        	items.add(item);
        	
			TimelineModelSessionImpl tmi = new TimelineModelSessionImpl(sessionBean, timelineForm, items);
			JSONObject jObj = new JSONObject(tmi);

			return AjaxResult.createResult(jObj.toString(), "application/json");
		}
        
        // JSON model for several items in one response. The ids arrive under the request parameter
        // name "ids[]".
        if (action.equals("bulkLoadItemJson")) {
        	String[] itemIds = request.getParameterValues("ids[]");
        	

        	List<TimelineContentItem> items = new ArrayList<>();
        	
        	// Keeps request order and one list entry per id, so a repeated id appears twice and an
        	// unknown id adds a null entry.
        	for (String itemId : itemIds) {
            	TimelineContentItem item = timelineForm.getItemMap().get(itemId);
            	
            	items.add(item);
        	}

			TimelineModelSessionImpl tmi = new TimelineModelSessionImpl(sessionBean, timelineForm, items);
			JSONObject jObj = new JSONObject(tmi);

			return AjaxResult.createResult(jObj.toString(), "application/json");
		}
        
        // Like loadItemHtml, but always redirects to the multiple-item info page. It does not look
        // up a type-specific JSP.
        if (action.equals("loadMultiItems")) {
        	// get a reference to the item that was selected on the timeline.
        	String itemId = request.getParameter("id");

        	request.setAttribute("TimelineContentItemId", itemId );
        	request.setAttribute("TimelineContentItem", timelineForm.getItemMap().get(itemId) );
			
        	return AjaxResult.createRedirect("/includes/timeline/MultipleItemInfo.jsp", false);
		}
		
		// Returns the item's title as plain text. The title may depend on the viewer, since
		// getTitle takes the session.
		if (action.equals("loadItemTitle")) {
			// get a reference to the item that was selected on the timeline.
			String itemId = request.getParameter("id");
			TimelineContentItem item = timelineForm.getItemMap().get(itemId);
			
			return AjaxResult.createResult(item.getTitle(sessionBean), "text/plain");
		}

		// Re-applies the content-type checkboxes to the form's item map and returns the matching
		// items as the timeline JSON model.
		if (action.equals("applyFilter")) {
			// applying a filter results in re-listing the timeline items matching the classes below
			
			if (request.getParameter("filterContentTypeAll") == null) {
				// A checkbox that is not ticked is not sent at all, so a missing parameter clears
				// its flag. A flag that is present is left as the form already holds it, and this
				// branch never sets one to true.
				timelineForm.setFilterContentTypeAll(false);
			}
			if (request.getParameter("filterContentTypePosts") == null) {
				timelineForm.setFilterContentTypePosts(false);
			}
			if (request.getParameter("filterContentTypeDashboards") == null) {
				timelineForm.setFilterContentTypeDashboards(false);
			}
			if (request.getParameter("filterContentTypeReports") == null) {
				timelineForm.setFilterContentTypeReports(false);
			}
			if (request.getParameter("filterContentTypeStoryboards") == null) {
				timelineForm.setFilterContentTypeStoryboards(false);
			}
			if (request.getParameter("filterContentTypePeople") == null) {
				timelineForm.setFilterContentTypePeople(false);
			}
			if (request.getParameter("filterContentTypeImages") == null) {
				timelineForm.setFilterContentTypeImages(false);
			}
			if (request.getParameter("filterContentTypeViews") == null) {
				timelineForm.setFilterContentTypeViews(false);
			}
			
			// Filters only what is already in the item map and loads nothing new.
			List<TimelineContentItem> itemList = getMatchingItems(sessionBean, timelineForm);
			
			// get the JSON representing these items
			TimelineModelSessionImpl tmi = new TimelineModelSessionImpl(sessionBean, timelineForm, itemList);
			JSONObject jObj = new JSONObject(tmi);

			return AjaxResult.createResult(jObj.toString(), "application/json");
		}
		
		// Post filters arrive as one JSON string in "searchParameters".
		if (action.equals("filterPosts")) {
			String searchParametersString = request.getParameter("searchParameters");

			// The keys filter, priority, status, flagged and searchText are all required.
			// org.json's getString and getBoolean throw when a key is missing, and getBoolean
			// accepts only true/false or their string forms.
			JSONObject searchParameters = new JSONObject(searchParametersString);

			timelineForm.setFilterPostType(searchParameters.getString("filter"));
			timelineForm.setFilterPriority(searchParameters.getString("priority"));
			timelineForm.setFilterStatus(searchParameters.getString("status"));
			timelineForm.setFilterFlagged(searchParameters.getBoolean("flagged"));
			timelineForm.setFilterSearchText(searchParameters.getString("searchText"));
			
			List<TimelineContentItem> itemList = getMatchingItems(sessionBean, timelineForm);

			// get the JSON representing these items
			TimelineModelSessionImpl tmi = new TimelineModelSessionImpl(sessionBean, timelineForm, itemList);
			JSONObject jObj = new JSONObject(tmi);

			return AjaxResult.createResult(jObj.toString(), "application/json");
		}
		
		// Deletes a comment thread and its children. The item id comes from the "subAction"
		// parameter, not "id".
		if (action.equals("deleteItem")) {
			// delete the subject post and all comments/child items
			String itemId = request.getParameter("subAction");
			
			TimelineContentItem item = timelineForm.getItemMap().get(itemId);
			
			
			
			// Only these four comment-thread types are deleted. Any other item, or an unknown id,
			// leaves both storage and the map alone and still returns an empty result.
			if (item instanceof UserMessageThreadItem || item instanceof StoryboardCommentThreadItem 
					|| item instanceof ReportCommentThreadItem || item instanceof DiscussionPostThreadItem) {
				// The cast is valid for the four types tested just above.
				ActionErrors errors =  TimelineSaveProcess.deleteCommentThread(null, (CommentThreadItem)item, sessionBean);
				
				// The map entry is removed only after throwErrors returns, so the cached item
				// stays while the delete reports errors.
				throwErrors(errors);
				
				// remove from the item map
				timelineForm.getItemMap().remove(itemId);
			}
			
			// no result
			return AjaxResult.emptyResult();
		}
		
		// Updates only the form's item map, for an item the client already knows was deleted;
		// nothing is stored.
		if (action.equals("itemDeleted")) {
			String itemId = request.getParameter("id");
			
			// remove from item map
			timelineForm.getItemMap().remove(itemId);
			
			return AjaxResult.emptyResult();
		}
		
		// Saves a new user message after checking its optional related URL, then returns the
		// refreshed, filtered timeline.
		if (action.equals("postUserMessage")) {
			
			// validate url (if present)
			if (timelineForm.getRelatedUrl() != null && !timelineForm.getRelatedUrl().trim().equals("")) {
				
				JSONObject obj = new JSONObject();
				
				// validateURL is expected to put a "message" entry into obj on failure. org.json's
				// get throws when the key is absent, and that entry becomes the error argument.
				if (!DiscussionGroupProcess.validateURL(obj, timelineForm.getRelatedUrl())) {
					ActionErrors errors = new ActionErrors();
					// The message from validateURL becomes the argument of the "error.invalid.url"
					// message.
					errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionError("error.invalid.url", obj.get(("message"))));
					
					throwErrors(errors);
				}
			}
			
			// parse message
			if (timelineForm.getUserMessageText() != null && timelineForm.getUserMessageText().trim().length() > 0 ) {
				
				// Runs only when the text holds something other than whitespace. An empty message
				// skips the save, but the branch still returns the refreshed list.
				ActionErrors errors =  TimelineSaveProcess.saveUserMessage(timelineForm, sessionBean);
				
				throwErrors( errors );
			}
			
			// refresh and return filtered list

			List<TimelineContentItem> itemList = getMatchingItems(sessionBean, timelineForm);
			
			// get the JSON representing these items
			TimelineModelSessionImpl tmi = new TimelineModelSessionImpl(sessionBean, timelineForm, itemList);
			JSONObject jObj = new JSONObject(tmi);

			return AjaxResult.createResult(jObj.toString(), "application/json");
		}
		
		// Sends the "USERTHREAD" update mail to the subject person and to each person on the
		// message's access list. The subject person must be set, because equals is called on it.
		if (action.equals("sendUserMessageEmail")) {
			
			// send email to subject ip person
			Integer subjectIpPerson = timelineForm.getSubjectIpPerson();
			
			// The subject person is not mailed when they are the current user.
			if (!subjectIpPerson.equals(sessionBean.getPrsnBean().getIpPerson()) ) {
				
				DiscussionProcess.sendUpdateEmail(null, subjectIpPerson, timelineForm.getIpOrg(), "USERTHREAD",  sessionBean.getPrsnBean().getFormattedFullName(), timelineForm.getIpPrimaryOrg(), null, null);
			}
			
			// Entries equal to the subject person are skipped, so the subject gets at most the one
			// mail from the step above.
			for (PersonSearchBean psb : timelineForm.getUserMessageAccessList()) {
				if (!subjectIpPerson.equals(psb.getIpPerson()) ) {
					DiscussionProcess.sendUpdateEmail(null, psb.getIpPerson(), timelineForm.getIpOrg(), "USERTHREAD",  sessionBean.getPrsnBean().getFormattedFullName(), timelineForm.getIpPrimaryOrg(), null, null);
				}
			}
			
			return AjaxResult.emptyResult();
		}
		
		// The next three actions only redirect to a JSP or return nothing, so the client can load
		// or dismiss the URL-entry and settings panels.
		if (action.equals("loadURLEntry")) {
			return AjaxResult.createRedirect("/includes/timeline/CommentURLEntry.jsp", false);
		}
		
		// Normalises the form's related URL and reports {"result":true,"url":...} or
		// {"result":false,"message":...}. A value without a colon is tried first as a mail address
		// and then as a web address.
		if (action.equals("validateURL")) {
			
			JSONObject obj = new JSONObject();
			
			String url = timelineForm.getRelatedUrl();
			
			// have to handle mailing ids separately, so just add a "mailto"

			// only when there is no ':' yet
			if (url.indexOf(':') < 0) {
				
				// is it an email address?
				try {
					// The constructor and validate both throw on text that is not a valid address.
					// The catch below swallows that and leaves url unchanged.
					InternetAddress addr = new InternetAddress(url);
					addr.validate();

					// drop any personal part so only the plain address remains
					addr.setPersonal(null);

					// The personal name was cleared just above, so toString gives only the bare
					// address after "mailto:". The result contains a colon, which skips the http
					// step below.
					url = "mailto:" + addr.toString();
				} catch (Exception ex) {
					// not an email
				}
			}

			// Adds a scheme to values that still have no colon, meaning values that did not parse
			// as a mail address.
			if (url.indexOf(':') < 0) {
				url = "http://" + url;
			}
			
			// java.net.URL checks only the scheme and the syntax it can parse. It does not contact
			// the host.
			try {
				URL urlObj = new URL(url);
				
				// good!
				obj.put("result", true);
				obj.put("url", urlObj.toString());
			} catch (MalformedURLException ex) {
				// The parse exception's message is sent back to the client in "message".
				obj.put("result", false);
				obj.put("message", ex.getMessage());
			}
			
			return AjaxResult.createResult(obj.toString(), "application/json");
		}
		
		if (action.equals("userMessageLoadSettings")) {
			return AjaxResult.createRedirect("/includes/timeline/UserMessageSettings.jsp", false);
		}
		
		if (action.equals("userMessageCancelSettings")) {
			return AjaxResult.emptyResult();
		}
		
		if (action.equals("userMessageSaveSettings")) {			
			return AjaxResult.emptyResult();
		}
		
		// contentId has the form "TYPE|id", for example "REPORT|42" becomes type "REPORT" and id
		// 42. Only REPORT looks up counts; other types answer zero bookmarks and zero snapshots.
		if (action.equals("checkReportBookmarks")) {
			String contentType_reportId = request.getParameter("contentId");
			
			// The -1 limit keeps empty trailing pieces. "REPORT|" therefore yields an empty id,
			// and Integer.valueOf then throws NumberFormatException. Input with no bar has no
			// tokens[1] at all.
			String[] tokens = contentType_reportId.split("\\|", -1);
			
			String contentType = tokens[0];
			// The id is parsed for every type, including the types that are not looked up.
			Integer contentId = Integer.valueOf(tokens[1]);
			
			int bookmarks = 0;
			int snapshots = 0;
			
			if ("REPORT".equals(contentType)) {
				ReportWrapperBean rwb = MIReportProcess.loadReport(null, contentId);
				
				ActionErrors errors = BookmarkProcess.loadReportBookmarks(null, rwb, timelineForm.getIpPerson(), timelineForm.getIpOrg());
				
				throwErrors(errors);
				
				// Both counts are read from the wrapper after loadReportBookmarks has been given
				// it for the form's person and organisation.
				bookmarks = rwb.getBookmarks().size();
				
				snapshots = rwb.getSnapshots().size();
			}
			
			JSONObject jObj = new JSONObject();
			jObj.put("bookmarks", bookmarks);
			jObj.put("snapshots", snapshots);
			
			return AjaxResult.createResult(jObj.toString(), "application/json");
		}
		
		// Loads everything from the loaded start time up to now, then returns only the items that
		// pass the current filters.
		if (action.equals("loadNewItems")) {
			// reload items since given timestamp
        	// must include all content types and filters as it may be an item that is currently filtered
    		long now = System.currentTimeMillis();

    		// The load ignores the filters, so newly loaded items stay in the map even when they
    		// are hidden. A later filter change can show them without another load.
    		TimelineLoadProcess.loadUserTimeline(timelineForm, sessionBean, timelineForm.getLoadedStartTime(), now);

        	List<TimelineContentItem> filteredItems = getMatchingItems(sessionBean, timelineForm);
        	
			// get the JSON representing these items
			TimelineModelSessionImpl tmi = new TimelineModelSessionImpl(sessionBean, timelineForm, filteredItems);
			JSONObject jObj = new JSONObject(tmi);

			return AjaxResult.createResult(jObj.toString(), "application/json");
		}
		
		// Prepares the discussion editor: it loads the group named by groupId, or starts a new one
		// when none is found, and returns the group with its members and blocked people.
		if (action.equals("loadDiscussionSave")) {
			String tmp = request.getParameter("groupId");
			
			Integer groupId = null;
			
			try {
				// A missing or non-numeric groupId leaves groupId null, and the branch treats the
				// request as creating a new group.
				groupId = Integer.valueOf(tmp);
			} catch (Exception ex) {
				// ignore
			}
			
			DiscussionGroup dg = null;
			
			if (groupId != null) {
				// load matching discussion group
				dg = DiscussionGroupProcess.loadDiscussionGroup(null, groupId, sessionBean);
			}
			
			// A groupId that parses but for which loadDiscussionGroup returns null is also treated
			// as a new group.
			boolean add = dg == null;
			
			// New groups get a fresh bean with access set to "GLOBAL".
			if (add) {
				dg = new DiscussionGroup();
				dg.setDgb(new DiscussionGroupBean());
				// default the access to global
				dg.getDgb().setAccessCode("GLOBAL");
			}
			
			// put in form
			timelineForm.setDiscussion(dg);
			
			Collection<DiscussionGroupMember> initialPeople = new ArrayList<>();
			Collection<DiscussionGroupMember> initialBlocked = new ArrayList<>();

			// load people only when we're not adding
			if (add) {
				// The form's person list is cleared before the current user is preloaded as the
				// only member.
				timelineForm.setDiscussionPersonList(null);
				
				// just preload the current user as an administrator
				DiscussionGroupMember dgm = DiscussionPeopleLoadProcess.preloadDiscussionPerson(timelineForm, sessionBean.getPrsnBean().getIpPerson(), null, false);
				
				// The creator starts as ADMINISTRATOR, and the status code is cleared so the
				// preloaded entry carries none.
				dgm.setAccessLevel(DiscussionGroup.DiscussionAccess.ADMINISTRATOR);
				
				// reset the status code
				dgm.getPfb().setPortletStatusCode(null);

				initialPeople.add(dgm);
			} else {
				// The people map must contain both "MEMBERS" and "BLOCKED" keys, since values() is
				// called on each result.
				Map<String, Map<Integer, DiscussionGroupMember>> peopleMap = DiscussionPeopleLoadProcess.loadDiscussionGroupPeople(sessionBean, groupId);

				initialPeople   = peopleMap.get("MEMBERS").values();
				initialBlocked = peopleMap.get("BLOCKED").values();
			}
			
			// Blocked people stay empty for a new group.
			return AjaxResult.createJSONResult(new DiscussionSaveModelImpl(dg, sessionBean, initialPeople, initialBlocked));
		}

		// Loads the image, keeps it on the session MIForm as the temporary image item and returns
		// its height and width for the crop tool. The session must hold an MIForm, since the
		// attribute is cast.
		if (action.equals("setupImageCrop")) {
			// get the image ID information
			Integer riiId = Integer.valueOf(request.getParameter("imageId"));
			
			// load the item
			ReportImageItemBean rii = MIImageProcess.loadImage(null, riiId, true);
			
			((MIForm)session.getAttribute("MIForm")).setTempImageItem(rii);
			
			// Only the two dimensions are returned.
			JSONObject json = new JSONObject();
			json.put("imageHeight", rii.getImageHeight());
			json.put("imageWidth", rii.getImageWidth());
						
			return AjaxResult.createJSONResult(json);
		}

		// Saves a cropped copy of the image and returns the new file upload id as plain text.
		if (action.equals("cropImage")) {
			// get the image ID information
			Integer riiId = Integer.valueOf(request.getParameter("imageId"));
			
			// load the item
			ReportImageItemBean rii = MIImageProcess.loadImage(null, riiId, true);
			
			// crop dimensions
			BigDecimal x = new BigDecimal(request.getParameter("x"));
			// Values are parsed as BigDecimal and then truncated toward zero by intValue. For
			// example, an x of "12.7" is passed as 12 and "-0.5" as 0. A missing or non-numeric
			// value throws.
			BigDecimal y = new BigDecimal(request.getParameter("y"));
			BigDecimal w = new BigDecimal(request.getParameter("w"));
			BigDecimal h = new BigDecimal(request.getParameter("h"));
			BigDecimal vw = new BigDecimal(request.getParameter("vw"));
			BigDecimal vh = new BigDecimal(request.getParameter("vh"));
						
			// The loaded image is passed in, and the id returned here is the client's only result.
			Integer fileUploadId = MIImageProcess.saveCroppedImageCopy(rii, x.intValue(), y.intValue(), w.intValue(), h.intValue(), vw.intValue(), vh.intValue());
			
			return AjaxResult.createResult(fileUploadId.toString(), "text/plain");
		}

		// Rebuilds the editor model from the "json" parameter, applies it through
		// DiscussionGroupProcess and returns the updated group bean as JSON.
		if (action.equals("saveDiscussionSave")) {
			// save the discussion group
			
			DiscussionSaveModelSaveImpl model = DiscussionSaveModelSaveImpl.fromJson(request.getParameter("json"));
			
			// apply first... returns the bean of the updated discussion group
			DiscussionGroupBean dgb = DiscussionGroupProcess.applyModel(model, timelineForm, sessionBean);
			
			// The org.json bean constructor builds the keys from the bean's public getters.
			JSONObject obj = new JSONObject(dgb);
			
			return AjaxResult.createResult(obj.toString(), "application/json");
		}
		
		// throwErrors receives the errors from adding the connection before the list is rebuilt,
		// so when it throws, no timeline is returned.
		if ("followUser".equals(action)) {
			// add the connection, then refresh and return filtered list
			throwErrors(TimelineUtil.addConnection(timelineForm.getSubjectIpPerson(), timelineForm, sessionBean));

			List<TimelineContentItem> itemList = getMatchingItems(sessionBean, timelineForm);
			
			// get the JSON representing these items
			TimelineModelSessionImpl tmi = new TimelineModelSessionImpl(sessionBean, timelineForm, itemList);
			JSONObject jObj = new JSONObject(tmi);

			return AjaxResult.createResult(jObj.toString(), "application/json");
		}
		
		// After removing the connection, the filtered timeline is returned only while the user can
		// still see the subject's timeline.
		if ("unfollowUser".equals(action)) {
			// remove the connection
			throwErrors(TimelineUtil.deleteConnection(timelineForm.getSubjectIpPerson(), timelineForm, sessionBean));

			
			// When access has been lost, the client gets an empty result instead of the subject's
			// items.
			if (TimelineLoadProcess.checkUserTimelineAccess(sessionBean, timelineForm.getSubjectIpPerson())) {
				// refresh and return filtered list
				List<TimelineContentItem> itemList = getMatchingItems(sessionBean, timelineForm);
				
				// get the JSON representing these items
				TimelineModelSessionImpl tmi = new TimelineModelSessionImpl(sessionBean, timelineForm, itemList);
				JSONObject jObj = new JSONObject(tmi);
	
				return AjaxResult.createResult(jObj.toString(), "application/json");
			} else {
				// this can assume that you no longer have access so return nothing
				return AjaxResult.emptyResult();
			}
		}
		
		// Does nothing and returns an empty result.
		if ("ping".equals(action)) {
			return AjaxResult.emptyResult();
		}
		
		// Returns one more page of community members. pagesLoaded tells the load how many pages
		// the client already has.
		if ("loadMoreMembers".equals(action)) {
			Integer pagesLoaded = Integer.valueOf(request.getParameter("pagesLoaded"));

        	
        	Map<String, Object> filterOptions = new HashMap<>();
        	
        	JSONObject filterOptionsObj = new JSONObject(request.getParameter("filterOptions"));
        	
        	// parse filter options!
        	filterOptions = new Gson().fromJson(request.getParameter("filterOptions"), new TypeToken<HashMap<String, Object>>(){}.getType());
        	
			// Gson puts JSON numbers into an Object-typed map as Double, so {"page":2} reaches
			// this call as 2.0.
			Map<String, CommunityModel> communityMap = DiscussionPeopleLoadProcess.loadTimelineCommunity(sessionBean, timelineForm, pagesLoaded, filterOptions);
			
			// return the JSON object for the requested model
			JSONObject obj = new JSONObject();
			
			// Only the "COMMUNITY" entry of the loaded map is returned.
			obj.put("COMMUNITY", new JSONObject(communityMap.get("COMMUNITY")));
			
			return AjaxResult.createJSONResult(obj);
		}
		
		// Each broadcast action below loads the broadcast by id and then its report, scoped to the
		// person-search organisation. A missing broadcast or report ends the request with an
		// exception naming the id.
		if (action.equals("loadBroadcast")) {
			Integer rbId = Integer.valueOf(request.getParameter("broadcastId"));
			
			ReportBroadcastBean rbb = ReportBroadcastProcess.loadBroadcast(rbId);
			
			if (rbb == null) {
				throw new Exception("Broadcast not found: " + rbId);
			}
			
			// Passing the person-search organisation scopes which reports can be found here.
			ReportWrapperBean rwb = MIReportProcess.loadReport(null, rbb.getReportId(), sessionBean.getPersonSearchIpOrg());
			
			if (rwb == null ) {
				throw new Exception("Report not found: " + rbb.getReportId());
			}
			
			BroadcastWrapperBean bwb = ReportBroadcastProcess.loadBroadcastDetails(null, rbb);
			
			if (bwb == null) {
				throw new Exception("Error loading broadcast details: " + rbId);
			}
			
			// Read-only report view of the broadcast, built from the report and the full broadcast
			// details.
			ReportBroadcastModelReportImpl model = new ReportBroadcastModelReportImpl(sessionBean, rwb, bwb);
			
			return AjaxResult.createJSONResult(new JSONObject(model));
		}
		
		// Deletes the broadcast only after both lookups succeed. throwErrors receives any errors
		// from the delete before the empty result is returned.
		if (action.equals("deleteBroadcast")) {
			Integer rbId = Integer.valueOf(request.getParameter("broadcastId"));
			
			ReportBroadcastBean rbb = ReportBroadcastProcess.loadBroadcast(rbId);
			
			if (rbb == null) {
				throw new Exception("Broadcast not found: " + rbId);
			}
			
			ReportWrapperBean rwb = MIReportProcess.loadReport(null, rbb.getReportId(), sessionBean.getPersonSearchIpOrg());
			
			if (rwb == null ) {
				throw new Exception("Report not found: " + rbb.getReportId());
			}
			
			throwErrors(ReportBroadcastProcess.deleteBroadcast(null, rwb, rbb, sessionBean.getPersonSearchIpOrg()));
			
			return AjaxResult.emptyResult();
		}
		
		// Subscribe and unsubscribe share the lookups. Afterwards the details are reloaded so the
		// returned model shows the changed recipient list.
		if (action.equals("subscribeBroadcast") || action.equals("unsubscribeBroadcast")) {
			Integer rbId = Integer.valueOf(request.getParameter("broadcastId"));
			
			ReportBroadcastBean rbb = ReportBroadcastProcess.loadBroadcast(rbId);
			
			if (rbb == null) {
				throw new Exception("Broadcast not found: " + rbId);
			}
			
			ReportWrapperBean rwb = MIReportProcess.loadReport(null, rbb.getReportId(), sessionBean.getPersonSearchIpOrg());
			
			if (rwb == null ) {
				throw new Exception("Report not found: " + rbb.getReportId());
			}
			
			// add or remove the current person as a broadcast recipient
			if (action.equals("subscribeBroadcast")) {
				
				// The current person is added with contact method "SUBSCRIBED", or "NOTIFY" when
				// the broadcast type code is "TASK".
				String contactMethod = "SUBSCRIBED";
				
				if ("TASK".equals(rbb.getBroadcastTypeCode())) {
					contactMethod = "NOTIFY";
				}
				
				ReportBroadcastProcess.addBroadcastRecipient(null, rbId, "PERSON", sessionBean.getPrsnBean().getIpPerson(), contactMethod);
				
			} else {
				// Removes the current person's "PERSON" recipient entry for this broadcast.
				ReportBroadcastProcess.removeBroadcastRecipient(null, rbId, "PERSON", sessionBean.getPrsnBean().getIpPerson());
			}

			// This load happens after the add or remove, so the model reflects the change.
			BroadcastWrapperBean bwb = ReportBroadcastProcess.loadBroadcastDetails(null, rbb);
			
			ReportBroadcastModelReportImpl model = new ReportBroadcastModelReportImpl(sessionBean, rwb, bwb);
			
			return AjaxResult.createJSONResult(new JSONObject(model));
		}
		
		// Loads the full details, queues the broadcast's task with the TaskScheduler singleton,
		// then returns the report model.
		if (action.equals("runBroadcastSchedule")) {
			Integer rbId = Integer.valueOf(request.getParameter("broadcastId"));
			
			ReportBroadcastBean rbb = ReportBroadcastProcess.loadBroadcast(rbId);
			
			if (rbb == null) {
				throw new Exception("Broadcast not found: " + rbId);
			}
			
			ReportWrapperBean rwb = MIReportProcess.loadReport(null, rbb.getReportId(), sessionBean.getPersonSearchIpOrg());
			
			if (rwb == null ) {
				throw new Exception("Report not found: " + rbb.getReportId());
			}

			// load all the details so we have all related data
			BroadcastWrapperBean bwb = ReportBroadcastProcess.loadBroadcastDetails(null, rbb);
			
			/*
			 * add the broadcast's task to the task queue!
			 */
			
			TaskScheduler.getInstance().addTaskToQueue(bwb.getTsb());
			
			ReportBroadcastModelReportImpl model = new ReportBroadcastModelReportImpl(sessionBean, rwb, bwb);
			
			return AjaxResult.createJSONResult(new JSONObject(model));
		}
		
		// Same as loadBroadcast, but without the null check on the loaded details.
		if (action.equals("refreshBroadcast")) {
			Integer rbId = Integer.valueOf(request.getParameter("broadcastId"));
			
			ReportBroadcastBean rbb = ReportBroadcastProcess.loadBroadcast(rbId);
			
			if (rbb == null) {
				throw new Exception("Broadcast not found: " + rbId);
			}
			
			ReportWrapperBean rwb = MIReportProcess.loadReport(null, rbb.getReportId(), sessionBean.getPersonSearchIpOrg());
			
			if (rwb == null ) {
				throw new Exception("Report not found: " + rbb.getReportId());
			}

			// load all the details so we have all related data
			BroadcastWrapperBean bwb = ReportBroadcastProcess.loadBroadcastDetails(null, rbb);
			
			ReportBroadcastModelReportImpl model = new ReportBroadcastModelReportImpl(sessionBean, rwb, bwb);
			
			return AjaxResult.createJSONResult(new JSONObject(model));
		}
		
		// Rebuilds the delivery-rule filters on the wrapper that loadEditBroadcast stored on the
		// session MIForm, and returns only the regenerated filter-logic HTML.
		if (action.equals("reloadDeliveryRules")) {
			Integer rbId = Integer.valueOf(request.getParameter("broadcastId"));
			
			ReportBroadcastBean rbb = ReportBroadcastProcess.loadBroadcast(rbId);
			
			if (rbb == null) {
				throw new Exception("Broadcast not found: " + rbId);
			}
			
			ReportWrapperBean rwb = MIReportProcess.loadReport(null, rbb.getReportId(), sessionBean.getPersonSearchIpOrg());
			
			if (rwb == null ) {
				throw new Exception("Report not found: " + rbb.getReportId());
			}
			
			// rebuild the list of delivery rule filters for validation and use in building filter logic
			
			// make sure there's a BroadcasWrapperBean on the form
			BroadcastWrapperBean bwb = ((MIForm)session.getAttribute("MIForm")).getBwb();
			
			// loadEditBroadcast must have run earlier in this session, because it is what puts
			// this wrapper on the MIForm.
			if (bwb == null || bwb.getRbb() == null) {
				throw new Exception("BroadcastWrapperBean is not set up");
			}
			
			// The id in the request must match the broadcast held in the session, so the filters
			// of a broadcast that is not being edited are never rebuilt.
			if (!rbId.equals(bwb.getRbb().getBroadcastId())) {
				throw new Exception("BroadcastWrapperBean was not for expected broadcastId: " + rbId);
			}
			
			// A fresh list is filled and then swapped onto the wrapper, so the old filters are
			// replaced rather than added to.
			ArrayList filters = new ArrayList<>();
			
			throwErrors(ReportBroadcastProcess.loadBroadcastFilters(null, bwb.getRbb(), filters));
			
			// replace on wrapper
			bwb.setDeliveryRuleFilters(filters);
			
			ReportBroadcastModel model = new ReportBroadcastModelReportImpl(sessionBean, rwb, bwb);
			
			JSONObject resp = new JSONObject();
			
			// The model is built only to render getFilterLogicHtml from the new filters.
			resp.put("filterLogicHtml", model.getFilterLogicHtml());
			
			return AjaxResult.createJSONResult(resp);
		}
		
		// Starts an edit: it loads the broadcast, report and details and stores the two wrappers
		// on the session MIForm for reloadDeliveryRules and saveEditBroadcast.
		if (action.equals("loadEditBroadcast")) {
			Integer rbId = Integer.valueOf(request.getParameter("broadcastId"));
			
			ReportBroadcastBean rbb = ReportBroadcastProcess.loadBroadcast(rbId);
			
			if (rbb == null) {
				throw new Exception("Broadcast not found: " + rbId);
			}
			
			ReportWrapperBean rwb = MIReportProcess.loadReport(null, rbb.getReportId(), sessionBean.getPersonSearchIpOrg());
			
			if (rwb == null ) {
				throw new Exception("Report not found: " + rbb.getReportId());
			}
			
			BroadcastWrapperBean bwb = ReportBroadcastProcess.loadBroadcastDetails(null, rbb);
			
			if (bwb == null) {
				throw new Exception("Error loading broadcast details: " + rbId);
			}
			
			((MIForm)session.getAttribute("MIForm")).setBwb(bwb);
			((MIForm)session.getAttribute("MIForm")).setRwb(rwb);
			
			// The edit model is built from the same wrappers that were just stored.
			ReportBroadcastEditModelReportImpl model = new ReportBroadcastEditModelReportImpl(sessionBean, rwb, bwb);
			
			return AjaxResult.createJSONResult(new JSONObject(model));
		}
		
		// Saves an edit begun with loadEditBroadcast. The session wrappers must exist, their
		// report ids must agree, and the posted model's broadcast id must match the session's
		// broadcast.
		if (action.equals("saveEditBroadcast")) {
			MIForm miForm = (MIForm)session.getAttribute("MIForm");
			
			BroadcastWrapperBean bwb = miForm.getBwb();
			
			if (bwb == null || bwb.getRbb() == null) {
				throw new Exception("BroadcastWrapperBean is not set up");
			}
			
			ReportWrapperBean rwb = miForm.getRwb();
			
			if (rwb == null ) {
				throw new Exception("Report not found: " + bwb.getRbb().getReportId());
			}
			
			// Compares the report id from the broadcast with the stored report's id, so wrappers
			// from two different edits are never saved together.
			if (!bwb.getRbb().getReportId().equals(rwb.getReportId())) {
				throw new Exception("Report does not match broadcast");
			}
			
			// create model from json
			ReportBroadcastEditModel model = ReportBroadcastEditModelImpl.fromJSON(request.getParameter("json"));
			
			// Stops a posted model for another broadcast from being saved onto the broadcast held
			// in the session.
			if (!model.getBroadcastId().equals(bwb.getRbb().getBroadcastId())) {
				throw new Exception("Broadcast model does not match session");
			}
			
			// The details are loaded again after the save so the response shows the stored state.
			ReportBroadcastProcess.saveBroadcast(null, rwb, bwb, model, sessionBean);
			
			// load details to return model
			
			BroadcastWrapperBean updatedBwb = ReportBroadcastProcess.loadBroadcastDetails(null, bwb.getRbb());
			
			// The returned model uses the freshly loaded details together with the session's
			// report wrapper.
			ReportBroadcastEditModelReportImpl updatedModel = new ReportBroadcastEditModelReportImpl(sessionBean, rwb, updatedBwb);
			
			return AjaxResult.createResult(new JSONObject(updatedModel).toString(), "application/json");
		}
		
		// Builds the timeline model from the session and form alone, without passing a prepared
		// item list.
		if (action.equals("loadTimeline")) {
			TimelineModelSessionImpl tmi = new TimelineModelSessionImpl(sessionBean, timelineForm);	
			
			return AjaxResult.createJSONResult(new JSONObject(tmi));
		}
		
		// Deletes the group. A null load result is reported as a no-read-access error before any
		// delete is attempted.
		if (action.equals("deleteDiscussionGroup")) {
			DiscussionGroup dg = DiscussionGroupProcess.loadDiscussionGroup(null, Integer.valueOf(request.getParameter("groupId")), sessionBean);
			
			if (dg == null) {
				// validate access
				
				throw new ActionErrorsException(ActionMessages.GLOBAL_MESSAGE, new ActionError("error.discussion.read.noaccess"));
			}
			
			// throwErrors receives any errors from the delete, and an empty result is returned
			// only after it comes back.
			ActionErrors errors = DiscussionGroupProcess.deleteDiscussionGroup(dg, sessionBean);
			
			throwErrors(errors);
			
			return AjaxResult.emptyResult();
		}
		
		// Builds the delete confirmation text for one group through ContentProcess's generic
		// "delete" confirmation.
		if ("getDiscussionDeleteConfirmation".equals(action)) {
			DiscussionGroup dg = DiscussionGroupProcess.loadDiscussionGroup(null, Integer.valueOf(request.getParameter("groupId")), sessionBean);
			
			if (dg == null) {
				// validate access
				
				throw new ActionErrorsException(ActionMessages.GLOBAL_MESSAGE, new ActionError("error.discussion.read.noaccess"));
			}
			
			// wrap group in a fake item so we can use ContentProcess to get the delete message
			DiscussionGroupItem dgi = new DiscussionGroupItem();
			// Wrapping the group in a DiscussionGroupItem lets it go through the same
			// search-content model that getEditConfirm takes.
			dgi.setGroup(dg);
			
			SearchContentItemModelImpl itemModel = new SearchContentItemModelImpl(dgi, sessionBean);
			
			List<SearchContentItemModel> items = new ArrayList<>();
			
			items.add(itemModel);
			
			return AjaxResult.createJSONResult(ContentProcess.getEditConfirm(null, items, "delete", sessionBean));
		}
		
		// unknown action: return nothing
		return null;
    }
    
    /**
     * Returns a new sorted list of the map's items that pass the form's current filters. The map
     * itself is not changed.
     */
    private List<TimelineContentItem> getMatchingItems(SessionBean sessionBean, TimelineForm timelineForm) {
    	// iterate over what's in the form's map, filter the items to match the selected filter(s),
    	// then sort them
    	
    	TimelineSearchContext stc = new TimelineSearchContext(timelineForm);
		
    	List<TimelineContentItem> itemList = new ArrayList<TimelineContentItem>();

    	// Only items already in the map are considered, so nothing is loaded here.
    	for (TimelineContentItem item : timelineForm.getItemMap().values()) {

				if (stc.itemMatches(item, sessionBean)) {
					itemList.add(item);
				}
		}
    	
    	// The order comes entirely from TimelineContentItemComparator.
    	Collections.sort(itemList, new TimelineContentItemComparator());
    	
    	return itemList;
    }
}
