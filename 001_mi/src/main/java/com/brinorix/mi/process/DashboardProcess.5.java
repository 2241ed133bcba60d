package com.brinorix.mi.process;
import com.brinorix.data.SessionBean;
import com.brinorix.ip.data.PersonFavouriteBean;
import com.brinorix.ip.manager.PersonFavouriteManager;
import com.brinorix.manager.TextEntityManager;
import com.brinorix.mi.data.ReportGroupBean;
import com.brinorix.mi.data.ReportGroupEntityBean;
import com.brinorix.mi.manager.ReportGroupEntityManager;
import com.brinorix.mi.manager.ReportGroupManager;
import com.brinorix.mi.models.activityStream.ActivityCommentModel;
import com.brinorix.mi.util.DashboardDefinitionCache;
import com.brinorix.mi.web.form.DashboardTabForm;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.i4DateTime;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * Static helpers for dashboard tabs: drafting, ownership, activation, tab order and favourites. A
 * method that takes a DBAction commits and disconnects only a connection it opened itself; a
 * caller-supplied one is left to the caller.
 */
public class DashboardProcess
{
    private static Category logger = Logger.getLogger(DashboardProcess.class.getName());



    /**
     * Creates a draft subtab under pParentTab that takes over the parent's short description and
     * style code, then clones the entities of pOriginalTabId into it. Any failure, including
     * errors from addSubtab, surfaces as a single generic error.process.save.
     */
    private static ReportGroupBean copyTab(DBAction pDBA, ReportGroupBean pParentTab,
                                          SessionBean pSessionBean, Integer pOriginalTabId)
                                          throws ActionErrorsException
    {
        DBAction     dba          = pDBA;
        // Records whether this method owns the connection, so commit and disconnect happen here
        // only when no DBAction was passed in.
        boolean      localDBA     = (pDBA == null);
        ReportGroupBean draftTab     = null;
        try
        {
            if (localDBA) dba = new DBAction();
            
            ReportGroupManager        rgm  = new ReportGroupManager();
            ReportGroupEntityManager  rgem = new ReportGroupEntityManager();
            
            DashboardTabForm dtf = new DashboardTabForm();
            dtf.setRgb(pParentTab);
            // A non-null result means the subtab could not be added; the throw lands in the catch
            // below and is replaced by the generic save error.
            ActionErrors ae = DashboardProcess.addSubtab(dba, dtf, pSessionBean);
            if (ae != null) throw new ActionErrorsException(ae);
            
            // Set the subtab details to be the same as the parent tab.
            draftTab = dtf.getSubtab(1);
            draftTab.setShortDescription(pParentTab.getShortDescription());
            draftTab.setStyleCode(pParentTab.getStyleCode());
            // The draft is saved with the parent's style code before the parent's copy is blanked,
            // so the style is never lost between the two updates.
            rgm.updateReportGroup(dba, draftTab);
            
            // Blank the stylecode on the original
            pParentTab.setStyleCode(null);
            rgm.updateReportGroup(dba, pParentTab);
            
            // Clone all the entities within the parent tab
            rgem.cloneReportGroupEntities(dba, pOriginalTabId, draftTab.getGroupId());
            
            // Explicitly remove the tab details from the dashboard definition cache
            DashboardDefinitionCache.getInstance().removeDashboardDefinition(pOriginalTabId);
                        
            // With a caller-supplied connection nothing is committed here; the caller's commit
            // covers the subtab, both updates and the cloned entities.
            if (localDBA) dba.commit();
		}
		catch(Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();
            ActionErrors ae = new ActionErrors();
			ae.add(org.apache.struts.action.ActionErrors.GLOBAL_MESSAGE,
                           new ActionError("error.process.save"));
            throw new ActionErrorsException(ae);
        }
		finally
		{
			try {if (localDBA && dba != null) dba.disconnect();}
			catch (Exception e) {logger.error(e);}
		}	
            
        return draftTab;
    }
    

    /**
     * Returns true when the person has at least one REPORTGROUP favourite for the group. Returns
     * false when there are none or the lookup throws; errors are logged, not reported.
     */
    public static boolean checkTabExistsEditable(Integer pGroupId, Integer pPersonId)
    {
        logger.debug("Entering checkTabExistsEditable()");

        PersonFavouriteManager pfm = new PersonFavouriteManager();
        ArrayList     pfbList      = null;
        DBAction      dba          = null;
        boolean retVal             = false;
		try
		{
            dba = new DBAction();
            pfbList = pfm.selectPersonFavourites(dba, "REPORTGROUP", pPersonId, null, null, pGroupId);
            if(pfbList != null && pfbList.size() > 0)
                return true;
            else
                return false;
		}
		catch(Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();
            ActionErrors ae = new ActionErrors();
			ae.add(org.apache.struts.action.ActionErrors.GLOBAL_MESSAGE,
                           new ActionError("error.process.save"));
		}
		finally
		{
			try {if (dba != null) dba.disconnect();}
			catch (Exception e) {logger.error(e);}
		}	
        logger.debug("checkTabExistsEditable() completed successfully");
        return retVal;

    }
    
    /**
     * Returns the last modifier of the draft. With a publish UUID the draft is looked up directly;
     * otherwise the group is loaded and its publish UUID is used. Returns -1 when no group or
     * draft is found, or on any error.
     */
    public static Integer checkUserEditing(String publishUUID, Integer pGroupId)
    {
        logger.debug("Entering checkTabExistsEditable()");

        PersonFavouriteManager pfm = new PersonFavouriteManager();
        DBAction      dba          = null;
        ReportGroupManager       rgm = new ReportGroupManager();
        ReportGroupBean             reportGroupBean = null;
		try
		{			
            dba = new DBAction();
			if (publishUUID != null)
			{
				reportGroupBean = rgm.selectDraftReportGroup(dba, publishUUID);
			}
			else
			{
            	reportGroupBean = rgm.selectReportGroup(dba, pGroupId);
            	if (reportGroupBean != null)
            	{
            		reportGroupBean = rgm.selectDraftReportGroup(dba, reportGroupBean.getPublishUUID());            		
            	}
            }
            
        	if(reportGroupBean != null)
                return reportGroupBean.getIpLastModifier();
            else
                return -1;            
		}
		catch(Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();
            ActionErrors ae = new ActionErrors();
			ae.add(org.apache.struts.action.ActionErrors.GLOBAL_MESSAGE,
                           new ActionError("error.process.save"));
		}
		finally
		{
			try {if (dba != null) dba.disconnect();}
			catch (Exception e) {logger.error(e);}
		}	
        logger.debug("checkTabExistsEditable() completed successfully");
        return -1;
    }
        
    /**
     * Same draft lookup as checkUserEditing but returns the bean itself. Returns null when nothing
     * is found or on error, and disconnects only a connection it opened.
     */
    public static ReportGroupBean getDraftTab(DBAction pDBA, String publishUUID, Integer pGroupId)
    {
        logger.debug("Entering getDraftTab()");
        DBAction      dba          = pDBA;
        boolean      localDBA     = (pDBA == null);

        ReportGroupManager       rgm = new ReportGroupManager();
        ReportGroupBean             reportGroupBean = null;
		try
		{			
			if (localDBA) dba = new DBAction();

			if (publishUUID != null)
			{
				reportGroupBean = rgm.selectDraftReportGroup(dba, publishUUID);
			}
			else
			{
            	reportGroupBean = rgm.selectReportGroup(dba, pGroupId);
            	if (reportGroupBean != null)
            	{
            		reportGroupBean = rgm.selectDraftReportGroup(dba, reportGroupBean.getPublishUUID());            		
            	}
            }
		}
		catch(Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();
            ActionErrors ae = new ActionErrors();
			ae.add(org.apache.struts.action.ActionErrors.GLOBAL_MESSAGE,
                           new ActionError("error.process.save"));
		}
		finally
		{
			try {if (localDBA && dba != null) dba.disconnect();}
			catch (Exception e) {logger.error(e);}
		}	
        logger.debug("getDraftTab() completed successfully");
        return reportGroupBean;
    }

    /**
     * Makes the session user the last modifier of a DRAFT tab and its SUBTAB children and moves
     * the previous modifier's REPORTDASHBOARD favourites for the tab to the new owner. pDraftTab
     * must not be null: the status check runs outside the try. Errors are logged and not returned.
     */
    public static void takeDraftTabOwnership(SessionBean pSessionBean, ReportGroupBean pDraftTab)
    {
        logger.debug("Entering takeDraftTabOwnership()");
 				// Just taking ownership of the reportgroup
				if (!"DRAFT".equals(pDraftTab.getStatusCode()))
				{

					return;
				}
				DBAction      dba          = null;
				ReportGroupManager       rgm = new ReportGroupManager();
				PersonFavouriteManager   pfm = new PersonFavouriteManager();
				ReportGroupEntityManager rgem = new ReportGroupEntityManager();
				try
				{
					dba = new DBAction();
					// Read before the modifier is overwritten; it is the key for finding the
					// favourites to move.
					Integer oldPerson = pDraftTab.getIpLastModifier();
					
					// One GMT instant is shared by the tab and every subtab so they all carry the
					// same modified time.
					GregorianCalendar now = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
					pDraftTab.setIpLastModifier(pSessionBean.getPrsnBean().getIpPerson());
					pDraftTab.setLastModifiedGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(now));
					rgm.updateReportGroup(dba, pDraftTab);
					ArrayList reportGroupEntityList = rgem.selectReportGroupEntitys(dba, pDraftTab.getGroupId(), "SUBTAB");
					for (Iterator iterator = reportGroupEntityList.iterator(); iterator.hasNext();)
					{
						ReportGroupEntityBean entityBean = (ReportGroupEntityBean) iterator.next();
                        ReportGroupBean subtab = rgm.selectReportGroup(dba, entityBean.getEntityId());
                        subtab.setIpLastModifier(pSessionBean.getPrsnBean().getIpPerson());
                        subtab.setLastModifiedGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(now));
                        rgm.updateReportGroup(dba, subtab);
					}										
					PersonFavouriteBean pfb = new PersonFavouriteBean();
					pfb.setIpPerson(oldPerson);
					pfb.setContentTypeCode("REPORTGROUP");	
					pfb.setContentId(pDraftTab.getGroupId());
					pfb.setFavouriteTypeCode("REPORTDASHBOARD");
					// Matches favourites of the previous modifier only, so favourites other people
					// hold on this tab stay with them.
					ArrayList<PersonFavouriteBean> favouritesToMove = pfm.selectPersonFavourites(dba, pfb);
					// Change ownership of each favourite by deleting it and inserting a copy for the new owner
					for (PersonFavouriteBean oldPfb : favouritesToMove) 
					{
						pfm.deletePersonFavourite(dba, oldPfb);
						PersonFavouriteBean newPfb = oldPfb.duplicate();
						newPfb.setIpPerson(pSessionBean.getPrsnBean().getIpPerson());
						pfm.insertPersonFavourite(dba, newPfb);
					}	
					// The commit is reached only when every update, delete and insert above has
					// succeeded.
					dba.commit();
				}
				catch(Exception e)
				{
					logger.error("Error: " + e);
					e.printStackTrace();
					ActionErrors ae = new ActionErrors();
					ae.add(org.apache.struts.action.ActionErrors.GLOBAL_MESSAGE,
							   new ActionError("error.process.save"));
				}
				finally
				{
					try {if (dba != null) dba.disconnect();}
					catch (Exception e) {logger.error(e);}
				}	
		        logger.debug("takeDraftTabOwnership() completed successfully");
    }


    /**
     * Sets the current tab and its subtabs to OPEN. When the tab replaces a parent, the parent and
     * the subtabs' parents are ARCHIVED and favourites and group dashboards move to the new tab
     * id. Returns null on success or a generic save error.
     */
    public static ActionErrors activateTab(MIForm pMIForm, SessionBean pSessionBean) 
    {
        DBAction         dba = null;
        ReportGroupManager        rgm = null;
        ReportGroupEntityManager rgem = null;
        PersonFavouriteManager    pfm = null;
        TextEntityManager         tem = null;

        logger.debug("Entering activateTab()");        
        // Becomes 1 only when the tab has no publish timestamp yet, which selects DASHPUBLISH
        // instead of DASHACTIVATE for the event.
        int publishFlag = 0;
        try
        { 

        	ReportGroupBean parentTab = null;
        	dba = new DBAction();
        	rgm = new ReportGroupManager();
        	pfm = new PersonFavouriteManager();
        	rgem = new ReportGroupEntityManager();
        	tem = new TextEntityManager();
        	
			// Change the status to Active
			GregorianCalendar now = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
			DashboardTabForm dtf = pMIForm.getCurrentTab();
        	ReportGroupBean rgb = dtf.getRgb();
        	// A null or zero parent group id means this tab replaces nothing, and every archive
        	// and favourite-switch step below is skipped.
        	if (rgb.getParentGroupId() != null && !Const.ZERO.equals(rgb.getParentGroupId()))
        	{
        		parentTab = rgm.selectReportGroup(dba, rgb.getParentGroupId());
        	}
        	// Mark the translation as changed, or else carry over the parent's translation status
        	if ("changed".equals(pMIForm.getTranslationChangedStatus()))
        	{
        		rgb.setTranslationStatusCode("CHANGED");
        	}
        	else if (parentTab != null)
        	{
        		rgb.setTranslationStatusCode(parentTab.getTranslationStatusCode());
        		rgb.setTranslationTimestamp(parentTab.getTranslationTimestamp());
        	}
 			// Computed once so the tab and all its subtabs get the same modified time.
 			BigDecimal modifiedDateTime = i4DateTime.getAsYYMMDDhhmmss(now);
			rgb.setStatusCode("OPEN");
        	rgb.setLastModifiedGMTDateTime(modifiedDateTime);
        	rgb.setIpLastModifier(pMIForm.getIpPerson());
			if (rgb.getPublishTimestamp() == null)
			{
				publishFlag = 1;
				rgb.setPublishTimestamp(new Timestamp(System.currentTimeMillis())); 
			}
        	rgm.updateReportGroup(dba, rgb);
        	
        	// Mark all of the subtabs as active also.
	        for (ReportGroupBean childTab : dtf.getSubtabMapAsList()) 
	        {
	        	childTab.setStatusCode("OPEN");
	        	childTab.setLastModifiedGMTDateTime(modifiedDateTime);
	        	childTab.setIpLastModifier(pMIForm.getIpPerson());
	        	if (childTab.getPublishTimestamp() == null)
	        		childTab.setPublishTimestamp(new Timestamp(System.currentTimeMillis())); 
	        	rgm.updateReportGroup(dba, childTab);
				// Subtabs without a parent id have no comment source to update.
				if(childTab.getParentGroupId() != null)
	        	   tem.updateCommentSourceId(dba, childTab.getParentGroupId(), childTab.getGroupId(), ActivityCommentModel.SourceTypeCode.DISCUSSION_DASHBOARD.toString());
			}

	        if (parentTab != null)
	        {
	        	// Set the replaced tab to be archived.  
				parentTab.setStatusCode("ARCHIVED");
				parentTab.setLastModifiedGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(now));
	        	parentTab.setIpLastModifier(pMIForm.getIpPerson());
				rgm.updateReportGroup(dba, parentTab);
				
	        	// Switch the person Favourites - best done on the MIForm to keep list in sync
		        for (int i = pMIForm.getTabList().size() - 1; i >= 0; i--) 
		        {
					dtf = pMIForm.getTabList().get(i);
					// If this is the favourite for this tab 
					if (dtf.getRgb().getGroupId().equals(parentTab.getGroupId()) && dtf.getPfb() != null)
					{
						// Remove the old favourite
						pfm.deletePersonFavourite(dba, dtf.getPfb());
						// Shift the sequence across on the person's favourites
						pfm.updatePersonFavourites(dba, "REPORTGROUP", rgb.getGroupId(), null, true, dtf.getPfb().getSequenceNumber());
						pMIForm.getTabList().remove(i);		
						// Trigger the dashboard to reload
						pMIForm.setReloadDashboard(true);
					}
		        }
				
	        	// Mark all of the subtabs' parents as Archived also ( The tab's subtabs parents are the subtabs of the tab it replaced).
		        for (ReportGroupBean childTab : dtf.getSubtabMapAsList()) 
		        {
		        	// Subtabs with a null or zero parent had nothing replaced and are skipped.
		        	if (childTab.getParentGroupId() != null && !Const.ZERO.equals(childTab.getParentGroupId()))
		        	{
			        	ReportGroupBean parentSubtab = rgm.selectReportGroup(dba, childTab.getParentGroupId());
			        	parentSubtab.setStatusCode("ARCHIVED");
			        	parentSubtab.setLastModifiedGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(now));
			        	parentSubtab.setIpLastModifier(pMIForm.getIpPerson());
			        	rgm.updateReportGroup(dba, parentSubtab);
		        	}
				}
	        	        	
	        	// Any Person Favourites on the Parent tab must be switched to the new tab
	        	pfm.updatePersonFavourites(dba, "REPORTGROUP", parentTab.getGroupId(), rgb.getGroupId(), true);
				// Group dashboards that reference the archived tab id are updated to reference the
				// new tab id, matching the favourite switch above.
				rgem.updateGroupDashboards(dba, parentTab.getGroupId(), rgb.getGroupId());
			}

	        if ("ORGANISATION".equals(rgb.getOwnerTypeCode()))
	        {
				// Need to restore any deleted dashboard openings
				for (int i = 0; i < dtf.getEntityList().size(); i++)
				{
					ReportGroupEntityBean reportGroupEntityBean = (ReportGroupEntityBean) dtf.getEntityList().get(i);
					reportGroupEntityBean.setPortletStatusCode("RESTORED");
					// Only entities whose change stat is 1 are written; the reset stops a later
					// save from writing the same entity again.
					if (reportGroupEntityBean.getEBChangeStat() == 1)
					{
						rgem.updateReportGroupEntity(dba, reportGroupEntityBean);
						reportGroupEntityBean.resetEBChangeStat();
					}
				}
	        }
	        
        	Map params = new HashMap();
        	params.put("reportgroup", rgb.getGroupId());
		// The new tab's group id is passed in the params map and also as the last argument.
		MIReportProcess.createEvent(dba, "REPORT", publishFlag == 1 ? "DASHPUBLISH" : "DASHACTIVATE", params, pSessionBean.getPrsnBean().getIpPerson(),
					    rgb.getGroupId(), pSessionBean.getOrgBean().getIpOrg(), pSessionBean.getRemoteHost(), rgb.getGroupId());
	        
	        
    		// One commit covers the status changes, archiving, favourite moves and the event, so a
    		// failure anywhere leaves none of them committed.
    		dba.commit();
        }
		catch(Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();
            ActionErrors ae = new ActionErrors();
			ae.add(org.apache.struts.action.ActionErrors.GLOBAL_MESSAGE,
                           new ActionError("error.process.save"));
            return ae;
		}
		finally
		{
			try {if (dba != null) dba.disconnect();}
			catch (Exception e){logger.error(e);}
            
            // Explicitly remove the tab details from the dashboard definition cache
            DashboardDefinitionCache ddc = DashboardDefinitionCache.getInstance();
            // Runs in finally, so both the tab and the tab it replaced are evicted from the cache
            // even when activation failed.
            ddc.removeDashboardDefinition(pMIForm.getCurrentTab().getRgb().getGroupId());
            ddc.removeDashboardDefinition(pMIForm.getCurrentTab().getRgb().getParentGroupId());

		}	
        
        logger.debug("activateTab() completed successfully");
        return null;
    }

    
    /**
     * Swaps the current tab with the nearest visible tab to its left, then renumbers favourites
     * from 1 in list order. Example: [A, hidden H, B] with B current becomes [B, H, A], and the
     * favourites get 1, 2, 3 in that order. Returns null without touching the database when there
     * is no current tab, it is not in the list, or no visible tab lies to its left.
     */
    public static ActionErrors moveTabLeft(MIForm pMIForm, SessionBean pSessionBean)
    {
        DBAction         dba = null;
        logger.debug("Entering moveTabLeft()");
        try
        {
            DashboardTabForm thisTab = pMIForm.getCurrentTab();
            if (thisTab == null) return null;
            ReportGroupBean thisReportGroupBean = thisTab.getRgb();
            int currentPosition = -1;
            for (int i = 0; i < pMIForm.getTabList().size(); i++)
            {
                ReportGroupBean reportGroupBean = pMIForm.getTabList().get(i).getRgb();
                if (thisReportGroupBean.getGroupId().equals(reportGroupBean.getGroupId()))
                {
                    currentPosition = i;
                    break;
                }                    
            }
            if (currentPosition < 0) return null;
            
            int newPositionToMoveTo = -1;
            for (int i = currentPosition - 1; i >= 0; i--)
            {
                DashboardTabForm dTabForm = pMIForm.getTabList().get(i);
                if (!dTabForm.isHidden())
                {
                   newPositionToMoveTo = i;
                   break;
                }
            }
            if (newPositionToMoveTo < 0) return null;
            
            // Opened only once a move is certain, so the no-op exits need no connection.
            dba = new DBAction();
            
            pMIForm.getTabList().set(currentPosition, pMIForm.getTabList().get(newPositionToMoveTo));
            pMIForm.getTabList().set(newPositionToMoveTo, thisTab);

            for (int i = 0; i < pMIForm.getTabList().size(); i++) 
            { 
                // Assign the favourite details of this new position into the person favourites object
                DashboardTabForm dTabForm = pMIForm.getTabList().get(i);
                PersonFavouriteBean personFavourite = dTabForm.getPfb();
                if (personFavourite != null)
                {
    	            // Sequences are 1-based: the tab at index 0 gets 1. Tabs without a favourite
    	            // still use up their index.
    	            personFavourite.setSequenceNumber(new Integer(i + 1));
    	            
    	            ActionErrors ae = MIReportProcess.savePersonFavourite(dba, personFavourite, pSessionBean);
    	            // Returns before the commit; the in-memory swap has already been applied to
    	            // the tab list.
    	            if (ae != null) return ae;	            
                }
            }
            dba.commit();                
		}
		catch(Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();
            ActionErrors ae = new ActionErrors();
			ae.add(org.apache.struts.action.ActionErrors.GLOBAL_MESSAGE,
                           new ActionError("error.process.load"));
            return ae;
		}
		finally
		{
			try {if (dba != null) dba.disconnect();}
			catch (Exception e) {logger.error(e);}
		}	
        
        logger.debug("moveTabLeft() completed successfully");
        return null;
	 }   
    
    /**
     * Mirror of moveTabLeft: swaps with the nearest visible tab to the right and renumbers
     * favourites from 1. Returns null without any database work when no move is possible.
     */
    public static ActionErrors moveTabRight(MIForm pMIForm, SessionBean pSessionBean)
    {
        DBAction         dba = null;
        logger.debug("Entering moveTabRight()");
        try
        {
            DashboardTabForm thisTab = pMIForm.getCurrentTab();
            if (thisTab == null) return null;
            
            int currentPosition = -1;
            for (int i = 0; i < pMIForm.getTabList().size(); i++)
            {
            	DashboardTabForm dTabForm = pMIForm.getTabList().get(i);                
                if (thisTab.getRgb().getGroupId().equals(dTabForm.getRgb().getGroupId()))
                {
                    currentPosition = i;
                    break;
                }                    
            }
            if (currentPosition < 0) return null;
            
            int newPositionToMoveTo = -1;
            for (int i = currentPosition + 1; i < pMIForm.getTabList().size(); i++)
            {
                DashboardTabForm dTabForm = pMIForm.getTabList().get(i);
                if (!dTabForm.isHidden())
                {
	                newPositionToMoveTo = i;
	                break;
                }
            }
            if (newPositionToMoveTo < 0) return null;
            
            dba = new DBAction();
            pMIForm.getTabList().set(currentPosition, pMIForm.getTabList().get(newPositionToMoveTo));
            pMIForm.getTabList().set(newPositionToMoveTo, thisTab);

            for (int i = 0; i < pMIForm.getTabList().size(); i++) 
            { 
                // Assign the favourite details of this new position into the person favourites object
                DashboardTabForm dTabForm = pMIForm.getTabList().get(i);
                PersonFavouriteBean personFavourite = dTabForm.getPfb();
                if (personFavourite != null)
                {
    	            personFavourite.setSequenceNumber(new Integer(i + 1));
    	            
    	            ActionErrors ae = MIReportProcess.savePersonFavourite(dba, personFavourite, pSessionBean);
    	            if (ae != null) return ae;	            
                }
            }
            dba.commit();                
		}
		catch(Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();
            ActionErrors ae = new ActionErrors();
			ae.add(org.apache.struts.action.ActionErrors.GLOBAL_MESSAGE,
                           new ActionError("error.process.load"));
            return ae;
		}
		finally
		{
			try {if (dba != null) dba.disconnect();}
			catch (Exception e) {logger.error(e);}
		}	
        
        logger.debug("moveTabLeft() completed successfully");
        return null;
	 }   
    
    
    /**
     * Adds a REPORTDASHBOARD favourite for the group after the person's highest sequence number.
     * Example: existing sequences 1 and 4 give 5; no existing favourites give 1. If the group is
     * already a favourite, nothing is inserted.
     */
    public static ActionErrors addFavourite(Integer pPersonId, Integer pGroupId, String pCreateBy)
    {
        DBAction         dba = null;

        logger.debug("Entering addFavourite()");
        try
        {
        	dba = new DBAction();
			
            // Fetch list of personFavourites for new user to see what sequences they have used, then use next one up.
            PersonFavouriteManager pfm = new PersonFavouriteManager();
            PersonFavouriteBean pfbToLookFor = new PersonFavouriteBean();
            pfbToLookFor.setIpPerson(pPersonId);
            pfbToLookFor.setContentTypeCode("REPORTGROUP");
            pfbToLookFor.setFavouriteTypeCode("REPORTDASHBOARD");
            ArrayList pfbList = pfm.selectPersonFavourites(dba, pfbToLookFor);
            
            int highestSequenceNumber = 0;
            
            boolean foundExisting = false ;
            
            for (Iterator iterator = pfbList.iterator(); iterator.hasNext();)
            {
                PersonFavouriteBean pfb = (PersonFavouriteBean) iterator.next();
                
                if (pfb.getContentId().equals(pGroupId))
                {
                	// Stops the scan early; the highest sequence is then incomplete, but it is not
                	// used because no insert follows.
                	foundExisting = true;
                	break;
                }
                
                // Favourites with a null sequence number are ignored when picking the next number.
                if (pfb.getSequenceNumber() != null && pfb.getSequenceNumber().intValue() > highestSequenceNumber)
                {
                    highestSequenceNumber = pfb.getSequenceNumber().intValue();
                }
            }
            
            if (!foundExisting)
	        {
	            PersonFavouriteBean personFavourite = new PersonFavouriteBean();
	            personFavourite.setIpPerson(pPersonId);
	            personFavourite.setContentTypeCode("REPORTGROUP");
	            personFavourite.setContentId(pGroupId);
	            personFavourite.setStartDate(i4DateTime.getCurrentDate("GMT"));
	            personFavourite.setStartTimestamp(new Timestamp(System.currentTimeMillis()));
	            personFavourite.setCreateByCode(pCreateBy);
	            personFavourite.setFavouriteTypeCode("REPORTDASHBOARD");
	            personFavourite.setSequenceNumber(new Integer(highestSequenceNumber + 1));
	            
	            pfm.insertPersonFavourite(dba, personFavourite);
	        }
            dba.commit();                
		}
		catch(Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();
            ActionErrors ae = new ActionErrors();
			ae.add(org.apache.struts.action.ActionErrors.GLOBAL_MESSAGE,
                           new ActionError("error.process.save"));
            return ae;
		}
		finally
		{
			try {if (dba != null) dba.disconnect();}
			catch (Exception e) {logger.error(e);}
		}	
        
        logger.debug("addFavourite() completed successfully");
        return null;
	 }   


}
