package com.brinorix.mi.models;

import com.brinorix.data.AccessLevelBean;
import com.brinorix.data.PersonSearchBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The recipients of a distribution sorted by their access to the content: those who can already
 * see it, those who may be given access, and those who are denied it. Each map is keyed by person
 * or group id.
 */
public class DistributeUserAccessModel {

	private final Integer contentId;
	private final String accessLevel;

	public final Map<Integer, PersonSearchBean> usersWhoCanAccess = new LinkedHashMap<Integer, PersonSearchBean>();
	public final Map<Integer, PersonSearchBean> groupsWhoCanAccess = new LinkedHashMap<Integer, PersonSearchBean>();
	public final Map<Integer, PersonSearchBean> usersToGrantAccess = new LinkedHashMap<Integer, PersonSearchBean>();
	public final Map<Integer, PersonSearchBean> groupsToGrantAccess = new LinkedHashMap<Integer, PersonSearchBean>();
	public final Map<Integer, PersonSearchBean> deniedAccess = new LinkedHashMap<Integer, PersonSearchBean>();

	/**
	 * @param contentId the content distributed
	 * @param accessLevel the access level given to recipients who are granted access
	 */
	public DistributeUserAccessModel(Integer contentId, String accessLevel) {
		this.contentId = contentId;
		this.accessLevel = accessLevel;
	}

	public Integer getContentId() {
		return contentId;
	}

	public String getAccessLevel() {
		return accessLevel;
	}

	/**
	 * @return the access to add for the users and groups to be granted access, keyed by their id
	 */
	public Map<Integer, AccessLevelBean> getAccessMap() {
		Map<Integer, AccessLevelBean> map = new HashMap<Integer, AccessLevelBean>();
		for (PersonSearchBean person : usersToGrantAccess.values()) {
			map.put(person.getIpPerson(), access(person, "PERSON"));
		}
		for (PersonSearchBean group : groupsToGrantAccess.values()) {
			map.put(group.getIpPerson(), access(group, "GROUP"));
		}
		return map;
	}

	private AccessLevelBean access(PersonSearchBean subject, String subjectCode) {
		AccessLevelBean bean = new AccessLevelBean();
		bean.setEntityId(contentId);
		bean.setAccessGroupId(subject.getIpPerson());
		bean.setAccessSubjectCode(subjectCode);
		bean.setAccessLevelCode(accessLevel);
		return bean;
	}

	/**
	 * @return the users and groups who can see the content or are to be given access
	 */
	public List<PersonSearchBean> getUsersAndGroupsWithAccess() {
		List<PersonSearchBean> list = new ArrayList<PersonSearchBean>();
		list.addAll(usersWhoCanAccess.values());
		list.addAll(usersToGrantAccess.values());
		list.addAll(groupsWhoCanAccess.values());
		list.addAll(groupsToGrantAccess.values());
		return list;
	}

	/**
	 * @return the groups who can see the content or are to be given access
	 */
	public ArrayList<PersonSearchBean> getGroupsWithAccess() {
		ArrayList<PersonSearchBean> list = new ArrayList<PersonSearchBean>();
		list.addAll(groupsWhoCanAccess.values());
		list.addAll(groupsToGrantAccess.values());
		return list;
	}

	/**
	 * @return the users who can see the content or are to be given access, keyed by their id
	 */
	public Map<Integer, PersonSearchBean> getUsersWithAccessMap() {
		Map<Integer, PersonSearchBean> map = new LinkedHashMap<Integer, PersonSearchBean>();
		map.putAll(usersWhoCanAccess);
		map.putAll(usersToGrantAccess);
		return map;
	}
}
