package com.brinorix.mi.data;

import java.io.Serializable;

/**
 * A filter of a view level filter group seen from its field template: a template with
 * relationship type VIEWLEVELFILTER whose group code holds the id of its group template.
 */
public class ViewLevelFilterTemplateBean implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The RefRltshpTypeCode of a view level filter template. */
	public static final String REF_RLTSHP_TYPE_CODE = "VIEWLEVELFILTER";

	private final ReportFieldTemplateBean bean;

	public ViewLevelFilterTemplateBean(ReportFieldTemplateBean bean) {
		this.bean = bean;
	}

	/** The view level filter of a filter template. */
	public static ViewLevelFilterTemplateBean createInstance(ReportFieldTemplateBean template) {
		return new ViewLevelFilterTemplateBean(template);
	}

	/** True when the template is a filter of a view level filter group. */
	public static boolean isViewLevelFilterTemplate(ReportFieldTemplateBean template) {
		return template != null && REF_RLTSHP_TYPE_CODE.equals(template.getRefRltshpTypeCode());
	}

	/** Makes the template a view level filter template. */
	public void setup() {
		bean.setRefRltshpTypeCode(REF_RLTSHP_TYPE_CODE);
	}

	public ReportFieldTemplateBean getBean() {
		return bean;
	}

	/** The key of the filter in a collection: its field template id. */
	public Integer getPrimaryKey() {
		return bean.getFieldTemplateId();
	}

	/**
	 * The id of the group the filter belongs to, read from the template's group code; null when
	 * the group code is not a number.
	 */
	public Integer getGroupId() {
		String code = bean.getGroupCode();
		if (code == null) {
			return null;
		}
		try {
			return Integer.valueOf(code.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
