package com.brinorix.mi.custom.analytic;

import com.brinorix.mi.interfaces.AnalyticalFunction;
import com.brinorix.mi.interfaces.UserInputParameters;
import com.brinorix.util.Const;
import com.brinorix.util.UtilString;

import java.math.BigDecimal;

import org.apache.log4j.Category;

/**
 * Determines and passes back the delta
 */
public class DeltaFromLastAnalyticalFunction extends AnalyticalFunction {
	
    private static final String cvsId = "$Id: DeltaFromLastAnalyticalFunction.java,v 1.2 2009/04/16 06:09:36 jdoe Exp $";
	/**
	 * Logger for this class
	 */
	private static final Category log = Category.getInstance(DeltaFromLastAnalyticalFunction.class);		
    private BigDecimal last = null;
	public boolean Percentage = true;
	
	/**
	 * @return report name.
	 */
    public String getName() {
    	return UtilString.getResourceString( "mi.text.analytic.function.delta" );
    }

	/**
	 * @return report desc
	 */
	public String getDescription() {
	    return UtilString.getResourceString( "mi.text.analytic.function.delta.description" );
	}

	public String getColumnHeading(String hdr) {
		return UtilString.getResourceString( "mi.text.analytic.function.delta.of", new Object[]{hdr} );
	}
	
	public String getCategory() {
		return UtilString.getResourceString( "mi.text.analysis" );
	}
	
	public void preAnalyticFunction(Object[] data) {
		// Reset on every run, so one report's last value never leaks into the next.
		last = Const.BDZERO;		
	}
	
	protected void setupParameters() {
	    UserInputParameters.Parameter p = new UserInputParameters.Parameter();
	    p.setUniqueKey("PERCENTAGE");
	    p.setDisplayName(UtilString.getResourceString( "mi.text.analytic.function.delta.parameter.percentage" ));
	    p.setDescription(UtilString.getResourceString( "mi.text.analytic.function.delta.parameter.percentage.description" ));
		p.setDataType(6);
		p.setDisplayType(7);
		p.addOption(Boolean.TRUE, UtilString.getResourceString("mi.text.yes"));
		p.addOption(Boolean.FALSE,UtilString.getResourceString("mi.text.no"));
		p.setDefaultValue(Boolean.FALSE);	    
	    addParameter( p );
	}
	
    public Object applyAnalyticFunction(int index, Object current) {
    	BigDecimal dbl = null;
    	
    	if ( current != null && current instanceof Number ) {
            if ( current instanceof BigDecimal ) {
                dbl = (BigDecimal)current;
            }else{
                dbl = new BigDecimal(current.toString());
            }    	    
    	}else{
    	    // A null or non-numeric cell counts as zero.
    	    dbl = Const.BDZERO;
    	}
    	
    	/*
    	 * Return BDZERO for the first row, which has no delta
    	 */
    	if ( index == 0 ) {
    		last = dbl;
    		return Const.BDZERO;
    	}
    	
    	// The difference is computed in double. new BigDecimal(double) keeps the double's exact
    	// binary value, so results can carry long decimal tails.
    	BigDecimal delta = new BigDecimal(dbl.doubleValue() - last.doubleValue());
    	boolean percentage = ((Boolean)getParameterValue("PERCENTAGE")).booleanValue();
    	
    	if ( percentage ) {
    		// The percentage is relative to the previous value: 80 followed by 100 gives 25. A
    		// previous value of zero has no percentage, so BDZERO is returned as for the first row.
    		delta = last.signum() == 0 ? Const.BDZERO : new BigDecimal(delta.doubleValue() / last.doubleValue() * 100);
    	}

    	// Updated only after the delta is computed, so the next row compares against this row's
    	// raw value.
    	last = dbl;
	    return delta;
    }
    
	/**
	 * @return Return Number Value Type
	 */
	public int getReturnType() {
		return 1;
	}
	
	/**
	 * Rows must be processed in order because last carries state between calls.
	 */
	public boolean isOrderDependant() {
	    return true;
	}
    
    /**
     * @param nativeDataType the field's native data type
     * @return true if the field type is supported
     */	    
    public boolean acceptsNativeType( int nativeDataType ) {
        return ( nativeDataType == 1 );
    }
    
	public boolean isPivotEnabled() {
		return true;
	}
	
}
