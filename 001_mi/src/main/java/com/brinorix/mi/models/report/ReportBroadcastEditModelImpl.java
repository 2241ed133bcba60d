/*
 * Holds the broadcast editor's settings as a plain bean filled from posted JSON. fromJSON reads
 * most fields with Gson, building the RecipientModel interface as RecipientModelImpl and parsing
 * java.sql.Date values through toDate. It then reads reportFilters a second time with org.json,
 * because that field is transient and Gson skips it. The recipients, reportFilters and schedule
 * getters create and keep an empty value when theirs is null, so callers of those three never get
 * null.
 */
package com.brinorix.mi.models.report;

import com.brinorix.mi.models.FrequencyScheduleModel;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The broadcast editor settings as posted back by the client.
 */
public class ReportBroadcastEditModelImpl implements ReportBroadcastEditModel {
	private Integer broadcastId;
	private boolean subscription;
	private String broadcastTypeCode;
	private String format;
	private String broadcastSubjectLine;
	private String bodyText;
	private String taskPriorityCode;
	private String serverHost;
	private String serverDirectory;
	private String username;
	private String password;
	private String filename;
	private boolean filenameAppendDate;
	private boolean advancedReportSource;
	private List<RecipientModel> recipients = new ArrayList<RecipientModel>();
	/** Read with org.json in {@link #fromJSON(String)}, not by Gson. */
	private transient List<JSONObject> reportFilters = new ArrayList<JSONObject>();
	private String filterValueOption;
	private RecipientModel taskRequestor;
	private RecipientModel taskAssignee;
	private List<RecipientModel> taskSubscribers = new ArrayList<RecipientModel>();
	private boolean deliveryRules;
	private String deliveryRuleTypeCode;
	private boolean deliveryRuleDateBased;
	private Integer deliveryRuleDateField;
	private FrequencyScheduleModel schedule;
	private boolean schedulePeriodLimited;
	private Date scheduleStartDate;
	private Date scheduleEndDate;
	private boolean failureNotification;
	private Integer failureNotificationGroupId;

	/**
	 * Reads the model posted by the broadcast editor. Recipients are read as
	 * {@link RecipientModelImpl}; schedule dates may be given as yyyy-MM-dd or as milliseconds.
	 *
	 * @param json the model as JSON
	 * @return the model, or null for null or empty input
	 */
	public static ReportBroadcastEditModelImpl fromJSON(String json) {
		// Blank input returns null before any parsing, so the org.json parse below, which needs an
		// object, never sees empty text.
		if (json == null || json.trim().length() == 0) {
			return null;
		}
		GsonBuilder builder = new GsonBuilder();
		// Gson cannot build an interface, so every RecipientModel value, single or in a list
		// (recipients, task requestor, assignee and subscribers), is built as RecipientModelImpl.
		builder.registerTypeAdapter(RecipientModel.class, new JsonDeserializer<RecipientModel>() {
			@Override
			public RecipientModel deserialize(JsonElement element, Type type, JsonDeserializationContext context) {
				return context.deserialize(element, RecipientModelImpl.class);
			}
		});
		// The schedule start and end dates go through toDate instead of Gson's default date
		// handling.
		builder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
			@Override
			public Date deserialize(JsonElement element, Type type, JsonDeserializationContext context) {
				return toDate(element);
			}
		});
		ReportBroadcastEditModelImpl model = builder.create().fromJson(json, ReportBroadcastEditModelImpl.class);
		// The same text is parsed again as an object; a missing or non-array reportFilters key
		// gives null and leaves the list empty.
		JSONArray filters = new JSONObject(json).optJSONArray("reportFilters");
		if (filters != null) {
			for (int i = 0; i < filters.length(); i++) {
				JSONObject filter = filters.optJSONObject(i);
				// Elements that are not objects, such as numbers or nulls, are skipped rather than
				// failing the whole read.
				if (filter != null) {
					model.reportFilters.add(filter);
				}
			}
		}
		return model;
	}

	/**
	 * Accepts a JSON number as epoch milliseconds or a string whose first ten characters are
	 * yyyy-MM-dd; anything else makes the whole fromJSON call fail.
	 */
	private static Date toDate(JsonElement element) {
		if (element == null || element.isJsonNull()) {
			return null;
		}
		JsonPrimitive value = element.getAsJsonPrimitive();
		if (value.isNumber()) {
			return new Date(value.getAsLong());
		}
		// Blank text counts as no date; longer text is cut to ten characters, so a value carrying
		// a time after the date parses by its date part alone.
		String text = value.getAsString().trim();
		if (text.length() == 0) {
			return null;
		}
		if (text.length() > 10) {
			text = text.substring(0, 10);
		}
		try {
			return Date.valueOf(text);
		} catch (IllegalArgumentException e) {
			// Date.valueOf rejects the text with IllegalArgumentException, which is rethrown as
			// JsonParseException so Gson's caller sees a parse failure with the original value.
			throw new JsonParseException("Not a yyyy-MM-dd date: " + value.getAsString(), e);
		}
	}

	/**
	 * Gson builds the model through this constructor, so the field initializers run and the
	 * transient reportFilters starts as the empty list that fromJSON fills.
	 */
	public ReportBroadcastEditModelImpl() {
	}

	@Override
	public Integer getBroadcastId() {
		return broadcastId;
	}

	public void setBroadcastId(Integer broadcastId) {
		this.broadcastId = broadcastId;
	}

	@Override
	public boolean isSubscription() {
		return subscription;
	}

	public void setSubscription(boolean subscription) {
		this.subscription = subscription;
	}

	@Override
	public String getBroadcastTypeCode() {
		return broadcastTypeCode;
	}

	public void setBroadcastTypeCode(String broadcastTypeCode) {
		this.broadcastTypeCode = broadcastTypeCode;
	}

	@Override
	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	@Override
	public String getBroadcastSubjectLine() {
		return broadcastSubjectLine;
	}

	@Override
	public String getBodyText() {
		return bodyText;
	}

	public void setBodyText(String bodyText) {
		this.bodyText = bodyText;
	}

	@Override
	public String getTaskPriorityCode() {
		return taskPriorityCode;
	}

	@Override
	public String getServerHost() {
		return serverHost;
	}

	@Override
	public String getServerDirectory() {
		return serverDirectory;
	}

	public void setServerDirectory(String serverDirectory) {
		this.serverDirectory = serverDirectory;
	}

	@Override
	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	@Override
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	@Override
	public boolean isFilenameAppendDate() {
		return filenameAppendDate;
	}

	@Override
	public boolean isAdvancedReportSource() {
		return advancedReportSource;
	}

	@Override
	public List<RecipientModel> getRecipients() {
		// A JSON null or setRecipients(null) leaves the field null; the getter stores a new empty
		// list so later calls share it and additions are kept.
		if (recipients == null) {
			recipients = new ArrayList<RecipientModel>();
		}
		return recipients;
	}

	public void setRecipients(List<RecipientModel> recipients) {
		this.recipients = recipients;
	}

	@Override
	public List<JSONObject> getReportFilters() {
		if (reportFilters == null) {
			reportFilters = new ArrayList<JSONObject>();
		}
		return reportFilters;
	}

	@Override
	public String getFilterValueOption() {
		return filterValueOption;
	}

	@Override
	public RecipientModel getTaskRequestor() {
		return taskRequestor;
	}

	@Override
	public RecipientModel getTaskAssignee() {
		return taskAssignee;
	}

	@Override
	public List<RecipientModel> getTaskSubscribers() {
		return taskSubscribers;
	}

	@Override
	public boolean isDeliveryRules() {
		return deliveryRules;
	}

	public void setDeliveryRules(boolean deliveryRules) {
		this.deliveryRules = deliveryRules;
	}

	@Override
	public String getDeliveryRuleTypeCode() {
		return deliveryRuleTypeCode;
	}

	public void setDeliveryRuleTypeCode(String deliveryRuleTypeCode) {
		this.deliveryRuleTypeCode = deliveryRuleTypeCode;
	}

	@Override
	public boolean isDeliveryRuleDateBased() {
		return deliveryRuleDateBased;
	}

	@Override
	public Integer getDeliveryRuleDateField() {
		return deliveryRuleDateField;
	}

	@Override
	public FrequencyScheduleModel getSchedule() {
		// Without a posted schedule a default FrequencyScheduleModel is created and kept, so later
		// calls return the same instance and changes to it stick.
		if (schedule == null) {
			schedule = new FrequencyScheduleModel();
		}
		return schedule;
	}

	public void setSchedule(FrequencyScheduleModel schedule) {
		this.schedule = schedule;
	}

	@Override
	public boolean isSchedulePeriodLimited() {
		return schedulePeriodLimited;
	}

	@Override
	public Date getScheduleStartDate() {
		return scheduleStartDate;
	}

	@Override
	public Date getScheduleEndDate() {
		return scheduleEndDate;
	}

	@Override
	public boolean isFailureNotification() {
		return failureNotification;
	}

	@Override
	public Integer getFailureNotificationGroupId() {
		return failureNotificationGroupId;
	}
}
