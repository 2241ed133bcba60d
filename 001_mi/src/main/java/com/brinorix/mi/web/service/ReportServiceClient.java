package com.brinorix.mi.web.service;

import java.net.URL;

/**
 * Title: ReportServiceClient <br>
 * Description: Web services client for the ReportService. It sends report requests either to the
 * remote service through the Axis locator or, in internal mode, to an in-process service instance. <br>
 */
public class ReportServiceClient {

	private static ReportServiceInterface reportService = null;

	private String serviceURL = null;
	private String webServicesHost = null;
	private int port = -1;
	private String username = null;

	protected boolean secure = false;
	/**
	 * When true, calls go to an in-process service instance, and host, port, path and secure are
	 * not used.
	 */
	protected boolean internal = false;
	protected String clientReferenceId = null;

	/**
	 * The last request and response. Before the first call the request is an empty one, so its
	 * defaults (language code and so on) can be read.
	 */
	private ReportServiceRequest rsr = new ReportServiceRequest();
	private ReportServiceResponse rs = null;

	/**
	 * Remote, plain HTTP, default service path. The user name is the one reports are requested
	 * under; the password goes with each report (see i4Report).
	 */
	public ReportServiceClient(String webServicesHost, int port, String username) {
		this(webServicesHost, port, username, "/services/ReportService", false, false);
	}

	public ReportServiceClient(String webServicesHost, int port, String username, String serviceURL, boolean secure, boolean internal) {
		this.webServicesHost = webServicesHost;
		this.port = port;
		this.username = username;
		this.serviceURL = serviceURL;
		this.secure = secure;
		this.internal = internal;
	}

	/**
	 * Sends the request either to the internal service or to the remote webservice.
	 * 
	 * @param rsr
	 *            the request object to send to the webserver.
	 * @return rs the webservices serviceResponse object.
	 * @throws WebserviceException with code -2 when the call could not be made.
	 */
	public ReportServiceResponse doWebServicesRequest(ReportServiceRequest rsr) throws WebserviceException {
		Object binding = null;

		// The request goes out with the session id its caller set on it.
		this.rsr = rsr;

		if (internal) {
			try {
				rs = getReportService().remoteReportCall(rsr);
			} catch (Exception e) {
				System.out.println("Internal service call failed: " + e);
				e.printStackTrace();
				throw new WebserviceException(e, -2);
			}
		} else {
			try {
				binding = new ReportServiceServiceLocator().getReportService(new URL((secure ? "https://" : "http://") + webServicesHost + ":" + port + serviceURL));
				rs = ((ReportServiceSoapBindingStub) binding).remoteReportCall(rsr);
			} catch (Exception e) {
				System.out.println("RPC Connection Failed: " + e);
				e.printStackTrace();
				throw new WebserviceException(e, -2);
			}
		}
		return rs;
	}

	public int getPort() {
		return port;
	}

	public String getUsername() {
		return username;
	}

	public String getWebServicesHost() {
		return webServicesHost;
	}

	public String getClientReferenceId() {
		return clientReferenceId;
	}


	public ReportServiceRequest getRsr() {
		return rsr;
	}


	public void setRs(ReportServiceResponse rs) {
		this.rs = rs;
	}

	/**
	 * Get the report service using the server classloader.
	 * 
	 * @return reportService the locally cached report service.
	 * @throws Exception can't load the service class.
	 */
	private static synchronized ReportServiceInterface getReportService() throws Exception {
		ClassLoader classLoader;

		if (reportService == null) {
			classLoader = ReportServiceClient.class.getClassLoader();
			if (classLoader == null) {
				classLoader = ClassLoader.getSystemClassLoader();
			}
			reportService = (ReportServiceInterface) Class.forName("com.brinorix.mi.web.service.ReportService", true, classLoader).getConstructor(new Class[] { Boolean.TYPE }).newInstance(new Object[] { Boolean.TRUE });
		}

		return reportService;
	}

}
