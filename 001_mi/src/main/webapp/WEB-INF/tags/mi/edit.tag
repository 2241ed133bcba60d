<%@ tag body-content="empty" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ attribute name="bean" required="true" rtexprvalue="true" type="java.lang.Object" %>
<%@ attribute name="prefix" required="true" rtexprvalue="true" %>
<%@ attribute name="cols" required="false" rtexprvalue="true" %>
<%@ attribute name="max" required="false" rtexprvalue="true" type="java.lang.Integer" %>
<%@ include file="/WEB-INF/jspf/reflect.jspf" %>
<%
	/* Input fields for the writable simple properties of a bean held in the session form, named
	   prefix + property, so that the form posts them back into the same bean. Text and numbers are
	   text boxes, true/false a choice; numbers without a value and the identifiers are left out. */
	if (bean != null) {
		java.util.List<String> columns = colList(cols);
		if (columns.isEmpty()) columns = simpleProps(bean, max == null ? 20 : max.intValue(), true);
		out.print("<table class=\"props\">");
		for (String c : columns) {
			Object v = readProp(bean, c);
			Class t = null;
			try {
				t = org.apache.commons.beanutils.PropertyUtils.getPropertyType(bean, c);
			} catch (Throwable x) {
			}
			boolean bool = t == boolean.class || t == Boolean.class;
			boolean num = t != null && (Number.class.isAssignableFrom(t) || (t.isPrimitive() && !bool && t != char.class));
			if (num && (v == null || c.startsWith("ip") || c.endsWith("Id"))) continue;
			if (t != null && !bool && !num && !String.class.equals(t) && !t.isEnum()) continue;
			String name = esc(prefix + c);
			out.print("<tr><th><label for=\"" + name + "\">" + esc(label(c)) + "</label></th><td>");
			if (bool) {
				boolean on = Boolean.TRUE.equals(v);
				out.print("<select name=\"" + name + "\" id=\"" + name + "\"><option value=\"true\"" + (on ? " selected=\"selected\"" : "")
						+ ">Yes</option><option value=\"false\"" + (on ? "" : " selected=\"selected\"") + ">No</option></select>");
			} else if (t != null && t.isEnum()) {
				out.print("<select name=\"" + name + "\" id=\"" + name + "\">");
				Object[] cs = t.getEnumConstants();
				for (int i = 0; i < cs.length; i++) {
					out.print("<option" + (cs[i].equals(v) ? " selected=\"selected\"" : "") + ">" + esc(cs[i]) + "</option>");
				}
				out.print("</select>");
			} else {
				out.print("<input type=\"text\" name=\"" + name + "\" id=\"" + name + "\" value=\"" + esc(v) + "\"/>");
			}
			out.print("</td></tr>");
		}
		out.print("</table>");
	}
%>
