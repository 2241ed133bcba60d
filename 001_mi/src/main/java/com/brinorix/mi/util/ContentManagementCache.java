package com.brinorix.mi.util;

import com.brinorix.content.data.ContentManagementBean;
import com.brinorix.content.manager.ContentManagementManager;
import com.brinorix.data.AccessLevelBean;
import com.brinorix.manager.AccessLevelManager;
import com.brinorix.mi.servlet.ClusterManagement;
import com.brinorix.util.DBAction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Content categories (ContentManagement rows) with their access levels, read on first use, by id
 * and by organisation, type, category and sub category.
 */
public class ContentManagementCache
{
	private static final Logger							logger		= Logger.getLogger(ContentManagementCache.class);

	private static ContentManagementCache				instance	= null;

	private final Map<Integer, ContentManagementObject>	byId		= new HashMap<Integer, ContentManagementObject>();
	private final Map<String, Integer>					idByCode	= new HashMap<String, Integer>();

	/**
	 * A content category and the access levels granted on it.
	 */
	public static class ContentManagementObject implements Serializable
	{
		private static final long				serialVersionUID	= 1L;

		private final ContentManagementBean		cmb;
		private final ArrayList<AccessLevelBean>	accessLevelList;

		public ContentManagementObject(ContentManagementBean cmb, List<AccessLevelBean> accessLevelList)
		{
			this.cmb = cmb;
			this.accessLevelList = copy(accessLevelList);
		}

		public ContentManagementBean getCmb()
		{
			return cmb;
		}

		/**
		 * A copy of the access levels, each row a copy: what a caller changes (an editor marking a row
		 * for removal) stays out of the cache.
		 */
		public ArrayList<AccessLevelBean> getAccessLevelList()
		{
			return copy(accessLevelList);
		}

		private static ArrayList<AccessLevelBean> copy(List<AccessLevelBean> rows)
		{
			ArrayList<AccessLevelBean> copy = new ArrayList<AccessLevelBean>();
			if (rows != null)
				for (AccessLevelBean row : rows)
					copy.add(row.duplicate());
			return copy;
		}
	}

	private ContentManagementCache()
	{
	}

	public static synchronized ContentManagementCache getInstance()
	{
		if (instance == null)
			instance = new ContentManagementCache();
		return instance;
	}

	private static String code(Integer ipOrg, String typeCode, String contentTypeCode, String contentCode)
	{
		return ipOrg + "|" + typeCode + "|" + contentTypeCode + "|" + contentCode;
	}

	/**
	 * The category of an organisation with the given content type, category and sub category,
	 * read when not cached.
	 */
	public ContentManagementBean getContentManagement(DBAction action, Integer ipOrg, String typeCode, String contentTypeCode,
			String contentCode) throws Exception
	{
		String key = code(ipOrg, typeCode, contentTypeCode, contentCode);
		Integer id;
		synchronized (this)
		{
			id = idByCode.get(key);
		}
		if (id != null)
		{
			ContentManagementObject cmo = getContentManagementObject(action, id);
			if (cmo != null)
				return cmo.getCmb();
		}
		boolean own = action == null;
		DBAction db = own ? new DBAction() : action;
		try
		{
			ContentManagementBean cmb = new ContentManagementManager().selectContentManagement(db, ipOrg, typeCode, contentTypeCode, contentCode);
			if (cmb == null)
				return null;
			ArrayList<AccessLevelBean> levels = new AccessLevelManager().selectAccessLevels(db, cmb.getContentManagementId(), "CONTENT");
			synchronized (this)
			{
				byId.put(cmb.getContentManagementId(), new ContentManagementObject(cmb, levels));
				idByCode.put(key, cmb.getContentManagementId());
			}
			return cmb;
		}
		finally
		{
			if (own)
				db.disconnect();
		}
	}

	/**
	 * The category with the given id and its access levels, read when not cached.
	 */
	public ContentManagementObject getContentManagementObject(DBAction action, Integer contentManagementId) throws Exception
	{
		if (contentManagementId == null)
			return null;
		synchronized (this)
		{
			ContentManagementObject cmo = byId.get(contentManagementId);
			if (cmo != null)
				return cmo;
		}
		boolean own = action == null;
		DBAction db = own ? new DBAction() : action;
		try
		{
			ContentManagementBean search = new ContentManagementBean();
			search.setContentManagementId(contentManagementId);
			ContentManagementBean cmb = new ContentManagementManager().selectContentManagement(db, search);
			if (cmb == null)
			{
				logger.warn("Content category " + contentManagementId + " not found");
				return null;
			}
			ArrayList<AccessLevelBean> levels = new AccessLevelManager().selectAccessLevels(db, contentManagementId, "CONTENT");
			ContentManagementObject cmo = new ContentManagementObject(cmb, levels);
			synchronized (this)
			{
				byId.put(contentManagementId, cmo);
			}
			return cmo;
		}
		finally
		{
			if (own)
				db.disconnect();
		}
	}

	/**
	 * Puts a category that was just saved, with its access levels, in the cache.
	 */
	public synchronized void add(ContentManagementBean cmb, List<AccessLevelBean> accessLevels)
	{
		if (cmb == null || cmb.getContentManagementId() == null)
			return;
		byId.put(cmb.getContentManagementId(), new ContentManagementObject(cmb, accessLevels));
	}

	/**
	 * Drops a category from the cache.
	 */
	public void remove(ContentManagementBean cmb)
	{
		if (cmb != null)
			remove(cmb.getContentManagementId(), true);
	}

	/**
	 * Drops a category from the cache, and tells the other members of a cluster when asked to.
	 */
	public void remove(Integer contentManagementId, boolean sendClusterMessage)
	{
		if (contentManagementId == null)
			return;
		synchronized (this)
		{
			byId.remove(contentManagementId);
			idByCode.values().remove(contentManagementId);
		}
		if (sendClusterMessage)
		{
			ClusterManagement cluster = ClusterManagement.getInstance();
			if (cluster != null)
				cluster.notifyContentManagementRemoval(contentManagementId);
		}
	}
}
