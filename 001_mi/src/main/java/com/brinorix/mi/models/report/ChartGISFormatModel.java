package com.brinorix.mi.models.report;

import java.util.List;

/**
 * GIS format settings of a map chart: its layers, and the settings of the selected layer (stored with the layer number after the format code) and of the map. A null value means the setting is not stored.
 */
public interface ChartGISFormatModel {
	public Integer getReportId();

	public Integer getChartId();

	public Integer getSelectedLayer();

	public List<CustomValue<Integer>> getLayers();

	public String getGislayer();

	public String getGiswmslayer();

	public String getGislcolour();

	public String getGisabove();

	public String getGisbottomlevel();

	public String getGistoplevel();

	public String getGislabel();

	public String getGispointsize();

	public String getGisbubbleshading();

	public String getGislopacity();

	public String getGisselectable();

	public String getGisselectdefault();

	public String getGisltransparency();

	public String getGisheatlayercolset();

	public String getGislayerbubblesizemin();

	public String getGislayerbubblesizemax();

	public String getGislayerbound();

	public String getGisbasepointsize();

	public String getGisbottomnavigation();

	public String getGishovernavigation();

	public String getGishovernavigationcolor();
}
