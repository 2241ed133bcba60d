package com.brinorix.mi.models.report;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportAssociateBean;
import com.brinorix.mi.data.ReportAssociateFieldBean;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportWrapperBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Append sub query of a report, read from its association with the report and its own report.
 */
public class AppendSubQueryDefinitionModelReportImpl extends AbstractSubQueryDefinitionModelReportImpl implements AppendSubQueryDefinitionModel {

	/**
	 * @param rwb the report
	 * @param rab the association of the sub query with the report
	 * @param sb the session
	 */
	public AppendSubQueryDefinitionModelReportImpl(ReportWrapperBean rwb, ReportAssociateBean rab, SessionBean sb) {
		super(rwb, rab, sb);
	}

	/**
	 * @return LEFT for APPENDLEFT, INNER for APPENDINNER, otherwise FULL
	 */
	@Override
	public String getJoinType() {
		if ("APPENDLEFT".equals(rab.getPlacementCode())) {
			return "LEFT";
		}
		if ("APPENDINNER".equals(rab.getPlacementCode())) {
			return "INNER";
		}
		return "FULL";
	}

	/**
	 * @return one join condition per associated field
	 */
	@Override
	public List<AppendLinkFieldModel> getLinkFields() {
		List<AppendLinkFieldModel> list = new ArrayList<AppendLinkFieldModel>();
		for (ReportAssociateFieldBean raf : rab.getReportAssociateFields()) {
			final ReportFieldModel master = masterField(raf.getParentFieldId());
			final ReportFieldModel sub = subField(raf.getChildFilterId());
			final String operator = raf.getSQLWhereClause();
			list.add(new AppendLinkFieldModel() {
				@Override
				public ReportFieldModel getMasterField() {
					return master;
				}

				@Override
				public ReportFieldModel getSubField() {
					return sub;
				}

				@Override
				public String getOperator() {
					return operator;
				}
			});
		}
		return list;
	}

	/**
	 * @return true when the sub query keeps duplicate rows (its REMOVEDISTINCT format is TRUE)
	 */
	@Override
	public boolean isShowDuplicateRecords() {
		ReportFormatBean format = subQuery.getReportFormat("REPORT", null, "REMOVEDISTINCT");
		return format != null && "TRUE".equals(format.getFormatCode());
	}
}
