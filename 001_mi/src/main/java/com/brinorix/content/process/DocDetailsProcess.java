package com.brinorix.content.process;

import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

import com.brinorix.content.data.DocumentItemDisplayBean;
import com.brinorix.content.manager.DocumentDataManager;
import com.brinorix.content.manager.DocumentItemManager;
import com.brinorix.content.manager.DocumentRevisionManager;
import com.brinorix.data.SessionBean;
import com.brinorix.util.DBAction;

/**
 * Documents held in the repository (DocumentItem, its revisions and their contents): loading one
 * with or without its contents, and deleting one.
 * <p>
 * Each method takes a repository action: with one given the work is part of the caller's
 * transaction, with null the method uses (and commits) one of its own.
 */
public class DocDetailsProcess {

	private static final Logger logger = Logger.getLogger(DocDetailsProcess.class);

	private DocDetailsProcess() {
	}

	/**
	 * Loads a document with the values of its latest revision.
	 *
	 * @param withContents true to load its contents (base64) too
	 * @return the document, or null when there is none with the id or it could not be loaded
	 */
	public static DocumentItemDisplayBean loadDocument(DBAction dba, Integer documentId, boolean withContents) {
		if (documentId == null) {
			return null;
		}
		boolean own = (dba == null);
		DBAction action = dba;
		try {
			if (own) {
				action = new DBAction("Load document");
			}
			DocumentItemDisplayBean criteria = new DocumentItemDisplayBean();
			criteria.setDocumentId(documentId);
			ArrayList<DocumentItemDisplayBean> documents = new DocumentItemManager().searchDocuments(action, criteria, withContents, null);
			return documents.isEmpty() ? null : documents.get(0);
		} catch (Exception e) {
			logger.error("Unable to load document " + documentId + ": " + e, e);
			return null;
		} finally {
			if (own) {
				DBAction.safeDisconnect(action, logger);
			}
		}
	}

	/**
	 * Loads the contents (base64) of the document's revision into the bean.
	 *
	 * @return null when done, else the errors
	 */
	public static ActionErrors loadDocumentContents(DBAction dba, DocumentItemDisplayBean document) {
		boolean own = (dba == null);
		DBAction action = dba;
		try {
			if (own) {
				action = new DBAction("Load document contents");
			}
			new DocumentDataManager().selectDocumentDatas(action, document);
			return null;
		} catch (Exception e) {
			logger.error("Unable to load the contents of document " + document.getDocumentId() + ": " + e, e);
			return errors("error.process.load");
		} finally {
			if (own) {
				DBAction.safeDisconnect(action, logger);
			}
		}
	}

	/**
	 * Deletes a document with its revisions and contents.
	 *
	 * @param sessionBean the session of the user deleting it
	 * @return null when done, else the errors
	 */
	public static ActionErrors deleteDocument(DBAction dba, Integer documentId, SessionBean sessionBean) {
		boolean own = (dba == null);
		DBAction action = dba;
		try {
			if (own) {
				action = new DBAction("Delete document");
			}
			new DocumentDataManager().deleteDocumentDatas(action, documentId);
			new DocumentRevisionManager().deleteDocumentRevisions(action, documentId);
			new DocumentItemManager().deleteDocumentItem(action, documentId);
			if (own) {
				action.commit();
			}
			logger.info("Document " + documentId + " deleted" + ((sessionBean != null) ? " by " + sessionBean.getUserid() : ""));
			return null;
		} catch (Exception e) {
			logger.error("Unable to delete document " + documentId + ": " + e, e);
			return errors("error.process.save");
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
