package com.brinorix.mi.models.activityStream;

import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.SessionBean;

import java.util.List;
import java.util.Map;

/**
 * The people of a community: the members or blocked people of a discussion, or the people who
 * took part in an activity stream.
 */
public interface CommunityModel {

	/**
	 * @return BLOCKED, MEMBERS or COMMUNITY
	 */
	public String getCommunityType();

	public List<CommunityMemberModel> getMembers();

	public int getMemberCount();

	/**
	 * Adds the given people that are not members yet.
	 * @param people people keyed by their id
	 * @param sessionBean the current session
	 */
	public void addMembers(Map<Integer, PersonSearchBean> people, SessionBean sessionBean);
}
