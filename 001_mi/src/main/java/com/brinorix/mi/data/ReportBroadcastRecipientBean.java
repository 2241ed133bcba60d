/*
 * Holds one broadcast recipient row in memory, together with a byte that tells a persistence layer
 * whether to leave, update, insert or delete it. Both constructors leave the state at insert. Once
 * resetEBChangeStat moves it to unchanged, each tracked setter compares the new value with the old
 * one and switches the state to update on the first real difference. While the state is anything
 * else, setters just store the value and leave the state alone, so an insert or a delete stays
 * one. Description is outside this tracking, and toString prints the state followed by the tracked
 * columns.
 */
package com.brinorix.mi.data;

import com.brinorix.data.EntityBean;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Date;

import org.apache.log4j.Category;

/**
 * Persistent bean for one ReportBroadcastRecipient row: a person, group, email address or report
 * that receives a broadcast. Description is the display name the process looks up for it.
 * It tracks its own persistence state in ReportBroadcastRecipientChangeStat.
 */
public class ReportBroadcastRecipientBean implements Serializable, EntityBean {

	private static final String cvsId = "$Id$";

	// LOGGER variable for use in bean functions
	private static final Category log = Category.getInstance(ReportBroadcastRecipientBean.class);

	/**
	 * Leaves every column null and the state at insert.
	 */
	public ReportBroadcastRecipientBean() { /* Default Constructor */ }

	/**
	 * Assigns fields directly, bypassing the setters, so the state stays at its default of 2
	 * (insert) whatever values are passed. The order is that of the manager's SELECT.
	 */
	public ReportBroadcastRecipientBean(
		Integer BroadcastId,
		String RecipientTypeCode,
		Integer RecipientId,
		String SubscriptionCode,
		BigDecimal CreationGMTDateTime,
		Date CreationDate,
		Integer CreationTime,
		String EmailAddress) {

		this.BroadcastId = BroadcastId;
		this.RecipientTypeCode = RecipientTypeCode;
		this.RecipientId = RecipientId;
		this.SubscriptionCode = SubscriptionCode;
		this.CreationGMTDateTime = CreationGMTDateTime;
		this.CreationDate = CreationDate;
		this.CreationTime = CreationTime;
		this.EmailAddress = EmailAddress;
	} // End ReportBroadcastRecipientBean

	// 0 = unchanged, 1 = update, 2 = insert, 3 = delete
	private byte ReportBroadcastRecipientChangeStat = EBC_INSERT;

	/**
	 * Returns the raw byte, which callers compare with the EBC_ constants that EntityBean
	 * supplies.
	 */
	public byte getEBChangeStat() { return ReportBroadcastRecipientChangeStat; }
	/**
	 * Stores any byte without a check. A value outside 0 to 3 is kept, and toString then prints no
	 * state text for it.
	 */
	public void setEBChangeStat(byte changeVal) { ReportBroadcastRecipientChangeStat = changeVal; }
	/**
	 * Call this once the bean matches its stored row. Until then setters never flag an update,
	 * because the state is still insert.
	 */
	public void resetEBChangeStat() { ReportBroadcastRecipientChangeStat = EBC_UNCHANGED; }

	private Integer BroadcastId = null;

	public Integer getBroadcastId() { return BroadcastId; }
	/**
	 * For example, on an unchanged bean holding 7, passing 7 does nothing and passing 8 stores it
	 * and sets the state to update. Passing null also counts as a change, because exactly one side
	 * is null.
	 */
	public void setBroadcastId(Integer value) {
		// A pending state wins here: the value is stored but the state is untouched, so a row
		// marked for deletion is not turned into an update.
		if (ReportBroadcastRecipientChangeStat != EBC_UNCHANGED) {
			BroadcastId = value;
		} else if ((BroadcastId != null || value != null) &&
			(BroadcastId == null || value == null || !value.equals(BroadcastId))) {
			BroadcastId = value;
			ReportBroadcastRecipientChangeStat = EBC_UPDATE;
		}
	}

	private String RecipientTypeCode = null;

	public String getRecipientTypeCode() { return RecipientTypeCode; }
	/**
	 * String setters add one rule to the others: on an unchanged bean, a blank or
	 * whitespace-only value over a null field is ignored, so a blank form field does not
	 * force an update.
	 */
	public void setRecipientTypeCode(String value) {
		if (ReportBroadcastRecipientChangeStat != EBC_UNCHANGED) {
			RecipientTypeCode = value;
		} else if ((RecipientTypeCode != null || value != null) &&
			(RecipientTypeCode != null || value == null || !value.trim().equals("")) &&
			(RecipientTypeCode == null || value == null || !value.equals(RecipientTypeCode))) {
			// The comparison is exact and untrimmed, so on an unchanged bean holding "E", passing
			// "E " or "e" is a change.
			RecipientTypeCode = value;
			ReportBroadcastRecipientChangeStat = EBC_UPDATE;
		}
	}

	private Integer RecipientId = null;

	public Integer getRecipientId() { return RecipientId; }
	public void setRecipientId(Integer value) {
		if (ReportBroadcastRecipientChangeStat != EBC_UNCHANGED) {
			RecipientId = value;
		} else if ((RecipientId != null || value != null) &&
			(RecipientId == null || value == null || !value.equals(RecipientId))) {
			RecipientId = value;
			ReportBroadcastRecipientChangeStat = EBC_UPDATE;
		}
	}

	private String SubscriptionCode = null;

	public String getSubscriptionCode() { return SubscriptionCode; }
	public void setSubscriptionCode(String value) {
		if (ReportBroadcastRecipientChangeStat != EBC_UNCHANGED) {
			SubscriptionCode = value;
		} else if ((SubscriptionCode != null || value != null) &&
			(SubscriptionCode != null || value == null || !value.trim().equals("")) &&
			(SubscriptionCode == null || value == null || !value.equals(SubscriptionCode))) {
			SubscriptionCode = value;
			ReportBroadcastRecipientChangeStat = EBC_UPDATE;
		}
	}

	private BigDecimal CreationGMTDateTime = null;

	public BigDecimal getCreationGMTDateTime() { return CreationGMTDateTime; }
	/**
	 * BigDecimal.equals also compares scale, so on an unchanged bean replacing 1.0 with 1.00 marks
	 * the row for update even though the numbers are equal.
	 */
	public void setCreationGMTDateTime(BigDecimal value) {
		if (ReportBroadcastRecipientChangeStat != EBC_UNCHANGED) {
			CreationGMTDateTime = value;
		} else if ((CreationGMTDateTime != null || value != null) &&
			(CreationGMTDateTime == null || value == null || !value.equals(CreationGMTDateTime))) {
			CreationGMTDateTime = value;
			ReportBroadcastRecipientChangeStat = EBC_UPDATE;
		}
	}

	private Date CreationDate = null;

	public Date getCreationDate() { return CreationDate; }
	/**
	 * Date equality compares the full millisecond value, so two dates for the same day built from
	 * different times of day count as a change.
	 */
	public void setCreationDate(Date value) {
		if (ReportBroadcastRecipientChangeStat != EBC_UNCHANGED) {
			CreationDate = value;
		} else if ((CreationDate != null || value != null) &&
			(CreationDate == null || value == null || !value.equals(CreationDate))) {
			CreationDate = value;
			ReportBroadcastRecipientChangeStat = EBC_UPDATE;
		}
	}

	private Integer CreationTime = null;

	public Integer getCreationTime() { return CreationTime; }
	public void setCreationTime(Integer value) {
		if (ReportBroadcastRecipientChangeStat != EBC_UNCHANGED) {
			CreationTime = value;
		} else if ((CreationTime != null || value != null) &&
			(CreationTime == null || value == null || !value.equals(CreationTime))) {
			CreationTime = value;
			ReportBroadcastRecipientChangeStat = EBC_UPDATE;
		}
	}

	private String EmailAddress = null;

	public String getEmailAddress() { return EmailAddress; }
	/**
	 * On an unchanged bean with no address, "   " is ignored, but replacing an existing address
	 * with "" is stored and flagged.
	 */
	public void setEmailAddress(String value) {
		if (ReportBroadcastRecipientChangeStat != EBC_UNCHANGED) {
			EmailAddress = value;
		} else if ((EmailAddress != null || value != null) &&
			(EmailAddress != null || value == null || !value.trim().equals("")) &&
			(EmailAddress == null || value == null || !value.equals(EmailAddress))) {
			EmailAddress = value;
			ReportBroadcastRecipientChangeStat = EBC_UPDATE;
		}
	}

	// Not a column: not tracked, not written by the manager.
	private String Description = null;

	public String getDescription() { return Description; }
	/**
	 * A plain setter, so changing the display name never alters the state.
	 */
	public void setDescription(String value) { Description = value; }


	@Override
	public String toString() {

		StringBuffer sbuf = new StringBuffer(1024);

		sbuf.append("ReportBroadcastRecipient Bean Contents:\n");

		// States outside the four constants match no case, so nothing is printed before the first
		// field label.
		switch (ReportBroadcastRecipientChangeStat) {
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
		sbuf.append("\nRecipientTypeCode: ");
		sbuf.append(RecipientTypeCode);
		sbuf.append("\nRecipientId: ");
		sbuf.append(RecipientId);
		sbuf.append("\nSubscriptionCode: ");
		sbuf.append(SubscriptionCode);
		sbuf.append("\nCreationGMTDateTime: ");
		sbuf.append(CreationGMTDateTime);
		sbuf.append("\nCreationDate: ");
		sbuf.append(CreationDate);
		sbuf.append("\nCreationTime: ");
		sbuf.append(CreationTime);
		sbuf.append("\nEmailAddress: ");
		sbuf.append(EmailAddress);

		return sbuf.toString();
	} // End toString()

}
