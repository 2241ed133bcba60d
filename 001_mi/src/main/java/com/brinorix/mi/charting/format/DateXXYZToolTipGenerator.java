package com.brinorix.mi.charting.format;

import com.brinorix.mi.charting.CustomXYZToolTipGenerator;

import java.text.DateFormat;
import java.text.Format;
import java.text.NumberFormat;

/**
 * Tool tips of the bubble charts along time: as the XYZ tool tips, with x written as a date.
 */
public class DateXXYZToolTipGenerator extends CustomXYZToolTipGenerator {

	public DateXXYZToolTipGenerator(String template, DateFormat dateFormat, NumberFormat yFormat, NumberFormat zFormat, Format colourFormat) {
		super(template, null, yFormat, zFormat, colourFormat, null);
		this.xFormat = dateFormat;
	}
}
