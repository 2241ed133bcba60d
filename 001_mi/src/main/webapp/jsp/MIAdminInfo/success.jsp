<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%@ page import="java.util.*, com.brinorix.util.LicenceControl, com.brinorix.servlet.hofStartup" %>
<c:set var="pageTitle" value="System information"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- System information (MIPreAdminInfo, MIAdminInfo): the server, the Java runtime, memory, the
     licence state, the JDBC drivers (context attribute com.brinorix.jdbcdrivers), the libraries in
     /WEB-INF/lib and the system properties; refresh, or download it all as XML (exportXml). --%>
<%
	Runtime rt = Runtime.getRuntime();
	Map<String, Object> info = new LinkedHashMap<String, Object>();
	info.put("Server", application.getServerInfo());
	info.put("Servlet API", application.getMajorVersion() + "." + application.getMinorVersion());
	info.put("Started", hofStartup.getBootTime());
	info.put("Java", System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")");
	info.put("Operating system", System.getProperty("os.name") + " " + System.getProperty("os.version") + " (" + System.getProperty("os.arch") + ")");
	info.put("Processors", Integer.valueOf(rt.availableProcessors()));
	info.put("Memory used (MB)", Long.valueOf((rt.totalMemory() - rt.freeMemory()) / (1024 * 1024)));
	info.put("Memory total (MB)", Long.valueOf(rt.totalMemory() / (1024 * 1024)));
	info.put("Memory maximum (MB)", Long.valueOf(rt.maxMemory() / (1024 * 1024)));
	LicenceControl lc = null;
	try {
		lc = LicenceControl.getInstance();
	} catch (Exception e) {
	}
	info.put("Licence valid", lc == null ? Boolean.FALSE : Boolean.valueOf(lc.isValid()));
	pageContext.setAttribute("info", info);
	Set libs = application.getResourcePaths("/WEB-INF/lib/");
	pageContext.setAttribute("libs", libs == null ? new TreeSet() : new TreeSet(libs));
	pageContext.setAttribute("props", new TreeMap(System.getProperties()));
%>
<mi:table items="${info}"/>
<mi:form action="/MIAdminInfo">
<mi:buttons actions="refresh,exportXml"/>
</mi:form>
<mi:any label="JDBC drivers" value="${applicationScope['com.brinorix.jdbcdrivers']}"/>
<mi:any label="Libraries" value="${libs}"/>
<mi:any label="System properties" value="${props}"/>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
