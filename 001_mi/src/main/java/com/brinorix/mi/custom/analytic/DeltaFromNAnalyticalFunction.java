/*
 * Computes, for each position of a numeric column, the difference between that value and the value
 * a chosen number of rows earlier, optionally as a percentage of the earlier value.
 * setupParameters declares the LASTN, DROP and PERCENTAGE inputs. preAnalyticFunction reads those
 * inputs, walks the whole value array once and stores every answer in the result array.
 * applyAnalyticFunction only returns the stored entry, so preAnalyticFunction must run over the
 * full column before any applyAnalyticFunction call.
 */
package com.brinorix.mi.custom.analytic;

import com.brinorix.mi.interfaces.AnalyticalFunction;
import com.brinorix.mi.interfaces.UserInputParameters;
import com.brinorix.util.Const;
import com.brinorix.util.UtilString;

import java.math.BigDecimal;

import org.apache.log4j.Category;

/**
 * This <code>DeltaFromNAnalyticalFunction</code>  display the delta of values with
 * optional percentage delta
 *
 **/
public class DeltaFromNAnalyticalFunction extends AnalyticalFunction {
    private static final String cvsId = "$Id: DeltaFromNAnalyticalFunction.java,v 1.2 2013/04/17 04:59:21 userA Exp $";

    private static final Category log = Category.getInstance(DeltaFromNAnalyticalFunction.class);

    /**
     * Holds one entry per input position. preAnalyticFunction replaces it on each call and
     * applyAnalyticFunction reads it by index; it is null until the first call.
     */
    private BigDecimal[] result = null;
    public boolean Percentage = true;

    /**
     * Default constructor
     */
    public DeltaFromNAnalyticalFunction() {
        super();
    }

    /**
     * @return the name of the function
     */
    public String getName() {
        return UtilString.getResourceString("mi.text.analytic.function.deltan");
    }

    /**
     * @return returns a description of the operation
     */
    public String getDescription() {
        return UtilString.getResourceString("mi.text.analytic.function.deltan.description");
    }

    /**
     * @param columnName
     * @return returns the suggested new column heading
     */
    public String getColumnHeading(String columnName) {
        return UtilString.getResourceString("mi.text.analytic.function.deltan.of", new Object[] {columnName});
    }

    /**
     * @return the analysis category
     */
    public String getCategory() {
        return UtilString.getResourceString("mi.text.analysis");
    }

    /**
     * Create the Parameters for the Delta From Row Back
     */
    protected void setupParameters() {
        // The keys set here (LASTN, DROP, PERCENTAGE) are the strings preAnalyticFunction looks
        // up, so a key renamed here must be renamed there as well.
        UserInputParameters.Parameter lastnParameter =
            new UserInputParameters.Parameter();

        lastnParameter.setUniqueKey("LASTN");
        lastnParameter.setDisplayName(UtilString.getResourceString("mi.text.analytic.function.deltan.parameter.row"));
        lastnParameter.setDescription(UtilString.getResourceString("mi.text.analytic.function.deltan.parameter.row.description"));

        lastnParameter.setDataType(1);

        lastnParameter.setDisplayType(3);
        // If the LASTN value read later cannot be used, preAnalyticFunction falls back to an
        // offset of 1.
        lastnParameter.setDefaultValue(Const.UNO);

        addParameter(lastnParameter, true);


        UserInputParameters.Parameter dropParameter = new UserInputParameters.Parameter();
        dropParameter.setUniqueKey("DROP");
        dropParameter.setDisplayName(UtilString.getResourceString("mi.text.analytic.function.deltan.parameter.drop"));
        dropParameter.setDescription(UtilString.getResourceString("mi.text.analytic.function.deltan.parameter.drop.description"));
        dropParameter.setDataType(6);
        dropParameter.setDisplayType(7);

        dropParameter.addOption( Boolean.TRUE, UtilString.getResourceString("mi.text.yes") );
        dropParameter.addOption( Boolean.FALSE, UtilString.getResourceString("mi.text.no"));
        // Both yes/no options default to FALSE. This matches the false fallback
        // preAnalyticFunction uses when a value is null or not a Boolean and the cast throws.
        dropParameter.setDefaultValue(Boolean.FALSE);

        addParameter(dropParameter);

        UserInputParameters.Parameter percentageParameter = new UserInputParameters.Parameter();
        percentageParameter.setUniqueKey("PERCENTAGE");
        percentageParameter.setDisplayName(UtilString.getResourceString("mi.text.analytic.function.deltan.parameter.percentage"));
        percentageParameter.setDescription(UtilString.getResourceString("mi.text.analytic.function.deltan.parameter.percentage.description"));
        percentageParameter.setDataType(6);
        percentageParameter.setDisplayType(7);

        percentageParameter.addOption( Boolean.TRUE, UtilString.getResourceString("mi.text.yes") );
        percentageParameter.addOption( Boolean.FALSE, UtilString.getResourceString("mi.text.no"));
        percentageParameter.setDefaultValue(Boolean.FALSE);

        addParameter(percentageParameter);
    }

    /**
     * perform the Delta From Row Back on the values specified
     *
     * @see com.brinorix.mi.interfaces.AnalyticalFunction#preAnalyticFunction(java.lang.Object[])
     */
    public void preAnalyticFunction(Object[] values) {
        BigDecimal value = null;
        BigDecimal lastValue = null;

        result = new BigDecimal[values.length];
        int lastN = 1;
        try {
            Number num = (Number)getParameterValue("LASTN");
            // The number passes through double and intValue, so any fraction is dropped and 2.7
            // gives an offset of 2. A null or non-Number value throws, is caught below, and lastN
            // stays 1.
            lastN = (new BigDecimal(num.doubleValue())).intValue();

        }
        catch ( Exception ex ) {
            log.warn("Could not parse LASTN value");
        }

        boolean doDrop = false;
        try {
            doDrop = ((Boolean)getParameterValue("DROP")).booleanValue();
        }
        catch ( Exception ex ) {
            log.warn("DROP was not a boolean value");
        }

        boolean doPercentage = false;
        try {
            doPercentage = ((Boolean)getParameterValue("PERCENTAGE")).booleanValue();
        }
        catch ( Exception ex ) {
            log.warn("PERCENTAGE was not a boolean value");
        }

        int rowsDropped = 0;
        for (int i = 0; i < values.length; i++) {
            // Every position starts at BDZERO. Non-numeric rows, rows with no earlier partner and
            // rows whose partner is not numeric therefore report zero rather than null.
            result[i] = Const.BDZERO;
            if (values[i] != null && values[i] instanceof Number) {

                if (values[i] instanceof BigDecimal) {
                    value = (BigDecimal)values[i];
                } else {
                    value = new BigDecimal(values[i].toString());
                }
                // With LASTN 2 and values 5, 7, 10, indexes 0 and 1 give prev -2 and -1 and are
                // skipped. Index 2 pairs with index 0 and gets 10 - 5 = 5, or 5 / 5 * 100 = 100
                // with PERCENTAGE on.
                int prev = i - lastN;
                // A negative prev is the normal case for the first LASTN rows. prev can pass the
                // end only with a negative offset, which compares against a later row instead.
                if (prev < 0 || prev >= values.length) {
                    if (doDrop) {
                        // With DROP on, only rows lacking a partner go to removeRow. The loop
                        // keeps using the original indexes and those rows keep BDZERO.
                        removeRow(i);
                    }
                    continue;
                }

                if (value != null && values[prev] != null && (values[prev] instanceof Number)) {
                    if (values[prev] instanceof BigDecimal) {
                        lastValue = (BigDecimal)values[prev];
                    } else {
                        lastValue = new BigDecimal(values[prev].toString());
                    }

                    // The subtraction is done in double, so the stored BigDecimal holds the exact
                    // binary value of the double result, not a rounded decimal.
                    result[i] = new BigDecimal(value.doubleValue() - lastValue.doubleValue());
                    if ( doPercentage ) {
                        // Percent of the earlier value: 110 against 100 gives 10.
                        // An earlier value of zero has no percentage, so the result stays 0.
                        result[i] = lastValue.doubleValue() == 0d ? Const.BDZERO
                            : new BigDecimal( result[i].doubleValue() / (lastValue.doubleValue()) * 100d );
                    }
                }
            }
        }
    }

    public Object applyAnalyticFunction(int index, Object value)
    {
        // Reads only the array filled by preAnalyticFunction; the value argument is ignored and
        // index must lie within that array.
        return result[index];
    }

    /**
     * @return the numeric return type
     */
    public int getReturnType() {
        return 1;
    }

    public boolean isOrderDependant()
    {
        // Each result depends on the row LASTN positions earlier, so reordering rows changes the
        // answers.
        return true;
    }

    public boolean acceptsNativeType(int type) {
        if (type == 1) {
            return true;
        }
        return false;
    }

    /**
     * @return false
     */
    public boolean isPivotEnabled()
    {
        return false;
    }

}
