package com.brinorix.mi.web.viewmodels;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * View model of the linked data set-up of one report on a dashboard tab: whether the report's
 * results filter the reports linked to it, and which of its fields pass their values on. The
 * selected fields are held as field ids in text form, one per row of the set-up; a new row is
 * empty until a field is chosen for it.
 */
public class LinkedDataSetupViewModel implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final Integer reportId;
    private String linkedDataSetupEnabled;
    private List<String> selectedFields;

    /**
     * @param reportId the report set up
     * @param linkedDataSetupEnabled "true" when the report's results are linked
     * @param selectedFields the ids of the fields that pass their values on
     */
    public LinkedDataSetupViewModel(Integer reportId, String linkedDataSetupEnabled, List<String> selectedFields)
    {
        this.reportId = reportId;
        this.linkedDataSetupEnabled = linkedDataSetupEnabled;
        this.selectedFields = selectedFields == null ? new ArrayList<String>() : new ArrayList<String>(selectedFields);
    }


    /** @return "true" when the report's results are linked */
    public String getLinkedDataSetupEnabled()
    {
        return linkedDataSetupEnabled;
    }


    /** @return the ids (as text) of the fields chosen, one per row */
    public List<String> getSelectedFields()
    {
        return selectedFields;
    }


    /**
     * Adds an empty row for another field.
     */
    public void addField()
    {
        selectedFields.add("");
    }

    /**
     * Removes a row; an index out of range changes nothing.
     * @param index the position of the row
     */
    public void removeField(int index)
    {
        if (index >= 0 && index < selectedFields.size())
        {
            selectedFields.remove(index);
        }
    }
}
