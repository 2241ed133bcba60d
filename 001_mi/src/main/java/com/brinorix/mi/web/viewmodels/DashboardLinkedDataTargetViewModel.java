package com.brinorix.mi.web.viewmodels;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.util.KeyValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * A field of a report on a dashboard tab linked to another report of the tab: its targets are the
 * prompt filters of the linked report whose type is the field's type.
 */
public class DashboardLinkedDataTargetViewModel extends LinkedDataTargetViewModel
{
    private static final long serialVersionUID = 1L;

    private final Integer childReportId;

    /**
     * @param sb the session (for the names in its language)
     * @param linkedReport the report whose field passes its values on
     * @param childReport the linked report
     * @param field the field of the source report
     */
    public DashboardLinkedDataTargetViewModel(SessionBean sb, ReportWrapperBean linkedReport,
            ReportWrapperBean childReport, ReportFieldBean field)
    {
        super(field.getFieldId(), linkedReport.getFieldDisplayName(field.getFieldId(), sb),
                findTargets(sb, childReport, field));
        this.childReportId = childReport.getReportHeader().getReportId();
    }

    private static List<KeyValuePair<String>> findTargets(SessionBean sb, ReportWrapperBean childReport,
            ReportFieldBean field)
    {
        List<KeyValuePair<String>> targets = new ArrayList<KeyValuePair<String>>();
        String fieldType = field.getConvertedDataType();
        for (ReportFilterBean filter : childReport.getPromptFilters())
        {
            ReportFieldTemplateBean template = childReport.getTemplateForFilter(filter.getFilterId());
            String filterType = filter.getConvertedDataType() != null ? filter.getConvertedDataType()
                    : (template == null ? null : template.getConvertedDataType());
            if (fieldType != null && filterType != null && !fieldType.equals(filterType))
            {
                continue;
            }
            targets.add(new KeyValuePair<String>(filter.getFilterId().toString(),
                    childReport.getFilterDescription(filter.getFilterId(), sb)));
        }
        return targets;
    }

    /** @return the linked report */
    public Integer getChildReportId()
    {
        return childReportId;
    }
}
