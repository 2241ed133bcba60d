package com.brinorix.mi.process;
import com.brinorix.data.AccessLevelBean;
import com.brinorix.data.PersonBean;
import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.SessionBean;
import com.brinorix.ip.data.PersonFavouriteBean;
import com.brinorix.ip.manager.AccessGroupFlatManager;
import com.brinorix.ip.manager.AccessGroupManager;
import com.brinorix.manager.AccessLevelManager;
import com.brinorix.manager.PersonManager;
import com.brinorix.mi.data.StoryboardBean;
import com.brinorix.mi.manager.StoryboardManager;
import com.brinorix.mi.util.SlideObject;
import com.brinorix.mi.util.StoryboardObject;
import com.brinorix.servlet.SysSessionListener;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.i4DateTime;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

public class StoryboardProcess {

    private static final Logger logger = Logger.getLogger(StoryboardProcess.class.getName());
    private boolean changed = false;

    private boolean checkStoryboardAccess(DBAction action, StoryboardBean storyboardBean, SessionBean bean, String crudCode, StoryboardObject storyboardObject, Integer prsnId, Integer orgId) throws ActionErrorsException {
        if (bean != null) {
            // With a session, the person and org come from it and the prsnId and orgId arguments
            // are ignored. Without one, both arguments must be non-null.
            prsnId = bean.getPrsnBean().getIpPerson();
            orgId = bean.getPersonSearchIpOrg();
        }

        boolean access = false;
        // Guests may only READ, whatever their role grants.
        if ((bean != null && bean.getCurrRole().isGuest()) && !"READ".equals(crudCode)) {
            return false;
        }

        int count = 0;
        boolean storyboardadmin = false;
        // Without a session, admin status is looked up by role for the given person and org.
        if (bean == null) {
            storyboardadmin = hasRoleAccess(action, prsnId, orgId, "STORYBOARDADMIN", null);
        } else {
            storyboardadmin = bean.hasFunction("STORYBOARDADMIN");
        }

        if (storyboardadmin || checkUsersStoryboardRoleAccess(action, bean, prsnId, orgId, crudCode)) {
            // UPDATE and DELETE require the storyboard to belong to the caller's org. READ also
            // accepts storyboards whose org is Const.UNO.
            if ("UPDATE".equals(crudCode) || "DELETE".equals(crudCode)) {
                if (!orgId.equals(storyboardBean.getIpOrg())) {
                    return false;
                }
            } else {
                if (!(orgId.equals(storyboardBean.getIpOrg()) || Const.UNO.equals(storyboardBean.getIpOrg()))) {
                    return false;
                }
            }
            // The category access check runs only with a session and when both category codes are
            // set.
            if ((bean != null) && (storyboardBean.getCategoryCode() != null) && (storyboardBean.getSubCategoryCode() != null)) {
                if (!bean.hasKBAccess(storyboardBean.getIpOrg(), "REPORT", storyboardBean.getCategoryCode(), storyboardBean.getSubCategoryCode(), crudCode)) {
                    return false;
                }
            }
            // An owner gets full DELETE access only while the title is null. This returns before
            // the admin and access-list checks, so it still has to pass the org and category
            // checks above.
            if (prsnId.equals(storyboardBean.getIpOwner()) && storyboardBean.getTitle() == null) {
                if (storyboardObject != null) {
                    storyboardObject.setAccessLevel("DELETE");
                }
                return true;
            } //else do checks below
        } else {
            return false;
        }

        // Admins get DELETE without consulting the access list.
        if (storyboardadmin) {
            if (storyboardObject != null) {
                storyboardObject.setAccessLevel("DELETE");
            }
            return true;
        }

        // A connection is opened only when the caller passed none, and only that one is closed
        // here.
        boolean closeAction = action != null ? false : true;
        try {
            if (closeAction) {
                action = new DBAction();
            }
            AccessGroupFlatManager agfMgr = new AccessGroupFlatManager();
            AccessLevelManager alMgr = new AccessLevelManager();

            Map map = agfMgr.selectAccessGroupGroups(action, prsnId);

            List allAccessLevels = alMgr.selectAccessLevels(action, storyboardBean.getStoryboardId(), "PRIVATESTORYBOARD");
            Iterator iterator = allAccessLevels.iterator();

            while (iterator.hasNext()) {
                AccessLevelBean alb = (AccessLevelBean) iterator.next();
                // PERSON rows must name this person. GROUP rows must name one of this person's
                // groups. Any other subject code never applies.
                if ("PERSON".equals(alb.getAccessSubjectCode())) {
                    if (!prsnId.equals(alb.getAccessGroupId())) {
                        continue;
                    }
                } else if ("GROUP".equals(alb.getAccessSubjectCode())) {
                    if (!map.containsKey(alb.getAccessGroupId())) {
                        continue;
                    }
                } else { //else not for this person
                    continue;
                }
                //else for this person
                if (storyboardObject != null) {
                    storyboardObject.setAccessLevel(alb.getAccessLevelCode());
                }
                if ("READ".equals(crudCode)) {
                    access = true;
                    break;
                } else if ("UPDATE".equals(crudCode)) {
                    if ("UPDATE".equals(alb.getAccessLevelCode()) || "DELETE".equals(alb.getAccessLevelCode())) {
                        access = true;
                        break;
                    }
                } else if ("DELETE".equals(crudCode)) {
                    if ("DELETE".equals(alb.getAccessLevelCode())) {
                        access = true;
                        break;
                    }
                }

            } //iterator

            // Organisation-owned storyboards give READ to anyone who passed the role and org
            // checks, even without an access-list row. That is why READ rows are not stored for
            // them.
            if (!access) {
                if ("ORGANISATION".equals(storyboardBean.getOwnerTypeCode())) {
                    if ("READ".equals(crudCode)) {
                        access = true;
                        if (storyboardObject != null) {
                            storyboardObject.setAccessLevel("READ");
                        }
                    }
                }
            }

            return access;

        } catch (Exception e) {
            logger.error("Error: " + e, e);
            throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
        } finally {
            try {
                if (closeAction) {
                    if (action != null) {
                        action.disconnect();
                    }
                }
            } catch (Exception e) {
                logger.error(e, e);
            }
        }
    }

    public boolean doesGroupHaveStoryboardAccess(DBAction action, String crudCode, StoryboardBean storyboardBean, Integer prsnId) throws ActionErrorsException {
        boolean closeAction = action != null ? false : true;

        try {
            if (closeAction) {
                action = new DBAction();
            }
            AccessLevelManager alMgr = new AccessLevelManager();
            List allAccessLevels = alMgr.selectAccessLevels(action, storyboardBean.getStoryboardId(), "PRIVATESTORYBOARD");

            boolean read = false, update = false, delete = false;
            // Organisation storyboards grant every crudCode to any group without reading rows.
            if ("ORGANISATION".equals(storyboardBean.getOwnerTypeCode())) {
                return true;
            } else {
                Iterator iterator = allAccessLevels.iterator();
                while (iterator.hasNext()) {
                    AccessLevelBean alb = (AccessLevelBean) iterator.next();
                    // Rows are matched on access group id alone; the subject code is not compared.
                    if (alb.getAccessGroupId().equals(prsnId)) {
                        // Levels accumulate: DELETE implies UPDATE and READ, and UPDATE implies
                        // READ.
                        if ("DELETE".equals(alb.getAccessLevelCode())) {
                            read = true;
                            update = true;
                            delete = true;
                            continue;
                        }
                        if ("UPDATE".equals(alb.getAccessLevelCode())) {
                            read = true;
                            update = true;
                            continue;
                        }
                        if ("READ".equals(alb.getAccessLevelCode())) {
                            read = true;
                            continue;
                        }
                    }
                }
            }

            if ("DELETE".equals(crudCode)) {
                return delete;
            }
            if ("UPDATE".equals(crudCode)) {
                return update;
            }
            if ("READ".equals(crudCode)) {
                return read;
            }
            return false;
        } catch (Exception e) {
            logger.error("Error: " + e, e);
            throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
        } finally {
            try {
                if (closeAction) {
                    action.disconnect();
                }
            } catch (Exception e) {
                logger.error(e, e);
            }
        }
    }

    public boolean storyboardAccess(DBAction action, StoryboardBean storyboardBean, SessionBean bean, String crudCode, PersonSearchBean psb, Integer currentOrgId) throws ActionErrorsException {
        boolean closeAction = action != null ? false : true;
        try {
            if (closeAction) {
                action = new DBAction();
            }
            // GROUP subjects use only the stored access rows. Any other subject type is checked as
            // a user in currentOrgId.
            if ("GROUP".equals(psb.getSubjectType())) {
                return doesGroupHaveStoryboardAccess(action, crudCode, storyboardBean, psb.getIpPerson());
            } else {
                return doesUserHaveStoryboardAccess(action, storyboardBean, crudCode, psb.getIpPerson(), currentOrgId);
            }
        } catch (Exception e) {
            logger.error("Error: " + e, e);
            throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
        } finally {
            try {
                if (action != null) {
                    if (closeAction) {
                        action.disconnect();
                    }
                }
            } catch (Exception e) {
                logger.error(e, e);
            }
        }
    }

    public boolean checkUsersStoryboardRoleAccess(DBAction parentAction, SessionBean bean, Integer prsnId, Integer orgId, String accessLevel) throws ActionErrorsException {

        boolean closeAction = parentAction != null ? false : true;
        try {
            if (closeAction) {
                parentAction = new DBAction();
            }

            // The role CRUD check takes single-letter codes. Only READ, UPDATE and DELETE map to
            // one, and anything else is refused.
            String crudCode = null;
            if ("READ".equals(accessLevel)) {
                crudCode = "R";
            } else if ("UPDATE".equals(accessLevel)) {
                crudCode = "U";
            } else if ("DELETE".equals(accessLevel)) {
                crudCode = "D";
            } else {
                logger.warn("Invalid accessLevel: " + accessLevel);
                return false;
            }

            // A session role decides on its own. Otherwise the role is looked up for the person
            // and org.
            if (bean != null) {
                if (bean.getCurrRole().isCRUD("STORYBOARD", crudCode)) {
                    return true;
                } else {
                    return false;
                }
            } else {
                if (hasRoleAccess(parentAction, prsnId, orgId, "STORYBOARD", crudCode)) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Exception e) {
            logger.error("Error: " + e, e);
            throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
        } finally {
            try {
                if (parentAction != null) {
                    if (closeAction) {
                        parentAction.disconnect();
                    }
                }
            } catch (Exception e) {
                logger.error(e, e);
            }
        }

    }

    public Integer getUserEditingStoryboard(DBAction parentAction, Integer storyboardId) throws ActionErrorsException {
        boolean closeAction = parentAction != null ? false : true;
        try {
            if (closeAction) {
                parentAction = new DBAction();
            }
            StoryboardManager man = new StoryboardManager();
            // The editor is the last modifier of the latest DRAFT. It is reported only while that
            // user is logged in, else null.
            StoryboardBean a = man.selectStoryboardLatestInternal(parentAction, storyboardId, null, "DRAFT");
            if (a == null) {
                return null;
            }
            if (SysSessionListener.isUserLoggedIn(a.getIpLastModifier())) {
                return a.getIpLastModifier();
            }
            return null;
        } catch (Exception e) {
            logger.error("Error: " + e, e);
            throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
        } finally {
            try {
                if (closeAction) {
                    if (parentAction != null) {
                        parentAction.disconnect();
                    }
                }
            } catch (Exception e) {
                logger.error(e, e);
            }
        }
    }

    public boolean canUserCopyStoryboard(DBAction action, StoryboardBean storyboard, SessionBean bean) throws ActionErrorsException {

        // Copying needs, in order, READ access, a non-guest role and both create and update rights
        // on STORYBOARD. bean must be non-null.
        if (!doesUserHaveStoryboardAccess(action, storyboard, bean, "READ")) {
            return false;
        }

        if (bean.getCurrRole().isGuest()) {
            return false;
        }

        if (!bean.getCurrRole().isCRUD("STORYBOARD", "CU")) {
            return false;
        }

        return true;
    }

    public ActionErrors reorderSlide(StoryboardObject storyboardObject, DBAction action, int fromSlide, int toSlide, Integer prsnId, Integer orgId) throws Exception {
        if (toSlide > storyboardObject.getStoryboardLength()) {
            toSlide = storyboardObject.getStoryboardLength();
        } else if (fromSlide < toSlide) {
            toSlide--;
        }

        return changeSlideOrder(storyboardObject, action, fromSlide, toSlide, prsnId, orgId);
    }

    public ActionErrors changeSlideOrder(StoryboardObject storyboardObj, DBAction parentAction, int fromSlide, int toSlide, Integer prsnId, Integer orgId) throws Exception {
        logger.debug("Entering changeSlideOrder()");

        boolean closeAction = true;
        DBAction action = null;
        ActionErrors errors = null;
        try {
            if (parentAction != null) {
                closeAction = false;
                action = parentAction;
            } else {
                action = new DBAction();
            }
            // Sort by slideOrder first so the list order matches the stored order before the moved
            // slide is taken out and the rest are renumbered.
            Collections.sort(storyboardObj.getSlides(), new Comparator<SlideObject>() {
                public int compare(SlideObject o1, SlideObject o2) {
                    return o1.getSlideBean().getSlideOrder().compareTo(o2.getSlideBean().getSlideOrder());
                }
            });

            SlideObject slideBeingMoved = storyboardObj.getSlide(fromSlide);

            storyboardObj.getSlides().remove(slideBeingMoved);

            int count = 1;
            // Renumber the remaining slides 1..n and shift those at or past toSlide up by one to
            // leave a gap for the moved slide. ASSOCIATEDCONTENT slides keep their order and use
            // no number. Example: remaining A,B,C,D with toSlide 2 gives A=1, B=3, C=4, D=5, and
            // the moved slide becomes 2.
            for (SlideObject slideO : storyboardObj.getSlides()) {
                if ("ASSOCIATEDCONTENT".equals(slideO.getSlideBean().getSlideTypeCode())) {
                    continue;
                }
                slideO.getSlideBean().setSlideOrder(count);
                int ord = slideO.getSlideBean().getSlideOrder();
                if (ord >= toSlide) {
                    slideO.getSlideBean().setSlideOrder(ord + 1);
                }
                count++;
            }

            slideBeingMoved.getSlideBean().setSlideOrder(toSlide);
            storyboardObj.addSlide(slideBeingMoved);

            Timestamp ts = i4DateTime.getCurrentTimestamp("GMT");

            // When a slide lands in position 2 and neither slide 2 nor slide 3 is a SECTIONTITLE,
            // slide 2 takes slide 3's section.
            if (toSlide == 2) {
                if (storyboardObj.getStoryboardLength() > 2) {
                    SlideObject so2 = storyboardObj.getSlide(2);
                    SlideObject so3 = storyboardObj.getSlide(3);
                    if (!"SECTIONTITLE".equals(so2.getSlideBean().getSlideTypeCode()) && !"SECTIONTITLE".equals(so3.getSlideBean().getSlideTypeCode())) { //only update if BOTH slides 2 and 3 are not SECTIONTITLEs
                        so2.getSlideBean().setSectionId(so3.getSectionId());
                    }
                }

            }
            errors = saveSlides2(storyboardObj.getStoryboardBean().getVersionId(), action, storyboardObj.getSlides(), false, ts, false, prsnId, orgId);
            if (errors != null) {
                return errors;
            }

            // Only a connection opened here is committed. With a parentAction, the caller commits.
            if (closeAction == true) {
                action.commit();
            }

            // Re-sort so the in-memory list follows the new slideOrder values, including the moved
            // slide appended by addSlide.
            Collections.sort(storyboardObj.getSlides(), new Comparator<SlideObject>() {
                public int compare(SlideObject o1, SlideObject o2) {
                    return o1.getSlideBean().getSlideOrder().compareTo(o2.getSlideBean().getSlideOrder());
                }
            });

        } catch (Exception e) {
            logger.error("Error: " + e);
            e.printStackTrace();
            errors = new ActionErrors();
            errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
            return errors;
        } finally {
            try {
                if (action != null) {
                    if (closeAction == true) {
                        action.disconnect();
                    }
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }
        logger.debug("changeSlideOrder() completed successfully");

        return errors;
    }

    public ActionErrors savePrivateAccessList(List<PersonSearchBean> addedPersonsList, List<PersonSearchBean> wholePersonsList, StoryboardObject storyboardObj) {

        DBAction action = null;
        logger.debug("Entering addPrivateAccessList()");
        boolean isOrgStoryboard = false;
        if ("ORGANISATION".equals(storyboardObj.getStoryboardBean().getOwnerTypeCode())) {
            isOrgStoryboard = true;
        }
        try {
            // This always opens and commits its own connection, separate from any transaction the
            // caller holds. A failed favourite save returns before the access list is touched.
            action = new DBAction();
            AccessLevelManager alMgr = new AccessLevelManager();

            List indivChangedUsers = new ArrayList(); //get only added users

            // Favourite records are written only for people in addedPersonsList who are not in
            // wholePersonsList, matched by ipPerson. A null addedPersonsList skips this step.
            if (!isOrgStoryboard && addedPersonsList != null) {
                for (PersonSearchBean personBeenAdded : addedPersonsList) {
                    boolean foundIt = false;
                    for (PersonSearchBean personInAP : wholePersonsList) {
                        if (personBeenAdded.getIpPerson().equals(personInAP.getIpPerson())) {
                            foundIt = true;
                            break;
                        }
                    }
                    if (!foundIt) { //person with specific access not already in the access list
                        indivChangedUsers.add(personBeenAdded);
                    }
                }
            }
            Iterator indiIter = indivChangedUsers.iterator();
            while (indiIter.hasNext()) {
                PersonSearchBean psb = (PersonSearchBean) indiIter.next();

                PersonFavouriteBean pfb = new PersonFavouriteBean();
                pfb.setIpPerson(psb.getIpPerson());
                pfb.setContentTypeCode("STORYBOARD");
                pfb.setFavouriteTypeCode("COMMENTSUBSCRIBE");
                pfb.setEBChangeStat((byte) 3);
                ActionErrors errors = savePersonFavourite(action, pfb);
                if (errors != null) {
                    return errors;
                }

                PersonFavouriteBean pfb2 = new PersonFavouriteBean();
                pfb2.setIpPerson(psb.getIpPerson());
                pfb2.setContentTypeCode("STORYBOARD");
                pfb2.setCreateByCode("PRIVATEDISCUSSIONINVITE");
                pfb2.setEBChangeStat((byte) 3);
                errors = savePersonFavourite(action, pfb2);
                if (errors != null) {
                    return errors;
                }
            }

            // The whole list is replaced: all rows are deleted, then one is inserted per entry in
            // wholePersonsList. wholePersonsList must be non-null, and an empty list leaves no
            // rows.
            alMgr.deleteAccessLevels(action, storyboardObj.getStoryboardId(), "PRIVATESTORYBOARD");
            Iterator i = null;
            i = wholePersonsList.iterator();
            AccessLevelBean db = null;
            while (i.hasNext()) {
                PersonSearchBean psb = (PersonSearchBean) i.next();
                // READ entries are dropped on organisation storyboards because READ there comes
                // from ownership, not from the list.
                if (!isOrgStoryboard || !"READ".equalsIgnoreCase(psb.getAccessLevel())) { //READ entries are not saved on organisation storyboards
                    db = new AccessLevelBean();
                    db.setEntityId(storyboardObj.getStoryboardId());
                    db.setEntityTypeCode("PRIVATESTORYBOARD");
                    db.setAccessSubjectCode(psb.getSubjectType());
                    db.setAccessGroupId(psb.getIpPerson());
                    db.setAccessLevelCode(psb.getAccessLevel());
                    alMgr.insertAccessLevel(action, db);
                }
            }

            action.commit();
        } catch (Exception e) {
            logger.error("Error: " + e, e);
            ActionErrors errors = new ActionErrors();
            errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
            return errors;
        } finally {
            try {
                if (action != null) {
                    action.disconnect();
                }
            } catch (Exception e) {
                logger.error(e, e);
            }
        }
        logger.debug("exiting addPrivateAccessList()");
        return null;
    }

    public ActionErrors loadPrivateAccessList(DBAction parentAction, StoryboardObject storyboardObj) {

        ActionErrors errors = null;
        boolean closeAction = parentAction != null ? false : true;
        logger.debug("Entering loadPrivateAccessList()");

        DBAction action = null;
        // Clear first so the list never mixes old and new entries. After an exception it holds
        // only what was added before the failure.
        storyboardObj.getPrivateAccessList().clear();

        try {
            if (closeAction) {
                action = new DBAction();
            } else {
                action = parentAction;
            }
            AccessLevelManager alMgr = new AccessLevelManager();
            AccessGroupManager agMgr = new AccessGroupManager();
            PersonManager prsnMgr = new PersonManager();

            List allAccessLevels = alMgr.selectAccessLevels(action, storyboardObj.getStoryboardId(), "PRIVATESTORYBOARD");
            // With no rows yet, the author is seeded with DELETE and persisted. allAccessLevels
            // stays empty, so the loop below adds nothing and the list holds only the author.
            if (allAccessLevels.isEmpty()) { //populate the list with the author name
                PersonSearchBean psb = new PersonSearchBean();
                PersonBean author = prsnMgr.selectPerson(action, storyboardObj.getStoryboardBean().getIpAuthor());
                psb.setAccessLevel("DELETE");
                psb.setSubjectType("PERSON");
                psb.setIpPerson(author.getIpPerson());
                psb.setFullName(author.getFormattedFullName());
                psb.setEmailAddress(MIReportProcess.loadEmailAddress(action, storyboardObj.getStoryboardBean().getIpAuthor()));
                storyboardObj.getPrivateAccessList().add(psb);

                errors = savePrivateAccessList(null, storyboardObj.getPrivateAccessList(), storyboardObj);
                if (errors != null) {
                    return errors;
                }
            }

            Iterator i = allAccessLevels.iterator();

            while (i.hasNext()) {
                AccessLevelBean alb = (AccessLevelBean) i.next();
                PersonSearchBean psb = new PersonSearchBean();
                psb.setAccessLevel(alb.getAccessLevelCode());
                psb.setSubjectType(alb.getAccessSubjectCode());
                psb.setIpPerson(alb.getAccessGroupId());

                if (alb.getAccessSubjectCode().equals("GROUP")) {
                    // Group entries show the group's short description and the literal "Group" in
                    // the email field.
                    psb.setFullName(agMgr.selectAccessGroup(action, alb.getAccessGroupId()).getShortDescription());
                    psb.setEmailAddress("Group");
                } else {
                    PersonBean person = prsnMgr.selectPerson(action, alb.getAccessGroupId());
                    psb.setFullName(person.getFormattedFullName());
                    psb.setEmailAddress(MIReportProcess.loadEmailAddress(action, alb.getAccessGroupId()));
                }

                storyboardObj.getPrivateAccessList().add(psb);
            }

        } catch (Exception e) {
            logger.error(e, e);
        } finally {
            try {
                if (action != null) {
                    if (closeAction) {
                        action.disconnect();
                    }
                }
            } catch (Exception e) {
                logger.error(e, e);
            }
        }
        logger.debug("exiting loadPrivateAccessList()");
        return errors;
    }

}
