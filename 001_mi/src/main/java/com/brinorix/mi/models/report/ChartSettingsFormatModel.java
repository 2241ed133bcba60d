/*
 * Describes, without setters, one chart's general settings, keyed by getReportId and getChartId.
 * Every setting after those two ids is a String this interface does not interpret, so width,
 * height or pie depth arrive as text and are parsed, if at all, by the caller.
 * ChartSettingsFormatModelImpl reads the values from the report's stored formats, while
 * ChartSettingsFormatModelSaveImpl holds the values posted as JSON. Code written against this
 * interface can therefore take either one.
 */
package com.brinorix.mi.models.report;

/**
 * General settings of a chart: size, placement, sliders, animation and the options of its chart type. A null value means the setting is not stored.
 */
public interface ChartSettingsFormatModel {
	public Integer getReportId();

	public Integer getChartId();

	public String getWidth();

	public String getHeight();

	public String getMaintainaspect();

	public String getSuppressnulls();

	public String getChartplacement();

	public String getUsingtimeseries();

	public String getShowdateslider();

	public String getDatesliderposition();

	public String getSliderstartpos();

	public String getUnitselection();

	public String getTimegranularity();

	public String getShowvisseries();

	public String getAnimationon();

	/**
	 * ChartSeriesFormatModel declares a method of the same name; in ChartSettingsFormatModelImpl
	 * this one reads the ANIMATIONSPEED code.
	 */
	public String getAnimationspeed();

	public String getLinktarget();

	public String getSplityears();

	public String getPiestyle();

	public String getPiedepthvalue();

	public String getPieexplode();

	public String getPiestart();

	public String getPieother();

	public String getPieshowsegmentlines();

	public String getPieshowshadow();

	public String getPieshadowcolour();

	public String getPieoutlinecolour();

	public String getPieoutlinewidth();

	public String getPietransparency();

	public String getKeepcircular();

	public String getMetertype();

	public String getMetertransparency();

	public String getNeedlecolour();

	public String getNormalrange();

	public String getWarningrange();

	public String getCriticalrange();

	public String getInnercolour();

	public String getBarscurved();

	public String getBarglow();

	public String getBarshadow();

	public String getAreashading();

	public String getBubbleopacity();

	public String getSectionsplit();

	public String getSectionshading();

	public String getSectiongap();

	public String getWeekstartday();

	public String getDaycolour();

	public String getShowoffsegments();

	public String getNumericdispcolour();

	public String getEventwidth();

	public String getEventareawidth();

	public String getUpcolour();

	public String getDowncolour();

	public String getOpencolour();

	public String getClosecolour();

	public String getVolumecolour();

	public String getVolumeaxispos();

	public String getCtlinethickness();

	public String getCtlineshapes();

	public String getUnitquantity();

	public String getHighlightborders();

	public String getBandopacity();

	public String getBandcolour();

	public String getMulticharttypeorientation();

	/**
	 * Unlike the other settings, ChartSettingsFormatModelImpl gets this value by asking the report
	 * for the chart's type rather than reading a stored format, while the save model takes it from
	 * the posted JSON.
	 */
	public String getChartType();
}
