package com.brinorix.mi.models.report;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;

/**
 * The grouped-field model as posted back by the client.
 */
public class GroupedDataModelImpl implements GroupedDataModel {

	private ReportFieldModelImpl field;
	private List<GroupedDataGroupModel> groupList = new ArrayList<GroupedDataGroupModel>();

	public GroupedDataModelImpl() {
	}

	/**
	 * @param json the model as JSON
	 * @return the model, or null for null or empty input
	 */
	public static GroupedDataModelImpl fromJSON(String json) {
		return new Gson().fromJson(json, GroupedDataModelImpl.class);
	}

	@Override
	public ReportFieldModel getField() {
		return field;
	}

	/**
	 * @return the groups, never null
	 */
	@Override
	public List<GroupedDataGroupModel> getGroupList() {
		if (groupList == null) {
			groupList = new ArrayList<GroupedDataGroupModel>();
		}
		return groupList;
	}

	public void setGroupList(List<GroupedDataGroupModel> groupList) {
		this.groupList = groupList;
	}
}
