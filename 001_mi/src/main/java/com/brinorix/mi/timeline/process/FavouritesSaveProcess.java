/*
 * Adds and removes one person's FAVOURITE row for a timeline content item. Both static methods
 * turn the item's runtime type into a content type code and id (report id, report instance id or
 * storyboard id), work in their own DBAction that is committed on success and disconnected in
 * finally, and return null on success or an ActionErrors holding error.process.save on failure.
 * addFavourite first looks for a matching row, so adding the same item twice inserts only one row.
 */
package com.brinorix.mi.timeline.process;

import com.brinorix.ip.data.PersonFavouriteBean;
import com.brinorix.ip.manager.PersonFavouriteManager;
import com.brinorix.mi.content.ContentItem;
import com.brinorix.mi.content.ReportBookmarkItem;
import com.brinorix.mi.content.ReportItem;
import com.brinorix.mi.content.StoryboardItem;
import com.brinorix.util.DBAction;

import java.sql.Date;
import java.sql.Timestamp;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

public class FavouritesSaveProcess {

	private static final String rcsVersion = "$Id: FavouritesSaveProcess.java,v 1.2 2013/05/07 00:56:45 samr Exp $";
	private static final Logger log = Logger.getLogger(FavouritesSaveProcess.class.getName());

	public static ActionErrors deleteFavourite(Integer ipPerson, ContentItem contentItem) {

		DBAction dbAction = null;
		log.debug("Entering deleteFavourite()");

		try {
			/** Instantiates the dbAction object. */
			dbAction = new DBAction();

			PersonFavouriteManager pfManager = new PersonFavouriteManager();

			String contentType = null;
			Integer contentTypeId = null;

			// An item of none of the three listed classes leaves contentType and contentTypeId
			// null, and those nulls are still passed to the delete.
			if (contentItem instanceof ReportItem) {
				contentType = "REPORT";
				contentTypeId = ((ReportItem)contentItem).getRhb().getReportId();
			} else if (contentItem instanceof ReportBookmarkItem) {
				contentType = "REPORTBOOKMARK";
				contentTypeId = ((ReportBookmarkItem)contentItem).getRib().getReportInstanceId();
			} else if (contentItem instanceof StoryboardItem) {
				contentType = "STORYBOARD";
				contentTypeId = ((StoryboardItem)contentItem).getSb().getStoryboardId();;
			}

			// The delete is matched on person, content type, content id and the FAVOURITE type
			// code, so rows with other favourite type codes for the same content are outside the
			// match.
			pfManager.deletePersonFavourite(dbAction, ipPerson, contentType, contentTypeId, "FAVOURITE");

			// Commit runs only if the delete returned normally; any exception skips it and goes to
			// the error branch.
			dbAction.commit();

		}catch(Exception e){
			// Represents standard error.
			log.error("Error: " + e, e);
			// Errors are returned rather than thrown, so callers must test the result for
			// non-null.
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE , new ActionError("error.process.save"));
			return errors;
		}finally{
			try {
				if (dbAction != null) { dbAction.disconnect(); }
			}catch(Exception fe){
				log.error(fe, fe);
			}
		}
		log.debug("deleteFavourite() completed successfully");

		return null;
	}

	public static ActionErrors addFavourite(Integer ipPerson, ContentItem contentItem) {

		DBAction dbAction = null;
		log.debug("Entering addFavourite()");

		try {
			/** Instantiates the dbAction object. */
			dbAction = new DBAction();

			PersonFavouriteManager pfManager = new PersonFavouriteManager();

			String contentType = null;
			Integer contentId = null;

			if (contentItem instanceof ReportItem) {
				contentType = "REPORT";
				contentId = ((ReportItem)contentItem).getRhb().getReportId();
			} else if (contentItem instanceof ReportBookmarkItem) {
				contentType = "REPORTBOOKMARK";
				contentId = ((ReportBookmarkItem)contentItem).getRib().getReportInstanceId();
			} else if (contentItem instanceof StoryboardItem) {
				contentType = "STORYBOARD";
				contentId = ((StoryboardItem)contentItem).getSb().getStoryboardId();;
			}

			// Any existing row for this person, content type, id and FAVOURITE code counts as a
			// duplicate, which keeps at most one favourite per person and item.
			boolean alreadyExists = pfManager.selectPersonFavourites(dbAction, contentType,contentId,"FAVOURITE",null,ipPerson,null).size() != 0;

			if (!alreadyExists) {
				PersonFavouriteBean pfBean = new PersonFavouriteBean();
				pfBean.setIpPerson(ipPerson);
				pfBean.setContentTypeCode(contentType);
				pfBean.setContentId(contentId);
				pfBean.setFavouriteTypeCode("FAVOURITE");
				// One clock reading feeds both the timestamp and the date so the two always agree.
				long currTime = System.currentTimeMillis();
				pfBean.setStartTimestamp(new Timestamp(currTime));
				pfBean.setStartDate(new Date(currTime));
				pfBean.setCreatorId(ipPerson);

				pfManager.insertPersonFavourite(dbAction, pfBean);
			}

			// Commit runs even when nothing was inserted because the favourite already existed.
			dbAction.commit();

		}catch(Exception e){
			// Represents standard error.
			log.error("Error: " + e, e);
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE , new ActionError("error.process.save"));
			return errors;
		}finally{
			try {
				if (dbAction != null) { dbAction.disconnect(); }
			}catch(Exception fe){
				log.error(fe, fe);
			}
		}
		log.debug("addFavourite() completed successfully");

		return null;
	}

}
