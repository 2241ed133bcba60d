package com.brinorix.util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import com.brinorix.mi.servlet.ClusterManagement;

/**
 * The plug-in groups uploaded to the repository (BinaryClassGroup with their jar members and the
 * plug-in classes found in them), each loaded by its own BinaryClassLoader.
 */
public class BinaryClassLoaderCache {

	private static final Logger logger = Logger.getLogger(BinaryClassLoaderCache.class);

	/** Where a member file of a group is kept. */
	public enum ResourceType {
		/** in a document of the repository */
		DATABASE
	}

	private static BinaryClassLoaderCache instance = null;

	/** group UUID -> loader */
	private Map<String, BinaryClassLoader> loaders = null;
	/** class name -> group UUID */
	private Map<String, String> classGroups = null;
	/** whether the last load ended with an error (the groups are read again on next use) */
	private boolean loadFailed = false;
	/** class name -> the plug-in type it implements */

	private BinaryClassLoaderCache() {
	}

	public static synchronized BinaryClassLoaderCache getInstance() {
		if (instance == null) instance = new BinaryClassLoaderCache();
		return instance;
	}

	private synchronized void load() {
		if (loaders != null && !loadFailed) return;
		loadFailed = false;
		Map<String, BinaryClassLoader> l = new LinkedHashMap<String, BinaryClassLoader>();
		Map<String, String> groups = new HashMap<String, String>();
		DBAction action = null;
		try {
			action = new DBAction("Plug-in classes");
			Map<Integer, String> ids = new HashMap<Integer, String>();
			PreparedStatement ps = action.prepareStatement("SELECT BinaryId, BinaryUUID, BinaryGroupName FROM BinaryClassGroup WHERE BinaryGroupStatus = ?");
			ps.setString(1, "OPEN");
			ResultSet rs = ps.executeQuery();
			try {
				while (rs.next()) {
					Integer id = ResultSetUtil.getInteger(rs.getObject(1));
					ids.put(id, rs.getString(2));
					l.put(rs.getString(2), new BinaryClassLoader(rs.getString(3), rs.getString(2), null));
				}
			} finally {
				action.closeResultSet(rs);
			}
			ps = action.prepareStatement("SELECT BinaryId, DocumentId, FileName FROM BinaryClassGroupMember WHERE FileTypeCode = ?");
			ps.setString(1, ResourceType.DATABASE.toString());
			rs = ps.executeQuery();
			List<Object[]> members = new ArrayList<Object[]>();
			try {
				while (rs.next()) {
					members.add(new Object[] { ResultSetUtil.getInteger(rs.getObject(1)), ResultSetUtil.getInteger(rs.getObject(2)), rs.getString(3) });
				}
			} finally {
				action.closeResultSet(rs);
			}
			for (Object[] m : members) {
				String uuid = ids.get(m[0]);
				String file = (String) m[2];
				if (uuid == null || file == null || !file.toLowerCase().endsWith(".jar")) continue;
				byte[] data = DocumentCache.getInstance().getDocumentData(action, (Integer) m[1]);
				if (data != null) l.get(uuid).addJar(data);
			}
			ps = action.prepareStatement("SELECT BinaryId, ItemClassName FROM BinaryClassGroupItem WHERE MemberItemStatus = ?");
			ps.setString(1, "OPEN");
			rs = ps.executeQuery();
			try {
				while (rs.next()) {
					String uuid = ids.get(ResultSetUtil.getInteger(rs.getObject(1)));
					if (uuid == null) continue;
					groups.put(rs.getString(2), uuid);
				}
			} finally {
				action.closeResultSet(rs);
			}
		} catch (Exception e) {
			logger.error("Cannot load the plug-in classes: " + e, e);
			loadFailed = true;
		} finally {
			DBAction.safeDisconnect(action, logger);
		}
		loaders = l;
		classGroups = groups;
	}

	/**
	 * A plug-in class, from the group given or (null) from the group that holds it; null when no
	 * plug-in group holds it.
	 */
	public Class<?> getClass(String groupUUID, String className) throws ClassNotFoundException {
		String uuid = groupUUID;
		BinaryClassLoader loader = null;
		synchronized (this) {
			load();
			if (uuid == null) uuid = classGroups.get(className);
			if (uuid != null) loader = loaders.get(uuid);
			if (loader == null) {
				for (BinaryClassLoader bcl : loaders.values()) {
					if (bcl.holdsClass(className)) {
						loader = bcl;
						break;
					}
				}
			}
		}
		if (loader == null) return null;
		return Class.forName(className, true, loader);
	}

	/** The group that holds a plug-in class; null when none does. */
	public synchronized String getGroupUUID(String className) {
		load();
		return classGroups.get(className);
	}

	/**
	 * The plug-in classes that extend or implement a type.
	 */
	public List<Class<?>> getAvailableClasses(Class<?> type) {
		List<Class<?>> list = new ArrayList<Class<?>>();
		List<String> names = new ArrayList<String>();
		synchronized (this) {
			load();
			names.addAll(classGroups.keySet());
		}
		for (String name : names) {
			try {
				Class<?> c = getClass(null, name);
				if (c != null && type.isAssignableFrom(c)) list.add(c);
			} catch (Throwable t) {
				logger.debug("Plug-in class " + name + " cannot be loaded: " + t);
			}
		}
		return list;
	}

	/**
	 * Forgets a group (its classes are loaded again on next use).
	 */
	public synchronized void removeGroup(String groupUUID) {
		if (loaders == null) return;
		loaders.remove(groupUUID);
		for (java.util.Iterator<Map.Entry<String, String>> it = classGroups.entrySet().iterator(); it.hasNext();) {
			if (groupUUID.equals(it.next().getValue())) it.remove();
		}
	}

	/**
	 * Reads the plug-in groups again, here and on the other servers of a cluster.
	 */
	public void refreshAvailableClasses() {
		refreshAvailableClasses(true);
	}

	/**
	 * @param notifyCluster whether the other servers of a cluster read them again too
	 */
	public void refreshAvailableClasses(boolean notifyCluster) {
		synchronized (this) {
			loaders = null;
			classGroups = null;
		}
		if (notifyCluster) {
			ClusterManagement cm = ClusterManagement.getInstance();
			if (cm != null) cm.notifyBinaryClassRefresh();
		}
	}
}
