package com.brinorix.content.process;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

import com.brinorix.content.data.ContentTagBean;
import com.brinorix.content.manager.ContentTagManager;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.process.OrgRefCodeProcess;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.DBAction;
import com.brinorix.util.OrgCache;

/**
 * Tags of content: the tags of an organisation are its reference codes of type TAG; a tag is
 * attached to an item (report, dashboard, storyboard, source, person, ...) by a row of
 * ContentTag.
 * <p>
 * Each method takes a repository action: with one given the work is part of the caller's
 * transaction, with null the method uses (and commits) one of its own.
 */
public class ContentTagProcess {

	private static final Logger logger = Logger.getLogger(ContentTagProcess.class);

	/** reference code type of tags */
	public static final String TAG_TYPE = "TAG";

	private ContentTagProcess() {
	}

	/**
	 * Creates a tag of the organisation.
	 *
	 * @param description the name of the tag
	 * @return the code of the new tag
	 */
	public static String createTag(DBAction dba, Integer ipOrg, String description) throws ActionErrorsException {
		boolean own = (dba == null);
		DBAction action = dba;
		try {
			if (own) {
				action = new DBAction("Create tag");
			}
			String code = OrgRefCodeProcess.createOrgRefCode(action, ipOrg, null, TAG_TYPE, description.trim(), description.trim());
			if (own) {
				action.commit();
			}
			OrgCache.getInstance().refreshCache(action, OrgCache.CacheType.REFCODE);
			return code;
		} catch (Exception e) {
			logger.error("Unable to create tag " + description + ": " + e, e);
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"), e);
		} finally {
			if (own) {
				DBAction.safeDisconnect(action, logger);
			}
		}
	}

	/**
	 * Deletes tags of the organisation, and takes them off every item.
	 *
	 * @param tagCodes the codes of the tags
	 * @return null when done, else the errors
	 */
	public static ActionErrors deleteTags(DBAction dba, Integer ipOrg, String[] tagCodes) {
		boolean own = (dba == null);
		DBAction action = dba;
		try {
			if (own) {
				action = new DBAction("Delete tags");
			}
			for (int i = 0; i < tagCodes.length; i++) {
				ContentTagManager.deleteTagCode(action, ipOrg, tagCodes[i]);
				OrgRefCodeProcess.deleteOrgRefCode(action, ipOrg, TAG_TYPE, tagCodes[i]);
			}
			if (own) {
				action.commit();
			}
			OrgCache.getInstance().refreshCache(action, OrgCache.CacheType.REFCODE);
			return null;
		} catch (Exception e) {
			logger.error("Unable to delete tags: " + e, e);
			return errors("error.process.save");
		} finally {
			if (own) {
				DBAction.safeDisconnect(action, logger);
			}
		}
	}

	/**
	 * Takes every tag of the organisation off an item.
	 */
	public static void deleteContentTag(DBAction dba, Integer ipOrg, String entityTypeCode, Integer entityId) throws ActionErrorsException {
		boolean own = (dba == null);
		DBAction action = dba;
		try {
			if (own) {
				action = new DBAction("Delete content tags");
			}
			ContentTagManager.deleteContentTags(action, ipOrg, entityTypeCode, entityId);
			if (own) {
				action.commit();
			}
		} catch (Exception e) {
			logger.error("Unable to delete the tags of " + entityTypeCode + " " + entityId + ": " + e, e);
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"), e);
		} finally {
			if (own) {
				DBAction.safeDisconnect(action, logger);
			}
		}
	}

	/**
	 * Sets the tags of the organisation on an item: those it had are replaced by the ones given.
	 *
	 * @param tagCodes the codes of the tags
	 * @return null when done, else the errors
	 */
	public static ActionErrors updateTags(DBAction dba, Integer ipOrg, String entityTypeCode, Integer entityId, String[] tagCodes) {
		boolean own = (dba == null);
		DBAction action = dba;
		try {
			if (own) {
				action = new DBAction("Update tags");
			}
			ContentTagManager.deleteContentTags(action, ipOrg, entityTypeCode, entityId);
			if (tagCodes != null) {
				Set<String> done = new HashSet<String>();
				for (int i = 0; i < tagCodes.length; i++) {
					if (tagCodes[i] == null || !done.add(tagCodes[i])) {
						continue;
					}
					ContentTagBean tag = new ContentTagBean();
					tag.setIpOrg(ipOrg);
					tag.setEntityTypeCode(entityTypeCode);
					tag.setEntityId(entityId);
					tag.setTagCode(tagCodes[i]);
					ContentTagManager.insertContentTag(action, tag);
				}
			}
			if (own) {
				action.commit();
			}
			return null;
		} catch (Exception e) {
			logger.error("Unable to save the tags of " + entityTypeCode + " " + entityId + ": " + e, e);
			return errors("error.process.save");
		} finally {
			if (own) {
				DBAction.safeDisconnect(action, logger);
			}
		}
	}

	/**
	 * @return the tags of the organisation on an item
	 */
	public static ArrayList<ContentTagBean> selectTags(DBAction dba, Integer ipOrg, String entityTypeCode, Integer entityId) throws ActionErrorsException {
		boolean own = (dba == null);
		DBAction action = dba;
		try {
			if (own) {
				action = new DBAction("Load tags");
			}
			return ContentTagManager.selectContentTags(action, ipOrg, entityId, entityTypeCode);
		} catch (Exception e) {
			logger.error("Unable to load the tags of " + entityTypeCode + " " + entityId + ": " + e, e);
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"), e);
		} finally {
			if (own) {
				DBAction.safeDisconnect(action, logger);
			}
		}
	}

	/**
	 * @param ipOrg the organisation, or null for the tags of every organisation
	 * @return item id to its tags, for the items that have tags
	 */
	public static Map<Integer, List<ContentTagBean>> selectTags(DBAction dba, Integer ipOrg, String entityTypeCode, List<Integer> entityIds)
			throws ActionErrorsException {
		boolean own = (dba == null);
		DBAction action = dba;
		try {
			if (own) {
				action = new DBAction("Load tags");
			}
			Map<Integer, List<ContentTagBean>> map = new HashMap<Integer, List<ContentTagBean>>();
			for (ContentTagBean tag : ContentTagManager.selectContentTags(action, ipOrg, entityTypeCode, entityIds)) {
				List<ContentTagBean> list = map.get(tag.getEntityId());
				if (list == null) {
					list = new ArrayList<ContentTagBean>();
					map.put(tag.getEntityId(), list);
				}
				list.add(tag);
			}
			return map;
		} catch (Exception e) {
			logger.error("Unable to load the tags of " + entityTypeCode + " items: " + e, e);
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"), e);
		} finally {
			if (own) {
				DBAction.safeDisconnect(action, logger);
			}
		}
	}

	/**
	 * @param withPrimaryOrg true to add, for a client organisation, the tags in use in its
	 *            primary organisation
	 * @return the tags in use in the organisation, one for each item tagged
	 */
	public static ArrayList<ContentTagBean> selectAllTags(Integer ipOrg, boolean withPrimaryOrg) throws ActionErrorsException {
		DBAction action = null;
		try {
			action = new DBAction("Load tags");
			ArrayList<ContentTagBean> tags = ContentTagManager.selectAllContentTags(action, ipOrg);
			if (withPrimaryOrg) {
				Integer primary = OrgCache.getInstance().getPrimaryOrg(ipOrg);
				if (primary != null && !primary.equals(ipOrg)) {
					tags.addAll(ContentTagManager.selectAllContentTags(action, primary));
				}
			}
			return tags;
		} catch (Exception e) {
			logger.error("Unable to load the tags of organisation " + ipOrg + ": " + e, e);
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"), e);
		} finally {
			DBAction.safeDisconnect(action, logger);
		}
	}

	/**
	 * @return tag code to tag, for the tags on a data source
	 */
	public static SortedMap<String, RefCodeUtilBean> loadSourceTags(DBAction dba, ReportViewSourceBean source) throws ActionErrorsException {
		SortedMap<String, RefCodeUtilBean> map = new TreeMap<String, RefCodeUtilBean>();
		if (source == null || source.getSourceId() == null) {
			return map;
		}
		OrgCache cache = OrgCache.getInstance();
		for (ContentTagBean tag : selectTags(dba, source.getIpOrg(), "SOURCE", source.getSourceId())) {
			RefCodeUtilBean code = cache.getOrgRefCode(tag.getIpOrg(), TAG_TYPE, tag.getTagCode());
			if (code != null) {
				map.put(tag.getTagCode(), code);
			}
		}
		return map;
	}

	/**
	 * @param tagCodes the tags searched for
	 * @return the ids of the items of the organisation that carry every one of the tags; empty
	 *         when no tag is given
	 */
	public static Set<Integer> searchMatchingEntities(DBAction dba, Integer ipOrg, String entityTypeCode, String[] tagCodes) throws ActionErrorsException {
		Set<Integer> result = new HashSet<Integer>();
		if (tagCodes == null || tagCodes.length == 0) {
			return result;
		}
		boolean own = (dba == null);
		DBAction action = dba;
		try {
			if (own) {
				action = new DBAction("Search tags");
			}
			Map<Integer, Set<String>> tagsOf = new HashMap<Integer, Set<String>>();
			for (ContentTagBean tag : ContentTagManager.selectAllContentTags(action, ipOrg)) {
				if (!entityTypeCode.equals(tag.getEntityTypeCode())) {
					continue;
				}
				Set<String> codes = tagsOf.get(tag.getEntityId());
				if (codes == null) {
					codes = new HashSet<String>();
					tagsOf.put(tag.getEntityId(), codes);
				}
				codes.add(tag.getTagCode());
			}
			for (Map.Entry<Integer, Set<String>> entry : tagsOf.entrySet()) {
				boolean all = true;
				for (int i = 0; i < tagCodes.length && all; i++) {
					all = entry.getValue().contains(tagCodes[i]);
				}
				if (all) {
					result.add(entry.getKey());
				}
			}
			return result;
		} catch (Exception e) {
			logger.error("Unable to search tags: " + e, e);
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"), e);
		} finally {
			if (own) {
				DBAction.safeDisconnect(action, logger);
			}
		}
	}

	private static ActionErrors errors(String key) {
		ActionErrors errors = new ActionErrors();
		errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError(key));
		return errors;
	}
}
