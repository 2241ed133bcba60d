/*
 * Builds a data source connection from posted JSON. fromJson parses the text once and reads
 * sourceType. It picks the matching nested subclass (JDBC, JNDI, OLAP, SSRS or THIRDPARTY, else
 * this base class) and lets Gson fill that class's fields, inherited ones included, by reflection.
 * Every other member is a read-only accessor over those fields, and there are no setters. Each
 * subclass adds only the fields its connection kind needs on top of the shared ones here.
 */
package com.brinorix.mi.models;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.brinorix.mi.models.report.CustomValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Data source connection posted by the data source page, read from JSON by fromJson. The source
 * type decides which kind of connection is built: JDBC, JNDI, OLAP, SSRS or THIRDPARTY.
 */
public class SourceConnectionModelImpl implements SourceConnectionModel {

	/**
	 * Gson fills fields by their exact Java names, so JSON keys must match them letter for letter
	 * and renaming a field changes which key it reads. sourceType is bound too, so the built
	 * object reports the type fromJson chose by.
	 */
	private String sourceType = null;
	private String name = null;
	private String description = null;
	private String localTimeZone = null;
	private boolean secure = false;
	private String connectionMethod = null;
	private String authenticationType = null;
	private String userName = null;
	private List<CustomValue<String>> availableConnectionMethods = null;
	private List<CustomValue<String>> availableAuthenticationTypes = null;
	private List<Map<String, Object>> accessLevelList = null;
	private List<Map<String, Object>> availableTimeZones = null;
	private ConnectionPoolModel primaryConnectionPool = null;
	/**
	 * Held as the concrete filter class so Gson knows what to build for each element;
	 * getSourceFilters widens it to the interface type.
	 */
	private List<SourceFilterModelImpl> sourceFilters = null;
	private ConnectionUsageSummaryModel usageSummary = null;
	private boolean usernameAndPasswordRequired = false;
	private boolean usernameUpdateAllowed = false;
	private boolean passwordUpdateRequired = false;
	private String password = null;
	private boolean relationalSource = false;
	private List<ClientSourceModel> clientSources = null;
	private boolean childSourceFiltersInherited = false;
	private boolean clientOrgsManagementAllowed = false;
	private boolean clientOrgsEnabled = false;
	private String status = null;
	private boolean userTagCreationAllowed = false;
	private List<Map<String, Object>> tags = null;
	private List<Map<String, Object>> availableTags = null;

	/**
	 * Gson creates instances through this no-argument constructor and the nested classes' implicit
	 * ones, so a key absent from the JSON leaves its field at the initialiser value, null or
	 * false.
	 */
	public SourceConnectionModelImpl() {
	}

	/**
	 * @param json the connection as JSON
	 * @return the connection of the kind its sourceType names, or null for null or empty input
	 */
	public static SourceConnectionModel fromJson(String json) {
		// Blank input, such as spaces only, is treated like null and gives null rather than a
		// parse error.
		if (json == null || json.trim().length() == 0) {
			return null;
		}
		// Parsed once into a tree so sourceType can be read before choosing the class, then the
		// same tree is bound; text that is not a JSON object makes this line throw rather than
		// return null.
		JsonObject object = JsonParser.parseString(json).getAsJsonObject();
		JsonElement type = object.get("sourceType");
		// A missing or JSON null sourceType gives a null type, which falls through to the base
		// class below.
		String sourceType = type == null || type.isJsonNull() ? null : type.getAsString();
		// Matching is exact and case-sensitive: "jdbc" or an unlisted type such as FILE stays on
		// the base class, so only the shared fields are read and type-specific keys like schema
		// are ignored.
		Class<? extends SourceConnectionModelImpl> modelClass = SourceConnectionModelImpl.class;
		if ("JDBC".equals(sourceType)) {
			modelClass = Jdbc.class;
		} else if ("JNDI".equals(sourceType)) {
			modelClass = Jndi.class;
		} else if ("OLAP".equals(sourceType)) {
			modelClass = Olap.class;
		} else if ("SSRS".equals(sourceType)) {
			modelClass = Ssrs.class;
		} else if ("THIRDPARTY".equals(sourceType)) {
			modelClass = ThirdParty.class;
		}
		// Example: {"sourceType":"OLAP","catalog":"Sales"} yields an Olap with catalog Sales and
		// connectionURL and dataSource null, which callers can test with instanceof
		// OlapConnectionModel.
		return new Gson().fromJson(object, modelClass);
	}

	@Override
	public String getSourceType() {
		return sourceType;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public String getLocalTimeZone() {
		return localTimeZone;
	}

	@Override
	public boolean isSecure() {
		return secure;
	}

	@Override
	public String getConnectionMethod() {
		return connectionMethod;
	}

	@Override
	public String getAuthenticationType() {
		return authenticationType;
	}

	@Override
	public String getUserName() {
		return userName;
	}

	@Override
	public List<CustomValue<String>> getAvailableConnectionMethods() {
		return availableConnectionMethods;
	}

	@Override
	public List<CustomValue<String>> getAvailableAuthenticationTypes() {
		return availableAuthenticationTypes;
	}

	@Override
	public List<Map<String, Object>> getAccessLevelList() {
		return accessLevelList;
	}

	@Override
	public List<Map<String, Object>> getAvailableTimeZones() {
		return availableTimeZones;
	}

	@Override
	public ConnectionPoolModel getPrimaryConnectionPool() {
		return primaryConnectionPool;
	}

	@Override
	public List<SourceFilterModel> getSourceFilters() {
		// Copies into a new list of the interface type, since a list of the concrete class is not
		// assignable to it; each call returns a fresh list whose changes do not reach the field,
		// and a missing list stays null.
		return sourceFilters == null ? null : new ArrayList<SourceFilterModel>(sourceFilters);
	}

	@Override
	public ConnectionUsageSummaryModel getUsageSummary() {
		return usageSummary;
	}

	@Override
	public boolean isUsernameAndPasswordRequired() {
		return usernameAndPasswordRequired;
	}

	@Override
	public boolean isUsernameUpdateAllowed() {
		return usernameUpdateAllowed;
	}

	@Override
	public boolean isPasswordUpdateRequired() {
		return passwordUpdateRequired;
	}

	@Override
	public String getPassword() {
		return password;
	}

	@Override
	public boolean isRelationalSource() {
		return relationalSource;
	}

	@Override
	public List<ClientSourceModel> getClientSources() {
		return clientSources;
	}

	@Override
	public boolean isChildSourceFiltersInherited() {
		return childSourceFiltersInherited;
	}

	@Override
	public boolean isClientOrgsManagementAllowed() {
		return clientOrgsManagementAllowed;
	}

	@Override
	public boolean isClientOrgsEnabled() {
		return clientOrgsEnabled;
	}

	@Override
	public String getStatus() {
		return status;
	}

	@Override
	public boolean isUserTagCreationAllowed() {
		return userTagCreationAllowed;
	}

	@Override
	public List<Map<String, Object>> getTags() {
		return tags;
	}

	@Override
	public List<Map<String, Object>> getAvailableTags() {
		return availableTags;
	}

	/**
	 * JDBC connection.
	 */
	public static class Jdbc extends SourceConnectionModelImpl implements JdbcConnectionModel {
		/**
		 * These JDBC-only keys are read only when sourceType is exactly JDBC; under any other type
		 * they are dropped.
		 */
		private List<Map<String, Object>> connectionParameters = null;
		private String databaseType = null;
		private String schema = null;
		private String isolationLevel = null;
		private boolean maxRowsLimited = false;
		private Integer maxRowsCount = null;
		private boolean writable = false;
		private boolean csvDefault = false;
		private boolean broadcastPermitted = false;
		private boolean subscriptionPermitted = false;
		private ConnectionPoolModel secondaryConnectionPool = null;

		@Override
		public List<Map<String, Object>> getConnectionParameters() {
			return connectionParameters;
		}

		@Override
		public String getDatabaseType() {
			return databaseType;
		}

		@Override
		public String getSchema() {
			return schema;
		}

		@Override
		public String getIsolationLevel() {
			return isolationLevel;
		}

		@Override
		public boolean isMaxRowsLimited() {
			return maxRowsLimited;
		}

		@Override
		public Integer getMaxRowsCount() {
			return maxRowsCount;
		}

		@Override
		public boolean isWritable() {
			return writable;
		}

		@Override
		public boolean isCsvDefault() {
			return csvDefault;
		}

		@Override
		public boolean isBroadcastPermitted() {
			return broadcastPermitted;
		}

		@Override
		public boolean isSubscriptionPermitted() {
			return subscriptionPermitted;
		}

		@Override
		public ConnectionPoolModel getSecondaryConnectionPool() {
			return secondaryConnectionPool;
		}
	}

	/**
	 * JNDI connection.
	 */
	public static class Jndi extends SourceConnectionModelImpl implements JndiConnectionModel {
		/**
		 * Jndi and Olap each declare their own dataSource; the names do not clash because neither
		 * inherits the other and the base class has no field of that name.
		 */
		private String dataSource = null;

		@Override
		public String getDataSource() {
			return dataSource;
		}
	}

	/**
	 * OLAP connection.
	 */
	public static class Olap extends SourceConnectionModelImpl implements OlapConnectionModel {
		private String connectionURL = null;
		private String dataSource = null;
		private String catalog = null;

		@Override
		public String getConnectionURL() {
			return connectionURL;
		}

		@Override
		public String getDataSource() {
			return dataSource;
		}

		@Override
		public String getCatalog() {
			return catalog;
		}
	}

	/**
	 * Reporting services connection.
	 */
	public static class Ssrs extends SourceConnectionModelImpl implements SsrsConnectionModel {
		/**
		 * connectionURL is declared separately here and in Olap, so the same JSON key fills
		 * whichever of the two classes the source type picked.
		 */
		private String connectionURL = null;
		private String connectionDomain = null;

		@Override
		public String getConnectionURL() {
			return connectionURL;
		}

		@Override
		public String getConnectionDomain() {
			return connectionDomain;
		}
	}

	/**
	 * Third-party connection.
	 */
	public static class ThirdParty extends SourceConnectionModelImpl implements ThirdPartyConnectionModel {
		/**
		 * These repeat the databaseType and connectionParameters keys of Jdbc in this class's own
		 * fields, so a THIRDPARTY source gets them without the JDBC-only settings such as schema
		 * or the row limit.
		 */
		private String databaseType = null;
		private List<Map<String, Object>> connectionParameters = null;

		@Override
		public String getDatabaseType() {
			return databaseType;
		}

		@Override
		public List<Map<String, Object>> getConnectionParameters() {
			return connectionParameters;
		}
	}
}
