/*
 * Holds one BinaryClassGroupMember row with the file's name, type and size, and keeps a one-byte
 * change status for saving. The bean starts as EBC_INSERT, and its setters then store values
 * without comparing. After resetEBChangeStat(), they compare null-safely and switch to EBC_UPDATE
 * on the first value that really differs. toString() prints all eight columns and the status; the
 * bean holds no file contents.
 */
package com.brinorix.data;

import java.io.Serializable;

/**
 * One row of BinaryClassGroupMember: an uploaded file (a jar) of a class library group. The file
 * itself is a stored document (DocumentId).
 */
public class BinaryClassGroupMemberBean implements Serializable, EntityBean {

	/**
	 * Fixed serial version, so serialized beans read back after compatible edits; changing it
	 * breaks older serialized copies.
	 */
	private static final long serialVersionUID = 1L;

	private Integer BinaryId;
	private Integer BinaryMemberId;
	private String BinaryMemberUUID;
	private Integer DocumentId;
	private String FileName;
	private String FileMimeType;
	private String FileTypeCode;
	private Integer FileSize;

	/** change status of this bean, one of the EBC_ values of EntityBean */
	private byte BinaryClassGroupMemberChangeStat = EBC_INSERT;

	/**
	 * Empty bean: all columns null, status EBC_INSERT.
	 */
	public BinaryClassGroupMemberBean() {
	}

	/**
	 * @return the change status of this bean as defined by the EBC_ values of EntityBean
	 */
	public byte getEBChangeStat() {
		return BinaryClassGroupMemberChangeStat;
	}

	/**
	 * Forces the change status, e.g. to EBC_DELETE before a save, or back to EBC_INSERT for a copy.
	 */
	public void setEBChangeStat(byte changeStat) {
		this.BinaryClassGroupMemberChangeStat = changeStat;
	}

	/**
	 * Marks the bean as unchanged, normally right after it was loaded. From then on a setter that
	 * really changes a value marks it EBC_UPDATE.
	 */
	public void resetEBChangeStat() {
		this.BinaryClassGroupMemberChangeStat = EBC_UNCHANGED;
	}

	public Integer getBinaryId() {
		return BinaryId;
	}

	public void setBinaryId(Integer BinaryId) {
		// Outside EBC_UNCHANGED the value is stored unchecked and the status kept, so a new bean
		// filled through the setters is still saved as an insert.
		if (this.BinaryClassGroupMemberChangeStat != EBC_UNCHANGED) {
			this.BinaryId = BinaryId;
		} else if ((this.BinaryId == null) ? (BinaryId != null) : !this.BinaryId.equals(BinaryId)) {
			this.BinaryId = BinaryId;
			this.BinaryClassGroupMemberChangeStat = EBC_UPDATE;
		}
	}

	public Integer getBinaryMemberId() {
		return BinaryMemberId;
	}

	public void setBinaryMemberId(Integer BinaryMemberId) {
		if (this.BinaryClassGroupMemberChangeStat != EBC_UNCHANGED) {
			this.BinaryMemberId = BinaryMemberId;
		} else if ((this.BinaryMemberId == null) ? (BinaryMemberId != null) : !this.BinaryMemberId.equals(BinaryMemberId)) {
			this.BinaryMemberId = BinaryMemberId;
			this.BinaryClassGroupMemberChangeStat = EBC_UPDATE;
		}
	}

	public String getBinaryMemberUUID() {
		return BinaryMemberUUID;
	}

	public void setBinaryMemberUUID(String BinaryMemberUUID) {
		if (this.BinaryClassGroupMemberChangeStat != EBC_UNCHANGED) {
			this.BinaryMemberUUID = BinaryMemberUUID;
		} else if ((this.BinaryMemberUUID == null) ? (BinaryMemberUUID != null) : !this.BinaryMemberUUID.equals(BinaryMemberUUID)) {
			this.BinaryMemberUUID = BinaryMemberUUID;
			this.BinaryClassGroupMemberChangeStat = EBC_UPDATE;
		}
	}

	public Integer getDocumentId() {
		return DocumentId;
	}

	public void setDocumentId(Integer DocumentId) {
		if (this.BinaryClassGroupMemberChangeStat != EBC_UNCHANGED) {
			this.DocumentId = DocumentId;
		} else if ((this.DocumentId == null) ? (DocumentId != null) : !this.DocumentId.equals(DocumentId)) {
			// Reached only on a real difference: for a loaded bean with DocumentId 9,
			// setDocumentId(9) keeps EBC_UNCHANGED, while setDocumentId(10) lands here and marks
			// EBC_UPDATE.
			this.DocumentId = DocumentId;
			this.BinaryClassGroupMemberChangeStat = EBC_UPDATE;
		}
	}

	public String getFileName() {
		return FileName;
	}

	public void setFileName(String FileName) {
		if (this.BinaryClassGroupMemberChangeStat != EBC_UNCHANGED) {
			this.FileName = FileName;
		} else if ((this.FileName == null) ? (FileName != null) : !this.FileName.equals(FileName)) {
			// File names compare as exact text, so renaming "a.jar" to "A.jar" on a loaded bean
			// counts as a change.
			this.FileName = FileName;
			this.BinaryClassGroupMemberChangeStat = EBC_UPDATE;
		}
	}

	public String getFileMimeType() {
		return FileMimeType;
	}

	/**
	 * The MIME type is kept as given, with no check of its form; null is accepted and, on a loaded
	 * bean, differs from any value already set.
	 */
	public void setFileMimeType(String FileMimeType) {
		if (this.BinaryClassGroupMemberChangeStat != EBC_UNCHANGED) {
			this.FileMimeType = FileMimeType;
		} else if ((this.FileMimeType == null) ? (FileMimeType != null) : !this.FileMimeType.equals(FileMimeType)) {
			this.FileMimeType = FileMimeType;
			this.BinaryClassGroupMemberChangeStat = EBC_UPDATE;
		}
	}

	public String getFileTypeCode() {
		return FileTypeCode;
	}

	public void setFileTypeCode(String FileTypeCode) {
		if (this.BinaryClassGroupMemberChangeStat != EBC_UNCHANGED) {
			this.FileTypeCode = FileTypeCode;
		} else if ((this.FileTypeCode == null) ? (FileTypeCode != null) : !this.FileTypeCode.equals(FileTypeCode)) {
			this.FileTypeCode = FileTypeCode;
			this.BinaryClassGroupMemberChangeStat = EBC_UPDATE;
		}
	}

	public Integer getFileSize() {
		return FileSize;
	}

	public void setFileSize(Integer FileSize) {
		// FileSize is an Integer, so it holds at most 2147483647. On a loaded bean, replacing a
		// size of 2048 with 4096 marks EBC_UPDATE, while setting 2048 again leaves EBC_UNCHANGED.
		if (this.BinaryClassGroupMemberChangeStat != EBC_UNCHANGED) {
			this.FileSize = FileSize;
		} else if ((this.FileSize == null) ? (FileSize != null) : !this.FileSize.equals(FileSize)) {
			this.FileSize = FileSize;
			this.BinaryClassGroupMemberChangeStat = EBC_UPDATE;
		}
	}

	@Override
	public String toString() {
		// 256 is only the initial capacity of the buffer; null columns print as "null" and the
		// status prints as its byte value.
		StringBuffer s = new StringBuffer(256);
		s.append("BinaryClassGroupMemberBean[");
		s.append("BinaryId=").append(BinaryId);
		s.append(", BinaryMemberId=").append(BinaryMemberId);
		s.append(", BinaryMemberUUID=").append(BinaryMemberUUID);
		s.append(", DocumentId=").append(DocumentId);
		s.append(", FileName=").append(FileName);
		s.append(", FileMimeType=").append(FileMimeType);
		s.append(", FileTypeCode=").append(FileTypeCode);
		s.append(", FileSize=").append(FileSize);
		s.append(", changeStat=").append(BinaryClassGroupMemberChangeStat);
		s.append("]");
		return s.toString();
	}
}
