<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%@ page import="java.util.*, com.brinorix.util.LicenceControl" %>
<c:set var="pageTitle" value="Licence"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Licence maintenance (MIPreAdminLicence, MIAdminLicence): the state of the installed licence,
     the licence file uploaded for review (MIForm.resultMap), and upload, confirm, clear, cancel. --%>
<%
	LicenceControl lc = null;
	try {
		lc = LicenceControl.getInstance();
	} catch (Exception e) {
	}
	Map<String, Object> state = new LinkedHashMap<String, Object>();
	state.put("Valid", lc == null ? Boolean.FALSE : Boolean.valueOf(lc.isValid()));
	if (lc != null) {
		StringBuffer why = new StringBuffer();
		if (lc.getErrorCodes() != null) {
			for (Integer code : lc.getErrorCodes()) {
				why.append(why.length() > 0 ? ", " : "").append(LicenceControl.getErrorString(code));
			}
		}
		state.put("Problems", why.toString());
		if (lc.isValid()) {
			state.put("Days left", Long.valueOf(lc.getDaysLeft()));
			state.put("Named users", lc.getNamedUsers());
			state.put("Writers", lc.getWriters());
			state.put("Clients", Integer.valueOf(lc.getClients()));
		}
	}
	pageContext.setAttribute("state", state);
%>
<mi:table items="${state}"/>
<mi:form action="/MIAdminLicence" multipart="true">
<mi:any label="Licence file" value="${f.resultMap}"/>
<mi:field name="upload" label="Licence file" type="file"/>
<mi:buttons actions="upload,confirm,clear,cancel"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
