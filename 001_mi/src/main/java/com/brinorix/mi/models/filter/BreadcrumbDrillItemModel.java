package com.brinorix.mi.models.filter;

import java.util.List;

/**
 * One step of a report's drill breadcrumb: the field drilled on, the value chosen (with its unique member name for OLAP), the fields below it and whether it starts a new drill path.
 */
public interface BreadcrumbDrillItemModel {
	public Integer getFieldId();

	public Integer getTemplateId();

	public String getValue();

	public String getUniqueName();

	public List<Integer> getChildTemplateIds();

	public boolean isParent();
}
