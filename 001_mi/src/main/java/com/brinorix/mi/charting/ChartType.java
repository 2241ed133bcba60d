package com.brinorix.mi.charting;

/**
 * The chart types a report chart can have, each with the kind of dataset it is drawn from and
 * the category it is listed under (COLUMN, BAR, LINE, AREA, PIE, SCATTER, COMBICHARTS, MAP,
 * GAUGE, FINANCIAL or OTHER). The auto charts resolve to MULTI or TRELLIS and then to one of the
 * sub chart types.
 */
public enum ChartType {
	AREA(DataSetType.CATEGORY, "AREA"),
	AREAXY(DataSetType.XY, "AREA"),
	BOXANDWHISKER(DataSetType.CATEGORY, "OTHER"),
	BUBBLE(DataSetType.XYZ, "SCATTER"),
	CANDLESTICK(DataSetType.HIGHLOW, "FINANCIAL"),
	CATEGORYPIE(DataSetType.CATEGORY, "PIE"),
	COMBINEDCATEGORY(DataSetType.MULTICATEGORY, "COMBICHARTS"),
	COMBINEDRANGECATEGORYHORIZONTAL(DataSetType.COMBINEDRANGE, "BAR"),
	COMBINEDRANGECATEGORYVERTICAL(DataSetType.COMBINEDRANGE, "COLUMN"),
	COMBINEDRANGEXY(DataSetType.COMBINEDRANGEXY, "LINE"),
	CYLINDER(DataSetType.CATEGORY, "COLUMN"),
	DIAL(DataSetType.METER, "GAUGE"),
	EVENT(DataSetType.EVENT, "OTHER"),
	FINANCIALLINE(DataSetType.FINANCE, "FINANCIAL"),
	FUNNELCHART(DataSetType.PIE, "PIE"),
	GISBUBBLEMAP(DataSetType.GISMAP, "MAP"),
	GISGMAP(DataSetType.GISGMAP, "MAP"),
	GISHEATMAP(DataSetType.GISMAP, "MAP"),
	GISMAP(DataSetType.GISMAP, "MAP"),
	GMAP(DataSetType.GMAP, "MAP"),
	GROUPHEATMAP(DataSetType.GROUPHEATMAP, "OTHER"),
	HIGHLOW(DataSetType.HIGHLOW, "FINANCIAL"),
	HISTOGRAM(DataSetType.HISTOGRAM, "COLUMN"),
	HORIZONTALBAR(DataSetType.CATEGORY, "BAR"),
	HORIZONTALBAR3D(DataSetType.CATEGORY, "BAR"),
	HORIZONTALCYLINDER(DataSetType.CATEGORY, "BAR"),
	IMGBAR(DataSetType.PIE, "OTHER"),
	IMGPROPCHART(DataSetType.PIE, "OTHER"),
	LAYEREDBAR(DataSetType.CATEGORY, "COLUMN"),
	LAYEREDHORIZONTALBAR(DataSetType.CATEGORY, "BAR"),
	LINE(DataSetType.CATEGORY, "LINE"),
	LINE3D(DataSetType.CATEGORY, "LINE"),
	MAP(DataSetType.MAP, "MAP"),
	METER(DataSetType.METER, "GAUGE"),
	MULTI(DataSetType.MULTI, "OTHER"),
	NUMERIC(DataSetType.VALUE, "GAUGE"),
	OVERLAIDCATEGORY(DataSetType.MULTICATEGORY, "COMBICHARTS"),
	PIE(DataSetType.PIE, "PIE"),
	PIE3D(DataSetType.PIE, "PIE"),
	PROPORTIONALBAR(DataSetType.CATEGORY, "COLUMN"),
	RING(DataSetType.PIE, "PIE"),
	SCATTER(DataSetType.XYZ, "SCATTER"),
	SPIDER(DataSetType.CATEGORY, "OTHER"),
	STACKEDAREA(DataSetType.CATEGORY, "AREA"),
	STACKEDHORIZONTALBAR(DataSetType.CATEGORY, "BAR"),
	STACKEDVERTICALBAR(DataSetType.CATEGORY, "COLUMN"),
	STACKEDVERTICALBAR3D(DataSetType.CATEGORY, "COLUMN"),
	STEPPED(DataSetType.CATEGORY, "LINE"),
	THERMOMETER(DataSetType.METER, "GAUGE"),
	TIMESERIES(DataSetType.XY, "LINE"),
	TREEMAP(DataSetType.TREEMAP, "OTHER"),
	TRELLIS(DataSetType.TRELLIS, "OTHER"),
	VALUE(DataSetType.VALUE, "GAUGE"),
	VERTICALBAR(DataSetType.CATEGORY, "COLUMN"),
	VERTICALBAR3D(DataSetType.CATEGORY, "COLUMN"),
	WATERFALL(DataSetType.CATEGORY, "COLUMN"),
	WEEKDENSITY(DataSetType.WEEKDENSITY, "OTHER"),
	XY(DataSetType.XY, "LINE"),
	ZCHART(DataSetType.CATEGORY, "LINE");

	private final DataSetType dataSetType;
	private final String category;

	private ChartType(DataSetType dataSetType, String category) {
		this.dataSetType = dataSetType;
		this.category = category;
	}

	/**
	 * The kind of dataset charts of this type are drawn from.
	 */
	public DataSetType getDataSetType() {
		return dataSetType;
	}

	String getCategory() {
		return category;
	}
}
