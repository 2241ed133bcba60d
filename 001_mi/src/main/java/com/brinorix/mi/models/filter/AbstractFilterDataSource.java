package com.brinorix.mi.models.filter;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.process.ReportFilterProcess;
import com.brinorix.mi.util.FilterContext;
import com.brinorix.util.DSTCache;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * What every filter data source shares: the user's session, the user's calendar, and the MIN and
 * MAX placeholders a filter value can hold.
 */
public abstract class AbstractFilterDataSource implements ReportFilterDataSource {

	protected SessionBean sb = null;

	protected AbstractFilterDataSource(SessionBean sb) {
		this.sb = sb;
	}

	/**
	 * @return the context the given filter belongs to, or null when it has none
	 */
	protected abstract FilterContext getFilterContext(Integer id);

	/**
	 * @return the report filter id of the given filter
	 */
	protected abstract Integer getFieldId(Integer id);

	/**
	 * @return a calendar set to now in the user's local time zone
	 */
	protected Calendar getUserCalander() {
		String timeZone = DSTCache.getJavaTimeZoneID(sb.getUserLocalTimeZoneCode());
		if (timeZone == null) {
			return Calendar.getInstance();
		}
		return Calendar.getInstance(TimeZone.getTimeZone(timeZone));
	}

	/**
	 * @return true when the filter may hold the MIN and MAX placeholders
	 */
	protected boolean canFilterUseMinMaxOptions(Integer id) {
		FilterContext context = getFilterContext(id);
		return context != null && context.filterCanUseMinMaxOption(getFieldId(id));
	}

	/**
	 * Replaces a MIN or MAX placeholder with the lowest or highest value of the filter's field.
	 * @return the value for the placeholder, or the value unchanged when it is no placeholder
	 */
	protected String substituteMinMaxValue(Integer id, String value) {
		if (!"MIN".equals(value) && !"MAX".equals(value)) {
			return value;
		}
		FilterContext context = getFilterContext(id);
		if (context == null) {
			return value;
		}
		return ReportFilterProcess.getMinMaxFilterValue(context, getFieldId(id), value, sb.getOrgBean().getIpOrg(), sb.getPrsnBean().getIpPerson(),
				sb.getClientReferenceId());
	}
}
