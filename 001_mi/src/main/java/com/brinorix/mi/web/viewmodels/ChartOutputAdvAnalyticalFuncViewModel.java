package com.brinorix.mi.web.viewmodels;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.web.form.MIForm;

/**
 * View model of the advanced analytical function dialog for a field made for a chart in the chart builder.
 */
public class ChartOutputAdvAnalyticalFuncViewModel extends AbstractAdvancedAnalyticalFunctionViewModel
{
    /**
     * @param form the user's form
     * @param sb the session
     * @param rwb the report
     * @param rfb the field the function is set on
     * @param rftb the field's template
     * @throws Exception when the field's types or functions cannot be looked up
     */
    public ChartOutputAdvAnalyticalFuncViewModel(MIForm form, SessionBean sb, ReportWrapperBean rwb, ReportFieldBean rfb,
            ReportFieldTemplateBean rftb) throws Exception
    {
        super(form, sb, rwb, rfb, rftb);
    }
}
