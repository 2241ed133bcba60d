package com.brinorix.mi.reportsummary;

import com.brinorix.mi.data.ReportSummaryEntityBean;
import com.brinorix.mi.data.ReportWrapperBean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The summary panel of a report: a primary metric, secondary metrics and dimensions (each kept by
 * sequence), the report-level settings (stored as report formats of entity REPORTSUMMARY), and
 * the state of the summary editor (the entity being edited, the page shown, the fields that can
 * be chosen).
 * <p>
 * The panel is laid out on a grid of cells gridWidth wide and gridHeight high. In the TOP layout
 * the entities sit in one row; in the SIDE layout they fill two columns.
 */
public class ReportSummary implements Serializable {

	/** The width of one cell of the summary grid. */
	public static final int gridWidth = 300;

	/** The height of one cell of the summary grid. */
	public static final int gridHeight = 200;

	/**
	 * The sizes an entity can take on the grid. A horizontal size has room beside its main content
	 * (for a target or a chart legend).
	 */
	public enum ReportSummaryPanelSize {
		SINGLEGRID(gridWidth, gridHeight, false), DOUBLEHORIZONTALGRID(gridWidth * 2, gridHeight, true), DOUBLEVERTICALGRID(gridWidth, gridHeight * 2, false);

		public final int width;
		public final int height;
		public final boolean horizontal;

		ReportSummaryPanelSize(int width, int height, boolean horizontal) {
			this.width = width;
			this.height = height;
			this.horizontal = horizontal;
		}
	}

	static final String LAYOUTFORMAT = "LAYOUTFORMAT";
	static final String INCLUDEDIVIDERS = "INCLUDEDIVIDERS";
	static final String DASHBOARDDISPLAY = "DASHBOARDDISPLAY";
	static final String COLOUR = "COLOUR";
	static final String SPARKLINEDISPLAY = "SPARKLINEDISPLAY";

	/** The colour of the dimension charts when none is set. */
	static final String DEFAULT_COLOUR = "#009EEC";

	private ReportSummaryEntityInterface primaryMetric = null;
	private TreeMap<Integer, ReportSummaryEntityInterface> dimensions = new TreeMap<Integer, ReportSummaryEntityInterface>();
	private TreeMap<Integer, ReportSummaryEntityInterface> secondaryMetrics = new TreeMap<Integer, ReportSummaryEntityInterface>();
	private Map<Integer, ReportSummaryEntityBean> entityBeans = new HashMap<Integer, ReportSummaryEntityBean>();

	private List<ReportSummarySetting> settings = new ArrayList<ReportSummarySetting>();

	private ReportSummaryEntityInterface currentEntity = null;
	private String currentPage = "ReportSummaryPreview.jsp";

	private TreeMap<String, ReportSummarySettingValue> metricFieldOptions = new TreeMap<String, ReportSummarySettingValue>();
	private TreeMap<String, ReportSummarySettingValue> dimensionFieldOptions = new TreeMap<String, ReportSummarySettingValue>();
	private TreeMap<String, ReportSummarySettingValue> allFieldOptions = new TreeMap<String, ReportSummarySettingValue>();
	private TreeMap<String, ReportSummarySettingValue> dateFieldOptions = new TreeMap<String, ReportSummarySettingValue>();

	public ReportSummary() {
		settings.add(new ReportSummarySetting(LAYOUTFORMAT, "TOP"));
		settings.add(new ReportSummarySetting(INCLUDEDIVIDERS, "true"));
		settings.add(new ReportSummarySetting(DASHBOARDDISPLAY, "SUMMARY"));
		settings.add(new ReportSummarySetting(COLOUR, DEFAULT_COLOUR));
		settings.add(new ReportSummarySetting(SPARKLINEDISPLAY, "ACTUAL"));
	}

	/**
	 * The five report-level settings, in the order setSettings takes them.
	 */
	public List<ReportSummarySetting> getSettings() {
		return settings;
	}

	/**
	 * @param layoutFormat		TOP or SIDE
	 * @param includeDividers	"true" to draw lines between the entities
	 * @param dashboardDisplay	SUMMARY, or CHART to show the report's chart instead where it has one
	 * @param colour			the colour of the dimension charts (#RRGGBB)
	 * @param sparklineDisplay	ACTUAL (the values per period) or VARIANCE (the differences from target)
	 */
	public void setSettings(String layoutFormat, String includeDividers, String dashboardDisplay, String colour, String sparklineDisplay) {
		settings.get(0).setSelectedValue(layoutFormat);
		settings.get(1).setSelectedValue(includeDividers);
		settings.get(2).setSelectedValue(dashboardDisplay);
		settings.get(3).setSelectedValue(colour);
		settings.get(4).setSelectedValue(sparklineDisplay);
	}

	public ReportSummarySetting getLayoutFormat() {
		return settings.get(0);
	}

	public ReportSummarySetting getIncludeDividers() {
		return settings.get(1);
	}

	public ReportSummarySetting getDashboardDisplay() {
		return settings.get(2);
	}

	public ReportSummarySetting getColour() {
		return settings.get(3);
	}

	public ReportSummarySetting getSparklineDisplay() {
		return settings.get(4);
	}

	public boolean isSide() {
		return "SIDE".equals(getLayoutFormat().getSelectedValue());
	}

	public boolean isTop() {
		return !isSide();
	}

	/**
	 * A summary can be shown once it has its primary metric.
	 */
	public boolean isSetup() {
		return primaryMetric != null;
	}

	/**
	 * Whether the summary is shown for the report rather than its chart: it is set up, its primary
	 * metric field is still in the report, and it is not set to give way to the chart when the
	 * report has one.
	 */
	public boolean shouldShowSummary(ReportWrapperBean rwb, Integer chartId) {
		if (!isSetup()) {
			return false;
		}
		try {
			Integer metricId = Integer.valueOf(primaryMetric.getMetric().getSelectedValue());
			if (rwb.getFields() == null || rwb.getFields().get(metricId) == null) {
				return false;
			}
		} catch (NumberFormatException e) {
			return false;
		}
		boolean hasChart = chartId != null && chartId.intValue() != 0;
		return !(hasChart && "CHART".equals(getDashboardDisplay().getSelectedValue()));
	}

	/**
	 * All entities in the order they are drawn: the primary metric, the dimensions, then the
	 * secondary metrics, each by sequence.
	 */
	public List<ReportSummaryEntityInterface> getAllEntities() {
		List<ReportSummaryEntityInterface> all = new ArrayList<ReportSummaryEntityInterface>();
		if (primaryMetric != null) {
			all.add(primaryMetric);
		}
		all.addAll(dimensions.values());
		all.addAll(secondaryMetrics.values());
		return all;
	}

	/**
	 * The size of an entity on the grid for the current layout.
	 */
	public ReportSummaryPanelSize getPanelSize(ReportSummaryEntityInterface entity) {
		if (entity instanceof ReportSummaryPrimaryMetric) {
			if (!((ReportSummaryPrimaryMetric) entity).hasTarget()) {
				return ReportSummaryPanelSize.SINGLEGRID;
			}
			return isTop() ? ReportSummaryPanelSize.DOUBLEHORIZONTALGRID : ReportSummaryPanelSize.DOUBLEVERTICALGRID;
		} else if (entity instanceof ReportSummaryDimension) {
			return isTop() ? ReportSummaryPanelSize.DOUBLEHORIZONTALGRID : ReportSummaryPanelSize.DOUBLEVERTICALGRID;
		}
		return ReportSummaryPanelSize.SINGLEGRID;
	}

	/**
	 * The width of the whole panel: in the TOP layout the entities side by side (with a line
	 * between them when dividers are drawn), in the SIDE layout two grid columns.
	 */
	public int getPanelWidth() {
		if (isSide()) {
			return ReportSummaryPanelSize.DOUBLEHORIZONTALGRID.width;
		}
		int width = 0;
		List<ReportSummaryEntityInterface> all = getAllEntities();
		for (ReportSummaryEntityInterface entity : all) {
			width += getPanelSize(entity).width;
		}
		if (Boolean.parseBoolean(getIncludeDividers().getSelectedValue()) && all.size() > 1) {
			width += all.size() - 1;
		}
		return Math.max(width, ReportSummaryPanelSize.SINGLEGRID.width);
	}

	/**
	 * The height of the whole panel: in the TOP layout the tallest entity, in the SIDE layout the
	 * longer of the two columns, the entities placed as the summary generator places them.
	 */
	public int getPanelHeight() {
		List<ReportSummaryEntityInterface> all = getAllEntities();
		if (isTop()) {
			int height = ReportSummaryPanelSize.SINGLEGRID.height;
			for (ReportSummaryEntityInterface entity : all) {
				height = Math.max(height, getPanelSize(entity).height);
			}
			return height;
		}
		int left = 0;
		int right = 0;
		boolean halfDone = false;
		for (ReportSummaryEntityInterface entity : all) {
			ReportSummaryPanelSize size = getPanelSize(entity);
			if (halfDone) {
				right += size.height;
				halfDone = right < left;
			} else {
				halfDone = true;
				left += size.height;
				if (size.width == ReportSummaryPanelSize.DOUBLEHORIZONTALGRID.width) {
					halfDone = false;
					right += size.height;
				}
			}
		}
		// room for the one-pixel dividers between the entities
		if (Boolean.parseBoolean(getIncludeDividers().getSelectedValue())) {
			left += all.size();
			right += all.size();
		}
		return Math.max(Math.max(left, right), ReportSummaryPanelSize.SINGLEGRID.height);
	}

	public ReportSummaryEntityInterface getPrimaryMetric() {
		return primaryMetric;
	}

	/**
	 * The primary metric is the one entity of its kind, so it takes sequence 0 when it has none
	 * (its entity row is stored and loaded again by sequence).
	 */
	public void setPrimaryMetric(ReportSummaryEntityInterface primaryMetric) {
		if (primaryMetric != null && primaryMetric.getSequence() == null)
			primaryMetric.setSequence(0);
		this.primaryMetric = primaryMetric;
	}

	public TreeMap<Integer, ReportSummaryEntityInterface> getDimensions() {
		return dimensions;
	}

	public void setDimensions(TreeMap<Integer, ReportSummaryEntityInterface> dimensions) {
		this.dimensions = dimensions;
	}

	public TreeMap<Integer, ReportSummaryEntityInterface> getSecondaryMetrics() {
		return secondaryMetrics;
	}

	public void setSecondaryMetrics(TreeMap<Integer, ReportSummaryEntityInterface> secondaryMetrics) {
		this.secondaryMetrics = secondaryMetrics;
	}

	/**
	 * The stored entity rows of the summary (with their format rows), keyed by entity id.
	 */
	public Map<Integer, ReportSummaryEntityBean> getEntityBeans() {
		return entityBeans;
	}

	public ReportSummaryEntityInterface getCurrentEntity() {
		return currentEntity;
	}

	public void setCurrentEntity(ReportSummaryEntityInterface currentEntity) {
		this.currentEntity = currentEntity;
	}

	public String getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(String currentPage) {
		this.currentPage = currentPage;
	}

	public TreeMap<String, ReportSummarySettingValue> getMetricFieldOptions() {
		return metricFieldOptions;
	}

	public void setMetricFieldOptions(TreeMap<String, ReportSummarySettingValue> metricFieldOptions) {
		this.metricFieldOptions = metricFieldOptions;
	}

	public TreeMap<String, ReportSummarySettingValue> getDimensionFieldOptions() {
		return dimensionFieldOptions;
	}

	public void setDimensionFieldOptions(TreeMap<String, ReportSummarySettingValue> dimensionFieldOptions) {
		this.dimensionFieldOptions = dimensionFieldOptions;
	}

	public TreeMap<String, ReportSummarySettingValue> getAllFieldOptions() {
		return allFieldOptions;
	}

	public void setAllFieldOptions(TreeMap<String, ReportSummarySettingValue> allFieldOptions) {
		this.allFieldOptions = allFieldOptions;
	}

	public TreeMap<String, ReportSummarySettingValue> getDateFieldOptions() {
		return dateFieldOptions;
	}

	public void setDateFieldOptions(TreeMap<String, ReportSummarySettingValue> dateFieldOptions) {
		this.dateFieldOptions = dateFieldOptions;
	}
}
