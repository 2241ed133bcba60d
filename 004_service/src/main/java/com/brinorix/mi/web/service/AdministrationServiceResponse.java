/*
 * Carries the result of any of the three service operations back to the client: a status code, a
 * numeric error code and message lines, session ids, and the result fields of the function that
 * ran. Every field defaults to null and a response fills only those its function produces, so a
 * reader must check for null before using a list. The stub casts the decoded reply to this type,
 * or converts it with JavaUtils.convert when the cast fails, through the Axis bean mapping
 * AdministrationServiceResponse in the AdministrationService namespace.
 */
package com.brinorix.mi.web.service;

import java.io.Serializable;

/**
 * The response of the administration web service: status, error code and messages, the session and the function's results.
 */
public class AdministrationServiceResponse implements Serializable {

	/**
	 * statusCode is a String and errorCode a boxed Integer, so an absent error code is null rather
	 * than zero; this bean does not tie the two together.
	 */
	private String statusCode;
	private Integer errorCode;
	/**
	 * Message lines in the order the array holds them; null when none were set.
	 */
	private String[] messages;
	private String sessionId;
	private String loginSessionId;
	/**
	 * Single and plural forms sit side by side (person and people, group and groups, client and
	 * clients, report and reports); either or both may be set.
	 */
	private AdministrationPerson person;
	private AdministrationPerson[] people;
	private AdministrationGroup group;
	private AdministrationGroup[] groups;
	private AdministrationRole[] roles;
	private AdministrationClientOrg client;
	private AdministrationClientOrg[] clients;
	private AdministrationReport report;
	private AdministrationReport[] reports;
	private AdministrationReportGroup[] reportGroups;
	private ParentReportGroup[] parentReportGroups;
	private ParentDashboard parentDashboard;
	private ParentDashboard[] parentDashboards;
	/**
	 * The property is named personfavourites with a lower-case f, so its accessors are
	 * getPersonfavourites and setPersonfavourites and the bean mapping uses that name.
	 */
	private PersonFavourite[] personfavourites;
	/**
	 * Rows of a query result, one ReportRow per row.
	 */
	private ReportRow[] queryResults;
	private ReportBinaryObject[] binaryAttachments;
	/**
	 * Binary content held as a String, unlike the request's byte[]; it sits beside contentType and
	 * fileName, and the bean does not state its encoding.
	 */
	private String binaryData;
	private String contentType;
	private String fileName;
	/**
	 * A single boxed id, null when the function set none.
	 */
	private Integer entityId;
	private ContentResource[] contentResources;
	/**
	 * Issues found by an import; null and an empty array are both possible.
	 */
	private ImportIssue[] importIssues;

	public String getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}

	public Integer getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(Integer errorCode) {
		this.errorCode = errorCode;
	}

	public String[] getMessages() {
		return messages;
	}

	public void setMessages(String[] messages) {
		this.messages = messages;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getLoginSessionId() {
		return loginSessionId;
	}

	public void setLoginSessionId(String loginSessionId) {
		this.loginSessionId = loginSessionId;
	}

	public AdministrationPerson getPerson() {
		return person;
	}

	public void setPerson(AdministrationPerson person) {
		this.person = person;
	}

	public AdministrationPerson[] getPeople() {
		return people;
	}

	public void setPeople(AdministrationPerson[] people) {
		this.people = people;
	}

	public AdministrationGroup getGroup() {
		return group;
	}

	public void setGroup(AdministrationGroup group) {
		this.group = group;
	}

	public AdministrationGroup[] getGroups() {
		return groups;
	}

	public void setGroups(AdministrationGroup[] groups) {
		this.groups = groups;
	}

	public AdministrationRole[] getRoles() {
		return roles;
	}

	public void setRoles(AdministrationRole[] roles) {
		this.roles = roles;
	}

	public AdministrationClientOrg getClient() {
		return client;
	}

	public void setClient(AdministrationClientOrg client) {
		this.client = client;
	}

	public AdministrationClientOrg[] getClients() {
		return clients;
	}

	public void setClients(AdministrationClientOrg[] clients) {
		this.clients = clients;
	}

	public AdministrationReport getReport() {
		return report;
	}

	public void setReport(AdministrationReport report) {
		this.report = report;
	}

	public AdministrationReport[] getReports() {
		return reports;
	}

	public void setReports(AdministrationReport[] reports) {
		this.reports = reports;
	}

	public AdministrationReportGroup[] getReportGroups() {
		return reportGroups;
	}

	public void setReportGroups(AdministrationReportGroup[] reportGroups) {
		this.reportGroups = reportGroups;
	}

	public ParentReportGroup[] getParentReportGroups() {
		return parentReportGroups;
	}

	public void setParentReportGroups(ParentReportGroup[] parentReportGroups) {
		this.parentReportGroups = parentReportGroups;
	}

	public ParentDashboard getParentDashboard() {
		return parentDashboard;
	}

	public void setParentDashboard(ParentDashboard parentDashboard) {
		this.parentDashboard = parentDashboard;
	}

	public ParentDashboard[] getParentDashboards() {
		return parentDashboards;
	}

	public void setParentDashboards(ParentDashboard[] parentDashboards) {
		this.parentDashboards = parentDashboards;
	}

	public PersonFavourite[] getPersonfavourites() {
		return personfavourites;
	}

	public void setPersonfavourites(PersonFavourite[] personfavourites) {
		this.personfavourites = personfavourites;
	}

	public ReportRow[] getQueryResults() {
		return queryResults;
	}

	public void setQueryResults(ReportRow[] queryResults) {
		this.queryResults = queryResults;
	}

	public ReportBinaryObject[] getBinaryAttachments() {
		return binaryAttachments;
	}

	public void setBinaryAttachments(ReportBinaryObject[] binaryAttachments) {
		this.binaryAttachments = binaryAttachments;
	}

	public String getBinaryData() {
		return binaryData;
	}

	public void setBinaryData(String binaryData) {
		this.binaryData = binaryData;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public Integer getEntityId() {
		return entityId;
	}

	public void setEntityId(Integer entityId) {
		this.entityId = entityId;
	}

	public ContentResource[] getContentResources() {
		return contentResources;
	}

	public void setContentResources(ContentResource[] contentResources) {
		this.contentResources = contentResources;
	}

	public ImportIssue[] getImportIssues() {
		return importIssues;
	}

	public void setImportIssues(ImportIssue[] importIssues) {
		this.importIssues = importIssues;
	}

}
