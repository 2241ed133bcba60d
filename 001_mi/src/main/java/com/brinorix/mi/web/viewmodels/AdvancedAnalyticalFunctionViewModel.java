package com.brinorix.mi.web.viewmodels;

import com.brinorix.mi.data.AdvancedAnalyticalFunctionAggregation;
import com.brinorix.mi.data.AdvancedAnalyticalFunctionType;
import com.brinorix.mi.data.ReportFieldConverterBean;
import com.brinorix.mi.interfaces.AnalyticalFunction;

import java.io.Serializable;
import java.util.Collection;
import java.util.Set;

import org.apache.struts.action.ActionErrors;

/**
 * View model of the dialog that sets an advanced analytical function on one report field: the
 * functions offered by category, the one chosen, the converters before it and the user-prompted
 * parameters; commit() saves the choice.
 */
public interface AdvancedAnalyticalFunctionViewModel
{
    /**
     * One step of the chain of conversions applied to the field (a converter or the function),
     * with the type it returns.
     */
    public static class TooltipStep implements Serializable
    {
        private static final long serialVersionUID = 1L;

        /** name of the converter or function */
        public final String name;
        /** description of the type it returns */
        public final String type;

        public TooltipStep(String name, String type)
        {
            this.name = name;
            this.type = type;
        }

        public String getName()
        {
            return name;
        }

        public String getType()
        {
            return type;
        }
    }

    public boolean isAggregationModeAvailable(AdvancedAnalyticalFunctionAggregation aaa);

    public boolean acceptsType(AdvancedAnalyticalFunctionType aaf);

    public Collection<AnalyticalFunction> getAvailableFunctions(String category);

    public Set<String> getAvailableCategories();

    public String getSelectedFunctionType();

    public void setSelectedFunctionType(String classname);

    public String[] getSortedCategories();

    public AnalyticalFunction getSelectedFunction();

    public String getSelectedCategory();

    public void setSelectedCategory(String category);

    public String getCategoryURLEncoded();

    public void setCategoryURLEncoded(String category);

    public void validateSelectedCategoryAndFunction();

    public Collection<ReportFieldConverterBean> getConverters();

    public String getAggregationTitle();

    public String getNativeDataType();

    public boolean isAggregationSelectionAvailable();

    /**
     * @return the converters applied to the field, then the selected function
     */
    public TooltipStep[] getTooltipSteps();

    public boolean isToggleChartOnlyEnabled();

    public String getChartDisplayOnly();

    public void setChartDisplayOnly(String newValue);

    public String getUserPromptedParameter(String paramName);

    public void setUserPromptedParameter(String paramName, String isEnabled);

    /**
     * Saves the chosen function and its prompted parameters.
     * @return errors, or null
     */
    public ActionErrors commit();

    public boolean isFieldDrillWarning();
}
