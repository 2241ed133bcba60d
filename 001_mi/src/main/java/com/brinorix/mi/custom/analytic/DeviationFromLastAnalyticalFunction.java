/*
 * Reports, row by row, the relative change of a numeric column from the row before it.
 * preAnalyticFunction only resets previousValue. applyAnalyticFunction does the work and keeps the
 * current value in that field for the next call. Results are therefore correct only when
 * applyAnalyticFunction is called for indexes 0, 1, 2 and onward in order after each reset.
 */
package com.brinorix.mi.custom.analytic;

import com.brinorix.mi.interfaces.AnalyticalFunction;
import com.brinorix.util.Const;
import com.brinorix.util.DecimalUtil;
import com.brinorix.util.UtilString;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.apache.log4j.Logger;

/**
 * This <code>DeviationFromLastAnalyticalFunction</code> display the percentage change between the
 * previous value
 **/
public class DeviationFromLastAnalyticalFunction extends AnalyticalFunction {
    private static final String cvsId = "$Id: DeviationFromLastAnalyticalFunction.java,v 1.3 2014/08/19 01:21:21 userC Exp $";

    private static final Logger log = Logger.getLogger(DeviationFromLastAnalyticalFunction.class);

    /**
     * Carries the previous row's value from one applyAnalyticFunction call to the next.
     */
    private BigDecimal previousValue = null;

    /**
     * Default constructor
     */
    public DeviationFromLastAnalyticalFunction() {
        super();
    }

    /**
     * @return the name of the function
     */
    public String getName() {
        return UtilString.getResourceString("mi.text.analytic.function.deviationfromprev");
    }

    /**
     * @return returns a description of the operation
     */
    public String getDescription() {
        return UtilString.getResourceString("mi.text.analytic.function.deviationfromprev.description");
    }

    /**
     * @param columnName
     * @return returns the suggested new column heading
     */
    public String getColumnHeading(String columnName) {
        return UtilString.getResourceString("mi.text.analytic.function.deviationfromprev.of", new Object[] { columnName });
    }

    /**
     * @return the analysis category
     */
    public String getCategory() {
        return UtilString.getResourceString("mi.text.analysis");
    }

    /**
     * @see com.brinorix.mi.interfaces.AnalyticalFunction#preAnalyticFunction(java.lang.Object[])
     */
    public void preAnalyticFunction(Object[] values) {
        previousValue = Const.BDZERO;
    }

    /**
     * Declares no user parameters; the function needs nothing beyond the column itself.
     */
    protected void setupParameters() {

    }

    /**
     * @see com.brinorix.mi.interfaces.AnalyticalFunction#applyAnalyticFunction(int, java.lang.Object)
     */
    public Object applyAnalyticFunction(int index, Object value) {
        BigDecimal lastValue = null;

        BigDecimal curValue;
        // A null or non-numeric value counts as zero for this row and also becomes the value the
        // next row is compared with.
        if ((value != null) && (value instanceof Number)) {
            if (value instanceof BigDecimal) {
                curValue = (BigDecimal) value;
            } else {
                curValue = new BigDecimal(value.toString());
            }
        } else {
            curValue = Const.BDZERO;
        }

        // toss out the first line
        if (index == 0) {
            // The first row has nothing to compare with, so it reports zero and only seeds
            // previousValue.
            lastValue = curValue;
            previousValue = lastValue;
            return Const.BDZERO;
        } else {
            lastValue = previousValue;
            // Divides the difference by the previous value to 10 decimal places with half-up
            // rounding and does not scale by 100, so 110 after 100 gives 0.1.
            BigDecimal percentChange = DecimalUtil.divide(curValue.subtract(lastValue), lastValue, 10, RoundingMode.HALF_UP);
            previousValue = curValue;
            
            return percentChange;
        }
    }

    /**
     * @return the numeric return type
     */
    public int getReturnType() {
        return 1;
    }

    public boolean isOrderDependant() {
        // Each answer uses the row before it, so calls must come in index order starting at 0.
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
    public boolean isPivotEnabled() {
        return false;
    }

}
