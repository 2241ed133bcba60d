package com.brinorix.mi.timeline.process;

import com.brinorix.data.ScheduleWrapperBean;
import com.brinorix.data.SessionBean;
import com.brinorix.data.TaskScheduleBean;
import com.brinorix.ip.data.PersonFavouriteBean;
import com.brinorix.ip.manager.PersonFavouriteManager;
import com.brinorix.manager.TaskScheduleManager;
import com.brinorix.mi.data.ReportBroadcastBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportInstanceBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.data.StoryboardBean;
import com.brinorix.mi.manager.ReportBroadcastManager;
import com.brinorix.mi.manager.ReportInstanceManager;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.timeline.content.SubscriptionContentItem;
import com.brinorix.mi.timeline.content.report.ReportCommentSubscriptionItem;
import com.brinorix.mi.timeline.content.report.ReportSubscriptionItem;
import com.brinorix.mi.timeline.content.storyboard.StoryboardCommentSubscriptionItem;
import com.brinorix.mi.web.form.TimelineForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;

/**
 * Process to load list of subscription items for the user. Subscription items may be
 * for comment subscriptions, or report broadcasts.
 */
public class SubscriptionLoadProcess {

	private static final Logger log = Logger.getLogger(SubscriptionLoadProcess.class);
  private static final String revisionId = "$Id: SubscriptionLoadProcess.java,v 1.2 2013/03/01 00:03:38 asmith Exp $";

	/**
	 * Each call builds a new instance around the form passed in.
	 */
	private TimelineForm form = null;

	/**
	 * @param form Timeline form, with data to use for loading subscriptions
	 * @throws ActionErrorsException If any error encountered
	 */
	public static void loadSubscriptions(TimelineForm form) throws ActionErrorsException {
		SubscriptionLoadProcess process = new SubscriptionLoadProcess(form);
		
		process.loadItems();
	}// loadSubscriptions()
	
	/**
	 * Constructor
	 * @param form Timeline form
	 */
	private SubscriptionLoadProcess(TimelineForm form) {
		this.form = form;
	}

	/**
	 * Load list of subscription items for the user. Note that selected reports and 
	 * storyboards must be loaded into form before calling this method.
	 * 
	 * @throws ActionErrorsException If any error encountered
	 */
	private void loadItems() throws ActionErrorsException {
	  DBAction dbAction = null;
	  
		try {
			dbAction = new DBAction("Loading user subscriptions for timeline");
			
			// Get any comment subscriptions - reports and storyboards
			PersonFavouriteManager pfaMgr = new PersonFavouriteManager();
			// Only comment-subscription favourites of the subject person are fetched.
			List<PersonFavouriteBean> listFavItems = pfaMgr.selectPersonFavourites(dbAction, null, null, "COMMENTSUBSCRIBE", null, form.getSubjectIpPerson());
			
			SubscriptionContentItem relatedItem = null;
			List<SubscriptionContentItem> listAllItems = new ArrayList<SubscriptionContentItem>();

			for (PersonFavouriteBean pfb : listFavItems) {
			  relatedItem = toFavouriteItem(pfb);
			  if (relatedItem != null) {
			    listAllItems.add(relatedItem);
			  }
			}// for items
			
			// Get any report broadcasts
			ReportBroadcastManager rbmMgr = new ReportBroadcastManager();
			List<ReportBroadcastBean> listBroadcasts = rbmMgr.selectUserSubscriptions(dbAction, form.getSubjectIpPerson());
			
			for (ReportBroadcastBean rbb : listBroadcasts) {
			  relatedItem = toBroadcastItem(rbb);
			  if (relatedItem != null) {
			    listAllItems.add(relatedItem);
			  }
			}// for items
			
			// The list is replaced, not appended to. Comment subscriptions come first, then
			// broadcasts, each in the order returned.
			form.setSubscriptionItemList(listAllItems);
		} catch (ActionErrorsException aee) {
		  throw aee;
		} catch (Exception e) {
			log.error("Error: " + e, e);
			throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", 
			    new ActionError("error.process.load"));
		} finally {
			try {
				if (dbAction != null) {
					dbAction.disconnect();
				}
			} catch (Exception e) {
				log.error(e, e);
			}
		}// finally
	}// loadItems()
	

  /**
   * Turn a comment subscription favourite record into a content item. The 
   * related content item (ReportHeaderBean or StoryboardBean) should have been 
   * set on the form.
   * 
   * @param pfb Favourite record
   * 
	 * @return Subscription item, or null to ignore and not add to list
   * @throws Exception If any error encountered
   */
  private SubscriptionContentItem toFavouriteItem(PersonFavouriteBean pfb) throws Exception {
    SubscriptionContentItem sci = null;
    
    // Favourites of any other type, or with content other than REPORT or STORYBOARD, yield null
    // and are skipped.
    if ("COMMENTSUBSCRIBE".equals(pfb.getFavouriteTypeCode())) {
      if ("REPORT".equals(pfb.getContentTypeCode())) {
        ReportHeaderBean rhb = form.getReportMap().get(pfb.getContentId());
        if (rhb != null) {
          sci = new ReportCommentSubscriptionItem(rhb, pfb);
        }
      } else if ("STORYBOARD".equals(pfb.getContentTypeCode())) {
        StoryboardBean sb = form.getStoryboardMap().get(pfb.getContentId());
        if (sb != null) {
          sci = new StoryboardCommentSubscriptionItem(sb, pfb);
        }
      }
    }// if favourite type
    
    return sci;
  }// toFavouriteItem()

  /**
   * Turn a report broadcast record into a content item. The 
   * related content item (ReportHeaderBean) should have been 
   * set on the form.
   * 
   * @param rbb Broadcast record
   * 
	 * @return Subscription item, or null to ignore and not add to list
   * @throws Exception If any error encountered
   */
  private SubscriptionContentItem toBroadcastItem(ReportBroadcastBean rbb) throws Exception {
    SubscriptionContentItem sci = null;
    
    // Only SUBSCRIBE broadcasts become items. Other request types are skipped.
    if ("SUBSCRIBE".equals(rbb.getRequestTypeCode())) {
      ReportHeaderBean rhb = form.getReportMap().get(rbb.getReportId());
      if (rhb != null) {
        sci = new ReportSubscriptionItem(rhb, rbb);
      }      
    }// if just a subscription
    
    return sci;
  }// toBroadcastItem()
  
  /**
   * Load items needed for editing or cancelling a report subscription.
   * 
   * @param form - TimelineForm
   * @param sessionBean - SessionBean
   * @param rsi - ReportSubscriptionItem
   * 
   * @throws ActionErrorsException If any error encountered
   */
  public static void setupSubscription(TimelineForm form, SessionBean sessionBean, ReportSubscriptionItem rsi) throws ActionErrorsException {
		DBAction dbAction = null;
		
		log.debug("Entering setupSubscription()");
		
		try { 
			dbAction = new DBAction();
			
			TaskScheduleManager tsMgr = new TaskScheduleManager();
			ReportInstanceManager rinMgr = new ReportInstanceManager();
			
			// Load the report
			ReportWrapperBean rwb = MIReportProcess.loadReport(dbAction, rsi.getRhb().getReportId());

			ReportBroadcastBean rbb = rsi.getRbb();
			
			// Having no schedule is treated as an error. The exception ends up as the generic load
			// error.
			ArrayList schedules = tsMgr.selectTaskSchedules(dbAction, "BROADCAST", "BROADCASTID", rbb.getBroadcastId());
      if (schedules.size() == 0) {
        throw new Exception("Missing TaskSchedule record");
      }
      
      // When several schedules exist, only the first is used.
      ScheduleWrapperBean sched = new ScheduleWrapperBean((TaskScheduleBean) schedules.get(0));

      ReportInstanceBean rinb = null;
      // Null and Const.ZERO both mean no data filter. A filter id whose instance no longer exists
      // is cleared, and the bookmark set on the form is then null.
      if (rbb.getDataFilterId() != null && !Const.ZERO.equals(rbb.getDataFilterId())) {
        rinb = rinMgr.selectReportInstance(dbAction, rbb.getDataFilterId());
        if (rinb == null) {
          // Filter record no longer in place, reset data filter to none
          rbb.setDataFilterId(null);
        }
      }
      
      form.setRwb(rwb);
      form.setSubRbb(rbb);
      form.setSubSchedule(sched);
      form.setSubBookmark(rinb);
		} catch (ActionErrorsException aee) {
		  // Specific errors pass through unchanged. Anything else becomes error.process.load.
		  throw aee;
		} catch (Exception e) {
			log.error("Error: " + e, e);
			throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", 
			    new ActionError("error.process.load"));
		} finally {
			try {
				if (dbAction != null) {
					dbAction.disconnect();
				}
			} catch (Exception e) {
				log.error(e, e);
			}
		}
		
		log.debug("setupSubscription() completed successfully");
  }

}// class SubscriptionLoadProcess
