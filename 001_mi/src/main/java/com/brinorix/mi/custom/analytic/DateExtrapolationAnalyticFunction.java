/*
 * Extends a date column forward in time by finding the latest date in the data and adding a number
 * of extra rows, each one interval later than the one before. preAnalyticFunction does all the
 * work: it reads the PERIODS count and the INTERVAL size registered in setupParameters and appends
 * rows through addNullRowWithData. applyAnalyticFunction leaves every existing value unchanged,
 * and the heading keeps the source column's name.
 */
package com.brinorix.mi.custom.analytic;

import com.brinorix.mi.interfaces.AnalyticalFunction;
import com.brinorix.mi.interfaces.UserInputParameters;
import com.brinorix.util.UtilString;
import com.brinorix.util.i4DateTime;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.Calendar;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;

/**
 * This function adds rows for a number of periods after the latest date
 */
public class DateExtrapolationAnalyticFunction extends AnalyticalFunction {
	
    private static final String cvsId = "$Id: DateExtrapolationAnalyticFunction.java,v 1.3 2014/10/06 23:38:24 asmith Exp $";
	private static final Category log = Logger.getLogger(DateExtrapolationAnalyticFunction.class);
	/**
	 * @return Function Name
	 */
    public String getName() {
    	return UtilString.getResourceString( "mi.text.analytic.funciton.date.extrapolation" );
    }

	/**
	 * @return Function Description
	 */
	public String getDescription() {
	    return UtilString.getResourceString( "mi.text.analytic.function.date.extrapolation.desc" );
	}
	
	/**
	 * @return Column Heading
	 */
	public String getColumnHeading(String hdr) {
		// The source header is returned as is, with no resource text around it.
		return hdr;
	}
	

	protected void setupParameters() {
	    UserInputParameters.Parameter p = new UserInputParameters.Parameter();
	    p.setUniqueKey("PERIODS");
	    p.setDisplayName(UtilString.getResourceString( "mi.text.analytic.function.date.extrapolation.periods" ));
	    p.setDescription(UtilString.getResourceString( "mi.text.analytic.function.date.extrapolation.periods.desc" ));
	    p.setDataType(1); 
	    p.setDisplayType(2);
	    p.setDefaultValue(new Integer(5));
	    addParameter( p , true);
	    
	 	p = new UserInputParameters.Parameter();
		p.setUniqueKey("INTERVAL");
		p.setDisplayName(UtilString.getResourceString("mi.text.intervals"));
		p.setDescription(UtilString.getResourceString("mi.text.intervalsize"));
		p.setDataType(2);
		p.setDisplayType(6);
		p.addOption("DAY",UtilString.getResourceString("mi.text.day"));
		p.addOption("WEEK",UtilString.getResourceString("mi.text.week"));
		p.addOption("MONTH",UtilString.getResourceString("mi.text.month"));
		p.addOption("QUARTER",UtilString.getResourceString("mi.text.quarter"));
		p.addOption("YEAR",UtilString.getResourceString("mi.text.year"));
        // MONTH is preselected; the PERIODS parameter above defaults to 5.
        p.setDefaultValue("MONTH");
		addParameter(p);
	}

	public String getCategory() {
		return UtilString.getResourceString("mi.text.dateandtime");
	}	
	
	public void preAnalyticFunction(Object[] data) throws Exception {
		
		// Finds the latest non-null date. endDate takes the first element even when it is null,
		// and a later non-null date then replaces it because the null test on endDate comes first.
		Date endDate=null;
		for ( int ix=0; ix < data.length; ix++ ) {
			Date t1 = (Date)data[ix];
			if ( endDate == null ) {
				endDate = t1;
				continue;
			}
			if ( t1 != null && t1.after( endDate ) ) {
				endDate = t1;
			}
		}

		int periods = 1;
		try {
			// The count is read as a BigDecimal; if the read or the cast throws, periods stays at
			// 1.
			periods = ((BigDecimal)this.getParameterValue("PERIODS")).intValue();
		}catch(Exception e) {
			// keep a single period when the parameter cannot be read
		}
		
		String ival = (String)this.getParameterValue("INTERVAL");
		// Any INTERVAL value other than the four named below, including DAY or null, keeps this
		// default of one day.
		int field = Calendar.DAY_OF_YEAR;
		int reqIval = 1;
		if ( "WEEK".equals(ival) ) {
			field = Calendar.WEEK_OF_YEAR;
			reqIval = 1;
		}else if ( "MONTH".equals(ival) ) {
			field = Calendar.MONTH;
			reqIval = 1;
		}else if ( "QUARTER".equals(ival) ) {
			field = Calendar.MONTH;
			// A quarter is stepped as three months rather than through a separate calendar field.
			reqIval = 3;
		}else if ( "YEAR".equals(ival) ) {
			field = Calendar.YEAR;
			reqIval = 1;
		}
        i4DateTime initial = new i4DateTime(endDate, Integer.valueOf(0), (String)null);
		
        // Each pass adds reqIval units of field to initial's calendar and then adds a row holding
        // initial's current SQL date. With MONTH and 3 periods, the new rows fall one, two and
        // three months after the latest date; with periods of zero or less, no row is added.
        for (int ix=0; ix < periods; ix++) {
            initial.getCalGregorianCalendar().add(field, reqIval);
            this.addNullRowWithData( initial.getCurrentSQLDate() );
        }
    }
	
	public Object applyAnalyticFunction(int index, Object current) {
	    // Existing rows pass through unchanged; only the rows added in preAnalyticFunction extend
	    // the column.
	    return current;
	}
	
	/**
	 * @return Return Date Value Type
	 */
	public int getReturnType() {
		return 3;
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
