/*
 * Holds the save dialog's posted settings as plain fields that Gson fills by field name in
 * fromJSON; the getters return them as read. The one exception is the private access list, which
 * is copied into a list typed to the interface. A field missing from the JSON keeps its Java
 * default: null for objects and false for booleans.
 */
package com.brinorix.mi.models.report;

import com.brinorix.mi.models.AccessLevelModel;
import com.brinorix.mi.models.AccessLevelModelImpl;
import com.brinorix.mi.models.FrequencyScheduleModel;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Report save settings posted by the save dialog, read from JSON.
 */
public class ReportSaveInfoModelImpl implements ReportSaveInfoModel {
	private String reportName;
	private String reportDescription;
	private String categoryCode;
	private String subCategoryCode;
	/**
	 * Gson builds each tag as a map of plain values, so any number in it arrives as a Double.
	 */
	private List<Map<String, Object>> tagCodes;
	private String accessCode;
	private boolean displayedOnBrowsePage;
	private boolean displayedOnDashboard;
	private String refreshType;
	private FrequencyScheduleModel refreshSchedule;
	private boolean subscribe;
	private boolean broadcast;
	private boolean webServices;
	private String webServiceName;
	private boolean email;
	private String emailSecurity;
	/**
	 * Typed to the concrete class so that Gson knows which class to create for each entry. Gson
	 * cannot create an interface without an adapter.
	 */
	private List<AccessLevelModelImpl> privateReportAccessList;
	private boolean accessFilterLoadEnabled;
	private String csvExport;
	private String docExport;
	private String pdfExport;
	private String excelExport;
	private boolean availableAsSource;

	/**
	 * @param json the save settings as JSON
	 * @return the model, or null for null or empty input
	 */
	public static ReportSaveInfoModelImpl fromJSON(String json) {
		// Malformed JSON makes Gson throw JsonSyntaxException rather than return null.
		return new Gson().fromJson(json, ReportSaveInfoModelImpl.class);
	}

	/**
	 * Gson creates the instance through this constructor and then sets the fields directly.
	 */
	public ReportSaveInfoModelImpl() {
	}

	@Override
	public String getReportName() {
		return reportName;
	}

	@Override
	public String getReportDescription() {
		return reportDescription;
	}

	@Override
	public String getCategoryCode() {
		return categoryCode;
	}

	@Override
	public String getSubCategoryCode() {
		return subCategoryCode;
	}

	@Override
	public List<Map<String, Object>> getTagCodes() {
		return tagCodes;
	}

	@Override
	public String getAccessCode() {
		return accessCode;
	}

	@Override
	public boolean isDisplayedOnBrowsePage() {
		return displayedOnBrowsePage;
	}

	@Override
	public boolean isDisplayedOnDashboard() {
		return displayedOnDashboard;
	}

	@Override
	public String getRefreshType() {
		return refreshType;
	}

	@Override
	public FrequencyScheduleModel getRefreshSchedule() {
		return refreshSchedule;
	}

	@Override
	public boolean isSubscribe() {
		return subscribe;
	}

	@Override
	public boolean isBroadcast() {
		return broadcast;
	}

	@Override
	public boolean isWebServices() {
		return webServices;
	}

	@Override
	public String getWebServiceName() {
		return webServiceName;
	}

	@Override
	public boolean isEmail() {
		return email;
	}

	@Override
	public String getEmailSecurity() {
		return emailSecurity;
	}

	@Override
	public List<AccessLevelModel> getPrivateReportAccessList() {
		// The copy widens the element type to AccessLevelModel, and callers who change it leave
		// this model's list untouched. A missing list stays null here, whereas the report-backed
		// model returns an empty list.
		return privateReportAccessList == null ? null : new ArrayList<AccessLevelModel>(privateReportAccessList);
	}

	@Override
	public boolean isAccessFilterLoadEnabled() {
		return accessFilterLoadEnabled;
	}

	@Override
	public String getCsvExport() {
		return csvExport;
	}

	@Override
	public String getDocExport() {
		return docExport;
	}

	@Override
	public String getPdfExport() {
		return pdfExport;
	}

	@Override
	public String getExcelExport() {
		return excelExport;
	}

	@Override
	public boolean isAvailableAsSource() {
		return availableAsSource;
	}
}
