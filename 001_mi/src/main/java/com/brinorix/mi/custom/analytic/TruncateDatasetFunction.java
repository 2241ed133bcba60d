/*
 * Keeps only the first or last NUMDISPLAY rows of a result and removes the rest.
 * preAnalyticFunction records the incoming row count and whether DIRECTION is BOTTOM.
 * applyAnalyticFunction is then called per row, returning the cell for a kept row, or calling
 * removeRow and returning null for any other. preAnalyticFunction must run first, since rows and
 * direction are set only there.
 */
package com.brinorix.mi.custom.analytic;

import com.brinorix.mi.interfaces.AnalyticalFunction;
import com.brinorix.mi.interfaces.UserInputParameters;
import com.brinorix.util.UtilString;

import org.apache.log4j.Category;

/**
 * <p>Value should be entered for the number of records returned.</p>
 */
public class TruncateDatasetFunction extends AnalyticalFunction {
	private static final String cvsId = "$Id: TruncateDatasetFunction.java,v 1.3 2014/07/07 07:00:48 jdoe Exp $"; //$NON-NLS-1$

	private static final Category log = Category.getInstance(TruncateDatasetFunction.class);
	
	private enum Direction {
		TOP,BOTTOM
	}
	
	private Number value = null;
	private Direction direction = null;
	/**
	 * Row count captured in preAnalyticFunction; BOTTOM measures its kept range back from this
	 * total.
	 */
	private int rows = 0;
	
	/* (non-Javadoc)
	 * @see com.brinorix.mi.interfaces.AnalyticalFunction#getName()
	 */
	@Override
	public String getName() {
		return UtilString.getResourceString("mi.text.analytic.function.truncatedataset.name");
	}

	/* (non-Javadoc)
	 * @see com.brinorix.mi.interfaces.AnalyticalFunction#getDescription()
	 */
	@Override
	public String getDescription() {
		return UtilString.getResourceString("mi.text.analytic.function.truncatedataset.description");
	}

	/* (non-Javadoc)
	 * @see com.brinorix.mi.interfaces.AnalyticalFunction#getColumnHeading(java.lang.String)
	 */
	@Override
	public String getColumnHeading(String column) {
		return UtilString.getResourceString("mi.text.analytic.function.truncatedataset", new Object[]{column});
	}

	/* (non-Javadoc)
	 * @see com.brinorix.mi.interfaces.AnalyticalFunction#getCategory()
	 */
	@Override
	public String getCategory() {
		return UtilString.getResourceString("mi.text.analysis");
	}

	/* (non-Javadoc)
	 * @see com.brinorix.mi.interfaces.AnalyticalFunction#getReturnType()
	 */
	@Override
	public int getReturnType() {
		return 1;
	}

	/* (non-Javadoc)
	 * @see com.brinorix.mi.interfaces.AnalyticalFunction#acceptsNativeType(int)
	 */
	@Override
	public boolean acceptsNativeType(int tableComponentType) {
		return tableComponentType == 1;
	}
	
	/* (non-Javadoc)
	 * @see com.brinorix.mi.interfaces.AnalyticalFunction#setupParameters()
	 */
	@Override
	protected void setupParameters() {
		// NUMDISPLAY, default 10, is the number of rows to keep and the only parameter here added
		// with the extra true flag.
		UserInputParameters.Parameter noDisplay = new UserInputParameters.Parameter();
		noDisplay.setUniqueKey("NUMDISPLAY");
		noDisplay.setDisplayName(UtilString.getResourceString("mi.text.analytic.function.truncatedataset.parameter.value.name"));
		noDisplay.setDescription(UtilString.getResourceString("mi.text.analytic.function.truncatedataset.parameter.value.description"));
		noDisplay.setDataType(1);
		noDisplay.setDisplayType(2);
		noDisplay.setDefaultValue(new Integer(10));
		addParameter(noDisplay,true);
		
		UserInputParameters.Parameter direction = new UserInputParameters.Parameter();
		direction.setUniqueKey("DIRECTION");
		direction.setDataType(2);
		direction.setDisplayName(UtilString.getResourceString("mi.text.analytic.function.truncatedataset.parameter.direction.name"));
		direction.setDescription(UtilString.getResourceString("mi.text.analytic.function.truncatedataset.parameter.direction.description"));
		direction.setDisplayType(6);
		direction.setDefaultValue(new Integer(10));
		// Only the option key BOTTOM changes behaviour; any other DIRECTION value is treated as
		// TOP.
		direction.addOption("TOP", UtilString.getResourceString("mi.text.top"));
		direction.addOption("BOTTOM", UtilString.getResourceString("mi.text.bottom"));
		addParameter(direction);
	}
	
	
	/* (non-Javadoc)
	 * @see com.brinorix.mi.interfaces.AnalyticalFunction#preAnalyticFunction(java.lang.Object[])
	 */
	@Override
	public void preAnalyticFunction(Object[] data) {
		// The count is taken from the incoming data before any row has been removed.
		rows = data.length;
		value = (Number)getParameterValue("NUMDISPLAY");
		// TOP is the default, so a missing DIRECTION also keeps the leading rows, because
		// "BOTTOM".equals(null) is false.
		direction = Direction.TOP;
		if ("BOTTOM".equals((String)getParameterValue("DIRECTION"))) {
			direction = Direction.BOTTOM;
		}
	}

	/* (non-Javadoc)
	 * @see com.brinorix.mi.interfaces.AnalyticalFunction#applyAnalyticFunction(int, java.lang.Object)
	 */
	@Override
	public Object applyAnalyticFunction(int row, Object cellContents) {
		
		// NUMDISPLAY is read again on every call rather than taken from value; the count it yields
		// fixes the kept range below.
		Number val = ((Number)getParameterValue("NUMDISPLAY"));
		
		// With 25 rows and NUMDISPLAY 10, TOP keeps rows 0 to 9 and BOTTOM keeps rows 15 to 24,
		// since 25 - 10 = 15; a count of 25 or more keeps every row in either direction.
		if (direction == Direction.TOP) {
			if (row < val.intValue()) {
				return cellContents;
			}
		} else if (direction == Direction.BOTTOM) {
			if (row >= (rows-val.intValue())) {
				return cellContents;
			}
		}
		// Reached for any row outside the kept range, including every row when the direction is
		// neither TOP nor BOTTOM.
		removeRow(row);
		return null;
	}
	
}
