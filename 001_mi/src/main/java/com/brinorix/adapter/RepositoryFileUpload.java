/*
 * Saves an uploaded file as a document revision. uploadDocument makes sure the document row
 * exists, then adds a new revision. uploadDocumentRevision writes the revision row and its
 * content, then drops the document from DocumentCache.
 */
package com.brinorix.adapter;

import java.sql.Date;

import org.apache.struts.upload.FormFile;

import com.brinorix.content.data.DocumentItemBean;
import com.brinorix.content.data.DocumentRevisionBean;
import com.brinorix.content.manager.DocumentDataManager;
import com.brinorix.content.manager.DocumentItemManager;
import com.brinorix.content.manager.DocumentRevisionManager;
import com.brinorix.data.EntityBean;
import com.brinorix.interfaces.FileUpload;
import com.brinorix.manager.SeqManager;
import com.brinorix.util.DBAction;
import com.brinorix.util.DocumentCache;

/**
 * Stores uploaded files as documents of the repository: the document (DocumentItem), its
 * revisions (DocumentRevision) and their content (DocumentData).
 */
public class RepositoryFileUpload implements FileUpload {

	/**
	 * A document without an id gets one from the document sequence and is inserted. One with an id
	 * is inserted only while its change status is EBC_INSERT; otherwise it is taken as already
	 * stored and is not updated.
	 */
	public void uploadDocument(DBAction action, DocumentItemBean document, DocumentRevisionBean revision, FormFile file)
			throws Exception {
		if (document.getDocumentId() == null) {
			document.setDocumentId(SeqManager.getNextDocumentId(action));
			new DocumentItemManager().insertDocumentItem(action, document);
		} else if (document.getEBChangeStat() == EntityBean.EBC_INSERT) {
			new DocumentItemManager().insertDocumentItem(action, document);
		}
		revision.setDocumentId(document.getDocumentId());
		uploadDocumentRevision(action, revision, file, false);
	}

	/**
	 * With replace and an existing revision id, the revision row is kept and only its content is
	 * deleted and written again. Otherwise a new revision takes the next id from the same sequence
	 * as documents; replace with a null revision id also lands here.
	 */
	public void uploadDocumentRevision(DBAction action, DocumentRevisionBean revision, FormFile file, boolean replace)
			throws Exception {
		DocumentDataManager data = new DocumentDataManager();
		if (replace && revision.getRevisionId() != null) {
			data.deleteRevisionDatas(action, revision.getRevisionId());
		} else {
			revision.setRevisionId(SeqManager.getNextDocumentId(action));
			if (revision.getFileName() == null) revision.setFileName(file.getFileName());
			// The extension is the text after the last dot: report.v2.pdf gives pdf, and a name
			// without a dot leaves it null.
			if (revision.getFileExtention() == null && file.getFileName() != null && file.getFileName().lastIndexOf('.') >= 0) {
				revision.setFileExtention(file.getFileName().substring(file.getFileName().lastIndexOf('.') + 1));
			}
			if (revision.getRevisionStatusCode() == null) revision.setRevisionStatusCode("OPEN");
			new DocumentRevisionManager().insertDocumentRevision(action, revision);
		}
		data.insertDocumentData(action, revision.getRevisionId(), file.getFileData());
		DocumentCache.getInstance().removeDocument(revision.getDocumentId(), true);
	}
}
