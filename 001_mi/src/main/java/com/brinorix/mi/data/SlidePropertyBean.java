package com.brinorix.mi.data;

import com.brinorix.data.EntityBean;

import java.io.Serializable;
import java.sql.Timestamp;

import org.apache.log4j.Category;

/**
 * Persistent bean for one SlideProperty row: one format setting of a storyboard, a slide or a
 * component on a slide (FormatLevelType and FormatLevelId).
 * It tracks its own persistence state in SlidePropertyChangeStat.
 */
public class SlidePropertyBean implements Serializable, EntityBean {

	private static final String cvsId = "$Id$";

	// LOGGER variable for use in bean functions
	private static final Category log = Category.getInstance(SlidePropertyBean.class);

	public SlidePropertyBean() { /* Default Constructor */ }

	/**
	 * Assigns fields directly, bypassing the setters, so the state stays at its default of 2
	 * (insert) whatever values are passed. The order is that of the manager's SELECT.
	 */
	public SlidePropertyBean(
		Integer StoryboardId,
		Integer SlideId,
		String FormatLevelType,
		Integer FormatLevelId,
		String FormatKey,
		String FormatValue,
		Timestamp CreationDate,
		Timestamp EndDate,
		String StatusCode) {

		this.StoryboardId = StoryboardId;
		this.SlideId = SlideId;
		this.FormatLevelType = FormatLevelType;
		this.FormatLevelId = FormatLevelId;
		this.FormatKey = FormatKey;
		this.FormatValue = FormatValue;
		this.CreationDate = CreationDate;
		this.EndDate = EndDate;
		this.StatusCode = StatusCode;
	} // End SlidePropertyBean

	/**
	 * A new property without dates or status, which the manager fills in when it inserts.
	 */
	public SlidePropertyBean(
		Integer StoryboardId,
		Integer SlideId,
		String FormatLevelType,
		Integer FormatLevelId,
		String FormatKey,
		String FormatValue) {

		this.StoryboardId = StoryboardId;
		this.SlideId = SlideId;
		this.FormatLevelType = FormatLevelType;
		this.FormatLevelId = FormatLevelId;
		this.FormatKey = FormatKey;
		this.FormatValue = FormatValue;
	} // End SlidePropertyBean

	// 0 = unchanged, 1 = update, 2 = insert, 3 = delete
	private byte SlidePropertyChangeStat = EBC_INSERT;

	public byte getEBChangeStat() { return SlidePropertyChangeStat; }
	public void setEBChangeStat(byte changeVal) { SlidePropertyChangeStat = changeVal; }
	/**
	 * Call after loading from or saving to the database, so later setter calls are compared
	 * against the stored values.
	 */
	public void resetEBChangeStat() { SlidePropertyChangeStat = EBC_UNCHANGED; }

	private Integer StoryboardId = null;

	public Integer getStoryboardId() { return StoryboardId; }
	/**
	 * Change tracking shared by every setter: while the state is not 0 the value is stored and the
	 * state is left as it is, so insert (2) and delete (3) are never downgraded to update. Only an
	 * unchanged bean (0) compares old and new values and moves to 1 on a real difference,
	 * including null to value and value to null.
	 */
	public void setStoryboardId(Integer value) {
		if (SlidePropertyChangeStat != EBC_UNCHANGED) {
			StoryboardId = value;
		} else if ((StoryboardId != null || value != null) &&
			(StoryboardId == null || value == null || !value.equals(StoryboardId))) {
			StoryboardId = value;
			SlidePropertyChangeStat = EBC_UPDATE;
		}
	}

	private Integer SlideId = null;

	public Integer getSlideId() { return SlideId; }
	public void setSlideId(Integer value) {
		if (SlidePropertyChangeStat != EBC_UNCHANGED) {
			SlideId = value;
		} else if ((SlideId != null || value != null) &&
			(SlideId == null || value == null || !value.equals(SlideId))) {
			SlideId = value;
			SlidePropertyChangeStat = EBC_UPDATE;
		}
	}

	private String FormatLevelType = null;

	public String getFormatLevelType() { return FormatLevelType; }
	/**
	 * String setters add one rule to the others: on an unchanged bean, a blank or
	 * whitespace-only value over a null field is ignored, so a blank form field does not
	 * force an update.
	 */
	public void setFormatLevelType(String value) {
		if (SlidePropertyChangeStat != EBC_UNCHANGED) {
			FormatLevelType = value;
		} else if ((FormatLevelType != null || value != null) &&
			(FormatLevelType != null || value == null || !value.trim().equals("")) &&
			(FormatLevelType == null || value == null || !value.equals(FormatLevelType))) {
			FormatLevelType = value;
			SlidePropertyChangeStat = EBC_UPDATE;
		}
	}

	private Integer FormatLevelId = null;

	public Integer getFormatLevelId() { return FormatLevelId; }
	public void setFormatLevelId(Integer value) {
		if (SlidePropertyChangeStat != EBC_UNCHANGED) {
			FormatLevelId = value;
		} else if ((FormatLevelId != null || value != null) &&
			(FormatLevelId == null || value == null || !value.equals(FormatLevelId))) {
			FormatLevelId = value;
			SlidePropertyChangeStat = EBC_UPDATE;
		}
	}

	private String FormatKey = null;

	public String getFormatKey() { return FormatKey; }

	private String FormatValue = null;

	public String getFormatValue() { return FormatValue; }
	public void setFormatValue(String value) {
		if (SlidePropertyChangeStat != EBC_UNCHANGED) {
			FormatValue = value;
		} else if ((FormatValue != null || value != null) &&
			(FormatValue != null || value == null || !value.trim().equals("")) &&
			(FormatValue == null || value == null || !value.equals(FormatValue))) {
			FormatValue = value;
			SlidePropertyChangeStat = EBC_UPDATE;
		}
	}

	private Timestamp CreationDate = null;

	public Timestamp getCreationDate() { return CreationDate; }
	public void setCreationDate(Timestamp value) {
		if (SlidePropertyChangeStat != EBC_UNCHANGED) {
			CreationDate = value;
		} else if ((CreationDate != null || value != null) &&
			(CreationDate == null || value == null || !value.equals(CreationDate))) {
			CreationDate = value;
			SlidePropertyChangeStat = EBC_UPDATE;
		}
	}

	private Timestamp EndDate = null;

	public Timestamp getEndDate() { return EndDate; }
	public void setEndDate(Timestamp value) {
		if (SlidePropertyChangeStat != EBC_UNCHANGED) {
			EndDate = value;
		} else if ((EndDate != null || value != null) &&
			(EndDate == null || value == null || !value.equals(EndDate))) {
			EndDate = value;
			SlidePropertyChangeStat = EBC_UPDATE;
		}
	}

	private String StatusCode = null;

	public String getStatusCode() { return StatusCode; }
	public void setStatusCode(String value) {
		if (SlidePropertyChangeStat != EBC_UNCHANGED) {
			StatusCode = value;
		} else if ((StatusCode != null || value != null) &&
			(StatusCode != null || value == null || !value.trim().equals("")) &&
			(StatusCode == null || value == null || !value.equals(StatusCode))) {
			StatusCode = value;
			SlidePropertyChangeStat = EBC_UPDATE;
		}
	}

	/**
	 * A new property (state insert) for the given storyboard and slide with the level, key, value,
	 * dates and status of another property.
	 */
	public SlidePropertyBean(Integer StoryboardId, Integer SlideId, SlidePropertyBean other) {
		this.StoryboardId = StoryboardId;
		this.SlideId = SlideId;
		this.FormatLevelType = other.FormatLevelType;
		this.FormatLevelId = other.FormatLevelId;
		this.FormatKey = other.FormatKey;
		this.FormatValue = other.FormatValue;
		this.CreationDate = (other.CreationDate == null) ? null : (Timestamp) other.CreationDate.clone();
		this.EndDate = (other.EndDate == null) ? null : (Timestamp) other.EndDate.clone();
		this.StatusCode = other.StatusCode;
	}

	@Override
	public String toString() {

		StringBuffer sbuf = new StringBuffer(1024);

		sbuf.append("SlideProperty Bean Contents:\n");

		switch (SlidePropertyChangeStat) {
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

		sbuf.append("\nStoryboardId: ");
		sbuf.append(StoryboardId);
		sbuf.append("\nSlideId: ");
		sbuf.append(SlideId);
		sbuf.append("\nFormatLevelType: ");
		sbuf.append(FormatLevelType);
		sbuf.append("\nFormatLevelId: ");
		sbuf.append(FormatLevelId);
		sbuf.append("\nFormatKey: ");
		sbuf.append(FormatKey);
		sbuf.append("\nFormatValue: ");
		sbuf.append(FormatValue);
		sbuf.append("\nCreationDate: ");
		sbuf.append(CreationDate);
		sbuf.append("\nEndDate: ");
		sbuf.append(EndDate);
		sbuf.append("\nStatusCode: ");
		sbuf.append(StatusCode);

		return sbuf.toString();
	} // End toString()

}
