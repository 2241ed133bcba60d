package com.brinorix.mi.models.source;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

/**
 * The simple source wizard's state as posted back by the client.
 */
public class CreateSimpleSourceModelImpl implements CreateSimpleSourceModel {

	/**
	 * A setting's value as posted back.
	 */
	public static class InputValue implements SourcePlatformInputModel {

		private String uniqueKey;
		private Object value;
		private Object defaultValue;

		public InputValue() {
		}

		@Override
		public String getUniqueKey() {
			return uniqueKey;
		}

		public void setUniqueKey(String uniqueKey) {
			this.uniqueKey = uniqueKey;
		}

		@Override
		public Object getValue() {
			return value;
		}

		public void setValue(Object value) {
			this.value = value;
		}

		@Override
		public Object getDefaultValue() {
			return defaultValue;
		}

		public void setDefaultValue(Object defaultValue) {
			this.defaultValue = defaultValue;
		}
	}

	private String sourceClassName;
	private String sourceName;
	private String sourceDescription;
	private String displaySourceName;
	private String availability;
	private List<Map<String, Object>> predefinedContents = new ArrayList<Map<String, Object>>();
	private List<SourcePlatformInputModel> customParameters = new ArrayList<SourcePlatformInputModel>();

	public CreateSimpleSourceModelImpl() {
	}

	/**
	 * Reads the wizard's state; settings are read as {@link InputValue}.
	 *
	 * @param json the model as JSON
	 * @return the model, or null for null or empty input
	 */
	public static CreateSimpleSourceModelImpl fromJSON(String json) {
		GsonBuilder builder = new GsonBuilder();
		builder.registerTypeAdapter(SourcePlatformInputModel.class, new JsonDeserializer<SourcePlatformInputModel>() {
			@Override
			public SourcePlatformInputModel deserialize(JsonElement element, Type type, JsonDeserializationContext context) {
				return context.deserialize(element, InputValue.class);
			}
		});
		return builder.create().fromJson(json, CreateSimpleSourceModelImpl.class);
	}

	@Override
	public String getSourceClassName() {
		return sourceClassName;
	}

	@Override
	public String getSourceName() {
		return sourceName;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	@Override
	public String getSourceDescription() {
		return sourceDescription;
	}

	public void setSourceDescription(String sourceDescription) {
		this.sourceDescription = sourceDescription;
	}

	/**
	 * @return the name the new source is shown under, the source name unless another was given;
	 *         folders of imported predefined content are named with it
	 */
	public String getDisplaySourceName() {
		return displaySourceName == null || displaySourceName.trim().length() == 0 ? sourceName : displaySourceName;
	}

	@Override
	public String getAvailability() {
		return availability;
	}

	public void setAvailability(String availability) {
		this.availability = availability;
	}

	@Override
	public List<Map<String, Object>> getPredefinedContents() {
		return predefinedContents;
	}

	public void setPredefinedContents(List<Map<String, Object>> predefinedContents) {
		this.predefinedContents = predefinedContents;
	}

	/**
	 * @return the settings posted, never null
	 */
	@Override
	public List<SourcePlatformInputModel> getCustomParameters() {
		if (customParameters == null) {
			customParameters = new ArrayList<SourcePlatformInputModel>();
		}
		return customParameters;
	}
}
