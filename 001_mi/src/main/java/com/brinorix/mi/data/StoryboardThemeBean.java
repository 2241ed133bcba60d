package com.brinorix.mi.data;

import com.brinorix.data.EntityBean;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Category;

/**
 * Persistent bean for one StoryboardTheme row: a theme, or a section of a theme (ParentThemeId).
 * A theme holds its format properties, its sections (ThemeBeans) and the map from each section's
 * colour to that section.
 * It tracks its own persistence state in StoryboardThemeChangeStat.
 */
public class StoryboardThemeBean implements Serializable, EntityBean {

	private static final String cvsId = "$Id$";

	// LOGGER variable for use in bean functions
	private static final Category log = Category.getInstance(StoryboardThemeBean.class);

	public StoryboardThemeBean() { /* Default Constructor */ }

	/**
	 * Assigns fields directly, bypassing the setters, so the state stays at its default of 2
	 * (insert) whatever values are passed. The order is that of the manager's SELECT.
	 */
	public StoryboardThemeBean(
		Integer ThemeId,
		String ThemeTypeCode,
		Integer IpOrg,
		Timestamp CreationDate,
		Timestamp LastModifiedDate,
		String StatusCode,
		String ThemeName,
		String ThemeDescription,
		Integer ThumbImageId,
		Integer IpAuthor,
		Integer IpLastModifier,
		boolean DefaultTheme,
		Integer ParentThemeId,
		Timestamp EndDate) {

		this.ThemeId = ThemeId;
		this.ThemeTypeCode = ThemeTypeCode;
		this.IpOrg = IpOrg;
		this.CreationDate = CreationDate;
		this.LastModifiedDate = LastModifiedDate;
		this.StatusCode = StatusCode;
		this.ThemeName = ThemeName;
		this.ThemeDescription = ThemeDescription;
		this.ThumbImageId = ThumbImageId;
		this.IpAuthor = IpAuthor;
		this.IpLastModifier = IpLastModifier;
		this.DefaultTheme = DefaultTheme;
		this.ParentThemeId = ParentThemeId;
		this.EndDate = EndDate;
	} // End StoryboardThemeBean

	// 0 = unchanged, 1 = update, 2 = insert, 3 = delete
	private byte StoryboardThemeChangeStat = EBC_INSERT;

	public byte getEBChangeStat() { return StoryboardThemeChangeStat; }
	public void setEBChangeStat(byte changeVal) { StoryboardThemeChangeStat = changeVal; }
	/**
	 * Call after loading from or saving to the database, so later setter calls are compared
	 * against the stored values.
	 */
	public void resetEBChangeStat() { StoryboardThemeChangeStat = EBC_UNCHANGED; }

	private Integer ThemeId = null;

	public Integer getThemeId() { return ThemeId; }
	/**
	 * Change tracking shared by every setter: while the state is not 0 the value is stored and the
	 * state is left as it is, so insert (2) and delete (3) are never downgraded to update. Only an
	 * unchanged bean (0) compares old and new values and moves to 1 on a real difference,
	 * including null to value and value to null.
	 */
	public void setThemeId(Integer value) {
		if (StoryboardThemeChangeStat != EBC_UNCHANGED) {
			ThemeId = value;
		} else if ((ThemeId != null || value != null) &&
			(ThemeId == null || value == null || !value.equals(ThemeId))) {
			ThemeId = value;
			StoryboardThemeChangeStat = EBC_UPDATE;
		}
	}

	private String ThemeTypeCode = null;

	public String getThemeTypeCode() { return ThemeTypeCode; }
	/**
	 * String setters add one rule to the others: on an unchanged bean, a blank or
	 * whitespace-only value over a null field is ignored, so a blank form field does not
	 * force an update.
	 */
	public void setThemeTypeCode(String value) {
		if (StoryboardThemeChangeStat != EBC_UNCHANGED) {
			ThemeTypeCode = value;
		} else if ((ThemeTypeCode != null || value != null) &&
			(ThemeTypeCode != null || value == null || !value.trim().equals("")) &&
			(ThemeTypeCode == null || value == null || !value.equals(ThemeTypeCode))) {
			ThemeTypeCode = value;
			StoryboardThemeChangeStat = EBC_UPDATE;
		}
	}

	private Integer IpOrg = null;

	public Integer getIpOrg() { return IpOrg; }
	public void setIpOrg(Integer value) {
		if (StoryboardThemeChangeStat != EBC_UNCHANGED) {
			IpOrg = value;
		} else if ((IpOrg != null || value != null) &&
			(IpOrg == null || value == null || !value.equals(IpOrg))) {
			IpOrg = value;
			StoryboardThemeChangeStat = EBC_UPDATE;
		}
	}

	private Timestamp CreationDate = null;

	public Timestamp getCreationDate() { return CreationDate; }
	public void setCreationDate(Timestamp value) {
		if (StoryboardThemeChangeStat != EBC_UNCHANGED) {
			CreationDate = value;
		} else if ((CreationDate != null || value != null) &&
			(CreationDate == null || value == null || !value.equals(CreationDate))) {
			CreationDate = value;
			StoryboardThemeChangeStat = EBC_UPDATE;
		}
	}

	private Timestamp LastModifiedDate = null;

	public Timestamp getLastModifiedDate() { return LastModifiedDate; }
	public void setLastModifiedDate(Timestamp value) {
		if (StoryboardThemeChangeStat != EBC_UNCHANGED) {
			LastModifiedDate = value;
		} else if ((LastModifiedDate != null || value != null) &&
			(LastModifiedDate == null || value == null || !value.equals(LastModifiedDate))) {
			LastModifiedDate = value;
			StoryboardThemeChangeStat = EBC_UPDATE;
		}
	}

	private String StatusCode = null;

	public String getStatusCode() { return StatusCode; }
	public void setStatusCode(String value) {
		if (StoryboardThemeChangeStat != EBC_UNCHANGED) {
			StatusCode = value;
		} else if ((StatusCode != null || value != null) &&
			(StatusCode != null || value == null || !value.trim().equals("")) &&
			(StatusCode == null || value == null || !value.equals(StatusCode))) {
			StatusCode = value;
			StoryboardThemeChangeStat = EBC_UPDATE;
		}
	}

	private String ThemeName = null;

	public String getThemeName() { return ThemeName; }
	public void setThemeName(String value) {
		if (StoryboardThemeChangeStat != EBC_UNCHANGED) {
			ThemeName = value;
		} else if ((ThemeName != null || value != null) &&
			(ThemeName != null || value == null || !value.trim().equals("")) &&
			(ThemeName == null || value == null || !value.equals(ThemeName))) {
			ThemeName = value;
			StoryboardThemeChangeStat = EBC_UPDATE;
		}
	}

	private String ThemeDescription = null;

	public String getThemeDescription() { return ThemeDescription; }
	public void setThemeDescription(String value) {
		if (StoryboardThemeChangeStat != EBC_UNCHANGED) {
			ThemeDescription = value;
		} else if ((ThemeDescription != null || value != null) &&
			(ThemeDescription != null || value == null || !value.trim().equals("")) &&
			(ThemeDescription == null || value == null || !value.equals(ThemeDescription))) {
			ThemeDescription = value;
			StoryboardThemeChangeStat = EBC_UPDATE;
		}
	}

	private Integer ThumbImageId = null;

	public Integer getThumbImageId() { return ThumbImageId; }
	public void setThumbImageId(Integer value) {
		if (StoryboardThemeChangeStat != EBC_UNCHANGED) {
			ThumbImageId = value;
		} else if ((ThumbImageId != null || value != null) &&
			(ThumbImageId == null || value == null || !value.equals(ThumbImageId))) {
			ThumbImageId = value;
			StoryboardThemeChangeStat = EBC_UPDATE;
		}
	}

	private Integer IpAuthor = null;

	public Integer getIpAuthor() { return IpAuthor; }
	public void setIpAuthor(Integer value) {
		if (StoryboardThemeChangeStat != EBC_UNCHANGED) {
			IpAuthor = value;
		} else if ((IpAuthor != null || value != null) &&
			(IpAuthor == null || value == null || !value.equals(IpAuthor))) {
			IpAuthor = value;
			StoryboardThemeChangeStat = EBC_UPDATE;
		}
	}

	private Integer IpLastModifier = null;

	public Integer getIpLastModifier() { return IpLastModifier; }
	public void setIpLastModifier(Integer value) {
		if (StoryboardThemeChangeStat != EBC_UNCHANGED) {
			IpLastModifier = value;
		} else if ((IpLastModifier != null || value != null) &&
			(IpLastModifier == null || value == null || !value.equals(IpLastModifier))) {
			IpLastModifier = value;
			StoryboardThemeChangeStat = EBC_UPDATE;
		}
	}

	private boolean DefaultTheme = false;

	public boolean getDefaultTheme() { return DefaultTheme; }
	public void setDefaultTheme(boolean value) {
		if (StoryboardThemeChangeStat != EBC_UNCHANGED) {
			DefaultTheme = value;
		} else if (DefaultTheme != value) {
			DefaultTheme = value;
			StoryboardThemeChangeStat = EBC_UPDATE;
		}
	}

	private Integer ParentThemeId = null;

	public Integer getParentThemeId() { return ParentThemeId; }
	public void setParentThemeId(Integer value) {
		if (StoryboardThemeChangeStat != EBC_UNCHANGED) {
			ParentThemeId = value;
		} else if ((ParentThemeId != null || value != null) &&
			(ParentThemeId == null || value == null || !value.equals(ParentThemeId))) {
			ParentThemeId = value;
			StoryboardThemeChangeStat = EBC_UPDATE;
		}
	}

	private Timestamp EndDate = null;

	public Timestamp getEndDate() { return EndDate; }
	public void setEndDate(Timestamp value) {
		if (StoryboardThemeChangeStat != EBC_UNCHANGED) {
			EndDate = value;
		} else if ((EndDate != null || value != null) &&
			(EndDate == null || value == null || !value.equals(EndDate))) {
			EndDate = value;
			StoryboardThemeChangeStat = EBC_UPDATE;
		}
	}

	// Not a column: not tracked, not written by the manager.
	private ArrayList<StoryboardThemePropertyBean> Properties = new ArrayList<StoryboardThemePropertyBean>();

	public ArrayList<StoryboardThemePropertyBean> getProperties() { return Properties; }
	public void setProperties(ArrayList<StoryboardThemePropertyBean> value) { Properties = value; }

	// Not a column: not tracked, not written by the manager.
	private ArrayList<StoryboardThemeBean> ThemeBeans = new ArrayList<StoryboardThemeBean>();

	public ArrayList<StoryboardThemeBean> getThemeBeans() { return ThemeBeans; }
	public void setThemeBeans(ArrayList<StoryboardThemeBean> value) { ThemeBeans = value; }

	/**
	 * A copy with the same values and the same state, so it persists the same way (for example
	 * as an insert or a delete). Dates and byte arrays are copied, not shared.
	 */
	public StoryboardThemeBean duplicate() {
		StoryboardThemeBean copy = new StoryboardThemeBean();
		copy.ThemeId = ThemeId;
		copy.ThemeTypeCode = ThemeTypeCode;
		copy.IpOrg = IpOrg;
		copy.CreationDate = CreationDate == null ? null : (Timestamp) CreationDate.clone();
		copy.LastModifiedDate = LastModifiedDate == null ? null : (Timestamp) LastModifiedDate.clone();
		copy.StatusCode = StatusCode;
		copy.ThemeName = ThemeName;
		copy.ThemeDescription = ThemeDescription;
		copy.ThumbImageId = ThumbImageId;
		copy.IpAuthor = IpAuthor;
		copy.IpLastModifier = IpLastModifier;
		copy.DefaultTheme = DefaultTheme;
		copy.ParentThemeId = ParentThemeId;
		copy.EndDate = EndDate == null ? null : (Timestamp) EndDate.clone();
		copy.StoryboardThemeChangeStat = StoryboardThemeChangeStat;
		return copy;
	}

	// Section colour to section, in the order the sections were added. Not a column.
	private Map<String, StoryboardThemeBean> colourToThemeMap = new LinkedHashMap<String, StoryboardThemeBean>();

	/**
	 * The sections of this theme keyed by their SECTIONCOLOUR value; callers add and remove entries.
	 * After it is set to null, an empty map is started on next use.
	 */
	public Map<String, StoryboardThemeBean> getColourToThemeMap() {
		if (colourToThemeMap == null) {
			colourToThemeMap = new LinkedHashMap<String, StoryboardThemeBean>();
		}
		return colourToThemeMap;
	}

	public void setColourToThemeMap(Map<String, StoryboardThemeBean> colourToThemeMap) {
		this.colourToThemeMap = colourToThemeMap;
	}

	/**
	 * The section colours of this theme, in map order.
	 */
	public List<String> getColoursAsList() {
		return new ArrayList<String>(getColourToThemeMap().keySet());
	}

	/**
	 * The section of this theme for a section colour, or null.
	 */
	public StoryboardThemeBean getSectionTheme(String colour) {
		return getColourToThemeMap().get(colour);
	}

	@Override
	public String toString() {

		StringBuffer sbuf = new StringBuffer(1024);

		sbuf.append("StoryboardTheme Bean Contents:\n");

		switch (StoryboardThemeChangeStat) {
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
		sbuf.append("\nThemeTypeCode: ");
		sbuf.append(ThemeTypeCode);
		sbuf.append("\nIpOrg: ");
		sbuf.append(IpOrg);
		sbuf.append("\nCreationDate: ");
		sbuf.append(CreationDate);
		sbuf.append("\nLastModifiedDate: ");
		sbuf.append(LastModifiedDate);
		sbuf.append("\nStatusCode: ");
		sbuf.append(StatusCode);
		sbuf.append("\nThemeName: ");
		sbuf.append(ThemeName);
		sbuf.append("\nThemeDescription: ");
		sbuf.append(ThemeDescription);
		sbuf.append("\nThumbImageId: ");
		sbuf.append(ThumbImageId);
		sbuf.append("\nIpAuthor: ");
		sbuf.append(IpAuthor);
		sbuf.append("\nIpLastModifier: ");
		sbuf.append(IpLastModifier);
		sbuf.append("\nDefaultTheme: ");
		sbuf.append(DefaultTheme);
		sbuf.append("\nParentThemeId: ");
		sbuf.append(ParentThemeId);
		sbuf.append("\nEndDate: ");
		sbuf.append(EndDate);

		return sbuf.toString();
	} // End toString()

}
