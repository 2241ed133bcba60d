package com.brinorix.mi.models.source;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.brinorix.sources.SourcePlatform;
import com.brinorix.sources.SourcePlatformInputParameter;

/**
 * The simple source wizard's state sent to the client, read from the source platform: the kind of
 * source, the settings it asks for with the values entered, and the outcome of the last
 * connection test and validation.
 */
public class CreateSimpleSourceModelSourceImpl implements CreateSimpleSourceModel {

	/**
	 * A setting as the wizard shows it.
	 */
	public static class ParameterModel implements SourcePlatformInputModel {

		private final SourcePlatformInputParameter parameter;

		public ParameterModel(SourcePlatformInputParameter parameter) {
			this.parameter = parameter;
		}

		@Override
		public String getUniqueKey() {
			return parameter.getUniqueKey();
		}

		public String getDisplayName() {
			return parameter.getDisplayName();
		}

		public String getDescription() {
			return parameter.getDescription();
		}

		public boolean isRequired() {
			return parameter.isRequired();
		}

		public boolean isPassword() {
			return parameter.isPassword();
		}

		@Override
		public Object getValue() {
			return parameter.getValue();
		}

		@Override
		public Object getDefaultValue() {
			return parameter.getDefaultValue();
		}
	}

	private final SourcePlatform platform;
	private List<SourcePlatformInputParameter> parameters;
	@SuppressWarnings("rawtypes")
	private List results;
	private Map<String, String> validationMessages = new HashMap<String, String>();
	private String availability;
	private List<Map<String, Object>> predefinedContents = new ArrayList<Map<String, Object>>();

	/**
	 * @param platform the kind of source being created, holding the values entered so far
	 */
	public CreateSimpleSourceModelSourceImpl(SourcePlatform platform) {
		this.platform = platform;
		this.parameters = platform.getParameters(null);
		this.results = platform.getTestConnectionResults();
	}

	@Override
	public String getSourceClassName() {
		return platform.getClass().getName();
	}

	public String getPlatformName() {
		return platform.getPlatformName();
	}

	public String getConnectionDisplayIcon() {
		return platform.getConnectionDisplayIcon();
	}

	public String getSourceConnectionMethodCode() {
		return platform.getSourceConnectionMethodCode();
	}

	@Override
	public String getSourceName() {
		return platform.getSourceName();
	}

	@Override
	public String getSourceDescription() {
		return platform.getSourceDescription();
	}

	/**
	 * @return the settings with their values, in the platform's order
	 */
	@Override
	public List<SourcePlatformInputModel> getCustomParameters() {
		List<SourcePlatformInputModel> result = new ArrayList<SourcePlatformInputModel>();
		if (parameters != null) {
			for (SourcePlatformInputParameter parameter : parameters) {
				result.add(new ParameterModel(parameter));
			}
		}
		return result;
	}

	/**
	 * @param parameters the settings to show, replacing the platform's own list
	 */
	public void setParameters(List<SourcePlatformInputParameter> parameters) {
		this.parameters = parameters;
	}

	/**
	 * @return the rows of the last connection test, each a status (SUCCESS or ERROR) and a
	 *         message; null or empty when no test ran
	 */
	@SuppressWarnings("rawtypes")
	public List getResults() {
		return results;
	}

	@SuppressWarnings("rawtypes")
	public void setResults(List results) {
		this.results = results;
	}

	/**
	 * @return setting key to message, for each setting that failed validation
	 */
	public Map<String, String> getValidationMessages() {
		return validationMessages;
	}

	public void setValidationMessages(Map<String, String> validationMessages) {
		this.validationMessages = validationMessages == null ? new HashMap<String, String>() : validationMessages;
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
		this.predefinedContents = predefinedContents == null ? new ArrayList<Map<String, Object>>() : predefinedContents;
	}
}
