/*
 * Inserts, updates and deletes rows of BinaryClassGroupMember, keyed by BinaryMemberId, which
 * point to their group by BinaryId and to the stored file by DocumentId. The delete is the only
 * method that touches another table: it first clears the member's BinaryClassGroupItem rows, then
 * the member row.
 */
package com.brinorix.manager;

import com.brinorix.data.BinaryClassGroupMemberBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.StatementUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Category;

/**
 * Writes the BinaryClassGroupMember table: the uploaded files (jars) of the class library groups.
 */
public class BinaryClassGroupMemberManager {

	/** Log4J instance for logging */
	static Category logger = Category.getInstance(BinaryClassGroupMemberManager.class.getName());

	public void insertBinaryClassGroupMember(DBAction action, BinaryClassGroupMemberBean bean) throws Exception {
		// BinaryMemberId comes from the bean, and no id is generated here, so it must be set
		// before the call.
		StatementUtil.execute(action, "INSERT INTO BinaryClassGroupMember (BinaryMemberId, BinaryId, BinaryMemberUUID, DocumentId, FileMimeType, FileName, FileSize, FileTypeCode)"
				+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?)", bean.getBinaryMemberId(), bean.getBinaryId(), bean.getBinaryMemberUUID(), bean.getDocumentId(), bean.getFileMimeType(),
				bean.getFileName(), bean.getFileSize(), bean.getFileTypeCode());
	}

	public int updateBinaryClassGroupMember(DBAction action, BinaryClassGroupMemberBean bean) throws Exception {
		// The seven other columns are overwritten from the bean, so a bean missing, say, FileSize
		// stores null there.
		return StatementUtil.execute(action, "UPDATE BinaryClassGroupMember SET BinaryId = ?, BinaryMemberUUID = ?, DocumentId = ?, FileMimeType = ?, FileName = ?, FileSize = ?, FileTypeCode = ?"
				+ " WHERE BinaryMemberId = ?", bean.getBinaryId(), bean.getBinaryMemberUUID(), bean.getDocumentId(), bean.getFileMimeType(), bean.getFileName(), bean.getFileSize(),
				bean.getFileTypeCode(), bean.getBinaryMemberId());
	}

	/**
	 * Removes the member and the items it provides.
	 */
	public int deleteBinaryClassGroupMember(DBAction action, BinaryClassGroupMemberBean bean) throws Exception {
		// Items go first so no item row is left pointing to a removed member; if this statement
		// throws, the member delete below never runs.
		StatementUtil.execute(action, "DELETE FROM BinaryClassGroupItem WHERE BinaryMemberId = ?", bean.getBinaryMemberId());
		// Only the result of the member delete is returned; the value from the item delete above
		// is discarded.
		return StatementUtil.execute(action, "DELETE FROM BinaryClassGroupMember WHERE BinaryMemberId = ?", bean.getBinaryMemberId());
	}
}
