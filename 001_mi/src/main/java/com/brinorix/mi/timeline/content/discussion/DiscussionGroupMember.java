package com.brinorix.mi.timeline.content.discussion;

import com.brinorix.data.PersonSearchBean;
import com.brinorix.ip.data.PersonFavouriteBean;
import com.brinorix.mi.data.ReportImageItemBean;

import java.io.Serializable;

/**
 * A person on the member list of a discussion group: the DISCUSSIONMEMBER favourite (PENDING for
 * an invitation, BLOCKED for a blocked person), the person, their avatar image, job title and
 * access level in the group.
 */
public class DiscussionGroupMember implements Serializable {

	private PersonFavouriteBean favourite = null;
	private PersonSearchBean person = null;
	private ReportImageItemBean avatarImage = null;
	private String jobTitle = null;
	private DiscussionGroup.DiscussionAccess accessLevel = null;

	public DiscussionGroupMember(PersonFavouriteBean pfb, PersonSearchBean psb, ReportImageItemBean avatarImage,
			String jobTitle, DiscussionGroup.DiscussionAccess accessLevel) {
		this.favourite = pfb;
		this.person = psb;
		this.avatarImage = avatarImage;
		this.jobTitle = jobTitle;
		this.accessLevel = accessLevel;
	}

	public PersonFavouriteBean getPfb() {
		return favourite;
	}

	public PersonSearchBean getPsb() {
		return person;
	}

	public ReportImageItemBean getAvatarImage() {
		return avatarImage;
	}

	public String getJobTitle() {
		return jobTitle;
	}

	public DiscussionGroup.DiscussionAccess getAccessLevel() {
		return accessLevel;
	}

	public void setAccessLevel(DiscussionGroup.DiscussionAccess accessLevel) {
		this.accessLevel = accessLevel;
	}
}
