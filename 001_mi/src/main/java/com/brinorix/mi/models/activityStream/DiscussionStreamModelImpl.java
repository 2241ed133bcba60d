package com.brinorix.mi.models.activityStream;

import com.brinorix.data.SessionBean;
import com.brinorix.ip.data.PersonFavouriteBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Discussion thread built from its loaded comments, the INSIGHTFUL favourites people gave the
 * root comment and the current user's FLAGGED favourite on it.
 */
public class DiscussionStreamModelImpl implements DiscussionStreamModel {

	private ActivityCommentModel rootComment = null;
	private List<ActivityCommentModel> replies = null;
	private int insightfulCount = 0;
	private Boolean userFoundInsightful = false;
	private Boolean flagged = false;

	/**
	 * @param rootComment the root comment
	 * @param replies the replies in the order shown
	 * @param session the current session
	 * @param insightful the INSIGHTFUL favourites on the root comment, or null
	 * @param personFavourite the current user's FLAGGED favourite on the root comment, or null
	 */
	public DiscussionStreamModelImpl(ActivityCommentModel rootComment, List<ActivityCommentModel> replies, SessionBean session,
			List<PersonFavouriteBean> insightful, PersonFavouriteBean personFavourite) {
		this.rootComment = rootComment;
		this.replies = new ArrayList<ActivityCommentModel>(replies);
		if (insightful != null) {
			this.insightfulCount = insightful.size();
			Integer ipPerson = session.getPrsnBean().getIpPerson();
			for (PersonFavouriteBean pfb : insightful) {
				if (ipPerson.equals(pfb.getIpPerson())) {
					this.userFoundInsightful = true;
				}
			}
		}
		this.flagged = personFavourite != null;
	}

	@Override
	public ActivityCommentModel getRootComment() {
		return rootComment;
	}

	@Override
	public List<ActivityCommentModel> getReplies() {
		return replies;
	}

	@Override
	public int getInsightfulCount() {
		return insightfulCount;
	}

	@Override
	public Boolean getUserFoundInsightful() {
		return userFoundInsightful;
	}

	@Override
	public Boolean getFlagged() {
		return flagged;
	}
}
