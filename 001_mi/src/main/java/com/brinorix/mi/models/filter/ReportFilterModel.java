package com.brinorix.mi.models.filter;

import com.brinorix.mi.models.DateModel;
import com.brinorix.mi.models.TimeModel;
import com.brinorix.mi.util.PromptFilter;

import java.util.Collection;

/**
 * One prompt filter as a page shows it: its name, operator, values, the values it can take and
 * whether it may be left out. The page changes it by calling setValues, omit or reset by name.
 */
public class ReportFilterModel {

	private final transient ReportFilterDataSource dataSource;
	private final Integer filterId;
	private Integer reportId;
	private String displayName;
	private String tooltip;
	private Boolean allowPrompt;
	private Boolean allowOmit;
	private Boolean omitted;
	private Integer sortOrder;
	private Boolean between;
	private Boolean list;
	private String display;
	private String nativeType;
	private String value1;
	private String value2;
	private String unit;
	private Boolean csvEntryEnabled;
	private DateModel.DateDisplayFormat dateDisplayFormat;
	private TimeModel.TimeDisplayFormat timeDisplayFormat;
	private boolean excluded;

	/**
	 * @param dataSource the source of the filter
	 * @param filterId the filter, as the source names it
	 */
	public ReportFilterModel(ReportFilterDataSource dataSource, Integer filterId) {
		this.dataSource = dataSource;
		this.filterId = filterId;
		load();
	}

	private void load() {
		reportId = dataSource.getReportId();
		displayName = dataSource.getFilterDisplayName(filterId);
		tooltip = dataSource.getFilterTooltip(filterId);
		allowPrompt = dataSource.getIsAllowPrompt(filterId);
		allowOmit = dataSource.getIsAllowOmit(filterId);
		omitted = dataSource.getIsOmitted(filterId);
		sortOrder = dataSource.getFilterSortOrder(filterId);
		between = dataSource.isBetweenOperator(filterId);
		csvEntryEnabled = dataSource.getISCSVEntryEnabled(filterId);
		dateDisplayFormat = dataSource.getDateDisplayFormat(filterId);
		timeDisplayFormat = dataSource.getTimeDisplayFormat(filterId);
		excluded = dataSource.getExcludedList() != null && dataSource.getExcludedList().contains(filterId);
		PromptFilter pf = dataSource.getPromptFilter(filterId);
		if (pf != null) {
			list = pf.isList();
			display = pf.getDisplay() == null ? null : pf.getDisplay().toString();
			nativeType = pf.getNativeType();
			value1 = pf.getValue1();
			value2 = pf.getValue2();
			unit = pf.getValueUnitCode();
		}
	}

	/**
	 * Sets the filter's values and shows the filter as it is afterwards.
	 * @return true when the values were taken
	 */
	public boolean setValues(String value1, String value2, String unit) {
		Boolean done = dataSource.setPromptValueData(filterId, value1, value2, unit);
		load();
		return Boolean.TRUE.equals(done);
	}

	/**
	 * Leaves the filter out, when it may be left out.
	 * @return true when the filter is left out
	 */
	public boolean omit() {
		if (!Boolean.TRUE.equals(allowOmit)) {
			return false;
		}
		return setValues("", "", unit);
	}

	/**
	 * Puts the filter back to its default values.
	 * @return true when the reset succeeded
	 */
	public boolean reset() {
		boolean done = dataSource.resetPromptValues(filterId);
		load();
		return done;
	}

	public Integer getFilterId() {
		return filterId;
	}

	public Integer getReportId() {
		return reportId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getTooltip() {
		return tooltip;
	}

	public Boolean getAllowPrompt() {
		return allowPrompt;
	}

	public Boolean getAllowOmit() {
		return allowOmit;
	}

	public Boolean getOmitted() {
		return omitted;
	}

	public Integer getSortOrder() {
		return sortOrder;
	}

	public Boolean getBetween() {
		return between;
	}

	public Boolean getList() {
		return list;
	}

	public String getDisplay() {
		return display;
	}

	public String getNativeType() {
		return nativeType;
	}

	public String getValue1() {
		return value1;
	}

	public String getValue2() {
		return value2;
	}

	public String getUnit() {
		return unit;
	}

	public Boolean getCsvEntryEnabled() {
		return csvEntryEnabled;
	}

	public String getDateDisplayFormat() {
		return dateDisplayFormat == null ? null : dateDisplayFormat.name();
	}

	public String getTimeDisplayFormat() {
		return timeDisplayFormat == null ? null : timeDisplayFormat.name();
	}

	/**
	 * @return true when the filter is driven by another filter and cannot be set here
	 */
	public boolean isExcluded() {
		return excluded;
	}

	/**
	 * @return the values the filter can take
	 */
	public Collection<ReportFilterValueModel> getPromptValues() {
		return dataSource.getPromptValues(filterId);
	}
}
