/*
 * Bundles one import item's key, its ContentResource and its issue elements. All three start null,
 * and getIssueElements returns null rather than an empty array.
 */
package com.brinorix.mi.web.service;

public class ImportIssue {
	
	private String itemKey;
	private ContentResource resource;
	private ImportIssueElement[] issueElements;
	
	public String getItemKey() {
		return itemKey;
	}
	public void setItemKey(String itemKey) {
		this.itemKey = itemKey;
	}
	public ContentResource getResource() {
		return resource;
	}
	public void setResource(ContentResource resource) {
		this.resource = resource;
	}
	public ImportIssueElement[] getIssueElements() {
		return issueElements;
	}
	public void setIssueElements(ImportIssueElement[] issueElements) {
		this.issueElements = issueElements;
	}
	
}
