package com.brinorix.mi.models.report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportWrapperBean;

/**
 * The groups of one field read from the report's group filters, for the grouping editor.
 */
public class GroupedDataModelReportImpl implements GroupedDataModel {

	private final ReportFieldModel field;
	private final List<GroupedDataGroupModel> groupList = new ArrayList<GroupedDataGroupModel>();
	private final List<String> allGroupedData;

	/**
	 * @param rwb the report owning the field
	 * @param fieldId the grouped field
	 * @param sb the session
	 * @param allGroupedData the field's distinct values, for text fields; null otherwise
	 */
	public GroupedDataModelReportImpl(ReportWrapperBean rwb, Integer fieldId, SessionBean sb, List<String> allGroupedData) {
		this.field = new ReportFieldModelFieldImpl(rwb, fieldId, sb);
		this.allGroupedData = allGroupedData;

		List<ReportFilterBean> filters = new ArrayList<ReportFilterBean>();
		for (ReportFilterBean filter : rwb.getGroupFilters().values()) {
			if (fieldId.equals(filter.getFieldId())) {
				filters.add(filter);
			}
		}
		Collections.sort(filters, new Comparator<ReportFilterBean>() {
			@Override
			public int compare(ReportFilterBean a, ReportFilterBean b) {
				int sa = a.getSortOrder() == null ? Integer.MAX_VALUE : a.getSortOrder().intValue();
				int sb = b.getSortOrder() == null ? Integer.MAX_VALUE : b.getSortOrder().intValue();
				return sa < sb ? -1 : (sa == sb ? 0 : 1);
			}
		});
		for (ReportFilterBean filter : filters) {
			groupList.add(new GroupedDataGroupModel(filter.getFilterId(), filter.getColumnOperator(), valuesOf(filter),
					filter.getValueUnitCode(), filter.getGroupDescription()));
		}
	}

	private static List<String> valuesOf(ReportFilterBean filter) {
		List<String> values = new ArrayList<String>();
		String operator = filter.getColumnOperator();
		if ("INLIST".equals(operator) || "NOTINLIST".equals(operator)) {
			if (filter.getListElements() != null) {
				values.addAll(filter.getListElements());
			}
		} else {
			if (filter.getValueDataOne() != null) {
				values.add(filter.getValueDataOne());
			}
			if (("BETWEEN".equals(operator) || "NOTBETWEEN".equals(operator)) && filter.getValueDataTwo() != null) {
				values.add(filter.getValueDataTwo());
			}
		}
		return values;
	}

	@Override
	public ReportFieldModel getField() {
		return field;
	}

	@Override
	public List<GroupedDataGroupModel> getGroupList() {
		return groupList;
	}

	/**
	 * @return every distinct value of a text field, or null for other fields
	 */
	public List<String> getAllGroupedData() {
		return allGroupedData;
	}

}
