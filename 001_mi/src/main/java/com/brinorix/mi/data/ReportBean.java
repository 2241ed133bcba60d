package com.brinorix.mi.data;

import com.brinorix.data.EntityBean;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Date;

import org.apache.log4j.Category;

/**
 * Persistent bean for one Report row: a stored report output file.
 * It tracks its own persistence state in ReportChangeStat.
 */
public class ReportBean implements Serializable, EntityBean {

	private static final String cvsId = "$Id$";

	// LOGGER variable for use in bean functions
	private static final Category log = Category.getInstance(ReportBean.class);

	public ReportBean() { /* Default Constructor */ }

	/**
	 * Assigns fields directly, bypassing the setters, so the state stays at its default of 2
	 * (insert) whatever values are passed. The order is that of the manager's SELECT.
	 */
	public ReportBean(
		Integer ReportId,
		Integer IpOrg,
		Integer IpRequestor,
		String ReportSourceCode,
		String ReportFolderPath,
		BigDecimal ReportGMTDateTime,
		Date ReportDate,
		Integer ReportTime,
		String ReportFile,
		String ReportContentCode,
		Integer TokenId,
		Integer ReportCodexFileSize,
		Integer ReportCodexChunks,
		String ReportFullPath,
		String ReportCodexCode,
		Integer ReportFileSize) {

		this.ReportId = ReportId;
		this.IpOrg = IpOrg;
		this.IpRequestor = IpRequestor;
		this.ReportSourceCode = ReportSourceCode;
		this.ReportFolderPath = ReportFolderPath;
		this.ReportGMTDateTime = ReportGMTDateTime;
		this.ReportDate = ReportDate;
		this.ReportTime = ReportTime;
		this.ReportFile = ReportFile;
		this.ReportContentCode = ReportContentCode;
		this.TokenId = TokenId;
		this.ReportCodexFileSize = ReportCodexFileSize;
		this.ReportCodexChunks = ReportCodexChunks;
		this.ReportFullPath = ReportFullPath;
		this.ReportCodexCode = ReportCodexCode;
		this.ReportFileSize = ReportFileSize;
	} // End ReportBean

	/**
	 * The key columns joined with '|'; a null part shows as "null".
	 */
	public String getPrimaryKey() {
		return String.valueOf(ReportId);
	}

	// 0 = unchanged, 1 = update, 2 = insert, 3 = delete
	private byte ReportChangeStat = 2;

	public byte getEBChangeStat() { return ReportChangeStat; }
	public void setEBChangeStat(byte changeVal) { ReportChangeStat = changeVal; }
	/**
	 * Call after loading from or saving to the database, so later setter calls are compared
	 * against the stored values.
	 */
	public void resetEBChangeStat() { ReportChangeStat = 0; }

	private Integer ReportId = null;

	public Integer getReportId() { return ReportId; }
	/**
	 * Change tracking shared by every setter: while the state is not 0 the value is stored and the
	 * state is left as it is, so insert (2) and delete (3) are never downgraded to update. Only an
	 * unchanged bean (0) compares old and new values and moves to 1 on a real difference,
	 * including null to value and value to null.
	 */
	public void setReportId(Integer value) {
		if (ReportChangeStat != 0) {
			ReportId = value;
		} else if ((ReportId != null || value != null) &&
			(ReportId == null || value == null || !value.equals(ReportId))) {
			ReportId = value;
			ReportChangeStat = 1;
		}
	}

	private Integer IpOrg = null;

	public Integer getIpOrg() { return IpOrg; }
	public void setIpOrg(Integer value) {
		if (ReportChangeStat != 0) {
			IpOrg = value;
		} else if ((IpOrg != null || value != null) &&
			(IpOrg == null || value == null || !value.equals(IpOrg))) {
			IpOrg = value;
			ReportChangeStat = 1;
		}
	}

	private Integer IpRequestor = null;

	public Integer getIpRequestor() { return IpRequestor; }
	public void setIpRequestor(Integer value) {
		if (ReportChangeStat != 0) {
			IpRequestor = value;
		} else if ((IpRequestor != null || value != null) &&
			(IpRequestor == null || value == null || !value.equals(IpRequestor))) {
			IpRequestor = value;
			ReportChangeStat = 1;
		}
	}

	private String ReportSourceCode = null;

	public String getReportSourceCode() { return ReportSourceCode; }

	private String ReportFolderPath = null;

	public String getReportFolderPath() { return ReportFolderPath; }

	private BigDecimal ReportGMTDateTime = null;

	public BigDecimal getReportGMTDateTime() { return ReportGMTDateTime; }
	public void setReportGMTDateTime(BigDecimal value) {
		if (ReportChangeStat != 0) {
			ReportGMTDateTime = value;
		} else if ((ReportGMTDateTime != null || value != null) &&
			(ReportGMTDateTime == null || value == null || !value.equals(ReportGMTDateTime))) {
			ReportGMTDateTime = value;
			ReportChangeStat = 1;
		}
	}

	private Date ReportDate = null;

	public Date getReportDate() { return ReportDate; }
	public void setReportDate(Date value) {
		if (ReportChangeStat != 0) {
			ReportDate = value;
		} else if ((ReportDate != null || value != null) &&
			(ReportDate == null || value == null || !value.equals(ReportDate))) {
			ReportDate = value;
			ReportChangeStat = 1;
		}
	}

	private Integer ReportTime = null;

	public Integer getReportTime() { return ReportTime; }
	public void setReportTime(Integer value) {
		if (ReportChangeStat != 0) {
			ReportTime = value;
		} else if ((ReportTime != null || value != null) &&
			(ReportTime == null || value == null || !value.equals(ReportTime))) {
			ReportTime = value;
			ReportChangeStat = 1;
		}
	}

	private String ReportFile = null;

	public String getReportFile() { return ReportFile; }

	private String ReportContentCode = null;

	public String getReportContentCode() { return ReportContentCode; }

	private Integer TokenId = null;

	public Integer getTokenId() { return TokenId; }

	private Integer ReportCodexFileSize = null;

	public Integer getReportCodexFileSize() { return ReportCodexFileSize; }

	private Integer ReportCodexChunks = null;

	public Integer getReportCodexChunks() { return ReportCodexChunks; }

	private String ReportFullPath = null;

	public String getReportFullPath() { return ReportFullPath; }

	private String ReportCodexCode = null;

	public String getReportCodexCode() { return ReportCodexCode; }

	private Integer ReportFileSize = null;

	public Integer getReportFileSize() { return ReportFileSize; }

	/**
	 * A copy with the same values and the same state, so it persists the same way (for example
	 * as an insert or a delete). Dates and byte arrays are copied, not shared.
	 */
	public ReportBean duplicate() {
		ReportBean copy = new ReportBean();
		copy.ReportId = ReportId;
		copy.IpOrg = IpOrg;
		copy.IpRequestor = IpRequestor;
		copy.ReportSourceCode = ReportSourceCode;
		copy.ReportFolderPath = ReportFolderPath;
		copy.ReportGMTDateTime = ReportGMTDateTime;
		copy.ReportDate = ReportDate == null ? null : (Date) ReportDate.clone();
		copy.ReportTime = ReportTime;
		copy.ReportFile = ReportFile;
		copy.ReportContentCode = ReportContentCode;
		copy.TokenId = TokenId;
		copy.ReportCodexFileSize = ReportCodexFileSize;
		copy.ReportCodexChunks = ReportCodexChunks;
		copy.ReportFullPath = ReportFullPath;
		copy.ReportCodexCode = ReportCodexCode;
		copy.ReportFileSize = ReportFileSize;
		copy.ReportChangeStat = ReportChangeStat;
		return copy;
	}

	@Override
	public String toString() {

		StringBuffer sbuf = new StringBuffer(1024);

		sbuf.append("Report Bean Contents:\n");

		switch (ReportChangeStat) {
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

		sbuf.append("\nReportId: ");
		sbuf.append(ReportId);
		sbuf.append("\nIpOrg: ");
		sbuf.append(IpOrg);
		sbuf.append("\nIpRequestor: ");
		sbuf.append(IpRequestor);
		sbuf.append("\nReportSourceCode: ");
		sbuf.append(ReportSourceCode);
		sbuf.append("\nReportFolderPath: ");
		sbuf.append(ReportFolderPath);
		sbuf.append("\nReportGMTDateTime: ");
		sbuf.append(ReportGMTDateTime);
		sbuf.append("\nReportDate: ");
		sbuf.append(ReportDate);
		sbuf.append("\nReportTime: ");
		sbuf.append(ReportTime);
		sbuf.append("\nReportFile: ");
		sbuf.append(ReportFile);
		sbuf.append("\nReportContentCode: ");
		sbuf.append(ReportContentCode);
		sbuf.append("\nTokenId: ");
		sbuf.append(TokenId);
		sbuf.append("\nReportCodexFileSize: ");
		sbuf.append(ReportCodexFileSize);
		sbuf.append("\nReportCodexChunks: ");
		sbuf.append(ReportCodexChunks);
		sbuf.append("\nReportFullPath: ");
		sbuf.append(ReportFullPath);
		sbuf.append("\nReportCodexCode: ");
		sbuf.append(ReportCodexCode);
		sbuf.append("\nReportFileSize: ");
		sbuf.append(ReportFileSize);

		return sbuf.toString();
	} // End toString()

}
