package com.brinorix.mi.data;

import java.io.Serializable;

/**
 * A view level filter group seen from its field template: a template of the view with field type
 * VIEWLEVELCACHEDFILTERGROUP. The group id is the template's id; the filters of the group are
 * templates whose group code holds that id.
 */
public class ViewLevelFilterGroupBean implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The FieldTypeCode of a group template. */
	public static final String FIELD_TYPE_CODE = "VIEWLEVELCACHEDFILTERGROUP";

	private final ReportFieldTemplateBean bean;

	public ViewLevelFilterGroupBean(ReportFieldTemplateBean bean) {
		this.bean = bean;
	}

	/** The group of a group template. */
	public static ViewLevelFilterGroupBean createInstance(ReportFieldTemplateBean template) {
		return new ViewLevelFilterGroupBean(template);
	}

	/** True when the template is a view level filter group. */
	public static boolean isViewLevelFilterGroupTemplate(ReportFieldTemplateBean template) {
		return template != null && FIELD_TYPE_CODE.equals(template.getFieldTypeCode());
	}

	/** Makes the template a view level filter group template. */
	public void setup() {
		bean.setFieldTypeCode(FIELD_TYPE_CODE);
	}

	public ReportFieldTemplateBean getBean() {
		return bean;
	}

	/** The group id: the id of the group template. */
	public Integer getGroupId() {
		return bean.getFieldTemplateId();
	}

	/** The category (group code) the group template is shown under. */
	public String getGroupCode() {
		return bean.getGroupCode();
	}
}
