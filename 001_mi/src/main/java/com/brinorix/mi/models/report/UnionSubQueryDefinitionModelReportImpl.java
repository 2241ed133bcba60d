package com.brinorix.mi.models.report;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportAssociateBean;
import com.brinorix.mi.data.ReportAssociateFieldBean;
import com.brinorix.mi.data.ReportWrapperBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Union sub query of a report, read from its association with the report and its own report.
 */
public class UnionSubQueryDefinitionModelReportImpl extends AbstractSubQueryDefinitionModelReportImpl implements UnionSubQueryDefinitionModel {

	/**
	 * @param rwb the report
	 * @param rab the association of the sub query with the report
	 * @param sb the session
	 */
	public UnionSubQueryDefinitionModelReportImpl(ReportWrapperBean rwb, ReportAssociateBean rab, SessionBean sb) {
		super(rwb, rab, sb);
	}

	/**
	 * @return one pair per associated field: the report's field and the sub query's field
	 */
	@Override
	public List<UnionLinkFieldModel> getLinkFields() {
		List<UnionLinkFieldModel> list = new ArrayList<UnionLinkFieldModel>();
		for (ReportAssociateFieldBean raf : rab.getReportAssociateFields()) {
			final ReportFieldModel master = masterField(raf.getParentFieldId());
			final ReportFieldModel sub = subField(raf.getChildFilterId());
			list.add(new UnionLinkFieldModel() {
				@Override
				public ReportFieldModel getMasterField() {
					return master;
				}

				@Override
				public ReportFieldModel getSubField() {
					return sub;
				}
			});
		}
		return list;
	}

	@Override
	public boolean isShowDuplicateRecords() {
		return "UNIONALL".equals(rab.getPlacementCode());
	}
}
