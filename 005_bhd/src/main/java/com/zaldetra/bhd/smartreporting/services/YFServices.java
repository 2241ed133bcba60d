package com.zaldetra.bhd.smartreporting.services;

/**
 * Interface which provides common constants for requirement of YF services.
 */
public interface YFServices {
  // YF API Path and Service name
  /**
   * YF Admin API location.
   */
  String YF_ADMINISTRATION_SERVICE = "/services/AdministrationService";

  /**
   * YF Report API location.
   */
  String YF_REPORT_SERVICE = "/services/ReportService";

  /**
   * YF Global org id to be passed as parameter.
   */
  int DEFAULT_ORG_ID = 1;

  /**
   * Success status code received on successful YF API response.
   */
  String SUCCESS_STATUS_CODE = "SUCCESS";

  /**
   * Success error code received on successful YF API response.
   */
  int ERROR_CODE_NO_ERROR = 0;

  // API name

  /**
   * Report API metadata sql in YF.
   */
  String API_METADATASQLQUERY = "METADATASQLQUERY";

  /**
   * Report API request type used to refresh a report in YF.
   */
  String API_HTML_REPORT = "HTML";

  /**
   * Report API to get schema and metadata of report in YF.
   */
  String API_SCHEMA = "SCHEMA";

  /**
   * Admin API to get clients registered in YF.
   */
  String API_GETCLIENT = "GETCLIENT";

}
