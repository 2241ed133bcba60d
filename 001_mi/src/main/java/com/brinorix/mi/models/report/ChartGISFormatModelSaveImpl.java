/*
 * Holds GIS settings posted as JSON, filled by Gson through the private fields, so each JSON key
 * must match a field name exactly, such as "gislcolour" or "gisbasepointsize". Keys the JSON
 * leaves out stay null. Values are kept as posted text with no checking or conversion, and every
 * getter returns its field unchanged.
 */
package com.brinorix.mi.models.report;

import com.google.gson.Gson;

import java.util.List;

/**
 * GIS format settings posted by the chart format page for one layer, read from JSON to be saved.
 */
public class ChartGISFormatModelSaveImpl implements ChartGISFormatModel {
	/**
	 * Report and chart ids come from the posted JSON, so they name the chart the settings are for.
	 */
	private Integer reportId;
	private Integer chartId;
	private Integer selectedLayer;
	/**
	 * Gson reads the element type of this list from the field's declared generic type.
	 */
	private List<CustomValue<Integer>> layers;
	/**
	 * Each per-layer value is flat here; the stored side keeps it under its code with the layer
	 * number appended.
	 */
	private String gislayer;
	private String giswmslayer;
	private String gislcolour;
	private String gisabove;
	private String gisbottomlevel;
	private String gistoplevel;
	private String gislabel;
	private String gispointsize;
	private String gisbubbleshading;
	private String gislopacity;
	private String gisselectable;
	private String gisselectdefault;
	private String gisltransparency;
	private String gisheatlayercolset;
	private String gislayerbubblesizemin;
	private String gislayerbubblesizemax;
	private String gislayerbound;
	/**
	 * Kept as text here, while the reading model takes this setting from the stored format value.
	 */
	private String gisbasepointsize;
	private String gisbottomnavigation;
	private String gishovernavigation;
	private String gishovernavigationcolor;

	/**
	 * @param json the model as JSON
	 * @return the model, or null for null or empty input
	 */
	public static ChartGISFormatModelSaveImpl fromJSON(String json) {
		// A plain Gson with no adapters; JSON numbers or booleans posted for these String fields
		// are read as their text, so 12 becomes "12".
		return new Gson().fromJson(json, ChartGISFormatModelSaveImpl.class);
	}

	/**
	 * Gson can create the object through this no-argument constructor before it sets the fields.
	 */
	public ChartGISFormatModelSaveImpl() {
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
	public Integer getSelectedLayer() {
		return selectedLayer;
	}

	@Override
	public List<CustomValue<Integer>> getLayers() {
		return layers;
	}

	@Override
	public String getGislayer() {
		return gislayer;
	}

	@Override
	public String getGiswmslayer() {
		return giswmslayer;
	}

	@Override
	public String getGislcolour() {
		return gislcolour;
	}

	@Override
	public String getGisabove() {
		return gisabove;
	}

	@Override
	public String getGisbottomlevel() {
		return gisbottomlevel;
	}

	@Override
	public String getGistoplevel() {
		return gistoplevel;
	}

	@Override
	public String getGislabel() {
		return gislabel;
	}

	@Override
	public String getGispointsize() {
		return gispointsize;
	}

	@Override
	public String getGisbubbleshading() {
		return gisbubbleshading;
	}

	@Override
	public String getGislopacity() {
		return gislopacity;
	}

	@Override
	public String getGisselectable() {
		return gisselectable;
	}

	@Override
	public String getGisselectdefault() {
		return gisselectdefault;
	}

	@Override
	public String getGisltransparency() {
		return gisltransparency;
	}

	@Override
	public String getGisheatlayercolset() {
		return gisheatlayercolset;
	}

	@Override
	public String getGislayerbubblesizemin() {
		return gislayerbubblesizemin;
	}

	@Override
	public String getGislayerbubblesizemax() {
		return gislayerbubblesizemax;
	}

	@Override
	public String getGislayerbound() {
		return gislayerbound;
	}

	@Override
	public String getGisbasepointsize() {
		return gisbasepointsize;
	}

	@Override
	public String getGisbottomnavigation() {
		return gisbottomnavigation;
	}

	@Override
	public String getGishovernavigation() {
		return gishovernavigation;
	}

	@Override
	public String getGishovernavigationcolor() {
		return gishovernavigationcolor;
	}
}
