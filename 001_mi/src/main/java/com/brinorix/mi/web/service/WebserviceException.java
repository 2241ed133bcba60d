/*
 * Reports a failed web service request by a numeric code, with a readable text taken from a fixed
 * table of codes. The static block fills the table once, when the class loads, and instances only
 * read it afterwards. Each constructor sets the code, or leaves the default -2, and all but the
 * one given its own message use the table's text for that code as the exception message.
 * getErrorString turns any code into text, falling back to a generic text for codes the table
 * lacks.
 */
package com.brinorix.mi.web.service;

import java.util.HashMap;

/**
 * Title: WebserviceException <br>
 * Description: A failed web service request, identified by the numeric error code that the
 * services return in their responses (0 is success, -2 a call that could not be made). <br>
 */
public class WebserviceException extends Exception {

	/**
	 * Shared by all instances, and keys are unique, so a second put for the same code would
	 * replace the first. Codes 24, 29, 31 to 33, 36, 37 and 51 to 65 have no entry here.
	 */
	private static final HashMap<Integer, String> errorStrings = new HashMap<Integer, String>();

	static {
		errorStrings.put(new Integer(-2), "Web service call failed");
		errorStrings.put(new Integer(-1), "Could not connect to the web service");
		errorStrings.put(new Integer(0), "Success");
		errorStrings.put(new Integer(1), "Failure authenticating user");
		errorStrings.put(new Integer(2), "Authenticated user does not have access to the WEBSERVICES function");
		errorStrings.put(new Integer(3), "Person not supplied");
		errorStrings.put(new Integer(4), "Password not supplied");
		errorStrings.put(new Integer(5), "Could not reload the licence");
		errorStrings.put(new Integer(6), "Login id already in use");
		errorStrings.put(new Integer(7), "Could not delete user");
		errorStrings.put(new Integer(8), "User not found");
		errorStrings.put(new Integer(9), "Licence is not valid for this request");
		errorStrings.put(new Integer(10), "Could not load user access");
		errorStrings.put(new Integer(11), "Could not load report list");
		errorStrings.put(new Integer(12), "Group not found");
		errorStrings.put(new Integer(13), "Group already exists");
		errorStrings.put(new Integer(14), "Report not supplied");
		errorStrings.put(new Integer(15), "Report is missing data");
		errorStrings.put(new Integer(16), "Source missing");
		errorStrings.put(new Integer(17), "Could not save report record");
		errorStrings.put(new Integer(18), "Could not save report file");
		errorStrings.put(new Integer(19), "Could not update user password");
		errorStrings.put(new Integer(20), "Unknown or unsupported request");
		errorStrings.put(new Integer(21), "Client organisation not found");
		errorStrings.put(new Integer(22), "Client organisation already exists");
		errorStrings.put(new Integer(23), "Report not found");
		errorStrings.put(new Integer(25), "Logon failed");
		errorStrings.put(new Integer(26), "Simple authentication is not enabled");
		errorStrings.put(new Integer(27), "Role not found");
		errorStrings.put(new Integer(28), "Could not load favourites");
		errorStrings.put(new Integer(30), "Source not found");
		errorStrings.put(new Integer(34), "Client organisations are not enabled");
		errorStrings.put(new Integer(35), "Dashboard tab not found");
		errorStrings.put(new Integer(38), "Password does not meet the password policy");
		errorStrings.put(new Integer(39), "Maximum logon attempts reached");
		errorStrings.put(new Integer(40), "Could not export content");
		errorStrings.put(new Integer(41), "Import content not supplied");
		errorStrings.put(new Integer(42), "Import content version not supported");
		errorStrings.put(new Integer(43), "No importable content found");
		errorStrings.put(new Integer(44), "View not found");
		errorStrings.put(new Integer(45), "Data source not found");
		errorStrings.put(new Integer(46), "Content not found");
		errorStrings.put(new Integer(47), "Required parameter not supplied");
		errorStrings.put(new Integer(48), "Email address already in use");
		errorStrings.put(new Integer(49), "Query web service is not enabled");
		errorStrings.put(new Integer(50), "Query web service password not supplied");
		errorStrings.put(new Integer(66), "No access to report");
	}

	/**
	 * Stays at -2 only with the no-argument constructor, which keeps the message and the code
	 * consistent; every other constructor overwrites it.
	 */
	private int errorCode = -2;

	public WebserviceException() {
		super(getErrorString(-2));
	}

	public WebserviceException(int errorCode) {
		super(getErrorString(errorCode));
		this.errorCode = errorCode;
	}

	/**
	 * The given message becomes getMessage, but getErrorString still returns the table's text for
	 * the code, so the two can differ.
	 */
	public WebserviceException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	/**
	 * The cause is chained for its stack trace, while the message comes from the code, not from
	 * the cause; ReportServiceClient passes -2 here for any call it could not make.
	 */
	public WebserviceException(Exception cause, int errorCode) {
		super(getErrorString(errorCode), cause);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * @return the text of this exception's error code.
	 */
	public String getErrorString() {
		return getErrorString(errorCode);
	}

	/**
	 * @param errorCode a web service error code.
	 * @return the text of the given error code; a code with no text of its own gives "Error code n".
	 */
	public static String getErrorString(int errorCode) {
		// Lookup is by Integer equality, so a newly boxed key still finds its entry; for example,
		// code 24 has no entry and yields "Error code 24", as does any code outside the table.
		String s = errorStrings.get(new Integer(errorCode));
		if (s == null) {
			s = "Error code " + errorCode;
		}
		return s;
	}

}
