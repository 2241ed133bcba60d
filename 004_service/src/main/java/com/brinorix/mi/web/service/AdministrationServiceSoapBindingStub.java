/*
 * Each public method passes an OperationDesc and an argument array to invoke, which builds a Call
 * through createCall, sends it and returns the decoded response bean. The three OperationDesc
 * entries are built once, in a static block, and shared by every stub. Each stub instance lists
 * its bean type mappings in its constructor, and createCall registers them with the Axis service
 * on the stub's first call. An endpoint must be set before any operation runs, or invoke throws
 * NoEndPointException.
 */
package com.brinorix.mi.web.service;

/**
 * Axis rpc/encoded client stub of the administration web service. remoteAdministrationCall sends an
 * AdministrationServiceRequest and returns the AdministrationServiceResponse; the two
 * addColumnToViews operations send their arguments as simple types. The beans are (de)serialized as
 * Axis beans under the namespace "AdministrationService"; arrays travel as SOAP-encoded arrays.
 */
public class AdministrationServiceSoapBindingStub extends org.apache.axis.client.Stub implements AdministrationServiceInterface {

	/** Namespace of the operation and of the bean types, as the locator's QNames use it. */
	public static final String NAMESPACE = "AdministrationService";

	/**
	 * The beans exchanged by the administration service, each mapped to the type of the same simple
	 * name.
	 */
	static final Class[] BEAN_CLASSES = new Class[] {
			AdministrationServiceRequest.class, AdministrationServiceResponse.class, AdministrationPerson.class,
			AdministrationGroup.class, AdministrationGroupMember.class, AdministrationRole.class,
			AdministrationFunction.class, AdministrationClientOrg.class, AdministrationReport.class,
			AdministrationReportGroup.class, ParentReportGroup.class, ParentDashboard.class, PersonFavourite.class,
			ContentResource.class, ImportOption.class, ImportIssue.class, ImportIssueElement.class, ReportRow.class,
			ReportBinaryObject.class };

	/**
	 * Four parallel lists, filled together in the constructor: entry i of each gives the class,
	 * QName, serializer factory and deserializer factory for BEAN_CLASSES[i], and createCall reads
	 * them back by the same index.
	 */
	private java.util.Vector cachedSerClasses = new java.util.Vector();
	private java.util.Vector cachedSerQNames = new java.util.Vector();
	private java.util.Vector cachedSerFactories = new java.util.Vector();
	private java.util.Vector cachedDeserFactories = new java.util.Vector();

	/**
	 * Slot 0 is remoteAdministrationCall, slot 1 addColumnToViews with an Integer source id, and
	 * slot 2 the same operation with a String source code.
	 */
	static org.apache.axis.description.OperationDesc[] _operations;

	private static final javax.xml.namespace.QName XSD_STRING = new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string");
	private static final javax.xml.namespace.QName XSD_INT = new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "int");

	static {
		// Sized for three operations; a new one needs a larger array and a slot set in
		// _initOperationDesc1.
		_operations = new org.apache.axis.description.OperationDesc[3];
		_initOperationDesc1();
	}

	private static void _initOperationDesc1() {
		org.apache.axis.description.OperationDesc oper;
		oper = new org.apache.axis.description.OperationDesc();
		oper.setName("remoteAdministrationCall");
		// The one parameter is in0, in no namespace, typed as the request bean; the two false
		// flags mean it is not sent in a SOAP header.
		oper.addParameter(new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "in0"), org.apache.axis.description.ParameterDesc.IN,
				new javax.xml.namespace.QName(NAMESPACE, "AdministrationServiceRequest"), AdministrationServiceRequest.class, false, false));
		setReturn(oper, "remoteAdministrationCallReturn");
		_operations[0] = oper;

		oper = new org.apache.axis.description.OperationDesc();
		// Both overloads share this name; the stub tells them apart only by which OperationDesc
		// each public method passes to invoke.
		oper.setName("addColumnToViews");
		addColumnParameters(oper, XSD_INT, Integer.class);
		setReturn(oper, "addColumnToViewsReturn");
		_operations[1] = oper;

		oper = new org.apache.axis.description.OperationDesc();
		oper.setName("addColumnToViews");
		addColumnParameters(oper, XSD_STRING, String.class);
		setReturn(oper, "addColumnToViewsReturn");
		_operations[2] = oper;
	}

	/**
	 * The six parameters of addColumnToViews: user name, password, the source (as sourceType),
	 * column name, column type and column default.
	 */
	private static void addColumnParameters(org.apache.axis.description.OperationDesc oper, javax.xml.namespace.QName sourceType, Class sourceClass) {
		for (int i = 0; i < 6; i++) {
			// Only the third parameter, in2, takes the source type, and the rest are xsd:string;
			// with XSD_INT and Integer.class the loop yields in0 to in5 typed string, string, int,
			// string, string, string.
			javax.xml.namespace.QName type = (i == 2) ? sourceType : XSD_STRING;
			Class cls = (i == 2) ? sourceClass : String.class;
			oper.addParameter(new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "in" + i), org.apache.axis.description.ParameterDesc.IN,
					type, cls, false, false));
		}
	}

	private static void setReturn(org.apache.axis.description.OperationDesc oper, String returnName) {
		oper.setReturnType(new javax.xml.namespace.QName(NAMESPACE, "AdministrationServiceResponse"));
		oper.setReturnClass(AdministrationServiceResponse.class);
		oper.setReturnQName(new javax.xml.namespace.QName("", returnName));
		oper.setStyle(org.apache.axis.constants.Style.RPC);
		oper.setUse(org.apache.axis.constants.Use.ENCODED);
	}

	public AdministrationServiceSoapBindingStub() throws org.apache.axis.AxisFault {
		this(null);
	}

	public AdministrationServiceSoapBindingStub(java.net.URL endpointURL, javax.xml.rpc.Service service) throws org.apache.axis.AxisFault {
		this(service);
		// Set after the service is chosen; invoke refuses to run while this is null.
		super.cachedEndpoint = endpointURL;
	}

	public AdministrationServiceSoapBindingStub(javax.xml.rpc.Service service) throws org.apache.axis.AxisFault {
		if (service == null) {
			// With no service given, a plain Axis Service is made so calls can still be built.
			super.service = new org.apache.axis.client.Service();
		} else {
			super.service = service;
		}
		((org.apache.axis.client.Service) super.service).setTypeMappingVersion("1.2");
		for (int i = 0; i < BEAN_CLASSES.length; i++) {
			Class cls = BEAN_CLASSES[i];
			String name = cls.getName();
			// The QName's local part is the simple class name: for
			// com.brinorix.mi.web.service.ContentResource the last dot is found and the text after
			// it, ContentResource, is kept.
			cachedSerQNames.add(new javax.xml.namespace.QName(NAMESPACE, name.substring(name.lastIndexOf('.') + 1)));
			cachedSerClasses.add(cls);
			cachedSerFactories.add(org.apache.axis.encoding.ser.BeanSerializerFactory.class);
			cachedDeserFactories.add(org.apache.axis.encoding.ser.BeanDeserializerFactory.class);
		}
	}

	protected org.apache.axis.client.Call createCall() throws java.rmi.RemoteException {
		try {
			org.apache.axis.client.Call _call = super._createCall();
			// Session keeping is copied only when it was set on the stub; otherwise the Call keeps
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
			// Each property cached on the stub is copied onto every new Call.
			java.util.Enumeration keys = super.cachedProperties.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				_call.setProperty(key, super.cachedProperties.get(key));
			}
			// The type mappings are registered with the service on the first call only.
			synchronized (this) {
				// The lock serializes the firstCall check, so only one thread registers the
				// mappings.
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
			// Any failure while building the call, checked or not, leaves as an AxisFault, which
			// is a RemoteException.
			throw new org.apache.axis.AxisFault("Failure trying to get the Call object", _t);
		}
	}

	public AdministrationServiceResponse remoteAdministrationCall(AdministrationServiceRequest in0) throws java.rmi.RemoteException {
		return invoke(_operations[0], new Object[] { in0 });
	}

	public AdministrationServiceResponse addColumnToViews(String in0, String in1, Integer in2, String in3, String in4, String in5) throws java.rmi.RemoteException {
		return invoke(_operations[1], new Object[] { in0, in1, in2, in3, in4, in5 });
	}

	public AdministrationServiceResponse addColumnToViews(String in0, String in1, String in2, String in3, String in4, String in5) throws java.rmi.RemoteException {
		return invoke(_operations[2], new Object[] { in0, in1, in2, in3, in4, in5 });
	}

	private AdministrationServiceResponse invoke(org.apache.axis.description.OperationDesc operation, Object[] arguments) throws java.rmi.RemoteException {
		if (super.cachedEndpoint == null) {
			throw new org.apache.axis.NoEndPointException();
		}
		org.apache.axis.client.Call _call = createCall();
		_call.setOperation(operation);
		_call.setUseSOAPAction(true);
		_call.setSOAPActionURI("");
		_call.setSOAPVersion(org.apache.axis.soap.SOAPConstants.SOAP11_CONSTANTS);
		_call.setOperationName(new javax.xml.namespace.QName(NAMESPACE, operation.getName()));

		setRequestHeaders(_call);
		setAttachments(_call);
		// The arguments must follow parameter order, in0 first, to line up with the OperationDesc.
		Object _resp = _call.invoke(arguments);

		// A RemoteException returned as the result, not thrown, is rethrown before any attachment
		// is read.
		if (_resp instanceof java.rmi.RemoteException) {
			throw (java.rmi.RemoteException) _resp;
		}
		extractAttachments(_call);
		try {
			// When the decoded object is not the response bean, the ClassCastException is caught
			// and JavaUtils.convert tries to turn it into one.
			return (AdministrationServiceResponse) _resp;
		} catch (Exception _exception) {
			return (AdministrationServiceResponse) org.apache.axis.utils.JavaUtils.convert(_resp, AdministrationServiceResponse.class);
		}
	}

}
