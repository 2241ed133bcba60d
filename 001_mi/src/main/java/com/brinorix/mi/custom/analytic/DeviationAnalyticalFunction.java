package com.brinorix.mi.custom.analytic;

import com.brinorix.mi.interfaces.AnalyticalFunction;
import com.brinorix.mi.interfaces.UserInputParameters;
import com.brinorix.util.Const;
import com.brinorix.util.UtilString;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Category;

/**
 * This <code>DeviationAnalyticalFunction</code> returns the value's deviation from the mean<br>
 * deviation = value - mean
 **/
public class DeviationAnalyticalFunction extends AnalyticalFunction {
    private static final String cvsId = "$Id: DeviationAnalyticalFunction.java,v 1.7 2014/07/07 07:00:48 userB Exp $";

    private static final Category log = Category.getInstance(DeviationAnalyticalFunction.class);

    /**
     * Mean over all numeric rows, used when not grouping by dimension.
     */
    private BigDecimal mean = null;
    private boolean useDimensions = false;
    private Object[] dimensionalValues = null;

    /**
     * One entry per dimension value. When not grouping, the single entry uses the null key, which
     * HashMap allows.
     */
    private HashMap<String,DimensionInfomation> map = null;

    /**
     * Default constructor
     */
    public DeviationAnalyticalFunction() {
        super();
    }

    /**
     * @see com.brinorix.mi.interfaces.AnalyticalFunction#acceptsNativeType(int)
     */
    public boolean acceptsNativeType(int type) {
        if (type == 1) {
            return true;
        }
        return false;
    }

    /**
     * @return the statistical category
     */
    public String getCategory() {
        return UtilString.getResourceString("mi.text.statistical");
    }

    /**
     * @see com.brinorix.mi.interfaces.AnalyticalFunction#getColumnHeading(java.lang.String)
     */
    public String getColumnHeading(String columnName) {
        return UtilString.getResourceString("mi.text.analytic.function.deviation", new Object[] { columnName });
    }

    /**
     * @see com.brinorix.mi.interfaces.AnalyticalFunction#getDescription()
     */
    public String getDescription() {
        return UtilString.getResourceString("mi.text.analytic.function.deviation.description");
    }

    /**
     * @see com.brinorix.mi.interfaces.AnalyticalFunction#getName()
     */
    public String getName() {
        return UtilString.getResourceString("mi.text.analytic.function.deviation");
    }


    /**
     * @see com.brinorix.mi.interfaces.AnalyticalFunction#getReturnType()
     */
    public int getReturnType() {
        return 1;
    }

    /**
     * Calculates the mean
     * @see com.brinorix.mi.interfaces.AnalyticalFunction#preAnalyticFunction(java.lang.Object[])
     */
    public void preAnalyticFunction(Object[] values) {
        // GROUP holds the strings "YES"/"NO", not a Boolean like ABSOLUTE.
        String group = (String)getParameterValue("GROUP");
        if ("YES".equals(group)) {
            useDimensions = true;
        }

        BigDecimal lastValue = Const.BDZERO;
        DimensionInfomation info = null;
        map  = new HashMap<String,DimensionInfomation>();
        // get the dimensions
        if (useDimensions) {
            // Expected to be aligned with values by row index.
            dimensionalValues = (Object[])getParameterValue("DIMENSION");
        } else {
            // An all-null array, so every row maps to the null key and forms one group.
            dimensionalValues = new Object[values.length];
        }
        BigDecimal curValue = null;

        for (int i = 0; i < values.length; i++) {
            if (values[i] != null && values[i] instanceof Number) {
                String key = null;
                if (dimensionalValues[i] == null) {
                    key = null;
                } else {
                    // Rows whose dimension values have the same toString() share a group.
                    key = dimensionalValues[i].toString();
                }
                info = map.get(key);
                if (info == null) {
                    info = new DimensionInfomation(key);
                    map.put(key, info);
                }
                if (values[i] instanceof BigDecimal) {
                    curValue = (BigDecimal)values[i];
                } else {
                    curValue = new BigDecimal(values[i].toString());
                }
                info.addValue(curValue);
            }
        }

        // Means are taken only after every value has been added to its group.
        Iterator<DimensionInfomation> itr = map.values().iterator();
        while (itr.hasNext()) {
            info = itr.next();
            info.calculateMean();
        }

        // no numeric values means there is no mean to take
        if (!useDimensions && info != null) {
            // When not grouping there is exactly one group, so the last one iterated is the
            // overall mean.
            mean = info.getMean();
        }
    }

    /**
     * Determines the deviation of the value, optionally returns the absolute value
     * @see com.brinorix.mi.interfaces.AnalyticalFunction#applyAnalyticFunction(int, java.lang.Object)
     */
    public Object applyAnalyticFunction(int index, Object value)
    {
        if (useDimensions) {
            // The map is keyed by toString() of the dimension, so look it up the same way.
            String key = (dimensionalValues[index] == null) ? null : dimensionalValues[index].toString();
            DimensionInfomation info = map.get(key);
            mean = (info == null) ? null : info.getMean();
        }



        if (value == null) {
            return null;
        }
        BigDecimal val = null;

        if (value instanceof BigDecimal) {
            val = (BigDecimal)value;
        } else {
            val = new BigDecimal(value.toString());
        }

        // Values 1, 2 and 4 give a mean of 2.333..., so 4 deviates by 1.666...
        BigDecimal result = val.subtract(mean);

        if (((Boolean)getParameterValue("ABSOLUTE")).booleanValue()) {
            // if the result is negative (has a sign), the absolute value
            if (result.signum() == -1) {
                // For example, -0.5 becomes 0.5.
                result = result.abs();
            }
        }


        return result;
    }

    /**
     * Create the parameters required
     */
    protected void setupParameters() {
        // absolute value?
        UserInputParameters.Parameter parameter = new UserInputParameters.Parameter();
        parameter.setUniqueKey("ABSOLUTE");
        parameter.setDisplayName(UtilString.getResourceString("mi.text.analytic.function.deviation.parameter.absolute"));
        parameter.setDescription(UtilString.getResourceString("mi.text.analytic.function.deviation.parameter.absolute.description"));

        parameter.setDataType(6);
        parameter.setDisplayType(7);

        parameter.addOption(Boolean.TRUE, UtilString.getResourceString("mi.text.yes"));
        parameter.addOption(Boolean.FALSE, UtilString.getResourceString("mi.text.no"));
        parameter.setDefaultValue(Boolean.FALSE);

        addParameter(parameter);

        // should I group
        parameter = new UserInputParameters.Parameter();
        parameter.setUniqueKey("GROUP");
        parameter.setDisplayName(UtilString.getResourceString("mi.text.analytic.function.groupbydimension"));
        parameter.setDescription(UtilString.getResourceString("mi.text.analytic.function.groupbydimension.description"));

        // Options are the strings "YES" and "NO", which must match the equals checks in
        // preAnalyticFunction and isParameterRequired.
        parameter.setDataType(2);
        parameter.setDisplayType(7);

        parameter.addOption("YES", UtilString.getResourceString("mi.text.yes"));
        parameter.addOption("NO", UtilString.getResourceString("mi.text.no"));
        parameter.setDefaultValue("NO");

        addParameter(parameter);

        // name of the dimensions
        parameter = new UserInputParameters.Parameter();
        parameter.setUniqueKey("DIMENSION");
        parameter.setDisplayName("Dimensional Column");
        parameter.setDescription("Column to Calculate Standard Deviation against");
        parameter.setDataType(100);
        parameter.setAcceptsFieldType(2, true);
        parameter.setDisplayType(2);

        parameter.setDefaultValue(new Integer(10));

        addParameter(parameter);
    }

    /**
     * See if any parameters depend on the value of parameterName
     * @param parameterName
     * @return true if value of parameterName affects (or could affect) values/options of another parameter.
     */
    public boolean hasDependentParameters(String parameterName) {
        // GROUP decides whether DIMENSION is required.
        if ("GROUP".equals(parameterName)) {
            return true;
        }
        return false;
    }

    /**
     * @param parameterName
     * @return true if parameterName is required to complete the function
     */
    public boolean isParameterRequired(String parameterName) {
        // DIMENSION is required only when GROUP is "YES". Every other parameter is always
        // required.
        if ("DIMENSION".equals(parameterName)) {
            String group = (String)getParameterValue("GROUP");
            if ("YES".equals(group)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * An inner class that tabulates info against the dimensions
     */
    private class DimensionInfomation {
        // The Dimension this information is for
        private String dimension = null;
        // The calculated values
        private BigDecimal mean = null;
        private BigDecimal variance = null;
        private BigDecimal deviation = null;

        // The base values
        private BigDecimal total = Const.BDZERO;
        /**
         * Only the count is used, as N for the mean.
         */
        private ArrayList<BigDecimal> numbers = null;

        /**
         * dimension is null for the ungrouped case.
         */
        public DimensionInfomation(String dimension) {
            this.dimension = dimension;
            numbers = new ArrayList<BigDecimal>();
        }

        public void addValue(BigDecimal value) {
            total = total.add(value);
            numbers.add(value);
        }

        /**
         * Calculates the mean
         */
        public void calculateMean() {
            // The quotient is taken to DECIMAL128 precision, so integer values 1, 2 and 4 give
            // 7 / 3 = 2.333... N is never zero, since a group is only created when a value is
            // added to it.
            mean = total.divide(getN(), MathContext.DECIMAL128);
            log.debug("Mean: " + mean);
        }

        /**
         * @return the mean
         */
        public BigDecimal getMean() {
            return mean;
        }

        /**
         * @return Returns the variance.
         */
        public BigDecimal getVariance() {
            return variance;
        }

        /**
         * @param variance The variance to set.
         */
        public void setVariance(BigDecimal variance) {
            this.variance = variance;
        }

        /**
         * @return the N in the summation
         */
        public BigDecimal getN() {
            return new BigDecimal(numbers.size());
        }

        /**
         * @return the total
         */
        public BigDecimal getTotal() {
            return total;
        }

        /**
         * @return Returns the deviation.
         */
        public BigDecimal getDeviation() {
            return deviation;
        }
    }
}
