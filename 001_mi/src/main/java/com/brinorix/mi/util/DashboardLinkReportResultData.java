package com.brinorix.mi.util;

import com.brinorix.mi.data.LinkedReportDataAssociation;
import com.brinorix.mi.data.LinkedReportDataFieldAssociation;
import com.brinorix.mi.data.ReportAssociateBean;
import com.brinorix.mi.data.ReportGroupFormatBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.web.form.DashboardTabForm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Questions about the reports of a dashboard tab that are linked by their results: a parent
 * report whose linking is switched on (its LINKEDDATA/ENABLED tab format is "true") passes the
 * values of its enabled fields (LINKEDDATA/FIELDENABLED) to filters of child reports through
 * LINKEDDATA associations. Slider associations (SLIDERFILTER) also make a report wait for its
 * parent. The answers are read from the tab; nothing is stored.
 */
public final class DashboardLinkReportResultData
{
	private static final Logger logger = Logger.getLogger(DashboardLinkReportResultData.class);

	public static final String LINKED_DATA = "LINKEDDATA";
	public static final String SLIDER_FILTER = "SLIDERFILTER";
	private static final String NO_TARGET = "NONE";

	private DashboardLinkReportResultData()
	{
	}

	/**
	 * @return whether the report passes its results to linked reports
	 */
	public static boolean isDataLinkingEnabled(DashboardTabForm tab, Integer reportId)
	{
		if (tab == null || reportId == null)
			return false;
		ReportGroupFormatBean fb = tab.getFormatBean("REPORT", reportId, LINKED_DATA, reportId, "ENABLED");
		return fb != null && "true".equals(fb.getFormatValue());
	}

	/**
	 * @return whether the field of the report is one whose values are passed on
	 */
	public static boolean isFieldEnabled(DashboardTabForm tab, Integer reportId, Integer fieldId)
	{
		if (tab == null || reportId == null || fieldId == null)
			return false;
		ReportGroupFormatBean fb = tab.getFormatBean("REPORT", reportId, LINKED_DATA, fieldId, "FIELDENABLED");
		return fb != null && "true".equals(fb.getFormatValue());
	}

	/**
	 * @param childReportId the child report, or null for the links to every child
	 * @return the result links from the parent report (whether or not linking is switched on)
	 */
	public static List<LinkedReportDataAssociation> getLinkAssociations(DashboardTabForm tab, Integer parentReportId, Integer childReportId)
	{
		List<LinkedReportDataAssociation> answer = new ArrayList<LinkedReportDataAssociation>();
		if (tab == null || parentReportId == null)
			return answer;
		for (ReportAssociateBean association : tab.getAssociates(LINKED_DATA, parentReportId, childReportId))
			answer.add(new LinkedReportDataAssociation(association));
		return answer;
	}

	/**
	 * @return the field links from the parent report to the child report that are in use: the
	 *         target is not NONE, the child filter is known and the parent field is enabled
	 */
	public static List<LinkedReportDataFieldAssociation> getLinks(DashboardTabForm tab, Integer parentReportId, Integer childReportId)
	{
		List<LinkedReportDataFieldAssociation> answer = new ArrayList<LinkedReportDataFieldAssociation>();
		for (LinkedReportDataAssociation association : getLinkAssociations(tab, parentReportId, childReportId))
		{
			if (association.getFieldAssociations() == null)
				continue;
			for (LinkedReportDataFieldAssociation field : association.getFieldAssociations())
			{
				if (field.getTargetId() == null || field.getTargetType() == null || NO_TARGET.equals(field.getTargetType()))
					continue;
				if (!isFieldEnabled(tab, parentReportId, field.getSourceFieldId()))
					continue;
				answer.add(field);
			}
		}
		return answer;
	}

	/**
	 * @return the reports of the tab that pass their results to the report (linking switched on
	 *         and at least one field link in use), in association order, each once
	 */
	public static List<ReportWrapperBean> getLinkedDataParentReports(DashboardTabForm tab, Integer reportId)
	{
		List<ReportWrapperBean> answer = new ArrayList<ReportWrapperBean>();
		for (Integer parentId : dataParents(tab, reportId))
		{
			ReportWrapperBean parent = tab.getReport(parentId);
			if (parent != null)
				answer.add(parent);
		}
		return answer;
	}

	/**
	 * @return the reports of the tab whose slider filters the report, in association order, each
	 *         once
	 */
	public static List<ReportWrapperBean> getLinkedSliderParentReports(DashboardTabForm tab, Integer reportId)
	{
		List<ReportWrapperBean> answer = new ArrayList<ReportWrapperBean>();
		for (Integer parentId : sliderParents(tab, reportId))
		{
			ReportWrapperBean parent = tab.getReport(parentId);
			if (parent != null)
				answer.add(parent);
		}
		return answer;
	}

	/**
	 * @return whether following the result links from the report leads back to it
	 */
	public static boolean isCircular(DashboardTabForm tab, Integer reportId)
	{
		if (tab == null || reportId == null)
			return false;
		for (Integer child : dataChildren(tab, reportId))
		{
			if (reaches(tab, child, reportId, false))
			{
				logger.debug("Report " + reportId + " is on a circular chain of result links");
				return true;
			}
		}
		return false;
	}

	/**
	 * @return whether making the child report wait for the parent report would close a circle: the
	 *         two are the same, or the parent already waits (through result or slider links) for
	 *         the child
	 */
	public static boolean willCreateCircularLink(DashboardTabForm tab, Integer parentReportId, Integer childReportId)
	{
		if (tab == null || parentReportId == null || childReportId == null)
			return false;
		if (parentReportId.equals(childReportId))
			return true;
		return reaches(tab, childReportId, parentReportId, true);
	}

	/**
	 * Whether the target can be reached from the start by following links from parent to child.
	 */
	private static boolean reaches(DashboardTabForm tab, Integer start, Integer target, boolean withSliders)
	{
		Set<Integer> seen = new HashSet<Integer>();
		Deque<Integer> todo = new ArrayDeque<Integer>();
		todo.push(start);
		while (!todo.isEmpty())
		{
			Integer current = todo.pop();
			if (target.equals(current))
				return true;
			if (!seen.add(current))
				continue;
			todo.addAll(dataChildren(tab, current));
			if (withSliders)
				todo.addAll(sliderChildren(tab, current));
		}
		return false;
	}

	private static Set<Integer> dataChildren(DashboardTabForm tab, Integer parentId)
	{
		Set<Integer> answer = new LinkedHashSet<Integer>();
		if (!isDataLinkingEnabled(tab, parentId))
			return answer;
		for (ReportAssociateBean association : tab.getAssociates(LINKED_DATA, parentId, null))
		{
			Integer childId = association.getChildReportId();
			if (childId != null && !getLinks(tab, parentId, childId).isEmpty())
				answer.add(childId);
		}
		return answer;
	}

	private static Set<Integer> dataParents(DashboardTabForm tab, Integer childId)
	{
		Set<Integer> answer = new LinkedHashSet<Integer>();
		if (tab == null || childId == null)
			return answer;
		for (ReportAssociateBean association : tab.getAssociates(LINKED_DATA, null, childId))
		{
			Integer parentId = association.getParentReportId();
			if (parentId != null && isDataLinkingEnabled(tab, parentId) && !getLinks(tab, parentId, childId).isEmpty())
				answer.add(parentId);
		}
		return answer;
	}

	private static Set<Integer> sliderChildren(DashboardTabForm tab, Integer parentId)
	{
		Set<Integer> answer = new LinkedHashSet<Integer>();
		for (ReportAssociateBean association : tab.getAssociates(SLIDER_FILTER, parentId, null))
			if (association.getChildReportId() != null && !parentId.equals(association.getChildReportId()))
				answer.add(association.getChildReportId());
		return answer;
	}

	private static Set<Integer> sliderParents(DashboardTabForm tab, Integer childId)
	{
		Set<Integer> answer = new LinkedHashSet<Integer>();
		if (tab == null || childId == null)
			return answer;
		for (ReportAssociateBean association : tab.getAssociates(SLIDER_FILTER, null, childId))
			if (association.getParentReportId() != null && !childId.equals(association.getParentReportId()))
				answer.add(association.getParentReportId());
		return answer;
	}
}
