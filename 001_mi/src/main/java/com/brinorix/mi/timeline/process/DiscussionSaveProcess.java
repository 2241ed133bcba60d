/*
 * Saves a discussion group and manages individual membership favourites and DELETE-level access
 * rows for it. saveDiscussionGroup stamps modifier details and decides from the status code and
 * change state whether the group was created, updated, published or reopened. It then writes the
 * group row, its tags and, for a new group, the creator's membership and access, and records one
 * event per flag. The other methods each add, accept, remove or change one person's membership or
 * access. Every method uses its own DBAction, commits once at the end, disconnects in finally and
 * returns ActionErrors on failure, with null meaning success.
 */
package com.brinorix.mi.timeline.process;

import com.brinorix.content.process.ContentTagProcess;
import com.brinorix.data.AccessLevelBean;
import com.brinorix.data.EntityBean;
import com.brinorix.data.SessionBean;
import com.brinorix.ip.data.PersonFavouriteBean;
import com.brinorix.ip.manager.PersonFavouriteManager;
import com.brinorix.manager.AccessLevelManager;
import com.brinorix.manager.EventManager;
import com.brinorix.manager.SeqManager;
import com.brinorix.mi.data.DiscussionGroupBean;
import com.brinorix.mi.manager.DiscussionGroupManager;
import com.brinorix.mi.timeline.content.discussion.DiscussionGroup;
import com.brinorix.util.DBAction;
import com.brinorix.util.KeyValuePair;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

public class DiscussionSaveProcess {

    private static final String revisionTag = "$Id: DiscussionSaveProcess.java,v 1.5 2013/06/04 06:36:57 devuser Exp $";

    private static final Logger logger = Logger.getLogger(DiscussionSaveProcess.class.getName());

    /**
     * The bean is changed in place: the modifier, the timestamps and, for an insert, the new id,
     * organisation, UUID and creator are set, and its change state is reset after writing, so the
     * caller sees the stored values.
     */
    public static ActionErrors saveDiscussionGroup(DiscussionGroupBean updatedDiscussionGroup, Collection<String> keywords,
            SessionBean psb) {

        DBAction db = null;
        logger.debug("Entering saveDiscussionGroup()");
        try {
            db = new DBAction();
            DiscussionGroupManager dgm = new DiscussionGroupManager();
            AccessLevelManager alm = new AccessLevelManager();
            PersonFavouriteManager pfm = new PersonFavouriteManager();

            boolean createdDiscussionGroup = false;
            boolean updatedDiscussionGroupFlag = false;
            boolean publishedDiscussionGroup = false;
            boolean openedDiscussionGroup = false;

            Timestamp timeNow = new Timestamp(System.currentTimeMillis());

            updatedDiscussionGroup.setIpLastModifier(psb.getPrsnBean().getIpPerson());
            updatedDiscussionGroup.setLastModifiedTimestamp(timeNow);

            // An OPEN group with no publish timestamp is being published for the first time and
            // gets one now; an OPEN group that already has one counts as opened. This test runs on
            // every save, so saving a group that is already published and open also raises the
            // opened flag.
            if ("OPEN".equals(updatedDiscussionGroup.getStatusCode())) {
                if (updatedDiscussionGroup.getPublishTimestamp() == null) {
                    updatedDiscussionGroup.setPublishTimestamp(timeNow);
                    publishedDiscussionGroup = true;
                } else {
                    openedDiscussionGroup = true;
                }
            }

            // Only the UPDATE and INSERT change states write the group row; any other state skips
            // the write, while tags, events and the commit still run.
            switch (updatedDiscussionGroup.getEBChangeStat()) {
            case EntityBean.EBC_UPDATE:
                // existing discussion group has been edited
                dgm.updateDiscussionGroup(db, updatedDiscussionGroup);
                updatedDiscussionGroup.resetEBChangeStat();
                updatedDiscussionGroupFlag = true;
                break;
            case EntityBean.EBC_INSERT:
                // set discussion group identifiers
                updatedDiscussionGroup.setGroupId(SeqManager.getNextObjectiveId(db));
                updatedDiscussionGroup.setIpOrg(psb.getPersonSearchIpOrg());
                updatedDiscussionGroup.setGroupUUID(UUID.randomUUID().toString());
                updatedDiscussionGroup.setIpCreator(psb.getPrsnBean().getIpPerson());
                updatedDiscussionGroup.setCreationTimestamp(timeNow);
                dgm.insertDiscussionGroup(db, updatedDiscussionGroup);
                updatedDiscussionGroup.resetEBChangeStat();
                createdDiscussionGroup = true;
            }

            // Update the tags (keywords)
            if (keywords != null) {
                // An empty collection still calls updateTags, with an empty array, whereas null
                // leaves the tags untouched.
                String tagNames[] = keywords.toArray(new String[0]);
                ActionErrors errors = ContentTagProcess.updateTags(db, psb.getPersonSearchIpOrg(), "DISCUSSIONGROUP",
                        updatedDiscussionGroup.getGroupId(), tagNames);
                // Returning here skips the commit, so none of this call's writes are committed;
                // the finally block still disconnects.
                if (errors != null) {
                    return errors;
                }
            }

            // if we have created the discussion group then insert a favourite for the creator so 
            // that the discussion group can be inserted into their favourite set 
            if (createdDiscussionGroup) {
                // The creator's membership row names the acting person as both member and creator
                // and sets no portlet status code.
                PersonFavouriteBean pfbNew = new PersonFavouriteBean();
                pfbNew.setFavouriteTypeCode("DISCUSSIONMEMBER");
                pfbNew.setContentTypeCode("DISCUSSIONGROUP");
                pfbNew.setContentId(updatedDiscussionGroup.getGroupId());
                pfbNew.setIpPerson(psb.getPrsnBean().getIpPerson());
                pfbNew.setStartDate(new java.sql.Date(System.currentTimeMillis()));
                pfbNew.setStartTimestamp(new java.sql.Timestamp(System.currentTimeMillis()));
                pfbNew.setCreatorId(psb.getPrsnBean().getIpPerson());
                pfm.insertPersonFavourite(db, pfbNew);

                // The role must allow U on DISCUSSIONGROUPS; a creator without it gets the
                // membership but no access row, like any plain member.
                if (psb.getCurrRole().isCRUD("DISCUSSIONGROUPS", "U")) {
                    // the creator may update discussion groups so give them delete access to this one
                    AccessLevelBean albNew = new AccessLevelBean();
                    albNew.setEntityTypeCode("DISCUSSIONGROUP");
                    albNew.setEntityId(updatedDiscussionGroup.getGroupId());
                    albNew.setAccessSubjectCode("PERSON");
                    albNew.setAccessGroupId(psb.getPrsnBean().getIpPerson());
                    albNew.setAccessLevelCode("DELETE");
                    alm.insertAccessLevel(db, albNew);
                }
            }

            // The same single groupName item is attached to every event raised below.
            List<KeyValuePair> additionalItemsList = new ArrayList<KeyValuePair>();
            additionalItemsList.add(new KeyValuePair("groupName", updatedDiscussionGroup.getGroupName()));

            Integer entityId = updatedDiscussionGroup.getGroupId();
            // The flags are independent, so one save can raise more than one event: a new group
            // saved as OPEN with no publish timestamp yields CREATEGROUP then GROUPPUBLISH, and an
            // edited group that is already published and OPEN yields UPDATEGROUP then
            // GROUPACTIVATE. The group id is passed both as the entity id and as the last
            // argument.
            if (createdDiscussionGroup) {
                EventManager.createEvent(db, "DISCUSSIONGROUP", "CREATEGROUP",
                        additionalItemsList, psb.getPrsnBean().getIpPerson(), entityId, psb.getPersonSearchIpOrg(), psb.getRemoteHost(),
                        entityId);
            }
            if (updatedDiscussionGroupFlag) {
                EventManager.createEvent(db, "DISCUSSIONGROUP", "UPDATEGROUP",
                        additionalItemsList, psb.getPrsnBean().getIpPerson(), entityId, psb.getPersonSearchIpOrg(), psb.getRemoteHost(),
                        entityId);
            }
            if (publishedDiscussionGroup) {
                EventManager.createEvent(db, "DISCUSSIONGROUP", "GROUPPUBLISH",
                        additionalItemsList, psb.getPrsnBean().getIpPerson(), entityId, psb.getPersonSearchIpOrg(), psb.getRemoteHost(),
                        entityId);
            }
            if (openedDiscussionGroup) {
                EventManager.createEvent(db, "DISCUSSIONGROUP", "GROUPACTIVATE",
                        additionalItemsList, psb.getPrsnBean().getIpPerson(), entityId, psb.getPersonSearchIpOrg(), psb.getRemoteHost(),
                        entityId);
            }

            // Reached only when the tag update returned no errors and nothing threw; the group
            // row, favourites, access row and events are committed together.
            db.commit();

        } catch (Exception e) {
            logger.error("Error: " + e, e);
            ActionErrors errors = new ActionErrors();
            errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
            return errors;
        } finally {
            try {
                if (db != null) {
                    db.disconnect();
                }
            } catch (Exception e) {
                logger.error(e, e);
            }
        }
        logger.debug("saveDiscussionGroup() completed successfully");
        return null;
    }

    /**
     * Adds a plain member with no portlet status by delegating with a null status code.
     */
    public static ActionErrors addDiscussionFavourite(Integer groupId, Integer personId) {
        return addDiscussionFavourite(groupId, personId, null);
    }

    /**
     * When the person has no row in this group, inserts one with the given portlet status (for
     * example PENDING for an invitation). If a row exists, only a PENDING status is acted on: it
     * is cleared and the start date and time reset, which accepts the invitation. Any other
     * existing status is left as it is, and the portletStatusCode argument is then ignored.
     */
    public static ActionErrors addDiscussionFavourite(Integer groupId, Integer personId, String portletStatusCode) {
        DBAction db = null;
        logger.debug("Entering addDiscussionFavourite()");
        try {
            db = new DBAction();
            PersonFavouriteManager pfm = new PersonFavouriteManager();

            List<PersonFavouriteBean> pfbs = pfm.selectPersonFavourites(db, "DISCUSSIONGROUP", groupId,
                    "DISCUSSIONMEMBER", null, personId, null);

            if (pfbs.size() == 0) {
                PersonFavouriteBean pfb = new PersonFavouriteBean();
                pfb.setIpPerson(personId);
                pfb.setContentTypeCode("DISCUSSIONGROUP");
                pfb.setContentId(groupId);
                pfb.setFavouriteTypeCode("DISCUSSIONMEMBER");
                long timeNow = System.currentTimeMillis();
                pfb.setStartTimestamp(new Timestamp(timeNow));
                pfb.setStartDate(new Date(timeNow));
                // Here the member is recorded as their own creator, whereas saveDiscussionPeople
                // records the acting user.
                pfb.setCreatorId(personId);
                pfb.setPortletStatusCode(portletStatusCode);

                pfm.insertPersonFavourite(db, pfb);
            } else {
                PersonFavouriteBean pfb = pfbs.get(0);
                if ("PENDING".equals(pfb.getPortletStatusCode())) {
                    // Accept the group invitation
                    pfb.setPortletStatusCode(null);
                    pfb.setStartDate(new java.sql.Date(System.currentTimeMillis()));
                    pfb.setStartTimestamp(new java.sql.Timestamp(System.currentTimeMillis()));
                    pfm.updatePersonFavourite(db, pfb);
                }
            }
            db.commit();

        } catch (Exception e) {
            logger.error("Error: " + e, e);
            ActionErrors errors = new ActionErrors();
            errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
            return errors;
        } finally {
            try {
                if (db != null) {
                    db.disconnect();
                }
            } catch (Exception e) {
                logger.error(e, e);
            }
        }
        logger.debug("addDiscussionFavourite() completed successfully");
        return null;
    }

    /**
     * Removes the person's membership row and any access rows for them on this group in one
     * transaction, so a removed member does not keep admin access.
     */
    public static ActionErrors deleteDiscussionFavourite(Integer groupId, Integer personId) {
        DBAction db = null;
        logger.debug("Entering deleteDiscussionFavourite()");
        try {
            db = new DBAction();
            PersonFavouriteManager pfm = new PersonFavouriteManager();
            AccessLevelManager alm = new AccessLevelManager();
            pfm.deletePersonFavourite(db, personId, "DISCUSSIONGROUP", groupId, "DISCUSSIONMEMBER");
            alm.deleteAccessLevels(db, "DISCUSSIONGROUP", groupId, "PERSON", personId);

            db.commit();

        } catch (Exception e) {
            logger.error("Error: " + e, e);
            ActionErrors errors = new ActionErrors();
            errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
            return errors;
        } finally {
            try {
                if (db != null) {
                    db.disconnect();
                }
            } catch (Exception e) {
                logger.error(e, e);
            }
        }
        logger.debug("deleteDiscussionFavourite() completed successfully");
        return null;
    }

    /**
     * MEMBER demotes by deleting the person's access rows; any other value, including null, grants
     * DELETE access. The lookup is made with entity, subject and person set but no level code, and
     * a row is inserted only when that lookup returns null.
     */
    public static ActionErrors updateDiscussionAccessLevel(Integer groupId, Integer personId,
            com.brinorix.mi.timeline.content.discussion.DiscussionGroup.DiscussionAccess accessLevel) {
        DBAction db = null;
        logger.debug("Entering updateDiscussionAccessLevel()");
        try {
            db = new DBAction();
            AccessLevelManager alm = new AccessLevelManager();
            if (DiscussionGroup.DiscussionAccess.MEMBER == accessLevel) {
                alm.deleteAccessLevels(db, "DISCUSSIONGROUP", groupId, "PERSON", personId);
            } else {
                AccessLevelBean albNew = new AccessLevelBean();
                albNew.setEntityTypeCode("DISCUSSIONGROUP");
                albNew.setEntityId(groupId);
                albNew.setAccessSubjectCode("PERSON");
                albNew.setAccessGroupId(personId);
                if (alm.selectAccessLevel(db, albNew) == null) {
                    albNew.setAccessLevelCode("DELETE");
                    alm.insertAccessLevel(db, albNew);
                }

            }
            db.commit();

        } catch (Exception e) {
            logger.error("Error: " + e, e);
            ActionErrors errors = new ActionErrors();
            errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
            return errors;
        } finally {
            try {
                if (db != null) {
                    db.disconnect();
                }
            } catch (Exception e) {
                logger.error(e, e);
            }
        }
        logger.debug("updateDiscussionAccessLevel() completed successfully");
        return null;
    }
}
