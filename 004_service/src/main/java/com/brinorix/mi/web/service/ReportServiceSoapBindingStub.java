/*
 * The constructor records one bean mapping per class in four parallel lists, and the first
 * createCall on an instance registers them through its Call. Each remoteReportCall builds a fresh
 * Call from the endpoint, credentials, timeout and properties cached in the Stub base, invokes the
 * single operation description and casts or converts what comes back. The operation description is
 * built once per class load and shared by all instances, while the cached mappings belong to each
 * instance. Without an endpoint, remoteReportCall fails before contacting the server.
 */
package com.brinorix.mi.web.service;

/**
 * Axis rpc/encoded client stub of the report web service. It sends one ReportServiceRequest to
 * the remoteReportCall operation of the endpoint it was created for and returns the
 * ReportServiceResponse. The request, the response and every bean they carry are (de)serialized as
 * Axis beans under the namespace "ReportService"; arrays travel as SOAP-encoded arrays.
 */
public class ReportServiceSoapBindingStub extends org.apache.axis.client.Stub implements ReportServiceInterface {

	/** Namespace of the operation and of the bean types, as the locator's QNames use it. */
	public static final String NAMESPACE = "ReportService";

	/**
	 * The beans exchanged by the report service, each mapped to the type of the same simple name.
	 */
	static final Class[] BEAN_CLASSES = new Class[] {
			ReportServiceRequest.class, ReportServiceResponse.class, ReportFilter.class, DashboardFilter.class,
			ReportComment.class, ScheduleRecord.class, Condition.class, BreadCrumb.class, SeriesSelection.class,
			TimeAggregationSelection.class, ReportTabSelection.class, ReportPageSelection.class,
			TimeSliderSelection.class, SortableTableColumn.class, RelatedReports.class, RelatedReport.class,
			GISMap.class, GISShape.class, GISLayer.class, GISMapPoint.class, GMap.class, GMapPoint.class,
			GMapPolygon.class, ReportChart.class, ReportBinaryObject.class, ReportSchema.class, ReportRow.class };

	/**
	 * The four lists run in parallel: index i of each describes the same class, in BEAN_CLASSES
	 * order, so they must grow together.
	 */
	private java.util.Vector cachedSerClasses = new java.util.Vector();
	private java.util.Vector cachedSerQNames = new java.util.Vector();
	private java.util.Vector cachedSerFactories = new java.util.Vector();
	private java.util.Vector cachedDeserFactories = new java.util.Vector();

	/**
	 * Built once in the static block below and only read by remoteReportCall.
	 */
	static org.apache.axis.description.OperationDesc[] _operations;

	static {
		_operations = new org.apache.axis.description.OperationDesc[1];
		_initOperationDesc1();
	}

	private static void _initOperationDesc1() {
		org.apache.axis.description.OperationDesc oper;
		org.apache.axis.description.ParameterDesc param;
		oper = new org.apache.axis.description.OperationDesc();
		oper.setName("remoteReportCall");
		// The two false flags keep the parameter out of the SOAP header; it travels in the body as
		// the unqualified element in0.
		param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "in0"), org.apache.axis.description.ParameterDesc.IN,
				new javax.xml.namespace.QName(NAMESPACE, "ReportServiceRequest"), ReportServiceRequest.class, false, false);
		oper.addParameter(param);
		oper.setReturnType(new javax.xml.namespace.QName(NAMESPACE, "ReportServiceResponse"));
		oper.setReturnClass(ReportServiceResponse.class);
		oper.setReturnQName(new javax.xml.namespace.QName("", "remoteReportCallReturn"));
		oper.setStyle(org.apache.axis.constants.Style.RPC);
		oper.setUse(org.apache.axis.constants.Use.ENCODED);
		_operations[0] = oper;
	}

	/**
	 * Uses a default Service and sets no endpoint, so remoteReportCall throws NoEndPointException
	 * until one is given.
	 */
	public ReportServiceSoapBindingStub() throws org.apache.axis.AxisFault {
		this(null);
	}

	public ReportServiceSoapBindingStub(java.net.URL endpointURL, javax.xml.rpc.Service service) throws org.apache.axis.AxisFault {
		this(service);
		// Set after this(service), which must be the first statement, so the endpoint is not reset
		// by the other constructor.
		super.cachedEndpoint = endpointURL;
	}

	public ReportServiceSoapBindingStub(javax.xml.rpc.Service service) throws org.apache.axis.AxisFault {
		if (service == null) {
			super.service = new org.apache.axis.client.Service();
		} else {
			super.service = service;
		}
		((org.apache.axis.client.Service) super.service).setTypeMappingVersion("1.2");
		for (int i = 0; i < BEAN_CLASSES.length; i++) {
			Class cls = BEAN_CLASSES[i];
			String name = cls.getName();
			// The QName's local part is the simple class name, e.g.
			// com.brinorix.mi.web.service.ReportRow maps to ReportRow in namespace ReportService.
			cachedSerQNames.add(new javax.xml.namespace.QName(NAMESPACE, name.substring(name.lastIndexOf('.') + 1)));
			cachedSerClasses.add(cls);
			cachedSerFactories.add(org.apache.axis.encoding.ser.BeanSerializerFactory.class);
			cachedDeserFactories.add(org.apache.axis.encoding.ser.BeanDeserializerFactory.class);
		}
	}

	protected org.apache.axis.client.Call createCall() throws java.rmi.RemoteException {
		try {
			org.apache.axis.client.Call _call = super._createCall();
			// Session handling is only forced when it was explicitly set; otherwise the Call keeps
			// its own default.
			if (super.maintainSessionSet) {
				_call.setMaintainSession(super.maintainSession);
			}
			if (super.cachedUsername != null) {
				_call.setUsername(super.cachedUsername);
			}
			if (super.cachedPassword != null) {
				_call.setPassword(super.cachedPassword);
			}
			if (super.cachedEndpoint != null) {
				_call.setTargetEndpointAddress(super.cachedEndpoint);
			}
			if (super.cachedTimeout != null) {
				_call.setTimeout(super.cachedTimeout);
			}
			if (super.cachedPortName != null) {
				_call.setPortName(super.cachedPortName);
			}
			// Every cached property is copied onto each new Call, so properties set on the stub
			// apply to all later calls.
			java.util.Enumeration keys = super.cachedProperties.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				_call.setProperty(key, super.cachedProperties.get(key));
			}
			// The type mappings are registered with the service on the first call only.
			synchronized (this) {
				if (firstCall()) {
					_call.setEncodingStyle(org.apache.axis.Constants.URI_SOAP11_ENC);
					for (int i = 0; i < cachedSerFactories.size(); ++i) {
						Class cls = (Class) cachedSerClasses.get(i);
						javax.xml.namespace.QName qName = (javax.xml.namespace.QName) cachedSerQNames.get(i);
						Class sf = (Class) cachedSerFactories.get(i);
						Class df = (Class) cachedDeserFactories.get(i);
						_call.registerTypeMapping(cls, qName, sf, df, false);
					}
				}
			}
			return _call;
		} catch (Throwable _t) {
			throw new org.apache.axis.AxisFault("Failure trying to get the Call object", _t);
		}
	}

	public ReportServiceResponse remoteReportCall(ReportServiceRequest in0) throws java.rmi.RemoteException {
		if (super.cachedEndpoint == null) {
			throw new org.apache.axis.NoEndPointException();
		}
		org.apache.axis.client.Call _call = createCall();
		_call.setOperation(_operations[0]);
		// The SOAPAction header is sent, but with an empty value.
		_call.setUseSOAPAction(true);
		_call.setSOAPActionURI("");
		_call.setSOAPVersion(org.apache.axis.soap.SOAPConstants.SOAP11_CONSTANTS);
		_call.setOperationName(new javax.xml.namespace.QName(NAMESPACE, "remoteReportCall"));

		setRequestHeaders(_call);
		setAttachments(_call);
		Object _resp = _call.invoke(new Object[] { in0 });

		// A RemoteException handed back as the result rather than thrown is rethrown here, before
		// any attachment handling.
		if (_resp instanceof java.rmi.RemoteException) {
			throw (java.rmi.RemoteException) _resp;
		}
		extractAttachments(_call);
		try {
			// A null result passes the cast and is returned as null; any other type fails the cast
			// and falls through to JavaUtils.convert.
			return (ReportServiceResponse) _resp;
		} catch (Exception _exception) {
			return (ReportServiceResponse) org.apache.axis.utils.JavaUtils.convert(_resp, ReportServiceResponse.class);
		}
	}

}
