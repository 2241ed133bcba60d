/*
 * Loads and saves access groups and their members, and rebuilds each group's flattened membership,
 * reporting any failure as a Struts global message. Most methods take an optional DBAction. When
 * it is null they open their own, commit only what they opened, and disconnect it in finally. A
 * caller's connection is used as-is and left for the caller to commit and close. Saving a group or
 * a member writes the row and records a GROUP event in the same transaction, commits, and then, if
 * the group is OPEN, flattens it through the GroupFlatten implementation that BOFinder supplies.
 * The bulk methods gather group ids from roles, LDAP membership, person membership or a unit, and
 * flatten them. Failures are logged and become "error.process.load" or "error.process.save",
 * either returned as ActionErrors (null on success) or thrown as ActionErrorsException.
 */
package com.brinorix.mi.process;

import com.brinorix.data.EntityBean;
import com.brinorix.data.EventBean;
import com.brinorix.data.PersonBean;
import com.brinorix.data.StaffMemberRoleBean;
import com.brinorix.interfaces.EventCreation;
import com.brinorix.interfaces.GroupFlatten;
import com.brinorix.ip.data.AccessGroupBean;
import com.brinorix.ip.data.AccessGroupFlatBean;
import com.brinorix.ip.data.AccessGroupMembersBean;
import com.brinorix.ip.manager.AccessGroupFlatManager;
import com.brinorix.ip.manager.AccessGroupManager;
import com.brinorix.ip.manager.AccessGroupMembersManager;
import com.brinorix.manager.OrgRoleActionManager;
import com.brinorix.manager.SeqManager;
import com.brinorix.process.PersonProcess;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.BOFinder;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.i4DateTime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * The process flow for dealing with access groups and their members.
 *
 */
public class MIGroupProcess {

    private static final String cvsRevisionId = "$Id: MIGroupProcess.java,v 1.4 2014/04/10 00:09:03 jdoe Exp $";
    private static final Logger log = Logger.getLogger(MIGroupProcess.class.getName());

    /**
     * Load all groups for the unit.
     *
     * @param bGroups 		  a collection to put the result in
     * @param ipUnit the unit to load
     * @return		 any errors
     */
    public static ActionErrors load(ArrayList<AccessGroupBean> bGroups, Integer ipUnit) {
        // Passing a null action makes the three-argument load open and close its own connection
        // for this single read.
        return load(null, bGroups, ipUnit);
    }

    /**
     * Load all groups for the unit
     *
     * @param action the DBAction to use
     * @param bGroups 		  a collection to put the result in
     * @param ipUnit 	         the unit to load
     * @return		 any errors
     */
    public static ActionErrors load(DBAction action, ArrayList<AccessGroupBean> bGroups, Integer ipUnit) {

        AccessGroupManager groupManager = null;
        boolean preexisting = false;
        ActionErrors errors = null;

        // A non-null action belongs to the caller and is never disconnected here; only a
        // connection opened below is closed in finally, and no commit is made because this path
        // only reads.
        if (action != null) {
            preexisting = true;
        }

        groupManager = new AccessGroupManager();

        try {
            // Connect
            if (!preexisting) {
                action = new DBAction();
            }

            // Select the records
            bGroups.clear();
            // The unit is passed with three null filters. Because the list is cleared before the
            // select, a select that throws leaves it empty rather than holding a previous result.
            bGroups.addAll(groupManager.selectAccessGroups(action, ipUnit, null, null, null));

            log.debug("Loaded " + bGroups.size() + " groups");
        } catch (Exception e) {
            log.error("Error: " + e, e);

            // errors stays null on success, so callers test the return value for null.
            errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
        } finally {
            try {
                if (!preexisting && action != null) {
                    action.disconnect();
                }
            } catch (Exception e) {
                log.error("Error: " + e, e);
            }
        }

        return errors;
    }

    /**
     * Reads one group by id. Unlike load, a failure is thrown as ActionErrorsException rather than
     * returned, and the finally block disconnects an owned connection after the return value has
     * been computed.
     */
    public static AccessGroupBean loadGroup(DBAction action, Integer ipGroup) throws ActionErrorsException {
        AccessGroupManager groupManager = null;
        boolean preexisting = false;

        if (action != null) {
            preexisting = true;
        }

        groupManager = new AccessGroupManager();

        try {
            // Connect
            if (!preexisting) {
                action = new DBAction();
            }

            // Select the records
            return groupManager.selectAccessGroup(action, ipGroup);
        } catch (Exception e) {
            log.error("Error: " + e, e);

            throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
        } finally {
            try {
                if (!preexisting && action != null) {
                    action.disconnect();
                }
            } catch (Exception e) {
                log.error("Error: " + e, e);
            }
        }
    }

    public static String loadGroupName(DBAction action, Integer ipGroup) throws ActionErrorsException {
        AccessGroupBean bean = loadGroup(action, ipGroup);

        // A null bean from loadGroup gives a null name; exceptions from loadGroup pass through
        // unchanged.
        return bean == null ? null : bean.getShortDescription();
    }

    /**
     * Rebuilds one group's flat membership through GroupFlatten, always passing true as the last
     * flag. It commits only a connection it opened itself. With a caller's action, the flatten
     * writes join the caller's transaction and are committed only when the caller commits.
     */
    public static ActionErrors flattenGroup(DBAction action, Integer accessGroupId, Integer unit) {

        boolean preexisting = false;
        ActionErrors errors = null;

        if (action != null) {
            preexisting = true;
        }

        BOFinder factory = BOFinder.getInstance();

        GroupFlatten groupFlatten;

        try {
            // Connect
            if (!preexisting) {
                action = new DBAction();
            }

            // The implementation is looked up by interface class on every call, so nothing is
            // cached between flattens.
            groupFlatten = (GroupFlatten) (factory.find(GroupFlatten.class));

            groupFlatten.flatten(action, accessGroupId, unit, true);

            // Enact the changes
            if (!preexisting) {
                action.commit();
            }
        } catch (Exception e) {
            log.error("Error flattening access group: " + e, e);

            errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
            // Returning from the catch still runs the finally block, which disconnects an owned
            // connection.
            return errors;

        } finally {
            try {
                if (!preexisting && action != null) {
                    action.disconnect();
                }
            } catch (Exception e) {
                log.error(e, e);
            }
        }

        log.debug("flattenGroup() completed successfully");
        return errors;

    }

    /**
     * Deletion runs in three separately committed steps: all member rows are removed, the group is
     * reflattened while still OPEN, and then the row is marked DELETED. A failure after the first
     * step leaves the members removed while the group keeps its old status.
     */
    public ActionErrors deleteGroup(AccessGroupBean group, Integer ipUnit) {

        DBAction action = null;
        ActionErrors errors = null;

        log.debug("Entering deleteGroup()");

        try {


            Integer accessGroupId = group.getAccessGroupId();

            action = new DBAction();

            AccessGroupMembersManager memManager = new AccessGroupMembersManager();

            // This removes every member of the group by id, not a single member bean.
            memManager.deleteAccessGroupMembers(action, accessGroupId);
            action.commit();
            action.disconnect();

            // Clearing the reference stops the finally block from disconnecting this already
            // closed connection.
            action = null;

            // if the group is open, flatten it
            if (group.getStatusCode().equals("OPEN")) {
                // Flattening happens before the status change, while the group still reads OPEN,
                // so the flat rows lose the removed members. Passing null makes flattenGroup
                // commit on its own connection.
                errors = flattenGroup(null, accessGroupId, ipUnit);

                if (errors != null) {
                    // On a flatten error the group is not marked DELETED, although its members
                    // were already removed and committed.
                    return errors;
                }
            }


            action = new DBAction();

            AccessGroupManager groupManager = new AccessGroupManager();

            // The group row is kept and only marked as deleted
            group.setStatusCode("DELETED");
            groupManager.updateAccessGroup(action, group);

            // This second connection commits only the status update.
            action.commit();
        } catch (Exception e) {
            log.error("Error deleting group: " + e, e);

            errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
            return errors;

        } finally {
            try {
                if (action != null) {
                    action.disconnect();
                }
            } catch (Exception e) {
                log.error(e, e);
            }
        }

        log.debug("deleteGroup() completed successfully");
        return errors;
    }

    /**
     * Removes all member rows of the group without flattening it, so the flat table keeps the old
     * membership until a flatten runs.
     */
    public ActionErrors deleteGroupMembers(DBAction action, Integer ipGroup) {

        boolean preexisting = false;
        ActionErrors errors = null;

        log.debug("Entering deleteGroupMembers()");

        if (action != null) {
            preexisting = true;
        }

        try {
            // Connect
            if (!preexisting) {
                action = new DBAction();
            }

            // Delete them
            new AccessGroupMembersManager().deleteAccessGroupMembers(action, ipGroup);

            // Enact the changes
            if (!preexisting) {
                action.commit();
            }

        } catch (Exception e) {

            log.error("Error deleting group: " + e, e);

            errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
            return errors;

        } finally {
            try {
                if (!preexisting && action != null) {
                    action.disconnect();
                }
            } catch (Exception e) {
                log.error(e, e);
            }
        }

        log.debug("deleteGroupMembers() completed successfully");
        return errors;
    }

    /**
     * Writes the group according to its EntityBean change status, records an event, commits, and
     * then flattens OPEN groups. Any status other than EBC_INSERT or EBC_UPDATE writes nothing,
     * records no event, skips the flatten and returns null.
     */
    public ActionErrors saveGroup(
            DBAction action,
            AccessGroupBean group,
            Integer ipUnit,
            Integer ipSource) {

        AccessGroupManager groupManager = null;

        ActionErrors errors = null;

        boolean preexisting = false;

        EventBean event = null;
        String eventType = null;

        boolean flatten = false;

        if (action != null) {
            preexisting = true;
        }

        groupManager = new AccessGroupManager();

        try {
            // Connect and start a transaction
            if (!preexisting) {
                action = new DBAction();
            }

            switch (group.getEBChangeStat()) {
                // The id comes from the system sequence before the insert because both the row and
                // the event data below use it. For example, a new group given id 42 produces a
                // CREATEGROUP event with data "Group=42".
                case EntityBean.EBC_INSERT: // new record
                    // Create a sequence number, to write the record now
                    group.setAccessGroupId(SeqManager.getSystemSequence(action));
                    groupManager.insertAccessGroup(action, group);
                    // Resetting the change status stops a second save of the same bean from
                    // inserting again.
                    group.resetEBChangeStat();
                    flatten = true;
                    eventType = "CREATEGROUP";
                    break;
                case EntityBean.EBC_UPDATE: // updated record
                    groupManager.updateAccessGroup(action, group);
                    group.resetEBChangeStat();
                    flatten = true;
                    eventType = "UPDATEGROUP";
                    break;
            }
            // A null eventType means neither case matched and nothing was written, so no event is
            // recorded.
            if (eventType != null) {
                // Record the event
                BOFinder factory = BOFinder.getInstance();
                // Create the event

                EventCreation eventIntf = (EventCreation) (factory.find(EventCreation.class.getName()));
                event = new EventBean();

                event.setEventTypeCode("GROUP");
                event.setEventCode(eventType);
                event.setIpSource(ipSource);

                StringBuffer eventData = new StringBuffer();

                eventData.append("Group=");
                eventData.append(group.getAccessGroupId());

                event.setEventData(eventData.toString());
                // The reference id ties the event to the group row; the unit comes from the ipUnit
                // argument.
                event.setReferenceId(group.getAccessGroupId());
                event.setUnitId(ipUnit);

                // The event is written on the same connection as the group, so a single commit
                // persists both.
                eventIntf.createEvent(action, event);
            }

            // Enact the changes
            if (!preexisting) {
                // With its own connection, the group and event are committed first and the
                // reference is cleared, so flattenGroup opens and commits a separate connection.
                // With a caller's action, nothing is committed here and the flatten shares the
                // caller's transaction.
                action.commit();
                action.disconnect();
                action = null; // flattenGroup then opens its own connection

            }

            // Flatten to the system flat table
            if (flatten && group.getStatusCode().equals("OPEN")) {
                // A group saved with any status other than OPEN is written but not flattened. A
                // flatten error is returned after the group write has already been committed on an
                // owned connection.
                errors = flattenGroup(action, group.getAccessGroupId(), ipUnit);
                if (errors != null) {
                    return errors;
                }
            }

        } catch (Exception e) {
            log.error("Error: " + e, e);

            errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
        } finally {
            try {
                if (!preexisting && action != null) {
                    action.disconnect();
                }
            } catch (Exception e) {
                log.error("Error: " + e, e);
            }
        }

        return errors;
    }

    /**
     * Save a group member change (either add/update or delete) and optionally flatten a group.
     *
     * @param action the DBAction to use, or null to open a new one
     * @param parentGroup the group the member belongs to
     * @param aMember the member to save
     * @param ipUnit the unit
     * @param ipSource the source recorded on the event
     * @param isFlatten whether to record the event and flatten the group
     * @return any errors
     */
    public ActionErrors saveMember(
            DBAction action,
            AccessGroupBean parentGroup,
            AccessGroupMembersBean aMember,
            Integer ipUnit,
            Integer ipSource,
            boolean isFlatten) {

        AccessGroupMembersManager memberManager = null;

        ActionErrors errors = null;
        boolean flatten = false;

        boolean preexisting = false;

        EventBean event = null;
        String eventType = null;


        if (action != null) {
            preexisting = true;
        }

        memberManager = new AccessGroupMembersManager();

        try {

            // Connect and start a transaction
            if (!preexisting) {
                action = new DBAction();
            }

            log.debug("Subject Type Code: " + aMember.getSubjectTypeCode() + " ");

            // Each change status is handled separately: updates rewrite the row, inserts are
            // stamped first, deletes remove the member, and any other status writes nothing and
            // leaves flatten false.
            switch (aMember.getEBChangeStat()) {
                case EntityBean.EBC_UPDATE: // updated record
                    memberManager.updateAccessGroupMembers(action, aMember);
                    aMember.resetEBChangeStat();
                    flatten = true;
                    break;
                case EntityBean.EBC_INSERT: // new record
                    // New members start on today's date and end at Const.HIGH_DATE. They take the
                    // parent's group id, so the insert, the event data and the flatten below all
                    // use the same group.
                    aMember.setStartDate((new i4DateTime()).getCurrentSQLDate());
                    aMember.setEndDate(Const.HIGH_DATE);
                    aMember.setAccessGroupId(parentGroup.getAccessGroupId());
                    memberManager.insertAccessGroupMembers(action, aMember);
                    aMember.resetEBChangeStat();
                    flatten = true;
                    break;
                case EntityBean.EBC_DELETE: // deleted record
                    memberManager.deleteAccessGroupMembers(action, aMember);
                    flatten = true;
                    break;
                default:
                    log.debug("No Change in Member Found!! ");

            }

            // With isFlatten false the member write is still made, but no event is recorded and no
            // flatten runs; the group's flat rows stay as they were until a later flatten.
            if (flatten && isFlatten) {
                // Record the event
                BOFinder factory = BOFinder.getInstance();

                // Create the event
                EventCreation eventIntf = (EventCreation) (factory.find(EventCreation.class.getName()));
                event = new EventBean();

                event.setEventTypeCode("GROUP");
                event.setEventCode("UPDATEMEMBERS");
                event.setIpSource(ipSource);

                StringBuffer eventData = new StringBuffer();

                eventData.append("Group=");
                eventData.append(aMember.getAccessGroupId());

                eventData.append(",SubjectType=");
                eventData.append(aMember.getSubjectTypeCode());
                eventData.append(",Subject=");

                // RELATIONSHIP and ROLE members are identified by code, other types by numeric id.
                // For example, a PERSON member with id 345 in group 12 gives
                // "Group=12,SubjectType=PERSON,Subject=345".
                if ("RELATIONSHIP".equals(aMember.getSubjectTypeCode())
                        || "ROLE".equals(aMember.getSubjectTypeCode())) {
                    eventData.append(aMember.getSubjectCode());
                } else {
                    eventData.append(aMember.getSubjectId());
                }

                event.setEventData(eventData.toString());

                event.setReferenceId(aMember.getAccessGroupId());
                event.setUnitId(ipUnit);

                eventIntf.createEvent(action, event);
            }

            // The same ordering as saveGroup applies: an owned connection commits the member and
            // event together before flattenGroup opens its own connection.
            if (!preexisting) {
                action.commit();
                action.disconnect();
                action = null; // flattenGroup then opens its own connection

            }

            // Flatten to the system flat table
            if (flatten && isFlatten && parentGroup.getStatusCode().equals("OPEN")) {
                // Whether to flatten is decided by the parent's status, while the group id comes
                // from the member bean.
                errors = flattenGroup(action, aMember.getAccessGroupId(), ipUnit);
                if (errors != null) {
                    return errors;
                }
            }

        } catch (Exception e) {
            log.error("Error: " + e, e);

            errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
        } finally {
            try {
                if (!preexisting && action != null) {
                    action.disconnect();
                }
            } catch (Exception e) {
                log.error(e, e);
            }
        }

        return errors;
    }

    /**
     * Reads the group ids for the unit and person on one connection and closes it. Each group is
     * then flattened through flattenGroup(null, ...), so every group commits in its own
     * transaction.
     */
    public static ActionErrors flattenUserSearchGroups(Integer ipUnit, Integer ipPerson) {

        DBAction action = null;
        ActionErrors errors = null;

        log.debug("Entering flattenUserSearchGroups()");

        try {

            // Connect
            action = new DBAction();

            OrgRoleActionManager manager = new OrgRoleActionManager();

            ArrayList<Integer> groups = manager.selectUserSearchGroups(action, ipUnit, ipPerson);
            
            // The read connection is closed before the loop because each flattenGroup call opens
            // its own.
            action.disconnect(); // flattenGroup opens its own connections

            action = null;

            for (int i = 0; i < groups.size(); i++) {
                // A failing group is logged inside flattenGroup and does not stop the rest, but is
                // reflected in the returned errors.
                ActionErrors groupErrors = flattenGroup(null, groups.get(i), ipUnit);
                // Only the last failing group's errors are kept. For groups 5, 6 and 7 with only 6
                // failing, 5 and 7 are committed and the errors from 6 are returned.
                if (groupErrors != null) {
                    errors = groupErrors;
                }
            }

        } catch (Exception e) {
            log.error("Error: " + e, e);

            errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
        } finally {
            try {
                if (action != null) {
                    action.disconnect();
                }
            } catch (Exception e) {
                log.error(e, e);
            }
        }

        log.debug("flattenUserSearchGroups() completed successfully");
        return errors;
    }

    /**
     * Flattens every group linked to any of the role codes under one connection and commits once.
     * If any step throws, the commit is not reached. Passing no role codes flattens nothing,
     * commits, and returns null.
     */
    public static ActionErrors flattenGroupsForRoles(Integer ipUnit, Integer ipSource, String... roleCodes) {

        DBAction action = null;
        ActionErrors errors = null;

        log.debug("Entering flattenGroupsForRoles()");

        try {

            action = new DBAction();

            // The set ensures a group reached through two roles is flattened only once.
            HashSet<Integer> groupIds = new HashSet<Integer>();

            for (String roleCode : roleCodes) {
                groupIds.addAll(MIAdminProcess.getGroupsForRole(action, roleCode));
            }

            GroupFlatten groupFlatten = (GroupFlatten) (BOFinder.getInstance().find(GroupFlatten.class));

            for (Integer accessGroupId : groupIds) {
                // Each flatten is given Const.UNO as the unit, whatever ipUnit was passed.
                groupFlatten.flatten(action, accessGroupId, Const.UNO, true);
            }

            action.commit();
        } catch (Exception e) {
            log.error("Error: " + e);
            e.printStackTrace();

            errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));

        } finally {
            try {
                if (action != null) {
                    action.disconnect();
                }
            } catch (Exception e) {
                log.error(e);
            }
        }

        return errors;
    }

    /**
     * Collects the groups tied to sourcePerson: those for the role returned by
     * getUserRole(ipPerson, sourcePerson), all groups with LDAP members when the person's private
     * key id is "LDAP", and the groups where sourcePerson is a PERSON member in ipUnit. It
     * flattens them all on one connection and commits once.
     */
    public static ActionErrors flattenGroupsForUser(Integer ipPerson, Integer ipUnit, Integer sourcePerson) {

        DBAction action = null;
        ActionErrors errors = null;

        log.debug("Entering flattenAccessGroups()");

        try {

            // Load the person and the user's role
            action = new DBAction();

            PersonBean pb = new PersonBean();

            PersonProcess.loadPerson(action, sourcePerson, pb);

            // When the loaded bean has no ipPerson, no group is flattened, but the commit below
            // still runs and null is returned.
            if (pb.getIpPerson() != null) {
                StaffMemberRoleBean smrBean = MIAdminProcess.getUserRole(action, ipPerson, sourcePerson);

                // A group reached through the role, LDAP membership and direct membership is still
                // flattened only once.
                HashSet<Integer> groupIds = new HashSet<Integer>();

                groupIds.addAll(MIAdminProcess.getGroupsForRole(action, smrBean.getRoleCode()));

                if ("LDAP".equals(pb.getPrivateKeyId())) {
                    groupIds.addAll(MIAdminProcess.getGroupsWithLDAPMembers(action));
                }

                // Find all of the groups the user is a member of
                ArrayList<Integer> subjectIds = new ArrayList<Integer>();
                subjectIds.add(sourcePerson);
                // Only sourcePerson is looked up as a subject, so groups that include the person
                // indirectly come only from the role and LDAP lookups above.
                ArrayList<AccessGroupMembersBean> groupMembers = (new AccessGroupMembersManager()).selectMembersBySubjectType(
                        action, ipUnit, null, "PERSON", subjectIds, true);

                for (AccessGroupMembersBean groupMember : groupMembers) {
                    groupIds.add(groupMember.getAccessGroupId());
                }

                GroupFlatten groupFlatten = (GroupFlatten) (BOFinder.getInstance().find(GroupFlatten.class));

                for (Integer accessGroupId : groupIds) {
                    groupFlatten.flatten(action, accessGroupId, Const.UNO, true);
                }
            }

            action.commit();
        } catch (Exception e) {
            log.error("Error: " + e);
            e.printStackTrace();

            errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));

        } finally {
            try {
                if (action != null) {
                    action.disconnect();
                }
            } catch (Exception e) {
                log.error(e);
            }
        }

        return errors;
    }

    public static ActionErrors flattenAccessGroups(Integer ipUnit) {

        DBAction action = null;
        ActionErrors errors = null;

        log.debug("Entering flattenAccessGroups()");

        try {

            // Connect
            action = new DBAction();
            GroupFlatten groupFlatten = (GroupFlatten) (BOFinder.getInstance().find(GroupFlatten.class));

            // Every group of the unit is flattened in a single transaction, committed only if
            // flattenAll returns without throwing.
            groupFlatten.flattenAll(action, ipUnit);

            action.commit();
        } catch (Exception e) {
            log.error("Error: " + e);
            e.printStackTrace();

            errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));

        } finally {
            try {
                if (action != null) {
                    action.disconnect();
                }
            } catch (Exception e) {
                log.error(e);
            }
        }

        log.debug("flattenAccessGroups() completed successfully");
        return errors;
    }

    /**
     * Reads from the flat table, so it reflects membership as of the last flatten. Each row's
     * person id is returned in row order, and duplicate rows give duplicate ids.
     */
    public static List<Integer> getAccessGroupPeople(DBAction action, Integer accessGroupId) throws ActionErrorsException {

        boolean preexisting = false;

        if (action != null) {
            preexisting = true;
        }

        try {
            // Connect
            if (!preexisting) {
                action = new DBAction();
            }

            // Select the people
            List<AccessGroupFlatBean> rows = (new AccessGroupFlatManager()).selectAccessGroupPeople(action, accessGroupId, true,
                    true);
            List<Integer> ids = new ArrayList<Integer>();

            for (AccessGroupFlatBean row : rows) {
                ids.add(row.getIpPerson());
            }

            return ids;
        } catch (Exception e) {
            log.error("Error: " + e, e);

            throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
        } finally {
            try {
                if (!preexisting && action != null) {
                    action.disconnect();
                }
            } catch (Exception e) {
                log.error("Error: " + e, e);
            }
        }
    }

    /**
     * Returns the manager's id-to-name map directly; an owned connection is disconnected after the
     * map has been obtained.
     */
    public static Map<Integer, String> getAccessGroupNames(DBAction action, Collection<Integer> accessGroupIds) throws ActionErrorsException {

        boolean preexisting = false;

        if (action != null) {
            preexisting = true;
        }

        try {
            // Connect
            if (!preexisting) {
                action = new DBAction();
            }

            return (new AccessGroupManager()).selectGroupNames(action, accessGroupIds);
        } catch (Exception e) {
            log.error("Error: " + e, e);

            throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
        } finally {
            try {
                if (!preexisting && action != null) {
                    action.disconnect();
                }
            } catch (Exception e) {
                log.error("Error: " + e, e);
            }
        }
    }
}
