package com.brinorix.mi.models.activityStream;

import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.timeline.TimelineUtil;
import com.brinorix.mi.timeline.content.discussion.DiscussionGroup;
import com.brinorix.mi.timeline.content.discussion.DiscussionGroupMember;
import com.brinorix.mi.timeline.process.ConnectionsLoadProcess;
import com.brinorix.mi.web.form.TimelineForm;
import com.brinorix.util.UtilString;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Community of people, each with whether the current user follows them. A discussion community
 * also gives each member's access level and whether they are blocked.
 */
public class CommunityModelImpl implements CommunityModel {
	private static final Logger log = Logger.getLogger(CommunityModelImpl.class.getName());

	private String communityType = null;
	private List<CommunityMemberModel> members = new ArrayList<CommunityMemberModel>();
	private transient TimelineForm connections = null;

	/**
	 * Empty community, filled by Gson from a model the page sends back.
	 */
	private CommunityModelImpl() {
	}

	/**
	 * Members or blocked people of a discussion.
	 * @param discussionMembers the discussion group members
	 * @param sessionBean the current session
	 * @param communityType BLOCKED or MEMBERS
	 * @param blockedIds ids of the blocked people, or null
	 */
	public CommunityModelImpl(Collection<DiscussionGroupMember> discussionMembers, SessionBean sessionBean, String communityType, Set<Integer> blockedIds) {
		this.communityType = communityType;
		for (DiscussionGroupMember dgm : discussionMembers) {
			PersonSearchBean psb = dgm.getPsb();
			if (psb == null || isMember(psb.getIpPerson())) {
				continue;
			}
			DiscussionGroup.DiscussionAccess access = dgm.getAccessLevel();
			boolean blocked = "BLOCKED".equals(communityType) || (blockedIds != null && blockedIds.contains(psb.getIpPerson()));
			members.add(new CommunityMemberModelSaveImpl(psb, access == null ? null : access.toString(), accessLevelName(access), blocked,
					isFollowed(psb.getIpPerson(), sessionBean)));
		}
	}

	/**
	 * Community of the given people, outside a discussion.
	 */
	public CommunityModelImpl(List<PersonSearchBean> people, SessionBean sessionBean) {
		this.communityType = "COMMUNITY";
		for (PersonSearchBean psb : people) {
			addMember(psb, sessionBean);
		}
	}

	private static String accessLevelName(DiscussionGroup.DiscussionAccess access) {
		if (access == DiscussionGroup.DiscussionAccess.ADMINISTRATOR) {
			return UtilString.getResourceString("mi.text.administrator");
		}
		if (access == DiscussionGroup.DiscussionAccess.MEMBER) {
			return UtilString.getResourceString("mi.text.member");
		}
		return null;
	}

	private void addMember(PersonSearchBean psb, SessionBean sessionBean) {
		if (psb == null || isMember(psb.getIpPerson())) {
			return;
		}
		members.add(new CommunityMemberModelSaveImpl(psb, null, null, false, isFollowed(psb.getIpPerson(), sessionBean)));
	}

	private boolean isMember(Integer ipPerson) {
		for (CommunityMemberModel member : members) {
			if (member.getPerson() != null && ipPerson != null && ipPerson.equals(member.getPerson().getIpPerson())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether the current user follows the person; the user's connections are loaded once.
	 */
	private boolean isFollowed(Integer ipPerson, SessionBean sessionBean) {
		if (sessionBean == null || ipPerson == null) {
			return false;
		}
		try {
			if (connections == null) {
				connections = new TimelineForm();
				connections.setSubjectIpPerson(sessionBean.getPrsnBean().getIpPerson());
				ConnectionsLoadProcess.loadConnections(connections, sessionBean);
			}
			return TimelineUtil.isConnectedToUser(ipPerson, connections);
		} catch (Exception e) {
			log.warn("Error loading connections: " + e, e);
			return false;
		}
	}

	@Override
	public String getCommunityType() {
		return communityType;
	}

	@Override
	public List<CommunityMemberModel> getMembers() {
		return members;
	}

	@Override
	public int getMemberCount() {
		return members.size();
	}

	@Override
	public void addMembers(Map<Integer, PersonSearchBean> people, SessionBean sessionBean) {
		for (PersonSearchBean psb : people.values()) {
			addMember(psb, sessionBean);
		}
	}
}
