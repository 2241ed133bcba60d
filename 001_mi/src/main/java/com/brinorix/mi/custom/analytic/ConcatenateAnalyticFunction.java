/*
 * Builds a text column by joining each row's own value with the value in the same row of a second,
 * user-chosen column, optionally separated by a space. setupParameters registers the FIELD column
 * choice and the SPACE yes/no option, and applyAnalyticFunction reads both back for every row. The
 * FIELD parameter value is an array that is read at the same index as the row being processed.
 */
package com.brinorix.mi.custom.analytic;

import com.brinorix.mi.interfaces.AnalyticalFunction;
import com.brinorix.mi.interfaces.UserInputParameters;
import com.brinorix.util.UtilString;

import org.apache.log4j.Category;

/**
 * This function allows a second value to be concatenated
 */
public class ConcatenateAnalyticFunction extends AnalyticalFunction {
	
    private static final String cvsId = "$Id: ConcatenateAnalyticFunction.java,v 1.4 2009/04/16 06:09:36 jdoe Exp $";
	private static final Category log = Category.getInstance(ConcatenateAnalyticFunction.class);		
	/**
	 * @return Function Name
	 */
    public String getName() {
    	return UtilString.getResourceString( "mi.text.analytic.function.concatenate" );
    }

	/**
	 * @return Function Description
	 */
	public String getDescription() {
	    return UtilString.getResourceString( "mi.text.analytic.function.concatenate.description" );
	}
	
	/**
	 * @return Column Heading
	 */
	public String getColumnHeading(String hdr) {
		return UtilString.getResourceString( "mi.text.analytic.function.concatenate.of", new Object[]{hdr} );
	}
	
	public String getCategory() {
		return UtilString.getResourceString( "mi.text.text" );	
	}
		
	/**
	 * @return Return String
	 */
	public int getReturnType() {
		return 2;
	}

	/**
	 * 
	 * This function accepts every native type except one
	 * @param nativeDataType the field's native data type
	 * @return true if the field type is supported
	 */	
	public boolean acceptsNativeType( int nativeDataType ) {
	    /*
	     * EVERYTHING except native type 7
	     */
	    return !(nativeDataType == 7);
	}

	/**
	 * We do not take aggregates at all!
	 * @param nativeDataType
	 * @return false
	 */
	public boolean acceptsAggregation(int nativeDataType) {
	    // Always false, whatever native type is passed in.
	    return false;
	}	
	
	/**
	 * Both parameters must be registered here, because applyAnalyticFunction casts FIELD to
	 * Object[] and SPACE to Boolean for every row.
	 */
	protected void setupParameters() {
	    
	    UserInputParameters.Parameter p = new UserInputParameters.Parameter();
	    p.setUniqueKey("FIELD");
	    p.setDisplayName(UtilString.getResourceString( "mi.text.analytic.function.concatenate.parameter.column" ));
	    p.setDescription(UtilString.getResourceString( "mi.text.analytic.function.concatenate.parameter.column.description" ));
	    p.setDataType(100); 
	    p.setDisplayType(6);
	    p.setAcceptsFieldType(6,true);
	    p.setAcceptsFieldType(3,true);
	    p.setAcceptsFieldType(1,true);
	    p.setAcceptsFieldType(2,true);
	    p.setAcceptsFieldType(4,true);
	    p.setAcceptsFieldType(5,true);	    	    	    
	    addParameter(p);
	
	    p = new UserInputParameters.Parameter();
	    p.setUniqueKey("SPACE");
	    p.setDisplayName(UtilString.getResourceString( "mi.text.analytic.function.concatenate.parameter.space" ));
	    p.setDescription(UtilString.getResourceString( "mi.text.analytic.function.concatenate.parameter.space.description" ));
        p.setDataType(6);
        p.setDisplayType(7);
        p.addOption(Boolean.TRUE, UtilString.getResourceString("mi.text.yes"));
        p.addOption(Boolean.FALSE,UtilString.getResourceString("mi.text.no"));
        // SPACE defaults to FALSE, so the two values are joined directly unless the user opts in.
        p.setDefaultValue(Boolean.FALSE);	    
	    addParameter( p );
	}
	
	public Object applyAnalyticFunction(int index, Object current) {
		StringBuffer str = new StringBuffer();
		
		if (current != null) {
		   str.append(current.toString());
		}
		
		// The separator is added only when this row's own value produced text, so a null or empty
		// current value never yields a leading space.
		if ( str.length() > 0 ) {
		    boolean space = ((Boolean)getParameterValue("SPACE")).booleanValue();
		    if ( space ) {
		        str.append(" ");
		    }
		}
		Object[] data = (Object[])getParameterValue("FIELD");
		// With a current value of "abc" and a FIELD value of 42, the result is "abc 42" when SPACE
		// is true and "abc42" otherwise; with a null current value it is "42".
		if ( data[index] != null ) {
		    str.append(data[index].toString());
		}
		
		// Never null: when both values are null the result is an empty string.
		return str.toString();
	}
}
