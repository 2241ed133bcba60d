package com.brinorix.mi.data;

import com.brinorix.data.EntityBean;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.Const;
import com.brinorix.util.KeyValuePair;
import com.brinorix.util.UtilString;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Report header entity. Every persistent setter follows one change-tracking rule: in any state
 * other than EBC_UNCHANGED the value is written and the state is left as it is. Once the bean is
 * EBC_UNCHANGED, only a real difference sets EBC_UPDATE. The natural order (compareTo) uses
 * category, subcategory, name and description, not ReportId.
 */
public class ReportHeaderBean implements Serializable, EntityBean, Comparable<ReportHeaderBean> {

	public static final String cvsId = "$Id: ReportHeaderBean.java,v 1.36 2014/12/03 02:27:47 builder Exp $";

	public ReportHeaderBean() {
	}

	/**
	 * Assigns fields directly and bypasses the setters, so nothing is tracked and the state stays
	 * EBC_INSERT. duplicate() passes every value by position, and many neighbours share a type, so
	 * a reordered parameter still compiles. AdhocEmailEnabled takes the argument as given, so null
	 * replaces the false default.
	 */
	public ReportHeaderBean(Integer reportId, Integer IpOrg, Integer IpOwner, String ReportName, String ReportDescription, String CategoryCode, String SubCategoryCode, String ActionFamilyCode, String UpdateTypeCode, String AccessFilterCode, String ChartTypeCode, String ChartPlacementCode, String ScheduleTypeCode, String ExecutionObjectName, String ReportTemplateCode, String ReportStatusCode, Boolean RelatedReportsFlag, Integer MaxRowReturnedCount, String SQLText, Integer HitCount, Integer AverageRunTime, Integer ParentReportId, String ReportChargeCode, Integer IpLastModifier, BigDecimal LastModifiedGMTDateTime, Date LastModifiedDate, Integer LastModifiedTime,
			String RoleCode, String DataOutputCode, Boolean RowGrandTotalFlag, Boolean ColumnGrandTotalFlag, Integer ViewId, String TimeDimensionCode, Integer IpApprover, BigDecimal ApprovalGMTDateTime, Date ApprovalDate, Integer ApprovalTime, String ExternalAccessCode, String ExternalSecurityCode, Integer SourceId, String pageHeader, String pageFooter, String DisplayMethodCode, Integer XMLDocumentId, String broadCastAccessCode, String DrillCode, String AccessCode, Date PublishDate, Integer RefreshTime, String PublishUUID,
			Timestamp TranslationTimestamp, String TranslationStatusCode, Integer IpCreator, Boolean AdhocEmailEnabled) {
		// Primary Key
		this.ReportId = reportId;

		this.IpOrg = IpOrg;
		this.IpOwner = IpOwner;
		this.ReportName = ReportName;
		this.ReportDescription = ReportDescription;
		this.CategoryCode = CategoryCode;
		this.SubCategoryCode = SubCategoryCode;
		this.ActionFamilyCode = ActionFamilyCode;
		this.UpdateTypeCode = UpdateTypeCode;
		this.AccessFilterCode = AccessFilterCode;
		this.ChartTypeCode = ChartTypeCode;
		this.ChartPlacementCode = ChartPlacementCode;
		this.ScheduleTypeCode = ScheduleTypeCode;
		this.ExecutionObjectName = ExecutionObjectName;
		this.ReportTemplateCode = ReportTemplateCode;
		this.ReportStatusCode = ReportStatusCode;
		this.RelatedReportsFlag = RelatedReportsFlag;
		this.MaxRowReturnedCount = MaxRowReturnedCount;

		this.SQLText = SQLText;
		this.HitCount = HitCount;
		this.AverageRunTime = AverageRunTime;
		this.ParentReportId = ParentReportId;
		this.ReportChargeCode = ReportChargeCode;
		this.IpLastModifier = IpLastModifier;
		this.LastModifiedGMTDateTime = LastModifiedGMTDateTime;
		this.LastModifiedDate = LastModifiedDate;
		this.LastModifiedTime = LastModifiedTime;

		this.RoleCode = RoleCode;
		this.DataOutputCode = DataOutputCode;
		this.RowGrandTotalFlag = RowGrandTotalFlag;
		this.ColumnGrandTotalFlag = ColumnGrandTotalFlag;

		this.ViewId = ViewId;
		this.TimeDimensionCode = TimeDimensionCode;

		this.IpApprover = IpApprover;
		this.ApprovalGMTDateTime = ApprovalGMTDateTime;
		this.ApprovalDate = ApprovalDate;
		this.ApprovalTime = ApprovalTime;

		this.ExternalAccessCode = ExternalAccessCode;

		this.ExternalSecurityCode = ExternalSecurityCode;

		this.SourceId = SourceId;

		this.PageHeader = pageHeader;
		this.PageFooter = pageFooter;

		this.DisplayMethodCode = DisplayMethodCode;
		this.XMLDocumentId = XMLDocumentId;
		this.DrillCode = DrillCode;

		this.BroadcastAccessCode = broadCastAccessCode;
		this.AccessCode = AccessCode;
		this.PublishDate = PublishDate;
		this.RefreshTime = RefreshTime;

		this.PublishUUID = PublishUUID;
		this.TranslationTimestamp = TranslationTimestamp;
		this.TranslationStatusCode = TranslationStatusCode;
		this.IpCreator = IpCreator;
		this.AdhocEmailEnabled = AdhocEmailEnabled;
	}

	private SortedMap<String, RefCodeUtilBean> tags = null;

	public SortedMap<String, RefCodeUtilBean> getTags() {
		// Created on first access, so callers never see null. After setTags(null), the next call
		// installs a fresh empty map. Tags are outside change tracking, duplicate() and
		// toString().
		if (tags == null) {
			tags = new TreeMap<String, RefCodeUtilBean>();
		}
		return tags;
	}

	public void setTags(SortedMap<String, RefCodeUtilBean> tags) {
		this.tags = tags;
	}

	// Persistent Fields
	private Integer ReportId = null;

	private Integer IpOrg = null;

	private Integer IpOwner = null;

	private String ReportName = null;

	private String ReportDescription = null;

	private String CategoryCode = null;

	private String SubCategoryCode = null;

	private String ActionFamilyCode = null;

	private String UpdateTypeCode = null;

	private String AccessFilterCode = null;

	private String ChartTypeCode = null;

	private String ChartPlacementCode = null;

	private String ScheduleTypeCode = null;

	private String ExecutionObjectName = null;

	private String ReportTemplateCode = null;

	private String ReportStatusCode = null;

	private Boolean RelatedReportsFlag = null;

	private Integer MaxRowReturnedCount = null;

	private String SQLText = null;

	private Integer HitCount = null;

	private Integer AverageRunTime = null;

	private Integer ParentReportId = null;

	private String ReportChargeCode = null;

	private Integer IpLastModifier = null;

	private BigDecimal LastModifiedGMTDateTime = null;

	private Date LastModifiedDate = null;

	private Integer LastModifiedTime = null;

	private String RoleCode = null;

	private String DataOutputCode = null;

	private Boolean RowGrandTotalFlag = null;

	private Boolean ColumnGrandTotalFlag = null;

	private Integer ViewId = null;

	private String TimeDimensionCode = null;

	private Integer IpApprover = null;

	private BigDecimal ApprovalGMTDateTime = null;

	private Date ApprovalDate = null;

	private Integer ApprovalTime = null;

	private String ExternalAccessCode = null;

	private String ExternalSecurityCode = null;

	private Integer SourceId = null;

	private String PageHeader = null;

	private String PageFooter = null;

	private String DisplayMethodCode = null;

	private Integer XMLDocumentId = null;

	private String BroadcastAccessCode = null;

	private String DrillCode = null;

	private String AccessCode = null;

	private Date PublishDate = null;

	private Integer RefreshTime = null;

	private String PublishUUID = null;

	private Timestamp TranslationTimestamp = null;

	private String TranslationStatusCode = null;

	private Boolean AdhocEmailEnabled = false;

	/**
	 * Holds value of property IpCreator
	 */
	private Integer IpCreator = null;

	private Integer LastRunTime = null;

	private BigDecimal eventDateTime = null;

	/**
	 * ReportId must be set. A null id throws NullPointerException here.
	 */
	public String getPrimaryKey() {
		// Convert integer into string and return value
		return ReportId.toString();
	}

	// =============== Change Tracking Fields ===============
	/**
	 * Field to be used for tracking changes to local fields
	 */
	private byte ReportHeaderChangeStat = EBC_INSERT;

	/**
	 * EB must implement the method that retrieves the change status for this object so that AM can determine if it is
	 * modified since last save.
	 *
	 * @return the change status of this object as defined by EBC variables.
	 */
	@Override
	public byte getEBChangeStat() {
		return ReportHeaderChangeStat;
	}

	/**
	 * EB must implement the method that controls setting the change status for this object so that AM can force it to
	 * unchanged during operations like copy and load.
	 */
	public void setEBChangeStat(byte changeStat) {
		this.ReportHeaderChangeStat = changeStat;
	}

	/**
	 * Auto detect is based on comparison of old to new values. Whereever new value is being set, we have to compare it
	 * to the old value and if there is a change, we turn the change stat to update. If a change status might be UPDATE
	 * and we force success, the update stat is replaced with UNCHANGED.
	 */
	public void resetEBChangeStat() {
		// A bean starts as EBC_INSERT, so its setters never flag updates until this runs. Call it
		// after loading values, not before; otherwise each loaded value from null counts as a
		// change.
		this.ReportHeaderChangeStat = EBC_UNCHANGED;
	}

	public Integer getReportId() {
		return ReportId;
	}

	public void setReportId(Integer ReportId) {
		// Integer setters: both null or equal values leave the state alone. Null to a value, a
		// value to null, or different values set EBC_UPDATE.
		if (this.ReportHeaderChangeStat != EBC_UNCHANGED) {
			// Bean is new or already changed: make the change directly
			this.ReportId = ReportId;
		} else if ((this.ReportId != null || ReportId != null)
				&& (this.ReportId == null || ReportId == null || !ReportId.equals(this.ReportId))) {
			// Make the change and update status if there is an actual change
			this.ReportId = ReportId;
			this.ReportHeaderChangeStat = EBC_UPDATE;
		}
	}

	public Integer getIpOrg() {
		return IpOrg;
	}

	public void setIpOrg(Integer IpOrg) {
		// Integer rule as in setReportId. Read access requires a non-null IpOrg.
		if (this.ReportHeaderChangeStat != EBC_UNCHANGED) {
			// Bean is new or already changed: make the change directly
			this.IpOrg = IpOrg;
		} else if ((this.IpOrg != null || IpOrg != null)
				&& (this.IpOrg == null || IpOrg == null || !IpOrg.equals(this.IpOrg))) {
			// Make the change and update status if there is an actual change
			this.IpOrg = IpOrg;
			this.ReportHeaderChangeStat = EBC_UPDATE;
		}
	}

	public Integer getIpOwner() {
		return IpOwner;
	}

	public void setIpOwner(Integer IpOwner) {
		// Integer rule as in setReportId. Deleting a PERSONAL report compares this value with the
		// current person.
		if (this.ReportHeaderChangeStat != EBC_UNCHANGED) {
			// Bean is new or already changed: make the change directly
			this.IpOwner = IpOwner;
		} else if ((this.IpOwner != null || IpOwner != null)
				&& (this.IpOwner == null || IpOwner == null || !IpOwner.equals(this.IpOwner))) {
			// Make the change and update status if there is an actual change
			this.IpOwner = IpOwner;
			this.ReportHeaderChangeStat = EBC_UPDATE;
		}
	}

	public String getReportName() {
		return ReportName;
	}

	public void setReportName(String ReportName) {
		// String setters add one rule to the general pattern. When the current value is null and
		// the new one is empty or whitespace-only, the call is ignored: the field stays null and
		// the state is unchanged. A stored "" replaced by null does count. Comparison is exact, so
		// "Sales" to "Sales " is a change.
		if (this.ReportHeaderChangeStat != EBC_UNCHANGED) {
			// Bean is new or already changed: make the change directly
			this.ReportName = ReportName;
		} else if ((this.ReportName != null || ReportName != null)
				&& (this.ReportName != null || ReportName == null || !ReportName.trim().equals(""))
				&& (this.ReportName == null || ReportName == null || !ReportName.equals(this.ReportName))) {
			// Make the change and update status if there is an actual change
			this.ReportName = ReportName;
			this.ReportHeaderChangeStat = EBC_UPDATE;
		}
	}

	public String getReportDescription() {
		return ReportDescription;
	}

	public void setReportDescription(String ReportDescription) {
		// String rule as in setReportName. This is the last sort key.
		if (this.ReportHeaderChangeStat != EBC_UNCHANGED) {
			// Bean is new or already changed: make the change directly
			this.ReportDescription = ReportDescription;
		} else if ((this.ReportDescription != null || ReportDescription != null)
				&& (this.ReportDescription != null || ReportDescription == null || !ReportDescription.trim().equals(""))
				&& (this.ReportDescription == null || ReportDescription == null || !ReportDescription.equals(this.ReportDescription))) {
			// Make the change and update status if there is an actual change
			this.ReportDescription = ReportDescription;
			this.ReportHeaderChangeStat = EBC_UPDATE;
		}
	}

	public String getCategoryCode() {
		return CategoryCode;
	}

	public void setCategoryCode(String CategoryCode) {
		// String rule as in setReportName. This is the first sort key and is passed to every
		// knowledge-base access check.
		if (this.ReportHeaderChangeStat != EBC_UNCHANGED) {
			// Bean is new or already changed: make the change directly
			this.CategoryCode = CategoryCode;
		} else if ((this.CategoryCode != null || CategoryCode != null)
				&& (this.CategoryCode != null || CategoryCode == null || !CategoryCode.trim().equals(""))
				&& (this.CategoryCode == null || CategoryCode == null || !CategoryCode.equals(this.CategoryCode))) {
			// Make the change and update status if there is an actual change
			this.CategoryCode = CategoryCode;
			this.ReportHeaderChangeStat = EBC_UPDATE;
		}
	}

	public String getSubCategoryCode() {
		return SubCategoryCode;
	}

	public void setSubCategoryCode(String SubCategoryCode) {
		// String rule as in setReportName. This is the second sort key.
		if (this.ReportHeaderChangeStat != EBC_UNCHANGED) {
			// Bean is new or already changed: make the change directly
			this.SubCategoryCode = SubCategoryCode;
		} else if ((this.SubCategoryCode != null || SubCategoryCode != null)
				&& (this.SubCategoryCode != null || SubCategoryCode == null || !SubCategoryCode.trim().equals(""))
				&& (this.SubCategoryCode == null || SubCategoryCode == null || !SubCategoryCode.equals(this.SubCategoryCode))) {
			// Make the change and update status if there is an actual change
			this.SubCategoryCode = SubCategoryCode;
			this.ReportHeaderChangeStat = EBC_UPDATE;
		}
	}

	public String getActionFamilyCode() {
		return ActionFamilyCode;
	}

	public void setActionFamilyCode(String ActionFamilyCode) {
		// String rule as in setReportName. JAVA and EXCEL make read access depend on the view.
		if (this.ReportHeaderChangeStat != EBC_UNCHANGED) {
			// Bean is new or already changed: make the change directly
			this.ActionFamilyCode = ActionFamilyCode;
		} else if ((this.ActionFamilyCode != null || ActionFamilyCode != null)
				&& (this.ActionFamilyCode != null || ActionFamilyCode == null || !ActionFamilyCode.trim().equals(""))
				&& (this.ActionFamilyCode == null || ActionFamilyCode == null || !ActionFamilyCode.equals(this.ActionFamilyCode))) {
			// Make the change and update status if there is an actual change
			this.ActionFamilyCode = ActionFamilyCode;
			this.ReportHeaderChangeStat = EBC_UPDATE;
		}
	}

	public String getUpdateTypeCode() {
		return UpdateTypeCode;
	}

	public void setUpdateTypeCode(String UpdateTypeCode) {
		// String rule as in setReportName.
		if (this.ReportHeaderChangeStat != EBC_UNCHANGED) {
			// Bean is new or already changed: make the change directly
			this.UpdateTypeCode = UpdateTypeCode;
		} else if ((this.UpdateTypeCode != null || UpdateTypeCode != null)
				&& (this.UpdateTypeCode != null || UpdateTypeCode == null || !UpdateTypeCode.trim().equals(""))
				&& (this.UpdateTypeCode == null || UpdateTypeCode == null || !UpdateTypeCode.equals(this.UpdateTypeCode))) {
			// Make the change and update status if there is an actual change
			this.UpdateTypeCode = UpdateTypeCode;
			this.ReportHeaderChangeStat = EBC_UPDATE;
		}
	}

	public String getAccessFilterCode() {
		return AccessFilterCode;
	}

	public void setAccessFilterCode(String AccessFilterCode) {
		// String rule as in setReportName.
		if (this.ReportHeaderChangeStat != EBC_UNCHANGED) {
			// Bean is new or already changed: make the change directly
			this.AccessFilterCode = AccessFilterCode;
		} else if ((this.AccessFilterCode != null || AccessFilterCode != null)
				&& (this.AccessFilterCode != null || AccessFilterCode == null || !AccessFilterCode.trim().equals(""))
				&& (this.AccessFilterCode == null || AccessFilterCode == null || !AccessFilterCode.equals(this.AccessFilterCode))) {
			// Make the change and update status if there is an actual change
			this.AccessFilterCode = AccessFilterCode;
			this.ReportHeaderChangeStat = EBC_UPDATE;
		}
	}

	@Deprecated
	public String getChartTypeCode() {
		// Always returns null, whatever the constructor stored. duplicate() and toString() still
		// read the field directly.
		return null;
	}

	@Deprecated
	public void setChartTypeCode(String ChartTypeCode) {
		// Ignores the argument, clears the field and leaves the change state alone.
		this.ChartTypeCode = null;
	}

	public String getChartPlacementCode() {
		return ChartPlacementCode;
	}

	public void setChartPlacementCode(String ChartPlacementCode) {
		// String rule as in setReportName.
		if (this.ReportHeaderChangeStat != EBC_UNCHANGED) {
			// Bean is new or already changed: make the change directly
			this.ChartPlacementCode = ChartPlacementCode;
		} else if ((this.ChartPlacementCode != null || ChartPlacementCode != null)
				&& (this.ChartPlacementCode != null || ChartPlacementCode == null || !ChartPlacementCode.trim().equals(""))
				&& (this.ChartPlacementCode == null || ChartPlacementCode == null || !ChartPlacementCode.equals(this.ChartPlacementCode))) {
			// Make the change and update status if there is an actual change
			this.ChartPlacementCode = ChartPlacementCode;
			this.ReportHeaderChangeStat = EBC_UPDATE;
		}
	}

	public String getScheduleTypeCode() {
		return ScheduleTypeCode;
	}

	public void setScheduleTypeCode(String ScheduleTypeCode) {
		// String rule as in setReportName.
		if (this.ReportHeaderChangeStat != EBC_UNCHANGED) {
			// Bean is new or already changed: make the change directly
			this.ScheduleTypeCode = ScheduleTypeCode;
		} else if ((this.ScheduleTypeCode != null || ScheduleTypeCode != null)
				&& (this.ScheduleTypeCode != null || ScheduleTypeCode == null || !ScheduleTypeCode.trim().equals(""))
				&& (this.ScheduleTypeCode == null || ScheduleTypeCode == null || !ScheduleTypeCode.equals(this.ScheduleTypeCode))) {
			// Make the change and update status if there is an actual change
			this.ScheduleTypeCode = ScheduleTypeCode;
			this.ReportHeaderChangeStat = EBC_UPDATE;
		}
	}

	public String getExecutionObjectName() {
		return ExecutionObjectName;
	}

	public void setExecutionObjectName(String ExecutionObjectName) {
		// String rule as in setReportName.
		if (this.ReportHeaderChangeStat != EBC_UNCHANGED) {
			// Bean is new or already changed: make the change directly
			this.ExecutionObjectName = ExecutionObjectName;
		} else if ((this.ExecutionObjectName != null || ExecutionObjectName != null)
				&& (this.ExecutionObjectName != null || ExecutionObjectName == null || !ExecutionObjectName.trim().equals(""))
				&& (this.ExecutionObjectName == null || ExecutionObjectName == null || !ExecutionObjectName.equals(this.ExecutionObjectName))) {
			// Make the change and update status if there is an actual change
			this.ExecutionObjectName = ExecutionObjectName;
			this.ReportHeaderChangeStat = EBC_UPDATE;
		}
	}

	public String getReportTemplateCode() {
		return ReportTemplateCode;
	}

	public void setReportTemplateCode(String ReportTemplateCode) {
		// String rule as in setReportName.
		if (this.ReportHeaderChangeStat != EBC_UNCHANGED) {
			// Bean is new or already changed: make the change directly
			this.ReportTemplateCode = ReportTemplateCode;
		} else if ((this.ReportTemplateCode != null || ReportTemplateCode != null)
				&& (this.ReportTemplateCode != null || ReportTemplateCode == null || !ReportTemplateCode.trim().equals(""))
				&& (this.ReportTemplateCode == null || ReportTemplateCode == null || !ReportTemplateCode.equals(this.ReportTemplateCode))) {
			// Make the change and update status if there is an actual change
			this.ReportTemplateCode = ReportTemplateCode;
			this.ReportHeaderChangeStat = EBC_UPDATE;
		}
	}

	public String getReportStatusCode() {
		return ReportStatusCode;
	}

	public void setReportStatusCode(String ReportStatusCode) {
		// String rule as in setReportName. isDraft and isPending need exact text, so " DRAFT"
		// makes both false.
		if (this.ReportHeaderChangeStat != EBC_UNCHANGED) {
			// Bean is new or already changed: make the change directly
			this.ReportStatusCode = ReportStatusCode;
		} else if ((this.ReportStatusCode != null || ReportStatusCode != null)
				&& (this.ReportStatusCode != null || ReportStatusCode == null || !ReportStatusCode.trim().equals(""))
				&& (this.ReportStatusCode == null || ReportStatusCode == null || !ReportStatusCode.equals(this.ReportStatusCode))) {
			// Make the change and update status if there is an actual change
			this.ReportStatusCode = ReportStatusCode;
			this.ReportHeaderChangeStat = EBC_UPDATE;
		}
	}

	public Boolean getRelatedReportsFlag() {
		return RelatedReportsFlag;
	}

	public void setRelatedReportsFlag(Boolean RelatedReportsFlag) {
		// Boolean values compare by equals, so null to FALSE is a change.
		if (this.ReportHeaderChangeStat != EBC_UNCHANGED) {
			// Bean is new or already changed: make the change directly
			this.RelatedReportsFlag = RelatedReportsFlag;
		} else if ((this.RelatedReportsFlag != null || RelatedReportsFlag != null)
				&& (this.RelatedReportsFlag == null || RelatedReportsFlag == null || !RelatedReportsFlag.equals(this.RelatedReportsFlag))) {
			// Make the change and update status if there is an actual change
			this.RelatedReportsFlag = RelatedReportsFlag;
			this.ReportHeaderChangeStat = EBC_UPDATE;
		}
	}

	public Integer getMaxRowReturnedCount() {
		return MaxRowReturnedCount;
	}

	public void setMaxRowReturnedCount(Integer MaxRowReturnedCount) {
		// Integer rule as in setReportId.
		if (this.ReportHeaderChangeStat != EBC_UNCHANGED) {
			// Bean is new or already changed: make the change directly
			this.MaxRowReturnedCount = MaxRowReturnedCount;
		} else if ((this.MaxRowReturnedCount != null || MaxRowReturnedCount != null)
				&& (this.MaxRowReturnedCount == null || MaxRowReturnedCount == null || !MaxRowReturnedCount.equals(this.MaxRowReturnedCount))) {
			// Make the change and update status if there is an actual change
			this.MaxRowReturnedCount = MaxRowReturnedCount;
			this.ReportHeaderChangeStat = EBC_UPDATE;
		}
	}

	public String getSQLText() {
		return SQLText;
	}

	public void setSQLText(String SQLText) {
		// String rule as in setReportName. Whitespace-only text is ignored only when nothing is
		// stored yet.
		if (this.ReportHeaderChangeStat != EBC_UNCHANGED) {
			// Bean is new or already changed: make the change directly
			this.SQLText = SQLText;
		} else if ((this.SQLText != null || SQLText != null)
				&& (this.SQLText != null || SQLText == null || !SQLText.trim().equals(""))
				&& (this.SQLText == null || SQLText == null || !SQLText.equals(this.SQLText))) {
			// Make the change and update status if there is an actual change
			this.SQLText = SQLText;
			this.ReportHeaderChangeStat = EBC_UPDATE;
		}
	}

	public Integer getHitCount() {
		return HitCount;
	}

	public void setHitCount(Integer HitCount) {
		// Integer rule as in setReportId.
		if (this.ReportHeaderChangeStat != EBC_UNCHANGED) {
			// Bean is new or already changed: make the change directly
			this.HitCount = HitCount;
		} else if ((this.HitCount != null || HitCount != null)
				&& (this.HitCount == null || HitCount == null || !HitCount.equals(this.HitCount))) {
			// Make the change and update status if there is an actual change
			this.HitCount = HitCount;
			this.ReportHeaderChangeStat = EBC_UPDATE;
		}
	}

	public Integer getAverageRunTime() {
		return AverageRunTime;
	}

	public void setAverageRunTime(Integer AverageRunTime) {
		// Integer rule as in setReportId.
		if (this.ReportHeaderChangeStat != EBC_UNCHANGED) {
			// Bean is new or already changed: make the change directly
			this.AverageRunTime = AverageRunTime;
		} else if ((this.AverageRunTime != null || AverageRunTime != null)
				&& (this.AverageRunTime == null || AverageRunTime == null || !AverageRunTime.equals(this.AverageRunTime))) {
			// Make the change and update status if there is an actual change
			this.AverageRunTime = AverageRunTime;
			this.ReportHeaderChangeStat = EBC_UPDATE;
		}
	}

	public Integer getParentReportId() {
		return ParentReportId;
	}

	public void setParentReportId(Integer ParentReportId) {
		// Integer rule as in setReportId.
		if (this.ReportHeaderChangeStat != EBC_UNCHANGED) {
			// Bean is new or already changed: make the change directly
			this.ParentReportId = ParentReportId;
		} else if ((this.ParentReportId != null || ParentReportId != null)
				&& (this.ParentReportId == null || ParentReportId == null || !ParentReportId.equals(this.ParentReportId))) {
			// Make the change and update status if there is an actual change
			this.ParentReportId = ParentReportId;
			this.ReportHeaderChangeStat = EBC_UPDATE;
		}
	}

	public String getReportChargeCode() {
		return ReportChargeCode;
	}

	public void setReportChargeCode(String ReportChargeCode) {
		// String rule as in setReportName.
		if (this.ReportHeaderChangeStat != EBC_UNCHANGED) {
			// Bean is new or already changed: make the change directly
			this.ReportChargeCode = ReportChargeCode;
		} else if ((this.ReportChargeCode != null || ReportChargeCode != null)
				&& (this.ReportChargeCode != null || ReportChargeCode == null || !ReportChargeCode.trim().equals(""))
				&& (this.ReportChargeCode == null || ReportChargeCode == null || !ReportChargeCode.equals(this.ReportChargeCode))) {
			// Make the change and update status if there is an actual change
			this.ReportChargeCode = ReportChargeCode;
			this.ReportHeaderChangeStat = EBC_UPDATE;
		}
	}

	public Integer getIpLastModifier() {
		return IpLastModifier;
	}

	public void setIpLastModifier(Integer IpLastModifier) {
		// Integer rule as in setReportId. Read access for PERSONAL reports compares this value
		// with the current person.
		if (this.ReportHeaderChangeStat != EBC_UNCHANGED) {
			// Bean is new or already changed: make the change directly
			this.IpLastModifier = IpLastModifier;
		} else if ((this.IpLastModifier != null || IpLastModifier != null)
				&& (this.IpLastModifier == null || IpLastModifier == null || !IpLastModifier.equals(this.IpLastModifier))) {
			// Make the change and update status if there is an actual change
			this.IpLastModifier = IpLastModifier;
			this.ReportHeaderChangeStat = EBC_UPDATE;
		}
	}

	public BigDecimal getLastModifiedGMTDateTime() {
		return LastModifiedGMTDateTime;
	}

	public String getStrLastModifiedGMTDateTime() {
		// A null value gives null, not "null".
		if (LastModifiedGMTDateTime == null) {
			return null;
		}
		// Convert number into string and return value
		return LastModifiedGMTDateTime.toString();
	}

	public void setLastModifiedGMTDateTime(BigDecimal LastModifiedGMTDateTime) {
		// BigDecimal.equals is scale-sensitive, so 1.5 replaced by 1.50 sets EBC_UPDATE.
		if (this.ReportHeaderChangeStat != EBC_UNCHANGED) {
			// Bean is new or already changed: make the change directly
			this.LastModifiedGMTDateTime = LastModifiedGMTDateTime;
		} else if ((this.LastModifiedGMTDateTime != null || LastModifiedGMTDateTime != null)
				&& (this.LastModifiedGMTDateTime == null || LastModifiedGMTDateTime == null || !LastModifiedGMTDateTime.equals(this.LastModifiedGMTDateTime))) {
			// Make the change and update status if there is an actual change
			this.LastModifiedGMTDateTime = LastModifiedGMTDateTime;
			this.ReportHeaderChangeStat = EBC_UPDATE;
		}
	}

	public void setStrLastModifiedGMTDateTime(String strLastModifiedGMTDateTime) {
		// In the direct branch, null or blank text gives null and other text goes to new
		// BigDecimal. Non-numeric text throws NumberFormatException. The tracked branch compares
		// trimmed text with BigDecimal.toString(), so "1.50" against a stored 1.5 counts as a
		// change and stores scale 2.
		if (this.ReportHeaderChangeStat != EBC_UNCHANGED) {
			// Bean is new or already changed: make the change directly
			this.LastModifiedGMTDateTime = (strLastModifiedGMTDateTime == null || strLastModifiedGMTDateTime.trim().length() == 0) ? null : new BigDecimal(strLastModifiedGMTDateTime);
		} else if ((this.LastModifiedGMTDateTime != null || strLastModifiedGMTDateTime != null)
				&& (this.LastModifiedGMTDateTime != null || strLastModifiedGMTDateTime == null || !strLastModifiedGMTDateTime.trim().equals(""))
				&& (this.LastModifiedGMTDateTime == null || strLastModifiedGMTDateTime == null || !strLastModifiedGMTDateTime.trim().equals(this.LastModifiedGMTDateTime.toString()))) {
			// Make the change and update status if there is an actual change
			this.LastModifiedGMTDateTime = (strLastModifiedGMTDateTime == null || strLastModifiedGMTDateTime.trim().equals("")) ? null : new BigDecimal(strLastModifiedGMTDateTime);
			this.ReportHeaderChangeStat = EBC_UPDATE;
		}
	}

	public Date getLastModifiedDate() {
		return LastModifiedDate;
	}

	public String getStrLastModifiedDate() {
		return LastModifiedDate == null ? null : LastModifiedDate.toString();
	}

	public void setLastModifiedDate(Date LastModifiedDate) {
		// java.sql.Date.equals compares the millisecond value, so the same day with a different
		// time portion counts as a change.
		if (this.ReportHeaderChangeStat != EBC_UNCHANGED) {
			// Bean is new or already changed: make the change directly
			this.LastModifiedDate = LastModifiedDate;
		} else if ((this.LastModifiedDate != null || LastModifiedDate != null)
				&& (this.LastModifiedDate == null || LastModifiedDate == null || !LastModifiedDate.equals(this.LastModifiedDate))) {
			// Make the change and update status if there is an actual change
			this.LastModifiedDate = LastModifiedDate;
			this.ReportHeaderChangeStat = EBC_UPDATE;
		}
	}

	public void setStrLastModifiedDate(String strLastModifiedDate) {
		// The text is compared, untrimmed, with java.sql.Date.toString(), which is yyyy-mm-dd.
		// Text in any other layout counts as a change even if UtilString.dateValueOf reads it as
		// the same day. Blank text over null is ignored.
		if (this.ReportHeaderChangeStat != EBC_UNCHANGED) {
			// Bean is new or already changed: make the change directly
			this.LastModifiedDate = UtilString.dateValueOf(strLastModifiedDate);
		} else if ((this.LastModifiedDate != null || strLastModifiedDate != null)
				&& (this.LastModifiedDate != null || strLastModifiedDate == null || !strLastModifiedDate.trim().equals(""))
				&& (this.LastModifiedDate == null || strLastModifiedDate == null || !strLastModifiedDate.equals(this.LastModifiedDate.toString()))) {
			// Make the change and update status if there is an actual change
			this.LastModifiedDate = (strLastModifiedDate == null) ? null : UtilString.dateValueOf(strLastModifiedDate);
			this.ReportHeaderChangeStat = EBC_UPDATE;
		}
	}

	public Integer getLastModifiedTime() {
		return LastModifiedTime;
	}

	public void setLastModifiedTime(Integer LastModifiedTime) {
		// Integer rule as in setReportId.
		if (this.ReportHeaderChangeStat != EBC_UNCHANGED) {
			// Bean is new or already changed: make the change directly
			this.LastModifiedTime = LastModifiedTime;
		} else if ((this.LastModifiedTime != null || LastModifiedTime != null)
				&& (this.LastModifiedTime == null || LastModifiedTime == null || !LastModifiedTime.equals(this.LastModifiedTime))) {
			// Make the change and update status if there is an actual change
			this.LastModifiedTime = LastModifiedTime;
			this.ReportHeaderChangeStat = EBC_UPDATE;
		}
	}

	public String getRoleCode() {
		return RoleCode;
	}

	public void setRoleCode(String RoleCode) {
		// String rule as in setReportName.
		if (this.ReportHeaderChangeStat != EBC_UNCHANGED) {
			// Bean is new or already changed: make the change directly
			this.RoleCode = RoleCode;
		} else if ((this.RoleCode != null || RoleCode != null)
				&& (this.RoleCode != null || RoleCode == null || !RoleCode.trim().equals(""))
				&& (this.RoleCode == null || RoleCode == null || !RoleCode.equals(this.RoleCode))) {
			// Make the change and update status if there is an actual change
			this.RoleCode = RoleCode;
			this.ReportHeaderChangeStat = EBC_UPDATE;
		}
	}

	public String getDataOutputCode() {
		return DataOutputCode;
	}

	public void setDataOutputCode(String dataOutputCode) {
		// String rule as in setReportName.
		if (this.ReportHeaderChangeStat != EBC_UNCHANGED) {
			// Bean is new or already changed: make the change directly
			this.DataOutputCode = dataOutputCode;
		} else if ((this.DataOutputCode != null || dataOutputCode != null)
				&& (this.DataOutputCode != null || dataOutputCode == null || !dataOutputCode.trim().equals(""))
				&& (this.DataOutputCode == null || dataOutputCode == null || !dataOutputCode.equals(this.DataOutputCode))) {
			// Make the change and update status if there is an actual change
			this.DataOutputCode = dataOutputCode;
			this.ReportHeaderChangeStat = EBC_UPDATE;
		}
	}

	public Boolean getRowGrandTotalFlag() {
		return RowGrandTotalFlag;
	}

	public void setRowGrandTotalFlag(Boolean RowGrandTotalFlag) {
		// Boolean rule as in setRelatedReportsFlag.
		if (this.ReportHeaderChangeStat != EBC_UNCHANGED) {
			// Bean is new or already changed: make the change directly
			this.RowGrandTotalFlag = RowGrandTotalFlag;
		} else if ((this.RowGrandTotalFlag != null || RowGrandTotalFlag != null)
				&& (this.RowGrandTotalFlag == null || RowGrandTotalFlag == null || !RowGrandTotalFlag.equals(this.RowGrandTotalFlag))) {
			// Make the change and update status if there is an actual change
			this.RowGrandTotalFlag = RowGrandTotalFlag;
			this.ReportHeaderChangeStat = EBC_UPDATE;
		}
	}

	public Boolean getColumnGrandTotalFlag() {
		return ColumnGrandTotalFlag;
	}

	public void setColumnGrandTotalFlag(Boolean ColumnGrandTotalFlag) {
		// Boolean rule as in setRelatedReportsFlag.
		if (this.ReportHeaderChangeStat != EBC_UNCHANGED) {
			// Bean is new or already changed: make the change directly
			this.ColumnGrandTotalFlag = ColumnGrandTotalFlag;
		} else if ((this.ColumnGrandTotalFlag != null || ColumnGrandTotalFlag != null)
				&& (this.ColumnGrandTotalFlag == null || ColumnGrandTotalFlag == null || !ColumnGrandTotalFlag.equals(this.ColumnGrandTotalFlag))) {
			// Make the change and update status if there is an actual change
			this.ColumnGrandTotalFlag = ColumnGrandTotalFlag;
			this.ReportHeaderChangeStat = EBC_UPDATE;
		}
	}

	public Integer getViewId() {
		return ViewId;
	}

	public void setViewId(Integer viewId) {
		// Integer rule as in setReportId. Null or Const.ZERO skips the view checks for delete and
		// copy.
		if (this.ReportHeaderChangeStat != EBC_UNCHANGED) {
			// Bean is new or already changed: make the change directly
			this.ViewId = viewId;
		} else if ((this.ViewId != null || viewId != null)
				&& (this.ViewId == null || viewId == null || !viewId.equals(this.ViewId))) {
			// Make the change and update status if there is an actual change
			this.ViewId = viewId;
			this.ReportHeaderChangeStat = EBC_UPDATE;
		}
	}

	public String getTimeDimensionCode() {
		return TimeDimensionCode;
	}

	public void setTimeDimensionCode(String timeDimensionCode) {
		// String rule as in setReportName.
		if (this.ReportHeaderChangeStat != EBC_UNCHANGED) {
			// Bean is new or already changed: make the change directly
			this.TimeDimensionCode = timeDimensionCode;
		} else if ((this.TimeDimensionCode != null || timeDimensionCode != null)
				&& (this.TimeDimensionCode != null || timeDimensionCode == null || !timeDimensionCode.trim().equals(""))
				&& (this.TimeDimensionCode == null || timeDimensionCode == null || !timeDimensionCode.equals(this.TimeDimensionCode))) {
			// Make the change and update status if there is an actual change
			this.TimeDimensionCode = timeDimensionCode;
			this.ReportHeaderChangeStat = EBC_UPDATE;
		}
	}

	public Integer getIpApprover() {
		return IpApprover;
	}

	public void setIpApprover(Integer ipApprover) {
		// Integer rule as in setReportId.
		if (this.ReportHeaderChangeStat != EBC_UNCHANGED) {
			// Bean is new or already changed: make the change directly
			this.IpApprover = ipApprover;
		} else if ((this.IpApprover != null || ipApprover != null)
				&& (this.IpApprover == null || ipApprover == null || !ipApprover.equals(this.IpApprover))) {
			// Make the change and update status if there is an actual change
			this.IpApprover = ipApprover;
			this.ReportHeaderChangeStat = EBC_UPDATE;
		}
	}

	public BigDecimal getApprovalGMTDateTime() {
		return ApprovalGMTDateTime;
	}

	public String getStrApprovalGMTDateTime() {
		if (ApprovalGMTDateTime == null) {
			return null;
		}
		// Convert number into string and return value
		return ApprovalGMTDateTime.toString();
	}

	public void setApprovalGMTDateTime(BigDecimal ApprovalGMTDateTime) {
		// As with LastModifiedGMTDateTime, a change of scale alone counts as a change.
		if (this.ReportHeaderChangeStat != EBC_UNCHANGED) {
			// Bean is new or already changed: make the change directly
			this.ApprovalGMTDateTime = ApprovalGMTDateTime;
		} else if ((this.ApprovalGMTDateTime != null || ApprovalGMTDateTime != null)
				&& (this.ApprovalGMTDateTime == null || ApprovalGMTDateTime == null || !ApprovalGMTDateTime.equals(this.ApprovalGMTDateTime))) {
			// Make the change and update status if there is an actual change
			this.ApprovalGMTDateTime = ApprovalGMTDateTime;
			this.ReportHeaderChangeStat = EBC_UPDATE;
		}
	}

	public void setStrApprovalGMTDateTime(String strApprovalGMTDateTime) {
		// Same rules as setStrLastModifiedGMTDateTime: trimmed text is compared with toString(),
		// and non-numeric text throws NumberFormatException.
		if (this.ReportHeaderChangeStat != EBC_UNCHANGED) {
			// Bean is new or already changed: make the change directly
			this.ApprovalGMTDateTime = (strApprovalGMTDateTime == null || strApprovalGMTDateTime.trim().length() == 0) ? null : new BigDecimal(strApprovalGMTDateTime);
		} else if ((this.ApprovalGMTDateTime != null || strApprovalGMTDateTime != null)
				&& (this.ApprovalGMTDateTime != null || strApprovalGMTDateTime == null || !strApprovalGMTDateTime.trim().equals(""))
				&& (this.ApprovalGMTDateTime == null || strApprovalGMTDateTime == null || !strApprovalGMTDateTime.trim().equals(this.ApprovalGMTDateTime.toString()))) {
			// Make the change and update status if there is an actual change
			this.ApprovalGMTDateTime = (strApprovalGMTDateTime == null || strApprovalGMTDateTime.trim().equals("")) ? null : new BigDecimal(strApprovalGMTDateTime);
			this.ReportHeaderChangeStat = EBC_UPDATE;
		}
	}

	public Date getApprovalDate() {
		return ApprovalDate;
	}

	public String getStrApprovalDate() {
		return ApprovalDate == null ? null : ApprovalDate.toString();
	}

	public void setApprovalDate(Date ApprovalDate) {
		// Millisecond comparison as in setLastModifiedDate.
		if (this.ReportHeaderChangeStat != EBC_UNCHANGED) {
			// Bean is new or already changed: make the change directly
			this.ApprovalDate = ApprovalDate;
		} else if ((this.ApprovalDate != null || ApprovalDate != null)
				&& (this.ApprovalDate == null || ApprovalDate == null || !ApprovalDate.equals(this.ApprovalDate))) {
			// Make the change and update status if there is an actual change
			this.ApprovalDate = ApprovalDate;
			this.ReportHeaderChangeStat = EBC_UPDATE;
		}
	}

	public void setStrApprovalDate(String strApprovalDate) {
		// Same rules as setStrLastModifiedDate: exact match against the yyyy-mm-dd form, and blank
		// text over null is ignored.
		if (this.ReportHeaderChangeStat != EBC_UNCHANGED) {
			// Bean is new or already changed: make the change directly
			this.ApprovalDate = UtilString.dateValueOf(strApprovalDate);
		} else if ((this.ApprovalDate != null || strApprovalDate != null)
				&& (this.ApprovalDate != null || strApprovalDate == null || !strApprovalDate.trim().equals(""))
				&& (this.ApprovalDate == null || strApprovalDate == null || !strApprovalDate.equals(this.ApprovalDate.toString()))) {
			// Make the change and update status if there is an actual change
			this.ApprovalDate = (strApprovalDate == null) ? null : UtilString.dateValueOf(strApprovalDate);
			this.ReportHeaderChangeStat = EBC_UPDATE;
		}
	}

	public Integer getApprovalTime() {
		return ApprovalTime;
	}

	public void setApprovalTime(Integer ApprovalTime) {
		// Integer rule as in setReportId.
		if (this.ReportHeaderChangeStat != EBC_UNCHANGED) {
			// Bean is new or already changed: make the change directly
			this.ApprovalTime = ApprovalTime;
		} else if ((this.ApprovalTime != null || ApprovalTime != null)
				&& (this.ApprovalTime == null || ApprovalTime == null || !ApprovalTime.equals(this.ApprovalTime))) {
			// Make the change and update status if there is an actual change
			this.ApprovalTime = ApprovalTime;
			this.ReportHeaderChangeStat = EBC_UPDATE;
		}
	}

	public String getExternalAccessCode() {
		return ExternalAccessCode;
	}

	public void setExternalAccessCode(String ExternalAccessCode) {
		// String rule as in setReportName. The access checks recognise only PERSONAL and
		// CORPORATE.
		if (this.ReportHeaderChangeStat != EBC_UNCHANGED) {
			// Bean is new or already changed: make the change directly
			this.ExternalAccessCode = ExternalAccessCode;
		} else if ((this.ExternalAccessCode != null || ExternalAccessCode != null)
				&& (this.ExternalAccessCode != null || ExternalAccessCode == null || !ExternalAccessCode.trim().equals(""))
				&& (this.ExternalAccessCode == null || ExternalAccessCode == null || !ExternalAccessCode.equals(this.ExternalAccessCode))) {
			// Make the change and update status if there is an actual change
			this.ExternalAccessCode = ExternalAccessCode;
			this.ReportHeaderChangeStat = EBC_UPDATE;
		}
	}

	public String getExternalSecurityCode() {
		return ExternalSecurityCode;
	}

	public void setExternalSecurityCode(String ExternalSecurityCode) {
		// String rule as in setReportName.
		if (this.ReportHeaderChangeStat != EBC_UNCHANGED) {
			// Bean is new or already changed: make the change directly
			this.ExternalSecurityCode = ExternalSecurityCode;
		} else if ((this.ExternalSecurityCode != null || ExternalSecurityCode != null)
				&& (this.ExternalSecurityCode != null || ExternalSecurityCode == null || !ExternalSecurityCode.trim().equals(""))
				&& (this.ExternalSecurityCode == null || ExternalSecurityCode == null || !ExternalSecurityCode.equals(this.ExternalSecurityCode))) {
			// Make the change and update status if there is an actual change
			this.ExternalSecurityCode = ExternalSecurityCode;
			this.ReportHeaderChangeStat = EBC_UPDATE;
		}
	}

	public Integer getSourceId() {
		return SourceId;
	}

	public void setSourceId(Integer SourceId) {
		// Integer rule as in setReportId.
		if (this.ReportHeaderChangeStat != EBC_UNCHANGED) {
			// Bean is new or already changed: make the change directly
			this.SourceId = SourceId;
		} else if ((this.SourceId != null || SourceId != null)
				&& (this.SourceId == null || SourceId == null || !SourceId.equals(this.SourceId))) {
			// Make the change and update status if there is an actual change
			this.SourceId = SourceId;
			this.ReportHeaderChangeStat = EBC_UPDATE;
		}
	}

	public String getPageHeader() {
		return PageHeader;
	}

	public void setPageHeader(String PageHeader) {
		// String rule as in setReportName. The raw bar-delimited text is stored, and
		// getPageHeaderStrings splits it.
		if (this.ReportHeaderChangeStat != EBC_UNCHANGED) {
			// Bean is new or already changed: make the change directly
			this.PageHeader = PageHeader;
		} else if ((this.PageHeader != null || PageHeader != null)
				&& (this.PageHeader != null || PageHeader == null || !PageHeader.trim().equals(""))
				&& (this.PageHeader == null || PageHeader == null || !PageHeader.equals(this.PageHeader))) {
			// Make the change and update status if there is an actual change
			this.PageHeader = PageHeader;
			this.ReportHeaderChangeStat = EBC_UPDATE;
		}
	}

	public String getPageFooter() {
		return PageFooter;
	}

	public void setPageFooter(String PageFooter) {
		// String rule as in setReportName. The raw bar-delimited text is stored, and
		// getPageFooterStrings splits it.
		if (this.ReportHeaderChangeStat != EBC_UNCHANGED) {
			// Bean is new or already changed: make the change directly
			this.PageFooter = PageFooter;
		} else if ((this.PageFooter != null || PageFooter != null)
				&& (this.PageFooter != null || PageFooter == null || !PageFooter.trim().equals(""))
				&& (this.PageFooter == null || PageFooter == null || !PageFooter.equals(this.PageFooter))) {
			// Make the change and update status if there is an actual change
			this.PageFooter = PageFooter;
			this.ReportHeaderChangeStat = EBC_UPDATE;
		}
	}

	public String getDisplayMethodCode() {
		return DisplayMethodCode;
	}

	public void setDisplayMethodCode(String DisplayMethodCode) {
		// String rule as in setReportName.
		if (this.ReportHeaderChangeStat != EBC_UNCHANGED) {
			// Bean is new or already changed: make the change directly
			this.DisplayMethodCode = DisplayMethodCode;
		} else if ((this.DisplayMethodCode != null || DisplayMethodCode != null)
				&& (this.DisplayMethodCode != null || DisplayMethodCode == null || !DisplayMethodCode.trim().equals(""))
				&& (this.DisplayMethodCode == null || DisplayMethodCode == null || !DisplayMethodCode.equals(this.DisplayMethodCode))) {
			// Make the change and update status if there is an actual change
			this.DisplayMethodCode = DisplayMethodCode;
			this.ReportHeaderChangeStat = EBC_UPDATE;
		}
	}

	public Integer getXMLDocumentId() {
		return XMLDocumentId;
	}

	public void setXMLDocumentId(Integer XMLDocumentId) {
		// Integer rule as in setReportId.
		if (this.ReportHeaderChangeStat != EBC_UNCHANGED) {
			// Bean is new or already changed: make the change directly
			this.XMLDocumentId = XMLDocumentId;
		} else if ((this.XMLDocumentId != null || XMLDocumentId != null)
				&& (this.XMLDocumentId == null || XMLDocumentId == null || !XMLDocumentId.equals(this.XMLDocumentId))) {
			// Make the change and update status if there is an actual change
			this.XMLDocumentId = XMLDocumentId;
			this.ReportHeaderChangeStat = EBC_UPDATE;
		}
	}

	public String getBroadcastAccessCode() {
		return BroadcastAccessCode;
	}

	public void setBroadcastAccessCode(String BroadcastAccessCode) {
		// String rule as in setReportName.
		if (this.ReportHeaderChangeStat != EBC_UNCHANGED) {
			// Bean is new or already changed: make the change directly
			this.BroadcastAccessCode = BroadcastAccessCode;
		} else if ((this.BroadcastAccessCode != null || BroadcastAccessCode != null)
				&& (this.BroadcastAccessCode != null || BroadcastAccessCode == null || !BroadcastAccessCode.trim().equals(""))
				&& (this.BroadcastAccessCode == null || BroadcastAccessCode == null || !BroadcastAccessCode.equals(this.BroadcastAccessCode))) {
			// Make the change and update status if there is an actual change
			this.BroadcastAccessCode = BroadcastAccessCode;
			this.ReportHeaderChangeStat = EBC_UPDATE;
		}
	}

	public String getDrillCode() {
		return DrillCode;
	}

	public void setDrillCode(String DrillCode) {
		// String rule as in setReportName.
		if (this.ReportHeaderChangeStat != EBC_UNCHANGED) {
			// Bean is new or already changed: make the change directly
			this.DrillCode = DrillCode;
		} else if ((this.DrillCode != null || DrillCode != null)
				&& (this.DrillCode != null || DrillCode == null || !DrillCode.trim().equals(""))
				&& (this.DrillCode == null || DrillCode == null || !DrillCode.equals(this.DrillCode))) {
			// Make the change and update status if there is an actual change
			this.DrillCode = DrillCode;
			this.ReportHeaderChangeStat = EBC_UPDATE;
		}
	}

	public String getAccessCode() {
		return AccessCode;
	}

	public void setAccessCode(String AccessCode) {
		// String rule as in setReportName.
		if (this.ReportHeaderChangeStat != EBC_UNCHANGED) {
			// Bean is new or already changed: make the change directly
			this.AccessCode = AccessCode;
		} else if ((this.AccessCode != null || AccessCode != null)
				&& (this.AccessCode != null || AccessCode == null || !AccessCode.trim().equals(""))
				&& (this.AccessCode == null || AccessCode == null || !AccessCode.equals(this.AccessCode))) {
			// Make the change and update status if there is an actual change
			this.AccessCode = AccessCode;
			this.ReportHeaderChangeStat = EBC_UPDATE;
		}
	}

	public Date getPublishDate() {
		return PublishDate;
	}

	public String getStrPublishDate() {
		return PublishDate == null ? null : PublishDate.toString();
	}

	public void setPublishDate(Date PublishDate) {
		// Millisecond comparison as in setLastModifiedDate.
		if (this.ReportHeaderChangeStat != EBC_UNCHANGED) {
			// Bean is new or already changed: make the change directly
			this.PublishDate = PublishDate;
		} else if ((this.PublishDate != null || PublishDate != null)
				&& (this.PublishDate == null || PublishDate == null || !PublishDate.equals(this.PublishDate))) {
			// Make the change and update status if there is an actual change
			this.PublishDate = PublishDate;
			this.ReportHeaderChangeStat = EBC_UPDATE;
		}
	}

	public void setStrPublishDate(String strPublishDate) {
		// Same rules as setStrLastModifiedDate: exact match against the yyyy-mm-dd form, and blank
		// text over null is ignored.
		if (this.ReportHeaderChangeStat != EBC_UNCHANGED) {
			// Bean is new or already changed: make the change directly
			this.PublishDate = UtilString.dateValueOf(strPublishDate);
		} else if ((this.PublishDate != null || strPublishDate != null)
				&& (this.PublishDate != null || strPublishDate == null || !strPublishDate.trim().equals(""))
				&& (this.PublishDate == null || strPublishDate == null || !strPublishDate.equals(this.PublishDate.toString()))) {
			// Make the change and update status if there is an actual change
			this.PublishDate = (strPublishDate == null) ? null : UtilString.dateValueOf(strPublishDate);
			this.ReportHeaderChangeStat = EBC_UPDATE;
		}
	}

	@Deprecated
	public Integer getRefreshTime() {
		// Always returns null. The setter below still stores and tracks RefreshTime, and
		// duplicate() and toString() expose the stored value.
		return null;
	}

	@Deprecated
	public void setRefreshTime(Integer RefreshTime) {
		// Tracked like the other Integer fields even though the getter returns null.
		if (this.ReportHeaderChangeStat != EBC_UNCHANGED) {
			// Bean is new or already changed: make the change directly
			this.RefreshTime = RefreshTime;
		} else if ((this.RefreshTime != null || RefreshTime != null)
				&& (this.RefreshTime == null || RefreshTime == null || !RefreshTime.equals(this.RefreshTime))) {
			// Make the change and update status if there is an actual change
			this.RefreshTime = RefreshTime;
			this.ReportHeaderChangeStat = EBC_UPDATE;
		}
	}

	public String getPublishUUID() {
		return PublishUUID;
	}

	public void setPublishUUID(String publishUUID) {
		// Written as explicit cases, but the rules match the other string setters. Blank over null
		// is ignored, null over a value is a change, and otherwise equals decides.
		if ((this.getEBChangeStat() != EBC_UNCHANGED)) {
			// Bean is new or already changed: make the change directly
			this.PublishUUID = publishUUID;
		} else if (((this.PublishUUID == null && publishUUID != null) && (publishUUID.trim().length() > 0)) || ((this.PublishUUID != null) && (publishUUID == null)) || ((this.PublishUUID != null) && (publishUUID != null) && !this.PublishUUID.equals(publishUUID))) {
			// Make the change and update status if there is an actual change

			this.PublishUUID = publishUUID;
			this.setEBChangeStat(EBC_UPDATE);
		}
	}

	/**
	 * Getter for property IpCreator.
	 *
	 * @return Value of property IpCreator.
	 */
	public Integer getIpCreator() {

		return IpCreator;
	}

	/**
	 * Setter for property IpCreator.
	 *
	 * @param IpCreator New value of property IpCreator.
	 */
	public void setIpCreator(Integer IpCreator) {
		// Null-safe comparison with no blank rule: null to a value, a value to null, or a
		// different value sets EBC_UPDATE.
		if ((this.getEBChangeStat() != EBC_UNCHANGED)) {
			// Bean is new or already changed: make the change directly
			this.IpCreator = IpCreator;
		} else if (((this.IpCreator == null) && (IpCreator != null)) || ((this.IpCreator != null) && (IpCreator == null)) || ((this.IpCreator != null) && (IpCreator != null) && !this.IpCreator.equals(IpCreator))) {
			// Make the change and update status if there is an actual change

			this.IpCreator = IpCreator;
			this.setEBChangeStat(EBC_UPDATE);
		}
	}

	public ReportHeaderBean duplicate() {
		// Wrappers and strings are rebuilt, BigDecimal is rebuilt from toString() so scale is
		// kept, and dates are cloned. The Timestamp is rebuilt from getTime(), which drops
		// nanoseconds below the millisecond. ChartTypeCode and RefreshTime are read from the
		// fields, not the getters. tags, LastRunTime and eventDateTime are not constructor
		// arguments, so the copy has them unset.
		ReportHeaderBean copy = new ReportHeaderBean((this.ReportId == null) ? null : new Integer(this.ReportId.intValue()), (this.IpOrg == null) ? null : new Integer(this.IpOrg.intValue()), (this.IpOwner == null) ? null : new Integer(this.IpOwner.intValue()), (this.ReportName == null) ? null : new String(this.ReportName), (this.ReportDescription == null) ? null : new String(this.ReportDescription), (this.CategoryCode == null) ? null : new String(this.CategoryCode), (this.SubCategoryCode == null) ? null : new String(this.SubCategoryCode), (this.ActionFamilyCode == null) ? null : new String(this.ActionFamilyCode),
				(this.UpdateTypeCode == null) ? null : new String(this.UpdateTypeCode), (this.AccessFilterCode == null) ? null : new String(this.AccessFilterCode), (this.ChartTypeCode == null) ? null : new String(this.ChartTypeCode), (this.ChartPlacementCode == null) ? null : new String(this.ChartPlacementCode), (this.ScheduleTypeCode == null) ? null : new String(this.ScheduleTypeCode), (this.ExecutionObjectName == null) ? null : new String(this.ExecutionObjectName), (this.ReportTemplateCode == null) ? null : new String(this.ReportTemplateCode), (this.ReportStatusCode == null) ? null : new String(this.ReportStatusCode), (this.RelatedReportsFlag == null) ? null : new Boolean(this.RelatedReportsFlag.booleanValue()), (this.MaxRowReturnedCount == null) ? null : new Integer(this.MaxRowReturnedCount.intValue()), (this.SQLText == null) ? null : new String(this.SQLText), (this.HitCount == null) ? null : new Integer(this.HitCount.intValue()),
				(this.AverageRunTime == null) ? null : new Integer(this.AverageRunTime.intValue()), (this.ParentReportId == null) ? null : new Integer(this.ParentReportId.intValue()), (this.ReportChargeCode == null) ? null : new String(this.ReportChargeCode), (this.IpLastModifier == null) ? null : new Integer(this.IpLastModifier.intValue()), (this.LastModifiedGMTDateTime == null) ? null : new BigDecimal(this.LastModifiedGMTDateTime.toString()), (this.LastModifiedDate == null) ? null : (Date) this.LastModifiedDate.clone(), (this.LastModifiedTime == null) ? null : new Integer(this.LastModifiedTime.intValue()), (this.RoleCode == null) ? null : new String(this.RoleCode), (this.DataOutputCode == null) ? null : new String(this.DataOutputCode), (this.RowGrandTotalFlag == null) ? null : new Boolean(this.RowGrandTotalFlag.booleanValue()), (this.ColumnGrandTotalFlag == null) ? null : new Boolean(this.ColumnGrandTotalFlag.booleanValue()),
				(this.ViewId == null) ? null : new Integer(this.ViewId.intValue()), (this.TimeDimensionCode == null) ? null : new String(this.TimeDimensionCode), (this.IpApprover == null) ? null : new Integer(this.IpApprover.intValue()), (this.ApprovalGMTDateTime == null) ? null : new BigDecimal(this.ApprovalGMTDateTime.toString()), (this.ApprovalDate == null) ? null : (Date) this.ApprovalDate.clone(), (this.ApprovalTime == null) ? null : new Integer(this.ApprovalTime.intValue()), (this.ExternalAccessCode == null) ? null : new String(this.ExternalAccessCode), (this.ExternalSecurityCode == null) ? null : new String(this.ExternalSecurityCode), (this.SourceId == null) ? null : new Integer(this.SourceId.intValue()), (this.PageHeader == null) ? null : new String(this.PageHeader), (this.PageFooter == null) ? null : new String(this.PageFooter), (this.DisplayMethodCode == null) ? null : new String(this.DisplayMethodCode),
				(this.XMLDocumentId == null) ? null : new Integer(this.XMLDocumentId.intValue()), (this.BroadcastAccessCode == null) ? null : new String(this.BroadcastAccessCode), (this.DrillCode == null) ? null : new String(this.DrillCode), (this.AccessCode == null) ? null : new String(this.AccessCode), (this.PublishDate == null) ? null : (Date) this.PublishDate.clone(), (this.RefreshTime == null) ? null : new Integer(this.RefreshTime.intValue()), (this.PublishUUID == null) ? null : new String(this.PublishUUID), (this.TranslationTimestamp == null) ? null : new Timestamp(this.TranslationTimestamp.getTime()), (this.TranslationStatusCode == null) ? null : new String(this.TranslationStatusCode), (this.IpCreator == null) ? null : new Integer(this.IpCreator.intValue()), (this.AdhocEmailEnabled == null) ? null : new Boolean(this.AdhocEmailEnabled.booleanValue()));
		// The copy takes this bean's state, so a copy of an EBC_UNCHANGED bean tracks later edits
		// and a copy of a new bean still counts as new. Without this line every copy would stay
		// EBC_INSERT from the constructor.
		copy.setEBChangeStat(this.ReportHeaderChangeStat);
		return copy;
	} // end duplicate()

	/**
	 * This method of toString will return the important properties as one string.
	 */
	@Override
	public String toString() {
		// Leaves out tags, LastRunTime, eventDateTime and AdhocEmailEnabled. It includes SQLText
		// and the raw page header and footer.
		StringBuffer s = new StringBuffer(1024);
		s.append("ReportHeader Bean Contents:\n");

		// A state outside the four known values appends nothing, so the status line is blank.
		switch (ReportHeaderChangeStat) {
		case EBC_UNCHANGED:
			s.append("Change Stat: UNCHANGED");
			break;
		case EBC_UPDATE:
			s.append("Change Stat: UPDATE");
			break;
		case EBC_INSERT:
			s.append("Change Stat: INSERT");
			break;
		case EBC_DELETE:
			s.append("Change Stat: DELETE");
			break;
		}

		s.append("\nReportId: ");
		s.append(ReportId);

		s.append("\nIpOrg: ");
		s.append(IpOrg);

		s.append("\nIpOwner: ");
		s.append(IpOwner);

		s.append("\nReportName: ");
		s.append(ReportName);

		s.append("\nReportDescription: ");
		s.append(ReportDescription);

		s.append("\nCategoryCode: ");
		s.append(CategoryCode);

		s.append("\nSubCategoryCode: ");
		s.append(SubCategoryCode);

		s.append("\nActionFamilyCode: ");
		s.append(ActionFamilyCode);

		s.append("\nUpdateTypeCode: ");
		s.append(UpdateTypeCode);

		s.append("\nAccessFilterCode: ");
		s.append(AccessFilterCode);

		s.append("\nChartTypeCode: ");
		s.append(ChartTypeCode);

		s.append("\nChartPlacementCode: ");
		s.append(ChartPlacementCode);

		s.append("\nScheduleTypeCode: ");
		s.append(ScheduleTypeCode);

		s.append("\nExecutionObjectName: ");
		s.append(ExecutionObjectName);

		s.append("\nReportTemplateCode: ");
		s.append(ReportTemplateCode);

		s.append("\nReportStatusCode: ");
		s.append(ReportStatusCode);

		s.append("\nRelatedReportsFlag: ");
		s.append(RelatedReportsFlag);

		s.append("\nMaxRowReturnedCount: ");
		s.append(MaxRowReturnedCount);

		s.append("\nSQLText: ");
		s.append(SQLText);

		s.append("\nHitCount: ");
		s.append(HitCount);

		s.append("\nAverageRunTime: ");
		s.append(AverageRunTime);

		s.append("\nParentReportId: ");
		s.append(ParentReportId);

		s.append("\nReportChargeCode: ");
		s.append(ReportChargeCode);

		s.append("\nIpLastModifier: ");
		s.append(IpLastModifier);

		s.append("\nLastModifiedGMTDateTime: ");
		s.append(LastModifiedGMTDateTime);

		s.append("\nLastModifiedDate: ");
		s.append(LastModifiedDate);

		s.append("\nLastModifiedTime: ");
		s.append(LastModifiedTime);

		s.append("\nRoleCode: ");
		s.append(RoleCode);

		s.append("\nDataOutputCode: ");
		s.append(DataOutputCode);

		s.append("\nRowGrandTotalFlag: ");
		s.append(RowGrandTotalFlag);

		s.append("\nColumnGrandTotalFlag: ");
		s.append(ColumnGrandTotalFlag);

		s.append("\nViewId: ");
		s.append(ViewId);

		s.append("\nTimeDimensionCode: ");
		s.append(TimeDimensionCode);

		s.append("\nIpApprover: ");
		s.append(IpApprover);

		s.append("\nApprovalGMTDateTime: ");
		s.append(ApprovalGMTDateTime);

		s.append("\nApprovalDate: ");
		s.append(ApprovalDate);

		s.append("\nApprovalTime: ");
		s.append(ApprovalTime);

		s.append("\nExternalAccessCode: ");
		s.append(ExternalAccessCode);

		s.append("\nExternalSecurityCode: ");
		s.append(ExternalSecurityCode);

		s.append("\nSourceId: ");
		s.append(SourceId);

		s.append("\nPageHeader: ");
		s.append(PageHeader);

		s.append("\nPageFooter: ");
		s.append(PageFooter);

		s.append("\nDisplayMethodCode: ");
		s.append(DisplayMethodCode);

		s.append("\nXMLDocumentId: ");
		s.append(XMLDocumentId);

		s.append("\nBroadcastAccessCode: ");
		s.append(BroadcastAccessCode);

		s.append("\nDrillCode: ");
		s.append(DrillCode);

		s.append("\nAccessCode: ");
		s.append(AccessCode);

		s.append("\nPublishDate: ");
		s.append(PublishDate);

		s.append("\nRefreshTime: ");
		s.append(RefreshTime);

		s.append("\nPublishUUID: ");
		s.append(PublishUUID);

		s.append("\nTranslationTimestamp: ");
		s.append(TranslationTimestamp);

		s.append("\nTranslationStatusCode: ");
		s.append(TranslationStatusCode);

		s.append("\nIpCreator: ");
		s.append(IpCreator);

		return s.toString();
	}

	@Override
	public int compareTo(ReportHeaderBean o) {

		// Each key treats null as "" and is trimmed and compared ignoring case, so "sales" and "
		// Sales" tie at this level. Beans differing only in ReportId or other fields compare as 0,
		// so a TreeSet or TreeMap keyed on this bean keeps only one of them. A null argument
		// throws NullPointerException.
		String strCat = (this.CategoryCode == null) ? "" : this.CategoryCode;
		String strOCat = (o.CategoryCode == null) ? "" : o.CategoryCode;

		int compare = (strCat.trim().compareToIgnoreCase(strOCat.trim()));
		if (compare != 0) {
			return compare;
		}

		String strSub = (this.SubCategoryCode == null) ? "" : this.SubCategoryCode;
		String strOSub = (o.SubCategoryCode == null) ? "" : o.SubCategoryCode;

		compare = (strSub.trim().compareToIgnoreCase(strOSub.trim()));
		if (compare != 0) {
			return compare;
		}

		String strName = (this.ReportName == null) ? "" : this.ReportName;
		String strOName = (o.ReportName == null) ? "" : o.ReportName;

		compare = (strName.trim().compareToIgnoreCase(strOName.trim()));
		if (compare != 0) {
			return compare;
		}

		String strDesc = (this.ReportDescription == null) ? "" : this.ReportDescription;
		String strODesc = (o.ReportDescription == null) ? "" : o.ReportDescription;
		// Description is the last tie-breaker. If it also ties, the result is 0.
		return (strDesc.trim().compareToIgnoreCase(strODesc.trim()));
	}

	/**
	 * This method is like a compound getPageHeader where it will parse the text and it will return the parsed lines in
	 * an ArrayList. The page header string has constant-delimited list of line items; each item is returned as an
	 * ArrayList item, for easy manipulation without need for hidden delimiters within strings.
	 */
	public ArrayList<String> getPageHeaderStrings() {
		// Splits PageHeader on each '|' that is not escaped. A backslash skips the next character,
		// so "A\|B|C" gives the pieces "A\|B" and "C" before unescaping. "A\\|B" still splits,
		// because the escaped backslash is consumed first. A null header gives an empty list, and
		// "" gives one empty item.
		ArrayList<String> headerPieces = new ArrayList<String>();
		String strPiece = null;

		// Prepare list of replacement patterns
		ArrayList<KeyValuePair> replacements = new ArrayList<KeyValuePair>();
		// In regular-expression terms, the first key matches a backslash followed by a bar and the
		// second matches two backslashes. Each piece passes through UtilString.parseText with
		// these pairs.
		replacements.add(new KeyValuePair("\\\\\\|", "\\|"));
		replacements.add(new KeyValuePair("\\\\\\\\", "\\\\"));

		int intStart = 0;
		if (PageHeader != null) {
			for (int intPos = 0; intPos < PageHeader.length(); intPos++) {
				switch (PageHeader.charAt(intPos)) {
				case '\\':
					// Skips the escaped character. A trailing lone backslash moves the index past
					// the end and the loop simply ends.
					intPos++;
					break;
				case '|':
					strPiece = PageHeader.substring(intStart, intPos);
					headerPieces.add(UtilString.parseText(strPiece, replacements));
					intStart = intPos + 1;
					break;
				}
			}
			// Handle the last piece that will not be added in the prior loop
			if (intStart <= PageHeader.length()) {
				strPiece = PageHeader.substring(intStart);
				headerPieces.add(UtilString.parseText(strPiece, replacements));
			}
		}
		return headerPieces;
	}// end getPageHeaderStrings()

	/**
	 * This method is like a compound getPageFooter where it will parse the text and it will return the parsed lines in
	 * an ArrayList. The page footer string has constant-delimited list of line items; each item is returned as an
	 * ArrayList item, for easy manipulation without need for hidden delimiters within strings.
	 */
	public ArrayList<String> getPageFooterStrings() {
		// Same splitting and escape rules as getPageHeaderStrings, applied to PageFooter. The list
		// keeps the header's variable name.
		ArrayList<String> headerPieces = new ArrayList<String>();
		String strPiece = null;

		// Prepare list of replacement patterns
		ArrayList<KeyValuePair> replacements = new ArrayList<KeyValuePair>();
		replacements.add(new KeyValuePair("\\\\\\|", "\\|"));
		replacements.add(new KeyValuePair("\\\\\\\\", "\\\\"));

		int intStart = 0;
		if (PageFooter != null) {
			for (int intPos = 0; intPos < PageFooter.length(); intPos++) {
				switch (PageFooter.charAt(intPos)) {
				case '\\':
					intPos++;
					break;
				case '|':
					strPiece = PageFooter.substring(intStart, intPos);
					headerPieces.add(UtilString.parseText(strPiece, replacements));
					intStart = intPos + 1;
					break;
				}
			}
			// Handle the last piece that will not be added in the prior loop
			if (intStart <= PageFooter.length()) {
				strPiece = PageFooter.substring(intStart);
				headerPieces.add(UtilString.parseText(strPiece, replacements));
			}
		}
		return headerPieces;
	}// end getPageFooterStrings()

	/**
	 * This method determines whether the status of this report indicates it is a draft.
	 */
	public boolean isDraft() {
		// Exact, case-sensitive match. A null status gives false.
		if ("DRAFT".equals(getReportStatusCode()))
			return true;
		return false;
	}

	/**
	 * This method determines whether the status of this report indicates it is pending.
	 */
	public boolean isPending() {
		// Exact, case-sensitive match. A null status gives false.
		if ("PENDING".equals(getReportStatusCode()))
			return true;
		return false;
	}

	public Integer getLastRunTime() {
		return LastRunTime;
	}

	public void setLastRunTime(Integer LastRunTime) {
		// Untracked and not passed to the constructor, so duplicate() drops it.
		this.LastRunTime = LastRunTime;
	}

	public BigDecimal getEventDateTime() {
		return this.eventDateTime;
	}

	public void setEventDateTime(BigDecimal eventDateTime) {
		// Untracked and not passed to the constructor, so duplicate() drops it.
		this.eventDateTime = eventDateTime;
	}

	public boolean userHasReadAccess(SessionBean session) {

		// Checks run in order and the first failure denies. The role needs read on MIREPORT before
		// any report field is looked at.
		if (!session.getCurrRole().isCRUD("MIREPORT", "R")) {
			return false;
		}

		// For PERSONAL reports the current person is compared with IpLastModifier, not IpOwner. A
		// null or Const.ZERO modifier skips the private-access lookup entirely.
		if ("PERSONAL".equals(this.ExternalAccessCode)) {

			// Filter out guest users
			if (session.getCurrRole().isGuest()) {
				return false;
			}

			// Filter out inappropriate users
			if (this.IpLastModifier != null && !Const.ZERO.equals(this.IpLastModifier) && !this.IpLastModifier.equals(session.getPrsnBean().getIpPerson())) {
				if (!MIReportProcess.doesUserHavePrivateReportAccess(this.ReportId, session.getPrsnBean().getIpPerson(), session)) {
					return false;
				}
			}

		} else if (!"CORPORATE".equals(this.ExternalAccessCode)) {
			// Any other code, including null, denies read access. Only PERSONAL and CORPORATE are
			// readable.
			return false;

		}

		if (!session.hasKBAccess(this.IpOrg, "REPORT", this.CategoryCode, this.SubCategoryCode, "READ")) {
			return false;
		}

		// The view check applies only to the JAVA and EXCEL action families. Other families skip
		// it even when ViewId is set.
		if (("JAVA".equals(this.ActionFamilyCode) || "EXCEL".equals(this.ActionFamilyCode))) {
			if (!session.hasRVAccess(this.ViewId, "READ")) {
				return false;
			}
		}

		// IpOrg must be non-null here. The report's org must match either the person-search org or
		// the session org.
		if (!this.IpOrg.equals(session.getPersonSearchIpOrg()) && !this.IpOrg.equals(session.getOrgBean().getIpOrg())) {
			return false;
		}

		return true;
	}

	public boolean userHasDeleteAccess(SessionBean session) {

		// Delete checks run in order and the first failure denies.
		if (!session.getCurrRole().isCRUD("MIREPORT", "D")) {
			return false;
		}

		if (!session.hasKBAccess(this.IpOrg, "REPORT", this.CategoryCode, this.SubCategoryCode, "DELETE")) {
			return false;
		}

		// CORPORATE reports also need the delete right on REPORTCORPORATE.
		if ("CORPORATE".equals(this.ExternalAccessCode) && !session.getCurrRole().isCRUD("REPORTCORPORATE", null, "D")) {
			return false;
		}

		// PERSONAL reports can be deleted only by IpOwner, which must be non-null here. Unlike
		// read access, no private-access grant is consulted.
		if ("PERSONAL".equals(this.ExternalAccessCode) && !this.IpOwner.equals(session.getPrsnBean().getIpPerson())) {
			return false;
		}

		// A null or Const.ZERO ViewId means no view check.
		if (this.ViewId != null && !Const.ZERO.equals(this.ViewId)) {
			if (!session.hasRVAccess(this.ViewId, "DELETE")) {
				return false;
			}
		}

		return true;
	}

	public boolean userHasCopyAccess(SessionBean session) {

		// The role needs the "CU" right on MIREPORT to copy.
		if (!session.getCurrRole().isCRUD("MIREPORT", "CU")) {
			return false;
		}

		// Any one of UPDATE, READ or DELETE knowledge-base access is enough to copy.
		if (!(session.hasKBAccess(this.IpOrg, "REPORT", this.CategoryCode, this.SubCategoryCode, "UPDATE") || session.hasKBAccess(this.IpOrg, "REPORT", this.CategoryCode, this.SubCategoryCode,
				"READ") || session.hasKBAccess(this.IpOrg, "REPORT", this.CategoryCode, this.SubCategoryCode, "DELETE"))) {
			return false;
		}

		if ("PERSONAL".equals(this.ExternalAccessCode)) {
			try {
				// An ActionErrorsException from the edit-access lookup counts as denial rather
				// than propagating.
				if (!MIReportProcess.doesUserHavePrivateReportEditAccess(null, this.ReportId, session.getPrsnBean().getIpPerson())) {
					return false;
				}
			} catch (ActionErrorsException e) {
				return false;
			}
		}

		// A null or Const.ZERO ViewId skips this check. Otherwise the view needs UPDATE access.
		if (this.ViewId != null && !Const.ZERO.equals(this.ViewId)) {
			if (!session.hasRVAccess(this.ViewId, "UPDATE")) {
				return false;
			}
		}

		return true;
	}// end userHasCopyAccess

	/**
	 * Getter for property TranslationTimestamp.
	 *
	 * @return Value of property TranslationTimestamp.
	 */
	public Timestamp getTranslationTimestamp() {

		return this.TranslationTimestamp;
	}

	/**
	 * Setter for property TranslationTimestamp.
	 *
	 * @param TranslationTimestamp New value of property TranslationTimestamp.
	 */
	public void setTranslationTimestamp(Timestamp TranslationTimestamp) {

		// Timestamp.equals compares down to nanoseconds. Null over null is no change.
		if ((this.getEBChangeStat() != EBC_UNCHANGED)) {
			// Bean is new or already changed: make the change directly
			this.TranslationTimestamp = TranslationTimestamp;
		} else if (((this.TranslationTimestamp == null) && (TranslationTimestamp != null)) || ((this.TranslationTimestamp != null) && (TranslationTimestamp == null)) || ((this.TranslationTimestamp != null) && (TranslationTimestamp != null) && !this.TranslationTimestamp.equals(TranslationTimestamp))) {
			// Make the change and update status if there is an actual change

			this.TranslationTimestamp = TranslationTimestamp;
			this.setEBChangeStat(EBC_UPDATE);
		}
	}

	/**
	 * Getter for property TranslationStatusCode.
	 *
	 * @return Value of property TranslationStatusCode.
	 */
	public String getTranslationStatusCode() {

		return this.TranslationStatusCode;
	}

	/**
	 * Setter for property TranslationStatusCode.
	 *
	 * @param TranslationStatusCode New value of property TranslationStatusCode.
	 */
	public void setTranslationStatusCode(String TranslationStatusCode) {

		// Same rules as setPublishUUID: blank over null is ignored, and otherwise comparison is
		// exact.
		if ((this.getEBChangeStat() != EBC_UNCHANGED)) {
			// Bean is new or already changed: make the change directly
			this.TranslationStatusCode = TranslationStatusCode;
		} else if (((this.TranslationStatusCode == null) && (TranslationStatusCode != null) && (TranslationStatusCode.trim().length() > 0)) || ((this.TranslationStatusCode != null) && (TranslationStatusCode == null)) || ((this.TranslationStatusCode != null) && (TranslationStatusCode != null) && !this.TranslationStatusCode.equals(TranslationStatusCode))) {
			// Make the change and update status if there is an actual change

			this.TranslationStatusCode = TranslationStatusCode;
			this.setEBChangeStat(EBC_UPDATE);
		}
	}

	public boolean isAdhocEmailEnabled() {
		// Null reads as false so callers get a primitive. getAdhocEmailEnabled returns the raw
		// Boolean, which may be null.
		if (AdhocEmailEnabled == null) {
			return false;
		}
		return AdhocEmailEnabled.booleanValue();
	}

	public void setAdhocEmailEnabled(Boolean AdhocEmailEnabled) {
		// The field starts at false, not null, so on a bean from the no-arg constructor setting
		// FALSE is no change. Setting null over false is a change.
		if (this.ReportHeaderChangeStat != EBC_UNCHANGED) {
			// Bean is new or already changed: make the change directly
			this.AdhocEmailEnabled = AdhocEmailEnabled;
		} else if ((this.AdhocEmailEnabled != null || AdhocEmailEnabled != null)
				&& (this.AdhocEmailEnabled == null || AdhocEmailEnabled == null || !AdhocEmailEnabled.equals(this.AdhocEmailEnabled))) {
			// Make the change and update status if there is an actual change
			this.AdhocEmailEnabled = AdhocEmailEnabled;
			this.ReportHeaderChangeStat = EBC_UPDATE;
		}
	}

	public Boolean getAdhocEmailEnabled() {
		return AdhocEmailEnabled;
	}
}
