package com.brinorix.mi.models;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * One source filter value, built from a stored filter row or read from the JSON the page posts.
 */
public class SourceFilterRecordModelImpl implements SourceFilterRecordModel {

	private Integer ipPerson = null;
	private String personName = null;
	private String referenceType = null;
	private String referenceId = null;

	public SourceFilterRecordModelImpl() {
	}

	public SourceFilterRecordModelImpl(Integer ipPerson, String personName, String referenceType, String referenceId) {
		this.ipPerson = ipPerson;
		this.personName = personName;
		this.referenceType = referenceType;
		this.referenceId = referenceId;
	}

	/**
	 * Values posted as a JSON array. A value posted without a reference type takes the filter's
	 * type code.
	 * @param json the values as a JSON array
	 * @param filterCode the filter type code of the manual filter
	 * @return the values; empty for null or empty input
	 */
	public static List<SourceFilterRecordModel> fromJsonArray(String json, String filterCode) {
		List<SourceFilterRecordModelImpl> records = new Gson().fromJson(json, new TypeToken<List<SourceFilterRecordModelImpl>>() {
		}.getType());
		List<SourceFilterRecordModel> result = new ArrayList<SourceFilterRecordModel>();
		if (records == null) {
			return result;
		}
		for (SourceFilterRecordModelImpl record : records) {
			if (record.referenceType == null || record.referenceType.trim().length() == 0) {
				record.referenceType = filterCode;
			}
			result.add(record);
		}
		return result;
	}

	@Override
	public Integer getIpPerson() {
		return ipPerson;
	}

	@Override
	public String getPersonName() {
		return personName;
	}

	@Override
	public String getReferenceType() {
		return referenceType;
	}

	@Override
	public String getReferenceId() {
		return referenceId;
	}
}
