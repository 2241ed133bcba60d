package com.brinorix.mi.custom.converter;

import com.brinorix.mi.interfaces.Converter;
import com.brinorix.util.UtilString;

import java.sql.Timestamp;
import java.util.Date;

/**
 * Convert a Java Long representing the number of milliseconds since January 1 1970,
 * 00:00:00 GMT to a java.sql.Timestamp object, and vice versa.
 */
public class JavaTimestampConverter extends Converter {
	private static final String cvsId =
			"$Id: JavaTimestampConverter.java,v 1.2 2011/02/11 05:28:44 kim Exp $";
	/** getName - see super class for details */
	public String getName() {
		return UtilString.getResourceString("mi.text.converter.timestamp.name");
	}
	
	/** getDescription - see super class for details */
	public String getDescription() {
		return UtilString.getResourceString("mi.text.converter.timestamp.desc");
	}
	
	/** acceptsNativeType - see super class for details */
	public boolean acceptsNativeType(int nativeType) {
		return nativeType == 1;
	}
	
	/** getReturnType - see super class for details */
	public int getReturnType() {
		return 5;
	}
	/** convertObject - see super class for details */
	public Object convertObject(Object nativeObject) throws Exception {
		if (nativeObject == null) {
			return null;
		}
		Number ts = (Number) nativeObject;
		return new Timestamp(ts.longValue());
	}
	/** convertObjectReverse - see super class for details */
	public Object convertObjectReverse(Object converterObject) throws Exception {
		if (converterObject == null) {
			return null;
		}
		Date d = (Date) converterObject;
		return new Long(d.getTime());
	}
}
