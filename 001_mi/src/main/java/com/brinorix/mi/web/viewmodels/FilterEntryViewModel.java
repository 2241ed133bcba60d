package com.brinorix.mi.web.viewmodels;

import java.util.List;
import java.util.Map;

/**
 * View model of the entry panel of a filter: the filter's operator and default values, and the
 * format settings that say how the user is prompted for it and where its values come from.
 */
public interface FilterEntryViewModel
{
    public Integer getFilterId();

    /** @return the name the filter is shown by */
    public String getFilterDescription();

    public String getOperator();

    public String getValueDataOne();

    public String getValueDataTwo();

    /** @return the default values of a list filter */
    public List<String> getListElements();

    /** @return the filter's format settings (FILTERPROMPT, FILTERVALUES ...) by code */
    public Map<String, String> getFormatValues();

    /** @return true while the query of the filter's values is being edited */
    public boolean isEditingCustomQuery();
}
