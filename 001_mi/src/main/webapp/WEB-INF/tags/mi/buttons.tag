<%@ tag body-content="empty" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ attribute name="actions" required="true" rtexprvalue="true" %>
<%@ attribute name="name" required="false" rtexprvalue="true" %>
<%@ include file="/WEB-INF/jspf/reflect.jspf" %>
<%
	/* One submit button per value, sent as the request parameter "action" (or name). */
	String n = name == null ? "action" : name;
	out.print("<div class=\"buttons\">");
	for (String a : colList(actions)) {
		out.print("<button type=\"submit\" name=\"" + esc(n) + "\" value=\"" + esc(a) + "\">" + esc(label(a)) + "</button> ");
	}
	out.print("</div>");
%>
