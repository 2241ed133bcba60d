/*
 * Holds one DocumentItem row in memory and keeps track of whether it is new, untouched or edited.
 * A new bean starts as EBC_INSERT. After resetEBChangeStat every setter compares the new value
 * with the old one and switches the single shared status byte to EBC_UPDATE only on a real change.
 * Order of calls therefore matters: values set before the reset never count as changes, and values
 * set after it do. DocumentItemDisplayBean extends this bean with revision values that are stored
 * without any such tracking.
 */
package com.brinorix.content.data;

import com.brinorix.data.EntityBean;

import java.io.Serializable;

/**
 * One row of DocumentItem: the header of a stored document (an uploaded file, image, report export,
 * ...). The content itself is held in DocumentRevision and DocumentData.
 */
public class DocumentItemBean implements Serializable, EntityBean {

	/**
	 * Declared explicitly so that serialization compatibility does not hinge on the UID the JVM
	 * would compute from the class shape. The change status field is serialized together with the
	 * column values.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Every column field is a wrapper or String type, so it can hold null, and the setters compare
	 * with a null-safe check rather than ==. DocumentItemDisplayBean.getRevisionInformation copies
	 * this id into the revision it builds.
	 */
	private Integer DocumentId;
	private Integer IpOrg;
	private String DocumentCode;
	private String DocumentKey;
	private String DocumentTypeCode;
	private String MediaTypeCode;
	private String StatusCode;
	private String LocationCode;
	private String ShortDescription;
	private String Description;
	private String Comments;
	private String SubjectTypeCode;
	private Integer SubjectId;
	private String SubjectAccessCode;
	private Integer IpCreator;
	private Integer IpLastReviewer;

	/** change status of this bean, one of the EBC_ values of EntityBean */
	private byte DocumentItemChangeStat = EBC_INSERT;

	public DocumentItemBean() {
	}

	/**
	 * @return the change status of this bean as defined by the EBC_ values of EntityBean
	 */
	public byte getEBChangeStat() {
		return DocumentItemChangeStat;
	}

	/**
	 * Forces the change status, e.g. to EBC_DELETE before a save, or back to EBC_INSERT for a copy.
	 */
	public void setEBChangeStat(byte changeStat) {
		// Any byte is stored without a check. While the status is anything other than
		// EBC_UNCHANGED, setters assign without comparing, so forcing EBC_DELETE also keeps later
		// setters from turning it into EBC_UPDATE.
		this.DocumentItemChangeStat = changeStat;
	}

	/**
	 * Marks the bean as unchanged, normally right after it was loaded. From then on a setter that
	 * really changes a value marks it EBC_UPDATE.
	 */
	public void resetEBChangeStat() {
		// Only this call puts the bean into the state where setters compare values; a bean that is
		// never reset stays EBC_INSERT however often its setters run.
		this.DocumentItemChangeStat = EBC_UNCHANGED;
	}

	public Integer getDocumentId() {
		return DocumentId;
	}

	public void setDocumentId(Integer DocumentId) {
		// For any status but EBC_UNCHANGED the value is stored as given and the status is left
		// exactly as it was.
		if (this.DocumentItemChangeStat != EBC_UNCHANGED) {
			this.DocumentId = DocumentId;
		} else if ((this.DocumentId == null) ? (DocumentId != null) : !this.DocumentId.equals(DocumentId)) {
			this.DocumentId = DocumentId;
			// Once marked EBC_UPDATE, later calls take the first branch and stop comparing, so
			// setting the original value back does not return the bean to EBC_UNCHANGED.
			this.DocumentItemChangeStat = EBC_UPDATE;
		}
	}

	public Integer getIpOrg() {
		return IpOrg;
	}

	public void setIpOrg(Integer IpOrg) {
		if (this.DocumentItemChangeStat != EBC_UNCHANGED) {
			this.IpOrg = IpOrg;
		} else if ((this.IpOrg == null) ? (IpOrg != null) : !this.IpOrg.equals(IpOrg)) {
			this.IpOrg = IpOrg;
			this.DocumentItemChangeStat = EBC_UPDATE;
		}
	}

	public String getDocumentCode() {
		return DocumentCode;
	}

	/**
	 * Same pattern as setDocumentId; every setter below follows it, each guarding its own field
	 * with the shared status byte.
	 */
	public void setDocumentCode(String DocumentCode) {
		if (this.DocumentItemChangeStat != EBC_UNCHANGED) {
			this.DocumentCode = DocumentCode;
		} else if ((this.DocumentCode == null) ? (DocumentCode != null) : !this.DocumentCode.equals(DocumentCode)) {
			this.DocumentCode = DocumentCode;
			this.DocumentItemChangeStat = EBC_UPDATE;
		}
	}

	public String getDocumentKey() {
		return DocumentKey;
	}

	public void setDocumentKey(String DocumentKey) {
		if (this.DocumentItemChangeStat != EBC_UNCHANGED) {
			this.DocumentKey = DocumentKey;
		} else if ((this.DocumentKey == null) ? (DocumentKey != null) : !this.DocumentKey.equals(DocumentKey)) {
			this.DocumentKey = DocumentKey;
			this.DocumentItemChangeStat = EBC_UPDATE;
		}
	}

	public String getDocumentTypeCode() {
		return DocumentTypeCode;
	}

	public void setDocumentTypeCode(String DocumentTypeCode) {
		if (this.DocumentItemChangeStat != EBC_UNCHANGED) {
			this.DocumentTypeCode = DocumentTypeCode;
		} else if ((this.DocumentTypeCode == null) ? (DocumentTypeCode != null) : !this.DocumentTypeCode.equals(DocumentTypeCode)) {
			this.DocumentTypeCode = DocumentTypeCode;
			this.DocumentItemChangeStat = EBC_UPDATE;
		}
	}

	public String getMediaTypeCode() {
		return MediaTypeCode;
	}

	public void setMediaTypeCode(String MediaTypeCode) {
		if (this.DocumentItemChangeStat != EBC_UNCHANGED) {
			this.MediaTypeCode = MediaTypeCode;
		} else if ((this.MediaTypeCode == null) ? (MediaTypeCode != null) : !this.MediaTypeCode.equals(MediaTypeCode)) {
			this.MediaTypeCode = MediaTypeCode;
			this.DocumentItemChangeStat = EBC_UPDATE;
		}
	}

	public String getStatusCode() {
		return StatusCode;
	}

	/**
	 * Trace: a bean loaded with "A" and then reset stays EBC_UNCHANGED after setStatusCode("A"),
	 * becomes EBC_UPDATE after setStatusCode("B"), and stays EBC_UPDATE after a later
	 * setStatusCode("A").
	 */
	public void setStatusCode(String StatusCode) {
		if (this.DocumentItemChangeStat != EBC_UNCHANGED) {
			this.StatusCode = StatusCode;
		} else if ((this.StatusCode == null) ? (StatusCode != null) : !this.StatusCode.equals(StatusCode)) {
			this.StatusCode = StatusCode;
			this.DocumentItemChangeStat = EBC_UPDATE;
		}
	}

	public String getLocationCode() {
		return LocationCode;
	}

	public void setLocationCode(String LocationCode) {
		if (this.DocumentItemChangeStat != EBC_UNCHANGED) {
			this.LocationCode = LocationCode;
		} else if ((this.LocationCode == null) ? (LocationCode != null) : !this.LocationCode.equals(LocationCode)) {
			this.LocationCode = LocationCode;
			this.DocumentItemChangeStat = EBC_UPDATE;
		}
	}

	public String getShortDescription() {
		return ShortDescription;
	}

	public void setShortDescription(String ShortDescription) {
		if (this.DocumentItemChangeStat != EBC_UNCHANGED) {
			this.ShortDescription = ShortDescription;
		} else if ((this.ShortDescription == null) ? (ShortDescription != null) : !this.ShortDescription.equals(ShortDescription)) {
			this.ShortDescription = ShortDescription;
			this.DocumentItemChangeStat = EBC_UPDATE;
		}
	}

	public String getDescription() {
		return Description;
	}

	public void setDescription(String Description) {
		if (this.DocumentItemChangeStat != EBC_UNCHANGED) {
			this.Description = Description;
		} else if ((this.Description == null) ? (Description != null) : !this.Description.equals(Description)) {
			this.Description = Description;
			this.DocumentItemChangeStat = EBC_UPDATE;
		}
	}

	public String getComments() {
		return Comments;
	}

	public void setComments(String Comments) {
		if (this.DocumentItemChangeStat != EBC_UNCHANGED) {
			this.Comments = Comments;
		} else if ((this.Comments == null) ? (Comments != null) : !this.Comments.equals(Comments)) {
			this.Comments = Comments;
			this.DocumentItemChangeStat = EBC_UPDATE;
		}
	}

	public String getSubjectTypeCode() {
		return SubjectTypeCode;
	}

	public void setSubjectTypeCode(String SubjectTypeCode) {
		if (this.DocumentItemChangeStat != EBC_UNCHANGED) {
			this.SubjectTypeCode = SubjectTypeCode;
		} else if ((this.SubjectTypeCode == null) ? (SubjectTypeCode != null) : !this.SubjectTypeCode.equals(SubjectTypeCode)) {
			this.SubjectTypeCode = SubjectTypeCode;
			this.DocumentItemChangeStat = EBC_UPDATE;
		}
	}

	public Integer getSubjectId() {
		return SubjectId;
	}

	public void setSubjectId(Integer SubjectId) {
		if (this.DocumentItemChangeStat != EBC_UNCHANGED) {
			this.SubjectId = SubjectId;
		} else if ((this.SubjectId == null) ? (SubjectId != null) : !this.SubjectId.equals(SubjectId)) {
			this.SubjectId = SubjectId;
			this.DocumentItemChangeStat = EBC_UPDATE;
		}
	}

	public String getSubjectAccessCode() {
		return SubjectAccessCode;
	}

	public void setSubjectAccessCode(String SubjectAccessCode) {
		if (this.DocumentItemChangeStat != EBC_UNCHANGED) {
			this.SubjectAccessCode = SubjectAccessCode;
		} else if ((this.SubjectAccessCode == null) ? (SubjectAccessCode != null) : !this.SubjectAccessCode.equals(SubjectAccessCode)) {
			this.SubjectAccessCode = SubjectAccessCode;
			this.DocumentItemChangeStat = EBC_UPDATE;
		}
	}

	public Integer getIpCreator() {
		return IpCreator;
	}

	public void setIpCreator(Integer IpCreator) {
		if (this.DocumentItemChangeStat != EBC_UNCHANGED) {
			this.IpCreator = IpCreator;
		} else if ((this.IpCreator == null) ? (IpCreator != null) : !this.IpCreator.equals(IpCreator)) {
			this.IpCreator = IpCreator;
			this.DocumentItemChangeStat = EBC_UPDATE;
		}
	}

	public Integer getIpLastReviewer() {
		return IpLastReviewer;
	}

	public void setIpLastReviewer(Integer IpLastReviewer) {
		if (this.DocumentItemChangeStat != EBC_UNCHANGED) {
			this.IpLastReviewer = IpLastReviewer;
		} else if ((this.IpLastReviewer == null) ? (IpLastReviewer != null) : !this.IpLastReviewer.equals(IpLastReviewer)) {
			this.IpLastReviewer = IpLastReviewer;
			this.DocumentItemChangeStat = EBC_UPDATE;
		}
	}

	@Override
	public String toString() {
		// Builds a one-line dump of every column plus the change status. The 256-character
		// capacity is only a starting size; long descriptions or comments make the buffer grow.
		StringBuffer s = new StringBuffer(256);
		s.append("DocumentItemBean[");
		// Null fields print as the text null, so an unset id and a missing code both show up
		// plainly in logs.
		s.append("DocumentId=").append(DocumentId);
		s.append(", IpOrg=").append(IpOrg);
		s.append(", DocumentCode=").append(DocumentCode);
		s.append(", DocumentKey=").append(DocumentKey);
		s.append(", DocumentTypeCode=").append(DocumentTypeCode);
		s.append(", MediaTypeCode=").append(MediaTypeCode);
		s.append(", StatusCode=").append(StatusCode);
		s.append(", LocationCode=").append(LocationCode);
		s.append(", ShortDescription=").append(ShortDescription);
		s.append(", Description=").append(Description);
		s.append(", Comments=").append(Comments);
		s.append(", SubjectTypeCode=").append(SubjectTypeCode);
		s.append(", SubjectId=").append(SubjectId);
		s.append(", SubjectAccessCode=").append(SubjectAccessCode);
		s.append(", IpCreator=").append(IpCreator);
		s.append(", IpLastReviewer=").append(IpLastReviewer);
		// The status byte is appended through StringBuffer's int overload and prints as its
		// number, to be read against the EBC_ values of EntityBean.
		s.append(", changeStat=").append(DocumentItemChangeStat);
		s.append("]");
		return s.toString();
	}
}
