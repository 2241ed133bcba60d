package com.brinorix.mi.custom.converter;

import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.mi.interfaces.Converter;
import com.brinorix.mi.interfaces.UserInputParameters;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.util.DSTCache;
import com.brinorix.util.RefCodeList;
import com.brinorix.util.UtilString;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * Converts DATE data from the native time zone to the time zone of the local organisation.
 */
public class TimeZoneConverter extends Converter {
	private static final String cvsId =
			"$Id: TimeZoneConverter.java,v 1.5 2013/01/15 23:48:52 pat Exp $";
	private static final Logger log =
			Logger.getLogger(TimeZoneConverter.class.getName());

	private static final Integer PRIMARY_ORG = Integer.valueOf(1);
	/** The primary organisation's time zone code */
	private String primaryOrgTimeZone = null;
	/** The local organisation's time zone code */
	private String localOrgTimeZone = null;
	
	/** getName - see super class for details */
	public String getName() {
		return UtilString.getResourceString("mi.text.converter.timezone.name");
	}
	
	/** getDescription - see super class for details */
	public String getDescription() {
		return UtilString.getResourceString("mi.text.converter.timezone.desc");
	}
	
	/** acceptsNativeType - see super class for details */
	public boolean acceptsNativeType(int sqlDataType) {
		return (sqlDataType == 5);
	}
	
	/** getReturnType - see super class for details */
	public int getReturnType() {
		return 5;
	}

	/** Return the time zone of the local organisation */
	public String getLocalOrgTimeZone() {
		return localOrgTimeZone;
	}

	/** Set the time zone of the local organisation */
	public void setLocalOrgTimeZone(String localOrgTimeZone) {
		this.localOrgTimeZone = localOrgTimeZone;
	}
	/** setupParameters - see super class for details */
	protected void setupParameters() {
		UserInputParameters.Parameter param = new UserInputParameters.Parameter();
		param.setUniqueKey("TIMEZONE");
		param.setDisplayName(UtilString.getResourceString(
				"mi.text.converter.parameter.nativetz"));		
		param.setDescription(UtilString.getResourceString(
				"mi.text.converter.parameter.nativetz.desc"));
		param.setDataType(2);
		param.setDisplayType(6);

		RefCodeList rcl = null;
		try {
			rcl = RefCodeList.getInstance();
		} 
		catch (Exception e) {
			throw new RuntimeException(e);
		}		
		ArrayList regions = rcl.getRefCodes("TIMEZONEREGION");
		ArrayList countries = null;
		String regionTitle, cityTitle;
		for (Iterator i = regions.iterator(); i.hasNext(); ) {
			RefCodeUtilBean region = (RefCodeUtilBean) i.next();
			countries =
					(ArrayList) rcl.getRltshpList("PRIMARY", "TIMEZONEREGION",
			                                "TIMEZONE", region.getValue2());
			for (Iterator i2 = countries.iterator(); i2.hasNext(); ) {
				RefCodeUtilBean country = (RefCodeUtilBean) i2.next();
				if ("GMT".equals(country.getValue2())) {
					// "GMT" doesn't fit quite into the scheme of countries
					regionTitle = country.getValue3();
					cityTitle = "";
				}
				else {
					regionTitle = region.getValue3();
					cityTitle = "/" + country.getValue3();
				}

				param.addOption(country.getValue2(), 
				              regionTitle + cityTitle + " (" +
				              UtilString.getOffsetForTimeZone(country.getValue2()) + ")");
			}
		}
		param.setDefaultValue("GMT");
		addParameter(param);
	}

	/**
	 * Shift a timestamp from one time zone to another.
	 */
	public Timestamp convertTimestamp(Timestamp ts, TimeZone fromtz, TimeZone totz) {
		long latsTime = ts.getTime() - fromtz.getOffset(ts.getTime())
				+  totz.getOffset(ts.getTime());
		return new Timestamp(latsTime);
	} 

	

	/**
	 * Load and cache the time zone code of the primary organisation.
	 */
	private String getPrimaryOrgTimeZone() {
		if (primaryOrgTimeZone != null) {
			return primaryOrgTimeZone;
		}
		synchronized (this) {
			if (primaryOrgTimeZone == null) {
				primaryOrgTimeZone =
						MIAdminProcess.loadOrg(PRIMARY_ORG).getLocalTimeZoneCode();
			}
		}
		return primaryOrgTimeZone;
	} 
	
	
	
	/** convertObject - see super class for details */
	public Object convertObject(Object nativeObj) throws Exception {
		if (nativeObj == null) {
			return null;
		}
		
		// The source time zone is held as a parameter
		TimeZone nativeTimeZone = TimeZone.getTimeZone(
				DSTCache.getJavaTimeZoneID((String) getParameterValue("TIMEZONE")));
		
		// The target time zone is the local organisation's, falling back to the
		// primary organisation's
		TimeZone localTimeZone = null;
		if (localOrgTimeZone == null) {
			log.warn("localOrgTimeZone not available");
			localTimeZone = TimeZone.getTimeZone(
					DSTCache.getJavaTimeZoneID(getPrimaryOrgTimeZone()));
		}
		else {
			localTimeZone = TimeZone.getTimeZone(
					DSTCache.getJavaTimeZoneID(localOrgTimeZone));
		}
		return convertTimestamp((Timestamp) nativeObj, nativeTimeZone, localTimeZone);
	} 

	/** convertObjectReverse - see super class for details */
	public Object convertObjectReverse(Object nativeObj) throws Exception {
		if (nativeObj == null) {
			return null;
		}
		
		// The target time zone is held as a parameter
		TimeZone nativeTimeZone = TimeZone.getTimeZone(
				DSTCache.getJavaTimeZoneID((String) getParameterValue("TIMEZONE")));
		
		// The source time zone is the local organisation's, falling back to the
		// primary organisation's
		TimeZone localTimeZone = null;
		if (localOrgTimeZone == null) {
			log.warn("localOrgTimeZone not available");
			localTimeZone = TimeZone.getTimeZone(
					DSTCache.getJavaTimeZoneID(getPrimaryOrgTimeZone()));
		}
		else {
			localTimeZone = TimeZone.getTimeZone(
					DSTCache.getJavaTimeZoneID(localOrgTimeZone));
		}

		return convertTimestamp((Timestamp) nativeObj, localTimeZone, nativeTimeZone);
	}
}
