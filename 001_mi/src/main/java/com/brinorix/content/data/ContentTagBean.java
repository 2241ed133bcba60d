package com.brinorix.content.data;

import com.brinorix.data.EntityBean;

import java.io.Serializable;

/**
 * One row of ContentTag: a tag code attached to a content entity (report, dashboard, storyboard, ...)
 * of an organisation.
 */
public class ContentTagBean implements Serializable, EntityBean {

	private static final long serialVersionUID = 1L;

	private Integer IpOrg;
	private String EntityTypeCode;
	private Integer EntityId;
	private String TagCode;

	/** change status of this bean, one of the EBC_ values of EntityBean */
	private byte ContentTagChangeStat = EBC_INSERT;

	public ContentTagBean() {
	}

	/**
	 * @return the change status of this bean as defined by the EBC_ values of EntityBean
	 */
	public byte getEBChangeStat() {
		return ContentTagChangeStat;
	}

	/**
	 * Forces the change status, e.g. to EBC_DELETE before a save, or back to EBC_INSERT for a copy.
	 */
	public void setEBChangeStat(byte changeStat) {
		this.ContentTagChangeStat = changeStat;
	}

	/**
	 * Marks the bean as unchanged, normally right after it was loaded. From then on a setter that
	 * really changes a value marks it EBC_UPDATE.
	 */
	public void resetEBChangeStat() {
		this.ContentTagChangeStat = EBC_UNCHANGED;
	}

	public Integer getIpOrg() {
		return IpOrg;
	}

	public void setIpOrg(Integer IpOrg) {
		if (this.ContentTagChangeStat != EBC_UNCHANGED) {
			this.IpOrg = IpOrg;
		} else if ((this.IpOrg == null) ? (IpOrg != null) : !this.IpOrg.equals(IpOrg)) {
			this.IpOrg = IpOrg;
			this.ContentTagChangeStat = EBC_UPDATE;
		}
	}

	public String getEntityTypeCode() {
		return EntityTypeCode;
	}

	public void setEntityTypeCode(String EntityTypeCode) {
		if (this.ContentTagChangeStat != EBC_UNCHANGED) {
			this.EntityTypeCode = EntityTypeCode;
		} else if ((this.EntityTypeCode == null) ? (EntityTypeCode != null) : !this.EntityTypeCode.equals(EntityTypeCode)) {
			this.EntityTypeCode = EntityTypeCode;
			this.ContentTagChangeStat = EBC_UPDATE;
		}
	}

	public Integer getEntityId() {
		return EntityId;
	}

	public void setEntityId(Integer EntityId) {
		if (this.ContentTagChangeStat != EBC_UNCHANGED) {
			this.EntityId = EntityId;
		} else if ((this.EntityId == null) ? (EntityId != null) : !this.EntityId.equals(EntityId)) {
			this.EntityId = EntityId;
			this.ContentTagChangeStat = EBC_UPDATE;
		}
	}

	public String getTagCode() {
		return TagCode;
	}

	public void setTagCode(String TagCode) {
		if (this.ContentTagChangeStat != EBC_UNCHANGED) {
			this.TagCode = TagCode;
		} else if ((this.TagCode == null) ? (TagCode != null) : !this.TagCode.equals(TagCode)) {
			this.TagCode = TagCode;
			this.ContentTagChangeStat = EBC_UPDATE;
		}
	}

	@Override
	public String toString() {
		StringBuffer s = new StringBuffer(256);
		s.append("ContentTagBean[");
		s.append("IpOrg=").append(IpOrg);
		s.append(", EntityTypeCode=").append(EntityTypeCode);
		s.append(", EntityId=").append(EntityId);
		s.append(", TagCode=").append(TagCode);
		s.append(", changeStat=").append(ContentTagChangeStat);
		s.append("]");
		return s.toString();
	}
}
