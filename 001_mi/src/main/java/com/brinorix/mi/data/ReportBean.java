/*
 * Holds one stored report output row whose values are fixed when the bean is built. The
 * sixteen-argument constructor fills every column field, and the class offers only getters for
 * them, so the change state is the only thing a caller can alter afterwards. That state starts at
 * insert, is read and overwritten through getEBChangeStat and setEBChangeStat, and drops to
 * unchanged through resetEBChangeStat. toString renders the state and then every column in
 * constructor order.
 */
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

	/**
	 * Leaves every column null and the state at insert; with no field setters, an instance made
	 * this way keeps all sixteen values null for its whole life.
	 */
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

	// 0 = unchanged, 1 = update, 2 = insert, 3 = delete
	private byte ReportChangeStat = EBC_INSERT;

	/**
	 * Returns whatever byte was last stored, with no range check; toString prints a state label
	 * only for the four EBC_ values.
	 */
	public byte getEBChangeStat() { return ReportChangeStat; }
	/**
	 * Accepts any byte and touches no column, so it only changes what getEBChangeStat and toString
	 * report.
	 */
	public void setEBChangeStat(byte changeVal) { ReportChangeStat = changeVal; }
	/**
	 * Call after loading from or saving to the database, so later setter calls are compared
	 * against the stored values.
	 */
	public void resetEBChangeStat() { ReportChangeStat = EBC_UNCHANGED; }

	/**
	 * The column fields below are set only by the full constructor; being private with no setters,
	 * they can never move the state to update (1).
	 */
	private Integer ReportId = null;

	public Integer getReportId() { return ReportId; }

	private Integer IpOrg = null;

	public Integer getIpOrg() { return IpOrg; }

	private Integer IpRequestor = null;

	public Integer getIpRequestor() { return IpRequestor; }

	private String ReportSourceCode = null;

	public String getReportSourceCode() { return ReportSourceCode; }

	private String ReportFolderPath = null;

	public String getReportFolderPath() { return ReportFolderPath; }

	/**
	 * Held alongside ReportDate and ReportTime; the bean does not check that the three values
	 * agree.
	 */
	private BigDecimal ReportGMTDateTime = null;

	public BigDecimal getReportGMTDateTime() { return ReportGMTDateTime; }

	private Date ReportDate = null;

	public Date getReportDate() { return ReportDate; }

	private Integer ReportTime = null;

	public Integer getReportTime() { return ReportTime; }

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

	@Override
	public String toString() {

		// 1024 is only the starting capacity; StringBuffer grows if long paths push the text past
		// it.
		StringBuffer sbuf = new StringBuffer(1024);

		sbuf.append("Report Bean Contents:\n");

		// A state outside 0 to 3, which setEBChangeStat allows, matches no case, so the output
		// goes straight from the heading to the ReportId line with no Change Stat text.
		switch (ReportChangeStat) {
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

		// StringBuffer.append(Object) writes a null field as the text null, so an instance built
		// with the default constructor prints null for all sixteen columns.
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
