/*
 * Presents one person favourite record as an inbox entry, reading its create-by code, content
 * type, favourite type and width code to choose titles, icons, attachment kind and context-menu
 * actions. The constructor checks both inputs and calls refresh, which fills the cached title,
 * subtitle, link flag and menu array once; those getters return the cached values, while the other
 * getters compute from the record on each call. Report headers, report groups, storyboards and
 * person names come from lookup maps held on the session form, and refreshTitle adds missing
 * creator names to the form's name map. Most action methods delete, unsubscribe, favourite,
 * approve or reject through process and utility classes, treating a null result as success.
 */
package com.brinorix.mi.models;

import com.brinorix.data.EntityBean;
import com.brinorix.data.TextEntityBean;
import com.brinorix.ip.data.PersonFavouriteBean;
import com.brinorix.mi.data.ReportBroadcastBean;
import com.brinorix.mi.data.ReportGroupBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.StoryboardBean;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.ReportBroadcastProcess;
import com.brinorix.mi.util.TranslationCache;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.process.PersonProcess;
import com.brinorix.util.Const;
import com.brinorix.util.InboxUtils;
import com.brinorix.util.StringHolder;
import com.brinorix.util.UtilString;
import com.brinorix.util.Validate;

import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Holds the record and token for the lifetime of the object; the display fields below are written
 * only by refreshTitle, so they reflect the record and the form's maps as they stood at
 * construction or at the last refresh.
 */
@Deprecated()
public class InboxItemViewModelImp implements InboxItemViewModel {

    /**
     * Gives access to the session bean, the form with its lookup maps, the current request and the
     * language info used for translated report names.
     */
    private final SessionToken token;

    /**
     * The favourite record every getter reads from; the constructor rejects null, so it is always
     * present.
     */
    private final PersonFavouriteBean pfb;

    /**
     * Cached HTML text built by refreshTitle; both start as empty strings on each refresh and stay
     * empty in branches that set nothing.
     */
    private String title;
    private String subTitle;
    /**
     * True only in the fallback branch of refreshTitle, when the report status code is OPEN.
     */
    private boolean titleAsLink;

    /**
     * Array form of the menu list built at the end of refreshTitle; empty rather than null when no
     * branch adds an item.
     */
    private InboxItemContextMenuItem[] contextMenuItems;
    /**
     * Checks both arguments, then runs refresh so the cached title, subtitle, link flag and menu
     * are ready before any getter is used; refresh reads the form's maps through the token, so the
     * cached values reflect those maps at construction time.
     */
    @Deprecated()
    InboxItemViewModelImp(final SessionToken token, final PersonFavouriteBean pfb) {
        Validate.notNull(token, "token cannot be null");
        Validate.notNull(pfb, "pfb cannot be null");
        this.token = token;
        this.pfb = pfb;
        this.refresh();
    }

    /**
     * Joins content id, create-by code and favourite type with pipes and a trailing pipe; the text
     * entity id is appended only when present, so content 12, code SHARE, type INBOX and no entity
     * give 12|SHARE|INBOX|.
     */
    @Override
    @Deprecated()
    public String getMenuItemKey() {
        final String createByCode = pfb.getCreateByCode();
        String key = pfb.getContentId() + "|" + createByCode + "|" + pfb.getFavouriteTypeCode() + "|";
        // Unlike getEditMapKey, a null text entity id adds nothing here rather than the text null.
        if ( pfb.getTextEntityId() != null ) {
            key = key + pfb.getTextEntityId();
        }
        return key;
    }

    /**
     * Always joins all five parts; string concatenation turns a null id into the word null, so an
     * item without a text entity ends in |null, for example 12|REPORT|INBOX|SHARE|null.
     */
    @Override
    @Deprecated()
    public String getEditMapKey() {
        return pfb.getContentId() + "|" + pfb.getContentTypeCode() + "|" + pfb.getFavouriteTypeCode() + "|" + pfb.getCreateByCode() + "|" + pfb.getTextEntityId();
    }
    /**
     * Builds the avatar link from getCreatorId, so non-alert broadcast and subscription items show
     * the broadcast's last modifier rather than the record's creator; a null creator id gives
     * id=null in the link.
     */
    @Override
    @Deprecated()
    public String getItemImageURL() {
        return "MIAvatarImage.i4?id=" + getCreatorId() + "&thumbSize=THUMB_SCALEFILL_50x50";
    }
    /**
     * Returns the value cached by refreshTitle; it does not follow later changes to the record
     * unless refresh runs again.
     */
    @Override
    @Deprecated()
    public String getItemTitle() {
        return title;
    }
    @Override
    @Deprecated()
    public String getItemSubtitle() {
        return subTitle;
    }
    @Override
    @Deprecated()
    public boolean getDisplayTitleAsLink() {
        return titleAsLink;
    }
    /**
     * Picks the icon by create-by code first; the discussion and comment-reply checks at the end
     * are reached only when the code matched none of the earlier cases, and an item matching
     * nothing gets an empty string.
     */
    @Override
    @Deprecated()
    public String getItemTypeImageURL() {
        final String createByCode = pfb.getCreateByCode();
        String imageUrl = "";

        if ("SHARE".equals(createByCode)) {
            imageUrl = "images/" + "inbox_broadcast.png";
        }
        else if ("BROADCAST".equals(createByCode) || "SUBSCRIBE".equals(createByCode) ) {
            if ( "ALERT".equals(pfb.getWidthCode()) ) {
                imageUrl = "images/" + "inbox_alert.png";
            }
            else if ( "COMMENTSUBSCRIBE".equals(pfb.getFavouriteTypeCode())){
                imageUrl = "images/" + "inbox_comment.png";
            }
            else {
                imageUrl = "images/" + "inbox_share.png";
            }
        }
        else if ("SELF".equals(createByCode)) {
            imageUrl = "images/" + "inbox_broastcast.png";
        }
        else if ("DISTRIBUTE".equals(createByCode) || "PRIVATEREPORTSHARE".equals(createByCode)) {
            imageUrl = "images/" + "inbox_email.png";
        }
        else if ("APPROVAL".equals(createByCode)){
            imageUrl = "images/" + "inbox_approve.png";
        }
        else if ("APPROVED".equals(createByCode)){
            imageUrl = "images/" + "inbox_approve.png";
        }
        else if ("REJECTED".equals(createByCode)){
            imageUrl = "images/" + "inbox_alert.png";
        }
        else if ("DISCUSSION".equals(pfb.getContentTypeCode()) ||
                 "COMMENTREPLY".equals(pfb.getFavouriteTypeCode()) ||
                 "PRIVATEDISCUSSIONINVITE".equals(createByCode)
                ) {
            imageUrl = "images/" + "inbox_comment.png";
        }

        return imageUrl;
    }
    /**
     * True only when both the create-by code and the portlet status code are APPROVAL; the same
     * pair enables the approve and reject menu entries in refreshTitle, while a PENDING status
     * gives a view entry only.
     */
    @Override
    @Deprecated()
    public boolean getPendingReportApproval() {
        if ("APPROVAL".equals(pfb.getCreateByCode()) && "APPROVAL".equals(pfb.getPortletStatusCode())) {
            return true;
        }
        else{
            return false;
        }
    }
    /**
     * Formats with the session's date formatter on each call and returns null, not an empty
     * string, when the record has no start date.
     */
    @Override
    @Deprecated()
    public String getStartDate() {
        if (pfb.getStartDate() != null) {
            return token.getSessionBean().makeDateFormatter().format(pfb.getStartDate());
        }
        return null;
    }
    /**
     * Content type is checked before the create-by code, so a rejected bookmark, snapshot or
     * discussion keeps its own type and only other rejected content becomes NONE. DASHBOARD maps
     * to TEXT, and everything else unmatched, including plain reports, falls through to REPORT.
     */
    @Override
    @Deprecated()
    public AttachedItemType getAttachedItemType() {
        final String createByCode = pfb.getCreateByCode();

        if (pfb.getContentTypeCode().equals("DISCUSSION")) {
            return AttachedItemType.DISCUSSION;
        }
        else if ("REPORTBOOKMARK".equals(pfb.getContentTypeCode())) {
            return AttachedItemType.REPORTBOOKMARK;
        }
        else if ("REPORTSNAPSHOT".equals(pfb.getContentTypeCode())) {
            return AttachedItemType.REPORTSNAPSHOT;
        }
        else if (createByCode.equals("REJECTED")) {
            return AttachedItemType.NONE;
        }
        else if ("STORYBOARD".equals(pfb.getContentTypeCode()) || "SLIDE".equals(pfb.getContentTypeCode())) {
            return AttachedItemType.STORYBOARD;
        }

        else if ("DASHBOARD".equals(pfb.getContentTypeCode())) {
            return AttachedItemType.TEXT;
        }
        return AttachedItemType.REPORT;
    }
    /**
     * Gives the enum constant name, such as REPORTBOOKMARK, for callers that need a string.
     */
    @Override
    @Deprecated()
    public String getAttachedItemTypeStr(){
        return getAttachedItemType().name();
    }
    /**
     * For every type with its own case the content id itself is the attachment; REPORT and NONE
     * fall out of the switch and are resolved through the form's report header map.
     */
    @Override
    @Deprecated()
    public Integer getAttachmentId() {
        switch (getAttachedItemType()) {
            case DISCUSSION:
                return pfb.getContentId();
            case REPORTBOOKMARK:
                return pfb.getContentId();
            case REPORTSNAPSHOT:
                return pfb.getContentId();
            case STORYBOARD:
                return pfb.getContentId();
            case TEXT:
                return pfb.getContentId();
        }
        // The header map is keyed by content id, and the report id is read from the header; a
        // missing header yields null instead of an id.
        final ReportHeaderBean rhb = (ReportHeaderBean) token.getForm().getInboxFavouritesRHB().get(pfb.getContentId());
        return (null != rhb) ? rhb.getReportId() : null;
    }
    /**
     * Returns the array field itself rather than a copy, so changes a caller makes to it show in
     * later calls.
     */
    @Override
    @Deprecated()
    public InboxItemContextMenuItem[] getContextMenuItems() {
        return contextMenuItems;
    }
    /**
     * These accessors pass the record's codes and ids straight through for the view, with no
     * lookup or formatting.
     */
    @Override
    @Deprecated()
    public String getAttachmentTypeCode() {
        return pfb.getContentTypeCode();
    }
    @Override
    @Deprecated()
    public String getFavouriteTypeCode() {
        return pfb.getFavouriteTypeCode();
    }
    @Override
    @Deprecated()
    public String getCreateByCode() {
        return pfb.getCreateByCode();
    }
    @Override
    @Deprecated()
    public Integer getTextEntityId() {
        return pfb.getTextEntityId();
    }
    /**
     * Marks the record for deletion, saves it and reloads the form's favourites; returns true only
     * when both calls return null and nothing is thrown.
     */
    @Override
    @Deprecated()
    public boolean deleteItem() {
        try {
            // The change status is set before saving, and favourites are reloaded afterwards so
            // the form's lists follow the save. Failure is reported through exceptions or a
            // non-null result, and a reload failure returns false even though the save already ran.
            pfb.setEBChangeStat(EntityBean.EBC_DELETE);
            if ( null != MIReportProcess.savePersonFavourite(null, pfb, token.getSessionBean()) ) {
                return false;
            }
            if ( null != MIReportProcess.loadFavourites(token.getForm(), token.getSessionBean()) ) {
                return false;
            }
        }
        catch (final Exception e) {
            // The exception is printed and swallowed, so callers see only the false result.
            e.printStackTrace();
            return false;
        }
        return true;
    }
    /**
     * Acts only for SUBSCRIBE items and returns false for any other create-by code without doing
     * anything. It loads the report into the form's getRwb() object, unsubscribes the form's
     * person and primary org, rebuilds the subscription setup, then deletes the favourite record
     * and reloads favourites; the first non-null step result returns false at once, leaving
     * earlier steps done.
     */
    @Override
    @Deprecated()
    public boolean unsubscribeItem() {

        if ("SUBSCRIBE".equals(pfb.getCreateByCode())){
            // For plain report content this is the report id found through the form's header map,
            // not the content id.
            final Integer reportId = getAttachmentId().intValue();
            final MIForm form = token.getForm();
            // The unsubscribe and setup calls receive the same getRwb() object, so loadReport runs
            // first to put this report in it.
            if (  null != MIReportProcess.loadReport(null, reportId, form.getRwb()) ) {
                return false;
            }
            else if ( null !=
                ReportBroadcastProcess.unsubscribe(form.getIpPerson(), form.getIpPrimaryOrg(), form.getRwb())
                    ){
                return false;
            }
            else if ( null !=
                ReportBroadcastProcess.setupSubscription(form, token.getSessionBean(), form.getRwb())
                    ){
                return false;
            }

            // The favourite record is removed only after the subscription itself is dropped, so a
            // failure in the steps above leaves the inbox item in place.
            pfb.setEBChangeStat(EntityBean.EBC_DELETE);
            if ( null != MIReportProcess.savePersonFavourite(null, pfb, token.getSessionBean()) ) {
                return false;
            }
            else if ( null != MIReportProcess.loadFavourites(token.getForm(), token.getSessionBean()) ) {
                return false;
            }

            return true;
        }
        else {
            return false;
        }

    }
    /**
     * Adds the attachment as content of type REPORT whatever the item's own type; true when the
     * helper returns null.
     */
    @Override
    @Deprecated()
    public boolean addToFavourites() {
        return (null == InboxUtils.addContentToFavourites(getAttachmentId(),
                                                            token.getSessionBean(),
                                                            token.getForm(), "REPORT"));
    }
    /**
     * Ignores its arguments and always reports false.
     */
    @Override
    @Deprecated()
    public boolean emailItem(final String recipients, final String subject, final String message) {
        return false;
    }
    /**
     * Passes the attachment id, which for an approval item of plain report content is the report
     * id from the form's header map; a null result from the helper means success.
     */
    @Override
    @Deprecated()
    public boolean approveItem() {
        return (null == InboxUtils.approveReport(getAttachmentId(), token.getSessionBean(), token.getForm()));
    }
    /**
     * Mirrors approveItem, with the same id and the same success rule.
     */
    @Override
    @Deprecated()
    public boolean rejectItem() {
        return (null == InboxUtils.rejectReport(getAttachmentId(), token.getSessionBean(), token.getForm()));
    }

    /**
     * Only rebuilds the title, subtitle, link flag and menu; calling it again picks up changes in
     * the record or in the form's maps.
     */
    @Deprecated()
    protected void refresh() {
        refreshTitle();
    }

    /**
     *
     * @return the RHB that corresponds to the item content (if the item represents a report,
     *         it's simply getForm().getInboxFavouritesRHB().get(pfb.getContentId()). If the item represents
     *         a book/snapshot, the content id is the id of the corresponding TEB. In this case, this method
     *         uses the TEB's sourceId to retrieve the underlying report RHB.
     */
    @Deprecated()
    protected ReportHeaderBean getContentRHB() {
        // domain object can either a shared report, in which case content id is the report id
        // or it  can be a TEB (report comment, report bookmark or discussion). In this case
        // the ids of the actual domain objects are the sourceId / sourceSubId
        if ("REPORTBOOKMARK".equals(pfb.getContentTypeCode()) || "REPORTSNAPSHOT".equals(pfb.getContentTypeCode())) {
            // For bookmarks and snapshots the attached content is read as a text entity whose
            // source id names the underlying report.
            final TextEntityBean teb = (TextEntityBean) pfb.getAttachedContent();
            // When the text entity's source is not a report, control falls through to the
            // content-id lookup below.
            if ( "REPORT".equals(teb.getSourceTypeCode()) ) {
                return (ReportHeaderBean) token.getForm().getInboxFavouritesRHB().get(teb.getSourceId());
            }
        }
        // default: direct attachment
        return (ReportHeaderBean) token.getForm().getInboxFavouritesRHB().get(pfb.getContentId());
    }

    /**
     *
     * @return the StoryboardBean that represents the content of this inbox item,
     *         or null if this is not a storyboard.
     */
    @Deprecated()
    protected StoryboardBean getStoryboardBean() {
        // Looks the content id up in the form's storyboard map for every item, so a non-storyboard
        // item yields null only when its content id has no entry there; refreshTitle treats any
        // non-null result as a storyboard.
        Integer storyboardId = pfb.getContentId();
        return (StoryboardBean) token.getForm().getInboxFavouriteStoryboard().get(storyboardId);
    }


    /**
     * Unlike getAttachmentId, bookmarks and snapshots resolve to their source report through
     * getContentRHB; null when no header is found.
     */
    @Override
    @Deprecated()
    public Integer getRelatedReportId() {
        final ReportHeaderBean rhb = getContentRHB();
        return (rhb == null) ? null : rhb.getReportId();
    }

    /**
     * Resets the three display fields, resolves creator, report header, storyboard and report
     * name, then picks title and subtitle through a fixed order of checks, mostly on the create-by
     * code. The context menu is built afterwards from a second, separate chain of checks. Names
     * and texts put into messages are escaped here before formatting, so the resource texts
     * receive HTML-safe arguments.
     */
    @SuppressWarnings("deprecation")
    @Deprecated()
    protected void refreshTitle() {

        title = "";
        subTitle = "";
        titleAsLink = false;
        final String createByCode = pfb.getCreateByCode();
        // The viewer's own person id, compared with the creator to choose self-addressed wording
        // such as read-later or the viewer's own approval request.
        final Integer myPersonId = token.getSessionBean().getPrsnBean().getIpPerson();
        // Uses getCreatorId, so non-alert broadcast and subscription items name the broadcast's
        // last modifier rather than the record's creator.
        final Integer creatorId  = getCreatorId();

        final MIForm form = token.getForm();
        final ReportHeaderBean rhb = getContentRHB();
        final StoryboardBean storyboardBean = getStoryboardBean();

        final TranslationCache trans = TranslationCache.getInstance(token.getLanguageInfo());
        boolean isStoryboard = false;

        // Caches the creator's full name on the form's name map so the getName calls below find
        // it; a later item from the same creator skips the load.
        if (form.getNameMap().get(creatorId) == null) {
            final  StringHolder nameSHV = new StringHolder();
            PersonProcess.loadFullName( null, creatorId, nameSHV);
            form.getNameMap().put(creatorId, nameSHV.toString());
        }

        String rptName = null;
        if (rhb != null) {
            rptName = trans.getReportName(rhb.getPublishUUID(), rhb.getReportName() );
        }

        // A storyboard title replaces any report name, and isStoryboard records that for the
        // distribute wording and the menu.
        if (storyboardBean != null) {
            rptName = storyboardBean.getTitle();
            isStoryboard = true;
        }

        // Defaults to empty so the length check and the escaping below never see null.
        if (rptName == null) {
            rptName = "";
        }

        // The name is cut to 25 characters before HTML escaping, so an entity such as &amp; is
        // never split. A 30-character name keeps its first 25 characters, and escaping may then
        // make it longer.
        if (rptName.length() > 25) {
            rptName = rptName.substring(0,25);
        }
        rptName = UtilString.makeHtmlSafe(rptName);

        final HttpServletRequest request = token.getRequest();
        final ReportBroadcastBean rbb;

        // Only broadcasts and report subscriptions carry a ReportBroadcastBean as attached
        // content; comment subscriptions carry a text entity instead, so rbb stays null for them.
        if (("SUBSCRIBE".equals(createByCode) || "BROADCAST".equals(createByCode)) &&
                !"COMMENTSUBSCRIBE".equals(pfb.getFavouriteTypeCode())) {
            rbb = (ReportBroadcastBean) pfb.getAttachedContent();
        }
        else {
            rbb = null;
        }

        String secondLine = "";

        // secondLine is prepared only for DISTRIBUTE and SHARE items and used as their subtitle
        // below. The attached text is escaped; when it is empty for a distributed item a default
        // line is chosen by content type, while a shared item keeps the empty text.
        if ("DISTRIBUTE".equals(createByCode) || "SHARE".equals(createByCode)) {
             TextEntityBean texteb = (TextEntityBean) pfb.getAttachedContent();

            if ( texteb != null ) {
                secondLine = htmlText(texteb.getTruncatedText());

                // htmlText returns null for null text, so both null and empty count as no message
                // here.
                if ( (secondLine == null || secondLine.equals("") ) && "DISTRIBUTE".equals(createByCode)) {
                    if ("DASHBOARD".equals(pfb.getContentTypeCode())) {
                        secondLine = "";
                    }
                    else if ("STORYBOARD".equals(pfb.getContentTypeCode())) {
                        secondLine = UtilString.getResourceString(request, "mi.text.inbox.subscription.secondline.storyboard");
                    }
                    else {
                        secondLine = UtilString.getResourceString(request, "mi.text.inbox.subscription.secondline");
                    }
                }
            }
        }

        // Checks run in this order, so a DISCUSSION content item whose code is SHARE is titled as
        // a share, and the discussion and comment-reply branches apply only when no create-by
        // branch above them matched.
        if ("APPROVAL".equals(createByCode)) {

            // An approval request the viewer raised names the approver from the report header; one
            // raised by someone else names its creator.
            if (myPersonId.equals(creatorId)) {
                title = UtilString.getResourceString(request, "mi.text.inbox.myapprovalrequest",
                                new Object[] {
                                    UtilString.makeHtmlSafe(form.getName(rhb.getIpApprover())),
                                    rptName
                                } );
            } else {
                title = UtilString.getResourceString(request, "mi.text.inbox.approvalrequest",
                                new Object[] {
                    UtilString.makeHtmlSafe(form.getName( creatorId )),
                    rptName
                });

                // Change the title if there is no person-id or if it is zero
                if (creatorId == null || Const.ZERO.equals(creatorId)) {
                    title = UtilString.getResourceString(request, "mi.text.inbox.approvalrequest.noname",
                        new Object[] { rptName });
                }
            }

            if (myPersonId.equals(creatorId)) {
                subTitle = UtilString.getResourceString(request, "mi.text.inbox.myapprovalrequest.secondline");
            }
            else {
                subTitle = UtilString.getResourceString(request, "mi.text.inbox.approvalrequest.secondline");
            }

        } else if ("APPROVED".equals(createByCode)) {

            // Approved items get a fixed second line; the rejected branch below sets only the
            // title, so its subtitle stays empty.
            title = UtilString.getResourceString(request, "mi.text.inbox.approved",
                new Object[] {
                    UtilString.makeHtmlSafe(form.getName( creatorId) ),
                    rptName
                });
            subTitle = UtilString.getResourceString(request, "mi.text.inbox.approved.secondline");

        } else if ("REJECTED".equals(createByCode)) {

            title = UtilString.getResourceString(request, "mi.text.inbox.rejected",
                new Object[] {
                    UtilString.makeHtmlSafe(form.getName(creatorId)),
                    rptName
                });

        } else if ("SUBSCRIBE".equals(createByCode)) {

            // A comment subscription is titled by who commented, with storyboard wording when a
            // storyboard was found; with a null or 0 creator id a no-name key replaces it. The
            // subtitle is the escaped truncated comment text.
            if ("COMMENTSUBSCRIBE".equals(pfb.getFavouriteTypeCode())) {
                final String comment;

                if (storyboardBean != null) {
                    comment = UtilString.getResourceString(request, "mi.text.inbox.comment.storyboard",
                                    new Object[] {
                                        UtilString.makeHtmlSafe(form.getName(creatorId)),
                                        rptName
                                    });
                }
                else {
                    comment = UtilString.getResourceString(request, "mi.text.inbox.comment",
                            new Object[] {
                                    UtilString.makeHtmlSafe(form.getName(creatorId)),
                                    rptName
                            });
                }

                title = comment;
                if (creatorId == null || creatorId.equals(0)) {
                    if (storyboardBean != null) {
                        title = UtilString.getResourceString(request, "mi.text.inbox.comment.noname.storyboard", new Object[] {rptName});
                    }
                    else {
                        title = UtilString.getResourceString(request, "mi.text.inbox.comment.noname", new Object[] {rptName});
                    }
                }

                final TextEntityBean texteb = (TextEntityBean) pfb.getAttachedContent();
                subTitle = htmlText(texteb.getTruncatedText());

            } else if ("ALERT".equals(pfb.getWidthCode())){

                // An alert subscription puts the escaped broadcast subject in the title and falls
                // back to the default second line when the body is null or empty.
                title = UtilString.getResourceString(request, "mi.text.inbox.subscriptionalert",
                        new Object[]{
                                htmlText(rbb.getSubjectLine()),
                                rptName
                        });

                if ( rbb.getBodyText() == null || rbb.getBodyText().equals("") ){
                    subTitle = UtilString.getResourceString(request, "mi.text.inbox.subscription.secondline");
                }
                else {
                    subTitle = htmlText(rbb.getBodyText());
                }
            } else {
                // Any other subscription uses fixed texts carrying only the report name.
                title = UtilString.getResourceString(request, "mi.text.inbox.subscription",
                                new Object[] {
                                    rptName
                                } );
                subTitle = UtilString.getResourceString(request, "mi.text.inbox.subscription.secondline");
            }

        } else if ("BROADCAST".equals(createByCode)) {

            // The body is escaped before the emptiness test, and a missing body becomes the
            // default subscription second line for both alert and plain broadcasts.
            String bodyText = htmlText(rbb.getBodyText());

            if ( bodyText == null || bodyText.equals("") ) {
                bodyText = UtilString.getResourceString(request, "mi.text.inbox.subscription.secondline");
            }

            if ("ALERT".equals(pfb.getWidthCode())){
                title = UtilString.getResourceString(request, "mi.text.inbox.broadcastalert",
                                new Object[] {
                                    rptName
                                });
                subTitle = bodyText;
            } else {
                title = UtilString.getResourceString(request, "mi.text.inbox.broadcast",
                                new Object[] {
                                    rptName
                                });
                subTitle = bodyText;
            }

        } else if ("DISTRIBUTE".equals(createByCode) &&
                   "DASHBOARD".equals(pfb.getContentTypeCode())) {

            // A distributed dashboard is titled with the report group's short description from the
            // form's group map, keyed by content id, instead of a report name.
            title = UtilString.getResourceString(request, "mi.text.inbox.distributetabsend",
                new Object[] {
                    UtilString.makeHtmlSafe(form.getName(creatorId)),
                    htmlText(((ReportGroupBean)form.getInboxFavouritesRGB().get(pfb.getContentId())).getShortDescription())
                });
            subTitle = secondLine;

        } else if ("DISTRIBUTE".equals(createByCode)) {

            // Three wordings: no creator (null or zero), the viewer sending to themself, shown as
            // read later, and another sender; the first and last have storyboard variants chosen
            // by isStoryboard, and all three use secondLine as subtitle.
            if (creatorId == null || Const.ZERO.equals(creatorId)) {
                if (isStoryboard) {
                    title = UtilString.getResourceString(request, "mi.text.inbox.distributesend.noname.storyboard",
                        new Object[] {
                            rptName
                        });
                }
                else {
                    title = UtilString.getResourceString(request, "mi.text.inbox.distributesend.noname",
                        new Object[] {
                            rptName
                        });
                }
                subTitle = secondLine;
            } else if (myPersonId.equals(creatorId)) {
                title = UtilString.getResourceString(request, "mi.text.inbox.readlater",
                                new Object[] {
                                    rptName
                                } );
                subTitle = secondLine;
            } else {
                if (isStoryboard) {
                    title = UtilString.getResourceString(request, "mi.text.inbox.distributesend.storyboard",
                        new Object[] {
                            UtilString.makeHtmlSafe(form.getName(creatorId)),
                            rptName
                        });
                }
                else {
                    title = UtilString.getResourceString(request, "mi.text.inbox.distributesend",
                        new Object[] {
                            UtilString.makeHtmlSafe(form.getName(creatorId)),
                            rptName
                        });
                }
                subTitle = secondLine;
            }

        } else if ("SHARE".equals(createByCode)) {
            final String share;
            // The formatted share text is built first and replaced by the no-name wording when the
            // creator id is null or 0.
            share = UtilString.getResourceString(request, "mi.text.inbox.share",
                            new Object[] {
                                UtilString.makeHtmlSafe(form.getName(creatorId)),
                                rptName
                            });

            title = share;
            if (creatorId == null || creatorId.equals(0)) {
                title = UtilString.getResourceString(request, "mi.text.inbox.share.noname", new Object[] {rptName});
            }
            subTitle = secondLine;

        } else if ("DISCUSSION".equals(pfb.getContentTypeCode())) {
            // Discussion items are titled from the text entity's subject line; an INVITE sets no
            // subtitle, a REPLY_NOTE adds the truncated text, and any other code leaves both
            // fields empty.
            final TextEntityBean texteb = (TextEntityBean) pfb.getAttachedContent();

            if ("INVITE".equals(createByCode)) {
                title = UtilString.getResourceString(request, "mi.text.inbox.discussion.invite",
                    new Object[] {
                        UtilString.makeHtmlSafe(form.getName(creatorId)),
                        htmlText(texteb.getSubjectLine())
                    });
            } else if ("REPLY_NOTE".equals(createByCode)) {
                title = UtilString.getResourceString(request, "mi.text.inbox.discussion.reply",
                new Object[] {
                    UtilString.makeHtmlSafe(form.getName(creatorId)),
                    htmlText(texteb.getSubjectLine())
                });
                subTitle = htmlText(((TextEntityBean) pfb.getAttachedContent()).getTruncatedText());
            }

        } else if ("COMMENTREPLY".equals(pfb.getFavouriteTypeCode())) {

            // Comment replies use storyboard wording when a storyboard was found and report
            // wording otherwise, with the escaped truncated reply as subtitle.
            if (storyboardBean != null) {
                title = UtilString.getResourceString(request, "mi.text.inbox.comment.reply.storyboard",
                                new Object[] {
                                    UtilString.makeHtmlSafe(form.getName(creatorId)),
                                    rptName
                                } );
            }
            else {
                title = UtilString.getResourceString(request, "mi.text.inbox.comment.reply",
                                new Object[] {
                                    UtilString.makeHtmlSafe(form.getName( creatorId)),

                                    rptName
                                } );
            }

            subTitle = htmlText(((TextEntityBean) pfb.getAttachedContent()).getTruncatedText());

        } else if ("PRIVATEDISCUSSIONINVITE".equals(createByCode)) {

            // Private discussion invites follow the same storyboard-or-report choice, with the
            // truncated invite text as subtitle.
            if (storyboardBean != null) {
                title = UtilString.getResourceString(request, "mi.text.inbox.comment.add.storyboard",
                        new Object[] {
                            UtilString.makeHtmlSafe(form.getName(creatorId)),
                            rptName
                        } );
            }
            else {
                title = UtilString.getResourceString(request, "mi.text.inbox.comment.add",
                                new Object[] {
                                    UtilString.makeHtmlSafe(form.getName(creatorId)),
                                    rptName
                                } );
            }

            subTitle = htmlText(((TextEntityBean) pfb.getAttachedContent()).getTruncatedText());

        } else if ("PRIVATEREPORTSHARE".equals(createByCode)) {

            // A private report share sets only the title, leaving the subtitle empty.
            title = UtilString.getResourceString(request, "mi.text.inbox.private.share",
                new Object[] {
                    UtilString.makeHtmlSafe(form.getName(creatorId)),
                    rptName
                } );

        } else if ("NOTIFYDRAFT".equals(createByCode)) {

            // Uses the record's own creator id rather than getCreatorId; for NOTIFYDRAFT both give
            // the same value, since only broadcast and subscription codes differ.
            final String draftCreatorName = UtilString.makeHtmlSafe(form.getName(pfb.getCreatorId()));

            title = UtilString.getResourceString(request, "mi.text.inbox.report.draft",
                            new Object[] {rptName});

            subTitle = UtilString.getResourceString(request, "mi.text.inbox.report.draft.msg",
                            new Object[] {draftCreatorName, rptName});
        }
        else {

            // Any remaining code, plain report favourites included, shows the translated report
            // name and escaped description, and links the title only for an OPEN report.
            title = rptName;
            subTitle = UtilString.makeHtmlSafe(trans.getReportDescription(rhb.getPublishUUID(),rhb.getReportDescription()  ));

            titleAsLink = "OPEN".equals(rhb.getReportStatusCode());

        }

        // The menu chain does not mirror the title branches; for example, a create-by code of
        // REPLY is matched only here.
        final List<InboxItemContextMenuItem> menuList = new LinkedList<InboxItemContextMenuItem>();

        // A distributed dashboard gets only the delete entry, and this check runs before the
        // general INBOX case so it wins even for inbox items.
        if ("DISTRIBUTE".equals(pfb.getCreateByCode()) &&
                "DASHBOARD".equals(pfb.getContentTypeCode())) {

            menuList.add(new InboxItemContextMenuItem(
                InboxItemContextMenuFunction.DELETEDISTRIBUTED,
                request));

        } else if (("DISTRIBUTE".equals(pfb.getCreateByCode()) ||
                "SUBSCRIBE".equals(pfb.getCreateByCode()) ||
                "BROADCAST".equals(pfb.getCreateByCode()) ||
                "SHARE".equals(pfb.getCreateByCode()) ||
                "APPROVED".equals(pfb.getCreateByCode()) ||
                "PRIVATEDISCUSSIONINVITE".equals(pfb.getCreateByCode()) ||
                "PRIVATEREPORTSHARE".equals(pfb.getCreateByCode()) )
                   && "INBOX".equals(pfb.getFavouriteTypeCode())) {

            // The general case requires favourite type INBOX; entries are added in a set order:
            // unsubscribe for subscriptions, a favourite action when the role allows FAVOURITES,
            // delete, then either a storyboard view or the report email and view entries.
            if ("SUBSCRIBE".equals(pfb.getCreateByCode())) {
                menuList.add(new InboxItemContextMenuItem(
                    InboxItemContextMenuFunction.REPORTUNSUBSCRIBE,
                    request));
            }

            // Snapshots get no favourite entry, and bookmarks get their own bookmark variant.
            if ( token.getSessionBean().getCurrRole().hasFunction("FAVOURITES") ) {

                if ("REPORTBOOKMARK".equals(pfb.getContentTypeCode())) {
                    menuList.add(new InboxItemContextMenuItem(
                            InboxItemContextMenuFunction.ADDBOOKMARKTOFAVOURITES,
                            request));
                } else if ("REPORTSNAPSHOT".equals(pfb.getContentTypeCode())) {
                    //No favouriting
                } else {
                    menuList.add(new InboxItemContextMenuItem(
                            InboxItemContextMenuFunction.ADDTOFAVOURITES,
                            request));
                }
            }

            menuList.add(new InboxItemContextMenuItem(
                InboxItemContextMenuFunction.DELETEDISTRIBUTED,
                request));

            // Storyboards get a view entry and skip the report header checks below.
            if ( isStoryboard ) {
                menuList.add(new InboxItemContextMenuItem(
                    InboxItemContextMenuFunction.VIEWSTORYBOARD,
                    request));
            } else {
                // Email entries need the REPORTEMAIL role function, ad hoc email enabled on the
                // header, an OPEN report and one of three external security codes; the content
                // type then picks the bookmark, snapshot or report email function.
                if ( token.getSessionBean().getCurrRole().hasFunction("REPORTEMAIL") && rhb.isAdhocEmailEnabled() ) {
                    if ("OPEN".equals(rhb.getReportStatusCode())) {
                        if ( ( "USERVALIDATE".equals(rhb.getExternalSecurityCode())
                                || "USERLOGIN".equals(rhb.getExternalSecurityCode())
                                || "UNSECURE".equals(rhb.getExternalSecurityCode())
                                )
                          ) {
                            if ("REPORTBOOKMARK".equals(pfb.getContentTypeCode())) {
                                menuList.add(new InboxItemContextMenuItem(
                                    InboxItemContextMenuFunction.EMAILREPORTBOOKMARK,
                                    request)
                                );
                            } else if ("REPORTSNAPSHOT".equals(pfb.getContentTypeCode())) {
                                menuList.add(new InboxItemContextMenuItem(
                                    InboxItemContextMenuFunction.EMAILREPORTSNAPSHOT,
                                    request)
                                );
                            } else {
                                menuList.add(new InboxItemContextMenuItem(
                                    InboxItemContextMenuFunction.EMAILREPORTS,
                                    request)
                                );
                            }
                        }
                    }
                }

                // View entries appear only for OPEN reports, with the same three-way choice by
                // content type.
                if (rhb.getReportStatusCode().equals("OPEN")) {

                    if ("REPORTBOOKMARK".equals(pfb.getContentTypeCode())) {
                        menuList.add(new InboxItemContextMenuItem(
                            InboxItemContextMenuFunction.VIEWREPORTBOOKMARK,
                            request));
                    } else if ("REPORTSNAPSHOT".equals(pfb.getContentTypeCode())) {
                        menuList.add(new InboxItemContextMenuItem(
                            InboxItemContextMenuFunction.VIEWREPORTSNAPSHOT,
                            request));
                    } else {
                        menuList.add(new InboxItemContextMenuItem(
                            InboxItemContextMenuFunction.VIEWREPORT,
                            request));
                    }
                }
            }
        } else if ("COMMENTREPLY".equals(pfb.getFavouriteTypeCode()) &&
                "REPLY".equals(pfb.getCreateByCode())) {

            // Reply entries pair delete with view; for a report both appear only when it is OPEN,
            // so a reply on a report with any other status gets an empty menu.
            if (storyboardBean != null) {
                menuList.add(new InboxItemContextMenuItem(
                        InboxItemContextMenuFunction.DELETEREPLYSTORYBOARD,
                        request));

                menuList.add(new InboxItemContextMenuItem(
                        InboxItemContextMenuFunction.VIEWSTORYBOARD,
                        request));

            } else if (rhb.getReportStatusCode().equals("OPEN")) {

                menuList.add(new InboxItemContextMenuItem(
                                InboxItemContextMenuFunction.DELETEREPLY,
                                request));

                menuList.add(new InboxItemContextMenuItem(
                        InboxItemContextMenuFunction.VIEWREPORT,
                        request));
            }
        } else if ("COMMENTSUBSCRIBE".equals(pfb.getFavouriteTypeCode()) &&
                "SUBSCRIBE".equals(pfb.getCreateByCode())) {

            // Comment subscriptions always get an unsubscribe and a delete entry, then a view
            // entry for a storyboard or an OPEN report.
            if (storyboardBean != null) {
                menuList.add(new InboxItemContextMenuItem(
                                InboxItemContextMenuFunction.COMMENTUNSUBSCRIBESTORYBOARD,
                                request));
            } else {
                menuList.add(new InboxItemContextMenuItem(
                                InboxItemContextMenuFunction.COMMENTUNSUBSCRIBE,
                                request));
            }

            menuList.add(new InboxItemContextMenuItem(
                            InboxItemContextMenuFunction.DELETEDISTRIBUTED,
                            request));

            if (storyboardBean != null) {
                menuList.add(new InboxItemContextMenuItem(
                        InboxItemContextMenuFunction.VIEWSTORYBOARD,
                        request));
            }
            else if (rhb.getReportStatusCode().equals("OPEN")) {
                menuList.add(new InboxItemContextMenuItem(
                        InboxItemContextMenuFunction.VIEWREPORT,
                        request));
            }

        } else if ("DISCUSSION".equals(pfb.getFavouriteTypeCode())) {

            // Discussion favourites can be deleted or opened.
            menuList.add(new InboxItemContextMenuItem(
                InboxItemContextMenuFunction.DELETEDISTRIBUTED,
                request));
            menuList.add(new InboxItemContextMenuItem(
                InboxItemContextMenuFunction.VIEWDISCUSSION,
                request));

        } else if ("REJECTED".equals(pfb.getCreateByCode())) {

            // Rejected items can only be deleted.
            menuList.add(new InboxItemContextMenuItem(
                InboxItemContextMenuFunction.DELETEDISTRIBUTED,
                request));

        } else if ("APPROVAL".equals(pfb.getCreateByCode()) && "APPROVAL".equals(pfb.getPortletStatusCode())) {

            // Only an approval still in APPROVAL status offers approve and reject, matching
            // getPendingReportApproval; a PENDING approval below offers view only.
            menuList.add(new InboxItemContextMenuItem(
                InboxItemContextMenuFunction.APPROVE,
                request));
            menuList.add(new InboxItemContextMenuItem(
                InboxItemContextMenuFunction.REJECT,
                request));
            menuList.add(new InboxItemContextMenuItem(
                InboxItemContextMenuFunction.VIEWREPORT,
                request));

        } else if ("APPROVAL".equals(pfb.getCreateByCode()) && "PENDING".equals(pfb.getPortletStatusCode())) {

            menuList.add(new InboxItemContextMenuItem(
                InboxItemContextMenuFunction.VIEWREPORT,
                request));

        } else if ("NOTIFYDRAFT".equals(pfb.getCreateByCode())) {

            // A draft notice can be viewed or deleted.
            menuList.add(new InboxItemContextMenuItem(
                InboxItemContextMenuFunction.VIEWREPORT,
                request));

            menuList.add(new InboxItemContextMenuItem(
                    InboxItemContextMenuFunction.DELETEDISTRIBUTED,
                    request));
        }

        // Sizing the array to the list gives toArray an exact fit; an empty list yields an empty
        // array.
        contextMenuItems = menuList.toArray(new InboxItemContextMenuItem[menuList.size()]);
    }

    /**
     * Resolves a resource key against the current request without message arguments.
     */
    @Deprecated()
    protected final String localize(final String key) {
        return UtilString.getResourceString(token.getRequest(), key);
    }

    /**
     * Escapes text for HTML but passes null through, so callers can tell a missing value from an
     * empty one.
     */
    private static String htmlText(final String text) {
        return (text == null) ? null : UtilString.makeHtmlSafe(text);
    }

    /**
     * Starts from the record's creator id; for broadcasts and report subscriptions that are not
     * alerts, the attached broadcast bean's last modifier replaces it, so the avatar and names
     * show who last changed the broadcast. A missing broadcast bean keeps the record's id.
     */
    @Deprecated()
    protected Integer  getCreatorId() {
        Integer creatorId = pfb.getCreatorId();
        final String createByCode = pfb.getCreateByCode();

        // Comment subscriptions are excluded because their attached content is a text entity, not
        // a broadcast bean.
        if ("BROADCAST".equals(createByCode) ||
                ("SUBSCRIBE".equals(createByCode) &&
                        !"COMMENTSUBSCRIBE".equals(pfb.getFavouriteTypeCode()))) {

            final ReportBroadcastBean rbb = (ReportBroadcastBean) pfb.getAttachedContent();
            if (rbb != null && !"ALERT".equals(pfb.getWidthCode())) {
                creatorId = rbb.getIpLastModifier();
            }
        }
        return creatorId;
    }

}
