/*
 * Builds the state behind the advanced analytical function editor for one report field. The
 * constructor works out the field's numeric native type, the aggregations and result types it may
 * use, and the analytical functions allowed for it, grouped by category. These are built once from
 * the report wrapper, the field and its template. Selection state (function class name,
 * URL-encoded category, the DISPLAYCOLUMN flag and parameter values) is read from and written to
 * the shared MIForm. Prompted-parameter toggles are kept in promptedParams until commit writes the
 * differences to the wrapper and the database, then pushes form values into the prompt filters.
 */
package com.brinorix.mi.web.viewmodels;

import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.AdvAnalyticalFuncParameterFilterImp;
import com.brinorix.mi.data.AdvAnalyticalFuncPromptedParameterCollection;
import com.brinorix.mi.data.AdvancedAnalyticalFunctionAggregation;
import com.brinorix.mi.data.AdvancedAnalyticalFunctionType;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFieldConverterBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.exceptions.UserPromptedAnalyticalFuncParamIllegalType;
import com.brinorix.mi.geopack.GeoPackCache;
import com.brinorix.mi.interfaces.AdvAnalyticalFuncParameterFilter;
import com.brinorix.mi.interfaces.AnalyticalFunction;
import com.brinorix.mi.interfaces.Converter;
import com.brinorix.mi.interfaces.UserInputParameters;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.thirdparty.interfaces.AggregationType;
import com.brinorix.mi.thirdparty.interfaces.ColumnMetaData;
import com.brinorix.mi.util.AnalyticalFunctionList;
import com.brinorix.mi.util.ConverterList;
import com.brinorix.mi.util.CustomFunction;
import com.brinorix.mi.util.CustomFunctionList;
import com.brinorix.mi.util.TranslationCache;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.pool.DBConnectionManager;
import com.brinorix.pool.jdbc.ThirdPartyInfo;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.DBAction;
import com.brinorix.util.LanguageInfo;
import com.brinorix.util.RefCodeList;
import com.brinorix.util.UtilArray;
import com.brinorix.util.UtilString;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Category;
import org.apache.struts.action.ActionErrors;

/**
 * The sets and the category map are filled only during construction, so later changes to the
 * field, template or report wrapper are not reflected until a new instance is built.
 */
public abstract class AbstractAdvancedAnalyticalFunctionViewModel implements AdvancedAnalyticalFunctionViewModel
{
    /**
     * Matches tokens of the form KIND[content] in a calculated-field expression; group 1 is the
     * kind and group 2 the still-escaped content, where a backslash followed by a closing bracket
     * counts as content, so FIELD[A\]B] yields kind FIELD and content A\]B rather than stopping at
     * the first bracket.
     */
    private static final Pattern tokenPattern = Pattern.compile("(FIELD|VALUE|ARITHMETIC|OPERATOR|BOOLEAN|SET|CASE|AGGREGATE)\\[((?:\\\\\\]|[^\\]])*)\\]");
    /**
     * Splits a whole custom function expression into its name (group 1, everything before the
     * first opening bracket) and its arguments (group 2, up to the final closing bracket, which
     * must end the string); for example MYFN[a,b] gives the name MYFN.
     */
    private static final Pattern customFunctionPattern = Pattern.compile("^([^\\[]+)\\[(.*)\\]$");
    /**
     * Used only for parameter-descriptor failures in setUserPromptedParameter; the other methods
     * print stack traces instead.
     */
    private static Category logger = Category.getInstance(AbstractAdvancedAnalyticalFunctionViewModel.class.getName());

    final MIForm form;
    final SessionBean session;
    final ReportFieldBean reportField;
    final ReportFieldTemplateBean fieldTemplate;
    final ReportWrapperBean reportWrapper;
    /**
     * Filled by restrictAggregations in the constructor and read by isAggregationModeAvailable; an
     * empty set means no aggregation mode is offered.
     */
    final Set<AdvancedAnalyticalFunctionAggregation> availableAggregations = new HashSet<AdvancedAnalyticalFunctionAggregation>();
    /**
     * Filled by restrictTypes in the constructor and read by acceptsType; it stays empty when no
     * converter or selected function can be resolved.
     */
    final Set<AdvancedAnalyticalFunctionType> availableTypes = new HashSet<AdvancedAnalyticalFunctionType>();
    /**
     * Numeric native type code from computeNativeType, which decides which functions
     * groupFunctionsByCategory asks AnalyticalFunctionList for.
     */
    final int nativeType;
    /**
     * Category name to the allowed functions in that category; its key set is what
     * getAvailableCategories and getSortedCategories expose.
     */
    final Map<String, Collection<AnalyticalFunction>> functionsByCategory;
    /**
     * Working set of prompted parameters for this field, keyed by parameter unique key;
     * setUserPromptedParameter edits it, a function change clears it, and saveParameterChanges
     * diffs it against the wrapper's collection for the field.
     */
    final AdvAnalyticalFuncPromptedParameterCollection.FunctionParamsCollection promptedParams;

    /**
     * Any null argument is rejected with IllegalArgumentException before a field is assigned;
     * exceptions from computeNativeType propagate out of the constructor.
     */
    AbstractAdvancedAnalyticalFunctionViewModel(MIForm form, SessionBean sb, ReportWrapperBean rwb,
            ReportFieldBean rfb, ReportFieldTemplateBean rftb) throws Exception
    {
        if (null == form)
        {
            throw new IllegalArgumentException("form cannot be null.");
        }
        if (null == sb)
        {
            throw new IllegalArgumentException("sb cannot be null.");
        }
        if (null == rwb)
        {
            throw new IllegalArgumentException("rwb cannot be null.");
        }
        if (null == rfb)
        {
            throw new IllegalArgumentException("rfb cannot be null.");
        }
        if (null == rftb)
        {
            throw new IllegalArgumentException("rftb cannot be null.");
        }
        this.form = form;
        this.session = sb;
        this.reportField = rfb;
        this.fieldTemplate = rftb;
        this.reportWrapper = rwb;
        promptedParams = new AdvAnalyticalFuncPromptedParameterCollection.FunctionParamsCollection(rwb.getAdvFuncUserPromptedParams().getParams(reportField));
        // Must run before groupFunctionsByCategory, which reads this.nativeType; with the order
        // swapped every function lookup would use 0.
        nativeType = computeNativeType();
        functionsByCategory = groupFunctionsByCategory();
        restrictAggregations();
        restrictTypes();
    }

    /**
     * Looks up the native type code for the given data type code, or null if none is found.
     */
    private String lookupNativeType(String dataType, LanguageInfo l)
    {
        // Returns the second value of the first DATATYPE-to-NATIVETYPE relationship row, which
        // restrictAggregations compares against names such as NUMERIC and DATE; it yields null
        // both when no row exists and when the lookup throws.
        String nativeType = null;
        ArrayList<RefCodeUtilBean> rcblist;
        try
        {
            rcblist = RefCodeList.getInstance(l).getRltshpList("PRIMARY", "DATATYPE", "NATIVETYPE", dataType);
            if (rcblist.size() == 0)
            {
                return null;
            }
            RefCodeUtilBean rcb = rcblist.get(0);
            nativeType = rcb.getValue2();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return nativeType;
    }

    /**
     * Counts the distinct fields referenced inside AGGREGATE blocks of a calculated field expression.
     */
    private int countDistinctFields(ReportFieldTemplateBean rftb)
    {
        // Returns the number of distinct field names found inside AGGREGATE blocks, and 0 when
        // there are none or when anything fails, such as a null expression making the matcher
        // throw.
        try
        {
            String expr = rftb.getValidationFunctionName(); // odd name: actually the expression used to calculate
                                                      // CALCFIELD
            Matcher tokenMatcher = tokenPattern.matcher(expr);
            // Each token's raw content is run through UtilString.parseText with these pairs before
            // it is compared with parentheses or used as a field name.
            HashMap<String, String> unwrap = new HashMap<String, String>();
            unwrap.put("\\\\\\]", "]");
            unwrap.put("\\\\\\\\", "\\\\");
            List<String[]> tokens = new ArrayList<String[]>();
            while (tokenMatcher.find())
            {
                tokens.add(new String[] { tokenMatcher.group(1), UtilString.parseText(tokenMatcher.group(2), unwrap) });
            }

            Map<String, String> distinctFields = new HashMap<String, String>();
            // Scans tokens with a small state machine: outside a block it skips everything until
            // an AGGREGATE token; inside, SET tokens holding ( and ) track nesting, and FIELD
            // tokens are recorded. For example AGGREGATE[SUM] SET[(] FIELD[a] ARITHMETIC[+]
            // FIELD[A] SET[)] FIELD[b] records A once and ignores b, giving 1.
            boolean inAggregate = false;
            int parenCount = 0;
            for (int i = 0; i < tokens.size(); i++)
            {
                String[] token = tokens.get(i);

                if (!inAggregate)
                {
                    if ("AGGREGATE".equals(token[0]))
                    {
                        inAggregate = true;
                        parenCount = 0;
                    }
                    continue;
                }

                if ("SET".equals(token[0]))
                {
                    if ("(".equals(token[1]))
                    {
                        parenCount++;
                    }
                    else if (")".equals(token[1]))
                    {
                        parenCount--;
                    }

                    // The block ends whenever a SET token leaves the depth at zero, so a SET token
                    // other than a parenthesis seen at depth zero also ends it; FIELD tokens
                    // between AGGREGATE and the first SET are still counted.
                    if (parenCount == 0)
                    {
                        inAggregate = false;
                    }
                }
                else if ("FIELD".equals(token[0]))
                {
                    // Upper-casing the key makes names that differ only in case count as one
                    // field.
                    distinctFields.put(token[1].toUpperCase(), token[1].toUpperCase());
                }
            }

            return distinctFields.size();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns the number of aggregates used by the custom function the field is based on.
     */
    private int countCustomFunctionAggregates(ReportFieldTemplateBean rftb)
    {
        // Returns the size of the custom function's aggregate list, and 0 when the expression does
        // not match name[args], when no function is registered under the name, or when anything
        // throws.
        try
        {
            String expr = rftb.getValidationFunctionName(); // odd name: actually the custom function expression
            Matcher m = customFunctionPattern.matcher(expr);
            if (!m.matches())
            {
                return 0;
            }
            CustomFunction f = CustomFunctionList.getInstance().getFunction(m.group(1));
            if (f == null)
            {
                return 0;
            }
            return f.getAggregateList().size();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Builds the allowed set in two phases. It starts from the third-party column's declared
     * aggregations, or from every enum value otherwise. It then removes modes by native type name,
     * field type, output location and calculation kind. Geo pack fields end with an empty set.
     */
    void restrictAggregations()
    {
        // This is the string type name from the reference codes, not the numeric nativeType field;
        // it is null when the lookup finds nothing or fails.
        String nativeType = lookupNativeType(fieldTemplate.getDataTypeCode(), session);
        boolean foundAggregationData = false;
        ThirdPartyInfo thirdPartyInfo = null;
        // Column metadata is used only for third-party sources whose view allows aggregate
        // columns; an exception here leaves foundAggregationData false, so the code falls back to
        // all aggregation values.
        if (reportWrapper.isThirdParty())
        {
            try
            {
                thirdPartyInfo = DBConnectionManager.getInstance().getThirdPartyInfo(
                        form.getRwb().getSource().getSourceId());
                if (thirdPartyInfo.allowsAggregateColumns(reportWrapper.getReportView().getViewName()))
                {
                    foundAggregationData = true;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        if (foundAggregationData)
        {
            List<ColumnMetaData> vmdlist =
                thirdPartyInfo.getDatasetColumns(reportWrapper.getReportView().getViewName());

            ColumnMetaData test = null;
            // Column names are compared exactly and case-sensitively; if no column matches, the
            // set stays empty before any removals.
            for (ColumnMetaData vmd : vmdlist)
            {
                if (vmd.getColumnName().equals(fieldTemplate.getColumnName()))
                {
                    test = vmd;
                    break;
                }
            }

            if (test != null)
            {
                // Each declared AggregationType maps to the enum value of the same name and other
                // types are ignored; NONE is never added on this path.
                for (AggregationType at : test.getAvailableAggregations())
                {
                    if (at == AggregationType.AVG)
                    {
                        availableAggregations.add(AdvancedAnalyticalFunctionAggregation.AVG);
                    }
                    if (at == AggregationType.COUNT)
                    {
                        availableAggregations.add(AdvancedAnalyticalFunctionAggregation.COUNT);
                    }
                    if (at == AggregationType.SUM)
                    {
                        availableAggregations.add(AdvancedAnalyticalFunctionAggregation.SUM);
                    }
                    if (at == AggregationType.MAX)
                    {
                        availableAggregations.add(AdvancedAnalyticalFunctionAggregation.MAX);
                    }
                    if (at == AggregationType.MIN)
                    {
                        availableAggregations.add(AdvancedAnalyticalFunctionAggregation.MIN);
                    }
                    if (at == AggregationType.COUNTDISTINCT)
                    {
                        availableAggregations.add(AdvancedAnalyticalFunctionAggregation.COUNTDISTINCT);
                    }
                }
            }
        }
        else
        {
            // Without third-party metadata every aggregation value, NONE included, starts out
            // available.
            for (AdvancedAnalyticalFunctionAggregation aaf : AdvancedAnalyticalFunctionAggregation.values())
            {
                availableAggregations.add(aaf);
            }
        }

        if (reportField.getGeoPackAliasUUID() == null && reportField.getGeoPackDemographicUUID() == null)
        {
            // Date and time types keep MAX, MIN and the counts but lose SUM and AVG.
            if ("DATE".equals(nativeType) || "TIME".equals(nativeType) || "TIMESTAMP".equals(nativeType))
            {
                availableAggregations.remove(AdvancedAnalyticalFunctionAggregation.SUM);
                availableAggregations.remove(AdvancedAnalyticalFunctionAggregation.AVG);
            }
            else
            {
                // Any other type that is not NUMERIC, including a null type name, loses SUM, MAX,
                // MIN and AVG, so of the values named here only COUNT, COUNTDISTINCT and NONE can
                // remain.
                if (!"NUMERIC".equals(nativeType))
                {
                    availableAggregations.remove(AdvancedAnalyticalFunctionAggregation.SUM);
                    availableAggregations.remove(AdvancedAnalyticalFunctionAggregation.MAX);
                    availableAggregations.remove(AdvancedAnalyticalFunctionAggregation.MIN);
                    availableAggregations.remove(AdvancedAnalyticalFunctionAggregation.AVG);
                }
            }

            // Dimension fields lose the same four modes whatever their data type.
            if ("DIMENSION".equals(fieldTemplate.getFieldTypeCode()))
            {
                availableAggregations.remove(AdvancedAnalyticalFunctionAggregation.SUM);
                availableAggregations.remove(AdvancedAnalyticalFunctionAggregation.MAX);
                availableAggregations.remove(AdvancedAnalyticalFunctionAggregation.MIN);
                availableAggregations.remove(AdvancedAnalyticalFunctionAggregation.AVG);
            }

            // Fields placed in the measure output location must be aggregated, so NONE is removed.
            if ("MEASURE".equals(reportField.getOutputLocationCode()))
            {
                availableAggregations.remove(AdvancedAnalyticalFunctionAggregation.NONE);
            }

            if ("CUSTOMFUNCTION".equals(fieldTemplate.getRefRltshpTypeCode()))
            {
                // When the custom function declares any aggregates, every named mode except
                // COUNTDISTINCT and NONE is removed.
                if (countCustomFunctionAggregates(fieldTemplate) > 0)
                {
                    availableAggregations.remove(AdvancedAnalyticalFunctionAggregation.SUM);
                    availableAggregations.remove(AdvancedAnalyticalFunctionAggregation.COUNT);
                    availableAggregations.remove(AdvancedAnalyticalFunctionAggregation.MAX);
                    availableAggregations.remove(AdvancedAnalyticalFunctionAggregation.MIN);
                    availableAggregations.remove(AdvancedAnalyticalFunctionAggregation.AVG);
                }
            }
            else if ("CALCFIELD".equals(fieldTemplate.getRefRltshpTypeCode())
                    || "CALCFIELDSIMPLE".equals(fieldTemplate.getRefRltshpTypeCode()))
            {
                // The same removal applies to calculated fields that reference at least one field
                // inside an AGGREGATE block.
                if (countDistinctFields(fieldTemplate) > 0)
                {
                    availableAggregations.remove(AdvancedAnalyticalFunctionAggregation.SUM);
                    availableAggregations.remove(AdvancedAnalyticalFunctionAggregation.COUNT);
                    availableAggregations.remove(AdvancedAnalyticalFunctionAggregation.MAX);
                    availableAggregations.remove(AdvancedAnalyticalFunctionAggregation.MIN);
                    availableAggregations.remove(AdvancedAnalyticalFunctionAggregation.AVG);
                }
            }
        }
        else
        {
            // Geo pack alias or demographic fields get no aggregation modes, so
            // isAggregationModeAvailable returns false for every value.
            availableAggregations.clear();
        }
    }

    void restrictTypes()
    {
        // This uses the first converter of the field, whereas computeNativeType uses the last one.
        ArrayList<ReportFieldConverterBean> converters = reportWrapper.getConverters(reportField.getFieldId());
        ConverterList convList;
        try
        {
            // If the converter list cannot be obtained, the method returns with availableTypes
            // still empty.
            convList = ConverterList.getInstance();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return;
        }

        // The function named in the form is consulted only when the field has no converters.
        AnalyticalFunction af =
            AnalyticalFunctionList.getInstance().getAnalyticalFunction(form.getAfClassName());

        if (converters.size() > 0)
        {
            ReportFieldConverterBean rfcb = converters.get(0);
            Converter c = convList.getConverter(rfcb.getClassName());
            if (c == null)
            {
                // An unknown converter class leaves the set empty; the selected function is not
                // used as a fallback in that case.
                return;
            }

            // Each numeric code from 1 to 7 is tested on its own and paired with one type, so one
            // converter can add several types.
            if (c.acceptsNativeType(7))
            {
                availableTypes.add(AdvancedAnalyticalFunctionType.BINARY);
            }

            if (c.acceptsNativeType(6))
            {
                availableTypes.add(AdvancedAnalyticalFunctionType.BOOLEAN);
            }

            if (c.acceptsNativeType(3))
            {
                availableTypes.add(AdvancedAnalyticalFunctionType.DATE);
            }

            if (c.acceptsNativeType(1))
            {
                availableTypes.add(AdvancedAnalyticalFunctionType.NUMERIC);
            }

            if (c.acceptsNativeType(2))
            {
                availableTypes.add(AdvancedAnalyticalFunctionType.TEXT);
            }

            if (c.acceptsNativeType(4))
            {
                availableTypes.add(AdvancedAnalyticalFunctionType.TIME);
            }

            if (c.acceptsNativeType(5))
            {
                availableTypes.add(AdvancedAnalyticalFunctionType.TIMESTAMP);
            }
        }
        else
        {
            // With no converters and no resolvable selected function, availableTypes stays empty
            // and acceptsType returns false for everything.
            if (af != null)
            {
                if (af.acceptsNativeType(7))
                {
                    availableTypes.add(AdvancedAnalyticalFunctionType.BINARY);
                }

                if (af.acceptsNativeType(6))
                {
                    availableTypes.add(AdvancedAnalyticalFunctionType.BOOLEAN);
                }

                if (af.acceptsNativeType(3))
                {
                    availableTypes.add(AdvancedAnalyticalFunctionType.DATE);
                }

                if (af.acceptsNativeType(1))
                {
                    availableTypes.add(AdvancedAnalyticalFunctionType.NUMERIC);
                }

                if (af.acceptsNativeType(2))
                {
                    availableTypes.add(AdvancedAnalyticalFunctionType.TEXT);
                }

                if (af.acceptsNativeType(4))
                {
                    availableTypes.add(AdvancedAnalyticalFunctionType.TIME);
                }

                if (af.acceptsNativeType(5))
                {
                    availableTypes.add(AdvancedAnalyticalFunctionType.TIMESTAMP);
                }
            }
        }
    }

    /**
     * Priority order: a geo alias gives 2, and a geo demographic gives 15 for the "0" id, 1 for a
     * MEASURE demographic and 2 otherwise. Any other field starts from its data type's reference
     * code, or 0 when no row exists. A COUNT or COUNTDISTINCT group function then forces 1, and a
     * resolvable last converter overrides all of that with its return type.
     */
    int computeNativeType() throws Exception
    {
        if (reportField.getGeoPackAliasUUID() != null)
            return 2;
        if (reportField.getGeoPackDemographicUUID() != null)
        {
            if ("0".equals(reportField.getGeoPackDemographicUUID()))
                return 15;
            if ("MEASURE".equals(GeoPackCache.GetDemographic(reportField.getGeoPackDemographicUUID()).getDemographicType()))
            {
                return 1;
            }
            return 2;
        }

        // Unlike lookupNativeType, lookup failures here are not caught and propagate to the
        // constructor.
        ArrayList<RefCodeUtilBean> rcblist = RefCodeList.getInstance(this.session).getRltshpList("PRIMARY",
                "DATATYPE", "NATIVETYPE", this.fieldTemplate.getDataTypeCode());

        int nativeType = 0;
        if (rcblist.size() > 0)
        {
            RefCodeUtilBean rcb = rcblist.get(0);
            nativeType = Converter.getNativeType(rcb.getValue2());
        }

        if ("COUNT".equals(reportField.getGroupFunctionCode())
                || "COUNTDISTINCT".equals(reportField.getGroupFunctionCode()))
        {
            // Counting always yields the same code as a MEASURE demographic, whatever the
            // underlying data type.
            nativeType = 1;
        }

        // The last converter, if any, determines the native type.
        ReportFieldConverterBean rfcb = null;
        ArrayList<ReportFieldConverterBean> convList = reportWrapper.getConverters(reportField.getFieldId());
        ConverterList cl = ConverterList.getInstance();
        if (convList.size() > 0)
        {
            rfcb = convList.get(convList.size() - 1);
            Converter c = cl.getConverter(rfcb.getClassName());
            if (c != null)
            {
                nativeType = c.getReturnType();
            }
        }
        return nativeType;
    }

    /**
     * Tests if the supplied analytical function is allowed in the context of the current report.
     * This method supplies functionality to {@link #groupFunctionsByCategory()}.
     * 
     * @param af
     *        Analytical function to test
     * @return False if the function should be excluded from the list of available functions. True otherwise.
     */
    protected boolean isFunctionAllowed(AnalyticalFunction af)
    {
        // Do not permit non pivot enabled functions for pivots
        if ("PIVOT".equals(reportWrapper.getReportHeader().getDataOutputCode()) && !af.isPivotEnabled())
        {
            return false;
        }
        return true;
    }

    Map<String, Collection<AnalyticalFunction>> groupFunctionsByCategory()
    {
        List<AnalyticalFunction> functions =
            AnalyticalFunctionList.getInstance().getAnalyticalFunctions(this.nativeType);

        // prune any function not allowed here
        for (int i = functions.size() - 1; i >= 0; --i)
        {
            if (!isFunctionAllowed(functions.get(i)))
            {
                functions.remove(i);
            }
        }

        // Functions keep their list order within each category, but the HashMap gives categories
        // no defined order; getSortedCategories supplies a sorted view.
        Map<String, Collection<AnalyticalFunction>> result = new HashMap<String, Collection<AnalyticalFunction>>();
        for (AnalyticalFunction af : functions)
        {
            Collection<AnalyticalFunction> group = result.get(af.getCategory());
            if (null == group)
            {
                group = new ArrayList<AnalyticalFunction>();
                result.put(af.getCategory(), group);
            }
            group.add(af);
        }

        return result;
    }

    @Override
    public boolean isAggregationModeAvailable(AdvancedAnalyticalFunctionAggregation aaa)
    {
        return this.availableAggregations.contains(aaa);
    }

    @Override
    public boolean acceptsType(AdvancedAnalyticalFunctionType aaf)
    {
        return this.availableTypes.contains(aaf);
    }

    @Override
    public Collection<AnalyticalFunction> getAvailableFunctions(String category)
    {
        // A named category returns its group, or an empty list when the category is unknown; a
        // null or empty name returns every allowed function, concatenated in map order.
        Collection<AnalyticalFunction> functions = null;
        if (!UtilString.isNullOrEmpty(category))
        {
            functions = this.functionsByCategory.get(category);
            if (null == functions)
            {
                functions = new ArrayList<AnalyticalFunction>();
            }
        }
        else
        {
            functions = new ArrayList<AnalyticalFunction>();
            for (Collection<AnalyticalFunction> categoryFunctions : this.functionsByCategory.values())
            {
                functions.addAll(categoryFunctions);
            }
        }
        // The caller gets a read-only view; for a named category it wraps the internal list
        // itself.
        return Collections.unmodifiableCollection(functions);
    }

    @Override
    public Set<String> getAvailableCategories()
    {
        return Collections.unmodifiableSet(this.functionsByCategory.keySet());
    }

    @Override
    public String getSelectedFunctionType()
    {
        return this.form.getAfClassName();
    }

    @Override
    public void setSelectedFunctionType(String classname)
    {
        // Choosing a different function, or null, discards all staged prompted parameters;
        // re-selecting the current function keeps them.
        if (null == classname || !classname.equals(form.getAfClassName()))
        {
            this.form.setAfClassName(classname);
            promptedParams.clear();
        }
    }

    @Override
    public String[] getSortedCategories()
    {
        // The first element of this sorted array is what ensureValidCategory falls back to.
        String[] sorted = this.getAvailableCategories().toArray(new String[0]);
        UtilArray.sortArray(sorted);
        return sorted;
    }

    @Override
    public AnalyticalFunction getSelectedFunction()
    {
        // Callers treat a null result as no usable selection.
        return AnalyticalFunctionList.getInstance().getAnalyticalFunction(this.form.getAfClassName());
    }

    @Override
    public String getSelectedCategory()
    {
        // The form holds the category URL-encoded; this getter decodes it and setSelectedCategory
        // encodes it, so the two setters store the same form.
        return UtilString.URLDecode(getCategoryURLEncoded());
    }

    @Override
    public void setSelectedCategory(String category)
    {
        setCategoryURLEncoded(UtilString.URLEncode(category));
    }

    @Override
    public String getCategoryURLEncoded()
    {
        return this.form.getAnalyticalGroup();
    }

    @Override
    public void setCategoryURLEncoded(String category)
    {
        this.form.setAnalyticalGroup(category);
        // Changing the category immediately clears a selected function that does not belong to it.
        clearMismatchedFunction();
    }

    @Override
    public void validateSelectedCategoryAndFunction()
    {
        // The category is corrected first so that the function check runs against the category
        // that will actually remain selected.
        ensureValidCategory();
        clearMismatchedFunction();
    }

    @Override
    public Collection<ReportFieldConverterBean> getConverters()
    {
        return this.reportWrapper.getConverters(this.reportField.getFieldId());
    }

    @Override
    public String getAggregationTitle()
    {
        // Geo pack fields show only the translated report field name, without the native type
        if (this.reportField.getGeoPackAliasUUID() != null || this.reportField.getGeoPackDemographicUUID() != null)
        {
            // Geo pack fields are titled with the translated report field name alone, with no
            // native type suffix.
            final TranslationCache tc = TranslationCache.getInstance(this.session);
            // translate the report field name
            return tc.getReportFieldName(this.reportWrapper.getReportHeader().getPublishUUID(),
                    this.reportField, this.fieldTemplate, reportWrapper.getReportView().getPublishUUID());
        }
        else
        {
            RefCodeList rcList = null;
            try
            {
                rcList = RefCodeList.getInstance(session);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return null;
            }
            // translate the report field name
            TranslationCache tc = TranslationCache.getInstance(session);
            String translatedReportFieldName = tc.getViewFieldName(
                    this.reportWrapper.getReportView().getPublishUUID(),
                    this.fieldTemplate.getFieldTemplateId(),
                    this.fieldTemplate.getShortDescription());
            // Builds a title such as Revenue (Numeric) from the translated view field name and the
            // description of the NATIVETYPE code that getNativeDataType returns.
            return translatedReportFieldName + " (" + rcList.getRefCodeDesc("NATIVETYPE", getNativeDataType()) + ")";
        }
    }

    @Override
    public String getNativeDataType()
    {
        // Returns the second value of the first DATATYPE-to-NATIVETYPE row for the template's data
        // type, or null when the code list is unavailable or has no row.
        RefCodeList rcList = null;
        try
        {
            rcList = RefCodeList.getInstance(this.session);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
        List<RefCodeUtilBean> nativeTypes = rcList.getRltshpList("PRIMARY", "DATATYPE", "NATIVETYPE",
                this.fieldTemplate.getDataTypeCode());
        if (nativeTypes.size() == 0)
        {
            return null;
        }
        RefCodeUtilBean rcb = nativeTypes.get(0);
        return rcb.getValue2();
    }

    @Override
    public boolean isAggregationSelectionAvailable()
    {
        // Aggregation selection is offered for every source except OLAP ones.
        return this.reportWrapper.isOlapSource() == false;
    }

    @Override
    public TooltipStep[] getTooltipSteps()
    {
        // Builds the chain shown in the tooltip: one step per converter in getConverters order,
        // skipping template-level converters and unknown classes, then one for the selected
        // function, each paired with the description of its return type; an empty array is
        // returned if either list cannot be loaded.
        Collection<TooltipStep> steps = new ArrayList<TooltipStep>();
        ConverterList cl = null;
        RefCodeList rcl = null;

        try
        {
            cl = ConverterList.getInstance();
            rcl = RefCodeList.getInstance(session);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return new TooltipStep[0];
        }
        for (ReportFieldConverterBean rfcb : getConverters())
        {
            if ("REPORTFIELDTEMPLATE".equals(rfcb.getEntityTypeCode()))
            {
                continue;
            }
            Converter c = cl.getConverter(rfcb.getClassName());
            if (c == null)
            {
                continue;
            }
            // The int overload yields the NATIVETYPE code string that the description lookup
            // needs.
            String nativeType = Converter.getNativeType(c.getReturnType());
            steps.add(new TooltipStep(c.getName(), rcl.getRefCodeDesc("NATIVETYPE", nativeType)));
        }
        AnalyticalFunction af = getSelectedFunction();
        if (af != null)
        {
            String nativeType = Converter.getNativeType(af.getReturnType());
            steps.add(new TooltipStep(af.getName(), rcl.getRefCodeDesc("NATIVETYPE", nativeType)));
        }
        return steps.toArray(new TooltipStep[steps.size()]);
    }

    @Override
    public boolean isToggleChartOnlyEnabled()
    {
        // The chart-only toggle is offered only for REPORTANDCHART templates.
        return "REPORTANDCHART".equals(reportWrapper.getReportHeader().getReportTemplateCode());
    }

    @Override
    public String getChartDisplayOnly()
    {
        String rtnVal = form.getFormatMap().get("DISPLAYCOLUMN");
        // The flag is inverted: a missing, empty or TRUE DISPLAYCOLUMN means the column is
        // displayed, so chart-only reports "false"; any other stored value, such as FALSE, reports
        // "true".
        return UtilString.isNullOrEmpty(rtnVal) || "TRUE".equals(rtnVal) ? "false" : "true";
    }

    @Override
    public void setChartDisplayOnly(String newValue)
    {
        // Setting "true" in any letter case stores FALSE, hiding the column; an empty or any other
        // value stores TRUE, so a round trip of "true" reads back as "true".
        if (UtilString.isNullOrEmpty(newValue))
        {
            form.getFormatMap().put("DISPLAYCOLUMN", "TRUE");
        }
        else if ("TRUE".equals(newValue.toUpperCase()))
        {
            form.getFormatMap().put("DISPLAYCOLUMN", "FALSE");
        }
        else
        {
            form.getFormatMap().put("DISPLAYCOLUMN", "TRUE");
        }
    }

    @Override
    public String getUserPromptedParameter(String paramName)
    {
        // Reports "true" only when a function is selected, it defines the named parameter, and
        // that parameter's unique key is staged in promptedParams.
        AnalyticalFunction af = AnalyticalFunctionList.getInstance().getAnalyticalFunction(form.getAfClassName());
        if (null != af)
        {
            UserInputParameters.Parameter p = af.getParameter(paramName);
            if (null != p)
            {
                return this.promptedParams.containsKey(p.getUniqueKey()) ? "true" : "false";
            }
        }
        return "false";
    }

    @Override
    public void setUserPromptedParameter(String paramName, String isEnabled)
    {
        AnalyticalFunction af = AnalyticalFunctionList.getInstance().getAnalyticalFunction(form.getAfClassName());
        if (null != af)
        {
            UserInputParameters.Parameter p = af.getParameter(paramName);
            if (null != p)
            {
                // Only the exact lower-case "true" enables the parameter; any other value,
                // including "TRUE", removes it. Unknown functions or parameter names change
                // nothing.
                if ("true".equals(isEnabled))
                {
                    try
                    {
                        // The descriptor is keyed by report id, field id, template id and the
                        // parameter's unique key, then initialised with its display text, the
                        // function description, the parameter's native type and its default value.
                        AdvAnalyticalFuncParameterFilter newParam =
                            new AdvAnalyticalFuncParameterFilterImp(this.reportWrapper.getReportHeader().getReportId(), 
                                    this.reportField.getFieldId(), this.reportField.getFieldTemplateId(), p.getUniqueKey());
                        newParam.init(newParam.getDisplayDescription(af), af.getDescription(),
                                AnalyticalFunction.getNativeType(p.getDataType()), p.getDefaultValue());

                        this.promptedParams.put(p.getUniqueKey(), newParam);
                    }
                    catch (UserPromptedAnalyticalFuncParamIllegalType e)
                    {
                        // When a descriptor cannot be built, the failure is only logged and the
                        // parameter is not staged.
                        logger.warn("Failed to create user prompted parameter descriptor.", e);
                    }
                    catch (ActionErrorsException e)
                    {
                        logger.warn("Failed to create user prompted parameter descriptor.", e);
                    }
                }
                else
                {
                    this.promptedParams.remove(p.getUniqueKey());
                }
            }
        }
        return;
    }

    @Override
    public ActionErrors commit()
    {
        // Parameter values are pushed into the filters only when saving returned null; on errors
        // the form values are left unapplied.
        ActionErrors errors = saveParameterChanges();
        if (null == errors)
        {
            applyPromptedParameterValues();
        }
        return errors;
    }

    private void applyPromptedParameterValues()
    {
        // Iterates the wrapper's collection, which saveParameterChanges has just brought in line
        // with promptedParams.
        for (AdvAnalyticalFuncParameterFilter param : this.reportWrapper.getAdvFuncUserPromptedParams().getParams(this.reportField).values())
        {
            // Each filter is reset first, so a parameter with no value in the form is left reset
            // rather than keeping its old value.
            reportWrapper.resetPromptFilter(param.getFilter().getFilterId());
            // Form values are keyed by function class name and parameter key joined by a pipe, for
            // example com.acme.Fn|periods.
            String key = form.getAfClassName() + "|" + param.getParameterKey();
            Object value = form.getAnalyticalParams().get(key);
            if (null != value)
            {
                param.getFilter().setValueDataOne(value.toString());
                // The wrapper's own prompt filter for the same id is updated too, when one exists.
                ReportFilterBean rfb = this.reportWrapper.getPromptFilter(param.getFilter().getFilterId());
                if (null != rfb)
                {
                    rfb.setValueDataOne(value.toString());
                }
            }
        }
    }

    private ActionErrors saveParameterChanges()
    {
        final AdvAnalyticalFuncPromptedParameterCollection.FunctionParamsCollection existingParams = this.reportWrapper.getAdvFuncUserPromptedParams().getParams(this.reportField);
        // Both differences are computed before the database work starts: removed holds what the
        // wrapper has but the working set lacks, and added the reverse.
        final AdvAnalyticalFuncPromptedParameterCollection.FunctionParamsCollection removed = existingParams.subtract(this.promptedParams);
        final AdvAnalyticalFuncPromptedParameterCollection.FunctionParamsCollection added = this.promptedParams.subtract(existingParams);

        return DBAction.connectAndExecute(new DBAction.DBActionExecute()
        {
            @Override
            public ActionErrors execute(DBAction db) throws Exception
            {
                // The in-memory collection is updated before each database call, and an error from
                // the delete returns at once, so additions are then neither recorded nor stored.
                for (AdvAnalyticalFuncParameterFilter param: removed.values())
                {
                    existingParams.remove(param.getParameterKey());
                }
                // Delete the removed parameters
                ActionErrors errors = MIReportProcess.removeAdvFunctionUserPromptedParametersData(
                        AbstractAdvancedAnalyticalFunctionViewModel.this.reportWrapper, removed.values(), db);
                if (null != errors)
                {
                    return errors;
                }
                for (AdvAnalyticalFuncParameterFilter param: added.values())
                {
                    existingParams.put(param.getParameterKey(), param);
                }
                // Add the new parameters
                errors = MIReportProcess.addAdvFunctionUserPromptedParametersData(
                        AbstractAdvancedAnalyticalFunctionViewModel.this.reportWrapper, added.values(), db);
                return errors;
            }
        });
    }

    /**
     * Validates that the currently selected category is valid for this field. This method will reset the selection to
     * the first valid category if it is not.
     */
    void ensureValidCategory()
    {
        // An empty selection is left alone. An unknown one is replaced by the first sorted
        // category, or by an empty string when none exist. For example, with Finance and Stats
        // available, Old becomes Finance, and the setter then clears a function that does not
        // match.
        String category = getSelectedCategory();
        if (!UtilString.isNullOrEmpty(category) && !this.getAvailableCategories().contains(category))
        {
            String[] categories = this.getSortedCategories();
            this.setSelectedCategory(categories.length > 0 ? categories[0] : "");
        }
    }

    /**
     * Validates that the currently selected function is assigned to the selected category. This method will clear the
     * selection if the function does not match the category.
     */
    void clearMismatchedFunction()
    {
        // The form's function is cleared both when its class name resolves to no function and when
        // the function's category differs from the decoded selected category.
        String category = getSelectedCategory();
        AnalyticalFunction f = getSelectedFunction();
        if (null == f)
        {
            this.form.setAfClassName(null);
        }
        else if (null != f && !f.getCategory().equals(category))
        {
            f = null;
            this.form.setAfClassName(null);
        }
    }

    @Override
    public boolean isFieldDrillWarning()
    {
        // Warns when the field takes part in drill-down, drill-anywhere or drill-through.
        return this.reportWrapper.isDrillDownAvailable(this.reportField.getFieldId())
                || this.reportWrapper.isDrillAnywhereAvailable(this.reportField.getFieldId())
                || this.reportWrapper.isDrillThroughEnabled(this.reportField.getFieldId());       
    }
}
