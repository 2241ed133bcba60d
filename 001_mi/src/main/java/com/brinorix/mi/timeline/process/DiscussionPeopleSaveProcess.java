/*
 * Brings a discussion group's member favourites and per-person access levels into line with the
 * selections held in a TimelineForm, and lets a person accept or decline an invitation to a group.
 * saveDiscussionPeople loads the group's existing DISCUSSIONMEMBER favourites into a map keyed by
 * person. It removes entries as it walks the selected and blocked lists, then deletes whatever is
 * left, so that map decides which rows are inserted, replaced or removed. isSamePortletStatus
 * decides whether an existing row must be replaced. Each public method opens its own DBAction,
 * commits once after all its writes and disconnects in finally.
 */
package com.brinorix.mi.timeline.process;

import com.brinorix.data.AccessLevelBean;
import com.brinorix.data.SessionBean;
import com.brinorix.ip.data.PersonFavouriteBean;
import com.brinorix.ip.manager.PersonFavouriteManager;
import com.brinorix.manager.AccessLevelManager;
import com.brinorix.mi.timeline.content.discussion.DiscussionGroup;
import com.brinorix.mi.timeline.content.discussion.DiscussionGroupMember;
import com.brinorix.mi.web.form.TimelineForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.DBAction;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * Holds only static methods; each call works on its own connection, so calls share no state.
 */
public class DiscussionPeopleSaveProcess {

    private static final String revisionTag = "$Id: DiscussionPeopleSaveProcess.java,v 1.3 2013/05/27 09:08:05 devuser Exp $";

    private static final Logger logger = Logger.getLogger(DiscussionPeopleSaveProcess.class.getName());

    /**
     * Compares the portlet status codes of two favourites and treats null and a blank or
     * whitespace-only code as the same "no status": null versus "  " gives true, null versus
     * "PENDING" gives false, and two non-blank codes must match exactly, case included.
     */
    private static boolean isSamePortletStatus(PersonFavouriteBean pfb1, PersonFavouriteBean pfb2) {
        String status1 = pfb1.getPortletStatusCode();
        if ((status1 != null) && (status1.trim().length() == 0)) {
            status1 = null;
        }
        String status2 = pfb2.getPortletStatusCode();
        if ((status2 != null) && (status2.trim().length() == 0)) {
            status2 = null;
        }
        if ((status1 == null) && (status2 == null)) {
            return true;
        } else if ((status1 == null) || (status2 == null)) {
            return false;
        } else {
            return status1.equals(status2);
        }
    }

    /**
     * Returns the ids of people whose favourite row was newly inserted from the selected
     * (unblocked) list; replaced rows and blocked people are not included. Any exception is logged
     * and turned into an ActionErrorsException carrying the generic save error, and the commit is
     * reached only after every step succeeds.
     */
    public static Set<Integer> saveDiscussionPeople(TimelineForm discussionForm, SessionBean psb) throws ActionErrorsException {
        DBAction db = null;
        logger.debug("Entering saveDiscussionPeople()");
        Set<Integer> peopleIds = new HashSet<Integer>();
        try {
            db = new DBAction();
            PersonFavouriteManager pfm = new PersonFavouriteManager();
            AccessLevelManager alm = new AccessLevelManager();

            // One clock reading is shared by every row written in this call, so all inserted and
            // replaced favourites get the same start date and timestamp.
            long timeNow = System.currentTimeMillis();

            List<PersonFavouriteBean> pfbs = pfm.selectPersonFavourites(db, "DISCUSSIONGROUP", discussionForm
                    .getDiscussion().getGroupId(), "DISCUSSIONMEMBER", null, null, null);
            // If the select returns two rows for one person, the later put wins, and only that row
            // is matched or deleted below.
            Map<Integer, PersonFavouriteBean> pfbsMap = new HashMap<Integer, PersonFavouriteBean>();
            for (PersonFavouriteBean pfb : pfbs) {
                pfbsMap.put(pfb.getIpPerson(), pfb);
            }

            PersonFavouriteBean pfb=null;
            
            // Process the list of favourites
            for (DiscussionGroupMember dgm : discussionForm.getDiscussionPersonList()) {
                // Removing the entry, not just reading it, marks this person as still selected and
                // keeps their row out of the clean-up loop at the end; with a plain get, every
                // kept member would be deleted there.
                pfb = pfbsMap.remove(dgm.getPsb().getIpPerson());
                if (pfb == null) {
                    // this is a new favourite
                    pfb = dgm.getPfb();
                    pfb.setStartDate(new java.sql.Date(timeNow));
                    pfb.setStartTimestamp(new java.sql.Timestamp(timeNow));
                    pfb.setCreatorId(psb.getPrsnBean().getIpPerson());
                    pfm.insertPersonFavourite(db, pfb);
                    peopleIds.add(pfb.getIpPerson());
                } else if (!isSamePortletStatus(pfb, dgm.getPfb())) {
                    // Favourite status has changed so delete the record and replace it  
                    pfm.deletePersonFavourite(db, pfb);
                    // The form's bean is inserted as it stands apart from start date, timestamp
                    // and creator, so its person, content and status fields come from the form;
                    // this replacement is not added to the returned ids.
                    pfb = dgm.getPfb();
                    pfb.setStartDate(new java.sql.Date(timeNow));
                    pfb.setStartTimestamp(new java.sql.Timestamp(timeNow));
                    pfb.setCreatorId(psb.getPrsnBean().getIpPerson());
                    pfm.insertPersonFavourite(db, pfb);
                }
                // Remove existing access levels as the person has been selected onto the unblocked people list 
                alm.deleteAccessLevels(db, "DISCUSSIONGROUP", discussionForm.getDiscussion().getGroupId(), 
                        "PERSON", dgm.getPfb().getIpPerson());
                // The person's access rows were just cleared, so a member keeps DELETE access only
                // if marked ADMINISTRATOR on this save; demoting someone to a plain member needs
                // no extra step.
                if (dgm.getAccessLevel() == DiscussionGroup.DiscussionAccess.ADMINISTRATOR) {
                    // Insert admin access level
                    AccessLevelBean albNew = new AccessLevelBean();
                    albNew.setEntityTypeCode("DISCUSSIONGROUP");
                    albNew.setEntityId(discussionForm.getDiscussion().getGroupId());
                    albNew.setAccessSubjectCode("PERSON");
                    albNew.setAccessGroupId(dgm.getPfb().getIpPerson());
                    albNew.setAccessLevelCode("DELETE");
                    alm.insertAccessLevel(db, albNew);
                }
            }

            // Process the list of blocked people favourites
            if (discussionForm.getDiscussion().isGroupPublic()) {
                // Blocked people are kept only for a public group. For a private group this loop
                // is skipped, their entries stay in the map, and their existing rows are deleted
                // by the clean-up loop below.
                for (DiscussionGroupMember dgm : discussionForm.getDiscussionBlockedPersonList()) {
                    pfb = pfbsMap.remove(dgm.getPsb().getIpPerson());
                    if (pfb == null) {
                        // this is a new favourite
                        pfb = dgm.getPfb();
                        pfb.setStartDate(new java.sql.Date(timeNow));
                        pfb.setStartTimestamp(new java.sql.Timestamp(timeNow));
                        pfb.setCreatorId(psb.getPrsnBean().getIpPerson());
                        // Newly inserted blocked people are not added to the returned ids.
                        pfm.insertPersonFavourite(db, pfb);
                    } else if (!isSamePortletStatus(pfb, dgm.getPfb())) {
                        // Favourite status has changed so delete the record and replace it  
                        pfm.deletePersonFavourite(db, pfb);
                        pfb = dgm.getPfb();
                        pfb.setStartDate(new java.sql.Date(timeNow));
                        pfb.setStartTimestamp(new java.sql.Timestamp(timeNow));
                        pfb.setCreatorId(psb.getPrsnBean().getIpPerson());
                        pfm.insertPersonFavourite(db, pfb);
                    }
                    // Remove existing access levels as the person has been selected onto the blocked people list 
                    alm.deleteAccessLevels(db, "DISCUSSIONGROUP", discussionForm.getDiscussion().getGroupId(), 
                            "PERSON", dgm.getPfb().getIpPerson());
                }
            }

            // the remaining favourites have not been selected by people so delete the records and remove access levels
            for (PersonFavouriteBean pfb2 : pfbsMap.values()) {
                // Whatever remains in the map was neither selected nor blocked on this save, so
                // both the favourite row and any access rows for that person are removed.
                pfm.deletePersonFavourite(db, pfb2);
                alm.deleteAccessLevels(db, "DISCUSSIONGROUP", discussionForm.getDiscussion().getGroupId(), 
                        "PERSON", pfb2.getIpPerson());
            }

            // This is the single commit for the whole update; if any earlier step throws, control
            // jumps to the catch and this line is not reached.
            db.commit();

        } catch (Exception e) {
            logger.error("Error: " + e, e);
            ActionErrors errors = new ActionErrors();
            errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
            throw new ActionErrorsException(errors);
        } finally {
            try {
                if (db != null) {
                    // Runs on both the success and failure paths; a failure to disconnect is
                    // logged and swallowed, so it never replaces the result or the original error.
                    db.disconnect();
                }
            } catch (Exception e) {
                logger.error(e, e);
            }
        }
        logger.debug("saveDiscussionPeople() completed successfully");

        return peopleIds;
    }


    /**
     * Clears the portlet status on the caller's own membership row (for example from PENDING to
     * null) and resets its start date and timestamp. Only the first matching row is updated, and
     * if there is none nothing is written. Returns null on success and the generic save error on
     * failure instead of throwing.
     */
    public static ActionErrors acceptDiscussionInvitation(Integer groupId, SessionBean psb) {
        DBAction db = null;
        logger.debug("Entering acceptDiscussionInvitation()");
        try {
            db = new DBAction();
            PersonFavouriteManager pfm = new PersonFavouriteManager();
            
            List<PersonFavouriteBean> pfbs = pfm.selectPersonFavourites(db, "DISCUSSIONGROUP", groupId, 
                    "DISCUSSIONMEMBER", null, psb.getPrsnBean().getIpPerson(), null);
            if (pfbs.size() > 0) {
                PersonFavouriteBean pfb = pfbs.get(0);
                pfb.setPortletStatusCode(null);
                pfb.setStartDate(new java.sql.Date(System.currentTimeMillis()));
                pfb.setStartTimestamp(new java.sql.Timestamp(System.currentTimeMillis()));
                pfm.updatePersonFavourite(db, pfb);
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
        logger.debug("acceptDiscussionInvitation() completed successfully");
        return null;
    }

    /**
     * Declines by deleting the caller's DISCUSSIONMEMBER favourite for the group; access level
     * rows are not touched here. Returns null on success or the generic save error.
     */
    public static ActionErrors rejectDiscussionInvitation(Integer groupId, SessionBean psb) {
        DBAction db = null;
        logger.debug("Entering rejectDiscussionInvitation()");
        try {
            db = new DBAction();
            PersonFavouriteManager pfm = new PersonFavouriteManager();
            
            pfm.deletePersonFavourite(db, psb.getPrsnBean().getIpPerson(), "DISCUSSIONGROUP", groupId, 
                    "DISCUSSIONMEMBER");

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
        logger.debug("rejectDiscussionInvitation() completed successfully");
        return null;
    }
}
