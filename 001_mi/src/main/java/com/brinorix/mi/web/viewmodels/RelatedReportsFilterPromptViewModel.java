package com.brinorix.mi.web.viewmodels;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.util.DataFormatter;
import com.brinorix.mi.util.ReportLevelFilterContext;
import com.brinorix.mi.web.form.MIForm;

/**
 * View model of the filter value prompt of a related report's condition: the values of a column
 * of the form's report, formatted as that column formats them.
 */
public class RelatedReportsFilterPromptViewModel extends ReportLevelFilterPromptViewModel
{
    private static final long serialVersionUID = 1L;

    private final Integer columnId;

    protected RelatedReportsFilterPromptViewModel(MIForm form, ReportFilterBean filter, DataFormatter formatter,
            Integer columnId)
    {
        super(form, filter, formatter);
        this.columnId = columnId;
    }

    /**
     * @param form the user's form
     * @param sb the session
     * @param columnId the report column the condition is on
     * @return the prompt of the form's filter for that column
     */
    public static RelatedReportsFilterPromptViewModel createInstance(MIForm form, SessionBean sb, Integer columnId)
    {
        ReportWrapperBean rwb = form.getRwb();
        ReportFilterBean filter = form.getFilter();
        ReportFieldTemplateBean template = findTemplate(form, rwb, filter);
        ReportFieldBean field = rwb.getFields() == null ? null : rwb.getFields().get(columnId);
        DataFormatter formatter = new DataFormatter(new ReportLevelFilterContext(rwb), template, field, false, null,
                sb.getPersonSearchIpOrg());
        return new RelatedReportsFilterPromptViewModel(form, filter, formatter, columnId);
    }

    /** @return the report column the condition is on */
    public Integer getColumnId()
    {
        return columnId;
    }
}
