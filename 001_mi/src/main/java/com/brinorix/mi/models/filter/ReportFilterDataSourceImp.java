/*
 * Serves the prompt filters of a single report through the source interface. It reads and writes
 * the report held in rwb. An id found among the report's parameter prompts is looked up and loaded
 * as a parameter; any other id is treated as a user prompt filter. Setting or resetting values
 * changes the report's filter beans and flags its data for refresh, so the report's next run picks
 * them up. Option lists combine the report's prompt options with a sort direction and an icon for
 * each option, both read from the report's formats.
 */
package com.brinorix.mi.models.filter;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.data.UserSelectionOption;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.ReportFilterProcess;
import com.brinorix.mi.util.FilterContext;
import com.brinorix.mi.util.FilterPromptOptionIcon;
import com.brinorix.mi.util.PromptFilter;
import com.brinorix.mi.util.ReportFilterDisplayStyle;
import com.brinorix.mi.util.ReportFilterUtils;
import com.brinorix.mi.util.ReportLevelFilterContext;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.ActionErrorsException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Prompt filters of one report: its user prompt filters and prompted parameters, in one group.
 * Filters are named by their report filter id. Values set here go straight onto the report's
 * filters and mark the report's data for refresh.
 */
public class ReportFilterDataSourceImp extends AbstractPromptFilterDataSource {

	private static final Logger log = Logger.getLogger(ReportFilterDataSourceImp.class.getName());

	protected MIForm form = null;
	/**
	 * This is the one report that every method reads and changes.
	 */
	protected ReportWrapperBean rwb = null;

	/**
	 * @param form the user's form
	 * @param sb the session
	 * @param rwb the report
	 */
	public ReportFilterDataSourceImp(MIForm form, SessionBean sb, ReportWrapperBean rwb) {
		super(sb);
		this.form = form;
		this.rwb = rwb;
		// This runs once here, so the other methods read the report's prompt filter lists without
		// calling it again.
		this.rwb.ensurePromptFilters();
	}

	/**
	 * The scan runs on every lookup. Because it is checked first, an id that appears in both lists
	 * is always handled as a parameter.
	 */
	private boolean isParameter(Integer id) {
		for (ReportFilterBean rfb : rwb.getParamPromptFilters()) {
			if (rfb.getFilterId().equals(id)) {
				return true;
			}
		}
		return false;
	}

	private ReportFilterBean filterBean(Integer id) {
		return isParameter(id) ? rwb.getParamPromptFilter(id) : rwb.getPromptFilter(id);
	}

	@Override
	protected FilterContext getFilterContext(Integer id) {
		// Each call builds a new context over the same report, and the id is not used.
		return new ReportLevelFilterContext(rwb);
	}

	@Override
	public Integer getReportId() {
		return rwb.getReportId();
	}

	@Override
	public Collection<Integer> getFilterIdsForGroup(Integer groupId) {
		// All filters sit in GROUP_ID. Any other group id, null included, gets a new empty list.
		if (!GROUP_ID.equals(groupId)) {
			return new ArrayList<Integer>();
		}
		return getFilterIds();
	}

	@Override
	public PromptFilter getPromptFilter(Integer id) {
		// Any exception is logged and turned into null, so getPromptValues and
		// getFilterFormatterParams treat a load failure like a missing filter.
		try {
			if (isParameter(id)) {
				return MIReportProcess.getPromptParameter(rwb, id, sb);
			}
			return MIReportProcess.getPromptFilter(rwb, id, sb);
		} catch (Exception e) {
			log.error("Error loading prompt filter " + id + ": " + e, e);
			return null;
		}
	}

	/**
	 * @return the user prompt filters and then the prompted parameters
	 */
	@Override
	public Collection<Integer> getFilterIds() {
		// Insertion order is kept and duplicate ids are dropped. For example, prompts [5, 7] and
		// parameters [7, 9] give [5, 7, 9].
		Set<Integer> ids = new LinkedHashSet<Integer>();
		for (ReportFilterBean rfb : rwb.getPromptFilters()) {
			ids.add(rfb.getFilterId());
		}
		for (ReportFilterBean rfb : rwb.getParamPromptFilters()) {
			ids.add(rfb.getFilterId());
		}
		return new ArrayList<Integer>(ids);
	}

	@Override
	public Boolean setPromptValueData(Integer id, String value1, String value2, String unit) {
		// An excluded id is refused before any lookup, and the report is left unchanged.
		if (exclusions.contains(id)) {
			return Boolean.FALSE;
		}
		ReportFilterBean rfb = filterBean(id);
		if (rfb == null) {
			return Boolean.FALSE;
		}
		try {
			// Null becomes an empty string, and both values are URL-encoded before they are handed
			// on. For example, "a b&c" becomes "a+b%26c". UTF-8 is a charset every Java platform
			// supports, so the catch is not expected to run.
			ReportFilterProcess.setPromptValueData(rfb, rwb, URLEncoder.encode(value1 == null ? "" : value1, "UTF-8"),
					URLEncoder.encode(value2 == null ? "" : value2, "UTF-8"), unit);
		} catch (UnsupportedEncodingException e) {
			log.error("Error setting the values of filter " + id + ": " + e, e);
			return Boolean.FALSE;
		}
		// Only user prompt filters are written back to the report; parameter beans are not.
		if (!isParameter(id)) {
			rwb.setPromptFilter(rfb);
		}
		// The refresh flag is set only after the values were taken.
		rwb.setDataRefreshRequired(true);
		return Boolean.TRUE;
	}

	@Override
	public boolean resetPromptValues(Integer id) {
		// This reports success without checking the outcome of the reset.
		rwb.resetPromptFilter(id);
		rwb.setDataRefreshRequired(true);
		return true;
	}

	@Override
	public Integer getFilterSortOrder(Integer id) {
		ReportFilterBean rfb = filterBean(id);
		// Without a bean, the id itself serves as the sort order. For example, id 42 sorts as 42.
		return rfb == null ? id : Integer.valueOf(rfb.getSortOrder());
	}

	@Override
	public Collection<ReportFilterValueModel> getPromptValues(Integer id) {
		PromptFilter pf = getPromptFilter(id);
		if (pf == null) {
			return null;
		}
		boolean desc = false;
		// Only a FILTERSORTDIRECTION format with the exact code DESCENDING sorts descending; a
		// missing format sorts ascending.
		ReportFormatBean sort = rwb.getReportFormat("FILTER", id, "FILTERSORTDIRECTION");
		if (sort != null) {
			desc = "DESCENDING".equals(sort.getFormatCode());
		}
		Collection<UserSelectionOption> options = null;
		try {
			options = MIReportProcess.getPromptFilterUserOptions(rwb, pf, sb, canFilterUseMinMaxOptions(id), false, desc);
		} catch (ActionErrorsException e) {
			log.error("Error retrieving prompt filter options: " + e, e);
			// Null means the options could not be loaded. An empty list below means the load
			// succeeded but there were no options.
			return null;
		}
		List<ReportFilterValueModel> values = new ArrayList<ReportFilterValueModel>();
		if (options != null) {
			// The context, display style and filter definition are fetched once before the loop,
			// and each option then gets its own icon.
			FilterContext filterContext = getFilterContext(id);
			ReportFilterDisplayStyle displayStyle = filterContext.getFilterDisplayStyle(id);
			ReportFilterBean filterDef = filterContext.getFilter(id);
			for (UserSelectionOption option : options) {
				FilterPromptOptionIcon icon = ReportFilterUtils.getFilterPromptOptionIcon(filterContext, filterDef, option.getId(), displayStyle);
				values.add(new ReportFilterValueModel(option.setIcon(icon)));
			}
		}
		return values;
	}

	/**
	 * A report shows every prompt filter it has.
	 */
	@Override
	public Boolean canHaveHidden() {
		return Boolean.FALSE;
	}

	/**
	 * @return true when a prompt filter takes its options from cached values
	 */
	@Override
	public boolean hasCachedFilterValues() {
		for (Integer id : getFilterIds()) {
			String values = filterValues(id);
			// Both cached modes count, and the loop stops at the first match. The refreshable
			// check below counts only CACHED.
			if ("CACHED".equals(values) || "CACHED_ONDEMAND".equals(values)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return true when a prompt filter takes its options from cached values that are refreshed
	 */
	@Override
	public boolean hasRefreshableCachedFilterValues() {
		for (Integer id : getFilterIds()) {
			if ("CACHED".equals(filterValues(id))) {
				return true;
			}
		}
		return false;
	}

	private String filterValues(Integer id) {
		// This returns the filter's FILTERVALUES format code, or null when no such format is set.
		ReportFormatBean format = rwb.getReportFormat("FILTER", id, "FILTERVALUES");
		return format == null ? null : format.getFormatCode();
	}

	@Override
	public ReportFilterFormatterParams getFilterFormatterParams(Integer filterId) {
		PromptFilter pf = getPromptFilter(filterId);
		if (pf == null) {
			// A filter that cannot be loaded gets default formatter parameters instead of null.
			return new ReportFilterFormatterParams();
		}
		return ReportFilterUtils.getFilterFormatterParams(filterBean(filterId), pf, new ReportLevelFilterContext(rwb));
	}

	@Override
	public Boolean getISCSVEntryEnabled(Integer id) {
		ReportFormatBean format = getFilterContext(id).getFormatForFilter(id, "ALLOWCSVENTRY");
		// Only the exact code TRUE enables CSV entry; a missing format gives false.
		return format != null && "TRUE".equals(format.getFormatCode());
	}
}
