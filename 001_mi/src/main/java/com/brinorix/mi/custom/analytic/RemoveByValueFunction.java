/*
 * Removes rows whose numeric value lies strictly past a user-chosen threshold in the chosen
 * direction, along with rows that have no value. setupParameters declares the NUMDISPLAY threshold
 * and the DIRECTION choice. preAnalyticFunction turns the chosen direction into the direction
 * field. applyAnalyticFunction compares each row with the threshold and calls removeRow for rows
 * it drops. It reads direction, so preAnalyticFunction must run before it.
 */
package com.brinorix.mi.custom.analytic;

import com.brinorix.mi.interfaces.AnalyticalFunction;
import com.brinorix.mi.interfaces.UserInputParameters;
import com.brinorix.util.UtilString;

import org.apache.log4j.Category;

public class RemoveByValueFunction extends AnalyticalFunction {

	private static final String cvsId = "$Id: RemoveByValueFunction.java,v 1.3 2013/04/17 04:59:20 devuser3 Exp $";
	private static final Category log = Category.getInstance(RemoveByValueFunction.class);
	
	private enum Direction { ABOVE, BELOW };

	private Number value = null;
	private Direction direction = null;
	
	public RemoveByValueFunction() {
		
	}
	
	@Override
	public String getName() {
		return UtilString.getResourceString("mi.text.analytic.function.removevalues.name");
	}
	
	@Override
	public String getDescription() {
		return UtilString.getResourceString("mi.text.analytic.function.removevalues.description");
	}
	
	@Override
	public String getColumnHeading(String asColumnHeadingString) {
		return UtilString.getResourceString("mi.text.analytic.function.removevalues", new Object[] { asColumnHeadingString });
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
        return datablockDataType == 1;
	}

	@Override
	protected void setupParameters() {
		
		// 1 - value
		UserInputParameters.Parameter vopParameter = new UserInputParameters.Parameter();
		// The threshold defaults to 10. This key is the one preAnalyticFunction and
		// applyAnalyticFunction read back through getParameterValue.
		vopParameter.setUniqueKey("NUMDISPLAY");
		vopParameter.setDisplayName(UtilString.getResourceString("mi.text.analytic.function.removevalues.parameter.value.name"));
		vopParameter.setDescription(UtilString.getResourceString("mi.text.analytic.function.removevalues.parameter.value.description"));
		vopParameter.setDataType(1);
		vopParameter.setDisplayType(2);
		vopParameter.setDefaultValue(new Integer(10));	
		addParameter(vopParameter, true);
		
		// 2 - direction
		vopParameter = new UserInputParameters.Parameter();
		vopParameter.setUniqueKey("DIRECTION");
		vopParameter.setDataType(2);
		vopParameter.setDisplayName(UtilString.getResourceString("mi.text.analytic.function.removevalues.parameter.direction.name"));
		vopParameter.setDescription(UtilString.getResourceString("mi.text.analytic.function.removevalues.parameter.direction.description"));
		vopParameter.setDisplayType(6);
		vopParameter.setDefaultValue(new Integer(10));	
		// The option keys ABOVE and BELOW are the strings preAnalyticFunction compares against.
		vopParameter.addOption("ABOVE", UtilString.getResourceString("mi.text.analytic.function.removevalues.parameter.direction.above"));
		vopParameter.addOption("BELOW", UtilString.getResourceString("mi.text.analytic.function.removevalues.parameter.direction.below"));
		addParameter(vopParameter);
		
	}
	
	@Override
	public void preAnalyticFunction(Object[] aaoDataSet) {		
		value = (Number) getParameterValue("NUMDISPLAY");
		// ABOVE is the fallback, so any DIRECTION value other than BELOW, including null, removes
		// values above the threshold.
		direction = Direction.ABOVE;
		String paramDirection = (String) getParameterValue("DIRECTION");
		if ("BELOW".equals(paramDirection)) {
			direction = Direction.BELOW;
		}
	}

	@Override
	public Object applyAnalyticFunction(int recordNo, Object voDataItem) {
		Number valueParam = (Number) getParameterValue("NUMDISPLAY");
		if (voDataItem != null) {
			Number data = (Number) voDataItem; 
			// Both tests are strict and done in float. With threshold 10 and ABOVE, 12 is removed
			// and null returned, while 10 is kept and returned unchanged. A non-Number item fails
			// the cast above with a ClassCastException.
			if (direction == Direction.ABOVE && data.floatValue() > valueParam.floatValue()){			
				removeRow(recordNo);
				return null;
			}
			if (direction == Direction.BELOW && data.floatValue() < valueParam.floatValue()){			
				removeRow(recordNo);
				return null;
			}
		} else {
			// A null item is removed whatever the direction, and null is returned for it.
			removeRow(recordNo);
		}
		return voDataItem;
	}
		
}
