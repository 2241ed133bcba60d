/*
 * Builds the display model for one report filter prompt, working out its options, input style,
 * current values and candidate parent filters. The constructor does nearly all the work. It
 * resolves the PromptFilter from the wrapper's filter context and reads the filter's format map,
 * which is empty for Jasper or BIRT reports. It then fills filterOptions in this order: an omit
 * entry, MIN/MAX entries, then the user selection options. Most getters delegate to the
 * PromptFilter, ReportFilterBean or field template. The value getters turn stored MIN/MAX markers
 * into numeric bounds and convert date or timestamp values through the user's calendar.
 * getAvailableMenuOptions reads the parent filter list the constructor built.
 */
package com.brinorix.mi.models.filter;

import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.custom.format.OrgRefCodeFormatter;
import com.brinorix.mi.data.ReportFieldParameterBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.data.UserSelectionOption;
import com.brinorix.mi.models.report.CustomValue;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.ReportFilterProcess;
import com.brinorix.mi.process.ReportFormatProcess;
import com.brinorix.mi.util.FilterContext;
import com.brinorix.mi.util.PromptFilter;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.DateStr;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilString;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jfree.util.Log;

public class FilterOutputModelImpl extends AbstractFilterOutputModel implements FilterOutputModel {

    private static final Logger log = Logger.getLogger(FilterOutputModelImpl.class.getName());
    private ReportFilterBean rfb = null;
    private String filterName = null;
    private ReportFieldTemplateBean rftb = null;
    private ReportWrapperBean rwb = null;
    private PromptFilter pf = null;
    private FilterContext fc = null;
    private SessionBean sb = null;
    /**
     * Options in display order: an empty-valued omit entry, then MIN/MAX, then user options with
     * an optional image id or colour. A descending sort reorders the whole list, including the
     * first entries.
     */
    private List<CustomValue<String>> filterOptions = null;
    private String filterPrompt = null;
    private String controlClassName = null;
    /**
     * Taken from the FILTERVALUES format entry. "ORGREFCODE" turns on the colour/image lookup in
     * the constructor, "CACHED" allows MIN/MAX for some non-between filters, and isCached() checks
     * four values.
     */
    private String filterValues = null;
    /**
     * Parsed from the LISTLEN format entry; stays null when that entry is missing or empty.
     */
    private Integer listSize = null;
    /**
     * True only for date or date-part formatters that are not shown as a dropdown list. When it is
     * false, the value getters skip calendar conversion and return the stored strings.
     */
    private boolean isDate = false;
    private boolean isTime = false;
    private boolean isTimestamp = false;
    private boolean isNumeric = false;
    private String listDisplay = null;
    private String runType = null;
    /**
     * True when the report header's org puts prompts in the left side navigation, or when the run
     * type is "STORYBOARD". While it is set, getInputType never returns POPUP.
     */
    private boolean sideNav;
    private boolean alwaysVisible = false;
    private boolean linkParentData = true;
    /**
     * Stays null unless the constructor's parent section runs. When built, its first entry is a
     * placeholder with id 0, so a size of 1 means there are no real candidates.
     */
    private List<CustomValue<Integer>> possibleParentFilters;
    private boolean csvEntry = false;
    /**
     * Label of the user option whose value equals the prompt's value1, or null when no option
     * matches or the options failed to load.
     */
    private String valueOneDisplay = null;
    private String valueTwoDisplay = null;
    /**
     * Defaults to on and is overridden only by a THOUSANDSEPARATOR template parameter on
     * non-Jasper, non-BIRT reports.
     */
    private boolean thousandSeparatorOn  = true;
    
    /**
     * Default runType is report
     */
    public FilterOutputModelImpl(ReportFilterBean rfb,ReportWrapperBean rwb, SessionBean sb) {
        this(rfb,rwb,sb,"REPORT");
    }
    
    /**
     * Every field the getters expose is computed once here; nothing in this class recalculates
     * options, formats or parent candidates later. fc must be set before the PromptFilter lookup
     * because that lookup uses it.
     */
    public FilterOutputModelImpl(ReportFilterBean rfb,ReportWrapperBean rwb, 
                                 SessionBean sb, String runType) {
        this.rfb = rfb;
        this.rwb = rwb;
        this.sb = sb;
        this.runType=runType;
        fc = rwb.getFilterContext();
        filterName = rwb.getFilterDescription(rfb.getFilterId(), sb);
        pf = MIReportProcess.getPromptFilter(fc,rfb.getFilterId(),sb);
        isNumeric = "NUMERIC".equals(pf.getNativeType());
        rftb = rwb.getTemplateForFilter(rfb.getFilterId()); 
        // Example: a "STORYBOARD" run sets sideNav even when the org's prompt location is not
        // "LEFTSIDENAV".
        sideNav = "LEFTSIDENAV".equals(rwb.getPromptFilterLocation(rwb.
                                     getReportHeader().getIpOrg())) || 
                     "STORYBOARD".equals(runType);
        filterOptions = new ArrayList<CustomValue<String>>();
        //Load any user options
        List<UserSelectionOption> filterOptions1 = null;
        if (pf != null) {
            try {
                // If loading fails, the error is logged and filterOptions1 stays null. No user
                // options are added and valueOneDisplay and valueTwoDisplay stay null.
                filterOptions1 =  MIReportProcess.getPromptFilterUserOptions(rwb, pf,sb, false, true);
            } catch (ActionErrorsException ex) {
                log.error(ex,ex);
            }
        }
        
        Map<String,String> formatMap;
        // Jasper and BIRT reports get an empty map. Every format-driven flag then takes its
        // default: csvEntry false, linkParentData true, and alwaysVisible false unless the filter
        // is mandatory.
        if (!rwb.isJasper() && !rwb.isBirt()) {
            formatMap =  ReportFormatProcess.loadFilterFormatMap(rwb,rfb.getFilterId(), null, sb);
        }else { 
            formatMap = new HashMap<String,String>();
        }
        // CSV entry needs ALLOWCSVENTRY to parse as true (case-insensitive "true") and the prompt
        // to be a list filter.
        csvEntry=Boolean.parseBoolean(formatMap.get("ALLOWCSVENTRY")) && pf.isList();
        String linkParentValue=formatMap.get("LINKPARENTDATA");
        // A missing or empty LINKPARENTDATA keeps linking on. Any non-empty value other than a
        // case-insensitive "true" turns it off; for example "yes" gives false.
        if (!UtilString.isNullOrEmpty(linkParentValue)) {
            linkParentData=Boolean.parseBoolean(linkParentValue);
        }else {
            linkParentData=true;
        }
        alwaysVisible=Boolean.parseBoolean(formatMap.get("ALWAYSVISIBLE"));
        // A mandatory filter is always visible, whatever ALWAYSVISIBLE says.
        if (rfb.isMandatory(rwb.getFilterContext())) {
            alwaysVisible=true;
        }
        if (formatMap.get("LISTDISPLAY")!=null) {
            listDisplay=formatMap.get("LISTDISPLAY");
        }
        String refTypeCode = null;
        
        
        if (formatMap != null) {
            filterValues = formatMap.get("FILTERVALUES");
        }
        // Only the "ORGREFCODE" value lets the option loop below fetch a colour or image per
        // option from the org cache.
        boolean isImageAndTextCachedFilter = "ORGREFCODE".equals(filterValues);
        
        filterPrompt = formatMap.get("FILTERPROMPT");
        // A NUMERIC_RANGE prompt is dropped for non-numeric filters, so getFilterPrompt returns
        // null and the MIN/MAX test below no longer excludes the filter as a range.
        if ("NUMERIC_RANGE".equals(filterPrompt) && !isNumeric) {
            filterPrompt = null;
        }
        // The omit entry has an empty value and is added only for omittable, non-list filters,
        // before any other option.
        if (pf != null && pf.canOmit() && !pf.isList()) {
            filterOptions.add(new CustomValue<String>("", " - - "+UtilString.getResourceString("mi.text.omit")
            +" - - "));
        }
        // Add 'minimum' and 'maximum' options if the user has the function
        if (sb.hasFunction("FILTERMINMAX")) {
            if (pf.isBetween() && !"NUMERIC_SLIDER".equals(filterPrompt) 
                    && !"NUMERIC_RANGE".equals(filterPrompt) &&
                     pf.getListValueType()!=PromptFilter.ListValues.PREDEF_DATE && !"TEXT".equals(pf.getNativeType())) {
                filterOptions.add(new CustomValue<String>("MIN", UtilString.getResourceString("mi.text.minimum.value")));
                filterOptions.add(new CustomValue<String>("MAX", UtilString.getResourceString("mi.text.maximum.value")));
            } else if ((pf.isTimestampFormatter() || pf.isDateFormatter() 
                        || pf.isNumericFormatter())
                        && !pf.isList() && "CACHED".equals(filterValues)) {
                filterOptions.add(new CustomValue<String>("MIN", UtilString.getResourceString("mi.text.minimum.value")));
                filterOptions.add(new CustomValue<String>("MAX", UtilString.getResourceString("mi.text.maximum.value")));
            } 
        }
        
        // Dropdown lists are excluded here, so list filters on date or timestamp fields keep their
        // raw stored values in the value getters.
        isDate = (pf.isDateFormatter() || pf.isDatePartFormatter()) && !pf.isDropdownList();
        isTimestamp = pf.isTimestampFormatter() && !pf.isDropdownList();
        if (!rwb.isBirt() && !rwb.isJasper()) {
            // Template parameters are looked up by the field template's view, id and custom data
            // type. They supply the separator setting and the REFTYPECODE used for org reference
            // codes.
            Map<String,ReportFieldParameterBean> templateParameters = rwb.getReportFieldParameters(rftb.getViewId(), null, "REPORTFIELDTEMPLATE", rftb
                    .getFieldTemplateId(), rftb.getCustomDataType());

            ReportFieldParameterBean rfpb = templateParameters.get("THOUSANDSEPARATOR");
            if(rfpb !=null){
                // Any value other than a case-insensitive "true" turns separators off.
                thousandSeparatorOn = Boolean.parseBoolean(rfpb.getParameterValue());
            }
            if (filterOptions1!=null) {
                 // If the cache cannot be obtained, orgCache stays null and the colour/image
                 // lookup is skipped. The options themselves are still added.
                 OrgCache orgCache = null;
                 try {
                    orgCache = OrgCache.getInstance();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                String orgRefCodeColour = null;
                String orgRefCodeImage = null;
                ReportFieldParameterBean rfpb2 = templateParameters.get("REFTYPECODE");
                if (rfpb2 != null) {
                    refTypeCode = rfpb2.getParameterValue();
                }

                String displayStyle = formatMap.get("DISPLAYSTYLE");
                for (UserSelectionOption userAsOption : filterOptions1) {

                    String orgRefCode = null;
                    Integer orgRefCodeImageId = null;
                    // All three conditions must hold before the lookup runs. DISPLAYSTYLE then
                    // picks either the image id or the colour, never both. Any other style leaves
                    // both null.
                    if (isImageAndTextCachedFilter && !UtilString.isNullOrEmpty(refTypeCode) && orgCache != null) {
                        //This is a cached filter so we can obtain colour and image
                        RefCodeUtilBean orgRefCodeBean = orgCache.getOrgRefCode(rwb.
                                getReportHeader().getIpOrg(), refTypeCode, userAsOption.getValue());
                        if (orgRefCodeBean != null) {
                            if ("IMAGEANDTEXT".equals(displayStyle)) {
                                orgRefCodeImageId = orgRefCodeBean.getImageId();
                            } else if ("COLOURANDTEXT".equals(displayStyle)) {
                                orgRefCode = orgRefCodeBean.getColour();
                            }
                        }

                    }
                    filterOptions.add(new CustomValue<String>(userAsOption.getValue(), 
                                                              userAsOption.getLabel(),
                                                              orgRefCodeImageId,
                                                              orgRefCode));
                    // Each option is compared with both stored values. If several options share a
                    // value, the label of the last one wins.
                    if (userAsOption.getValue().equals(pf.getValue1())) {
                        valueOneDisplay=userAsOption.getLabel();
                    }
                    if (userAsOption.getValue().equals(pf.getValue2())) {
                        valueTwoDisplay=userAsOption.getLabel();
                    }
                }
                // The sort compares descriptions with String.compareTo, which is case-sensitive,
                // over every entry including omit and MIN/MAX. Example: "Apple", "banana",
                // "Cherry" become "banana", "Cherry", "Apple" because 'b' > 'C' > 'A'. Without
                // DESCENDING, the loaded order is kept.
                if ("DESCENDING".equals(formatMap.get("FILTERSORTDIRECTION"))) {
                    Comparator<CustomValue<String>> descendingComparator =
                            new Comparator<CustomValue<String>>() {

                        @Override
                        public int compare(CustomValue<String> cvs1, CustomValue<String> cvs2) {
                            return cvs2.getDescription().compareTo(cvs1.getDescription());
                        }
                    };

                    Collections.sort(filterOptions, descendingComparator);
                }
            }
            
            
            // The slider's CSS class depends only on whether the filter is inclusive
            // ("parambarblue") or exclusive ("parambarred").
            if ("NUMERIC_SLIDER".equals(filterPrompt)) {
                String colour = formatMap.get("NUMERICSLIDERCOLOUR");
                if (rfb.isInclusiveFilter()) {
                    controlClassName="parambarblue";
                }else {
                    controlClassName="parambarred";
                }
            }
        } 
        
        // Integer.parseInt throws NumberFormatException for a non-numeric LISTLEN, which aborts
        // the constructor.
        String listLen = formatMap.get("LISTLEN");
        if (!UtilString.isNullOrEmpty(listLen)) {
            listSize=Integer.parseInt(listLen);
        }
        
        //Parent filter section
        if (rwb.isDraftStatus() && !rfb.isParameter() && !rwb.isStoredProcedure() &&  !rwb.isDragDropSql() && !rwb.isKpi() && !rwb.isJasper() && !rwb.isBirt() ) {
            ReportWrapperBean parentWrapperBean = rwb.getReportForFilter(rfb.getFilterId());
            possibleParentFilters = new ArrayList<CustomValue<Integer>>();
            // The placeholder uses id 0 so the UI can offer "no parent". getAvailableMenuOptions
            // treats a size above 1 as "has real candidates".
            possibleParentFilters.add(new CustomValue<Integer>(Integer.valueOf(0), " - - "+UtilString.getResourceString("mi.text.select")+" - - "));
            for (ReportFilterBean copyRFB:parentWrapperBean.getReportFilterList()) {
                //Must not consider any self references.
                if (!copyRFB.getFilterId().equals(rfb.getFilterId())) {
                    ReportFieldTemplateBean rftb2 = parentWrapperBean.getTemplateForFilter(copyRFB.getFilterId());
                    boolean hasPrompt=copyRFB.isUserPrompt(parentWrapperBean.getFilterContext());
                    //Only consider dates for equal/not equal OPs
                    if (!hasPrompt && ("DATE".equals(rftb2.getConvertedDataType())  || "TIMESTAMP".equals(rftb2.getConvertedDataType())) 
                              && !"BETWEEN".equals(rfb.getColumnOperator()) && !"NOTBETWEEN".equals(rfb.getColumnOperator())) {
                        ReportFormatBean reportFormatBean = parentWrapperBean.
                                                    getFormatForFilter(rfb.getFilterId(), "ALLOWDATE");
                        if (reportFormatBean!=null && "TRUE".equals(reportFormatBean.getFormatCode())) {
                            hasPrompt=true;
                        }
                    }
                    
                    if (hasPrompt ) {
                        ReportFormatBean formatBean = parentWrapperBean.getFormatForFilter(copyRFB.getFilterId(), "FILTERPROMPT");
                        boolean addAsParent=true;
                        // With no FILTERPROMPT format, a candidate qualifies only if its
                        // template's custom data type is OrgRefCodeFormatter. With a FILTERPROMPT
                        // format, it must be "DROPDOWN".
                        if (formatBean==null) {
                                if (!OrgRefCodeFormatter.class.getName().equals(rftb2.getCustomDataType())) {
                                        addAsParent=false;
                                }
                        }else {
                            if (!"DROPDOWN".equals(formatBean.getFormatCode())) {
                                    addAsParent=false;
                            }
                        }
                        if (addAsParent) {
                            //Count filters cannot be added
                            if (!"COUNT".equals(copyRFB.getGroupDescription()) && !"COUNTDISTINCT".equals(copyRFB.getGroupDescription())) {
                                //Cannot be dependent on it.
                                if (!MIReportProcess.isFilterDependentOn(parentWrapperBean,copyRFB,rfb,true)) {
                                    // The entry's value is the candidate's filter id and its label
                                    // is the description the parent wrapper gives it for this
                                    // session.
                                    possibleParentFilters.add(new CustomValue<Integer>(copyRFB.getFilterId() ,
                                                                                       parentWrapperBean.getFilterDescription(copyRFB.getFilterId(), sb)));
                                }
                            }
                        }
                    }

                }
            }
        }
    }
    
    @Override
    public String getFilterName() {
        return this.filterName;
    }

    @Override
    public String getDisplayOperator() {
        return pf.getDecoratedOperator();
    }
    
    @Override
    public String getOperator() {
        return pf.getOperator();
    }

    @Override
    public Integer getFilterId() {
        return rfb.getFilterId();
    }
    
    @Override
    public Integer getReportId() {
        return rfb.getReportId();
    }
    
    @Override
    public String getNativeType() {
        return pf.getNativeType();
    }
    
    @Override
    public boolean isBetween() {
        return pf.isBetween();
    }
    
    @Override
    public boolean isList() {
        return pf.isList();
    }
    
    @Override
    public List<CustomValue<String>> getFilterOptions() {
        return filterOptions;
    }
    
    @Override
    public Integer getParentFilterId() {
        return pf.getParentFilterId();
    }
    
    @Override
    public boolean isAutoComplete() {
        // Suggestions need both the field template's setting and the report view's filter text
        // suggestion setting.
        return rftb.getAllowUserEntryFilterSuggestions() && this.rwb.getReportView().getFilterTextSuggestions();
    }
    
    @Override
    public boolean isMandatory() {
        // Evaluated against the wrapper's current filter context on every call, unlike
        // alwaysVisible, which was fixed at construction.
        return rfb.isMandatory(rwb.getFilterContext());
    }
    
    @Override
    public Integer getFilterGroupId() {
        return null;
    }
    
    @Override
    public Integer getSortOrder() {
        return rfb.getSortOrder();
    }
    
    @Override
    public String getInputType() {
        // Dropdown lists win first. POPUP is chosen only outside side navigation. CHECKBOX needs a
        // non-between filter that is not a predefined-date dropdown. Otherwise DROPDOWN. Non-list
        // filters go by slider prompt, then native type, and an unrecognised type stays TEXTBOX.
        // Example: a dropdown list with LISTDISPLAY "POPUP" in the left side nav yields
        // "DROPDOWN".
        String inputType = null;
        
        String nativeType =  pf.getNativeType();
        inputType = "TEXTBOX";
        if (pf.isDropdownList()) {
            
            if ("POPUP".equals(listDisplay) && !sideNav) {
                inputType = "POPUP";
            }else if ("CHECKBOX".equals(listDisplay) && !pf.isBetween() && 
                      pf.getDisplay() != PromptFilter.Display.PREDEF_DATE_DROPDOWN) {
                inputType = "CHECKBOX";
            }else {
                inputType = "DROPDOWN";
            } 
        } else if("NUMERIC_SLIDER".equals(filterPrompt) && isNumeric) {
            inputType = "SLIDER";
        } else if ("DATE".equals(nativeType)) {
            inputType = "DATE";
        } else if ("TIMESTAMP".equals(nativeType)) {
            inputType = "TIMESTAMP";
        } else if (isNumeric || "TEXT".equals(nativeType)) {
            inputType = "TEXTBOX";
        } else if ("BOOLEAN".equals(nativeType)) {    
            inputType = "RADIO";
        } else if ("TIME".equals(nativeType)) {
            inputType = "TIME";
        }
        
        return inputType;
    }
    
    public List<CustomValue<String>> getInputTypes() {
        
        // Choices are offered only for non-parameter DIMENSION fields; all others get null. The
        // first entry is the native-type default, TEXTBOX when the type is unmatched.
        if ("DIMENSION".equals(rftb.getFieldTypeCode()) && !rfb.isParameter()) {
            String nativeType =  pf.getNativeType();

            String currentInputType =  "TEXTBOX";
            String currentInputTypeLabel = UtilString.
                getResourceString(sb.getPreferredLanguageLocale(),"mi.text.filter.display.textbox");


            if ("DATE".equals(nativeType)) {
                currentInputType = "DATE";
                currentInputTypeLabel = UtilString.
                    getResourceString(sb.getPreferredLanguageLocale(),"mi.text.filter.display.datepicker");
            } else if ("TIMESTAMP".equals(nativeType)) {
                currentInputType = "TIMESTAMP";
                currentInputTypeLabel = UtilString.
                    getResourceString(sb.getPreferredLanguageLocale(),"mi.text.filter.display.datepicker");
            } else if ("BOOLEAN".equals(nativeType)) {    
                currentInputType = "RADIO";
                currentInputTypeLabel = 
                    UtilString.
                        getResourceString(sb.getPreferredLanguageLocale(),
                                          "mi.text.filter.display.boolean");
            } else if ("TIME".equals(nativeType)) {
                currentInputType = "TIME";
                currentInputTypeLabel = UtilString.
                    getResourceString(sb.getPreferredLanguageLocale(),"mi.text.filter.display.datepicker");
            }
            
            
            List<CustomValue<String>> inputTypeList = new ArrayList<CustomValue<String>>();
            inputTypeList.add(new CustomValue<String>(currentInputType, currentInputTypeLabel));

            // List filters offer DROPDOWN and CHECKBOX with list and checkbox labels. Non-list
            // filters offer DROPDOWN, plus CHECKBOX labelled as radio unless the filter is
            // between. POPUP is always offered last.
            if (pf.isList()) {
                inputTypeList.add(new CustomValue<String>("DROPDOWN", UtilString.
                    getResourceString(sb.getPreferredLanguageLocale(),"mi.text.filter.display.list")));
                inputTypeList.add(new CustomValue<String>("CHECKBOX", UtilString.
                    getResourceString(sb.getPreferredLanguageLocale(),"mi.text.filter.display.checkbox")));
            } else {
                inputTypeList.add(new CustomValue<String>("DROPDOWN", UtilString.
                    getResourceString(sb.getPreferredLanguageLocale(),"mi.text.filter.display.dropdown")));

                if (!pf.isBetween()) {
                    inputTypeList.add(new CustomValue<String>("CHECKBOX", UtilString.
                        getResourceString(sb.getPreferredLanguageLocale(),"mi.text.filter.display.radio")));
                }            
            }

            inputTypeList.add(new CustomValue<String>("POPUP", UtilString.
                getResourceString(sb.getPreferredLanguageLocale(),"mi.text.filter.display.popup")));

            return inputTypeList;
        } else {
            return null;
        }
    }
    
    @Override
    public String getValueOne() {
        // Date filters return the calendar-converted date, or the raw value when the conversion
        // yields null. Timestamp filters use the timestamp prompt's real value. Example: a numeric
        // filter with value1 "MIN" and a minimum of 10 returns "10", while a date formatter keeps
        // "MIN" for the client to interpret.
        String realValue1 = pf.getValue1();
        if (isDate) {
            DateStr dateStr1 = pf.getDatePromptFilter().getUserDateStr1(getUserCalander()); 
            if (dateStr1!= null) {
                realValue1 = dateStr1.getDate().toString();
            }
        }else if (isTimestamp) {
            realValue1 = pf.getTimeStampPromptFilter().getRealValue1(getUserCalander());
        }
        //Date aware filters keep MIN/MAX as they are
        if (("MIN".equals(realValue1) || "MAX".equals(realValue1)) && (pf.isTimestampFormatter() ||  
                    pf.isDatePartFormatter() || pf.isDateFormatter())) {
            return realValue1;
        }
        if ("MIN".equals(realValue1)) {
            realValue1=pf.getMinimumValue().toString();
        } else if ("MAX".equals(realValue1)) {
            realValue1=pf.getMaximumValue().toString();
        }
        return realValue1;
    }
    
    @Override
    public String getValueTwo() {
        // Same resolution as getValueOne, applied to value2 and the second date or timestamp of
        // the prompt.
        String realValue2 = this.pf.getValue2();
        if (isDate) {
            DateStr dateStr = pf.getDatePromptFilter().getUserDateStr2(getUserCalander());
            if (dateStr!= null) {
                realValue2 = dateStr.getDate().toString();
            }
        }else if (isTimestamp) {
            realValue2 = pf.getTimeStampPromptFilter().getRealValue2(getUserCalander());
        }
        
        //Date aware filters keep MIN/MAX as they are
        if (("MIN".equals(realValue2) || "MAX".equals(realValue2)) && (pf.isTimestampFormatter() ||  
                    pf.isDatePartFormatter() || pf.isDateFormatter())) {
            return realValue2;
        }
        if ("MIN".equals(realValue2)) {
            realValue2 = pf.getMinimumValue().toString();
        } else if ("MAX".equals(realValue2)) {
            realValue2 = pf.getMaximumValue().toString();
        }
        return realValue2;
    }

    @Override
    public List<String> getValueList() {
        //Always set these from value 1 field
        if (UtilString.isNullOrEmpty(pf.getValue1())  || !pf.isList()) {
            return null;
        }
        String[] values = pf.getValue1().split("\\|");
        return new ArrayList<String>(Arrays.asList(values));
    }

    @Override
    public boolean isAllowPrompt() {
        return rwb.isAllowPrompt(this.rfb.getFilterId());
    }

    @Override
    public BigDecimal getMinValue() {
        return pf.getMinimumValue();
    }
    
    @Override
    public BigDecimal getMaxValue() {
        return pf.getMaximumValue();
    }
    
    @Override
    public String getFilterPrompt() {
        return filterPrompt;
    }
    
    @Override
    public String getControlClassName() {
        return controlClassName;
    }
    
    
    @Override
    public boolean isCached() {
         // Cached and query-backed filters, including their on-demand forms, count as cached.
         // ORGREFCODE and a missing FILTERVALUES do not.
         return "CACHED".equals(filterValues) ||"CACHED_ONDEMAND".equals(filterValues)  || "QUERY".equals(filterValues)  ||"QUERY_ONDEMAND".equals(filterValues); 
    }

    @Override
    public String getFilterType() {
        return "FILTER";
    }

    @Override
    public String getDefaultValueOne() {
        // Date and timestamp defaults return the calendar-converted value straight away, so
        // MIN/MAX replacement is never applied to them.
        if (isDate) {
            return pf.getDatePromptFilter().getDefaultValue1(getUserCalander());
        }else if (isTimestamp) {
            return pf.getTimeStampPromptFilter().getDefaultValue1(getUserCalander());
        }
        String realValue1 = pf.getDefaultValue1();
        if (("MIN".equals(realValue1) || "MAX".equals(realValue1)) && (pf.isTimestampFormatter() ||  
                pf.isDatePartFormatter() || pf.isDateFormatter())) {
            return realValue1;
        }
        if ("MIN".equals(realValue1)) {
            realValue1=pf.getMinimumValue().toString();
        } else if ("MAX".equals(realValue1)) {
            realValue1=pf.getMaximumValue().toString();
        }
        return realValue1;
    }

    @Override
    public String getDefaultValueTwo() {
        if (isDate) {
            return pf.getDatePromptFilter().getDefaultValue2(getUserCalander());
        }else if (isTimestamp) {
            return pf.getTimeStampPromptFilter().getDefaultValue2(getUserCalander());
        } 
        String realValue2 = pf.getDefaultValue2();
        if (("MIN".equals(realValue2) || "MAX".equals(realValue2)) && (pf.isTimestampFormatter() || 
                pf.isDatePartFormatter() || pf.isDateFormatter())) {
            return realValue2;
        }
        if ("MIN".equals(realValue2)) {
            realValue2 = pf.getMinimumValue().toString();
        } else if ("MAX".equals(realValue2)) {
            realValue2 = pf.getMaximumValue().toString();
        }
        return realValue2;
    }

    @Override
    public List<String> getDefaultValueList() {
       //Always set these from value 1 field
        if (UtilString.isNullOrEmpty(pf.getDefaultValue1()) || !pf.isList() ) {
            return null;
        }
        String[] values = pf.getDefaultValue1().split("\\|");
        return new ArrayList<String>(Arrays.asList(values));
    }

    @Override
    public Integer getListSize() {
        return listSize;
    }

    @Override
    public String getFilterValues() {
        return filterValues;
    }

    public ArrayList<CustomValue<String>> getOperations() {
        // Parameters, Jasper and BIRT reports have no operator choices and return null.
        if (rfb.isParameter() || rwb.isJasper() || rwb.isBirt() ) {
            return null;
        }
        return ReportFilterProcess.getCustomValueOperations(rwb, rfb, rftb, sb, false, true);
    }

    @Override
    public boolean isDelete() {
        return false;
    }

    @Override
    public String getRunType() {
        return runType;
    }

    @Override
    public boolean isInputChange() {
        return false;
    }

    public Map<String,Boolean> getAvailableMenuOptions() {
        // Non-draft reports and view-level cached filters return null rather than an empty map.
        if (!rwb.isDraftStatus() || rfb.isViewLevelCachedFilter()) { 
            return null;
        }else {
            Map<String,Boolean> menuOptions = new HashMap<String,Boolean>();
            menuOptions.put("FORMAT", true);
            boolean isAnalyticalFuncParam = rwb.isAnalyticalFuncParameterPrompt(rfb.getFilterId());

            // Drag-drop SQL, freehand MDX and analytical-function parameter prompts stop here with
            // FORMAT as their only option.
            if (!rwb.isDragDropSql() && !rwb.isFreehandMDX() && !isAnalyticalFuncParam) {

                // Entry style can be changed only for ungrouped filters on reports that are
                // neither stored procedure nor third party.
                if (UtilString.isNullOrEmpty(rfb.getGroupDescription()) && !rwb.isStoredProcedure() && !rwb.isThirdParty()) {
                    menuOptions.put("ENTRYSTYLE", true);
                }

                //SSRS reports get no further options
                if (rwb.isSSRS()) {
                    return menuOptions;
                }
                // OPERAND and DELETE depend on the template's relationship type, not on
                // rfb.isParameter().
                boolean isParameter = "PARAMETER".equals(rftb.getRefRltshpTypeCode());
                if (!isParameter) {
                    menuOptions.put("OPERAND", true);
                }

                if (!isParameter) {
                    menuOptions.put("DELETE", true);
                }

                // possibleParentFilters is null when the constructor skipped the parent section.
                // The size check needs at least one real candidate beyond the id 0 placeholder.
                if (possibleParentFilters != null && possibleParentFilters.size() > 1) {
                    menuOptions.put("LINKPARENT", true);
                }
                return menuOptions;
            }
            return menuOptions;
        }
    }

    @Override
    public boolean isAlwaysVisible() {
        return alwaysVisible;
    }
        
    @Override
    public boolean isLinkParentData() {
        return linkParentData;
    }

    @Override
    public List<CustomValue<Integer>> getPossibleParentFilters() {
        return possibleParentFilters;
    }

    @Override
    public boolean isInclusiveFilter() {
        return rfb.isInclusiveFilter();
    }

    @Override
    public boolean isParameter() {
        // Always false for this model. getInputTypes and getOperations check rfb.isParameter()
        // themselves.
        return false; 
    }

    @Override
    public boolean isCsvEntry() {
        return csvEntry;
    }

    @Override
    public String getValueOneDisplay() {
        return valueOneDisplay;
    }

    @Override
    public String getValueTwoDisplay() {
        return valueTwoDisplay;
    }

    @Override
    public Integer getViewLevelFilterGroupId() {
        // The view-level cached group id comes from the filter bean, while getFilterGroupId always
        // returns null.
        return rfb.getViewLevelCachedFilterGroupId();
    }
    
    public boolean isThousandSeparatorOn(){
        return thousandSeparatorOn;
    }
    
    @Override
    public SessionBean getSessionBean() {
        return sb;
    }
    
}
