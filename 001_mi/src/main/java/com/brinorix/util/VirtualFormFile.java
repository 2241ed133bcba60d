package com.brinorix.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;

import org.apache.struts.upload.FormFile;

/**
 * A file made in memory that can be handed on like an uploaded one.
 */
public class VirtualFormFile implements FormFile, Serializable {

	private static final long serialVersionUID = 1L;

	private byte[] data;
	private String contentType;
	private String fileName;

	/** A text file (UTF-8). */
	public VirtualFormFile(String text) {
		this(text, null, null);
	}

	public VirtualFormFile(String text, String contentType, String fileName) {
		this(text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8), contentType, fileName);
	}

	public VirtualFormFile(byte[] data) {
		this(data, null, null);
	}

	public VirtualFormFile(byte[] data, String contentType, String fileName) {
		this.data = data == null ? new byte[0] : data;
		this.contentType = contentType;
		this.fileName = fileName;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public int getFileSize() {
		return data.length;
	}

	/** The size is that of the data; it cannot be set apart from it. */
	public void setFileSize(int fileSize) {
		if (fileSize != data.length) throw new IllegalArgumentException("The size of a virtual file is that of its data");
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public byte[] getFileData() {
		return data;
	}

	public InputStream getInputStream() {
		return new ByteArrayInputStream(data);
	}

	public void destroy() {
		data = new byte[0];
	}
}
