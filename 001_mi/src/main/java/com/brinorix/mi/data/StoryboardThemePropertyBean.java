package com.brinorix.mi.data;

import com.brinorix.data.EntityBean;

import java.io.Serializable;

import org.apache.log4j.Category;

/**
 * Persistent bean for one StoryboardThemeProperty row: one format setting of a storyboard theme,
 * for a content and slide type.
 * It tracks its own persistence state in StoryboardThemePropertyChangeStat.
 */
public class StoryboardThemePropertyBean implements Serializable, EntityBean {

	private static final String cvsId = "$Id$";

	// LOGGER variable for use in bean functions
	private static final Category log = Category.getInstance(StoryboardThemePropertyBean.class);

	public StoryboardThemePropertyBean() { /* Default Constructor */ }

	/**
	 * Assigns fields directly, bypassing the setters, so the state stays at its default of 2
	 * (insert) whatever values are passed. The order is that of the manager's SELECT.
	 */
	public StoryboardThemePropertyBean(
		Integer ThemeId,
		String FormatKey,
		String ContentType,
		String SlideType,
		String FormatValue) {

		this.ThemeId = ThemeId;
		this.FormatKey = FormatKey;
		this.ContentType = ContentType;
		this.SlideType = SlideType;
		this.FormatValue = FormatValue;
	} // End StoryboardThemePropertyBean

	// 0 = unchanged, 1 = update, 2 = insert, 3 = delete
	private byte StoryboardThemePropertyChangeStat = EBC_INSERT;

	public byte getEBChangeStat() { return StoryboardThemePropertyChangeStat; }
	public void setEBChangeStat(byte changeVal) { StoryboardThemePropertyChangeStat = changeVal; }
	/**
	 * Call after loading from or saving to the database, so later setter calls are compared
	 * against the stored values.
	 */
	public void resetEBChangeStat() { StoryboardThemePropertyChangeStat = EBC_UNCHANGED; }

	private Integer ThemeId = null;

	public Integer getThemeId() { return ThemeId; }
	/**
	 * Change tracking shared by every setter: while the state is not 0 the value is stored and the
	 * state is left as it is, so insert (2) and delete (3) are never downgraded to update. Only an
	 * unchanged bean (0) compares old and new values and moves to 1 on a real difference,
	 * including null to value and value to null.
	 */
	public void setThemeId(Integer value) {
		if (StoryboardThemePropertyChangeStat != EBC_UNCHANGED) {
			ThemeId = value;
		} else if ((ThemeId != null || value != null) &&
			(ThemeId == null || value == null || !value.equals(ThemeId))) {
			ThemeId = value;
			StoryboardThemePropertyChangeStat = EBC_UPDATE;
		}
	}

	private String FormatKey = null;

	public String getFormatKey() { return FormatKey; }

	private String ContentType = null;

	public String getContentType() { return ContentType; }
	public void setContentType(String value) {
		if (StoryboardThemePropertyChangeStat != EBC_UNCHANGED) {
			ContentType = value;
		} else if ((ContentType != null || value != null) &&
			(ContentType != null || value == null || !value.trim().equals("")) &&
			(ContentType == null || value == null || !value.equals(ContentType))) {
			ContentType = value;
			StoryboardThemePropertyChangeStat = EBC_UPDATE;
		}
	}

	private String SlideType = null;

	public String getSlideType() { return SlideType; }

	private String FormatValue = null;

	public String getFormatValue() { return FormatValue; }
	public void setFormatValue(String value) {
		if (StoryboardThemePropertyChangeStat != EBC_UNCHANGED) {
			FormatValue = value;
		} else if ((FormatValue != null || value != null) &&
			(FormatValue != null || value == null || !value.trim().equals("")) &&
			(FormatValue == null || value == null || !value.equals(FormatValue))) {
			FormatValue = value;
			StoryboardThemePropertyChangeStat = EBC_UPDATE;
		}
	}

	@Override
	public String toString() {

		StringBuffer sbuf = new StringBuffer(1024);

		sbuf.append("StoryboardThemeProperty Bean Contents:\n");

		switch (StoryboardThemePropertyChangeStat) {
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

		sbuf.append("\nThemeId: ");
		sbuf.append(ThemeId);
		sbuf.append("\nFormatKey: ");
		sbuf.append(FormatKey);
		sbuf.append("\nContentType: ");
		sbuf.append(ContentType);
		sbuf.append("\nSlideType: ");
		sbuf.append(SlideType);
		sbuf.append("\nFormatValue: ");
		sbuf.append(FormatValue);

		return sbuf.toString();
	} // End toString()

}
