/*
 * Builds the display model for one discussion comment in an activity stream, from a stored text
 * record plus data the caller has already loaded: people on a private comment, votes and decision
 * responses, replies, the parent comment, task parameters and stream parameters. The main
 * constructor runs its setup steps in a fixed order. Each step fills fields and may overwrite
 * permission flags that an earlier step set. Those steps use the DBAction to look up names and
 * read access for the commented content, any attached content and the stream, and they read the
 * viewer's SessionBean. A second constructor builds a lighter model from a web-service report
 * comment, and the getters and setters expose the fields to the view.
 */
package com.brinorix.mi.models.activityStream;

import com.brinorix.content.data.DocumentItemDisplayBean;
import com.brinorix.content.process.DocDetailsProcess;
import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.SessionBean;
import com.brinorix.data.TextEntityBean;
import com.brinorix.mi.data.DashboardDefinitionBean;
import com.brinorix.mi.data.DecisionResponseBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportImageItemBean;
import com.brinorix.mi.data.ReportInstanceBean;
import com.brinorix.mi.data.StoryboardBean;
import com.brinorix.mi.data.TextEntityParameterBean;
import com.brinorix.mi.data.TextEntityParameterBean.Property;
import com.brinorix.mi.manager.ReportHeaderManager;
import com.brinorix.mi.models.report.RecipientModel;
import com.brinorix.mi.models.report.RecipientModelImpl;
import com.brinorix.mi.process.ActivityStreamProcess;
import com.brinorix.mi.process.ActivityStreamProcess.ActivityStreamPage;
import com.brinorix.mi.process.BookmarkProcess;
import com.brinorix.mi.process.DashboardProcess;
import com.brinorix.mi.process.MIGroupProcess;
import com.brinorix.mi.process.MIImageProcess;
import com.brinorix.mi.process.StoryboardProcess;
import com.brinorix.mi.process.UserReportAccessCheckProcess;
import com.brinorix.mi.timeline.content.discussion.DiscussionGroup;
import com.brinorix.mi.timeline.process.DiscussionGroupProcess;
import com.brinorix.mi.util.DashboardDefinitionCache;
import com.brinorix.mi.util.TranslationCache;
import com.brinorix.mi.web.service.ReportComment;
import com.brinorix.process.TextProcess;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.DateStr;
import com.brinorix.util.PersonCache;
import com.brinorix.util.UtilString;
import com.brinorix.util.i4DateTime;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Extends the shared activity fields (person, dates, text, associated people) with
 * comment-specific state, permission flags and content lookups.
 */
public class ActivityCommentModelImpl extends ActivityAbstractModel implements ActivityCommentModel {
    
    /**
     * Leaves every field at its declared default. Callers are expected to fill the model through
     * the setters.
     */
    public ActivityCommentModelImpl() {}

    /**
     * The viewer's session. Permission flags, access checks and the task and role getters near the
     * end all read it, and only the main constructor assigns it.
     */
    private SessionBean sb = null;
    private SourceTypeCode sourceTypeCode = null;
    /**
     * Taken from the text record. The main constructor sets parentContentId separately, from its
     * own sourceId parameter.
     */
    private Integer sourceId = null;
    private StepCode discussionType = null;
    
    private Integer commentId = null;
    private Integer commentParentId = null;
    private TextType textTypeCode = null;
    private DecisionType decisionType = null;
    /**
     * The decision and voting flags start as false rather than null, so their getters return a
     * value even when no setup step touched them.
     */
    private Boolean decisionNeeded = false;
    private String decisionDueDate = null;
    private Boolean decisionProposed = false;
    private Boolean decisionAccepted = false;
    private Integer parentContentId = null;
    private RelatedContentType relatedContentType = null;
    private Integer relatedContentId = null;
    private String relatedContentName = null;
    private String relatedURL = null;
    private Boolean relatedContentSnapshotInvalid = false;
    /**
     * Starts true and becomes false only when a lookup finds the attached item and the viewer's
     * access check fails. If nothing is found, it stays true.
     */
    private Boolean relatedContentAccess = true;
    private String relatedContentFileType = null;
    private DiscussionResolutionModel discussionResolution = null;
    private List<RecipientModel> privateCommentPeople = null;
    private List<ActivityCommentModel> commentReplies = null;
    private String commentDisplayText = null;
    private Boolean edited = false; //true if status code = EDITED
    private Integer upVotes = 0;
    private Integer downVotes = 0;
    private Boolean alreadyVotedIndividual = false;
    private Boolean canAcceptRejectProposal = false;
    private Boolean canDelete = false; 
    private Boolean canEdit = false; //true if current user is comment creator
    
    private TaskModel task = null;
    
    /**
     * Holds the stream id, name and access flag. Only setupContentInformation fills it.
     */
    private StreamInformation streamInfo = null;
    
    private ActivityStreamPage activityStreamPage = null;
    
    //content information
    private String contentName = null;
    /**
     * Access to the content being commented on, as opposed to attached content. It stays true when
     * no report, dashboard or storyboard is found.
     */
    private Boolean contentAccess = true;
    
    /**
     * Null until the main constructor sets it, so models built any other way return null here.
     */
    private Boolean canShareDiscussion = null;
    
    /**
     * privateCommentPeople is null for a public comment, and a non-null map (even an empty one)
     * marks the comment as private. parent is dereferenced without a check, so it must not be
     * null. associatedIps is modified in place: the task's assigned recipient and the private
     * people are added to it, so the caller's set grows.
     */
    public ActivityCommentModelImpl(DBAction act, TextEntityBean textBean,
            SessionBean sb, Set<Integer> associatedIps, Map<Integer, PersonSearchBean> privateCommentPeople,
            Integer sourceId, List<DecisionResponseBean> responses, List<ActivityCommentModel> replies,
            TextEntityBean parent, Map<Property, TextEntityParameterBean> taskParameters, ActivityStreamPage asp,
            Map<Property, TextEntityParameterBean> streamParameters) throws Exception {
        this.sb = sb;
        this.activityStreamPage = asp;
        this.commentReplies = replies;
        streamInfo = new StreamInformation();
        
        setActivityType(ActivitySingleModel.ActivityType.COMMENT);
        // The author recorded on the activity; later steps compare this author with the viewer's
        // id to decide edit, delete and share rights.
        setIpPerson(textBean.getIpPerson());
        
        setupDates(textBean);
        
        setActivityText(textBean.getText());
        // Escaping comes before the newline replacement so the inserted line breaks stay markup,
        // e.g. "a<b\nc" becomes "a&lt;b<br />c". getText() must not be null.
        commentDisplayText = escapeHtml(textBean.getText()).replaceAll("\n", "<br />");
        
        // Always a non-null list, which stays empty when the comment is not private.
        this.privateCommentPeople = new ArrayList<RecipientModel>();
        if(privateCommentPeople != null) {
            for(PersonSearchBean psb : privateCommentPeople.values()) {
                RecipientModel rm = new RecipientModelImpl(psb);
                this.privateCommentPeople.add(rm);
            }   
        }
        
        // Enum valueOf throws IllegalArgumentException for a code that matches no constant name,
        // and NullPointerException for a null code.
        this.sourceTypeCode = SourceTypeCode.valueOf(textBean.getSourceTypeCode());
        this.sourceId = textBean.getSourceId();
        // This reads the constructor parameter sourceId, not the value just taken from textBean.
        // Dashboard and storyboard name lookups later use this id, while report lookups use
        // this.sourceId.
        this.parentContentId = sourceId;
        // A record with no step code is treated as an UPDATE discussion.
        this.discussionType = textBean.getStepCode() == null ? StepCode.UPDATE : StepCode.valueOf(textBean.getStepCode());
        
        // Only the author of the parent comment may accept or reject a proposal made under it.
        this.canAcceptRejectProposal = sb.getPrsnBean().getIpPerson().equals(parent.getIpPerson());
        // Initial rights: the author or a holder of the DISCUSSIONADMIN function may delete, and
        // only the author may edit. setupTask and setupDecision can replace both values below.
        this.canDelete = sb.getPrsnBean().getIpPerson().equals(textBean.getIpPerson()) || sb.hasFunction("DISCUSSIONADMIN");
        this.canEdit = sb.getPrsnBean().getIpPerson().equals(textBean.getIpPerson());
        
        this.commentId = textBean.getTextId();
        this.commentParentId = textBean.getParentTextId();
        // Must run before setupIndividualPostVotes and setupDecision, because both of them branch
        // on textTypeCode.
        this.textTypeCode = TextType.valueOf(textBean.getTextTypeCode());
        if("EDITED".equals(textBean.getStatusCode())){
            this.edited = true;
        }
        
        this.canShareDiscussion = true;
        if(privateCommentPeople != null && !sb.getPrsnBean().getIpPerson().equals(textBean.getIpPerson())) {
            this.canShareDiscussion = false; //only the creator of a private comment can share it
        }
        
        // The order matters. setupTask adds the task recipient to associatedIps and sets rights.
        // setupDecision can then clear those rights for settled resolutions and creates
        // discussionResolution, whose poll voters setupAssociatedPeople reads.
        setupTask(act, taskParameters, textBean, associatedIps);
        setupIndividualPostVotes(responses);
        setupDecision(act, textBean, parent, responses);
        setupOwnerName(act, textBean);
        
        // Runs after setupTask, so associatedIps now holds both the task recipient and the private
        // people before the name lookup.
        if(privateCommentPeople != null) {
            associatedIps.addAll(privateCommentPeople.keySet());
        }
        
        // The parent is passed as the record whose author is excluded from the associated people,
        // rather than this comment.
        setupAssociatedPeople(act, associatedIps, parent);
        setupRelatedContent(act, textBean);
        setupContentInformation(act, streamParameters);		
    }
    
    /**
     * Replaces the five HTML-special characters with entities and copies every other character, so
     * "Tom's" becomes "Tom&#39;s". text must not be null.
     */
    private static String escapeHtml(String text) {
        // Uses the input length as the initial capacity. Entities make the output longer, and the
        // builder grows as needed.
        StringBuilder out = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
    
    /**
     * Runs only when task parameters exist. A recipient id equal to Const.ZERO is not added to
     * associatedIps. When a task exists, the task-specific checks fully replace the edit and
     * delete rights set by the constructor.
     */
    private void setupTask(DBAction act, Map<Property, TextEntityParameterBean> parameters, TextEntityBean textBean, Set<Integer> associatedIps) throws Exception {
        if(parameters != null && parameters.isEmpty() == false) {
            task = new TaskModelImpl(parameters, sb, textBean, act);
            
            if(task.getTaskAssignedRecipient() != null && !Const.ZERO.equals(task.getTaskAssignedRecipient().getRecipientId())) {
                associatedIps.add(task.getTaskAssignedRecipient().getRecipientId());                
            }
            
            //edit/delete rights depend on the task
            this.canEdit = ActivityStreamProcess.canUserEditTask(sb, textBean, task);
            this.canDelete = ActivityStreamProcess.canUserDeleteTask(sb, textBean, task);
        }
    }
    
    /**
     * Converts the record's GMT last-update time into the viewer's date format and zone, for both
     * the display date and the last-activity date. When no last-activity time is stored, the
     * last-activity date falls back to the last-update instant.
     */
    private void setupDates(TextEntityBean textBean) {
        //get local datetime for displayed date info
        Calendar cal = i4DateTime.getAsCalendar(textBean.getLastUpdateGMTDateTime(), "GMT");
        SimpleDateFormat sdf = getSimpleDateFormat(sb);
        // Setting the zone keeps the same instant, so the Timestamp below has the same millisecond
        // value either way.
        cal.setTimeZone(sdf.getTimeZone());
        
        setFormattedDate(sdf.format(cal.getTime()));
        setDate(new Timestamp(cal.getTimeInMillis()));
        
        // The test reads the GMT date-time field, but the value comes from the separate timestamp
        // getter.
        if(textBean.getLastActivityGMTDateTime() != null){
            setLastActivityDate(textBean.getLastActivityTimestamp());
            setFormattedLastActivityDate(sdf.format(getLastActivityDate().getTime()));
        } else {
            setLastActivityDate(new Timestamp(cal.getTimeInMillis()));
            // DateFormat.format accepts a Number and treats it as epoch milliseconds, so the long
            // here formats the same instant as cal.getTime().
            setFormattedLastActivityDate(sdf.format(cal.getTimeInMillis()));
        }
    }
    
    /**
     * Works out the decision fields. The type and due date come from this comment, and
     * decisionNeeded comes from the parent, which counts only when its type is DECISIONREQUIRED. A
     * resolution model is built only for resolution comments, or for replies marked
     * ACCEPTEDRESOLUTION, and only when responses exist. Two queries then look for accepted or
     * proposed resolutions under the parent.
     */
    private void setupDecision(DBAction act, TextEntityBean textBean, TextEntityBean parent, List<DecisionResponseBean> responses) {
        if(textBean.getDecisionType() != null) {
            this.decisionType = DecisionType.valueOf(textBean.getDecisionType());
        }
        if(textBean.getDecisionDueDate() != null){
            DateStr ds = new DateStr(textBean.getDecisionDueDate());
            // The due date is rebuilt from the DateStr year, month and day parts, joined with
            // hyphens.
            this.decisionDueDate = ds.getY() + "-" + ds.getM() + "-" + ds.getD();
        }
        if(!UtilString.isNullOrEmpty(parent.getDecisionType())){
            this.decisionNeeded = DecisionType.DECISIONREQUIRED == DecisionType.valueOf(parent.getDecisionType());
        }
        
        // A resolution whose proposal has already been accepted or rejected loses edit and delete
        // rights. This overrides whatever setupTask decided.
        if((TextType.RESOLUTION == this.textTypeCode || TextType.TASKRESOLUTION == this.textTypeCode) && responses != null && responses.size() > 0) {
            discussionResolution = new DiscussionResolutionModelImpl(responses, sb.getPrsnBean().getIpPerson(), parent);
            if(discussionResolution.getProposalRejected() || discussionResolution.getProposalAccepted()) {
                canEdit = false; //do not allow user to edit rejected or accepted resolutions
                canDelete = false;
            }
        }
        else if(TextType.REPLY == this.textTypeCode && DecisionType.ACCEPTEDRESOLUTION == this.decisionType  && (responses != null && responses.size() > 0)) {
            discussionResolution = new DiscussionResolutionModelImpl(responses, sb.getPrsnBean().getIpPerson(), parent);
        }
        
        // The first query looks for any text of type ACCEPTEDRESOLUTION under the parent, with no
        // text-type filter. Only when none is found does the second query look for RESOLUTION
        // texts of type PROPOSEDRESOLUTION, so decisionProposed stays false whenever
        // decisionAccepted is true.
        TextProcess tp = new TextProcess();
        List<TextEntityBean> accepted = new ArrayList<TextEntityBean>();
        tp.loadText(act, accepted, parent.getSourceId(), parent.getSourceTypeCode(), sb.getPersonSearchIpOrg(), null,
                    parent.getTextId(), null, null, DecisionType.ACCEPTEDRESOLUTION.toString());
        if(accepted.size() > 0 ) {
            this.decisionAccepted = true;
        }
        if(!decisionAccepted) {
            List<TextEntityBean> proposed = new ArrayList<TextEntityBean>();
            tp.loadText(act, proposed, parent.getSourceId(), parent.getSourceTypeCode(), sb.getPersonSearchIpOrg(), TextType.RESOLUTION.toString(),
                        parent.getTextId(), null, null, DecisionType.PROPOSEDRESOLUTION.toString());
            if(proposed.size() > 0) {
                this.decisionProposed = true;
            }
        }
    }
    
    /**
     * Counts votes for replies only. Among VOTE responses, FOR adds an up vote and AGAINST adds a
     * down vote, and other codes add neither. For example, FOR by A, AGAINST by B and FOR by the
     * viewer give up 2, down 1 and alreadyVotedIndividual true.
     */
    private void setupIndividualPostVotes(List<DecisionResponseBean> responses) {
        if(TextType.REPLY == this.textTypeCode && responses != null && responses.size() > 0) {
            for(DecisionResponseBean bean : responses) {
                if("VOTE".equals(bean.getResponseType())) {
                    if("FOR".equals(bean.getResponseCode())) {
                        this.upVotes++;
                    } else if("AGAINST".equals(bean.getResponseCode())){
                        this.downVotes++;
                    }
                    // Set for any VOTE response by the viewer, whatever its code. getIpResponder()
                    // must not be null here.
                    if(bean.getIpResponder().equals(sb.getPrsnBean().getIpPerson())) {
                        this.alreadyVotedIndividual = true;
                    }
                }
            }
        }
    }

    /**
     * Fills the stream info and the content name and access. A non-empty parameter map must
     * contain STREAMPOINTER with a numeric value, or parsing throws. Dashboard and storyboard
     * lookups use parentContentId, and report lookups use sourceId.
     */
    private void setupContentInformation(DBAction act,
            Map<Property, TextEntityParameterBean> streamParameters) throws Exception {
        if(streamParameters != null && streamParameters.isEmpty() == false) {
            streamInfo.setStreamId(Integer.parseInt(streamParameters.get(Property.STREAMPOINTER).getValue()));
        }
        
        //check content access
        if(SourceTypeCode.DISCUSSION_DASHBOARD == sourceTypeCode){ //comments on dashboard content
            this.contentName = getDashboardName(sb, parentContentId, act, false);
        } else if(SourceTypeCode.DISCUSSION_REPORT == sourceTypeCode){ //comments on report content
            this.contentName = getReportName(sb, sourceId, act, false);
        } else if(SourceTypeCode.DISCUSSION_SLIDE == sourceTypeCode){ //comments on storyboard content
            this.contentName = getStoryboardName(sb, parentContentId, act, false);
        }
        
        // For a comment posted directly in a discussion group, the stream is that group, and its
        // id replaces any STREAMPOINTER value.
        if(SourceTypeCode.DISCUSSIONGROUP == sourceTypeCode) {
            streamInfo.setStreamId(sourceId);
        }
        // If the group cannot be loaded, the stream name stays null and canAccessStream keeps its
        // default of true.
        if(streamInfo.getStreamId() != null) {
            DiscussionGroup group = DiscussionGroupProcess.loadDiscussionGroup(act, streamInfo.getStreamId(), sb);
            if(group != null) {
                streamInfo.setStreamName(group.getDgb().getGroupName());
                streamInfo.setCanAccessStream(group.userCanOpenDiscussionGroup(sb));
            }
        }
    }

    /**
     * Resolves the attached item's display name, and sets its access flag where it can, according
     * to the related content type. A type with no branch leaves the name null. Report, dashboard
     * and storyboard pass true, so only relatedContentAccess changes and contentAccess is left
     * alone.
     */
    private void setupRelatedContent(DBAction act, TextEntityBean textBean) throws Exception {
        this.relatedContentType = textBean.getRelatedContentTypeCode() == null ? null : RelatedContentType.valueOf(textBean.getRelatedContentTypeCode());
        this.relatedContentId = textBean.getRelatedContentId();
        this.relatedURL = textBean.getRelatedURL();
        if(RelatedContentType.REPORT == this.relatedContentType) {
            this.relatedContentName = getReportName(sb, this.relatedContentId, act, true);
        } else if(RelatedContentType.DASHBOARD == this.relatedContentType){
            this.relatedContentName = getDashboardName(sb, this.relatedContentId, act, true);
        } else if(RelatedContentType.STORYBOARD == this.relatedContentType){
            this.relatedContentName = getStoryboardName(sb, this.relatedContentId, act, true);
        } else if(RelatedContentType.DOCUMENT == this.relatedContentType){
            DocumentItemDisplayBean dib  = DocDetailsProcess.loadDocument(act, this.relatedContentId, false);
            if(dib != null) {
                this.relatedContentName = dib.getFileName();
                this.relatedContentFileType = dib.getMimeTypeCode();
            }
        } else if(RelatedContentType.VIDEO == this.relatedContentType){
            this.relatedContentName = textBean.getRelatedURLTitle();
            if(UtilString.isNullOrEmpty(this.relatedContentName)){
                // A video with no title shows the localized "mi.text.video" label.
                this.relatedContentName = UtilString.getResourceString("mi.text.video");
            }
        } else if(RelatedContentType.HYPERLINK == this.relatedContentType){
            this.relatedContentName = textBean.getRelatedURLTitle();
            if(UtilString.isNullOrEmpty(this.relatedContentName)){
                // A hyperlink with no title shows the raw URL instead.
                this.relatedContentName = this.relatedURL;
            }
        } else if(RelatedContentType.IMAGE == this.relatedContentType){
            ReportImageItemBean iib = MIImageProcess.loadImage(act, this.relatedContentId, false);
            if(iib != null) {
                this.relatedContentName = iib.getImageName();
            }
        } else if(RelatedContentType.BOOKMARK == this.relatedContentType) {
            // Bookmarks and snapshots load the same instance record. Only the label differs, and
            // only a snapshot can be flagged invalid.
            this.relatedContentName = getReportInstanceName(sb, this.relatedContentId, act, true);
        } else if(RelatedContentType.SNAPSHOT == this.relatedContentType) {
            this.relatedContentName = getReportInstanceName(sb, this.relatedContentId, act, false);
        } else if(RelatedContentType.DISCUSSIONGROUP == this.relatedContentType) {
            DiscussionGroup group = DiscussionGroupProcess.loadDiscussionGroup(act, this.relatedContentId, sb);
            if(group != null) {
                this.relatedContentName = group.getDgb().getGroupName();
                setRelatedContentAccess(group.userCanOpenDiscussionGroup(sb));
            }
        }
    }

    /**
     * The author's name comes from the person cache. When no name is found, author id Const.ZERO
     * is shown with the "system" label and any other id with the "unknown" label.
     */
    private void setupOwnerName(DBAction act, TextEntityBean textBean) {
        setPersonFullName(PersonCache.getFullName(act, textBean.getIpPerson()));
        if(getPersonFullName() == null) {
            if(Const.ZERO.equals(textBean.getIpPerson())) {
                setPersonFullName(UtilString.getResourceString("mi.text.system"));
            } else {
                setPersonFullName(UtilString.getResourceString("mi.text.unknown"));
            }
        }
    }

    /**
     * Builds the id-to-person map for the people tied to this comment. The author of the given
     * record is skipped, and an id with no person is treated as a group named by MIGroupProcess.
     * Poll voters from the resolution are added afterwards without that exclusion or group
     * fallback, so a voter missing from the cache maps to null. Duplicate ids keep the last value
     * put.
     */
    private void setupAssociatedPeople(DBAction act, Set<Integer> associatedIps, TextEntityBean textBean) throws ActionErrorsException {
        PersonCache pc = PersonCache.getInstance();
        Map<Integer, PersonSearchBean> map = new HashMap<Integer, PersonSearchBean>();
        if(associatedIps != null) {
            for(Integer id : associatedIps) {
                if(!(id.equals(textBean.getIpPerson()))) { 

                    PersonSearchBean pb = pc.getPerson(act, id);
                    if(pb == null) {
                        String name = MIGroupProcess.loadGroupName(null, id);
                        pb = new PersonSearchBean(id, name, "GROUP");
                    }
                    if(pb != null)
                        map.put(id, pb);
                }
            }
        }
        if(discussionResolution != null) {
            Map<?, List<Integer>> pollVoters = discussionResolution.getPollVoters();
            if(pollVoters.isEmpty() == false) {
                Iterator<List<Integer>> iter = pollVoters.values().iterator();
                while(iter.hasNext()) {
                    List<Integer> list = iter.next();
                    for(Integer id : list) {
                        map.put(id, pc.getPerson(act, id));
                    }
                }
            }
        }
        setAssociatedIpPeople(map);
    }
    /**
     * Builds a bookmark or snapshot label around the instance name. Access is checked against a
     * report header: the instance's own header when its status is OPEN, otherwise the active
     * header with the same publish UUID, and if that is missing then the draft header. If no
     * header is found, access keeps its previous value. Returns null when the instance does not
     * load.
     */
    private String getReportInstanceName(SessionBean sb, Integer instanceId, DBAction act, boolean bookmark) throws Exception {
        ReportInstanceBean ribb = BookmarkProcess.loadBookmarkById(act, instanceId);
        ReportHeaderManager rhm = new ReportHeaderManager();
        String name = null;
        if(ribb != null) {
            if(bookmark) {
                name = UtilString.getResourceString("mi.text.bookmark.name.field", new Object[]{ribb.getInstanceName()});
            } else {
                name = UtilString.getResourceString("mi.text.snapshot.name.field", new Object[]{ribb.getInstanceName()});
            }
            
            ReportHeaderBean rhb = rhm.selectReportHeader(act, ribb.getReportId());
            // A snapshot of a report whose header is no longer OPEN is marked invalid, while a
            // bookmark is not.
            if(!"OPEN".equals(rhb.getReportStatusCode())) { //if closed find the latest version
                if(!bookmark) {
                    setRelatedContentSnapshotInvalid(true);
                }
                String uuid = rhb.getPublishUUID();
                rhb = rhm.selectActiveReportHeader(act, uuid);   
                if(rhb == null) { //fall back to the draft version
                    rhb = rhm.selectDraftReportHeader(act, uuid);
                }
            }
            if(rhb != null) {
                setRelatedContentAccess(rhb.userHasReadAccess(sb));
            }
        }
        return name;
    }
    /**
     * Uses the latest storyboard for the id. checkRelated chooses whether the READ check sets the
     * related-content flag or the content flag. Returns null and leaves both flags alone when
     * nothing is found.
     */
    private String getStoryboardName(SessionBean sb, Integer id, DBAction act, boolean checkRelated) throws Exception {
        String name = null; 
        StoryboardProcess sp = new StoryboardProcess();
        StoryboardBean sbb = ActivityStreamProcess.getLatestStoryboardBean(act, id);
        if(sbb != null) {
            name = sbb.getTitle();
            if(checkRelated) {
                setRelatedContentAccess(sp.doesUserHaveStoryboardAccess(act, sbb, sb, "READ"));
            } else {
                setContentAccess(sp.doesUserHaveStoryboardAccess(act, sbb, sb, "READ"));
            }
        }
        return name;
    }
    /**
     * The name is the tab's translated name, looked up by the tab's publish UUID with its short
     * description as the fallback text. Access is a READ check on the tab's group for the viewer
     * and their organization.
     */
    private String getDashboardName(SessionBean sb, Integer dashboardId, DBAction act, boolean checkRelated) throws ActionErrorsException {
        String name = null;
        DashboardDefinitionBean dashboardDefinitionBean = DashboardDefinitionCache.getInstance().getDashboardDefinition(act, dashboardId, null);
        if(dashboardDefinitionBean != null) {
            name = TranslationCache.getInstance(sb).getDashboardTabName(dashboardDefinitionBean.getDashboardTab().getPublishUUID(), dashboardDefinitionBean.getDashboardTab().getShortDescription());
            if(checkRelated) {
                setRelatedContentAccess(DashboardProcess.checkCorpTabAccess(act,
                        dashboardDefinitionBean.getDashboardTab().getGroupId(), sb.getPrsnBean().getIpPerson(), sb.getPersonSearchIpOrg(), "READ" ));
            } else {
                setContentAccess(DashboardProcess.checkCorpTabAccess(act,
                        dashboardDefinitionBean.getDashboardTab().getGroupId(), sb.getPrsnBean().getIpPerson(), sb.getPersonSearchIpOrg(), "READ" ));
            }
        }

        return name;
    }
    /**
     * Uses the latest report header for the id. The access check uses that header's own report id,
     * which may differ from the id passed in.
     */
    private String getReportName(SessionBean sb, Integer id, DBAction act, boolean checkRelated) throws Exception {
        String name = null;
        ReportHeaderBean reportHeaderBean = ActivityStreamProcess.getLatestReportHeader(act, id);
        if(reportHeaderBean != null) {
            name = TranslationCache.getInstance(sb).getReportName(reportHeaderBean.getPublishUUID(), reportHeaderBean.getReportName());
            
            // Computed once and routed by checkRelated, so attached reports set
            // relatedContentAccess and commented reports set contentAccess.
            boolean hasAccess = UserReportAccessCheckProcess.checkReportAccess(act, reportHeaderBean.getReportId(), sb);
            if(checkRelated) {
                setRelatedContentAccess(hasAccess);
            } else {
                setContentAccess(hasAccess);
            }
        }
        return name;
    }
    
    //comment model created from a web service report comment
    public ActivityCommentModelImpl(ReportComment commentBean) {
        this.sourceId = commentBean.getReportId();
        this.sourceTypeCode = SourceTypeCode.DISCUSSION_REPORT;
        this.setIpPerson(commentBean.getAuthorId());
        Timestamp ts = null;
        if(commentBean.getCommentDate() != null){
            try {
                ts = new Timestamp(DateStr.parseDate(commentBean.getCommentDate()).getDate().getTime());
            } catch (Exception e) { } //ignore: the current date is used if the date cannot be parsed
        }
        // Also covers a null comment date, not only a date that fails to parse.
        if(ts == null) {
            Date today = new Date();
            ts = new Timestamp(today.getTime());
        }
        this.setDate(ts);
        this.discussionType = StepCode.UPDATE;
        this.textTypeCode = TextType.ROOT_COMMENT;
        
        this.commentParentId = commentBean.getParentCommentId();
        this.setActivityText(commentBean.getComment());
    }
    
    /**
     * Each enum-backed getter returns null when its field is unset, and otherwise returns the
     * constant's name.
     */
    @Override
    public String getSourceTypeCode() {
        if(sourceTypeCode == null) {
            return null;
        }
        return sourceTypeCode.toString();
    }
    @Override
    public Integer getSourceId() {
        return sourceId;
    }
    @Override
    public Integer getCommentId() {
        return commentId;
    }
    @Override
    public Integer getCommentParentId() {
        return commentParentId;
    }
    @Override
    public void setCommentParentId(Integer commentParentId) {
        this.commentParentId = commentParentId;
    }
    @Override
    public String getDecisionType() {
        if(decisionType == null) {
            return null;
        }
        return decisionType.toString();
    }
    @Override
    public Boolean getDecisionNeeded() {
        return decisionNeeded;
    }
    @Override
    public String getDecisionDueDate() {
        return decisionDueDate;
    }
    @Override
    public String getDiscussionType() {
        if(discussionType == null) {
            return null;
        }
        return discussionType.toString();
    }

    @Override
    public Integer getParentContentId() {
        return parentContentId;
    }

    @Override
    public String getRelatedContentType() {
        if(relatedContentType == null) {
            return null;
        }
        return relatedContentType.toString();
    }

    @Override
    public Integer getRelatedContentId() {
        return relatedContentId;
    }

    @Override
    public String getRelatedContentName() {
        return relatedContentName;
    }

    @Override
    public String getRelatedURL() {
        return relatedURL;
    }
    
    /**
     * A null code is ignored and the previous value kept. An unknown code throws from valueOf. The
     * String overloads of setDecisionType, setTextTypeCode, setDiscussionType and
     * setRelatedContentType follow the same rule.
     */
    @Override
    public void setSourceTypeCode(String sourceTypeCode) {
        if(sourceTypeCode != null)
            this.sourceTypeCode = SourceTypeCode.valueOf(sourceTypeCode);
    }

    @Override
    public void setSourceId(Integer sourceId) {
        this.sourceId = sourceId;
    }

    @Override
    public String getActivityFilterType() {
        return ActivitySingleModel.ActivityFilterType.COMMENT.toString();
    }

    @Override
    public DiscussionResolutionModel getDiscussionResolution() {
        return discussionResolution;
    }

    @Override
    public String getTextTypeCode() {
        if(textTypeCode == null) {
            return null;
        }
        return textTypeCode.toString();
    }
    public Boolean getDecisionProposed() {
        return decisionProposed;
    }

    @Override
    public Boolean getDecisionAccepted() {
        return decisionAccepted;
    }
    @Override
    public void setDecisionType(DecisionType decisionType) {
        this.decisionType = decisionType;
    }
    public void setDecisionType(String decisionType) {
        if(decisionType != null)
            this.decisionType = DecisionType.valueOf(decisionType);
    }

    @Override
    public void setTextTypeCode(TextType textTypeCode) {
        this.textTypeCode = textTypeCode;
    }
    public void setTextTypeCode(String textTypeCode) {
        if(textTypeCode != null)
            this.textTypeCode = TextType.valueOf(textTypeCode);
    }

    /**
     * Creates and stores an empty list on first use, so callers can add replies even when none
     * were passed in.
     */
    @Override
    public List<ActivityCommentModel> getCommentReplies() {
        if(commentReplies == null) {
            commentReplies = new ArrayList<ActivityCommentModel>();
        }
        return commentReplies;
    }
    public void setCommentReplies(List<ActivityCommentModel> commentReplies) {
        this.commentReplies = commentReplies;
    }

    @Override
    public List<RecipientModel> getPrivateCommentPeople() {
        return privateCommentPeople;
    }

    @Override
    public Boolean getEdited() {
        return edited;
    }
    public String getCommentDisplayText() {
        return commentDisplayText;
    }

    public void setSourceTypeCode(SourceTypeCode sourceTypeCode) {
        this.sourceTypeCode = sourceTypeCode;
    }

    public void setDiscussionType(StepCode discussionType) {
        this.discussionType = discussionType;
    }
    public void setDiscussionType(String discussionType) {
        if(discussionType != null)
            this.discussionType = StepCode.valueOf(discussionType);
    }

    public void setCommentId(Integer commentId) {
        this.commentId = commentId;
    }

    public void setDecisionNeeded(Boolean decisionNeeded) {
        this.decisionNeeded = decisionNeeded;
    }

    public void setDecisionDueDate(String decisionDueDate) {
        this.decisionDueDate = decisionDueDate;
    }

    public void setDecisionProposed(Boolean decisionProposed) {
        this.decisionProposed = decisionProposed;
    }
    @Override
    public void setParentContentId(Integer parentContentId) {
        this.parentContentId = parentContentId;
    }

    public void setRelatedContentType(RelatedContentType relatedContentType) {
        this.relatedContentType = relatedContentType;
    }
    public void setRelatedContentType(String relatedContentType) {
        if(relatedContentType != null)
            this.relatedContentType = RelatedContentType.valueOf(relatedContentType);
    }

    public void setRelatedContentId(Integer relatedContentId) {
        this.relatedContentId = relatedContentId;
    }

    public void setRelatedContentName(String relatedContentName) {
        this.relatedContentName = relatedContentName;
    }

    public void setRelatedURL(String relatedURL) {
        this.relatedURL = relatedURL;
    }

    public void setDiscussionResolution(DiscussionResolutionModel discussionResolution) {
        this.discussionResolution = discussionResolution;
    }

    public void setPrivateCommentPeople(List<RecipientModel> privateCommentPeople) {
        this.privateCommentPeople = privateCommentPeople;
    }

    @Override
    public Integer getUpVotes() {
        return upVotes;
    }

    @Override
    public Integer getDownVotes() {
        return downVotes;
    }

    @Override
    public Boolean getAlreadyVotedIndividual() {
        return alreadyVotedIndividual;
    }

    @Override
    public Boolean getCanAcceptRejectProposal() {
        return canAcceptRejectProposal;
    }

    public Boolean getCanDelete() {
        return canDelete;
    }

    public Boolean getCanEdit() {
        return canEdit;
    }

    @Override
    public TaskModel getTask() {
        return task;
    }

    public void setTask(TaskModel task) {
        this.task = task;
    }
    public List<Map<String, Object>> getTaskTypes() {
        return ActivityStreamProcess.getTaskTypes(activityStreamPage);
    }

    /**
     * Uses the page passed to the main constructor. It is not set on any other path.
     */
    @Override
    public String getActivityStreamPage() {
        return activityStreamPage.toString();
    }

    /**
     * Creates an empty StreamInformation on demand for models that did not fill one, so the id is
     * null rather than failing. getStreamName and getCanAccessStream do the same.
     */
    @Override
    public Integer getStream() {
        if(streamInfo == null) {
            streamInfo = new StreamInformation();
        }
        return streamInfo.getStreamId();
    }
    public String getContentName() {
        return contentName;
    }
    
    public String getStreamName() {
        if(streamInfo == null){
            streamInfo = new StreamInformation();
        }
        return streamInfo.getStreamName();
    }
    /**
     * Defaults to true unless a loaded discussion group said otherwise.
     */
    public Boolean getCanAccessStream() {
        
        if(streamInfo == null){
            streamInfo = new StreamInformation();
        }
        return streamInfo.getCanAccessStream();
    }
    
    public Boolean getCanShareDiscussion() {
        return canShareDiscussion;
    }
    public Boolean getContentAccess() {
        return contentAccess;
    }
    public void setContentAccess(Boolean contentAccess) {
        this.contentAccess = contentAccess;
    }
    public Boolean getRelatedContentAccess() {
        return relatedContentAccess;
    }
    public void setRelatedContentAccess(Boolean relatedContentAccess) {
        this.relatedContentAccess = relatedContentAccess;
    }

    public Boolean getRelatedContentSnapshotInvalid() {
        return relatedContentSnapshotInvalid;
    }
    public void setRelatedContentSnapshotInvalid(Boolean relatedContentSnapshotInvalid) {
        this.relatedContentSnapshotInvalid = relatedContentSnapshotInvalid;
    }
    
    /**
     * A non-static inner holder for the stream fields, owned by one comment model. Access starts
     * as true.
     */
    public class StreamInformation {
        private String streamName = null;
        private Integer streamId = null;
        private Boolean canAccessStream = true;
        
        public String getStreamName() {
            return streamName;
        }
        public void setStreamName(String streamName) {
            this.streamName = streamName;
        }
        public Integer getStreamId() {
            return streamId;
        }
        public void setStreamId(Integer streamId) {
            this.streamId = streamId;
        }
        public Boolean getCanAccessStream() {
            return canAccessStream;
        }
        public void setCanAccessStream(Boolean canAccessStream) {
            this.canAccessStream = canAccessStream;
        }
    }
    /**
     * Personal tasks need both the general TASKS function and TASKPERSONAL. Public tasks below
     * need TASKS and TASKPUBLIC.
     */
    public Boolean getAllowTaskPersonal() {
        return getAllowTasks() && sb.hasFunction("TASKPERSONAL");
    }
    
    public Boolean getAllowTaskPublic() {
        return getAllowTasks() && sb.hasFunction("TASKPUBLIC");
    }
    
    public Boolean getAllowTasks() {
        return sb.hasFunction("TASKS");
    }

    /**
     * Read rights on dashboards and storyboards come from the current role's CRUD grants, while
     * discussions come from a session function.
     */
    public Boolean getDashboardsAllowed() {
        return sb.getCurrRole().isCRUD("REPORTDASHBOARD", "R");
    }
    public Boolean getStoryboardsAllowed() {
        return sb.getCurrRole().isCRUD("STORYBOARD", "R");
    }
    public Boolean getDiscussionsAllowed() {
        return sb.hasFunction("DISCUSSIONGROUPS");
    }

    public String getRelatedContentFileType() {
        return relatedContentFileType;
    }

    public void setRelatedContentFileType(String relatedContentFileType) {
        this.relatedContentFileType = relatedContentFileType;
    }
}
