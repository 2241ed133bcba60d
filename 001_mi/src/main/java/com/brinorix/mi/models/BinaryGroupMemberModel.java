package com.brinorix.mi.models;

import com.brinorix.data.BinaryClassGroupMemberBean;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One file (jar or content.xml) of a binary group, with the plugin classes found in it keyed by
 * their item UUID. The change status follows the bean convention: 0 unchanged, 1 updated, 2 new,
 * 3 deleted.
 */
public class BinaryGroupMemberModel implements Serializable {
	private static final long serialVersionUID = 1L;

	private Integer binaryMemberId;
	private Integer binaryId;
	private String binaryMemberUUID;
	private Integer documentId;
	private String fileMimeType;
	private String fileName;
	private Integer fileSize;
	private String fileTypeCode;
	private byte changeStat;
	private Map<String, BinaryGroupMemberItemModel> items = new LinkedHashMap<String, BinaryGroupMemberItemModel>();

	/**
	 * Empty member, filled by Gson when the model is read back from the page.
	 */
	public BinaryGroupMemberModel() {
	}

	/**
	 * Member holding the values of the given bean, with the bean's change status and no items.
	 */
	public BinaryGroupMemberModel(BinaryClassGroupMemberBean bean) {
		this.binaryMemberId = bean.getBinaryMemberId();
		this.binaryId = bean.getBinaryId();
		this.binaryMemberUUID = bean.getBinaryMemberUUID();
		this.documentId = bean.getDocumentId();
		this.fileMimeType = bean.getFileMimeType();
		this.fileName = bean.getFileName();
		this.fileSize = bean.getFileSize();
		this.fileTypeCode = bean.getFileTypeCode();
		this.changeStat = bean.getEBChangeStat();
	}

	/**
	 * @return a bean carrying this member's values and change status, ready for the manager
	 */
	public BinaryClassGroupMemberBean returnMember() {
		BinaryClassGroupMemberBean bean = new BinaryClassGroupMemberBean();
		bean.setBinaryMemberId(binaryMemberId);
		bean.setBinaryId(binaryId);
		bean.setBinaryMemberUUID(binaryMemberUUID);
		bean.setDocumentId(documentId);
		bean.setFileMimeType(fileMimeType);
		bean.setFileName(fileName);
		bean.setFileSize(fileSize);
		bean.setFileTypeCode(fileTypeCode);
		bean.setEBChangeStat(changeStat);
		return bean;
	}

	public Integer getBinaryMemberId() {
		return binaryMemberId;
	}

	public void setBinaryMemberId(Integer binaryMemberId) {
		this.binaryMemberId = binaryMemberId;
	}

	public Integer getBinaryId() {
		return binaryId;
	}

	public void setBinaryId(Integer binaryId) {
		this.binaryId = binaryId;
	}

	public String getBinaryMemberUUID() {
		return binaryMemberUUID;
	}

	public Integer getDocumentId() {
		return documentId;
	}

	public String getFileMimeType() {
		return fileMimeType;
	}

	public String getFileName() {
		return fileName;
	}

	public Integer getFileSize() {
		return fileSize;
	}

	public String getFileTypeCode() {
		return fileTypeCode;
	}

	public byte getChangeStat() {
		return changeStat;
	}

	public void setChangeStat(byte changeStat) {
		this.changeStat = changeStat;
	}

	public Map<String, BinaryGroupMemberItemModel> getItems() {
		return items;
	}
}
