package com.brinorix.mi.models.filter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Applies filter values posted by a page as a JSON array to a filters model. Each entry names the
 * filter (filterId) and gives value1, value2 and unit; a missing value counts as empty.
 */
public class ReportFilterModelJSONAdapator {

	/**
	 * A posted filter value that could not be applied.
	 */
	public static class ReportFilterJSONAdapatorException extends Exception {
		private static final long serialVersionUID = 1L;

		public ReportFilterJSONAdapatorException(String message) {
			super(message);
		}
	}

	private ReportFilterModelJSONAdapator() {
	}

	/**
	 * @param model the filters to set
	 * @param values the posted values
	 * @throws JSONException when an entry has no filterId
	 * @throws ReportFilterJSONAdapatorException when a filter does not take its values
	 */
	public static void applyValues(ReportFiltersModel model, JSONArray values) throws JSONException, ReportFilterJSONAdapatorException {
		for (int i = 0; i < values.length(); i++) {
			JSONObject value = values.getJSONObject(i);
			Integer filterId = Integer.valueOf(value.getInt("filterId"));
			String value1 = value.optString("value1", "");
			String value2 = value.optString("value2", "");
			String unit = value.isNull("unit") ? null : value.optString("unit", null);
			if (!model.applyValues(filterId, value1, value2, unit)) {
				throw new ReportFilterJSONAdapatorException("Values not applied to filter " + filterId);
			}
		}
	}
}
