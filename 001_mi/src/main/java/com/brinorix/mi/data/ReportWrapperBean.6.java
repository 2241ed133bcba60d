package com.brinorix.mi.data;
import com.brinorix.data.ScheduleWrapperBean;
import com.brinorix.mi.custom.format.NumericFormatter;
import com.brinorix.mi.custom.format.OrgRefCodeFormatter;
import com.brinorix.mi.interfaces.AnalyticalFunction;
import com.brinorix.mi.interfaces.Converter;
import com.brinorix.mi.interfaces.UserInputParameters;
import com.brinorix.mi.interfaces.birt.BirtReportParameter;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.util.AnalyticalFunctionList;
import com.brinorix.mi.util.ConverterList;
import com.brinorix.util.Const;
import com.brinorix.util.UtilArray;
import com.brinorix.util.UtilComparator;

import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Category;

/**
 * Value object for report definition
 */
public class ReportWrapperBean implements Serializable {

    static Category log = Category.getInstance(ReportWrapperBean.class.getName());

    /**
     * Most accessors delegate here and throw NullPointerException if it is not set.
     */
    private ReportDefinitionBean reportDefinition = null;

    // related sub reports, keyed by child report id
    private Map<Integer, ReportWrapperBean> relatedReports = null;
    
    private HashMap<Integer, Integer> zoomLevel = null;
    private HashMap<Integer, Double> zoomX = null;
    private HashMap<Integer, Double> zoomY = null;
    private HashMap<Integer, Double> widthAtLastRun = null;
    private HashMap<Integer, Double> heightAtLastRun = null;
    
    /**
     * Transient, so it is empty after deserialization. getLastMapArea recreates it on demand.
     */
    private transient HashMap<Integer, Rectangle2D> lastMapArea = null; // not serialized
    
    /**
     * Created eagerly and serialized, so shown series survive serialization, unlike lastMapArea.
     */
    private Map<Integer, List<String>> chartShowSeriesList = new HashMap<Integer, List<String>>();
    private boolean showMetricsSet = false;
    
    private List<Object> getRegularFilters(boolean sorted) {
        // The action family decides ordering. Null filters give an empty list.
        boolean isJasper = "JASPER".equals(getReportHeader().getActionFamilyCode());
        boolean isBirt = "BIRT".equals(getReportHeader().getActionFamilyCode());
        
        List<Object> list = new ArrayList<Object>();
        
        Map filters = getFilters();
        if(filters != null) {
            if(!isJasper && !isBirt) {
                // Other report types follow SortOrder when sorted, otherwise the map's own
                // iteration order.
                if(sorted) {
                    ArrayList al = new ArrayList(filters.values());
                    Collections.sort(al, new UtilComparator("SortOrder"));
                    list.addAll(al);
                }
                else
                    list.addAll(filters.values());
            }
            else {
                // Jasper and BIRT filters are ordered by map key and the sorted flag is ignored.
                // The keys must be mutually comparable, and a null key makes the TreeMap throw.
                TreeMap treeMap = new TreeMap(filters);
                list.addAll(Arrays.asList(treeMap.values().toArray()));
            }
        }
        return list;
    }

   
    /**
     * Get filter for one of these reports. 
     */
    public ReportFilterBean getFilterBean(Integer filterId) {
        return getFilterBean(ReportFilterBean.class, filterId);
    }

    /**
     * Get filter for one of these reports. 
     * 
     * This will use reflection on the clazz argument to cast
     * the filter to T. If it is not possible to cast the filter to T,
     * null is returned.
     */
    @SuppressWarnings("unchecked")
    public <T> T getFilterBean(Class<T> clazz, Integer filterId) {
        // A missing class is a caller error, while a missing filter id below is only "not found".
        if (null == clazz) {
            throw new IllegalArgumentException("clazz cannot be null.");
        }
        if (null == filterId) {
            return null;
        }

        ReportWrapperBean reportWrapper = getReportForFilter(filterId);

        if (reportWrapper == null) {
            return null;
        }

        Map filters = reportWrapper.getFilters();
        Object object = filters.get(filterId);
        // A filter of another type yields null rather than a ClassCastException.
        return (null != object && clazz.isAssignableFrom(object.getClass()))
            ? (T)clazz.cast(object)
            : null;
    }

    public ReportFilterBean getAdvAnalyticalFuncParameterFilterBean(Integer filterId) {
        ReportWrapperBean reportWrapper = getReportForFilter(filterId);
        if (reportWrapper == null) {
            return null;
        }        
        AdvAnalyticalFuncPromptedParameterCollection fpc = reportWrapper.getAdvFuncUserPromptedParams();
        return (ReportFilterBean)fpc.getAllFilters().get(filterId);
    }
    
    public BirtReportParameter getBirtFilterBean(Integer filterId) {
        ReportWrapperBean reportWrapper = getReportForFilter(filterId);
        if (reportWrapper == null) {
            return null;
        }
        return (BirtReportParameter)reportWrapper.getFilters().get(filterId);        
    }

    public ReportFilterBean getParamFilterBean(Integer paramFilterId) {
        ReportWrapperBean reportWrapper = getReportForParamFilter(paramFilterId);
        if (reportWrapper == null) {
            return null;
        }
        return (ReportFilterBean)reportWrapper.getParamFilters().get(paramFilterId);        
    }
    
    /**
     * This report's parameter filters come first, sorted by SortOrder. Each sub query's filters
     * follow in sub query order, gathered recursively. Sub report filters keep their own order and
     * are not merged into one sort.
     */
    public ArrayList<ReportFilterBean> getAllParamFilters() {
        ArrayList<ReportFilterBean> al = new ArrayList<ReportFilterBean>();
        if(getParamFilters() != null) {
            al.addAll(getParamFilters().values());
            UtilArray.sortList(al, new UtilComparator("SortOrder"));
        }
        
        if(relatedReports != null) {
            ReportWrapperBean subReport;
            
            Iterator<ReportAssociateBean> itr = getSubQueryList().iterator();
            ReportAssociateBean report = null;
            while(itr.hasNext()) {
                report = (ReportAssociateBean)itr.next();
        
                subReport = relatedReports.get(report.getChildReportId());
                // Sub queries whose report has no wrapper in relatedReports are skipped.
                if(subReport == null)
                    continue;
                al.addAll(subReport.getAllParamFilters());
            }
        }
        
        return al;
    }


    /** Note that this will always use the default visualisation so if a report contains multiple
     * charts then this should not be used anymore. */
    @Deprecated
    public List<String> getChartShowSeriesList() {
        return getChartShowSeriesList(null);
    }

    /**
     * Return the list of series shown for the given chart. If the chartId is null, then the 
     * default visualisation will be applied.
     */
    public List<String> getChartShowSeriesList(Integer chartId) {
        if (null == chartId) {
            chartId = getDefaultChartId();
        }
        
        // Reading creates and stores an empty list for a chart that has none, so items added to
        // the returned list are kept.
        List<String> list = chartShowSeriesList.get(chartId);
        if (list == null) {
            list = new ArrayList<String>();
            chartShowSeriesList.put(chartId, list);
        }
        return list;
    }

    /** Use the method which accepts a chart id. */
    @Deprecated
    public void setChartShowSeriesList(List<String> chartShowSeriesList) {
        setChartShowSeriesList(null, chartShowSeriesList);
    }
    public void setChartShowSeriesList(Integer chartId, List<String> chartShowSeriesList) {
        if (null == chartId) {
            chartId = getDefaultChartId();
        }

        // The given list is stored as the same reference, so later changes the caller makes to it
        // show up here.
        this.chartShowSeriesList.put(chartId, chartShowSeriesList);
    }

    public boolean getShowMetricsSet(Integer chartId) {
        ReportFormatBean bean = getReportFormat("CHART", null, "SHOWVISSERIES", null, chartId);
        // The flag counts only while the chart's SHOWVISSERIES format is YES. Otherwise the result
        // is false whatever was set.
        if(bean == null || !"YES".equals(bean.getFormatCode())) {
            return false;
        }
        return showMetricsSet;
    }
    
    public void setShowMetricsSet(boolean showMetricsSet) {
        this.showMetricsSet = showMetricsSet;
    }
    
    /**
     * A map of subfilters
     *
     * @return Returns the subFilters.
     */
    public Map<Integer, ReportFilterBean> getSubFilters() {
        // make sure there is never a null
        // exception
        if (reportDefinition.getSubFilters() == null)
            reportDefinition.setSubFilters(new HashMap<Integer, ReportFilterBean>());

        return reportDefinition.getSubFilters();    
    }

    /**
     * A map of subfilters
     *
     * @param subFilters The subFilters to set.
     */
    public void setSubFilters(Map<Integer, ReportFilterBean> subFilters) {
        reportDefinition.setSubFilters(subFilters);
    }

    /**
     * Return the child report id the field is appended to. null if none.
     */
    public Integer getAppendChildReportId(Integer fieldId) {
        if (fieldId == null) {
            return null;
        }

        ReportFormatBean format = this.getReportFormat(
            "REPORTFIELD", 
            fieldId, 
            "APPENDLINKREPORT");

        if (format == null) {
            return null;
        }

        return format.getFormatValue();
    }

    /**
     * Return the child report field id the field is appended to. null if none.
     */
    public Integer getAppendChildFieldId(Integer fieldId) {
        if (fieldId == null) {
            return null;
        }

        ReportFormatBean format = this.getReportFormat(
            "REPORTFIELD", 
            fieldId, 
            "APPENDLINKFIELD");

        if (format == null) {
            return null;
        }

        return format.getFormatValue();
    }

    /**
     * Append join is the field which is joined to the child report of an append.
     * @param fieldId is the field id of the parent.
     */
    public boolean isAppendJoinField(Integer fieldId) {
        Iterator<ReportAssociateBean> itrReportAssociate = getSubQueryList().iterator();
        while (itrReportAssociate.hasNext()) {
            ReportAssociateBean associateBean = itrReportAssociate.next();
            // Only the three append placements are searched. Other sub queries never make a field
            // a join field.
            if (!"APPEND".equals(associateBean.getPlacementCode()) &&
                !"APPENDLEFT".equals(associateBean.getPlacementCode()) &&
                !"APPENDINNER".equals(associateBean.getPlacementCode())) {
                continue;
            }
            
            // search through the fields to see if there is a match            
            Iterator<ReportAssociateFieldBean> itrAssociateField = associateBean.getReportAssociateFields().iterator();
            while (itrAssociateField.hasNext()) {
                ReportAssociateFieldBean associateFieldBean = itrAssociateField.next();
                
                if (associateFieldBean.getParentFieldId().equals(fieldId)) {
                    return true;
                }
            }
        }
        
        return false;
    }

    /**
     * @param fieldId is the child field id.
     * @return the parent field id.
     */
    public Integer findAppendParentFieldId(Integer fieldId) {
        if (fieldId == null) {
            return null;
        }
        
        // search through the fields to find the one with the child report/field id
        Iterator<ReportFieldBean> iterator = getFields().values().iterator();
        while (iterator.hasNext()) {
            ReportFieldBean reportFieldBean = (ReportFieldBean)iterator.next();
            
            // need the child report field id
            Integer childFieldId = getAppendChildFieldId(reportFieldBean.getFieldId());
            if (fieldId.equals(childFieldId) ) {
                return reportFieldBean.getFieldId();
            }
        }        
        return null;
    }
    
    
    /**
     * List of ReportFieldParameterBeans
     * This accounts for entity_type_code of report_field_template as well as report_field.
     * 
     * @return Returns the reportFieldParameters.
     */
    public ArrayList<ReportFieldParameterBean> getReportFieldParameters() {
        // make sure there is never a null
        // exception
        if (reportDefinition.getReportFieldParameters() == null)
            reportDefinition.setReportFieldParameters(new ArrayList<ReportFieldParameterBean>());

        return reportDefinition.getReportFieldParameters();    
    }

    /**
     * @param entityId
     * @return All report_field_parameter rows for the given entity id.
     */
    public Collection<ReportFieldParameterBean> getReportFieldParameters(Integer entityId) {
        return reportDefinition.getReportFieldParameters(entityId);
    }

    /**
     * List of ReportFieldParameterBeans
     * This accounts for entity_type_code of report_field_template as well as report_field.
     * 
     * @param reportFieldParameters The reportFieldParameters to set.
     */
    public void setReportFieldParameters(ArrayList<ReportFieldParameterBean> reportFieldParameters) {
        reportDefinition.setReportFieldParameters(reportFieldParameters);
    }


    /**
     * Get a map of report_field_parameters for the key of the given converter.
     * 
     * @param converterBean
     * 
     * @return A map of ReportFieldParameterBean for a converter contained by a ReportFieldConverterBean
     */
    public Map<String, ReportFieldParameterBean> getReportFieldParameters(ReportFieldConverterBean converterBean) {
        return getReportFieldParameters(
            converterBean.getViewId(),
            converterBean.getReportId(),
            converterBean.getEntityTypeCode(),
            converterBean.getEntityId(),
            converterBean.getClassName());
    }

    /**
     * Get a map of report_field_parameters for the given key. Null values are allowed for
     * entityTypeCode and className which means that any value is ok to match. reportId is special:
     * null or 0 matches parameters without a report id, any other value matches parameters with a report id.
     * 
     * @return A map of ReportFieldParameterBean for a converter contained by a ReportFieldConverterBean
     */
    public Map<String, ReportFieldParameterBean> getReportFieldParameters(Integer viewId, Integer reportId, String entityTypeCode, Integer entityId, String className) {
        if (this.getReportFieldParameters() == null) {
            return new HashMap<String, ReportFieldParameterBean>();
        }

        Map<String, ReportFieldParameterBean> map = new HashMap<String, ReportFieldParameterBean>();
        
        Iterator<ReportFieldParameterBean> iterator = this.getReportFieldParameters(entityId).iterator();
        while (iterator.hasNext()) {
            ReportFieldParameterBean paramBean = (ReportFieldParameterBean)iterator.next();
            // viewId must not be null. reportId is only checked for presence. Null or 0 matches
            // parameters whose report id is null or 0. Any other value matches every parameter
            // with a non-zero report id, so reportId 42 also accepts a parameter saved with report
            // id 7.
            if (viewId.equals(paramBean.getViewId()) &&
                (
                    (reportId == null || Const.ZERO.equals(reportId)) ?
                        (paramBean.getReportId() == null || Const.ZERO.equals(paramBean.getReportId()) ) :
                        (paramBean.getReportId() != null && !Const.ZERO.equals(paramBean.getReportId()))
                ) &&
                (entityTypeCode == null || entityTypeCode.equals(paramBean.getEntityTypeCode())) &&
                (className == null || className.equals(paramBean.getClassName())) 
                ) {
                // Rows with the same parameter key overwrite each other, so the last matching row
                // in the entity's collection wins.
                map.put(paramBean.getParameterKey(), paramBean);
            }
        }
        
        return map;
    }

    /**
     * Merge parameters from report_field_template and report_field to get a complete list of parameters for 
     * a particular report_field and converter class.
     * 
     * @param reportFieldId
     * @param converterClassName Use null to merge parameters for all converter class names.
     * 
     * @return A map of ReportFieldParameterBean, where the key is the parameter key. parameters from report_field
     * will override parameters from report_field_template.
     */
    public Map<String, ReportFieldParameterBean> getMergedFieldParameters(Integer reportFieldId, String converterClassName) {
        if (this.getFields() == null) {
            return new HashMap<String, ReportFieldParameterBean>();
        }

        ReportFieldBean reportFieldBean = this.getFields().get(reportFieldId);
        if (reportFieldBean == null)
            return new HashMap<String, ReportFieldParameterBean>();

        Map<String, ReportFieldParameterBean> parameters = new HashMap<String, ReportFieldParameterBean>();
        
        // report_field_template
        if(this.getReportFieldTemplates().containsKey(reportFieldBean.getFieldTemplateId())) {
            // Template parameters are looked up with a null report id, so only rows saved without
            // a report id are taken.
            parameters.putAll(this.getReportFieldParameters(getReportHeader().getViewId(), null, "REPORTFIELDTEMPLATE", reportFieldBean.getFieldTemplateId(), converterClassName));
        }
        // try the related reports
        else {
            // When the template belongs to a related report, that report's view id is used. Only
            // the first related report holding the template, in map iteration order, contributes.
            Iterator<Map.Entry<Integer, ReportWrapperBean>> itrReportWrapper = this.getRelatedReports().entrySet().iterator();            
            while (itrReportWrapper.hasNext()) {
                Map.Entry<Integer, ReportWrapperBean> entry2 = (Map.Entry<Integer, ReportWrapperBean>)itrReportWrapper.next();

                ReportWrapperBean reportWrapper = (ReportWrapperBean)entry2.getValue();
                if (reportWrapper.getReportFieldTemplates().containsKey(reportFieldBean.getFieldTemplateId())) {
                    // take this reports parameters
                    parameters.putAll(reportWrapper.getReportFieldParameters(reportWrapper.getReportHeader().getViewId(), null, "REPORTFIELDTEMPLATE", reportFieldBean.getFieldTemplateId(), converterClassName));
                    break;
                }
            }
        }

        // counts of a numeric formatter get fixed default parameters
        if (("COUNT".equals(reportFieldBean.getGroupFunctionCode()) || "COUNTDISTINCT".equals(reportFieldBean.getGroupFunctionCode()))
            && NumericFormatter.class.getName().equals(converterClassName)) {
            // The map is replaced, not merged. Template parameters found above are dropped for
            // counts, and only these five defaults plus the report_field parameters added below
            // remain.
            parameters = new HashMap<String, ReportFieldParameterBean>();

                
            ReportFieldParameterBean param;

            // add prefix!!            
            param = new ReportFieldParameterBean();
            param.setViewId(this.getReportHeader().getViewId());
            param.setReportId(this.getReportHeader().getReportId());
            param.setEntityTypeCode("REPORTFIELD");
            param.setEntityId(reportFieldBean.getFieldId());
            param.setUserVisible(Boolean.TRUE);
            param.setParameterKey("PREFIX");
            param.setParameterValue("");
            parameters.put(param.getParameterKey(), param);

            // Each key gets the object returned by duplicate(), which carries over view, report,
            // entity type, entity and visibility. Re-keying the object already put would change
            // the entry stored under the previous key.
            param = param.duplicate();
            param.setParameterKey("SUFFIX");
            param.setParameterValue("");
            parameters.put(param.getParameterKey(), param);
                
            param = param.duplicate();
            param.setParameterKey("DECIMALPLACES");
            param.setParameterValue("0");
            parameters.put(param.getParameterKey(), param);

            param = param.duplicate();
            param.setParameterKey("THOUSANDSEPARATOR");
            param.setParameterValue("true");
            parameters.put(param.getParameterKey(), param);

            param = param.duplicate();
            param.setParameterKey("ROUNDINGMODE");
            param.setParameterValue("ROUNDHALFUP");
            parameters.put(param.getParameterKey(), param);
        }
        
        // This is applied last so report_field parameters override both template parameters and
        // the count defaults on equal keys. Passing the real report id limits this layer to
        // parameters saved with a non-zero report id.
        parameters.putAll(this.getReportFieldParameters(getReportHeader().getViewId(), getReportHeader().getReportId(), "REPORTFIELD", reportFieldId, converterClassName));
        
        return parameters;        
    }

    /**
     * List of ReportFieldConverterBeans
     * 
     * @return Returns the converters.
     */
    public ArrayList<ReportFieldConverterBean> getConverters() {
        // make sure there is never a null
        // exception
        if (reportDefinition.getConverters() == null)
            reportDefinition.setConverters(new ArrayList<ReportFieldConverterBean>());

        return reportDefinition.getConverters();    
    }

    /**
     * List of ReportFieldConverterBeans
     * 
     * @param converters The converters to set.
     */
    public void setConverters(ArrayList<ReportFieldConverterBean> converters) {
        reportDefinition.setConverters(converters);
    }

    /**
     * Get converters based on entity_type_code, entity_id, and converter_type_code where null 
     * means that any value is ok to match.
     * 
     * @return A list of ReportFieldConverterBeans ordered by sequence number.
     */
    public ArrayList<ReportFieldConverterBean> getConverters(String entityTypeCode, Integer entityId, String converterTypeCode) {
        ArrayList<ReportFieldConverterBean> list = new ArrayList<ReportFieldConverterBean>();
        
        if(getConverters() != null) {
            ReportFieldConverterBean bean = null;
            for(int i = 0; i < getConverters().size(); i++) {
                bean = (ReportFieldConverterBean)getConverters().get(i);
                if((entityTypeCode == null || entityTypeCode.equals(bean.getEntityTypeCode()))
                    && (entityId == null || entityId.equals(bean.getEntityId()))
                    && (converterTypeCode == null || converterTypeCode.equals(bean.getConverterTypeCode()))
                    )
                    list.add(bean);
            }
        }
        
        // sort the list             
        UtilArray.sortList(list, new UtilComparator("SequenceNumber"));

        return list;
    }

    /**
     * Get converters for the given field. Column converters found on report_field_template are only
     * used when the field is not grouped. Converters for report_field are always found regardless
     * of report_field_template.
     * 
     * @param reportFieldId
     * 
     * @return A list of ReportFieldConverterBeans, template converters first
     */
    public ArrayList<ReportFieldConverterBean> getConverters(Integer reportFieldId) {
        if (this.getFields() == null || this.getConverters() == null) {
            return new ArrayList<ReportFieldConverterBean>();
        }

        // get the field bean
        ReportFieldBean reportFieldBean = (ReportFieldBean)this.getFields().get(reportFieldId);

        ArrayList<ReportFieldConverterBean> list = new ArrayList<ReportFieldConverterBean>();
        
        if (reportFieldBean == null)
            return list;
            
        // column converters are only valid when not grouping
        if(reportFieldBean.getGroupFunctionCode() == null || reportFieldBean.getGroupFunctionCode().trim().length() == 0) {
            // get converters
            list.addAll(this.getConverters("REPORTFIELDTEMPLATE", reportFieldBean.getFieldTemplateId(), "CONVERTER"));
        }

        // get converters for report_field itself too
        list.addAll(this.getConverters("REPORTFIELD", reportFieldId, "CONVERTER"));
        
        return list;
    }

    public ArrayList<Converter> setupConvertersForFilter(Integer filterId) throws Exception {
        ReportFieldTemplateBean template = this.getTemplateForFilter(filterId);

        ArrayList<Converter> list = new ArrayList<Converter>();

        // Without a template the filter gets an empty converter list.
        if (template != null) {
            // get converters
            ArrayList<ReportFieldConverterBean> converterList = this.getConverters("REPORTFIELDTEMPLATE", template.getFieldTemplateId(), "CONVERTER");

            ConverterList converterFactory = ConverterList.getInstance();
            Map paramMap = null;

            ReportFieldConverterBean converterBean = null;
            ReportFieldParameterBean paramBean = null;
            Converter converter = null;            
            UserInputParameters.Parameter parameter = null;
            
            // loop through every converter
            Iterator<ReportFieldConverterBean> converterItr = converterList.iterator();
            while (converterItr.hasNext()) {
                converterBean = (ReportFieldConverterBean)converterItr.next();
                
                // get the real converter object
                converter = converterFactory.getConverter(converterBean.getClassName());
                // Converter classes the factory cannot supply are logged and left out instead of
                // failing the whole list.
                if (converter == null) {
                    log.warn("Converter not found: " + converterBean.getClassName());
                    continue;
                }
                
                // look for parameter values
                if (converter.getParameters() != null) {
                    // Stored values are keyed by parameter key and matched against each converter
                    // parameter's unique key.
                    paramMap = this.getReportFieldParameters(converterBean);

                    // assign parameters
                    Iterator<UserInputParameters.Parameter> paramItr = converter.getParameters().iterator();
                    while (paramItr.hasNext()) {
                        parameter = (UserInputParameters.Parameter)paramItr.next();
                        
                        // does it have a matching value?
                        paramBean = (ReportFieldParameterBean)paramMap.get(parameter.getUniqueKey());
                        // Parameters with no stored value keep whatever value the converter
                        // already holds.
                        if (paramBean != null) {
                            converter.setParameterValue(parameter.getUniqueKey(), paramBean.getParameterValue());
                        }
                    }
                }
                
                // add the configured converter to the list
                list.add(converter);
            }            
        }
    
        return list;
    }

    /** Get the REPORTFIELD.ANALYTICALFUNCTION converter. */
    public ReportFieldConverterBean getAnalyticalFunction(Integer reportFieldId) {
        // Zero is treated like null, as no field.
        if (reportFieldId == null || Const.ZERO.equals(reportFieldId)) {
            return null;
        }

        ArrayList<ReportFieldConverterBean> converters =
            this.getConverters("REPORTFIELD", reportFieldId,
                "ANALYTICALFUNCTION");

        ReportFieldConverterBean formatBean = null;
        if (converters.size() > 0) {
            // When several exist, only the one with the lowest sequence number is returned.
            formatBean = (ReportFieldConverterBean)converters.get(0);
        }

        return formatBean;
    }

    public void removeAnalyticalFunction (Integer reportFieldId) {
        ReportFieldConverterBean bean = getAnalyticalFunction(reportFieldId);
        if(bean != null) {
            getConverters().remove(bean);
            // The converter's parameters are found by its own view, report, entity and class key
            // and removed from the shared list.
            getReportFieldParameters().removeAll(getReportFieldParameters(bean).values());
            
            // need to reset 
            reportDefinition.resetReportFieldsParametersByEnityId();
            
            // remove analytical function from child report of append
            Integer appendChildReportId = this.getAppendChildReportId(reportFieldId);
            // The same removal is repeated on the append child field, which in turn handles its
            // own append child.
            if (appendChildReportId != null) {
                ReportWrapperBean childWrapper = (ReportWrapperBean)this.relatedReports.get(appendChildReportId);
                if (childWrapper != null) {
                    Integer appendChildFieldId = this.getAppendChildFieldId(reportFieldId);
                    if (appendChildFieldId != null) {
                        childWrapper.removeAnalyticalFunction(appendChildFieldId);
                    }
                }
            }            
            
            // if default column heading was set then remove it
            ReportFieldTemplateBean templateBean = getTemplateForField(reportFieldId);
            AnalyticalFunctionList list = AnalyticalFunctionList.getInstance();
            AnalyticalFunction function = list.getAnalyticalFunction(bean.getClassName());
            if (function != null && templateBean != null) {
                String heading = function.getColumnHeading(templateBean.getShortDescription());

                ReportFieldBean fieldBean = (ReportFieldBean)this.getFields().get(reportFieldId);
                if (fieldBean != null && fieldBean.getColumnHeading() != null) {
                    // The heading is cleared only while it still equals the heading the function
                    // builds from the template description, so a heading the user changed is kept.
                    if (fieldBean.getColumnHeading().equals(heading)) {
                        fieldBean.setColumnHeading("");
                    }
                }
            }
        }
        
        // The prompted parameters are cleared even when the field had no analytical function.
        getAdvFuncUserPromptedParams().clear(reportFieldId);
    }

    public boolean isAllowOmit(Integer filterId) {
        // Parameter filters of stored procedure or third-party reports, and all drag-drop SQL
        // filters, can never be omitted.
        if((isStoredProcedure() || isThirdParty()) && "PARAMETER".equals(getTemplateForFilter(filterId).getRefRltshpTypeCode()))
            return false;
        else if(isDragDropSql())
            return false;
        
        ReportFormatBean format = getFormatForFilter(filterId, "ALLOWOMIT");
        // With no ALLOWOMIT format the filter may be omitted. With one, only ALLOW and DEFAULT
        // allow it.
        if (format == null)
            return true;
            
        return "ALLOW".equals(format.getFormatCode()) 
            || "DEFAULT".equals(format.getFormatCode());
    }

    /**
     * Whether the user can be prompted for the values of the filter.
     * Filters of advanced function prompted parameters and DROPDOWN filters are never prompted.
     * 
     * @param filterId
     */
    public boolean isAllowPrompt(Integer filterId) {
        // Stored procedures, drag-drop SQL and advanced function prompted parameters are rejected
        // first, before any template is looked up.
        if(isStoredProcedure() || isDragDropSql() || getAdvFuncUserPromptedParams().getAllFilters().containsKey(filterId))
            return false;
        
        ReportFilterBean filterBean = getPromptFilter(filterId);
        if(filterBean == null)
            return false;
        else if(!filterBean.allowPrompt(this))
            return false;

        ReportFieldTemplateBean templateBean = getTemplateForFilter(filterId);
        
        if(isThirdParty())
        {
            // Third-party filters are prompted only where the source enables values for that view
            // column.
            if(!MIReportProcess.isThirdPartyFilterValueEnabled(getSource().getSourceId(), getReportView().getViewName(), templateBean.getColumnName()))
                return false;
        }
        
        // Metric dates and timestamps are never prompted. This check uses the raw data type, while
        // the default below uses the converted type.
        if("METRIC".equals(templateBean.getFieldTypeCode()) && ("DATE".equals(templateBean.getDataTypeCode())
                || "TIMESTAMP".equals(templateBean.getDataTypeCode())))
            return false;
        
        ReportFormatBean fileterFormatBean = getFormatForFilter(filterId, "FILTERPROMPT");
        		
        String isAllowPrompt = null;
        
        if(fileterFormatBean==null){
        	isAllowPrompt=null;
        }else{
        	isAllowPrompt=fileterFormatBean.getFormatCode();
        }
        
        // Without an explicit FILTERPROMPT format, OrgRefCodeFormatter fields behave as DROPDOWN
        // and so are not prompted.
        if(isAllowPrompt == null && OrgRefCodeFormatter.class.getName().equals(templateBean.getCustomDataType())) {
            isAllowPrompt = "DROPDOWN";
        }
        
        if("DROPDOWN".equals(isAllowPrompt)) {
            return false;
        }
        
        ReportFormatBean formatBean = getFormatForFilter(filterId, "ALLOWPROMPT");
        // Without ALLOWPROMPT, dates and timestamps are not prompted and everything else is. With
        // it, only TRUE allows prompting.
        if (formatBean == null) {
            // only allow prompt if the data type is not a date
            if("DATE".equals(templateBean.getConvertedDataType()) || 
                    "TIMESTAMP".equals(templateBean.getConvertedDataType())) {
                return false;
            }
            return true;
        }
        return "TRUE".equals(formatBean.getFormatCode());
    }        

    /**
     * Refresh schedule of the report, never null.
     * 
     * @return Returns the refresh.
     */
    public ScheduleWrapperBean getRefresh() {
        // The schedule is created and stored in the definition, so changes made to the returned
        // object are kept.
        if (reportDefinition.getRefresh() == null) {
            reportDefinition.setRefresh(new ScheduleWrapperBean());
        }
        
        return reportDefinition.getRefresh();
    }

    /**
     * Refresh schedule of the report
     * 
     * @param refresh The refresh to set.
     */
    public void setRefresh(ScheduleWrapperBean refresh) {
        reportDefinition.setRefresh(refresh);
    }

    /**
     * Refresh schedule of the filters, never null.
     * 
     * @return Returns the filterRefresh.
     */
    public ScheduleWrapperBean getFilterRefresh() {
        // This follows the same lazy rule as getRefresh, kept separate from the report schedule.
        if (reportDefinition.getFilterRefresh() == null) {
            reportDefinition.setFilterRefresh(new ScheduleWrapperBean());
        }
        
        return reportDefinition.getFilterRefresh();
    }

    /**
     * Refresh schedule of the filters
     * 
     * @param filterRefresh The filterRefresh to set.
     */
    public void setFilterRefresh(ScheduleWrapperBean filterRefresh) {
        reportDefinition.setFilterRefresh(filterRefresh);
    }

    /**
     * @return Returns the zoomLevel.
     */
    public HashMap<Integer, Integer> getZoomLevel() {
        // Created lazily. Setting null is allowed, and the next get makes a new empty map. The
        // other zoom and size maps follow the same rule.
        if (zoomLevel == null)
            zoomLevel = new HashMap<Integer, Integer>();
        return zoomLevel;
    }

    /**
     * @param zoomLevel The zoomLevel to set.
     */
    public void setZoomLevel(HashMap<Integer, Integer> zoomLevel) {
        this.zoomLevel = zoomLevel;
    }

    /**
     * @return Returns the zoomX.
     */
    public HashMap<Integer, Double> getZoomX() {
        if (zoomX == null)
            zoomX = new HashMap<Integer, Double>();
        return zoomX;
    }

    /**
     * @param zoomX The zoomX to set.
     */
    public void setZoomX(HashMap<Integer, Double> zoomX) {
        this.zoomX = zoomX;
    }

    /**
     * @return Returns the zoomY.
     */
    public HashMap<Integer, Double> getZoomY() {
        if (zoomY == null)
            zoomY = new HashMap<Integer, Double>();
        return zoomY;
    }

    /**
     * @param zoomY The zoomY to set.
     */
    public void setZoomY(HashMap<Integer, Double> zoomY) {
        this.zoomY = zoomY;
    }

    /**
     * @return Returns the widthAtLastRun.
     */
    public HashMap<Integer, Double> getWidthAtLastRun() {
        if (widthAtLastRun == null)
            widthAtLastRun = new HashMap<Integer, Double>();
        return widthAtLastRun;
    }
    /**
     * @param widthAtLastRun The widthAtLastRun to set.
     */
    public void setWidthAtLastRun(HashMap<Integer, Double> widthAtLastRun) {
        this.widthAtLastRun = widthAtLastRun;
    }

    /**
     * @return Returns the heightAtLastRun.
     */
    public HashMap<Integer, Double> getHeightAtLastRun() {
        if (heightAtLastRun == null)
            heightAtLastRun = new HashMap<Integer, Double>();
        return heightAtLastRun;
    }
    /**
     * @param heightAtLastRun The heightAtLastRun to set.
     */
    public void setHeightAtLastRun(HashMap<Integer, Double> heightAtLastRun) {
        this.heightAtLastRun = heightAtLastRun;
    }

    public HashMap<Integer, Rectangle2D> getLastMapArea() {
        if (lastMapArea == null)
            lastMapArea = new HashMap<Integer, Rectangle2D>();
        return lastMapArea;
    }
}
