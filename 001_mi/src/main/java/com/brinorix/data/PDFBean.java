package com.brinorix.data;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;

/**
 * A file to be sent to the browser (a PDF, an image, a CSV export, ...): its name, contents and
 * content type, and whether it is offered as a download (attachment) or shown inline. Actions put
 * it in the request under "PDFBean" for the PDFoutput view to stream.
 */
public class PDFBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String filename;
	private byte[] data;
	private String contentType;
	private boolean attachment = false;

	public PDFBean(String filename, byte[] data) {
		this.filename = filename;
		this.data = data;
	}

	public PDFBean(String filename, ByteArrayOutputStream data) {
		this.filename = filename;
		this.data = (data == null) ? null : data.toByteArray();
	}

	public String getFilename() {
		return filename;
	}

	/**
	 * Makes the file name safe: every character that may not stand in a file name or a
	 * Content-Disposition header (quotes, slashes, control characters and the like) is replaced by
	 * an underscore. The given name is the fallback for a bean that has no name of its own.
	 */
	public void setSafeFilename(String filename) {
		if (this.filename != null && this.filename.length() > 0) filename = this.filename;
		if (filename == null) {
			this.filename = null;
			return;
		}
		StringBuffer safe = new StringBuffer(filename.length());
		for (int i = 0; i < filename.length(); i++) {
			char c = filename.charAt(i);
			if (c < 32 || c == 127 || "\"\\/:*?<>|;".indexOf(c) >= 0) {
				safe.append('_');
			} else {
				safe.append(c);
			}
		}
		this.filename = safe.toString();
	}

	public byte[] getData() {
		return data;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public boolean isAttachment() {
		return attachment;
	}

	public void setAttachment(boolean attachment) {
		this.attachment = attachment;
	}
}
