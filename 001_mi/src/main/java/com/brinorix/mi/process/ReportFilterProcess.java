/*
 * Loads, converts, caches and saves report filter data. Prompt values arrive from requests or
 * callers; dates and timestamps are normalised, and the values are written onto filter beans.
 * Distinct-value queries are built and run in SQL or MDX to fill filter dropdowns, and cached
 * filter and custom query results are stored as XML documents in the document repository. Many
 * methods that take a DBAction use the caller's connection when it is non-null and leave commit
 * and disconnect to the caller; otherwise they open their own, commit it and disconnect it in
 * finally. After a cached result is stored, its CachedFilterCache entry is removed so the next
 * read reloads from the document. applyDepFilters and checkFilterValues trim selected values to
 * the options that are still offered.
 */
package com.brinorix.mi.process;

import com.brinorix.content.data.DocumentItemBean;
import com.brinorix.content.data.DocumentRevisionBean;
import com.brinorix.content.manager.DocumentItemManager;
import com.brinorix.data.ConfigurationBean;
import com.brinorix.data.EntityBean;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.ScheduleWrapperBean;
import com.brinorix.data.SessionBean;
import com.brinorix.data.TaskScheduleBean;
import com.brinorix.data.TextEntityBean;
import com.brinorix.interfaces.FileUpload;
import com.brinorix.manager.ConfigurationManager;
import com.brinorix.manager.SeqManager;
import com.brinorix.manager.TaskScheduleManager;
import com.brinorix.mi.data.CachedFilterBean;
import com.brinorix.mi.data.ReportAssociateBean;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportGroupFormatBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportSourceFilterBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ReportViewLevelFilterGroupBean;
import com.brinorix.mi.data.ReportViewLevelFilterGroupDataSource;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.data.UserSelectionOption;
import com.brinorix.mi.filters.FilterOperators;
import com.brinorix.mi.interfaces.Converter;
import com.brinorix.mi.manager.CachedFilterManager;
import com.brinorix.mi.manager.CachedFilterValueManager;
import com.brinorix.mi.manager.ReportAssociateManager;
import com.brinorix.mi.manager.ReportFilterManager;
import com.brinorix.mi.manager.ReportFormatManager;
import com.brinorix.mi.models.report.CustomValue;
import com.brinorix.mi.olap.OlapMemberValue;
import com.brinorix.mi.olap.OlapUtil;
import com.brinorix.mi.olap.XMLAAction;
import com.brinorix.mi.util.CachedFilter;
import com.brinorix.mi.util.CachedFilterCache;
import com.brinorix.mi.util.CachedFilterQuery;
import com.brinorix.mi.util.DataFormatter;
import com.brinorix.mi.util.DatePeriod;
import com.brinorix.mi.util.FilterContext;
import com.brinorix.mi.util.NumericWidgetSettings;
import com.brinorix.mi.util.PredefDateUtil;
import com.brinorix.mi.util.PromptFilter;
import com.brinorix.mi.util.ReportLevelFilterContext;
import com.brinorix.mi.util.ViewCache;
import com.brinorix.mi.web.form.DashboardTabForm;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.mi.web.viewmodels.FilterEditorOperatorViewModel;
import com.brinorix.pool.DBType;
import com.brinorix.process.TextProcess;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.BOFinder;
import com.brinorix.util.Base64;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.KeyValuePair;
import com.brinorix.util.LanguageInfoImpl;
import com.brinorix.util.OrgCache;
import com.brinorix.util.Pair;
import com.brinorix.util.UtilArray;
import com.brinorix.util.UtilString;
import com.brinorix.util.VirtualFormFile;
import com.brinorix.util.XMLUtil;
import com.brinorix.util.sql.SQLGenerationResult;
import com.thoughtworks.xstream.XStream;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.olap4j.CellSet;
import org.olap4j.CellSetAxis;
import org.olap4j.Position;
import org.olap4j.metadata.Member;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * All members are static and the class holds no state besides its logger. Shared state lives in
 * the ReportWrapperBean or FilterContext passed in, and in the singleton caches it calls
 * (CachedFilterCache, OrgCache, ViewCache, PredefDateUtil).
 */
public class ReportFilterProcess {

    private static final Logger logger = Logger.getLogger(ReportFilterProcess.class);

    /**
     * Deletes a report filter based on the primary key 
     */
    public static ActionErrors deleteFilter(MIForm theForm) {

        // Deletes the filter at the list position given by the first checked entry of
        // getReportChk; a value of "2" selects the third element of getReportFilterList. The
        // ALLOWDATETRAVERSE format is read before the filter leaves the wrapper, so the traversal
        // reset below still sees it. On any exception, commit is never reached and a single
        // error.process.save message is returned; null means success.
        String methodName = "deleteFilter()";
        ActionErrors returnErrors = null;
        DBAction act = null;
        logger.debug("Entering " + methodName);
        try {

            ReportWrapperBean rwb = theForm.getEditRwb();

            //  Connect to the database  
            act = new DBAction();

            // No ticked checkbox or a non-numeric value throws here, and the catch turns that into
            // the save error.
            int index = Integer.valueOf(theForm.getReportChk()[0]);

            ReportFilterBean filter = rwb.getReportFilterList().get(index);

            ReportFilterManager fmgr = new ReportFilterManager();

            //  Check whether date traversal was enabled for this filter
            ReportFormatBean rfb = rwb.getFormatForFilter(filter.getFilterId(), "ALLOWDATETRAVERSE");
            // The database delete runs before the in-memory removal, so a failed delete leaves the
            // wrapper as it was.
            fmgr.deleteReportFilter(act, filter);

            // need also remove the deleted filter from ReportWrapperBean
            rwb.getFilters().remove(filter.getFilterId());

            // if date traversal was enabled on this filter, clear the report's period traversal
            if (rfb != null && rfb.getFormatCode().equals("TRUE")) {
                rwb.setPeriodTravesal(null);
            }
            // Renumbers sortOrder as 0, 1, 2 and so on over the list as it is now returned, so
            // three remaining filters get 0, 1 and 2 and the stored order stays contiguous.
            ArrayList filterlist = rwb.getReportFilterList();
            for (int i = 0; i < filterlist.size(); i++) {
                ReportFilterBean filters = (ReportFilterBean) filterlist.get(i);
                filters.setSortOrder(new Integer(i));
            }
            //  if we get this far then commit the transaction  
            act.commit();
        } catch (Exception e) {
            logger.error("Error: " + e);
            e.printStackTrace();
            returnErrors = new ActionErrors();
            ActionError error = new ActionError("error.process.save");
            returnErrors.add(ActionErrors.GLOBAL_MESSAGE, error);
            return returnErrors;
        } finally {
            try {
                if (act != null) {
                    act.disconnect();
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }
        logger.debug(methodName + " completed successfully");
        return returnErrors;
    }

    /**
     * Decides whether a filter asks the user for its value. A field of type FILTER whose
     * relationship code is neither PARAMETER nor OPTIONALFILTER is a fixed filter, and it returns
     * false without touching the database. Every other case, including a null field, is answered
     * by the report's USERPROMPT format for this filter being "TRUE". A missing format row means
     * false. Failures are rethrown as ActionErrorsException carrying error.process.load.
     */
    public static boolean isUserPrompt(DBAction act, ReportFilterBean filter, ReportFieldTemplateBean field)
            throws ActionErrorsException {
        String methodName = "isUserPrompt()";
        boolean isExternal = (act != null);
        logger.debug("Entering " + methodName);
        try {
            if (field != null
                    && ("FILTER".equals(field.getFieldTypeCode()) && (!"PARAMETER".equals(field
                            .getRefRltshpTypeCode())) && (!"OPTIONALFILTER".equals(field
                                    .getRefRltshpTypeCode())))) {
                return false;
            }

            // A connection is opened only when the caller gave none, and only that connection is
            // disconnected in finally.
            if (!isExternal) {
                act = new DBAction();
            }
            ReportFormatManager rfman = new ReportFormatManager();
            ReportFormatBean rfquery = new ReportFormatBean();
            rfquery.setReportId(filter.getReportId());
            rfquery.setEntityCode("FILTER");
            rfquery.setEntityId(filter.getFilterId());
            rfquery.setFormatTypeCode("USERPROMPT");
            ReportFormatBean prompt = rfman.selectReportFormat(act, rfquery);
            return (prompt != null && "TRUE".equals(prompt.getFormatCode()));
        } catch (Exception e) {
            logger.error("Error: " + e, e);
            throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"), e);
        } finally {
            try {
                if (!isExternal) {
                    if (act != null) {
                        act.disconnect();
                    }
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }
    }

    /**
     * Convenience form for report-level callers. It wraps the wrapper bean in a
     * ReportLevelFilterContext and passes a null prompt filter, so the prompt is looked up by the
     * next method.
     */
    public static void setPromptValueData(ReportFilterBean filter, ReportWrapperBean rwb, String value1, String value2,
            String unitCode) throws UnsupportedEncodingException {
        setPromptValueData(filter, new ReportLevelFilterContext(rwb), value1, value2, unitCode, null);
    }

    /**
     * Stores prompt values on the filter after converting date and timestamp input into the string
     * form used for queries. When pf is null it is resolved from the context. PARAMETERFILTER
     * filters need a ReportLevelFilterContext, and any other context raises
     * UnsupportedOperationException. Values that fail to convert become null and the context is
     * flagged with RUN_FILTERDATA instead of throwing, so the run can carry on and report the data
     * error.
     */
    public static void setPromptValueData(ReportFilterBean filter, FilterContext context, String value1, String value2,
            String unitCode, PromptFilter pf) throws UnsupportedEncodingException {

        if (pf == null) {
            if ("PARAMETERFILTER".equals(filter.getFilterAlertCode())) {
                // Get a parameter prompt
                if (context instanceof ReportLevelFilterContext) {
                    pf = MIReportProcess.getPromptParameter(((ReportLevelFilterContext) context).getRwb(),
                            filter.getFilterId(), new LanguageInfoImpl(null, false));
                } else {
                    throw new UnsupportedOperationException("Param fitlers not supported in this context");
                }
            } else {
                // get a standard filter
                pf = MIReportProcess.getPromptFilter(context, filter.getFilterId(), new LanguageInfoImpl(null, false));
            }
        }

        //  If the filter is a date, and does not start with 'SYSDATE', convert the client format to database format.    
        //  If the filter has been entered as a relative date, it will start with 'SYSDATE'.   

        if (pf.getDisplay() == PromptFilter.Display.DATE) {
            // List prompts carry all their values in value1, joined by '|'. Each element is
            // converted on its own, elements whose conversion yields null are dropped without
            // setting a run error, and the rest are joined again. Three elements with one
            // unparsable become a two-element string.
            if (pf.isList()) {
                ArrayList<String> origValues = getFilterListElements(value1);
                ArrayList<String> validValues = new ArrayList<String>();
                if (origValues != null) {
                    for (String vs : origValues) {
                        String dv = MIReportGeneratorProcess.getDateString(vs);
                        vs = normaliseDateString(dv);
                        if (vs != null) {
                            validValues.add(vs);
                        }
                    }
                }
                value1 = convertFilterListElements(validValues);
            } else {
                // singular value
                boolean chck1 = value1 == null || !value1.startsWith("SYSDATE");
                boolean chck2 = pf.isBetween() && (value2 == null || !value2.startsWith("SYSDATE"));
                if (chck1) {
                    String dv = normaliseDateString(MIReportGeneratorProcess.getDateString(value1));
                    // Blank input turning into null is normal; only non-blank text that converts
                    // to null counts as bad data.
                    if (dv == null && value1 != null && value1.trim().length() > 0) {
                        // invalid value
                        context.setRunError(ReportWrapperBean.RunError.RUN_FILTERDATA);
                    }
                    value1 = dv;
                }
                if (chck2) {
                    String dv = normaliseDateString(MIReportGeneratorProcess.getDateString(value2));
                    if (dv == null && value2 != null && value2.trim().length() > 0) {
                        // invalid value
                        context.setRunError(ReportWrapperBean.RunError.RUN_FILTERDATA);
                    }
                    value2 = dv;
                }
            }
        }

        // Same handling as the date branch, with SYSTIME as the relative marker and timestamp
        // conversion. A prompt has one display type, so at most one of the two branches runs.
        if (pf.getDisplay() == PromptFilter.Display.TIMESTAMP) {
            if (pf.isList()) {
                ArrayList<String> origValues = getFilterListElements(value1);
                ArrayList<String> validValues = new ArrayList<String>();
                if (origValues != null) {
                    for (String vs : origValues) {
                        String dv = MIReportGeneratorProcess.getTimestampString(vs);
                        vs = normaliseTimestampString(dv);
                        if (vs != null) {
                            validValues.add(vs);
                        }
                    }
                }
                value1 = convertFilterListElements(validValues);
            } else {
                // singular value
                boolean chck1 = value1 == null || !value1.startsWith("SYSTIME");
                boolean chck2 = pf.isBetween() && (value2 == null || !value2.startsWith("SYSTIME"));
                if (chck1) {
                    String dv = normaliseTimestampString(MIReportGeneratorProcess.getTimestampString(value1));
                    if (dv == null && value1 != null && value1.trim().length() > 0) {
                        // invalid value
                        context.setRunError(ReportWrapperBean.RunError.RUN_FILTERDATA);
                    }
                    value1 = dv;
                }
                if (chck2) {
                    String dv = normaliseTimestampString(MIReportGeneratorProcess.getTimestampString(value2));
                    if (dv == null && value2 != null && value2.trim().length() > 0) {
                        // invalid value
                        context.setRunError(ReportWrapperBean.RunError.RUN_FILTERDATA);
                    }
                    value2 = dv;
                }
            }
        }

        if (pf.getDisplay() == PromptFilter.Display.PREDEF_DATE_DROPDOWN) {
        }

        // All three values are always written, even when null, so an empty prompt clears an
        // earlier selection.
        logger.debug("Setting filter " + filter.getFilterId() + " value one to " + ((value1 == null) ? "null" : "'" + value1 + "'"));
        filter.setValueDataOne(value1);
        logger.debug("Setting filter " + filter.getFilterId() + " value two to " + ((value2 == null) ? "null" : "'" + value2 + "'"));
        filter.setValueDataTwo(value2);
        logger.debug("Setting filter " + filter.getFilterId() + " value unit code to " + ((unitCode == null) ? "null" : "'" + unitCode + "'"));
        filter.setValueUnitCode(unitCode);
    }

    /**
     * Reads the prompt from request parameters for a report-level context.
     */
    public static void setPromptValueData(ReportFilterBean filter, ReportWrapperBean rwb, HttpServletRequest request,
            boolean DirectField) throws UnsupportedEncodingException {
        setPromptValueData(filter, new ReportLevelFilterContext(rwb), request, DirectField);
    }

    /**
     * Parameter names are keyed by filter id. For filter 42 the disabled flag is
     * promptFilters|42|disabled; default inputs are defInput42|value1, defInput42|value2 and
     * defInput42|unitCode; regular inputs are input42|value1, input42|value2 and
     * input42|valueUnitCode. Anything other than the string "true" for the disabled flag,
     * including a missing parameter, clears the ignore flag.
     */
    public static void setPromptValueData(ReportFilterBean filter, FilterContext context, HttpServletRequest request,
            boolean DirectField) throws UnsupportedEncodingException {
        String paramName;
        String value1;
        String value2;
        String unitCode;
        paramName = "promptFilters|" + filter.getFilterId() + "|disabled";
        filter.setIgnore("true".equals(request.getParameter(paramName)));

        if (DirectField) {
            paramName = "defInput" + filter.getFilterId() + "|value1";
            value1 = request.getParameter(paramName);
            paramName = "defInput" + filter.getFilterId() + "|value2";
            value2 = request.getParameter(paramName);
            paramName = "defInput" + filter.getFilterId() + "|unitCode";
            unitCode = request.getParameter(paramName);
        } else {
            paramName = "input" + filter.getFilterId() + "|value1";
            value1 = request.getParameter(paramName);
            paramName = "input" + filter.getFilterId() + "|value2";
            value2 = request.getParameter(paramName);
            paramName = "input" + filter.getFilterId() + "|valueUnitCode";
            unitCode = request.getParameter(paramName);
            // Only when none of the three regular parameters arrived are the request attributes
            // filter-<id>-val1 and filter-<id>-val2 used; the unit code then stays null.
            if (value1 == null && value2 == null && unitCode == null) {
                value1 = (String) request.getAttribute("filter-" + filter.getFilterId() + "-val1");
                value2 = (String) request.getAttribute("filter-" + filter.getFilterId() + "-val2");
            }
        }

        // DirectField is passed on as the default-request flag, so default inputs skip parameter
        // filters and get slider clamping in the next method.
        setPromptValueData(filter, context, value1, value2, unitCode, DirectField, null);
    }

    /**
     * Applies the default-request rules and URL-decodes the raw values, then delegates to the
     * converting setter with the prompt filter already resolved, so it is looked up only once.
     */
    public static void setPromptValueData(ReportFilterBean filter, FilterContext context, String value1, String value2,
            String unitCode, boolean defaultRequest, PromptFilter pf) throws UnsupportedEncodingException {

        //Get the prompt filter

        if (pf == null) {
            if ("PARAMETERFILTER".equals(filter.getFilterAlertCode())) {
                // Get a parameter prompt
                if (context instanceof ReportLevelFilterContext) {
                    pf = MIReportProcess.getPromptParameter(((ReportLevelFilterContext) context).getRwb(),
                            filter.getFilterId(), new LanguageInfoImpl(null, false));
                } else {
                    throw new UnsupportedOperationException("Param filters not support in this context");
                }
            } else {
                // get a standard filter
                pf = MIReportProcess.getPromptFilter(context, filter.getFilterId(), new LanguageInfoImpl(null, false));
            }
        }

        /////////////////////////
        // Default prompt, short circuit parameter filters
        /////////////////////////
        if (defaultRequest) {
            if (pf.isParameter()) {
                // Returning here leaves the filter's stored values untouched.
                return; // Don't store the default settings for a parameter filter
            } else if (pf.getDisplay() == PromptFilter.Display.NUMERIC_SLIDER) {
                // MIN and MAX are symbolic slider ends resolved later by getMinMaxFilterValue and
                // are not clamped. Numeric entries are pulled into the slider's range by
                // NumericWidgetSettings.
                if (!"MIN".equals(value1)
                        && !"MAX".equals(value1)) {
                    Pair pairVal = new NumericWidgetSettings(context, filter).
                            clampValues(value1, value2);
                    value1 = (String) pairVal.left;
                    value2 = (String) pairVal.right;
                }
            }
        }

        // Decoding follows URLDecoder with UTF-8, so "a%20b" and "a+b" both become "a b". A
        // malformed escape such as "%zz" makes URLDecoder throw IllegalArgumentException, which is
        // not caught here.
        if (value1 != null) {
            value1 = URLDecoder.decode(value1, "UTF-8");
        }
        if (value2 != null) {
            value2 = URLDecoder.decode(value2, "UTF-8");
        }
        if (unitCode != null) {
            unitCode = URLDecoder.decode(unitCode, "UTF-8");
        }

        setPromptValueData(filter, context, value1, value2, unitCode, pf);
    }

    /**
     * Writes back edited values of the report or parameter filter list and of every view-level
     * filter group. Only beans marked EBC_UPDATE are written, and their change status is then
     * reset so a second save does not write them again. The last modifier is recorded in the same
     * transaction, which is committed only after every update has succeeded.
     */
    public static ActionErrors saveFilters(MIForm theForm, boolean isReportFilter) {

        String methodName = "saveFilters()";
        ActionErrors returnErrors = null;
        DBAction act = null;
        logger.debug("Entering " + methodName);
        try {

            ReportWrapperBean rwb = theForm.getEditRwb();

            // Connect to the database
            act = new DBAction();

            ArrayList filters;
            // isReportFilter selects the report filter list; false selects the parameter filter
            // list.
            if (isReportFilter) {
                filters = rwb.getReportFilterList();
            } else {
                filters = rwb.getParamFilterList();
            }

            ReportFilterBean filter;
            ReportFilterManager fmgr = new ReportFilterManager();

            for (int i = 0; i < filters.size(); i++) {

                // Whitespace-only values such as "  " are set to null before saving, so blanks are
                // never stored as text.
                filter = (ReportFilterBean) filters.get(i);

                // blank values are stored as null
                if (filter.getValueDataOne() != null && filter.getValueDataOne().trim().length() == 0) {
                    filter.setValueDataOne(null);
                }
                if (filter.getValueDataTwo() != null && filter.getValueDataTwo().trim().length() == 0) {
                    filter.setValueDataTwo(null);
                }
                // 1 = updated
                if (filter.getEBChangeStat() == EntityBean.EBC_UPDATE) {
                    fmgr.updateReportFilter(act, filter);
                    filter.resetEBChangeStat();
                }
            }
            // The modifier update runs before the view-level group filters are written, all inside
            // the one transaction.
            ReportHeaderProcess.updateLastModifier(act, rwb, theForm.getIpPerson());
            // View-level group filters are saved whatever isReportFilter is, so a parameter save
            // also writes pending group filter changes.
            for (ReportViewLevelFilterGroupBean g : rwb.getViewLevelFilterGroups().values()) {
                filter = g.getFilterBean();
                if (filter.getEBChangeStat() == EntityBean.EBC_UPDATE) {
                    fmgr.updateReportFilter(act, filter);
                    filter.resetEBChangeStat();
                }
            }

            //	if we get this far then commit the transaction
            act.commit();
        } catch (Exception e) {
            logger.error("Error: " + e);
            e.printStackTrace();
            returnErrors = new ActionErrors();
            ActionError error = new ActionError("error.process.save");
            returnErrors.add(ActionErrors.GLOBAL_MESSAGE, error);
            return returnErrors;
        } finally {
            try {
                if (act != null) {
                    act.disconnect();
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }
        logger.debug(methodName + " completed successfully");
        return returnErrors;
    }

    public static ActionErrors loadGroupedColumn(MIForm theForm) {

        // Fills the form's group-available list with the sorted distinct values of the menu field
        // when its converted type is TEXT, and always refreshes the association count for the
        // format field. When the form's display report is not the loaded report, the current
        // report wrapper is used instead, so the values come from the report being shown.
        String methodName = "loadGroupedColumn()";
        ActionErrors returnErrors = null;
        DBAction act = null;
        logger.debug("Entering " + methodName);

        try {

            act = new DBAction();
            ReportWrapperBean rwb = theForm.getRwb();

            if (!theForm.getDisplayReportId().equals(rwb.getReportHeader().getReportId())) {
                rwb = theForm.getCurrentRwb();
            }

            Integer fieldId = theForm.getMenuFieldId();

            ReportFieldBean fieldBean = rwb.getFields().get(fieldId);

            if ("TEXT".equals(fieldBean.getConvertedDataType())) {
                // The connection opened here is passed down, so loadGroupedColumnValues reuses it
                // rather than opening another.
                List column = loadGroupedColumnValues(act, theForm, rwb, fieldId);
                ArrayList columnList = null;
                // setGroupAvailable takes an ArrayList, so a list of another kind is copied first.
                if (column instanceof ArrayList) {
                    columnList = (ArrayList) column;
                } else {
                    columnList = new ArrayList(column);
                }
                theForm.setGroupAvailable(columnList);
            }

            theForm.setAssociationCount(MIReportProcess.getAssociations(rwb.getReportHeader()
                    .getReportId(), theForm.getFormatFieldId()));

        } catch (Exception e) {
            logger.error("Error: " + e);
            e.printStackTrace();
            returnErrors = new ActionErrors();
            ActionError error = new ActionError("error.process");
            returnErrors.add(ActionErrors.GLOBAL_MESSAGE, error);
            return returnErrors;
        } finally {
            try {
                if (act != null) {
                    act.disconnect();
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }
        logger.debug(methodName + " completed successfully");
        return returnErrors;
    }

    /**
     * Returns the distinct non-null values of a TEXT field, sorted in natural String order. That
     * order is case-sensitive, so "Zeta" sorts before "alpha". Any other field type gives null,
     * and failures become error.process.
     */
    public static List<String> loadGroupedColumnValues(DBAction act, MIForm theForm, ReportWrapperBean rwb, Integer fieldId)
            throws ActionErrorsException {

        String methodName = "loadGroupedColumnValues()";
        boolean isExternal = (act != null);
        List returnList = null;
        logger.debug("Entering " + methodName);

        try {

            if (!isExternal) {
                act = new DBAction();
            }

            ReportFieldBean fieldBean = rwb.getFields().get(fieldId);
            // definitions used to build SQL and retrieve values
            ReportFieldTemplateBean template = rwb.getTemplateForField(fieldId);
            if ("TEXT".equals(fieldBean.getConvertedDataType())) {
                ArrayList valueList = loadDistinctColumnValues(act, theForm, rwb, template);
                Collections.sort(valueList);
                returnList = valueList;
            }

        } catch (Exception e) {
            logger.error("Error: " + e, e);
            throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
        } finally {
            try {
                if (!isExternal) {
                    if (act != null) {
                        act.disconnect();
                    }
                }
            } catch (Exception e) {
                logger.error(e, e);
            }
        }
        return returnList;
    }

    /**
     * Runs a generated distinct-values query for the template against the report's effective
     * source and returns the values in no particular order. The source is the cached view's source
     * when one exists, otherwise the report's, and a client-specific source from getClientSource
     * replaces it. Report-based views instead get a DBAction built from the parent view. The
     * caller's act is only borrowed, while the query connection is always disconnected in finally.
     */
    private static ArrayList<String> loadDistinctColumnValues(DBAction act, MIForm theForm, ReportWrapperBean rwb, ReportFieldTemplateBean template)
            throws Exception {
        String methodName = "loadFilterValues()";
        DBAction newAct = null;
        ArrayList<String> distList;

        logger.debug("Entering " + methodName);
        try {
            /*
               Get the *effective* source Id for the view
             */
            ReportViewBean view
                    = MIReportProcess.getCachedViewForView(rwb.getReportView().getViewId(), act);
            Integer originalSourceId
                    = (view != null) ? view.getSourceId() : rwb.getReportHeader().getSourceId();
            ReportViewSourceBean ovsb
                    = MIReportGeneratorProcess.getClientSource(theForm.getIpOrg(), originalSourceId, act);
            Integer sourceId = originalSourceId;
            if (ovsb != null) {
                sourceId = ovsb.getSourceId();
            }

            if (rwb.getReportView() != null && "REPORT".equals(rwb.getReportView().getViewTypeCode())) {
                newAct = ReportFromReportProcess.createReportBasedDBAction(rwb.getReportView(),
                        rwb.getReportView().getParentViewId(), theForm.getIpPerson(),
                        "PERSON", Const.UNO, null, null, ReportRunner.RunMode.Background, null);
            } else {
                newAct = new DBAction(act, sourceId, "Load Cached Filter Values", false);
            }
            SQLGenerationResult result = MIReportGeneratorProcess.generateDistinctValuesSQL(act, newAct,
                    theForm, rwb, template, true, ReportRunner.RunMode.Report);
            ResultSet rs = null;
            distList = null;
            // Null values are skipped and duplicates collapse in the set, so rows A, null, A, B
            // yield A and B.
            HashSet<String> distset = new HashSet<String>();
            try {
                newAct.setStmtString(result.getSql());
                rs = newAct.doSelect();

                String nextval = null;

                while (rs.next()) {
                    nextval = rs.getString(1);
                    if (nextval == null) {
                        continue;
                    }
                    distset.add(nextval);
                }
            } finally {
                try {
                    if (newAct != null && rs != null) {
                        newAct.closeResultSet(rs);
                    }
                } catch (Exception e) {
                    logger.error(e);
                }
            }
            distList = new ArrayList<String>(distset);
        } finally {
            try {
                if (newAct != null) {
                    newAct.disconnect();
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }
        return distList;
    }

    public static ActionErrors loadGroupedColumns(ReportWrapperBean rwb) {

        // Replaces the wrapper's group filters with the map read for the report id, on a
        // connection opened and closed here.
        String methodName = "loadGroupedColumns()";
        ActionErrors returnErrors = null;
        DBAction act = null;
        logger.debug("Entering " + methodName);

        try {

            ReportFilterManager rfman = new ReportFilterManager();

            //  Connect to the database
            act = new DBAction();

            rwb.setGroupFilters(rfman.selectGroupFilterMap(act, rwb.getReportHeader().getReportId(),
                    null));

        } catch (Exception e) {
            logger.error("Error: " + e);
            e.printStackTrace();
            returnErrors = new ActionErrors();
            ActionError error = new ActionError("error.process.load");
            returnErrors.add(ActionErrors.GLOBAL_MESSAGE, error);
            return returnErrors;
        } finally {
            try {
                if (act != null) {
                    act.disconnect();
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }
        logger.debug(methodName + " completed successfully");
        return returnErrors;
    }

    ///////////////////////////////////////
    // Predefined date methods
    ///////////////////////////////////////
    public static ActionErrors updateAvailableFilterPeriods(DBAction act, Integer ipOrg, List<String> availableCodes) {
        // Stores which predefined date periods an org may use. Each given code is written as
        // AVAILABLE, and every other known single, between and between-time period code as
        // UNAVAILABLE. The codes returned by the AVAILABLE lookup decide between update and
        // insert. With known codes A, B and C and input [A], A is written as AVAILABLE and B and C
        // as UNAVAILABLE. Errors come back as an ActionErrors object rather than an exception.
        Boolean isExternal = !(act == null);
        try {
            if (!isExternal) {
                act = new DBAction();
            }

            // update the preference
            ConfigurationManager cm = new ConfigurationManager();
            // One bean serves the lookup and every write; only its code and data change between
            // calls.
            ConfigurationBean c = new ConfigurationBean();
            c.setIpOrg(ipOrg);
            c.setConfigTypeCode("DATE_PERIOD");
            c.setConfigData("AVAILABLE");

            ArrayList<ConfigurationBean> results = cm.selectConfigurations(act, c);
            // TreeSets keep the unavailable codes sorted and free of duplicates across the three
            // period maps.
            Set<String> avalCode = new TreeSet<String>();
            Set<String> unaval = new TreeSet<String>();

            // Every known period code starts as unavailable; codes named in the input are taken
            // out in the first loop.
            unaval.addAll(PredefDateUtil.getInstance().getAllSinglePeriods().keySet());
            unaval.addAll(PredefDateUtil.getInstance().getAllBetweenPeriods().keySet());
            unaval.addAll(PredefDateUtil.getInstance().getAllBetweenTimePeriods().keySet());

            for (ConfigurationBean cb : results) {
                avalCode.add(cb.getConfigCode());
            }
            for (String code : availableCodes) {
                c.setConfigCode(code);
                if (avalCode.contains(code)) {
                    cm.updateConfiguration(act, c);
                } else {
                    cm.insertConfiguration(act, c);
                }
                // Removing the code here keeps it from being written again as UNAVAILABLE in the
                // second loop.
                unaval.remove(code);
            }
            c.setConfigData("UNAVAILABLE");
            for (String code : unaval) {
                c.setConfigCode(code);
                if (avalCode.contains(code)) {
                    cm.updateConfiguration(act, c);
                } else {
                    cm.insertConfiguration(act, c);
                }
            }

            // An internal connection is committed before the org parameter cache is refreshed, so
            // the refresh reads committed rows. With an external connection the caller commits
            // later.
            if (!isExternal) {
                act.commit();
            }
            // flush the cachess
            OrgCache.getInstance().refreshCache(act, OrgCache.CacheType.PARAMETER);

        } catch (Exception e) {
            logger.error("Error: " + e);
            e.printStackTrace();
            ActionErrors returnErrors = new ActionErrors();
            ActionError error = new ActionError("error.process.save");
            returnErrors.add(ActionErrors.GLOBAL_MESSAGE, error);
            return returnErrors;
        } finally {
            if (!isExternal && act != null) {
                try {
                    act.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Builds HTML option elements for the org's active predefined periods. Between prompts get
     * between periods, preceded by between-time periods when incTime is set; single prompts get
     * single periods. Codes starting with CUSTOM are left out unless displayCustomOptions is set,
     * the code equal to selected is marked selected, and names are XML-escaped. Any failure
     * returns null rather than a partial list.
     */
    public static String printAvailablePredefinedOptions(Integer ipOrg, boolean isBetween, boolean incTime,
            String selected, boolean displayCustomOptions) {

        String output;

        try {
            Collection<DatePeriod> periods;
            if (isBetween) {
                if (incTime) {
                    // A copy is made so the date-only between periods can be appended without
                    // changing the values view of the cached map.
                    periods = new ArrayList<DatePeriod>(
                            PredefDateUtil.getInstance()
                            .getActiveBetweenTimePeriods(ipOrg).values());

                    periods.addAll(PredefDateUtil.getInstance()
                            .getActiveBetweenPeriods(ipOrg).values());
                } else {
                    periods = PredefDateUtil.getInstance()
                            .getActiveBetweenPeriods(ipOrg).values();
                }
            } else {
                periods = PredefDateUtil.getInstance()
                        .getActiveSinglePeriods(ipOrg).values();
            }

            StringBuffer generate = new StringBuffer();
            for (DatePeriod dp : periods) {
                if (!displayCustomOptions && dp.getCode().startsWith("CUSTOM")) {
                    continue;
                }
                generate.append("<option value=\"");
                generate.append(dp.getCode());
                generate.append("\"");
                if (dp.getCode().equals(selected)) {
                    generate.append("selected=\"selected\"");
                }
                generate.append(">");
                generate.append(UtilString.xmlEscape(dp.getName(), true));
                generate.append("</option>\n");
            }
            output = generate.toString();

        } catch (Exception e) {
            e.printStackTrace();
            output = null;
        }

        return output;
    }

    /**
     * True only for a dropdown dimension filter or a numeric slider or range filter whose
     * FILTERVALUES format is QUERY or CACHED and whose PROMPTREFRESH format is SCHEDULED. A cached
     * dropdown with any other PROMPTREFRESH code returns false.
     */
    public static boolean hasRefreshSchedule(Integer filterId, ReportWrapperBean rwb) {

        if (canHaveCustomQuery(filterId, rwb) || canHaveMinMaxCustomQuery(filterId, rwb)) {
            // get the format for the cached filter
            ReportFormatBean filterType = rwb.getFormatForFilter(filterId, "FILTERVALUES");
            if (filterType != null && ("QUERY".equals(filterType.getFormatCode()) || "CACHED".equals(filterType.getFormatCode()))) {
                ReportFormatBean sched = rwb.getFormatForFilter(filterId, "PROMPTREFRESH");
                if (sched != null && "SCHEDULED".equals(sched.getFormatCode())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * A custom query is only possible for DIMENSION fields shown as a DROPDOWN prompt. A filter
     * with no template or no FILTERPROMPT format returns false.
     */
    public static boolean canHaveCustomQuery(Integer filterId, ReportWrapperBean rwb) {
        // see if we have the relevant fields
        ReportFieldTemplateBean template = rwb.getTemplateForFilter(filterId);
        if (template == null) {
            return false;
        }

        if (!"DIMENSION".equals(template.getFieldTypeCode())) {
            return false;
        }

        ReportFormatBean filterPromptFormat = rwb.getFormatForFilter(filterId, "FILTERPROMPT");
        if (filterPromptFormat == null) {
            return false;
        }

        return "DROPDOWN".equals(filterPromptFormat.getFormatCode());
    }

    /**
     * The field type is not checked here; any field whose prompt is NUMERIC_SLIDER or
     * NUMERIC_RANGE qualifies for a min/max query.
     */
    public static boolean canHaveMinMaxCustomQuery(Integer filterId, ReportWrapperBean rwb) {
        // see if we have the relevant fields

        //  Check the fields available for the view
        ReportFieldTemplateBean template = rwb.getTemplateForFilter(filterId);

        if (template == null) {
            return false;
        }

        ReportFormatBean filterPromptFormat = rwb.getFormatForFilter(filterId, "FILTERPROMPT");
        if (filterPromptFormat == null) {
            return false;
        }

        String type = filterPromptFormat.getFormatCode();
        return "NUMERIC_SLIDER".equals(type) || "NUMERIC_RANGE".equals(type);
    }

    /**
     * Returns the FILTERREFRESH schedule stored under FILTERID for this filter, wrapped in a
     * ScheduleWrapperBean. Load errors become error.process.load.
     */
    public static ScheduleWrapperBean loadFilterRefreshSchedule(DBAction act, Integer filterId)
            throws ActionErrorsException {
        String methodName = "loadFilterRefreshSchedule()";
        boolean isExternal = (act != null);
        logger.debug("Entering " + methodName);
        try {
            if (!isExternal) {
                act = new DBAction();
            }

            TaskScheduleManager tsmanager = new TaskScheduleManager();

            // only the first schedule is used
            ArrayList tsl
                    = tsmanager.selectTaskSchedules(act, "FILTERREFRESH", "FILTERID", filterId);

            // No schedule row gives null rather than an empty wrapper.
            if (tsl.size() == 0) {
                return null;
            }

            logger.debug(methodName + " completed successfully");
            return new ScheduleWrapperBean((TaskScheduleBean) tsl.get(0));

        } catch (Exception e) {
            logger.error("Error: " + e);
            e.printStackTrace();
            throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
        } finally {
            try {
                if (!isExternal) {
                    if (act != null) {
                        act.disconnect();
                    }
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }
    }

    /**
     * Applies the schedule's pending change: EBC_UPDATE updates, EBC_INSERT inserts and EBC_DELETE
     * deletes. Any other status writes nothing but still resets the status and commits. Errors
     * return error.process.save instead of throwing.
     */
    public static ActionErrors saveTaskSchedule(TaskScheduleBean tsb) {

        String methodName = "saveTaskSchedule()";
        ActionErrors returnErrors = null;
        DBAction act = null;
        logger.debug("Entering " + methodName);
        try {

            //  Connect to the database
            act = new DBAction();

            TaskScheduleManager tsmgr = new TaskScheduleManager();

            //  perform the appropriate action based on the change status (1 = update, 2 = insert, 3 = delete)

            switch (tsb.getEBChangeStat()) {
                case EntityBean.EBC_UPDATE: {
                    tsmgr.updateTaskSchedule(act, tsb);
                    break;
                }
                case EntityBean.EBC_INSERT: {
                    tsmgr.insertTaskSchedule(act, tsb);
                    break;
                }
                case EntityBean.EBC_DELETE: {
                    tsmgr.deleteTaskSchedule(act, tsb);
                    break;
                }
            }

            tsb.resetEBChangeStat();

            //  if we get this far then commit the transaction
            act.commit();
        } catch (Exception e) {
            logger.error("Error: " + e);
            e.printStackTrace();
            returnErrors = new ActionErrors();
            ActionError error = new ActionError("error.process.save");
            returnErrors.add(ActionErrors.GLOBAL_MESSAGE, error);
            return returnErrors;
        } finally {
            try {
                if (act != null) {
                    act.disconnect();
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }
        logger.debug(methodName + " completed successfully");
        return returnErrors;
    }

    ///////////////////////////////////////
    // Cached Filter Methods 
    ///////////////////////////////////////
    private static String cachedFilterToXml(CachedFilter cf) throws Exception {

        // Serialises a cached filter into repository XML. The root cachedfilter element holds
        // format and build markers, the generation time in GMT, the report and filter ids, and the
        // cache date as epoch milliseconds. It also holds the value rows as XStream XML encoded in
        // Base64 over UTF-8, and the column ids in row order under filterIds. Because of the
        // Base64 step, the nested XStream markup is held as plain text in the outer document.
        Document xmldoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        xmldoc.appendChild(xmldoc.createComment(" Yellowfin CachedFilter xml "));

        // The comment uses the local zone with its offset, while xmldategmt below is always GMT,
        // so the two may show different clock times for the same instant.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm zzz (Z)");
        Date date = new Date(System.currentTimeMillis());
        xmldoc.appendChild(xmldoc.createComment(" Generated at " + sdf.format(date) + " "));
        Element elem;
        Element root = xmldoc.createElement("cachedfilter");

        elem = xmldoc.createElement("version");
        elem.appendChild(xmldoc.createTextNode("2"));
        root.appendChild(elem);

        elem = xmldoc.createElement("yfReleaseVersion");
        elem.appendChild(xmldoc.createTextNode("7.2"));
        root.appendChild(elem);

        elem = xmldoc.createElement("yfBuildVersion");
        elem.appendChild(xmldoc.createTextNode("20160907"));
        root.appendChild(elem);

        Element xdate = xmldoc.createElement("xmldategmt");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        xdate.appendChild(xmldoc.createTextNode(format.format(date)));
        root.appendChild(xdate);

        elem = xmldoc.createElement("reportId");
        elem.appendChild(xmldoc.createTextNode(cf.getReportId().toString()));
        root.appendChild(elem);

        elem = xmldoc.createElement("filterId");
        elem.appendChild(xmldoc.createTextNode(cf.getFilterId().toString()));
        root.appendChild(elem);
        elem = xmldoc.createElement("date");
        elem.appendChild(xmldoc.createTextNode(String.valueOf(cf.getCacheDate().getTime())));
        root.appendChild(elem);
        String xml = new XStream().toXML(cf.getFilterValues());
        xml = Base64.encodeStringUTF8(xml);
        elem = xmldoc.createElement("filtervalues");
        elem.appendChild(xmldoc.createTextNode(xml));
        root.appendChild(elem);

        elem = null;
        Element child = xmldoc.createElement("filterIds");
        // Ids may be Integers (filter ids) or Strings (access filter codes); both are written with
        // toString, so the type is not recorded.
        for (Object i : cf.getFilterIds()) {
            elem = xmldoc.createElement("id");
            elem.appendChild(xmldoc.createTextNode(i.toString()));
            child.appendChild(elem);
        }
        root.appendChild(child);

        xmldoc.appendChild(root);
        return XMLUtil.serialiseDocument(xmldoc);
    }

    /*
     *  Gets the cached filter values from the source and stores them as a cached filter document.
     */
    public static CachedFilter refreshCachedFilter(DBAction act, ReportWrapperBean rwb, Integer ipOrg, Integer clientOrg,
            Integer ipPerson, ReportFilterBean filter, Map<Integer, ReportViewSourceBean> srcMap) throws ActionErrorsException {
        // Reloads a cached filter from its source and stores it as a new revision of the filter's
        // repository document, or as a new OPEN document when none exists. The cache entry is
        // removed before loading and again after saving, so readers reload instead of seeing stale
        // values. A new document id is saved on the filter in the same transaction as the upload.
        // The freshly built CachedFilter is returned.
        String methodName = "refreshCachedFilter()";
        boolean isExternal = (act != null);
        logger.debug("Entering " + methodName);
        try {
            // clear the cache for this filter
            CachedFilterCache.getInstance().removeCachedFilter(filter);

            ArrayList<Object> filterIds = new ArrayList<Object>();
            // The loader fills filterIds with the column order of each value row, so cell i of
            // every row belongs to filterIds entry i.
            ArrayList<Object[]> values
                    = loadCachedFilterValues(act, rwb, filter.getFilterId(), clientOrg, filterIds, srcMap);
            Object[][] valueArray = values.toArray(new Object[0][]);
            values = null;
            CachedFilter cf
                    = new CachedFilter(rwb.getReportHeader().getReportId(), filter.getFilterId(), valueArray, filterIds, new Date(),
                            null, null);
            String xml;
            xml = cachedFilterToXml(cf);

            // Until here act may still be null, in which case loadCachedFilterValues opened and
            // closed its own connection.
            if (!isExternal) {
                act = new DBAction();
            }
            FileUpload uploader = (FileUpload) BOFinder.getInstance().find(FileUpload.class);
            ReportFilterManager rfman = new ReportFilterManager();
            DocumentRevisionBean doc_rev;

            // Does the filter have a cache document?
            if (filter.getCacheDocumentId() != null && !Const.ZERO.equals(filter.getCacheDocumentId())) {
                // Does it still exist?
                DocumentItemManager dman = new DocumentItemManager();
                DocumentItemBean dib = dman.selectDocumentItem(act, filter.getCacheDocumentId());
                // A missing document, or one whose status is not OPEN, counts as absent, so the
                // next branch creates a fresh document instead of adding a revision to a closed
                // one.
                if (dib == null || !"OPEN".equals(dib.getStatusCode())) {
                    // the document is missing or closed, reset the cache id
                    filter.setCacheDocumentId(null);
                }
            }

            if (filter.getCacheDocumentId() != null && !Const.ZERO.equals(filter.getCacheDocumentId())) {
                doc_rev = new DocumentRevisionBean();
                doc_rev.setDocumentId(filter.getCacheDocumentId());
                doc_rev.setRevisionStatusCode("OPEN");
                doc_rev.setIpLastModifier(ipPerson);
                doc_rev.setPublishFlag(Boolean.TRUE);
                // The existing document gets a new published OPEN revision with the XML as file
                // filter.xml.
                uploader.uploadDocumentRevision(act, doc_rev, new VirtualFormFile(xml, "text/xml", "filter.xml"), true);
            } else {
                // create a new repository 'document'
                DocumentItemBean dib = new DocumentItemBean();
                dib.setDocumentTypeCode("REPORTFILTER");
                dib.setDocumentCode("CACHEDFILTER");
                dib.setStatusCode("OPEN");
                dib.setShortDescription("Cached Filter Values");
                dib.setDescription(dib.getShortDescription());
                dib.setLocationCode("INTERNAL");
                dib.setMediaTypeCode("FILTERXML");
                dib.setIpOrg(ipOrg);
                dib.setSubjectTypeCode("REPORTFILTER");
                dib.setSubjectId(filter.getFilterId());
                dib.setSubjectAccessCode("GLOBAL");
                dib.setIpCreator(ipPerson);

                doc_rev = new DocumentRevisionBean();
                doc_rev.setRevisionStatusCode("OPEN");
                doc_rev.setIpLastModifier(ipPerson);
                doc_rev.setPublishFlag(Boolean.TRUE);

                uploader.uploadDocument(act, dib, doc_rev, new VirtualFormFile(xml, "text/xml", "filter.xml"));

                // update the filter so it loads the cached version next time
                filter.setCacheDocumentId(dib.getDocumentId());
                // Only this branch writes the filter row, because only here does its cache
                // document id change.
                rfman.updateReportFilter(act, filter);
                filter.resetEBChangeStat();
            }

            if (!isExternal) {
                act.commit();
            }
            // clear the cache again
            CachedFilterCache.getInstance().removeCachedFilter(filter);
            logger.debug(methodName + " completed successfully");
            return cf;
        } catch (ActionErrorsException ae) {
            throw ae;
        } catch (Exception e) {
            logger.error("Error: " + e);
            e.printStackTrace();
            throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
        } finally {
            try {
                if (!isExternal) {
                    if (act != null) {
                        act.disconnect();
                    }
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }
    }

    /**
     * Loads the full report for the filter first and then refreshes. The org id is also passed as
     * the person id recorded on the document.
     */
    public static CachedFilter refreshCachedFilter(DBAction act, ReportFilterBean rfb, Integer ipOrg, Integer clientOrg,
            Map<Integer, ReportViewSourceBean> srcMap) throws ActionErrorsException {
        ReportWrapperBean rwb = new ReportWrapperBean();
        ActionErrors ae = MIReportProcess.loadReport(act, rfb.getReportId(), rwb);
        if (ae != null) {
            throw new ActionErrorsException(ae);
        }
        return refreshCachedFilter(act, rwb, ipOrg, clientOrg, ipOrg, rfb, srcMap);
    }

    /**
     * Report-level overload; userId becomes the ipPerson of the context-based method.
     */
    public static List<Object[]> loadFilterValues(DBAction act, ReportWrapperBean rwb,
            Integer userId, Integer filterId, boolean appendOtherFilters, boolean includeLinkedParentFilter,
            Integer ipOrg, Integer client, Map<Integer, ReportViewSourceBean> srcMap)
            throws ActionErrorsException {
        return loadFilterValues(act, new ReportLevelFilterContext(rwb), userId, filterId,
                appendOtherFilters, includeLinkedParentFilter, ipOrg, client, srcMap);
    }

    /**
     * Returns the distinct values a filter prompt can offer, as rows of one column, or two when
     * the linked parent filter's column is included. It picks the effective source and builds the
     * person's access (source filter) restriction. It then queries OLAP through MDX, a third-party
     * source through its own distinct-value call, or SQL otherwise. Null means the user has no
     * source filter rows for a required type, or no SQL could be generated. Every connection it
     * opens is closed in finally, each in its own try.
     */
    public static List<Object[]> loadFilterValues(DBAction act, FilterContext context,
            Integer ipPerson, Integer filterId, boolean appendOtherFilters, boolean includeLinkedParentFilter,
            Integer ipOrg, Integer client, Map<Integer, ReportViewSourceBean> srcMap)
            throws ActionErrorsException {

        String methodName = "loadFilterValues()";
        boolean isExternal = (act != null);
        ArrayList<Object[]> values;

        DBAction newAct = null;
        XMLAAction xmlaAct = null;
        ResultSet rs = null;

        logger.debug("Entering " + methodName);

        try {
            if (!isExternal) {
                act = new DBAction();
            }

            // The client reference id feeds both the CLIENTREFID access restriction and the MDX
            // generator.
            String referenceID = MIReportProcess.getClientReferenceId(ipOrg, client);

            //Get the main filter
            ReportFilterBean mainFilter = context.getPromptFilter(filterId);
            // Without a prompt copy, all filters are scanned for the id; when the scan ends
            // without a match, mainFilter is left null.
            if (mainFilter == null) {
                // Try a non prompt filter
                mainFilter = context.getFilter(filterId);
                // Try to find the filter
                for (Object f : context.getAllFilters()) {
                    if (!(f instanceof ReportFilterBean)) {
                        continue;
                    }

                    mainFilter = (ReportFilterBean) f;
                    if (mainFilter.getFilterId().equals(filterId)) {
                        break;
                    }
                    mainFilter = null;
                }
            }

            //  Build the date requirements
            GregorianCalendar reportDate = new GregorianCalendar();

            //  Get the *effective* main source Id for the report
            ReportViewSourceBean vsb;
            Integer originalSourceId;
            boolean cache = false;

            // Without a source map, the context's source is used. With one, a cached view counts
            // only when its cache is populated; its source id is then looked up in the map.
            if (srcMap == null) {
                vsb = context.getSource();
                originalSourceId = vsb.getSourceId();
            } else {
                ReportViewBean cachedView = MIReportProcess.getCachedViewForView(context.getViewId(), act);
                if (cachedView != null) {
                    cache = MIViewProcess.isCacheViewPopulated(context.getViewId().intValue(), act);
                }
                if (cache) {
                    originalSourceId = cachedView.getSourceId();
                    vsb = srcMap.get(originalSourceId);
                } else {
                    vsb = context.getSource();
                    originalSourceId = vsb.getSourceId();
                }
            }

            //Change the source if we need to, otherwise the sources will be the same
            ReportViewSourceBean ovsb
                    = MIReportGeneratorProcess.getClientSource(client, originalSourceId, act);
            Integer sourceId;
            // A client-specific copy of the source replaces both the bean and the id, so the
            // connection method and quoting below follow the client's source.
            if (ovsb != null) {
                vsb = ovsb;
                sourceId = vsb.getSourceId();
            } else {
                sourceId = originalSourceId;
            }

            //SET UP THE QUERY
            boolean isOlap
                    = ("MONDRIANOLAP".equals(vsb.getConnectionMethodCode())
                    || "MSOLAP".equals(vsb.getConnectionMethodCode())
                    || "XMLAOLAP".equals(vsb.getConnectionMethodCode()));

            // The connection method decides the query style: the three OLAP codes use MDX,
            // THIRDPARTY uses the source's own distinct-value call, and anything else uses SQL.
            boolean thirdPartyConnection = "THIRDPARTY".equals(vsb.getConnectionMethodCode());

            //  Build the access lookup list
            ArrayList<ReportSourceFilterBean> accessSourceFilterList = new ArrayList();
            ReportFieldTemplateBean sourceFilterTemplate = null;
            // The access filter code may list several codes. Each needs a template carrying that
            // code, otherwise it is skipped with a debug message.
            if (context.getAccessFilterCode() != null && context.getAccessFilterCode().trim().length() > 0) {

                // First parts of a list all the parameters to be parsed 
                ArrayList<String> queryTypes = new ArrayList<String>();
                queryTypes.addAll(MIReportProcess.parseAccessFilterList(context.getAccessFilterCode()));
                ArrayList<ReportSourceFilterBean> filters = null;
                OrgCache perfs = OrgCache.getInstance();
                for (String fil : queryTypes) {
                    for (ReportFieldTemplateBean template : context.getReportFieldTemplates().values()) {
                        if (fil.equals(template.getAccessFilterCode())) {
                            sourceFilterTemplate = template;
                            break;
                        }
                    }
                    if (sourceFilterTemplate == null) {
                        logger.debug("No column found with access filter " + fil);
                        continue;
                    }
                    // CLIENTREFID is not looked up in source filter rows; it restricts to the
                    // client reference id computed above.
                    if ("CLIENTREFID".equals(fil)) {
                        ReportSourceFilterBean rsf = new ReportSourceFilterBean();
                        rsf.setInternalRefType(fil);
                        rsf.setInternalRefId(referenceID);
                        accessSourceFilterList.add(rsf);
                    } else {
                        // For a client org other than the primary org, filters come from the
                        // client's effective source when the context source or the
                        // INHERITCHILDSOURCEFILTERS org parameter allows inheriting. Otherwise
                        // they come from the context's own source id.
                        if (!ipOrg.equals(client)
                                && (context.getSource().getInheritChildSourceFilters()
                                || "TRUE".equalsIgnoreCase(perfs.getOrgParm(Const.UNO,
                                                "INHERITCHILDSOURCEFILTERS")))) {
                            filters = MIReportProcess.getSourceFilters(act, sourceId, ipPerson, fil);
                        } else {
                            filters = MIReportProcess.getSourceFilters(act, context.getSourceId(), ipPerson, fil);
                        }
                        // No rows for a required type means the user may see nothing, which is
                        // signalled by returning null rather than an empty list.
                        if (filters.size() == 0) {
                            logger.debug("User " + ipPerson + " has no ReportSourceFilter record for type " + fil + " (source " + context.getSourceId() + ")");
                            return null;
                        }
                        // A wildcard entry lifts the restriction for this type, so none of its
                        // rows join the IN list.
                        if (containsWildCard(filters, fil)) {
                            continue; // Explicitly include
                        }
                        accessSourceFilterList.addAll(filters);
                    }
                }
                filters = null;
            }
            //  Load the parent template if we need to
            ReportFieldTemplateBean linkedParentTemplate = null;
            // The parent column is added only when the PARENTFILTER format points at a filter
            // present in the context.
            if (includeLinkedParentFilter) {
                ReportFormatBean linkedParentFormat = context.getFormatForFilter(filterId, "PARENTFILTER");
                if (linkedParentFormat != null) {
                    ReportFilterBean parentFilter = (ReportFilterBean) context.getFilters().get(linkedParentFormat.getFormatValue());
                    if (parentFilter != null) {
                        linkedParentTemplate = context.getTemplateForFilter(parentFilter.getFilterId());
                    }
                }
            }

            //  Load the main template
            ReportFieldTemplateBean filterTemplate = context
                    .getReportFieldTemplates().get(mainFilter.getFieldTemplateId());

            // OLAP sources return from this branch. Each position on the first axis becomes a row
            // with one entry per member, holding the converted value when the member value has one
            // and the caption otherwise.
            if (isOlap) {
                //  QUERY AN OLAP SOURCE
                ArrayList<Object[]> newValues;

                FilterMDXGenerator mdxGen = new FilterMDXGenerator(context,
                        ipOrg, ipPerson, referenceID, mainFilter, accessSourceFilterList, null);

                // The access list is passed to the MDX generator, so OLAP values get the same
                // person restriction as SQL values.
                String mdxQuery = mdxGen.generateQuery();

                //  Execute the query  
                xmlaAct = new XMLAAction(act, vsb.getSourceId());
                CellSet cellset = null;
                try {
                    cellset = xmlaAct.executeQuery(mdxQuery);

                    newValues = new ArrayList<Object[]>();

                    CellSetAxis theAxis = cellset.getAxes().get(0);
                    Object[] valArray;

                    for (Position pos : theAxis) {
                        valArray = new Object[pos.getMembers().size()];

                        for (int m = 0; m < valArray.length; m++) {
                            Member mem = pos.getMembers().get(m);
                            OlapMemberValue mv = new OlapMemberValue(mem, filterTemplate);
                            if (mv.getConvertedValue() == null) {
                                valArray[m] = mv.getCaption();
                            } else {
                                // Otherwise displayed the converted value
                                valArray[m] = mv.getConvertedValue();
                            }
                        }
                        newValues.add(valArray);
                    }

                    values = newValues;
                } finally {
                    // The cell set is closed even when reading it fails. The XMLA connection is
                    // closed below on success and in finally otherwise, since xmlaAct is cleared
                    // only after a successful disconnect.
                    if (cellset != null) {
                        xmlaAct.closeCellSet(cellset);
                    }
                }
                xmlaAct.disconnect();
                xmlaAct = null;
                return values;
            }

            // third party data source   
            if (thirdPartyConnection) {
                // Third-party sources return each distinct value as a one-entry row.
                List klist;
                klist = MIReportProcess.loadDistinctValuesObj(act, ipPerson, sourceId, ipOrg, client, filterTemplate, Boolean.TRUE, null);
                values = new ArrayList<Object[]>();
                for (Object os : klist) {
                    values.add(new Object[]{os});
                }
                return values;
            }

            // Use the sub query's own context when it can not be run within the main query
            FilterContext queryContext = context;
            // A sub-query filter is queried in the sub-query's own context when its effective
            // source differs from the main one, or when it is a UNION or UNIONALL. A UNION
            // sub-query on the same source still uses its own context, while a plain sub-query on
            // the same source keeps the main context.
            String queryType = context.getSubQueryTypeForFilter(mainFilter);
            if (queryType != null) {
                FilterContext subContext = context.getSubQueryForContext(mainFilter.getReportId());
                Integer subId = subContext.getSourceId();
                ReportViewSourceBean subVsb
                        = MIReportGeneratorProcess.getClientSource(client, subId, act);
                if (subVsb != null) {
                    subId = subVsb.getSourceId();
                }
                if (!subId.equals(sourceId)) {
                    queryContext = subContext;
                } else if ("UNION".equals(queryType) || "UNIONALL".equals(queryType)) {
                    queryContext = subContext;
                }
            }

            //  QUERY THE DATABASE

            SQLGenerationResult result;
            // Report-based views query through a DBAction built from the parent view in Layer
            // mode; other views get a plain connection to the effective source.
            if ((context.getReportView() != null
                    && "REPORT".equals(context.getReportView().getViewTypeCode()))) {
                newAct = ReportFromReportProcess.createReportBasedDBAction(context.getReportView(),
                        context.getReportView().getParentViewId(), ipPerson, 
                        "PERSON", ipOrg, client, null, ReportRunner.RunMode.Layer, 
                        null);
            
            } else {
                newAct = new DBAction(act, sourceId, "Load Cached Filter Values", false);
            }

            String quoteCharacter = newAct.getDBInfo().getIdentifierQuoteString();
            String left_quote = quoteCharacter;
            String right_quote = quoteCharacter;

            // A driver may report a pair of quote characters: "[]" gives "[" on the left and "]"
            // on the right, while a single character such as a double quote is used on both sides.
            if (quoteCharacter.length() == 2) {
                left_quote = quoteCharacter.substring(0, 1);
                right_quote = quoteCharacter.substring(1, 2);
            }

            StringBuffer sb = new StringBuffer();
            // Hand-built SQL is used only for a view without a populated cache that is neither
            // drag-and-drop nor Excel based. Every other case asks the generator for the SQL and
            // returns null if it yields none.
            if (!cache && !"DRAGANDDROP".equals(context.getReportView().getViewTypeCode()) && !"EXCELREPORT".equals(context.getReportView().getViewTypeCode())) {
                sb.append("SELECT ");
                if (newAct.getDBInfo().supportsDistinct()) {
                    sb.append(" DISTINCT ");
                }

                sb.append(left_quote);
                sb.append(filterTemplate.getColumnName());
                sb.append(right_quote);

                if (linkedParentTemplate != null) {
                    sb.append(", ");
                    sb.append(left_quote);
                    sb.append(linkedParentTemplate.getColumnName());
                    sb.append(right_quote);
                }

                sb.append(" FROM ");

                // Free-hand SQL views are wrapped as a derived table, and the alias T is added for
                // every database type except Oracle.
                if ("FREEHANDSQL".equals(context.getReportView().getViewTypeCode())) {
                    sb.append("( ");
                    sb.append(MIViewProcess.loadViewSQL(null, context.getReportView()));
                    sb.append(" )");
                    if (newAct.getDbType() != DBType.ORACLE) {
                        sb.append(" AS T"); // This alias is not allowed by oracle
                    }
                } else {
                    sb.append(left_quote);
                    sb.append(context.getReportView().getViewName());
                    sb.append(right_quote);
                }

                // Source Filters
                boolean appendedQuery = false;
                boolean insertedSourceFilters = false;
                // The access restriction compares the filter's own column with the permitted
                // reference ids. Each id is rendered as a literal of the column's data type by
                // UtilString.toSQL, giving roughly WHERE "col" IN ('A', 'B').
                if (accessSourceFilterList != null && accessSourceFilterList.size() > 0) {
                    sb.append(" WHERE ");
                    sb.append(left_quote);
                    sb.append(filterTemplate.getColumnName());
                    sb.append(right_quote);
                    sb.append(" IN (");
                    ReportSourceFilterBean rsfb;
                    for (int i = 0; i < accessSourceFilterList.size(); i++) {
                        rsfb = accessSourceFilterList.get(i);
                        if (i > 0) {
                            sb.append(", ");
                        }
                        sb.append(UtilString.toSQL(filterTemplate.getDataTypeCode(), rsfb.getInternalRefId(), sourceId));
                    }
                    sb.append(")");
                    insertedSourceFilters = true;
                }

                // Other filters narrow the values. The first adds WHERE and later ones use their
                // own where-clause operator. When an access restriction is already present, the
                // first instead opens " AND (" with no operator, and the group is closed after the
                // loop. The result is roughly WHERE col IN (...) AND ( f1 AND f2 ).
                if (appendOtherFilters) {
                    String operator;
                    int appendAnd = 0;
                    ReportFilterBean otherFilter;
                    Collection col = context.getAllFilters();
                    ReportFieldTemplateBean currentTemplate;
                    for (Object object : col) {
                        if (!(object instanceof ReportFilterBean)) {
                            continue;
                        }

                        otherFilter = (ReportFilterBean) object;

                        if (otherFilter.getFilterId().equals(mainFilter.getFilterId())) {
                            continue;
                        }

                        currentTemplate = context.getTemplateForFilter(otherFilter.getFilterId());
                        // User-prompt and date-range filters are replaced by their prompt copy
                        // holding the current entry. If that copy is missing, still a user prompt,
                        // or disabled, the filter adds nothing.
                        if (otherFilter.isUserPrompt(currentTemplate, context)
                                || otherFilter.isDateRange(context)) {
                            otherFilter = context.getPromptFilter(otherFilter.getFilterId());
                            if (otherFilter == null
                                    || otherFilter.isUserPrompt(currentTemplate, context)
                                    || otherFilter.isIgnore()) {
                                continue;
                            }
                        }

                        if (appendedQuery) {
                            operator = otherFilter.getWhereClauseOperator();
                        } else {
                            operator = "WHERE";
                        }

                        if (appendAnd == 0 && insertedSourceFilters) {
                            sb.append(" AND (");
                            operator = null;
                        }

                        appendAnd++;

                        sb.append(" ");
                        sb.append(otherFilter.getSQLFilterString(currentTemplate, operator,
                                newAct, null, quoteCharacter, reportDate));
                        appendedQuery = true;
                    }
                    if (appendAnd > 0 && insertedSourceFilters) {
                        sb.append(")");
                    }
                }
            } else {
                // For the other view types the generator builds the whole statement, including the
                // sub-query context and the other filters; a null SQL means no values can be
                // listed.
                result = MIReportGeneratorProcess.generateFilterValuesSQL(
                        ipOrg, referenceID, ipPerson, act, newAct,
                        null, mainFilter, queryContext, appendOtherFilters, includeLinkedParentFilter);
                if (result.getSql() == null) {
                    return null;
                }
                sb.append(result.getSql());
            }

            // distinct rows keyed by their values
            values = null;
            // Rows are deduplicated by joining their non-null values with '|', so ("A", "B") has
            // key "|A|B" and ("A", null) has key "|A". A later row with the same key replaces the
            // earlier one, and the result order follows the HashMap, not the query.
            HashMap<String, Object[]> vMap = new HashMap<String, Object[]>();
            int[] sqlTypes;

            logger.debug("Report SQL:");
            logger.debug(sb);

            newAct.setStmtString(sb.toString());
            filterTemplate = context
                    .getReportFieldTemplates().get(mainFilter.getFieldTemplateId());
            // sqlTypes holds one JDBC type per selected column: the filter column, plus the parent
            // column when it is linked.
            if (linkedParentTemplate == null) {
                sqlTypes = new int[]{
                    MIReportProcess.getSqlType(filterTemplate.getDataTypeCode())
                };
            } else {
                sqlTypes = new int[]{
                    MIReportProcess.getSqlType(filterTemplate.getDataTypeCode()),
                    MIReportProcess.getSqlType(linkedParentTemplate.getDataTypeCode())
                };
            }
            logger.debug("Running Filter Query");
            rs = newAct.doSelect(0, sqlTypes);
            logger.debug("Retrieving Results");

            // The column count comes from the result set, so rows from generated SQL take whatever
            // width that statement returns.
            int columns = rs.getMetaData().getColumnCount();
            String keyvalue = "";

            while (rs.next()) {
                keyvalue = "";
                Object[] up = new Object[columns];
                // Resultset columns are 1 based
                for (int i = 0; i < columns; i++) {
                    up[i] = rs.getObject(i + 1);
                    if (up[i] != null) {
                        keyvalue += "|" + up[i].toString();
                    }
                }
                vMap.put(keyvalue, up);
            }

            newAct.closeResultSet(rs);
            rs = null;

            // Assign final result
            logger.debug("Returing Results");
            values = new ArrayList<Object[]>(vMap.values());

            return values;
        } catch (Exception e) {
            logger.error("Error: " + e);
            e.printStackTrace();
            throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
        } finally {
            try {
                if (newAct != null && rs != null) {
                    newAct.closeResultSet(rs);
                }
            } catch (Exception e) {
                logger.error(e);
            }
            try {
                if (newAct != null) {
                    newAct.disconnect();
                }
            } catch (Exception e) {
                logger.error(e);
            }
            try {
                if (xmlaAct != null) {
                    xmlaAct.disconnect();
                }
            } catch (Exception e) {
                logger.error(e);
            }
            try {
                if (!isExternal) {
                    if (act != null) {
                        act.disconnect();
                    }
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }
    }

    /*
     * Used for filter settings prompt
     */
    public static ArrayList<Object[]> loadMultipleFilterValues(DBAction act,
            ReportWrapperBean rwb, Integer ipPerson, Integer[] filterIds,
            ArrayList<ReportFilterBean> filters, Integer parentOrgId,
            Map<Integer, ReportViewSourceBean> srcMap)
            throws ActionErrorsException {
        // Loads distinct combinations of several filters' columns for the filter settings prompt.
        // They are narrowed by the report's single access filter code and by the current prompt
        // filter values. Ids are resolved to prompt filters first, then to any filter with that
        // id; ids not found are skipped, so there may be fewer columns than filterIds. OLAP
        // sources are rejected with an exception that becomes error.process.load. Rows come back
        // sorted when UtilArray.sortList succeeds, and in query order otherwise.
        String methodName = "loadMultipleFilterValues()";
        boolean isExternal = (act != null);
        DBAction newAct = null;
        XMLAAction xmlaAct = null;
        ResultSet rs = null;

        logger.debug("Entering " + methodName);

        ArrayList<ReportFilterBean> theFilters = new ArrayList<ReportFilterBean>();

        try {
            if (!isExternal) {
                act = new DBAction();
            }
            // Get the filter beans
            ReportHeaderBean rhb = rwb.getReportHeader();

            //  load the filter
            ReportFilterBean mainFilter;
            for (int i = 0; i < filterIds.length; i++) {
                // Try a prompt first

                mainFilter = rwb.getPromptFilter(filterIds[i]);
                if (mainFilter == null) {
                    for (Object f : rwb.getAllFilters()) {
                        if (!(f instanceof ReportFilterBean)) {
                            continue;
                        }
                        mainFilter = (ReportFilterBean) f;
                        if (mainFilter.getFilterId().equals(filterIds[i])) {
                            theFilters.add(mainFilter);
                            break;
                        }
                    }
                } else {
                    theFilters.add(mainFilter);
                }
            }

            //  Get the *effective* main source Id for the report
            ReportViewSourceBean vsb;
            Integer sourceId;

            // A cached view's source is used whenever the view has one, with no check of whether
            // its cache is populated.
            if (srcMap == null) {
                vsb = rwb.getSource();
                sourceId = vsb.getSourceId();
            } else {
                ReportViewBean cachedView = MIReportProcess.getCachedViewForView(rwb.getReportView().getViewId(), act);
                if (cachedView != null) {
                    sourceId = cachedView.getSourceId();
                    vsb = srcMap.get(sourceId);
                } else {
                    vsb = rwb.getSource();
                    sourceId = vsb.getSourceId();
                }
            }

            // parentOrgId chooses the client-specific source here.
            ReportViewSourceBean tmp = MIReportGeneratorProcess.getClientSource(parentOrgId, sourceId, act);
            if (tmp != null) {
                vsb = tmp;
                sourceId = vsb.getSourceId();
            }

            //  Is this an OLAP query?
            boolean isOlap
                    = ("MONDRIANOLAP".equals(vsb.getConnectionMethodCode())
                    || "MSOLAP".equals(vsb.getConnectionMethodCode())
                    || "XMLAOLAP".equals(vsb.getConnectionMethodCode()));

            if (isOlap) {
                String error = "Elastic Filters are not supported on OLAP sources.";
                logger.error(error);
                throw new Exception(error);
            }

            //  Build the access lookup list
            ArrayList<ReportSourceFilterBean> accessSourceFilterList = null;

            ReportFieldTemplateBean sourceFilterTemplate = null;
            ReportFieldTemplateBean f;

            // The header's whole access filter code is matched against template codes. Without a
            // matching template no restriction is added and all values are returned.
            if (rhb.getAccessFilterCode() != null
                    && rhb.getAccessFilterCode().trim().length() > 0) {
                for (ReportFieldTemplateBean template : rwb.getReportFieldTemplates().values()) {
                    if (rhb.getAccessFilterCode().equals(template.getAccessFilterCode())) {
                        sourceFilterTemplate = template;
                        break;
                    }
                }

                if (sourceFilterTemplate == null) {
                    logger.debug("No column found with access filter " + rhb.getAccessFilterCode());
                } else {
                    accessSourceFilterList = MIReportProcess.getSourceFilters(act, rhb.getSourceId(), ipPerson, rhb.getAccessFilterCode());
                    if (accessSourceFilterList.size() == 0) {
                        logger.debug("User " + ipPerson + " has no ReportSourceFilter record for type " + rhb.getAccessFilterCode() + " (source " + rhb.getSourceId() + ")");
                        return null;
                    }
                }
            }

            SQLGenerationResult result;

            rwb.getReportHeader();

            // The plain source connection is used for every view type here; report-based views get
            // no special connection.
            newAct = new DBAction(act, sourceId, "Load Cached Filter Values", false);

            String quoteCharacter = newAct.getDBInfo().getIdentifierQuoteString();
            String left_quote = quoteCharacter;
            String right_quote = quoteCharacter;

            if (quoteCharacter.length() == 2) {
                left_quote = quoteCharacter.substring(0, 1);
                right_quote = quoteCharacter.substring(1, 2);
            }

            //  Build the date requirements
            GregorianCalendar reportDate = new GregorianCalendar();

            // Map a list of template beans
            ArrayList<ReportFieldTemplateBean> fieldTemplateBeans = new ArrayList<ReportFieldTemplateBean>();
            // Templates follow the order of the resolved filters, which fixes the column order of
            // every returned row.
            for (int k = 0; k < theFilters.size(); k++) {
                fieldTemplateBeans.add(rwb.getTemplateForFilter(theFilters.get(k).getFilterId()));
            }

            StringBuffer sb = new StringBuffer();

            // Drag-and-drop and Excel views go through generateMultipleFilterValuesSQL with the
            // given filter beans; other views get hand-built SQL.
            if (
                    !"DRAGANDDROP".equals(rwb.getReportView().getViewTypeCode()) &&
                    !"EXCELREPORT".equals(rwb.getReportView().getViewTypeCode())) {

                sb.append("SELECT DISTINCT ");

                int k;
                for (k = 0; k < fieldTemplateBeans.size(); k++) {
                    if (k > 0) {
                        sb.append(",");
                    }
                    sb.append(left_quote);
                    sb.append(fieldTemplateBeans.get(k).getColumnName());
                    sb.append(right_quote);
                }

                sb.append(" FROM ");

                if ("FREEHANDSQL".equals(rwb.getReportView().getViewTypeCode())) {
                    sb.append("( ");
                    sb.append(MIViewProcess.loadViewSQL(null, rwb.getReportView()));
                    sb.append(" )");
                    if (newAct.getDbType() != DBType.ORACLE) {
                        sb.append(" AS T"); // This alias is not allowed by oracle
                    }
                } else {
                    sb.append(rwb.getReportView().getViewName());
                }

                boolean appendedQuery = false;
                boolean insertedSourceFilters = false;
                if (accessSourceFilterList != null && accessSourceFilterList.size() > 0) {
                    sb.append(" WHERE ");
                    sb.append(left_quote);
                    sb.append(sourceFilterTemplate.getColumnName());
                    sb.append(right_quote);
                    sb.append(" IN (");
                    ReportSourceFilterBean rsfb;
                    for (int i = 0; i < accessSourceFilterList.size(); i++) {
                        rsfb = accessSourceFilterList.get(i);
                        if (i > 0) {
                            sb.append(", ");
                        }
                        sb.append(UtilString.toSQL(sourceFilterTemplate.getDataTypeCode(), rsfb.getInternalRefId(), sourceId));
                    }
                    sb.append(")");
                    insertedSourceFilters = true;
                }

                // insert the extra filters if necessary
                if (rwb.getPromptFilters() != null && rwb.getPromptFilters().size() > 0) {
                    // Every prompt filter with a first value is applied, including the filters
                    // whose values are being loaded. Prompt and date-range filters are read from
                    // their current prompt copy, and disabled ones are skipped.
                    String operator;
                    int appendAnd = 0;
                    for (ReportFilterBean otherFilter : rwb.getPromptFilters()) {
                        f = rwb.getTemplateForFilter(otherFilter.getFilterId());
                        if (otherFilter.isUserPrompt(f, rwb) || otherFilter.isDateRange(rwb)) {
                            otherFilter = rwb.getPromptFilter(otherFilter.getFilterId());
                            if (otherFilter == null) {
                                continue;
                            }
                            if (otherFilter.isIgnore()) {
                                continue;
                            }
                        }

                        // A filter with no first value adds no condition.
                        if (otherFilter.getValueDataOne() == null) {
                            continue;
                        }

                        if (appendedQuery) {
                            operator = otherFilter.getWhereClauseOperator();
                        } else {
                            operator = "WHERE";
                        }

                        if (appendAnd == 0 && insertedSourceFilters) {
                            sb.append(" AND (");
                            operator = null;
                        }

                        appendAnd++;

                        sb.append(" ");
                        sb.append(otherFilter.getSQLFilterString(f, operator,
                                newAct, null, quoteCharacter, reportDate));
                        appendedQuery = true;
                    }
                    if (appendAnd > 0 && insertedSourceFilters) {
                        sb.append(")");
                    }
                }
            } else {
                result = MIReportGeneratorProcess.generateMultipleFilterValuesSQL(act, newAct, filters, rwb, fieldTemplateBeans);

                if (result.getSql() == null) {
                    return null;
                }
                sb.append(result.getSql());
            }

            ArrayList<Object[]> values;
            values = new ArrayList<Object[]>();

            logger.debug("Report SQL:");
            logger.debug(sb);

            newAct.setStmtString(sb.toString());
            int[] types = new int[fieldTemplateBeans.size()];

            for (int k = 0; k < fieldTemplateBeans.size(); k++) {
                types[k] = MIReportProcess.getSqlType(fieldTemplateBeans.get(k).getDataTypeCode());
            }
            // types gives the JDBC type of each selected column, in the same order as
            // fieldTemplateBeans.
            rs = newAct.doSelect(0, types);

            int columns = rs.getMetaData().getColumnCount();

            while (rs.next()) {
                Object[] up = new Object[columns];
                // Resultset columns are 1 based
                for (int a = 0; a < columns; a++) {
                    up[a] = rs.getObject(a + 1);
                }
                values.add(up);
            }

            // close the result set before sorting
            newAct.closeResultSet(rs);
            rs = null;

            try {
                UtilArray.sortList(values);
            } catch (Exception e) {
            }

            return values;
        } catch (Exception e) {
            logger.error("Error: " + e);
            e.printStackTrace();
            throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
        } finally {
            try {
                if (newAct != null && rs != null) {
                    newAct.closeResultSet(rs);
                }
            } catch (Exception e) {
                logger.error(e);
            }
            try {
                if (newAct != null) {
                    newAct.disconnect();
                }
            } catch (Exception e) {
                logger.error(e);
            }
            try {
                if (xmlaAct != null) {
                    xmlaAct.disconnect();
                }
            } catch (Exception e) {
                logger.error(e);
            }
            try {
                if (!isExternal) {
                    if (act != null) {
                        act.disconnect();
                    }
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }
    }

    /**
     * Loads the distinct values of a cached filter together with the values of
     * its parent filters and source filters
     */
    public static ArrayList<Object[]> loadCachedFilterValues(DBAction act, ReportWrapperBean rwb,
            Integer filterId, Integer client, ArrayList<Object> filterIds, Map<Integer, ReportViewSourceBean> srcMap)
            throws ActionErrorsException {
        // Builds the rows stored in a cached filter. The columns are the filter's own, then each
        // linked parent's up the PARENTFILTER chain, ending with a PARENTACCESSFILTER column if
        // one is found; report source filter columns are put in front by loadReportSourceFilters.
        // The column ids are written into the caller's filterIds list in that order, so positions
        // map back to filters. Rows with any null or blank cell are dropped, and filter converters
        // run per column before return.
        String methodName = "loadFilterValues()";
        boolean isExternal = (act != null);
        DBAction newAct = null;
        XMLAAction xmlaAct = null;
        ResultSet rs = null;

        logger.debug("Entering " + methodName);
        try {
            if (!isExternal) {
                act = new DBAction("Preparing to load cached filter values");
            }

            //  Get the report
            rwb.getReportHeader();

            //  load the filter
            ReportFilterBean mainFilter = rwb.getPromptFilter(filterId);
            if (mainFilter == null) {
                // Try a non prompt filter
                for (Object f : rwb.getAllFilters()) {
                    if (!(f instanceof ReportFilterBean)) {
                        continue;
                    }
                    mainFilter = (ReportFilterBean) f;
                    if (mainFilter.getFilterId().equals(filterId)) {
                        break;
                    }
                    mainFilter = null;
                }
            }

            //  Build the date requirements
            GregorianCalendar reportDate = new GregorianCalendar();

            //  Get the *effective* main source Id for the report
            Integer originalSourceId;
            ReportViewSourceBean vsb = null;
            ReportViewSourceBean ovsb;

            // The cached view's source bean comes from the source map when present and from
            // ViewCache otherwise. Without a cached view the report source is used, and a client
            // source may then replace either.
            ReportViewBean cachedView = MIReportProcess.getCachedViewForView(rwb.getReportView()
                    .getViewId(), act);

            if (cachedView != null) {
                originalSourceId = cachedView.getSourceId();
                if (srcMap != null) {
                    vsb = srcMap.get(originalSourceId);
                }
                if (vsb == null) {
                    vsb = ViewCache.getInstance().getSourceBean(act, originalSourceId);
                }
            } else {
                vsb = rwb.getSource();
                originalSourceId = vsb.getSourceId();
            }

            ovsb = MIReportGeneratorProcess.getClientSource(client, originalSourceId, act);
            Integer sourceId;
            if (ovsb != null) {
                vsb = ovsb;
                sourceId = vsb.getSourceId();
            } else {
                sourceId = originalSourceId;
            }

            //  Is this an OLAP query?
            boolean isOlap
                    = ("MONDRIANOLAP".equals(vsb.getConnectionMethodCode())
                    || "MSOLAP".equals(vsb.getConnectionMethodCode())
                    || "XMLAOLAP".equals(vsb.getConnectionMethodCode()));

            if (filterIds == null) {
                filterIds = new ArrayList<Object>();
            }

            // The caller's list is cleared and refilled, so ids from an earlier call never reach
            // this result.
            filterIds.clear();

            ArrayList<ReportFieldTemplateBean> fieldTemplateBeans = new ArrayList<ReportFieldTemplateBean>();

            // Add the current filter and its template
            ReportFieldTemplateBean templateBean = rwb.getTemplateForFilter(filterId);
            filterIds.add(filterId);
            fieldTemplateBeans.add(templateBean);

            ReportFieldTemplateBean linked = null;
            Integer workingId = filterId;
            ReportFormatBean linkedParentFormat = null;
            ReportFilterBean lastFilter = null;
            // Walks up one parent at a time. A PARENTFILTER parent with a template is added and
            // the walk continues from it. Otherwise a PARENTACCESSFILTER code with a matching
            // template is added as a String and the walk stops; failing both, the walk stops.
            // Filter 7 with parent 5, whose format names access code REGION, gives [7, 5, REGION].
            while (workingId != null) {
                linked = null;
                linkedParentFormat = rwb.getFormatForFilter(workingId, "PARENTFILTER");
                if (linkedParentFormat != null) {
                    lastFilter = rwb.getFilterBean(linkedParentFormat.getFormatValue());
                    if (lastFilter != null) {
                        linked = rwb.getTemplateForFilter(lastFilter.getFilterId());
                        if (linked != null) {
                            fieldTemplateBeans.add(linked);
                            workingId = lastFilter.getFilterId();
                            filterIds.add(workingId);
                        }
                    }
                }
                if (linked == null) {
                    // check for an access filter
                    linkedParentFormat = rwb.getFormatForFilter(workingId, "PARENTACCESSFILTER");
                    if (linkedParentFormat != null
                            && linkedParentFormat.getFormatCode() != null
                            && linkedParentFormat.getFormatCode().trim().length() > 0) {
                        for (ReportFieldTemplateBean template : rwb.getReportFieldTemplates().values()) {
                            if (linkedParentFormat.getFormatCode().equals(template.getAccessFilterCode())) {
                                linked = template;
                                fieldTemplateBeans.add(linked);
                                filterIds.add(linkedParentFormat.getFormatCode());
                                workingId = null;
                                break;
                            }
                        }
                    }
                }
                if (linked == null) {
                    workingId = null;
                }
            }

            //  Build the access lookup list
            loadReportSourceFilters(act, rwb.getReportHeader().getReportId(), rwb, filterId, filterIds, fieldTemplateBeans);

            // loadReportSourceFilters inserts codes at the front of both lists together, keeping
            // filterIds and fieldTemplateBeans aligned. This only happens when the filter's
            // template is restricted by source filters; codes parsed as A then B make the lists
            // start with B, A.
            SQLGenerationResult result;
            ArrayList<Object[]> values;

            // For OLAP the query selects the members of every column on one axis, roughly SELECT (
            // colA.members, colB.members ) ON COLUMNS FROM [view], and each cell holds the
            // member's description.
            if (isOlap) {
                //  QUERY AN OLAP SOURCE
                xmlaAct = new XMLAAction(act, vsb.getSourceId());
                String mdxQuery;
                ArrayList<Object[]> newValues;

                StringBuffer sb = new StringBuffer();
                sb.append("SELECT ( ");
                for (int i = 0; i < fieldTemplateBeans.size(); i++) {
                    ReportFieldTemplateBean c = fieldTemplateBeans.get(i);
                    if (i > 0) {
                        sb.append(", ");
                    }
                    sb.append(c.getColumnName());
                    sb.append(".members");
                }
                sb.append(" ) ON COLUMNS FROM [");
                sb.append(rwb.getReportView().getViewName());
                sb.append("]");

                mdxQuery = sb.toString();
                // The internal connection is closed once the query text is built, and act is
                // nulled so finally does not close it again.
                if (!isExternal) {
                    act.disconnect();
                    act = null;
                }

                //  Execute the query  
                CellSet cellset = null;
                try {
                    cellset = xmlaAct.executeQuery(mdxQuery);
                    newValues = new ArrayList<Object[]>();
                    CellSetAxis theAxis = cellset.getAxes().get(0);
                    Object[] valArray;
                    Member mem;
                    for (Position pos : theAxis) {
                        valArray = new Object[pos.getMembers().size()];
                        for (int m = 0; m < valArray.length; m++) {
                            mem = pos.getMembers().get(m);
                            valArray[m] = OlapUtil.getDescription(mem);
                        }
                        newValues.add(valArray);
                    }
                    values = newValues;
                } finally {
                    // there is no resultset, close the cell set
                    if (cellset != null) {
                        xmlaAct.closeCellSet(cellset);
                    }
                }
                xmlaAct.disconnect();
                xmlaAct = null;
            } else {
                //  QUERY THE DATABASE

                // Sub query cached filters
                ReportWrapperBean useReport = rwb;
                // Sub-query filters switch to the related report when its effective source differs
                // or it is combined by UNION or UNIONALL, as in loadFilterValues.
                String queryType = rwb.getSubQueryTypeForFilter(mainFilter);
                if (queryType != null) {
                    // This is a sub query filter
                    ReportWrapperBean rwb2 = rwb.getRelatedReports().get(mainFilter.getReportId());
                    Integer subId = rwb2.getReportHeader().getSourceId();
                    ReportViewSourceBean vsb2
                            = MIReportGeneratorProcess.getClientSource(client, subId, act);
                    if (vsb2 != null) {
                        subId = vsb2.getSourceId();
                    }
                    if (!subId.equals(sourceId)) {
                        // if the query is not on the same source then
                        // the complete query must be executed 
                        useReport = rwb2;
                    } else if ("UNION".equals(queryType) || "UNIONALL".equals(queryType)) {
                        // if this is on same source but is a union
                        // the complete query must be executed
                        useReport = rwb2;
                    }
                }

                ReportHeaderBean rhb2
                        = useReport.getReportHeader();

                // The query connection's source comes from the chosen report's cached view when
                // present and from its header otherwise; there is no client-source step here.
                cachedView = MIReportProcess.getCachedViewForView(rhb2.getViewId(), act);
                int theSourceId;
                if (cachedView != null) {
                    theSourceId = cachedView.getSourceId();
                } else {
                    theSourceId = rhb2.getSourceId();
                }

                newAct = new DBAction(act, Integer.valueOf(theSourceId), "Load Cached Filter Values", false);

                String quoteCharacter = newAct.getDBInfo().getIdentifierQuoteString();
                String left_quote = quoteCharacter;
                String right_quote = quoteCharacter;

                if (quoteCharacter.length() == 2) {
                    left_quote = quoteCharacter.substring(0, 1);
                    right_quote = quoteCharacter.substring(1, 2);
                }

                StringBuffer sb = new StringBuffer();

                // Ordinary views get a hand-built SELECT DISTINCT over the view. Drag-and-drop,
                // Excel and free-hand SQL views use the generator with the chosen report, and a
                // null SQL returns null.
                if (!"DRAGANDDROP".equals(rwb.getReportView().getViewTypeCode())&&
                    !"EXCELREPORT".equals(rwb.getReportView().getViewTypeCode())&&!"FREEHANDSQL".equals(rwb
                        .getReportView().getViewTypeCode())) {

                    sb.append("SELECT DISTINCT ");

                    for (int k = 0; k < fieldTemplateBeans.size(); k++) {
                        ReportFieldTemplateBean f = fieldTemplateBeans.get(k);
                        if (k > 0) {
                            sb.append(", ");
                        }
                        sb.append(left_quote);
                        sb.append(f.getColumnName());
                        sb.append(right_quote);
                    }

                    sb.append(" FROM ");
                    sb.append(rwb.getReportView().getViewName());

                } else {

                    result = MIReportGeneratorProcess.generateCachedFilterValuesSQL(act, newAct,
                            mainFilter, useReport, fieldTemplateBeans, false);

                    if (result.getSql() == null) {
                        return null;
                    }
                    sb.append(result.getSql());
                }

                // As in the OLAP branch, the internal connection is released before the query
                // runs, and act is nulled for finally.
                if (!isExternal) {
                    act.disconnect();
                    act = null;
                }

                values = new ArrayList<Object[]>();

                logger.debug("SQL:");
                logger.debug(sb);

                int[] types = new int[fieldTemplateBeans.size()];

                for (int k = 0; fieldTemplateBeans.size() > k; k++) {
                    types[k] = MIReportProcess.getSqlType(fieldTemplateBeans.get(k)
                            .getDataTypeCode());
                }

                newAct.setStmtString(sb.toString());
                rs = newAct.doSelect(0, types, false);

                int columns = rs.getMetaData().getColumnCount();

                while (rs.next()) {
                    // A row is kept only when every column has a non-blank value, so ("A", "") and
                    // (null, "B") are both dropped.
                    boolean blankObj = false;
                    Object[] up = new Object[columns];
                    // Resultset columns are 1 based
                    for (int a = 0; a < columns; a++) {
                        up[a] = rs.getObject(a + 1);
                        if (up[a] == null || up[a].toString().trim().length() == 0) {
                            blankObj = true;
                            break;
                        }
                    }

                    if (!blankObj) {
                        values.add(up);
                    }
                }

                newAct.closeResultSet(rs);
                rs = null;
            }
            //////////////////////////////////
            // Apply any converters defined for the filters
            ////////////////////
            ArrayList<Converter> conList
                    = null;
            // Converters are keyed by column position. Only Integer entries are filters, so access
            // code columns are never converted.
            HashMap<Integer, ArrayList<Converter>> filterConverts = new HashMap();
            for (int i = 0; i < filterIds.size(); i++) {
                Object o = filterIds.get(i);
                if (o instanceof Integer) {
                    conList = rwb.setupConvertersForFilter((Integer) o);
                    if (conList.size() != 0) {
                        filterConverts.put(i, conList);
                    }
                }
            }

            // Run through conversion if necessary
            if (filterConverts.size() > 0) {
                // Each converter of a column runs in order on the previous result. A converter
                // that throws leaves the value as it was before that converter.
                for (Object[] oa : values) {
                    for (int x = 0; x < filterIds.size(); x++) {
                        conList = filterConverts.get(x);
                        if (conList != null) {
                            for (Converter obc : conList) {
                                try {
                                    oa[x] = obc.convertObject(oa[x]);
                                } catch (Exception e) {
                                    // For reliability, ignore the error...
                                }
                            }
                        }
                    }
                }
            }

            return values;
        } catch (Exception e) {
            logger.error("Error: " + e);
            e.printStackTrace();
            throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
        } finally {
            try {
                if (newAct != null && rs != null) {
                    newAct.closeResultSet(rs);
                }
            } catch (Exception e) {
                logger.error(e);
            }
            try {
                if (newAct != null) {
                    newAct.disconnect();
                }
            } catch (Exception e) {
                logger.error(e);
            }
            try {
                if (xmlaAct != null) {
                    xmlaAct.disconnect();
                }
            } catch (Exception e) {
                logger.error(e);
            }
            try {
                if (!isExternal) {
                    if (act != null) {
                        act.disconnect();
                    }
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }
    }

    /**
     * Collects cached values for every dropdown filter whose FILTERVALUES format is CACHED, keyed
     * by filter id, through CachedFilterCache for the session's person and client reference. A
     * filter that fails to load is logged and left out so the rest still load; other errors become
     * error.process.load.
     */
    public static Map<Integer, CachedFilter> loadCachedFilterValues(DBAction act, ReportWrapperBean rwb, SessionBean s)
            throws ActionErrorsException {
        boolean isExternal = (act != null);

        try {
            if (!isExternal) {
                act = new DBAction();
            }

            ArrayList<ReportFilterBean> filters = rwb.getAllFilters();
            ReportFilterBean filter;
            Map<Integer, CachedFilter> values = new HashMap<Integer, CachedFilter>();
            CachedFilterCache cache = CachedFilterCache.getInstance();
            ReportFormatBean format;
            ReportFormatBean type;
            CachedFilter filterPrompts;
            for (Object object : filters) {
                if (!(object instanceof ReportFilterBean)) {
                    continue;
                }
                filter = (ReportFilterBean) object;

                // get the format for the 'prompt'
                format = rwb.getFormatForFilter(filter.getFilterId(), "FILTERPROMPT");
                if (format == null || !"DROPDOWN".equals(format.getFormatCode())) {
                    continue;
                }

                // get the format for the cached filter
                type = rwb.getFormatForFilter(filter.getFilterId(), "FILTERVALUES");
                if (type == null || !"CACHED".equals(type.getFormatCode())) {
                    continue;
                }
                try {
                    filterPrompts = cache.getCachedFilter(act, filter, s.getPrsnBean().getIpPerson(), s.getClientReferenceId(), new ReportLevelFilterContext(rwb));
                    if (filterPrompts != null) {
                        values.put(filter.getFilterId(), filterPrompts);
                    }
                } catch (ActionErrorsException eae) {
                    logger.warn("Error loading cached filter");
                }
            }
            return values;
        } catch (ActionErrorsException ae) {
            throw ae;
        } catch (Exception e) {
            logger.error(e);
            e.printStackTrace();
            throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
        } finally {
            try {
                if (!isExternal) {
                    if (act != null) {
                        act.disconnect();
                    }
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }
    }

    /**
     * Same as the cached-value loader, but for dropdown filters whose values come from a QUERY or
     * QUERY_ONDEMAND custom query.
     */
    public static Map<Integer, CachedFilterQuery> loadCachedFilterQueryValues(DBAction act, ReportWrapperBean rwb, SessionBean s) throws ActionErrorsException {
        boolean isExternal = (act != null);

        try {
            if (!isExternal) {
                act = new DBAction();
            }

            ArrayList<ReportFilterBean> filters = rwb.getAllFilters();
            ReportFilterBean filter;

            Map<Integer, CachedFilterQuery> values = new HashMap<Integer, CachedFilterQuery>();
            CachedFilterCache cache = CachedFilterCache.getInstance();
            ReportFormatBean format;
            ReportFormatBean type;

            CachedFilterQuery filterPrompts;
            for (Object object : filters) {
                if (!(object instanceof ReportFilterBean)) {
                    continue;
                }

                filter = (ReportFilterBean) object;

                // get the format for the 'prompt'
                format = rwb.getFormatForFilter(filter.getFilterId(), "FILTERPROMPT");
                if (format == null || !"DROPDOWN".equals(format.getFormatCode())) {
                    continue;
                }

                // get the format for the cached filter
                type = rwb.getFormatForFilter(filter.getFilterId(), "FILTERVALUES");
                // && binds before ||, so this skips a missing format or one that is neither QUERY
                // nor QUERY_ONDEMAND.
                if (type == null || !"QUERY".equals(type.getFormatCode())
                        && !"QUERY_ONDEMAND".equals(type.getFormatCode())) {
                    continue;
                }
                try {
                    filterPrompts = cache.getCachedFilterQuery(act, filter, s.getPrsnBean().getIpPerson(), s.getClientReferenceId(), true, new ReportLevelFilterContext(rwb));
                    if (filterPrompts != null) {
                        values.put(filter.getFilterId(), filterPrompts);
                    }
                } catch (ActionErrorsException eae) {
                    logger.warn("Error loading cached filter: " + eae, eae);
                }
            }
            return values;
        } catch (ActionErrorsException ae) {
            throw ae;
        } catch (Exception e) {
            logger.error(e);
            e.printStackTrace();
            throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
        } finally {
            try {
                if (!isExternal) {
                    if (act != null) {
                        act.disconnect();
                    }
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }
    }

    ///////////////////////////////////////
    // Source Filter Methods 
    ///////////////////////////////////////
    public static ArrayList<ReportSourceFilterBean> loadSourceFilterValues(DBAction act, Integer userId) throws ActionErrorsException {
        // Loads the user's source filter rows with no source id or type given.
        return MIReportProcess.getSourceFilters(act, null, userId, null);
    }

    ///////////////////////////////////////
    // Filter values 
    ///////////////////////////////////////
    /**
     * Save individual filter bean
     *
     * @param filter changed filter
     * @return errors, or null on success
     */
    public static ActionErrors saveReportFilter(ReportFilterBean filter) {

        // Writes the filter only when it is marked EBC_UPDATE and then resets its status; other
        // statuses commit an empty transaction. Returns error.process.save on failure and null
        // otherwise.
        String methodName = "saveReportFilter()";
        ActionErrors returnErrors = null;
        DBAction act = null;
        logger.debug("Entering " + methodName);
        try {

            //	Connect to the database
            act = new DBAction();

            ReportFilterManager fmgr = new ReportFilterManager();

            // 1 = updated
            switch (filter.getEBChangeStat()) {
                case EntityBean.EBC_UPDATE: {
                    fmgr.updateReportFilter(act, filter);
                    filter.resetEBChangeStat();
                }
                break;
            }

            //	if we get this far then commit the transaction
            act.commit();
        } catch (Exception e) {
            logger.error("Error: " + e);
            e.printStackTrace();
            returnErrors = new ActionErrors();
            ActionError error = new ActionError("error.process.save");
            returnErrors.add(ActionErrors.GLOBAL_MESSAGE, error);
            return returnErrors;
        } finally {
            try {
                if (act != null) {
                    act.disconnect();
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }
        logger.debug(methodName + " completed successfully");
        return returnErrors;
    }

    /**
     * Builds a CachedFilterQuery from rows and SQL already at hand, stamped with the current time.
     * It stores its XML as the filter's cache document, on the caller's connection when one is
     * given, and returns it.
     */
    public static CachedFilterQuery createCachedFilterQuery(DBAction act, ReportFilterBean filter,
            Integer sourceId, String sql, Integer ipOrg, Integer ipPerson,
            Object[][] values, ArrayList<Object> filterIds)
            throws ActionErrorsException {
        String methodName = "createCachedFilterQuery()";
        logger.debug("Entering " + methodName);
        CachedFilterQuery query;
        try {
            query = new CachedFilterQuery(filter.getReportId(), filter.getFilterId(),
                    new Date(), sourceId, sql, values, filterIds, null);
            String xml = cachedFilterQueryToXml(query);
            saveCachedFilterDocument(act, filter, xml, ipOrg, ipPerson);
            return query;
        } catch (ActionErrorsException ae) {
            throw ae;
        } catch (Exception e) {
            logger.error("Error: " + e, e);
            e.printStackTrace();
            throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"), e);
        }
    }

    /**
     * Resolves the owning report (group) id and source id for the filter from the context, then
     * saves with the index used as the filter id.
     */
    public static void saveCustomQuerySQL(DBAction act, Integer ipOrg, Integer client, int filterIdx, FilterContext context, String sql)
            throws ActionErrorsException {
        Integer reportId = context.getFilterGroupId(Integer.valueOf(filterIdx));
        Integer sourceId = context.getSourceId();
        saveCustomQuerySQL(act, ipOrg, client, reportId, Integer.valueOf(filterIdx), sourceId, sql);
    }

    /**
     * Saves the Custom Query SQL for each filter Note: this doesn't save the
     * value of the custom query. refreshCachedFilterQuery must be called
     * separately to populate the results.
     *
     * @throws ActionErrorsException
     */
    @Deprecated
    public static void saveCustomQuerySQL(DBAction act, Integer ipOrg, Integer userId, Integer reportId, Integer filterId, Integer sourceId, String sql)
            throws ActionErrorsException {
        // Stores the custom query SQL for a report filter. On first save it creates the cached
        // filter row and its CUSTOMQUERYSQL text. Otherwise it points the existing row at updated
        // or recreated text and at the new source id. A null SQL is stored as an empty string. The
        // filter's cache entries are dropped afterwards so the next read uses the new SQL.
        boolean isExternal = (act != null);
        try {
            if (sql == null) {
                sql = "";
            }

            if (!isExternal) {
                act = new DBAction();
            }

            CachedFilterManager cfm = new CachedFilterManager();
            TextProcess tp = new TextProcess();
            CachedFilterBean cfb = cfm.selectCachedFilterByFilterId(act, reportId, filterId);
            if (cfb == null) {
                //  Save the prompt
                cfb = new CachedFilterBean();
                // New rows take their id from the shared object sequence and always use filter
                // index 1.
                cfb.setCachedFilterId(SeqManager.getNextObjectiveId(act));
                cfb.setReportId(reportId);
                cfb.setFilterId(filterId);
                cfb.setFilterIndex(1);
                cfb.setCacheTime(new Timestamp(System.currentTimeMillis()));
                cfb.setSourceId(sourceId);

                TextEntityBean t_pr;
                t_pr = new TextEntityBean();
                TextEntityBean w;
                // Save the SQL
                w = new TextEntityBean();
                w.setSourceTypeCode("FILTER");
                w.setSourceId(filterId);
                w.setIpPerson(userId);
                w.setIpOrg(ipOrg);
                w.setTextTypeCode("CUSTOMQUERYSQL");
                w.setAccessCode("OPEN");

                // A text save error is rethrown and stops the insert, so no cached filter row is
                // written without its text.
                ActionErrors errs = tp.saveText(act, null, sql, w);
                if (errs != null) {
                    throw new ActionErrorsException(errs);
                }
                cfb.setTextId(w.getTextId());
                cfm.insertCachedFilter(act, cfb);
            } else {
                cfb.setSourceId(sourceId);
                // Update the SQL on the text interface
                TextEntityBean teb = TextProcess.loadText(act, cfb.getTextId());
                // If the text row the cached filter refers to is gone, a new text is saved and the
                // cached filter is pointed at it.
                if (teb == null) {
                    teb = new TextEntityBean();
                    // Save the SQL
                    teb = new TextEntityBean();
                    teb.setSourceTypeCode("FILTER");
                    teb.setSourceId(filterId);
                    teb.setIpPerson(userId);
                    teb.setIpOrg(ipOrg);

                    teb.setTextTypeCode("CUSTOMQUERYSQL");
                    teb.setAccessCode("OPEN");

                    ActionErrors errs = tp.saveText(act, null, sql, teb);
                    if (errs != null) {
                        throw new ActionErrorsException(errs);
                    }
                    cfb.setTextId(teb.getTextId());
                } else {
                    ActionErrors errs = tp.updateText(act, sql, teb);
                    if (errs != null) {
                        throw new ActionErrorsException(errs);
                    }
                    cfb.setTextId(teb.getTextId());
                }
                cfm.updateCachedFilter(act, cfb);
            }

            CachedFilterCache.getInstance().removeCachedFilter(filterId, true);

            if (!isExternal) {
                act.commit();
            }
        } catch (ActionErrorsException ae) {
            throw ae;
        } catch (Exception e) {
            logger.error("Error: " + e, e);
            throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"), e);
        } finally {
            try {
                if (!isExternal) {
                    if (act != null) {
                        act.disconnect();
                    }
                }
            } catch (Exception e) {
                logger.error("Error: " + e, e);
            }
        }
    }

    /**
     * Stores XML as the filter's cache document. When the filter already has a document id, a new
     * OPEN, published revision is added, with no check of whether the document is still open.
     * Otherwise a new CACHEDFILTERQUERY document is created and its id is written back to the
     * filter row. Any exception, ActionErrorsException included, is rethrown wrapped with
     * error.process.save.
     */
    private static void saveCachedFilterDocument(DBAction act, ReportFilterBean filter, String xml,
            Integer ipOrg, Integer ipPerson) throws ActionErrorsException {

        String methodName = "saveCachedFilterQuery()";
        boolean isExternal = (act != null);
        logger.debug("Entering " + methodName);
        try {
            if (!isExternal) {
                act = new DBAction();
            }

            FileUpload uploader = (FileUpload) BOFinder.getInstance().find(FileUpload.class);
            ReportFilterManager rfman = new ReportFilterManager();
            DocumentRevisionBean doc_rev;
            new DocumentItemManager();

            // Does the filter have a cache document?
            if (filter.getCacheDocumentId() != null && !Const.ZERO.equals(filter.getCacheDocumentId())) {
                doc_rev = new DocumentRevisionBean();
                doc_rev.setDocumentId(filter.getCacheDocumentId());
                doc_rev.setRevisionStatusCode("OPEN");
                doc_rev.setIpLastModifier(ipPerson);
                doc_rev.setPublishFlag(Boolean.TRUE);
                uploader.uploadDocumentRevision(act, doc_rev, new VirtualFormFile(xml, "text/xml", "filter.xml"), true);
            } else {
                // create a new repository 'document'
                DocumentItemBean dib = new DocumentItemBean();
                dib.setDocumentTypeCode("REPORTFILTER");
                dib.setDocumentCode("CACHEDFILTERQUERY");
                dib.setStatusCode("OPEN");
                dib.setShortDescription("Cached Filter Query Values");
                dib.setDescription(dib.getShortDescription());
                dib.setLocationCode("INTERNAL");
                dib.setMediaTypeCode("FILTERXML");
                dib.setIpOrg(ipOrg);
                dib.setSubjectTypeCode("REPORTFILTER");
                dib.setSubjectId(filter.getFilterId());
                dib.setSubjectAccessCode("GLOBAL");
                dib.setIpCreator(ipPerson);

                doc_rev = new DocumentRevisionBean();
                doc_rev.setRevisionStatusCode("OPEN");
                doc_rev.setIpLastModifier(ipPerson);
                doc_rev.setPublishFlag(Boolean.TRUE);

                uploader.uploadDocument(act, dib, doc_rev, new VirtualFormFile(xml, "text/xml", "filter.xml"));

                // update the filter so it loads the cached version next time
                filter.setCacheDocumentId(dib.getDocumentId());
                // Only a new document changes the filter row; a revision keeps the same document
                // id.
                rfman.updateReportFilter(act, filter);
                filter.resetEBChangeStat();
            }

            if (!isExternal) {
                act.commit();
            }
            // clear the cache again
            CachedFilterCache.getInstance().removeCachedFilter(filter);
            logger.debug(methodName + " completed successfully");
        } catch (Exception e) {
            logger.error("Error: " + e, e);
            e.printStackTrace();
            throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"), e);
        } finally {
            try {
                if (!isExternal) {
                    if (act != null) {
                        act.disconnect();
                    }
                }
            } catch (Exception e) {
                logger.error(e, e);
            }
        }
    }

    /**
     * Serialises a cached filter query in the same layout as cachedFilterToXml, under a
     * cachedfilterquery root. Values, ids, source id and SQL are written only when present, so a
     * query holding SQL but no results yet can still be saved. The SQL goes in as a plain text
     * node, which the XML serialiser escapes.
     */
    private static String cachedFilterQueryToXml(CachedFilterQuery cf) throws ActionErrorsException {
        String methodName = "convertCachedFilterQueryToXml()";
        logger.debug("Entering " + methodName);
        try {
            Document xmldoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            xmldoc.appendChild(xmldoc.createComment(" Yellowfin CachedFilterQuery xml "));
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm zzz (Z)");

            // The comment records the cache date, while xmldategmt records the time of
            // serialisation.
            xmldoc.appendChild(xmldoc.createComment(" Saved at " + sdf.format(cf.getCacheDate()) + " "));
            Element elem;
            Element root = xmldoc.createElement("cachedfilterquery");

            elem = xmldoc.createElement("version");
            elem.appendChild(xmldoc.createTextNode("2"));
            root.appendChild(elem);

            elem = xmldoc.createElement("yfReleaseVersion");
            elem.appendChild(xmldoc.createTextNode("7.2"));
            root.appendChild(elem);

            elem = xmldoc.createElement("yfBuildVersion");
            elem.appendChild(xmldoc.createTextNode("20160907"));
            root.appendChild(elem);

            Element xdate = xmldoc.createElement("xmldategmt");
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            xdate.appendChild(xmldoc.createTextNode(format.format(new Date())));
            root.appendChild(xdate);

            elem = xmldoc.createElement("reportId");
            elem.appendChild(xmldoc.createTextNode(cf.getReportId().toString()));
            root.appendChild(elem);

            elem = xmldoc.createElement("filterId");
            elem.appendChild(xmldoc.createTextNode(cf.getFilterId().toString()));
            root.appendChild(elem);

            elem = xmldoc.createElement("date");
            elem.appendChild(xmldoc.createTextNode(String.valueOf(cf.getCacheDate().getTime())));
            root.appendChild(elem);
            if (cf.getFilterValues() != null) {
                String xml = new XStream().toXML(cf.getFilterValues());
                xml = Base64.encodeStringUTF8(xml);
                elem = xmldoc.createElement("filtervalues");
                elem.appendChild(xmldoc.createTextNode(xml));
                root.appendChild(elem);
            }

            if (cf.getFilterIds() != null) {
                elem = null;
                Element child = xmldoc.createElement("filterIds");
                for (Object i : cf.getFilterIds()) {
                    elem = xmldoc.createElement("id");
                    elem.appendChild(xmldoc.createTextNode(i.toString()));
                    child.appendChild(elem);
                }
                root.appendChild(child);
            }

            if (cf.getSourceId() != null) {
                elem = xmldoc.createElement("sourceId");
                elem.appendChild(xmldoc.createTextNode(cf.getSourceId().toString()));
                root.appendChild(elem);
            }

            if (cf.getSql() != null) {
                elem = xmldoc.createElement("sql");
                elem.appendChild(xmldoc.createTextNode(cf.getSql()));
                root.appendChild(elem);
            }
            xmldoc.appendChild(root);
            return XMLUtil.serialiseDocument(xmldoc);
        } catch (Exception e) {
            logger.error("Error: " + e, e);
            e.printStackTrace();
            throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"), e);
        }
    }

    /**
     * Reads the filter's parent chain from stored report formats rather than from a loaded
     * wrapper, root ancestor first. Each PARENTFILTER parent is inserted at the front. When the
     * top filter has a non-blank PARENTACCESSFILTER code, that code goes in front of it. Filter 7
     * under 5 under 3 gives [3, 5, 7]. Report source filter codes are then put in front by
     * loadReportSourceFilters.
     */
    private static ArrayList<Object> loadParentFilterChain(DBAction act, Integer reportId, Integer filterId, ReportWrapperBean rwb) throws Exception {
        boolean isExternal = (act != null);
        try {
            if (!isExternal) {
                act = new DBAction();
            }

            ReportFormatManager rfman = new ReportFormatManager();
            ReportFilterManager rfman_filter = new ReportFilterManager();
            ArrayList<Object> filters = new ArrayList<Object>();

            filters.add(filterId);

            ReportFormatBean format;
            Integer parentId = filterId;
            ReportFilterBean filter = null;
            ReportFormatBean format2 = null;

            while (parentId != null) {
                // look up the parent filter link
                format = new ReportFormatBean();
                format.setReportId(reportId);
                format.setEntityCode("FILTER");
                format.setEntityId(parentId);
                format.setFormatTypeCode("PARENTFILTER");
                format = rfman.selectReportFormat(act, format);

                if (format != null) {
                    // Add the id of the parent filter and continue up the chain
                    filter = rfman_filter.selectReportFilter(act, format.getFormatValue());
                    if (filter != null) {
                        parentId = filter.getFilterId();
                        filters.add(0, parentId);
                        continue;
                    }
                }

                // Check if the current filter has a parent access filter
                format2 = new ReportFormatBean();
                format2.setReportId(reportId);
                format2.setEntityCode("FILTER");
                format2.setEntityId(parentId);
                format2.setFormatTypeCode("PARENTACCESSFILTER");
                format2 = rfman.selectReportFormat(act, format2);
                if (format2 != null && format2.getFormatCode() != null && format2.getFormatCode().trim().length() > 0) {
                    filters.add(0, format2.getFormatCode());
                }
                break;
            }

            // Load any source filters on the parent chain
            loadReportSourceFilters(act, reportId, rwb, filterId, filters, null);

            return filters;
        } finally {
            try {
                if (!isExternal) {
                    if (act != null) {
                        act.disconnect();
                    }
                }
            } catch (Exception e) {
                logger.error("Error: " + e, e);
            }
        }
    }

    /**
     * Adds the report's source filter codes to the front of the filters list
     * and their field templates to the front of the ordering list
     *
     * @param act
     * @param reportId
     * @param rwb
     * @param filterId
     * @param filters
     * @param ordering
     */
    public static void loadReportSourceFilters(DBAction act, Integer reportId, ReportWrapperBean rwb, Integer filterId,
            List<Object> filters, ArrayList<ReportFieldTemplateBean> ordering) {
        // Puts each access code from the report header that has a matching template and is not
        // already in filters at the front, with its template at the front of ordering, so both
        // lists stay aligned. When filterId is given, nothing is added unless its template is
        // restricted by source filters. A null rwb is first loaded from reportId. Codes go in one
        // by one at index 0, so A then B ends up as B, A.
        if (filters == null) {
            filters = new ArrayList<Object>();
        }
        if (ordering == null) {
            ordering = new ArrayList<ReportFieldTemplateBean>();
        }

        if (rwb == null) {
            rwb = new ReportWrapperBean();
            MIReportProcess.loadReport(act, reportId, rwb);
        }

        // Check if the filter restricts by report source filters
        if (filterId != null) {
            ReportFieldTemplateBean fieldTemplate = rwb.getTemplateForFilter(filterId);
            // A null restrictBySourceFilter counts as false.
            if (fieldTemplate.getRestrictBySourceFilter() == null || !fieldTemplate.getRestrictBySourceFilter()) {
                return;
            }
        }

        // Map across multiple source filters
        List<String> singularSrcF = MIReportProcess.parseAccessFilterList(rwb.getReportHeader().getAccessFilterCode());
        ReportFieldTemplateBean rlTmpl = null;
        for (int i = 0; i < singularSrcF.size(); i++) {
            rlTmpl = null;
            String pSrcF = singularSrcF.get(i);
            for (ReportFieldTemplateBean template : rwb.getReportFieldTemplates().values()) {
                if (pSrcF.equals(template.getAccessFilterCode())) {
                    rlTmpl = template;
                    break;
                }
            }

            if (rlTmpl == null) {
                continue;
            }
            // Codes already present are skipped, so an access column appears once even when the
            // parent chain already ended with it.
            if (filters.contains(pSrcF)) {
                continue;
            }
            
            filters.add(0,pSrcF);
            ordering.add(0,rlTmpl);
        }
    }

    /*
     * Runs the custom query SQL and stores the results in the cached filter query document
     */
    public static CachedFilterQuery refreshCachedFilterQuery(DBAction act, ReportFilterBean filter, Integer client, Integer userId, String sessionId, ReportWrapperBean rwb)
            throws ActionErrorsException {
        // Re-runs the stored custom query SQL of a filter and saves the new rows as its cache
        // document. The existing query is read through the cache after its entry was removed. Null
        // is returned when no query, no source id or no SQL is stored. The stored column ids are
        // compared with the chain rebuilt from report formats; a mismatch is only logged and the
        // stored ids are kept.
        String methodName = "refreshCachedFilterQuery()";
        DBAction newAct = null;
        logger.debug("Entering " + methodName);
        try {
            // Clear the cache
            CachedFilterCache.getInstance().removeCachedFilter(filter);
            // Get the existing cached filter query and prepare to reload

            FilterContext context = new ReportLevelFilterContext(rwb);
            CachedFilterQuery query = CachedFilterCache.getInstance().getCachedFilterQuery(act, filter, userId, sessionId, false, context);
            if (query == null) {
                return null;
            }

            if (query.getSourceId() == null || Const.ZERO.equals(query.getSourceId())) {
                logger.warn("SourceId not specified");
                return null;
            }

            if (query.getSql() == null || query.getSql().trim().length() == 0) {
                logger.warn("SQL not specified");
                return null;
            }

            List filters = query.getFilterIds();

            // Source filter codes missing from the stored ids are added to that same list before
            // the comparison.
            loadReportSourceFilters(act, filter.getReportId(), rwb, query.getFilterId(), filters, null);

            // Run the double check to ensure the chain of parents is
            // exactly correct
            ArrayList<Object> current = loadParentFilterChain(act, query.getReportId(), query.getFilterId(), rwb);
            if (filters == null) {
                filters = current;
            } else {
                // loop through the current and check that the defined list
                // matches
                boolean ok = true;

                // The comparison ignores order but not membership or count: [5, 7] matches [7, 5],
                // while [5, 7] and [5, 7, REGION] differ.
                if (filters.size() == current.size()) {
                    Map<Object, Object> m = new HashMap<Object, Object>();
                    for (Object o : filters) {
                        m.put(o, o);
                    }

                    for (Object o : current) {
                        if (!m.containsKey(o)) {
                            ok = false;
                            break;
                        } else {
                            m.remove(o);
                        }
                    }

                    if (m.size() > 0) {
                        ok = false;
                    }

                } else {
                    ok = false;
                }

                if (!ok) {
                    logger.warn("Filter Ids in CustomFilterQuery do not match the expected filters");
                }
            }

            newAct = new DBAction(act, query.getSourceId(), "Loading custom query filter values", true);
            newAct.setStmtString(query.getSql());
            ResultSet rs = null;

            // Take the *first* n columns

            ArrayList<Object[]> values = new ArrayList<Object[]>();
            // Each row keeps exactly one cell per column id, read from the first columns of the
            // result in order.
            int coln = filters.size();
            int[] types = loadExpectedTypes(act, filters);
            try {
                rs = newAct.doSelect(0, types);

                int columns = rs.getMetaData().getColumnCount();
                // Extra result columns are logged and ignored; fewer columns than ids fail with
                // error.reports.filter.customquery.schema.
                if (columns != coln) {
                    logger.warn("Custom query returned " + columns + " columns but needed " + coln);
                }
                // Require the first columns to exist
                if (columns < coln) {
                    throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE,
                            new ActionError("error.reports.filter.customquery.schema"));
                }

                Object obj;
                while (rs.next()) {
                    Object[] up = new Object[coln];
                    for (int i = 0; i < coln; i++) {
                        obj = rs.getObject(i + 1);
                        up[i] = obj;
                    }
                    values.add(up);
                }
            } finally {
                if (rs != null) {
                    newAct.closeResultSet(rs);
                }
                rs = null;
            }
            // The query connection is closed before the document is saved; finally covers the
            // failure paths.
            if (newAct != null) {
                newAct.disconnect();
                newAct = null;
            }
            // The possibly extended id list is stored back with the rows and the current time
            // before saving.
            query.setFilterIds(filters);
            query.setFilterValues(values.toArray(new Object[][]{}));
            query.setCacheDate(new Date());
            saveCachedFilterDocument(act, filter, cachedFilterQueryToXml(query), client, userId);
            logger.debug(methodName + " completed successfully");
            return query;
        } catch (ActionErrorsException ae) {
            throw ae;
        } catch (Exception e) {
            logger.error("Error: " + e);
            e.printStackTrace();
            throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
        } finally {
            try {
                if (newAct != null) {
                    newAct.disconnect();
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }
    }

    /**
     * transforms the SQL data types to the expected types loaded into java
     * *except* for the constant values
     *
     * @param act optional use "null" if unknown
     * @param filters
     * @return an array of jdbc types
     */
    public static int[] loadExpectedTypes(DBAction act, List<Object> filters) {
        // Maps each column id to a JDBC type. An Integer id is looked up as a filter, then through
        // its view's field templates to the template's data type; any other entry, such as an
        // access code string, gets -1. An empty list returns an empty array without opening a
        // connection. If a lookup throws, the error is printed and the remaining entries stay 0.
        int[] types = new int[filters.size()];
        if (filters.size() > 0) {
            boolean isExternal = (act != null);
            try {
                if (!isExternal) {
                    act = new DBAction();
                }

                ReportFilterManager fm = new ReportFilterManager();
                ReportFilterBean filter;
                ReportViewBean view;
                ReportFieldTemplateBean field;

                for (int i = 0; i < filters.size(); i++) {
                    if (filters.get(i) instanceof Integer) {
                        filter = fm.selectReportFilter(act, (Integer) filters.get(i));
                        view = ViewCache.getInstance().getViewForFieldTemplate(act, filter.getFieldTemplateId());
                        field = ViewCache.getInstance()
                                .getReportFieldTemplates(act, view.getViewId(), null, true).get(filter.getFieldTemplateId());
                        types[i] = MIReportProcess.getSqlType(
                                field.getDataTypeCode());
                    } else {
                        types[i] = -1;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (!isExternal && act != null) {
                    try {
                        act.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return types;
    }

    /**
     * The filter settings cache does not contain a source and has no save
     * dialog
     *
     * @param act database action
     * @param filter filter
     * @param userId user options
     * @param sessionId user options
     * @return refreshed cached filter values
     * @throws ActionErrorsException
     */
    public static CachedFilterQuery refreshFilterSettingsCache(DBAction act, ReportFilterBean filter, Integer client, Integer userId, String sessionId,
            int noFields) throws ActionErrorsException {
        // Re-runs the stored SQL of a filter settings cache, keeps the first noFields columns of
        // each row and saves the rows as the filter's cache document. It works like
        // refreshCachedFilterQuery, except that the cache lookup gets a null context and the
        // column ids are neither checked nor changed. Null is returned when no query, source id or
        // SQL is stored.
        String methodName = "refreshFilterSettingsCache()";
        DBAction newAct = null;
        logger.debug("Entering " + methodName);
        try {
            // Clear the cache
            CachedFilterCache.getInstance().removeCachedFilter(filter);
            // Get the existing cached filter query and prepare to reload
            CachedFilterQuery query = CachedFilterCache.getInstance().getCachedFilterQuery(act, filter, userId, sessionId, false, null);
            if (query == null) {
                return null;
            }

            if (query.getSourceId() == null || Const.ZERO.equals(query.getSourceId())) {
                logger.warn("SourceId not specified");
                return null;
            }

            if (query.getSql() == null || query.getSql().trim().length() == 0) {
                logger.warn("SQL not specified");
                return null;
            }

            newAct = new DBAction(act, query.getSourceId(), "Loading custom query filter values", true);
            newAct.setStmtString(query.getSql());
            ResultSet rs = null;

            // Take the *first* n columns
            ArrayList<Object[]> values = new ArrayList<Object[]>();

            try {
                rs = newAct.doSelect();

                int columns = rs.getMetaData().getColumnCount();
                // Fewer columns than noFields fail with the schema error; more are only logged and
                // the extras dropped.
                if (columns != noFields) {
                    logger.warn("Custom query returned " + columns + " columns but needed " + noFields);
                }
                // Require the first columns to exist
                if (columns < noFields) {
                    throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE,
                            new ActionError("error.reports.filter.customquery.schema"));
                }
                Object obj;
                while (rs.next()) {
                    Object[] up = new Object[noFields];
                    for (int i = 0; i < noFields; i++) {
                        obj = rs.getObject(i + 1);
                        up[i] = obj;
                    }
                    values.add(up);
                }
            } finally {
                if (newAct != null && rs != null) {
                    newAct.closeResultSet(rs);
                }
                rs = null;
            }
            if (newAct != null) {
                newAct.disconnect();
                newAct = null;
            }
            query.setFilterValues(values.toArray(new Object[][]{}));
            query.setCacheDate(new Date());
            saveCachedFilterDocument(act, filter, cachedFilterQueryToXml(query), client, userId);
            logger.debug(methodName + " completed successfully");
            return query;
        } catch (ActionErrorsException ae) {
            throw ae;
        } catch (Exception e) {
            logger.error("Error: " + e);
            e.printStackTrace();
            throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
        } finally {
            try {
                if (newAct != null) {
                    newAct.disconnect();
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }
    }

    /**
     *
     * Update the filters values for the dependent filters. Note this will not
     * persist the values to the database, that must be done seperately with
     * the update filter method.
     *
     * @param rwb main report wrapper
     * @param formData optional dashboard tab form
     * @param session Object used to get the data values
     * @throws com.brinorix.util.ActionErrorsException
     */
    public static void applyDepFilters(ReportWrapperBean rwb, DashboardTabForm formData,
            SessionBean session)
            throws ActionErrorsException {
        // Starts the dependent-filter pass from every prompt filter. The shared set ensures each
        // filter is handled once, even when it can be reached from several parents.
        HashSet<Integer> hset = new HashSet<Integer>();
        Collection<ReportFilterBean> filters = rwb.getPromptFilters();
        for (ReportFilterBean filter : filters) {
            applyDependentFiltersRecursive(filters, rwb, filter, hset, formData, session);
        }
    }

    /**
     * Finds the prompt filters whose PARENTFILTER format names this filter; on a dashboard only
     * those with DASHDISPLAYFILTER set to true count. A disabled parent disables each child.
     * Otherwise a cached dropdown child keeps only the selected values still among its reloaded
     * options, so a child holding X and Y whose options now contain only X keeps X. Children with
     * other displays keep their values and are not followed.
     */
    private static void applyDependentFiltersRecursive(Collection<ReportFilterBean> filters,
            ReportWrapperBean rwb, ReportFilterBean filter, Set<Integer> procSet,
            DashboardTabForm formData,
            SessionBean session) throws ActionErrorsException {

        logger.debug("applyDepFilters for " + rwb.getFilterDescription(filter.getFilterId(), new LanguageInfoImpl(null, false)));

        // Check for null for secondary call
        if (procSet == null) {
            procSet = new HashSet<Integer>();
        }

        // Returning on an already visited id also stops a cycle of PARENTFILTER links from
        // recursing forever.
        if (procSet.contains(filter.getFilterId())) {
            // filter already processed, ignore
            return;
        }
        procSet.add(filter.getFilterId());

        // find filters which depend on this filter and generate values accordingly
        ReportFormatBean format;

        // List of linked filter to return
        ArrayList<ReportFilterBean> linkedFilters = new ArrayList<ReportFilterBean>();

        for (ReportFilterBean otherFilter : filters) {
            if (filter.getFilterId().equals(otherFilter.getFilterId())) {
                continue;
            }
            format = rwb.getFormatForFilter(otherFilter.getFilterId(), "PARENTFILTER");

            if (format == null) {
                continue;
            }
            if (!format.getFormatValue().equals(filter.getFilterId())) {
                continue;
            }
            if (formData != null) {
                ReportGroupFormatBean r = formData.getFormatBean("REPORT",
                        rwb.getReportHeader().getReportId(), "FILTER",
                        otherFilter.getFilterId(), "DASHDISPLAYFILTER");
                if (r == null || !Boolean.parseBoolean(r.getFormatValue())) {
                    continue;
                }
            }

            linkedFilters.add(otherFilter);
        }

        if (linkedFilters.size() == 0) {
            return;
        }

        // The values currently selected on the parent filter
        ArrayList<String> inFilterQuery = new ArrayList<String>();
        // an ignored/disabled parent filter has no value
        if (!filter.isIgnore()) {
            // For INLIST and NOTINLIST the non-blank list elements count; any other operator uses
            // value one only.
            if ("INLIST".equals(filter.getColumnOperator()) || "NOTINLIST".equals(filter.getColumnOperator())) {
                for (String o : filter.getListElements()) {
                    if (o != null && o.trim().length() != 0) {
                        inFilterQuery.add(o);
                    }
                }
            } else if (filter.getValueDataOne() != null && filter.getValueDataOne().trim().length() > 0) {
                inFilterQuery.add(filter.getValueDataOne());
            }
        }
        /*
         * On a dashboard the parent filter must have a value
         */
        if (formData != null) {
            // Outside a dashboard, children are still processed when the parent has no value.
            if (inFilterQuery.size() == 0) {
                return;
            }
        }

        PromptFilter pf2;
        for (ReportFilterBean otherFilter : linkedFilters) {
            // Each child's prompt filter decides how its values are checked.
            pf2 = MIReportProcess.getPromptFilter(rwb, otherFilter.getFilterId(), new LanguageInfoImpl(null, false));

            // If the parent filter is ignored/disabled, the linked filter is ignored too
            if (filter.isIgnore()) {
                otherFilter.setIgnore(true);
            } else {
                inFilterQuery = new ArrayList<String>();
                // Put the existing values in:
                if (!otherFilter.isIgnore()) {
                    if ("INLIST".equals(otherFilter.getColumnOperator())
                            || "NOTINLIST".equals(otherFilter.getColumnOperator())) {
                        for (String o : otherFilter.getListElements()) {
                            if (o != null && o.trim().length() != 0) {
                                inFilterQuery.add(o);
                            }
                        }
                    } else if (otherFilter.getValueDataOne() != null && otherFilter.getValueDataOne().trim().length() > 0) {
                        inFilterQuery.add(otherFilter.getValueDataOne());
                    }
                }

                // The child's options are reloaded and indexed by key, so each selected value can
                // be looked up directly.
                if (pf2.getDisplay() == PromptFilter.Display.CACHED_DROPDOWN || pf2.getDisplay() == PromptFilter.Display.CACHED_QUERY_DROPDOWN) {
                    // generate a list of available options
                    ArrayList<KeyValuePair<String>> ol
                            = MIReportProcess.getPromptFilterOptions(rwb, pf2,
                                    session.getOrgBean().getIpOrg(),
                                    session.getPrsnBean().getIpPerson(),
                                    session.getClientReferenceId(), false, true, true);

                    Map<String, KeyValuePair<String>> ma2 = new HashMap<String, KeyValuePair<String>>();
                    for (KeyValuePair o : ol) {
                        ma2.put(o.getKey(), o);
                    }

                    // Check that the values exist in the list
                    for (int k = inFilterQuery.size() - 1; k >= 0; k--) {
                        // Walking backwards lets values be removed by index without skipping the
                        // next one. A value stays if it is a key as is, or, for date prompts,
                        // after reformatting by matchesFormattedDateKey.
                        if (!ma2.containsKey(inFilterQuery.get(k))) {
                            // The value is invalid, 
                            if (!matchesFormattedDateKey(rwb, pf2, inFilterQuery.get(k), ma2)) {
                                inFilterQuery.remove(k);
                            }
                        }
                    }

                    // Assign values where the query should be an INLIST
                    if ("INLIST".equals(otherFilter.getColumnOperator()) || "NOTINLIST".equals(otherFilter.getColumnOperator())) {
                        // List operators receive the surviving list; single-value filters keep the
                        // first surviving value or become null.
                        otherFilter.setListElements(inFilterQuery);
                    } else {
                        if (inFilterQuery.size() == 0) {
                            otherFilter.setValueDataOne(null);
                        } else {
                            otherFilter.setValueDataOne(inFilterQuery.get(0));
                        }
                    }
                } else {
                    // other displays keep their values and are not followed further
                    continue;
                }
            }
            // Recursion also runs for children disabled by their parent, so the disabled state
            // cascades down the chain.
            applyDependentFiltersRecursive(filters, rwb, otherFilter, procSet, formData, session);
        }
    }

    /**
     * For DATE and TIMESTAMP prompts, parses the stored key in its fixed form (yyyy-MM-dd or
     * yyyy-MM-dd HH:mm:ss.S). The value is then formatted with DataFormatter for the filter's
     * context and template, and the check is whether that text is an option key. Any other type,
     * or a key that does not parse, gives false; a parse failure is logged.
     */
    private static boolean matchesFormattedDateKey(ReportWrapperBean rwb, PromptFilter pf2,
            String key, Map<String, KeyValuePair<String>> ma2) {

        if ("DATE".equals(pf2.getNativeType()) || "TIMESTAMP".equals(pf2.getNativeType())) {
            FilterContext c = new ReportLevelFilterContext(rwb);
            c = c.getContextForFilter(pf2.getFilterId());
            ReportFilterBean fb = c.getPromptFilter(pf2.getFilterId());
            ReportFieldTemplateBean fieldTmpl = c.getTemplateForFilter(pf2.getFilterId());

            Date rawObj = null;
            SimpleDateFormat df;
            if ("DATE".equals(pf2.getNativeType())) {
                df = new SimpleDateFormat("yyyy-MM-dd");
            } else {
                df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
            }
            try {
                rawObj = df.parse(key);
                if ("DATE".equals(pf2.getNativeType())) {
                    // The parsed value is wrapped as java.sql.Date or Timestamp, so DataFormatter
                    // receives the SQL type matching the native type.
                    rawObj = new java.sql.Date(rawObj.getTime());
                } else {
                    rawObj = new Timestamp(rawObj.getTime());
                }
            } catch (ParseException pe) {
                logger.warn("Failed to parse date: " + key);
            }

            if (rawObj != null) {
                String formattedValue = new DataFormatter(c, fieldTmpl, fb, null).formatValue(rawObj, 4);
                return ma2.containsKey(formattedValue);
            }
        }
        return false;
    }

    /**
     * Splits a '|' separated list into elements. "x|y|" gives [x, y, ""] because the text after
     * the last separator is always added, even when empty, and null gives an empty list. Each
     * element then goes through a chain that doubles backslashes, escapes pipes and drops the
     * backslash before any character, so "a\b" becomes "a\\b" and then "a\b" again.
     */
    public static ArrayList<String> getFilterListElements(String data) {
        int lastSeparator = 0;
        String finalStr = null;
        ArrayList topAdd = new ArrayList<String>();
        if (data != null) {
            // Split the value on the '|' separators
            for (int z = 0; z < data.length(); z++) {
                if (data.charAt(z) == '|') {
                    finalStr = data.substring(lastSeparator, z);
                    finalStr = finalStr.replaceAll("\\\\", "\\\\\\\\").
                            replaceAll("\\|", "\\\\|").
                            replaceAll("\\\\(.)", "$1");

                    lastSeparator = z + 1;
                    topAdd.add(finalStr);
                }
            }

            // Add the last element in the string
            if (data.length() >= lastSeparator) {
                finalStr = data.substring(lastSeparator);
                finalStr = finalStr.replaceAll("\\\\", "\\\\\\\\").
                        replaceAll("\\|", "\\\\|").
                        replaceAll("\\\\(.)", "$1");
                topAdd.add(finalStr);
            }
        }
        return topAdd;
    }

    /**
     * Reads the SOURCEFILTERWILDCARD org parameter stored under Const.UNO; returns null when
     * OrgCache throws.
     */
    public static String retrieveSourceFilterWildCardCode() {
        try {
            OrgCache config = OrgCache.getInstance();
            return config.getOrgParm(Const.UNO, "SOURCEFILTERWILDCARD");
        } catch (Exception e) {
            logger.error("Could not instansiate OrgCache");
        }
        return null;
    }

    /**
     * Joins elements with '|' and writes a null element as nothing, so [a, null, b] becomes "a||b"
     * and an empty list gives an empty string.
     */
    public static String convertFilterListElements(List<String> data) {

        StringBuffer sb = new StringBuffer();
        String element;
        for (int i = 0; i < data.size(); i++) {
            if (i > 0) {
                sb.append("|");
            }

            element = data.get(i);
            if (element != null) {
                sb.append(element);
            }
        }
        return sb.toString();
    }

    /**
     * Return the min/max values for a prompt filter based on the *available*
     * options (only if the filter would retrieve values for the filter prompt
     * presented to a user).
     *
     * @param input > list of "available input filter values"
     * @param pf prompt filter
     * @return
     */
    public static String[] getPromptListMinMaxValues(Collection<KeyValuePair<String>> input, PromptFilter pf) {

        // Calculate the truly min max values, don't rely on a presorted list
        if (null == input) {
            throw new IllegalArgumentException("input cannot be null");
        }
        if (null == pf) {
            throw new IllegalArgumentException("pf cannot be null");
        }

        // Each key is parsed by the prompt's native type, so values are compared as values rather
        // than as text. NUMERIC keys "10", "9" and "100" give min "9" and max "100", where text
        // order would give "10" and "9". DATE, TIMESTAMP and TIME keys try the other format before
        // giving up, and keys that still fail are skipped. The keys are returned as given, or null
        // when the input is empty or every key fails to parse.
        Comparable min = null;
        Comparable max = null;
        Comparable testVal = null;

        String mins = null;
        String maxs = null;

        for (KeyValuePair<String> v : input) {
            try {
                if ("NUMERIC".equals(pf.getNativeType())) {
                    testVal = new BigDecimal(v.getKey());
                } else if ("DATE".equals(pf.getNativeType())) {
                    try {
                        testVal = UtilString.dateValueOf(v.getKey());
                    } catch (Exception e) {
                        try {
                            testVal = UtilString.timestampValueOf(v.getKey());
                        } catch (Exception ai) {
                            throw e;
                        }
                    }
                } else if ("TIMESTAMP".equals(pf.getNativeType())) {
                    try {
                        testVal = UtilString.timestampValueOf(v.getKey());
                    } catch (Exception e) {
                        try {
                            testVal = UtilString.dateValueOf(v.getKey());
                        } catch (Exception ai) {
                            throw e;
                        }
                    }
                } else if ("TIME".equals(pf.getNativeType())) {
                    try {
                        testVal = UtilString.timeValueOf(v.getKey());
                    } catch (Exception e) {
                        try {
                            testVal = UtilString.timestampValueOf(v.getKey());
                        } catch (Exception ai) {
                            throw e;
                        }
                    }
                } else if ("TEXT".equals(pf.getNativeType())) {
                    try {
                        testVal = v.getKey().toString();
                    } catch (Exception e) {
                        try {
                            testVal = v.getKey().toString();
                        } catch (Exception ai) {
                            throw e;
                        }
                    }
                }
            } catch (Exception e) {
                // Swallowed with no logging
                continue;
            }

            if (min == null || testVal.compareTo(min) < 0) {
                min = testVal;
                mins = v.getKey();
            }
            if (max == null || testVal.compareTo(max) > 0) {
                max = testVal;
                maxs = v.getKey();
            }
        }

        if (null != mins && null != maxs) {
            return new String[]{mins, maxs};
        }
        return null;
    }

    /**
     * Gets the min/max value for a given filter
     *
     * @param rwb requires the loaders
     * @param filterId filter value
     * @param limit min/max value
     * @param ipOrg optional for list filters
     * @param ipPerson optional for list filters
     * @param userId optional for list filters
     * @return null if no value returned
     */
    public static String getMinMaxFilterValue(ReportWrapperBean rwb, Integer filterId, String limit,
            Integer ipOrg, Integer ipPerson, String userId) {
        // Report-level overload of the method below.
        return getMinMaxFilterValue(new ReportLevelFilterContext(rwb), filterId, limit, ipOrg, ipPerson, userId);
    }

    /**
     * Returns the MIN or MAX end of a filter that allows those options. Sliders answer from the
     * prompt's configured minimum and maximum, and any limit other than "MIN" or "MAX" gives null.
     * Cached dropdowns answer from their parsed option keys, and any limit other than "MIN" gives
     * the maximum. Option load errors, empty options and other display types give null.
     */
    public static String getMinMaxFilterValue(FilterContext context, Integer filterId, String limit,
            Integer ipOrg, Integer ipPerson, String userId) {
        // Get the filter editor settings
        if (!context.filterCanUseMinMaxOption(filterId)) {
            return null;
        }

        PromptFilter pf = context.getPromptFilter(filterId, new LanguageInfoImpl(null, false));

        if (pf.getDisplay() == PromptFilter.Display.NUMERIC_SLIDER) {
            if ("MIN".equals(limit)) {
                return pf.getMinimumValue().toString();
            }

            if ("MAX".equals(limit)) {
                return pf.getMaximumValue().toString();
            }
        } else if (pf.getDisplay() == PromptFilter.Display.CACHED_DROPDOWN || pf.getDisplay() == PromptFilter.Display.CACHED_QUERY_DROPDOWN) {
            // Load the available prompt filter options
            ArrayList<KeyValuePair<String>> options = null;

            try {
                options = MIReportProcess.getPromptFilterOptions(context, pf,
                        ipOrg, ipPerson, userId, false, false);
            } catch (ActionErrorsException ae) {
                logger.error("Error: " + ae, ae);
                return null;
            }

            if (options == null || options.size() == 0) {
                return null;
            }

            String[] minMax = getPromptListMinMaxValues(options, pf);
            if (null != minMax) {
                return ("MIN".equals(limit)) ? minMax[0] : minMax[1];
            }
        }
        return null;
    }

    /**
     * Removes the report's cached filter rows with their values and its FILTERREFRESH schedules.
     * After an internal commit, it drops the cache entries of the affected filter ids. The HashMap
     * collapses duplicate ids, and rows with a null or Const.ZERO filter id are not cleared from
     * the cache. Errors come back as error.process.save.
     */
    public static ActionErrors deleteCachedFiltersForReport(DBAction act, Integer reportId) {
        ActionErrors returnErrors = null;
        String methodName = "deleteCachedFiltersForReport()";
        boolean isExternal = (act != null);
        logger.debug("Entering " + methodName);
        try {
            // delete the filter values and the filter prompts (if there are any)
            if (!isExternal) {
                act = new DBAction();
            }

            CachedFilterManager cm = new CachedFilterManager();
            CachedFilterValueManager cfvm = new CachedFilterValueManager();
            TaskScheduleManager tsman = new TaskScheduleManager();
            ArrayList<CachedFilterBean> cachedF = cm.selectCachedFiltersForReport(act, reportId);
            HashMap<Integer, Integer> clearIds = new HashMap<Integer, Integer>();
            // Clear Cached Filters
            for (CachedFilterBean object : cachedF) {
                cm.deleteCachedFilters(act, object.getCachedFilterId());
                cfvm.deleteCachedFilterValues(act, object.getCachedFilterId());
                if (object.getFilterId() != null && !Const.ZERO.equals(object.getFilterId())) {
                    clearIds.put(object.getFilterId(), object.getFilterId());
                }
            }

            // Find filter schedules
            ArrayList<TaskScheduleBean> filterSched = (ArrayList) tsman.selectTaskSchedules(act, "FILTERREFRESH", "REPORTID", reportId);
            // Schedules are found by report id, so those of filters with no cached filter row are
            // removed too.
            for (TaskScheduleBean object : filterSched) {
                tsman.deleteTaskSchedule(act, object);
            }

            if (!isExternal) {
                act.commit();
            }

            // clear cache
            CachedFilterCache cache = CachedFilterCache.getInstance();
            for (Integer id : clearIds.keySet()) {
                cache.removeCachedFilter(id, true);
            }
        } catch (Exception e) {
            logger.error("Error: " + e);
            e.printStackTrace();
            returnErrors = new ActionErrors();
            ActionError error = new ActionError("error.process.save");
            returnErrors.add(ActionErrors.GLOBAL_MESSAGE, error);
            return returnErrors;
        } finally {
            try {
                if (!isExternal) {
                    if (act != null) {
                        act.disconnect();
                    }
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }
        logger.debug(methodName + " completed successfully");
        return returnErrors;
    }

    ///////////////////////////////////////
    // Advanced report filtering 
    ///////////////////////////////////////
    /**
     * Load list of available report filters, this method provides access to the
     * filter list for linked/sub queries and reports
     *
     * @param act
     * @param reportId the report to load filters for
     * @return
     */
    public static ArrayList<ReportFilterBean> loadReportFilters(DBAction act, Integer reportId)
            throws ActionErrorsException {
        // Collects the filters of the report and of each SUBQUERY child report in one list. putAll
        // means a child filter under the same key as an earlier one replaces it, and the order
        // follows the map's values.
        String methodName = "loadReportFilters()";
        boolean isExternal = act != null;
        logger.debug("Entering " + methodName);
        try {
            if (!isExternal) {
                act = new DBAction();
            }

            ReportAssociateManager assman = new ReportAssociateManager();
            ReportFilterManager rfman = new ReportFilterManager();
            Map mp = rfman.selectFilterMap(act, reportId);
            for (ReportAssociateBean ass : assman.selectReportAssociates(act, reportId)) {
                if ("SUBQUERY".equals(ass.getRltshpTypeCode())) {
                    mp.putAll(rfman.selectFilterMap(act, ass.getChildReportId()));
                }
            }

            return new ArrayList<ReportFilterBean>(mp.values());
        } catch (Exception e) {
            logger.error("Error: " + e, e);
            throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"), e);
        } finally {
            try {
                if (!isExternal) {
                    if (act != null) {
                        act.disconnect();
                    }
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }
    }

    /**
     * Load list of available view level filter groups, this method provides
     * access to the filter list for linked/sub queries and reports
     *
     * @param act
     * @param reportId the report to load filters for
     * @return
     */
    public static List<ReportViewLevelFilterGroupBean> loadReportViewLevelFilterGroups(DBAction act,
            Integer reportId) throws ActionErrorsException {
        // Collects the view-level filter groups of the report, then those of each SUBQUERY child;
        // the groups are appended, so none is replaced.
        String methodName = "loadReportViewLevelFilterGroups()";
        boolean isExternal = (act != null);
        logger.debug("Entering " + methodName);
        try {
            if (!isExternal) {
                act = new DBAction();
            }

            ReportAssociateManager assman = new ReportAssociateManager();
            ReportViewLevelFilterGroupDataSource ds = new ReportViewLevelFilterGroupDataSource();

            List<ReportViewLevelFilterGroupBean> groups = new ArrayList();
            groups.addAll(ds.getGroups(act, reportId).values());

            for (ReportAssociateBean ass : assman.selectReportAssociates(act, reportId)) {
                if ("SUBQUERY".equals(ass.getRltshpTypeCode())) {
                    groups.addAll(ds.getGroups(act, ass.getChildReportId()).values());
                }
            }
            return groups;
        } catch (Exception e) {
            logger.error("Error: " + e, e);
            throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"), e);
        } finally {
            try {
                if (!isExternal) {
                    if (act != null) {
                        act.disconnect();
                    }
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }
    }

    /**
     * Tells whether the first '%' in the text starts a two-hex-digit escape. "a%2Fb" gives true;
     * "50%" gives false because two characters do not follow it, and "%zz" gives false.
     */
    private static boolean hasUrlEncodedEscape(String data) {
        // Simple test..
        if (data.contains("%") && data.indexOf("%") < data.length() - 2) {
            String vs = data.substring(data.indexOf("%") + 1, data.indexOf("%") + 3);
            if (vs.matches("[0-9A-Fa-f]+")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resolves the list of parent keys for a filter id Filters can either have
     * a parent filter or have a chain of access filters that the filter may be
     * dependent on
     *
     * @param rwb
     * @param filterId
     * @return ArrayList of parent keys for the filters
     */
    private static ArrayList<Object> getParentFilterOrAccessKeys(ReportWrapperBean rwb, Integer filterId) {
        // Returns the keys this filter depends on, first match wins. A PARENTFILTER prompt filter
        // gives [its id]. Otherwise, a template restricted by source filters gives all the
        // report's access codes. Otherwise, a PARENTACCESSFILTER code with a matching template
        // gives [that code]. Null means no parent; an access code with no template is logged and
        // also gives null.
        ReportFormatBean formatPf = rwb.getFormatForFilter(filterId, "PARENTFILTER");
        // Check if this filter has a parent
        if (formatPf != null) {
            ReportFilterBean p = rwb.getPromptFilter(formatPf.getFormatValue());
            if (p != null) {
                ArrayList<Object> pKeys = new ArrayList<Object>();
                pKeys.add(p.getFilterId());
                return pKeys;
            }
        }
        ReportFormatBean format = null;
        ReportFieldTemplateBean fl = rwb.getTemplateForFilter(filterId);
        if (fl.getRestrictBySourceFilter() != null && fl.getRestrictBySourceFilter()) {
            // See if there is an access filter
            List<String> q = MIReportProcess.parseAccessFilterList(rwb.getReportHeader().getAccessFilterCode());
            if (q != null && q.size() > 0) {
                ArrayList<Object> accessKeys = new ArrayList<Object>();
                accessKeys.addAll(q);
                return accessKeys;
            }
        }
        // check for an access code
        format = rwb.getFormatForFilter(filterId, "PARENTACCESSFILTER");
        if (format != null
                && format.getFormatCode() != null
                && format.getFormatCode().trim().length() > 0) {
            for (ReportFieldTemplateBean template : rwb.getReportFieldTemplates().values()) {
                if (format.getFormatCode().equals(template.getAccessFilterCode())) {
                    ArrayList<Object> accessKeys = new ArrayList<Object>();
                    accessKeys.add(format.getFormatCode());
                    return accessKeys;
                }
            }
            logger.warn("No column found with access filter " + format.getFormatCode());
        }
        return null;
    }

    /**
     * Checks to see if the source filter is dependent on the parent
     *
     * @param rwb main report
     * @param filterId target filterid
     * @param data source filter/parent filter/null
     * @return true if the filter is a dependent parent
     */
    public static boolean checkFilterDependencyHierarchy(ReportWrapperBean rwb, Integer filterId, Object data) {
        // Tells whether data, a parent filter id or an access code, lies on the field hierarchy of
        // the filter's column. Templates link downward through childFieldTemplateId, so a reverse
        // map is built to climb from the filter's template to the top, and the chain is then
        // walked down. For Country to State to City with the filter on City, all three are
        // collected and an access code on Country counts as dependent.
        ReportFieldTemplateBean filterField;

        // map each child field template to its parent
        Map<Integer, Integer> relatedFields = new HashMap<Integer, Integer>();
        Map<Integer, ReportFieldTemplateBean> allFields = rwb.getReportFieldTemplates();
        for (ReportFieldTemplateBean r : allFields.values()) {
            // A template with no child, or with Const.ZERO as child, is not part of a hierarchy
            // link.
            if (r.getChildFieldTemplateId() == null || Const.ZERO.equals(r.getChildFieldTemplateId())) {
                continue;
            }
            relatedFields.put(r.getChildFieldTemplateId(), r.getFieldTemplateId());
        }

        Integer fid = rwb.getTemplateForFilter(filterId).getFieldTemplateId();

        // Climbs to the top ancestor: City maps to State, State to Country, and Country has no
        // parent.
        while (relatedFields.get(fid) != null) {
            fid = relatedFields.get(fid);
        }

        // Walk from the top parent down through the children
        Map<Integer, ReportFieldTemplateBean> hier = new HashMap<Integer, ReportFieldTemplateBean>();
        filterField = rwb.getReportFieldTemplates().get(fid);

        // Walks down from the top through childFieldTemplateId until a child is not among the
        // report's templates.
        while (filterField != null) {
            hier.put(filterField.getFieldTemplateId(), filterField);
            filterField = rwb.getReportFieldTemplates().get(filterField.getChildFieldTemplateId());
        }

        return dependsOnFieldTemplate(rwb, hier, data);
    }

    /**
     * Checks to see if the current parent data is dependent on a column field
     *
     * @param rwb main report wrapper
     * @param map templates of the field hierarchy
     * @param parentKey source filter or parent filter id
     * @return true if the key is dependent on the template
     */
    private static boolean dependsOnFieldTemplate(ReportWrapperBean rwb,
            Map<Integer, ReportFieldTemplateBean> map, Object parentKey) {
        // An Integer key is a filter. It is dependent when its own template is in the hierarchy;
        // otherwise its parents are checked recursively through getParentFilterOrAccessKeys. A
        // String key is an access code and is dependent only when its template is in the
        // hierarchy. Any other key, null included, is not dependent.
        if (parentKey instanceof Integer) {
            // Located parent filter chain adds multiple parents
            Integer filterId = (Integer) parentKey;
            ReportFilterBean parentFilter;
            parentFilter = rwb.getFilterBean(filterId);
            if (parentFilter == null) {
                return false;
            }
            if (map.containsKey(parentFilter.getFieldTemplateId())) {
                return true; // Simply check the parent field appears in the map
            }

            // check the parents of the parent filter
            ArrayList<Object> pKeys = getParentFilterOrAccessKeys(rwb, filterId);
            if (pKeys != null) {
                for (Object pK : pKeys) {
                    if (dependsOnFieldTemplate(rwb, map, pK)) {
                        return true;
                    }
                }
            }
        } else if (parentKey instanceof String) {
            // Its a source filter, this is the easy case
            String parentField = (String) parentKey;
            ReportFieldTemplateBean parentTemplate = null;
            for (ReportFieldTemplateBean template : rwb.getReportFieldTemplates().values()) {
                if (parentField.equals(template.getAccessFilterCode())) {
                    parentTemplate = template;
                    break;
                }
            }
            if (parentTemplate == null) {
                return false;
            }

            // If the parent template appears in the list then its dependent
            if (map.containsKey(parentTemplate.getFieldTemplateId())) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Checks whether the source filters of the given type contain the wild
     * card code
     *
     * @param filters source filters
     * @param fil source filter type
     * @return true if it contains wildcard, else false.
     */
    public static boolean containsWildCard(List<ReportSourceFilterBean> filters, String fil) {
        // True only when a row of the given type has the wildcard as its reference id; with no
        // wildcard configured it is always false.
        String wildCard = retrieveSourceFilterWildCardCode();
        if (wildCard == null) {
            return false;
        }

        ReportSourceFilterBean filter = null;
        for (int i = 0; i < filters.size(); i++) {
            filter = filters.get(i);
            if (fil.equals(filter.getInternalRefType())) {
                if (wildCard.equals(filter.getInternalRefId())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * If the source filters contain the wild card code, returns a list holding
     * only the wild card filter, otherwise returns the given list
     *
     * @param data source filters
     * @return source filters
     */
    public static ArrayList<ReportSourceFilterBean> checkWildCard(ArrayList<ReportSourceFilterBean> data) {
        // Returns a one-element list with the first row whose reference id is the wildcard,
        // whatever its type. Otherwise, or when no wildcard is configured, the same list object is
        // returned.
        String wildCard = retrieveSourceFilterWildCardCode();
        if (wildCard == null) {
            return data;
        }

        ReportSourceFilterBean filter = null;
        for (int i = 0; i < data.size(); i++) {
            filter = data.get(i);
            /*
             * Short Circuit: return only the wild card filter.
             */
            if (wildCard.equals(filter.getInternalRefId())) {
                ArrayList<ReportSourceFilterBean> el = new ArrayList<ReportSourceFilterBean>();
                el.add(filter);
                return el;
            }
        }
        return data;
    }

    /**
     * Drops selected values of dropdown prompts that are no longer among the user's options. List
     * prompts lose the missing elements, and single prompts have value one or two set to null.
     * Matching uses equals against option values, so case and formatting must agree exactly.
     */
    public static void checkFilterValues(ReportWrapperBean rwb, SessionBean session) throws ActionErrorsException {
        // Makes sure the filter values still match...
        List<PromptFilter> l = MIReportProcess.getPromptFilters(rwb, session);
        ReportFilterBean rfb;
        List<UserSelectionOption> l2 = null;
        PromptFilter pf;
        String val;
        boolean check = false;
        List<String> elm;

        for (int i = 0; i < l.size(); i++) {
            pf = l.get(i);
            if (!pf.isDropdownList()) {
                continue;
            }
            rfb = rwb.getPromptFilter(pf.getFilterId());
            l2 = MIReportProcess.getPromptFilterUserOptions(rwb, pf, session, true, true);

            if (pf.isList()) {
                elm = rfb.getListElements();

                // Iterating from the end keeps the indexes of unchecked elements valid while
                // removing.
                for (int k = elm.size() - 1; k >= 0; k--) {
                    val = elm.get(k);
                    check = false;
                    for (UserSelectionOption o : l2) {
                        if (val.equals(o.getValue())) {
                            check = true;
                            break;
                        }
                    }
                    if (!check) {
                        elm.remove(k);
                    }
                }
                rfb.setListElements(elm);
            } else {
                // check for null
                val = rfb.getValueDataOne();
                // Blank values are left as they are; value two gets the same check.
                if (val != null && val.trim().length() > 0) {
                    check = false;
                    for (UserSelectionOption o : l2) {
                        if (val.equals(o.getValue())) {
                            check = true;
                            break;
                        }
                    }
                    if (!check) {
                        rfb.setValueDataOne(null);
                    }
                }

                val = rfb.getValueDataTwo();
                if (val != null && val.trim().length() > 0) {
                    check = false;
                    for (UserSelectionOption o : l2) {
                        if (val.equals(o.getValue())) {
                            check = true;
                            break;
                        }
                    }
                    if (!check) {
                        rfb.setValueDataTwo(null);
                    }
                }
            }
        }
    }

    /**
     * Loads the filters of one view-level filter group keyed by id; errors become
     * error.process.loadorsave.
     */
    public static Map<Integer, ReportFilterBean> loadViewLevelFilterGroupFilters(DBAction act,
            ReportViewLevelFilterGroupBean filterGroup) throws ActionErrorsException {
        String methodName = "loadViewLevelFilterGroupFilters()";
        boolean isExternal = act != null;
        logger.debug("Entering " + methodName);
        try {
            if (!isExternal) {
                act = new DBAction();
            }
            ReportFilterManager rfman = new ReportFilterManager();
            Map<Integer, ReportFilterBean> srcFilters;
            srcFilters = rfman.selectViewLevelFilters(act, filterGroup);

            return srcFilters;
        } catch (Exception e) {
            logger.error("Error: " + e, e);
            throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.loadorsave"));
        } finally {
            try {
                if (!isExternal) {
                    if (act != null) {
                        act.disconnect();
                    }
                }
            } catch (Exception e) {
                logger.error(e, e);
            }
        }
    }

    /**
     * Acts only when the default calendar is not Gregorian. It parses a yyyy-MM-dd value with the
     * default-locale formatter and writes it back with an English-locale one, which uses the
     * Gregorian calendar. On Gregorian systems, or for null, blank or unparsable text, the value
     * is returned as given.
     */
    private static String normaliseDateString(String value) {
        // If the base calendar is not a gregorian calendar then ensure that the
        // logic provides dates in a parsable format
        if (value != null && !value.trim().isEmpty() &&
                !Calendar.getInstance().getClass().equals(GregorianCalendar.class)) {
            try {
                Date d = new SimpleDateFormat("yyyy-MM-dd").parse(value);
                value = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(d);
            } catch (ParseException pe) {
                // nothing performed
            }
        }
        return value;
    }

    /**
     * Same as the date form with a seconds pattern. Any fraction after the last '.' is copied back
     * unchanged, since the pattern does not carry it, so a value ending in .5 keeps .5.
     */
    private static String normaliseTimestampString(String value) {
        // If the base calendar is not a gregorian calendar then ensure that the
        // logic provides dates in a parsable format
        if (value != null && !value.trim().isEmpty() &&
                !Calendar.getInstance().getClass().equals(GregorianCalendar.class)) {
            try {
                Date d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(value);
                int dot = value.lastIndexOf('.');
                value = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(d)
                        + (dot < 0 ? "" : value.substring(dot));
            } catch (ParseException pe) {
                // nothing performed
            }
        }
        return value;
    }

    /**
     * Builds the operator choices for a filter editor as value and label pairs. OLAP sources list
     * only OLAP operators. Third-party sources list their own operators when there are any, and
     * otherwise fall through to the generic ones. Generic operators need curFilter and come from
     * FilterEditorOperatorViewModel. When advanced is set and advanced operators exist, they
     * follow a header entry with an empty value and the localised advanced-filtering title between
     * dashes.
     */
    public static ArrayList<CustomValue<String>> getCustomValueOperations(ReportWrapperBean rwb,
            ReportFilterBean curFilter, ReportFieldTemplateBean fieldTemplate,
            SessionBean session, boolean advanced, boolean excludeNullChecks) {
        ArrayList<RefCodeUtilBean> filterBeansOperators;
        ArrayList<CustomValue<String>> valArray = new ArrayList<CustomValue<String>>();
        // Options for OLAP
        if (rwb.isOlapSource()) {
            // A failed operator lookup returns null rather than a partial list, so callers see
            // null as well as empty lists.
            try {
                filterBeansOperators = MIReportProcess.getOlapOperators(fieldTemplate);
            } catch (Exception e) {
                logger.error("Error: " + e, e);
                return null;
            }

            for (RefCodeUtilBean op : filterBeansOperators) {
                valArray.add(new CustomValue<String>(op.getValue2(), op.getValue3()));
            }
            return valArray;
        } // Options for third party tools
        else if (rwb.isThirdParty()) {
            try {
                filterBeansOperators = MIReportProcess.getThirdPartyFilterOperators(rwb, fieldTemplate);
                if (filterBeansOperators != null && filterBeansOperators.size() > 0) {
                    for (RefCodeUtilBean op : filterBeansOperators) {
                        valArray.add(new CustomValue<String>(op.getValue2(), op.getValue3()));
                    }
                    return valArray;
                }
            } catch (Exception e) {
                logger.error("Error: " + e, e);
                return null;
            }
        }

        // Generic methods for filters
        if (curFilter == null) {
            return valArray;
        }

        // Load the advanced ops, if allowed
        ReportWrapperBean rwb2 = rwb.getReportForFilter(curFilter.getFilterId());
        FilterOperators filterEditorOps = null;
        try {
            filterEditorOps = new FilterEditorOperatorViewModel(fieldTemplate, // 
                    curFilter, // Updated with current values
                    rwb.getSource().getSourceId(), // view source
                    rwb2.getSource().getSourceId(), // Current report source 
                    null, null, // Cached filter query + values
                    session, rwb.isStoredProcedure(), rwb.isThirdParty());

        } catch (Exception e) {
            logger.error("Error: " + e, e);
            return null;
        }
        // With excludeNullChecks set, ISNULL and ISNOTNULL are left out; every other standard
        // operator is listed.
        for (RefCodeUtilBean ops : filterEditorOps.getStandardOps()) {
            // Skip the null check operators when requested
            if (!excludeNullChecks || !("ISNULL".equals(ops.getValue2()) || "ISNOTNULL".equals(ops.getValue2()))) {
                valArray.add(new CustomValue<String>(ops.getValue2(), ops.getValue3()));
            }
        }

        // The header entry is only added when at least one advanced operator follows it.
        if (advanced && filterEditorOps.getAdvancedOps().size() > 0) {
            String title = UtilString.getResourceString("mi.text.advanced.filtering");
            valArray.add(new CustomValue<String>("", " - - " + title + " - - ", true));
            for (RefCodeUtilBean ops : filterEditorOps.getAdvancedOps()) {
                valArray.add(new CustomValue<String>(ops.getValue2(), ops.getValue3()));
            }
        }
        return valArray;
    }
} // end class ReportFilterProcess
