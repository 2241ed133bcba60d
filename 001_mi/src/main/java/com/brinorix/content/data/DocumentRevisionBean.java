/*
 * Holds one DocumentRevision row in memory, with the same change tracking as DocumentItemBean. New
 * beans are EBC_INSERT, resetEBChangeStat marks the values as loaded, and after that a setter
 * marks EBC_UPDATE only when the value really differs.
 * DocumentItemDisplayBean.getRevisionInformation builds one of these from a displayed document.
 * Because that bean is new, its setters store every value without comparing, and it stays
 * EBC_INSERT unless the caller changes the status. ModifyTypeCode is the one column that copy
 * never sets, so it stays null there.
 */
package com.brinorix.content.data;

import com.brinorix.data.EntityBean;

import java.io.Serializable;

/**
 * One row of DocumentRevision: one revision of a stored document, naming the file it was made from.
 */
public class DocumentRevisionBean implements Serializable, EntityBean {

	private static final long serialVersionUID = 1L;

	/**
	 * Links the revision to its DocumentItemBean; getRevisionInformation fills it from the display
	 * bean's inherited getDocumentId.
	 */
	private Integer DocumentId;
	private Integer RevisionId;
	private String FileName;
	private String FileExtention;
	private String ModifyTypeCode;
	private String RevisionStatusCode;
	/**
	 * Boolean rather than boolean, so the flag can be null as well as true or false, and the
	 * setter must compare it null-safely.
	 */
	private Boolean PublishFlag;
	private String Comments;
	private Integer IpLastModifier;

	/** change status of this bean, one of the EBC_ values of EntityBean */
	private byte DocumentRevisionChangeStat = EBC_INSERT;

	public DocumentRevisionBean() {
	}

	/**
	 * @return the change status of this bean as defined by the EBC_ values of EntityBean
	 */
	public byte getEBChangeStat() {
		return DocumentRevisionChangeStat;
	}

	/**
	 * Forces the change status, e.g. to EBC_DELETE before a save, or back to EBC_INSERT for a copy.
	 */
	public void setEBChangeStat(byte changeStat) {
		// Stores any byte unchecked; any value other than EBC_UNCHANGED makes the setters skip
		// their comparison from then on.
		this.DocumentRevisionChangeStat = changeStat;
	}

	/**
	 * Marks the bean as unchanged, normally right after it was loaded. From then on a setter that
	 * really changes a value marks it EBC_UPDATE.
	 */
	public void resetEBChangeStat() {
		this.DocumentRevisionChangeStat = EBC_UNCHANGED;
	}

	public Integer getDocumentId() {
		return DocumentId;
	}

	public void setDocumentId(Integer DocumentId) {
		// Unless the bean is EBC_UNCHANGED the value is simply stored and the status stays as it
		// was, so an EBC_INSERT bean never becomes EBC_UPDATE.
		if (this.DocumentRevisionChangeStat != EBC_UNCHANGED) {
			this.DocumentId = DocumentId;
		} else if ((this.DocumentId == null) ? (DocumentId != null) : !this.DocumentId.equals(DocumentId)) {
			this.DocumentId = DocumentId;
			this.DocumentRevisionChangeStat = EBC_UPDATE;
		}
	}

	public Integer getRevisionId() {
		return RevisionId;
	}

	public void setRevisionId(Integer RevisionId) {
		if (this.DocumentRevisionChangeStat != EBC_UNCHANGED) {
			this.RevisionId = RevisionId;
		} else if ((this.RevisionId == null) ? (RevisionId != null) : !this.RevisionId.equals(RevisionId)) {
			this.RevisionId = RevisionId;
			this.DocumentRevisionChangeStat = EBC_UPDATE;
		}
	}

	public String getFileName() {
		return FileName;
	}

	public void setFileName(String FileName) {
		if (this.DocumentRevisionChangeStat != EBC_UNCHANGED) {
			this.FileName = FileName;
		} else if ((this.FileName == null) ? (FileName != null) : !this.FileName.equals(FileName)) {
			this.FileName = FileName;
			this.DocumentRevisionChangeStat = EBC_UPDATE;
		}
	}

	public String getFileExtention() {
		return FileExtention;
	}

	public void setFileExtention(String FileExtention) {
		if (this.DocumentRevisionChangeStat != EBC_UNCHANGED) {
			this.FileExtention = FileExtention;
		} else if ((this.FileExtention == null) ? (FileExtention != null) : !this.FileExtention.equals(FileExtention)) {
			this.FileExtention = FileExtention;
			this.DocumentRevisionChangeStat = EBC_UPDATE;
		}
	}

	public String getModifyTypeCode() {
		return ModifyTypeCode;
	}

	public void setModifyTypeCode(String ModifyTypeCode) {
		if (this.DocumentRevisionChangeStat != EBC_UNCHANGED) {
			this.ModifyTypeCode = ModifyTypeCode;
		} else if ((this.ModifyTypeCode == null) ? (ModifyTypeCode != null) : !this.ModifyTypeCode.equals(ModifyTypeCode)) {
			this.ModifyTypeCode = ModifyTypeCode;
			this.DocumentRevisionChangeStat = EBC_UPDATE;
		}
	}

	public String getRevisionStatusCode() {
		return RevisionStatusCode;
	}

	public void setRevisionStatusCode(String RevisionStatusCode) {
		if (this.DocumentRevisionChangeStat != EBC_UNCHANGED) {
			this.RevisionStatusCode = RevisionStatusCode;
		} else if ((this.RevisionStatusCode == null) ? (RevisionStatusCode != null) : !this.RevisionStatusCode.equals(RevisionStatusCode)) {
			this.RevisionStatusCode = RevisionStatusCode;
			this.DocumentRevisionChangeStat = EBC_UPDATE;
		}
	}

	public Boolean getPublishFlag() {
		return PublishFlag;
	}

	public void setPublishFlag(Boolean PublishFlag) {
		if (this.DocumentRevisionChangeStat != EBC_UNCHANGED) {
			this.PublishFlag = PublishFlag;
		} else if ((this.PublishFlag == null) ? (PublishFlag != null) : !this.PublishFlag.equals(PublishFlag)) {
			this.PublishFlag = PublishFlag;
			this.DocumentRevisionChangeStat = EBC_UPDATE;
		}
	}

	public String getComments() {
		return Comments;
	}

	/**
	 * When built by getRevisionInformation, this holds the display bean's RevisionComments, not
	 * the Comments of the document header.
	 */
	public void setComments(String Comments) {
		if (this.DocumentRevisionChangeStat != EBC_UNCHANGED) {
			this.Comments = Comments;
		} else if ((this.Comments == null) ? (Comments != null) : !this.Comments.equals(Comments)) {
			this.Comments = Comments;
			this.DocumentRevisionChangeStat = EBC_UPDATE;
		}
	}

	public Integer getIpLastModifier() {
		return IpLastModifier;
	}

	public void setIpLastModifier(Integer IpLastModifier) {
		if (this.DocumentRevisionChangeStat != EBC_UNCHANGED) {
			this.IpLastModifier = IpLastModifier;
		} else if ((this.IpLastModifier == null) ? (IpLastModifier != null) : !this.IpLastModifier.equals(IpLastModifier)) {
			this.IpLastModifier = IpLastModifier;
			this.DocumentRevisionChangeStat = EBC_UPDATE;
		}
	}

	@Override
	public String toString() {
		// Lists every column and the change status on one line; null values print as null and the
		// status byte prints as a number.
		StringBuffer s = new StringBuffer(256);
		s.append("DocumentRevisionBean[");
		s.append("DocumentId=").append(DocumentId);
		s.append(", RevisionId=").append(RevisionId);
		s.append(", FileName=").append(FileName);
		s.append(", FileExtention=").append(FileExtention);
		s.append(", ModifyTypeCode=").append(ModifyTypeCode);
		s.append(", RevisionStatusCode=").append(RevisionStatusCode);
		s.append(", PublishFlag=").append(PublishFlag);
		s.append(", Comments=").append(Comments);
		s.append(", IpLastModifier=").append(IpLastModifier);
		s.append(", changeStat=").append(DocumentRevisionChangeStat);
		s.append("]");
		return s.toString();
	}
}
