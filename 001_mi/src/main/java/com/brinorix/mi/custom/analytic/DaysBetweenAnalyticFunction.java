package com.brinorix.mi.custom.analytic;

import com.brinorix.mi.interfaces.AnalyticalFunction;
import com.brinorix.util.UtilString;

import java.math.BigDecimal;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.log4j.Category;

/**
 * Determines the number of days between the date in the row and now
 */
public class DaysBetweenAnalyticFunction extends AnalyticalFunction {
	
    private static final String cvsId = "$Id: DaysBetweenAnalyticFunction.java,v 1.2 2009/04/16 06:09:36 jdoe Exp $";
	/**
	 * Logger for this class
	 */
	private static final Category log = Category.getInstance(DaysBetweenAnalyticFunction.class);
	private float Total = 0;
	/**
	 * Milliseconds per day: 24 × 60 × 60 × 1000 = 86,400,000.
	 */
	private final static BigDecimal toDays = new BigDecimal("86400000");
	public boolean Accumulative = true;
	
	/**
	 * @return report name.
	 */
    public String getName() {
    	return UtilString.getResourceString( "mi.text.analytic.function.days.between" );
    }

	/**
	 * @return report desc
	 */
	public String getDescription() {
	    return UtilString.getResourceString( "mi.text.analytic.function.days.between.description" );
	}

	public String getColumnHeading(String hdr) {
		return UtilString.getResourceString( "mi.text.analytic.function.days.between.of", new Object[]{hdr} );
	}
	
	public String getCategory() {
		return UtilString.getResourceString("mi.text.dateandtime");
	}	

    /**
     * Returns the days between the row's date and now
     * @param index
     * @param current
     * @return the number of days, or null if it cannot be worked out
     */
    public Object applyAnalyticFunction(int index, Object current) {
    	BigDecimal retVal = null;
    	/*
    	 * Creates instances of java.util.Date for today, and for the date value in the row
    	 */
    	Date dateValue = (Date)current;
		// The current time is read on every call, so each row is measured against the clock at the
		// moment it is processed.
		Date now = GregorianCalendar.getInstance().getTime();
		
    	try {
    		BigDecimal t2 = new BigDecimal(Long.toString(dateValue.getTime()));
    		BigDecimal now2 = new BigDecimal(Long.toString(now.getTime()));
    		// The difference is taken as an absolute value, so past and future dates are both
    		// positive. The result is truncated to 2 decimals. A 36-hour gap, 129,600,000 ms,
    		// gives 1.50.
    		retVal = t2.subtract(now2).abs().setScale(2).divide(
    		        toDays,
    		        2,
    		        BigDecimal.ROUND_DOWN	);
    	}catch(Exception e) {
    		// null is returned when there is no date
    	}
    	
	    return retVal;
    }

	/**
	 * @return Return Number Value Type
	 */
	public int getReturnType() {
		return 1;
	}

	/**
	 * 
	 * This function accepts date field types only
	 * @param nativeDataType the field's native data type
	 * @return true if the field type is supported
	 */	
	public boolean acceptsNativeType( int nativeDataType ) {
	    return (nativeDataType == 3 ||
	            nativeDataType == 5);
	}

	/**
	 * 
	 * Only some aggregations are accepted
	 */	
	public boolean acceptsAggregation(int nativeDataType) {
	    return (nativeDataType == 2 || 
		        nativeDataType == 4 ||
		        nativeDataType == 5 );
	}
}
