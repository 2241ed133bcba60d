/*
 * Serves the prompt filters of a storyboard as one flat group of global filters, each found by
 * searching the storyboard's reports for the one that holds it. Filter ids are the keys of the
 * storyboard's parent-to-child filter link map. Reads of a filter (definition, sort order,
 * options, formatter, CSV entry) go through reportFor to that report. Writes and resets touch only
 * the storyboard's global value map, keyed by filter id. A value set on a parent is copied to each
 * linked child, and a reset removes the parent and its children together.
 */
package com.brinorix.mi.models.filter;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.data.UserSelectionOption;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.util.FilterContext;
import com.brinorix.mi.util.FilterPromptOptionIcon;
import com.brinorix.mi.util.PromptFilter;
import com.brinorix.mi.util.ReportFilterUtils;
import com.brinorix.mi.util.ReportLevelFilterContext;
import com.brinorix.mi.util.StoryboardObject;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.ActionErrorsException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Global filters of a storyboard: each is a prompt filter of one of the storyboard's reports that
 * other reports' filters are linked to. A value set on a global filter is kept on the storyboard
 * for the filter and every filter linked to it, and applied when those reports run again.
 */
public class StoryboardGlobalFilterDataSourceImp extends AbstractPromptFilterDataSource {

	private static final Logger log = Logger.getLogger(StoryboardGlobalFilterDataSourceImp.class.getName());

	private MIForm form = null;
	private StoryboardObject sso = null;

	/**
	 * @param form the user's form
	 * @param sb the session
	 * @param sso the storyboard
	 */
	public StoryboardGlobalFilterDataSourceImp(MIForm form, SessionBean sb, StoryboardObject sso) {
		super(sb);
		this.form = form;
		this.sso = sso;
	}

	/**
	 * @return the storyboard report holding the given prompt filter, or null
	 */
	private ReportWrapperBean reportFor(Integer id) {
		// Linear search in the storyboard's report order; when two reports hold a prompt filter
		// with the same id, the first one wins. getPromptValues and getFilterFormatterParams run
		// this scan twice, once directly and once through getPromptFilter.
		for (ReportWrapperBean rwb : sso.getReports()) {
			if (rwb.getPromptFilter(id) != null) {
				return rwb;
			}
		}
		return null;
	}

	@Override
	protected FilterContext getFilterContext(Integer id) {
		ReportWrapperBean rwb = reportFor(id);
		// A null context reaches callers such as getISCSVEntryEnabled, which treats it as no CSV
		// entry.
		return rwb == null ? null : new ReportLevelFilterContext(rwb);
	}

	@Override
	public Integer getReportId() {
		// Returns the storyboard's id rather than the id of any one report, since the filters come
		// from several reports.
		return sso.getStoryboardBean().getStoryboardId();
	}

	@Override
	public Collection<Integer> getFilterIdsForGroup(Integer groupId) {
		// All global filters sit in the single group GROUP_ID; any other group id gets a new empty
		// list rather than null.
		return GROUP_ID.equals(groupId) ? getFilterIds() : new ArrayList<Integer>();
	}

	@Override
	public PromptFilter getPromptFilter(Integer id) {
		ReportWrapperBean rwb = reportFor(id);
		if (rwb == null) {
			return null;
		}
		try {
			// Any failure while loading the filter is logged and becomes null, so a
			// ReportFilterModel built on it leaves its list, display, type and value fields as
			// they were.
			return MIReportProcess.getPromptFilter(rwb, id, sb);
		} catch (Exception e) {
			log.error("Error loading prompt filter " + id + ": " + e, e);
			return null;
		}
	}

	/**
	 * @return the filters other filters are linked to
	 */
	@Override
	public Collection<Integer> getFilterIds() {
		// The key set is copied, so callers may change the list without touching the storyboard's
		// link map; only filters that are keys of the map count as global.
		return new ArrayList<Integer>(sso.getParentToChildFilterLink().keySet());
	}

	/**
	 * Keeps the values on the storyboard for the global filter and every filter linked to it.
	 */
	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Boolean setPromptValueData(Integer id, String value1, String value2, String unit) {
		// Ids in exclusions, and ids that are not keys of the link map, are refused with FALSE,
		// which ReportFilterModelJSONAdapator turns into an exception.
		if (exclusions.contains(id) || !sso.getParentToChildFilterLink().containsKey(id)) {
			return Boolean.FALSE;
		}
		Map values = sso.getGlobalFilterValues();
		List<Integer> ids = new ArrayList<Integer>();
		ids.add(id);
		// The map's entry for the parent is taken to be the collection of linked child filter ids;
		// a parent with a null entry still stores its own values.
		Collection<Integer> children = (Collection<Integer>) sso.getParentToChildFilterLink().get(id);
		if (children != null) {
			ids.addAll(children);
		}
		// Each id gets its own settings map, overwriting any entry already there. Example: parent
		// 7 linked to 12 and 15 gives three entries, 7, 12 and 15, each holding valueOne, valueTwo
		// and unit.
		for (Integer filterId : ids) {
			Map<String, Object> settings = new HashMap<String, Object>();
			settings.put("valueOne", value1);
			settings.put("valueTwo", value2);
			settings.put("unit", unit);
			values.put(filterId, settings);
		}
		return Boolean.TRUE;
	}

	/**
	 * Drops the values kept for the global filter and its linked filters, so their reports run
	 * with their own values again.
	 */
	@Override
	public boolean resetPromptValues(Integer id) {
		Map<?, ?> values = sso.getGlobalFilterValues();
		// Removes without checking exclusions or link keys; removing an absent id changes nothing,
		// and the result is true in every case.
		values.remove(id);
		Collection<?> children = (Collection<?>) sso.getParentToChildFilterLink().get(id);
		if (children != null) {
			for (Object child : children) {
				values.remove(child);
			}
		}
		return true;
	}

	@Override
	public Integer getFilterSortOrder(Integer id) {
		ReportWrapperBean rwb = reportFor(id);
		ReportFilterBean rfb = rwb == null ? null : rwb.getPromptFilter(id);
		// With no report or no filter bean the id itself is used as the sort order, so such
		// filters still sort, by id.
		return rfb == null ? id : Integer.valueOf(rfb.getSortOrder());
	}

	@Override
	public Collection<ReportFilterValueModel> getPromptValues(Integer id) {
		ReportWrapperBean rwb = reportFor(id);
		PromptFilter pf = getPromptFilter(id);
		if (rwb == null || pf == null) {
			return null;
		}
		boolean desc = false;
		// Options are sorted descending only when the filter's FILTERSORTDIRECTION format is
		// exactly DESCENDING; no format or any other code keeps ascending order.
		ReportFormatBean sort = rwb.getReportFormat("FILTER", id, "FILTERSORTDIRECTION");
		if (sort != null) {
			desc = "DESCENDING".equals(sort.getFormatCode());
		}
		Collection<UserSelectionOption> options = null;
		try {
			// A failure getting options returns null, while a null options result gives an empty
			// list below, so callers can tell the two apart.
			options = MIReportProcess.getPromptFilterUserOptions(rwb, pf, sb, canFilterUseMinMaxOptions(id), false, desc);
		} catch (ActionErrorsException e) {
			log.error("Error retrieving prompt filter options: " + e, e);
			return null;
		}
		List<ReportFilterValueModel> values = new ArrayList<ReportFilterValueModel>();
		if (options != null) {
			// One context and filter definition serve every option; the value that setIcon returns
			// is what gets wrapped.
			FilterContext filterContext = new ReportLevelFilterContext(rwb);
			ReportFilterBean filterDef = filterContext.getFilter(id);
			for (UserSelectionOption option : options) {
				FilterPromptOptionIcon icon = ReportFilterUtils.getFilterPromptOptionIcon(filterContext, filterDef, option.getId(),
						filterContext.getFilterDisplayStyle(id));
				values.add(new ReportFilterValueModel(option.setIcon(icon)));
			}
		}
		return values;
	}

	@Override
	public Boolean canHaveHidden() {
		return Boolean.TRUE;
	}

	@Override
	public boolean hasCachedFilterValues() {
		return false;
	}

	@Override
	public boolean hasRefreshableCachedFilterValues() {
		return false;
	}

	@Override
	public ReportFilterFormatterParams getFilterFormatterParams(Integer filterId) {
		ReportWrapperBean rwb = reportFor(filterId);
		PromptFilter pf = getPromptFilter(filterId);
		if (rwb == null || pf == null) {
			// An empty params object means no formatter, decimal places, prefix or suffix.
			return new ReportFilterFormatterParams();
		}
		return ReportFilterUtils.getFilterFormatterParams(rwb.getPromptFilter(filterId), pf, new ReportLevelFilterContext(rwb));
	}

	@Override
	public Boolean getISCSVEntryEnabled(Integer id) {
		FilterContext context = getFilterContext(id);
		if (context == null) {
			return Boolean.FALSE;
		}
		ReportFormatBean format = context.getFormatForFilter(id, "ALLOWCSVENTRY");
		// Only the exact code TRUE enables CSV entry; a missing format or any other code,
		// including lowercase true, gives false.
		return format != null && "TRUE".equals(format.getFormatCode());
	}
}
