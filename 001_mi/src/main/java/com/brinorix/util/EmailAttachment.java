package com.brinorix.util;

import java.io.Serializable;

/**
 * A file attached to (or embedded in) an email.
 */
public class EmailAttachment implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final String mimeType;
	private final byte[] data;

	private EmailAttachment(String name, String mimeType, byte[] data) {
		this.name = name;
		this.mimeType = mimeType;
		this.data = data == null ? new byte[0] : data;
	}

	/**
	 * @param name the file name
	 * @param mimeType the content type
	 * @param data the content
	 */
	public static EmailAttachment createByteArrayAttachment(String name, String mimeType, byte[] data) {
		return new EmailAttachment(name, mimeType, data);
	}

	public String getName() {
		return name;
	}

	public String getMimeType() {
		return mimeType;
	}

	public byte[] getData() {
		return data;
	}
}
