/*
 * Inserts, updates and deletes rows of BinaryClassGroupItem, where each item is keyed by
 * MemberItemId and points to its member (BinaryMemberId) and its group (BinaryId). Each method
 * runs its SQL through StatementUtil.execute on the caller's DBAction, and none of them commits,
 * so the caller owns the transaction. Only the insert fills a missing id.
 */
package com.brinorix.manager;

import com.brinorix.data.BinaryClassGroupItemBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.StatementUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Category;

/**
 * Writes the BinaryClassGroupItem table: the classes the uploaded class libraries provide.
 */
public class BinaryClassGroupItemManager {

	/** Log4J instance for logging */
	static Category logger = Category.getInstance(BinaryClassGroupItemManager.class.getName());

	/**
	 * Inserts the item; one without an id is given the next document id first, like the groups and
	 * members it belongs to.
	 */
	public void insertBinaryClassGroupItem(DBAction action, BinaryClassGroupItemBean bean) throws Exception {
		// The null id is filled in on the bean itself, so after the call the bean holds the id the
		// row was written with, ready for later update or delete calls.
		if (bean.getMemberItemId() == null) {
			bean.setMemberItemId(SeqManager.getNextDocumentId(action));
		}
		// The eight values are bound in the order of the column list, so a new column needs a mark
		// and a bean value at the same position.
		StatementUtil.execute(action, "INSERT INTO BinaryClassGroupItem (MemberItemId, BinaryMemberId, BinaryId, ItemClassName, ItemInterfaceName, MemberItemStatus, MemberItemType, MemberItemUUID)"
				+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?)", bean.getMemberItemId(), bean.getBinaryMemberId(), bean.getBinaryId(), bean.getItemClassName(), bean.getItemInterfaceName(),
				bean.getMemberItemStatus(), bean.getMemberItemType(), bean.getMemberItemUUID());
	}

	public int updateBinaryClassGroupItem(DBAction action, BinaryClassGroupItemBean bean) throws Exception {
		// Every column but the key is overwritten, so a null field in the bean clears the stored
		// value; MemberItemId, bound last, picks the row.
		return StatementUtil.execute(action, "UPDATE BinaryClassGroupItem SET BinaryMemberId = ?, BinaryId = ?, ItemClassName = ?, ItemInterfaceName = ?, MemberItemStatus = ?, MemberItemType = ?,"
				+ " MemberItemUUID = ? WHERE MemberItemId = ?", bean.getBinaryMemberId(), bean.getBinaryId(), bean.getItemClassName(), bean.getItemInterfaceName(),
				bean.getMemberItemStatus(), bean.getMemberItemType(), bean.getMemberItemUUID(), bean.getMemberItemId());
	}

	public int deleteBinaryClassGroupItem(DBAction action, BinaryClassGroupItemBean bean) throws Exception {
		// With a null MemberItemId nothing is deleted, since an SQL comparison with NULL never
		// matches.
		return StatementUtil.execute(action, "DELETE FROM BinaryClassGroupItem WHERE MemberItemId = ?", bean.getMemberItemId());
	}
}
