<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%-- The data source editor opened for a source (a new one or a stored one): the form is filled for
     the editor (connection settings with the stored parameters, access, the source's views,
     schemas), then the editor is shown. --%>
<%
	org.apache.struts.action.ActionErrors loadErrors = com.brinorix.mi.process.MIAdminProcess.loadDataSource(
			(com.brinorix.mi.web.form.MIForm) session.getAttribute("MIForm"), (com.brinorix.data.SessionBean) session.getAttribute("SessionData"));
	if (loadErrors != null) request.setAttribute(org.apache.struts.Globals.ERROR_KEY, loadErrors);
%>
<jsp:forward page="/jsp/MIDataSourceEditV71/success.jsp"/>
