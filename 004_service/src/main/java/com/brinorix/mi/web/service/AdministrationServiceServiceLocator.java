package com.brinorix.mi.web.service;

import java.net.URL;

/**
 * Client-side service locator used to obtain a stub for the remote administration service.
 */
public class AdministrationServiceServiceLocator extends org.apache.axis.client.Service {

	public AdministrationServiceServiceLocator() {
	}

	// The WSDD service name defaults to the port name.
	private String AdministrationServiceWSDDServiceName = "AdministrationService";

	public String getAdministrationServiceWSDDServiceName() {
		return AdministrationServiceWSDDServiceName;
	}

	/**
	 * Returns the stub bound to the given address, or null when the stub cannot be created.
	 */
	public AdministrationServiceInterface getAdministrationService(URL portAddress) throws javax.xml.rpc.ServiceException {
		try {
			AdministrationServiceSoapBindingStub _stub = new AdministrationServiceSoapBindingStub(portAddress, this);
			_stub.setPortName(getAdministrationServiceWSDDServiceName());
			return _stub;
		} catch (org.apache.axis.AxisFault e) {
			return null;
		}
	}

	public javax.xml.namespace.QName getServiceName() {
		return new javax.xml.namespace.QName("AdministrationService", "AdministrationServiceService");
	}

}
