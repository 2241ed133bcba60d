/*
 * Holds one chart's general settings as posted. fromJSON has Gson create an instance through the
 * no-argument constructor and set each private field whose name matches a JSON member, and every
 * getter returns its field as it stands. All settings, chartType included, are Strings and only
 * reportId and chartId are Integer. Gson therefore turns a JSON number sent for a setting into its
 * string form, while text sent for either id makes fromJSON throw. Members the JSON lacks leave
 * their fields null and unknown members are ignored; for example {"chartId":7,"width":400} gives
 * getChartId() 7, getWidth() "400" and null everywhere else.
 */
package com.brinorix.mi.models.report;

import com.google.gson.Gson;

/**
 * General settings of a chart: size, placement, sliders, animation and the options of its chart type posted by the chart format page, read from JSON to be saved.
 */
public class ChartSettingsFormatModelSaveImpl implements ChartSettingsFormatModel {
	/**
	 * Both ids come only from the posted body and stay null if it omits them; a decimal such as
	 * 7.5 makes Gson throw, since the fields are Integer.
	 */
	private Integer reportId;
	private Integer chartId;
	/**
	 * Width and height are text here, so "400", "400px" or an empty string are all kept exactly as
	 * given.
	 */
	private String width;
	private String height;
	private String maintainaspect;
	private String suppressnulls;
	private String chartplacement;
	private String usingtimeseries;
	private String showdateslider;
	private String datesliderposition;
	private String sliderstartpos;
	private String unitselection;
	private String timegranularity;
	private String showvisseries;
	private String animationon;
	private String animationspeed;
	private String linktarget;
	private String splityears;
	private String piestyle;
	private String piedepthvalue;
	private String pieexplode;
	private String piestart;
	private String pieother;
	private String pieshowsegmentlines;
	private String pieshowshadow;
	private String pieshadowcolour;
	private String pieoutlinecolour;
	private String pieoutlinewidth;
	private String pietransparency;
	private String keepcircular;
	private String metertype;
	private String metertransparency;
	private String needlecolour;
	/**
	 * The three ranges are stored independently; nothing here checks that they fit together.
	 */
	private String normalrange;
	private String warningrange;
	private String criticalrange;
	private String innercolour;
	private String barscurved;
	private String barglow;
	private String barshadow;
	private String areashading;
	private String bubbleopacity;
	private String sectionsplit;
	private String sectionshading;
	private String sectiongap;
	private String weekstartday;
	private String daycolour;
	private String showoffsegments;
	private String numericdispcolour;
	private String eventwidth;
	private String eventareawidth;
	private String upcolour;
	private String downcolour;
	private String opencolour;
	private String closecolour;
	private String volumecolour;
	private String volumeaxispos;
	private String ctlinethickness;
	private String ctlineshapes;
	private String unitquantity;
	private String highlightborders;
	private String bandopacity;
	private String bandcolour;
	private String multicharttypeorientation;
	/**
	 * Posted by the client, unlike ChartSettingsFormatModelImpl, which asks the report for the
	 * chart type.
	 */
	private String chartType;

	/**
	 * @param json the model as JSON
	 * @return the model, or null for null or empty input
	 */
	public static ChartSettingsFormatModel fromJSON(String json) {
		// A new default Gson is built on each call, so field names are matched exactly and
		// case-sensitively. Malformed JSON, or a top-level value that is not an object, makes this
		// throw a JsonSyntaxException.
		return new Gson().fromJson(json, ChartSettingsFormatModelSaveImpl.class);
	}

	/**
	 * Gson creates instances through this constructor, which leaves every field null, so any
	 * setting missing from the JSON reads as null.
	 */
	public ChartSettingsFormatModelSaveImpl() {
	}

	@Override
	public Integer getReportId() {
		return reportId;
	}

	@Override
	public Integer getChartId() {
		return chartId;
	}

	@Override
	public String getWidth() {
		// Returns the text exactly as posted; trimming, unit handling and number parsing are all
		// left to the caller.
		return width;
	}

	@Override
	public String getHeight() {
		return height;
	}

	@Override
	public String getMaintainaspect() {
		return maintainaspect;
	}

	@Override
	public String getSuppressnulls() {
		return suppressnulls;
	}

	@Override
	public String getChartplacement() {
		return chartplacement;
	}

	@Override
	public String getUsingtimeseries() {
		return usingtimeseries;
	}

	@Override
	public String getShowdateslider() {
		return showdateslider;
	}

	@Override
	public String getDatesliderposition() {
		return datesliderposition;
	}

	@Override
	public String getSliderstartpos() {
		return sliderstartpos;
	}

	@Override
	public String getUnitselection() {
		return unitselection;
	}

	@Override
	public String getTimegranularity() {
		return timegranularity;
	}

	@Override
	public String getShowvisseries() {
		return showvisseries;
	}

	@Override
	public String getAnimationon() {
		return animationon;
	}

	@Override
	public String getAnimationspeed() {
		// Has the same name as the series model's getter but returns an independent field of this
		// class, filled from the animationspeed member of the chart-level JSON.
		return animationspeed;
	}

	@Override
	public String getLinktarget() {
		return linktarget;
	}

	@Override
	public String getSplityears() {
		return splityears;
	}

	@Override
	public String getPiestyle() {
		return piestyle;
	}

	@Override
	public String getPiedepthvalue() {
		return piedepthvalue;
	}

	@Override
	public String getPieexplode() {
		return pieexplode;
	}

	@Override
	public String getPiestart() {
		return piestart;
	}

	@Override
	public String getPieother() {
		return pieother;
	}

	@Override
	public String getPieshowsegmentlines() {
		return pieshowsegmentlines;
	}

	@Override
	public String getPieshowshadow() {
		return pieshowshadow;
	}

	@Override
	public String getPieshadowcolour() {
		return pieshadowcolour;
	}

	@Override
	public String getPieoutlinecolour() {
		return pieoutlinecolour;
	}

	@Override
	public String getPieoutlinewidth() {
		return pieoutlinewidth;
	}

	@Override
	public String getPietransparency() {
		return pietransparency;
	}

	@Override
	public String getKeepcircular() {
		return keepcircular;
	}

	@Override
	public String getMetertype() {
		return metertype;
	}

	@Override
	public String getMetertransparency() {
		return metertransparency;
	}

	@Override
	public String getNeedlecolour() {
		return needlecolour;
	}

	@Override
	public String getNormalrange() {
		return normalrange;
	}

	@Override
	public String getWarningrange() {
		return warningrange;
	}

	@Override
	public String getCriticalrange() {
		return criticalrange;
	}

	@Override
	public String getInnercolour() {
		return innercolour;
	}

	@Override
	public String getBarscurved() {
		return barscurved;
	}

	@Override
	public String getBarglow() {
		return barglow;
	}

	@Override
	public String getBarshadow() {
		return barshadow;
	}

	@Override
	public String getAreashading() {
		return areashading;
	}

	@Override
	public String getBubbleopacity() {
		return bubbleopacity;
	}

	@Override
	public String getSectionsplit() {
		return sectionsplit;
	}

	@Override
	public String getSectionshading() {
		return sectionshading;
	}

	@Override
	public String getSectiongap() {
		return sectiongap;
	}

	@Override
	public String getWeekstartday() {
		return weekstartday;
	}

	@Override
	public String getDaycolour() {
		return daycolour;
	}

	@Override
	public String getShowoffsegments() {
		return showoffsegments;
	}

	@Override
	public String getNumericdispcolour() {
		return numericdispcolour;
	}

	@Override
	public String getEventwidth() {
		return eventwidth;
	}

	@Override
	public String getEventareawidth() {
		return eventareawidth;
	}

	@Override
	public String getUpcolour() {
		return upcolour;
	}

	@Override
	public String getDowncolour() {
		return downcolour;
	}

	@Override
	public String getOpencolour() {
		return opencolour;
	}

	@Override
	public String getClosecolour() {
		return closecolour;
	}

	@Override
	public String getVolumecolour() {
		return volumecolour;
	}

	@Override
	public String getVolumeaxispos() {
		return volumeaxispos;
	}

	@Override
	public String getCtlinethickness() {
		return ctlinethickness;
	}

	@Override
	public String getCtlineshapes() {
		return ctlineshapes;
	}

	@Override
	public String getUnitquantity() {
		return unitquantity;
	}

	@Override
	public String getHighlightborders() {
		return highlightborders;
	}

	@Override
	public String getBandopacity() {
		return bandopacity;
	}

	@Override
	public String getBandcolour() {
		return bandcolour;
	}

	@Override
	public String getMulticharttypeorientation() {
		// Last of the stored settings. Adding one means a field named after its JSON key, a getter
		// here and a matching method in ChartSettingsFormatModel.
		return multicharttypeorientation;
	}

	@Override
	public String getChartType() {
		// Null when the posted JSON has no chartType member; this class never derives it from
		// chartId.
		return chartType;
	}
}
