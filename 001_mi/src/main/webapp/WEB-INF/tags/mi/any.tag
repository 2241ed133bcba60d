<%@ tag body-content="empty" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ attribute name="value" required="true" rtexprvalue="true" type="java.lang.Object" %>
<%@ attribute name="label" required="true" rtexprvalue="true" %>
<%@ attribute name="chk" required="false" rtexprvalue="true" %>
<%@ attribute name="cols" required="false" rtexprvalue="true" %>
<%@ taglib tagdir="/WEB-INF/tags/mi" prefix="mi" %>
<%@ include file="/WEB-INF/jspf/reflect.jspf" %>
<%
	/* One value of the form or the request, shown as its kind asks: a list as a table, a bean as
	   its properties, anything else as a labelled line. Nothing is shown for no value. */
	String kind = value == null ? "none" : isListType(value) ? "list" : isSimpleType(value.getClass()) ? "text" : "bean";
	jspContext.setAttribute("kind", kind);
	if ("text".equals(kind)) {
		out.print("<div class=\"field\"><label>" + esc(label) + "</label> " + esc(value) + "</div>");
	} else if (!"none".equals(kind)) {
		out.print("<h3>" + esc(label) + "</h3>");
	}
%>
<% if ("list".equals(kind)) { %><mi:table items="${value}" chk="${chk}" cols="${cols}"/><% } %>
<% if ("bean".equals(kind)) { %><mi:props bean="${value}" cols="${cols}"/><% } %>
