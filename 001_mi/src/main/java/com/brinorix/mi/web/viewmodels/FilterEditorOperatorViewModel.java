package com.brinorix.mi.web.viewmodels;

import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.filters.FilterOperators;
import com.brinorix.util.RefCodeList;
import com.brinorix.util.UtilString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The operators the filter editor offers for one filter: those of the native type of the filter's
 * field (reference codes OPERATOR related to the NATIVETYPE), split into the standard ones and the
 * advanced ones (comparisons with another column or filter, minimum/maximum date, spatial).
 * Advanced operators are offered only where SQL is generated for the filter, i.e. not on a stored
 * procedure or a third-party source, and only when the filter's report reads the same source as
 * the view.
 */
public class FilterEditorOperatorViewModel implements FilterOperators
{
    /**
     * The operators that compare with another column or filter, pick a date from the data, or
     * test geometries.
     */
    private static final Set<String> ADVANCED_OPERATORS = new HashSet<String>(Arrays.asList(new String[] {
            "EQUALCOLUMN", "NOTEQUALCOLUMN", "LESSCOLUMN", "GREATERCOLUMN", "LESSEQUALCOLUMN", "GREATEREQUALCOLUMN",
            "LINKFILTER", "MINIMUMDATE", "MAXIMUMDATE", "CONTAINSGEOMETRY", "TOUCHESGEOMETRY", "WITHINGEOMETRY",
            "OVERLAPSGEOMETRY", "CROSSESGEOMETRY" }));

    private final ReportFieldTemplateBean fieldTemplate;
    private final ReportFilterBean filter;
    private final Integer viewSourceId;
    private final Integer reportSourceId;
    private final String cachedFilterQuery;
    private final List<Object> cachedFilterValues;
    private final boolean storedProcedure;
    private final boolean thirdParty;
    private final String nativeType;
    private final List<RefCodeUtilBean> standardOps = new ArrayList<RefCodeUtilBean>();
    private final List<RefCodeUtilBean> advancedOps = new ArrayList<RefCodeUtilBean>();

    /**
     * @param fieldTemplate the field template of the filter
     * @param filter the filter, with its current values
     * @param viewSourceId the source of the view
     * @param reportSourceId the source of the report the filter belongs to
     * @param cachedFilterQuery the query of the filter's cached values, may be null
     * @param cachedFilterValues the filter's cached values, may be null
     * @param session the session (for the language of the operator names)
     * @param storedProcedure true when the view is a stored procedure
     * @param thirdParty true when the source is a third-party data source
     * @throws Exception when the reference codes cannot be loaded
     */
    public FilterEditorOperatorViewModel(ReportFieldTemplateBean fieldTemplate, ReportFilterBean filter,
            Integer viewSourceId, Integer reportSourceId, String cachedFilterQuery, List<Object> cachedFilterValues,
            SessionBean session, boolean storedProcedure, boolean thirdParty) throws Exception
    {
        this.fieldTemplate = fieldTemplate;
        this.filter = filter;
        this.viewSourceId = viewSourceId;
        this.reportSourceId = reportSourceId;
        this.cachedFilterQuery = cachedFilterQuery;
        this.cachedFilterValues = cachedFilterValues;
        this.storedProcedure = storedProcedure;
        this.thirdParty = thirdParty;
        this.nativeType = findNativeType(fieldTemplate, filter);

        boolean advancedAllowed = !storedProcedure && !thirdParty
                && (viewSourceId == null || reportSourceId == null || viewSourceId.equals(reportSourceId));
        List<RefCodeUtilBean> ops = RefCodeList.getInstance(session).getRltshpList("PRIMARY", "NATIVETYPE", "OPERATOR",
                nativeType);
        for (RefCodeUtilBean op : ops)
        {
            if (ADVANCED_OPERATORS.contains(op.getValue2()))
            {
                if (advancedAllowed)
                {
                    advancedOps.add(op);
                }
            }
            else
            {
                standardOps.add(op);
            }
        }
    }

    /**
     * The native type the filter compares: the filter's own converted type, else its template's;
     * a count is numeric whatever it counts.
     */
    private static String findNativeType(ReportFieldTemplateBean template, ReportFilterBean filter)
    {
        if (filter != null && ("COUNT".equals(filter.getGroupDescription())
                || "COUNTDISTINCT".equals(filter.getGroupDescription())))
        {
            return "NUMERIC";
        }
        if (filter != null && !UtilString.isNullOrEmpty(filter.getConvertedDataType()))
        {
            return filter.getConvertedDataType();
        }
        return template == null ? null : template.getConvertedDataType();
    }

    public List<RefCodeUtilBean> getStandardOps()
    {
        return standardOps;
    }

    public List<RefCodeUtilBean> getAdvancedOps()
    {
        return advancedOps;
    }

    public String getNativeType()
    {
        return nativeType;
    }

    public ReportFieldTemplateBean getFieldTemplate()
    {
        return fieldTemplate;
    }

    public ReportFilterBean getFilter()
    {
        return filter;
    }

    public Integer getViewSourceId()
    {
        return viewSourceId;
    }

    public Integer getReportSourceId()
    {
        return reportSourceId;
    }

    public String getCachedFilterQuery()
    {
        return cachedFilterQuery;
    }

    public List<Object> getCachedFilterValues()
    {
        return cachedFilterValues;
    }

    public boolean isStoredProcedure()
    {
        return storedProcedure;
    }

    public boolean isThirdParty()
    {
        return thirdParty;
    }
}
