/*
 * Holds the column values of one ReportInstance row together with a change state that decides how
 * the row is persisted. A bean built by either constructor starts in the insert state. Once
 * resetEBChangeStat is called after a load or save, the typed setters compare each new value with
 * the stored one and move the bean to update only on a real difference. setEBChangeStat lets a
 * caller mark the bean for delete or force any other state. getThumbnailURL delegates to the
 * shared thumbnail cache using ReportId, and toString renders the state and every column as text.
 */
package com.brinorix.mi.data;

import com.brinorix.data.EntityBean;
import com.brinorix.mi.util.ReportThumbnailCache;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Category;

/**
 * Persistent bean for one ReportInstance row: one run of a report, a bookmark or a snapshot.
 * KpiParameters holds the KPI values (ACTUAL, TARGET, ...) recorded for the run.
 * It tracks its own persistence state in ReportInstanceChangeStat.
 */
public class ReportInstanceBean implements Serializable, EntityBean {

	private static final String cvsId = "$Id$";

	// LOGGER variable for use in bean functions
	private static final Category log = Category.getInstance(ReportInstanceBean.class);

	/**
	 * Leaves every field null and the state at insert, so a bean filled through setters afterwards
	 * is still treated as a new row until its state is reset.
	 */
	public ReportInstanceBean() { /* Default Constructor */ }

	/**
	 * Assigns fields directly, bypassing the setters, so the state stays at its default of 2
	 * (insert) whatever values are passed. The order is that of the manager's SELECT.
	 */
	public ReportInstanceBean(
		Integer ReportInstanceId,
		Integer ReportId,
		Integer IpRequestor,
		BigDecimal ReportGMTDateTime,
		Date ReportDate,
		Integer ReportTime,
		Integer ReportDuration,
		String ReportStatusCode,
		String ReportStatusText,
		Integer RowsProcessed,
		String SQLText,
		Boolean PromptUsedFlag,
		String RequestTypeCode,
		String AccessFilterString,
		Integer DocumentId,
		String TrendCode,
		String AlertCode,
		String InstanceName,
		String InstanceDescription,
		String PublishUUID,
		Integer IpCreator) {

		// Values are stored exactly as given, with no trimming and no blank check.
		// AccessFilterString has no setter, so this constructor is the only place in this class
		// that assigns it.
		this.ReportInstanceId = ReportInstanceId;
		this.ReportId = ReportId;
		this.IpRequestor = IpRequestor;
		this.ReportGMTDateTime = ReportGMTDateTime;
		this.ReportDate = ReportDate;
		this.ReportTime = ReportTime;
		this.ReportDuration = ReportDuration;
		this.ReportStatusCode = ReportStatusCode;
		this.ReportStatusText = ReportStatusText;
		this.RowsProcessed = RowsProcessed;
		this.SQLText = SQLText;
		this.PromptUsedFlag = PromptUsedFlag;
		this.RequestTypeCode = RequestTypeCode;
		this.AccessFilterString = AccessFilterString;
		this.DocumentId = DocumentId;
		this.TrendCode = TrendCode;
		this.AlertCode = AlertCode;
		this.InstanceName = InstanceName;
		this.InstanceDescription = InstanceDescription;
		this.PublishUUID = PublishUUID;
		this.IpCreator = IpCreator;
	} // End ReportInstanceBean

	// 0 = unchanged, 1 = update, 2 = insert, 3 = delete
	private byte ReportInstanceChangeStat = EBC_INSERT;

	/**
	 * This value drives both toString's label and every setter's branch: any value other than 0
	 * makes the setters store without comparing.
	 */
	public byte getEBChangeStat() { return ReportInstanceChangeStat; }
	/**
	 * Takes any byte without a range check. 3 marks the row for delete, while a value outside 0 to
	 * 3 still turns off setter comparison and leaves toString with no state text.
	 */
	public void setEBChangeStat(byte changeVal) { ReportInstanceChangeStat = changeVal; }
	/**
	 * Call after loading from or saving to the database, so later setter calls are compared
	 * against the stored values.
	 */
	public void resetEBChangeStat() { ReportInstanceChangeStat = EBC_UNCHANGED; }

	/**
	 * Tracked like any other field, so changing the key on a loaded bean moves it to update rather
	 * than to insert.
	 */
	private Integer ReportInstanceId = null;

	public Integer getReportInstanceId() { return ReportInstanceId; }
	/**
	 * Change tracking shared by every setter: while the state is not 0 the value is stored and the
	 * state is left as it is, so insert (2) and delete (3) are never downgraded to update. Only an
	 * unchanged bean (0) compares old and new values and moves to 1 on a real difference,
	 * including null to value and value to null.
	 */
	public void setReportInstanceId(Integer value) {
		// Example: a loaded bean (state 0) holding 5 ignores setReportInstanceId(5) because equals
		// is true. setReportInstanceId(7) stores 7 and moves to 1. A later setReportInstanceId(5)
		// stores 5 but stays at 1, since nothing but resetEBChangeStat or setEBChangeStat returns
		// the state to 0.
		if (ReportInstanceChangeStat != EBC_UNCHANGED) {
			ReportInstanceId = value;
		} else if ((ReportInstanceId != null || value != null) &&
			(ReportInstanceId == null || value == null || !value.equals(ReportInstanceId))) {
			ReportInstanceId = value;
			ReportInstanceChangeStat = EBC_UPDATE;
		}
	}

	/**
	 * Also the only input to getThumbnailURL besides the size, so changing it changes which
	 * thumbnail is requested.
	 */
	private Integer ReportId = null;

	public Integer getReportId() { return ReportId; }
	public void setReportId(Integer value) {
		if (ReportInstanceChangeStat != EBC_UNCHANGED) {
			ReportId = value;
		} else if ((ReportId != null || value != null) &&
			(ReportId == null || value == null || !value.equals(ReportId))) {
			ReportId = value;
			ReportInstanceChangeStat = EBC_UPDATE;
		}
	}

	private Integer IpRequestor = null;

	public Integer getIpRequestor() { return IpRequestor; }
	public void setIpRequestor(Integer value) {
		if (ReportInstanceChangeStat != EBC_UNCHANGED) {
			IpRequestor = value;
		} else if ((IpRequestor != null || value != null) &&
			(IpRequestor == null || value == null || !value.equals(IpRequestor))) {
			IpRequestor = value;
			ReportInstanceChangeStat = EBC_UPDATE;
		}
	}

	private BigDecimal ReportGMTDateTime = null;

	public BigDecimal getReportGMTDateTime() { return ReportGMTDateTime; }
	public void setReportGMTDateTime(BigDecimal value) {
		if (ReportInstanceChangeStat != EBC_UNCHANGED) {
			ReportGMTDateTime = value;
		} else if ((ReportGMTDateTime != null || value != null) &&
			(ReportGMTDateTime == null || value == null || !value.equals(ReportGMTDateTime))) {
			// BigDecimal.equals also compares scale, so on a loaded bean replacing 1.0 with 1.00
			// counts as a difference and marks an update even though the two numbers are equal.
			ReportGMTDateTime = value;
			ReportInstanceChangeStat = EBC_UPDATE;
		}
	}

	private Date ReportDate = null;

	public Date getReportDate() { return ReportDate; }
	public void setReportDate(Date value) {
		if (ReportInstanceChangeStat != EBC_UNCHANGED) {
			ReportDate = value;
		} else if ((ReportDate != null || value != null) &&
			(ReportDate == null || value == null || !value.equals(ReportDate))) {
			// java.sql.Date inherits equals from java.util.Date, which compares milliseconds, so
			// two values on the same calendar day but with different time parts count as a change.
			ReportDate = value;
			ReportInstanceChangeStat = EBC_UPDATE;
		}
	}

	private Integer ReportTime = null;

	public Integer getReportTime() { return ReportTime; }
	public void setReportTime(Integer value) {
		if (ReportInstanceChangeStat != EBC_UNCHANGED) {
			ReportTime = value;
		} else if ((ReportTime != null || value != null) &&
			(ReportTime == null || value == null || !value.equals(ReportTime))) {
			ReportTime = value;
			ReportInstanceChangeStat = EBC_UPDATE;
		}
	}

	private Integer ReportDuration = null;

	public Integer getReportDuration() { return ReportDuration; }
	/**
	 * No range check: a zero or negative duration is stored and tracked like any other value.
	 */
	public void setReportDuration(Integer value) {
		if (ReportInstanceChangeStat != EBC_UNCHANGED) {
			ReportDuration = value;
		} else if ((ReportDuration != null || value != null) &&
			(ReportDuration == null || value == null || !value.equals(ReportDuration))) {
			ReportDuration = value;
			ReportInstanceChangeStat = EBC_UPDATE;
		}
	}

	private String ReportStatusCode = null;

	public String getReportStatusCode() { return ReportStatusCode; }
	/**
	 * String setters add one rule to the others: on an unchanged bean, a blank or
	 * whitespace-only value over a null field is ignored, so a blank form field does not
	 * force an update.
	 */
	public void setReportStatusCode(String value) {
		// Example on a loaded bean: with the field null, the value "  " fails the middle test and
		// nothing changes, while "OK" is stored and marks an update. With the field "OK", the
		// value "" passes, because the blank test only applies over a null field, so the field
		// becomes empty and the state becomes 1. A null value over "OK" likewise clears the field
		// and marks an update.
		if (ReportInstanceChangeStat != EBC_UNCHANGED) {
			ReportStatusCode = value;
		} else if ((ReportStatusCode != null || value != null) &&
			(ReportStatusCode != null || value == null || !value.trim().equals("")) &&
			(ReportStatusCode == null || value == null || !value.equals(ReportStatusCode))) {
			ReportStatusCode = value;
			ReportInstanceChangeStat = EBC_UPDATE;
		}
	}

	private String ReportStatusText = null;

	public String getReportStatusText() { return ReportStatusText; }
	public void setReportStatusText(String value) {
		if (ReportInstanceChangeStat != EBC_UNCHANGED) {
			ReportStatusText = value;
		} else if ((ReportStatusText != null || value != null) &&
			(ReportStatusText != null || value == null || !value.trim().equals("")) &&
			(ReportStatusText == null || value == null || !value.equals(ReportStatusText))) {
			ReportStatusText = value;
			ReportInstanceChangeStat = EBC_UPDATE;
		}
	}

	private Integer RowsProcessed = null;

	public Integer getRowsProcessed() { return RowsProcessed; }
	public void setRowsProcessed(Integer value) {
		if (ReportInstanceChangeStat != EBC_UNCHANGED) {
			RowsProcessed = value;
		} else if ((RowsProcessed != null || value != null) &&
			(RowsProcessed == null || value == null || !value.equals(RowsProcessed))) {
			RowsProcessed = value;
			ReportInstanceChangeStat = EBC_UPDATE;
		}
	}

	private String SQLText = null;

	public String getSQLText() { return SQLText; }
	public void setSQLText(String value) {
		if (ReportInstanceChangeStat != EBC_UNCHANGED) {
			SQLText = value;
		} else if ((SQLText != null || value != null) &&
			(SQLText != null || value == null || !value.trim().equals("")) &&
			(SQLText == null || value == null || !value.equals(SQLText))) {
			// The comparison is exact, so text that differs only in case or in trailing spaces,
			// such as "select 1" against "select 1 ", counts as a change on a loaded bean.
			SQLText = value;
			ReportInstanceChangeStat = EBC_UPDATE;
		}
	}

	private Boolean PromptUsedFlag = null;

	public Boolean getPromptUsedFlag() { return PromptUsedFlag; }
	public void setPromptUsedFlag(Boolean value) {
		if (ReportInstanceChangeStat != EBC_UNCHANGED) {
			PromptUsedFlag = value;
		} else if ((PromptUsedFlag != null || value != null) &&
			(PromptUsedFlag == null || value == null || !value.equals(PromptUsedFlag))) {
			// Compared by equals, so a stored TRUE and a newly boxed true are the same and cause
			// no update.
			PromptUsedFlag = value;
			ReportInstanceChangeStat = EBC_UPDATE;
		}
	}

	private String RequestTypeCode = null;

	public String getRequestTypeCode() { return RequestTypeCode; }
	public void setRequestTypeCode(String value) {
		if (ReportInstanceChangeStat != EBC_UNCHANGED) {
			RequestTypeCode = value;
		} else if ((RequestTypeCode != null || value != null) &&
			(RequestTypeCode != null || value == null || !value.trim().equals("")) &&
			(RequestTypeCode == null || value == null || !value.equals(RequestTypeCode))) {
			RequestTypeCode = value;
			ReportInstanceChangeStat = EBC_UPDATE;
		}
	}

	/**
	 * With no setter, this field can only be set through the constructor, and it never affects the
	 * change state.
	 */
	private String AccessFilterString = null;

	public String getAccessFilterString() { return AccessFilterString; }

	private Integer DocumentId = null;

	public Integer getDocumentId() { return DocumentId; }
	public void setDocumentId(Integer value) {
		if (ReportInstanceChangeStat != EBC_UNCHANGED) {
			DocumentId = value;
		} else if ((DocumentId != null || value != null) &&
			(DocumentId == null || value == null || !value.equals(DocumentId))) {
			DocumentId = value;
			ReportInstanceChangeStat = EBC_UPDATE;
		}
	}

	private String TrendCode = null;

	public String getTrendCode() { return TrendCode; }
	public void setTrendCode(String value) {
		if (ReportInstanceChangeStat != EBC_UNCHANGED) {
			TrendCode = value;
		} else if ((TrendCode != null || value != null) &&
			(TrendCode != null || value == null || !value.trim().equals("")) &&
			(TrendCode == null || value == null || !value.equals(TrendCode))) {
			TrendCode = value;
			ReportInstanceChangeStat = EBC_UPDATE;
		}
	}

	private String AlertCode = null;

	public String getAlertCode() { return AlertCode; }
	public void setAlertCode(String value) {
		if (ReportInstanceChangeStat != EBC_UNCHANGED) {
			AlertCode = value;
		} else if ((AlertCode != null || value != null) &&
			(AlertCode != null || value == null || !value.trim().equals("")) &&
			(AlertCode == null || value == null || !value.equals(AlertCode))) {
			AlertCode = value;
			ReportInstanceChangeStat = EBC_UPDATE;
		}
	}

	private String InstanceName = null;

	public String getInstanceName() { return InstanceName; }
	public void setInstanceName(String value) {
		if (ReportInstanceChangeStat != EBC_UNCHANGED) {
			InstanceName = value;
		} else if ((InstanceName != null || value != null) &&
			(InstanceName != null || value == null || !value.trim().equals("")) &&
			(InstanceName == null || value == null || !value.equals(InstanceName))) {
			InstanceName = value;
			ReportInstanceChangeStat = EBC_UPDATE;
		}
	}

	private String InstanceDescription = null;

	public String getInstanceDescription() { return InstanceDescription; }
	public void setInstanceDescription(String value) {
		if (ReportInstanceChangeStat != EBC_UNCHANGED) {
			InstanceDescription = value;
		} else if ((InstanceDescription != null || value != null) &&
			(InstanceDescription != null || value == null || !value.trim().equals("")) &&
			(InstanceDescription == null || value == null || !value.equals(InstanceDescription))) {
			InstanceDescription = value;
			ReportInstanceChangeStat = EBC_UPDATE;
		}
	}

	private String PublishUUID = null;

	public String getPublishUUID() { return PublishUUID; }
	public void setPublishUUID(String value) {
		if (ReportInstanceChangeStat != EBC_UNCHANGED) {
			PublishUUID = value;
		} else if ((PublishUUID != null || value != null) &&
			(PublishUUID != null || value == null || !value.trim().equals("")) &&
			(PublishUUID == null || value == null || !value.equals(PublishUUID))) {
			// Over a null field a blank UUID is ignored, but over a stored UUID a blank one
			// replaces it and marks an update.
			PublishUUID = value;
			ReportInstanceChangeStat = EBC_UPDATE;
		}
	}

	private Integer IpCreator = null;

	public Integer getIpCreator() { return IpCreator; }
	public void setIpCreator(Integer value) {
		if (ReportInstanceChangeStat != EBC_UNCHANGED) {
			IpCreator = value;
		} else if ((IpCreator != null || value != null) &&
			(IpCreator == null || value == null || !value.equals(IpCreator))) {
			IpCreator = value;
			ReportInstanceChangeStat = EBC_UPDATE;
		}
	}

	// Not a column: not tracked, not written by the manager.
	private Map<String,String> KpiParameters = null;

	/**
	 * Returns the map itself, so a caller that receives a non-null map and edits it changes this
	 * bean without touching the change state.
	 */
	public Map<String,String> getKpiParameters() { return KpiParameters; }


	/**
	 * URL of the thumbnail of this instance at the given size: the thumbnail of its report.
	 */
	public String getThumbnailURL(int width, int height) {
		// The cache is given only ReportId and the size, so nothing specific to this instance goes
		// into the request, and every instance of the same report asks for the same thumbnail.
		return ReportThumbnailCache.instance().getReportThumbnailURL(ReportId, width, height);
	}

	/**
	 * Output is a header line and a state line, then one line per column in the constructor's
	 * order. KpiParameters is left out, and a null column prints as the word null.
	 */
	@Override
	public String toString() {

		// 1024 is only the starting capacity; the buffer grows when SQLText or other long columns
		// need more room.
		StringBuffer sbuf = new StringBuffer(1024);

		sbuf.append("ReportInstance Bean Contents:\n");

		// A state outside 0 to 3 matches no case, so nothing is added here and the output shows an
		// empty line between the header and the first column.
		switch (ReportInstanceChangeStat) {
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

		sbuf.append("\nReportInstanceId: ");
		sbuf.append(ReportInstanceId);
		sbuf.append("\nReportId: ");
		sbuf.append(ReportId);
		sbuf.append("\nIpRequestor: ");
		sbuf.append(IpRequestor);
		sbuf.append("\nReportGMTDateTime: ");
		sbuf.append(ReportGMTDateTime);
		sbuf.append("\nReportDate: ");
		sbuf.append(ReportDate);
		sbuf.append("\nReportTime: ");
		sbuf.append(ReportTime);
		sbuf.append("\nReportDuration: ");
		sbuf.append(ReportDuration);
		sbuf.append("\nReportStatusCode: ");
		sbuf.append(ReportStatusCode);
		sbuf.append("\nReportStatusText: ");
		sbuf.append(ReportStatusText);
		sbuf.append("\nRowsProcessed: ");
		sbuf.append(RowsProcessed);
		sbuf.append("\nSQLText: ");
		sbuf.append(SQLText);
		sbuf.append("\nPromptUsedFlag: ");
		sbuf.append(PromptUsedFlag);
		sbuf.append("\nRequestTypeCode: ");
		sbuf.append(RequestTypeCode);
		sbuf.append("\nAccessFilterString: ");
		sbuf.append(AccessFilterString);
		sbuf.append("\nDocumentId: ");
		sbuf.append(DocumentId);
		sbuf.append("\nTrendCode: ");
		sbuf.append(TrendCode);
		sbuf.append("\nAlertCode: ");
		sbuf.append(AlertCode);
		sbuf.append("\nInstanceName: ");
		sbuf.append(InstanceName);
		sbuf.append("\nInstanceDescription: ");
		sbuf.append(InstanceDescription);
		sbuf.append("\nPublishUUID: ");
		sbuf.append(PublishUUID);
		sbuf.append("\nIpCreator: ");
		sbuf.append(IpCreator);

		return sbuf.toString();
	} // End toString()

}
