/*
 * Reads and replaces access-level lists that are stored under a subject id and a reference type
 * string such as PRIVATEREPORT or REPORTVIEW. The typed save and load methods only choose the id
 * and the reference type, then delegate to saveAccessList or loadAccessList, which work through
 * AccessLevelManager. Both use the caller's DBAction when one is passed and leave commit and
 * disconnect to the caller. With null they open their own, and saveAccessList commits it before
 * disconnecting.
 */
package com.brinorix.mi.process;

import com.brinorix.data.AccessLevelBean;
import com.brinorix.manager.AccessLevelManager;
import com.brinorix.mi.content.ContentItem;
import com.brinorix.mi.content.DashboardItem;
import com.brinorix.mi.content.DiscussionGroupItem;
import com.brinorix.mi.content.ReportItem;
import com.brinorix.mi.content.StoryboardItem;
import com.brinorix.mi.data.DiscussionGroupBean;
import com.brinorix.mi.data.ReportGroupBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.data.StoryboardBean;
import com.brinorix.mi.models.AccessLevelModel;
import com.brinorix.mi.util.StoryboardObject;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.DBAction;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

public class AccessLevelProcess
{
    private static final Logger log = Logger.getLogger(AccessLevelProcess.class);

    public static List<AccessLevelBean> saveReportAccessList(DBAction action, List<AccessLevelModel> accessList, ReportWrapperBean bean) throws ActionErrorsException
    {
        return saveAccessList(action, accessList, bean.getReportId(), "PRIVATEREPORT");
    }

    public static List<AccessLevelBean> saveStoryboardAccessList(DBAction action, List<AccessLevelModel> accessList, StoryboardObject bean) throws ActionErrorsException
    {
        return saveAccessList(action, accessList, bean.getStoryboardId(), "PRIVATESTORYBOARD");
    }

    public static List<AccessLevelBean> saveDashboardAccessList(DBAction action, List<AccessLevelModel> accessList, ReportGroupBean bean) throws ActionErrorsException
    {
        return saveAccessList(action, accessList, bean.getGroupId(), "REPORTGROUP");
    }

    public static List<AccessLevelBean> saveDiscussionAccessList(DBAction action, List<AccessLevelModel> accessList, DiscussionGroupBean bean) throws ActionErrorsException
    {
        return saveAccessList(action, accessList, bean.getGroupId(), "DISCUSSIONGROUP");
    }

    public static List<AccessLevelBean> saveViewAccessList(DBAction action, List<AccessLevelModel> accessList, ReportViewBean view) throws ActionErrorsException
    {
        return saveAccessList(action, accessList, view.getViewId(), "REPORTVIEW");
    }

    public static List<AccessLevelBean> saveDataSourceAccessList(DBAction action, List<AccessLevelModel> accessList, ReportViewSourceBean ds) throws ActionErrorsException
    {
        return saveAccessList(action, accessList, ds.getSourceId(), "REPORTVIEWSOURCE");
    }

    /**
     * Picks the reference type from the item's class and the id from the text after the first '|'
     * of its content id; for example "x|42" gives 42. A content id without that part or with a
     * non-numeric one returns null and touches no storage. An item of any other class gets the
     * same result, since refValue stays null and saveAccessList returns null for it.
     */
    public static List<AccessLevelBean> saveContentItemAccessList(DBAction action, List<AccessLevelModel> accessList, ContentItem item) throws ActionErrorsException
    {
        String refValue = null;
        Integer itemId = null;
        if (item instanceof ReportItem)
            refValue = "PRIVATEREPORT";
        else if (item instanceof DashboardItem)
            refValue = "REPORTGROUP";
        else if (item instanceof StoryboardItem)
            refValue = "PRIVATESTORYBOARD";
        else if (item instanceof DiscussionGroupItem)
            refValue = "DISCUSSIONGROUP";

        String[] parts = item.getContentId().split("\\|");
        try
        {
            itemId = Integer.parseInt(parts[1]);
        }
        catch (Exception e)
        {
            return null;
        }
        return saveAccessList(action, accessList, itemId, refValue);
    }

    /**
     * Replaces the stored list: all entries for the subject id and reference type are deleted,
     * then each model is inserted as a new AccessLevelBean. The inserted beans are returned in
     * input order, so an empty list clears every entry and returns an empty list. A null subjectId
     * or refType returns null with no storage access.
     */
    public static List<AccessLevelBean> saveAccessList(DBAction action, List<AccessLevelModel> accessList, Integer subjectId, String refType) throws ActionErrorsException
    {
        if (subjectId == null) return null;
        if (refType == null) return null;

        List<AccessLevelBean> aList = null;
        DBAction ac = null;
        // True when the caller supplied an action; then this method neither commits nor
        // disconnects it.
        boolean bLocal = (action != null);
        try
        {
            if (!bLocal)
                ac = new DBAction();
            else
                ac = action;

            AccessLevelManager manager = new AccessLevelManager();
            // REPORTGROUP is the only reference type that passes false as the last
            // deleteAccessLevels argument; every other type passes true.
            if (refType.equals("REPORTGROUP"))
                manager.deleteAccessLevels(ac, subjectId, refType, false);
            else
                manager.deleteAccessLevels(ac, subjectId, refType, true);

            aList = new ArrayList<AccessLevelBean>();
            for (AccessLevelModel alModel : accessList)
            {
                AccessLevelBean aBean = new AccessLevelBean(subjectId, refType, alModel.getAccessLevel(), alModel.getSubjectType(), alModel.getSubjectId());
                manager.insertAccessLevel(ac, aBean);
                aList.add(aBean);
                // Called after the insert, on the same object the returned list holds.
                aBean.resetEBChangeStat();
            }
            // Only a self-opened action is committed, and only after every insert succeeded. A
            // failure skips the commit, and the finally block then disconnects.
            if (!bLocal)
                ac.commit();
        }
        catch (Exception e)
        {
            // Every failure, including an ActionErrorsException from the manager or a null
            // accessList, becomes the generic error.process.load message. With a caller's action,
            // deletes already made stay for the caller to commit or undo.
            log.error("Error: " + e, e);
            throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
        }
        finally
        {
            // Disconnect errors are only logged so they cannot replace the result or an exception
            // already thrown.
            if (!bLocal)
            {
                try
                {
                    ac.disconnect();
                }
                catch (Exception ex2)
                {
                    log.error(ex2, ex2);
                }
            }
        }
        return aList;
    }

    /**
     * Returns the manager's list for the subject id and reference type as it is; a null subjectId
     * returns null at once. An ActionErrorsException is rethrown unchanged, while other failures
     * become error.process.load. A self-opened action is disconnected without a commit, since this
     * path only reads.
     */
    public static List<AccessLevelModel> loadAccessList(DBAction action, Integer subjectId, String refType) throws ActionErrorsException
    {
        if (subjectId == null)
            return null;

        List<AccessLevelModel> aList = null;
        DBAction ac = null;
        boolean bLocal = (action != null);
        try
        {
            if (bLocal)
                ac = action;
            else
                ac = new DBAction();
            AccessLevelManager manager = new AccessLevelManager();
            aList = manager.selectAccessLevelModels(ac, subjectId, refType);
        }
        catch (ActionErrorsException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            log.error("Error: " + e, e);
            throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
        }
        finally
        {
            if (!bLocal)
            {
                try
                {
                    ac.disconnect();
                }
                catch (Exception ex2)
                {
                    log.error(ex2, ex2);
                }
            }
        }
        return aList;
    }

    public static List<AccessLevelModel> loadReportAccessList(DBAction action, ReportWrapperBean bean) throws ActionErrorsException
    {
        return loadAccessList(action, bean.getReportId(), "PRIVATEREPORT");
    }

    public static List<AccessLevelModel> loadStoryboardAccessList(DBAction action, StoryboardBean bean) throws ActionErrorsException
    {
        return loadAccessList(action, bean.getStoryboardId(), "PRIVATESTORYBOARD");
    }

    public static List<AccessLevelModel> loadDashboardAccessList(DBAction action, ReportGroupBean group) throws ActionErrorsException
    {
        return loadAccessList(action, group.getGroupId(), "REPORTGROUP");
    }

    public static List<AccessLevelModel> loadDiscussionAccessList(DBAction action, DiscussionGroupBean group) throws ActionErrorsException
    {
        return loadAccessList(action, group.getGroupId(), "DISCUSSIONGROUP");
    }

    public static List<AccessLevelModel> loadViewAccessList(DBAction action, ReportViewBean view) throws ActionErrorsException
    {
        return loadAccessList(action, view.getViewId(), "REPORTVIEW");
    }

    public static List<AccessLevelModel> loadDataSourceAccessList(DBAction action, ReportViewSourceBean ds) throws ActionErrorsException
    {
        return loadAccessList(action, ds.getSourceId(), "REPORTVIEWSOURCE");
    }

    /**
     * Same mapping as saveContentItemAccessList, but an item of another class reaches
     * loadAccessList with a null reference type, because only subjectId is checked there.
     */
    public static List<AccessLevelModel> loadContentItemAccessList(DBAction action, ContentItem item) throws ActionErrorsException
    {
        String refValue = null;
        Integer itemId = null;
        if (item instanceof ReportItem)
            refValue = "PRIVATEREPORT";
        else if (item instanceof DashboardItem)
            refValue = "REPORTGROUP";
        else if (item instanceof StoryboardItem)
            refValue = "PRIVATESTORYBOARD";
        else if (item instanceof DiscussionGroupItem)
            refValue = "DISCUSSIONGROUP";

        String[] parts = item.getContentId().split("\\|");
        try
        {
            itemId = Integer.parseInt(parts[1]);
        }
        catch (Exception e)
        {
            return null;
        }
        return loadAccessList(action, itemId, refValue);
    }
}
