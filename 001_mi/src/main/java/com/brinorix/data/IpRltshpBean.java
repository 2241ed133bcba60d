/*
 * Holds one IpRltshp row and records, in IpRltshpChangeStat, whether saving it needs an insert, an
 * update or a delete. A new bean starts as EBC_INSERT, and its setters store values without
 * changing that status. Once resetEBChangeStat() marks it EBC_UNCHANGED, the first setter that
 * really changes a value moves it to EBC_UPDATE. A forced EBC_DELETE is kept whatever setters run
 * afterwards.
 */
package com.brinorix.data;

import java.io.Serializable;
import java.sql.Date;

/**
 * One row of IpRltshp: a dated relationship (RltshpTypeCode, e.g. STAFFMEMBER or MEMBER) between a
 * parent party (IpParent, e.g. an organisation) and a child party (IpChild, e.g. a person or client
 * organisation).
 */
public class IpRltshpBean implements Serializable, EntityBean {

	private static final long serialVersionUID = 1L;

	/** surrogate key of the row */
	private Integer IpRltshpId;
	private Integer IpParent;
	private Integer IpChild;
	private String RltshpTypeCode;
	private String RltshpLevelCode;
	private Date StartDate;
	private Date EndDate;
	private String EndReasonCode;
	private String PrivacyLevelCode;
	private String InternalReferenceId;

	/** change status of this bean, one of the EBC_ values of EntityBean */
	private byte IpRltshpChangeStat = EBC_INSERT;

	/**
	 * Every field starts null. Because the status is EBC_INSERT, a loader can call all the setters
	 * without the bean being marked EBC_UPDATE.
	 */
	public IpRltshpBean() {
	}

	/**
	 * @return the change status of this bean as defined by the EBC_ values of EntityBean
	 */
	public byte getEBChangeStat() {
		return IpRltshpChangeStat;
	}

	/**
	 * Forces the change status, e.g. to EBC_DELETE before a save, or back to EBC_INSERT for a copy.
	 */
	public void setEBChangeStat(byte changeStat) {
		// The byte is stored as given. After forcing EBC_UNCHANGED, the next real change through a
		// setter marks the bean EBC_UPDATE again.
		this.IpRltshpChangeStat = changeStat;
	}

	/**
	 * Marks the bean as unchanged, normally right after it was loaded. From then on a setter that
	 * really changes a value marks it EBC_UPDATE.
	 */
	public void resetEBChangeStat() {
		// Call this only after all loaded values are set. Otherwise a later setter that fills a
		// field sees EBC_UNCHANGED, compares against null and marks the freshly loaded bean
		// EBC_UPDATE.
		this.IpRltshpChangeStat = EBC_UNCHANGED;
	}

	public Integer getIpRltshpId() {
		return IpRltshpId;
	}

	public void setIpRltshpId(Integer IpRltshpId) {
		// With EBC_INSERT, EBC_UPDATE or EBC_DELETE the value is simply stored, so the status
		// never moves back, for example from EBC_DELETE to EBC_UPDATE.
		if (this.IpRltshpChangeStat != EBC_UNCHANGED) {
			this.IpRltshpId = IpRltshpId;
		} else if ((this.IpRltshpId == null) ? (IpRltshpId != null) : !this.IpRltshpId.equals(IpRltshpId)) {
			this.IpRltshpId = IpRltshpId;
			this.IpRltshpChangeStat = EBC_UPDATE;
		}
	}

	public Integer getIpParent() {
		return IpParent;
	}

	public void setIpParent(Integer IpParent) {
		if (this.IpRltshpChangeStat != EBC_UNCHANGED) {
			this.IpParent = IpParent;
		} else if ((this.IpParent == null) ? (IpParent != null) : !this.IpParent.equals(IpParent)) {
			// For an unchanged bean with IpParent 5, setIpParent(5) does nothing because equals is
			// true. setIpParent(7) stores 7 and sets EBC_UPDATE.
			this.IpParent = IpParent;
			this.IpRltshpChangeStat = EBC_UPDATE;
		}
	}

	public Integer getIpChild() {
		return IpChild;
	}

	public void setIpChild(Integer IpChild) {
		if (this.IpRltshpChangeStat != EBC_UNCHANGED) {
			this.IpChild = IpChild;
		} else if ((this.IpChild == null) ? (IpChild != null) : !this.IpChild.equals(IpChild)) {
			// Nulls are compared by hand: null to null counts as no change, null to a value counts
			// as a change, and a value to null counts as a change because equals(null) is false.
			this.IpChild = IpChild;
			this.IpRltshpChangeStat = EBC_UPDATE;
		}
	}

	public String getRltshpTypeCode() {
		return RltshpTypeCode;
	}

	public void setRltshpTypeCode(String RltshpTypeCode) {
		if (this.IpRltshpChangeStat != EBC_UNCHANGED) {
			this.RltshpTypeCode = RltshpTypeCode;
		} else if ((this.RltshpTypeCode == null) ? (RltshpTypeCode != null) : !this.RltshpTypeCode.equals(RltshpTypeCode)) {
			this.RltshpTypeCode = RltshpTypeCode;
			this.IpRltshpChangeStat = EBC_UPDATE;
		}
	}

	public String getRltshpLevelCode() {
		return RltshpLevelCode;
	}

	public void setRltshpLevelCode(String RltshpLevelCode) {
		if (this.IpRltshpChangeStat != EBC_UNCHANGED) {
			this.RltshpLevelCode = RltshpLevelCode;
		} else if ((this.RltshpLevelCode == null) ? (RltshpLevelCode != null) : !this.RltshpLevelCode.equals(RltshpLevelCode)) {
			this.RltshpLevelCode = RltshpLevelCode;
			this.IpRltshpChangeStat = EBC_UPDATE;
		}
	}

	public Date getStartDate() {
		return StartDate;
	}

	public void setStartDate(Date StartDate) {
		if (this.IpRltshpChangeStat != EBC_UNCHANGED) {
			this.StartDate = StartDate;
		} else if ((this.StartDate == null) ? (StartDate != null) : !this.StartDate.equals(StartDate)) {
			// java.sql.Date inherits equals from java.util.Date, which compares the millisecond
			// value. Two dates of the same day that carry different times of day therefore count
			// as a change.
			this.StartDate = StartDate;
			this.IpRltshpChangeStat = EBC_UPDATE;
		}
	}

	public Date getEndDate() {
		return EndDate;
	}

	public void setEndDate(Date EndDate) {
		if (this.IpRltshpChangeStat != EBC_UNCHANGED) {
			this.EndDate = EndDate;
		} else if ((this.EndDate == null) ? (EndDate != null) : !this.EndDate.equals(EndDate)) {
			// Setting an EndDate on an unchanged bean, for example to end the relationship, marks
			// it EBC_UPDATE unless the same instant is already stored.
			this.EndDate = EndDate;
			this.IpRltshpChangeStat = EBC_UPDATE;
		}
	}

	public String getEndReasonCode() {
		return EndReasonCode;
	}

	public void setEndReasonCode(String EndReasonCode) {
		if (this.IpRltshpChangeStat != EBC_UNCHANGED) {
			this.EndReasonCode = EndReasonCode;
		} else if ((this.EndReasonCode == null) ? (EndReasonCode != null) : !this.EndReasonCode.equals(EndReasonCode)) {
			this.EndReasonCode = EndReasonCode;
			this.IpRltshpChangeStat = EBC_UPDATE;
		}
	}

	public String getPrivacyLevelCode() {
		return PrivacyLevelCode;
	}

	public void setPrivacyLevelCode(String PrivacyLevelCode) {
		if (this.IpRltshpChangeStat != EBC_UNCHANGED) {
			this.PrivacyLevelCode = PrivacyLevelCode;
		} else if ((this.PrivacyLevelCode == null) ? (PrivacyLevelCode != null) : !this.PrivacyLevelCode.equals(PrivacyLevelCode)) {
			this.PrivacyLevelCode = PrivacyLevelCode;
			this.IpRltshpChangeStat = EBC_UPDATE;
		}
	}

	public String getInternalReferenceId() {
		return InternalReferenceId;
	}

	public void setInternalReferenceId(String InternalReferenceId) {
		if (this.IpRltshpChangeStat != EBC_UNCHANGED) {
			this.InternalReferenceId = InternalReferenceId;
		} else if ((this.InternalReferenceId == null) ? (InternalReferenceId != null) : !this.InternalReferenceId.equals(InternalReferenceId)) {
			this.InternalReferenceId = InternalReferenceId;
			this.IpRltshpChangeStat = EBC_UPDATE;
		}
	}

	@Override
	public String toString() {
		// The 256 is only the starting capacity, and the buffer grows for longer values. Null
		// fields print as the text null.
		StringBuffer s = new StringBuffer(256);
		s.append("IpRltshpBean[");
		s.append("IpRltshpId=").append(IpRltshpId);
		s.append(", IpParent=").append(IpParent);
		s.append(", IpChild=").append(IpChild);
		s.append(", RltshpTypeCode=").append(RltshpTypeCode);
		s.append(", RltshpLevelCode=").append(RltshpLevelCode);
		s.append(", StartDate=").append(StartDate);
		s.append(", EndDate=").append(EndDate);
		s.append(", EndReasonCode=").append(EndReasonCode);
		s.append(", PrivacyLevelCode=").append(PrivacyLevelCode);
		s.append(", InternalReferenceId=").append(InternalReferenceId);
		// The status prints as its number, for example 2 for a bean that is still EBC_INSERT, or 0
		// for one reset after loading.
		s.append(", changeStat=").append(IpRltshpChangeStat);
		s.append("]");
		return s.toString();
	}
}
