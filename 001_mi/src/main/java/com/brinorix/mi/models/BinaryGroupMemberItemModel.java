package com.brinorix.mi.models;

import com.brinorix.data.BinaryClassGroupItemBean;

import java.io.Serializable;

/**
 * One plugin class found in a binary group member (a jar), as shown and edited by the binary
 * loader administration page. The change status follows the bean convention: 0 unchanged,
 * 1 updated, 2 new, 3 deleted.
 */
public class BinaryGroupMemberItemModel implements Serializable {
	private static final long serialVersionUID = 1L;

	private Integer memberItemId;
	private Integer binaryMemberId;
	private Integer binaryId;
	private String itemClassName;
	private String itemInterfaceName;
	private String memberItemStatus;
	private String memberItemType;
	private String memberItemUUID;
	private byte changeStat;

	/**
	 * Empty item, filled by Gson when the model is read back from the page.
	 */
	public BinaryGroupMemberItemModel() {
	}

	/**
	 * Item holding the values of the given bean, with the bean's change status.
	 */
	public BinaryGroupMemberItemModel(BinaryClassGroupItemBean bean) {
		this.memberItemId = bean.getMemberItemId();
		this.binaryMemberId = bean.getBinaryMemberId();
		this.binaryId = bean.getBinaryId();
		this.itemClassName = bean.getItemClassName();
		this.itemInterfaceName = bean.getItemInterfaceName();
		this.memberItemStatus = bean.getMemberItemStatus();
		this.memberItemType = bean.getMemberItemType();
		this.memberItemUUID = bean.getMemberItemUUID();
		this.changeStat = bean.getEBChangeStat();
	}

	/**
	 * @return a bean carrying this item's values and change status, ready for the manager
	 */
	public BinaryClassGroupItemBean returnItem() {
		BinaryClassGroupItemBean bean = new BinaryClassGroupItemBean();
		bean.setMemberItemId(memberItemId);
		bean.setBinaryMemberId(binaryMemberId);
		bean.setBinaryId(binaryId);
		bean.setItemClassName(itemClassName);
		bean.setItemInterfaceName(itemInterfaceName);
		bean.setMemberItemStatus(memberItemStatus);
		bean.setMemberItemType(memberItemType);
		bean.setMemberItemUUID(memberItemUUID);
		bean.setEBChangeStat(changeStat);
		return bean;
	}

	public Integer getMemberItemId() {
		return memberItemId;
	}

	public void setMemberItemId(Integer memberItemId) {
		this.memberItemId = memberItemId;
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

	public String getItemClassName() {
		return itemClassName;
	}

	public String getItemInterfaceName() {
		return itemInterfaceName;
	}

	public String getMemberItemStatus() {
		return memberItemStatus;
	}

	public String getMemberItemType() {
		return memberItemType;
	}

	public String getMemberItemUUID() {
		return memberItemUUID;
	}

	public byte getChangeStat() {
		return changeStat;
	}

	public void setChangeStat(byte changeStat) {
		this.changeStat = changeStat;
	}
}
