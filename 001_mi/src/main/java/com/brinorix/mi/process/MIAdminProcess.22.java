package com.brinorix.mi.process;
import com.brinorix.content.data.ContentManagementBean;
import com.brinorix.mi.interfaces.birt.BirtEngine;
import com.brinorix.mi.util.BirtEngineLoader;
import com.brinorix.pool.DBConnectionManager;
import com.brinorix.pool.DriverEntry;
import com.brinorix.pool.JDBCInfo;
import com.brinorix.process.BuildDataProcess;
import com.brinorix.servlet.SysSessionListener;
import com.brinorix.servlet.hofStartup;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.Crypto;
import com.brinorix.util.DateParser;
import com.brinorix.util.LicenceControl;
import com.brinorix.util.RequestListener;
import com.brinorix.util.UtilAddress;
import com.brinorix.util.UtilArray;
import com.brinorix.util.XMLUtil;
import com.brinorix.util.i4RequestRegistry;
import java.io.File;
import java.security.Provider;
import java.security.Security;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;
import javax.mail.Session;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspFactory;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * System Administration process
 */
public class MIAdminProcess
{
	private static final Logger logger = Logger.getLogger(MIAdminProcess.class.getName());

	private Map<Integer, ContentManagementBean> contentManagementBeans = null;

	/**
	 * Get system information data as XML
	 * 
	 * @return String
	 * @throws ActionErrorsException
	 */
	
	public static String createSysInfoXml(ServletContext context, HttpSession session, HttpServletRequest request) throws ActionErrorsException
	{
		// Builds the whole system report as one XML document. Sections wrapped in their own try
		// record failures as error elements, while any other Exception abandons the report.
		logger.debug("Entering createSysInfoXml()");

		// Info Item
		Node infoItem, systemInfo, systemProperties;

		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document d = db.newDocument();

			// The root info element
			Node root = d.createElement("info");

			// System information
			systemInfo = d.createElement("systeminfo");

			// ApplicationVersion
			String releaseTag = "7.2";

			// The value is compared against a substitution token. If the token was never replaced,
			// null is written instead of the token text.
			if ("%RELEASEVERSION%".equals(releaseTag))
			{
				releaseTag = null;
			}
			systemInfo.appendChild(createTextElement(d, "applicationversion", releaseTag));

			// Build Version
			String buildTag = "20160907";

			// Same token check as for the release tag: an unreplaced token becomes null.
			if ("CODE VERSION TAG".equals(buildTag))
			{
				buildTag = null;
			}
			systemInfo.appendChild(createTextElement(d, "build", buildTag));

			// JavaVersion
			systemInfo.appendChild(createTextElement(d, "javaversion", System.getProperty("java.version")));

			// OperatingSystem
			systemInfo.appendChild(createTextElement(d, "operatingsystem",
					System.getProperty("os.name") + " "
							+ System.getProperty("os.version") + " ("
							+ System.getProperty("os.arch") + ")"));

			// Add the entire system info to the document
			root.appendChild(systemInfo);

			// Get the System Properties from the JVM
			systemProperties = d.createElement("systemproperties");

			// Get System Properties
			Object[] keys = System.getProperties().keySet().toArray();

			UtilArray.sortArray(keys);

			for (Object key : keys)
			{
				infoItem = d.createElement("property");
				infoItem.appendChild(createTextElement(d, "key", (String) key));
				infoItem.appendChild(createTextElement(d, "value", System.getProperty((String) key)));
				systemProperties.appendChild(infoItem);
			}

			// Add the entire system properties to the document
			root.appendChild(systemProperties);

			// Security Providers
			Node securityProviders = d.createElement("securityproviders");

			// Any failure, including Errors, is recorded as an error element inside this section,
			// so the rest of the report is still built.
			try
			{
				Provider[] providers = Security.getProviders();

				if (providers != null)
				{
					for (int ii = 0; ii < providers.length; ii++)
					{
						infoItem = d.createElement("provider");
						infoItem.appendChild(createTextElement(d, "name", providers[ii].getName()));
						infoItem.appendChild(createTextElement(d, "class", providers[ii].getClass().getName()));
						infoItem.appendChild(createTextElement(d, "version", String.valueOf(providers[ii].getVersion())));
						infoItem.appendChild(createTextElement(d, "info", providers[ii].getInfo()));
						securityProviders.appendChild(infoItem);
					}
				}
			}
			catch (Throwable ex)
			{
				securityProviders.appendChild(createErrorElement(d, ex));
			}

			// Add the security providers
			root.appendChild(securityProviders);

			// JavaMail Providers
			Node jmProviders = d.createElement("javamailproviders");

			try
			{
				// getDefaultInstance returns the shared default JavaMail session. The empty
				// Properties only take effect if no default session exists yet.
				javax.mail.Provider[] providers = Session.getDefaultInstance(new Properties()).getProviders();

				if (providers != null)
				{
					for (javax.mail.Provider provider : providers)
					{
						infoItem = d.createElement("provider");

						// A provider whose type is neither STORE nor TRANSPORT gets no type
						// element, but its other fields are still written.
						if (provider.getType() == javax.mail.Provider.Type.STORE)
						{
							infoItem.appendChild(createTextElement(d, "type", "Store"));
						}
						else if (provider.getType() == javax.mail.Provider.Type.TRANSPORT)
						{
							infoItem.appendChild(createTextElement(d, "type", "Transport"));
						}

						infoItem.appendChild(createTextElement(d, "class", provider.getClassName()));
						infoItem.appendChild(createTextElement(d, "protocol", provider.getProtocol()));
						infoItem.appendChild(createTextElement(d, "vendor", provider.getVendor()));
						infoItem.appendChild(createTextElement(d, "version", provider.getVersion()));
						jmProviders.appendChild(infoItem);
					}
				}
			}
			catch (Throwable ex)
			{
				jmProviders.appendChild(createErrorElement(d, ex));
			}

			// Add the JavaMail providers
			root.appendChild(jmProviders);

			// Runtime Resources
			Node resources = d.createElement("systemresources");

			java.lang.Runtime runtime = java.lang.Runtime.getRuntime();
			long maxMemory = runtime.maxMemory();
			long allocatedMemory = runtime.totalMemory();
			long freeMemory = runtime.freeMemory();
			// Used memory is the heap currently allocated minus its free part. For example, a
			// total of 512 MB with 200 MB free gives 312 MB. maxMemory is the ceiling the heap may
			// grow to, not the current size.
			long usedMemory = allocatedMemory - freeMemory;

			resources.appendChild(createTextElement(d, "processors", String.valueOf(runtime.availableProcessors())));
			resources.appendChild(createTextElement(d, "maxmemory", String.valueOf(maxMemory)));
			resources.appendChild(createTextElement(d, "totalmemory", String.valueOf(allocatedMemory)));
			resources.appendChild(createTextElement(d, "freememory", String.valueOf(freeMemory)));
			resources.appendChild(createTextElement(d, "usedmemory", String.valueOf(usedMemory)));

			// Add the runtime resources
			root.appendChild(resources);

			// Application Server
			Node appServer = d.createElement("applicationserver");

			appServer.appendChild(createTextElement(d, "serverinfo", context.getServerInfo()));
			appServer.appendChild(createTextElement(d, "servletmajorversion", String.valueOf(context.getMajorVersion())));
			appServer.appendChild(createTextElement(d, "servletminorversion", String.valueOf(context.getMinorVersion())));
			appServer.appendChild(createTextElement(d, "jspapiversion", JspFactory.getDefaultFactory().getEngineInfo().getSpecificationVersion()));

			// Add the application server details
			root.appendChild(appServer);

			// Build Data
			Map buildData = null;

			// Build data is optional. On failure buildData stays null, and originalcodeversion and
			// schemaversion are written with null values.
			try
			{
				buildData = BuildDataProcess.getBuildData();
			}
			catch (Exception ex)
			{
				// No Code
			}

			// Application Details
			Node applicationDetails = d.createElement("applicationdetails");

			applicationDetails.appendChild(createTextElement(d, "release", releaseTag));

			String codeVersionTag = "20160907";

			// Same token check as for the build tag.
			if ("CODE VERSION TAG".equals(codeVersionTag))
			{
				codeVersionTag = null;
			}

			applicationDetails.appendChild(createTextElement(d, "codeversion", codeVersionTag));

			String originalCodeVersion = null;

			if (buildData != null)
			{
				originalCodeVersion = (String) buildData.get("CODEVERSION");
			}

			applicationDetails.appendChild(createTextElement(d, "originalcodeversion", originalCodeVersion));

			String schemaVersion = null;

			if (buildData != null)
			{
				schemaVersion = (String) buildData.get("SCHEMAVERSION");
			}

			applicationDetails.appendChild(createTextElement(d, "schemaversion", schemaVersion));

			try
			{
				applicationDetails.appendChild(createTextElement(d, "buildtype", LicenceControl.getVersion()));
			}
			catch (Throwable ex)
			{
				Node element = d.createElement("buildtype");

				element.appendChild(createErrorElement(d, ex));
				applicationDetails.appendChild(element);
			}

			applicationDetails.appendChild(createTextElement(d, "sessioncount", String.valueOf(SysSessionListener.getCurrentSessions())));
			// The servlet API gives this in seconds, and a negative value means the session never
			// times out.
			applicationDetails.appendChild(createTextElement(d, "sessiontimeout", String.valueOf(session.getMaxInactiveInterval())));
			applicationDetails.appendChild(createTextElement(d, "boottime", hofStartup.getBootTime()));

			java.util.Date now = new java.util.Date();
			String serverTime = now.toString();
			TimeZone tz = TimeZone.getDefault();

			if (tz != null)
			{
				serverTime = serverTime + " (" + tz.getID() + " ";

				// The offset is taken for the current instant, so daylight saving is included. For
				// example, -19800000 ms becomes "-", then 19800000 / 1000 / 60 = 330 minutes,
				// which is 5 h 30 min and prints as "-0530".
				int offset = tz.getOffset(System.currentTimeMillis());

				// Negate before dividing so that / and % work on a positive value. Java keeps the
				// sign of the dividend, so a negative offset would give negative hours and
				// minutes.
				if (offset < 0)
				{
					serverTime = serverTime + "-";
					offset = -offset;
				}
				else
				{
					serverTime = serverTime + "+";
				}

				offset = offset / 1000 / 60; // convert to minutes from
				// milliseconds
				int oMins = offset % 60;
				int oHours = offset / 60;

				// Hours and minutes are zero-padded to two digits each, giving ±HHMM. Hours of 10
				// or more are printed as they are.
				if (oHours < 10)
				{
					serverTime = serverTime + "0";
				}

				serverTime = serverTime + oHours;

				if (oMins < 10)
				{
					serverTime = serverTime + "0";
				}

				serverTime = serverTime + oMins;
				serverTime = serverTime + ")";
			}

			applicationDetails.appendChild(createTextElement(d, "servertime", serverTime));
			// Taken from the same Date as the text above, so both describe the same instant.
			applicationDetails.appendChild(createTextElement(d, "servertimemillis", String.valueOf(now.getTime())));

			String requestListenerStatus = "Initialised";
			boolean requestListenerLoaded = false;

			try
			{
				// The class is looked up first so that a failure to load it, including errors such
				// as NoClassDefFoundError, is caught here. RequestListener is referenced directly
				// only once this has succeeded.
				Class.forName("com.brinorix.util.RequestListener");
				requestListenerLoaded = true;
			}
			catch (Throwable t)
			{
				// Ignore
			}

			if (requestListenerLoaded)
			{
				if (RequestListener.isInitialised())
				{
					requestListenerStatus = "Initialised";
				}
				else
				{
					requestListenerStatus = "Not initialised";
				}
			}
			else
			{
				requestListenerStatus = "Not available";
			}

			applicationDetails.appendChild(createTextElement(d, "requestlistener", requestListenerStatus));

			// The request count is added only when the listener both loaded and reports itself
			// initialised. isInitialised is called again here rather than reusing the earlier
			// result.
			if (requestListenerLoaded && RequestListener.isInitialised())
			{
				applicationDetails.appendChild(createTextElement(d, "requestcount", String.valueOf(i4RequestRegistry.getInstance().getRequestCount())));
			}

			try
			{
				// Database Type
				JDBCInfo ji = DBConnectionManager.getInstance().getJDBCInfo(null);
				String dbVersion = ji.getJdbcProductName();

				if (ji.getJdbcProductVersion() != null)
				{
					dbVersion = dbVersion + " " + ji.getJdbcProductVersion();
				}

				applicationDetails.appendChild(createTextElement(d, "configdatabase", dbVersion));
			}
			catch (Throwable ex)
			{
				Node element = d.createElement("configdatabase");

				element.appendChild(createErrorElement(d, ex));
				applicationDetails.appendChild(element);
			}

			// Encryption
			try
			{
				Crypto crypto = new Crypto();
				String testString = "TEST";

				// Only whether these calls throw decides the outcome. The values they return are
				// discarded and never compared, and reaching the next append is what reports "ok".
				Crypto.oneWayHash64(crypto.decryptStringUTF8(crypto.encryptStringUTF8(testString)));

				testString = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
				Crypto.decryptFromString(testString, Crypto.encryptToString(testString, "TEST"));

				applicationDetails.appendChild(createTextElement(d, "encryption", "ok"));
			}
			catch (Throwable ex)
			{
				Node element = d.createElement("encryption");

				element.appendChild(createErrorElement(d, ex));
				applicationDetails.appendChild(element);
			}

			// BIRT
			BirtEngine engine = null;

			try
			{
				// A loader failure is treated exactly like a null engine and is reported as "Not
				// available".
				engine = BirtEngineLoader.getBirtEngine();
			}
			catch (Throwable ex)
			{
				// No Code
			}

			String birtStatus = "Available";

			if (engine == null)
			{
				birtStatus = "Not available";
			}

			applicationDetails.appendChild(createTextElement(d, "birtengine", birtStatus));

			if (engine != null)
			{
				// Engine details are written only when an engine was obtained.
				applicationDetails.appendChild(createTextElement(d, "homepath", engine.getConfigurationOption("BirtHomePath")));
				applicationDetails.appendChild(createTextElement(d, "adapterversion", engine.getAdapterVersion()));
				applicationDetails.appendChild(createTextElement(d, "reportdesignversion", engine.getMaxReportVersion()));
			}

			// Add the application details
			root.appendChild(applicationDetails);

			// Locale
			Node localeInfo = d.createElement("localeinfo");

			Node locale = d.createElement("defaultlocale");

			locale.appendChild(createTextElement(d, "id", Locale.getDefault().toString()));
			locale.appendChild(createTextElement(d, "language", Locale.getDefault().getLanguage()));
			localeInfo.appendChild(locale);

			locale = d.createElement("requestlocale");

			// A request with no locale gets a bare "null" text node instead of id and language
			// children. Readers of this XML must handle both shapes.
			if (request.getLocale() == null)
			{
				locale.appendChild(d.createTextNode("null"));
			}
			else
			{
				locale.appendChild(createTextElement(d, "id", request.getLocale().toString()));
				locale.appendChild(createTextElement(d, "language", request.getLocale().getLanguage()));
			}

			localeInfo.appendChild(locale);

			// Add the locale information
			root.appendChild(localeInfo);

			// Available Locales list
			Node locales = d.createElement("locales");
			Locale[] sLocales = Locale.getAvailableLocales();

			// Locales are ordered by their id, ignoring case.
			UtilArray.sortArray(sLocales, new Comparator<Locale>()
			{
				/**
				 * {@inheritDoc}
				 */
				@Override
				public int compare(Locale o1, Locale o2)
				{
					return o1.toString().compareToIgnoreCase(o2.toString());
				}
			});

			for (int ii = 0; ii < sLocales.length; ii++)
			{
				locale = d.createElement("locale");

				locale.appendChild(createTextElement(d, "id", sLocales[ii].toString()));
				locale.appendChild(createTextElement(d, "language", sLocales[ii].getLanguage()));

				locales.appendChild(locale);
			}

			// Add the locale list
			root.appendChild(locales);

			// Licence Details
			LicenceControl lc = null;

			Node licence = d.createElement("licencedetails");

			try
			{
				// If the instance cannot be obtained, only an error element is recorded and every
				// licence child below is skipped.
				lc = LicenceControl.getInstance();
			}
			catch (Throwable ex)
			{
				licence.appendChild(createErrorElement(d, ex));
			}

			if (lc != null)
			{
				try
				{
					Node validNode = createTextElement(d, "valid", String.valueOf(lc.isValid()));

					licence.appendChild(validNode);
				}
				catch (Throwable ex)
				{
					Node element = d.createElement("valid");

					element.appendChild(createErrorElement(d, ex));
					licence.appendChild(element);
				}

				try
				{
					// Reasons are listed only for an invalid licence. Any failure here is
					// swallowed with no error element, so the reason list can be silently empty.
					if (lc.isValid() == false)
					{
						ArrayList<Integer> errorCodes = (ArrayList<Integer>) lc.getErrorCodes();

						for (Integer eCode : errorCodes)
						{
							licence.appendChild(createTextElement(d, "reason", LicenceControl.getErrorString(eCode)));
						}
					}
				}
				catch (Throwable ex)
				{
					// No Code
				}

				try
				{
					licence.appendChild(createTextElement(d, "licencee", lc.getFeature("Licensee")));
				}
				catch (Throwable ex)
				{
					Node element = d.createElement("licencee");

					element.appendChild(createErrorElement(d, ex));
					licence.appendChild(element);
				}

				Element serverNameElement = d.createElement("servername");

				try
				{
					serverNameElement.appendChild(createTextElement(d, "licence", lc.getFeature("ServerName")));
				}
				catch (Throwable ex)
				{
					Node element = d.createElement("licence");

					element.appendChild(createErrorElement(d, ex));
					serverNameElement.appendChild(element);
				}

				Node current = d.createElement("current");
				// Every local host name is listed next to the licensed server name so the two can
				// be compared.
				ArrayList<String> addresses = UtilAddress.getAllLocalHostNames(true);

				for (int ii = 0; ii < addresses.size(); ii++)
				{
					current.appendChild(createTextElement(d, "address", (String) addresses.get(ii)));
				}

				serverNameElement.appendChild(current);
				licence.appendChild(serverNameElement);

				Element licenceType = d.createElement("licencedtype");

				try
				{
					licenceType.appendChild(createTextElement(d, "licence", lc.getFeature("LicenseType")));
				}
				catch (Throwable ex)
				{
					Node element = d.createElement("licence");

					element.appendChild(createErrorElement(d, ex));
					licenceType.appendChild(element);
				}

				// Unlike the buildtype lookup in applicationdetails, this call has no guard of its
				// own. A throw here goes to the outer catch rather than into an error element.
				String buildType = LicenceControl.getVersion();

				// The FULLVERSION build type is shown with a suffix, because the report labels
				// that value as possibly a development build.
				if ("FULLVERSION".equals(buildType))
				{
					buildType = buildType + " (or DEVELOPMENT)";
				}

				licenceType.appendChild(createTextElement(d, "current", buildType));
				licence.appendChild(licenceType);

				// Licence dates are formatted as yyyy-MM-dd so they line up with the "current"
				// date, which java.sql.Date.toString also renders as yyyy-mm-dd. Licence features
				// are parsed with Locale.ENGLISH whatever the server locale is.
				SimpleDateFormat dateFormate = new SimpleDateFormat("yyyy-MM-dd");

				Element issueDate = d.createElement("issuedate");

				try
				{
					issueDate.appendChild(createTextElement(d, "licence", dateFormate.format(DateParser.toUtilDate(lc.getFeature("IssueDate"), Locale.ENGLISH))));
				}
				catch (Throwable ex)
				{
					Node element = d.createElement("licence");

					element.appendChild(createErrorElement(d, ex));
					issueDate.appendChild(element);
				}

				issueDate.appendChild(createTextElement(d, "current", new java.sql.Date(System.currentTimeMillis()).toString()));
				licence.appendChild(issueDate);

				Element expirationDate = d.createElement("expirationdate");

				try
				{
					expirationDate.appendChild(createTextElement(d, "licence", dateFormate.format(DateParser.toUtilDate(lc.getFeature("Expiration"),
							Locale.ENGLISH))));
				}
				catch (Throwable ex)
				{
					Node element = d.createElement("licence");

					element.appendChild(createErrorElement(d, ex));
					expirationDate.appendChild(element);
				}

				try
				{
					expirationDate.appendChild(createTextElement(d, "current", lc.getDaysLeft() + " Days Left"));
				}
				catch (Throwable ex)
				{
					Node element = d.createElement("current");

					element.appendChild(createErrorElement(d, ex));
					expirationDate.appendChild(element);
				}

				licence.appendChild(expirationDate);

				Element dataSources = d.createElement("datasources");

				try
				{
					dataSources.appendChild(createTextElement(d, "licence", lc.getFeature("DataSources")));
				}
				catch (Throwable ex)
				{
					Node element = d.createElement("licence");

					element.appendChild(createErrorElement(d, ex));
					dataSources.appendChild(element);
				}

				try
				{
					dataSources.appendChild(createTextElement(d, "current", String.valueOf(lc.getDataSources())));
				}
				catch (Throwable ex)
				{
					Node element = d.createElement("current");

					element.appendChild(createErrorElement(d, ex));
					dataSources.appendChild(element);
				}

				licence.appendChild(dataSources);

				Element clientDataSources = d.createElement("clientdatasources");

				try
				{
					clientDataSources.appendChild(createTextElement(d, "licence", lc.getFeature("ClientDataSources")));
				}
				catch (Throwable ex)
				{
					Node element = d.createElement("licence");

					element.appendChild(createErrorElement(d, ex));
					clientDataSources.appendChild(element);
				}

				try
				{
					clientDataSources.appendChild(createTextElement(d, "current", String.valueOf(lc.getClientDataSources())));
				}
				catch (Throwable ex)
				{
					Node element = d.createElement("current");

					element.appendChild(createErrorElement(d, ex));
					clientDataSources.appendChild(element);
				}

				licence.appendChild(clientDataSources);

				Element consumers = d.createElement("consumers");

				try
				{
					// Shows the licence feature with getLicenceConsumers in parentheses.
					consumers.appendChild(createTextElement(d, "licence", lc.getFeature("Consumers") + " (" + lc.getLicenceConsumers() + ")"));
				}
				catch (Throwable ex)
				{
					Node element = d.createElement("licence");

					element.appendChild(createErrorElement(d, ex));
					consumers.appendChild(element);
				}

				try
				{
					consumers.appendChild(createTextElement(d, "current", String.valueOf(lc.getConsumers())));
				}
				catch (Throwable ex)
				{
					Node element = d.createElement("current");

					element.appendChild(createErrorElement(d, ex));
					consumers.appendChild(element);
				}

				licence.appendChild(consumers);

				Element writers = d.createElement("writers");

				try
				{
					writers.appendChild(createTextElement(d, "licence", lc.getFeature("Writers")));
				}
				catch (Throwable ex)
				{
					Node element = d.createElement("licence");

					element.appendChild(createErrorElement(d, ex));
					writers.appendChild(element);
				}

				try
				{
					writers.appendChild(createTextElement(d, "current", String.valueOf(lc.getWriters())));
				}
				catch (Throwable ex)
				{
					Node element = d.createElement("current");

					element.appendChild(createErrorElement(d, ex));
					writers.appendChild(element);
				}

				licence.appendChild(writers);

				Element dashboards = d.createElement("dashboards");

				try
				{
					dashboards.appendChild(createTextElement(d, "licence", lc.getFeature("Dashboard")));
				}
				catch (Throwable ex)
				{
					Node element = d.createElement("licence");

					element.appendChild(createErrorElement(d, ex));
					dashboards.appendChild(element);
				}

				try
				{
					dashboards.appendChild(createTextElement(d, "current", String.valueOf(lc.getDashBoards())));
				}
				catch (Throwable ex)
				{
					Node element = d.createElement("current");

					element.appendChild(createErrorElement(d, ex));
					dashboards.appendChild(element);
				}

				licence.appendChild(dashboards);

				Element multicast = d.createElement("multicast");

				try
				{
					multicast.appendChild(createTextElement(d, "licence", lc.getFeature("MultiCast")));
				}
				catch (Throwable ex)
				{
					Node element = d.createElement("licence");

					element.appendChild(createErrorElement(d, ex));
					multicast.appendChild(element);
				}

				try
				{
					// Produces text such as "3 (Enabled)" or "0 (Disabled)".
					String multicastState = lc.getMulticasts() + " (";

					if (lc.hasMulticasts() == true)
					{
						multicastState = multicastState + "Enabled";
					}
					else
					{
						multicastState = multicastState + "Disabled";
					}

					multicastState = multicastState + ")";
					multicast.appendChild(createTextElement(d, "current", multicastState));
				}
				catch (Throwable ex)
				{
					Node element = d.createElement("current");

					element.appendChild(createErrorElement(d, ex));
					multicast.appendChild(element);
				}

				licence.appendChild(multicast);

				Element clients = d.createElement("clients");

				try
				{
					clients.appendChild(createTextElement(d, "licence", lc.getFeature("Clients")));
				}
				catch (Throwable ex)
				{
					Node element = d.createElement("licence");

					element.appendChild(createErrorElement(d, ex));
					clients.appendChild(element);
				}

				try
				{
					clients.appendChild(createTextElement(d, "current", String.valueOf(lc.getClients())));
				}
				catch (Throwable ex)
				{
					Node element = d.createElement("current");

					element.appendChild(createErrorElement(d, ex));
					clients.appendChild(element);
				}

				licence.appendChild(clients);

				Element concurrentMode = d.createElement("concurrentusermode");

				try
				{
					concurrentMode.appendChild(createTextElement(d, "licence", lc.getFeature("ConcurrentMode")));
				}
				catch (Throwable ex)
				{
					Node element = d.createElement("licence");

					element.appendChild(createErrorElement(d, ex));
					concurrentMode.appendChild(element);
				}

				licence.appendChild(concurrentMode);

				Element restrictedFunctions = d.createElement("restrictedfunctions");

				try
				{
					ArrayList<String> autoDisable = (ArrayList<String>) lc.getDisabledFunctions();

					for (String disable : autoDisable)
					{
						restrictedFunctions.appendChild(createTextElement(d, "function", disable));
					}
				}
				catch (Throwable ex)
				{
					restrictedFunctions.appendChild(createErrorElement(d, ex));
				}

				licence.appendChild(restrictedFunctions);
			}

			// Add the licence details
			root.appendChild(licence);

			// JDBC drivers
			Node jdbcDrivers = d.createElement("jdbcdrivers");

			// If the attribute is absent, the jdbcdrivers element is written empty.
			Map<String, DriverEntry> drivers = (Map<String, DriverEntry>) context.getAttribute("com.brinorix.jdbcdrivers");

			if (drivers != null)
			{
				infoItem = null;

				Collection<DriverEntry> drivers2 = drivers.values();
				Iterator<DriverEntry> drivers2Iter = drivers2.iterator();

				while (drivers2Iter.hasNext())
				{
					DriverEntry entry = drivers2Iter.next();

					infoItem = d.createElement("driver");
					infoItem.appendChild(createTextElement(d, "classname", entry.getName()));

					if (entry.getGroupUUID() == null)
					{
						// This Class.forName has no inner try. A listed driver whose class cannot
						// be loaded throws to the outer catch, and the whole report fails. Only
						// entries with a null group UUID get a jar location.
						infoItem.appendChild(createTextElement(d, "jarfile", getClassLocation(Class.forName(entry.getName()))));
					}

					jdbcDrivers.appendChild(infoItem);
				}
			}

			// Add all the JDBC drivers
			root.appendChild(jdbcDrivers);

			// Add the system paths
			Node systemPath = d.createElement("systempath");
			String libPath = System.getProperty("java.library.path");
			// StringTokenizer skips empty tokens, so repeated separators produce no empty path
			// elements.
			StringTokenizer stz = new StringTokenizer(libPath, File.pathSeparator);

			while (stz.hasMoreTokens())
			{
				String element = stz.nextToken();

				systemPath.appendChild(createTextElement(d, "pathelement", element));
			}

			root.appendChild(systemPath);

			// Add the JSP class path
			Node jspClassPath = d.createElement("jspclasspath");

			// This attribute is specific to Tomcat. On other containers it is null and
			// jspclasspath is left empty.
			String classPath = (String) context.getAttribute("org.apache.catalina.jsp_classpath");

			if (classPath != null)
			{
				stz = new StringTokenizer(classPath, File.pathSeparator);

				while (stz.hasMoreTokens())
				{
					String element = stz.nextToken();

					jspClassPath.appendChild(createTextElement(d, "pathelement", element));
				}
			}

			root.appendChild(jspClassPath);

			// Add Libraries
			Node libraries = d.createElement("libraries");
			int ii;
			String libLocation = "/WEB-INF/lib/";
			String libResources[] = (String[]) context.getResourcePaths(libLocation).toArray(new String[0]);

			// Sort the list so it is ordered alphabetically
			UtilArray.sortArray(libResources, new Comparator<String>()
			{
				/**
				 * {@inheritDoc}
				 */
				@Override
				public int compare(String s1, String s2)
				{
					return s1.compareToIgnoreCase(s2);
				}
			});

			// This is used to strip the directory prefix, for example "/WEB-INF/lib/foo.jar" minus
			// 13 characters gives "foo.jar".
			int libLength = libLocation.length();

			for (ii = 0; ii < libResources.length; ii++)
			{
				String resName = libResources[ii];

				// The match is case-insensitive, so ".jar" and ".JAR" both qualify. Subdirectory
				// entries and other files are skipped.
				if (resName.toUpperCase().endsWith(".JAR"))
				{
					Node library = d.createElement("lib");

					library.appendChild(createTextElement(d, "path", resName.substring(libLength)));
					library.appendChild(createTextElement(d, "version", getLibraryVersion(context, resName)));

					libraries.appendChild(library);
				}
			}

			// Add the libraries
			root.appendChild(libraries);

			// The root is attached only after every section has been built, so no partial document
			// is ever serialised.
			d.appendChild(root);
			d.setXmlStandalone(true);
			logger.debug("createSysInfoXml() completed successfully");

			return (XMLUtil.serialiseDocument(d));
		}
		catch (Exception ex)
		{
			// Only Exceptions are converted into an ActionErrorsException under the global message
			// key. Errors escaping the section guards propagate unchanged.
			logger.error("Error: " + ex);
			ex.printStackTrace();

			ActionErrorsException ae = new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process"), ex);

			throw ae;
		}
	}
}
