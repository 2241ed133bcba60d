package com.brinorix.mi.process;

import com.brinorix.data.AccessLevelBean;
import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.SessionBean;
import com.brinorix.data.TextEntityBean;
import com.brinorix.ip.data.PersonFavouriteBean;
import com.brinorix.ip.manager.PersonFavouriteManager;
import com.brinorix.manager.SeqManager;
import com.brinorix.mi.data.ReportAssociateBean;
import com.brinorix.mi.data.ReportAssociateFieldBean;
import com.brinorix.mi.data.ReportGroupBean;
import com.brinorix.mi.data.ReportGroupEntityBean;
import com.brinorix.mi.data.ReportGroupFormatBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.manager.ReportAssociateFieldManager;
import com.brinorix.mi.manager.ReportAssociateManager;
import com.brinorix.mi.manager.ReportGroupEntityManager;
import com.brinorix.mi.manager.ReportGroupFormatManager;
import com.brinorix.mi.manager.ReportGroupManager;
import com.brinorix.mi.util.DashboardDefinitionCache;
import com.brinorix.mi.web.form.DashboardTabForm;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.process.TextProcess;
import com.brinorix.report.ReportContext;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.UtilString;
import com.brinorix.util.i4DateTime;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * Process methods for dashboard tabs and subtabs. Public methods report failure as ActionErrors
 * rather than throwing, and return null on success.
 */
public class DashboardProcess
{
    private static Category logger = Logger.getLogger("com.brinorix.mi.process.DashboardProcess");


    /***************************************************************************
     * Adds an inbox text for a dashboard to a specific person's favourites.
     *
     * @param rgb - The dashboard report group
     * @param session
     * @param prsnBean - The receiving person
     * @param bannerText - The text to add
     * @return ActionErrors - Null if all went well
     **************************************************************************/
    public static ActionErrors addDistributeDashboardInbox(ReportGroupBean rgb, SessionBean session,
            PersonSearchBean prsnBean, String bannerText)
    {
        ActionErrors actionErrors = null;
        DBAction b = null;
        logger.debug("Entering addDistributeDashboardInbox()");

        try
        {
            b = new DBAction();
            
            // Add the text
            TextEntityBean teb = new TextEntityBean();
            teb.setSourceId(rgb.getGroupId());
            teb.setSourceTypeCode("DASHBOARD");
            teb.setIpOrg(session.getPersonSearchIpOrg());
            teb.setIpPerson(session.getPrsnBean().getIpPerson());
            teb.setStatusCode("OPEN");
            teb.setTextTypeCode("INBOX");
            teb.setAccessCode("GLOBAL");

            // Save it to the database
            TextProcess tp = new TextProcess();
            // The text is saved on b but not committed until the favourite below is saved. Any
            // error throws, so neither is committed.
            actionErrors = tp.saveText(b, null, bannerText, teb);

            if (actionErrors != null)
            {
                throw new ActionErrorsException(actionErrors);
            }

            PersonFavouriteBean pufb = new PersonFavouriteBean();
            pufb.setContentTypeCode("DASHBOARD");
            pufb.setContentId(rgb.getGroupId());
            pufb.setFavouriteTypeCode("INBOX");
            pufb.setPortletStatusCode("UNREAD");
            pufb.setCreateByCode("DISTRIBUTE");

            pufb.setStartDate(i4DateTime.getCurrentDate("GMT"));
            pufb.setStartTimestamp(new java.sql.Timestamp(System.currentTimeMillis()));
            pufb.setIpPerson(prsnBean.getIpPerson());
            pufb.setCreatorId(session.getPrsnBean().getIpPerson());
            // This links the favourite to the text saved above, so the text id is read only after
            // saveText has run. The text is created for the sender's person and organisation,
            // while the favourite belongs to the receiving person.
            pufb.setTextEntityId(teb.getTextId());

            // The favourite is saved with a null connection instead of b.
            actionErrors = MIReportProcess.savePersonFavourite(null, pufb, session, false);

            if (actionErrors == null)
            {
                b.commit();
            }
            else
            {
                throw new ActionErrorsException(actionErrors);
            }
        }
        catch (Exception e)
        {
            logger.error("Error: " + e);
            e.printStackTrace();
            actionErrors = new ActionErrors();
            actionErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
            return actionErrors;
        }
        finally
        {
            try
            {
                if (b != null)
                {
                    b.disconnect();
                }
            }
            catch (Exception e)
            {
                logger.error(e);
            }
        }
        logger.debug("addDistributeDashboardInbox() completed successfully");

        return actionErrors;

    } // End of method addDistributeDashboardInbox()


    /***************************************************************************
     * Deletes a corporate tab, including its parent when it is a draft.
     *
     * @param tabId
     * @param session
     * @return ActionErrors
     **************************************************************************/

    public static ActionErrors deleteCorpTab(Integer tabId, SessionBean session)
    {
        // Defaults reverse to true, so a draft with a parent also takes its parent with it.
        return deleteCorpTab(tabId, session, true);
    } // End of method deleteCorpTab()
    
    /**
     * With reverse set, deleting a draft that has a parent also deletes the parent and all subtabs
     * of both. Favourites are removed in every case except a paired tab with reverse false.
     */
    public static ActionErrors deleteCorpTab(Integer tabId, SessionBean session, boolean reverse)
    {
        DBAction b = null;
        ReportGroupBean rgb = null;
        ReportGroupBean rgb2 = null;
        ActionErrors actionErrors = null;
        logger.debug("Entering deleteCorpTab()");

        try
        {
            b = new DBAction();
            ReportGroupManager rgm = new ReportGroupManager();
            PersonFavouriteManager pfm = new PersonFavouriteManager();
            ReportGroupEntityManager rgem = new ReportGroupEntityManager();
            BigDecimal systemTime = i4DateTime.getCurrentDateTime();
            java.sql.Date currentDate = i4DateTime.getCurrentDate(session.getUserLocalTimeZoneCode());
            boolean isDraftVersion = false;
            boolean hasParent = false;
            boolean draftVersionExists = false;

            rgb = rgm.selectReportGroup(b, tabId);

            if ("DRAFT".equals(rgb.getStatusCode()))
            {
                isDraftVersion = true;

                // A parent id of zero counts as no parent, the same as null.
                if (rgb.getParentGroupId() != null && !rgb.getParentGroupId().equals(Integer.valueOf(0)))
                {
                    hasParent = true;
                }
            }
            else
            {
                // Published and draft versions share a publish UUID. This looks up the draft of a
                // published tab only to decide about favourites.
                rgb2 = rgm.selectDraftReportGroup(b, rgb.getPublishUUID());
                if (rgb2 != null)
                {
                    draftVersionExists = true;
                }
            }

            // The association between report groups and sub tabs
            ArrayList<ReportGroupEntityBean> correlation = null;
            ArrayList<ReportGroupBean> subtabs = new ArrayList<ReportGroupBean>();
            HashSet<Integer> processedIds = new HashSet<Integer>();

            // Mark the tab as deleted
            rgb.setStatusCode("DELETED");
            rgb.setEndDate(currentDate);
            rgb.setLastModifiedGMTDateTime(systemTime);
            rgb.setIpLastModifier(session.getPrsnBean().getIpPerson());
            rgm.updateReportGroup(b, rgb);
            processedIds.add(rgb.getGroupId());

            // Searches for all subtabs associated with the original report group
            correlation = rgem.selectReportGroupEntitys(b, rgb.getGroupId(), "SUBTAB");

            // Subtabs are collected one level deep. A subtab id whose group cannot be selected is
            // skipped.
            for (ReportGroupEntityBean group : correlation)
            {
                ReportGroupBean subtab = rgm.selectReportGroup(b, group.getEntityId());

                if (subtab != null)
                {
                    subtabs.add(subtab);
                }
            }

            // Only a draft with a non-zero parent, and only when reverse is true, also deletes the
            // parent group and its subtabs. A published tab that has a draft never deletes that
            // draft here; draftVersionExists only affects favourite removal.
            if (isDraftVersion && reverse && hasParent)
            {
                Integer parentId = rgb.getParentGroupId();

                // Marks the parent report group as deleted and collects its
                // subtabs
                rgb2 = rgm.selectReportGroup(b, parentId);

                rgb2.setStatusCode("DELETED");
                rgb2.setEndDate(currentDate);
                rgb2.setLastModifiedGMTDateTime(systemTime);
                rgb2.setIpLastModifier(session.getPrsnBean().getIpPerson());
                rgm.updateReportGroup(b, rgb2);
                processedIds.add(rgb2.getGroupId());

                correlation = rgem.selectReportGroupEntitys(b, parentId, "SUBTAB");

                for (ReportGroupEntityBean group : correlation)
                {
                    ReportGroupBean subtab = rgm.selectReportGroup(b, group.getEntityId());

                    if (subtab != null)
                    {
                        subtabs.add(subtab);
                    }
                }
            }

            // Delete all collected subtabs
            Iterator<ReportGroupBean> it = subtabs.iterator();
            while (it.hasNext())
            {
                ReportGroupBean group = it.next();

                group.setEndDate(currentDate);
                group.setLastModifiedGMTDateTime(systemTime);
                group.setIpLastModifier(session.getPrsnBean().getIpPerson());
                group.setStatusCode("DELETED");

                actionErrors = saveReportGroup(b, group, session);

                if (actionErrors != null)
                {
                    // Returning here skips the commit, and the finally block still disconnects.
                    // Groups already updated on b in this call are never committed by this method.
                    return actionErrors;
                }
                processedIds.add(group.getGroupId());
            }

            // Remove the person favourites of the tab
            if ((isDraftVersion && !hasParent) || (!draftVersionExists && !isDraftVersion)
                    || (isDraftVersion && hasParent && reverse) || (!isDraftVersion && draftVersionExists && reverse))
            {
                // Favourites are kept only when reverse is false and the tab is half of a
                // draft/published pair, that is a draft with a parent or a published tab that has
                // a draft. In every other case, including the two-argument overload where reverse
                // is true, the favourites of this tab are deleted.
                pfm.deletePersonFavourites(b, "REPORTGROUP", rgb.getGroupId());
            }

            // Create an event so we can track dashboard events
            Map<String, Integer> eventParamMap = new HashMap<String, Integer>();
            eventParamMap.put("reportgroup", rgb.getGroupId());
            MIReportProcess.createEvent(b, "REPORT", "DASHREMOVED", eventParamMap,
                    session.getPrsnBean().getIpPerson(), rgb.getGroupId(), 
                    session.getOrgBean().getIpOrg(), session.getRemoteHost(), rgb.getGroupId());

            // Every group id marked deleted above is evicted, including the parent and subtabs.
            // Eviction runs before the commit, so if the commit throws, the entries are already
            // gone from the cache.
            DashboardDefinitionCache dc = DashboardDefinitionCache.getInstance();
            Iterator<Integer> itr = processedIds.iterator();
            
            while (itr.hasNext())
            {
                dc.removeDashboardDefinition(itr.next());
            }
            
            b.commit();

        }
        catch (Exception e)
        {
            logger.error("Error: " + e);
            e.printStackTrace();
            actionErrors = new ActionErrors();
            actionErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
            return actionErrors;
        }
        finally
        {
            try
            {
                if (b != null)
                {
                    b.disconnect();
                }
            }
            catch (Exception e)
            {
                logger.error(e);
            }
        }
        logger.debug("deleteCorpTab() completed successfully");

        return actionErrors;
    } // End of method deleteCorpTab()


    /***************************************************************************
     * Deletes a private or draft tab with its subtabs and removes it from the
     * person's favourites.
     *
     * @param dashboard - The tab to delete
     * @param form - The MI Form object
     * @param session
     *
     * @return ActionErrors - Null if all went well
     *
     **************************************************************************/
    public static ActionErrors deletePrivateTabOrDraft(DashboardTabForm dashboard, MIForm form,
            SessionBean session)
    {
        ActionErrors actionErrors = null;
        HashSet<Integer> processedIds = new HashSet<Integer>();

        // Groups are marked deleted only for person-owned tabs or drafts. A corporate published
        // tab skips this block and only loses this person's favourite below.
        if ("PERSON".equals(dashboard.getRgb().getOwnerTypeCode())
           || "DRAFT".equals(dashboard.getRgb().getStatusCode()))
        {
            // Switch personal reports to dashboard display
            for (ReportContext reportContext : dashboard.getReportContexts())
            {
                ReportWrapperBean rwb = reportContext.getReport();

                if ("PERSONAL".equals(rwb.getReportHeader().getExternalAccessCode()))
                {
                    rwb.getReportHeader().setDisplayMethodCode("DASHBOARD");
                    actionErrors = ReportHeaderProcess.saveReportHeader(null, rwb.getReportHeader(),
                            form.getIpPerson(), false, false);

                    if (actionErrors != null)
                    {
                        return actionErrors;
                    }
                }
            }

            // Turns report group status to delete as well as removes it from
            // cache
            DashboardDefinitionCache dc = DashboardDefinitionCache.getInstance();
            java.sql.Date currentDate = i4DateTime.getCurrentDate(session.getUserLocalTimeZoneCode());
            dashboard.getRgb().setEndDate(currentDate);
            dashboard.getRgb().setStatusCode("DELETED");
            // Each save here gets a null connection, not one shared across the steps. An error
            // returns at once and the remaining subtabs, cache evictions and favourite removal are
            // skipped.
            actionErrors = saveReportGroup(null, dashboard.getRgb(), session);

            if (actionErrors != null)
            {
                return actionErrors;
            }
            processedIds.add(dashboard.getRgb().getGroupId());

            // Deletes Subtabs
            for (ReportGroupBean rgb : dashboard.getSubtabMapAsList())
            {
                rgb.setEndDate(currentDate);
                rgb.setStatusCode("DELETED");
                actionErrors = saveReportGroup(null, rgb, session);

                if (actionErrors != null)
                {
                    return actionErrors;
                }
                processedIds.add(rgb.getGroupId());
            }
            
            Iterator<Integer> it = processedIds.iterator();
            
            while (it.hasNext())
            {
                dc.removeDashboardDefinition(it.next());
            }
        }

        PersonFavouriteBean pfb = new PersonFavouriteBean();
        pfb.setIpPerson(form.getIpPerson());
        pfb.setContentTypeCode("REPORTGROUP");
        pfb.setContentId(dashboard.getRgb().getGroupId());
        pfb.setFavouriteTypeCode("REPORTDASHBOARD");

        pfb.setEBChangeStat((byte) 3);
        actionErrors = MIReportProcess.savePersonFavourite(null, pfb, session);

        if (actionErrors != null)
        {
            return actionErrors;
        }

        // Show the parent tab again
        if (dashboard.getRgb().getParentGroupId() != null
           && !Const.ZERO.equals(dashboard.getRgb().getParentGroupId()))
        {
            // Only the first tab whose group id matches the parent is unhidden. A parent id of
            // zero means there is no parent.
            for (DashboardTabForm tab2 : form.getTabList())
            {
                if (tab2.getRgb().getGroupId().equals(dashboard.getRgb().getParentGroupId()))
                {
                    tab2.setHidden(false);
                    break;
                }
            }
        }

        return actionErrors;
    } // End of method deletePrivateTabOrDraft()


    /***************************************************************************
     * Adds a new subtab to a dashboard tab.
     *
     * @param b - The database connection, or null to open a new one
     * @param form
     * @param session
     *
     * @return ActionErrors - Null if all went well
     *
     **************************************************************************/
    public static ActionErrors addSubtab(DBAction b, DashboardTabForm form, SessionBean session)
    {
        ActionErrors actionErrors = null;
        boolean passedInConnection = true;
        logger.debug("Entering addSubtab()");

        try
        {
            if (b == null)
            {
                b = new DBAction();
                passedInConnection = false;
            }

            ReportGroupManager rgm = new ReportGroupManager();
            ReportGroupEntityManager rgem = new ReportGroupEntityManager();
            ReportGroupFormatManager rgfm = new ReportGroupFormatManager();
            ReportGroupBean rgb = new ReportGroupBean();

            rgb.setStartDate(new java.sql.Date(System.currentTimeMillis()));
            rgb.setEndDate(Const.HIGH_DATE);
            rgb.setStatusCode("DRAFT");
            rgb.setShortDescription(UtilString.getResourceString("mi.text.new.tab"));
            rgb.setLanguageCode("EN");
            rgb.setLastModifiedGMTDateTime(i4DateTime.getCurrentDateTime());
            rgb.setIpLastModifier(session.getPrsnBean().getIpPerson());
            rgb.setStyleCode("TWO");

            ReportGroupEntityBean rgeb = null;
            rgb.setGroupTypeCode("SUBTAB");

            // The id must be set before the insert, because the entity row below refers to it as
            // its entity id.
            rgb.setGroupId(SeqManager.getNextObjectiveId(b));
            rgb.setIpCreator(session.getPrsnBean().getIpPerson());
            rgb.setPublishUUID(UUID.randomUUID().toString());
            rgb.setAdhocEmailEnabled(false);
            rgb.setBroadcastSecurityCode("UNSECURE");
            rgm.insertReportGroup(b, rgb);
            rgb.resetEBChangeStat();

            rgeb = new ReportGroupEntityBean();
            rgeb.setGroupId(form.getRgb().getGroupId());
            rgeb.setEntityId(rgb.getGroupId());
            rgeb.setEntityTypeCode("SUBTAB");
            rgeb.setPortletStatusCode("OPEN");
            rgeb.setColumnNumber(0);

            Integer subtabSeqNumber = Integer.valueOf(1);

            // New subtabs are numbered one past the current count. For example, two existing
            // subtabs give sequence 3, and an empty map gives 1.
            if (!form.getSubtabEntityMap().isEmpty())
            {
                subtabSeqNumber = Integer.valueOf(form.getSubtabEntityMap().size() + 1);
            }
            rgeb.setSequenceNumber(subtabSeqNumber);
            rgeb.setStartDate(new java.sql.Date(System.currentTimeMillis()));
            // This overrides the OPEN status set above, so the row is inserted with an empty
            // portlet status.
            rgeb.setPortletStatusCode("");
            rgeb.setPortalHeight(0);
            rgeb.setRowNumber(0);
            rgem.insertReportGroupEntity(b, rgeb);
            rgeb.resetEBChangeStat();

            // Both maps are keyed by the new group id, and the new subtab becomes the current one.
            form.getSubtabMap().put(rgb.getGroupId(), rgb);
            form.getSubtabEntityMap().put(rgb.getGroupId(), rgeb);

            form.setCurrentSubtabId(rgb.getGroupId());

            // For the first subtab, adds the SUBTABS format switched off
            if (Const.UNO.equals(subtabSeqNumber))
            {
                ReportGroupFormatBean rfb = new ReportGroupFormatBean();
                rfb.setGroupId(form.getRgb().getGroupId());
                rfb.setEntityTypeCode("REPORTGROUP");
                rfb.setEntityId(form.getRgb().getGroupId());
                rfb.setFormatKey("SUBTABS");
                rfb.setFormatValue("OFF");
                rgfm.insertReportGroupFormat(b, rfb);
                form.setSubtabs(rfb);
            }

            if (!passedInConnection)
            {
                b.commit();
            }
        }
        catch (Exception e)
        {
            logger.error("Error: " + e);
            e.printStackTrace();
            actionErrors = new ActionErrors();
            actionErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
            return actionErrors;
        }
        finally
        {
            try
            {
                // A connection supplied by the caller is neither committed nor disconnected here.
                // The caller owns it and must commit it.
                if (b != null && !passedInConnection)
                {
                    b.disconnect();
                }
            }
            catch (Exception e)
            {
                logger.error(e);
            }
        }
        logger.debug("addSubtab() completed successfully");
        return actionErrors;
    } // End of method addSubtab()


    /***************************************************************************
     * The method is used to create a brand new report group
     *
     * @param form - The MI Form object
     * @param session
     * @param groupType - The group type code
     * @return ActionErrors - Null if all went well
     **************************************************************************/
    public static ActionErrors createTab(MIForm form, SessionBean session, String groupType)
    {
        ActionErrors actionErrors = null;
        DBAction b = null;

        ReportGroupBean rgb = null;
        ReportGroupManager rgm = null;
        PersonFavouriteBean pfb = null;
        PersonFavouriteManager pfm = null;
        logger.debug("Entering createTab()");

        try
        {
            b = new DBAction();

            // Creates the report group
            rgm = new ReportGroupManager();
            pfm = new PersonFavouriteManager();

            rgb = new ReportGroupBean();
            rgb.setGroupTypeCode(groupType);
            rgb.setStartDate(new java.sql.Date(System.currentTimeMillis()));
            rgb.setEndDate(Const.HIGH_DATE);
            rgb.setStatusCode("DRAFT");
            rgb.setShortDescription(UtilString.getResourceString("mi.text.new.tab"));
            rgb.setLanguageCode("EN");
            rgb.setLastModifiedGMTDateTime(i4DateTime.getCurrentDateTime());
            rgb.setIpLastModifier(form.getIpPerson());

            // Both branches make the organisation the owner. Only the access code differs:
            // UNSECURE with DASHPUBLIC create rights, otherwise ACCESSLEVEL.
            if (session.getCurrRole().isCRUD("DASHPUBLIC", null, "C"))
            {
                rgb.setOwnerTypeCode("ORGANISATION");
                rgb.setIpOwner(form.getIpOrg());
                rgb.setAccessCode("UNSECURE");
            }
            else
            {
                rgb.setOwnerTypeCode("ORGANISATION");
                rgb.setIpOwner(form.getIpOrg());
                rgb.setAccessCode("ACCESSLEVEL");
            }
            rgb.setAdhocEmailEnabled(false);
            rgb.setBroadcastSecurityCode("UNSECURE");

            Map<String, String> returnCodes = new HashMap<String, String>();
            // If this call returns errors, the codes stay unset and the nocategory error below
            // replaces those errors. Nothing has been inserted at that point, and the finally
            // block still disconnects.
            if ((actionErrors = MIReportProcess.getCategorySubCategoryForNew(form, session,
                    returnCodes)) == null)
            {
                rgb.setCategoryCode(returnCodes.get("CATEGORY"));
                rgb.setSubCategoryCode(returnCodes.get("SUBCATEGORY"));
            }

            if (UtilString.isNullOrEmpty(rgb.getCategoryCode())
               || UtilString.isNullOrEmpty(rgb.getSubCategoryCode()))
            {
                actionErrors = new ActionErrors();
                actionErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError(
                        "mi.text.dashboard.nocategory.msg"));
                return actionErrors;
            }

            // Set the new report group on the form
            form.setRgb(rgb);

            rgb.setGroupId(SeqManager.getNextObjectiveId(b));
            rgb.setIpCreator(session.getPrsnBean().getIpPerson());
            rgb.setPublishUUID(UUID.randomUUID().toString());
            rgm.insertReportGroup(b, rgb);
            rgb.resetEBChangeStat();

            DashboardTabForm dashboard = new DashboardTabForm();
            dashboard.setRgb(rgb);

            // An access-restricted tab grants its creator DELETE level. The grant is recorded in
            // the form's access map and list and in the tab's access map. The tab access is saved
            // with a null connection, not b.
            if ("ACCESSLEVEL".equals(rgb.getAccessCode()))
            {
                PersonSearchBean prsnBean = null;

                prsnBean = new PersonSearchBean(session.getPrsnBean());
                prsnBean.setEmailAddress(MIReportProcess.loadEmailAddress(null, session.getPrsnBean().getIpPerson()));
                form.getAccessMap().put(prsnBean.getIpPerson(), prsnBean);

                AccessLevelBean alb = new AccessLevelBean();
                alb.setAccessGroupId(prsnBean.getIpPerson());
                alb.setAccessSubjectCode("PERSON");
                alb.setAccessLevelCode("DELETE");
                alb.setEntityTypeCode("REPORTVIEW");
                form.getAccessLevelList().add(alb);
                dashboard.getAccessMap().put(prsnBean.getIpPerson(), alb);
                saveDashboardTabAccess(dashboard, null);
            }

            // The key has empty middle parts, for example "REPORTGROUP|1234|||HELPON" for group
            // 1234.
            dashboard.setMappedFormat("REPORTGROUP|" + rgb.getGroupId() + "|||HELPON", "true");

            // The subtab is created on b, so addSubtab does not commit. The tab and its first
            // subtab are committed together below.
            actionErrors = addSubtab(b, dashboard, session);
            if (actionErrors != null) { return actionErrors; }

            // Adds the new tab to the person's favourites
            pfb = new PersonFavouriteBean();
            pfb.setIpPerson(form.getIpPerson());
            pfb.setContentTypeCode("REPORTGROUP");
            pfb.setContentId(rgb.getGroupId());
            pfb.setStartDate(new java.sql.Date(System.currentTimeMillis()));
            pfb.setStartTimestamp(new java.sql.Timestamp(System.currentTimeMillis()));
            pfb.setFavouriteTypeCode("REPORTDASHBOARD");

            // The new tab goes one past the highest existing favourite sequence. Tabs without a
            // favourite are ignored. For example, 1, 4 and 2 give 5, and no favourites give 1.
            int sequenceNumber = 0;
            for (DashboardTabForm rtf : form.getTabList())
            {
                if (rtf.getPfb() != null
                   && rtf.getPfb().getSequenceNumber().intValue() > sequenceNumber)
                {
                    sequenceNumber = rtf.getPfb().getSequenceNumber();
                }
            }

            pfb.setSequenceNumber(Integer.valueOf(sequenceNumber + 1));
            pfm.insertPersonFavourite(b, pfb);

            dashboard.setPfb(pfb);
            form.getTabList().add(dashboard);
            form.setTabId(rgb.getGroupId());
            // This tab has just been created. Will not have anything in it.
            dashboard.setEntitiesLoaded(true);

            Map<String, Integer> eventParamMap = new HashMap<String, Integer>();
            eventParamMap.put("reportgroup", rgb.getGroupId());
            MIReportProcess.createEvent(b, "REPORT", "DASHCREATE", eventParamMap,
                    session.getPrsnBean().getIpPerson(), rgb.getGroupId(),
                    session.getOrgBean().getIpOrg(), session.getRemoteHost(), rgb.getGroupId());

            // The group, subtab, format, favourite and event are all committed together here.
            b.commit();
        }
        catch (Exception e)
        {
            logger.error("Error: " + e);
            e.printStackTrace();
            actionErrors = new ActionErrors();
            actionErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
            return actionErrors;
        }
        finally
        {
            try
            {
                if (b != null)
                {
                    b.disconnect();
                }
            }
            catch (Exception e)
            {
                logger.error(e);
            }
        }
        logger.debug("createTab() completed successfully");

        return actionErrors;
    } // End of method createTab()

    /**
     * The caller owns b and any commit. Insert failures are thrown to the caller.
     */
    private static void createDrillDownAssociation(DBAction b, MIForm form, Integer drillDownDashboardId, Integer targetReportId, Integer fieldId) throws Exception
    {
        // The key is built from the field id, for example "DRILL|57|DRILLDOWN|CHILDFIELD" for
        // field 57.
        String key = "DRILL|" + fieldId + "|DRILLDOWN|CHILDFIELD";
        Integer childFilterId = null;
        try
        {
            // A missing, non-numeric or non-String value leaves childFilterId null.
            childFilterId = Integer.valueOf((String)form.getDashChildDrillMap().get(key));
        }
        catch (Exception e)
        {
            // No valid child filter configured for this field
        }
            
        // A zero or missing child filter means no association is created.
        if (childFilterId != null && !Const.ZERO.equals(childFilterId))
        {
            ReportAssociateManager ram = new ReportAssociateManager();
            ReportAssociateFieldManager rafm = new ReportAssociateFieldManager();
            
            ReportAssociateBean ra = new ReportAssociateBean();
            ra.setAssociationId(SeqManager.getNextObjectiveId(b));
            ra.setParentReportId(drillDownDashboardId);
            ra.setChildReportId(targetReportId);
            ra.setRltshpTypeCode("ANALYTICDASHBOARD");
            ra.setPlacementCode("DRILLDOWN");
            ra.setHyperlinkFieldId(fieldId);
            ra.setReportGroupId(form.getCurrentTab().getRgb().getGroupId());
            ram.insertReportAssociate(b, ra);
            
            ReportAssociateFieldBean raf = new ReportAssociateFieldBean();
            // The field row uses the association id generated above, so the association must be
            // built first.
            raf.setAssociationId(ra.getAssociationId());
            raf.setParentFieldId(fieldId);
            raf.setChildFilterId(childFilterId);
            rafm.insertReportAssociateField(b, raf);
        }
    }
}
