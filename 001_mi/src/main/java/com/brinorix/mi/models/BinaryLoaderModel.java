package com.brinorix.mi.models;

import com.google.gson.Gson;
import com.brinorix.data.BinaryClassGroupBean;
import com.brinorix.data.BinaryClassGroupItemBean;
import com.brinorix.data.BinaryClassGroupMemberBean;
import com.brinorix.data.EntityBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.ResultSetUtil;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Category;

/**
 * Model of the binary loader administration page: the plugin groups keyed by their UUID, each
 * with its files and the plugin classes found in them. A new model holds the groups stored in the
 * repository; the page sends the edited model back as JSON, read by fromJSON.
 */
public class BinaryLoaderModel implements Serializable {
	private static final long serialVersionUID = 1L;

	private static Category logger = Category.getInstance(BinaryLoaderModel.class.getName());

	private Map<String, BinaryGroupModel> groups = new LinkedHashMap<String, BinaryGroupModel>();

	/**
	 * Model of the groups stored in the repository, all of them unchanged (status 0). A failure
	 * to read them is logged and leaves the groups read so far.
	 */
	public BinaryLoaderModel() {
		DBAction dba = null;
		try {
			dba = new DBAction();
			loadGroups(dba);
		} catch (Exception e) {
			logger.error("Error loading binary groups: " + e.getMessage(), e);
		} finally {
			if (dba != null) {
				dba.disconnect();
			}
		}
	}

	/**
	 * Model read back from the JSON the page sends.
	 * @param json the model as JSON
	 * @return the model, or null for null or empty input
	 */
	public static BinaryLoaderModel fromJSON(String json) {
		return new Gson().fromJson(json, BinaryLoaderModel.class);
	}

	/**
	 * Reads the groups, their members and the members' items, linking each to its parent by id.
	 */
	private void loadGroups(DBAction dba) throws Exception {
		Map<Integer, BinaryGroupModel> groupsById = new HashMap<Integer, BinaryGroupModel>();
		Map<Integer, BinaryGroupMemberModel> membersById = new HashMap<Integer, BinaryGroupMemberModel>();

		StringBuffer sql = new StringBuffer(256);
		sql.append("SELECT BinaryId, BinaryUUID, BinaryGroupName, BinaryGroupDescription, BinaryGroupStatus,\n");
		sql.append("   BinaryGroupTypeCode, IpCreator, IpOwner, OwnerTypeCode\n");
		sql.append("FROM BinaryClassGroup\n");
		sql.append("WHERE BinaryGroupTypeCode = ?\n");
		sql.append("ORDER BY BinaryGroupName");
		PreparedStatement ps = dba.prepareStatement(sql.toString());
		ps.setString(1, "PLUGIN");
		ResultSet rs = ps.executeQuery();
		try {
			while (rs.next()) {
				BinaryClassGroupBean bean = new BinaryClassGroupBean();
				bean.setBinaryId(ResultSetUtil.getInteger(rs.getObject(1)));
				bean.setBinaryUUID(rs.getString(2));
				bean.setBinaryGroupName(rs.getString(3));
				bean.setBinaryGroupDescription(rs.getString(4));
				bean.setBinaryGroupStatus(rs.getString(5));
				bean.setBinaryGroupTypeCode(rs.getString(6));
				bean.setIpCreator(ResultSetUtil.getInteger(rs.getObject(7)));
				bean.setIpOwner(ResultSetUtil.getInteger(rs.getObject(8)));
				bean.setOwnerTypeCode(rs.getString(9));
				bean.setEBChangeStat(EntityBean.EBC_UNCHANGED);
				BinaryGroupModel group = new BinaryGroupModel(bean);
				groups.put(group.getBinaryUUID(), group);
				groupsById.put(group.getBinaryId(), group);
			}
		} finally {
			rs.close();
			ps.close();
		}

		sql = new StringBuffer(256);
		sql.append("SELECT BinaryMemberId, BinaryId, BinaryMemberUUID, DocumentId, FileMimeType,\n");
		sql.append("   FileName, FileSize, FileTypeCode\n");
		sql.append("FROM BinaryClassGroupMember\n");
		sql.append("ORDER BY FileName");
		ps = dba.prepareStatement(sql.toString());
		rs = ps.executeQuery();
		try {
			while (rs.next()) {
				BinaryGroupModel group = groupsById.get(ResultSetUtil.getInteger(rs.getObject(2)));
				if (group == null) {
					continue;
				}
				BinaryClassGroupMemberBean bean = new BinaryClassGroupMemberBean();
				bean.setBinaryMemberId(ResultSetUtil.getInteger(rs.getObject(1)));
				bean.setBinaryId(ResultSetUtil.getInteger(rs.getObject(2)));
				bean.setBinaryMemberUUID(rs.getString(3));
				bean.setDocumentId(ResultSetUtil.getInteger(rs.getObject(4)));
				bean.setFileMimeType(rs.getString(5));
				bean.setFileName(rs.getString(6));
				bean.setFileSize(ResultSetUtil.getInteger(rs.getObject(7)));
				bean.setFileTypeCode(rs.getString(8));
				bean.setEBChangeStat(EntityBean.EBC_UNCHANGED);
				BinaryGroupMemberModel member = new BinaryGroupMemberModel(bean);
				group.getMembers().put(member.getBinaryMemberUUID(), member);
				membersById.put(member.getBinaryMemberId(), member);
			}
		} finally {
			rs.close();
			ps.close();
		}

		sql = new StringBuffer(256);
		sql.append("SELECT MemberItemId, BinaryMemberId, BinaryId, ItemClassName, ItemInterfaceName,\n");
		sql.append("   MemberItemStatus, MemberItemType, MemberItemUUID\n");
		sql.append("FROM BinaryClassGroupItem\n");
		sql.append("ORDER BY ItemClassName");
		ps = dba.prepareStatement(sql.toString());
		rs = ps.executeQuery();
		try {
			while (rs.next()) {
				BinaryGroupMemberModel member = membersById.get(ResultSetUtil.getInteger(rs.getObject(2)));
				if (member == null) {
					continue;
				}
				BinaryClassGroupItemBean bean = new BinaryClassGroupItemBean();
				bean.setMemberItemId(ResultSetUtil.getInteger(rs.getObject(1)));
				bean.setBinaryMemberId(ResultSetUtil.getInteger(rs.getObject(2)));
				bean.setBinaryId(ResultSetUtil.getInteger(rs.getObject(3)));
				bean.setItemClassName(rs.getString(4));
				bean.setItemInterfaceName(rs.getString(5));
				bean.setMemberItemStatus(rs.getString(6));
				bean.setMemberItemType(rs.getString(7));
				bean.setMemberItemUUID(rs.getString(8));
				bean.setEBChangeStat(EntityBean.EBC_UNCHANGED);
				BinaryGroupMemberItemModel item = new BinaryGroupMemberItemModel(bean);
				member.getItems().put(item.getMemberItemUUID(), item);
			}
		} finally {
			rs.close();
			ps.close();
		}
	}

	/**
	 * @return the groups keyed by their UUID
	 */
	public Map<String, BinaryGroupModel> getGroups() {
		return groups;
	}
}
