package com.brinorix.mi.timeline.process;

import com.brinorix.data.SessionBean;
import com.brinorix.ip.data.PersonFavouriteBean;
import com.brinorix.ip.manager.PersonFavouriteManager;
import com.brinorix.mi.timeline.content.discussion.DiscussionGroup;
import com.brinorix.mi.web.form.TimelineForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.DBAction;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/** 
 * Helper class to load the discussion group lists.
 */
public class DiscussionLoadProcess {

    /** cvs revision tag */
    private static final String revisionTag = "$Id: DiscussionLoadProcess.java,v 1.6 2014/08/15 06:50:21 builder Exp $";

    /** activate logging */
    private static final Logger logger = Logger.getLogger ( DiscussionLoadProcess.class.getName() );

    /** The timeline form. */
    private TimelineForm          form = null;

    /** The current user data. */
    private SessionBean           sessionBean = null;

    /** Subject is self flag. */
    private boolean               subjectIsSelf = false;

    /**
     * Private constructor.
     * @param form             TimelineForm object
     * @param sessionBean      SessionBean object
     */
    private DiscussionLoadProcess ( TimelineForm form, SessionBean sessionBean ) {

        // Save the data
        this.form = form;
        // The subject person must be non-null, because equals is called on it. The flag is fixed
        // for the life of this instance.
        this.sessionBean = sessionBean;

        // Set the subject is self flag.
        subjectIsSelf = form.getSubjectIpPerson().equals(form.getIpPerson());
    }

    /**
     * Load the discussion groups linked to the subject.
     * @param form             TimelineForm object
     * @param sessionBean      SessionBean object
     * @throws ActionErrorsException      Action errors error
     */
    public static void loadDiscussionGroups ( TimelineForm form, SessionBean sessionBean ) throws ActionErrorsException {

        // Create a new object and load.
        DiscussionLoadProcess dlp = new DiscussionLoadProcess (form, sessionBean);
        // A new instance is built for each call, so no form or session state carries over between
        // requests.
        dlp.loadDiscussionLists();

    }

    /**
     * Load the discussions linked to the subject
     * @throws ActionErrorsException      Action errors error
     */
    private void loadDiscussionLists () throws ActionErrorsException {

        // Create a store connection object.
        DBAction dba = null;

        try {

            // Create a new database connection object.
            dba = new DBAction();

            // Load the discussion groups.
            TimelineLoadProcess.loadDiscussionGroups(dba, form, sessionBean);

            // Create a personfavourite manager object.
            PersonFavouriteManager pfm = new PersonFavouriteManager();

            // Load the discussion group member list.  Load the persons in a single trip.
            List pfl = pfm.selectPersonFavourites(dba, "DISCUSSIONGROUP", null, "DISCUSSIONMEMBER", null, form.getSubjectIpPerson(), null);

            // Create a map of personfavourites by group id.
            Map personFavouriteMap = new HashMap();

            // Store required persons on the map.
            for ( Iterator it = pfl.iterator(); it.hasNext(); ) {

                // Get the current personfavourite and store on map.
                PersonFavouriteBean pfb = (PersonFavouriteBean)it.next();
                // Keyed by group id. If the subject has more than one favourite for the same
                // group, the last one in the list wins.
                personFavouriteMap.put(pfb.getContentId(), pfb);
            }

            // Declare the discussion lists.
            List<DiscussionGroup>      dgl = new ArrayList<DiscussionGroup>();
            Map<Integer,DiscussionGroup>  dgm = new HashMap<Integer,DiscussionGroup>();

            // Rebuild the discussion list, excluding non-members and pending or
            // blocked members.
            for ( DiscussionGroup dg : form.getDiscussionMap().values() ) {

                // Get the group flag.
                PersonFavouriteBean pfb = (PersonFavouriteBean)personFavouriteMap.get(dg.getGroupId());
                // A group counts as joined only if the subject has a favourite for it whose status
                // is neither PENDING nor BLOCKED. Any other status, including null, counts as
                // membership.
                if ( pfb == null || "PENDING".equals(pfb.getPortletStatusCode()) || "BLOCKED".equals(pfb.getPortletStatusCode()) ) {
                    continue;
                }

                // Add the group to the temporary list.
                dgl.add(dg);

                // Add the group to the temporary map.
                dgm.put(dg.getDgb().getGroupId(),dg);
            }

            // Declare the discussion lists.
            ArrayList<DiscussionGroup> dgnl = null;
            // dgsl is never given a value other than null, and dgnl stays null unless the subject
            // is the current user. Viewing another person therefore sets both lists on the form to
            // null.
            List dgsl = null;

            // Add the members to the lists.
            if ( subjectIsSelf ) {

                // Add the non-member groups to the lists.
                dgnl = new ArrayList<DiscussionGroup>();

                // Iterate through the temporary list and add non-members.
                for ( DiscussionGroup dg : form.getDiscussionMap().values() ) {

                    // Skip if a member
                    if ( dgm.containsKey(dg.getDgb().getGroupId()) ) {
                        continue;
                    }

                    // Add to new list.
                    dgnl.add(dg);
                }

                // Order the new list with unpublished groups first, then by
                // publish timestamp descending.
                Collections.sort(dgnl, new Comparator<DiscussionGroup>(){
                    // Groups with no publish timestamp sort first. Published groups sort newest
                    // first, so timestamps 300, null and 200 order as null, 300, 200.
                    public int compare( DiscussionGroup dg0, DiscussionGroup dg1) {

                        // Get the group publish timestamps.
                        Timestamp t0 = dg0.getDgb().getPublishTimestamp();
                        Timestamp t1 = dg1.getDgb().getPublishTimestamp();

                        // Assume equal.
                        int r = 0;

                        // Compare the timestamps.
                        if ( t0 == null && t1 == null ) {
                            r = 0;
                        } else if ( t0 == null ) {
                            r = -1;
                        } else if ( t1 == null ) {
                            r = 1;
                        } else {
                            // Comparing t1 to t0, rather than t0 to t1, gives the descending
                            // order.
                            r = t1.compareTo(t0);
                        }

                        // Return the result.
                        return r;
                    }
                });

                // Limit the new group list to the top 5.
                if ( dgnl.size() > 5 ) {
                    // A copy of the sublist is kept, so the stored list does not depend on the
                    // larger sorted list. For example, 8 candidates become the first 5.
                    dgnl = new ArrayList(dgnl.subList(0, 5));
                }

                // Set the suggested group list.
                dgsl = null;

            }

            // Set the discussion list in the timeline form.
            form.setDiscussionList(dgl);
            // These setters run only after every step above succeeds. On failure the form keeps
            // its previous lists.
            form.setDiscussionNewList(dgnl);
            form.setDiscussionSuggestList(dgsl);

        }  catch ( ActionErrorsException dbe ) {

            // ActionErrorsException is rethrown as it is, so its own errors are not replaced by
            // the generic load error below.
            throw dbe;

        }  catch ( Exception e ) {

            // Write the error message to the log file.
            logger.error ("Error: " + e, e);

            // Throw the action errors.
            throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));

        }  finally {
            // The connection is released on both success and failure. A failed disconnect is only
            // logged, so it cannot hide an exception already thrown.
            try {
                // Close the database connection.
                if (dba != null) dba.disconnect();
            } catch (Exception e) {
                // Write the error message to the log file.
                logger.error(e,e);
            }
        }
    }

    /**
     * Compute the user rank for a discussion group.
     * @param dg               DiscussionGroup object
     * @return                 the rank, currently always 0
     * @throws Exception       System error
     */
    private int computeGroupRank ( DiscussionGroup dg ) throws Exception {

        // Return.
        return 0;
    }

}
