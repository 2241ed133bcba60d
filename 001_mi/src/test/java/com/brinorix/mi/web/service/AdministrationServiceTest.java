/*
 * Exercises the administration and report SOAP services of the running application through their
 * clients and checks the numeric error codes they answer with. Most tests build a client with the
 * helper below, which makes no call on creation. They then call reloadLicence or validateUser and
 * read getErrorCode and getSessionId; the four-argument constructor instead sends TEST at once.
 * With no licence installed the services answer code 9, so the tests look at the refusals that
 * come ahead of it: log-on (25), function access (2) and client organisation (21). Two tests
 * change server state shared with the others: rows of the repository, and the client-organisation
 * flag of WebServicesSessionManager, which is reset in a finally block.
 */
package com.brinorix.mi.web.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;

import com.brinorix.adapter.WebserviceClusterMessenger;
import com.brinorix.mi.servlet.ClusterManagement;
import com.brinorix.mi.servlet.TasksTest;
import com.brinorix.mi.util.WebServicesSessionManager;
import com.brinorix.test.WebApp;
import com.brinorix.util.OrgCache;

/** The SOAP services at /services/AdministrationService and /services/ReportService, called by their clients. */
public class AdministrationServiceTest {

	/** A client of the running application for the administrator that makes no call yet. */
	private static AdministrationServiceClient client(String password) throws Exception {
		// Only the password differs between callers, so a test can pass a wrong one and see the
		// log-on refused.
		return new AdministrationServiceClient("127.0.0.1", WebApp.port(), WebApp.SETTINGS.getProperty("admin.logon"), password, "/services/AdministrationService", false,
				false, false);
	}

	@Test
	public void answersTestWithTheLicenceError() throws Exception {
		// The constructor itself throws, so reaching fail would mean TEST was accepted without a
		// licence.
		try {
			// the client sends TEST when it is created
			new AdministrationServiceClient("127.0.0.1", WebApp.port(), WebApp.SETTINGS.getProperty("admin.logon"), WebApp.SETTINGS.getProperty("admin.password"));
			fail("TEST passed with no licence");
		} catch (WebserviceException e) {
			// with no licence installed every call but RELOADLICENCE answers code 9
			assertEquals(e.getMessage(), 9, e.getErrorCode());
		}
	}

	@Test
	public void reloadLicencePassesTheGateAndKeepsItsSession() throws Exception {
		// reloadLicence is the call the licence gate lets through, so it answers true with error
		// code 0 and opens a session.
		AdministrationServiceClient client = client(WebApp.SETTINGS.getProperty("admin.password"));
		assertTrue(client.reloadLicence());
		assertEquals(Integer.valueOf(0), client.getErrorCode());
		String session = client.getSessionId();
		assertNotNull(session);
		// The id the client got back must be one the server's session manager knows.
		assertTrue(WebServicesSessionManager.getInstance().sessionValid(session, false));

		// the next call goes out with that session and is not authenticated again
		assertTrue(client.reloadLicence());
		// An unchanged id shows that the second call reused the session instead of logging on
		// again.
		assertEquals(session, client.getSessionId());
	}

	@Test
	public void clusterPeerIsToldToRefreshItsCodes() throws Exception {
		// The application is started before ClusterManagement.getInstance is checked, so the
		// cluster servlet declared in web.xml is loaded.
		WebApp.start();
		// web.xml declares the cluster servlet: a node with no peers
		assertNotNull(ClusterManagement.getInstance());
		// this server as the peer of a second node's messenger
		AdministrationServiceClient peer = client(WebApp.SETTINGS.getProperty("admin.password"));
		HashMap<String, AdministrationServiceClient> clients = new HashMap<String, AdministrationServiceClient>();
		clients.put("127.0.0.1", peer);
		// "node2" names the sending node, and the REFCODE refresh notice goes out through the
		// peer's client, whose error code is read below.
		new WebserviceClusterMessenger(new ArrayList<String>(clients.keySet()), clients, "node2", false)
				.notifyOrgRefernceCodeRefresh(new ArrayList<OrgCache.CacheType>(Arrays.asList(OrgCache.CacheType.REFCODE)));
		// the message reached the peer, which refuses it with no licence
		assertEquals(Integer.valueOf(9), peer.getErrorCode());
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		AdministrationServiceClient client = client("wrong");
		assertFalse(client.reloadLicence());
		// the log-on is refused
		assertEquals(Integer.valueOf(25), client.getErrorCode());
		// A refused log-on leaves the client with no session id.
		assertEquals(null, client.getSessionId());
	}

	@Test
	public void aUserWithoutTheWebServicesFunctionIsRefused() throws Exception {
		// The rows give a new person a role whose access list holds only the MIREPORT function.
		// The IpClass row copies the password of IpId 2, so the administrator's password logs this
		// person on.
		WebApp.start();
		// reader@localhost, with the administrator's password, in a role that may only run reports
		TasksTest.update("INSERT INTO OrgRole (IpOrg, RoleCode, DefaultFlag, GuestFlag, MandatoryFlag) VALUES (1, 'READER', FALSE, FALSE, FALSE)",
				"INSERT INTO OrgReferenceCode (IpOrg, RefTypeCode, RefCode, ScreenSortOrder) VALUES (1, 'ROLE', 'READER', 2)",
				"INSERT INTO OrgReferenceCodeDesc (IpOrg, RefTypeCode, LanguageCode, RefCode, ShortDescription) VALUES (1, 'ROLE', 'EN', 'READER', 'Reader')",
				"INSERT INTO AccessClassList (IpOrg, RoleCode, ACLSeqNbr, FunctionName, AccessLevelCode, SortOrder) VALUES (1, 'READER', 1, 'MIREPORT', 'R', 1)",
				"INSERT INTO Person (IpPerson, FirstName, LastName, FullName, Status, LocalTimeZoneCode, PreferredLanguageCode)"
						+ " VALUES (90005, 'Rita', 'Reader', 'Rita Reader', 'ACTIVE', 'GMT', 'EN')",
				"INSERT INTO IpRltshp (IpRltshpId, IpParent, IpChild, RltshpTypeCode, StartDate, EndDate) VALUES (90005, 1, 90005, 'STAFFMEMBER', DATE '2000-01-01', DATE '9999-12-31')",
				"INSERT INTO StaffMemberRole (IpEmployee, IpEmployer, IpAccessOrg, RoleCode, StartDate, EndDate) VALUES (90005, 1, 1, 'READER', DATE '2000-01-01', DATE '9999-12-31')",
				"INSERT INTO IpClass (IpClassId, IpId, EmailLeft, EmailRight, Password, StartDate, EndDate, PasswordAccessAttempts, PasswordExpired)"
						+ " SELECT 90005, 90005, 'reader', 'localhost', Password, StartDate, EndDate, 0, FALSE FROM IpClass WHERE IpId = 2");
		// The reference-code cache is refreshed so that the server sees the new READER role code.
		OrgCache.getInstance().refreshCache(null, OrgCache.CacheType.REFCODE);
		AdministrationServiceClient client = new AdministrationServiceClient("127.0.0.1", WebApp.port(), "reader@localhost",
				WebApp.SETTINGS.getProperty("admin.password"), "/services/AdministrationService", false, false, false);
		assertFalse(client.reloadLicence());
		// Code 2 is the refusal for a user without the web-services function, and it comes before
		// the licence code 9.
		assertEquals(Integer.valueOf(2), client.getErrorCode());
	}

	@Test
	public void unknownClientOrganisationIsRefusedBeforeTheLicence() throws Exception {
		WebApp.start();
		// as the configuration page sets it when client organisations are switched on
		WebServicesSessionManager.getInstance().setClientOrgs(true);
		try {
			AdministrationServiceClient client = client(WebApp.SETTINGS.getProperty("admin.password"));
			client.setClientReferenceId("NOSUCHCLIENT");
			assertFalse(client.validateUser("admin@localhost", WebApp.SETTINGS.getProperty("admin.password")));
			// Code 21 instead of 9 shows that the client-organisation check runs ahead of the
			// licence check.
			assertEquals(Integer.valueOf(21), client.getErrorCode());
		} finally {
			WebServicesSessionManager.getInstance().setClientOrgs(false);
		}
	}

	@Test
	public void reportServiceAnswersWithTheLicenceError() throws Exception {
		// ReportService is called through the generated locator; the request logs on as
		// administrator for organisation 1 and asks for SCHEMA of report 1.
		ReportServiceRequest request = new ReportServiceRequest();
		request.setLoginId(WebApp.SETTINGS.getProperty("admin.logon"));
		request.setPassword(WebApp.SETTINGS.getProperty("admin.password"));
		request.setOrgId(1);
		request.setReportRequest("SCHEMA");
		request.setReportId(1);
		ReportServiceResponse response = new ReportServiceServiceLocator()
				.getReportService(new URL("http://127.0.0.1:" + WebApp.port() + "/services/ReportService")).remoteReportCall(request);
		// The report service reports failure in the response's status and error code instead of
		// throwing.
		assertEquals("FAILURE", response.getStatusCode());
		assertEquals(Integer.valueOf(9), response.getErrorCode());
	}
}
