package com.brinorix.web.form;

import org.apache.struts.action.ActionForm;

/**
 * Holds a licence file being installed.
 */
public class LicenceUploadForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	/** the licence file as uploaded */
	private byte[] data = null;

	public LicenceUploadForm() {
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
