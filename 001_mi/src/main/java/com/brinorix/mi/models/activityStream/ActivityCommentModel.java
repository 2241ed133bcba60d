package com.brinorix.mi.models.activityStream;

import com.brinorix.data.PersonSearchBean;
import com.brinorix.mi.models.report.RecipientModel;

import java.util.List;
import java.util.Map;

/**
 * A comment of an activity stream or discussion: a root comment, a reply, a task or a
 * resolution, with the content it belongs to and the content it links to.
 */
public interface ActivityCommentModel extends ActivitySingleModel {

	/**
	 * Text type code of a stored comment.
	 */
	public enum TextType {
		ROOT_COMMENT,
		REPLY,
		TASK,
		RESOLUTION,
		TASKRESOLUTION,
		STREAMPOINTER
	}

	/**
	 * What a comment was made on.
	 */
	public enum SourceTypeCode {
		DISCUSSION_REPORT,
		DISCUSSION_DASHBOARD,
		DISCUSSION_SLIDE,
		DISCUSSIONGROUP,
		PERSON,
		SYSTEM
	}

	/**
	 * Content attached to a comment.
	 */
	public enum RelatedContentType {
		REPORT,
		DASHBOARD,
		STORYBOARD,
		DOCUMENT,
		VIDEO,
		HYPERLINK,
		IMAGE,
		EXISTINGIMAGE,
		BOOKMARK,
		SNAPSHOT,
		DISCUSSIONGROUP
	}

	/**
	 * Kind of discussion post.
	 */
	public enum StepCode {
		UPDATE,
		ISSUE,
		OPPORTUNITY
	}

	/**
	 * Decision state of a post.
	 */
	public enum DecisionType {
		DECISIONREQUIRED,
		PROPOSEDRESOLUTION,
		ACCEPTEDRESOLUTION,
		REJECTEDRESOLUTION
	}

	public String getSourceTypeCode();

	public void setSourceTypeCode(String sourceTypeCode);

	public Integer getSourceId();

	public void setSourceId(Integer sourceId);

	public void setIpPerson(Integer ipPerson);

	public Integer getCommentId();

	public Integer getCommentParentId();

	public void setCommentParentId(Integer commentParentId);

	public String getDecisionType();

	public void setDecisionType(DecisionType decisionType);

	public Boolean getDecisionNeeded();

	public String getDecisionDueDate();

	public Boolean getDecisionAccepted();

	public String getDiscussionType();

	public Integer getParentContentId();

	public void setParentContentId(Integer parentContentId);

	public String getRelatedContentType();

	public Integer getRelatedContentId();

	public String getRelatedContentName();

	public String getRelatedURL();

	public DiscussionResolutionModel getDiscussionResolution();

	public String getTextTypeCode();

	public void setTextTypeCode(TextType textTypeCode);

	public List<ActivityCommentModel> getCommentReplies();

	public List<RecipientModel> getPrivateCommentPeople();

	public Boolean getEdited();

	public Integer getUpVotes();

	public Integer getDownVotes();

	public Boolean getAlreadyVotedIndividual();

	public Boolean getCanAcceptRejectProposal();

	public TaskModel getTask();

	public String getActivityStreamPage();

	public Integer getStream();

	public void setAssociatedIpPeople(Map<Integer, PersonSearchBean> associatedIpPeople);
}
