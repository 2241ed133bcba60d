package com.zaldetra.bhd.cli;

import java.util.ArrayList;
import java.util.List;

/**
 * The command-line parameters of the tool, parsed once by {@link #parse(String[])} and then read
 * statically by the classes that talk to the server.
 *
 * <pre>
 * -host HOST            server host (default 127.0.0.1)
 * -port PORT            server port (default 8080)
 * -context PATH         context path of the web application (default empty)
 * -secure               use https
 * -srUrl URL            logon page of the web UI (default: the server address plus "/")
 * -user USER            report user
 * -password PASSWORD    password of the report user
 * -clientOrg REF        client organisation reference (chosen at logon)
 * -adminUser USER       web service user for the metadata queries (default: the report user)
 * -adminPassword PWD    its password (default: the report user's)
 * -queryPassword PWD    password of the metadata query web service, where the server asks for one
 * REPORTID ...          the reports to process
 * </pre>
 */
public class CLIParamenters {

	private static String host = "127.0.0.1";
	private static int port = 8080;
	private static String context = "";
	private static boolean secure = false;
	private static String srUrl = null;
	private static String srReportUser = null;
	private static String srReportPwd = null;
	private static String clientOrg = null;
	private static String adminUser = null;
	private static String adminPwd = null;
	private static String queryPassword = null;
	private static List<Integer> reportIds = new ArrayList<>();

	private CLIParamenters() {
	}

	/**
	 * Reads the arguments. A missing value, an unknown option or a report id that is not a number
	 * throws IllegalArgumentException with the usage text.
	 */
	public static void parse(String[] args) {
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			if ("-secure".equals(arg)) {
				secure = true;
				continue;
			}
			if (arg.startsWith("-")) {
				if (i + 1 >= args.length) {
					throw new IllegalArgumentException("Missing value for " + arg + "\n" + usage());
				}
				String value = args[++i];
				if ("-host".equals(arg)) {
					host = value;
				} else if ("-port".equals(arg)) {
					port = parseNumber(value);
				} else if ("-context".equals(arg)) {
					context = value;
				} else if ("-srUrl".equals(arg)) {
					srUrl = value;
				} else if ("-user".equals(arg)) {
					srReportUser = value;
				} else if ("-password".equals(arg)) {
					srReportPwd = value;
				} else if ("-clientOrg".equals(arg)) {
					clientOrg = value;
				} else if ("-adminUser".equals(arg)) {
					adminUser = value;
				} else if ("-adminPassword".equals(arg)) {
					adminPwd = value;
				} else if ("-queryPassword".equals(arg)) {
					queryPassword = value;
				} else {
					throw new IllegalArgumentException("Unknown option " + arg + "\n" + usage());
				}
			} else {
				reportIds.add(Integer.valueOf(parseNumber(arg)));
			}
		}
		if (srReportUser == null || srReportPwd == null || clientOrg == null || reportIds.isEmpty()) {
			throw new IllegalArgumentException(usage());
		}
		if (context.length() > 0 && !context.startsWith("/")) {
			context = "/" + context;
		}
		if (srUrl == null) {
			srUrl = getServerUrl() + "/";
		}
	}

	private static int parseNumber(String value) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Not a number: " + value + "\n" + usage());
		}
	}

	public static String usage() {
		return "Usage: [-host HOST] [-port PORT] [-context PATH] [-secure] [-srUrl URL] -user USER -password PASSWORD"
				+ " -clientOrg REF [-adminUser USER] [-adminPassword PASSWORD] [-queryPassword PASSWORD] REPORTID...";
	}

	/**
	 * @return the address of the web application, e.g. http://127.0.0.1:8080/ctx, without a
	 *         trailing slash; the web services live under it.
	 */
	public static String getServerUrl() {
		return (secure ? "https://" : "http://") + host + ":" + port + context;
	}

	public static String getSrUrl() {
		return srUrl;
	}

	public static String getSrReportUser() {
		return srReportUser;
	}

	public static String getSrReportPwd() {
		return srReportPwd;
	}

	public static String getClientOrg() {
		return clientOrg;
	}

	public static String getAdminUser() {
		return adminUser != null ? adminUser : srReportUser;
	}

	public static String getAdminPwd() {
		return adminPwd != null ? adminPwd : srReportPwd;
	}

	public static String getQueryPassword() {
		return queryPassword;
	}

	public static List<Integer> getReportIds() {
		return reportIds;
	}
}
