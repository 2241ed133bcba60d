package com.brinorix.mi.web.service;

import java.net.URL;

/**
 * Client-side service locator used to obtain a stub for the remote administration service.
 */
public class AdministrationServiceServiceLocator extends org.apache.axis.client.Service {

	public AdministrationServiceServiceLocator() {
	}

	public AdministrationServiceServiceLocator(String address) {
		AdministrationService_address = address;
	}

	// Use to get a proxy class for AdministrationService
	private String AdministrationService_address = "http://host.example/services/AdministrationService";

	public String getAdministrationServiceAddress() {
		return AdministrationService_address;
	}

	// The WSDD service name defaults to the port name.
	private String AdministrationServiceWSDDServiceName = "AdministrationService";

	public String getAdministrationServiceWSDDServiceName() {
		return AdministrationServiceWSDDServiceName;
	}

	public void setAdministrationServiceWSDDServiceName(String name) {
		AdministrationServiceWSDDServiceName = name;
	}

	public AdministrationServiceInterface getAdministrationService() throws javax.xml.rpc.ServiceException {
		URL endpoint;
		try {
			endpoint = new URL(AdministrationService_address);
		} catch (java.net.MalformedURLException e) {
			throw new javax.xml.rpc.ServiceException(e);
		}
		return getAdministrationService(endpoint);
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

	public void setAdministrationServiceEndpointAddress(String address) {
		AdministrationService_address = address;
	}

	public javax.xml.namespace.QName getServiceName() {
		return new javax.xml.namespace.QName("AdministrationService", "AdministrationServiceService");
	}

}
