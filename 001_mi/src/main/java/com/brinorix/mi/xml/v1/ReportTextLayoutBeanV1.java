/*
 * Carries one piece of report text as four nullable fields, each stored and returned unchanged by
 * its setter and getter with no checks.
 */
package com.brinorix.mi.xml.v1;

import java.io.Serializable;

/**
 * A chunk of report text in a version 1 export file.
 */
public class ReportTextLayoutBeanV1 implements Serializable {

	private Integer reportId = null;
	private String textChunk = null;
	private String textLayoutCode = null;
	/**
	 * Integer rather than int, so an unset number stays null, and unboxing that null to an int
	 * throws NullPointerException.
	 */
	private Integer textSeqNbr = null;

	public Integer getReportId() {
		return reportId;
	}

	public void setReportId(Integer reportId) {
		this.reportId = reportId;
	}

	public String getTextChunk() {
		return textChunk;
	}

	public void setTextChunk(String textChunk) {
		this.textChunk = textChunk;
	}

	public String getTextLayoutCode() {
		return textLayoutCode;
	}

	public void setTextLayoutCode(String textLayoutCode) {
		this.textLayoutCode = textLayoutCode;
	}

	public Integer getTextSeqNbr() {
		return textSeqNbr;
	}

	public void setTextSeqNbr(Integer textSeqNbr) {
		this.textSeqNbr = textSeqNbr;
	}

}
