/*
 * Holds the column values of one ReportGroup row together with a one-byte persistence state that
 * tells a saving layer whether to leave the row alone, update it, insert it or delete it. A bean
 * starts in the insert state, whether it is made empty or filled by the full constructor. A loader
 * is expected to call resetEBChangeStat once the values are read; only from then on do the setters
 * compare each new value with the stored one and raise the state to update on a real change.
 * setEBChangeStat overwrites the state with any byte, for instance to mark a row for deletion.
 * duplicate carries both the values and the state over to a new bean, and toString prints both for
 * logging.
 */
package com.brinorix.mi.data;

import com.brinorix.data.EntityBean;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;

import org.apache.log4j.Category;

/**
 * Persistent bean for one ReportGroup row: a dashboard tab, a sub tab, a dashboard category or
 * another group of reports.
 * It tracks its own persistence state in ReportGroupChangeStat.
 */
public class ReportGroupBean implements Serializable, EntityBean {

	private static final String cvsId = "$Id$";

	// LOGGER variable for use in bean functions
	private static final Category log = Category.getInstance(ReportGroupBean.class);

	/**
	 * Leaves every field null and the state at insert, so setters called on this bean store values
	 * without any comparison until resetEBChangeStat is called.
	 */
	public ReportGroupBean() { /* Default Constructor */ }

	/**
	 * Assigns fields directly, bypassing the setters, so the state stays at its default of 2
	 * (insert) whatever values are passed. The order is that of the manager's SELECT.
	 */
	public ReportGroupBean(
		Integer GroupId,
		String GroupTypeCode,
		Integer IpOwner,
		String OwnerTypeCode,
		String AccessCode,
		Date StartDate,
		Date EndDate,
		String StatusCode,
		String ShortDescription,
		String LongDescription,
		String LanguageCode,
		String StyleCode,
		String Audience,
		BigDecimal LastModifiedGMTDateTime,
		Integer IpLastModifier,
		Integer ParentGroupId,
		String EditSessionId,
		String CategoryCode,
		String SubCategoryCode,
		String PublishUUID,
		Timestamp TranslationTimestamp,
		String TranslationStatusCode,
		Integer HitCount,
		Timestamp PublishTimestamp,
		Integer IpCreator,
		String BroadcastSecurityCode,
		Boolean AdhocEmailEnabled) {

		this.GroupId = GroupId;
		this.GroupTypeCode = GroupTypeCode;
		this.IpOwner = IpOwner;
		this.OwnerTypeCode = OwnerTypeCode;
		this.AccessCode = AccessCode;
		this.StartDate = StartDate;
		this.EndDate = EndDate;
		this.StatusCode = StatusCode;
		this.ShortDescription = ShortDescription;
		this.LongDescription = LongDescription;
		this.LanguageCode = LanguageCode;
		this.StyleCode = StyleCode;
		this.Audience = Audience;
		this.LastModifiedGMTDateTime = LastModifiedGMTDateTime;
		this.IpLastModifier = IpLastModifier;
		this.ParentGroupId = ParentGroupId;
		this.EditSessionId = EditSessionId;
		this.CategoryCode = CategoryCode;
		this.SubCategoryCode = SubCategoryCode;
		this.PublishUUID = PublishUUID;
		this.TranslationTimestamp = TranslationTimestamp;
		this.TranslationStatusCode = TranslationStatusCode;
		this.HitCount = HitCount;
		this.PublishTimestamp = PublishTimestamp;
		this.IpCreator = IpCreator;
		this.BroadcastSecurityCode = BroadcastSecurityCode;
		this.AdhocEmailEnabled = AdhocEmailEnabled;
	} // End ReportGroupBean

	/**
	 * The key columns joined with '|'; a null part shows as "null".
	 */
	public String getPrimaryKey() {
		// String.valueOf(Object) turns an id of 42 into "42"; every bean without an id yields the
		// same "null" key, so such beans collide if they are keyed by this value.
		return String.valueOf(GroupId);
	}

	// 0 = unchanged, 1 = update, 2 = insert, 3 = delete
	private byte ReportGroupChangeStat = EBC_INSERT;

	/**
	 * Returns the raw byte; toString names only the four values 0 to 3 listed above.
	 */
	public byte getEBChangeStat() { return ReportGroupChangeStat; }
	/**
	 * No range check is made. Setters treat every value other than 0 as already dirty and store
	 * new values without comparing, so a value such as 5 stops change detection until the next
	 * reset.
	 */
	public void setEBChangeStat(byte changeVal) { ReportGroupChangeStat = changeVal; }
	/**
	 * Call after loading from or saving to the database, so later setter calls are compared
	 * against the stored values.
	 */
	public void resetEBChangeStat() { ReportGroupChangeStat = EBC_UNCHANGED; }

	/**
	 * Feeds getPrimaryKey; changing it on an unchanged bean marks an update like any other column.
	 */
	private Integer GroupId = null;

	public Integer getGroupId() { return GroupId; }
	/**
	 * Change tracking shared by every setter: while the state is not 0 the value is stored and the
	 * state is left as it is, so insert (2) and delete (3) are never downgraded to update. Only an
	 * unchanged bean (0) compares old and new values and moves to 1 on a real difference,
	 * including null to value and value to null.
	 */
	public void setGroupId(Integer value) {
		// Trace on a loaded bean (state 0) holding GroupId 7: setGroupId(7) fails the equals test
		// and does nothing; setGroupId(8) stores 8 and sets the state to 1; setGroupId(null) also
		// moves to 1. On a state-2 bean each of these calls just stores the value.
		if (ReportGroupChangeStat != EBC_UNCHANGED) {
			GroupId = value;
		} else if ((GroupId != null || value != null) &&
			(GroupId == null || value == null || !value.equals(GroupId))) {
			// The value is written only inside this branch, so on an unchanged bean an equal value
			// is never stored and the existing object instance is kept.
			GroupId = value;
			ReportGroupChangeStat = EBC_UPDATE;
		}
	}

	private String GroupTypeCode = null;

	public String getGroupTypeCode() { return GroupTypeCode; }
	/**
	 * String setters add one rule to the others: on an unchanged bean, a blank or
	 * whitespace-only value over a null field is ignored, so a blank form field does not
	 * force an update.
	 */
	public void setGroupTypeCode(String value) {
		// Traces on an unchanged bean: null then "  " is ignored and the field stays null; null
		// then "X" stores it and flags an update; "X" then "  " stores the blank and flags an
		// update, because the blank rule only guards a null field; "X" then "x" or "X " is a
		// change, since equals is case- and whitespace-sensitive.
		if (ReportGroupChangeStat != EBC_UNCHANGED) {
			GroupTypeCode = value;
		} else if ((GroupTypeCode != null || value != null) &&
			(GroupTypeCode != null || value == null || !value.trim().equals("")) &&
			(GroupTypeCode == null || value == null || !value.equals(GroupTypeCode))) {
			GroupTypeCode = value;
			ReportGroupChangeStat = EBC_UPDATE;
		}
	}

	private Integer IpOwner = null;

	public Integer getIpOwner() { return IpOwner; }
	public void setIpOwner(Integer value) {
		if (ReportGroupChangeStat != EBC_UNCHANGED) {
			IpOwner = value;
		} else if ((IpOwner != null || value != null) &&
			(IpOwner == null || value == null || !value.equals(IpOwner))) {
			IpOwner = value;
			ReportGroupChangeStat = EBC_UPDATE;
		}
	}

	private String OwnerTypeCode = null;

	public String getOwnerTypeCode() { return OwnerTypeCode; }
	public void setOwnerTypeCode(String value) {
		if (ReportGroupChangeStat != EBC_UNCHANGED) {
			OwnerTypeCode = value;
		} else if ((OwnerTypeCode != null || value != null) &&
			(OwnerTypeCode != null || value == null || !value.trim().equals("")) &&
			(OwnerTypeCode == null || value == null || !value.equals(OwnerTypeCode))) {
			OwnerTypeCode = value;
			ReportGroupChangeStat = EBC_UPDATE;
		}
	}

	private String AccessCode = null;

	public String getAccessCode() { return AccessCode; }
	public void setAccessCode(String value) {
		if (ReportGroupChangeStat != EBC_UNCHANGED) {
			AccessCode = value;
		} else if ((AccessCode != null || value != null) &&
			(AccessCode != null || value == null || !value.trim().equals("")) &&
			(AccessCode == null || value == null || !value.equals(AccessCode))) {
			AccessCode = value;
			ReportGroupChangeStat = EBC_UPDATE;
		}
	}

	/**
	 * Date.equals compares the millisecond value, so a different Date instance holding the same
	 * time is not a change. The field keeps a reference to the object passed in, so if the caller
	 * later mutates that object the field changes without touching the state.
	 */
	private Date StartDate = null;

	public Date getStartDate() { return StartDate; }
	public void setStartDate(Date value) {
		if (ReportGroupChangeStat != EBC_UNCHANGED) {
			StartDate = value;
		} else if ((StartDate != null || value != null) &&
			(StartDate == null || value == null || !value.equals(StartDate))) {
			StartDate = value;
			ReportGroupChangeStat = EBC_UPDATE;
		}
	}

	private Date EndDate = null;

	public Date getEndDate() { return EndDate; }
	public void setEndDate(Date value) {
		if (ReportGroupChangeStat != EBC_UNCHANGED) {
			EndDate = value;
		} else if ((EndDate != null || value != null) &&
			(EndDate == null || value == null || !value.equals(EndDate))) {
			EndDate = value;
			ReportGroupChangeStat = EBC_UPDATE;
		}
	}

	private String StatusCode = null;

	public String getStatusCode() { return StatusCode; }
	public void setStatusCode(String value) {
		if (ReportGroupChangeStat != EBC_UNCHANGED) {
			StatusCode = value;
		} else if ((StatusCode != null || value != null) &&
			(StatusCode != null || value == null || !value.trim().equals("")) &&
			(StatusCode == null || value == null || !value.equals(StatusCode))) {
			StatusCode = value;
			ReportGroupChangeStat = EBC_UPDATE;
		}
	}

	private String ShortDescription = null;

	public String getShortDescription() { return ShortDescription; }
	public void setShortDescription(String value) {
		if (ReportGroupChangeStat != EBC_UNCHANGED) {
			ShortDescription = value;
		} else if ((ShortDescription != null || value != null) &&
			(ShortDescription != null || value == null || !value.trim().equals("")) &&
			(ShortDescription == null || value == null || !value.equals(ShortDescription))) {
			ShortDescription = value;
			ReportGroupChangeStat = EBC_UPDATE;
		}
	}

	private String LongDescription = null;

	public String getLongDescription() { return LongDescription; }
	public void setLongDescription(String value) {
		if (ReportGroupChangeStat != EBC_UNCHANGED) {
			LongDescription = value;
		} else if ((LongDescription != null || value != null) &&
			(LongDescription != null || value == null || !value.trim().equals("")) &&
			(LongDescription == null || value == null || !value.equals(LongDescription))) {
			LongDescription = value;
			ReportGroupChangeStat = EBC_UPDATE;
		}
	}

	private String LanguageCode = null;

	public String getLanguageCode() { return LanguageCode; }
	public void setLanguageCode(String value) {
		if (ReportGroupChangeStat != EBC_UNCHANGED) {
			LanguageCode = value;
		} else if ((LanguageCode != null || value != null) &&
			(LanguageCode != null || value == null || !value.trim().equals("")) &&
			(LanguageCode == null || value == null || !value.equals(LanguageCode))) {
			LanguageCode = value;
			ReportGroupChangeStat = EBC_UPDATE;
		}
	}

	private String StyleCode = null;

	public String getStyleCode() { return StyleCode; }
	public void setStyleCode(String value) {
		if (ReportGroupChangeStat != EBC_UNCHANGED) {
			StyleCode = value;
		} else if ((StyleCode != null || value != null) &&
			(StyleCode != null || value == null || !value.trim().equals("")) &&
			(StyleCode == null || value == null || !value.equals(StyleCode))) {
			StyleCode = value;
			ReportGroupChangeStat = EBC_UPDATE;
		}
	}

	private String Audience = null;

	public String getAudience() { return Audience; }
	public void setAudience(String value) {
		if (ReportGroupChangeStat != EBC_UNCHANGED) {
			Audience = value;
		} else if ((Audience != null || value != null) &&
			(Audience != null || value == null || !value.trim().equals("")) &&
			(Audience == null || value == null || !value.equals(Audience))) {
			Audience = value;
			ReportGroupChangeStat = EBC_UPDATE;
		}
	}

	/**
	 * BigDecimal.equals also compares scale, so on an unchanged bean replacing 12.5 with 12.50
	 * counts as an update even though the numbers are equal.
	 */
	private BigDecimal LastModifiedGMTDateTime = null;

	public BigDecimal getLastModifiedGMTDateTime() { return LastModifiedGMTDateTime; }
	public void setLastModifiedGMTDateTime(BigDecimal value) {
		if (ReportGroupChangeStat != EBC_UNCHANGED) {
			LastModifiedGMTDateTime = value;
		} else if ((LastModifiedGMTDateTime != null || value != null) &&
			(LastModifiedGMTDateTime == null || value == null || !value.equals(LastModifiedGMTDateTime))) {
			LastModifiedGMTDateTime = value;
			ReportGroupChangeStat = EBC_UPDATE;
		}
	}

	private Integer IpLastModifier = null;

	public Integer getIpLastModifier() { return IpLastModifier; }
	public void setIpLastModifier(Integer value) {
		if (ReportGroupChangeStat != EBC_UNCHANGED) {
			IpLastModifier = value;
		} else if ((IpLastModifier != null || value != null) &&
			(IpLastModifier == null || value == null || !value.equals(IpLastModifier))) {
			IpLastModifier = value;
			ReportGroupChangeStat = EBC_UPDATE;
		}
	}

	private Integer ParentGroupId = null;

	public Integer getParentGroupId() { return ParentGroupId; }
	public void setParentGroupId(Integer value) {
		if (ReportGroupChangeStat != EBC_UNCHANGED) {
			ParentGroupId = value;
		} else if ((ParentGroupId != null || value != null) &&
			(ParentGroupId == null || value == null || !value.equals(ParentGroupId))) {
			ParentGroupId = value;
			ReportGroupChangeStat = EBC_UPDATE;
		}
	}

	private String EditSessionId = null;

	public String getEditSessionId() { return EditSessionId; }
	public void setEditSessionId(String value) {
		if (ReportGroupChangeStat != EBC_UNCHANGED) {
			EditSessionId = value;
		} else if ((EditSessionId != null || value != null) &&
			(EditSessionId != null || value == null || !value.trim().equals("")) &&
			(EditSessionId == null || value == null || !value.equals(EditSessionId))) {
			EditSessionId = value;
			ReportGroupChangeStat = EBC_UPDATE;
		}
	}

	private String CategoryCode = null;

	public String getCategoryCode() { return CategoryCode; }
	public void setCategoryCode(String value) {
		if (ReportGroupChangeStat != EBC_UNCHANGED) {
			CategoryCode = value;
		} else if ((CategoryCode != null || value != null) &&
			(CategoryCode != null || value == null || !value.trim().equals("")) &&
			(CategoryCode == null || value == null || !value.equals(CategoryCode))) {
			CategoryCode = value;
			ReportGroupChangeStat = EBC_UPDATE;
		}
	}

	private String SubCategoryCode = null;

	public String getSubCategoryCode() { return SubCategoryCode; }
	public void setSubCategoryCode(String value) {
		if (ReportGroupChangeStat != EBC_UNCHANGED) {
			SubCategoryCode = value;
		} else if ((SubCategoryCode != null || value != null) &&
			(SubCategoryCode != null || value == null || !value.trim().equals("")) &&
			(SubCategoryCode == null || value == null || !value.equals(SubCategoryCode))) {
			SubCategoryCode = value;
			ReportGroupChangeStat = EBC_UPDATE;
		}
	}

	/**
	 * Compared as an exact string, so the same identifier in upper case and in lower case counts
	 * as a change.
	 */
	private String PublishUUID = null;

	public String getPublishUUID() { return PublishUUID; }
	public void setPublishUUID(String value) {
		if (ReportGroupChangeStat != EBC_UNCHANGED) {
			PublishUUID = value;
		} else if ((PublishUUID != null || value != null) &&
			(PublishUUID != null || value == null || !value.trim().equals("")) &&
			(PublishUUID == null || value == null || !value.equals(PublishUUID))) {
			PublishUUID = value;
			ReportGroupChangeStat = EBC_UPDATE;
		}
	}

	/**
	 * Timestamp.equals includes nanoseconds, so two timestamps in the same millisecond that differ
	 * in nanos count as a change.
	 */
	private Timestamp TranslationTimestamp = null;

	public Timestamp getTranslationTimestamp() { return TranslationTimestamp; }
	public void setTranslationTimestamp(Timestamp value) {
		if (ReportGroupChangeStat != EBC_UNCHANGED) {
			TranslationTimestamp = value;
		} else if ((TranslationTimestamp != null || value != null) &&
			(TranslationTimestamp == null || value == null || !value.equals(TranslationTimestamp))) {
			TranslationTimestamp = value;
			ReportGroupChangeStat = EBC_UPDATE;
		}
	}

	private String TranslationStatusCode = null;

	public String getTranslationStatusCode() { return TranslationStatusCode; }
	public void setTranslationStatusCode(String value) {
		if (ReportGroupChangeStat != EBC_UNCHANGED) {
			TranslationStatusCode = value;
		} else if ((TranslationStatusCode != null || value != null) &&
			(TranslationStatusCode != null || value == null || !value.trim().equals("")) &&
			(TranslationStatusCode == null || value == null || !value.equals(TranslationStatusCode))) {
			TranslationStatusCode = value;
			ReportGroupChangeStat = EBC_UPDATE;
		}
	}

	/**
	 * Integer.equals compares values, so a fresh Integer 3 over a stored 3 is no change even when
	 * the two instances differ.
	 */
	private Integer HitCount = null;

	public Integer getHitCount() { return HitCount; }
	public void setHitCount(Integer value) {
		if (ReportGroupChangeStat != EBC_UNCHANGED) {
			HitCount = value;
		} else if ((HitCount != null || value != null) &&
			(HitCount == null || value == null || !value.equals(HitCount))) {
			HitCount = value;
			ReportGroupChangeStat = EBC_UPDATE;
		}
	}

	private Timestamp PublishTimestamp = null;

	public Timestamp getPublishTimestamp() { return PublishTimestamp; }
	public void setPublishTimestamp(Timestamp value) {
		if (ReportGroupChangeStat != EBC_UNCHANGED) {
			PublishTimestamp = value;
		} else if ((PublishTimestamp != null || value != null) &&
			(PublishTimestamp == null || value == null || !value.equals(PublishTimestamp))) {
			PublishTimestamp = value;
			ReportGroupChangeStat = EBC_UPDATE;
		}
	}

	private Integer IpCreator = null;

	public Integer getIpCreator() { return IpCreator; }
	public void setIpCreator(Integer value) {
		if (ReportGroupChangeStat != EBC_UNCHANGED) {
			IpCreator = value;
		} else if ((IpCreator != null || value != null) &&
			(IpCreator == null || value == null || !value.equals(IpCreator))) {
			IpCreator = value;
			ReportGroupChangeStat = EBC_UPDATE;
		}
	}

	private String BroadcastSecurityCode = null;

	public String getBroadcastSecurityCode() { return BroadcastSecurityCode; }
	public void setBroadcastSecurityCode(String value) {
		if (ReportGroupChangeStat != EBC_UNCHANGED) {
			BroadcastSecurityCode = value;
		} else if ((BroadcastSecurityCode != null || value != null) &&
			(BroadcastSecurityCode != null || value == null || !value.trim().equals("")) &&
			(BroadcastSecurityCode == null || value == null || !value.equals(BroadcastSecurityCode))) {
			BroadcastSecurityCode = value;
			ReportGroupChangeStat = EBC_UPDATE;
		}
	}

	/**
	 * Three states are possible: null, TRUE and FALSE. Moving from null to FALSE on an unchanged
	 * bean is a change.
	 */
	private Boolean AdhocEmailEnabled = null;

	public Boolean getAdhocEmailEnabled() { return AdhocEmailEnabled; }
	public void setAdhocEmailEnabled(Boolean value) {
		if (ReportGroupChangeStat != EBC_UNCHANGED) {
			AdhocEmailEnabled = value;
		} else if ((AdhocEmailEnabled != null || value != null) &&
			(AdhocEmailEnabled == null || value == null || !value.equals(AdhocEmailEnabled))) {
			AdhocEmailEnabled = value;
			ReportGroupChangeStat = EBC_UPDATE;
		}
	}

	/**
	 * A copy with the same values and the same state, so it persists the same way (for example
	 * as an insert or a delete). Dates and byte arrays are copied, not shared.
	 */
	public ReportGroupBean duplicate() {
		// Built with the default constructor, so every field below is written directly, bypassing
		// the setters; the last assignment then replaces the copy's initial insert state with the
		// source's state.
		ReportGroupBean copy = new ReportGroupBean();
		copy.GroupId = GroupId;
		copy.GroupTypeCode = GroupTypeCode;
		copy.IpOwner = IpOwner;
		copy.OwnerTypeCode = OwnerTypeCode;
		copy.AccessCode = AccessCode;
		// java.sql.Date and Timestamp are mutable, so each is cloned and a setTime on one bean's
		// value cannot alter the other. String, Integer, BigDecimal and Boolean are immutable, so
		// sharing them is enough.
		copy.StartDate = StartDate == null ? null : (Date) StartDate.clone();
		copy.EndDate = EndDate == null ? null : (Date) EndDate.clone();
		copy.StatusCode = StatusCode;
		copy.ShortDescription = ShortDescription;
		copy.LongDescription = LongDescription;
		copy.LanguageCode = LanguageCode;
		copy.StyleCode = StyleCode;
		copy.Audience = Audience;
		copy.LastModifiedGMTDateTime = LastModifiedGMTDateTime;
		copy.IpLastModifier = IpLastModifier;
		copy.ParentGroupId = ParentGroupId;
		copy.EditSessionId = EditSessionId;
		copy.CategoryCode = CategoryCode;
		copy.SubCategoryCode = SubCategoryCode;
		copy.PublishUUID = PublishUUID;
		copy.TranslationTimestamp = TranslationTimestamp == null ? null : (Timestamp) TranslationTimestamp.clone();
		copy.TranslationStatusCode = TranslationStatusCode;
		copy.HitCount = HitCount;
		copy.PublishTimestamp = PublishTimestamp == null ? null : (Timestamp) PublishTimestamp.clone();
		copy.IpCreator = IpCreator;
		copy.BroadcastSecurityCode = BroadcastSecurityCode;
		copy.AdhocEmailEnabled = AdhocEmailEnabled;
		// Copied last. A duplicate of an unchanged bean is itself unchanged, so its setters
		// compare against the copied values.
		copy.ReportGroupChangeStat = ReportGroupChangeStat;
		return copy;
	}

	/**
	 * Same value as getAdhocEmailEnabled(); null when it was never set.
	 */
	public Boolean isAdhocEmailEnabled() {
		// Returns the wrapper. Unboxing a null here, as in if (bean.isAdhocEmailEnabled()), throws
		// NullPointerException, so callers must test for null or use Boolean.TRUE.equals.
		return AdhocEmailEnabled;
	}

	/**
	 * Overrides Object.toString, so string concatenation and loggers that print the bean produce
	 * this multi-line dump.
	 */
	@Override
	public String toString() {

		// 1024 is only the initial capacity; the buffer grows when the dump is longer, for example
		// with a long description.
		StringBuffer sbuf = new StringBuffer(1024);

		sbuf.append("ReportGroup Bean Contents:\n");

		// There is no default branch. A state outside 0 to 3, which setEBChangeStat allows, adds
		// no state text, and the output goes straight from the header to the first field line.
		switch (ReportGroupChangeStat) {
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

		sbuf.append("\nGroupId: ");
		// StringBuffer.append(Object) writes "null" for a null field, so missing values show as
		// "GroupId: null" rather than failing.
		sbuf.append(GroupId);
		sbuf.append("\nGroupTypeCode: ");
		sbuf.append(GroupTypeCode);
		sbuf.append("\nIpOwner: ");
		sbuf.append(IpOwner);
		sbuf.append("\nOwnerTypeCode: ");
		sbuf.append(OwnerTypeCode);
		sbuf.append("\nAccessCode: ");
		sbuf.append(AccessCode);
		sbuf.append("\nStartDate: ");
		sbuf.append(StartDate);
		sbuf.append("\nEndDate: ");
		sbuf.append(EndDate);
		sbuf.append("\nStatusCode: ");
		sbuf.append(StatusCode);
		sbuf.append("\nShortDescription: ");
		sbuf.append(ShortDescription);
		sbuf.append("\nLongDescription: ");
		sbuf.append(LongDescription);
		sbuf.append("\nLanguageCode: ");
		sbuf.append(LanguageCode);
		sbuf.append("\nStyleCode: ");
		sbuf.append(StyleCode);
		sbuf.append("\nAudience: ");
		sbuf.append(Audience);
		sbuf.append("\nLastModifiedGMTDateTime: ");
		sbuf.append(LastModifiedGMTDateTime);
		sbuf.append("\nIpLastModifier: ");
		sbuf.append(IpLastModifier);
		sbuf.append("\nParentGroupId: ");
		sbuf.append(ParentGroupId);
		sbuf.append("\nEditSessionId: ");
		sbuf.append(EditSessionId);
		sbuf.append("\nCategoryCode: ");
		sbuf.append(CategoryCode);
		sbuf.append("\nSubCategoryCode: ");
		sbuf.append(SubCategoryCode);
		sbuf.append("\nPublishUUID: ");
		sbuf.append(PublishUUID);
		sbuf.append("\nTranslationTimestamp: ");
		sbuf.append(TranslationTimestamp);
		sbuf.append("\nTranslationStatusCode: ");
		sbuf.append(TranslationStatusCode);
		sbuf.append("\nHitCount: ");
		sbuf.append(HitCount);
		sbuf.append("\nPublishTimestamp: ");
		sbuf.append(PublishTimestamp);
		sbuf.append("\nIpCreator: ");
		sbuf.append(IpCreator);
		sbuf.append("\nBroadcastSecurityCode: ");
		sbuf.append(BroadcastSecurityCode);
		sbuf.append("\nAdhocEmailEnabled: ");
		sbuf.append(AdhocEmailEnabled);

		// Each field sits on its own line after the state line, and the result has no trailing
		// newline.
		return sbuf.toString();
	} // End toString()

}
