/*
 * Carries one document of an export as text: its content as a Base64 string, plus a file name,
 * numeric id, MIME type code and revision comments, each set and read through plain accessors.
 */
package com.brinorix.mi.xml.v4;

import java.io.Serializable;

/**
 * A document (e.g. a report design) in a version 4 export file, its content Base64 encoded.
 */
public class DocumentExportBeanV4 implements Serializable {

	/**
	 * Holds the file content Base64 encoded so it fits in a text export; the class neither encodes
	 * nor decodes, so callers must do both.
	 */
	private String base64data = null;
	private String fileName = null;
	private int id;
	private String mimeTypeCode = null;
	private String revisionComments = null;

	public String getBase64data() {
		return base64data;
	}

	public void setBase64data(String base64data) {
		this.base64data = base64data;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getMimeTypeCode() {
		return mimeTypeCode;
	}

	public void setMimeTypeCode(String mimeTypeCode) {
		this.mimeTypeCode = mimeTypeCode;
	}

	public String getRevisionComments() {
		return revisionComments;
	}

	public void setRevisionComments(String revisionComments) {
		this.revisionComments = revisionComments;
	}

}
