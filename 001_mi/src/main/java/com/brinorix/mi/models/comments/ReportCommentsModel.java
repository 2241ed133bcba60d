package com.brinorix.mi.models.comments;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.struts.action.ActionErrors;

import com.brinorix.data.SessionBean;
import com.brinorix.data.TextEntityBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.data.TextEntityParameterBean;
import com.brinorix.mi.process.ActivityStreamProcess;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.util.CommentsObject;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.ActionErrorsException;

/**
 * The comments on a report as the mobile report view shows them: the comments on the report
 * itself, newest first, each with its responses. Loading them marks the user's comment
 * subscriptions for the report as read.
 */
public class ReportCommentsModel {

	private final Integer reportId;
	private final List<ReportCommentModel> comments = new ArrayList<ReportCommentModel>();
	private int commentCount;

	/**
	 * @param mif the user's form
	 * @param sb the current user
	 * @param rwb the report
	 * @throws ActionErrorsException when the comments cannot be loaded
	 */
	public ReportCommentsModel(MIForm mif, SessionBean sb, ReportWrapperBean rwb) throws ActionErrorsException {
		this.reportId = rwb.getReportId();
		CommentsObject commentsObject = new CommentsObject();
		ActionErrors errors = ActivityStreamProcess.loadComments(commentsObject, mif, sb, rwb.getReportId(), true, "REPORT");
		if (errors != null) {
			throw new ActionErrorsException(errors);
		}

		List<TextEntityBean> beans = new ArrayList<TextEntityBean>();
		Set<Integer> missingNames = new HashSet<Integer>();
		for (Object o : commentsObject.getComments()) {
			TextEntityBean bean = (TextEntityBean) o;
			beans.add(bean);
			if (bean.getIpPerson() != null && mif.getName(bean.getIpPerson()) == null) {
				missingNames.add(bean.getIpPerson());
			}
		}
		if (!missingNames.isEmpty()) {
			mif.getNameMap().putAll(MIAdminProcess.loadNames(missingNames));
		}
		Collections.sort(beans, new Comparator<TextEntityBean>() {
			@Override
			public int compare(TextEntityBean a, TextEntityBean b) {
				long ta = a.getLastUpdateTimestamp() == null ? 0 : a.getLastUpdateTimestamp().getTime();
				long tb = b.getLastUpdateTimestamp() == null ? 0 : b.getLastUpdateTimestamp().getTime();
				return ta < tb ? -1 : (ta == tb ? 0 : 1);
			}
		});

		Map<?, ?> parameters = commentsObject.getTextEntityParameters();
		Map<Integer, ReportCommentModel> byId = new HashMap<Integer, ReportCommentModel>();
		List<TextEntityBean> responses = new ArrayList<TextEntityBean>();
		for (TextEntityBean bean : beans) {
			if (bean.getParentTextId() == null || bean.getParentTextId().intValue() == 0) {
				ReportCommentModel model = new ReportCommentModel(mif, sb, rwb, bean, false, parametersOf(parameters, bean));
				byId.put(bean.getTextId(), model);
				comments.add(model);
			} else {
				responses.add(bean);
			}
		}
		commentCount = comments.size();
		for (TextEntityBean bean : responses) {
			ReportCommentModel parent = byId.get(bean.getParentTextId());
			if (parent != null) {
				parent.addResponse(new ReportCommentModel(mif, sb, rwb, bean, true, parametersOf(parameters, bean)));
				commentCount++;
			}
		}
		Collections.reverse(comments);
	}

	@SuppressWarnings("unchecked")
	private static Map<TextEntityParameterBean.Property, TextEntityParameterBean> parametersOf(Map<?, ?> parameters, TextEntityBean bean) {
		if (parameters == null) {
			return null;
		}
		return (Map<TextEntityParameterBean.Property, TextEntityParameterBean>) parameters.get(bean.getTextId());
	}

	public Integer getReportId() {
		return reportId;
	}

	/**
	 * @return the comments on the report, newest first, each holding its responses
	 */
	public List<ReportCommentModel> getComments() {
		return comments;
	}

	/**
	 * @return the number of comments and responses shown
	 */
	public int getCommentCount() {
		return commentCount;
	}
}
