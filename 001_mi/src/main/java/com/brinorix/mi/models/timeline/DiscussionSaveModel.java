package com.brinorix.mi.models.timeline;

import java.sql.Date;
import java.util.List;
import java.util.Map;

import com.brinorix.mi.models.AccessLevelModel;

/**
 * A discussion group's settings as edited in the discussion editor: its details, its tags, and
 * its members and blocked people.
 */
public interface DiscussionSaveModel {

	/**
	 * @return the group id, null or 0 for a new group
	 */
	public Integer getDiscussionGroupId();

	public String getName();

	public String getDescription();

	public Integer getThumbnailImgId();

	public String getLayoutCode();

	/**
	 * @return who may see the group, e.g. GLOBAL
	 */
	public String getAccessCode();

	public boolean isDueDateRequired();

	public Date getDueDate();

	/**
	 * @return the group's tags, each a map holding the tag {@code code}
	 */
	public List<Map<String, Object>> getTagCodes();

	/**
	 * @return the people and groups given access, with MEMBER or ADMINISTRATOR access
	 */
	public List<AccessLevelModel> getMemberAccessList();

	/**
	 * @return the people blocked from the group
	 */
	public List<AccessLevelModel> getBlockedAccessList();
}
