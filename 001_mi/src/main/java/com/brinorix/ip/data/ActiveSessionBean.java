/*
 * Holds one ActiveSession row in memory and records whether saving it means an insert, an update
 * or nothing. A new bean is EBC_INSERT; resetEBChangeStat() after a load sets EBC_UNCHANGED, and
 * each setter then compares its argument null-safely with the held value and switches to
 * EBC_UPDATE only when they differ. In any other status the setters assign without comparing, so
 * EBC_INSERT, EBC_UPDATE and a forced EBC_DELETE stay as they are. toString() prints every column
 * together with the status byte.
 */
package com.brinorix.ip.data;

import com.brinorix.data.EntityBean;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * One row of ActiveSession: a web service session (or other session of SessionTypeCode) kept in the
 * repository so that other nodes and restarts find it. SessionData holds the encrypted session
 * contents and CheckSum a check sum over them.
 */
public class ActiveSessionBean implements Serializable, EntityBean {

	/**
	 * Fixed, so the serialized form does not rely on an id computed from the shape of the class.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Persistent columns; each has a setter with the same change-tracking guard, which a new
	 * column also needs for its changes to be noticed.
	 */
	private String SessionId;
	private String SessionTypeCode;
	private String SessionCode;
	private String SessionData;
	private String CheckSum;
	private String EntityTypeCode;
	private Integer EntityId;
	private Integer OrganisationId;
	private String Host;
	private Timestamp CreationTime;
	private Timestamp DeletionTime;
	private String DeletionCode;

	/** change status of this bean, one of the EBC_ values of EntityBean */
	private byte ActiveSessionChangeStat = EBC_INSERT;

	/**
	 * Leaves every field null and the status at EBC_INSERT, so the bean is saved as a new row
	 * unless its status is reset or forced.
	 */
	public ActiveSessionBean() {
	}

	/**
	 * @return the change status of this bean as defined by the EBC_ values of EntityBean
	 */
	public byte getEBChangeStat() {
		return ActiveSessionChangeStat;
	}

	/**
	 * Forces the change status, e.g. to EBC_DELETE before a save, or back to EBC_INSERT for a copy.
	 */
	public void setEBChangeStat(byte changeStat) {
		this.ActiveSessionChangeStat = changeStat;
	}

	/**
	 * Marks the bean as unchanged, normally right after it was loaded. From then on a setter that
	 * really changes a value marks it EBC_UPDATE.
	 */
	public void resetEBChangeStat() {
		this.ActiveSessionChangeStat = EBC_UNCHANGED;
	}

	public String getSessionId() {
		return SessionId;
	}

	public void setSessionId(String SessionId) {
		// Not tracking (insert, update already noted, or delete): store the value and leave the
		// status as it is.
		if (this.ActiveSessionChangeStat != EBC_UNCHANGED) {
			this.SessionId = SessionId;
		} else if ((this.SessionId == null) ? (SessionId != null) : !this.SessionId.equals(SessionId)) {
			// String.equals compares contents, so setting an equal id again after a load keeps
			// EBC_UNCHANGED; a different id, or null over a held id, sets EBC_UPDATE, while null
			// over null is no change.
			this.SessionId = SessionId;
			this.ActiveSessionChangeStat = EBC_UPDATE;
		}
	}

	public String getSessionTypeCode() {
		return SessionTypeCode;
	}

	public void setSessionTypeCode(String SessionTypeCode) {
		if (this.ActiveSessionChangeStat != EBC_UNCHANGED) {
			this.SessionTypeCode = SessionTypeCode;
		} else if ((this.SessionTypeCode == null) ? (SessionTypeCode != null) : !this.SessionTypeCode.equals(SessionTypeCode)) {
			this.SessionTypeCode = SessionTypeCode;
			this.ActiveSessionChangeStat = EBC_UPDATE;
		}
	}

	public String getSessionCode() {
		return SessionCode;
	}

	public void setSessionCode(String SessionCode) {
		if (this.ActiveSessionChangeStat != EBC_UNCHANGED) {
			this.SessionCode = SessionCode;
		} else if ((this.SessionCode == null) ? (SessionCode != null) : !this.SessionCode.equals(SessionCode)) {
			this.SessionCode = SessionCode;
			this.ActiveSessionChangeStat = EBC_UPDATE;
		}
	}

	public String getSessionData() {
		return SessionData;
	}

	public void setSessionData(String SessionData) {
		if (this.ActiveSessionChangeStat != EBC_UNCHANGED) {
			this.SessionData = SessionData;
		} else if ((this.SessionData == null) ? (SessionData != null) : !this.SessionData.equals(SessionData)) {
			// The whole SessionData string is compared by content, so rewriting identical session
			// data after a load does not mark the row for an update.
			this.SessionData = SessionData;
			this.ActiveSessionChangeStat = EBC_UPDATE;
		}
	}

	public String getCheckSum() {
		return CheckSum;
	}

	public void setCheckSum(String CheckSum) {
		if (this.ActiveSessionChangeStat != EBC_UNCHANGED) {
			this.CheckSum = CheckSum;
		} else if ((this.CheckSum == null) ? (CheckSum != null) : !this.CheckSum.equals(CheckSum)) {
			this.CheckSum = CheckSum;
			this.ActiveSessionChangeStat = EBC_UPDATE;
		}
	}

	public String getEntityTypeCode() {
		return EntityTypeCode;
	}

	public void setEntityTypeCode(String EntityTypeCode) {
		if (this.ActiveSessionChangeStat != EBC_UNCHANGED) {
			this.EntityTypeCode = EntityTypeCode;
		} else if ((this.EntityTypeCode == null) ? (EntityTypeCode != null) : !this.EntityTypeCode.equals(EntityTypeCode)) {
			this.EntityTypeCode = EntityTypeCode;
			this.ActiveSessionChangeStat = EBC_UPDATE;
		}
	}

	public Integer getEntityId() {
		return EntityId;
	}

	public void setEntityId(Integer EntityId) {
		if (this.ActiveSessionChangeStat != EBC_UNCHANGED) {
			this.EntityId = EntityId;
		} else if ((this.EntityId == null) ? (EntityId != null) : !this.EntityId.equals(EntityId)) {
			this.EntityId = EntityId;
			this.ActiveSessionChangeStat = EBC_UPDATE;
		}
	}

	public Integer getOrganisationId() {
		return OrganisationId;
	}

	public void setOrganisationId(Integer OrganisationId) {
		if (this.ActiveSessionChangeStat != EBC_UNCHANGED) {
			this.OrganisationId = OrganisationId;
		} else if ((this.OrganisationId == null) ? (OrganisationId != null) : !this.OrganisationId.equals(OrganisationId)) {
			this.OrganisationId = OrganisationId;
			this.ActiveSessionChangeStat = EBC_UPDATE;
		}
	}

	public String getHost() {
		return Host;
	}

	public void setHost(String Host) {
		if (this.ActiveSessionChangeStat != EBC_UNCHANGED) {
			this.Host = Host;
		} else if ((this.Host == null) ? (Host != null) : !this.Host.equals(Host)) {
			this.Host = Host;
			this.ActiveSessionChangeStat = EBC_UPDATE;
		}
	}

	public Timestamp getCreationTime() {
		return CreationTime;
	}

	public void setCreationTime(Timestamp CreationTime) {
		// The Timestamp object passed in is stored as it is, not copied, so changing it afterwards
		// alters this bean without touching the status.
		if (this.ActiveSessionChangeStat != EBC_UNCHANGED) {
			this.CreationTime = CreationTime;
		} else if ((this.CreationTime == null) ? (CreationTime != null) : !this.CreationTime.equals(CreationTime)) {
			// Timestamp.equals(Object) is true only for another Timestamp with the same instant
			// including nanoseconds, so a value differing only in nanoseconds still counts as a
			// change.
			this.CreationTime = CreationTime;
			this.ActiveSessionChangeStat = EBC_UPDATE;
		}
	}

	public Timestamp getDeletionTime() {
		return DeletionTime;
	}

	public void setDeletionTime(Timestamp DeletionTime) {
		if (this.ActiveSessionChangeStat != EBC_UNCHANGED) {
			this.DeletionTime = DeletionTime;
		} else if ((this.DeletionTime == null) ? (DeletionTime != null) : !this.DeletionTime.equals(DeletionTime)) {
			// Same rule as CreationTime: setting a deletion time on a loaded, unchanged session
			// marks it EBC_UPDATE, while setting it again with an equal value leaves the status
			// alone.
			this.DeletionTime = DeletionTime;
			this.ActiveSessionChangeStat = EBC_UPDATE;
		}
	}

	public String getDeletionCode() {
		return DeletionCode;
	}

	public void setDeletionCode(String DeletionCode) {
		if (this.ActiveSessionChangeStat != EBC_UNCHANGED) {
			this.DeletionCode = DeletionCode;
		} else if ((this.DeletionCode == null) ? (DeletionCode != null) : !this.DeletionCode.equals(DeletionCode)) {
			this.DeletionCode = DeletionCode;
			this.ActiveSessionChangeStat = EBC_UPDATE;
		}
	}

	@Override
	public String toString() {
		// 256 is only the starting capacity; the buffer grows as needed for long session data.
		StringBuffer s = new StringBuffer(256);
		s.append("ActiveSessionBean[");
		s.append("SessionId=").append(SessionId);
		s.append(", SessionTypeCode=").append(SessionTypeCode);
		s.append(", SessionCode=").append(SessionCode);
		s.append(", SessionData=").append(SessionData);
		s.append(", CheckSum=").append(CheckSum);
		s.append(", EntityTypeCode=").append(EntityTypeCode);
		s.append(", EntityId=").append(EntityId);
		s.append(", OrganisationId=").append(OrganisationId);
		s.append(", Host=").append(Host);
		s.append(", CreationTime=").append(CreationTime);
		s.append(", DeletionTime=").append(DeletionTime);
		s.append(", DeletionCode=").append(DeletionCode);
		// The status appears as its raw byte value, not as a constant name.
		s.append(", changeStat=").append(ActiveSessionChangeStat);
		s.append("]");
		return s.toString();
	}
}
