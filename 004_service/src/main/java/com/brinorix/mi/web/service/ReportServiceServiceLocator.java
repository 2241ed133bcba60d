/*
 * Builds client stubs for the remote report service on the Apache Axis JAX-RPC client. Each
 * locator holds one mutable endpoint address, set by a constructor,
 * setReportServiceEndpointAddress or setEndpointAddress. getReportService() and getPort turn that
 * address into a ReportServiceSoapBindingStub bound to this locator, and getReportService(URL)
 * uses the URL it is given instead. The stored address is read each time a stub is built from it,
 * so changing it affects only stubs created afterwards.
 */
package com.brinorix.mi.web.service;

import java.net.URL;

/**
 * Client-side service locator implementation used to obtain
 * a stub for the remote report service.
 */
public class ReportServiceServiceLocator extends org.apache.axis.client.Service implements ReportServiceService {
  public static final String cvsId = "$Id: ReportServiceServiceLocator.java,v 1.4 2008-07-18 00:57:39 user3 Exp $";
	/**
	 * Keeps the address from the field initialiser.
	 */
	public ReportServiceServiceLocator() {
	}
	/**
	 * Delegates with secure set to false, so the address uses http.
	 */
	public ReportServiceServiceLocator(String address, int port, String serviceURL) {
		this(address, port, serviceURL, false);
	}
	
	public ReportServiceServiceLocator(String address) {
		ReportService_address =address;
	}
	public ReportServiceServiceLocator(String address, int port, String serviceURL, boolean secure) 
	{
		if (secure) 
		{
			ReportService_address = "https://"+address+ ":" + port + serviceURL;	
		}
		else 
		{
			ReportService_address = "http://"+address+ ":" + port + serviceURL;
		}
	}
    /**
     * The configuration goes to the Axis superclass, and the address stays at its default.
     */
    public ReportServiceServiceLocator(org.apache.axis.EngineConfiguration config) {
        super(config);
    }

    /**
     * The WSDL location and service name go to the superclass, which may throw ServiceException;
     * the address stays at its default.
     */
    public ReportServiceServiceLocator(String wsdlLoc, javax.xml.namespace.QName sName) throws javax.xml.rpc.ServiceException {
        super(wsdlLoc, sName);
    }

    // Use to get a proxy class for ReportService
    private String ReportService_address = "http://host.example/services/ReportService";

    public String getReportServiceAddress() {
        return ReportService_address;
    }

    // The WSDD service name defaults to the port name.
    private String ReportServiceWSDDServiceName = "ReportService";

    public String getReportServiceWSDDServiceName() {
        return ReportServiceWSDDServiceName;
    }

    public void setReportServiceWSDDServiceName(String name) {
        ReportServiceWSDDServiceName = name;
    }

    /**
     * Parses the stored address at call time; a malformed address surfaces as a ServiceException
     * wrapping the MalformedURLException, not as a null return.
     */
    public com.brinorix.mi.web.service.ReportServiceInterface getReportService() throws javax.xml.rpc.ServiceException {
       URL endpoint;
        try {
            endpoint = new URL(ReportService_address);
        }
        catch (java.net.MalformedURLException e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
        return getReportService(endpoint);
    }

    /**
     * An AxisFault while building the stub yields null rather than an exception, so callers must
     * check the result for null.
     */
    public com.brinorix.mi.web.service.ReportServiceInterface getReportService(URL portAddress) throws javax.xml.rpc.ServiceException {
        try {
        	ReportServiceSoapBindingStub _stub = new ReportServiceSoapBindingStub(portAddress, this);
            _stub.setPortName(getReportServiceWSDDServiceName());
            return _stub;
        }
        catch (org.apache.axis.AxisFault e) {
            return null;
        }
    }

    public void setReportServiceEndpointAddress(String address) {
        ReportService_address = address;
    }
    
    /**
     * For the given interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public java.rmi.Remote getPort(Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
        try {
            // True when the requested class is ReportServiceInterface or a subtype of it.
            if (com.brinorix.mi.web.service.ReportServiceInterface.class.isAssignableFrom(serviceEndpointInterface)) {
                ReportServiceSoapBindingStub _stub = new ReportServiceSoapBindingStub(new URL(ReportService_address), this);
                _stub.setPortName(getReportServiceWSDDServiceName());
                return _stub;
            }
        }
        catch (Throwable t) {
            // Any failure, such as a malformed stored address or the NullPointerException that
            // isAssignableFrom raises for a null class, is wrapped in ServiceException.
            throw new javax.xml.rpc.ServiceException(t);
        }
        // Reached when the requested class is not ReportServiceInterface or a subtype of it.
        throw new javax.xml.rpc.ServiceException("There is no stub implementation for the interface:  " + (serviceEndpointInterface == null ? "null" : serviceEndpointInterface.getName()));
    }

    /**
     * For the given interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public java.rmi.Remote getPort(javax.xml.namespace.QName portName, Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
        // A null port name falls back to matching by interface alone.
        if (portName == null) {
            return getPort(serviceEndpointInterface);
        }
        String inputPortName = portName.getLocalPart();
        // Only the local part is compared, so a QName in any namespace with local part
        // ReportService gets a stub built from the stored address.
        if ("ReportService".equals(inputPortName)) {
            return getReportService();
        }
        else  {
            // Other names still get a ReportService stub when the interface matches, renamed to
            // the given QName; a non-matching interface throws inside getPort.
            java.rmi.Remote _stub = getPort(serviceEndpointInterface);
            ((org.apache.axis.client.Stub) _stub).setPortName(portName);
            return _stub;
        }
    }

    public javax.xml.namespace.QName getServiceName() {
        return new javax.xml.namespace.QName("ReportService", "ReportServiceService");
    }

    private java.util.HashSet ports = null;

    /**
     * The set is built on the first call and reused afterwards; it holds a single QName.
     */
    public java.util.Iterator getPorts() {
        if (ports == null) {
            ports = new java.util.HashSet();
            ports.add(new javax.xml.namespace.QName("ReportService", "ReportService"));
        }
        return ports.iterator();
    }

    /**
    * Set the endpoint address for the specified port name.
    */
    public void setEndpointAddress(String portName, String address) throws javax.xml.rpc.ServiceException {
        
// The match is exact and case-sensitive; any other name, null included, throws.
if ("ReportService".equals(portName)) {
            setReportServiceEndpointAddress(address);
        }
        else 
{ // Unknown Port Name
            throw new javax.xml.rpc.ServiceException(" Cannot set Endpoint Address for Unknown Port" + portName);
        }
    }

    /**
    * Set the endpoint address for the specified port name.
    */
    public void setEndpointAddress(javax.xml.namespace.QName portName, String address) throws javax.xml.rpc.ServiceException {
        // A null QName throws NullPointerException from getLocalPart.
        setEndpointAddress(portName.getLocalPart(), address);
    }

}
