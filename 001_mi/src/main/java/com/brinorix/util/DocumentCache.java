package com.brinorix.util;

import java.util.ArrayList;

import org.apache.log4j.Logger;

import com.brinorix.content.data.DocumentItemBean;
import com.brinorix.content.data.DocumentItemDisplayBean;
import com.brinorix.content.data.DocumentRevisionBean;
import com.brinorix.content.manager.DocumentDataManager;
import com.brinorix.content.manager.DocumentItemManager;
import com.brinorix.mi.servlet.ClusterManagement;

/**
 * Cache of the documents of the repository (report definitions, images, filter caches, ...): the
 * description of a document with its current revision, and the content of that revision.
 */
public class DocumentCache {

	private static final Logger logger = Logger.getLogger(DocumentCache.class);

	private static DocumentCache instance = null;

	private static class Entry {
		DocumentItemDisplayBean meta;
		byte[] data;
	}

	private final LRUCache<Integer, Entry> documents = new LRUCache<Integer, Entry>(new Integer(500), null);

	private DocumentCache() {
	}

	public static synchronized DocumentCache getInstance() {
		if (instance == null) instance = new DocumentCache();
		return instance;
	}

	private Entry load(DBAction action, Integer documentId) {
		Entry e = documents.get(documentId);
		if (e != null) return e;
		boolean own = (action == null);
		DBAction dba = null;
		try {
			dba = own ? new DBAction("DocumentCache") : action;
			DocumentItemDisplayBean filter = new DocumentItemDisplayBean();
			filter.setDocumentId(documentId);
			ArrayList found = new DocumentItemManager().searchDocuments(dba, filter, false, null);
			if (found == null || found.isEmpty()) return null;
			DocumentItemDisplayBean meta = (DocumentItemDisplayBean) found.get(0);
			new DocumentDataManager().selectDocumentDatas(dba, meta);
			e = new Entry();
			e.meta = meta;
			e.data = meta.getDocumentBase64Data() == null ? null : Base64.decode(meta.getDocumentBase64Data().toString());
		} catch (Exception ex) {
			logger.error("Cannot read document " + documentId + ": " + ex, ex);
			throw new IllegalStateException("Cannot read document " + documentId + ": " + ex.getMessage(), ex);
		} finally {
			if (own) DBAction.safeDisconnect(dba, logger);
		}
		documents.put(documentId, e);
		return e;
	}

	/**
	 * The content of the current revision of a document; null when there is no such document.
	 */
	public byte[] getDocumentData(DBAction action, Integer documentId) {
		if (documentId == null) return null;
		Entry e = load(action, documentId);
		return e == null ? null : e.data;
	}

	public byte[] getDocumentData(Integer documentId) {
		return getDocumentData(null, documentId);
	}

	/**
	 * The description of a document and its current revision; null when there is no such
	 * document.
	 */
	public DocumentItemDisplayBean getDocumentMetaData(DBAction action, Integer documentId) {
		if (documentId == null) return null;
		Entry e = load(action, documentId);
		return e == null ? null : e.meta;
	}

	public DocumentItemDisplayBean getDocumentMetaData(Integer documentId) {
		return getDocumentMetaData(null, documentId);
	}

	/**
	 * Forgets a document that was just stored, so that it is read again with its new revision.
	 */
	public void insertIntoCache(DocumentItemBean document, DocumentRevisionBean revision) {
		if (document != null && document.getDocumentId() != null) documents.remove(document.getDocumentId());
		if (revision != null && revision.getDocumentId() != null) documents.remove(revision.getDocumentId());
	}

	/**
	 * Forgets a document here and on the other servers of a cluster.
	 */
	public void removeDocument(Integer documentId) {
		removeDocument(documentId, true);
	}

	/**
	 * @param notifyCluster whether the other servers of a cluster forget it too
	 */
	public void removeDocument(Integer documentId, boolean notifyCluster) {
		documents.remove(documentId);
		if (notifyCluster) {
			ClusterManagement cm = ClusterManagement.getInstance();
			if (cm != null) cm.notifyDocumentCacheObjectRemoval(documentId);
		}
	}
}
