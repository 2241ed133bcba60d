package com.brinorix.mi.jsapi;

/**
 * The errors the JavaScript API reports to the calling page. The name of each code is sent to the
 * page as the error code, the description as its text.
 */
public enum JsAPIErrorCode {

	VERSION_NOT_SUPPORTED("The requested API version is not supported"),
	INVALID_REQUEST("Invalid request"),
	INVALID_CMD("Invalid command"),
	NO_REPORTID("No report identifier was given"),
	NO_DASHUUID("No dashboard identifier was given"),
	REPORT_NOT_FOUND("Report not found"),
	REPORT_IN_DRAFT("The report is a draft"),
	DASH_NOT_FOUND("Dashboard not found"),
	DASH_IN_DRAFT("The dashboard is a draft"),
	NO_ACCESS("No access to the report"),
	NO_DASHACCESS("No access to the dashboard"),
	ERROR_LOADING_REPORT("Error loading the report"),
	ERROR_LOADING_DASH("Error loading the dashboard"),
	ERROR_RUNNING_REPORT("Error running the report"),
	ERROR_RUNNING_CMD("Error running the command"),
	OTHER_ERROR("An error occurred");

	private final String desc;

	private JsAPIErrorCode(String desc) {
		this.desc = desc;
	}

	/**
	 * @return the text shown for this error
	 */
	public String getDesc() {
		return desc;
	}
}
