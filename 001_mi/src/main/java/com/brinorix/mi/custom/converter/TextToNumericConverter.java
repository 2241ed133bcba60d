package com.brinorix.mi.custom.converter;

import com.brinorix.mi.interfaces.Converter;
import com.brinorix.util.UtilString;

import java.math.BigDecimal;

import org.apache.log4j.Logger;

/**
 * Convert text data to a number.
 */
public class TextToNumericConverter extends Converter {
	private static final String cvsId =
			"$Id: TextToNumericConverter.java,v 1.3 2014/08/06 06:36:10 lee Exp $";
	private static final Logger log =
			Logger.getLogger(TextToNumericConverter.class.getName());

	/** getName - see super class for details */
	public String getName() {
		return UtilString.getResourceString("mi.text.converter.texttonumeric.name");
	}
	
	/** getDescription - see super class for details */
	public String getDescription() {
		return UtilString.getResourceString("mi.text.converter.texttonumeric.desc");
	}
	
	/** getReturnType - see super class for details */
	public int getReturnType() {
		return 1;
	}
	
	/** acceptsNativeType - see super class for details */
	public boolean acceptsNativeType(int nativeType) {
		return nativeType == 2;
	}

	/** convertObject - see super class for details */
	public Object convertObject(Object nativeObj) throws Exception {		
		if (nativeObj == null) {
			return null;
		}
		try {
			return new BigDecimal((String) nativeObj);
		}
		catch (NumberFormatException e) {
			// Text that is not a valid number converts to null
		}
		return null;
	}

	/** convertObjectReverse - see super class for details */
	public Object convertObjectReverse(Object nativeObj) throws Exception {
		if (nativeObj == null) {
			return null;
		}
		return nativeObj.toString();
	}
}
