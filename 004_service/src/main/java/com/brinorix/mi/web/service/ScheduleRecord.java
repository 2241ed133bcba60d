/*
 * Holds one delivery schedule: recipient, subject and body text, frequency codes and unit, output
 * format, a list of conditions, and an advanced time with its timezone code. Each getter returns
 * its field as stored and each setter overwrites it, with no validation of codes or ranges and no
 * link enforced between fields.
 */
package com.brinorix.mi.web.service;

public class ScheduleRecord {
	private Integer recipient;
	private String subject;
	private String bodyText;
	private String frequencyTypeCode;
	private String frequencyCode;
	private Integer frequencyUnit;
	private String format;
	/**
	 * Kept by reference, so later changes to its elements show through getConditionList.
	 */
	private Condition[] conditionList;
	private String advancedTimezoneCode;
	/**
	 * The time and the timezone code are separate fields; nothing ties a time value to a zone or
	 * checks that both are set.
	 */
	private Integer advancedTime;

	public Integer getAdvancedTime() {
		return advancedTime;
	}
	public void setAdvancedTime(Integer advancedTime) {
		this.advancedTime = advancedTime;
	}
	public String getAdvancedTimezoneCode() {
		return advancedTimezoneCode;
	}
	/**
	 * The parameter named timezone is written to advancedTimezoneCode.
	 */
	public void setAdvancedTimezoneCode(String timezone) {
		this.advancedTimezoneCode = timezone;
	}
	public Integer getRecipient() {
		return recipient;
	}
	public void setRecipient(Integer recipient) {
		this.recipient = recipient;
	}
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public String getBodyText() {
		return bodyText;
	}
	public void setBodyText(String bodyText) {
		this.bodyText = bodyText;
	}
	public String getFrequencyTypeCode() {
		return frequencyTypeCode;
	}
	public void setFrequencyTypeCode(String frequencyTypeCode) {
		this.frequencyTypeCode = frequencyTypeCode;
	}
	public String getFrequencyCode() {
		return frequencyCode;
	}
	public void setFrequencyCode(String frequencyCode) {
		this.frequencyCode = frequencyCode;
	}
	public Integer getFrequencyUnit() {
		return frequencyUnit;
	}
	public void setFrequencyUnit(Integer frequencyUnit) {
		this.frequencyUnit = frequencyUnit;
	}
	public String getFormat() {
		return format;
	}
	public void setFormat(String format) {
		this.format = format;
	}
	public Condition[] getConditionList() {
		return conditionList;
	}
	public void setConditionList(Condition[] conditionList) {
		this.conditionList = conditionList;
	}

}
