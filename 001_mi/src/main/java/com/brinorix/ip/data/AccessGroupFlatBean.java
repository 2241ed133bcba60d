package com.brinorix.ip.data;

import com.brinorix.data.EntityBean;

import java.io.Serializable;

/**
 * One row of AccessGroupFlat: a person that a user group resolves to once its member groups, roles and
 * so on are flattened. UserName is the logon id of the person when it was loaded with one.
 */
public class AccessGroupFlatBean implements Serializable, EntityBean {

	private static final long serialVersionUID = 1L;

	private Integer AccessGroupId;
	private Integer IpPerson;
	private String UserName;

	/** change status of this bean, one of the EBC_ values of EntityBean */
	private byte AccessGroupFlatChangeStat = EBC_INSERT;

	public AccessGroupFlatBean() {
	}

	/**
	 * Assigns every persistent field directly; the bean stays EBC_INSERT until resetEBChangeStat().
	 */
	public AccessGroupFlatBean(Integer accessGroupId, Integer ipPerson) {
		this.AccessGroupId = accessGroupId;
		this.IpPerson = ipPerson;
	}

	/**
	 * @return the change status of this bean as defined by the EBC_ values of EntityBean
	 */
	public byte getEBChangeStat() {
		return AccessGroupFlatChangeStat;
	}

	/**
	 * Forces the change status, e.g. to EBC_DELETE before a save, or back to EBC_INSERT for a copy.
	 */
	public void setEBChangeStat(byte changeStat) {
		this.AccessGroupFlatChangeStat = changeStat;
	}

	/**
	 * Marks the bean as unchanged, normally right after it was loaded. From then on a setter that
	 * really changes a value marks it EBC_UPDATE.
	 */
	public void resetEBChangeStat() {
		this.AccessGroupFlatChangeStat = EBC_UNCHANGED;
	}

	public Integer getAccessGroupId() {
		return AccessGroupId;
	}

	public void setAccessGroupId(Integer AccessGroupId) {
		if (this.AccessGroupFlatChangeStat != EBC_UNCHANGED) {
			this.AccessGroupId = AccessGroupId;
		} else if ((this.AccessGroupId == null) ? (AccessGroupId != null) : !this.AccessGroupId.equals(AccessGroupId)) {
			this.AccessGroupId = AccessGroupId;
			this.AccessGroupFlatChangeStat = EBC_UPDATE;
		}
	}

	public Integer getIpPerson() {
		return IpPerson;
	}

	public void setIpPerson(Integer IpPerson) {
		if (this.AccessGroupFlatChangeStat != EBC_UNCHANGED) {
			this.IpPerson = IpPerson;
		} else if ((this.IpPerson == null) ? (IpPerson != null) : !this.IpPerson.equals(IpPerson)) {
			this.IpPerson = IpPerson;
			this.AccessGroupFlatChangeStat = EBC_UPDATE;
		}
	}

	public String getUserName() {
		return UserName;
	}

	public void setUserName(String UserName) {
		this.UserName = UserName;
	}

	@Override
	public String toString() {
		StringBuffer s = new StringBuffer(256);
		s.append("AccessGroupFlatBean[");
		s.append("AccessGroupId=").append(AccessGroupId);
		s.append(", IpPerson=").append(IpPerson);
		s.append(", changeStat=").append(AccessGroupFlatChangeStat);
		s.append("]");
		return s.toString();
	}
}
