<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%
	/* The mobile start page (where the mobile AJAX actions send a browser that must log on):
	   the mobile entry, which asks for the logon when there is none. */
	response.sendRedirect(response.encodeRedirectURL(request.getContextPath() + "/MobileEntry.i4"));
%>
