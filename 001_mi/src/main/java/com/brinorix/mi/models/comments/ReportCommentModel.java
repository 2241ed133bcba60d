package com.brinorix.mi.models.comments;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.struts.action.ActionErrors;

import com.brinorix.data.SessionBean;
import com.brinorix.data.TextEntityBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.data.TextEntityParameterBean;
import com.brinorix.mi.process.ActivityStreamProcess;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.ActionErrorsException;

/**
 * One comment on a report, or a response to one, as the mobile report view shows it. Besides its
 * details it offers the view methods {@link #markResolved()} and {@link #unmarkResolved()}, which
 * the page calls by name.
 */
public class ReportCommentModel {

	private final SessionBean sb;
	private final TextEntityBean comment;
	private final boolean response;
	private final Integer reportId;
	private final String authorName;
	private boolean resolved;
	private final List<ReportCommentModel> responses = new ArrayList<ReportCommentModel>();

	/**
	 * @param mif the user's form, whose name map gives the author's name
	 * @param sb the current user
	 * @param rwb the report commented on
	 * @param comment the comment
	 * @param response true when the comment answers another comment
	 * @param parameters the comment's stored parameters, or null
	 * @throws ActionErrorsException when the author's name cannot be loaded
	 */
	public ReportCommentModel(MIForm mif, SessionBean sb, ReportWrapperBean rwb, TextEntityBean comment, boolean response,
			Map<TextEntityParameterBean.Property, TextEntityParameterBean> parameters) throws ActionErrorsException {
		this.sb = sb;
		this.comment = comment;
		this.response = response;
		this.reportId = rwb == null ? null : rwb.getReportId();

		String name = mif.getName(comment.getIpPerson());
		if (name == null && comment.getIpPerson() != null) {
			name = MIAdminProcess.loadNames(Collections.singleton(comment.getIpPerson())).get(comment.getIpPerson());
			if (name != null) {
				mif.getNameMap().put(comment.getIpPerson(), name);
			}
		}
		this.authorName = name;

		TextEntityParameterBean resolution = parameters == null ? null : parameters.get(TextEntityParameterBean.Property.COMMENTRESOLUTIONSTATUS);
		this.resolved = "RESOLVED".equals(comment.getStatusCode()) || (resolution != null && "RESOLVED".equals(resolution.getValue()));
	}

	void addResponse(ReportCommentModel model) {
		responses.add(model);
	}

	public Integer getCommentId() {
		return comment.getTextId();
	}

	/**
	 * @return the comment answered, or null for a comment on the report itself
	 */
	public Integer getParentCommentId() {
		Integer parent = comment.getParentTextId();
		return parent == null || parent.intValue() == 0 ? null : parent;
	}

	public Integer getReportId() {
		return reportId;
	}

	public boolean isResponse() {
		return response;
	}

	public String getText() {
		return comment.getText();
	}

	public Integer getAuthorId() {
		return comment.getIpPerson();
	}

	public String getAuthorName() {
		return authorName;
	}

	/**
	 * @return when the comment was last changed, in milliseconds; 0 when unknown
	 */
	public long getTimestamp() {
		return comment.getLastUpdateTimestamp() == null ? 0 : comment.getLastUpdateTimestamp().getTime();
	}

	public boolean isResolved() {
		return resolved;
	}

	/**
	 * @return the responses to the comment, oldest first
	 */
	public List<ReportCommentModel> getResponses() {
		return responses;
	}

	/**
	 * Marks the comment resolved.
	 *
	 * @throws ActionErrorsException when it cannot be saved
	 */
	public void markResolved() throws ActionErrorsException {
		ActionErrors errors = ActivityStreamProcess.markResolved(comment);
		if (errors != null) {
			throw new ActionErrorsException(errors);
		}
		resolved = true;
	}

	/**
	 * Marks the comment open again.
	 *
	 * @throws ActionErrorsException when it cannot be saved
	 */
	public void unmarkResolved() throws ActionErrorsException {
		ActionErrors errors = ActivityStreamProcess.unmarkResolved(comment);
		if (errors != null) {
			throw new ActionErrorsException(errors);
		}
		resolved = false;
	}
}
