<%@ tag body-content="empty" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ attribute name="items" required="true" rtexprvalue="true" type="java.lang.Object" %>
<%@ attribute name="cols" required="false" rtexprvalue="true" %>
<%@ attribute name="chk" required="false" rtexprvalue="true" %>
<%@ attribute name="chkProp" required="false" rtexprvalue="true" %>
<%@ attribute name="radio" required="false" rtexprvalue="true" type="java.lang.Boolean" %>
<%@ attribute name="link" required="false" rtexprvalue="true" %>
<%@ attribute name="max" required="false" rtexprvalue="true" type="java.lang.Integer" %>
<%@ attribute name="maxRows" required="false" rtexprvalue="true" type="java.lang.Integer" %>
<%@ attribute name="emptyText" required="false" rtexprvalue="true" %>
<%@ include file="/WEB-INF/jspf/reflect.jspf" %>
<%
	/* A list (collection, array or map) as a table: one row per element, one column per property;
	   an element that is itself a list gives a cell per item, and a map value that is a list a row
	   per item, after its key. maxRows is the most rows shown. chk names a check box (radio button
	   when radio is true) per row whose value is the row index,
	   or the property chkProp; link is a URL (from the application root) on the first column. */
	java.util.List<Object> rows = new java.util.ArrayList<Object>();
	for (Object r : asList(items)) {
		Object v = r instanceof java.util.Map.Entry ? ((java.util.Map.Entry) r).getValue() : null;
		if (isListType(v) && !(v instanceof java.util.Map)) {
			Object key = ((java.util.Map.Entry) r).getKey();
			for (Object e : asList(v)) rows.add(new java.util.AbstractMap.SimpleEntry(key, e));
			if (asList(v).isEmpty()) rows.add(new java.util.AbstractMap.SimpleEntry(key, null));
		} else {
			rows.add(r);
		}
	}
	if (maxRows != null && rows.size() > maxRows.intValue()) rows = rows.subList(0, Math.max(0, maxRows.intValue()));
	if (chk != null && chk.length() == 0) chk = null;
	if (chkProp != null && chkProp.length() == 0) chkProp = null;
	if (link != null && link.length() == 0) link = null;
	int limit = max == null ? 8 : max.intValue();
	if (rows.isEmpty()) {
		out.print("<p class=\"empty\">" + esc(emptyText == null ? "None." : emptyText) + "</p>");
	} else {
		java.util.List<String> columns = colList(cols);
		Object first = null;
		for (Object r : rows) { if (r != null) { first = r; break; } }
		boolean entries = first instanceof java.util.Map.Entry;
		boolean cells = isListType(first) && !(first instanceof java.util.Map);
		if (columns.isEmpty()) {
			if (entries) {
				columns.add("key");
				Object v = null;
				for (Object r : rows) if (v == null && r instanceof java.util.Map.Entry) v = ((java.util.Map.Entry) r).getValue();
				if (v == null || isSimpleType(v.getClass()) || isListType(v)) {
					columns.add("value");
				} else {
					for (String p : simpleProps(v, limit - 1, false)) columns.add("value." + p);
				}
			} else if (cells) {
				for (Object r : rows) for (int c = columns.size(); c < asList(r).size(); c++) columns.add("");
			} else if (first == null || isSimpleType(first.getClass()) || isListType(first)) {
				columns.add("");
			} else {
				columns.addAll(simpleProps(first, limit, false));
			}
		}
		String ctx = request.getContextPath();
		out.print("<table class=\"list\"><thead><tr>");
		if (chk != null) out.print("<th></th>");
		for (String c : columns) out.print("<th>" + esc(c.length() == 0 ? "" : label(c)) + "</th>");
		out.print("</tr></thead><tbody>");
		int i = 0;
		for (Object r : rows) {
			out.print(i % 2 == 0 ? "<tr>" : "<tr class=\"odd\">");
			if (chk != null) {
				String v = chkProp == null ? String.valueOf(i) : text(readProp(r, chkProp));
				out.print("<td><input type=\"" + (Boolean.TRUE.equals(radio) ? "radio" : "checkbox") + "\" name=\""
						+ esc(chk) + "\" value=\"" + esc(v) + "\"/></td>");
			}
			boolean firstCol = true;
			for (int n = 0; n < columns.size(); n++) {
				String c = columns.get(n);
				Object v = cells ? (n < asList(r).size() ? asList(r).get(n) : null) : c.length() == 0 ? r : readProp(r, c);
				out.print("<td>");
				if (firstCol && link != null) {
					out.print("<a href=\"" + esc(ctx + fillLink(link, r, i)) + "\">" + (text(v).length() == 0 ? "&#187;" : esc(v)) + "</a>");
				} else {
					out.print(esc(v));
				}
				out.print("</td>");
				firstCol = false;
			}
			out.print("</tr>");
			i++;
		}
		out.print("</tbody></table>");
	}
%>
