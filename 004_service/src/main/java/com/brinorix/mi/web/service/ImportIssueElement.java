/*
 * One import message as a message key, an array of message components and a rendered message. The
 * three are set independently, so nothing here keeps renderedMessage in step with the other two.
 */
package com.brinorix.mi.web.service;

public class ImportIssueElement {

	private String messageKey;
	private String[] messageComponents;
	private String renderedMessage;
	
	public String getMessageKey() {
		return messageKey;
	}
	public void setMessageKey(String messageKey) {
		this.messageKey = messageKey;
	}
	public String[] getMessageComponents() {
		return messageComponents;
	}
	public void setMessageComponents(String[] messageComponents) {
		this.messageComponents = messageComponents;
	}

	public String getRenderedMessage() {
		return renderedMessage;
	}
	public void setRenderedMessage(String renderedMessage) {
		this.renderedMessage = renderedMessage;
	}
	
}
