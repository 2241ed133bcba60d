package com.brinorix.mi.models.activityStream;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.math.BigDecimal;

/**
 * Activity stream model as the page sends it back to load older activity: the content, how far
 * back it has been loaded and the people already shown.
 */
public class ActivityStreamModelSaveImpl implements ActivityStreamModel {

	private String contentType = null;
	private Integer contentId = null;
	private Integer parentContentId = null;
	private BigDecimal earliestRecord = null;
	private BigDecimal contentCreationDate = null;
	private CommunityModelImpl communityPersonList = null;

	/**
	 * @param json the model as JSON
	 * @return the model, or null for null or empty input
	 */
	public static ActivityStreamModel fromJSON(String json) {
		GsonBuilder builder = new GsonBuilder();
		builder.registerTypeAdapter(CommunityMemberModel.class, new JsonDeserializer<CommunityMemberModel>() {
			@Override
			public CommunityMemberModel deserialize(JsonElement element, Type type, JsonDeserializationContext context) throws JsonParseException {
				return new Gson().fromJson(element, CommunityMemberModelSaveImpl.class);
			}
		});
		return builder.create().fromJson(json, ActivityStreamModelSaveImpl.class);
	}

	@Override
	public String getContentType() {
		return contentType;
	}

	@Override
	public Integer getContentId() {
		return contentId;
	}

	@Override
	public Integer getParentContentId() {
		return parentContentId;
	}

	@Override
	public BigDecimal getEarliestRecord() {
		return earliestRecord;
	}

	@Override
	public void setEarliestRecord(BigDecimal earliestRecord) {
		this.earliestRecord = earliestRecord;
	}

	@Override
	public BigDecimal getContentCreationDate() {
		return contentCreationDate;
	}

	@Override
	public CommunityModel getCommunityPersonList() {
		return communityPersonList;
	}
}
