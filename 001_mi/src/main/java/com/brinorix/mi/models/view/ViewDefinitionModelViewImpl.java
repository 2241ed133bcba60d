package com.brinorix.mi.models.view;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportConstraintBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.models.report.ReportConstraintModel;
import com.brinorix.mi.models.report.ReportConstraintModelConstraintImpl;
import com.brinorix.mi.models.report.ReportFieldModel;
import com.brinorix.mi.models.report.ReportFieldModelTemplateImpl;
import com.brinorix.mi.util.TranslationCache;

/**
 * A view as the report wizard shows it when a report is started on it: the view, its data
 * source, the fields it offers (in field order) and the constraints between them.
 */
public class ViewDefinitionModelViewImpl {

	private final ReportViewSourceBean source;
	private final ReportViewBean view;
	private final SessionBean sb;
	private final List<ReportFieldTemplateBean> templates = new ArrayList<ReportFieldTemplateBean>();
	private final List<ReportConstraintBean> constraints = new ArrayList<ReportConstraintBean>();

	/**
	 * @param source the view's data source
	 * @param view the view
	 * @param fieldTemplates the view's fields ({@link ReportFieldTemplateBean})
	 * @param constraints the view's constraints ({@link ReportConstraintBean})
	 * @param sb the current user
	 */
	@SuppressWarnings("rawtypes")
	public ViewDefinitionModelViewImpl(ReportViewSourceBean source, ReportViewBean view, Collection fieldTemplates, List constraints, SessionBean sb) {
		this.source = source;
		this.view = view;
		this.sb = sb;
		if (fieldTemplates != null) {
			for (Object o : fieldTemplates) {
				templates.add((ReportFieldTemplateBean) o);
			}
		}
		Collections.sort(templates, new Comparator<ReportFieldTemplateBean>() {
			@Override
			public int compare(ReportFieldTemplateBean a, ReportFieldTemplateBean b) {
				int sa = a.getSortOrder() == null ? Integer.MAX_VALUE : a.getSortOrder().intValue();
				int sb = b.getSortOrder() == null ? Integer.MAX_VALUE : b.getSortOrder().intValue();
				return sa < sb ? -1 : (sa == sb ? 0 : 1);
			}
		});
		if (constraints != null) {
			for (Object o : constraints) {
				this.constraints.add((ReportConstraintBean) o);
			}
		}
	}

	public Integer getViewId() {
		return view.getViewId();
	}

	/**
	 * @return the view name in the user's language
	 */
	public String getViewName() {
		return TranslationCache.getInstance(sb).getViewName(view.getPublishUUID(), view.getViewName());
	}

	/**
	 * @return the view description in the user's language
	 */
	public String getViewDescription() {
		return TranslationCache.getInstance(sb).getViewDescription(view.getPublishUUID(), view.getViewDescription());
	}

	public String getViewTypeCode() {
		return view.getViewTypeCode();
	}

	public Integer getSourceId() {
		return source == null ? view.getSourceId() : source.getSourceId();
	}

	public String getSourceName() {
		return source == null ? null : source.getSourceName();
	}

	public String getConnectionMethodCode() {
		return source == null ? null : source.getConnectionMethodCode();
	}

	/**
	 * @return the fields the view shows, in field order
	 */
	public List<ReportFieldModel> getFields() {
		List<ReportFieldModel> result = new ArrayList<ReportFieldModel>();
		for (ReportFieldTemplateBean template : templates) {
			if (Boolean.FALSE.equals(template.getDisplayPermitted())) {
				continue;
			}
			result.add(new ReportFieldModelTemplateImpl(template, templates, constraints, sb));
		}
		return result;
	}

	/**
	 * @return the constraints between the view's fields
	 */
	public List<ReportConstraintModel> getConstraints() {
		List<ReportConstraintModel> result = new ArrayList<ReportConstraintModel>();
		for (ReportConstraintBean constraint : constraints) {
			result.add(new ReportConstraintModelConstraintImpl(constraint));
		}
		return result;
	}
}
