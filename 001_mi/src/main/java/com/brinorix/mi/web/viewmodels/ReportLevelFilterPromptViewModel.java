package com.brinorix.mi.web.viewmodels;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.util.DataFormatter;
import com.brinorix.mi.util.ReportLevelFilterContext;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.Const;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * View model of the filter value prompt: the values loaded for the filter on the form (the form's
 * filter value list), each with its text and whether it is selected. The selections are the
 * form's chk (and, when both values of a filter are picked, reportChk): positions in the value
 * list. This one is for a filter of the report shown; the view-level and related-report prompts
 * build the same model from their own filter and formatter.
 */
public class ReportLevelFilterPromptViewModel implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * One value of the prompt.
     */
    public static class PromptValue implements Serializable
    {
        private static final long serialVersionUID = 1L;

        private final int index;
        private final String value;
        private final String label;
        private final boolean selected;
        private final boolean selectedTwo;

        public PromptValue(int index, String value, String label, boolean selected, boolean selectedTwo)
        {
            this.index = index;
            this.value = value;
            this.label = label;
            this.selected = selected;
            this.selectedTwo = selectedTwo;
        }

        /** @return the position of the value in the form's filter value list */
        public int getIndex()
        {
            return index;
        }

        /** @return the value as held */
        public String getValue()
        {
            return value;
        }

        /** @return the value formatted for display */
        public String getLabel()
        {
            return label;
        }

        /** @return true when the value is selected (as the first value) */
        public boolean isSelected()
        {
            return selected;
        }

        /** @return true when the value is selected as the second value */
        public boolean isSelectedTwo()
        {
            return selectedTwo;
        }
    }

    private final Integer filterId;
    private final String operator;
    private final String promptField;
    private final List<PromptValue> values = new ArrayList<PromptValue>();

    /**
     * @param form the form holding the value list and the selections
     * @param filter the filter prompted for
     * @param formatter formats the values for display
     */
    protected ReportLevelFilterPromptViewModel(MIForm form, ReportFilterBean filter, DataFormatter formatter)
    {
        this.filterId = filter == null ? null : filter.getFilterId();
        this.operator = filter == null ? null : filter.getColumnOperator();
        this.promptField = form.getPromptField();
        Set<String> chk = toSet(form.getChk());
        Set<String> chkTwo = "both".equals(promptField) ? toSet(form.getReportChk()) : new HashSet<String>();
        List valueList = form.getFilterValueList();
        if (valueList != null)
        {
            for (int i = 0; i < valueList.size(); i++)
            {
                Object v = valueList.get(i);
                String key = Integer.toString(i);
                values.add(new PromptValue(i, v == null ? null : v.toString(), formatter.formatValue(v, 2),
                        chk.contains(key), chkTwo.contains(key)));
            }
        }
    }

    private static Set<String> toSet(String[] items)
    {
        Set<String> set = new HashSet<String>();
        if (items != null)
        {
            for (String s : items)
            {
                if (s != null)
                    set.add(s.trim());
            }
        }
        return set;
    }

    /**
     * The prompt for the filter on the form, a filter of the report shown (form's display report,
     * or the related report of that id).
     * @param form the user's form
     * @param sb the session
     * @return the view model
     */
    public static ReportLevelFilterPromptViewModel createInstance(MIForm form, SessionBean sb)
    {
        ReportWrapperBean rwb = findDisplayReport(form);
        ReportFilterBean filter = form.getFilter();
        ReportFieldTemplateBean template = findTemplate(form, rwb, filter);
        DataFormatter formatter = new DataFormatter(new ReportLevelFilterContext(rwb), template, filter, null);
        return new ReportLevelFilterPromptViewModel(form, filter, formatter);
    }

    /**
     * The report whose filter is prompted for: the form's report, its current report, or the related
     * report, whichever has the display report id; else the form's report.
     */
    static ReportWrapperBean findDisplayReport(MIForm form)
    {
        ReportWrapperBean formRwb = form.getRwb();
        Integer displayId = form.getDisplayReportId();
        if (formRwb == null || displayId == null || displayId.equals(formRwb.getReportHeader().getReportId()))
            return formRwb;
        ReportWrapperBean current = form.getCurrentRwb();
        if (current != null && displayId.equals(current.getReportHeader().getReportId()))
            return current;
        ReportWrapperBean related = formRwb.getRelatedReports() == null ? null : formRwb.getRelatedReports().get(displayId);
        return related != null ? related : formRwb;
    }

    /**
     * The field template of the filter; else the prompt template set on the form.
     */
    static ReportFieldTemplateBean findTemplate(MIForm form, ReportWrapperBean rwb, ReportFilterBean filter)
    {
        ReportFieldTemplateBean template = null;
        if (rwb == null)
            return null;
        if (filter != null && filter.getFilterId() != null && !Const.ZERO.equals(filter.getFilterId()))
            template = rwb.getTemplateForFilter(filter.getFilterId());
        if (template == null && form.getPromptTemplateId() != null && !Const.ZERO.equals(form.getPromptTemplateId()))
            template = rwb.getReportFieldTemplates().get(form.getPromptTemplateId());
        return template;
    }

    public Integer getFilterId()
    {
        return filterId;
    }

    /** @return the filter's operator */
    public String getOperator()
    {
        return operator;
    }

    /** @return which value of the filter is picked: valueDataOne, valueDataTwo or both */
    public String getPromptField()
    {
        return promptField;
    }

    /** @return true when several values may be picked (list operators) */
    public boolean isMultipleSelection()
    {
        return "INLIST".equals(operator) || "NOTINLIST".equals(operator);
    }

    /** @return true when two values are picked (a first and a second) */
    public boolean isTwoValues()
    {
        return "both".equals(promptField);
    }

    public List<PromptValue> getValues()
    {
        return values;
    }
}
