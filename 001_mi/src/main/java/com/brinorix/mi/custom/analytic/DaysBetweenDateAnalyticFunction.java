/*
 * Computes, for each row, the number of days from a date in another chosen column to the row's own
 * date, to two decimal places. setupParameters registers the DATEFIELD column and an ABSOLUTE
 * yes/no option. applyAnalyticFunction reads both for each row and divides the millisecond
 * difference by the number of milliseconds in a day.
 */
package com.brinorix.mi.custom.analytic;

import com.brinorix.mi.interfaces.AnalyticalFunction;
import com.brinorix.mi.interfaces.UserInputParameters;
import com.brinorix.util.UtilString;

import java.math.BigDecimal;
import java.util.Date;

import org.apache.log4j.Category;

public class DaysBetweenDateAnalyticFunction extends AnalyticalFunction {
	
	private static final String cvsId = "$Id: DaysBetweenDateAnalyticFunction.java,v 1.2 2009/04/16 06:09:36 jdoe Exp $";
	
	private static final Category log = Category.getInstance(DaysBetweenDateAnalyticFunction.class);
	/**
	 * 86400000 is 24 × 60 × 60 × 1000, the number of milliseconds in one day.
	 */
	private final static BigDecimal toDays = new BigDecimal("86400000");
	
    public String getName() {
    	return UtilString.getResourceString( "mi.text.analytic.function.days.to.date" );
    }

	public String getDescription() {
	    return UtilString.getResourceString( "mi.text.analytic.function.days.to.date.description" );
	}

	public String getColumnHeading(String hdr) {
		return UtilString.getResourceString( "mi.text.analytic.function.days.to.date.of", new Object[]{hdr} );
	}
	
	public String getCategory() {
		return UtilString.getResourceString("mi.text.dateandtime");
	}	

	public int getReturnType() {
		return 1;
	}

	public boolean acceptsNativeType( int nativeDataType ) {
	    return (nativeDataType == 3 ||
	            nativeDataType == 5);
	}

	public boolean acceptsAggregation(int nativeDataType) {
	    return (nativeDataType == 2 || 
		        nativeDataType == 4 ||
		        nativeDataType == 5 );
	}
	
	protected void setupParameters() {
	    UserInputParameters.Parameter p = new UserInputParameters.Parameter();
	    p.setUniqueKey("DATEFIELD");
	    p.setDisplayName(UtilString.getResourceString( "mi.text.analytic.function.days.to.date.parameter.date" ));
	    p.setDescription(UtilString.getResourceString( "mi.text.analytic.function.days.to.date.parameter.date.description" ));
	    p.setDataType(100); 
	    p.setDisplayType(6);
	    p.setAcceptsFieldType(3,true);
	    p.setAcceptsFieldType(5,true);
	    addParameter(p);
	
	    p = new UserInputParameters.Parameter();
	    p.setUniqueKey("ABSOLUTE");
	    p.setDisplayName(UtilString.getResourceString( "mi.text.analytic.function.days.to.date.parameter.absolute" ));
	    p.setDescription(UtilString.getResourceString( "mi.text.analytic.function.days.to.date.parameter.absolute.description" ));
        p.setDataType(6);
        p.setDisplayType(7);
        p.addOption(Boolean.TRUE, UtilString.getResourceString("mi.text.yes"));
        p.addOption(Boolean.FALSE,UtilString.getResourceString("mi.text.no"));
        p.setDefaultValue(Boolean.FALSE);	    
	    // ABSOLUTE defaults to FALSE, so results keep their sign unless the user opts in.
	    addParameter( p );
	}
	
	public Object applyAnalyticFunction(int index, Object current) throws Exception {
	    Object[] data = (Object[])getParameterValue("DATEFIELD");
	    // The comparison column's value at this row must be a non-null Date; otherwise the row
	    // gets null.
	    if ( data[index] == null ) {
	        return null;
	    }
	    if ( !(data[index] instanceof Date) ) {
	        return null;
	    }
	    Date baseDate = (Date)current;
	    Date compDate = (Date)data[index];
	    
		BigDecimal retVal = null;
		
	    Boolean isAbs = (Boolean)getParameterValue("ABSOLUTE");
    	// A null current value makes getTime throw inside this try, which also leads to a null
    	// result.
    	try {
    		BigDecimal t2 = new BigDecimal(String.valueOf(baseDate.getTime()));
    		BigDecimal now2 = new BigDecimal(String.valueOf(compDate.getTime()));
    		// The difference is positive when the row's own date is later than the comparison
    		// date.
    		BigDecimal t4 = t2.subtract(now2);
    		if ( isAbs ) {
    		    t4 = t4.abs();
    		}
    		// ROUND_DOWN truncates toward zero. A date 36 hours later gives 129600000 / 86400000 =
    		// 1.50, and a date 36 hours earlier gives -1.50 unless ABSOLUTE is set.
    		retVal = t4.divide(toDays,2,BigDecimal.ROUND_DOWN);
    	}catch(Exception e) {
    		// null is returned when the difference cannot be worked out
    	}
    	
	    return retVal;
	}
}
