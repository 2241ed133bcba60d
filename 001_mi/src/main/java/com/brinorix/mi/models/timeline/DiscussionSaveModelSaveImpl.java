/*
 * Holds a discussion group's editor settings and builds them from JSON through Gson in fromJson,
 * which fills the private fields directly. Fields without setters, such as the thumbnail, layout,
 * due-date flag, tag codes and access lists, are therefore set only from JSON. The getters serve
 * the DiscussionSaveModel interface, and the two access-list getters never return null.
 */
package com.brinorix.mi.models.timeline;

import com.brinorix.mi.models.AccessLevelModel;
import com.brinorix.mi.models.AccessLevelModelImpl;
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
import java.util.Map;

/**
 * A discussion group's settings as posted back by the discussion editor.
 */
public class DiscussionSaveModelSaveImpl implements DiscussionSaveModel {
	private Integer discussionGroupId;
	private String name;
	private String description;
	private Integer thumbnailImgId;
	private String layoutCode;
	private String accessCode;
	/**
	 * A primitive, so it reads false when the JSON omits it or gives null.
	 */
	private boolean dueDateRequired;
	private Date dueDate;
	/**
	 * These three lists start empty because Gson calls the no-argument constructor, but a JSON
	 * null still overwrites them with null.
	 */
	private List<Map<String, Object>> tagCodes = new ArrayList<Map<String, Object>>();
	private List<AccessLevelModel> memberAccessList = new ArrayList<AccessLevelModel>();
	private List<AccessLevelModel> blockedAccessList = new ArrayList<AccessLevelModel>();

	/**
	 * Reads the settings posted by the discussion editor. Access entries are read as
	 * {@link AccessLevelModelImpl}; the due date may be given as yyyy-MM-dd or as milliseconds.
	 *
	 * @param json the model as JSON
	 * @return the model, or null for null or empty input
	 */
	public static DiscussionSaveModelSaveImpl fromJson(String json) {
		GsonBuilder builder = new GsonBuilder();
		// AccessLevelModel is an interface Gson cannot instantiate, so each list entry is
		// deserialized through the context as the concrete AccessLevelModelImpl.
		builder.registerTypeAdapter(AccessLevelModel.class, new JsonDeserializer<AccessLevelModel>() {
			@Override
			public AccessLevelModel deserialize(JsonElement element, Type type, JsonDeserializationContext context) {
				return context.deserialize(element, AccessLevelModelImpl.class);
			}
		});
		builder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
			@Override
			public Date deserialize(JsonElement element, Type type, JsonDeserializationContext context) {
				if (element == null || element.isJsonNull()) {
					return null;
				}
				JsonPrimitive value = element.getAsJsonPrimitive();
				// A number is taken as milliseconds since the epoch, with no parsing of text.
				if (value.isNumber()) {
					return new Date(value.getAsLong());
				}
				String text = value.getAsString().trim();
				if (text.length() == 0) {
					return null;
				}
				try {
					// Longer text keeps only its first ten characters, so a value shaped like
					// yyyy-MM-ddTHH:mm (16 characters) is read by its yyyy-MM-dd part and the time
					// is dropped.
					return Date.valueOf(text.length() > 10 ? text.substring(0, 10) : text);
				} catch (IllegalArgumentException e) {
					// Rethrowing as JsonParseException makes fromJson fail with Gson's own
					// exception type rather than an IllegalArgumentException.
					throw new JsonParseException("Not a yyyy-MM-dd date: " + text, e);
				}
			}
		});
		return builder.create().fromJson(json, DiscussionSaveModelSaveImpl.class);
	}

	/**
	 * Gson uses this constructor, so the list initializers run before JSON values are assigned.
	 */
	public DiscussionSaveModelSaveImpl() {
	}

	@Override
	public Integer getDiscussionGroupId() {
		return discussionGroupId;
	}

	public void setDiscussionGroupId(Integer discussionGroupId) {
		this.discussionGroupId = discussionGroupId;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public Integer getThumbnailImgId() {
		return thumbnailImgId;
	}

	@Override
	public String getLayoutCode() {
		return layoutCode;
	}

	@Override
	public String getAccessCode() {
		return accessCode;
	}

	public void setAccessCode(String accessCode) {
		this.accessCode = accessCode;
	}

	@Override
	public boolean isDueDateRequired() {
		return dueDateRequired;
	}

	@Override
	public Date getDueDate() {
		return dueDate;
	}

	public void setDueDate(Date dueDate) {
		this.dueDate = dueDate;
	}

	@Override
	public List<Map<String, Object>> getTagCodes() {
		return tagCodes;
	}

	@Override
	public List<AccessLevelModel> getMemberAccessList() {
		// Recreated here because a JSON null overwrites the initial empty list; the returned list
		// is the stored one, so additions to it persist.
		if (memberAccessList == null) {
			memberAccessList = new ArrayList<AccessLevelModel>();
		}
		return memberAccessList;
	}

	@Override
	public List<AccessLevelModel> getBlockedAccessList() {
		if (blockedAccessList == null) {
			blockedAccessList = new ArrayList<AccessLevelModel>();
		}
		return blockedAccessList;
	}
}
