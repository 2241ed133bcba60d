package com.brinorix.mi.models.activityStream;

import java.util.List;
import java.util.Map;

/**
 * The resolution proposed on a discussion or task: a thumbs up/down vote or a poll with a list of
 * options, with the votes cast and whether the proposal was accepted or rejected.
 */
public interface DiscussionResolutionModel {

	/**
	 * How people vote on a resolution.
	 */
	public enum DiscussionResolutionType {
		THUMB,
		LIST
	}

	public String getDiscussionResolutionType();

	public String getPollQuestion();

	/**
	 * @return the poll options keyed by option number
	 */
	public Map<Integer, String> getPollOptions();

	/**
	 * @return the voters keyed by what they voted for: the option number for a poll, FOR or
	 *         AGAINST for a thumbs vote
	 */
	public Map<String, List<Integer>> getPollVoters();

	public Boolean getProposalAccepted();

	public Boolean getProposalRejected();
}
