package com.brinorix.mi.models.report;

import java.io.Serializable;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import com.brinorix.mi.charting.GISLayer;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.util.TranslationCache;
import com.brinorix.mi.web.service.GISMap;
import com.brinorix.util.LanguageInfo;

/**
 * One GIS map chart of a report as the mobile viewer shows it: its zoom and its layers. The zoom
 * is a magnification (1 for the whole map, 2 for twice as close) around a centre point; a null
 * centre means the map's own centre. Zoom and layer changes are written through to the report, so
 * the next run draws the map the same way: the zoom into the report's {@link GISMap} of the same
 * index, whose zoom level n stands for a magnification of 2 to the power n-1.
 */
public class GISMapModel implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The deepest zoom level the report maps support. */
	public static final int MAX_ZOOM_LEVEL = 10;

	private final transient ReportWrapperBean report;
	private final transient LanguageInfo language;
	private final int mapIndex;
	private final Integer chartId;
	private Double zoomMagnification = Double.valueOf(1.0);
	private Double zoomx;
	private Double zoomy;

	/**
	 * @param report the report showing the map
	 * @param language the viewer's language, for layer names
	 * @param mapIndex the map's position among the report's GIS maps, from 0
	 * @param chartId the map chart
	 * @param previous the same map's model from an earlier request, whose zoom is kept; may be null
	 */
	public GISMapModel(ReportWrapperBean report, LanguageInfo language, int mapIndex, Integer chartId, GISMapModel previous) {
		this.report = report;
		this.language = language;
		this.mapIndex = mapIndex;
		this.chartId = chartId;
		if (previous != null) {
			this.zoomMagnification = previous.zoomMagnification;
			this.zoomx = previous.zoomx;
			this.zoomy = previous.zoomy;
		} else {
			GISMap map = report.getGISMap(Integer.valueOf(mapIndex));
			if (map != null) {
				if (map.getZoomLevel() != null) {
					this.zoomMagnification = Double.valueOf(Math.pow(2.0, map.getZoomLevel().intValue() - 1));
				}
				this.zoomx = map.getZoomx();
				this.zoomy = map.getZoomy();
			}
		}
	}

	public int getMapIndex() {
		return mapIndex;
	}

	public Integer getChartId() {
		return chartId;
	}

	public Double getZoomMagnification() {
		return zoomMagnification;
	}

	/**
	 * @param zoomMagnification the magnification; null or below 1 shows the whole map, and it is
	 *        capped at the deepest zoom level
	 */
	public void setZoomMagnification(Double zoomMagnification) {
		double value = zoomMagnification == null ? 1.0 : zoomMagnification.doubleValue();
		double max = Math.pow(2.0, MAX_ZOOM_LEVEL - 1);
		if (Double.isNaN(value) || value < 1.0) {
			value = 1.0;
		} else if (value > max) {
			value = max;
		}
		this.zoomMagnification = Double.valueOf(value);
		GISMap map = report.getCreateGISMap(Integer.valueOf(mapIndex));
		map.setZoomLevel(getZoomLevel());
	}

	/**
	 * @return the report zoom level nearest to the magnification, from 1
	 */
	public int getZoomLevel() {
		int level = (int) Math.round(Math.log(zoomMagnification.doubleValue()) / Math.log(2.0)) + 1;
		return Math.max(1, Math.min(MAX_ZOOM_LEVEL, level));
	}

	public Double getZoomx() {
		return zoomx;
	}

	public Double getZoomy() {
		return zoomy;
	}

	/**
	 * Sets the zoom centre; both null returns to the map's own centre.
	 *
	 * @param x the centre's x coordinate
	 * @param y the centre's y coordinate
	 */
	public void setZoom(Double x, Double y) {
		this.zoomx = x;
		this.zoomy = y;
		if (x != null && y != null) {
			GISMap map = report.getCreateGISMap(Integer.valueOf(mapIndex));
			map.setZoomx(x.doubleValue());
			map.setZoomy(y.doubleValue());
		}
	}

	/**
	 * Shows or hides a layer of the map. Layer visibility is kept on the report, per layer id
	 * (the layer report id, or the image id of an image layer); an unknown id is ignored.
	 *
	 * @param request the current request
	 * @param id the layer id
	 * @param enabled true to show the layer
	 */
	public void setLayerEnabled(HttpServletRequest request, int id, boolean enabled) {
		Integer layerId = Integer.valueOf(id);
		if (report.getDisplayLayers().containsKey(layerId) || layerIdOf(findLayer(layerId)) != null) {
			report.getDisplayLayers().put(layerId, Boolean.valueOf(enabled));
		}
	}

	private GISLayer findLayer(Integer layerId) {
		for (GISLayer layer : report.getGisLayers(chartId)) {
			if (layerId.equals(layerIdOf(layer))) {
				return layer;
			}
		}
		return null;
	}

	private static Integer layerIdOf(GISLayer layer) {
		if (layer == null) {
			return null;
		}
		if (layer.getLayerType() == GISLayer.LayerType.IMAGELAYER) {
			return layer.getImage() == null ? null : layer.getImage().getImageId();
		}
		return layer.getReport() == null ? null : layer.getReport().getReportHeader().getReportId();
	}

	/**
	 * @return the map's layers in drawing order, each with its id, name, type, index and whether
	 *         it is shown
	 */
	public JSONArray getLayers() {
		return layersJson(report, chartId, language);
	}

	/**
	 * @param report the report showing the map
	 * @param chartId the map chart
	 * @param language the viewer's language for report layer names, or null for the stored names
	 * @return the chart's layers in drawing order: id (layer report or image id), name, type,
	 *         layerIndex and enabled
	 */
	public static JSONArray layersJson(ReportWrapperBean report, Integer chartId, LanguageInfo language) {
		JSONArray result = new JSONArray();
		List<GISLayer> layers = report.getGisLayers(chartId);
		TranslationCache translations = language == null ? null : TranslationCache.getInstance(language);
		for (int i = 0; i < layers.size(); i++) {
			GISLayer layer = layers.get(i);
			Integer id = layerIdOf(layer);
			if (id == null) {
				continue;
			}
			String name;
			if (layer.getLayerType() == GISLayer.LayerType.IMAGELAYER) {
				name = layer.getImage().getImageName();
			} else {
				name = layer.getReport().getReportHeader().getReportName();
				if (translations != null) {
					name = translations.getReportName(layer.getReport().getReportHeader().getPublishUUID(), name);
				}
			}
			JSONObject json = new JSONObject();
			json.put("id", id);
			json.put("name", name);
			json.put("type", layer.getLayerType().name());
			json.put("layerIndex", i);
			json.put("enabled", !Boolean.FALSE.equals(report.getDisplayLayers().get(id)));
			result.put(json);
		}
		return result;
	}
}
