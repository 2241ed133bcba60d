/*
 * Carries one call of remoteAdministrationCall from client to server: a session or credentials for
 * the caller, the organisation, the name of the function to run, and whichever argument fields
 * that function reads. Every object field starts null and ntlm starts false, and a caller fills
 * only the fields its function needs. The bean checks nothing and has no rule tying the function
 * to the fields. The stub serializes it as the Axis bean type AdministrationServiceRequest through
 * these getters and setters, so renaming a property changes the wire format.
 */
package com.brinorix.mi.web.service;

import java.io.Serializable;

/**
 * The request of the administration web service: the caller's credentials, the function to run and its arguments.
 */
public class AdministrationServiceRequest implements Serializable {

	/**
	 * Two separate session strings travel here, sessionId and loginSessionId; the bean does not
	 * relate them.
	 */
	private String sessionId;
	private String loginId;
	private String password;
	/**
	 * The organisation can be named by number or by reference string; nothing here requires one,
	 * both or neither.
	 */
	private Integer orgId;
	private String orgRef;
	private String function;
	private String loginSessionId;
	/**
	 * A primitive boolean, so it cannot be null: an unset flag reads as false.
	 */
	private boolean ntlm;
	/**
	 * Positional arguments for the function; what each index means is decided by the receiving
	 * side, not by this bean. Like every array setter here, setParameters stores the given array
	 * itself, so the caller's later edits show through.
	 */
	private String[] parameters;
	private String query;
	private AdministrationPerson person;
	private AdministrationPerson[] people;
	private AdministrationGroup group;
	private AdministrationRole role;
	private AdministrationClientOrg client;
	private AdministrationReport report;
	private AdministrationReportGroup reportGroup;
	private Integer reportId;
	private Integer dashboardTabId;
	private PersonFavourite favourite;
	private Integer retrospectiveDays;
	/**
	 * Raw bytes as a byte[]; the response carries its binaryData as a String instead.
	 */
	private byte[] binaryData;
	private ContentResource[] contentResources;
	/**
	 * Options for an import, each a triple of itemIndex, key and value; duplicates are not
	 * rejected here.
	 */
	private ImportOption[] importOptions;

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getLoginId() {
		return loginId;
	}

	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Integer getOrgId() {
		return orgId;
	}

	public void setOrgId(Integer orgId) {
		this.orgId = orgId;
	}

	public String getOrgRef() {
		return orgRef;
	}

	public void setOrgRef(String orgRef) {
		this.orgRef = orgRef;
	}

	public String getFunction() {
		return function;
	}

	public void setFunction(String function) {
		this.function = function;
	}

	public String getLoginSessionId() {
		return loginSessionId;
	}

	public void setLoginSessionId(String loginSessionId) {
		this.loginSessionId = loginSessionId;
	}

	public boolean isNtlm() {
		return ntlm;
	}

	public void setNtlm(boolean ntlm) {
		this.ntlm = ntlm;
	}

	public String[] getParameters() {
		return parameters;
	}

	public void setParameters(String[] parameters) {
		this.parameters = parameters;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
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

	public AdministrationRole getRole() {
		return role;
	}

	public void setRole(AdministrationRole role) {
		this.role = role;
	}

	public AdministrationClientOrg getClient() {
		return client;
	}

	public void setClient(AdministrationClientOrg client) {
		this.client = client;
	}

	public AdministrationReport getReport() {
		return report;
	}

	public void setReport(AdministrationReport report) {
		this.report = report;
	}

	public AdministrationReportGroup getReportGroup() {
		return reportGroup;
	}

	public void setReportGroup(AdministrationReportGroup reportGroup) {
		this.reportGroup = reportGroup;
	}

	public Integer getReportId() {
		return reportId;
	}

	public void setReportId(Integer reportId) {
		this.reportId = reportId;
	}

	public Integer getDashboardTabId() {
		return dashboardTabId;
	}

	public void setDashboardTabId(Integer dashboardTabId) {
		this.dashboardTabId = dashboardTabId;
	}

	public PersonFavourite getFavourite() {
		return favourite;
	}

	public void setFavourite(PersonFavourite favourite) {
		this.favourite = favourite;
	}

	public Integer getRetrospectiveDays() {
		return retrospectiveDays;
	}

	public void setRetrospectiveDays(Integer retrospectiveDays) {
		this.retrospectiveDays = retrospectiveDays;
	}

	public byte[] getBinaryData() {
		return binaryData;
	}

	public void setBinaryData(byte[] binaryData) {
		this.binaryData = binaryData;
	}

	public ContentResource[] getContentResources() {
		return contentResources;
	}

	public void setContentResources(ContentResource[] contentResources) {
		this.contentResources = contentResources;
	}

	public ImportOption[] getImportOptions() {
		return importOptions;
	}

	public void setImportOptions(ImportOption[] importOptions) {
		this.importOptions = importOptions;
	}

}
