package com.brinorix.mi.data;

import com.brinorix.data.EntityBean;

import java.io.Serializable;
import java.sql.Timestamp;

import org.apache.log4j.Category;

/**
 * Persistent bean for one ReportGroupHelp row: a help item shown to a person, with the version
 * it was shown for and its status.
 * It tracks its own persistence state in ReportGroupHelpChangeStat.
 */
public class ReportGroupHelpBean implements Serializable, EntityBean {

	private static final String cvsId = "$Id$";

	// LOGGER variable for use in bean functions
	private static final Category log = Category.getInstance(ReportGroupHelpBean.class);

	public ReportGroupHelpBean() { /* Default Constructor */ }

	/**
	 * Assigns fields directly, bypassing the setters, so the state stays at its default of 2
	 * (insert) whatever values are passed. The order is that of the manager's SELECT.
	 */
	public ReportGroupHelpBean(
		Integer IpPerson,
		String HelpId,
		String HelpTypeCode,
		String Version,
		Timestamp ShownDate,
		String Status) {

		this.IpPerson = IpPerson;
		this.HelpId = HelpId;
		this.HelpTypeCode = HelpTypeCode;
		this.Version = Version;
		this.ShownDate = ShownDate;
		this.Status = Status;
	} // End ReportGroupHelpBean

	// 0 = unchanged, 1 = update, 2 = insert, 3 = delete
	private byte ReportGroupHelpChangeStat = EBC_INSERT;

	public byte getEBChangeStat() { return ReportGroupHelpChangeStat; }
	public void setEBChangeStat(byte changeVal) { ReportGroupHelpChangeStat = changeVal; }
	/**
	 * Call after loading from or saving to the database, so later setter calls are compared
	 * against the stored values.
	 */
	public void resetEBChangeStat() { ReportGroupHelpChangeStat = EBC_UNCHANGED; }

	private Integer IpPerson = null;

	public Integer getIpPerson() { return IpPerson; }
	/**
	 * Change tracking shared by every setter: while the state is not 0 the value is stored and the
	 * state is left as it is, so insert (2) and delete (3) are never downgraded to update. Only an
	 * unchanged bean (0) compares old and new values and moves to 1 on a real difference,
	 * including null to value and value to null.
	 */
	public void setIpPerson(Integer value) {
		if (ReportGroupHelpChangeStat != EBC_UNCHANGED) {
			IpPerson = value;
		} else if ((IpPerson != null || value != null) &&
			(IpPerson == null || value == null || !value.equals(IpPerson))) {
			IpPerson = value;
			ReportGroupHelpChangeStat = EBC_UPDATE;
		}
	}

	private String HelpId = null;

	public String getHelpId() { return HelpId; }
	/**
	 * String setters add one rule to the others: on an unchanged bean, a blank or
	 * whitespace-only value over a null field is ignored, so a blank form field does not
	 * force an update.
	 */
	public void setHelpId(String value) {
		if (ReportGroupHelpChangeStat != EBC_UNCHANGED) {
			HelpId = value;
		} else if ((HelpId != null || value != null) &&
			(HelpId != null || value == null || !value.trim().equals("")) &&
			(HelpId == null || value == null || !value.equals(HelpId))) {
			HelpId = value;
			ReportGroupHelpChangeStat = EBC_UPDATE;
		}
	}

	private String HelpTypeCode = null;

	public String getHelpTypeCode() { return HelpTypeCode; }
	public void setHelpTypeCode(String value) {
		if (ReportGroupHelpChangeStat != EBC_UNCHANGED) {
			HelpTypeCode = value;
		} else if ((HelpTypeCode != null || value != null) &&
			(HelpTypeCode != null || value == null || !value.trim().equals("")) &&
			(HelpTypeCode == null || value == null || !value.equals(HelpTypeCode))) {
			HelpTypeCode = value;
			ReportGroupHelpChangeStat = EBC_UPDATE;
		}
	}

	private String Version = null;

	public String getYFVersion() { return Version; }
	public void setYFVersion(String value) {
		if (ReportGroupHelpChangeStat != EBC_UNCHANGED) {
			Version = value;
		} else if ((Version != null || value != null) &&
			(Version != null || value == null || !value.trim().equals("")) &&
			(Version == null || value == null || !value.equals(Version))) {
			Version = value;
			ReportGroupHelpChangeStat = EBC_UPDATE;
		}
	}

	private Timestamp ShownDate = null;

	public Timestamp getShownDate() { return ShownDate; }
	public void setShownDate(Timestamp value) {
		if (ReportGroupHelpChangeStat != EBC_UNCHANGED) {
			ShownDate = value;
		} else if ((ShownDate != null || value != null) &&
			(ShownDate == null || value == null || !value.equals(ShownDate))) {
			ShownDate = value;
			ReportGroupHelpChangeStat = EBC_UPDATE;
		}
	}

	private String Status = null;

	public String getStatus() { return Status; }
	public void setStatus(String value) {
		if (ReportGroupHelpChangeStat != EBC_UNCHANGED) {
			Status = value;
		} else if ((Status != null || value != null) &&
			(Status != null || value == null || !value.trim().equals("")) &&
			(Status == null || value == null || !value.equals(Status))) {
			Status = value;
			ReportGroupHelpChangeStat = EBC_UPDATE;
		}
	}

	@Override
	public String toString() {

		StringBuffer sbuf = new StringBuffer(1024);

		sbuf.append("ReportGroupHelp Bean Contents:\n");

		switch (ReportGroupHelpChangeStat) {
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

		sbuf.append("\nIpPerson: ");
		sbuf.append(IpPerson);
		sbuf.append("\nHelpId: ");
		sbuf.append(HelpId);
		sbuf.append("\nHelpTypeCode: ");
		sbuf.append(HelpTypeCode);
		sbuf.append("\nVersion: ");
		sbuf.append(Version);
		sbuf.append("\nShownDate: ");
		sbuf.append(ShownDate);
		sbuf.append("\nStatus: ");
		sbuf.append(Status);

		return sbuf.toString();
	} // End toString()

}
