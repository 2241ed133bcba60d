package com.brinorix.mi.models.activityStream;

import com.brinorix.data.PersonSearchBean;

/**
 * One person of a discussion or user community, with the access, block and follow state the page
 * shows and changes.
 */
public interface CommunityMemberModel {

	public PersonSearchBean getPerson();

	/**
	 * @return the discussion access level name (ADMINISTRATOR, MEMBER, NONE)
	 */
	public String getAccessLevel();

	public String getAccessLevelName();

	public void setAccessLevelName(String accessLevelName);

	public Boolean getIsBlocked();

	public Boolean getIsDeleted();

	public Boolean getFollowedByLoggedUser();
}
