package com.brinorix.mi.models.report;

import com.brinorix.data.EntityBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportAssociateBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportWrapperBean;

import java.util.ArrayList;
import java.util.List;

/**
 * A sub query of a report, read from its association with the report and its own report: what
 * every kind of sub query has, and the fields it is compared or joined on.
 */
public abstract class AbstractSubQueryDefinitionModelReportImpl implements SubQueryDefinitionModel {

	protected ReportWrapperBean rwb = null;
	protected ReportAssociateBean rab = null;
	protected ReportWrapperBean subQuery = null;
	protected SessionBean sb = null;

	/**
	 * @param rwb the report
	 * @param rab the association of the sub query with the report
	 * @param sb the session
	 */
	protected AbstractSubQueryDefinitionModelReportImpl(ReportWrapperBean rwb, ReportAssociateBean rab, SessionBean sb) {
		this.rwb = rwb;
		this.rab = rab;
		this.sb = sb;
		this.subQuery = rwb.getRelatedReports().get(rab.getChildReportId());
	}

	@Override
	public Integer getReportId() {
		return rab.getChildReportId();
	}

	@Override
	public String getSubQueryType() {
		return rab.getPlacementCode();
	}

	@Override
	public String getName() {
		return subQuery.getReportHeader().getReportName();
	}

	@Override
	public String getDescription() {
		return subQuery.getReportHeader().getReportDescription();
	}

	/**
	 * @return the sub query's own filters
	 */
	@Override
	public List<ReportFieldModel> getFilters() {
		List<ReportFieldModel> list = new ArrayList<ReportFieldModel>();
		for (Object o : subQuery.getFilters().values()) {
			ReportFilterBean filter = (ReportFilterBean) o;
			if (filter.getEBChangeStat() != EntityBean.EBC_DELETE) {
				list.add(new ReportFieldModelFilterImpl(subQuery, filter.getFilterId(), sb));
			}
		}
		return list;
	}

	/**
	 * @return the sub query's source filter codes, stored joined by |
	 */
	@Override
	public List<String> getSourceFilters() {
		List<String> list = new ArrayList<String>();
		String codes = subQuery.getReportHeader().getAccessFilterCode();
		if (codes != null && codes.trim().length() > 0) {
			for (String code : codes.split("\\|")) {
				list.add(code);
			}
		}
		return list;
	}

	/**
	 * @return the report's field with the given id, or null
	 */
	protected ReportFieldModel masterField(Integer fieldId) {
		if (fieldId == null || rwb.getFields().get(fieldId) == null) {
			return null;
		}
		return new ReportFieldModelFieldImpl(rwb, fieldId, sb);
	}

	/**
	 * @return the sub query's field with the given id, or null
	 */
	protected ReportFieldModel subField(Integer fieldId) {
		if (fieldId == null || subQuery.getFields().get(fieldId) == null) {
			return null;
		}
		return new ReportFieldModelFieldImpl(subQuery, fieldId, sb);
	}

	/**
	 * @return the report's filter compared (intersect and minus), kept among the report's sub
	 *         query filters
	 */
	public ReportFieldModel getMasterField() {
		if (rab.getReportAssociateFields().isEmpty()) {
			return null;
		}
		Integer filterId = rab.getReportAssociateFields().get(0).getParentFieldId();
		ReportFilterBean filter = filterId == null ? null : rwb.getSubFilters().get(filterId);
		if (filter == null) {
			return null;
		}
		return new ReportFieldModelFilterImpl(rwb, filter, rwb.getReportFieldTemplates().get(filter.getFieldTemplateId()), sb);
	}

	/**
	 * @return the sub query's field compared (intersect and minus)
	 */
	public ReportFieldModel getSubField() {
		if (rab.getReportAssociateFields().isEmpty()) {
			return null;
		}
		return subField(rab.getReportAssociateFields().get(0).getChildFilterId());
	}
}
