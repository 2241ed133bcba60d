package com.brinorix.mi.process;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.olap.MDXGenerator;
import com.brinorix.mi.olap.OlapException;
import com.brinorix.mi.olap.OlapFilter;
import com.brinorix.mi.olap.OlapHierarchy;
import com.brinorix.mi.olap.OlapSelectAxis;
import com.brinorix.mi.olap.OlapSelectField;
import com.brinorix.mi.olap.OlapUtil;
import com.brinorix.mi.util.ViewCache;
import com.brinorix.pool.DBConnectionManager;
import com.brinorix.pool.XMLAInfo;
import com.brinorix.util.mdx.MdxOptions;
import com.brinorix.util.mdx.MdxQuery;

/**
 * Generates the MDX query that lists the members of fields of an OLAP view (a cube), each
 * field's members within the parent members given.
 */
public class ViewMDXGenerator {

	private static final Logger logger = Logger.getLogger(ViewMDXGenerator.class);

	private final Integer viewId;
	private final List<ReportFieldTemplateBean> templates;
	private final Map<Integer, String> parentMembers;

	/**
	 * @param viewId the OLAP view
	 * @param templates the fields whose members are listed, in axis order
	 * @param parentMembers the unique name of a member each listed field must fall under, by
	 *            field template id of the parent level (may be null)
	 */
	public ViewMDXGenerator(Integer viewId, List<ReportFieldTemplateBean> templates, Map<Integer, String> parentMembers) {
		this.viewId = viewId;
		this.templates = templates;
		this.parentMembers = parentMembers;
	}

	/**
	 * @return the MDX, or null when it cannot be generated
	 */
	public String generateQuery() throws OlapException {
		ReportViewBean view = ViewCache.getInstance().getReportView(null, viewId);
		if (view == null) {
			logger.error("No view " + viewId);
			return null;
		}
		Map<Integer, ReportFieldTemplateBean> viewTemplates = ViewCache.getInstance().getReportFieldTemplates(null, viewId, null, true);
		Map<Integer, OlapHierarchy> hierarchies = OlapUtil.getOlapHierarchies(viewTemplates);

		ArrayList<OlapFilter> filters = new ArrayList<OlapFilter>();
		if (parentMembers != null) {
			for (Map.Entry<Integer, String> parent : parentMembers.entrySet()) {
				ReportFieldTemplateBean template = viewTemplates.get(parent.getKey());
				if (template == null || parent.getValue() == null) continue;
				filters.add(new OlapFilter("AND", template, "EQUAL", parent.getValue(), null, hierarchies.get(template.getFieldTemplateId())));
			}
		}

		ArrayList<OlapSelectField> fields = new ArrayList<OlapSelectField>();
		boolean measures = false;
		for (ReportFieldTemplateBean template : templates) {
			OlapHierarchy hierarchy = hierarchies.get(template.getFieldTemplateId());
			List<OlapFilter> own = new ArrayList<OlapFilter>();
			if (hierarchy != null) {
				for (int i = filters.size() - 1; i >= 0; i--) {
					OlapFilter filter = filters.get(i);
					if (filter.getHierarchy() != null && hierarchy.getTopFieldId().equals(filter.getHierarchy().getTopFieldId())) {
						own.add(filters.remove(i));
					}
				}
			}
			fields.add(new OlapSelectField(null, template, own));
			if ("MEASURE".equals(template.getFieldTypeCode())) measures = true;
		}
		ArrayList<OlapSelectAxis> axes = new ArrayList<OlapSelectAxis>();
		axes.add(new OlapSelectAxis(fields, 0, true, measures));

		XMLAInfo info;
		try {
			info = DBConnectionManager.getInstance().getXMLAInfo(view.getSourceId());
		} catch (Exception e) {
			throw new OlapException(e);
		}
		MdxQuery query = new MDXGenerator(info, axes, view.getViewName(), filters, viewTemplates).generateMDXQuery();
		if (query == null) {
			logger.error("No MDX for the members of view " + viewId);
			return null;
		}
		try {
			MdxOptions options = new MdxOptions();
			options.setIndentOutput(true);
			options.setIndentSize(3);
			return query.toMDX(options);
		} catch (Exception e) {
			logger.warn("MDX of view " + viewId + " not written: " + e, e);
			return null;
		}
	}
}
