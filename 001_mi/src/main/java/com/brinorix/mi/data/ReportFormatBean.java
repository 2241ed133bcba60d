package com.brinorix.mi.data;

import com.brinorix.data.EntityBean;

import java.io.Serializable;

import org.apache.log4j.Category;

/**
 * Persistent bean for one ReportFormat row: one format setting of a report, of one of its
 * entities (field, filter, chart, series, ...). The report key names the setting as
 * "EntityCode|EntityId|FormatTypeCode|FieldId|ChartId|SeriesId|AxisCode", with an empty part for
 * each null. A transient format is kept in memory only and is never saved.
 * It tracks its own persistence state in ReportFormatChangeStat.
 */
public class ReportFormatBean implements Serializable, EntityBean {

	private static final String cvsId = "$Id$";

	// LOGGER variable for use in bean functions
	private static final Category log = Category.getInstance(ReportFormatBean.class);

	public ReportFormatBean() { /* Default Constructor */ }

	/**
	 * Assigns fields directly, bypassing the setters, so the state stays at its default of 2
	 * (insert) whatever values are passed. The order is that of the manager's SELECT.
	 */
	public ReportFormatBean(
		Integer ReportId,
		Integer EntityId,
		String FormatTypeCode,
		String FormatCode,
		Integer FormatValue,
		String Description,
		String EntityCode,
		Integer FieldId,
		Integer ChartId,
		Integer SeriesId,
		String AxisCode) {

		this.ReportId = ReportId;
		this.EntityId = EntityId;
		this.FormatTypeCode = FormatTypeCode;
		this.FormatCode = FormatCode;
		this.FormatValue = FormatValue;
		this.Description = Description;
		this.EntityCode = EntityCode;
		this.FieldId = FieldId;
		this.ChartId = ChartId;
		this.SeriesId = SeriesId;
		this.AxisCode = AxisCode;
	} // End ReportFormatBean

	/**
	 * The first seven columns only; FieldId, ChartId, SeriesId and AxisCode stay null.
	 */
	public ReportFormatBean(
		Integer ReportId,
		Integer EntityId,
		String FormatTypeCode,
		String FormatCode,
		Integer FormatValue,
		String Description,
		String EntityCode) {

		this.ReportId = ReportId;
		this.EntityId = EntityId;
		this.FormatTypeCode = FormatTypeCode;
		this.FormatCode = FormatCode;
		this.FormatValue = FormatValue;
		this.Description = Description;
		this.EntityCode = EntityCode;
	} // End ReportFormatBean

	/**
	 * The key columns joined with '|'; a null part shows as "null".
	 */
	public String getPrimaryKey() {
		return String.valueOf(ReportId) + '|' + String.valueOf(EntityCode) + '|' + String.valueOf(EntityId) + '|' + String.valueOf(FormatTypeCode) + '|' + String.valueOf(FieldId) + '|' + String.valueOf(ChartId) + '|' + String.valueOf(SeriesId) + '|' + String.valueOf(AxisCode);
	}

	// 0 = unchanged, 1 = update, 2 = insert, 3 = delete
	private byte ReportFormatChangeStat = EBC_INSERT;

	public byte getEBChangeStat() { return ReportFormatChangeStat; }
	public void setEBChangeStat(byte changeVal) { ReportFormatChangeStat = changeVal; }
	/**
	 * Call after loading from or saving to the database, so later setter calls are compared
	 * against the stored values.
	 */
	public void resetEBChangeStat() { ReportFormatChangeStat = EBC_UNCHANGED; }

	private Integer ReportId = null;

	public Integer getReportId() { return ReportId; }
	/**
	 * Change tracking shared by every setter: while the state is not 0 the value is stored and the
	 * state is left as it is, so insert (2) and delete (3) are never downgraded to update. Only an
	 * unchanged bean (0) compares old and new values and moves to 1 on a real difference,
	 * including null to value and value to null.
	 */
	public void setReportId(Integer value) {
		if (ReportFormatChangeStat != EBC_UNCHANGED) {
			ReportId = value;
		} else if ((ReportId != null || value != null) &&
			(ReportId == null || value == null || !value.equals(ReportId))) {
			ReportId = value;
			ReportFormatChangeStat = EBC_UPDATE;
		}
	}

	private Integer EntityId = null;

	public Integer getEntityId() { return EntityId; }
	public void setEntityId(Integer value) {
		if (ReportFormatChangeStat != EBC_UNCHANGED) {
			EntityId = value;
		} else if ((EntityId != null || value != null) &&
			(EntityId == null || value == null || !value.equals(EntityId))) {
			EntityId = value;
			ReportFormatChangeStat = EBC_UPDATE;
		}
	}

	private String FormatTypeCode = null;

	public String getFormatTypeCode() { return FormatTypeCode; }
	/**
	 * String setters add one rule to the others: on an unchanged bean, a blank or
	 * whitespace-only value over a null field is ignored, so a blank form field does not
	 * force an update.
	 */
	public void setFormatTypeCode(String value) {
		if (ReportFormatChangeStat != EBC_UNCHANGED) {
			FormatTypeCode = value;
		} else if ((FormatTypeCode != null || value != null) &&
			(FormatTypeCode != null || value == null || !value.trim().equals("")) &&
			(FormatTypeCode == null || value == null || !value.equals(FormatTypeCode))) {
			FormatTypeCode = value;
			ReportFormatChangeStat = EBC_UPDATE;
		}
	}

	private String FormatCode = null;

	public String getFormatCode() { return FormatCode; }
	public void setFormatCode(String value) {
		if (ReportFormatChangeStat != EBC_UNCHANGED) {
			FormatCode = value;
		} else if ((FormatCode != null || value != null) &&
			(FormatCode != null || value == null || !value.trim().equals("")) &&
			(FormatCode == null || value == null || !value.equals(FormatCode))) {
			FormatCode = value;
			ReportFormatChangeStat = EBC_UPDATE;
		}
	}

	private Integer FormatValue = null;

	public Integer getFormatValue() { return FormatValue; }
	public void setFormatValue(Integer value) {
		if (ReportFormatChangeStat != EBC_UNCHANGED) {
			FormatValue = value;
		} else if ((FormatValue != null || value != null) &&
			(FormatValue == null || value == null || !value.equals(FormatValue))) {
			FormatValue = value;
			ReportFormatChangeStat = EBC_UPDATE;
		}
	}

	private String Description = null;

	public String getDescription() { return Description; }
	public void setDescription(String value) {
		if (ReportFormatChangeStat != EBC_UNCHANGED) {
			Description = value;
		} else if ((Description != null || value != null) &&
			(Description != null || value == null || !value.trim().equals("")) &&
			(Description == null || value == null || !value.equals(Description))) {
			Description = value;
			ReportFormatChangeStat = EBC_UPDATE;
		}
	}

	private String EntityCode = null;

	public String getEntityCode() { return EntityCode; }
	public void setEntityCode(String value) {
		if (ReportFormatChangeStat != EBC_UNCHANGED) {
			EntityCode = value;
		} else if ((EntityCode != null || value != null) &&
			(EntityCode != null || value == null || !value.trim().equals("")) &&
			(EntityCode == null || value == null || !value.equals(EntityCode))) {
			EntityCode = value;
			ReportFormatChangeStat = EBC_UPDATE;
		}
	}

	private Integer FieldId = null;

	public Integer getFieldId() { return FieldId; }
	public void setFieldId(Integer value) {
		if (ReportFormatChangeStat != EBC_UNCHANGED) {
			FieldId = value;
		} else if ((FieldId != null || value != null) &&
			(FieldId == null || value == null || !value.equals(FieldId))) {
			FieldId = value;
			ReportFormatChangeStat = EBC_UPDATE;
		}
	}

	private Integer ChartId = null;

	public Integer getChartId() { return ChartId; }
	public void setChartId(Integer value) {
		if (ReportFormatChangeStat != EBC_UNCHANGED) {
			ChartId = value;
		} else if ((ChartId != null || value != null) &&
			(ChartId == null || value == null || !value.equals(ChartId))) {
			ChartId = value;
			ReportFormatChangeStat = EBC_UPDATE;
		}
	}

	private Integer SeriesId = null;

	public Integer getSeriesId() { return SeriesId; }
	public void setSeriesId(Integer value) {
		if (ReportFormatChangeStat != EBC_UNCHANGED) {
			SeriesId = value;
		} else if ((SeriesId != null || value != null) &&
			(SeriesId == null || value == null || !value.equals(SeriesId))) {
			SeriesId = value;
			ReportFormatChangeStat = EBC_UPDATE;
		}
	}

	private String AxisCode = null;

	public String getAxisCode() { return AxisCode; }
	public void setAxisCode(String value) {
		if (ReportFormatChangeStat != EBC_UNCHANGED) {
			AxisCode = value;
		} else if ((AxisCode != null || value != null) &&
			(AxisCode != null || value == null || !value.trim().equals("")) &&
			(AxisCode == null || value == null || !value.equals(AxisCode))) {
			AxisCode = value;
			ReportFormatChangeStat = EBC_UPDATE;
		}
	}

	/**
	 * A copy with the same values and the same state, so it persists the same way (for example
	 * as an insert or a delete). Dates and byte arrays are copied, not shared.
	 */
	public ReportFormatBean duplicate() {
		ReportFormatBean copy = new ReportFormatBean();
		copy.ReportId = ReportId;
		copy.EntityId = EntityId;
		copy.FormatTypeCode = FormatTypeCode;
		copy.FormatCode = FormatCode;
		copy.FormatValue = FormatValue;
		copy.Description = Description;
		copy.EntityCode = EntityCode;
		copy.FieldId = FieldId;
		copy.ChartId = ChartId;
		copy.SeriesId = SeriesId;
		copy.AxisCode = AxisCode;
		copy.ReportFormatChangeStat = ReportFormatChangeStat;
		return copy;
	}

	/** Number of parts of a report key. */
	private static final int REPORT_KEY_PARTS = 7;

	/**
	 * The report key of this format: EntityCode, EntityId, FormatTypeCode, FieldId, ChartId,
	 * SeriesId and AxisCode joined with '|', a null part written as an empty string. For example a
	 * TEXTALIGN format of field 5 gives "REPORTFIELD|5|TEXTALIGN||||".
	 */
	public String getReportKey() {
		StringBuffer key = new StringBuffer(64);
		key.append(EntityCode == null ? "" : EntityCode).append('|');
		key.append(EntityId == null ? "" : EntityId.toString()).append('|');
		key.append(FormatTypeCode == null ? "" : FormatTypeCode).append('|');
		key.append(FieldId == null ? "" : FieldId.toString()).append('|');
		key.append(ChartId == null ? "" : ChartId.toString()).append('|');
		key.append(SeriesId == null ? "" : SeriesId.toString()).append('|');
		key.append(AxisCode == null ? "" : AxisCode);
		return key.toString();
	}

	/**
	 * Brings a short key such as "REPORTFIELD|5|TEXTALIGN" or "REPORT||SORTCOL" to the full form
	 * that getReportKey gives, by adding the missing empty parts at the end. A key that already has
	 * all seven parts (or more) is returned as it is.
	 */
	public static String reconstructReportKey(String key) {
		if (key == null) {
			return null;
		}
		String[] parts = key.split("\\|", -1);
		if (parts.length >= REPORT_KEY_PARTS) {
			return key;
		}
		StringBuffer full = new StringBuffer(key);
		for (int i = parts.length; i < REPORT_KEY_PARTS; i++) {
			full.append('|');
		}
		return full.toString();
	}

	// Not a column: not tracked and not copied by duplicate().
	private boolean transientBean = false;

	/**
	 * @return true when this format is not persistent and must not be saved.
	 */
	public boolean isTransientBean() {
		return transientBean;
	}

	@Override
	public String toString() {

		StringBuffer sbuf = new StringBuffer(1024);

		sbuf.append("ReportFormat Bean Contents:\n");

		switch (ReportFormatChangeStat) {
			case EBC_UNCHANGED:
				sbuf.append("Change Stat: UNCHANGED");
				break;
			case EBC_UPDATE:
				sbuf.append("Change Stat: UPDATE");
				break;
			case EBC_INSERT:
				sbuf.append("Change Stat: INSERT");
				break;
			case EBC_DELETE:
				sbuf.append("Change Stat: DELETE");
				break;
		} // End Case statement to translate logical state

		sbuf.append("\nReportId: ");
		sbuf.append(ReportId);
		sbuf.append("\nEntityId: ");
		sbuf.append(EntityId);
		sbuf.append("\nFormatTypeCode: ");
		sbuf.append(FormatTypeCode);
		sbuf.append("\nFormatCode: ");
		sbuf.append(FormatCode);
		sbuf.append("\nFormatValue: ");
		sbuf.append(FormatValue);
		sbuf.append("\nDescription: ");
		sbuf.append(Description);
		sbuf.append("\nEntityCode: ");
		sbuf.append(EntityCode);
		sbuf.append("\nFieldId: ");
		sbuf.append(FieldId);
		sbuf.append("\nChartId: ");
		sbuf.append(ChartId);
		sbuf.append("\nSeriesId: ");
		sbuf.append(SeriesId);
		sbuf.append("\nAxisCode: ");
		sbuf.append(AxisCode);

		return sbuf.toString();
	} // End toString()

}
