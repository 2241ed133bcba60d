<%@ tag body-content="empty" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ attribute name="bean" required="true" rtexprvalue="true" type="java.lang.Object" %>
<%@ attribute name="path" required="true" rtexprvalue="true" %>
<%@ attribute name="var" required="false" rtexprvalue="false" %>
<%@ include file="/WEB-INF/jspf/reflect.jspf" %>
<%
	/* The (escaped) value of a nested property path of a bean; nothing for a missing property.
	   With var, the raw value is put in request scope under that name instead. */
	Object v = readProp(bean, path);
	if (var != null && var.length() > 0) {
		request.setAttribute(var, v);
	} else {
		out.print(esc(v));
	}
%>
