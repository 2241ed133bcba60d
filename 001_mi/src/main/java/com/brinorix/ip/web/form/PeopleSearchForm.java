package com.brinorix.ip.web.form;

import java.util.ArrayList;
import java.util.List;

import org.apache.struts.action.ActionForm;

import com.brinorix.data.PersonSearchBean;

/**
 * A search for people (and groups): the text searched for, where to search, and the results.
 */
public class PeopleSearchForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	private String searchText = null;
	private boolean searchAllOrgs = false;
	private String personRltshpType = null;
	private List<PersonSearchBean> results = new ArrayList<PersonSearchBean>();

	public PeopleSearchForm() {
	}

	/** The text the name, user id or email address must contain. */
	public String getSearchText() {
		return searchText;
	}

	public void setSearchText(String searchText) {
		this.searchText = searchText;
	}

	/** true to search the people of every organisation, false those of the organisation searched. */
	public boolean isSearchAllOrgs() {
		return searchAllOrgs;
	}

	public void setSearchAllOrgs(boolean searchAllOrgs) {
		this.searchAllOrgs = searchAllOrgs;
	}

	/** The relationship of the people to their organisation (e.g. STAFFMEMBER), or null for any. */
	public String getPersonRltshpType() {
		return personRltshpType;
	}

	public void setPersonRltshpType(String personRltshpType) {
		this.personRltshpType = personRltshpType;
	}

	/** The people and groups found. */
	public List<PersonSearchBean> getResults() {
		return results;
	}

	public void setResults(List<PersonSearchBean> results) {
		this.results = (results == null) ? new ArrayList<PersonSearchBean>() : results;
	}
}
