package com.brinorix.mi.models.activityStream;

import com.brinorix.data.TextEntityBean;
import com.brinorix.mi.data.DecisionResponseBean;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Resolution built from the decision responses stored against a resolution post: the RESOLUTION
 * record gives the type and state, the QUESTION record the poll question, the OPTION records the
 * poll options and the VOTE records the votes.
 */
public class DiscussionResolutionModelImpl implements DiscussionResolutionModel {

	private String discussionResolutionType = null;
	private String pollQuestion = null;
	private Map<Integer, String> pollOptions = new TreeMap<Integer, String>();
	private Map<String, List<Integer>> pollVoters = new LinkedHashMap<String, List<Integer>>();
	private Boolean proposalAccepted = false;
	private Boolean proposalRejected = false;
	private String userVote = null;
	private Integer totalVotes = 0;
	private Boolean canAcceptReject = false;

	/**
	 * Empty resolution, filled by Gson from the posted comment.
	 */
	public DiscussionResolutionModelImpl() {
	}

	/**
	 * @param responses the decision responses stored against the resolution post
	 * @param ipPerson the current user
	 * @param parent the post the resolution answers; its creator may accept or reject it
	 */
	public DiscussionResolutionModelImpl(List<DecisionResponseBean> responses, Integer ipPerson, TextEntityBean parent) {
		this.canAcceptReject = parent != null && ipPerson != null && ipPerson.equals(parent.getIpPerson());
		for (DecisionResponseBean response : responses) {
			String type = response.getResponseType();
			if ("RESOLUTION".equals(type)) {
				discussionResolutionType = response.getResponseCode();
				if ("ACCEPTED".equals(response.getStatusCode())) {
					proposalAccepted = true;
				} else if ("REJECTED".equals(response.getStatusCode())) {
					proposalRejected = true;
				}
			} else if ("QUESTION".equals(type)) {
				pollQuestion = response.getResponseText();
			} else if ("OPTION".equals(type)) {
				pollOptions.put(response.getResponseNbr(), response.getResponseText());
			} else if ("VOTE".equals(type)) {
				String vote = response.getResponseCode();
				List<Integer> voters = pollVoters.get(vote);
				if (voters == null) {
					voters = new ArrayList<Integer>();
					pollVoters.put(vote, voters);
				}
				voters.add(response.getIpResponder());
				totalVotes++;
				if (ipPerson != null && ipPerson.equals(response.getIpResponder())) {
					userVote = vote;
				}
			}
		}
		if (discussionResolutionType == null) {
			discussionResolutionType = DiscussionResolutionType.THUMB.toString();
		}
	}

	@Override
	public String getDiscussionResolutionType() {
		return discussionResolutionType;
	}

	@Override
	public String getPollQuestion() {
		return pollQuestion;
	}

	@Override
	public Map<Integer, String> getPollOptions() {
		return pollOptions;
	}

	@Override
	public Map<String, List<Integer>> getPollVoters() {
		return pollVoters;
	}

	@Override
	public Boolean getProposalAccepted() {
		return proposalAccepted;
	}

	@Override
	public Boolean getProposalRejected() {
		return proposalRejected;
	}

	/**
	 * @return what the current user voted for, or null when the user has not voted
	 */
	public String getUserVote() {
		return userVote;
	}

	public Integer getTotalVotes() {
		return totalVotes;
	}

	public Boolean getCanAcceptReject() {
		return canAcceptReject;
	}
}
