/*
 * Subtracts, row by row, the value at the same row of another numeric column, chosen through the
 * FIELD parameter, from the row's own value using BigDecimal arithmetic. If either value is null
 * the row gets zero rather than null.
 */
package com.brinorix.mi.custom.analytic;

import com.brinorix.mi.interfaces.AnalyticalFunction;
import com.brinorix.mi.interfaces.UserInputParameters;
import com.brinorix.util.Const;
import com.brinorix.util.UtilString;

import java.math.BigDecimal;

import org.apache.log4j.Category;

public class SubtractionOfColumnAnalyticalFunction extends AnalyticalFunction {
	private static final String cvsId = "$Id: SubtractionOfColumnAnalyticalFunction.java,v 1.1 2009/07/30 00:46:26 jsmith Exp $";

	private static final Category log = Category.getInstance(SubtractionOfColumnAnalyticalFunction.class);

	private static Number Zero = new BigDecimal("0");

	@Override
	public String getName(){
		return UtilString.getResourceString("mi.text.analytic.function.subtractioncolumn.name");
	}

	@Override
	public String getDescription(){
		return UtilString.getResourceString("mi.text.analytic.function.subtractioncolumn.description");
	}

	@Override
	public String getColumnHeading(String columnName){
		return UtilString.getResourceString("mi.text.analytic.function.subtractioncolumn", new Object[]{columnName});
	}

	@Override
	public String getCategory(){
		return UtilString.getResourceString("mi.text.analysis");
	}

	@Override
	public int getReturnType(){
		return 1;
	}

	@Override
	public boolean acceptsNativeType(int typeToProcess) {
		return typeToProcess==1;
	}
	
	@Override
	protected void setupParameters() {
		UserInputParameters.Parameter subtract = new UserInputParameters.Parameter();
		subtract.setUniqueKey("FIELD");
		subtract.setDisplayName(UtilString.getResourceString("mi.text.analytic.function.subtractioncolumn.parameter.column.name"));
		subtract.setDescription(UtilString.getResourceString("mi.text.analytic.function.subtractioncolumn.parameter.column.description"));
		subtract.setDataType(100);
		subtract.setAcceptsFieldType(1,true);
		subtract.setDisplayType(6);
		addParameter(subtract);
	}
	
	@Override
	public Object applyAnalyticFunction(int rowNumber, Object valueToProcess) {
		
		
		// FIELD resolves to an array of that column's values indexed by row number, so it must
		// have a slot for rowNumber.
		Number subtractnum  = (Number) ((Object[])getParameterValue("FIELD"))[rowNumber];
		Number originalnum = (Number)valueToProcess;

		// Zero is one shared BigDecimal 0 instance, returned when either side is null.
		if (subtractnum == null || originalnum ==null){
			return Zero;
		}
		BigDecimal originalvalue = null;
		BigDecimal subtractValue = null;
		
		if(originalnum instanceof BigDecimal) {
			originalvalue = (BigDecimal) originalnum;
		} else {
			// Other Number types are converted through their string form, so a Double 2.5 becomes
			// exactly 2.5.
			originalvalue = new BigDecimal(originalnum.toString());
		}
		
		if(subtractnum instanceof BigDecimal) {
			subtractValue = (BigDecimal) subtractnum;
		} else {
			subtractValue = new BigDecimal(subtractnum.toString());
		}
	
		if (originalvalue == null){
			return null;
		}
		
		//Subtracting zero leaves the value unchanged
		if(subtractValue == null && subtractValue.compareTo(Const.BDZERO) == 0){
			return originalvalue;
		}
		
		// BigDecimal subtraction keeps the larger scale, so 5.00 minus 1.5 gives 3.50.
		return originalvalue.subtract((subtractValue));
	}
}
