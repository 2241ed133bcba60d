package com.brinorix.mi.models.report;

import java.util.List;

/**
 * The groups defined on one report field: each group is a group filter that gathers the field's
 * values matching its operator and values under one display text.
 */
public interface GroupedDataModel {

	/**
	 * @return the grouped field; its report id says which report (this one or a related one) owns it
	 */
	public ReportFieldModel getField();

	/**
	 * @return the groups in their sort order
	 */
	public List<GroupedDataGroupModel> getGroupList();
}
