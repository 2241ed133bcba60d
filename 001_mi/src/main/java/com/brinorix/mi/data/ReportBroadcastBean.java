/*
 * Carries one broadcast row through edit and save. The thirty-argument constructor fills every
 * column while leaving the state at insert, and setters on twenty-seven of the columns apply the
 * change-tracking rules, so a loaded and reset bean is marked for update only when a value really
 * differs. DeliverySQL, RecipientFieldId and FilterCode have getters only and keep whatever the
 * constructor gave them. The report association and its field list are plain references that their
 * setters swap without touching the state, and toString lists the state and all thirty columns but
 * neither of those two.
 */
package com.brinorix.mi.data;

import com.brinorix.data.EntityBean;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.apache.log4j.Category;

/**
 * Persistent bean for one ReportBroadcast row: a scheduled or ad hoc delivery of a report. For a
 * broadcast whose recipients come from a report, the association to that report and its fields
 * are held in ReportAssociate and ReportAssociateFields.
 * It tracks its own persistence state in ReportBroadcastChangeStat.
 */
public class ReportBroadcastBean implements Serializable, EntityBean {

	private static final String cvsId = "$Id$";

	// LOGGER variable for use in bean functions
	private static final Category log = Category.getInstance(ReportBroadcastBean.class);

	/**
	 * Starts with thirty nulls and the state at insert, so each setter just stores its value;
	 * DeliverySQL, RecipientFieldId and FilterCode stay null on such an instance because nothing
	 * else writes them.
	 */
	public ReportBroadcastBean() { /* Default Constructor */ }

	/**
	 * Assigns fields directly, bypassing the setters, so the state stays at its default of 2
	 * (insert) whatever values are passed. The order is that of the manager's SELECT.
	 */
	public ReportBroadcastBean(
		Integer BroadcastId,
		Integer ReportId,
		String BroadcastTypeCode,
		String BroadcastCode,
		String ServerAddress,
		String ServerDirectory,
		String UserName,
		String Password,
		String FileName,
		String SubjectLine,
		String BodyText,
		String DeliverySQL,
		Integer IpLastModifier,
		BigDecimal LastModifiedGMTDateTime,
		Date LastModifiedDate,
		Integer LastModifiedTime,
		Integer IpStatusNotify,
		String StatusNotificationCode,
		Integer RecipientFieldId,
		String RecipientSourceCode,
		String DeliveryRuleTypeCode,
		String FilterCode,
		String FilterSourceCode,
		Integer DataFilterId,
		Date StartDate,
		Date EndDate,
		String RequestTypeCode,
		Timestamp StartTimestamp,
		Integer DateFieldId,
		String PriorityCode) {

		// A load is expected to be this constructor followed by resetEBChangeStat; skipping the
		// reset leaves the bean at insert (2), and later setter calls then never move it to
		// update, because only state 0 compares values.
		this.BroadcastId = BroadcastId;
		this.ReportId = ReportId;
		this.BroadcastTypeCode = BroadcastTypeCode;
		this.BroadcastCode = BroadcastCode;
		this.ServerAddress = ServerAddress;
		this.ServerDirectory = ServerDirectory;
		this.UserName = UserName;
		this.Password = Password;
		this.FileName = FileName;
		this.SubjectLine = SubjectLine;
		this.BodyText = BodyText;
		this.DeliverySQL = DeliverySQL;
		this.IpLastModifier = IpLastModifier;
		this.LastModifiedGMTDateTime = LastModifiedGMTDateTime;
		this.LastModifiedDate = LastModifiedDate;
		this.LastModifiedTime = LastModifiedTime;
		this.IpStatusNotify = IpStatusNotify;
		this.StatusNotificationCode = StatusNotificationCode;
		this.RecipientFieldId = RecipientFieldId;
		this.RecipientSourceCode = RecipientSourceCode;
		this.DeliveryRuleTypeCode = DeliveryRuleTypeCode;
		this.FilterCode = FilterCode;
		this.FilterSourceCode = FilterSourceCode;
		this.DataFilterId = DataFilterId;
		this.StartDate = StartDate;
		this.EndDate = EndDate;
		this.RequestTypeCode = RequestTypeCode;
		this.StartTimestamp = StartTimestamp;
		this.DateFieldId = DateFieldId;
		this.PriorityCode = PriorityCode;
	} // End ReportBroadcastBean

	// 0 = unchanged, 1 = update, 2 = insert, 3 = delete
	private byte ReportBroadcastChangeStat = EBC_INSERT;

	/**
	 * Reads the state the setters maintain; a state of 1 says that at least one tracked column
	 * differed from its value at the last reset, not which column.
	 */
	public byte getEBChangeStat() { return ReportBroadcastChangeStat; }
	/**
	 * Overwrites without checks, so it can undo a setter's update mark; setting 0 here makes the
	 * current values the baseline for later comparisons, exactly as resetEBChangeStat does.
	 */
	public void setEBChangeStat(byte changeVal) { ReportBroadcastChangeStat = changeVal; }
	/**
	 * Call after loading from or saving to the database, so later setter calls are compared
	 * against the stored values.
	 */
	public void resetEBChangeStat() { ReportBroadcastChangeStat = EBC_UNCHANGED; }

	private Integer BroadcastId = null;

	public Integer getBroadcastId() { return BroadcastId; }
	/**
	 * Change tracking shared by every setter: while the state is not 0 the value is stored and the
	 * state is left as it is, so insert (2) and delete (3) are never downgraded to update. Only an
	 * unchanged bean (0) compares old and new values and moves to 1 on a real difference,
	 * including null to value and value to null.
	 */
	public void setBroadcastId(Integer value) {
		// Example: with state 0 and BroadcastId 7, a value of 7 gives equals true, so neither
		// branch stores anything and the state stays 0; a value of 8 stores 8 and sets the state
		// to 1.
		if (ReportBroadcastChangeStat != EBC_UNCHANGED) {
			BroadcastId = value;
		} else if ((BroadcastId != null || value != null) &&
			(BroadcastId == null || value == null || !value.equals(BroadcastId))) {
			// Reached only from state 0, so the store and the move to update always happen
			// together; a second call with another value leaves the state at 1.
			BroadcastId = value;
			ReportBroadcastChangeStat = EBC_UPDATE;
		}
	}

	private Integer ReportId = null;

	public Integer getReportId() { return ReportId; }
	/**
	 * Integer values are compared with equals, not identity, so a different Integer object holding
	 * the stored number counts as no change.
	 */
	public void setReportId(Integer value) {
		if (ReportBroadcastChangeStat != EBC_UNCHANGED) {
			ReportId = value;
		} else if ((ReportId != null || value != null) &&
			(ReportId == null || value == null || !value.equals(ReportId))) {
			ReportId = value;
			ReportBroadcastChangeStat = EBC_UPDATE;
		}
	}

	private String BroadcastTypeCode = null;

	public String getBroadcastTypeCode() { return BroadcastTypeCode; }
	/**
	 * String setters add one rule to the others: on an unchanged bean, a blank or
	 * whitespace-only value over a null field is ignored, so a blank form field does not
	 * force an update.
	 */
	public void setBroadcastTypeCode(String value) {
		// Trace on an unchanged bean with BroadcastTypeCode null: a value of two spaces fails the
		// middle clause and is dropped, and the state stays 0; a value of E passes all three
		// clauses, is stored, and the state becomes 1; with E already stored, a value of E fails
		// the last clause.
		if (ReportBroadcastChangeStat != EBC_UNCHANGED) {
			BroadcastTypeCode = value;
		} else if ((BroadcastTypeCode != null || value != null) &&
			(BroadcastTypeCode != null || value == null || !value.trim().equals("")) &&
			(BroadcastTypeCode == null || value == null || !value.equals(BroadcastTypeCode))) {
			// The blank check applies only while the field is null: over a stored value, a blank
			// string is a real difference and is stored with state 1, and the comparison is case
			// and space sensitive, so E, e and E with a trailing space all differ.
			BroadcastTypeCode = value;
			ReportBroadcastChangeStat = EBC_UPDATE;
		}
	}

	private String BroadcastCode = null;

	public String getBroadcastCode() { return BroadcastCode; }
	/**
	 * No trimming happens before storing; a value that passes the checks is kept exactly as given,
	 * leading and trailing spaces included.
	 */
	public void setBroadcastCode(String value) {
		if (ReportBroadcastChangeStat != EBC_UNCHANGED) {
			BroadcastCode = value;
		} else if ((BroadcastCode != null || value != null) &&
			(BroadcastCode != null || value == null || !value.trim().equals("")) &&
			(BroadcastCode == null || value == null || !value.equals(BroadcastCode))) {
			BroadcastCode = value;
			ReportBroadcastChangeStat = EBC_UPDATE;
		}
	}

	private String ServerAddress = null;

	public String getServerAddress() { return ServerAddress; }
	/**
	 * On a bean still at insert (2), a blank ServerAddress is stored as given, because the blank
	 * check runs only in state 0.
	 */
	public void setServerAddress(String value) {
		if (ReportBroadcastChangeStat != EBC_UNCHANGED) {
			ServerAddress = value;
		} else if ((ServerAddress != null || value != null) &&
			(ServerAddress != null || value == null || !value.trim().equals("")) &&
			(ServerAddress == null || value == null || !value.equals(ServerAddress))) {
			ServerAddress = value;
			ReportBroadcastChangeStat = EBC_UPDATE;
		}
	}

	private String ServerDirectory = null;

	public String getServerDirectory() { return ServerDirectory; }
	public void setServerDirectory(String value) {
		if (ReportBroadcastChangeStat != EBC_UNCHANGED) {
			ServerDirectory = value;
		} else if ((ServerDirectory != null || value != null) &&
			(ServerDirectory != null || value == null || !value.trim().equals("")) &&
			(ServerDirectory == null || value == null || !value.equals(ServerDirectory))) {
			ServerDirectory = value;
			ReportBroadcastChangeStat = EBC_UPDATE;
		}
	}

	private String UserName = null;

	public String getUserName() { return UserName; }
	public void setUserName(String value) {
		if (ReportBroadcastChangeStat != EBC_UNCHANGED) {
			UserName = value;
		} else if ((UserName != null || value != null) &&
			(UserName != null || value == null || !value.trim().equals("")) &&
			(UserName == null || value == null || !value.equals(UserName))) {
			UserName = value;
			ReportBroadcastChangeStat = EBC_UPDATE;
		}
	}

	private String Password = null;

	public String getPassword() { return Password; }
	public void setPassword(String value) {
		if (ReportBroadcastChangeStat != EBC_UNCHANGED) {
			Password = value;
		} else if ((Password != null || value != null) &&
			(Password != null || value == null || !value.trim().equals("")) &&
			(Password == null || value == null || !value.equals(Password))) {
			Password = value;
			ReportBroadcastChangeStat = EBC_UPDATE;
		}
	}

	private String FileName = null;

	public String getFileName() { return FileName; }
	public void setFileName(String value) {
		if (ReportBroadcastChangeStat != EBC_UNCHANGED) {
			FileName = value;
		} else if ((FileName != null || value != null) &&
			(FileName != null || value == null || !value.trim().equals("")) &&
			(FileName == null || value == null || !value.equals(FileName))) {
			FileName = value;
			ReportBroadcastChangeStat = EBC_UPDATE;
		}
	}

	private String SubjectLine = null;

	public String getSubjectLine() { return SubjectLine; }
	public void setSubjectLine(String value) {
		if (ReportBroadcastChangeStat != EBC_UNCHANGED) {
			SubjectLine = value;
		} else if ((SubjectLine != null || value != null) &&
			(SubjectLine != null || value == null || !value.trim().equals("")) &&
			(SubjectLine == null || value == null || !value.equals(SubjectLine))) {
			SubjectLine = value;
			ReportBroadcastChangeStat = EBC_UPDATE;
		}
	}

	private String BodyText = null;

	public String getBodyText() { return BodyText; }
	public void setBodyText(String value) {
		if (ReportBroadcastChangeStat != EBC_UNCHANGED) {
			BodyText = value;
		} else if ((BodyText != null || value != null) &&
			(BodyText != null || value == null || !value.trim().equals("")) &&
			(BodyText == null || value == null || !value.equals(BodyText))) {
			BodyText = value;
			ReportBroadcastChangeStat = EBC_UPDATE;
		}
	}

	/**
	 * No setter: DeliverySQL can only come from the full constructor, so it cannot be changed on a
	 * loaded bean and never affects the state.
	 */
	private String DeliverySQL = null;

	public String getDeliverySQL() { return DeliverySQL; }

	private Integer IpLastModifier = null;

	public Integer getIpLastModifier() { return IpLastModifier; }
	/**
	 * Storing the same id again on an unchanged bean does nothing; any other id, or null over a
	 * stored id, marks the bean for update.
	 */
	public void setIpLastModifier(Integer value) {
		if (ReportBroadcastChangeStat != EBC_UNCHANGED) {
			IpLastModifier = value;
		} else if ((IpLastModifier != null || value != null) &&
			(IpLastModifier == null || value == null || !value.equals(IpLastModifier))) {
			IpLastModifier = value;
			ReportBroadcastChangeStat = EBC_UPDATE;
		}
	}

	private BigDecimal LastModifiedGMTDateTime = null;

	public BigDecimal getLastModifiedGMTDateTime() { return LastModifiedGMTDateTime; }
	/**
	 * BigDecimal.equals also compares scale, so on an unchanged bean 1.50 over a stored 1.5 counts
	 * as a difference: it is stored and the state moves to 1.
	 */
	public void setLastModifiedGMTDateTime(BigDecimal value) {
		if (ReportBroadcastChangeStat != EBC_UNCHANGED) {
			LastModifiedGMTDateTime = value;
		} else if ((LastModifiedGMTDateTime != null || value != null) &&
			(LastModifiedGMTDateTime == null || value == null || !value.equals(LastModifiedGMTDateTime))) {
			LastModifiedGMTDateTime = value;
			ReportBroadcastChangeStat = EBC_UPDATE;
		}
	}

	private Date LastModifiedDate = null;

	public Date getLastModifiedDate() { return LastModifiedDate; }
	/**
	 * java.sql.Date uses the java.util.Date equals, which compares the exact millisecond value, so
	 * two dates for the same day with different time parts count as a change.
	 */
	public void setLastModifiedDate(Date value) {
		if (ReportBroadcastChangeStat != EBC_UNCHANGED) {
			LastModifiedDate = value;
		} else if ((LastModifiedDate != null || value != null) &&
			(LastModifiedDate == null || value == null || !value.equals(LastModifiedDate))) {
			LastModifiedDate = value;
			ReportBroadcastChangeStat = EBC_UPDATE;
		}
	}

	private Integer LastModifiedTime = null;

	public Integer getLastModifiedTime() { return LastModifiedTime; }
	public void setLastModifiedTime(Integer value) {
		if (ReportBroadcastChangeStat != EBC_UNCHANGED) {
			LastModifiedTime = value;
		} else if ((LastModifiedTime != null || value != null) &&
			(LastModifiedTime == null || value == null || !value.equals(LastModifiedTime))) {
			LastModifiedTime = value;
			ReportBroadcastChangeStat = EBC_UPDATE;
		}
	}

	private Integer IpStatusNotify = null;

	public Integer getIpStatusNotify() { return IpStatusNotify; }
	public void setIpStatusNotify(Integer value) {
		if (ReportBroadcastChangeStat != EBC_UNCHANGED) {
			IpStatusNotify = value;
		} else if ((IpStatusNotify != null || value != null) &&
			(IpStatusNotify == null || value == null || !value.equals(IpStatusNotify))) {
			IpStatusNotify = value;
			ReportBroadcastChangeStat = EBC_UPDATE;
		}
	}

	private String StatusNotificationCode = null;

	public String getStatusNotificationCode() { return StatusNotificationCode; }
	/**
	 * Example: a bean loaded with an empty string here and then reset; setting null passes every
	 * clause, since the first two need only the stored value to be non-null, so null is stored and
	 * the state moves to 1.
	 */
	public void setStatusNotificationCode(String value) {
		if (ReportBroadcastChangeStat != EBC_UNCHANGED) {
			StatusNotificationCode = value;
		} else if ((StatusNotificationCode != null || value != null) &&
			(StatusNotificationCode != null || value == null || !value.trim().equals("")) &&
			(StatusNotificationCode == null || value == null || !value.equals(StatusNotificationCode))) {
			StatusNotificationCode = value;
			ReportBroadcastChangeStat = EBC_UPDATE;
		}
	}

	/**
	 * Like DeliverySQL, this column is set only by the constructor and is exposed by its getter
	 * alone.
	 */
	private Integer RecipientFieldId = null;

	public Integer getRecipientFieldId() { return RecipientFieldId; }

	private String RecipientSourceCode = null;

	public String getRecipientSourceCode() { return RecipientSourceCode; }
	public void setRecipientSourceCode(String value) {
		if (ReportBroadcastChangeStat != EBC_UNCHANGED) {
			RecipientSourceCode = value;
		} else if ((RecipientSourceCode != null || value != null) &&
			(RecipientSourceCode != null || value == null || !value.trim().equals("")) &&
			(RecipientSourceCode == null || value == null || !value.equals(RecipientSourceCode))) {
			RecipientSourceCode = value;
			ReportBroadcastChangeStat = EBC_UPDATE;
		}
	}

	private String DeliveryRuleTypeCode = null;

	public String getDeliveryRuleTypeCode() { return DeliveryRuleTypeCode; }
	public void setDeliveryRuleTypeCode(String value) {
		if (ReportBroadcastChangeStat != EBC_UNCHANGED) {
			DeliveryRuleTypeCode = value;
		} else if ((DeliveryRuleTypeCode != null || value != null) &&
			(DeliveryRuleTypeCode != null || value == null || !value.trim().equals("")) &&
			(DeliveryRuleTypeCode == null || value == null || !value.equals(DeliveryRuleTypeCode))) {
			DeliveryRuleTypeCode = value;
			ReportBroadcastChangeStat = EBC_UPDATE;
		}
	}

	/**
	 * FilterCode has no setter, unlike FilterSourceCode below, so only the constructor can give it
	 * a value.
	 */
	private String FilterCode = null;

	public String getFilterCode() { return FilterCode; }

	private String FilterSourceCode = null;

	public String getFilterSourceCode() { return FilterSourceCode; }
	public void setFilterSourceCode(String value) {
		if (ReportBroadcastChangeStat != EBC_UNCHANGED) {
			FilterSourceCode = value;
		} else if ((FilterSourceCode != null || value != null) &&
			(FilterSourceCode != null || value == null || !value.trim().equals("")) &&
			(FilterSourceCode == null || value == null || !value.equals(FilterSourceCode))) {
			FilterSourceCode = value;
			ReportBroadcastChangeStat = EBC_UPDATE;
		}
	}

	private Integer DataFilterId = null;

	public Integer getDataFilterId() { return DataFilterId; }
	public void setDataFilterId(Integer value) {
		if (ReportBroadcastChangeStat != EBC_UNCHANGED) {
			DataFilterId = value;
		} else if ((DataFilterId != null || value != null) &&
			(DataFilterId == null || value == null || !value.equals(DataFilterId))) {
			DataFilterId = value;
			ReportBroadcastChangeStat = EBC_UPDATE;
		}
	}

	private Date StartDate = null;

	public Date getStartDate() { return StartDate; }
	public void setStartDate(Date value) {
		if (ReportBroadcastChangeStat != EBC_UNCHANGED) {
			StartDate = value;
		} else if ((StartDate != null || value != null) &&
			(StartDate == null || value == null || !value.equals(StartDate))) {
			StartDate = value;
			ReportBroadcastChangeStat = EBC_UPDATE;
		}
	}

	private Date EndDate = null;

	public Date getEndDate() { return EndDate; }
	public void setEndDate(Date value) {
		if (ReportBroadcastChangeStat != EBC_UNCHANGED) {
			EndDate = value;
		} else if ((EndDate != null || value != null) &&
			(EndDate == null || value == null || !value.equals(EndDate))) {
			EndDate = value;
			ReportBroadcastChangeStat = EBC_UPDATE;
		}
	}

	private String RequestTypeCode = null;

	public String getRequestTypeCode() { return RequestTypeCode; }
	public void setRequestTypeCode(String value) {
		if (ReportBroadcastChangeStat != EBC_UNCHANGED) {
			RequestTypeCode = value;
		} else if ((RequestTypeCode != null || value != null) &&
			(RequestTypeCode != null || value == null || !value.trim().equals("")) &&
			(RequestTypeCode == null || value == null || !value.equals(RequestTypeCode))) {
			RequestTypeCode = value;
			ReportBroadcastChangeStat = EBC_UPDATE;
		}
	}

	private Timestamp StartTimestamp = null;

	public Timestamp getStartTimestamp() { return StartTimestamp; }
	/**
	 * Timestamp.equals(Timestamp) compares nanoseconds as well as milliseconds, so values that
	 * differ only below a millisecond still count as a change.
	 */
	public void setStartTimestamp(Timestamp value) {
		if (ReportBroadcastChangeStat != EBC_UNCHANGED) {
			StartTimestamp = value;
		} else if ((StartTimestamp != null || value != null) &&
			(StartTimestamp == null || value == null || !value.equals(StartTimestamp))) {
			StartTimestamp = value;
			ReportBroadcastChangeStat = EBC_UPDATE;
		}
	}

	private Integer DateFieldId = null;

	public Integer getDateFieldId() { return DateFieldId; }
	public void setDateFieldId(Integer value) {
		if (ReportBroadcastChangeStat != EBC_UNCHANGED) {
			DateFieldId = value;
		} else if ((DateFieldId != null || value != null) &&
			(DateFieldId == null || value == null || !value.equals(DateFieldId))) {
			DateFieldId = value;
			ReportBroadcastChangeStat = EBC_UPDATE;
		}
	}

	private String PriorityCode = null;

	public String getPriorityCode() { return PriorityCode; }
	/**
	 * This is the last tracked column; the association references declared after it are outside
	 * change tracking.
	 */
	public void setPriorityCode(String value) {
		if (ReportBroadcastChangeStat != EBC_UNCHANGED) {
			PriorityCode = value;
		} else if ((PriorityCode != null || value != null) &&
			(PriorityCode != null || value == null || !value.trim().equals("")) &&
			(PriorityCode == null || value == null || !value.equals(PriorityCode))) {
			PriorityCode = value;
			ReportBroadcastChangeStat = EBC_UPDATE;
		}
	}

	// Not a column: not tracked, not written by the manager.
	private ReportAssociateBean ReportAssociate = null;

	/**
	 * Returns the held reference itself, so calling setters on the returned bean changes that
	 * bean's own state, not this one's; the field is not transient, so it is serialized along with
	 * this bean.
	 */
	public ReportAssociateBean getReportAssociate() { return ReportAssociate; }
	/**
	 * Replacing or clearing the association leaves this bean's state untouched, so an unchanged
	 * bean still reads as state 0 after the swap.
	 */
	public void setReportAssociate(ReportAssociateBean value) { ReportAssociate = value; }

	// Not a column: not tracked, not written by the manager.
	private ArrayList<ReportAssociateFieldBean> ReportAssociateFields = new ArrayList<ReportAssociateFieldBean>();

	/**
	 * Returns the live list, so adding or removing fields through it changes this bean's list
	 * directly and marks nothing for update.
	 */
	public ArrayList<ReportAssociateFieldBean> getReportAssociateFields() { return ReportAssociateFields; }
	/**
	 * Accepts null, in which case the getter then returns null rather than an empty list.
	 */
	public void setReportAssociateFields(ArrayList<ReportAssociateFieldBean> value) { ReportAssociateFields = value; }


	/**
	 * Leaves out ReportAssociate and ReportAssociateFields, so the dump shows only the thirty
	 * columns.
	 */
	@Override
	public String toString() {

		StringBuffer sbuf = new StringBuffer(1024);

		sbuf.append("ReportBroadcast Bean Contents:\n");

		// States set through setEBChangeStat outside 0 to 3 match no case and print no Change Stat
		// text.
		switch (ReportBroadcastChangeStat) {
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

		// Null columns print as the text null through StringBuffer.append(Object), and the order
		// follows the constructor parameters.
		sbuf.append("\nBroadcastId: ");
		sbuf.append(BroadcastId);
		sbuf.append("\nReportId: ");
		sbuf.append(ReportId);
		sbuf.append("\nBroadcastTypeCode: ");
		sbuf.append(BroadcastTypeCode);
		sbuf.append("\nBroadcastCode: ");
		sbuf.append(BroadcastCode);
		sbuf.append("\nServerAddress: ");
		sbuf.append(ServerAddress);
		sbuf.append("\nServerDirectory: ");
		sbuf.append(ServerDirectory);
		sbuf.append("\nUserName: ");
		sbuf.append(UserName);
		sbuf.append("\nPassword: ");
		sbuf.append(Password);
		sbuf.append("\nFileName: ");
		sbuf.append(FileName);
		sbuf.append("\nSubjectLine: ");
		sbuf.append(SubjectLine);
		sbuf.append("\nBodyText: ");
		sbuf.append(BodyText);
		sbuf.append("\nDeliverySQL: ");
		sbuf.append(DeliverySQL);
		sbuf.append("\nIpLastModifier: ");
		sbuf.append(IpLastModifier);
		sbuf.append("\nLastModifiedGMTDateTime: ");
		sbuf.append(LastModifiedGMTDateTime);
		sbuf.append("\nLastModifiedDate: ");
		sbuf.append(LastModifiedDate);
		sbuf.append("\nLastModifiedTime: ");
		sbuf.append(LastModifiedTime);
		sbuf.append("\nIpStatusNotify: ");
		sbuf.append(IpStatusNotify);
		sbuf.append("\nStatusNotificationCode: ");
		sbuf.append(StatusNotificationCode);
		sbuf.append("\nRecipientFieldId: ");
		sbuf.append(RecipientFieldId);
		sbuf.append("\nRecipientSourceCode: ");
		sbuf.append(RecipientSourceCode);
		sbuf.append("\nDeliveryRuleTypeCode: ");
		sbuf.append(DeliveryRuleTypeCode);
		sbuf.append("\nFilterCode: ");
		sbuf.append(FilterCode);
		sbuf.append("\nFilterSourceCode: ");
		sbuf.append(FilterSourceCode);
		sbuf.append("\nDataFilterId: ");
		sbuf.append(DataFilterId);
		sbuf.append("\nStartDate: ");
		sbuf.append(StartDate);
		sbuf.append("\nEndDate: ");
		sbuf.append(EndDate);
		sbuf.append("\nRequestTypeCode: ");
		sbuf.append(RequestTypeCode);
		sbuf.append("\nStartTimestamp: ");
		sbuf.append(StartTimestamp);
		sbuf.append("\nDateFieldId: ");
		sbuf.append(DateFieldId);
		sbuf.append("\nPriorityCode: ");
		sbuf.append(PriorityCode);

		return sbuf.toString();
	} // End toString()

}
