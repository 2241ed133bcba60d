package com.brinorix.mi.web.viewmodels;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ViewLevelFilterGroupBean;
import com.brinorix.mi.data.ViewLevelFilterTemplateBean;
import com.brinorix.mi.util.ViewLevelFilterContext;
import com.brinorix.mi.web.form.MIForm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * View model of the entry panel of a view level filter being edited in the view editor.
 */
public class ViewLevelFilterEntryViewModel implements FilterEntryViewModel, Serializable
{
    private static final long serialVersionUID = 1L;

    private final ViewLevelFilterGroupBean group;
    private final ViewLevelFilterTemplateBean filterField;
    private final ReportFilterBean filter;
    private final String filterDescription;
    private final Map<String, String> formatValues;
    private final boolean editingCustomQuery;

    /**
     * @param form the user's form, editing a view
     * @param sb the session
     * @param group the filter group of the filter
     * @param filterField the field template of the filter
     * @param filter the filter (the view editor's prompt filter)
     */
    public ViewLevelFilterEntryViewModel(MIForm form, SessionBean sb, ViewLevelFilterGroupBean group,
            ViewLevelFilterTemplateBean filterField, ReportFilterBean filter)
    {
        this.group = group;
        this.filterField = filterField;
        this.filter = filter;
        this.filterDescription = ViewLevelFilterContext.createInstanceForViewEditing(form)
                .getFilterDescription(filter.getFilterId(), sb);
        this.formatValues = new HashMap<String, String>(form.getViewEditData().getWorkingFilters().getFormatValues(filter));
        this.editingCustomQuery = filter.getFilterId() != null && filter.getFilterId().equals(form.getMenuFilterId());
    }

    public Integer getFilterId()
    {
        return filter.getFilterId();
    }

    public String getFilterDescription()
    {
        return filterDescription;
    }

    public String getOperator()
    {
        return filter.getColumnOperator();
    }

    public String getValueDataOne()
    {
        return filter.getValueDataOne();
    }

    public String getValueDataTwo()
    {
        return filter.getValueDataTwo();
    }

    public List<String> getListElements()
    {
        return filter.getListElements() == null ? new ArrayList<String>() : filter.getListElements();
    }

    public Map<String, String> getFormatValues()
    {
        return formatValues;
    }

    public boolean isEditingCustomQuery()
    {
        return editingCustomQuery;
    }

    /** @return the id of the filter group */
    public Integer getGroupId()
    {
        return group == null ? null : group.getGroupId();
    }

    /** @return the field template id of the filter */
    public Integer getFieldTemplateId()
    {
        return filterField == null ? null : filterField.getPrimaryKey();
    }
}
