package com.brinorix.mi.web.viewmodels;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ViewLevelFilterTemplateBean;
import com.brinorix.mi.util.DataFormatter;
import com.brinorix.mi.util.ViewLevelFilterContext;
import com.brinorix.mi.web.form.MIForm;

/**
 * View model of the filter value prompt for the view level filter being edited (the prompt filter
 * of the view editor), its values formatted as its field template formats them.
 */
public class ViewLevelFilterPromptViewModel extends ReportLevelFilterPromptViewModel
{
    private static final long serialVersionUID = 1L;

    protected ViewLevelFilterPromptViewModel(MIForm form, ReportFilterBean filter, DataFormatter formatter)
    {
        super(form, filter, formatter);
    }

    /**
     * @param form the user's form, editing a view
     * @param sb the session
     * @return the prompt of the view editor's prompt filter
     */
    public static ViewLevelFilterPromptViewModel createInstance(MIForm form, SessionBean sb)
    {
        ReportFilterBean filter = form.getViewEditData().getUserPromptFilter();
        ReportFieldTemplateBean template = null;
        if (filter != null)
        {
            ViewLevelFilterTemplateBean field = form.getViewEditData().getWorkingFilterFieldTemplates()
                    .getField(filter.getFieldTemplateId());
            template = field == null ? null : field.getBean();
        }
        DataFormatter formatter = new DataFormatter(ViewLevelFilterContext.createInstanceForViewEditing(form), template,
                filter, null);
        return new ViewLevelFilterPromptViewModel(form, filter, formatter);
    }
}
