package com.brinorix.mi.models.report;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportAssociateBean;
import com.brinorix.mi.data.ReportWrapperBean;

/**
 * Minus sub query of a report, read from its association with the report and its own report.
 */
public class MinusSubQueryDefinitionModelReportImpl extends AbstractSubQueryDefinitionModelReportImpl implements MinusSubQueryDefinitionModel {

	/**
	 * @param rwb the report
	 * @param rab the association of the sub query with the report
	 * @param sb the session
	 */
	public MinusSubQueryDefinitionModelReportImpl(ReportWrapperBean rwb, ReportAssociateBean rab, SessionBean sb) {
		super(rwb, rab, sb);
	}
}
