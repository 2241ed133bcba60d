<%@ tag body-content="empty" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ attribute name="bean" required="true" rtexprvalue="true" type="java.lang.Object" %>
<%@ attribute name="cols" required="false" rtexprvalue="true" %>
<%@ attribute name="max" required="false" rtexprvalue="true" type="java.lang.Integer" %>
<%@ include file="/WEB-INF/jspf/reflect.jspf" %>
<%
	/* The simple properties of one bean (or the named ones), as label/value rows. */
	if (bean != null) {
		java.util.List<String> columns = colList(cols);
		if (columns.isEmpty()) {
			if (isSimpleType(bean.getClass())) {
				out.print("<span class=\"value\">" + esc(bean) + "</span>");
			} else {
				columns = simpleProps(bean, max == null ? 12 : max.intValue(), false);
			}
		}
		if (!columns.isEmpty()) {
			out.print("<table class=\"props\">");
			for (String c : columns) {
				out.print("<tr><th>" + esc(label(c)) + "</th><td>" + esc(readProp(bean, c)) + "</td></tr>");
			}
			out.print("</table>");
		}
	}
%>
