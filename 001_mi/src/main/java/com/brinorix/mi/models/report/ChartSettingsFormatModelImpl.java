/*
 * Answers each chart setting on every getter call by passing a fixed upper-case code to the format
 * helper inherited from AbstractChartFormatModelImpl. That base class also holds the report
 * wrapper and chart id given to its constructor, as the use of rwb and chartId in getChartType
 * shows. getReportId and getChartId are not declared here; because the class is concrete and
 * implements the interface, they must come from the base class. getChartType is the one getter
 * that skips format and asks the report wrapper directly.
 */
package com.brinorix.mi.models.report;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportWrapperBean;

/**
 * General settings of a chart: size, placement, sliders, animation and the options of its chart type. Values are read from the CHART formats stored for the chart.
 */
public class ChartSettingsFormatModelImpl extends AbstractChartFormatModelImpl implements ChartSettingsFormatModel {

	/**
	 * @param rwb the report
	 * @param chartId the chart
	 * @param sb the current session
	 */
	public ChartSettingsFormatModelImpl(ReportWrapperBean rwb, Integer chartId, SessionBean sb) {
		// The base class receives the report wrapper and chart id that every getter below relies
		// on through format, rwb and chartId.
		super(rwb, chartId);
	}

	@Override
	public String getWidth() {
		// The width comes back as text, not a number; parsing it and checking its range are left
		// to the caller.
		return format("WIDTH");
	}

	@Override
	public String getHeight() {
		// Each code is the getter's suffix in upper case, for example getPieshowsegmentlines reads
		// PIESHOWSEGMENTLINES. Renaming a getter does not change the code it reads.
		return format("HEIGHT");
	}

	@Override
	public String getMaintainaspect() {
		return format("MAINTAINASPECT");
	}

	@Override
	public String getSuppressnulls() {
		return format("SUPPRESSNULLS");
	}

	@Override
	public String getChartplacement() {
		return format("CHARTPLACEMENT");
	}

	@Override
	public String getUsingtimeseries() {
		return format("USINGTIMESERIES");
	}

	@Override
	public String getShowdateslider() {
		return format("SHOWDATESLIDER");
	}

	@Override
	public String getDatesliderposition() {
		return format("DATESLIDERPOSITION");
	}

	@Override
	public String getSliderstartpos() {
		return format("SLIDERSTARTPOS");
	}

	@Override
	public String getUnitselection() {
		return format("UNITSELECTION");
	}

	@Override
	public String getTimegranularity() {
		return format("TIMEGRANULARITY");
	}

	@Override
	public String getShowvisseries() {
		return format("SHOWVISSERIES");
	}

	@Override
	public String getAnimationon() {
		return format("ANIMATIONON");
	}

	@Override
	public String getAnimationspeed() {
		return format("ANIMATIONSPEED");
	}

	@Override
	public String getLinktarget() {
		return format("LINKTARGET");
	}

	@Override
	public String getSplityears() {
		return format("SPLITYEARS");
	}

	/**
	 * The pie settings from here on are each read under their own code; none of these getters
	 * depends on what PIESTYLE holds.
	 */
	@Override
	public String getPiestyle() {
		return format("PIESTYLE");
	}

	@Override
	public String getPiedepthvalue() {
		return format("PIEDEPTHVALUE");
	}

	@Override
	public String getPieexplode() {
		return format("PIEEXPLODE");
	}

	@Override
	public String getPiestart() {
		return format("PIESTART");
	}

	@Override
	public String getPieother() {
		return format("PIEOTHER");
	}

	@Override
	public String getPieshowsegmentlines() {
		return format("PIESHOWSEGMENTLINES");
	}

	@Override
	public String getPieshowshadow() {
		return format("PIESHOWSHADOW");
	}

	@Override
	public String getPieshadowcolour() {
		return format("PIESHADOWCOLOUR");
	}

	@Override
	public String getPieoutlinecolour() {
		return format("PIEOUTLINECOLOUR");
	}

	@Override
	public String getPieoutlinewidth() {
		return format("PIEOUTLINEWIDTH");
	}

	@Override
	public String getPietransparency() {
		return format("PIETRANSPARENCY");
	}

	@Override
	public String getKeepcircular() {
		return format("KEEPCIRCULAR");
	}

	@Override
	public String getMetertype() {
		return format("METERTYPE");
	}

	@Override
	public String getMetertransparency() {
		return format("METERTRANSPARENCY");
	}

	@Override
	public String getNeedlecolour() {
		return format("NEEDLECOLOUR");
	}

	@Override
	public String getNormalrange() {
		// NORMALRANGE, WARNINGRANGE and CRITICALRANGE are read independently, so no ordering
		// between the three ranges is checked in this class.
		return format("NORMALRANGE");
	}

	@Override
	public String getWarningrange() {
		return format("WARNINGRANGE");
	}

	@Override
	public String getCriticalrange() {
		return format("CRITICALRANGE");
	}

	@Override
	public String getInnercolour() {
		return format("INNERCOLOUR");
	}

	@Override
	public String getBarscurved() {
		return format("BARSCURVED");
	}

	@Override
	public String getBarglow() {
		return format("BARGLOW");
	}

	@Override
	public String getBarshadow() {
		return format("BARSHADOW");
	}

	@Override
	public String getAreashading() {
		return format("AREASHADING");
	}

	@Override
	public String getBubbleopacity() {
		return format("BUBBLEOPACITY");
	}

	@Override
	public String getSectionsplit() {
		return format("SECTIONSPLIT");
	}

	@Override
	public String getSectionshading() {
		return format("SECTIONSHADING");
	}

	@Override
	public String getSectiongap() {
		return format("SECTIONGAP");
	}

	@Override
	public String getWeekstartday() {
		return format("WEEKSTARTDAY");
	}

	@Override
	public String getDaycolour() {
		return format("DAYCOLOUR");
	}

	@Override
	public String getShowoffsegments() {
		return format("SHOWOFFSEGMENTS");
	}

	@Override
	public String getNumericdispcolour() {
		return format("NUMERICDISPCOLOUR");
	}

	@Override
	public String getEventwidth() {
		return format("EVENTWIDTH");
	}

	@Override
	public String getEventareawidth() {
		return format("EVENTAREAWIDTH");
	}

	@Override
	public String getUpcolour() {
		return format("UPCOLOUR");
	}

	@Override
	public String getDowncolour() {
		return format("DOWNCOLOUR");
	}

	@Override
	public String getOpencolour() {
		return format("OPENCOLOUR");
	}

	@Override
	public String getClosecolour() {
		return format("CLOSECOLOUR");
	}

	@Override
	public String getVolumecolour() {
		return format("VOLUMECOLOUR");
	}

	@Override
	public String getVolumeaxispos() {
		return format("VOLUMEAXISPOS");
	}

	@Override
	public String getCtlinethickness() {
		return format("CTLINETHICKNESS");
	}

	@Override
	public String getCtlineshapes() {
		return format("CTLINESHAPES");
	}

	@Override
	public String getUnitquantity() {
		return format("UNITQUANTITY");
	}

	@Override
	public String getHighlightborders() {
		return format("HIGHLIGHTBORDERS");
	}

	@Override
	public String getBandopacity() {
		return format("BANDOPACITY");
	}

	@Override
	public String getBandcolour() {
		return format("BANDCOLOUR");
	}

	@Override
	public String getMulticharttypeorientation() {
		// MULTICHARTTYPEORIENTATION is the last stored code. A new setting needs a getter here
		// with its own code, a method on the interface, and a field in the save model whose name
		// is its JSON key.
		return format("MULTICHARTTYPEORIENTATION");
	}

	@Override
	public String getChartType() {
		// Passes this chart's id to the report wrapper instead of calling format, so the type is
		// taken from the chart itself rather than from a CHART format code.
		return rwb.getChartType(chartId);
	}
}
