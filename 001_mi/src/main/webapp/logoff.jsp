<%@ page contentType="text/html; charset=UTF-8" %><%
	// ends the session of the user and shows the logon page
	session.invalidate();
	response.sendRedirect(request.getContextPath() + "/logon.jsp");
%>
