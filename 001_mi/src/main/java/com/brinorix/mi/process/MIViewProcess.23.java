package com.brinorix.mi.process;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.mi.custom.format.DateFormatter;
import com.brinorix.mi.custom.format.NumericFormatter;
import com.brinorix.mi.custom.format.TextFormatter;
import com.brinorix.mi.data.ReportConstraintBean;
import com.brinorix.mi.data.ReportFieldConverterBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ViewElementWrapperBean;
import com.brinorix.mi.data.ViewLevelFilterGroupBean;
import com.brinorix.mi.interfaces.Converter;
import com.brinorix.mi.interfaces.CustomFormatter;
import com.brinorix.mi.manager.ReportConstraintManager;
import com.brinorix.mi.manager.ReportFieldConverterManager;
import com.brinorix.mi.manager.ReportFieldParameterManager;
import com.brinorix.mi.manager.ReportFieldTemplateManager;
import com.brinorix.mi.manager.ReportViewManager;
import com.brinorix.mi.util.CalculatedFieldValidator;
import com.brinorix.mi.util.ConverterList;
import com.brinorix.mi.util.CustomFormatterList;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.OrgCache;
import com.brinorix.util.RefCodeList;
import com.brinorix.util.UtilString;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

public class MIViewProcess {

    private static final Logger logger = Logger.getLogger(MIViewProcess.class);

    private static final String lockCloningKey = "LOCK_CLONING";

    /**
     * Validates and saves the view field held in the form. It returns null on success and the
     * collected ActionErrors otherwise. Any exception is reduced to a single "error.process.save"
     * message. When showFormulaDetail is false, formula failures hide the database error and SQL.
     */
    public static ActionErrors saveViewField(MIForm form, final boolean showFormulaDetail) {

        // Created lazily, so a null value at the end of validation means no problems were found.
        ActionErrors errors = null;
        DBAction dbActionMain = null;
        DBAction dbAction = null;

        logger.debug("Entering saveViewField()");

        try {
            final boolean isCube = ("CUBE".equals(form.getRvb().getViewTypeCode()));
            final boolean isProcedure = ("PROCEDURE".equals(form.getRvb().getViewTypeCode()));
            final boolean isThirdParty = ("THIRDPARTY".equals(form.getRvb().getViewTypeCode()));

            final ReportFieldTemplateBean fieldTemplate = form.getRftb();

            // A field without a relationship type code, whether null or blank, is treated as a
            // connection field. Every other field is a connection parameter or a calculated field.
            final boolean isConnectionField = (fieldTemplate.getRefRltshpTypeCode() == null ||
                    fieldTemplate.getRefRltshpTypeCode().trim().length() == 0);

            final boolean isConnectionParameter = ("PARAMETER".equals(fieldTemplate.getFieldTypeCode()) &&
                    "FIELDPARAMETER".equals(fieldTemplate.getRefRltshpTypeCode()));

            if (isConnectionField) {
                if (fieldTemplate.getShortDescription() == null ||
                        fieldTemplate.getShortDescription().trim().length() == 0) {
                    if (errors == null) {
                        errors = new ActionErrors();
                    }
                    errors.add("DEFINITION", new ActionError("error.reports.missing.field", "Business Name"));
                }
                if (fieldTemplate.getGroupCode() == null ||
                        fieldTemplate.getGroupCode().trim().length() == 0) {
                    if (errors == null) {
                        errors = new ActionErrors();
                    }
                    errors.add("DEFINITION", new ActionError("error.reports.missing.field", "Category"));
                }
                if (fieldTemplate.getFieldTypeCode() == null ||
                        fieldTemplate.getFieldTypeCode().trim().length() == 0) {
                    if (errors == null) {
                        errors = new ActionErrors();
                    }
                    errors.add("DEFINITION", new ActionError("error.reports.missing.field", "Field Type"));
                }
            }

            if (DateFormatter.class.getName().equals(fieldTemplate.getCustomDataType())) {
                // The format parameter map is keyed by formatter class name plus a suffix, for
                // example the DateFormatter class name followed by "|DATEFORMAT".
                final String dateFormatType = (String) form.getFormatParameterMap().get(fieldTemplate.getCustomDataType() +
                        "|DATEFORMAT");

                if ("CUSTOM".equals(dateFormatType)) {
                    final String dateFormat = (String) (form.getFormatParameterMap().get(
                            fieldTemplate.getCustomDataType() + "|CUSTOMFORMAT")
                    );

                    // The pattern is checked only by constructing a SimpleDateFormat. An invalid
                    // pattern throws IllegalArgumentException, a null pattern throws
                    // NullPointerException, and both are reported as a format error.
                    try {
                        new SimpleDateFormat(dateFormat);
                    } catch (final Exception e) {
                        if (errors == null) {
                            errors = new ActionErrors();
                        }
                        errors.add("FORMAT", new ActionError("error.reports.date.format"));
                    }
                }
            }

            if (isConnectionField) {
                if ((fieldTemplate.getAccessCode() == null
                        || fieldTemplate.getAccessCode().trim().length() == 0)) {
                    if (errors == null) {
                        errors = new ActionErrors();
                    }
                    errors.add("ACCESS", new ActionError("error.reports.missing.field", "Access Code"));
                }
            } else if (ViewLevelFilterGroupBean.isViewLevelFilterGroupTemplate(fieldTemplate)) {
                if (form.getFilterGroupSourceFilter() != null) {
                    // The selected source filters are joined with a trailing separator, so
                    // {"A","B"} becomes "A|B|". When none are selected, the filter code is
                    // cleared.
                    final StringBuffer sourceFilter = new StringBuffer(200);
                    final String[] filters = form.getFilterGroupSourceFilter();
                    for (final String filter : filters) {
                        sourceFilter.append(filter);
                        sourceFilter.append("|");
                    }

                    fieldTemplate.setAccessFilterCode(sourceFilter.toString());
                } else {
                    fieldTemplate.setAccessFilterCode(null);
                }
            }

            // The edited template must already be in the template map under its id. If it is
            // missing, the NullPointerException below ends in the generic save error.
            final ReportFieldTemplateBean prevTemplate = (ReportFieldTemplateBean)
                    form.getTemplateMap().get(fieldTemplate.getFieldTemplateId());

            final List defaultAccessFiltersList = MIReportProcess.parseAccessFilterList(form.getRvb().getDefaultFilterCode());

            // Because this warning goes into the error list, it stops the save just as a
            // validation error does. It fires only when the old access filter was one of the
            // view's default filters and the edited template now has a different one.
            if (prevTemplate.getAccessFilterCode() != null &&
                    defaultAccessFiltersList.contains(prevTemplate.getAccessFilterCode()) &&
                    !prevTemplate.getAccessFilterCode().equals(fieldTemplate.getAccessFilterCode())) {
                // Warn that an access filter used as a default filter has been changed
                if (errors == null) {
                    errors = new ActionErrors();
                }
                errors.add("ACCESS", new ActionError("mi.text.view.field.updateaccessfilter.enabledasdefaultfilter.warning"));
            }

            // Hierarchy handling applies only to typed dimensions in views that are not procedure,
            // third-party or cube views.
            final boolean hierarchyFieldType = (!isProcedure
                    && !isThirdParty
                    && !isCube
                    && "DIMENSION".equals(form.getRftb().getFieldTypeCode())
                    && !"FILTER".equals(form.getRftb().getFieldTypeCode())
                    && form.getRftb().getDataTypeCode() != null
                    && form.getRftb().getDataTypeCode().trim().length() > 0);

            if (hierarchyFieldType) {
                // If the field isn't a dimension, drilling radio is useless
                if (!"DIMENSION".equals(fieldTemplate.getFieldTypeCode())) {
                    form.setDrillRadio(false);
                }
                // If the field doesn't drill down to anything, don't allow drilling down to flag to true.
                if (fieldTemplate.getChildFieldTemplateId() == null ||
                        Const.ZERO.equals(fieldTemplate.getChildFieldTemplateId())) {
                    form.setDrillRadio(false);
                }

                // Any status other than OPEN or DRAFT is forced back to DRAFT when hierarchy
                // settings are saved.
                if (!"OPEN".equals(fieldTemplate.getStatusCode()) &&
                        !"DRAFT".equals(fieldTemplate.getStatusCode())) {
                    fieldTemplate.setStatusCode("DRAFT");
                }

                // The child link is cleared before levels are assigned, so assignHierarchyLevels
                // sees the final drill setting.
                if (!form.isDrillRadio()) {
                    fieldTemplate.setChildFieldTemplateId(null);
                }

                assignHierarchyLevels(form);
            }

            dbActionMain = new DBAction();

            if (!isCube && !isThirdParty) {
                // The source connection is opened only for views that are not cube or third-party
                // views. For those two types dbAction stays null.
                dbAction = new DBAction(dbActionMain, form.getRvb().getSourceId(), "Save View Field", false);
            }

            /******************  Connection Parameter Logic  *********************/

            if (isConnectionParameter) {
                if (fieldTemplate.getShortDescription() != null &&
                        fieldTemplate.getShortDescription().trim().length() != 0) {
                    // If no column name is filled in, generate one from the business name
                    if (fieldTemplate.getColumnName() == null ||
                            fieldTemplate.getColumnName().trim().length() == 0) {
                        // The business name is reduced to word characters, so "Start Date (UTC)"
                        // becomes "StartDateUTC". A name with no word characters falls back to
                        // "Parameter".
                        String columnName = fieldTemplate.getShortDescription();
                        columnName = columnName.replaceAll("\\W", "");
                        if (columnName.trim().length() == 0) {
                            columnName = "Parameter";
                        }

                        // The collision check upper-cases the name, but the numbered candidates
                        // "Name1" to "Name99" are looked up as built. If all 99 are taken, the
                        // exception ends in the generic save error.
                        if (form.getTemplateMap().containsKey(columnName.toUpperCase())) {
                            String baseColName = columnName;
                            columnName = null;
                            // look for a unique numbered name
                            final int maxCount = 100;
                            for (int i = 1; i < maxCount; i++) {
                                final String colName = baseColName + i;
                                if (form.getTemplateMap().containsKey(colName)) {
                                    continue;
                                } else {
                                    columnName = colName;
                                    break;
                                }
                            }
                            if (columnName == null) {
                                throw new Exception("Couldn't generate a field name!");
                            }
                        }

                        fieldTemplate.setColumnName(columnName);
                    }
                } else {
                    if (errors == null) {
                        errors = new ActionErrors();
                    }
                    errors.add("FIELDPARAMETERDEFINITION", new ActionError("error.reports.missing.field", "Business Name"));
                }
                if (fieldTemplate.getGroupCode() == null ||
                        fieldTemplate.getGroupCode().trim().length() == 0) {
                    if (errors == null) {
                        errors = new ActionErrors();
                    }
                    errors.add("FIELDPARAMETERDEFINITION", new ActionError("error.reports.missing.field", "Category"));
                }
                if (fieldTemplate.getStatusCode() == null ||
                        fieldTemplate.getStatusCode().trim().length() == 0) {
                    if (errors == null) {
                        errors = new ActionErrors();
                    }
                    errors.add("FIELDPARAMETERDEFINITION", new ActionError("error.reports.missing.field", "Status"));
                }
                // A parameter that is not in edit mode is reported as having no creation method.
                if (!form.isInEdit()) {
                    if (errors == null) {
                        errors = new ActionErrors();
                    }
                    errors.add("FIELDPARAMETERDEFINITION", new ActionError("error.reports.missing.field", "Creation Method"));
                }

                // Type and formatter are derived from the converted data type. NUMERIC keeps
                // INTEGER with 0 decimals and otherwise uses DECIMAL with 2. Any other converted
                // type leaves the template as it is.
                final String theDataType = fieldTemplate.getConvertedDataType();
                if ("DATE".equals(theDataType)) {
                    fieldTemplate.setDataTypeCode("DATE");
                    fieldTemplate.setCustomDataType(DateFormatter.class.getName());
                } else if ("NUMERIC".equals(theDataType)) {
                    if ("INTEGER".equals(fieldTemplate.getDataTypeCode())) {
                        fieldTemplate.setFormatCode("INTEGER");
                        fieldTemplate.setDecimalCount(0);
                    } else {
                        fieldTemplate.setFormatCode("DECIMAL");
                        fieldTemplate.setDecimalCount(2);
                    }

                    fieldTemplate.setCustomDataType(NumericFormatter.class.getName());
                } else if ("TEXT".equals(theDataType)) {
                    fieldTemplate.setDataTypeCode("VARCHAR");
                    fieldTemplate.setCustomDataType(TextFormatter.class.getName());
                } else if ("TIMESTAMP".equals(theDataType)) {
                    fieldTemplate.setDataTypeCode("TIMESTAMP");
                    fieldTemplate.setCustomDataType(DateFormatter.class.getName());
                }
            }


            // Calculated field: validate it and make sure it has a column name
            if (!isConnectionField && !isConnectionParameter) {
                if (fieldTemplate.getShortDescription() != null &&
                        fieldTemplate.getShortDescription().trim().length() != 0) {
                    // If no column name is filled in, this is a new CalcField so we need to generate a column name
                    if (fieldTemplate.getColumnName() == null ||
                            fieldTemplate.getColumnName().trim().length() == 0) {
                        // This works like the parameter naming above, but an empty result falls
                        // back to the localised calculated-field label.
                        String columnName = fieldTemplate.getShortDescription();
                        columnName = columnName.replaceAll("\\W", "");
                        if (columnName.trim().length() == 0) {
                            columnName = UtilString.getResourceString("mi.text.calcfield");
                        }

                        // Template map keys are compared in upper case. Candidates get a space and
                        // a number, from "Name 1" to "Name 499", and running out throws, which
                        // ends in the generic save error.
                        if (form.getTemplateMap().containsKey(columnName.toUpperCase())) {
                            // FIELD NAME IS BEING USED! WE NEED TO HAVE A DIFFERENT NAME
                            final String baseColName = columnName;
                            columnName = null;
                            // look for a unique numbered name
                            final int maxCount = 500;
                            for (int i = 1; i < maxCount; i++) {
                                final String colName = baseColName + " " + i;
                                if (form.getTemplateMap().containsKey(colName.toUpperCase())) {
                                    continue;
                                } else {
                                    columnName = colName;
                                    break;
                                }
                            }
                            if (columnName == null) {
                                throw new Exception("Couldn't generate a field name!");
                            }
                        }
                        fieldTemplate.setColumnName(columnName);
                    }
                } else {
                    if (errors == null) {
                        errors = new ActionErrors();
                    }
                    errors.add("CALCDEFINITION", new ActionError("error.reports.missing.field", "Business Name"));
                }

                if (fieldTemplate.getGroupCode() == null ||
                        fieldTemplate.getGroupCode().trim().length() == 0) {
                    if (errors == null) {
                        errors = new ActionErrors();
                    }
                    errors.add("CALCDEFINITION", new ActionError("error.reports.missing.field", "Category"));
                }

                if (fieldTemplate.getStatusCode() == null ||
                        fieldTemplate.getStatusCode().trim().length() == 0) {
                    if (errors == null) {
                        errors = new ActionErrors();
                    }
                    errors.add("CALCDEFINITION", new ActionError("error.reports.missing.field", "Status"));
                }

                // A calculated field must be a measure, dimension, filter or view-level filter
                // group.
                if (!(("MEASURE".equals(fieldTemplate.getFieldTypeCode())) ||
                        ("DIMENSION".equals(fieldTemplate.getFieldTypeCode())) ||
                        ("FILTER".equals(fieldTemplate.getFieldTypeCode())) ||
                        ViewLevelFilterGroupBean.isViewLevelFilterGroupTemplate(fieldTemplate))) {
                    if (errors == null) {
                        errors = new ActionErrors();
                    }
                    errors.add("INITCALCFIELD", new ActionError("error.reports.missing.field", "Field Type"));
                }

                if (!form.isInEdit()) {
                    if (errors == null) {
                        errors = new ActionErrors();
                    }
                    errors.add("INITCALCFIELD", new ActionError("error.reports.missing.field", "Creation Method"));
                } else {
                    /************ Custom Function ****************/

                    if ("CUSTOMFUNCTION".equals(fieldTemplate.getRefRltshpTypeCode())) {
                        // This relies on dbAction, which is only opened for views that are not
                        // cube or third-party views.
                        final ActionErrors customFunctionErrors = validateCustomFunction(fieldTemplate,
                                form.getFnName(),
                                form.getTemplateMap(),
                                form.getArgValues(),
                                dbAction.getSourceId()
                        );

                        if (customFunctionErrors != null) {
                            if (errors == null) {
                                errors = customFunctionErrors;
                            } else {
                                errors.add(customFunctionErrors);
                            }
                        }

                        // A circular reference returns at once, so no later check runs. The
                        // finally block still closes both connections.
                        if (checkForCircularReferences(fieldTemplate, form.getTemplateMap())) {
                            if (errors == null) {
                                errors = new ActionErrors();
                            }
                            errors.add("CALCFIELD", new ActionError("mi.text.calculated.circularreferences"));
                            return errors;
                        }

                    } else if ("CALCFIELD".equals(fieldTemplate.getRefRltshpTypeCode())   ||
                            "SQL".equals(fieldTemplate.getRefRltshpTypeCode())) {
                        /**************  Calc Field  ****************/

                        if (checkForCircularReferences(fieldTemplate, form.getTemplateMap())) {
                            if (errors == null) {
                                errors = new ActionErrors();
                            }
                            errors.add("CALCFIELD", new ActionError("mi.text.calculated.circularreferences"));
                            return errors;
                        }

                        final Map tempFieldTemplateMap = new HashMap();
                        final Iterator fieldTemplateIterator = form.getTemplateMap().values().iterator();
                        ReportFieldTemplateBean par = null;

                        while (fieldTemplateIterator.hasNext()) {
                            final ReportFieldTemplateBean thisFieldTemplate = (ReportFieldTemplateBean)fieldTemplateIterator.next();

                            // Unattached templates are left out of the map passed to the formula
                            // test.
                            if ("UNATTACHED".equals(thisFieldTemplate.getStatusCode())) {
                                continue;
                            }

                            if ("DISCONNECTED".equals(fieldTemplate.getStatusCode())) {
                                continue;
                            }

                            tempFieldTemplateMap.put(thisFieldTemplate.getFieldTemplateId(), thisFieldTemplate);
                        }

                        String theProp;
                        // The formula test runs when the field has no data type yet, when the org
                        // parameter is unset, or when it parses as true, ignoring case. It is
                        // skipped only for a typed field whose parameter holds any other value.
                        theProp = OrgCache.getInstance().getOrgParm(Const.UNO, "VALIDATECALCONSAVE");

                        if (fieldTemplate.getDataTypeCode() == null
                                || theProp == null
                                || Boolean.parseBoolean(theProp)) {
                            final Map results = MIReportProcess.runFormulaTest(dbActionMain,
                                    dbAction,
                                    form.getIpPrimaryOrg(),
                                    form.getClientReferenceId(),
                                    form.getIpPerson(),
                                    form.getRvb().getViewId(),
                                    form.getRftb(),
                                    tempFieldTemplateMap,
                                    false);
                            // A FAILED aggregation gets its own message. Other failures report the
                            // formula error, and both include the ERROR and SQL values from the
                            // results.
                            if ("ERROR".equals(results.get("RESULT"))) {
                                if (errors == null) {
                                    errors = new ActionErrors();
                                }
                                if (!showFormulaDetail) {
                                    errors.add("CALCFIELD", new ActionError("mi.text.sqlinvalid"));
                                } else {
                                    // A FAILED aggregation gets its own message so the user can either
                                    // disable the aggregation or fix the formula
                                    if ("FAILED".equals(results.get("AGGREGATION"))) {
                                        errors.add("CALCFIELD", new ActionError("error.reports.view.field.sql.aggregation",
                                                results.get("ERROR"), results.get("SQL")));
                                    } else {
                                        errors.add("CALCFIELD",
                                                new ActionError("error.reports.view.field.formula",
                                                        results.get("ERROR"), results.get("SQL")));
                                    }
                                }
                            }

                            // Filter fields carry no data type, so all three type values are
                            // cleared whatever the test returned.
                            if ("FILTER".equals(fieldTemplate.getFieldTypeCode())) {
                                fieldTemplate.setDataTypeCode(null);
                                fieldTemplate.setCustomDataType(null);
                                fieldTemplate.setConvertedDataType(null);
                            } else {
                                final String matchingDataType = (String) results.get("DATA_TYPE_NAME");

                                // An UNKNOWN result means the formula type cannot be displayed,
                                // and this blocks the save.
                                if ("UNKNOWN".equals(matchingDataType)) {
                                    if (errors == null) {
                                        errors = new ActionErrors();
                                    }
                                    errors.add("CALCFIELD", new ActionError("error.reports.view.field.nodisplay"));
                                } else {
                                    fieldTemplate.setDataTypeCode(matchingDataType);
                                    // check to see the format is still valid

                                    boolean formatValid = false;
                                    final int nativeType = MIReportProcess.getMatchingNativeType(matchingDataType);

                                    // A native type of 0 means the data type has no match, so no
                                    // formatter can be chosen.
                                    if (nativeType == 0) {
                                        if (errors == null) {
                                            errors = new ActionErrors();
                                        }
                                        errors.add("CALCDEFINITION", new ActionError(
                                                "error.reports.view.field.nodisplay", "Format"));
                                    } else {
                                        final CustomFormatterList cfl = CustomFormatterList.getInstance();
                                        final CustomFormatter currentFormatter = cfl.getCustomFormatter(fieldTemplate.getCustomDataType());
                                        // The current formatter is kept only if it accepts the new
                                        // native type. Otherwise it is replaced with the default
                                        // formatter for that type.
                                        if (currentFormatter != null) {
                                            if (currentFormatter.acceptsNativeType(nativeType)) {
                                                formatValid = true;
                                            }
                                        }

                                        if (!formatValid) {
                                            fieldTemplate.setCustomDataType(cfl.getDefaultFormatter(nativeType).
                                                    getClass().getName());
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        if ("GROUPEDVALUES".equals(fieldTemplate.getRefRltshpTypeCode())) {
                            // A grouped-values field needs an associated field and at least one
                            // group. A validator exception is reported the same way as an empty
                            // group list.
                            if (fieldTemplate.getAssociatedFieldId() == null ||
                                    Const.ZERO.equals(fieldTemplate.getAssociatedFieldId())) {
                                // Without a field to apply to, no groups can be resolved, so stop the save
                                if (errors == null) {
                                    errors = new ActionErrors();
                                }

                                errors.add("CALCDEFINITION", new ActionError("mi.text.no.field.selected"));
                            } else {
                                // Make sure that groups have been defined
                                try {
                                    if (new CalculatedFieldValidator(fieldTemplate.getValidationFunctionName(), null,
                                            form.getRvb().getSourceId()).validateGroupedColumn().size() == 0) {
                                        if (errors == null) {
                                            errors = new ActionErrors();
                                        }
                                        errors.add("GROUPEDVALUES", new ActionError("mi.text.no.groups.defined"));
                                    }
                                } catch (final Exception e) {
                                    if (errors == null) {
                                        errors = new ActionErrors();
                                    }
                                    errors.add("GROUPEDVALUES", new ActionError("mi.text.no.groups.defined"));
                                }
                            }
                        } else if ("DATEHIERARCHY".equals(fieldTemplate.getRefRltshpTypeCode()) &&
                                (fieldTemplate.getAssociatedFieldId() == null ||
                                        Const.ZERO.equals(fieldTemplate.getAssociatedFieldId()))) {
                            if (errors == null) {
                                errors = new ActionErrors();
                            }
                            errors.add("CALCDEFINITION", new ActionError("mi.text.no.field.selected"));
                        }
                    }
                }
            }

            /******************** Converters  ******************/

            if (!isConnectionParameter && !isCube) {
                final String dataTypeCode = fieldTemplate.getDataTypeCode();
                String nativeType = null;

                final RefCodeList rcl = RefCodeList.getInstance();
                // The base native type is value2 of the first PRIMARY DATATYPE-to-NATIVETYPE
                // relationship for the data type. With no match, the converted data type is
                // cleared below.
                final ArrayList rcul = rcl.getRltshpList("PRIMARY", "DATATYPE", "NATIVETYPE", dataTypeCode);

                if (rcul.size() > 0) {
                    nativeType = ((RefCodeUtilBean)rcul.get(0)).getValue2();
                }

                if (nativeType != null) {
                    final ConverterList cl = ConverterList.getInstance();
                    Converter converter = null;
                    String returnType = null;
                    boolean converterError = false;

                    // Converters run as a chain in list order. Each one must accept the native
                    // type produced by the one before it, and its return type becomes the input
                    // for the next. The first incompatible converter stops the chain and leaves
                    // the converted data type unchanged.
                    converterLoop:
                    for (int i = 0; i < form.getFieldConverterList().size(); i++) {
                        converter = cl.getConverter(((ReportFieldConverterBean)form.getFieldConverterList().get(i)).
                                getClassName());
                        if (converter.acceptsNativeType(Converter.getNativeType(nativeType))) {
                            nativeType = Converter.getNativeType(converter.getReturnType());
                        } else {
                            if (errors == null) {
                                errors = new ActionErrors();
                            }
                            errors.add("CONVERTERS", new ActionError("error.reports.converter.incompatible"));
                            converterError = true;
                            break converterLoop;
                        }

                    }

                    // converted data type
                    if (!converterError) {
                        // With an empty converter list, this is the base native type from the
                        // lookup.
                        fieldTemplate.setConvertedDataType(nativeType);
                    }
                } else {
                    fieldTemplate.setConvertedDataType(null);
                }
            }

            // Every check above only collects errors, so no row is written unless all of them
            // pass. The DB connections are still closed in the finally block.
            if (errors != null) {
                return errors;
            }

            /*****  UPDATE DATABASE  *******/

            final ReportViewManager rvm = new ReportViewManager();
            final ReportFieldTemplateManager rftm = new ReportFieldTemplateManager();
            final ReportConstraintManager rcm = new ReportConstraintManager();
            final ReportFieldConverterManager rfcm = new ReportFieldConverterManager();
            final ReportFieldParameterManager rfparmm = new ReportFieldParameterManager();

            // A subview id of null or zero means no subview is attached. Only drag-and-drop views
            // lock the subview, which is looked up in the view elements by its id as a string.
            if (!(fieldTemplate.getSubViewId() == null || Const.ZERO.equals(fieldTemplate.getSubViewId()))) {
                // If it's drag and drop we've got a subview connected, so we need to lock the subview.  Lookup the subview in the map.
                if ("DRAGANDDROP".equals(form.getRvb().getViewTypeCode())) {
                    final ViewElementWrapperBean vewb = (ViewElementWrapperBean)form.getViewElements().
                            get(fieldTemplate.getSubViewId().toString());
                    vewb.getReportView().setViewStatusCode("LOCKED");
                    rvm.updateReportView(dbActionMain, vewb.getReportView());
                    vewb.getReportView().resetEBChangeStat();
                }
            }

            // A change state of 1 means update and 2 means insert. Any other value writes nothing
            // for the template itself, but the constraints and converters below are still
            // replaced.
            switch (fieldTemplate.getEBChangeStat()) {
                case 1   :
                    // update
                    rftm.updateReportFieldTemplate(dbActionMain, fieldTemplate);
                    break;
                case 2       :
                    // insert
                    if (fieldTemplate.getViewId() == null) {
                        // A view id already on the template is kept. Only a missing one is taken
                        // from the form's view.
                        fieldTemplate.setViewId(form.getRvb().getViewId());
                    }

                    // The new id must be assigned before the insert. The constraint rows below use
                    // getFieldTemplateId() as their entity id, so they depend on this step having
                    // run.
                    fieldTemplate.setFieldTemplateId(getNextFieldTemplateId(dbActionMain));
                    rftm.insertReportFieldTemplate(dbActionMain, fieldTemplate);
                    fieldTemplate.setFieldUUID(UUID.randomUUID().toString());
                    break;
                default:
                    break;
            }

            fieldTemplate.resetEBChangeStat();

            final List l = new ArrayList();
            ReportConstraintBean[] cons = null;
            ReportConstraintBean cons2 = null;

            // MANDATE

            if ("GLOBAL".equals(fieldTemplate.getAccessCode())) {
                final String mandateField = (String) form.getConstraintMap().get("MANDATEFIELD");
                if (mandateField != null && mandateField.trim().length() > 0) {
                    cons2 = new ReportConstraintBean();
                    cons2.setViewId(form.getRvb().getViewId());
                    cons2.setConstraintTypeCode("MANDATEFIELD");
                    cons2.setConstraintEntityTypeCode("COLUMN");
                    cons2.setConstraintEntityId(fieldTemplate.getFieldTemplateId());
                    cons2.setConstraintRequired(mandateField);
                    l.add(cons2);
                }

                final String mandateFilter = (String) form.getConstraintMap().get("MANDATEFILTER");
                if (mandateFilter != null && mandateFilter.trim().length() > 0) {
                    cons2 = new ReportConstraintBean();
                    cons2.setViewId(form.getRvb().getViewId());
                    cons2.setConstraintTypeCode("MANDATEFILTER");
                    cons2.setConstraintEntityTypeCode("COLUMN");
                    cons2.setConstraintEntityId(fieldTemplate.getFieldTemplateId());
                    cons2.setConstraintRequired(mandateFilter);
                    l.add(cons2);
                }
            }

            if ("MEASURE".equals(fieldTemplate.getFieldTypeCode()) && "SEMIADDITIVE".equals(form.getAdditiveRadio())) {
                // AGGREGATION

                final String[] constraintNames = new String[] { "SUM", "AVERAGE", "ADVANCED" };

                for (int i = 0; i < constraintNames.length; i++) {
                    // One AGGREGATION row is written for each of SUM, AVERAGE or ADVANCED whose
                    // map value is exactly "true".
                    if ("true".equals(form.getConstraintMap().get("AGGREGATION|" + constraintNames[i]))) {
                        cons2 = new ReportConstraintBean();
                        cons2.setViewId(form.getRvb().getViewId());
                        cons2.setConstraintTypeCode("AGGREGATION");
                        cons2.setConstraintEntityTypeCode("COLUMN");
                        cons2.setConstraintEntityId(fieldTemplate.getFieldTemplateId());
                        cons2.setConstraintRequired(constraintNames[i]);
                        l.add(cons2);
                    }
                }

                // SUM & AVERAGE

                final boolean _isFieldconstraints = new Boolean((String)form.getConstraintMap()
                        .get("FIELDCONSTRAINTS")).booleanValue();
                if (_isFieldconstraints) {
                    final Iterator it = form.getConstraintMap().keySet().iterator();
                    String fref;
                    String key;

                    while (it.hasNext()) {
                        key = (String)it.next();
                        final String value = (String)form.getConstraintMap().get(key);
                        // A key such as "SUM|42" gives related column id 42 through substring(4),
                        // and "AVERAGE|42" gives 42 through substring(8). A non-numeric suffix
                        // throws NumberFormatException, which is caught below before the commit is
                        // reached.
                        if (key.startsWith("SUM|")) {
                            if (value != null && value.trim().length() != 0) {
                                cons2 = new ReportConstraintBean();
                                cons2.setViewId(form.getRvb().getViewId());
                                cons2.setConstraintTypeCode("SUM");
                                cons2.setConstraintEntityTypeCode("COLUMN");
                                cons2.setConstraintEntityId(fieldTemplate.getFieldTemplateId());
                                cons2.setRelatedEntityTypeCode("COLUMN");
                                fref = key.substring(4);
                                cons2.setRelatedEntityId(Integer.valueOf(fref));
                                cons2.setConstraintRequired(value);
                                l.add(cons2);
                            }
                        } else if (key.startsWith("AVERAGE|")) {
                            if (value != null && value.trim().length() != 0) {
                                cons2 = new ReportConstraintBean();
                                cons2.setViewId(form.getRvb().getViewId());
                                cons2.setConstraintTypeCode("AVERAGE");
                                cons2.setConstraintEntityTypeCode("COLUMN");
                                cons2.setConstraintEntityId(fieldTemplate.getFieldTemplateId());
                                cons2.setRelatedEntityTypeCode("COLUMN");
                                fref = key.substring(8);
                                cons2.setRelatedEntityId(Integer.valueOf(fref));
                                cons2.setConstraintRequired(value);
                                l.add(cons2);
                            }
                        }
                    }
                }
            }

            // DELETE ALL CONSTRAINTS FOR THE COLUMN As we will replace them all below.

            rcm.deleteReportConstraints(dbActionMain, form.getRvb().getViewId(), fieldTemplate.getFieldTemplateId());

            for (int i = 0; i < l.size(); i++) {
                rcm.insertReportConstraint(dbActionMain, (ReportConstraintBean)l.get(i));
            }

            // The form is refreshed with the constraints of the whole view, not only this column.
            form.setConstraintList(rcm.selectReportConstraints(dbActionMain, form.getRvb().getViewId()));

            // delete and insert the converters

            rfcm.deleteViewFieldConverters(dbActionMain, form.getRvb().getViewId(), fieldTemplate.getFieldTemplateId());
            rfparmm.deleteReportFieldParameters(dbActionMain, form.getRvb().getViewId(), null,
                    "REPORTFIELDTEMPLATE", fieldTemplate.getFieldTemplateId(), null);

            // save the converters
            saveConverters(dbActionMain, fieldTemplate, form.getRvb(), form.getFieldConverterList(), form.getFieldParameterMap());

            // This is the only commit. Every earlier return leaves this method's writes
            // uncommitted.
            dbActionMain.commit();
        } catch (final Exception e) {
            logger.error("Error: " + e);
            e.printStackTrace();
            final ActionErrors newErrors = new ActionErrors();
            newErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));

            return newErrors;
        } finally {
            // Each connection is closed in its own try, so a failure closing one still lets the
            // other close.
            try {
                if (dbAction != null) { dbAction.disconnect(); }
            } catch (final Exception e) {
                logger.error(e);
            }
            try {
                if (dbActionMain != null) { dbActionMain.disconnect(); }
            } catch (final Exception e) {
                logger.error(e);
            }
        }

        logger.debug("saveViewField() completed successfully");
        return null;
    }

}
