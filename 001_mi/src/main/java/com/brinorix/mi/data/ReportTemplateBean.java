package com.brinorix.mi.data;

import com.brinorix.data.EntityBean;

import java.io.Serializable;

import org.apache.log4j.Category;

/**
 * Persistent bean for one ReportTemplate row.
 * It tracks its own persistence state in ReportTemplateChangeStat.
 */
public class ReportTemplateBean implements Serializable, EntityBean {

	private static final String cvsId = "$Id$";

	// LOGGER variable for use in bean functions
	private static final Category log = Category.getInstance(ReportTemplateBean.class);

	public ReportTemplateBean() { /* Default Constructor */ }

	/**
	 * Assigns fields directly, bypassing the setters, so the state stays at its default of 2
	 * (insert) whatever values are passed. The order is that of the manager's SELECT.
	 */
	public ReportTemplateBean(
		Integer ReportTemplateId,
		String Name,
		String Description,
		String LevelCode,
		Integer IpOrg,
		Boolean DefaultFlag,
		Integer OwnerId,
		String OwnerTypeCode,
		Integer LastModifierId,
		Integer ApproverId) {

		this.ReportTemplateId = ReportTemplateId;
		this.Name = Name;
		this.Description = Description;
		this.LevelCode = LevelCode;
		this.IpOrg = IpOrg;
		this.DefaultFlag = DefaultFlag;
		this.OwnerId = OwnerId;
		this.OwnerTypeCode = OwnerTypeCode;
		this.LastModifierId = LastModifierId;
		this.ApproverId = ApproverId;
	} // End ReportTemplateBean

	/**
	 * The key columns joined with '|'; a null part shows as "null".
	 */
	public String getPrimaryKey() {
		return String.valueOf(ReportTemplateId);
	}

	// 0 = unchanged, 1 = update, 2 = insert, 3 = delete
	private byte ReportTemplateChangeStat = 2;

	public byte getEBChangeStat() { return ReportTemplateChangeStat; }
	public void setEBChangeStat(byte changeVal) { ReportTemplateChangeStat = changeVal; }
	/**
	 * Call after loading from or saving to the database, so later setter calls are compared
	 * against the stored values.
	 */
	public void resetEBChangeStat() { ReportTemplateChangeStat = 0; }

	private Integer ReportTemplateId = null;

	public Integer getReportTemplateId() { return ReportTemplateId; }

	private String Name = null;

	public String getName() { return Name; }
	/**
	 * String setters add one rule to the others: on an unchanged bean, a blank or
	 * whitespace-only value over a null field is ignored, so a blank form field does not
	 * force an update.
	 */
	public void setName(String value) {
		if (ReportTemplateChangeStat != 0) {
			Name = value;
		} else if ((Name != null || value != null) &&
			(Name != null || value == null || !value.trim().equals("")) &&
			(Name == null || value == null || !value.equals(Name))) {
			Name = value;
			ReportTemplateChangeStat = 1;
		}
	}

	private String Description = null;

	public String getDescription() { return Description; }
	public void setDescription(String value) {
		if (ReportTemplateChangeStat != 0) {
			Description = value;
		} else if ((Description != null || value != null) &&
			(Description != null || value == null || !value.trim().equals("")) &&
			(Description == null || value == null || !value.equals(Description))) {
			Description = value;
			ReportTemplateChangeStat = 1;
		}
	}

	private String LevelCode = null;

	public String getLevelCode() { return LevelCode; }

	private Integer IpOrg = null;

	public Integer getIpOrg() { return IpOrg; }
	public void setIpOrg(Integer value) {
		if (ReportTemplateChangeStat != 0) {
			IpOrg = value;
		} else if ((IpOrg != null || value != null) &&
			(IpOrg == null || value == null || !value.equals(IpOrg))) {
			IpOrg = value;
			ReportTemplateChangeStat = 1;
		}
	}

	private Boolean DefaultFlag = null;

	public Boolean getDefaultFlag() { return DefaultFlag; }
	public void setDefaultFlag(Boolean value) {
		if (ReportTemplateChangeStat != 0) {
			DefaultFlag = value;
		} else if ((DefaultFlag != null || value != null) &&
			(DefaultFlag == null || value == null || !value.equals(DefaultFlag))) {
			DefaultFlag = value;
			ReportTemplateChangeStat = 1;
		}
	}

	private Integer OwnerId = null;

	public Integer getOwnerId() { return OwnerId; }

	private String OwnerTypeCode = null;

	public String getOwnerTypeCode() { return OwnerTypeCode; }
	public void setOwnerTypeCode(String value) {
		if (ReportTemplateChangeStat != 0) {
			OwnerTypeCode = value;
		} else if ((OwnerTypeCode != null || value != null) &&
			(OwnerTypeCode != null || value == null || !value.trim().equals("")) &&
			(OwnerTypeCode == null || value == null || !value.equals(OwnerTypeCode))) {
			OwnerTypeCode = value;
			ReportTemplateChangeStat = 1;
		}
	}

	private Integer LastModifierId = null;

	public Integer getLastModifierId() { return LastModifierId; }
	public void setLastModifierId(Integer value) {
		if (ReportTemplateChangeStat != 0) {
			LastModifierId = value;
		} else if ((LastModifierId != null || value != null) &&
			(LastModifierId == null || value == null || !value.equals(LastModifierId))) {
			LastModifierId = value;
			ReportTemplateChangeStat = 1;
		}
	}

	private Integer ApproverId = null;

	public Integer getApproverId() { return ApproverId; }

	/**
	 * A copy with the same values and the same state, so it persists the same way (for example
	 * as an insert or a delete). Dates and byte arrays are copied, not shared.
	 */
	public ReportTemplateBean duplicate() {
		ReportTemplateBean copy = new ReportTemplateBean();
		copy.ReportTemplateId = ReportTemplateId;
		copy.Name = Name;
		copy.Description = Description;
		copy.LevelCode = LevelCode;
		copy.IpOrg = IpOrg;
		copy.DefaultFlag = DefaultFlag;
		copy.OwnerId = OwnerId;
		copy.OwnerTypeCode = OwnerTypeCode;
		copy.LastModifierId = LastModifierId;
		copy.ApproverId = ApproverId;
		copy.ReportTemplateChangeStat = ReportTemplateChangeStat;
		return copy;
	}

	@Override
	public String toString() {

		StringBuffer sbuf = new StringBuffer(1024);

		sbuf.append("ReportTemplate Bean Contents:\n");

		switch (ReportTemplateChangeStat) {
			case 0:
				sbuf.append("Change Stat: UNCHANGED");
				break;
			case 1:
				sbuf.append("Change Stat: UPDATE");
				break;
			case 2:
				sbuf.append("Change Stat: INSERT");
				break;
			case 3:
				sbuf.append("Change Stat: DELETE");
				break;
		} // End Case statement to translate logical state

		sbuf.append("\nReportTemplateId: ");
		sbuf.append(ReportTemplateId);
		sbuf.append("\nName: ");
		sbuf.append(Name);
		sbuf.append("\nDescription: ");
		sbuf.append(Description);
		sbuf.append("\nLevelCode: ");
		sbuf.append(LevelCode);
		sbuf.append("\nIpOrg: ");
		sbuf.append(IpOrg);
		sbuf.append("\nDefaultFlag: ");
		sbuf.append(DefaultFlag);
		sbuf.append("\nOwnerId: ");
		sbuf.append(OwnerId);
		sbuf.append("\nOwnerTypeCode: ");
		sbuf.append(OwnerTypeCode);
		sbuf.append("\nLastModifierId: ");
		sbuf.append(LastModifierId);
		sbuf.append("\nApproverId: ");
		sbuf.append(ApproverId);

		return sbuf.toString();
	} // End toString()

}
