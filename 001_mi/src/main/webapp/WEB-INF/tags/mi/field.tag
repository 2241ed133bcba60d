<%@ tag body-content="empty" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ attribute name="name" required="true" rtexprvalue="true" %>
<%@ attribute name="label" required="false" rtexprvalue="true" %>
<%@ attribute name="type" required="false" rtexprvalue="true" %>
<%@ attribute name="value" required="false" rtexprvalue="true" type="java.lang.Object" %>
<%@ attribute name="bean" required="false" rtexprvalue="true" type="java.lang.Object" %>
<%@ include file="/WEB-INF/jspf/reflect.jspf" %>
<%
	/* One labelled input. Its value is the given value, else the property "name" of bean (the
	   session form MIForm when no bean is given), else the request parameter of that name. */
	String t = type == null ? "text" : type;
	Object v = value;
	if (v == null && !"file".equals(t) && !"password".equals(t)) {
		Object b = bean != null ? bean : session.getAttribute("MIForm");
		if (b != null) v = readProp(b, name);
		if (v == null) v = request.getParameter(name);
	}
	String n = esc(name);
	String l = esc(label == null ? label(name) : label);
	if ("hidden".equals(t)) {
		out.print("<input type=\"hidden\" name=\"" + n + "\" value=\"" + esc(v) + "\"/>");
	} else {
		out.print("<div class=\"field\"><label for=\"" + n + "\">" + l + "</label> ");
		if ("textarea".equals(t)) {
			out.print("<textarea name=\"" + n + "\" id=\"" + n + "\" rows=\"8\" cols=\"80\">" + esc(v) + "</textarea>");
		} else if ("boolean".equals(t)) {
			boolean on = Boolean.TRUE.equals(v) || "true".equals(String.valueOf(v));
			out.print("<select name=\"" + n + "\" id=\"" + n + "\"><option value=\"true\"" + (on ? " selected=\"selected\"" : "")
					+ ">Yes</option><option value=\"false\"" + (on ? "" : " selected=\"selected\"") + ">No</option></select>");
		} else if ("file".equals(t) || "password".equals(t)) {
			out.print("<input type=\"" + t + "\" name=\"" + n + "\" id=\"" + n + "\"/>");
		} else {
			out.print("<input type=\"text\" name=\"" + n + "\" id=\"" + n + "\" value=\"" + esc(v) + "\"/>");
		}
		out.print("</div>");
	}
%>
