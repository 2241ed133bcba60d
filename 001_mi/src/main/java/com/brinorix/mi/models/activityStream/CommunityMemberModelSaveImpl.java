package com.brinorix.mi.models.activityStream;

import com.google.gson.Gson;
import com.brinorix.data.PersonSearchBean;

/**
 * Community member as held on the page: built for a community model, and read back from the JSON
 * the page posts when a member is changed.
 */
public class CommunityMemberModelSaveImpl implements CommunityMemberModel {

	private PersonSearchBean person = null;
	private String accessLevel = null;
	private String accessLevelName = null;
	private Boolean isBlocked = false;
	private Boolean isDeleted = false;
	private Boolean followedByLoggedUser = false;

	public CommunityMemberModelSaveImpl() {
	}

	/**
	 * @param person the person
	 * @param accessLevel discussion access level name, or null outside a discussion
	 * @param accessLevelName access level as shown to the user
	 * @param isBlocked whether the person is blocked from the discussion
	 * @param followedByLoggedUser whether the current user follows the person
	 */
	public CommunityMemberModelSaveImpl(PersonSearchBean person, String accessLevel, String accessLevelName, boolean isBlocked,
			boolean followedByLoggedUser) {
		this.person = person;
		this.accessLevel = accessLevel;
		this.accessLevelName = accessLevelName;
		this.isBlocked = isBlocked;
		this.isDeleted = person.isDeleted();
		this.followedByLoggedUser = followedByLoggedUser;
	}

	/**
	 * @param json the member as JSON
	 * @return the member, or null for null or empty input
	 */
	public static CommunityMemberModel fromJSON(String json) {
		return new Gson().fromJson(json, CommunityMemberModelSaveImpl.class);
	}

	@Override
	public PersonSearchBean getPerson() {
		return person;
	}

	@Override
	public String getAccessLevel() {
		return accessLevel;
	}

	@Override
	public String getAccessLevelName() {
		return accessLevelName;
	}

	@Override
	public void setAccessLevelName(String accessLevelName) {
		this.accessLevelName = accessLevelName;
	}

	@Override
	public Boolean getIsBlocked() {
		return isBlocked;
	}

	@Override
	public Boolean getIsDeleted() {
		return isDeleted;
	}

	@Override
	public Boolean getFollowedByLoggedUser() {
		return followedByLoggedUser;
	}
}
