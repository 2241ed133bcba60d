package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.process.ReportFormatProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.UtilInteger;

import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Category;
import org.apache.struts.action.Action;

/**
 * Base of the actions of the report filter page: loads into the form the settings of the linked
 * filters (filters of sub-queries with the LINKFILTER operator, which take their value from a
 * filter of the master report): the date offset and the operator applied to the linked value.
 */
public abstract class MIReportFilterActionBase extends Action {

	static Category logger = Category.getInstance(MIReportFilterActionBase.class.getName());

	/**
	 * Fills the form's link dates and linked filter operators, keyed by the id (as text) of each
	 * linked filter of the report's master (or of the report itself when it has no master), from
	 * the filter's formats LINKDATEOFFSET, LINKDATEOFFSETUNIT and LINKOP.
	 *
	 * @param form the user's form
	 * @param sessionBean the session
	 * @param rwb the report shown on the filter page
	 */
	protected void loadLinkedFilterData(MIForm form, SessionBean sessionBean, ReportWrapperBean rwb) {
		form.getLinkDates().clear();
		form.getLinkedFiltersOperators().clear();
		if (rwb == null)
			return;

		ReportWrapperBean master = rwb.getMaster() != null ? rwb.getMaster() : rwb;
		for (Iterator it = master.getAllFilters().iterator(); it.hasNext();) {
			Object o = it.next();
			if (!(o instanceof ReportFilterBean))
				continue;
			ReportFilterBean filter = (ReportFilterBean) o;
			if (!"LINKFILTER".equals(filter.getColumnOperator()))
				continue;

			ReportWrapperBean owner = master.getReportForFilter(filter.getFilterId());
			if (owner == null)
				owner = master;
			Map<String, String> formats = ReportFormatProcess.loadFilterFormatMap(owner, filter.getFilterId(), null, sessionBean);
			String key = filter.getFilterId().toString();

			MIForm.DateOffset dateOffset = new MIForm.DateOffset();
			dateOffset.setValue(UtilInteger.TryParse(formats.get("LINKDATEOFFSET"), Integer.valueOf(0)));
			dateOffset.setOperator(formats.get("LINKOP"));
			dateOffset.setUnit(formats.get("LINKDATEOFFSETUNIT"));
			form.getLinkDates().put(key, dateOffset);

			MIForm.SubqueryLinkedFilter linked = new MIForm.SubqueryLinkedFilter();
			linked.setOperator(formats.get("LINKOP"));
			form.getLinkedFiltersOperators().put(key, linked);
		}
		logger.debug("Linked filters loaded: " + form.getLinkedFiltersOperators().size());
	}
}
