/*
 * Reads a map chart's GIS settings from the report's stored CHART formats for one chart, looking
 * each value up again on every getter call rather than caching it. Per-layer settings are found
 * under the format code with the selected layer number appended, so with layer 2 selected
 * getGislcolour reads GISLCOLOUR2; they are null when no layer is selected. Map-wide settings
 * (base point size and the three navigation ones) use the bare code. getLayers walks the numbered
 * GISLAYER formats and names each one through layerName, which may consult the image, report
 * definition and translation caches.
 */
package com.brinorix.mi.models.report;

import com.brinorix.mi.data.ReportDefinitionBean;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportImageItemBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.util.ImageCache;
import com.brinorix.mi.util.ReportDefinitionCache;
import com.brinorix.mi.util.TranslationCache;
import com.brinorix.util.Const;
import com.brinorix.util.LanguageInfo;
import com.brinorix.util.UtilString;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * GIS format settings of a map chart, read from the CHART formats stored for the chart.
 */
public class ChartGISFormatModelImpl implements ChartGISFormatModel {
	private static final Logger log = Logger.getLogger(ChartGISFormatModelImpl.class.getName());

	/**
	 * All four are set once by the constructor; selectedLayer decides which numbered formats the
	 * per-layer getters read.
	 */
	private ReportWrapperBean rwb = null;
	private Integer chartId = null;
	private Integer selectedLayer = null;
	private LanguageInfo languageInfo = null;

	/**
	 * @param rwb the report
	 * @param chartId the map chart
	 * @param selectedLayer number of the layer whose settings are shown; 0 or null for none
	 * @param languageInfo the user's language, for layer names
	 */
	public ChartGISFormatModelImpl(ReportWrapperBean rwb, Integer chartId, Integer selectedLayer, LanguageInfo languageInfo) {
		this.rwb = rwb;
		this.chartId = chartId;
		this.selectedLayer = selectedLayer;
		this.languageInfo = languageInfo;
	}

	/**
	 * Every lookup is a CHART format of this chart, found by its code, with the other two keys
	 * passed as null.
	 */
	private ReportFormatBean bean(String code) {
		return rwb.getReportFormat("CHART", null, code, null, chartId);
	}

	/**
	 * @return the stored value of the given format of the selected layer, or null
	 */
	private String layerFormat(String code) {
		// With no layer, or layer 0 or below, no lookup is made, so codes such as GISLABEL0 or
		// GISLABELnull are never read.
		if (selectedLayer == null || selectedLayer.intValue() <= 0) {
			return null;
		}
		// For example code GISLABEL with layer 3 reads GISLABEL3 and returns its format code text,
		// not its format value.
		ReportFormatBean bean = bean(code + selectedLayer);
		return bean == null ? null : bean.getFormatCode();
	}

	private String chartFormat(String code) {
		ReportFormatBean bean = bean(code);
		return bean == null ? null : bean.getFormatCode();
	}

	@Override
	public Integer getReportId() {
		return rwb.getReportId();
	}

	@Override
	public Integer getChartId() {
		return chartId;
	}

	@Override
	public Integer getSelectedLayer() {
		return selectedLayer;
	}

	/**
	 * Layers are numbered from 1 (GISLAYER1, GISLAYER2 and so on) up to the first number not
	 * stored. A layer is named after its report, or its image for a WMS layer, and otherwise
	 * after its number.
	 */
	@Override
	public List<CustomValue<Integer>> getLayers() {
		List<CustomValue<Integer>> layers = new ArrayList<CustomValue<Integer>>();
		// Counting stops at the first number with no stored format, so if GISLAYER1, GISLAYER2 and
		// GISLAYER4 exist only layers 1 and 2 are listed.
		int count = 1;
		ReportFormatBean layer = bean("GISLAYER" + count);
		while (layer != null) {
			layers.add(new CustomValue<Integer>(Integer.valueOf(count), layerName(layer, count)));
			count++;
			layer = bean("GISLAYER" + count);
		}
		return layers;
	}

	private String layerName(ReportFormatBean layer, int count) {
		// A stored description takes priority over any looked-up name.
		if (!UtilString.isNullOrEmpty(layer.getDescription())) {
			return layer.getDescription();
		}
		Object value = layer.getFormatValue();
		ReportFormatBean wms = bean("GISWMSLAYER" + count);
		// Reads this layer's own GISWMSLAYER flag; Boolean.valueOf gives true only for the text
		// "true" in any case, and a missing format counts as not WMS.
		boolean isWms = wms != null && Boolean.valueOf(wms.getFormatCode()).booleanValue();
		// Only an Integer value that does not equal Const.ZERO is treated as an id; any other
		// value falls through to the layer number.
		if (value instanceof Integer && !Const.ZERO.equals(value)) {
			try {
				if (isWms) {
					ReportImageItemBean image = ImageCache.getInstance().getImage(null, (Integer) value);
					if (image != null) {
						return image.getImageName();
					}
				} else {
					// A non-WMS layer's value is a report definition id, and its name is
					// translated for the user's language by the report's publish UUID.
					ReportDefinitionBean layerReport = ReportDefinitionCache.getInstance().getReportDefinition((Integer) value);
					if (layerReport != null) {
						return TranslationCache.getInstance(languageInfo).getReportName(layerReport.getReportHeader().getPublishUUID(),
								layerReport.getReportHeader().getReportName());
					}
				}
			} catch (Exception e) {
				// A failed lookup is only logged; the layer is then named by its number.
				log.warn("Could not name GIS layer " + count + ": " + e, e);
			}
		}
		// For example the second layer with nothing found is named "2".
		return String.valueOf(count);
	}

	@Override
	public String getGislayer() {
		return layerFormat("GISLAYER");
	}

	@Override
	public String getGiswmslayer() {
		return layerFormat("GISWMSLAYER");
	}

	@Override
	public String getGislcolour() {
		return layerFormat("GISLCOLOUR");
	}

	@Override
	public String getGisabove() {
		return layerFormat("GISABOVE");
	}

	@Override
	public String getGisbottomlevel() {
		return layerFormat("GISBOTTOMLEVEL");
	}

	@Override
	public String getGistoplevel() {
		return layerFormat("GISTOPLEVEL");
	}

	@Override
	public String getGislabel() {
		return layerFormat("GISLABEL");
	}

	@Override
	public String getGispointsize() {
		return layerFormat("GISPOINTSIZE");
	}

	@Override
	public String getGisbubbleshading() {
		return layerFormat("GISBUBBLESHADING");
	}

	@Override
	public String getGislopacity() {
		return layerFormat("GISLOPACITY");
	}

	@Override
	public String getGisselectable() {
		return layerFormat("GISSELECTABLE");
	}

	@Override
	public String getGisselectdefault() {
		return layerFormat("GISSELECTDEFAULT");
	}

	@Override
	public String getGisltransparency() {
		return layerFormat("GISLTRANSPARENCY");
	}

	@Override
	public String getGisheatlayercolset() {
		return layerFormat("GISHEATLAYERCOLSET");
	}

	@Override
	public String getGislayerbubblesizemin() {
		return layerFormat("GISLAYERBUBBLESIZEMIN");
	}

	@Override
	public String getGislayerbubblesizemax() {
		return layerFormat("GISLAYERBUBBLESIZEMAX");
	}

	@Override
	public String getGislayerbound() {
		return layerFormat("GISLAYERBOUND");
	}

	@Override
	public String getGisbasepointsize() {
		ReportFormatBean bean = bean("GISBASEPOINTSIZE");
		// Unlike the per-layer getters this reads the format value, not the format code, and it
		// ignores the selected layer.
		return bean == null || bean.getFormatValue() == null ? null : bean.getFormatValue().toString();
	}

	@Override
	public String getGisbottomnavigation() {
		// The navigation settings are map-wide, so they use the bare code whatever layer is
		// selected.
		return chartFormat("GISBOTTOMNAVIGATION");
	}

	@Override
	public String getGishovernavigation() {
		return chartFormat("GISHOVERNAVIGATION");
	}

	@Override
	public String getGishovernavigationcolor() {
		return chartFormat("GISHOVERNAVIGATIONCOLOR");
	}
}
