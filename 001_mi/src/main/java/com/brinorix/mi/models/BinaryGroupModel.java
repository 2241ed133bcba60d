package com.brinorix.mi.models;

import com.brinorix.data.BinaryClassGroupBean;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One binary (plugin) group of the binary loader administration page, with its files keyed by
 * member UUID. The change status follows the bean convention: 0 unchanged, 1 updated, 2 new,
 * 3 deleted.
 */
public class BinaryGroupModel implements Serializable {
	private static final long serialVersionUID = 1L;

	private Integer binaryId;
	private String binaryUUID;
	private String binaryGroupName;
	private String binaryGroupDescription;
	private String binaryGroupStatus;
	private String binaryGroupTypeCode;
	private Integer ipCreator;
	private Integer ipOwner;
	private String ownerTypeCode;
	private byte changeStat;
	private Map<String, BinaryGroupMemberModel> members = new LinkedHashMap<String, BinaryGroupMemberModel>();

	/**
	 * Empty group, filled by Gson when the model is read back from the page.
	 */
	public BinaryGroupModel() {
	}

	/**
	 * Group holding the values of the given bean, with the bean's change status and no members.
	 */
	public BinaryGroupModel(BinaryClassGroupBean bean) {
		this.binaryId = bean.getBinaryId();
		this.binaryUUID = bean.getBinaryUUID();
		this.binaryGroupName = bean.getBinaryGroupName();
		this.binaryGroupDescription = bean.getBinaryGroupDescription();
		this.binaryGroupStatus = bean.getBinaryGroupStatus();
		this.binaryGroupTypeCode = bean.getBinaryGroupTypeCode();
		this.ipCreator = bean.getIpCreator();
		this.ipOwner = bean.getIpOwner();
		this.ownerTypeCode = bean.getOwnerTypeCode();
		this.changeStat = bean.getEBChangeStat();
	}

	/**
	 * @return a bean carrying this group's values and change status, ready for the manager
	 */
	public BinaryClassGroupBean returnGroup() {
		BinaryClassGroupBean bean = new BinaryClassGroupBean();
		bean.setBinaryId(binaryId);
		bean.setBinaryUUID(binaryUUID);
		bean.setBinaryGroupName(binaryGroupName);
		bean.setBinaryGroupDescription(binaryGroupDescription);
		bean.setBinaryGroupStatus(binaryGroupStatus);
		bean.setBinaryGroupTypeCode(binaryGroupTypeCode);
		bean.setIpCreator(ipCreator);
		bean.setIpOwner(ipOwner);
		bean.setOwnerTypeCode(ownerTypeCode);
		bean.setEBChangeStat(changeStat);
		return bean;
	}

	public Integer getBinaryId() {
		return binaryId;
	}

	public void setBinaryId(Integer binaryId) {
		this.binaryId = binaryId;
	}

	public String getBinaryUUID() {
		return binaryUUID;
	}

	public String getBinaryGroupName() {
		return binaryGroupName;
	}

	public String getBinaryGroupDescription() {
		return binaryGroupDescription;
	}

	public String getBinaryGroupStatus() {
		return binaryGroupStatus;
	}

	public String getBinaryGroupTypeCode() {
		return binaryGroupTypeCode;
	}

	public Integer getIpCreator() {
		return ipCreator;
	}

	public Integer getIpOwner() {
		return ipOwner;
	}

	public String getOwnerTypeCode() {
		return ownerTypeCode;
	}

	public byte getChangeStat() {
		return changeStat;
	}

	public void setChangeStat(byte changeStat) {
		this.changeStat = changeStat;
	}

	public Map<String, BinaryGroupMemberModel> getMembers() {
		return members;
	}
}
