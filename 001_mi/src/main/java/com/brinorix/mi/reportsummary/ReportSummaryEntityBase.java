package com.brinorix.mi.reportsummary;

import com.brinorix.mi.data.ReportSummaryFormatBean;
import com.brinorix.util.UtilString;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What the entities of a report summary share: the entity id, the sequence and the named
 * settings.
 */
public abstract class ReportSummaryEntityBase implements ReportSummaryEntityInterface, Serializable {

	private Integer entityId = null;
	private Integer sequence = null;
	private List<ReportSummarySetting> settings = new ArrayList<ReportSummarySetting>();

	/**
	 * @param idNames the names of the settings of the entity, in the order they are stored
	 */
	protected ReportSummaryEntityBase(String[] idNames) {
		for (String idName : idNames) {
			settings.add(new ReportSummarySetting(idName, null));
		}
	}

	public Integer getEntityId() {
		return entityId;
	}

	public void setEntityId(Integer entityId) {
		this.entityId = entityId;
	}

	public Integer getSequence() {
		return sequence;
	}

	public void setSequence(Integer sequence) {
		this.sequence = sequence;
	}

	public List<ReportSummarySetting> getSettings() {
		return settings;
	}

	public void setSettings(Map<String, ReportSummaryFormatBean> formats) {
		for (ReportSummarySetting setting : settings) {
			ReportSummaryFormatBean format = formats.get(setting.getIdName());
			setting.setSelectedValue(format == null ? null : format.getFormatValue());
		}
	}

	/**
	 * The setting with the given name, or null.
	 */
	protected ReportSummarySetting getSetting(String idName) {
		for (ReportSummarySetting setting : settings) {
			if (setting.getIdName().equals(idName)) {
				return setting;
			}
		}
		return null;
	}

	protected void setValue(String idName, String value) {
		getSetting(idName).setSelectedValue(value);
	}

	/**
	 * The message for a setting that must have a value and has none, else null.
	 * 
	 * @param labelKey resource key of the name of the setting
	 */
	protected String required(String idName, String labelKey) {
		if (UtilString.isNullOrEmpty(getSetting(idName).getSelectedValue())) {
			return "validation" + UtilString.getResourceString("mi.text.required.field", new Object[] { UtilString.getResourceString(labelKey) });
		}
		return null;
	}

	/**
	 * Copies the id, sequence and setting values of this entity to another of the same type.
	 */
	protected ReportSummaryEntityInterface copyTo(ReportSummaryEntityBase copy) {
		copy.entityId = entityId;
		copy.sequence = sequence;
		copy.settings = new ArrayList<ReportSummarySetting>();
		for (ReportSummarySetting setting : settings) {
			copy.settings.add(setting.copy());
		}
		return copy;
	}
}
