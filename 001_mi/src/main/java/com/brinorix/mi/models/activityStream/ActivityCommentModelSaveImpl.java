/*
 * Reads a comment posted as JSON into a bean whose fields, together with those inherited from
 * ActivityAbstractModel, match the JSON keys. fromJSON configures Gson with adapters for
 * recipients, dates and timestamps, and parseDate does the conversion for both date adapters.
 * After parsing, the enum-typed setters store codes as their text, and the getters for replies and
 * private recipients hand out new lists typed to the interfaces.
 */
package com.brinorix.mi.models.activityStream;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.brinorix.mi.models.report.RecipientModel;
import com.brinorix.mi.models.report.RecipientModelImpl;

import java.lang.reflect.Type;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Comment posted by the page to be saved: a root comment, reply, task or resolution, read from
 * JSON by fromJSON. Codes are held as the text received.
 */
public class ActivityCommentModelSaveImpl extends ActivityAbstractModel implements ActivityCommentModel {

	private String sourceTypeCode = null;
	private Integer sourceId = null;
	private Integer commentId = null;
	private Integer commentParentId = null;
	private String decisionType = null;
	/**
	 * These initial values apply because Gson builds the object with the implicit no-argument
	 * constructor; a key absent from the JSON keeps false or 0, not null.
	 */
	private Boolean decisionNeeded = false;
	private String decisionDueDate = null;
	private Boolean decisionAccepted = false;
	private String discussionType = null;
	private Integer parentContentId = null;
	private String relatedContentType = null;
	private Integer relatedContentId = null;
	private String relatedContentName = null;
	private String relatedURL = null;
	/**
	 * Concrete types here, for task and in the lists let Gson construct the nested objects, which
	 * it cannot do for an interface without an adapter.
	 */
	private DiscussionResolutionModelImpl discussionResolution = null;
	private String textTypeCode = null;
	/**
	 * Declared with this class itself, so replies nested at any depth are parsed with the same
	 * adapters.
	 */
	private List<ActivityCommentModelSaveImpl> commentReplies = null;
	private List<RecipientModelImpl> privateCommentPeople = null;
	private Boolean edited = false;
	private Integer upVotes = 0;
	private Integer downVotes = 0;
	private Boolean alreadyVotedIndividual = false;
	private Boolean canAcceptRejectProposal = false;
	private TaskModelImpl task = null;
	private String activityStreamPage = null;
	private Integer stream = null;

	/**
	 * Comment from the JSON the page posts. Dates may come as text (year-month-day, with or
	 * without a time) or as milliseconds; text that reads as neither gives no date. Recipients
	 * become RecipientModelImpl objects.
	 * @param json the comment as JSON
	 * @return the comment, or null for null or empty input
	 */
	public static ActivityCommentModel fromJSON(String json) {
		GsonBuilder builder = new GsonBuilder();
		builder.registerTypeAdapter(RecipientModel.class, new JsonDeserializer<RecipientModel>() {
			@Override
			public RecipientModel deserialize(JsonElement element, Type type, JsonDeserializationContext context) throws JsonParseException {
				// Uses a plain Gson, so the date adapters registered here do not apply inside a
				// recipient object.
				return new Gson().fromJson(element, RecipientModelImpl.class);
			}
		});
		builder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
			@Override
			public Date deserialize(JsonElement element, Type type, JsonDeserializationContext context) throws JsonParseException {
				return parseDate(element);
			}
		});
		// This is needed besides the Date adapter because Gson matches registered types exactly,
		// so Timestamp fields such as the inherited date and lastActivityDate would not reach the
		// Date adapter.
		builder.registerTypeAdapter(Timestamp.class, new JsonDeserializer<Timestamp>() {
			@Override
			public Timestamp deserialize(JsonElement element, Type type, JsonDeserializationContext context) throws JsonParseException {
				Date date = parseDate(element);
				return date == null ? null : new Timestamp(date.getTime());
			}
		});
		return builder.create().fromJson(json, ActivityCommentModelSaveImpl.class);
	}

	private static Date parseDate(JsonElement element) {
		if (element == null || element.isJsonNull() || !element.isJsonPrimitive()) {
			return null;
		}
		// A JSON number is taken as milliseconds since the epoch; the same digits in quotes are
		// text, match no pattern and give null.
		if (element.getAsJsonPrimitive().isNumber()) {
			return new Date(element.getAsLong());
		}
		String text = element.getAsString().trim();
		if (text.length() == 0) {
			return null;
		}
		// Order matters: SimpleDateFormat.parse stops once its pattern is matched, so trying the
		// date-only pattern first would accept a full timestamp and drop the time. Non-lenient
		// parsing rejects out-of-range parts such as month 13 instead of rolling them over. Text
		// is read in the JVM default time zone.
		String[] patterns = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-M-d" };
		for (String pattern : patterns) {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat(pattern);
				sdf.setLenient(false);
				return sdf.parse(text);
			} catch (Exception e) {
				// try the next pattern
			}
		}
		// When no pattern matches, the field is left null instead of failing the whole parse.
		return null;
	}

	@Override
	public String getActivityFilterType() {
		return ActivityFilterType.COMMENT.toString();
	}

	@Override
	public String getSourceTypeCode() {
		return sourceTypeCode;
	}

	@Override
	public void setSourceTypeCode(String sourceTypeCode) {
		this.sourceTypeCode = sourceTypeCode;
	}

	@Override
	public Integer getSourceId() {
		return sourceId;
	}

	@Override
	public void setSourceId(Integer sourceId) {
		this.sourceId = sourceId;
	}

	@Override
	public Integer getCommentId() {
		return commentId;
	}

	@Override
	public Integer getCommentParentId() {
		return commentParentId;
	}

	@Override
	public void setCommentParentId(Integer commentParentId) {
		this.commentParentId = commentParentId;
	}

	@Override
	public String getDecisionType() {
		return decisionType;
	}

	@Override
	public void setDecisionType(DecisionType decisionType) {
		this.decisionType = decisionType == null ? null : decisionType.toString();
	}

	@Override
	public Boolean getDecisionNeeded() {
		return decisionNeeded;
	}

	@Override
	public String getDecisionDueDate() {
		return decisionDueDate;
	}

	@Override
	public Boolean getDecisionAccepted() {
		return decisionAccepted;
	}

	@Override
	public String getDiscussionType() {
		return discussionType;
	}

	@Override
	public Integer getParentContentId() {
		return parentContentId;
	}

	@Override
	public void setParentContentId(Integer parentContentId) {
		this.parentContentId = parentContentId;
	}

	@Override
	public String getRelatedContentType() {
		return relatedContentType;
	}

	@Override
	public Integer getRelatedContentId() {
		return relatedContentId;
	}

	@Override
	public String getRelatedContentName() {
		return relatedContentName;
	}

	@Override
	public String getRelatedURL() {
		return relatedURL;
	}

	@Override
	public DiscussionResolutionModel getDiscussionResolution() {
		return discussionResolution;
	}

	@Override
	public String getTextTypeCode() {
		return textTypeCode;
	}

	@Override
	public void setTextTypeCode(TextType textTypeCode) {
		// Codes read from JSON are stored as unchecked text, while this setter stores the enum's
		// toString, so both paths feed the same String field.
		this.textTypeCode = textTypeCode == null ? null : textTypeCode.toString();
	}

	@Override
	public List<ActivityCommentModel> getCommentReplies() {
		// A fresh list is built on each call and is empty when no replies were posted; adding to
		// it does not change the model, though the reply objects are shared.
		List<ActivityCommentModel> replies = new ArrayList<ActivityCommentModel>();
		if (commentReplies != null) {
			replies.addAll(commentReplies);
		}
		return replies;
	}

	@Override
	public List<RecipientModel> getPrivateCommentPeople() {
		// Here null and an empty list stay distinct, unlike in getCommentReplies.
		if (privateCommentPeople == null) {
			return null;
		}
		return new ArrayList<RecipientModel>(privateCommentPeople);
	}

	@Override
	public Boolean getEdited() {
		return edited;
	}

	@Override
	public Integer getUpVotes() {
		return upVotes;
	}

	@Override
	public Integer getDownVotes() {
		return downVotes;
	}

	@Override
	public Boolean getAlreadyVotedIndividual() {
		return alreadyVotedIndividual;
	}

	@Override
	public Boolean getCanAcceptRejectProposal() {
		return canAcceptRejectProposal;
	}

	@Override
	public TaskModel getTask() {
		return task;
	}

	@Override
	public String getActivityStreamPage() {
		return activityStreamPage;
	}

	@Override
	public Integer getStream() {
		return stream;
	}
}
