package com.brinorix.mi.data;

import com.brinorix.mi.interfaces.AdvAnalyticalFuncParameterFilter;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The user prompted parameters of the advanced analytical functions of one report, grouped by
 * report field: for each field, its prompted parameters keyed by parameter key. Each parameter is
 * shown as a prompt filter on an internal field template; getAllFilters() and
 * getAllFieldTemplates() give those across all fields.
 */
public class AdvAnalyticalFuncPromptedParameterCollection
		implements Iterable<AdvAnalyticalFuncPromptedParameterCollection.FunctionParamsCollection>, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The prompted parameters of the function on one report field, keyed by parameter key, in the
	 * order they were added.
	 */
	public static class FunctionParamsCollection extends LinkedHashMap<String, AdvAnalyticalFuncParameterFilter> {

		private static final long serialVersionUID = 1L;

		public FunctionParamsCollection() {
			super();
		}

		/** A copy holding the same parameters. */
		public FunctionParamsCollection(FunctionParamsCollection other) {
			super();
			if (other != null) {
				putAll(other);
			}
		}

		/**
		 * The parameters of this collection whose keys are not in the other one.
		 */
		public FunctionParamsCollection subtract(FunctionParamsCollection other) {
			FunctionParamsCollection result = new FunctionParamsCollection();
			for (Map.Entry<String, AdvAnalyticalFuncParameterFilter> entry : entrySet()) {
				if (other == null || !other.containsKey(entry.getKey())) {
					result.put(entry.getKey(), entry.getValue());
				}
			}
			return result;
		}
	}

	// Report field id to the prompted parameters of its function.
	private final Map<Integer, FunctionParamsCollection> paramsByField = new LinkedHashMap<Integer, FunctionParamsCollection>();

	/**
	 * The prompted parameters of one report field. An empty collection is created and kept for a
	 * field that has none yet, so callers can add to it.
	 */
	public synchronized FunctionParamsCollection getParams(ReportFieldBean field) {
		Integer fieldId = field.getFieldId();
		FunctionParamsCollection params = paramsByField.get(fieldId);
		if (params == null) {
			params = new FunctionParamsCollection();
			paramsByField.put(fieldId, params);
		}
		return params;
	}

	/** Drops the prompted parameters of every field. */
	public synchronized void clear() {
		paramsByField.clear();
	}

	/** Drops the prompted parameters of one report field. */
	public synchronized void clear(Integer reportFieldId) {
		paramsByField.remove(reportFieldId);
	}

	public synchronized Iterator<FunctionParamsCollection> iterator() {
		return paramsByField.values().iterator();
	}

	/**
	 * The prompt filters of all parameters, keyed by filter id. Parameters whose filter has not
	 * been built are left out.
	 */
	public synchronized Map<Integer, ReportFilterBean> getAllFilters() {
		Map<Integer, ReportFilterBean> filters = new LinkedHashMap<Integer, ReportFilterBean>();
		for (FunctionParamsCollection params : paramsByField.values()) {
			for (AdvAnalyticalFuncParameterFilter param : params.values()) {
				ReportFilterBean filter = param.getFilter();
				if (filter != null) {
					filters.put(filter.getFilterId(), filter);
				}
			}
		}
		return filters;
	}

	/**
	 * The internal field templates of the prompt filters, keyed by field template id.
	 */
	public synchronized Map<Integer, ReportFieldTemplateBean> getAllFieldTemplates() {
		Map<Integer, ReportFieldTemplateBean> templates = new HashMap<Integer, ReportFieldTemplateBean>();
		for (FunctionParamsCollection params : paramsByField.values()) {
			for (AdvAnalyticalFuncParameterFilter param : params.values()) {
				if (param instanceof AdvAnalyticalFuncParameterFilterImp) {
					ReportFieldTemplateBean template = ((AdvAnalyticalFuncParameterFilterImp) param).getFieldTemplate();
					if (template != null) {
						templates.put(template.getFieldTemplateId(), template);
					}
				}
			}
		}
		return templates;
	}

	/**
	 * The parameter whose prompt filter has the given id, or null.
	 */
	public synchronized AdvAnalyticalFuncParameterFilter getParamFilter(Integer filterId) {
		if (filterId == null) {
			return null;
		}
		for (FunctionParamsCollection params : paramsByField.values()) {
			for (AdvAnalyticalFuncParameterFilter param : params.values()) {
				ReportFilterBean filter = param.getFilter();
				if (filter != null && filterId.equals(filter.getFilterId())) {
					return param;
				}
			}
		}
		return null;
	}
}
