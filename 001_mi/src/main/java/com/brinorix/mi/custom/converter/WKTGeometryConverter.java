package com.brinorix.mi.custom.converter;

import com.brinorix.mi.gis.util.WKTUtil;
import com.brinorix.mi.interfaces.Converter;
import com.brinorix.mi.interfaces.UserInputParameters;
import com.brinorix.util.ResultSetUtil;
import com.brinorix.util.UtilString;

import java.sql.Clob;

/**
 * Parse a field in Well Known Text format.
 */
public class WKTGeometryConverter extends Converter {
	private static final String cvsId =
			"$Id: WKTGeometryConverter.java,v 1.2 2011/12/07 23:39:19 sam Exp $";
	/** getName - see super class for details */
	public String getName() {
		return UtilString.getResourceString("mi.text.converter.wkt.name");
	}
	
	/** getDescription - see super class for details */
	public String getDescription() {
		return UtilString.getResourceString("mi.text.converter.wkt.desc");
	}
	
	/** acceptsNativeType - see super class for details */
	public boolean acceptsNativeType(int sqlDataType) {
		return (sqlDataType == 2);
	}
	
	/** getReturnType - see super class for details */
	public int getReturnType() {
		return 15;
	}

	/** setupParameters - see super class for details */
	protected void setupParameters() {
		UserInputParameters.Parameter param = new UserInputParameters.Parameter();
		param.setUniqueKey("TEXTFORMAT");
		param.setDisplayName(UtilString.getResourceString("mi.text.text.format"));
		param.setDataType(2);
		param.setDisplayType(6);
		param.addOption("LONLAT", UtilString.getResourceString("mi.text.longitude")
				+ "/" + UtilString.getResourceString("mi.text.latitude"));
		param.addOption("LATLON", UtilString.getResourceString("mi.text.latitude")
				+ "/" + UtilString.getResourceString("mi.text.longitude"));
		addParameter(param);
		param = new UserInputParameters.Parameter();
		param.setUniqueKey("CACHEFIELD");
		param.setDisplayName(UtilString.getResourceString("mi.text.cachefield"));
		param.setDataType(101);
		param.setDisplayType(6);
		addParameter(param);
	}

	/** convertObject - see super class for details */
	public Object convertObject(Object obj) throws Exception {
		return convertObject(obj, null);
	}

	public Object convertObject(Object obj, String cacheField) throws Exception {
		if (obj == null) {
			return null;
		}
		if (obj instanceof Clob) {
			try {
				obj = ResultSetUtil.readChars((Clob) obj);
			}
			catch (Exception e) {
				throw e;
			}
		}
		String textformat = (String) getParameterValue("TEXTFORMAT");
		if (cacheField == null) {
			cacheField = (String) getParameterValue("CACHEFIELD");
		}
		return WKTUtil.parseWKTField((String) obj, 0, textformat, cacheField);
	}

	/** convertObjectReverse - see super class for details */
	public Object convertObjectReverse(Object nativeObj) throws Exception {
		throw new UnsupportedOperationException();
	}
}
