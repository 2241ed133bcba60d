package com.brinorix.mi.web.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.brinorix.test.WebApp;

/** The SOAP administration service at /services/AdministrationService, called by its client. */
public class AdministrationServiceTest {

	@Test
	public void answersTestWithTheLicenceError() throws Exception {
		try {
			// the client sends TEST when it is created
			new AdministrationServiceClient("127.0.0.1", WebApp.port(), WebApp.SETTINGS.getProperty("admin.logon"),
					WebApp.SETTINGS.getProperty("admin.password"));
			fail("TEST passed with no licence");
		} catch (WebserviceException e) {
			// with no licence installed every call but RELOADLICENCE answers code 9
			assertEquals(e.getMessage(), 9, e.getErrorCode());
		}
	}
}
