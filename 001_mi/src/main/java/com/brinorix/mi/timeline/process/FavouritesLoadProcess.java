/*
 * Builds the favourites lists shown on a timeline form for the subject person whose timeline is
 * open. The static entry point creates a single-use instance holding the form, the session and a
 * per-call cache of group-membership results, then runs loadItems over one DBAction that is
 * disconnected in a finally block. Stored FAVOURITE rows become report, report-bookmark or
 * storyboard items only when the form's report or storyboard maps already hold the matching bean;
 * bookmarks must also pass an access check. On the viewer's own profile, up to five non-draft,
 * not-yet-favourited items from those maps are also collected, newest by publish date.
 */
package com.brinorix.mi.timeline.process;

import com.brinorix.data.AccessLevelBean;
import com.brinorix.data.SessionBean;
import com.brinorix.ip.data.AccessGroupFlatBean;
import com.brinorix.ip.data.PersonFavouriteBean;
import com.brinorix.ip.manager.AccessGroupFlatManager;
import com.brinorix.ip.manager.PersonFavouriteManager;
import com.brinorix.manager.AccessLevelManager;
import com.brinorix.mi.content.ContentItem;
import com.brinorix.mi.content.ContentItemComparator;
import com.brinorix.mi.content.ReportBookmarkItem;
import com.brinorix.mi.content.ReportItem;
import com.brinorix.mi.content.StoryboardItem;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportInstanceBean;
import com.brinorix.mi.data.StoryboardBean;
import com.brinorix.mi.manager.ReportInstanceManager;
import com.brinorix.mi.web.form.TimelineForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.DBAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;

public class FavouritesLoadProcess {

	private static final Logger log = Logger.getLogger(FavouritesLoadProcess.class);
	private static final String rcsVersion = "$Id: FavouritesLoadProcess.java,v 1.7 2014/08/15 06:50:21 alexk Exp $";

	/** Holds a reference to the timelineForm class. */
	private TimelineForm form = null;
	private SessionBean sessionBean = null;
	/**
	 * True when the timeline's subject is the viewing person; it decides whether favourites may be
	 * deleted and whether the new-items list is built.
	 */
	private boolean ownProfile = false;

	/**
	 * Maps "groupId|personId" keys to membership results; it lives only as long as one
	 * loadFavourites call because each call makes a fresh instance.
	 */
	private Map<String,Boolean> accessCache = null;

	/** Private Constructor. */
	private FavouritesLoadProcess(TimelineForm pform,SessionBean psessionBean) {
		this.form = pform;
		this.sessionBean = psessionBean;
		// Integer.equals on the subject person, so the form must already hold a non-null subject
		// person id.
		this.ownProfile = pform.getSubjectIpPerson().equals(pform.getIpPerson());
		this.accessCache = new HashMap<String,Boolean>();
	}

	/** Public static method used to access method. */
	public static void loadFavourites(TimelineForm pform,SessionBean psessionBean) throws ActionErrorsException {
		// A new instance per call keeps the form, session and accessCache from being shared
		// between requests.
		FavouritesLoadProcess processRef = new FavouritesLoadProcess(pform,psessionBean);
		processRef.loadItems();
	}

	private void loadItems() throws ActionErrorsException {

		DBAction dbAction = null;
		try {

			/** Instantiates the DBAction. */
			dbAction = new DBAction("Loading user favourites for timeline");

			/** Declare temporary variables. */
			List<PersonFavouriteBean> tmpList = null;

			tmpList = new PersonFavouriteManager().selectPersonFavourites(dbAction,this.form.getSubjectIpPerson(),null,null,false);

			List<ContentItem> itemList = new ArrayList<ContentItem>();
			// Used as a set of content ids already shown as favourites; key and value are the same
			// id.
			Map<String,String> favIdMap = new HashMap<String,String>(); //used to exclude favourites from the new items
			ContentItem itemObj = null;
			for (PersonFavouriteBean pfb: tmpList) {
				itemObj = this.toFavouriteItem(dbAction, pfb);
				if (itemObj != null) {
					itemList.add(itemObj);
					favIdMap.put(itemObj.getContentId(), itemObj.getContentId());
				}
			}

			List<ContentItem> newItemsList = null;
			List<ContentItem> suggestedItemList = null;
			if (this.ownProfile) {
				// Report headers and storyboards are mixed in one Object list, so toContentItem
				// picks the item type with instanceof and returns null for anything else, which is
				// skipped.
				List<Object> tmpObjList = new ArrayList<Object>(this.form.getReportMap().values());
				tmpObjList.addAll(this.form.getStoryboardMap().values());

				newItemsList = new ArrayList<ContentItem>();
				Map<String,ContentItem> tmpItemMap = new HashMap<String,ContentItem>();
				for(Object tObj: tmpObjList) {
					itemObj = this.toContentItem(dbAction, tObj);
					if (itemObj == null) {
						continue;
					}

					// Drafts are left out, and so is any content already in the favourites list,
					// so an item never appears in both lists.
					if (itemObj.isDraft() || favIdMap.containsKey(itemObj.getContentId())) {
						continue;
					}

					newItemsList.add(itemObj);
					tmpItemMap.put(itemObj.getContentId(),itemObj);
				}

				ContentItemComparator comp = new ContentItemComparator("PUBLISHDATE",this.sessionBean);
				Collections.sort(newItemsList,comp);

				// Keeps the first five after sorting, e.g. 8 candidates leave indices 0 to 4; the
				// sublist is copied into a new ArrayList so the form does not hold a view of the
				// longer list.
				if (newItemsList.size() > 5) {
					newItemsList = new ArrayList<ContentItem>(newItemsList.subList(0, 5));
				}
			}

			// When the viewer is not on their own profile, newItemsList is still null here and the
			// form receives null.
			this.form.setFavouriteItemList(itemList);
			this.form.setFavouriteNewItemList(newItemsList);
			this.form.setFavouriteSuggestItemList(suggestedItemList);

		}catch(ActionErrorsException e) {
			// An ActionErrorsException keeps its own errors for the caller; any other exception is
			// logged and replaced by a generic error.process.load error.
			throw e;
		}catch(Exception e){
			// Represents standard error.
			log.error("Error: " + e, e);
			throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE",new ActionError("error.process.load"));
		}finally{
			// A failure while disconnecting is only logged, so it cannot replace the result or the
			// exception already on its way out.
			try{
				if(dbAction != null){ dbAction.disconnect(); }
			}catch(Exception le){
				log.error(le, le);
			}
		}
	}

	private ReportInstanceBean loadReportInstance(DBAction dbAction, Integer reportInstanceId) throws Exception {
		return new ReportInstanceManager().selectReportInstance(dbAction, reportInstanceId);
	}

	/**
	 * The subject must have access; when the viewer is someone else, the viewer must have access
	 * too, so a bookmark on another person's timeline shows only if both can see the report
	 * instance.
	 */
	private boolean canViewReport(DBAction dbAction, ReportInstanceBean riBean) throws Exception {
		//Is the report shared with the subject person
		if (!this.hasReportAccess(dbAction, riBean,this.form.getSubjectIpPerson())) {
			return false;
		}

		if (!this.form.getSubjectIpPerson().equals(this.form.getIpPerson()) && !this.hasReportAccess(dbAction, riBean,this.form.getIpPerson())) {
			return false;
		}

		return true;
	}

	@SuppressWarnings("unchecked")
	private boolean hasReportAccess(DBAction dbAction, ReportInstanceBean riBean, Integer ipPerson) throws Exception {
		// ORGANISATION reports are open to everyone, so no access rows are queried.
		if("ORGANISATION".equals(riBean.getRequestTypeCode())){
			return true;
		}

		//is the Subject a member (directly or indirectly) of any of the access entries
		List<AccessLevelBean> tmpList = new AccessLevelManager().selectAccessLevels(dbAction, riBean.getReportInstanceId(), riBean.getReportStatusCode());
		for(AccessLevelBean alBeanObj : tmpList) {
			if("PERSON".equals(alBeanObj.getAccessSubjectCode())) {
				if (ipPerson.equals(alBeanObj.getAccessGroupId())) {
					return true;
				}
			}else if("GROUP".equals(alBeanObj.getAccessSubjectCode())) {
				if (this.isInAccessGroup(dbAction, alBeanObj.getAccessGroupId(), ipPerson)) {
					return true;
				}
			}
		}

		return false;
	}

	private boolean isInAccessGroup(DBAction dbAction, Integer accessGroupId, Integer ipPerson) throws Exception {
		// Key example: group 12 and person 345 give "12|345", so repeated checks for the same pair
		// across several bookmarks hit the cache.
		String key = accessGroupId + "|" + ipPerson;
		Boolean value = this.accessCache.get(key);
		if (value == null) {
			AccessGroupFlatManager aggManager = new AccessGroupFlatManager();
			AccessGroupFlatBean aggBean = aggManager.selectAccessGroupFlat(dbAction, new AccessGroupFlatBean(accessGroupId,ipPerson));
			// Membership means a flat-group row exists; false is cached as well, so a negative
			// result is not queried again.
			value = aggBean != null;
			this.accessCache.put(key, value);
		}

		return value;
	}

	private ContentItem toFavouriteItem(DBAction dbAction, PersonFavouriteBean pfrb) throws Exception {
		// Rows with any favourite type other than FAVOURITE are ignored.
		if (!"FAVOURITE".equals(pfrb.getFavouriteTypeCode())) {
			return null;
		}

		if ("REPORT".equals(pfrb.getContentTypeCode())) {
			// Reports are resolved only from the form's report map, with no database read; a
			// favourite whose report is not in the map is dropped.
			ReportHeaderBean rhb = this.form.getReportMap().get(pfrb.getContentId());
			if (rhb == null) {
				return null;
			}

			ReportItem ri = new ReportItem();
			ri.setRhb(rhb);

			ri.setUserFavourite(true);
			// Favourites can be removed only when the viewer is looking at their own profile.
			ri.setUserCanDelete(this.ownProfile);

			return ri;
		} else if ("REPORTBOOKMARK".equals(pfrb.getContentTypeCode())) {
			// For a bookmark the content id is a report instance id: the instance is read,
			// access-checked, and its report id then finds the header in the form's map.
			ReportInstanceBean riBean = this.loadReportInstance(dbAction, pfrb.getContentId());
			if (riBean == null) {
				return null;
			}

			if (!this.canViewReport(dbAction, riBean)) {
				return null;
			}

			ReportHeaderBean rhb = this.form.getReportMap().get(riBean.getReportId());
			if (rhb == null) {
				return null;
			}

			ReportBookmarkItem rbi = new ReportBookmarkItem();
			rbi.setRhb(rhb);
			rbi.setRib(riBean);

			rbi.setUserFavourite(true);
			rbi.setUserCanDelete(this.ownProfile);

			return rbi;
		} else if ("STORYBOARD".equals(pfrb.getContentTypeCode())) {
			StoryboardBean sb = this.form.getStoryboardMap().get(pfrb.getContentId());
			if (sb == null) {
				return null;
			}
			StoryboardItem storyboardItem = new StoryboardItem();
			storyboardItem.setSb(sb);

			storyboardItem.setUserFavourite(true);
			storyboardItem.setUserCanDelete(this.ownProfile);

			return storyboardItem;
		}

		// Unknown content type codes return null and the caller skips them.
		return null;
	}

	private ContentItem toContentItem(DBAction dbAction, Object conentObj) throws Exception {
		ContentItem item = null;
		if(conentObj instanceof ReportHeaderBean ) {
			ReportItem ri = new ReportItem();
			ri.setRhb((ReportHeaderBean) conentObj);
			item = ri;
		} else if(conentObj instanceof StoryboardBean ) {
			StoryboardItem si= new StoryboardItem();
			si.setSb((StoryboardBean) conentObj);
			item = si;
		} else {
			item = null;
		}

		return item;
	}

	private int getSortOrder(ContentItem si) throws Exception {
		int sortOrder = 0;
		return sortOrder;
	}

}
