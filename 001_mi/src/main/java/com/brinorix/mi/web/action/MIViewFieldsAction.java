/*
 * Handles each request of the view-field editing screens of a report view. It reads the "action"
 * parameter, runs the one branch that changes the field templates and page state held in the
 * MIForm, and forwards to the mapping entry named by the resulting action string. A request first
 * has to pass a logon check and a transaction-token check, and most exits save a fresh token.
 * Changes build up in the form's template map, template hierarchies and view edit data. They are
 * written back through MIViewProcess calls such as saveViewFields, saveViewField and
 * saveFieldParameters. Private helpers choose the page to show after errors, build SYSDATE clauses
 * and grouped-value CASE expressions, and reset converted data types and formatters.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.EntityBean;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.custom.converter.WKTGeometryConverter;
import com.brinorix.mi.custom.format.DateFormatter;
import com.brinorix.mi.custom.format.NumericFormatter;
import com.brinorix.mi.custom.format.OrgRefCodeFormatter;
import com.brinorix.mi.custom.format.TextFormatter;
import com.brinorix.mi.custom.format.TimeFormatter;
import com.brinorix.mi.custom.format.TimestampFormatter;
import com.brinorix.mi.data.ReportConstraintBean;
import com.brinorix.mi.data.ReportFieldConverterBean;
import com.brinorix.mi.data.ReportFieldParameterBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ViewLevelFilterGroupBean;
import com.brinorix.mi.data.ViewLevelFilterTemplateBean;
import com.brinorix.mi.interfaces.CustomFormatter;
import com.brinorix.mi.interfaces.UserInputParameters;
import com.brinorix.mi.olap.OlapUtil;
import com.brinorix.mi.process.CSVViewProcess;
import com.brinorix.mi.process.GeoPackProcess;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.MIViewProcess;
import com.brinorix.mi.process.OLAPProcess;
import com.brinorix.mi.process.ReportFilterProcess;
import com.brinorix.mi.process.UserReportAccessCheckProcess;
import com.brinorix.mi.process.ViewLevelFiltersProcess;
import com.brinorix.mi.util.CalculatedFieldValidator;
import com.brinorix.mi.util.ConverterList;
import com.brinorix.mi.util.CustomFormatterList;
import com.brinorix.mi.util.CustomFunction;
import com.brinorix.mi.util.CustomFunctionList;
import com.brinorix.mi.util.ViewCache;
import com.brinorix.mi.util.ViewLevelFilterContext;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.pool.JDBCInfo;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.Const;
import com.brinorix.util.DateStr;
import com.brinorix.util.RefCodeList;
import com.brinorix.util.UtilArray;
import com.brinorix.util.UtilComparator;
import com.brinorix.util.UtilInteger;
import com.brinorix.util.UtilString;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Category;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.jgroups.util.UUID;
import org.olap4j.metadata.Member;

public final class MIViewFieldsAction extends Action {

    private static final String revisionId = "$Id: MIViewFieldsAction.java,v 1.137 2014/10/01 06:26:24 devuser Exp $";

    /**
     * Log4j category used for the entry and exit messages, the requested action, converted-type
     * resets and caught exceptions.
     */
    static Category logger = Category.getInstance(MIViewFieldsAction.class.getName());

    /**
     * Classifies a moveField request by the first moved field that changes category. An ordinary
     * field can go into a plain category or into a filter group, and a view-level filter field can
     * go into a plain category or into another filter group. The kind then decides, for every
     * field of the request, which filter templates and working filters are updated.
     */
    enum MoveKind { FIELD_CHANGE_CATEGORY, FIELD_INTO_FILTER_GROUP, VIEWLEVELFILTER_INTO_CATEGORY, VIEWLEVELFILTER_CHANGE_GROUP };
    
    /**
     * Process the specified HTTP request, and create the corresponding HTTP response (or forward to another web component that will create it). Return an
     * <code>ActionForward</code> instance describing where and how control should be forwarded, or <code>null</code> if the response has already been completed.
     * 
     * @param mapping The ActionMapping used to select this instance
     * @param form The ActionForm bean for this request (if any)
     * @param request The HTTP request we are processing
     * @param response The HTTP response we are creating
     * @throws IOException if an input/output error occurs
     * @throws ServletException if a servlet exception occurs
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException,
            ServletException {
        // Holds the errors of the most recent process call. The third-party check at the end adds
        // to this same object, so a branch that leaves it non-null without returning, such as
        // uploadGeoPack, carries those messages into that check.
        ActionErrors errors = null;
        HttpSession session = request.getSession();

        logger.info("MIViewFieldsAction entered");

        MIForm miForm = (MIForm) form;
        // The session bean is normally stored under "SessionData". When it is missing, an empty
        // one is used so that the logon check below receives a non-null bean and decides the
        // outcome itself.
        SessionBean sessionBean = (SessionBean) session.getAttribute("SessionData");

        if (sessionBean == null) {
            sessionBean = new SessionBean();
        }

        // A non-null result is a forward path returned by the logon check for the MIREPORT
        // function. The request stops there with the session bean's errors saved and without any
        // token handling.
        String loginForward = AuthUtil.checkLogonFunction(sessionBean, request, "MIREPORT");
        if (loginForward != null) {
            saveErrors(request, sessionBean.getErrors());
            return new ActionForward(loginForward, false);
        }

        // check if user has selected transaction end/restart button (or refreshed the screen)
        if (!isTokenValid(request)) {
            // A failed token check rejects a resubmitted form with error.transaction.token. The
            // old token is cleared and a new one saved so that the next genuine submit passes, and
            // the input page is shown again with the SQL error flag off.
            ActionErrors initMapErrors = new ActionErrors();
            initMapErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.transaction.token"));
            saveErrors(request, initMapErrors);
            resetToken(request);
            saveToken(request);
            miForm.setSqlError(false);
            return new ActionForward(mapping.getInput());
        }

        // Every branch below compares this value with equals, so the parameter must be present.
        // Branches then overwrite it, and its final value becomes the forward name.
        String action = request.getParameter("action");
        logger.debug("==> Requested action: " + action);

        // The form's current field template is captured before any branch runs. The OLAP format
        // branches and the close branch keep working on this object even after the form's rftb has
        // been replaced or cleared, and close reuses the variable for each multi-edited field.
        ReportFieldTemplateBean rftb = miForm.getRftb();

        // Page 2 is the access page, as set by the "access" action. A browser sends nothing for an
        // unticked checkbox and form population leaves the old value in place, so each missing
        // permission parameter is turned into FALSE here. restrictBySourceFilter is left alone for
        // view-level filter templates.
        if (miForm.getPage() == 2) {
            if (request.getParameter("rftb.displayPermitted") == null) {
                rftb.setDisplayPermitted(Boolean.FALSE);
            }
            if (request.getParameter("rftb.groupingPermitted") == null) {
                rftb.setGroupingPermitted(Boolean.FALSE);
            }
            if (request.getParameter("rftb.sortPermitted") == null) {
                rftb.setSortPermitted(Boolean.FALSE);
            }
            if (request.getParameter("rftb.calculationPermitted") == null) {
                rftb.setCalculationPermitted(Boolean.FALSE);
            }
            if (request.getParameter("rftb.drillAnywherePermitted") == null) {
                rftb.setDrillAnywherePermitted(Boolean.FALSE);
            }
            if (request.getParameter("rftb.restrictBySourceFilter") == null && !ViewLevelFilterTemplateBean.isViewLevelFilterTemplate(rftb)) {
                rftb.setRestrictBySourceFilter(Boolean.FALSE);
            }
            if (request.getParameter("rftb.allowUserEntryFilterSuggestions") == null) {
                rftb.setAllowUserEntryFilterSuggestions(Boolean.FALSE);
            }
        }

        // The same unticked-checkbox rule applies to the row selection. It also applies to the
        // filter group source filter, but only when the filter group access tab was posted, so a
        // stale value from another tab is not cleared by mistake.
        if (request.getParameter("chk") == null) {
            miForm.setChk(null);
        }
        if (request.getParameter("filtergroupaccesstab") != null && request.getParameter("filterGroupSourceFilter") == null) {
            miForm.setFilterGroupSourceFilter(null);
        }
        // The SQL error flag is reset on every request that gets this far; testFormula sets it
        // again when a formula fails.
        miForm.setSqlError(false);

        if (action.equals("edit") || action.equals("editField")) {
            String columnKey = null;
            boolean multiEdit = false;
            boolean canMultiEdit = true;
            String[] chk = miForm.getChk();

            // "edit" works on the ticked rows. The first key becomes the column key, and more than
            // one ticked key switches to multi-edit. With nothing ticked, error.noselection is
            // shown and the field list is displayed again through the success forward.
            if (action.equals("edit")) {
                if (chk == null || chk.length == 0) {
                    ActionErrors editErrors = new ActionErrors();
                    editErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.noselection"));
                    saveErrors(request, editErrors);
                    saveToken(request);
                    return (mapping.findForward("success"));
                }
                columnKey = chk[0];
                if (chk.length > 1) {
                    multiEdit = true;
                }
            }
            else if (action.equals("editField")) {
                // "editField" edits a single field whose key arrives in subAction. The key is
                // wrapped into a one-element selection so that code reading chk later sees the
                // same shape as a single ticked row.
                columnKey = request.getParameter("subAction");
                chk = new String[1];
                chk[0] = columnKey;
                miForm.setChk(chk);
            }

            // Multi-edit and bulk-format flags left over from an earlier edit are cleared before
            // the mode of this edit is decided.
            miForm.setAllowBulkFormat(false);
            miForm.setMultiEdit(false);
            miForm.setMultiEditSameType(false);

            if (!multiEdit) {
                // The template map is keyed by field template id, so the column key has to parse
                // as an integer and name an existing field. A non-numeric key throws
                // NumberFormatException, and an unknown one leaves bean null for the duplicate
                // call.
                ReportFieldTemplateBean bean = miForm.getTemplateMap().get(new Integer(columnKey));

                miForm.setColumnKey(columnKey);
                miForm.setColumnKeys(null);

                // The form edits a duplicate. The field in the template map therefore stays as it
                // was until a save branch puts the edited copy back, and cancelling only has to
                // drop the copy.
                miForm.setRftb(bean.duplicate());

                // The geo pack relationship is loaded again only when none is cached or the cached
                // one has a different UUID. The geo pack itself is reloaded only when the
                // relationship points at another pack. Any failure is logged and the edit
                // continues without geo pack data.
                if (!UtilString.isNullOrEmpty(miForm.getRftb().getGeoPackFieldRelationshipUUID())) {
                    try {
                        if (miForm.getGpfrb() == null
                                || !miForm.getGpfrb().getGeoPackFieldRelationshipUUID().equals(miForm.getRftb().getGeoPackFieldRelationshipUUID())) {
                            miForm.setGpfrb(GeoPackProcess.loadGeoPackRelationship(null, miForm.getRftb().getFieldUUID()));
                        }
                        if ((miForm.getGpfrb() != null)
                                && (miForm.getGpb() == null || !miForm.getGpb().getPackUUID().equals(miForm.getGpfrb().getPackId()))) {
                            miForm.setGpb(GeoPackProcess.getGeoPack(null, miForm.getGpfrb().getPackId()));
                        }
                    } catch (Exception e) {
                        logger.error(e, e);
                    }
                }

                // An unattached field is reopened as a draft in the form's temporary category, and
                // any drill-down child link is removed.
                if ("UNATTACHED".equals(miForm.getRftb().getStatusCode())) {
                    miForm.getRftb().setStatusCode("DRAFT");
                    miForm.getRftb().setGroupCode(miForm.getTempCatCode());
                    miForm.getRftb().setChildFieldTemplateId(null);
                }

                try {
                    // The view edit data is told which original bean is being edited before the
                    // pages are prepared. If that fails, the request ends on the failure forward
                    // with error.process.
                    miForm.getViewEditData().beginEditField(miForm, bean);
                }
                catch (Exception e) {
                    ActionErrors initMapErrors = new ActionErrors();
                    initMapErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
                    saveErrors(request, initMapErrors);
                    saveToken(request);
                    return (mapping.findForward("failure"));
                }

                // The combined CALC type codes are split into a plain field type and a
                // relationship code. For example, CALCMEASURE becomes MEASURE with CALCFIELD, and
                // CALCFUNCTION becomes DIMENSION with CUSTOMFUNCTION, so the page choice below
                // handles them like other calculated fields.
                if ("CALCMEASURE".equals(miForm.getRftb().getFieldTypeCode())) {
                    miForm.getRftb().setFieldTypeCode("MEASURE");
                    miForm.getRftb().setRefRltshpTypeCode("CALCFIELD");
                }
                else if ("CALCDIMENSION".equals(miForm.getRftb().getFieldTypeCode())) {
                    miForm.getRftb().setFieldTypeCode("DIMENSION");
                    miForm.getRftb().setRefRltshpTypeCode("CALCFIELD");
                }
                else if ("CALCFUNCTION".equals(miForm.getRftb().getFieldTypeCode())) {
                    miForm.getRftb().setFieldTypeCode("DIMENSION");
                    miForm.getRftb().setRefRltshpTypeCode("CUSTOMFUNCTION");
                }

                // The relationship code picks the first page. Page 4 is used for calculated,
                // grouped-value, date hierarchy, custom function, SQL and view-level filter group
                // fields, page 8 for field parameters, and page 0 for every other field.
                if ("CALCFIELD".equals(miForm.getRftb().getRefRltshpTypeCode())) {
                    miForm.setPage(4); //CALCDEFINITION
                }
                else if ("GROUPEDVALUES".equals(miForm.getRftb().getRefRltshpTypeCode())) {
                    try {
                        // For grouped values, the stored expression is parsed back into column
                        // groups for the page. If it cannot be parsed, the groups are cleared and
                        // the page starts empty.
                        miForm.setColGroups(new CalculatedFieldValidator(miForm.getRftb().getValidationFunctionName(), null, miForm.getRvb()
                                .getSourceId()).validateGroupedColumn());
                    }
                    catch (Exception e) {
                        miForm.setColGroups(null);
                    }
                    miForm.setPage(4); //CALCDEFINITION
                }
                else if ("DATEHIERARCHY".equals(miForm.getRftb().getRefRltshpTypeCode())) {
                    miForm.setPage(4); //CALCDEFINITION
                }
                else if ("FIELDPARAMETER".equals(miForm.getRftb().getRefRltshpTypeCode())) {
                    miForm.setPage(8);
                }
                else if ("CUSTOMFUNCTION".equals(miForm.getRftb().getRefRltshpTypeCode())) {
                    miForm.setPage(4); //CALCDEFINITION
                    // A custom function is stored as name[arguments]. The outer pattern takes
                    // everything before the first '[' as the name and everything up to the final
                    // ']' as the argument list. If it does not match, the name stays null and no
                    // arguments are loaded.
                    Pattern pattern = Pattern.compile("^([^\\[]+)\\[(.*)\\]$");
                    Matcher matcher = pattern.matcher(miForm.getRftb().getValidationFunctionName());
                    HashMap<Integer, String> argValues = new HashMap<Integer, String>();
                    String fnName = null;
                    if (matcher.matches()) {
                        fnName = matcher.group(1);
                        String paramList = matcher.group(2);
                        // Each argument is written as {index|TYPE|value}, and the value may
                        // contain '{' or '}' escaped with a backslash. For example,
                        // "{2|VALUE|a\}b}" gives index 2 and "VALUE|a}b" once the escapes are
                        // removed. A SYSDATE argument keeps its inner pipes, as in
                        // "SYSDATE|+|3|DAYS", which editArgument splits later.
                        pattern = Pattern.compile("\\{(\\d+)\\|(COLUMN|VALUE|SYSDATE)\\|((\\\\[\\{\\}]|[^\\}])*)\\}");
                        matcher = pattern.matcher(paramList);
                        String argument = null;
                        String argType = null;
                        String argValue = null;
                        while (matcher.find()) {
                            Integer index = Integer.valueOf(matcher.group(1));
                            argType = matcher.group(2);
                            argValue = matcher.group(3);
                            argValue = argValue.replaceAll("\\\\\\{", "\\{");
                            argValue = argValue.replaceAll("\\\\\\}", "\\}");
                            argument = argType + "|" + argValue;
                            argValues.put(index, argument);
                        }
                    }
                    miForm.setArgValues(argValues);
                    miForm.setFnName(fnName);
                }
                else if ("SQL".equals(miForm.getRftb().getRefRltshpTypeCode())) {
                    miForm.setPage(4); //CALCDEFINITION
                }
                else if (ViewLevelFilterGroupBean.isViewLevelFilterGroupTemplate(miForm.getRftb())) {
                    miForm.setPage(4); // CALCDEFINITION
                }
                else {
                    miForm.setPage(0); //DEFINITION
                }

                // The additive choice starts at ADDITIVE and becomes SEMIADDITIVE when this field
                // has an AGGREGATION, SUM or AVERAGE column constraint. The map records each
                // constraint for the page: "AGGREGATION|<required>" maps to "true", and
                // "SUM|<related id>" or "AVERAGE|<related id>" maps to the required value.
                // FIELDCONSTRAINTS is set once any such required value is non-blank, and
                // MANDATEFIELD or MANDATEFILTER maps to its required value.
                miForm.setAdditiveRadio("ADDITIVE");
                Map<String, String> constraintMap = new HashMap<String, String>();
                for (ReportConstraintBean rcb : miForm.getConstraintList()) {
                    if ("COLUMN".equals(rcb.getConstraintEntityTypeCode()) && bean.getFieldTemplateId().equals(rcb.getConstraintEntityId())) {
                        if ("AGGREGATION".equals(rcb.getConstraintTypeCode())) {
                            miForm.setAdditiveRadio("SEMIADDITIVE");
                            constraintMap.put("AGGREGATION|" + rcb.getConstraintRequired(), "true");
                        }
                        else if ("SUM".equals(rcb.getConstraintTypeCode()) || "AVERAGE".equals(rcb.getConstraintTypeCode())) {
                            miForm.setAdditiveRadio("SEMIADDITIVE");
                            constraintMap.put(rcb.getConstraintTypeCode() + "|" + rcb.getRelatedEntityId(), rcb.getConstraintRequired());
                            if (rcb.getConstraintRequired() != null && rcb.getConstraintRequired().trim().length() > 0) {
                                constraintMap.put("FIELDCONSTRAINTS", "true");
                            }
                        }
                        else if ("MANDATEFIELD".equals(rcb.getConstraintTypeCode()) || "MANDATEFILTER".equals(rcb.getConstraintTypeCode())) {
                            constraintMap.put(rcb.getConstraintTypeCode(), rcb.getConstraintRequired());
                        }
                    }
                }
                miForm.setConstraintMap(constraintMap);

                // determine the current refType of the field
                miForm.setRefTypeRadio("EXISTING");

                // The drill-down option shows as on only when the field has a child template id
                // other than zero. The hierarchy action repeats the same test.
                if (miForm.getRftb().getChildFieldTemplateId() != null && !Const.ZERO.equals(miForm.getRftb().getChildFieldTemplateId())) {
                    miForm.setDrillRadio(true);
                }
                else {
                    miForm.setDrillRadio(false);
                }

                // get field group default filters
                errors = MIViewProcess.loadFilterGroupSourceFilters(miForm);
                if (errors != null) {
                    saveErrors(request, errors);
                    saveToken(request);
                    return (mapping.findForward("failure"));
                }

                // get field parameters
                errors = MIViewProcess.loadFieldParameters(miForm);
                if (errors != null) {
                    saveErrors(request, errors);
                    saveToken(request);
                    return (mapping.findForward("failure"));
                }

                // get field formatting converters
                errors = MIViewProcess.loadViewFieldConverters(miForm);
                if (errors != null) {
                    saveErrors(request, errors);
                    saveToken(request);
                    return (mapping.findForward("failure"));
                }

                // resolve an inconsistency between field datatype/converted datatype
                if (miForm.getFieldConverterList().size() == 0) {
                    String preferredType = MIReportProcess.getMatchingNativeTypeString(miForm.getRftb().getDataTypeCode());
                    String currentType = miForm.getRftb().getConvertedDataType();
                    if (currentType == null) {
                        currentType = "";
                    }
                    if (!currentType.equals(preferredType)) {
                        // text columns holding GIS data need the WKTGeometryConverter
                        if ((MIReportProcess.isText(miForm.getRftb().getDataTypeCode()) || "CLOB".equals(miForm.getRftb().getDataTypeCode()))
                                && currentType.startsWith("GIS")) {
                            ReportFieldConverterBean converter = new ReportFieldConverterBean();
                            converter.setViewId(miForm.getRvb().getViewId());
                            converter.setEntityTypeCode("REPORTFIELDTEMPLATE");
                            converter.setEntityId(miForm.getRftb().getFieldTemplateId());
                            converter.setConverterTypeCode("CONVERTER");
                            converter.setSequenceNumber(new Integer(1));
                            converter.setClassName(WKTGeometryConverter.class.getName());
                            miForm.getFieldConverterList().add(converter);
                            miForm.getFieldParameterMap().put(converter.getClassName() + "|TEXTFORMAT", miForm.getRftb().getFormatCode());
                            if (miForm.getRftb().getAssociatedFieldId() != null) {
                                miForm.getFieldParameterMap().put(converter.getClassName() + "|CACHEFIELD",
                                        miForm.getRftb().getAssociatedFieldId().toString());
                            }
                            miForm.getRftb().setConvertedDataType("GISGEOMETRY");
                        }
                        else {
                            // OLAP text members keep a converted datatype that matches their format code
                            if (!miForm.getRvsb().isOlapSource() || !"TEXT".equals(preferredType)
                                    || !currentType.equals(miForm.getRftb().getFormatCode())) {
                                // Any other mismatch is reset to the native type and logged. The
                                // one exception is when an OLAP source, a TEXT native type and a
                                // converted type equal to the format code all hold together.
                                logger.warn("Resetting converted datatype to " + preferredType);
                                miForm.getRftb().setConvertedDataType(preferredType);
                            }
                        }
                    }
                }

                // OLAP member values from an earlier edit are cleared first. A failed member
                // lookup ends the request on the failure forward with the lookup's own errors.
                miForm.setOlapFieldValues(null);
                if (miForm.getRvsb().isOlapSource()) {
                    // we display a limited number of distinct values for OLAP members of a text type
                    if ("TEXT".equals(lookupNativeType(miForm.getRftb().getDataTypeCode()))) {
                        try {
                            // The members come from the view's source and view name, with 5 passed
                            // as the last argument. Only each member's OlapUtil description is
                            // kept for the page.
                            ArrayList<Member> members = OLAPProcess.selectDimensionValues(null, miForm.getRvb().getSourceId(), miForm.getRvb()
                                    .getViewName(), miForm.getRftb(), 5);
                            ArrayList<String> memberDescriptions = new ArrayList<String>();
                            for (Member m : members) {
                                memberDescriptions.add(OlapUtil.getDescription(m));
                            }
                            miForm.setOlapFieldValues(memberDescriptions);
                        }
                        catch (ActionErrorsException e) {
                            saveErrors(request, e.getErrors());
                            saveToken(request);
                            return (mapping.findForward("failure"));
                        }
                    }
                    // only the GEOGRAPHY, DATE and TIMESTAMP format codes are kept for OLAP members
                    if (!("DATE".equals(miForm.getRftb().getFormatCode()) || "TIMESTAMP".equals(miForm.getRftb().getFormatCode()) || "GEOGRAPHY"
                            .equals(miForm.getRftb().getFormatCode()))) {
                        // The format code is cleared to an empty string, not to null.
                        miForm.getRftb().setFormatCode("");
                    }
                }
            }

            else if (canMultiEdit) {
                // canMultiEdit is never set to false, so this branch handles every selection of
                // more than one row.
                String dataType = null;
                String groupCode = null;
                boolean canMultiEditSameType = true;
                boolean canMultiEditSameGroup = true;

                // Each selected field is compared with the one before it. A different data type
                // clears the same-type flag, and a different group clears the same-group flag. For
                // example, VARCHAR, VARCHAR and INTEGER in one group give same-group true and
                // same-type false.
                for (int i = 0; i < chk.length; i++) {
                    columnKey = chk[i];
                    ReportFieldTemplateBean bean = miForm.getTemplateMap().get(new Integer(columnKey));

                    if (dataType != null && !dataType.equals(bean.getDataTypeCode())) {
                        canMultiEditSameType = false;
                    }

                    if (groupCode != null && !groupCode.equals(bean.getGroupCode())) {
                        canMultiEditSameGroup = false;
                    }

                    dataType = bean.getDataTypeCode();
                    groupCode = bean.getGroupCode();
                }

                // Fields from different categories cannot be edited together. The request returns
                // to the field list with error.reports.view.multiselect.group, and nothing is put
                // into edit.
                if (!canMultiEditSameGroup) {
                    ActionErrors editErrors = new ActionErrors();
                    editErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.view.multiselect.group"));
                    saveErrors(request, editErrors);
                    saveToken(request);
                    return (mapping.findForward("success"));
                }

                miForm.setMultiEdit(true);
                miForm.setMultiEditSameType(canMultiEditSameType);

                // After the loop, the column key is the last ticked key, so a duplicate of that
                // field stands in for the whole selection. All keys go into columnKeys so that
                // close can apply the shared changes to each of them.
                ReportFieldTemplateBean bean = miForm.getTemplateMap().get(new Integer(columnKey));
                miForm.setColumnKey(columnKey);
                miForm.setColumnKeys(chk);

                miForm.setRftb(bean.duplicate());
                miForm.setPage(0); //DEFINITION
                // Format parameters are not loaded in multi-edit, so any map left over from a
                // single-field edit is cleared.
                miForm.setFormatParameterMap(null);
            }

            // A field without a status is shown as OPEN. The form is then marked as editing, and
            // any half-edited converter is dropped.
            if (miForm.getRftb().getStatusCode() == null) {
                miForm.getRftb().setStatusCode("OPEN");
            }
            miForm.setInEdit(true);
            miForm.setRfcb(null);
            action = "success";
        }

        else if (action.equals("insertField") || action.equals("addcalc") || action.equals("addparam") || action.equals("addFilter")) {
            // subAction holds one ';'-separated token per dropped field. A token with four or more
            // pipes reads column|parent sub view id|category|order|mode, as in
            // "AMOUNT|12|SALES|5|filter". A token with exactly three pipes reads
            // column|category|order and ignores the text after the last pipe.
            StringTokenizer st = new StringTokenizer(miForm.getSubAction(), ";");
            // minOrder and maxOrder track the lowest and highest target order over all tokens, so
            // existing fields can be moved out of the way afterwards. catCode ends up as the
            // category of the last token, and only that category is reordered.
            int minOrder = Integer.MAX_VALUE;
            int maxOrder = Integer.MIN_VALUE;
            ArrayList<ReportFieldTemplateBean> newFieldList = new ArrayList<ReportFieldTemplateBean>();
            String catCode = null;
            boolean calcFound = false;
            List<ReportFieldParameterBean> formatParamList = new ArrayList<ReportFieldParameterBean>();

            while (st.hasMoreTokens()) {
                String token = st.nextToken();

                int firstIndex = token.indexOf("|");
                int secondIndex = token.indexOf("|", firstIndex + 1);
                int thirdIndex = token.indexOf("|", secondIndex + 1);
                int fourthIndex = token.indexOf("|", thirdIndex + 1);

                ArrayList<ReportFieldTemplateBean> afl = miForm.getAvailableFields();

                String columnName = null;
                String parentColumnName = null;
                String columnOrder = null;
                String filterOptionalMode = null;

                if (fourthIndex != -1) {
                    //includes parent column name, category, and if add optional filter
                    columnName = token.substring(0, firstIndex);
                    parentColumnName = token.substring(firstIndex + 1, secondIndex);
                    catCode = token.substring(secondIndex + 1, thirdIndex);
                    columnOrder = token.substring(thirdIndex + 1, fourthIndex);
                    filterOptionalMode = token.substring(fourthIndex + 1);
                }
                else {
                    //doesnt include parent column name
                    columnName = token.substring(0, firstIndex);
                    catCode = token.substring(firstIndex + 1, secondIndex);
                    columnOrder = token.substring(secondIndex + 1, thirdIndex);
                }

                ReportFieldTemplateBean newRftb = null;
                int intColumnValue = Integer.parseInt(columnOrder);
                if (intColumnValue < minOrder) {
                    minOrder = intColumnValue;
                }
                if (intColumnValue > maxOrder) {
                    maxOrder = intColumnValue;
                }
                // fetch the rftb copy for this column from available fields, matching the parent view as well so that
                // fields of the same name from different sub views are not mixed up
                boolean getOptionalFilter = "filter".equals(filterOptionalMode);
                for (Iterator<ReportFieldTemplateBean> i = afl.iterator(); i.hasNext();) {
                    ReportFieldTemplateBean r = i.next();
                    if (r.getColumnName().equals(columnName)) {
                        if (parentColumnName != null && parentColumnName.trim().length() != 0) {
                            if (r.getSubViewId() != null && r.getSubViewId().toString().equals(parentColumnName)) {
                                if (!getOptionalFilter || "OPTIONALFILTER".equals(r.getRefRltshpTypeCode())) {
                                    newRftb = r.duplicate();
                                    calcFound = true;
                                    break;
                                }
                            }
                        }
                        else {
                            if ((r.getSubViewId() == null) || Const.ZERO.equals(r.getSubViewId())) {
                                if (!getOptionalFilter || "OPTIONALFILTER".equals(r.getRefRltshpTypeCode())) {
                                    newRftb = r.duplicate();
                                    calcFound = true;
                                    break;
                                }
                            }
                        }
                    }
                }

                // When no available field matched, such as for the formula builder and parameter
                // entries, a blank template is filled in by the branches below.
                if (newRftb == null) {
                    newRftb = new ReportFieldTemplateBean();
                }
                newRftb.setStatusCode("OPEN");

                miForm.setPage(0); //DEFINITION

                ViewLevelFilterTemplateBean filterTemplate = null;

                if (action.equals("addFilter")) {
                    // if the field is added as filter, we can currently not support types BLOB or CLOB
                    ActionErrors filterFieldErrors = validateFilterable(newRftb);
                    // A binary or CLOB field stops the whole request at once, so later tokens and
                    // the saves below are skipped. Otherwise the template is wrapped as a
                    // view-level filter template and set up, and it is registered once its id and
                    // category are set.
                    if (filterFieldErrors != null) {
                        saveErrors(request, filterFieldErrors);
                        saveToken(request);
                        return (mapping.findForward("success"));
                    }
                    else {
                        filterTemplate = new ViewLevelFilterTemplateBean(newRftb);
                        filterTemplate.setup();
                    }
                }

                // Field parameters get fixed permissions, a DECIMAL type and the name Parameter,
                // and open on page 8. The group code set here is replaced by the token's category
                // further down, as it is for every new field.
                if (action.equals("addparam")) {
                    // set required parameter attributes
                    newRftb.setDisplayPermitted(Boolean.TRUE);
                    newRftb.setSortPermitted(Boolean.FALSE);
                    newRftb.setCalculationPermitted(Boolean.TRUE);
                    newRftb.setGroupingPermitted(Boolean.FALSE);
                    newRftb.setStatusCode("OPEN");
                    newRftb.setDecimalCount(new Integer(2));
                    newRftb.setGroupCode(miForm.getTempCatCode());
                    newRftb.setAccessCode("GLOBAL");

                    String fieldName = "Parameter";
                    newRftb.setColumnName(fieldName);
                    newRftb.setShortDescription(fieldName);
                    newRftb.setLongDescription(fieldName);
                    newRftb.setDataTypeCode("DECIMAL");
                    newRftb.setFieldTypeCode("PARAMETER");
                    newRftb.setRefRltshpTypeCode("FIELDPARAMETER");

                    miForm.setColumnKey(null);

                    // go to field parameter definition page
                    miForm.setArgIndex(-1);
                    miForm.setArgValues(null);
                    miForm.setPage(8); //FIELDPARAMETERDEFINITION
                    miForm.setInEdit(true);
                }

                else if (action.equals("addcalc")) {
                    // set required calculated field attributes
                    newRftb.setDisplayPermitted(Boolean.TRUE);
                    // Calculated fields start as DRAFT and open on page 4. The prefix of the
                    // column name then chooses the kind of calculation and its descriptions.
                    newRftb.setSortPermitted(Boolean.TRUE);
                    newRftb.setCalculationPermitted(Boolean.FALSE);
                    newRftb.setGroupingPermitted(Boolean.FALSE);
                    newRftb.setStatusCode("DRAFT");
                    newRftb.setDecimalCount(new Integer(2));
                    newRftb.setGroupCode(miForm.getTempCatCode());
                    newRftb.setAccessCode("GLOBAL");

                    // The prefixes are tested with indexOf(...) == 0, so
                    // formulaBuilderDimensionGroup has to be tested before
                    // formulaBuilderDimension, which is a prefix of it. In the other order,
                    // grouped-value requests would be built as plain formula dimensions.
                    if (columnName.indexOf("formulaBuilderDimensionGroup") == 0) {
                        String fieldName = "FormulaBuilderDimensionGroup";
                        newRftb.setColumnName(fieldName);
                        newRftb.setShortDescription("Grouped Values");
                        newRftb.setLongDescription("Grouped Values");
                        newRftb.setFieldTypeCode("DIMENSION");
                        newRftb.setRefRltshpTypeCode("GROUPEDVALUES");
                        newRftb.setDataTypeCode("VARCHAR");
                        newRftb.setConvertedDataType("TEXT");
                    }

                    else if (columnName.indexOf("formulaBuilderMetric") == 0) {
                        String fieldName = "FormulaBuilderMetric";
                        newRftb.setColumnName(fieldName);
                        newRftb.setShortDescription("Formula Builder Metric");
                        newRftb.setLongDescription("Formula Builder Metric");
                        newRftb.setFieldTypeCode("MEASURE");
                        newRftb.setRefRltshpTypeCode("CALCFIELD");
                    }

                    else if (columnName.indexOf("formulaBuilderDimension") == 0) {
                        String fieldName = "FormulaBuilderDimension";
                        newRftb.setColumnName(fieldName);
                        newRftb.setShortDescription("Formula Builder Dimension");
                        newRftb.setLongDescription("Formula Builder Dimension");
                        newRftb.setFieldTypeCode("DIMENSION");
                        newRftb.setRefRltshpTypeCode("CALCFIELD");
                    }

                    else if (columnName.indexOf("formulaBuilderFilter") == 0) {
                        String fieldName = "FormulaBuilderFilter";
                        newRftb.setColumnName(fieldName);
                        newRftb.setShortDescription("Formula Builder Filter");
                        newRftb.setLongDescription("Formula Builder Filter");
                        newRftb.setFieldTypeCode("FILTER");
                        newRftb.setRefRltshpTypeCode("CALCFIELD");
                    }

                    else if (columnName.indexOf("freehandSQLBuilderMetric") == 0) {
                        String fieldName = "FreehandSQLBuilderMetric";
                        newRftb.setColumnName(fieldName);
                        newRftb.setShortDescription("Freehand SQL Builder Metric");
                        newRftb.setLongDescription("Freehand SQL Builder Metric");
                        newRftb.setFieldTypeCode("MEASURE");
                        newRftb.setRefRltshpTypeCode("SQL");
                    }

                    else if (columnName.indexOf("freehandSQLBuilderDimension") == 0) {
                        String fieldName = "FreehandSQLBuilderDimension";
                        newRftb.setColumnName(fieldName);
                        newRftb.setShortDescription("Freehand SQL Builder Dimension");
                        newRftb.setLongDescription("Freehand SQL Builder Dimension");
                        newRftb.setFieldTypeCode("DIMENSION");
                        newRftb.setRefRltshpTypeCode("SQL");
                    }
                    else if (columnName.indexOf("formulaTemplateField") == 0) {
                        // The text after formulaTemplateField is the custom function name. The
                        // stored expression gets one empty VALUE placeholder per argument, for
                        // example "F[{1|VALUE|}{2|VALUE|}]" for a function F with arguments 1 and
                        // 2, which is the form the edit branch parses. The return type sets the
                        // field type, data type and formatter class.
                        String fieldName = "FormulaTemplateField";
                        newRftb.setColumnName(fieldName);
                        newRftb.setShortDescription("Formula Template Field");
                        newRftb.setLongDescription("Formula Template Field");
                        miForm.setFnName(columnName.substring("formulaTemplateField".length()));
                        newRftb.setRefRltshpTypeCode("CUSTOMFUNCTION");
                        StringBuffer sb = new StringBuffer();
                        sb.append(miForm.getFnName()).append("[");
                        try {
                            CustomFunction f = CustomFunctionList.getInstance().getFunction(miForm.getFnName());
                            newRftb.setShortDescription(f.getName());
                            newRftb.setLongDescription(f.getName());
                            switch (f.getReturnType()) {
                                case NUMERIC:
                                    newRftb.setFieldTypeCode("MEASURE");
                                    newRftb.setDataTypeCode("NUMERIC");
                                    newRftb.setCustomDataType(NumericFormatter.class.getName());
                                    break;
                                case DATETIME:
                                    newRftb.setFieldTypeCode("DIMENSION");
                                    newRftb.setDataTypeCode("TIMESTAMP");
                                    newRftb.setCustomDataType(DateFormatter.class.getName());
                                    break;
                                case TIMESTAMP:
                                    newRftb.setFieldTypeCode("DIMENSION");
                                    newRftb.setDataTypeCode("TIMESTAMP");
                                    newRftb.setCustomDataType(TimestampFormatter.class.getName());
                                    break;
                                case DATE:
                                    newRftb.setFieldTypeCode("DIMENSION");
                                    newRftb.setDataTypeCode("DATE");
                                    newRftb.setCustomDataType(DateFormatter.class.getName());
                                    break;
                                case TIME:
                                    newRftb.setFieldTypeCode("DIMENSION");
                                    newRftb.setDataTypeCode("TIME");
                                    newRftb.setCustomDataType(TimeFormatter.class.getName());
                                    break;
                                case TEXT:
                                    newRftb.setFieldTypeCode("DIMENSION");
                                    newRftb.setDataTypeCode("VARCHAR");
                                    newRftb.setCustomDataType(TextFormatter.class.getName());
                                    break;
                            }
                            for (CustomFunction.Argument arg : f.getArguments()) {
                                sb.append("{").append(arg.getIndex()).append("|VALUE|}");
                            }
                        }
                        catch (Exception ex) {
                            // ignore
                        }
                        // If the function lookup fails, the exception is swallowed and the
                        // expression is closed with whatever was appended so far, such as "F[]"
                        // when the function is not found.
                        sb.append("]");
                        newRftb.setValidationFunctionName(sb.toString());
                    }
                    else if (columnName.indexOf("dateHierarchy") == 0) {
                        // The text after dateHierarchy must be the name of a JDBCInfo.DateFunction
                        // constant; valueOf throws for any other name, and nothing here catches
                        // it. The function supplies the title resource key and the data type, and
                        // its name becomes the validation function name.
                        String dataFunctionName = columnName.substring("dateHierarchy".length());
                        JDBCInfo.DateFunction fn = JDBCInfo.DateFunction.valueOf(dataFunctionName);
                        newRftb.setColumnName("DateHierarchy");
                        newRftb.setShortDescription(UtilString.getResourceString(fn.getTitleKey()));
                        newRftb.setLongDescription(newRftb.getShortDescription());
                        newRftb.setDataTypeCode(fn.getReturnType());
                        MIReportProcess.initialiseColumnType(newRftb);
                        newRftb.setRefRltshpTypeCode("DATEHIERARCHY");
                        newRftb.setValidationFunctionName(dataFunctionName);
                    }
                    else if (columnName.indexOf("formulaViewLevelGroupCachedFilters") == 0) {
                        // A grouped cached filter field is set up through a
                        // ViewLevelFilterGroupBean wrapped around the new template; the wrapper
                        // itself is not kept.
                        ViewLevelFilterGroupBean bean = new ViewLevelFilterGroupBean(newRftb);
                        bean.setup();
                    }

                    miForm.setColumnKey(null);

                    // go to calculation definition page
                    miForm.setArgIndex(-1);
                    miForm.setArgValues(null);
                    miForm.setPage(4); //CALCDEFINITION
                    miForm.setInEdit(true);
                }
                else if (action.equals("insertField")) {
                    // For Excel report views, the copied field is converted through CSVViewProcess
                    // before it gets its id and category.
                    if ("EXCELREPORT".equals(miForm.getRvb().getViewTypeCode())) {
                        CSVViewProcess.convertToDuplicatedField(newRftb);
                    }
                }

                // Every new field, whatever the action, gets the token's category and order, the
                // current view id, a new field template id and a random UUID.
                newRftb.setGroupCode(catCode);
                newRftb.setViewId(miForm.getRvb().getViewId());
                newRftb.setSortOrder(new Integer(intColumnValue));
                newRftb.setFieldTemplateId(MIViewProcess.getNextFieldTemplateId());
                newRftb.setFieldUUID(UUID.randomUUID().toString());

                // if a date or timestamp, then must be measure type
                if ("TIMESTAMP".equals(newRftb.getDataTypeCode()) || "DATE".equals(newRftb.getDataTypeCode())) {
                    newRftb.setFieldTypeCode("MEASURE");
                }

                // The form ends up on the field from the last token, keyed by its new template id.
                // When more than one field was added, this is undone after the loop.
                miForm.setRftb(newRftb);
                miForm.setColumnKey((newRftb.getFieldTemplateId()).toString());

                // A filter field's template is registered under its group id in the working filter
                // templates and gets a default filter in the working filters.
                if (null != filterTemplate) {
                    miForm.getViewEditData().getWorkingFilterFieldTemplates().put(filterTemplate.getGroupId(), filterTemplate);
                    ViewLevelFiltersProcess.createAndAddFilterForTemplate(null, filterTemplate, miForm.getViewEditData().getWorkingFilters());
                }

                miForm.getTemplateMap().put(newRftb.getFieldTemplateId(), newRftb);
                newFieldList.add(newRftb);

                boolean foundNumericDecimalCountParameter;
                try {
                    // copy the formatting parameters of the source field
                    List<ReportFieldParameterBean> list = MIViewProcess.loadFieldParameters(null, newRftb.getSubViewId(), null, "REPORTFIELDTEMPLATE",
                            newRftb.getSubViewFieldTemplateId(), null);
                    foundNumericDecimalCountParameter = false;
                    for (ReportFieldParameterBean param : list) {
                        param.setViewId(newRftb.getViewId());
                        param.setEntityId(newRftb.getFieldTemplateId());
                        param.setEBChangeStat(EntityBean.EBC_INSERT);
                        formatParamList.add(param);
                        if (NumericFormatter.class.getName().equals(param.getClassName())
                                && "DECIMALPLACES".equals(param.getParameterKey())) {
                            foundNumericDecimalCountParameter = true;
                        }
                    }

                }
                catch (ActionErrorsException e) {
                    saveErrors(request, e.getErrors());
                    saveToken(request);
                    return (mapping.findForward("failure"));
                }

                // The field's formatter must accept its native type. A missing or unsuitable
                // formatter is replaced with the default for that type, and a lookup error is
                // ignored so the field keeps whatever formatter it had.
                int nativeType = UserInputParameters.getNativeType(newRftb.getConvertedDataType());
                try {
                    CustomFormatter customData = CustomFormatterList.getInstance().getCustomFormatter(newRftb.getCustomDataType());
                    if (customData == null || !customData.acceptsNativeType(nativeType)) {
                        newRftb.setCustomDataType(CustomFormatterList.getDefaultFormatterName(nativeType));
                    }
                }
                catch (Exception e) {
                    // ignore
                }

                // numeric fields get a default decimal places parameter
                if (nativeType == 1 && !foundNumericDecimalCountParameter) {
                    ReportFieldParameterBean param = new ReportFieldParameterBean();
                    param.setViewId(miForm.getRvb().getViewId());
                    param.setEntityTypeCode("REPORTFIELDTEMPLATE");
                    param.setEntityId(newRftb.getFieldTemplateId());
                    param.setClassName(NumericFormatter.class.getName());
                    param.setParameterKey("DECIMALPLACES");
                    if ("INTEGER".equals(newRftb.getDataTypeCode())) {
                        param.setParameterValue("0");
                    }
                    else if (newRftb.getDecimalCount() == null || newRftb.getDecimalCount().intValue() < 0) {
                        param.setParameterValue("2");
                    }
                    else {
                        param.setParameterValue(newRftb.getDecimalCount().toString());
                    }
                    param.setUserVisible(Boolean.TRUE);

                    formatParamList.add(param);
                }
            }
            // With more than one field added, no single field is left open for editing, so the
            // form's field and column key are cleared.
            if (newFieldList.size() > 1) {
                miForm.setColumnKey(null);
                miForm.setRftb(null);
            }

            // reorder view fields
            Collection coll = miForm.getTemplateMap().values();
            // Existing fields of the last token's category at or after the lowest new order are
            // pushed past the highest new order, one by one. For example, with new fields at 2 and
            // 3 and existing fields at 1, 2, 3 and 4, the existing ones end up at 1, 4, 5 and 6.
            ArrayList<ReportFieldTemplateBean> reorderList = new ArrayList<ReportFieldTemplateBean>();
            for (Iterator<ReportFieldTemplateBean> i = coll.iterator(); i.hasNext();) {
                ReportFieldTemplateBean rftb1 = i.next();
                if (rftb1.getGroupCode() != null && rftb1.getGroupCode().equals(catCode)) {
                    reorderList.add(rftb1);
                }
            }

            Object[] o = reorderList.toArray();
            UtilArray.sortArray(o, new UtilComparator("SortOrder"));
            for (int i = 0; i < o.length; i++) {
                ReportFieldTemplateBean rftb1 = (ReportFieldTemplateBean) o[i];
                if (!newFieldList.contains(rftb1)) {
                    if (rftb1.getSortOrder().intValue() >= minOrder) {
                        rftb1.setSortOrder(maxOrder + 1);
                        maxOrder++;
                        minOrder++;
                    }
                }
            }

            // The view fields are saved before the copied and default parameters. A field save
            // error shows the list again through the success forward, while a parameter save error
            // ends on the failure forward.
            ActionErrors viewErrors = MIViewProcess.saveViewFields(null, miForm);
            if (viewErrors != null) {
                saveErrors(request, viewErrors);
                saveToken(request);
                return (mapping.findForward("success"));
            }

            errors = MIViewProcess.saveFieldParameters(formatParamList);
            if (errors != null) {
                saveErrors(request, errors);
                saveToken(request);
                return (mapping.findForward("failure"));
            }

            miForm.setAdditiveRadio("ADDITIVE");

            // get field parameters
            // need to do this before in edit process, to ensure each field has the
            // loaded parameters
            if (miForm.getRftb() != null && miForm.getRftb().getFieldTemplateId() != null) {
                errors = MIViewProcess.loadFieldParameters(miForm);
                if (errors != null) {
                    saveErrors(request, errors);
                    saveToken(request);
                    return (mapping.findForward("failure"));
                }

                errors = MIViewProcess.loadViewFieldConverters(miForm);
                if (errors != null) {
                    saveErrors(request, errors);
                    saveToken(request);
                    return (mapping.findForward("failure"));
                }
            }
            else {
                miForm.setFormatParameterMap(null);
                miForm.setFieldParameterMap(null);
            }

            // The cached view is dropped so that later reads of this view see the added fields.
            ViewCache.getInstance().removeView(miForm.getRvb().getViewId());

            action = "success";
        }
        else if (action.equals("moveField")) {
            // Each token reads field id|target order|target category, as in "45|3|SALES". The
            // category of the last token is the destination for the whole request.
            StringTokenizer st = new StringTokenizer(miForm.getSubAction(), ";");
            int minOrder = Integer.MAX_VALUE;
            int maxOrder = Integer.MIN_VALUE;
            int minDstOrder = Integer.MAX_VALUE;
            int maxDstOrder = Integer.MIN_VALUE;
            ArrayList<ReportFieldTemplateBean> movedFields = new ArrayList<ReportFieldTemplateBean>();
            ArrayList<Integer> movedFieldSortOrders = new ArrayList<Integer>();
            boolean fixOrdering = false;
            int fixFactor = 0;
            ReportFieldTemplateBean childBean = null;
            Integer childSortOrder = null;
            boolean hasChild = false;
            String dstCategory = null;
            String srcCategory = null;

            MoveKind moveKind = null;
            ArrayList<ReportFieldTemplateBean> moveInList = new ArrayList<ReportFieldTemplateBean>();

            // A field with a drill-down child pulls the child in as the next item, at the parent's
            // target order plus one; this is why the loop also runs while a child is pending. A
            // child moved this way is remembered, and a later token naming it is skipped so the
            // child is not moved twice.
            while (st.hasMoreTokens() || hasChild) {
                ReportFieldTemplateBean rftb2 = null;
                Integer order;
                if (hasChild) {
                    hasChild = false;
                    rftb2 = childBean;
                    order = childSortOrder;
                    moveInList.add(rftb2);
                }
                else {
                    String token = st.nextToken();
                    int firstIndex = token.indexOf("|");
                    int secondIndex = token.indexOf("|", firstIndex + 1);
                    Integer rftbId = new Integer(token.substring(0, firstIndex));
                    order = new Integer(token.substring(firstIndex + 1, secondIndex));
                    dstCategory = token.substring(secondIndex + 1);
                    rftb2 = miForm.getTemplateMap().get(rftbId);
                    if (moveInList.contains(rftb2)) {
                        // current field is contained in currently moved list so ignore to avoid double moving a field due to circular dependencies
                        continue;
                    }
                }

                // Missing fields are skipped. In third-party views, a field may not cross between
                // the FILTER category and any other category, so such tokens are ignored.
                if (rftb2 == null
                        || ("THIRDPARTY".equals(miForm.getRvb().getViewTypeCode()) && (("FILTER".equals(rftb2.getGroupCode()) && !"FILTER"
                                .equals(dstCategory)) || (!"FILTER".equals(rftb2.getGroupCode()) && "FILTER"
                                .equals(dstCategory))))) {
                    continue;
                }

                // The lowest and highest target orders, and the lowest and highest current orders,
                // of all moved fields are collected for the reorder steps below.
                if (order.intValue() < minDstOrder) {
                    minDstOrder = order.intValue();
                }
                if (order.intValue() > maxDstOrder) {
                    maxDstOrder = order.intValue();
                }
                if (rftb2.getSortOrder().intValue() < minOrder) {
                    minOrder = rftb2.getSortOrder().intValue();
                }
                if (rftb2.getSortOrder().intValue() > maxOrder) {
                    maxOrder = rftb2.getSortOrder().intValue();
                }
                movedFields.add(rftb2);
                movedFieldSortOrders.add(order);

                // the field changes its category
                if (!(rftb2.getGroupCode() != null && rftb2.getGroupCode().equals(dstCategory))) {
                    if (null == moveKind) {
                        if (ViewLevelFilterTemplateBean.isViewLevelFilterTemplate(rftb2)) {
                            // we have a viewlevel filter field and move into a cateogry
                            moveKind = MoveKind.VIEWLEVELFILTER_INTO_CATEGORY;
                            Integer id = UtilInteger.TryParse(dstCategory);
                            if (null != id) {
                                // drop on SouceFilters group or some other filter group?
                                ReportFieldTemplateBean targetTemplate = miForm.getTemplateMap().get(id);
                                if (null != targetTemplate && ViewLevelFilterGroupBean.isViewLevelFilterGroupTemplate(targetTemplate)) {
                                    // we have a viewlevel filter field and move into a filtergroup
                                    moveKind = MoveKind.VIEWLEVELFILTER_CHANGE_GROUP;
                                }
                            }
                        }
                        else {
                            // for fields which are no viewlevel filters we check if we drop them into a filter group
                            moveKind = MoveKind.FIELD_CHANGE_CATEGORY;
                            Integer id = UtilInteger.TryParse(dstCategory);
                            if (null != id) {
                                // drop on SouceFilters group or some other filter group?
                                ReportFieldTemplateBean targetTemplate = miForm.getTemplateMap().get(id);
                                if (null != targetTemplate && ViewLevelFilterGroupBean.isViewLevelFilterGroupTemplate(targetTemplate)) {
                                    // the field is dropped into a filtergroup
                                    moveKind = MoveKind.FIELD_INTO_FILTER_GROUP;
                                }
                            }
                        }
                        srcCategory = rftb2.getGroupCode();
                    }
                }
                // A child id of zero counts as no child.
                if (rftb2.getChildFieldTemplateId() != null && rftb2.getChildFieldTemplateId() != 0) {
                    hasChild = true;
                    childSortOrder = order + 1;
                    childBean = miForm.getTemplateMap().get(rftb2.getChildFieldTemplateId());
                }
            }

            // A set move kind means some field changed category. Every moved field then takes its
            // target order and the destination category before the kind-specific handling runs.
            if (null != moveKind) {
                for (int i = 0; i < movedFields.size(); i++) {
                    ReportFieldTemplateBean rftb2 = movedFields.get(i);
                    rftb2.setSortOrder(movedFieldSortOrders.get(i));
                    rftb2.setGroupCode(dstCategory);

                    switch (moveKind) {
                    case VIEWLEVELFILTER_CHANGE_GROUP: {
                        // Only a filter field that already sat in a numeric filter group is
                        // re-keyed. Its template is removed from both template maps under its
                        // primary key and added again under its new group id.
                        if (null != UtilInteger.TryParse(srcCategory)) {
                            // ok, the filter group filterfield was moved from another group

                            // change filter group in filter template
                            ViewLevelFilterTemplateBean filterTemp = new ViewLevelFilterTemplateBean(rftb2);
                            filterTemp.setup();
                            miForm.getViewEditData().getWorkingFilterFieldTemplates().remove(filterTemp.getPrimaryKey());
                            miForm.getViewEditData().getFilterFieldTemplates().remove(filterTemp.getPrimaryKey());

                            miForm.getViewEditData().getWorkingFilterFieldTemplates().put(filterTemp.getGroupId(), filterTemp);
                            miForm.getViewEditData().getFilterFieldTemplates().put(filterTemp.getGroupId(), filterTemp);
                        }
                    }
                        break;

                    // An ordinary field dropped on a filter group becomes a view-level filter
                    // template in both maps and gets a default filter. A non-numeric destination
                    // is ignored. A numeric id that is not a filter group throws a
                    // RuntimeException that is not caught here. Control then falls into the empty
                    // FIELD_CHANGE_CATEGORY case.
                    case FIELD_INTO_FILTER_GROUP: {
                        Integer filterGroupTemplateId = null;
                        try {
                            filterGroupTemplateId = Integer.parseInt(dstCategory);
                            ReportFieldTemplateBean filterGroupTemplate = miForm.getTemplateMap().get(filterGroupTemplateId);
                            if (null != filterGroupTemplate && ViewLevelFilterGroupBean.isViewLevelFilterGroupTemplate(filterGroupTemplate)) {
                                // convert to ViewLevelFilterTemplateBean
                                ViewLevelFilterTemplateBean filterTemp = new ViewLevelFilterTemplateBean(rftb2);
                                filterTemp.setup();
                                miForm.getViewEditData().getWorkingFilterFieldTemplates().put(filterTemp.getGroupId(), filterTemp);
                                miForm.getViewEditData().getFilterFieldTemplates().put(filterTemp.getGroupId(), filterTemp);

                                // add a filter with default restrictions and no filter values from the moved field
                                ViewLevelFiltersProcess.createAndAddFilterForTemplate(null, filterTemp, miForm.getViewEditData().getWorkingFilters());
                            }
                            else {
                                throw new RuntimeException("Filter group template not found or is not a filter group");
                            }
                        }
                        catch (NumberFormatException e) {
                            // target group is no integer, ignore error
                        }
                        // fall through by intention
                    }

                    case FIELD_CHANGE_CATEGORY:
                        break;

                    case VIEWLEVELFILTER_INTO_CATEGORY: {
                        // convert to ViewLevelFilterTemplateBean
                        ViewLevelFilterTemplateBean filterTemp = ViewLevelFilterTemplateBean.createInstance(rftb2);
                        rftb2.setRefRltshpTypeCode(null);

                        miForm.getViewEditData().getWorkingFilterFieldTemplates().remove(filterTemp.getPrimaryKey());
                        miForm.getViewEditData().getFilterFieldTemplates().remove(filterTemp.getPrimaryKey());

                        // remove linked viewlevel filters from current view
                        ReportFilterBean existingFilterForFilterTemplate = miForm.getViewEditData().getWorkingFilters().getFilterForField(filterTemp);
                        if (null != existingFilterForFilterTemplate) {
                            miForm.getViewEditData().getWorkingFilters().remove(existingFilterForFilterTemplate);
                        }
                    }
                        break;
                    }
                }

                // reorder dst category in case of move from one category to another
                // reorder template fields in map
                Collection coll = miForm.getTemplateMap().values();
                // The destination category is opened up as after an insert: other fields at or
                // after the lowest target order are pushed past the highest target order, one by
                // one.
                ArrayList<ReportFieldTemplateBean> reorderList = new ArrayList<ReportFieldTemplateBean>();
                for (Iterator<ReportFieldTemplateBean> i = coll.iterator(); i.hasNext();) {
                    ReportFieldTemplateBean rftb1 = i.next();
                    if (rftb1.getGroupCode() != null && rftb1.getGroupCode().equals(dstCategory)) {
                        reorderList.add(rftb1);
                    }
                }

                Object[] o = reorderList.toArray();
                UtilArray.sortArray(o, new UtilComparator("SortOrder"));

                for (int i = 0; i < o.length; i++) {
                    ReportFieldTemplateBean rftb1 = (ReportFieldTemplateBean) o[i];
                    if (!movedFields.contains(rftb1)) {
                        if (rftb1.getSortOrder().intValue() >= minDstOrder) {
                            rftb1.setSortOrder(maxDstOrder + 1);
                            maxDstOrder++;
                            minDstOrder++;
                        }
                    }
                }

                // reorder src category in case of move from one category to another
                // reorder template fields in map
                coll = miForm.getTemplateMap().values();
                // The source category is then closed up from the lowest old order. For example,
                // after the field at 2 leaves a category holding 1 to 5, the fields at 3, 4 and 5
                // become 2, 3 and 4.
                reorderList.clear();
                for (Iterator<ReportFieldTemplateBean> i = coll.iterator(); i.hasNext();) {
                    ReportFieldTemplateBean rftb1 = i.next();
                    if (rftb1.getGroupCode() != null && rftb1.getGroupCode().equals(srcCategory)) {
                        reorderList.add(rftb1);
                    }
                }

                o = reorderList.toArray();
                UtilArray.sortArray(o, new UtilComparator("SortOrder"));

                for (int i = 0; i < o.length; i++) {
                    ReportFieldTemplateBean rftb1 = (ReportFieldTemplateBean) o[i];
                    if (rftb1.getSortOrder().intValue() >= minOrder) {
                        rftb1.setSortOrder(minOrder);
                        minOrder++;
                    }
                }

                // Save errors here show the field list again through the success forward.
                errors = MIViewProcess.saveViewFields(null, miForm);
                if (errors != null) {
                    saveErrors(request, errors);
                    saveToken(request);
                    return (mapping.findForward("success"));
                }
            }
            else {
                // reorder template fields in map
                if (minDstOrder < minOrder) {
                    // Within one category, moving up shifts every field between the target order
                    // and the old order down by the number of moved fields, and each shift lowers
                    // fixFactor by one. The moved fields keep their old orders on this path and
                    // then add fixFactor. For example, in 1 to 5, moving the field at 4 to order 2
                    // turns 2 and 3 into 3 and 4, and the moved field becomes 2.
                    for (Iterator<ReportFieldTemplateBean> i = miForm.getTemplateMap().values().iterator(); i.hasNext();) {
                        ReportFieldTemplateBean rftb1 = i.next();
                        if (rftb1.getGroupCode() != null && rftb1.getGroupCode().equals(dstCategory)) {
                            int sortOrder = rftb1.getSortOrder().intValue();
                            if (sortOrder >= minDstOrder && sortOrder < minOrder) {
                                rftb1.setSortOrder(sortOrder + movedFields.size());
                                fixFactor = fixFactor - 1;
                            }
                        }
                    }
                    fixOrdering = true;
                }
                else if (maxDstOrder - movedFields.size() > maxOrder) {
                    // Moving down shifts the fields after the old order and before the target
                    // order up by the number moved, raising fixFactor each time. Moving the field
                    // at 2 to order 5 in 1 to 5 gives 1, then 3 as 2, 4 as 3, the moved field as
                    // 4, and 5. A target of 3 for the field at 2 fails both tests and changes
                    // nothing.
                    for (Iterator<ReportFieldTemplateBean> i = miForm.getTemplateMap().values().iterator(); i.hasNext();) {
                        ReportFieldTemplateBean rftb1 = i.next();
                        if (rftb1.getGroupCode() != null && rftb1.getGroupCode().equals(dstCategory)) {
                            int sortOrder = rftb1.getSortOrder().intValue();
                            if (sortOrder > maxOrder && sortOrder < minDstOrder) {
                                rftb1.setSortOrder(sortOrder - movedFields.size());
                                fixFactor = fixFactor + 1;
                            }
                        }
                    }
                    fixOrdering = true;
                }

                // Fields are saved only when one of the two shifts above ran.
                if (fixOrdering) {
                    for (Iterator<ReportFieldTemplateBean> i = movedFields.iterator(); i.hasNext();) {
                        ReportFieldTemplateBean rftb1 = i.next();
                        int sortOrder = rftb1.getSortOrder().intValue();
                        rftb1.setSortOrder(sortOrder + fixFactor);
                    }

                    errors = MIViewProcess.saveViewFields(null, miForm);
                    if (errors != null) {
                        saveErrors(request, errors);
                        saveToken(request);
                        return (mapping.findForward("success"));
                    }
                }
            }

            // The field edit session ends after every move, and the form leaves the field pages.
            miForm.getViewEditData().endEditField(miForm);
            miForm.setPage(-1);
            miForm.setRfb(null);
            action = "success";
        }
        else if (action.equals("deleteField")) {
            // Only an id list without '|' is handled. A subAction containing '|' deletes nothing
            // and just shows the list again.
            if (!miForm.getSubAction().contains("|")) {
                // direct passing of field template id
                List<ReportFieldTemplateBean> fieldTemplateList = new ArrayList<ReportFieldTemplateBean>();
                StringTokenizer st = new StringTokenizer(miForm.getSubAction(), ";");
                int minSortOrder = Integer.MAX_VALUE;
                int maxSortOrder = Integer.MIN_VALUE;
                String catCode = null;
                boolean containsAttachedFields = false;

                while (st.hasMoreTokens()) {
                    ReportFieldTemplateBean rftb2 = null;

                    // collect all fto ids to be deleted
                    Integer ftoId = new Integer(st.nextToken());
                    rftb2 = miForm.getTemplateMap().get(ftoId);

                    // not found, search in filters to find view level filter templates to delete they potentially belong to the delete template fields
                    if (null == rftb2) {
                        // An id missing from the template map is looked up among the working
                        // view-level filter templates, so filter fields can also be deleted by id.
                        ViewLevelFilterTemplateBean viewLevelFilterTemplate = miForm.getViewEditData().getWorkingFilterFieldTemplates().getField(ftoId);
                        if (null != viewLevelFilterTemplate) {
                            rftb2 = viewLevelFilterTemplate.getBean();
                        }
                    }
                    if (null == rftb2) {
                        // nothing to be done
                        continue;
                    }

                    List<ReportFieldTemplateBean> onlyOneField = new ArrayList<ReportFieldTemplateBean>();
                    onlyOneField.add(rftb2);
                    // The one-element loop lets continue skip a single field. Third-party external
                    // filter parameters are never deleted.
                    for (ReportFieldTemplateBean bean : onlyOneField) {
                        // skip deletion external filter fields of third party view
                        if ("THIRDPARTY".equals(miForm.getRvb().getViewTypeCode()) && "FILTER".equals(bean.getGroupCode())
                                && "PARAMETER".equals(bean.getRefRltshpTypeCode())) {
                            continue;
                        }

                        // delete field if it has no usage
                        boolean attached = MIViewProcess.isAttached(bean, miForm.getTemplateMap().values(), true);
                        if (!attached) {
                            if (bean.getSortOrder().intValue() < minSortOrder) {
                                minSortOrder = bean.getSortOrder().intValue();
                            }
                            if (bean.getSortOrder().intValue() > maxSortOrder) {
                                maxSortOrder = bean.getSortOrder().intValue();
                            }

                            // delete geopack relationship if exists
                            GeoPackProcess.deleteFieldRelationship(null, bean.getGeoPackFieldRelationshipUUID());
                            // Deleting a filter group also collects every filter template of that
                            // group from the working templates.
                            if (ViewLevelFilterGroupBean.isViewLevelFilterGroupTemplate(bean)) {
                                // search all available filter group templates for group to be deleted
                                ViewLevelFilterGroupBean viewLevelFilterTemplateGroup = ViewLevelFilterGroupBean.createInstance(bean);
                                for (ViewLevelFilterTemplateBean viewLevelFilterTemplate : miForm.getViewEditData().getWorkingFilterFieldTemplates()
                                        .getGroup(viewLevelFilterTemplateGroup.getGroupId())) {
                                    fieldTemplateList.add(viewLevelFilterTemplate.getBean());
                                }
                            }
                            // A view-level filter field leaves the working templates, loses its
                            // working filter and is collected. continue skips the category update,
                            // so filter fields never decide which category is closed up.
                            if (ViewLevelFilterTemplateBean.isViewLevelFilterTemplate(bean)) {
                                ViewLevelFilterTemplateBean filterTemp = new ViewLevelFilterTemplateBean(bean);
                                miForm.getViewEditData().getWorkingFilterFieldTemplates().remove(bean.getFieldTemplateId());
                                ReportFilterBean filterForField = miForm.getViewEditData().getWorkingFilters().getFilterForField(filterTemp);
                                miForm.getViewEditData().getWorkingFilters().remove(filterForField);
                                fieldTemplateList.add(bean);
                                if (miForm.getTemplateMap().containsKey(ftoId)) {
                                    // remove for later check don't add to conn field template list twice
                                    miForm.getTemplateMap().remove(ftoId);
                                }
                                continue;
                            }
                            // catCode is the category of the last ordinary field deleted, and only
                            // that category is reordered below.
                            catCode = bean.getGroupCode();
                            fieldTemplateList.add(miForm.getTemplateMap().remove(ftoId));
                        }
                        else {
                            containsAttachedFields = true;
                        }
                    }
                }

                // only re-order if any changes to a delete were made
                if (fieldTemplateList.size() > 0) {
                    // reorder view fields
                    Collection coll = miForm.getTemplateMap().values();
                    // Remaining fields of that category at or after the lowest deleted order are
                    // renumbered one after another from it, so deleting 2 from 1 to 4 leaves 1, 2
                    // and 3.
                    ArrayList<ReportFieldTemplateBean> reorderList = new ArrayList<ReportFieldTemplateBean>();
                    for (Iterator<ReportFieldTemplateBean> i = coll.iterator(); i.hasNext();) {
                        ReportFieldTemplateBean rftbI = i.next();
                        if (rftbI.getGroupCode() != null && rftbI.getGroupCode().equals(catCode)) {
                            reorderList.add(rftbI);
                        }
                    }

                    Object[] o = reorderList.toArray();
                    UtilArray.sortArray(o, new UtilComparator("SortOrder"));
                    for (int i = 0; i < o.length; i++) {
                        ReportFieldTemplateBean rftbI = (ReportFieldTemplateBean) o[i];
                        if (!fieldTemplateList.contains(rftbI)) {
                            if (rftbI.getSortOrder().intValue() >= minSortOrder) {
                                rftbI.setSortOrder(minSortOrder);
                                minSortOrder++;
                            }
                        }
                    }

                    // Filter groups left without any working filter are marked DRAFT before the
                    // delete runs.
                    markEmptyFilterGroupsDraft(coll, miForm);

                    // validate and perform recursive delete
                    ActionErrors deleteErrors = MIViewProcess.preDeleteViewFields(miForm, fieldTemplateList);
                    if (deleteErrors != null) {
                        saveErrors(request, deleteErrors);
                        saveToken(request);
                        return (mapping.findForward("failure"));
                    }

                    deleteErrors = MIViewProcess.deleteViewFields(miForm);
                    if (deleteErrors != null) {
                        saveErrors(request, deleteErrors);
                        saveToken(request);
                        return (mapping.findForward("success"));
                    }

                    errors = MIViewProcess.saveViewFields(null, miForm);
                    if (errors != null) {
                        saveErrors(request, errors);
                        saveToken(request);
                        return (mapping.findForward("success"));
                    }
                }

                miForm.setRftb(null);
                miForm.setPage(-1);

                // The in-use message is shown after the other fields were removed, so a mixed
                // selection is partly deleted.
                if (containsAttachedFields) {
                    ActionErrors inUseErrors = new ActionErrors();
                    inUseErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.view.field.inuse"));
                    saveErrors(request, inUseErrors);
                    saveToken(request);
                    return (mapping.findForward("success"));
                }
            }

            action = "success";
        }
        else if (action.equals("addCategory")) {
            miForm.getSubAction();

            action = "success";
        }
        else if (action.equals("delete")) {
            action = "success";
        }
        else if (action.equals("cancelDelete")) {
            // Cancelling a delete drops the selection, the open field and its key, and leaves the
            // field pages.
            miForm.setChk(null);
            miForm.setRftb(null);
            miForm.setPage(-1);
            miForm.setColumnKey(null);
            action = "success";
        }
        else if (action.equals("confirmDelete")) {
            // confirmDelete deletes whatever the form already holds for deletion, then clears the
            // selection and the open field.
            errors = MIViewProcess.deleteViewFields(miForm);
            if (errors != null) {
                saveErrors(request, errors);
                saveToken(request);
                return (mapping.findForward("success"));
            }

            miForm.setChk(null);
            miForm.setRftb(null);
            miForm.setPage(-1);
            miForm.setColumnKey(null);
            action = "success";
        }
        else if (action.equals("cancel")) {
            miForm.setChk(null);
            miForm.setRftb(null);
            miForm.setPage(-1);
            miForm.setColumnKey(null);
            action = "success";
        }

        else if (action.equals("save")) {
            // The session's HIDEDBMSMSG function is passed to the single-field save. On error, the
            // page switches to the one whose property carries an error.
            boolean showDBMSParam = sessionBean.hasFunction("HIDEDBMSMSG");
            ActionErrors saveErrorsSecond = MIViewProcess.saveViewField(miForm, showDBMSParam);
            if (saveErrorsSecond != null) {
                miForm.setPage(resolveErrorPage(miForm.getPage(), saveErrorsSecond));
                saveErrors(request, saveErrorsSecond);
                saveToken(request);
                return (mapping.findForward("success"));
            }

            // A new field has no column key yet, so its upper-cased column name becomes the key.
            if (miForm.getColumnKey() == null) {
                // this has to be a new field, need to store the key to the
                // fieldTemplateMap
                miForm.setColumnKey(miForm.getRftb().getColumnName().toUpperCase());
            }

            // The edited copy replaces the original in the template map, and a view-level filter
            // template is registered under its group id. The category is kept in tempCatCode for
            // later new and re-attached fields, and the hierarchies are renumbered before all view
            // fields are saved.
            miForm.getTemplateMap().put(miForm.getRftb().getFieldTemplateId(), miForm.getRftb());
            if (ViewLevelFilterTemplateBean.isViewLevelFilterTemplate(miForm.getRftb())) {
                ViewLevelFilterTemplateBean filterTemp = new ViewLevelFilterTemplateBean(miForm.getRftb());
                miForm.getViewEditData().getWorkingFilterFieldTemplates().put(filterTemp.getGroupId(), filterTemp);
            }

            miForm.setTempCatCode(miForm.getRftb().getGroupCode());
            MIViewProcess.reorderViewFields(miForm.getTemplateHierarchies());

            errors = MIViewProcess.saveViewFields(null, miForm);
            if (errors != null) {
                saveErrors(request, errors);
                saveToken(request);
                return (mapping.findForward("failure"));
            }

            action = "success";
        }

        else if (action.equals("activateandsave")) {
            // The check applies only to fields formatted with OrgRefCodeFormatter, and the user
            // stays on the page that holds the error.
            if (OrgRefCodeFormatter.class.getName().equals(miForm.getRftb().getCustomDataType())) {
                if (("EXISTING".equals(miForm.getRefTypeRadio()) || "NEW".equals(miForm.getRefTypeRadio()))
                        && "".equals(miForm.getFormatParameterMap().get(OrgRefCodeFormatter.class.getName() + "|REFTYPECODE"))) {
                    // someone wants to create and apply a new org ref code type. we enforce, that the user has to choose a new org ref code first.
                    ActionErrors orgRefCodeSaveErrors = new ActionErrors();
                    orgRefCodeSaveErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.incomplete.orgrefcode"));
                    miForm.setPage(resolveErrorPage(miForm.getPage(), orgRefCodeSaveErrors));
                    saveErrors(request, orgRefCodeSaveErrors);
                    saveToken(request);
                    return (mapping.findForward("success"));
                }
            }
            // A date or timestamp field parameter is stored as a SYSDATE clause built from paramop
            // and paramdays. Without both values it is SYSDATE+0, and "-" with "7" gives
            // SYSDATE-7. This branch tests the data type code, while close tests the converted
            // data type and also treats empty values as missing.
            if ("FIELDPARAMETER".equals(miForm.getRftb().getRefRltshpTypeCode())
                    && ("DATE".equals(miForm.getRftb().getDataTypeCode()) || "TIMESTAMP".equals(miForm.getRftb().getDataTypeCode()))) {
                // a date parameter is stored as an expression that computes the dynamic date
                String dateOp = request.getParameter("paramop");
                String dateOffset = request.getParameter("paramdays");
                String sysdateFn = "SYSDATE+0";
                if (dateOp != null && dateOffset != null) {
                    sysdateFn = buildSysdateClause(dateOp, dateOffset);
                }
                miForm.getRftb().setSQLClause(sysdateFn);
            }

            // The field is set to OPEN and its edit session ended before the save. A failed save
            // sets it back to DRAFT and keeps the user on the page holding an error.
            miForm.getRftb().setStatusCode("OPEN");
            miForm.getViewEditData().endEditField(miForm);
            boolean showDBMSParam = sessionBean.hasFunction("HIDEDBMSMSG");
            ActionErrors saveErrorsSecond = MIViewProcess.saveViewField(miForm, showDBMSParam);
            if (saveErrorsSecond != null) {
                miForm.setPage(resolveErrorPage(miForm.getPage(), saveErrorsSecond));
                miForm.getRftb().setStatusCode("DRAFT");
                saveErrors(request, saveErrorsSecond);
                saveToken(request);
                return (mapping.findForward("success"));
            }

            // Format parameters are saved after the field. The copy then goes into the template
            // map, the hierarchies are renumbered and all view fields are saved. Success clears
            // every single-edit and multi-edit state.
            errors = MIViewProcess.saveFieldParameters(miForm.getRftb(), miForm.getFormatParameterMap(), null);
            if (errors != null) {
                saveErrors(request, errors);
                saveToken(request);
                return (mapping.findForward("failure"));
            }

            miForm.getTemplateMap().put(miForm.getRftb().getFieldTemplateId(), miForm.getRftb());
            miForm.setTempCatCode(miForm.getRftb().getGroupCode());
            MIViewProcess.reorderViewFields(miForm.getTemplateHierarchies());

            errors = MIViewProcess.saveViewFields(null, miForm);
            if (errors != null) {
                saveErrors(request, errors);
                saveToken(request);
                return (mapping.findForward("failure"));
            }

            miForm.setChk(null);
            miForm.setRftb(null);
            miForm.setColumnKeys(null);
            miForm.setMultiEdit(false);
            miForm.setMultiEditSameType(false);
            miForm.setPage(-1);
            miForm.setColumnKey(null);
            action = "success";
        }

        else if (action.equals("close")) {
            // close repeats the org reference code check of activateandsave before anything is
            // saved.
            if (OrgRefCodeFormatter.class.getName().equals(miForm.getRftb().getCustomDataType())) {
                if (("EXISTING".equals(miForm.getRefTypeRadio()) || "NEW".equals(miForm.getRefTypeRadio()))
                        && "".equals(miForm.getFormatParameterMap().get(OrgRefCodeFormatter.class.getName() + "|REFTYPECODE"))) {
                    // someone wants to create and apply a new org ref code type. we enforce, that the user has to choose a new org ref code first.
                    ActionErrors orgRefCodeSaveErrors = new ActionErrors();
                    orgRefCodeSaveErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.incomplete.orgrefcode"));
                    miForm.setPage(resolveErrorPage(miForm.getPage(), orgRefCodeSaveErrors));
                    saveErrors(request, orgRefCodeSaveErrors);
                    saveToken(request);
                    return (mapping.findForward("success"));
                }
            }
            // A paramop or paramdays that is empty counts as missing here and gives SYSDATE+0.
            if ("FIELDPARAMETER".equals(miForm.getRftb().getRefRltshpTypeCode())
                    && ("DATE".equals(miForm.getRftb().getConvertedDataType()) || "TIMESTAMP".equals(miForm.getRftb().getConvertedDataType()))) {
                // a date parameter is stored as an expression that computes the dynamic date
                String dateOp = request.getParameter("paramop");
                String dateOffset = request.getParameter("paramdays");
                String sysdateFn = "SYSDATE+0";
                if (null != dateOp && 0 < dateOp.length() && null != dateOffset && 0 < dateOffset.length()) {
                    sysdateFn = buildSysdateClause(dateOp, dateOffset);
                }
                miForm.getRftb().setSQLClause(sysdateFn);
            }

            // Field parameters are always set to OPEN on close, whatever status the page shows.
            if ("FIELDPARAMETER".equals(miForm.getRftb().getRefRltshpTypeCode())) {
                miForm.getRftb().setStatusCode("OPEN");
            }

            // A GEOGRAPHY format without a geo pack relationship falls back to no format. Any
            // other format removes an existing relationship and clears its UUID.
            if ("GEOGRAPHY".equals(miForm.getRftb().getFormatCode())) {
                if (miForm.getRftb().getGeoPackFieldRelationshipUUID() == null) {
                    miForm.getRftb().setFormatCode(null);
                }
            }
            else if (miForm.getRftb().getGeoPackFieldRelationshipUUID() != null) {
                GeoPackProcess.deleteFieldRelationship(null, miForm.getRftb().getGeoPackFieldRelationshipUUID());
                miForm.getRftb().setGeoPackFieldRelationshipUUID(null);
            }

            if (miForm.isMultiEdit()) {
                for (int i = 0; i < miForm.getColumnKeys().length; i++) {
                    String columnKey = miForm.getColumnKeys()[i];
                    rftb = miForm.getTemplateMap().get(new Integer(columnKey));
                    rftb.setGroupCode(miForm.getRftb().getGroupCode());
                    rftb.setStatusCode(miForm.getRftb().getStatusCode());

                    if (miForm.isAllowBulkFormat()) {
                        rftb.setCustomDataType(miForm.getRftb().getCustomDataType());
                        rftb.setDecimalCount(miForm.getRftb().getDecimalCount());
                        rftb.setReportSymbol(miForm.getRftb().getReportSymbol());
                        rftb.setRefTypeCode(miForm.getRftb().getRefTypeCode());
                    }
                }
            }
            else {
                // On page 15, the filter properties page, the prompt values of the user prompt
                // filter are read from the request before the field is saved; a failure ends on
                // the failure forward.
                if (null != miForm.getViewEditData().getUserPromptFilter() && (15 == miForm.getPage())) {
                    try {
                        ReportFilterProcess.setPromptValueData(miForm.getViewEditData().getUserPromptFilter(), ViewLevelFilterContext
                                .createInstanceForViewEditing(miForm), request, true);
                    }
                    catch (Exception e) {
                        ActionErrors initMapErrors = new ActionErrors();
                        initMapErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
                        saveErrors(request, initMapErrors);
                        saveToken(request);
                        return (mapping.findForward("failure"));
                    }
                }

                // The single-field path then follows the same sequence as activateandsave: end the
                // edit session, save the field, save its parameters, and put the copy into the
                // template map.
                miForm.getViewEditData().endEditField(miForm);
                boolean showDBMSParam = sessionBean.hasFunction("HIDEDBMSMSG");
                ActionErrors saveErrorsSecond = MIViewProcess.saveViewField(miForm, showDBMSParam);
                if (saveErrorsSecond != null) {
                    miForm.setPage(resolveErrorPage(miForm.getPage(), saveErrorsSecond));
                    saveErrors(request, saveErrorsSecond);
                    saveToken(request);
                    return (mapping.findForward("success"));
                }

                errors = MIViewProcess.saveFieldParameters(miForm.getRftb(), miForm.getFormatParameterMap(), null);
                if (errors != null) {
                    saveErrors(request, errors);
                    saveToken(request);
                    return (mapping.findForward("failure"));
                }

                miForm.getTemplateMap().put(miForm.getRftb().getFieldTemplateId(), miForm.getRftb());

                if (ViewLevelFilterTemplateBean.isViewLevelFilterTemplate(miForm.getRftb())) {
                    ViewLevelFilterTemplateBean filterTemp = new ViewLevelFilterTemplateBean(miForm.getRftb());
                    miForm.getViewEditData().getWorkingFilterFieldTemplates().put(filterTemp.getGroupId(), filterTemp);
                }

                miForm.setTempCatCode(miForm.getRftb().getGroupCode());
            }
            // Both the single-edit and multi-edit paths renumber the hierarchies and save all view
            // fields before the edit state is cleared.
            MIViewProcess.reorderViewFields(miForm.getTemplateHierarchies());

            errors = MIViewProcess.saveViewFields(null, miForm);
            if (errors != null) {
                saveErrors(request, errors);
                saveToken(request);
                return (mapping.findForward("failure"));
            }

            miForm.setChk(null);
            miForm.setRftb(null);
            miForm.setColumnKeys(null);
            miForm.setMultiEdit(false);
            miForm.setMultiEditSameType(false);
            miForm.setPage(-1);
            miForm.setColumnKey(null);
            // rftb is the form's field from the start of the request, or the last selected field
            // after multi-edit, because the loop above reuses the variable. The form's own field
            // has already been cleared.
            miForm.setSavedFieldId(rftb.getFieldTemplateId());
            action = "success";
        }

        else if (action.equals("cancel")) {
            miForm.setChk(null);
            miForm.setRftb(null);
            miForm.setPage(-1);
            miForm.setColumnKey(null);
            action = "success";
        }

        else if (action.equals("allowformat")) {
            // The bulk-format flag lets close copy formatter settings to every selected field.
            miForm.setAllowBulkFormat(true);
            action = "success";
        }

        else if (action.equals("definition")) {
            // These actions only switch the page the form shows. resolveErrorPage uses the same
            // numbering, for example 0 definition, 1 format, 2 access, 3 hierarchy, 4 calculation
            // definition and 6 constraint.
            miForm.setPage(0);
            action = "success";
        }

        else if (action.equals("fieldparamdefinition")) {
            miForm.setPage(8);
            action = "success";
        }

        else if (action.equals("fieldparamformat")) {
            miForm.setPage(9);
            action = "success";
        }

        else if (action.equals("format")) {
            miForm.setPage(1);

            action = "success";
        }

        else if (action.equals("converters")) {
            // The converter page starts with no converter row in edit. It lists the reports that
            // use the field, stored in the result map under the field's template id.
            miForm.setPage(12);
            miForm.setEdit(-1);

            ArrayList<ReportHeaderBean> reportList = new ArrayList<ReportHeaderBean>();

            errors = MIViewProcess.loadViewFieldReports(null, miForm.getRftb().getFieldTemplateId(), reportList, miForm.getSubQueryMap(), miForm.getNameMap());
            if (errors != null) {
                saveErrors(request, errors);
                saveToken(request);
                return (mapping.findForward("success"));
            }

            Map<Integer, List<ReportHeaderBean>> map = new HashMap<Integer, List<ReportHeaderBean>>();
            map.put(miForm.getRftb().getFieldTemplateId(), reportList);
            miForm.setResultMap(map);

            action = "success";
        }
        else if ("filterproperties".equals(action)) {
            miForm.setPage(15);

            action = "success";
        }
        else if ("filtergroupcacheproperties".equals(action)) {
            miForm.setPage(16);

            action = "success";
        }
        else if (action.equals("access")) {
            miForm.setPage(2);

            action = "success";
        }

        else if (action.equals("constraint")) {
            miForm.setPage(6); //CONSTRAINT

            action = "success";
        }

        else if (action.equals("hierarchy")) {
            if (miForm.getRftb().getChildFieldTemplateId() != null && !Const.ZERO.equals(miForm.getRftb().getChildFieldTemplateId())) {
                miForm.setDrillRadio(true);
            }
            else {
                miForm.setDrillRadio(false);
            }

            miForm.setPage(3);

            action = "success";
        }

        else if (action.equals("calcdefinition")) {
            miForm.setPage(4); //CALCDEFINITION

            action = "success";
        }

        else if (action.equals("calcinitial")) {
            miForm.setPage(5); //INITCALCFIELD

            action = "success";
        }

        else if (action.equals("calcformula")) {
            miForm.setPage(7); //CALCFIELD

            action = "success";
        }

        else if (action.equals("calcValues")) {
            miForm.setPage(11); //GROUPEDVALUES

            try {
                // The grouped values are parsed from the stored expression. When an associated
                // field is set, its distinct values are loaded with the form's organisation and
                // person settings and offered as choices.
                miForm.setColGroups(new CalculatedFieldValidator(miForm.getRftb().getValidationFunctionName(), null, miForm.getRvb().getSourceId())
                        .validateGroupedColumn());
            }
            catch (Exception e) {
                miForm.setColGroups(null);
            }

            ArrayList<String> values = null;
            if (miForm.getRftb().getAssociatedFieldId() != null && !Const.ZERO.equals(miForm.getRftb().getAssociatedFieldId())) {
                ReportFieldTemplateBean afb = miForm.getTemplateMap().get(miForm.getRftb().getAssociatedFieldId());
                if (afb != null) {
                    values = new ArrayList<String>();
                    errors = MIReportProcess.loadDistinctValuesStr(miForm.getRvb().getSourceId(), values, miForm.getIpPrimaryOrg(), miForm.getIpOrg(),
                            miForm.getIpPerson(), afb);
                    if (errors != null) {
                        saveErrors(request, errors);
                        saveToken(request);
                        return (mapping.findForward("failure"));
                    }
                }
            }

            miForm.setGroupAvailable(values);
            miForm.setEdit(-1);
            miForm.setEditColGroup(null);
            action = "success";
        }

        else if (action.equals("addColGroup")) {
            // A new group uses an edit index equal to the list size, which saveColGroup treats as
            // an append. The put calls rely on getEditColGroup supplying a map after it was set to
            // null. A text associated field starts with INLIST, and any other field with EQUAL.
            miForm.setEdit(miForm.getColGroups().size());
            miForm.setEditColGroup(null);

            ReportFieldTemplateBean fieldBean = miForm.getTemplateMap().get(miForm.getRftb().getAssociatedFieldId());
            if (fieldBean != null && "TEXT".equals(lookupNativeType(fieldBean.getDataTypeCode()))) {
                miForm.getEditColGroup().put("OPERATOR", "INLIST");
            }
            else {
                miForm.getEditColGroup().put("OPERATOR", "EQUAL");
            }
            action = "success";
        }

        else if (action.equals("editColGroup")) {
            int groupIndex = -1;
            try {
                // A missing or non-numeric index leaves -1, which closes the editor. A valid index
                // edits a copy of the group, so cancelling leaves the list unchanged.
                groupIndex = Integer.parseInt(request.getParameter("subAction"));
            }
            catch (Exception e) {
                // ignore
            }

            if (groupIndex >= 0 && groupIndex < miForm.getColGroups().size()) {
                miForm.setEdit(groupIndex);
                miForm.setEditColGroup(new HashMap<String, Object>(miForm.getColGroups().get(groupIndex)));
            }
            else {
                miForm.setEdit(-1);
                miForm.setEditColGroup(null);
            }
            action = "success"; //GROUPEDVALUES
        }

        else if (action.equals("cancelColGroup")) {
            miForm.setEdit(-1);
            miForm.setEditColGroup(null);
            action = "success"; //GROUPEDVALUES
        }

        else if (action.equals("saveColGroup")) {
            Map<String, Object> editCol = miForm.getEditColGroup();

            // An edit index at or past the end appends the group; otherwise it replaces the group
            // at that index. For list operators, VALUESTR holds '|'-separated URL-encoded values,
            // so "A%7CB|C" becomes "A|B" and "C". The same map object sits in the list, so VALUES
            // added afterwards is seen there, and the CASE expression is rebuilt from all groups.
            if (miForm.getEdit() >= miForm.getColGroups().size()) {
                miForm.getColGroups().add(editCol);
            }
            else {
                miForm.getColGroups().set(miForm.getEdit(), editCol);
            }

            ReportFieldTemplateBean fieldBean = miForm.getTemplateMap().get(miForm.getRftb().getAssociatedFieldId());

            if ("INLIST".equals(editCol.get("OPERATOR")) || "NOTINLIST".equals(editCol.get("OPERATOR"))) {
                String valueStr = (String) editCol.get("VALUESTR");
                String[] values = valueStr.split("\\|");
                ArrayList<String> valueList = new ArrayList<String>();
                for (String value : values) {
                    valueList.add(URLDecoder.decode(value, "UTF-8"));
                }
                editCol.put("VALUES", valueList);
            }
            buildCaseExpression(miForm.getRftb(), miForm.getColGroups());

            miForm.setEdit(-1);
            miForm.setEditColGroup(null);
            action = "success"; //GROUPEDVALUES
        }

        else if (action.equals("deleteColGroup")) {
            try {
                // Any error, such as a bad index, is ignored, and the expression is left
                // unchanged.
                int groupIndex = Integer.parseInt(request.getParameter("subAction"));
                miForm.getColGroups().remove(groupIndex);
                buildCaseExpression(miForm.getRftb(), miForm.getColGroups());
            }
            catch (Exception e) {
                // ignore
            }

            miForm.setEdit(-1);
            miForm.setEditColGroup(null);
            action = "success"; //GROUPEDVALUES
        }

        else if (action.equals("usage")) {
            // Page 10 lists the reports that use the field, stored in the result map under its
            // template id. deleteReport later reads the same entry.
            miForm.setPage(10);

            ArrayList<ReportHeaderBean> reportList = new ArrayList<ReportHeaderBean>();

            errors = MIViewProcess.loadViewFieldReports(null, miForm.getRftb().getFieldTemplateId(), reportList, miForm.getSubQueryMap(), miForm.getNameMap());

            if (errors != null) {
                saveErrors(request, errors);
                saveToken(request);
                return (mapping.findForward("success"));
            }

            Map<Integer, List<ReportHeaderBean>> map = new HashMap<Integer, List<ReportHeaderBean>>();
            map.put(miForm.getRftb().getFieldTemplateId(), reportList);
            miForm.setResultMap(map);

            action = "success";
        }

        else if (action.equals("refresh")) {
            // On the hierarchy page with drill-down switched off, the hierarchy level and the
            // child link are cleared.
            if (miForm.getPage() == 3 && !miForm.isDrillRadio()) {
                miForm.getRftb().setHierarchyLevel(null);
                miForm.getRftb().setChildFieldTemplateId(null);
            }

            action = "success";
        }
        else if (action.equals("refreshRefCode")) {
            // The reference type code chosen in subAction is stored as the org reference code
            // parameter, and the existing-type option is selected.
            miForm.getFormatParameterMap().put(OrgRefCodeFormatter.class.getName() + "|REFTYPECODE", request.getParameter("subAction"));
            miForm.setRefTypeRadio("EXISTING");
            action = "success";
        }

        else if (action.equals("moveup") || action.equals("movedown")) {
            String[] chk = miForm.getChk();

            if (chk == null || chk.length == 0) {
                ActionErrors errorsFifth = new ActionErrors();
                errorsFifth.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.noselection"));
                saveErrors(request, errorsFifth);
                saveToken(request);
                return (mapping.findForward("success"));
            }

            // Here the ticked values are matched against upper-cased column names, not against
            // template ids as in edit.
            Map<String, String> keyMap = new HashMap<String, String>();
            for (int i = 0; i < chk.length; i++) {
                keyMap.put(chk[i], chk[i]);
            }

            Map<String, ArrayList<List<ReportFieldTemplateBean>>> map = miForm.getTemplateHierarchies();

            // The empty category key and the procedure filter key are never reordered. Each entry
            // is a list of rows, and a row counts as selected when any field in it is ticked.
            for (Iterator<String> i = map.keySet().iterator(); i.hasNext();) {
                String key = i.next();
                if ("".equals(key) || "YELLOWFIN_PROCEDURE_FILTER".equals(key)) {
                    continue;
                }
                ArrayList<List<ReportFieldTemplateBean>> fieldOrderList = map.get(key);

                // get list of all rows matched
                Map<Integer, Integer> rowMap = new HashMap<Integer, Integer>();
                for (int i2 = 0; i2 < fieldOrderList.size(); i2++) {
                    ArrayList<ReportFieldTemplateBean> hierarchyList = (ArrayList<ReportFieldTemplateBean>) fieldOrderList.get(i2);
                    for (int i3 = 0; i3 < hierarchyList.size(); i3++) {
                        ReportFieldTemplateBean rftb1 = hierarchyList.get(i3);
                        if (keyMap.containsKey(rftb1.getColumnName().toUpperCase())) {
                            rowMap.put(new Integer(i2), new Integer(i2));
                            break;
                        }
                    }
                }

                // Moving up visits rows from the top and swaps a selected row with the row above
                // it only if some unselected row lies anywhere above. A selected block at the top
                // therefore stays in place, and a selected block lower down moves up together.
                // With rows A, B and C and only C ticked, the result is A, C, B.
                if ("moveup".equals(action)) {
                    for (int i2 = 0; i2 < fieldOrderList.size(); i2++) {
                        if (!rowMap.containsKey(new Integer(i2))) {
                            continue;
                        }
                        boolean moveRow = false;
                        for (int i3 = i2 - 1; i3 >= 0; i3--) {
                            if (!rowMap.containsKey(new Integer(i3))) {
                                moveRow = true;
                                break;
                            }
                        }
                        if (moveRow) {
                            List<ReportFieldTemplateBean> o = fieldOrderList.get(i2 - 1);
                            fieldOrderList.set(i2 - 1, fieldOrderList.get(i2));
                            fieldOrderList.set(i2, o);
                        }
                    }
                }

                else { //movedown
                    // Moving down mirrors this from the bottom, swapping with the row below when
                    // an unselected row lies anywhere below.
                    for (int i2 = fieldOrderList.size() - 1; i2 >= 0; i2--) {
                        if (!rowMap.containsKey(new Integer(i2))) {
                            continue;
                        }
                        boolean moveRow = false;
                        for (int i3 = i2 + 1; i3 < fieldOrderList.size(); i3++) {
                            if (!rowMap.containsKey(new Integer(i3))) {
                                moveRow = true;
                                break;
                            }
                        }
                        if (moveRow) {
                            List<ReportFieldTemplateBean> o = fieldOrderList.get(i2 + 1);
                            fieldOrderList.set(i2 + 1, fieldOrderList.get(i2));
                            fieldOrderList.set(i2, o);
                        }
                    }
                }
            }

            // Sort orders are renumbered from the new row order before all fields are saved.
            MIViewProcess.reorderViewFields(miForm.getTemplateHierarchies());

            errors = MIViewProcess.saveViewFields(null, miForm);
            if (errors != null) {
                saveErrors(request, errors);
                saveToken(request);
                return (mapping.findForward("failure"));
            }

            action = "success";
        }
        else if (action.equals("editArgument")) {
            int argIndex = -1;
            CustomFunctionList l;
            try {
                argIndex = Integer.parseInt(request.getParameter("subAction"));
                l = CustomFunctionList.getInstance();
            }
            catch (Exception e) {
                ActionErrors initMapErrors = new ActionErrors();
                initMapErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
                saveErrors(request, initMapErrors);
                saveToken(request);
                return (mapping.findForward("failure"));
            }
            CustomFunction.Argument arg = l.getFunction(miForm.getFnName()).getArgument(argIndex);
            miForm.setArgIndex(argIndex);
            miForm.setArgType(null);
            miForm.setArgSysDateOp(null);
            miForm.setArgSysDateOff(null);
            miForm.setArgSysDatePeriod(null);
            // The stored entry has the form "TYPE|value" and fills the editor. A COLUMN entry
            // gives the column, and a VALUE entry for a date argument is parsed into a date. A
            // SYSDATE entry such as "SYSDATE|-|2|WEEKS" gives operator "-", offset "2" and period
            // "WEEKS".
            String arg_val = miForm.getArgValues().get(new Integer(argIndex));
            if (arg_val != null) {
                int colonIndex = arg_val.indexOf('|');
                if (colonIndex >= 0) {
                    miForm.setArgType(arg_val.substring(0, colonIndex));
                    if ("COLUMN".equals(miForm.getArgType())) {
                        miForm.setArgValue(null);
                        miForm.setArgColName(arg_val.substring(colonIndex + 1));
                    }
                    else if ("VALUE".equals(miForm.getArgType())) {
                        if (arg.getDatatype() == CustomFunction.DataType.DATETIME || arg.getDatatype() == CustomFunction.DataType.DATE) {
                            try {
                                miForm.setArgDate(new DateStr(UtilString.dateValueOf(arg_val.substring(colonIndex + 1))));
                            }
                            catch (Exception e) {
                                // A stored date that does not parse falls back to a new DateStr.
                                miForm.setArgDate(new DateStr());
                            }
                        }
                        else {
                            miForm.setArgValue(arg_val.substring(colonIndex + 1));
                        }
                        miForm.setArgColName(null);
                    }
                    else if ("SYSDATE".equals(miForm.getArgType())) {
                        final String[] toks = arg_val.split("\\|", -1);
                        miForm.setArgSysDateOp(toks[1]);
                        miForm.setArgSysDateOff(toks[2]);
                        miForm.setArgSysDatePeriod(toks[3]);
                    }
                    else {
                        miForm.setArgType(null);
                    }
                }
            }
            // A missing or unknown entry opens the editor as an empty COLUMN argument.
            if (miForm.getArgType() == null) {
                miForm.setArgType("COLUMN");
                miForm.setArgValue(null);
                miForm.setArgColName(null);
                miForm.setArgDate(null);
                miForm.setArgSysDateOp(null);
                miForm.setArgSysDateOff(null);
                miForm.setArgSysDatePeriod(null);
            }
            action = "success";
        }
        else if (action.equals("saveArgument")) {
            CustomFunctionList l;
            try {
                l = CustomFunctionList.getInstance();
            }
            catch (Exception e) {
                ActionErrors initMapErrors = new ActionErrors();
                initMapErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
                saveErrors(request, initMapErrors);
                saveToken(request);
                return (mapping.findForward("failure"));
            }
            CustomFunction.Argument arg = l.getFunction(miForm.getFnName()).getArgument(miForm.getArgIndex());
            String value = null;
            String prefix = miForm.getArgType() + "|";
            // The stored value is prefixed with its type. A COLUMN value must parse as an integer,
            // and a date VALUE must hold a date; otherwise error.missing.field is shown under
            // CALCFIELD and the argument stays open.
            if ("COLUMN".equals(miForm.getArgType())) {
                try {
                    Integer.valueOf(miForm.getArgColName());
                }
                catch (Exception e) {
                    ActionErrors initMapErrors = new ActionErrors();
                    initMapErrors.add("CALCFIELD", new ActionError("error.missing.field"));
                    saveErrors(request, initMapErrors);
                    saveToken(request);
                    return (mapping.findForward("success"));
                }
                value = prefix + miForm.getArgColName();
            }
            else if ("VALUE".equals(miForm.getArgType())) {
                if (arg.getDatatype() == CustomFunction.DataType.DATETIME || arg.getDatatype() == CustomFunction.DataType.DATE) {
                    try {
                        value = prefix + miForm.getArgDate().getDate().toString();
                    }
                    catch (Exception e) {
                        ActionErrors initMapErrors = new ActionErrors();
                        initMapErrors.add("CALCFIELD", new ActionError("error.missing.field"));
                        saveErrors(request, initMapErrors);
                        saveToken(request);
                        return (mapping.findForward("success"));
                    }
                }
                else {
                    value = prefix + miForm.getArgValue();
                }
            }
            else if ("SYSDATE".equals(miForm.getArgType())) {
                // SYSDATE settings are normalised rather than rejected. The operator falls back to
                // "+", an offset that does not parse falls back to 0, and an unknown period falls
                // back to DAYS, so "*", " 5 " and "HOURS" give "SYSDATE|+|5|DAYS".
                String op = miForm.getArgSysDateOp();
                if (!"+".equals(op) && !"-".equals(op)) {
                    op = "+";
                }
                prefix += op + "|";
                int off = 0;
                try {
                    off = Integer.parseInt(miForm.getArgSysDateOff().trim());
                }
                catch (Exception e) {
                    // ignore
                }
                prefix += off + "|";
                String period = miForm.getArgSysDatePeriod();
                if (!("DAYS".equals(period) || "WEEKS".equals(period) || "MONTHS".equals(period) || "YEARS".equals(period))) {
                    period = "DAYS";
                }
                value = prefix + period;
            }
            else {
                ActionErrors initMapErrors = new ActionErrors();
                initMapErrors.add("CALCFIELD", new ActionError("error.missing.field"));
                saveErrors(request, initMapErrors);
                saveToken(request);
                return (mapping.findForward("success"));
            }
            // The value replaces the argument's entry by index, and the editor is closed.
            miForm.getArgValues().put(new Integer(miForm.getArgIndex()), value);
            miForm.setArgIndex(-1);
            action = "success";
        }
        else if (action.equals("cancelArgument")) {
            miForm.setArgIndex(-1);
            action = "success";
        }
        else if (action.equals("changeFormat")) {
            action = "success";
        }

        else if (action.equals("cancelcalc")) {
            miForm.setRftb(null);
            action = "success";
        }

        else if (action.equals("testFormula")) {
            // Circular references are checked before the formula is run, and the error is shown
            // under CALCFIELD.
            if (MIViewProcess.checkForCircularReferences(miForm.getRftb(), miForm.getTemplateMap())) {
                if (errors == null) {
                    errors = new ActionErrors();
                }
                errors.add("CALCFIELD", new ActionError("mi.text.calculated.circularreferences"));
                saveErrors(request, errors);
                return (mapping.findForward("success"));
            }
            else {
                // testFormula leaves RESULT, STAGE, ERROR and SQL in the result map. On ERROR the
                // SQL error flag is set, and with HIDEDBMSMSG only a generic message is shown.
                // Otherwise the stage picks the message: PARSE shows only the error, while
                // AGGREGATION, QUERY and any other stage also show the SQL, and the map is then
                // cleared.
                errors = MIReportProcess.testFormula(miForm);
                if (errors != null) {
                    saveErrors(request, errors);
                    saveToken(request);
                    return (mapping.findForward("failure"));
                }

                if ("ERROR".equals(miForm.getResultMap().get("RESULT"))) {
                    errors = new ActionErrors();
                    miForm.setSqlError(true);
                    if (sessionBean.hasFunction("HIDEDBMSMSG")) {
                        errors.add("CALCFIELD", new ActionError("mi.text.sqlinvalid"));
                    }
                    else {
                        String stage = (String) miForm.getResultMap().get("STAGE");
                        if ("AGGREGATION".equals(stage)) {
                            errors.add("CALCFIELD",
                                    new ActionError("error.reports.view.field.sql.aggregation", miForm.getResultMap().get("ERROR"), miForm.getResultMap()
                                            .get("SQL")));
                        }
                        else if ("QUERY".equals(stage)) {
                            errors
                                    .add("CALCFIELD", new ActionError("error.reports.view.field.formula", miForm.getResultMap().get("ERROR"), miForm
                                            .getResultMap().get("SQL")));
                        }
                        else if ("PARSE".equals(stage)) {
                            errors.add("CALCFIELD", new ActionError("error.reports.view.field.parse", miForm.getResultMap().get("ERROR")));
                        }
                        else {
                            errors
                                    .add("CALCFIELD", new ActionError("error.reports.view.field.formula", miForm.getResultMap().get("ERROR"), miForm
                                            .getResultMap().get("SQL")));
                        }

                        miForm.setResultMap(null);
                    }
                    saveErrors(request, errors);
                }
            }

            action = "success";
        }
        else if (action.equals("selectMethod")) {
            miForm.setInEdit(true);
            miForm.setPage(7); //CALCFIELD
            // A filter field whose method is being chosen is marked as a calculated field.
            if ("FILTER".equals(miForm.getRftb().getFieldTypeCode())) {
                miForm.getRftb().setRefRltshpTypeCode("CALCFIELD");
            }
            action = "success";
        }

        else if (action.equals("deleteReport")) {
            // The report id from subAction is looked up among the field's listed reports and the
            // sub-query map keys. The first match is deleted, and the list is reloaded into the
            // result map.
            String[] chk = new String[] { request.getParameter("subAction") };

            miForm.setReportChk(chk);

            Integer reportId = Integer.valueOf(chk[0]);

            List<ReportHeaderBean> reportList = new ArrayList<ReportHeaderBean>();

            // Here the result map holds report lists under the field's template id, while
            // testFormula reads string keys from it.
            List<ReportHeaderBean> origReportList = (List<ReportHeaderBean>) miForm.getResultMap().get(miForm.getRftb().getFieldTemplateId());

            if (origReportList != null) {
                reportList.addAll(origReportList);
            }

            if (miForm.getSubQueryMap().size() > 0) {
                reportList.addAll(miForm.getSubQueryMap().keySet());
            }

            List<ReportHeaderBean> reportToDelete = new ArrayList<ReportHeaderBean>();

            for (ReportHeaderBean rhb : reportList) {
                if (rhb.getReportId().equals(reportId)) {
                    reportToDelete.add(rhb);
                    break;
                }
            }

            if (!reportToDelete.isEmpty()) {
                errors = MIReportProcess.deleteReports(miForm, reportToDelete);
                if (errors != null) {
                    saveErrors(request, errors);
                    saveToken(request);
                    return (mapping.findForward("failure"));
                }
            }

            miForm.setReportChk(null);

            ArrayList<ReportHeaderBean> temp = new ArrayList<ReportHeaderBean>();

            errors = MIViewProcess.loadViewFieldReports(null, miForm.getRftb().getFieldTemplateId(), temp, miForm.getSubQueryMap(), miForm.getNameMap());
            if (errors != null) {
                saveErrors(request, errors);
                saveToken(request);
                return (mapping.findForward("success"));
            }

            Map<Integer, List<ReportHeaderBean>> map = new HashMap<Integer, List<ReportHeaderBean>>();
            map.put(miForm.getRftb().getFieldTemplateId(), temp);
            miForm.setResultMap(map);

            action = "success";
        }

        else if (action.equals("runReport")) {
            Integer reportId = Integer.valueOf(request.getParameter("subAction"));

            boolean userReportAccessAllowed = true;

            try {
                // The user's right to run the report is checked first, and both a failed check and
                // a refusal show the field list again. The view is then saved, editing ends, and
                // the report id goes to the reportpreview forward as a request attribute.
                userReportAccessAllowed = UserReportAccessCheckProcess.checkReportAccess(null, reportId, sessionBean);
            }
            catch (Exception e1) {
                logger.error("Error: " + e1, e1);
                ActionErrors initMapErrors = new ActionErrors();
                initMapErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
                saveErrors(request, initMapErrors);
                saveToken(request);
                return (mapping.findForward("success"));
            }
            if (!userReportAccessAllowed) {
                ActionErrors initMapErrors = new ActionErrors();
                initMapErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.noaccess.run"));
                saveErrors(request, initMapErrors);
                saveToken(request);
                return (mapping.findForward("success"));
            }

            errors = MIViewProcess.saveView(null, miForm, sessionBean);
            if (errors != null) {
                saveErrors(request, errors);
                saveToken(request);
                return (mapping.findForward("failure"));
            }

            miForm.setRwb(null);
            miForm.setInEdit(false);

            request.setAttribute("ReportId", reportId);
            action = "reportpreview";
        }

        else if (action.equals("cancelConverter")) {
            miForm.setRfcb(null);
            miForm.setEdit(-1);
            action = "success";
        }

        else if (action.equals("saveConverter")) {
            ReportFieldConverterBean rfcb = miForm.getRfcb();

            // A negative edit index means a new converter. It is bound to this field and given the
            // highest existing sequence number plus one, so sequences 1 and 3 give 4. The
            // converted data type and the formatter are then recomputed.
            if (miForm.getEdit() < 0) {
                rfcb.setViewId(miForm.getRvb().getViewId());
                rfcb.setEntityTypeCode("REPORTFIELDTEMPLATE");
                rfcb.setEntityId(miForm.getRftb().getFieldTemplateId());
                rfcb.setConverterTypeCode("CONVERTER");

                int sequence = 0;
                for (ReportFieldConverterBean converter : miForm.getFieldConverterList()) {
                    if (converter.getSequenceNumber() > sequence) {
                        sequence = converter.getSequenceNumber();
                    }
                }
                rfcb.setSequenceNumber(new Integer(sequence + 1));

                miForm.getFieldConverterList().add(rfcb);
            }

            errors = applyConvertedDataType(miForm);
            if (errors != null) {
                saveErrors(request, errors);
                saveToken(request);
                return (mapping.findForward("failure"));
            }

            miForm.setRfcb(null);
            miForm.setEdit(-1);
            action = "success";
        }

        else if (action.equals("deleteConverter")) {
            int rowPosition = Integer.parseInt(request.getParameter("subAction"));

            ArrayList<ReportFieldConverterBean> temporaryConverterList = miForm.getFieldConverterList();
            // Deleting a row keeps only the converters before it, so removing row 1 of three
            // leaves only row 0.
            miForm.setFieldConverterList(new ArrayList<ReportFieldConverterBean>(temporaryConverterList.subList(0, rowPosition)));

            errors = applyConvertedDataType(miForm);
            if (errors != null) {
                saveErrors(request, errors);
                saveToken(request);
                return (mapping.findForward("failure"));
            }

            miForm.setRfcb(null);
            miForm.setEdit(-1);
            action = "success";
        }

        else if (action.equals("selectConverter")) {
            action = "success";
        }

        else if (action.equals("editConverter")) {
            int rowPosition = Integer.parseInt(request.getParameter("subAction"));

            miForm.setEdit(rowPosition);
            // The converter is edited as a duplicate, so cancelConverter only has to drop it.
            miForm.setRfcb((miForm.getFieldConverterList().get(rowPosition)).duplicate());
            action = "success";
        }
        else if (action.equals("updateOlapFormat")) {
            // The OLAP format code decides the converted type and formatter. DATE and TIMESTAMP
            // get their formatter and a default pattern when none is set, and any other code
            // becomes TEXT with the text formatter.
            if ("DATE".equals(rftb.getFormatCode())) {
                rftb.setConvertedDataType("DATE");
                // set the cust format
                rftb.setCustomDataType(com.brinorix.mi.custom.format.DateFormatter.class.getName());
                if (rftb.getValidationFunctionName() == null || rftb.getValidationFunctionName().trim().length() == 0) {
                    rftb.setValidationFunctionName("yyyy-MM-dd");
                }
            }
            else if ("TIMESTAMP".equals(rftb.getFormatCode())) {
                rftb.setConvertedDataType("TIMESTAMP");
                // set cust format
                rftb.setCustomDataType(com.brinorix.mi.custom.format.TimestampFormatter.class.getName());
                if (rftb.getValidationFunctionName() == null || rftb.getValidationFunctionName().trim().length() == 0) {
                    rftb.setValidationFunctionName("yyyy-MM-dd HH:mm:ss");
                }
            }
            else {
                rftb.setConvertedDataType("TEXT");
                // set the cust format
                rftb.setCustomDataType(com.brinorix.mi.custom.format.TextFormatter.class.getName());
                // no class param
            }
            action = "success";
        }
        else if (action.equals("updateOlapDateFormat")) {
            action = "success";
        }
        else if ("MIAdminConsole".equals(action)) {
            // The admin console section is remembered in the session, and the action name itself
            // is used as the forward.
            session.setAttribute("ADMIN_CONSOLE_OPEN_SECTION_KEY", "DATA_VIEWS");
        }
        else if (action.equals("csvPreview")) {
            // The CSV preview is told it was opened from the view field list.
            miForm.setCsvEntry(MIForm.CSVEditEntry.CSVVIEWFIELDS);
            action = "MICsvPreview";
        }
        else if (action.equals("uploadGeoPack")) {
            // Upload errors are shown, but the request continues to the success forward.
            errors = GeoPackProcess.uploadGeoPackFile(miForm);
            if (errors != null) {
                saveErrors(request, errors);
            }
            action = "success";
        }

        else {
            // Every other action saves the whole view first and then turns the action into a
            // forward name. "back" goes to the editor for the view type and stays "back" for other
            // types. "next" goes to security or summary, "finish" becomes "save", and topNav
            // actions remove the form bean from the session.
            errors = MIViewProcess.saveView(null, miForm, sessionBean);
            if (errors != null) {
                saveErrors(request, errors);
                saveToken(request);
                return (mapping.findForward("failure"));
            }

            if (action.equals("back")) {
                if (("EXISTING".equals(miForm.getRvb().getViewTypeCode())) || ("TABLE".equals(miForm.getRvb().getViewTypeCode()))
                        || ("VIEW".equals(miForm.getRvb().getViewTypeCode()))) {
                    action = "MIViewFields";
                }
                else if (("DRAGANDDROP".equals(miForm.getRvb().getViewTypeCode())) || ("COMPOSITE".equals(miForm.getRvb().getViewTypeCode()))) {
                    action = "MIViewDrag";
                }
                else if (("FREEHANDSQL".equals(miForm.getRvb().getViewTypeCode()))) {
                    action = "MIViewSQL";
                }
                else if (("PROCEDURE".equals(miForm.getRvb().getViewTypeCode()))) {
                    action = "MIViewProcedure";
                }
            }

            if (action.equals("next")) {
                // Cube views also save their fields before leaving this step.
                if (miForm.getRvb().getViewTypeCode().equals("CUBE")) {
                    errors = MIViewProcess.saveViewFields(null, miForm);
                    if (errors != null) {
                        saveErrors(request, errors);
                        saveToken(request);
                        return (mapping.findForward("failure"));
                    }
                }
                boolean secure = false;

                // a view that is not unsecure, or has fields with access filters or restricted access, goes to the security step
                if (miForm.getRvb() != null && !"UNSECURE".equals(miForm.getRvb().getAccessCode())) {
                    secure = true;
                }

                if (!secure) {
                    for (Iterator<ReportFieldTemplateBean> i = miForm.getTemplateMap().values().iterator(); i.hasNext();) {
                        ReportFieldTemplateBean rftb2 = i.next();
                        if ("UNATTACHED".equals(rftb2.getStatusCode()) || "DISCONNECTED".equals(rftb2.getStatusCode())) {
                            continue;
                        }

                        // Unattached and disconnected fields are ignored. An access filter code
                        // counts only when it is non-blank and not OTHER.
                        if (rftb2.getAccessFilterCode() != null && !rftb2.getAccessFilterCode().trim().equals("OTHER")
                                && rftb2.getAccessFilterCode().trim().length() > 0) {
                            secure = true;
                            break;
                        }

                        if ("RESTRICTED".equals(rftb2.getAccessCode())) {
                            secure = true;
                            break;
                        }
                    }
                }

                if (secure) {
                    action = "MIViewSecurity";
                }
                else {
                    action = "MIViewSummary";
                }
            }

            if (action.equals("finish")) {
                action = "save";
            }

            if (action.startsWith("topNav")) {
                session.removeAttribute(mapping.getName());
            }
        }

        // This check runs after every branch that did not return. A third-party view needs at
        // least one field whose type is not FILTER, and an empty template map fails the check too.
        if ("THIRDPARTY".equals(miForm.getRvb().getViewTypeCode())) {
            boolean nonfilterFieldFound = false;
            for (Iterator<ReportFieldTemplateBean> i = miForm.getTemplateMap().values().iterator(); i.hasNext();) {
                ReportFieldTemplateBean rftb2 = i.next();
                if (!"FILTER".equals(rftb2.getFieldTypeCode())) {
                    nonfilterFieldFound = true;
                    break;
                }
            }
            if (!nonfilterFieldFound) {
                if (errors == null) {
                    errors = new ActionErrors();
                }
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.view.nofields"));
                saveErrors(request, errors);
                saveToken(request);
                return (mapping.findForward("success"));
            }
        }

        // A fresh token is saved for the next submit of the page being forwarded to.
        saveToken(request);

        logger.info("MIViewFieldsAction exiting with action: " + action);
        return (mapping.findForward(action));
    }

    /**
     * Chooses the page to show after a failed save by the error properties. The names are indexed
     * by page number, with no name for 9 and 10. The current page is kept when it has errors of
     * its own or no errors are given; otherwise the first page with errors is returned, so errors
     * only under CALCDEFINITION move page 1 to 4.
     */
    private int resolveErrorPage(int currentPage, ActionErrors errors) {
        if (errors == null) {
            return currentPage;
        }
        String[] pageNames = new String[] { "DEFINITION", "FORMAT", "ACCESS", "HIERARCHY", "CALCDEFINITION", "INITCALCFIELD", "CONSTRAINT", "CALCFIELD",
                "FIELDPARAMETERDEFINITION", null, null, "GROUPEDVALUES", "CONVERTERS" };
        if (currentPage < pageNames.length && pageNames[currentPage] != null && errors.get(pageNames[currentPage]).hasNext()) {
            return currentPage;
        }
        for (int i = 0; i < pageNames.length; i++) {
            if (pageNames[i] != null && errors.get(pageNames[i]).hasNext()) {
                return i;
            }
        }
        return currentPage;
    }

    /**
     * Reads the native type of a data type code from the first PRIMARY DATATYPE to NATIVETYPE
     * relationship. No entry, or any exception, gives null.
     */
    private String lookupNativeType(String dataType) {
        try {
            ArrayList<RefCodeUtilBean> list = RefCodeList.getInstance().getRltshpList("PRIMARY", "DATATYPE", "NATIVETYPE", dataType);
            if (list.size() == 0) {
                return null;
            }
            RefCodeUtilBean rcub = list.get(0);
            return rcub.getValue2();
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds SYSDATE plus or minus a whole-number offset. An operator other than "+" or "-", or an
     * offset that does not parse, gives SYSDATE+0. The offset is trimmed, so "-" and " 7 " give
     * SYSDATE-7.
     */
    private String buildSysdateClause(String dateOp, String dateOffset) {
        if (!"+".equals(dateOp) && !"-".equals(dateOp)) {
            return "SYSDATE+0";
        }
        try {
            int offset = Integer.parseInt(dateOffset.trim());
            return "SYSDATE" + dateOp + offset;
        }
        catch (NumberFormatException e) {
            return "SYSDATE+0";
        }
    }

    /**
     * Escapes a value for a bracketed token. Backslashes are doubled first and then ']' gets a
     * backslash, so a]b\ becomes a\]b\\. In the reverse order, the backslash added before ']'
     * would be doubled as well.
     */
    private String escapeClauseValue(String s) {
        s = s.replaceAll("\\\\", "\\\\\\\\");
        s = s.replaceAll("\\]", "\\\\]");
        return s;
    }

    /**
     * Writes the grouped values as a token string into the validation function name. One group
     * with operator EQUAL, value X and label Big on associated field 7 gives
     * CASE[CASE]CASE[WHEN]FIELD[7]OPERATOR[EQUAL]VALUE[X]CASE[ENDWHEN]CASE[THEN]VALUE[Big]CASE[ENDTHEN]CASE[ELSE]FIELD[7]CASE[ENDELSE]CASE[END].
     * Rows that match no group keep the field's own value, and an empty list gives only the ELSE
     * part.
     */
    private void buildCaseExpression(ReportFieldTemplateBean rftb, ArrayList<Map<String, Object>> colGroups) {
        StringBuffer sb = new StringBuffer();
        sb.append("CASE[CASE]");
        ArrayList<String> list = null;
        for (int i = 0; i < colGroups.size(); i++) {
            Map<String, Object> map = colGroups.get(i);
            sb.append("CASE[WHEN]");

            sb.append("FIELD[").append(rftb.getAssociatedFieldId()).append("]");
            sb.append("OPERATOR[").append((String) map.get("OPERATOR")).append("]");

            // List operators wrap their escaped values as SET[(], VALUE[a], SET[,], VALUE[b],
            // SET[)].
            if ("INLIST".equals(map.get("OPERATOR")) || "NOTINLIST".equals(map.get("OPERATOR"))) {
                sb.append("SET[(]");
                list = (ArrayList<String>) map.get("VALUES");
                for (int j = 0; j < list.size(); j++) {
                    if (j > 0) {
                        sb.append("SET[,]");
                    }
                    sb.append("VALUE[").append(escapeClauseValue(list.get(j))).append("]");
                }
                sb.append("SET[)]");
            }
            else if ("BETWEEN".equals(map.get("OPERATOR")) || "NOTBETWEEN".equals(map.get("OPERATOR"))) {
                // Range operators write VALUE1 and VALUE2 joined by BOOLEAN[AND].
                sb.append("VALUE[").append(escapeClauseValue((String) map.get("VALUE1"))).append("]");
                sb.append("BOOLEAN[AND]");
                sb.append("VALUE[").append(escapeClauseValue((String) map.get("VALUE2"))).append("]");
            }
            else {
                sb.append("VALUE[").append(escapeClauseValue((String) map.get("VALUE"))).append("]");
            }

            sb.append("CASE[ENDWHEN]");

            sb.append("CASE[THEN]");
            sb.append("VALUE[").append(escapeClauseValue((String) map.get("LABEL"))).append("]");
            sb.append("CASE[ENDTHEN]");
        }
        // The ELSE part always repeats the associated field.
        sb.append("CASE[ELSE]");
        sb.append("FIELD[").append(rftb.getAssociatedFieldId()).append("]");
        sb.append("CASE[ENDELSE]");
        sb.append("CASE[END]");
        rftb.setValidationFunctionName(sb.toString());
    }

    /**
     * Mark filter group fields draft in case there were no filter templates left after a deletion
     * @param templateMap - Collection of ReportFieldTemplateBeans
     * @param miForm - the MIForm containing the view edit data
     */
    private static void markEmptyFilterGroupsDraft(Collection<ReportFieldTemplateBean> templateMap, MIForm miForm) {
        for (ReportFieldTemplateBean aTemplate : templateMap) {
            if (ViewLevelFilterGroupBean.isViewLevelFilterGroupTemplate(aTemplate)) {
                // The group's template id is used as the group id when counting its working
                // filters.
                if (0 == miForm.getViewEditData().getWorkingFilters().getFiltersForGroup(aTemplate.getFieldTemplateId()).size()) {
                    // if we don't find any filters in the output group, mark it draft
                    aTemplate.setStatusCode("DRAFT");
                }
            }
        }
    }

    /**
     * Set correct or default converted data type and check for (and replace with) default formatters if the current formatter class cannot handle it.
     * 
     * @param miForm the form-bean to be modified
     * @return an ActionErrors object or null if nothing went wrong
     */
    private ActionErrors applyConvertedDataType(MIForm miForm) {
        try {
            // set the last converter as the final datatype
            // if there are no converters use a standard
            if (miForm.getFieldConverterList().size() > 0) {
                // The last converter in the list decides the converted data type. List position
                // counts here, not sequence number.
                ReportFieldConverterBean rfcb = miForm.getFieldConverterList().get(miForm.getFieldConverterList().size() - 1);
                String lastConvertedDatatype = UserInputParameters.getNativeType(ConverterList.getInstance().getConverter(rfcb.getClassName()).getReturnType());
                miForm.getRftb().setConvertedDataType(lastConvertedDatatype);
            }
            else {
                // With no converters, the native type of the data type code is used, or null when
                // no relationship entry exists.
                ArrayList<RefCodeUtilBean> list = RefCodeList.getInstance().getRltshpList("PRIMARY", "DATATYPE",
                        "NATIVETYPE", miForm.getRftb().getDataTypeCode());
                if (list.size() == 0) {
                    miForm.getRftb().setConvertedDataType(null);
                }
                else {
                    RefCodeUtilBean rcub = list.get(0);
                    miForm.getRftb().setConvertedDataType(rcub.getValue2());
                }
            }

            // check and replace the custom formatter
            int nativeType = UserInputParameters.getNativeType(miForm.getRftb().getConvertedDataType());
            // A formatter that cannot take the new type is replaced with the default for it. Any
            // exception in this method is logged and becomes error.process.
            CustomFormatter customData = CustomFormatterList.getInstance().getCustomFormatter(miForm.getRftb().getCustomDataType());
            if (customData == null || !customData.acceptsNativeType(nativeType)) {
                miForm.getRftb().setCustomDataType(CustomFormatterList.getDefaultFormatterName(nativeType));
            }

            return null;
        }
        catch (Exception e) {
            logger.error("Error: " + e, e);
            ActionErrors actionErrors = new ActionErrors();
            actionErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
            return actionErrors;
        }
    }

    /**
     * Validates the given field template to ensure it can be used as a filter.
     * 
     * @param newRftb the field template to check
     * @return an ActionErrors object for binary or CLOB fields, otherwise null
     */
    private ActionErrors validateFilterable(ReportFieldTemplateBean newRftb) {
        ActionErrors errors = null;
        String errorMsg = null;

        String dataTypeCode = newRftb.getDataTypeCode();
        // Binary and CLOB data types both give error.filter.lob, and every other type passes.
        if (MIReportProcess.isBinary(dataTypeCode) || MIReportProcess.isClob(dataTypeCode)) {
            errorMsg = "error.filter.lob";
        }

        if (errorMsg != null) {
            errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError(errorMsg));
        }

        return errors;
    }

}
