package com.brinorix.mi.custom.converter;

import com.brinorix.mi.interfaces.Converter;
import com.brinorix.mi.interfaces.UserInputParameters;
import com.brinorix.util.UtilString;

import java.math.BigDecimal;

/**
 * Divide a numeric value by the specified denominator where the Parameter
 * is defined as {@code DENOMINATOR}.
 */
public class DivideNumericConverter extends Converter {
	private static final String cvsId =
			"$Id: DivideNumericConverter.java,v 1.3 2011/02/11 05:28:44 kim Exp $";
	/** getName - see super class for details */
	public String getName() {
		return UtilString.getResourceString("mi.text.converter.divide.name");
	}
	
	/** getDescription - see super class for details */
	public String getDescription() {
		return UtilString.getResourceString("mi.text.converter.divide.desc");
	}
	
	/** acceptsNativeType - see super class for details */
	public boolean acceptsNativeType(int sqlDataType) {
		return (sqlDataType == 1);
	}
	
	/** getReturnType - see super class for details */
	public int getReturnType() {
		return 1;
	}

	/** setupParameters - see super class for details */
	protected void setupParameters() {
		UserInputParameters.Parameter param = new UserInputParameters.Parameter();
		param.setUniqueKey("DENOMINATOR");
		param.setDisplayName(UtilString.getResourceString(
						"mi.text.converter.divide.parameter.denominator"));
		param.setDataType(1);
		param.setDisplayType(4);
		addParameter(param);
	}

	/** convertObject - see super class for details */
	public Object convertObject(Object obj) throws Exception {
		if (obj == null) {
			return null;
		}
		Number n = (Number) getParameterValue("DENOMINATOR");
		if (n == null) {
			return obj;
		}
		
		BigDecimal denom = null;
		if (n instanceof BigDecimal) {
			denom = (BigDecimal) n;
		}
		else {
			denom = new BigDecimal(n.toString());
		}
		BigDecimal num = null;

		if (obj instanceof BigDecimal) {
			num = (BigDecimal) obj;
		}
		else {
			num = new BigDecimal(obj.toString());
		}
		
		int reqscale = num.scale();
		if (reqscale < 0) {
			reqscale = 0;
		}
		
		BigDecimal ans = num.divide(denom, 50, BigDecimal.ROUND_DOWN)
						.stripTrailingZeros();
		
		if (ans.scale() < reqscale) {
			ans = ans.setScale(reqscale);
		}
		
		return ans;
	}

	/** convertObjectReverse - see super class for details */
	public Object convertObjectReverse(Object nativeObj) throws Exception {
		if (nativeObj == null) {
			return null;
		}
		Number n = (Number) getParameterValue("DENOMINATOR");
		if (n == null) {
			return nativeObj;
		}
		
		BigDecimal denom = null;
		if (n instanceof BigDecimal) {
			denom = (BigDecimal) n;
		}
		else {
			denom = new BigDecimal(n.toString());
		}
		BigDecimal ans = null;

		if (nativeObj instanceof BigDecimal) {
			ans = (BigDecimal) nativeObj;
		}
		else {
			ans = new BigDecimal(nativeObj.toString());
		}
		
		ans = ans.multiply(denom);
		return ans;
	}
}
