/*
 * Holds a source filter posted by the data source page and rebuilds it from JSON. fromJson reads
 * loadType first, picks the matching nested subclass, and lets Gson fill that subclass's fields by
 * name. An unknown or missing loadType yields a plain SourceFilterModelImpl carrying only the
 * shared fields. The package-private constructor instead builds a summary of a stored filter with
 * no records. Getters return what was posted, except getRecords, which copies, and
 * getUsageSummary, which is always null.
 */
package com.brinorix.mi.models;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.brinorix.mi.models.report.CustomValue;
import com.brinorix.mi.models.report.RecipientModel;
import com.brinorix.mi.models.report.RecipientModelImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Source filter posted by the data source page, read from JSON by fromJson. The filter's load
 * type decides which kind of filter is built: MANUAL, REPORT, SCHEDULE (SQL) or UPLOAD (CSV).
 */
public class SourceFilterModelImpl implements SourceFilterModel {

	private Integer id = null;
	private String filterName = null;
	private String loadType = null;
	private String refreshType = null;
	/**
	 * Typed as the concrete record class so Gson can build each element; an interface type could
	 * not be instantiated without an adapter.
	 */
	private List<SourceFilterRecordModelImpl> records = null;

	/**
	 * Gson uses this no-argument constructor to create an instance before setting its fields.
	 */
	public SourceFilterModelImpl() {
	}

	/**
	 * Summary of a stored filter, without its values.
	 */
	SourceFilterModelImpl(Integer id, String filterName, String loadType, String refreshType) {
		this.id = id;
		this.filterName = filterName;
		this.loadType = loadType;
		this.refreshType = refreshType;
	}

	/**
	 * @param json the filter as JSON
	 * @return the filter of the kind its loadType names, or null for null or empty input
	 */
	public static SourceFilterModelImpl fromJson(String json) {
		// Blank input returns null rather than throwing. Malformed JSON, or a top-level value that
		// is not an object, still throws from JsonParser or getAsJsonObject.
		if (json == null || json.trim().length() == 0) {
			return null;
		}
		JsonObject object = JsonParser.parseString(json).getAsJsonObject();
		JsonElement type = object.get("loadType");
		// A missing key and an explicit JSON null both give null, which later selects the base
		// class.
		String loadType = type == null || type.isJsonNull() ? null : type.getAsString();
		Class<? extends SourceFilterModelImpl> modelClass = SourceFilterModelImpl.class;
		// Matching is exact and case-sensitive. Lowercase manual, or an unknown value such as
		// FILE, gives the base class with only id, name, load type, refresh type and records.
		if ("MANUAL".equals(loadType)) {
			modelClass = Manual.class;
		} else if ("REPORT".equals(loadType)) {
			modelClass = Report.class;
		} else if ("SCHEDULE".equals(loadType)) {
			modelClass = Sql.class;
		} else if ("UPLOAD".equals(loadType)) {
			modelClass = Csv.class;
		}
		// Gson fills fields by name from the same object, including the parent's fields. Keys with
		// no matching field are ignored, and absent keys leave their null or false defaults. For
		// example, {"loadType":"UPLOAD","uploadedFileName":"a.csv"} gives a Csv with that file
		// name.
		return new Gson().fromJson(object, modelClass);
	}

	@Override
	public Integer getId() {
		return id;
	}

	@Override
	public String getFilterName() {
		return filterName;
	}

	@Override
	public String getLoadType() {
		return loadType;
	}

	@Override
	public String getRefreshType() {
		return refreshType;
	}

	@Override
	public List<SourceFilterRecordModel> getRecords() {
		// Returns a fresh copy each time, so changes to the returned list leave the filter's
		// records untouched; no records gives an empty list.
		List<SourceFilterRecordModel> list = new ArrayList<SourceFilterRecordModel>();
		if (records != null) {
			list.addAll(records);
		}
		return list;
	}

	/**
	 * A posted filter carries no usage; it is computed when the filter is loaded.
	 */
	@Override
	public SourceFilterUsageSummaryModel getUsageSummary() {
		return null;
	}

	/**
	 * Filter with values entered by hand.
	 */
	public static class Manual extends SourceFilterModelImpl implements ManualSourceFilterModel {
		private String filterCode = null;
		/**
		 * Holds whatever list the page posted; nothing in this class fills it from reference
		 * codes.
		 */
		private List<CustomValue<String>> availableFilterCodes = null;
		private boolean reminderTaskEnabled = false;
		private FrequencyScheduleModel reminderTaskFrequencySchedule = null;
		/**
		 * The assignee and schedule arrive as nested JSON objects, read into RecipientModelImpl
		 * and FrequencyScheduleModel by the same Gson pass.
		 */
		private RecipientModelImpl reminderTaskAssignee = null;

		@Override
		public String getFilterCode() {
			return filterCode;
		}

		@Override
		public List<CustomValue<String>> getAvailableFilterCodes() {
			return availableFilterCodes;
		}

		@Override
		public boolean isReminderTaskEnabled() {
			return reminderTaskEnabled;
		}

		@Override
		public FrequencyScheduleModel getReminderTaskFrequencySchedule() {
			return reminderTaskFrequencySchedule;
		}

		@Override
		public RecipientModel getReminderTaskAssignee() {
			return reminderTaskAssignee;
		}
	}

	/**
	 * Filter loaded by running a report.
	 */
	public static class Report extends SourceFilterModelImpl implements ReportSourceFilterModel {
		private Integer reportId = null;
		private boolean autoUpdateEnabled = false;
		private FrequencyScheduleModel autoUpdateFrequencySchedule = null;

		@Override
		public Integer getReportId() {
			return reportId;
		}

		@Override
		public boolean isAutoUpdateEnabled() {
			return autoUpdateEnabled;
		}

		@Override
		public FrequencyScheduleModel getAutoUpdateFrequencySchedule() {
			return autoUpdateFrequencySchedule;
		}
	}

	/**
	 * Filter loaded by an SQL query.
	 */
	public static class Sql extends SourceFilterModelImpl implements SqlSourceFilterModel {
		private String sqlQuery = null;
		private Integer sqlQuerySource = null;
		private boolean refreshOnUserCreationEnabled = false;
		private boolean autoUpdateEnabled = false;
		private FrequencyScheduleModel autoUpdateFrequencySchedule = null;

		@Override
		public String getSqlQuery() {
			return sqlQuery;
		}

		@Override
		public Integer getSqlQuerySource() {
			return sqlQuerySource;
		}

		@Override
		public boolean isRefreshOnUserCreationEnabled() {
			return refreshOnUserCreationEnabled;
		}

		@Override
		public boolean isAutoUpdateEnabled() {
			return autoUpdateEnabled;
		}

		@Override
		public FrequencyScheduleModel getAutoUpdateFrequencySchedule() {
			return autoUpdateFrequencySchedule;
		}
	}

	/**
	 * Filter loaded from an uploaded CSV file.
	 */
	public static class Csv extends SourceFilterModelImpl implements CsvSourceFilterModel {
		private boolean reminderTaskEnabled = false;
		private FrequencyScheduleModel reminderTaskFrequencySchedule = null;
		private RecipientModelImpl reminderTaskAssignee = null;
		private String uploadedFileName = null;

		@Override
		public boolean isReminderTaskEnabled() {
			return reminderTaskEnabled;
		}

		@Override
		public FrequencyScheduleModel getReminderTaskFrequencySchedule() {
			return reminderTaskFrequencySchedule;
		}

		@Override
		public RecipientModel getReminderTaskAssignee() {
			return reminderTaskAssignee;
		}

		@Override
		public String getUploadedFileName() {
			return uploadedFileName;
		}
	}
}
