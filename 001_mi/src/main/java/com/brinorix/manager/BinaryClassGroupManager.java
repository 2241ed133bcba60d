/*
 * Inserts, updates and deletes rows of BinaryClassGroup, keyed by BinaryId, each as one statement
 * through StatementUtil.execute on the caller's DBAction. Unlike the item manager, the insert
 * generates no id, so the bean must already carry BinaryId.
 */
package com.brinorix.manager;

import com.brinorix.data.BinaryClassGroupBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.StatementUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Category;

/**
 * Writes the BinaryClassGroup table: the groups of uploaded class libraries (plug-ins).
 */
public class BinaryClassGroupManager {

	/** Log4J instance for logging */
	static Category logger = Category.getInstance(BinaryClassGroupManager.class.getName());

	public void insertBinaryClassGroup(DBAction action, BinaryClassGroupBean bean) throws Exception {
		// BinaryId is written as given, and a null one is not replaced here.
		StatementUtil.execute(action, "INSERT INTO BinaryClassGroup (BinaryId, BinaryUUID, BinaryGroupName, BinaryGroupDescription, BinaryGroupStatus, BinaryGroupTypeCode, IpCreator, IpOwner, OwnerTypeCode)"
				+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", bean.getBinaryId(), bean.getBinaryUUID(), bean.getBinaryGroupName(), bean.getBinaryGroupDescription(), bean.getBinaryGroupStatus(),
				bean.getBinaryGroupTypeCode(), bean.getIpCreator(), bean.getIpOwner(), bean.getOwnerTypeCode());
	}

	public int updateBinaryClassGroup(DBAction action, BinaryClassGroupBean bean) throws Exception {
		// All eight other columns are overwritten from the bean, so fields left null in it become
		// null in the row; BinaryId, bound last, only selects the row.
		return StatementUtil.execute(action, "UPDATE BinaryClassGroup SET BinaryUUID = ?, BinaryGroupName = ?, BinaryGroupDescription = ?, BinaryGroupStatus = ?, BinaryGroupTypeCode = ?, IpCreator = ?,"
				+ " IpOwner = ?, OwnerTypeCode = ? WHERE BinaryId = ?", bean.getBinaryUUID(), bean.getBinaryGroupName(), bean.getBinaryGroupDescription(), bean.getBinaryGroupStatus(),
				bean.getBinaryGroupTypeCode(), bean.getIpCreator(), bean.getIpOwner(), bean.getOwnerTypeCode(), bean.getBinaryId());
	}

	/**
	 * Removes the group (its members and items are removed by their managers).
	 */
	public int deleteBinaryClassGroup(DBAction action, BinaryClassGroupBean bean) throws Exception {
		// Only the group row goes here; member and item rows with this BinaryId stay until their
		// own deletes run, and a member delete also clears its items.
		return StatementUtil.execute(action, "DELETE FROM BinaryClassGroup WHERE BinaryId = ?", bean.getBinaryId());
	}
}
