/*
 * Holds one broadcast result row in memory: the run, report, time, recipient, delivery target,
 * success flag, result code and description, together with a change-state byte. Both constructors
 * leave that state at insert. Only after resetEBChangeStat does a setter compare the old and new
 * values and move the state to update on a real difference. Under any other state the setters
 * store values silently, so an insert or a delete stays intact. Every field here is tracked,
 * including Description, and toString prints all of them after the state.
 */
package com.brinorix.mi.data;

import com.brinorix.data.EntityBean;

import java.io.Serializable;
import java.sql.Timestamp;

import org.apache.log4j.Category;

/**
 * Persistent bean for one ReportBroadcastResult row: the outcome of one broadcast run for one
 * recipient.
 * It tracks its own persistence state in ReportBroadcastResultChangeStat.
 */
public class ReportBroadcastResultBean implements Serializable, EntityBean {

	private static final String cvsId = "$Id$";

	// LOGGER variable for use in bean functions
	private static final Category log = Category.getInstance(ReportBroadcastResultBean.class);

	/**
	 * Creates an empty result whose state is insert. Setters then store values without flagging
	 * anything while that state holds.
	 */
	public ReportBroadcastResultBean() { /* Default Constructor */ }

	/**
	 * Assigns fields directly, bypassing the setters, so the state stays at its default of 2
	 * (insert) whatever values are passed. The order is that of the manager's SELECT.
	 */
	public ReportBroadcastResultBean(
		Integer BroadcastId,
		String BroadcastRunUUID,
		Integer ReportId,
		Timestamp BroadcastTimestamp,
		String RecipientTypeCode,
		Integer RecipientId,
		String EmailAddress,
		String RecipientURL,
		Boolean BroadcastSuccess,
		String ResultCode,
		String Description) {

		// Takes eleven values, one for each column this bean tracks. None of them passes through a
		// setter, so no comparison runs and nothing is trimmed.
		this.BroadcastId = BroadcastId;
		this.BroadcastRunUUID = BroadcastRunUUID;
		this.ReportId = ReportId;
		this.BroadcastTimestamp = BroadcastTimestamp;
		this.RecipientTypeCode = RecipientTypeCode;
		this.RecipientId = RecipientId;
		this.EmailAddress = EmailAddress;
		this.RecipientURL = RecipientURL;
		this.BroadcastSuccess = BroadcastSuccess;
		this.ResultCode = ResultCode;
		this.Description = Description;
	} // End ReportBroadcastResultBean

	// 0 = unchanged, 1 = update, 2 = insert, 3 = delete
	private byte ReportBroadcastResultChangeStat = EBC_INSERT;

	public byte getEBChangeStat() { return ReportBroadcastResultChangeStat; }
	/**
	 * There is no range check. Passing 3 marks the row for deletion, and setters then keep storing
	 * values without undoing that mark.
	 */
	public void setEBChangeStat(byte changeVal) { ReportBroadcastResultChangeStat = changeVal; }
	/**
	 * Call this after loading a stored row. While the state stays at insert, setter changes are
	 * not detected as updates.
	 */
	public void resetEBChangeStat() { ReportBroadcastResultChangeStat = EBC_UNCHANGED; }

	private Integer BroadcastId = null;

	public Integer getBroadcastId() { return BroadcastId; }
	/**
	 * On an unchanged bean holding 12, setBroadcastId(12) leaves the state unchanged and
	 * setBroadcastId(13) flags an update. Setting null over 12 flags one too, because the null
	 * tests treat a single null side as a difference.
	 */
	public void setBroadcastId(Integer value) {
		if (ReportBroadcastResultChangeStat != EBC_UNCHANGED) {
			BroadcastId = value;
		} else if ((BroadcastId != null || value != null) &&
			(BroadcastId == null || value == null || !value.equals(BroadcastId))) {
			BroadcastId = value;
			ReportBroadcastResultChangeStat = EBC_UPDATE;
		}
	}

	private String BroadcastRunUUID = null;

	public String getBroadcastRunUUID() { return BroadcastRunUUID; }
	/**
	 * String setters add one rule to the others: on an unchanged bean, a blank or
	 * whitespace-only value over a null field is ignored, so a blank form field does not
	 * force an update.
	 */
	public void setBroadcastRunUUID(String value) {
		if (ReportBroadcastResultChangeStat != EBC_UNCHANGED) {
			BroadcastRunUUID = value;
		} else if ((BroadcastRunUUID != null || value != null) &&
			(BroadcastRunUUID != null || value == null || !value.trim().equals("")) &&
			(BroadcastRunUUID == null || value == null || !value.equals(BroadcastRunUUID))) {
			// A run identifier that arrives as "" is ignored only while the field is null. Once a
			// value is present, "" replaces it and the row becomes an update.
			BroadcastRunUUID = value;
			ReportBroadcastResultChangeStat = EBC_UPDATE;
		}
	}

	private Integer ReportId = null;

	public Integer getReportId() { return ReportId; }
	public void setReportId(Integer value) {
		if (ReportBroadcastResultChangeStat != EBC_UNCHANGED) {
			ReportId = value;
		} else if ((ReportId != null || value != null) &&
			(ReportId == null || value == null || !value.equals(ReportId))) {
			ReportId = value;
			ReportBroadcastResultChangeStat = EBC_UPDATE;
		}
	}

	private Timestamp BroadcastTimestamp = null;

	public Timestamp getBroadcastTimestamp() { return BroadcastTimestamp; }
	/**
	 * Timestamp.equals also compares nanoseconds, so on an unchanged bean two timestamps equal to
	 * the millisecond but differing in nanos still flag an update.
	 */
	public void setBroadcastTimestamp(Timestamp value) {
		if (ReportBroadcastResultChangeStat != EBC_UNCHANGED) {
			BroadcastTimestamp = value;
		} else if ((BroadcastTimestamp != null || value != null) &&
			(BroadcastTimestamp == null || value == null || !value.equals(BroadcastTimestamp))) {
			BroadcastTimestamp = value;
			ReportBroadcastResultChangeStat = EBC_UPDATE;
		}
	}

	private String RecipientTypeCode = null;

	public String getRecipientTypeCode() { return RecipientTypeCode; }
	public void setRecipientTypeCode(String value) {
		if (ReportBroadcastResultChangeStat != EBC_UNCHANGED) {
			RecipientTypeCode = value;
		} else if ((RecipientTypeCode != null || value != null) &&
			(RecipientTypeCode != null || value == null || !value.trim().equals("")) &&
			(RecipientTypeCode == null || value == null || !value.equals(RecipientTypeCode))) {
			// The code comparison is case-sensitive and untrimmed, so replacing "E" with "e" on an
			// unchanged bean is an update.
			RecipientTypeCode = value;
			ReportBroadcastResultChangeStat = EBC_UPDATE;
		}
	}

	private Integer RecipientId = null;

	public Integer getRecipientId() { return RecipientId; }
	public void setRecipientId(Integer value) {
		if (ReportBroadcastResultChangeStat != EBC_UNCHANGED) {
			RecipientId = value;
		} else if ((RecipientId != null || value != null) &&
			(RecipientId == null || value == null || !value.equals(RecipientId))) {
			RecipientId = value;
			ReportBroadcastResultChangeStat = EBC_UPDATE;
		}
	}

	private String EmailAddress = null;

	public String getEmailAddress() { return EmailAddress; }
	public void setEmailAddress(String value) {
		if (ReportBroadcastResultChangeStat != EBC_UNCHANGED) {
			EmailAddress = value;
		} else if ((EmailAddress != null || value != null) &&
			(EmailAddress != null || value == null || !value.trim().equals("")) &&
			(EmailAddress == null || value == null || !value.equals(EmailAddress))) {
			EmailAddress = value;
			ReportBroadcastResultChangeStat = EBC_UPDATE;
		}
	}

	private String RecipientURL = null;

	public String getRecipientURL() { return RecipientURL; }
	/**
	 * An unchanged result without a URL ignores whitespace, while an existing URL can be replaced
	 * by blank text and is then flagged.
	 */
	public void setRecipientURL(String value) {
		if (ReportBroadcastResultChangeStat != EBC_UNCHANGED) {
			RecipientURL = value;
		} else if ((RecipientURL != null || value != null) &&
			(RecipientURL != null || value == null || !value.trim().equals("")) &&
			(RecipientURL == null || value == null || !value.equals(RecipientURL))) {
			RecipientURL = value;
			ReportBroadcastResultChangeStat = EBC_UPDATE;
		}
	}

	private Boolean BroadcastSuccess = null;

	public Boolean getBroadcastSuccess() { return BroadcastSuccess; }
	/**
	 * There are three possible values, and a move between null, TRUE and FALSE in any direction is
	 * a change on an unchanged bean. Clearing a recorded FALSE to null therefore flags an update.
	 */
	public void setBroadcastSuccess(Boolean value) {
		if (ReportBroadcastResultChangeStat != EBC_UNCHANGED) {
			BroadcastSuccess = value;
		} else if ((BroadcastSuccess != null || value != null) &&
			(BroadcastSuccess == null || value == null || !value.equals(BroadcastSuccess))) {
			BroadcastSuccess = value;
			ReportBroadcastResultChangeStat = EBC_UPDATE;
		}
	}

	private String ResultCode = null;

	public String getResultCode() { return ResultCode; }
	public void setResultCode(String value) {
		if (ReportBroadcastResultChangeStat != EBC_UNCHANGED) {
			ResultCode = value;
		} else if ((ResultCode != null || value != null) &&
			(ResultCode != null || value == null || !value.trim().equals("")) &&
			(ResultCode == null || value == null || !value.equals(ResultCode))) {
			ResultCode = value;
			ReportBroadcastResultChangeStat = EBC_UPDATE;
		}
	}

	private String Description = null;

	public String getDescription() { return Description; }
	/**
	 * Description is a tracked column here, unlike the recipient bean's untracked display name, so
	 * a changed description on an unchanged bean marks the row for update.
	 */
	public void setDescription(String value) {
		if (ReportBroadcastResultChangeStat != EBC_UNCHANGED) {
			Description = value;
		} else if ((Description != null || value != null) &&
			(Description != null || value == null || !value.trim().equals("")) &&
			(Description == null || value == null || !value.equals(Description))) {
			Description = value;
			ReportBroadcastResultChangeStat = EBC_UPDATE;
		}
	}

	@Override
	public String toString() {

		StringBuffer sbuf = new StringBuffer(1024);

		sbuf.append("ReportBroadcastResult Bean Contents:\n");

		// A state outside the four constants prints no state text, and the first field label
		// follows directly.
		switch (ReportBroadcastResultChangeStat) {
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

		sbuf.append("\nBroadcastId: ");
		sbuf.append(BroadcastId);
		sbuf.append("\nBroadcastRunUUID: ");
		sbuf.append(BroadcastRunUUID);
		sbuf.append("\nReportId: ");
		sbuf.append(ReportId);
		sbuf.append("\nBroadcastTimestamp: ");
		sbuf.append(BroadcastTimestamp);
		sbuf.append("\nRecipientTypeCode: ");
		sbuf.append(RecipientTypeCode);
		sbuf.append("\nRecipientId: ");
		sbuf.append(RecipientId);
		sbuf.append("\nEmailAddress: ");
		sbuf.append(EmailAddress);
		sbuf.append("\nRecipientURL: ");
		sbuf.append(RecipientURL);
		sbuf.append("\nBroadcastSuccess: ");
		sbuf.append(BroadcastSuccess);
		sbuf.append("\nResultCode: ");
		sbuf.append(ResultCode);
		// Null fields appear as the word null, so a freshly built empty result shows every label
		// with null after it.
		sbuf.append("\nDescription: ");
		sbuf.append(Description);

		return sbuf.toString();
	} // End toString()

}
