package com.brinorix.mi.data;

import com.brinorix.data.EntityBean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Category;

/**
 * Persistent bean for one ReportAssociate row: a report related to a parent report (drill
 * through, related report, broadcast or dashboard link). Its ReportAssociateField rows are held
 * in ReportAssociateFields.
 * It tracks its own persistence state in ReportAssociateChangeStat.
 */
public class ReportAssociateBean implements Serializable, EntityBean {

	private static final String cvsId = "$Id$";

	// LOGGER variable for use in bean functions
	private static final Category log = Category.getInstance(ReportAssociateBean.class);

	public ReportAssociateBean() { /* Default Constructor */ }

	/**
	 * Assigns fields directly, bypassing the setters, so the state stays at its default of 2
	 * (insert) whatever values are passed. The order is that of the manager's SELECT.
	 */
	public ReportAssociateBean(
		Integer AssociationId,
		Integer ParentReportId,
		Integer ChildReportId,
		String RltshpTypeCode,
		Integer SortOrder,
		String PlacementCode,
		Integer HyperlinkFieldId,
		Integer BroadcastId,
		Integer ReportGroupId) {

		this.AssociationId = AssociationId;
		this.ParentReportId = ParentReportId;
		this.ChildReportId = ChildReportId;
		this.RltshpTypeCode = RltshpTypeCode;
		this.SortOrder = SortOrder;
		this.PlacementCode = PlacementCode;
		this.HyperlinkFieldId = HyperlinkFieldId;
		this.BroadcastId = BroadcastId;
		this.ReportGroupId = ReportGroupId;
	} // End ReportAssociateBean

	// 0 = unchanged, 1 = update, 2 = insert, 3 = delete
	private byte ReportAssociateChangeStat = EBC_INSERT;

	public byte getEBChangeStat() { return ReportAssociateChangeStat; }
	public void setEBChangeStat(byte changeVal) { ReportAssociateChangeStat = changeVal; }
	/**
	 * Call after loading from or saving to the database, so later setter calls are compared
	 * against the stored values.
	 */
	public void resetEBChangeStat() { ReportAssociateChangeStat = EBC_UNCHANGED; }

	private Integer AssociationId = null;

	public Integer getAssociationId() { return AssociationId; }
	/**
	 * Change tracking shared by every setter: while the state is not 0 the value is stored and the
	 * state is left as it is, so insert (2) and delete (3) are never downgraded to update. Only an
	 * unchanged bean (0) compares old and new values and moves to 1 on a real difference,
	 * including null to value and value to null.
	 */
	public void setAssociationId(Integer value) {
		if (ReportAssociateChangeStat != EBC_UNCHANGED) {
			AssociationId = value;
		} else if ((AssociationId != null || value != null) &&
			(AssociationId == null || value == null || !value.equals(AssociationId))) {
			AssociationId = value;
			ReportAssociateChangeStat = EBC_UPDATE;
		}
	}

	private Integer ParentReportId = null;

	public Integer getParentReportId() { return ParentReportId; }
	public void setParentReportId(Integer value) {
		if (ReportAssociateChangeStat != EBC_UNCHANGED) {
			ParentReportId = value;
		} else if ((ParentReportId != null || value != null) &&
			(ParentReportId == null || value == null || !value.equals(ParentReportId))) {
			ParentReportId = value;
			ReportAssociateChangeStat = EBC_UPDATE;
		}
	}

	private Integer ChildReportId = null;

	public Integer getChildReportId() { return ChildReportId; }
	public void setChildReportId(Integer value) {
		if (ReportAssociateChangeStat != EBC_UNCHANGED) {
			ChildReportId = value;
		} else if ((ChildReportId != null || value != null) &&
			(ChildReportId == null || value == null || !value.equals(ChildReportId))) {
			ChildReportId = value;
			ReportAssociateChangeStat = EBC_UPDATE;
		}
	}

	private String RltshpTypeCode = null;

	public String getRltshpTypeCode() { return RltshpTypeCode; }
	/**
	 * String setters add one rule to the others: on an unchanged bean, a blank or
	 * whitespace-only value over a null field is ignored, so a blank form field does not
	 * force an update.
	 */
	public void setRltshpTypeCode(String value) {
		if (ReportAssociateChangeStat != EBC_UNCHANGED) {
			RltshpTypeCode = value;
		} else if ((RltshpTypeCode != null || value != null) &&
			(RltshpTypeCode != null || value == null || !value.trim().equals("")) &&
			(RltshpTypeCode == null || value == null || !value.equals(RltshpTypeCode))) {
			RltshpTypeCode = value;
			ReportAssociateChangeStat = EBC_UPDATE;
		}
	}

	private Integer SortOrder = null;

	public Integer getSortOrder() { return SortOrder; }
	public void setSortOrder(Integer value) {
		if (ReportAssociateChangeStat != EBC_UNCHANGED) {
			SortOrder = value;
		} else if ((SortOrder != null || value != null) &&
			(SortOrder == null || value == null || !value.equals(SortOrder))) {
			SortOrder = value;
			ReportAssociateChangeStat = EBC_UPDATE;
		}
	}

	private String PlacementCode = null;

	public String getPlacementCode() { return PlacementCode; }
	public void setPlacementCode(String value) {
		if (ReportAssociateChangeStat != EBC_UNCHANGED) {
			PlacementCode = value;
		} else if ((PlacementCode != null || value != null) &&
			(PlacementCode != null || value == null || !value.trim().equals("")) &&
			(PlacementCode == null || value == null || !value.equals(PlacementCode))) {
			PlacementCode = value;
			ReportAssociateChangeStat = EBC_UPDATE;
		}
	}

	private Integer HyperlinkFieldId = null;

	public Integer getHyperlinkFieldId() { return HyperlinkFieldId; }
	public void setHyperlinkFieldId(Integer value) {
		if (ReportAssociateChangeStat != EBC_UNCHANGED) {
			HyperlinkFieldId = value;
		} else if ((HyperlinkFieldId != null || value != null) &&
			(HyperlinkFieldId == null || value == null || !value.equals(HyperlinkFieldId))) {
			HyperlinkFieldId = value;
			ReportAssociateChangeStat = EBC_UPDATE;
		}
	}

	private Integer BroadcastId = null;

	public Integer getBroadcastId() { return BroadcastId; }
	public void setBroadcastId(Integer value) {
		if (ReportAssociateChangeStat != EBC_UNCHANGED) {
			BroadcastId = value;
		} else if ((BroadcastId != null || value != null) &&
			(BroadcastId == null || value == null || !value.equals(BroadcastId))) {
			BroadcastId = value;
			ReportAssociateChangeStat = EBC_UPDATE;
		}
	}

	private Integer ReportGroupId = null;

	public Integer getReportGroupId() { return ReportGroupId; }
	public void setReportGroupId(Integer value) {
		if (ReportAssociateChangeStat != EBC_UNCHANGED) {
			ReportGroupId = value;
		} else if ((ReportGroupId != null || value != null) &&
			(ReportGroupId == null || value == null || !value.equals(ReportGroupId))) {
			ReportGroupId = value;
			ReportAssociateChangeStat = EBC_UPDATE;
		}
	}

	// Not a column: not tracked, not written by the manager.
	private List<ReportAssociateFieldBean> ReportAssociateFields = new ArrayList<ReportAssociateFieldBean>();

	public List<ReportAssociateFieldBean> getReportAssociateFields() { return ReportAssociateFields; }
	public void setReportAssociateFields(List<ReportAssociateFieldBean> value) { ReportAssociateFields = value; }

	/**
	 * A copy with the same values and the same state, so it persists the same way (for example
	 * as an insert or a delete). Dates and byte arrays are copied, not shared.
	 */
	public ReportAssociateBean duplicate() {
		ReportAssociateBean copy = new ReportAssociateBean();
		copy.AssociationId = AssociationId;
		copy.ParentReportId = ParentReportId;
		copy.ChildReportId = ChildReportId;
		copy.RltshpTypeCode = RltshpTypeCode;
		copy.SortOrder = SortOrder;
		copy.PlacementCode = PlacementCode;
		copy.HyperlinkFieldId = HyperlinkFieldId;
		copy.BroadcastId = BroadcastId;
		copy.ReportGroupId = ReportGroupId;
		if (ReportAssociateFields != null) {
			copy.ReportAssociateFields = new ArrayList<ReportAssociateFieldBean>(ReportAssociateFields.size());
			for (ReportAssociateFieldBean field : ReportAssociateFields) {
				copy.ReportAssociateFields.add(field == null ? null : field.duplicate());
			}
		} else {
			copy.ReportAssociateFields = null;
		}
		copy.ReportAssociateChangeStat = ReportAssociateChangeStat;
		return copy;
	}

	@Override
	public String toString() {

		StringBuffer sbuf = new StringBuffer(1024);

		sbuf.append("ReportAssociate Bean Contents:\n");

		switch (ReportAssociateChangeStat) {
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

		sbuf.append("\nAssociationId: ");
		sbuf.append(AssociationId);
		sbuf.append("\nParentReportId: ");
		sbuf.append(ParentReportId);
		sbuf.append("\nChildReportId: ");
		sbuf.append(ChildReportId);
		sbuf.append("\nRltshpTypeCode: ");
		sbuf.append(RltshpTypeCode);
		sbuf.append("\nSortOrder: ");
		sbuf.append(SortOrder);
		sbuf.append("\nPlacementCode: ");
		sbuf.append(PlacementCode);
		sbuf.append("\nHyperlinkFieldId: ");
		sbuf.append(HyperlinkFieldId);
		sbuf.append("\nBroadcastId: ");
		sbuf.append(BroadcastId);
		sbuf.append("\nReportGroupId: ");
		sbuf.append(ReportGroupId);

		return sbuf.toString();
	} // End toString()

}
