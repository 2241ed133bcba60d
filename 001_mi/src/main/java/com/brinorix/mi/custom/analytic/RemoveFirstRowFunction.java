/*
 * Drops the leading row of the result by calling removeRow for record 0, and needs no parameters
 * or preparation pass.
 */
package com.brinorix.mi.custom.analytic;

import com.brinorix.mi.interfaces.AnalyticalFunction;
import com.brinorix.util.UtilString;

import org.apache.log4j.Category;

public class RemoveFirstRowFunction extends AnalyticalFunction{

	private static final String cvsId = "$Id: RemoveFirstRowFunction.java,v 1.2 2013/05/21 01:19:40 devuser1 Exp $";
	private static final Category log = Category.getInstance(RemoveFirstRowFunction.class);
	
	public RemoveFirstRowFunction() {
		
	}
	
	@Override
	public String getName() {
		return UtilString.getResourceString("mi.text.analytic.function.removefirst");
	}
	
	@Override
	public String getDescription() {
		return UtilString.getResourceString("mi.text.analytic.function.removefirst.description");
	}
	
	@Override
	public String getColumnHeading(
			String asColumnHeadingString) {
		
		return UtilString.getResourceString("mi.text.analytic.function.removefirst.name", new Object[] { asColumnHeadingString });
	}

	@Override
	public String getCategory() {
		return UtilString.getResourceString("mi.text.analysis");
	}
		
	@Override
	public int getReturnType() {
		return 1;
	}

	@Override
	public boolean acceptsNativeType(int datablockDataType) {
        // Only data type 1 is accepted, the same type getReturnType reports.
        return (datablockDataType == 1) ? true : false;
	}

	@Override
	protected void setupParameters() {
	}
	
	@Override
	public void preAnalyticFunction(Object[] aaoDataSet) {		
	}

	@Override
	public Object applyAnalyticFunction(int recordNo, Object voDataItem) {
		// Only record 0 is removed. Every row keeps its value.
		if (recordNo == 0) {
			removeRow(recordNo);
		}
		return voDataItem;
	}
		
}
