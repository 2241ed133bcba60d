package com.brinorix.mi.timeline.content.discussion;

import com.brinorix.content.data.ContentTagBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.DiscussionGroupBean;
import com.brinorix.mi.data.DiscussionListBean;
import com.brinorix.mi.data.DiscussionListItemBean;
import com.brinorix.mi.timeline.content.CommentThreadItem;

import java.io.Serializable;
import java.util.List;

/**
 * A discussion group as seen by the current user: the group bean, the user's membership and
 * access level, the group's tags and its discussion lists. DiscussionGroupProcess builds it.
 */
public class DiscussionGroup implements Serializable {

	/**
	 * Access of the user within the group: ADMINISTRATOR members hold DELETE access on the group.
	 */
	public enum DiscussionAccess implements Serializable {NONE, MEMBER, ADMINISTRATOR}

	/**
	 * Membership of the user, from the user's DISCUSSIONMEMBER favourite: none, PENDING (invited),
	 * BLOCKED or a plain member.
	 */
	public enum MembershipStatus implements Serializable {NONE, INVITED, BLOCKED, MEMBER}

	/**
	 * A discussion list of the group with its items, in sort order.
	 */
	public static class DiscussionList implements Serializable {

		private DiscussionListBean discussionList = null;
		private List<DiscussionListItemBean> itemList = null;

		public DiscussionList(DiscussionListBean dlb, List<DiscussionListItemBean> itemList) {
			this.discussionList = dlb;
			this.itemList = itemList;
		}

		public DiscussionListBean getDlb() {
			return discussionList;
		}

		public List<DiscussionListItemBean> getItemList() {
			return itemList;
		}
	}

	private DiscussionGroupBean dgb = null;
	private DiscussionAccess userAccessLevel = DiscussionAccess.NONE;
	private MembershipStatus userMembershipStatus = MembershipStatus.NONE;
	private List<ContentTagBean> tags = null;
	private List<DiscussionList> discussionLists = null;

	public DiscussionGroupBean getDgb() {
		return dgb;
	}

	public void setDgb(DiscussionGroupBean dgb) {
		this.dgb = dgb;
	}

	public Integer getGroupId() {
		return dgb.getGroupId();
	}

	public DiscussionAccess getUserAccessLevel() {
		return userAccessLevel;
	}

	public void setUserAccessLevel(DiscussionAccess userAccessLevel) {
		this.userAccessLevel = userAccessLevel;
	}

	public MembershipStatus getUserMembershipStatus() {
		return userMembershipStatus;
	}

	public void setUserMembershipStatus(MembershipStatus userMembershipStatus) {
		this.userMembershipStatus = userMembershipStatus;
	}

	public List<ContentTagBean> getTags() {
		return tags;
	}

	public void setTags(List<ContentTagBean> tags) {
		this.tags = tags;
	}

	public List<DiscussionList> getDiscussionLists() {
		return discussionLists;
	}

	public void setDiscussionLists(List<DiscussionList> discussionLists) {
		this.discussionLists = discussionLists;
	}

	/**
	 * A GLOBAL group is open to everyone in the organisation; a RESTRICTED one only to its members.
	 */
	public boolean isGroupPublic() {
		return "GLOBAL".equals(dgb.getAccessCode());
	}

	/**
	 * True if the user has been invited and has not answered yet.
	 */
	public boolean isUserPending() {
		return userMembershipStatus == MembershipStatus.INVITED;
	}

	/**
	 * True if the user is a member (not just invited, not blocked).
	 */
	public boolean userIsConfirmedMember() {
		return userMembershipStatus == MembershipStatus.MEMBER;
	}

	/**
	 * Whether the group is listed for the user: never when the user is blocked, otherwise when the
	 * group is public, the user is a member or invited, or the user administers discussions.
	 */
	public boolean userCanSeeDiscussionGroup(SessionBean sb) {
		if (userMembershipStatus == MembershipStatus.BLOCKED) {
			return false;
		}
		return isGroupPublic() || userIsConfirmedMember() || isUserPending() || sb.hasFunction("DISCUSSIONADMIN");
	}

	/**
	 * Whether the user may open the group: a group the user can see, with the discussion groups
	 * function.
	 */
	public boolean userCanOpenDiscussionGroup(SessionBean sb) {
		return sb.hasFunction("DISCUSSIONGROUPS") && userCanSeeDiscussionGroup(sb);
	}

	/**
	 * Only members post to a group.
	 */
	public boolean userCanPost(SessionBean sb) {
		return userIsConfirmedMember() && userCanOpenDiscussionGroup(sb);
	}

	/**
	 * Group administrators and discussion administrators edit the group, its members and its
	 * lists.
	 */
	public boolean userCanEditDiscussionGroup(SessionBean sb) {
		return userAccessLevel == DiscussionAccess.ADMINISTRATOR || sb.hasFunction("DISCUSSIONADMIN");
	}

	/**
	 * Group administrators and discussion administrators delete the group.
	 */
	public boolean userCanDeleteDiscussionGroup(SessionBean sb) {
		return userCanEditDiscussionGroup(sb);
	}

	/**
	 * Group administrators and discussion administrators may delete any thread of the group.
	 */
	public boolean userCanDeleteAnyThread(SessionBean sb) {
		return userCanEditDiscussionGroup(sb);
	}

	/**
	 * A thread is deleted by whoever may delete any thread, or by the author of its root post.
	 */
	public boolean userCanDeleteThread(SessionBean sb, CommentThreadItem thread) {
		if (userCanDeleteAnyThread(sb)) {
			return true;
		}
		return sb.getPrsnBean().getIpPerson().equals(thread.getRootComment().getTeb().getIpPerson());
	}
}
