/*
 * Reads one filter's format settings on demand from the report held in a ReportWrapperBean. Each
 * getter passes a fixed upper-case code to format, which asks the report for that filter's format
 * with the code and returns its format code, or null when none is stored. Nothing is cached, so
 * every call looks the value up again and reflects the report's state at that moment.
 */
package com.brinorix.mi.models.report;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.mi.web.viewmodels.FilterEntryViewModel;

/**
 * Format settings of one report filter: how its prompt is shown, where its values come from, and what the user may do with it. Values are read from the FILTER formats stored for the filter.
 */
public class FilterFormatModelImpl implements FilterFormatModel {
	/**
	 * Must not be null, because getReportId and every format lookup call it.
	 */
	private ReportWrapperBean rwb = null;
	private Integer filterId = null;
	private FilterEntryViewModel filterEntry = null;

	/**
	 * @param rwb the report
	 * @param filterId the filter
	 * @param sb the current session
	 * @param filterEntry the filter's entry view model, or null
	 * @param form the user's form
	 */
	public FilterFormatModelImpl(ReportWrapperBean rwb, Integer filterId, SessionBean sb, FilterEntryViewModel filterEntry, MIForm form) {
		this.rwb = rwb;
		this.filterId = filterId;
		this.filterEntry = filterEntry;
	}

	private String format(String code) {
		ReportFormatBean bean = rwb.getFormatForFilter(filterId, code);
		// A missing format gives null, not an empty string, so callers can tell a setting that is
		// not stored from one stored as blank.
		return bean == null ? null : bean.getFormatCode();
	}

	@Override
	public Integer getReportId() {
		// Taken from rwb on each call rather than stored.
		return rwb.getReportId();
	}

	@Override
	public Integer getFilterId() {
		return filterId;
	}

	@Override
	public String getFilterprompt() {
		// The code strings must match the codes stored with the filter's formats. A misspelt code
		// returns null, just like a missing setting.
		return format("FILTERPROMPT");
	}

	@Override
	public String getFiltervalues() {
		return format("FILTERVALUES");
	}

	@Override
	public String getFiltersortdirection() {
		return format("FILTERSORTDIRECTION");
	}

	@Override
	public String getDisplaystyle() {
		return format("DISPLAYSTYLE");
	}

	@Override
	public String getListlen() {
		return format("LISTLEN");
	}

	@Override
	public String getAllowprompt() {
		return format("ALLOWPROMPT");
	}

	@Override
	public String getAllowomit() {
		return format("ALLOWOMIT");
	}

	@Override
	public String getAllowpreset() {
		return format("ALLOWPRESET");
	}

	@Override
	public String getPresetvalue() {
		return format("PRESETVALUE");
	}

	@Override
	public String getDefchoice() {
		return format("DEFCHOICE");
	}

	@Override
	public String getDefvalue() {
		return format("DEFVALUE");
	}

	@Override
	public String getAllowcsventry() {
		return format("ALLOWCSVENTRY");
	}

	@Override
	public String getAllowdate() {
		return format("ALLOWDATE");
	}

	@Override
	public String getAllowdatetraverse() {
		return format("ALLOWDATETRAVERSE");
	}

	@Override
	public String getTraversaltimecode() {
		return format("TRAVERSALTIMECODE");
	}

	@Override
	public String getTraversaltimeinterval() {
		return format("TRAVERSALTIMEINTERVAL");
	}

	@Override
	public String getTraversallowerbound() {
		return format("TRAVERSALLOWERBOUND");
	}

	@Override
	public String getTraversalupperbound() {
		return format("TRAVERSALUPPERBOUND");
	}

	@Override
	public String getSlider() {
		return format("SLIDER");
	}

	@Override
	public String getSlidermin() {
		// The slider bounds come back as stored text, and turning them into numbers is left to the
		// caller.
		return format("SLIDERMIN");
	}

	@Override
	public String getSlidermax() {
		return format("SLIDERMAX");
	}

	@Override
	public String getParentfilter() {
		return format("PARENTFILTER");
	}

	@Override
	public String getParentaccessfilter() {
		return format("PARENTACCESSFILTER");
	}

	@Override
	public String getPromptrefresh() {
		return format("PROMPTREFRESH");
	}

	@Override
	public String getDescription() {
		// Even the description is read through format, so it is null when no DESCRIPTION format is
		// stored.
		return format("DESCRIPTION");
	}
}
