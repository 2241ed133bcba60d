package com.brinorix.mi.models.report;

/**
 * A person or group that receives content: a broadcast, a bookmark, a private comment or a task.
 */
public interface RecipientModel {

	public Integer getRecipientId();

	/**
	 * @return PERSON or GROUP
	 */
	public String getSubjectType();

	public String getName();

	public String getEmailAddress();
}
