package com.brinorix.mi.models.report;

/**
 * Format settings of one report filter: how its prompt is shown, where its values come from, and what the user may do with it. A null value means the setting is not stored.
 */
public interface FilterFormatModel {
	public Integer getReportId();

	public Integer getFilterId();

	public String getFilterprompt();

	public String getFiltervalues();

	public String getFiltersortdirection();

	public String getDisplaystyle();

	public String getListlen();

	public String getAllowprompt();

	public String getAllowomit();

	public String getAllowpreset();

	public String getPresetvalue();

	public String getDefchoice();

	public String getDefvalue();

	public String getAllowcsventry();

	public String getAllowdate();

	public String getAllowdatetraverse();

	public String getTraversaltimecode();

	public String getTraversaltimeinterval();

	public String getTraversallowerbound();

	public String getTraversalupperbound();

	public String getSlider();

	public String getSlidermin();

	public String getSlidermax();

	public String getParentfilter();

	public String getParentaccessfilter();

	public String getPromptrefresh();

	public String getDescription();
}
