package com.brinorix.content.data;

/**
 * A stored document as shown, uploaded or downloaded: the DocumentItem row plus the values of
 * its current revision (file name, mime type, publish flag, ...) and, once its contents are
 * loaded, the contents as base64 text. getRevisionInformation() hands the revision values to an
 * upload as a DocumentRevisionBean.
 */
public class DocumentItemDisplayBean extends DocumentItemBean {

	private static final long serialVersionUID = 1L;

	private Integer RevisionId;
	private String FileName;
	private String FileExtention;
	private String MimeTypeCode;
	private String RevisionStatusCode;
	private Boolean PublishFlag;
	private Integer IpLastModifier;

	/** comments of the current revision */
	private String RevisionComments;

	/** contents of the document as base64 text, null until loaded */
	private StringBuffer DocumentBase64Data;

	public DocumentItemDisplayBean() {
	}

	public Integer getRevisionId() {
		return RevisionId;
	}

	public void setRevisionId(Integer RevisionId) {
		this.RevisionId = RevisionId;
	}

	public String getFileName() {
		return FileName;
	}

	public void setFileName(String FileName) {
		this.FileName = FileName;
	}

	public void setFileExtention(String FileExtention) {
		this.FileExtention = FileExtention;
	}

	public String getMimeTypeCode() {
		return MimeTypeCode;
	}

	public void setMimeTypeCode(String MimeTypeCode) {
		this.MimeTypeCode = MimeTypeCode;
	}

	public void setRevisionStatusCode(String RevisionStatusCode) {
		this.RevisionStatusCode = RevisionStatusCode;
	}

	public void setPublishFlag(Boolean PublishFlag) {
		this.PublishFlag = PublishFlag;
	}

	public Integer getIpLastModifier() {
		return IpLastModifier;
	}

	public void setIpLastModifier(Integer IpLastModifier) {
		this.IpLastModifier = IpLastModifier;
	}

	public String getRevisionComments() {
		return RevisionComments;
	}

	public void setRevisionComments(String RevisionComments) {
		this.RevisionComments = RevisionComments;
	}

	public StringBuffer getDocumentBase64Data() {
		return DocumentBase64Data;
	}

	public void setDocumentBase64Data(StringBuffer DocumentBase64Data) {
		this.DocumentBase64Data = DocumentBase64Data;
	}

	/**
	 * @return the revision values of this document as a revision bean for an upload
	 */
	public DocumentRevisionBean getRevisionInformation() {
		DocumentRevisionBean revision = new DocumentRevisionBean();
		revision.setDocumentId(getDocumentId());
		revision.setRevisionId(RevisionId);
		revision.setFileName(FileName);
		revision.setFileExtention(FileExtention);
		revision.setRevisionStatusCode(RevisionStatusCode);
		revision.setPublishFlag(PublishFlag);
		revision.setIpLastModifier(IpLastModifier);
		revision.setComments(RevisionComments);
		return revision;
	}
}
