package com.brinorix.mi.web.viewmodels;

import com.brinorix.util.KeyValuePair;

import java.io.Serializable;
import java.util.List;

/**
 * View model of one link of linked data: a field of the source report and what its values are
 * applied to in the linked report. The target type is NONE (not linked) or FILTER (the target is
 * the id of a filter of the linked report).
 */
public abstract class LinkedDataTargetViewModel implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** The field is not linked. */
    public static final String TARGET_NONE = "NONE";
    /** The field's values filter the linked report through one of its filters. */
    public static final String TARGET_FILTER = "FILTER";

    private final Integer sourceFieldId;
    private final String sourceFieldName;
    private final List<KeyValuePair<String>> targets;
    private String selectedTargetType = TARGET_NONE;
    private String selectedTarget = null;

    /**
     * @param sourceFieldId the field of the source report
     * @param sourceFieldName its name
     * @param targets the targets it may be linked to: id (as text) and name
     */
    protected LinkedDataTargetViewModel(Integer sourceFieldId, String sourceFieldName, List<KeyValuePair<String>> targets)
    {
        this.sourceFieldId = sourceFieldId;
        this.sourceFieldName = sourceFieldName;
        this.targets = targets;
    }

    public Integer getSourceFieldId()
    {
        return sourceFieldId;
    }

    public String getSourceFieldName()
    {
        return sourceFieldName;
    }

    /** @return the targets the field may be linked to: id (as text) and name */
    public List<KeyValuePair<String>> getTargets()
    {
        return targets;
    }

    /** @return NONE or FILTER */
    public String getSelectedTargetType()
    {
        return selectedTargetType;
    }

    public void setSelectedTargetType(String selectedTargetType)
    {
        this.selectedTargetType = selectedTargetType;
    }

    /** @return the id (as text) of the target chosen */
    public String getSelectedTarget()
    {
        return selectedTarget;
    }

    public void setSelectedTarget(String selectedTarget)
    {
        this.selectedTarget = selectedTarget;
    }
}
