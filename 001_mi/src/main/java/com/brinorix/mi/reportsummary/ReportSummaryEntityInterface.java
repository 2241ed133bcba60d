package com.brinorix.mi.reportsummary;

import com.brinorix.mi.data.ReportSummaryFormatBean;

import java.util.List;
import java.util.Map;

/**
 * An entity of a report summary (its primary metric, a secondary metric or a dimension): a
 * ReportSummaryEntity row with its settings, which are stored as ReportSummaryFormat rows.
 */
public interface ReportSummaryEntityInterface {

	public Integer getEntityId();

	public void setEntityId(Integer entityId);

	/**
	 * The position of the entity among those of its type; null while it has not been saved.
	 */
	public Integer getSequence();

	public void setSequence(Integer sequence);

	/**
	 * The settings of the entity, in the order they are stored.
	 */
	public List<ReportSummarySetting> getSettings();

	/**
	 * Takes the values of the settings from the stored formats, keyed by format code.
	 */
	public void setSettings(Map<String, ReportSummaryFormatBean> formats);

	/**
	 * The field (id) whose values the entity shows.
	 */
	public ReportSummarySetting getMetric();

	/**
	 * The title shown for the entity.
	 */
	public ReportSummarySetting getDisplayTitle();

	/**
	 * Returns null when the settings are complete, else the message to show (prefixed
	 * "validation").
	 */
	public String validate();

	/**
	 * A copy of the entity, to be edited without changing the original.
	 */
	public ReportSummaryEntityInterface cloneEntity();
}
