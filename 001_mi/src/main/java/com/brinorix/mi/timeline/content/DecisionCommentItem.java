package com.brinorix.mi.timeline.content;

import com.brinorix.mi.data.DecisionResponseBean;
import com.brinorix.mi.models.activityStream.TaskModel;

import java.util.List;

/**
 * A comment that can take part in a decision (votes, proposals, resolutions) or carry a task.
 */
public interface DecisionCommentItem extends CommentItem {

	/**
	 * The decision responses on the comment, or null if there are none.
	 */
	List<DecisionResponseBean> getResponses();

	void addResponse(DecisionResponseBean response);

	/**
	 * The task of the comment, or null if the comment is not a task.
	 */
	TaskModel getTaskObject();
}
