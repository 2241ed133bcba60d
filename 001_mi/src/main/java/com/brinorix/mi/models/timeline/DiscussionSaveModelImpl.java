package com.brinorix.mi.models.timeline;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.brinorix.content.data.ContentTagBean;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.DiscussionGroupBean;
import com.brinorix.mi.models.AccessLevelModel;
import com.brinorix.mi.models.AccessLevelModelImpl;
import com.brinorix.mi.timeline.content.discussion.DiscussionGroup;
import com.brinorix.mi.timeline.content.discussion.DiscussionGroupMember;
import com.brinorix.util.OrgCache;

/**
 * A discussion group's settings read for the discussion editor, from the loaded group and its
 * members and blocked people. A group not saved yet has no id.
 */
public class DiscussionSaveModelImpl implements DiscussionSaveModel {

	private final DiscussionGroup dg;
	private final DiscussionGroupBean dgb;
	private final boolean userCanEdit;
	private final List<AccessLevelModel> memberAccessList = new ArrayList<AccessLevelModel>();
	private final List<AccessLevelModel> blockedAccessList = new ArrayList<AccessLevelModel>();

	/**
	 * @param dg the discussion group
	 * @param sb the session of the current user
	 * @param members the group's members
	 * @param blocked the people blocked from the group
	 */
	public DiscussionSaveModelImpl(DiscussionGroup dg, SessionBean sb, Collection<DiscussionGroupMember> members, Collection<DiscussionGroupMember> blocked) {
		this.dg = dg;
		this.dgb = dg.getDgb();
		this.userCanEdit = dgb.getGroupId() == null || dg.userCanEditDiscussionGroup(sb);
		if (members != null) {
			for (DiscussionGroupMember member : members) {
				String level = member.getAccessLevel() == null ? DiscussionGroup.DiscussionAccess.MEMBER.name() : member.getAccessLevel().name();
				memberAccessList.add(toAccessLevel(member, level));
			}
		}
		if (blocked != null) {
			for (DiscussionGroupMember member : blocked) {
				blockedAccessList.add(toAccessLevel(member, DiscussionGroup.MembershipStatus.BLOCKED.name()));
			}
		}
	}

	private static AccessLevelModel toAccessLevel(DiscussionGroupMember member, String level) {
		Integer ipPerson = member.getPsb() == null ? null : member.getPsb().getIpPerson();
		String name = member.getPsb() == null ? null : member.getPsb().getFullName();
		return new AccessLevelModelImpl(level, null, ipPerson, "PERSON", name);
	}

	@Override
	public Integer getDiscussionGroupId() {
		return dgb.getGroupId();
	}

	@Override
	public String getName() {
		return dgb.getGroupName();
	}

	@Override
	public String getDescription() {
		return dgb.getGroupDescription();
	}

	@Override
	public Integer getThumbnailImgId() {
		return dgb.getThumbnailImageId();
	}

	/**
	 * @return the thumbnail image address, or null without a thumbnail
	 */
	public String getThumbnailUrl() {
		return dgb.getThumbnailImageId() == null ? null : dgb.getThumbnailUrl();
	}

	@Override
	public String getLayoutCode() {
		return dgb.getDefaultLayoutCode();
	}

	@Override
	public String getAccessCode() {
		return dgb.getAccessCode();
	}

	@Override
	public boolean isDueDateRequired() {
		return dgb.getDueDate() != null;
	}

	@Override
	public Date getDueDate() {
		return dgb.getDueDate();
	}

	/**
	 * @return the group's tags, each holding its {@code code} and its {@code description}
	 */
	@Override
	public List<Map<String, Object>> getTagCodes() {
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		if (dg.getTags() == null) {
			return result;
		}
		OrgCache cache = OrgCache.getInstance();
		for (ContentTagBean tag : dg.getTags()) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("code", tag.getTagCode());
			RefCodeUtilBean ref = cache.getOrgRefCode(tag.getIpOrg(), "TAG", tag.getTagCode());
			map.put("description", ref == null ? tag.getTagCode() : ref.getValue2());
			result.add(map);
		}
		return result;
	}

	@Override
	public List<AccessLevelModel> getMemberAccessList() {
		return memberAccessList;
	}

	@Override
	public List<AccessLevelModel> getBlockedAccessList() {
		return blockedAccessList;
	}

	/**
	 * @return true when the current user may change the group; always for a new group
	 */
	public boolean isUserCanEdit() {
		return userCanEdit;
	}
}
