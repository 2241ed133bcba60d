package com.brinorix.mi.olap;

import com.brinorix.mi.data.ReportFieldTemplateBean;

import java.util.ArrayList;
import java.util.List;

/**
 * The field templates of one cube hierarchy, from the top level down.
 */
public class OlapHierarchy {
	private List<ReportFieldTemplateBean> levels;

	public OlapHierarchy(List<ReportFieldTemplateBean> levels) {
		this.levels = new ArrayList<ReportFieldTemplateBean>(levels);
	}

	public List<ReportFieldTemplateBean> getLevels() {
		return levels;
	}

	/**
	 * The field template id of the top level, which stands for the whole hierarchy.
	 */
	public Integer getTopFieldId() {
		return levels.isEmpty() ? null : levels.get(0).getFieldTemplateId();
	}

	/**
	 * The level of the template in this hierarchy, 1 being the top; null when it is not in it.
	 */
	public Integer getHierarchyLevel(ReportFieldTemplateBean template) {
		for (int i = 0; i < levels.size(); i++) {
			if (levels.get(i).getFieldTemplateId().equals(template.getFieldTemplateId()))
				return Integer.valueOf(i + 1);
		}
		return null;
	}
}
