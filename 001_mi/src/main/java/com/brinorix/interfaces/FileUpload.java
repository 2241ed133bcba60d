package com.brinorix.interfaces;

import org.apache.struts.upload.FormFile;

import com.brinorix.content.data.DocumentItemBean;
import com.brinorix.content.data.DocumentRevisionBean;
import com.brinorix.util.DBAction;

/**
 * Stores uploaded files as documents of the repository.
 */
public interface FileUpload {

	/**
	 * Stores a file as the first revision of a document (the document is created when it has no
	 * id yet). The ids given to the document and the revision are set on the beans.
	 */
	public void uploadDocument(DBAction action, DocumentItemBean document, DocumentRevisionBean revision, FormFile file)
			throws Exception;

	/**
	 * Stores a file as a revision of an existing document.
	 *
	 * @param replace true: the revision exists and its file is replaced; false: a new revision
	 */
	public void uploadDocumentRevision(DBAction action, DocumentRevisionBean revision, FormFile file, boolean replace)
			throws Exception;
}
