/*
 * Carries one template row's ten column values, which can be filled only through the ten-argument
 * constructor, since the fields have getters but no setters. The change state still starts at
 * insert and moves only through setEBChangeStat and resetEBChangeStat, never through field
 * changes. toString lists the state label and every value for logging.
 */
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

	/**
	 * Leaves all ten fields null in insert state, and nothing in this class can fill them
	 * afterwards.
	 */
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

		// Values are stored as given, nulls included; no field is checked or trimmed.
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

	// 0 = unchanged, 1 = update, 2 = insert, 3 = delete
	private byte ReportTemplateChangeStat = EBC_INSERT;

	public byte getEBChangeStat() { return ReportTemplateChangeStat; }
	/**
	 * Accepts any byte; only the four listed values get a label in toString.
	 */
	public void setEBChangeStat(byte changeVal) { ReportTemplateChangeStat = changeVal; }
	public void resetEBChangeStat() { ReportTemplateChangeStat = EBC_UNCHANGED; }

	private Integer ReportTemplateId = null;

	public Integer getReportTemplateId() { return ReportTemplateId; }

	private String Name = null;

	public String getName() { return Name; }

	private String Description = null;

	public String getDescription() { return Description; }

	private String LevelCode = null;

	public String getLevelCode() { return LevelCode; }

	private Integer IpOrg = null;

	public Integer getIpOrg() { return IpOrg; }

	/**
	 * A Boolean, so the flag has three cases: true, false and null; a null prints as "null" in
	 * toString.
	 */
	private Boolean DefaultFlag = null;

	public Boolean getDefaultFlag() { return DefaultFlag; }

	private Integer OwnerId = null;

	public Integer getOwnerId() { return OwnerId; }

	private String OwnerTypeCode = null;

	public String getOwnerTypeCode() { return OwnerTypeCode; }

	private Integer LastModifierId = null;

	public Integer getLastModifierId() { return LastModifierId; }

	private Integer ApproverId = null;

	public Integer getApproverId() { return ApproverId; }

	@Override
	public String toString() {

		StringBuffer sbuf = new StringBuffer(1024);

		sbuf.append("ReportTemplate Bean Contents:\n");

		// With no default branch, a state byte outside the four cases adds no Change Stat text,
		// which leaves an empty line before the first field.
		switch (ReportTemplateChangeStat) {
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

		// Each label starts with a newline, so the state line and every field sit on separate
		// lines, with no trailing newline at the end.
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
