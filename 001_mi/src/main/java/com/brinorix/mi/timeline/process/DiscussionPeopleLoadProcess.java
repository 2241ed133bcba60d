package com.brinorix.mi.timeline.process;

import com.brinorix.data.AccessLevelBean;
import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.SessionBean;
import com.brinorix.ip.data.PersonFavouriteBean;
import com.brinorix.ip.manager.PersonFavouriteManager;
import com.brinorix.manager.AccessLevelManager;
import com.brinorix.manager.PersonConfigurationManager;
import com.brinorix.mi.data.ReportImageItemBean;
import com.brinorix.mi.models.activityStream.CommunityModel;
import com.brinorix.mi.models.activityStream.CommunityModelImpl;
import com.brinorix.mi.process.MIImageProcess;
import com.brinorix.mi.timeline.content.discussion.DiscussionGroup;
import com.brinorix.mi.timeline.content.discussion.DiscussionGroup.DiscussionAccess;
import com.brinorix.mi.timeline.content.discussion.DiscussionGroupMember;
import com.brinorix.mi.timeline.content.user.ConnectedUser;
import com.brinorix.mi.util.AvatarCache;
import com.brinorix.mi.web.form.TimelineForm;
import com.brinorix.process.PersonProcess;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.DBAction;
import com.brinorix.util.PersonCache;
import com.brinorix.util.SublistIterator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/** 
 * Helper class to load the discussion people.
 */
public class DiscussionPeopleLoadProcess {

    /** cvs revision tag */
    private static final String revisionTag = "$Id: DiscussionPeopleLoadProcess.java,v 1.5 2013/05/27 08:34:10 devuser Exp $";

    /** activate logging */
    private static final Logger logger = Logger.getLogger ( DiscussionPeopleLoadProcess.class.getName() );

    /**
     * Load the people list for this story discussion group.
     * @param form             TimelineForm object
     * @param sessionBean      SessionBean object
     * @return                 ActionErrors with processing errors or null
     */
    public static ActionErrors loadDiscussionGroupPeople ( TimelineForm form, SessionBean sessionBean ) {

        // Create a store connection object.
        DBAction dba = null;

        // Ready for processing.
        logger.debug ( "Entering loadDiscussionGroupPeople()" );

        // Favourites are read twice. The first pass collects person ids and image ids so that job
        // titles and avatars load in batches. The second pass builds the members. People missing
        // from the form's person map are skipped in both passes, so that map must already be
        // filled.
        try {

            // Create a new database connection object.
            dba = new DBAction();

            // Create a personfavourite manager object.
            PersonFavouriteManager pfm = new PersonFavouriteManager();

            // Create a personconfiguration manager object.
            PersonConfigurationManager pcm = new PersonConfigurationManager();

            // Create a accesslevel object.
            AccessLevelManager alm = new AccessLevelManager();

            // Load the discussion group member list.  Load the persons in a single trip.
            List pfl = pfm.selectPersonFavourites(dba, "DISCUSSIONGROUP", form.getDiscussion().getGroupId(), "DISCUSSIONMEMBER", null, null, null);

            // Load the access levels on the discussion group.
            List all = alm.selectAccessLevels(dba, form.getDiscussion().getGroupId(), "DISCUSSIONGROUP");

            // Get the avatar images.
            AvatarCache avc = AvatarCache.getInstance();

            // Create a map of required images and personsearch objects.
            Map imim = new HashMap();
            // Both maps map a key to itself and serve as sets, so a person or image listed twice
            // is queried once.
            Map pm = new HashMap();

            // Get the ipperson keys.
            PersonFavouriteBean pfb = null;
            PersonSearchBean psb = null;

            // Store required persons on the map.
            for ( Iterator it = pfl.iterator(); it.hasNext(); ) {

                // Get the current personfavourite and get the current person.
                pfb = (PersonFavouriteBean)it.next();

                // Get the current person object.
                psb = form.getPersonMap().get(pfb.getIpPerson());
                if ( psb == null ) {
                    continue;
                }

                // Get the person image id.
                Integer ii = avc.getAvatarImageId(pfb.getIpPerson());
                if ( ii != null ) {
                    // Image ids are gathered only for people who are in the form's person map.
                    // Avatars of skipped people are never loaded.
                    imim.put(ii,ii);
                }

                // Store the user on the map.
                pm.put(psb.getIpPerson(), psb.getIpPerson());
            }

            // Create the sublist iterator.
            SublistIterator si = new SublistIterator(pm.keySet(),20);

            // Iterate through in 20 record chunks.
            List ids = null;
            // Results from all batches are merged into one map keyed by person, so later batches
            // add to it and do not replace earlier ones.
            Map ctm = new HashMap();
            Iterator sit = si.iterator();
            while ( sit.hasNext() ) {

                // Get the current set.
                ids = (List)sit.next();

                // Load the next configuration batch.
                ctm.putAll(pcm.selectUserConfigurations(dba, ids, "USERCONFIG", "JOBTITLE"));
            }

            // Load the avatar images.
            Map im = MIImageProcess.loadImages(dba, imim.keySet(), false, false, true);

            // Create a map of accesslevels.
            Map am = new HashMap();
            AccessLevelBean alb = null;

            // Store the access levels on the map.
            for ( Iterator it = all.iterator(); it.hasNext(); ) {

                // Get the accesslevelbean.
                alb = (AccessLevelBean)it.next();
                // The key combines subject code and group id, for example "PERSON|42". The member
                // lookup below builds "PERSON|" plus the person id to match it.
                am.put(alb.getAccessSubjectCode()+"|"+alb.getAccessGroupId(), alb);
            }

            // Declare the lists.
            List pl = new ArrayList();
            // bl is filled only when the current user can edit the group, because blocked users
            // are skipped for everyone else.
            List bl = new ArrayList();

            // Avatar image to use.
            ReportImageItemBean rii = null;

            // Create each of the group sharing member objects.
            AccessLevelBean ualb = null;
            // Access rules for this pass. Blocked users get NONE. All other users get
            // ADMINISTRATOR only for a PERSON access level of DELETE, and MEMBER otherwise.
            // Pending users join the people list under the same rule once the editor check passes.
            for ( Iterator it = pfl.iterator(); it.hasNext(); ) {

                // Get the current personfavourite and get the current person.
                pfb = (PersonFavouriteBean)it.next();

                // Get the current person object.
                psb = form.getPersonMap().get(pfb.getIpPerson());
                if ( psb == null ) {
                    continue;
                }

                // Flag to track if the user is blocked.
                boolean b = false;

                // Check whether the user is pending or blocked.
                if ( "PENDING".equals(pfb.getPortletStatusCode()) ) {

                    // Block non-administrator users from processing a pending user.
                    if ( !form.getDiscussion().userCanEditDiscussionGroup(sessionBean) ) {
                        // Only users who can edit the group see pending users. For everyone else
                        // these users are left out of both lists.
                        continue;
                    }

                } else if ( "BLOCKED".equals(pfb.getPortletStatusCode()) ) {

                    // Set the blocked flag.
                    b = true;

                    // Block non-administrator users from processing a blocked user.
                    if ( !form.getDiscussion().userCanEditDiscussionGroup(sessionBean) ) {
                        continue;
                    }
                }

                // Get the current avatar image.
                Integer ii = avc.getAvatarImageId(pfb.getIpPerson());
                // When the person has no avatar id, or the image was not loaded, rii is null and
                // the member is built without an image.
                rii = (ReportImageItemBean)im.get(ii);

                // Handle the blocked user.
                if ( b ) {

                    // Create the access type.
                    DiscussionAccess da = DiscussionAccess.NONE;

                    // Create the discussion group member from the personfavourite object.
                    DiscussionGroupMember dgb = new DiscussionGroupMember(pfb, psb, rii, (String)ctm.get(pfb.getIpPerson()), da);

                    // Add the object to the blocked user list.
                    bl.add(dgb);

                } else {

                    // Get the user access level.
                    ualb = (AccessLevelBean)am.get("PERSON|"+pfb.getIpPerson());

                    // Default access type.
                    DiscussionAccess da = null;

                    // Work out the users access level.
                    if ( ualb != null && "DELETE".equals(ualb.getAccessLevelCode()) ) {

                        // User is an administrator.
                        da = DiscussionAccess.ADMINISTRATOR;      

                    } else {

                        // User is a member.
                        da = DiscussionAccess.MEMBER;                  
                    }

                    // Create the discussion group member from the personfavourite object.
                    DiscussionGroupMember dgb = new DiscussionGroupMember(pfb, psb, rii, (String)ctm.get(pfb.getIpPerson()), da);

                    // Add the object to the people list.
                    pl.add(dgb);
                }
            }

            // Save the people list.
            form.setDiscussionPersonList(pl);

            // Save the blocked people list.
            form.setDiscussionBlockedPersonList(bl);

        } catch ( Exception e ) {

            // Write the error message to the log file.
            logger.error ("Error: " + e, e);

            // Return the action errors.
            ActionErrors errors = new ActionErrors();
            // On failure neither list on the form is replaced, so both keep their previous
            // contents.
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
            return errors;

        }  finally {
            try {
                // Close the database connection.
                if (dba != null) dba.disconnect();
            } catch (Exception e) {
                // Write the error message to the log file.
                logger.error(e,e);
            }
        }

        // Ready to exit.
        logger.debug ( "loadDiscussionGroupPeople() completed successfully" );

        // Everything was okay.
        return null;
    }

    /**
    * Preload a discussion group person.
    * @param form             TimelineForm object
    * @param ipp              integer object
    * @param gid              integer object
    * @param b                boolean object
    * @throws ActionErrorsException                   System error
    */
    public static DiscussionGroupMember preloadDiscussionPerson ( TimelineForm form, Integer ipp, Integer gid, boolean b) throws ActionErrorsException  {

        // This builds a member for display only. The favourite bean is created in memory and is
        // not stored here. The method returns null when the person cannot be loaded.
        logger.debug ( "Entering preloadDiscussionPerson()" );

        try {

            // Get the current personconnect.
            PersonSearchBean psb = form.getPersonMap().get(ipp);
            if ( psb == null ) {

                // Load the user not found in the form get cache.
                psb = PersonProcess.loadPersonSearchBean(null, ipp);

                // Check that the user cannot be loaded.
                if ( psb == null ) {
                    // The loaded person is cached on the form's person map, so later lookups in
                    // this request find it there.
                    return null;
                } else {

                    // Put the user on the cache.
                    form.getPersonMap().put(ipp, psb);
                }
            }

            // Create the personconnect.
            PersonFavouriteBean pfb = new PersonFavouriteBean();
            // Group id and person id come straight from the arguments. The group is not loaded or
            // checked.
            pfb.setIpPerson(ipp);
            pfb.setContentTypeCode("DISCUSSIONGROUP");
            pfb.setContentId(gid);
            pfb.setFavouriteTypeCode("DISCUSSIONMEMBER");

            // Check if the user is blocked.
            if ( b ) {
                // The status depends only on the flag: true gives BLOCKED, false gives PENDING.
                // Access is MEMBER and the job title is null in both cases.
                pfb.setPortletStatusCode("BLOCKED");
            } else {
                pfb.setPortletStatusCode("PENDING");
            }

            // Get the person image object..
            Integer ii = AvatarCache.getInstance().getAvatarImageId(ipp);
            ReportImageItemBean rii = null;
            if ( ii != null ) {
                // The image loads on its own with no shared connection, and only when the person
                // has an avatar id.
                rii = MIImageProcess.loadImage(null, ii, false);
            }

            // Create the discussion group member.
            DiscussionGroupMember dgb = new DiscussionGroupMember(pfb, psb, rii, null, DiscussionGroup.DiscussionAccess.MEMBER);

            // Return the Discussion group member.
            return dgb;

        }  catch ( ActionErrorsException dbe ) {

            // ActionErrorsException passes through unchanged. Any other exception is logged and
            // turned into the generic load error.
            throw dbe;

        }  catch ( Exception e ) {

            // Write the error message to the log file.
            logger.error ("Error: " + e, e);

            // Throw the action errors.
            throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));

        }
    }

    /**
     * Load the people list for this discussion community.
     * @param sessionBean      SessionBean object
     * @param gid              Integer object
     * @return                 Map object.
     * @throws Exception       System error
     */
    public static Map<String, CommunityModel> loadDiscussionCommunity ( SessionBean sessionBean, Integer gid) throws Exception{

        // Load the discussion group people.
        Map cm = loadDiscussionGroupPeople(sessionBean, gid);

        // Declare the community map.
        Map<String, CommunityModel> dcm = new HashMap<String, CommunityModel>();

        // Create blocked and members community models.
        CommunityModel bcm = new CommunityModelImpl(((Map)cm.get("BLOCKED")).values(), sessionBean, "BLOCKED", null);
        // On normal return loadDiscussionGroupPeople always fills both keys, so these lookups do
        // not return null.
        dcm.put("BLOCKED", bcm);
        // The members model is given the blocked person ids as its last argument. The blocked
        // model is given null.
        CommunityModel mcm = new CommunityModelImpl(((Map)cm.get("MEMBERS")).values(), sessionBean, "MEMBERS" , ((Map)cm.get("BLOCKED")).keySet());
        dcm.put("MEMBERS", mcm);

        // Return community map.
        return dcm;
    }

    /**
     * Load the people list for this discussion community.
     * @param sessionBean      SessionBean object
     * @param gid              Integer object
     * @return                 Map object.
     * @throws ActionErrorsException      System error
     */
    public static Map<String, Map<Integer, DiscussionGroupMember>> loadDiscussionGroupPeople ( SessionBean sessionBean, Integer gid) throws ActionErrorsException {

        // Create a store connection object.
        DBAction dba = null;

        // Ready for processing.
        logger.debug ( "Entering loadDiscussionCommunity()" );

        // Declare the community map.
        Map<String, Map<Integer, DiscussionGroupMember>> dcm = new HashMap<String, Map<Integer, DiscussionGroupMember>>();

        // Unlike the form-based overload, this loads each person from the database one call per
        // favourite. It loads no avatar images, and it takes the job title from the person bean.
        try {

            // Create a new database connection object.
            dba = new DBAction();

            // Create a personfavourite manager object.
            PersonFavouriteManager pfm = new PersonFavouriteManager();

            // Create an accesslevel manager object.
            AccessLevelManager alm = new AccessLevelManager();

            // Load the discussion group.
            DiscussionGroup dg = DiscussionGroupProcess.loadDiscussionGroup(dba, gid, sessionBean);

            // Load the discussion group member list.  Load the persons in a single trip.
            List pfl = pfm.selectPersonFavourites(dba, "DISCUSSIONGROUP", gid, "DISCUSSIONMEMBER", null, null, null);

            // Load the access levels on the discussion group.
            List all = alm.selectAccessLevels(dba, gid, "DISCUSSIONGROUP");

            // Create a map of personsearch objects.
            Map pm = new HashMap();
            PersonFavouriteBean pfb = null;
            // If loadPersonSearchBean returns null, that favourite is skipped.
            PersonSearchBean psb = null;

            // Store required persons on the map.
            for ( Iterator it = pfl.iterator(); it.hasNext(); ) {

                // Get the current personfavourite and get the current person.
                pfb = (PersonFavouriteBean)it.next();

                // Load the user..
                psb = PersonProcess.loadPersonSearchBean(dba, pfb.getIpPerson());
                if ( psb == null ) {
                    continue;
                }

                // Store the user on the map.
                pm.put(psb.getIpPerson(), psb);
            }

            // Create a map of accesslevels.
            Map am = new HashMap();
            AccessLevelBean alb = null;

            // Store the access levels on the map.
            for ( Iterator it = all.iterator(); it.hasNext(); ) {

                // Get the accesslevelbean.
                alb = (AccessLevelBean)it.next();
                am.put(alb.getAccessSubjectCode()+"|"+alb.getAccessGroupId(), alb);
            }

            // Declare the maps.
            Map mm = new HashMap();
            Map bm = new HashMap();

            // Default user object.
            PersonSearchBean upsb = null;

            // Create each of the group of community member objects.
            AccessLevelBean ualb = null;
            // Both maps are keyed by person id. If a person has several favourites, only the last
            // one processed is kept.
            for ( Iterator it = pfl.iterator(); it.hasNext(); ) {

                // Get the current personfavourite and get the current person.
                pfb = (PersonFavouriteBean)it.next();

                // Create the current user object.
                upsb = (PersonSearchBean)pm.get(pfb.getIpPerson());
                // Only people loaded in the first pass reach the checks below.
                if ( upsb == null ) {
                    continue;
                }

                // Flag to track if the user is blocked.
                boolean b = false;

                // Check that the user is blocked or not.
                if ( "BLOCKED".equals(pfb.getPortletStatusCode()) ) {

                    // Set the blocked flag.
                    b = true;

                    // Block non-administrator users from processing a blocked user.
                    if ( !dg.userCanEditDiscussionGroup(sessionBean) ) {
                        // Blocked and pending users are included only when the current user can
                        // edit the group. Pending users are then treated like active members.
                        continue;
                    }

                } else if ( "PENDING".equals(pfb.getPortletStatusCode()) ) {

                    // Block non-administrator users from processing a pending user.
                    if ( !dg.userCanEditDiscussionGroup(sessionBean) ) {
                        continue;
                    }
                }

                // No avatar image is loaded here.
                ReportImageItemBean rii = null;

                // Handle the blocked user.
                if ( b ) {

                    // Create the access type.
                    DiscussionAccess da = DiscussionAccess.NONE;

                    // Create the community member from the personfavourite object.
                    DiscussionGroupMember dgb = new DiscussionGroupMember(pfb, upsb, rii, upsb.getJobTitle(), da);

                    // Add the object to the blocked user list.
                    bm.put(upsb.getIpPerson(), dgb);

                } else {

                    // Get the user access level.
                    ualb = (AccessLevelBean)am.get("PERSON|"+pfb.getIpPerson());

                    // Default access type.
                    DiscussionAccess da = null;

                    // Work out the users access level.
                    if ( ualb != null && "DELETE".equals(ualb.getAccessLevelCode()) ) {

                        // User is an administrator.
                        da = DiscussionAccess.ADMINISTRATOR;      

                    } else {

                        // User is a member.
                        da = DiscussionAccess.MEMBER;                  
                    }

                    // Create the discussion group member from the personfavourite object.
                    DiscussionGroupMember dgb = new DiscussionGroupMember(pfb, upsb, rii, upsb.getJobTitle(), da);

                    // Add the object to the people list.
                    mm.put(upsb.getIpPerson(), dgb);
                }
            }

            // Save the blocked list.
            dcm.put("BLOCKED", bm);

            // Save the members list.
            dcm.put("MEMBERS", mm);

        } catch ( Exception e ) {

            // Write the error message to the log file.
            logger.error ("Error: " + e, e);

            // Throw the action errors.
            ActionErrors errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
            // The errors are wrapped in an exception here, whereas the form-based overload returns
            // them.
            throw new ActionErrorsException(errors);

        }  finally {
            try {
                // Close the database connection.
                if (dba != null) dba.disconnect();
            } catch (Exception e) {
                // Write the error message to the log file.
                logger.error(e,e);
            }
        }

        // Ready to exit.
        logger.debug ( "loadDiscussionCommunity() completed successfully" );

        // Everything was okay.
        return dcm;
    }

    /**
     * Load the people list for this timeline community.
     * @param sessionBean     SessionBean object
     * @param tf              TimelineForm object
     * @param pc              Integer object
     * @param m               Map object
     * @return Map<String, CommunityModel>
     * @throws Exception      System error
     */
    public static Map<String, CommunityModel> loadTimelineCommunity ( SessionBean sessionBean, TimelineForm tf, Integer pc, Map<String,?> m ) throws Exception{

        // Get the search text.
        String t = (String)m.get("searchText");
        // Missing search text becomes empty, and contains("") matches every name, so no text means
        // no name filter.
        if ( t == null ) {
            t = "";
        }

        // Convert the search name to lowercase.
        t = t.toLowerCase();

        // Check if the connections must be reloaded.
        if ( Boolean.parseBoolean((String)m.get("reloadPeople")) ) {

            // Reload the user people.
            ConnectionsLoadProcess.loadConnections(tf, sessionBean);

        }

        // Get a personcache object.
        PersonCache pc1 = PersonCache.getInstance();

        // Start with the connect results.
        List pl = new ArrayList();
        // The connections are reloaded first when requested, so the list read here is current.
        // Each connection is looked up again in the person cache before its name is matched.
        for ( ConnectedUser cu : tf.getConnectionList() ) {

            // Get the user object.
            PersonSearchBean psb = pc1.getPerson(cu.getPsb().getIpPerson());

            // Skip if the name isn't wanted.
            if ( !psb.getFullName().toLowerCase().contains(t) ) {
                continue;
            }

            // Set the weighting.
            psb.setWeighting(100);

            // Add the user to the list.
            pl.add(psb);
        }

        // Check if all people should be included.
        if ( Boolean.parseBoolean((String)m.get("allPeople")) ) {

            // Now do a normal people search using the search text.
            List sl = ConnectionsLoadProcess.personSearch(t, sessionBean, pc*20);

            // Add the results to the list.
            ConnectionsLoadProcess.checkSearchResults(tf, sl, tf.getConnectionList());
            // pc sets the search size at 20 per unit, so 3 asks for up to 60 results. pc must be
            // non-null for the multiplication to unbox. Connections are weighted 100 and search
            // results 0.
            for ( Iterator it = sl.iterator(); it.hasNext(); ) {

                // Get the current object.
                ConnectedUser cu = (ConnectedUser)it.next();

                // Get the user object.
                PersonSearchBean psb = pc1.getPerson(cu.getPsb().getIpPerson());

                // Set the weighting.
                psb.setWeighting(0);

                // Add the user to the list.
                pl.add(psb);
            }

        }

        // Build the community model object.
        CommunityModelImpl cmi = new CommunityModelImpl(pl, sessionBean);

        // Declare the community map.
        Map<String, CommunityModel> dcm = new HashMap<String, CommunityModel>();
        // The result always holds the single key COMMUNITY. A missing allPeople or reloadPeople
        // flag parses as false.
        dcm.put("COMMUNITY", cmi);

        // Return community map.
        return dcm;
    }
}
