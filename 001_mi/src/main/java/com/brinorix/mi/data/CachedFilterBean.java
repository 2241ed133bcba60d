/*
 * Holds the values of one cached filter row and records whether that row must be inserted,
 * updated, deleted or left alone. A new bean starts in the insert state, and while the state is
 * anything but unchanged, the setters only assign. Once resetEBChangeStat sets the state to
 * unchanged, the first setter call with a different value flips it to update. Change detection
 * therefore needs the values filled first and the state reset afterwards. toString renders the
 * state and every field, DataType included, for logging.
 */
package com.brinorix.mi.data;

import com.brinorix.data.EntityBean;

import java.io.Serializable;
import java.sql.Timestamp;

import org.apache.log4j.Category;

/**
 * Persistent bean for one CachedFilter row: a filter whose values are cached for a report or
 * source. DataType is not a column; the manager fills it from the filter's field when it loads.
 * It tracks its own persistence state in CachedFilterChangeStat.
 */
public class CachedFilterBean implements Serializable, EntityBean {

	private static final String cvsId = "$Id$";

	// LOGGER variable for use in bean functions
	private static final Category log = Category.getInstance(CachedFilterBean.class);

	/**
	 * Leaves every field null and the state at insert.
	 */
	public CachedFilterBean() { /* Default Constructor */ }

	/**
	 * Assigns fields directly, bypassing the setters, so the state stays at its default of 2
	 * (insert) whatever values are passed. The order is that of the manager's SELECT.
	 */
	public CachedFilterBean(
		Integer CachedFilterId,
		Integer ReportId,
		Integer FilterIndex,
		Integer FilterId,
		String AccessFilterCode,
		Integer ParentIndex,
		String CachedFilterTypeCode,
		Integer SourceId,
		Integer TextId,
		Timestamp CacheTime) {

		this.CachedFilterId = CachedFilterId;
		this.ReportId = ReportId;
		this.FilterIndex = FilterIndex;
		this.FilterId = FilterId;
		this.AccessFilterCode = AccessFilterCode;
		this.ParentIndex = ParentIndex;
		this.CachedFilterTypeCode = CachedFilterTypeCode;
		this.SourceId = SourceId;
		this.TextId = TextId;
		this.CacheTime = CacheTime;
	} // End CachedFilterBean

	// 0 = unchanged, 1 = update, 2 = insert, 3 = delete
	private byte CachedFilterChangeStat = EBC_INSERT;

	public byte getEBChangeStat() { return CachedFilterChangeStat; }
	/**
	 * Takes any byte unchecked; a value outside 0 to 3 still turns off change detection, since the
	 * setters compare only against unchanged.
	 */
	public void setEBChangeStat(byte changeVal) { CachedFilterChangeStat = changeVal; }
	/**
	 * Turns on change detection: until this runs, every setter just assigns and leaves the state
	 * as it is.
	 */
	public void resetEBChangeStat() { CachedFilterChangeStat = EBC_UNCHANGED; }

	private Integer CachedFilterId = null;

	public Integer getCachedFilterId() { return CachedFilterId; }
	public void setCachedFilterId(Integer value) {
		// In the insert, update or delete state the value is stored without touching the state, so
		// a pending insert or delete is never turned into an update.
		if (CachedFilterChangeStat != EBC_UNCHANGED) {
			CachedFilterId = value;
		} else if ((CachedFilterId != null || value != null) &&
			(CachedFilterId == null || value == null || !value.equals(CachedFilterId))) {
			// Reached only on an unchanged bean when the old and new values differ; both null or
			// equal values leave it unchanged. With 5 stored, setting 5 does nothing, while
			// setting 6 or null marks update.
			CachedFilterId = value;
			CachedFilterChangeStat = EBC_UPDATE;
		}
	}

	private Integer ReportId = null;

	public Integer getReportId() { return ReportId; }
	public void setReportId(Integer value) {
		if (CachedFilterChangeStat != EBC_UNCHANGED) {
			ReportId = value;
		} else if ((ReportId != null || value != null) &&
			(ReportId == null || value == null || !value.equals(ReportId))) {
			ReportId = value;
			CachedFilterChangeStat = EBC_UPDATE;
		}
	}

	private Integer FilterIndex = null;

	public Integer getFilterIndex() { return FilterIndex; }
	public void setFilterIndex(Integer value) {
		if (CachedFilterChangeStat != EBC_UNCHANGED) {
			FilterIndex = value;
		} else if ((FilterIndex != null || value != null) &&
			(FilterIndex == null || value == null || !value.equals(FilterIndex))) {
			FilterIndex = value;
			CachedFilterChangeStat = EBC_UPDATE;
		}
	}

	private Integer FilterId = null;

	public Integer getFilterId() { return FilterId; }
	public void setFilterId(Integer value) {
		if (CachedFilterChangeStat != EBC_UNCHANGED) {
			FilterId = value;
		} else if ((FilterId != null || value != null) &&
			(FilterId == null || value == null || !value.equals(FilterId))) {
			FilterId = value;
			CachedFilterChangeStat = EBC_UPDATE;
		}
	}

	private String AccessFilterCode = null;

	public String getAccessFilterCode() { return AccessFilterCode; }
	/**
	 * String setters add one rule to the others: on an unchanged bean, a blank or
	 * whitespace-only value over a null field is ignored, so a blank form field does not
	 * force an update.
	 */
	public void setAccessFilterCode(String value) {
		if (CachedFilterChangeStat != EBC_UNCHANGED) {
			AccessFilterCode = value;
		} else if ((AccessFilterCode != null || value != null) &&
			(AccessFilterCode != null || value == null || !value.trim().equals("")) &&
			(AccessFilterCode == null || value == null || !value.equals(AccessFilterCode))) {
			// With a null field, "  " is dropped and the bean stays unchanged; with "A" stored, ""
			// is kept and marks update, since the blank test applies only over null.
			AccessFilterCode = value;
			CachedFilterChangeStat = EBC_UPDATE;
		}
	}

	private Integer ParentIndex = null;

	public Integer getParentIndex() { return ParentIndex; }
	public void setParentIndex(Integer value) {
		if (CachedFilterChangeStat != EBC_UNCHANGED) {
			ParentIndex = value;
		} else if ((ParentIndex != null || value != null) &&
			(ParentIndex == null || value == null || !value.equals(ParentIndex))) {
			ParentIndex = value;
			CachedFilterChangeStat = EBC_UPDATE;
		}
	}

	private String CachedFilterTypeCode = null;

	public String getCachedFilterTypeCode() { return CachedFilterTypeCode; }
	public void setCachedFilterTypeCode(String value) {
		if (CachedFilterChangeStat != EBC_UNCHANGED) {
			CachedFilterTypeCode = value;
		} else if ((CachedFilterTypeCode != null || value != null) &&
			(CachedFilterTypeCode != null || value == null || !value.trim().equals("")) &&
			(CachedFilterTypeCode == null || value == null || !value.equals(CachedFilterTypeCode))) {
			CachedFilterTypeCode = value;
			CachedFilterChangeStat = EBC_UPDATE;
		}
	}

	private Integer SourceId = null;

	public Integer getSourceId() { return SourceId; }
	public void setSourceId(Integer value) {
		if (CachedFilterChangeStat != EBC_UNCHANGED) {
			SourceId = value;
		} else if ((SourceId != null || value != null) &&
			(SourceId == null || value == null || !value.equals(SourceId))) {
			SourceId = value;
			CachedFilterChangeStat = EBC_UPDATE;
		}
	}

	private Integer TextId = null;

	public Integer getTextId() { return TextId; }
	public void setTextId(Integer value) {
		if (CachedFilterChangeStat != EBC_UNCHANGED) {
			TextId = value;
		} else if ((TextId != null || value != null) &&
			(TextId == null || value == null || !value.equals(TextId))) {
			TextId = value;
			CachedFilterChangeStat = EBC_UPDATE;
		}
	}

	private Timestamp CacheTime = null;

	public Timestamp getCacheTime() { return CacheTime; }
	public void setCacheTime(Timestamp value) {
		if (CachedFilterChangeStat != EBC_UNCHANGED) {
			CacheTime = value;
		} else if ((CacheTime != null || value != null) &&
			(CacheTime == null || value == null || !value.equals(CacheTime))) {
			// Timestamp equality counts nanoseconds, so a time that differs only below the
			// millisecond still marks update.
			CacheTime = value;
			CachedFilterChangeStat = EBC_UPDATE;
		}
	}

	/**
	 * Not passed to the constructor, so it stays null until setDataType runs; on an unchanged bean
	 * a new value marks update, as any column setter does.
	 */
	private String DataType = null;

	public String getDataType() { return DataType; }
	public void setDataType(String value) {
		if (CachedFilterChangeStat != EBC_UNCHANGED) {
			DataType = value;
		} else if ((DataType != null || value != null) &&
			(DataType != null || value == null || !value.trim().equals("")) &&
			(DataType == null || value == null || !value.equals(DataType))) {
			DataType = value;
			CachedFilterChangeStat = EBC_UPDATE;
		}
	}

	@Override
	public String toString() {

		// 1024 is only the starting capacity; the buffer grows if the contents are longer.
		StringBuffer sbuf = new StringBuffer(1024);

		sbuf.append("CachedFilter Bean Contents:\n");

		// There is no default branch, so a state outside 0 to 3 adds no text here and the output
		// runs straight on to the first field line.
		switch (CachedFilterChangeStat) {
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

		sbuf.append("\nCachedFilterId: ");
		// Null fields are appended as the text null.
		sbuf.append(CachedFilterId);
		sbuf.append("\nReportId: ");
		sbuf.append(ReportId);
		sbuf.append("\nFilterIndex: ");
		sbuf.append(FilterIndex);
		sbuf.append("\nFilterId: ");
		sbuf.append(FilterId);
		sbuf.append("\nAccessFilterCode: ");
		sbuf.append(AccessFilterCode);
		sbuf.append("\nParentIndex: ");
		sbuf.append(ParentIndex);
		sbuf.append("\nCachedFilterTypeCode: ");
		sbuf.append(CachedFilterTypeCode);
		sbuf.append("\nSourceId: ");
		sbuf.append(SourceId);
		sbuf.append("\nTextId: ");
		sbuf.append(TextId);
		sbuf.append("\nCacheTime: ");
		sbuf.append(CacheTime);
		sbuf.append("\nDataType: ");
		sbuf.append(DataType);

		// Each field line starts with its own newline, so the text ends without a trailing
		// newline.
		return sbuf.toString();
	} // End toString()

}
