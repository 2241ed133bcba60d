package com.brinorix.mi.web.viewmodels;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ViewLevelFilterGroupBean;
import com.brinorix.mi.data.ViewLevelFilterTemplateBean;
import com.brinorix.mi.util.ViewLevelFilterContext;
import com.brinorix.mi.web.form.MIForm;

import java.util.HashMap;
import java.util.Map;

/**
 * View model of the properties panel of a view level filter being edited: the operators it may
 * take (as the filter editor offers them), its name, group and format settings.
 */
public class ViewLevelFilterPropertiesViewModel extends FilterEditorOperatorViewModel
{
    private final ViewLevelFilterGroupBean group;
    private final ViewLevelFilterTemplateBean filterField;
    private final String filterDescription;
    private final Map<String, String> formatValues;

    /**
     * @param form the user's form, editing a view
     * @param sb the session
     * @param group the filter group of the filter
     * @param filterField the field template of the filter
     * @param filter the filter (the view editor's prompt filter)
     * @param viewSourceId the source of the view
     * @param reportSourceId the source the filter is read from
     * @param storedProcedure true when the view is a stored procedure
     * @param thirdParty true when the source is a third-party data source
     * @throws Exception when the operators cannot be loaded
     */
    public ViewLevelFilterPropertiesViewModel(MIForm form, SessionBean sb, ViewLevelFilterGroupBean group,
            ViewLevelFilterTemplateBean filterField, ReportFilterBean filter, Integer viewSourceId,
            Integer reportSourceId, boolean storedProcedure, boolean thirdParty) throws Exception
    {
        super(filterField.getBean(), filter, viewSourceId, reportSourceId, null, null, sb, storedProcedure, thirdParty);
        this.group = group;
        this.filterField = filterField;
        this.filterDescription = ViewLevelFilterContext.createInstanceForViewEditing(form)
                .getFilterDescription(filter.getFilterId(), sb);
        this.formatValues = new HashMap<String, String>(form.getViewEditData().getWorkingFilters().getFormatValues(filter));
    }

    public String getFilterDescription()
    {
        return filterDescription;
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

    /** @return the filter's format settings by code */
    public Map<String, String> getFormatValues()
    {
        return formatValues;
    }
}
