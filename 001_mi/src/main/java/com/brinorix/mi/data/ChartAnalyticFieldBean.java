package com.brinorix.mi.data;

import com.brinorix.data.EntityBean;

import java.io.Serializable;

import org.apache.log4j.Category;

/**
 * Persistent bean for one ChartAnalyticField row: the analytic function and trend type applied
 * to a report field for a chart series.
 * It tracks its own persistence state in ChartAnalyticFieldChangeStat.
 */
public class ChartAnalyticFieldBean implements Serializable, EntityBean {

	private static final String cvsId = "$Id$";

	// LOGGER variable for use in bean functions
	private static final Category log = Category.getInstance(ChartAnalyticFieldBean.class);

	public ChartAnalyticFieldBean() { /* Default Constructor */ }

	/**
	 * Assigns fields directly, bypassing the setters, so the state stays at its default of 2
	 * (insert) whatever values are passed. The order is that of the manager's SELECT.
	 */
	public ChartAnalyticFieldBean(
		String ChartAnalyticFieldUUID,
		Integer FieldId,
		String FunctionType,
		String TrendType) {

		this.ChartAnalyticFieldUUID = ChartAnalyticFieldUUID;
		this.FieldId = FieldId;
		this.FunctionType = FunctionType;
		this.TrendType = TrendType;
	} // End ChartAnalyticFieldBean

	// 0 = unchanged, 1 = update, 2 = insert, 3 = delete
	private byte ChartAnalyticFieldChangeStat = EBC_INSERT;

	public byte getEBChangeStat() { return ChartAnalyticFieldChangeStat; }
	public void setEBChangeStat(byte changeVal) { ChartAnalyticFieldChangeStat = changeVal; }
	/**
	 * Call after loading from or saving to the database, so later setter calls are compared
	 * against the stored values.
	 */
	public void resetEBChangeStat() { ChartAnalyticFieldChangeStat = EBC_UNCHANGED; }

	private String ChartAnalyticFieldUUID = null;

	public String getChartAnalyticFieldUUID() { return ChartAnalyticFieldUUID; }
	/**
	 * String setters add one rule to the others: on an unchanged bean, a blank or
	 * whitespace-only value over a null field is ignored, so a blank form field does not
	 * force an update.
	 */
	public void setChartAnalyticFieldUUID(String value) {
		if (ChartAnalyticFieldChangeStat != EBC_UNCHANGED) {
			ChartAnalyticFieldUUID = value;
		} else if ((ChartAnalyticFieldUUID != null || value != null) &&
			(ChartAnalyticFieldUUID != null || value == null || !value.trim().equals("")) &&
			(ChartAnalyticFieldUUID == null || value == null || !value.equals(ChartAnalyticFieldUUID))) {
			ChartAnalyticFieldUUID = value;
			ChartAnalyticFieldChangeStat = EBC_UPDATE;
		}
	}

	private Integer FieldId = null;

	public Integer getFieldId() { return FieldId; }
	/**
	 * Change tracking shared by every setter: while the state is not 0 the value is stored and the
	 * state is left as it is, so insert (2) and delete (3) are never downgraded to update. Only an
	 * unchanged bean (0) compares old and new values and moves to 1 on a real difference,
	 * including null to value and value to null.
	 */
	public void setFieldId(Integer value) {
		if (ChartAnalyticFieldChangeStat != EBC_UNCHANGED) {
			FieldId = value;
		} else if ((FieldId != null || value != null) &&
			(FieldId == null || value == null || !value.equals(FieldId))) {
			FieldId = value;
			ChartAnalyticFieldChangeStat = EBC_UPDATE;
		}
	}

	private String FunctionType = null;

	public String getFunctionType() { return FunctionType; }

	private String TrendType = null;

	public String getTrendType() { return TrendType; }
	public void setTrendType(String value) {
		if (ChartAnalyticFieldChangeStat != EBC_UNCHANGED) {
			TrendType = value;
		} else if ((TrendType != null || value != null) &&
			(TrendType != null || value == null || !value.trim().equals("")) &&
			(TrendType == null || value == null || !value.equals(TrendType))) {
			TrendType = value;
			ChartAnalyticFieldChangeStat = EBC_UPDATE;
		}
	}

	/**
	 * A copy with the same values and the same state, so it persists the same way (for example
	 * as an insert or a delete). Dates and byte arrays are copied, not shared.
	 */
	public ChartAnalyticFieldBean duplicate() {
		ChartAnalyticFieldBean copy = new ChartAnalyticFieldBean();
		copy.ChartAnalyticFieldUUID = ChartAnalyticFieldUUID;
		copy.FieldId = FieldId;
		copy.FunctionType = FunctionType;
		copy.TrendType = TrendType;
		copy.ChartAnalyticFieldChangeStat = ChartAnalyticFieldChangeStat;
		return copy;
	}

	@Override
	public String toString() {

		StringBuffer sbuf = new StringBuffer(1024);

		sbuf.append("ChartAnalyticField Bean Contents:\n");

		switch (ChartAnalyticFieldChangeStat) {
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

		sbuf.append("\nChartAnalyticFieldUUID: ");
		sbuf.append(ChartAnalyticFieldUUID);
		sbuf.append("\nFieldId: ");
		sbuf.append(FieldId);
		sbuf.append("\nFunctionType: ");
		sbuf.append(FunctionType);
		sbuf.append("\nTrendType: ");
		sbuf.append(TrendType);

		return sbuf.toString();
	} // End toString()

}
