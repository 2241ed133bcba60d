package com.brinorix.util;

import java.io.ByteArrayInputStream;

/**
 * The content of the current revision of a document of the repository, as a stream.
 */
public class DocumentInputStream extends ByteArrayInputStream {

	public DocumentInputStream(DBAction action, Integer documentId) throws Exception {
		super(content(action, documentId));
	}

	private static byte[] content(DBAction action, Integer documentId) throws Exception {
		byte[] data = DocumentCache.getInstance().getDocumentData(action, documentId);
		if (data == null) throw new IllegalArgumentException("No document " + documentId);
		return data;
	}
}
