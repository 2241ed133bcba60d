package com.brinorix.mi.models.report;

import com.brinorix.mi.models.AccessLevelModel;
import com.brinorix.mi.models.FrequencyScheduleModel;

import java.util.List;
import java.util.Map;

/**
 * What the report save dialog shows and posts: name, description, folder and tags, who may see the report, where it is listed, how it refreshes, how it may be distributed and exported, and whether it is offered as a data source.
 */
public interface ReportSaveInfoModel {
	public String getReportName();

	public String getReportDescription();

	public String getCategoryCode();

	public String getSubCategoryCode();

	public List<Map<String, Object>> getTagCodes();

	public String getAccessCode();

	public boolean isDisplayedOnBrowsePage();

	public boolean isDisplayedOnDashboard();

	public String getRefreshType();

	public FrequencyScheduleModel getRefreshSchedule();

	public boolean isSubscribe();

	public boolean isBroadcast();

	public boolean isWebServices();

	public String getWebServiceName();

	public boolean isEmail();

	public String getEmailSecurity();

	public List<AccessLevelModel> getPrivateReportAccessList();

	public boolean isAccessFilterLoadEnabled();

	public String getCsvExport();

	public String getDocExport();

	public String getPdfExport();

	public String getExcelExport();

	public boolean isAvailableAsSource();
}
