<%@ tag body-content="empty" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ attribute name="report" required="true" rtexprvalue="true" type="java.lang.Object" %>
<%@ attribute name="max" required="false" rtexprvalue="true" type="java.lang.Integer" %>
<%@ include file="/WEB-INF/jspf/reflect.jspf" %>
<%
	/* The rows of a report's result set (column labels and raw data), up to max rows. A binary
	   value is kept in the report and shown (an image) or linked as the report engine's HTML does. */
	Object rs = readProp(report, "resultSet");
	Object miForm = session.getAttribute("MIForm");
	com.brinorix.report.ReportContext context = miForm instanceof com.brinorix.mi.web.form.MIForm
			? ((com.brinorix.mi.web.form.MIForm) miForm).getReportContextMap().get(String.valueOf(readProp(report, "reportId"))) : null;
	Object labels = readProp(rs, "columnLabels");
	Object data = readProp(rs, "rawData");
	if (rs == null || data == null) {
		out.print("<p class=\"empty\">No results yet.</p>");
	} else {
		int limit = max == null ? 1000 : max.intValue();
		java.util.List<Object> rows = asList(data);
		out.print("<table class=\"list\"><thead><tr>");
		for (Object l : asList(labels)) out.print("<th>" + esc(l) + "</th>");
		out.print("</tr></thead><tbody>");
		int n = 0;
		for (Object row : rows) {
			if (n >= limit) break;
			out.print(n++ % 2 == 0 ? "<tr>" : "<tr class=\"odd\">");
			for (Object cell : asList(row)) {
				if (cell instanceof byte[] && context != null) {
					out.print(com.brinorix.report.render.HtmlComponentRenderer.binaryCell(new org.jsoup.nodes.Element("td"), context,
							new com.brinorix.report.render.options.ReportOutputHtmlOutputOptions(request, context, null), (byte[]) cell,
							((byte[]) cell).length + " bytes").outerHtml());
				} else {
					out.print("<td>" + esc(cell) + "</td>");
				}
			}
			out.print("</tr>");
		}
		out.print("</tbody></table>");
		out.print("<p>" + rows.size() + " rows" + (rows.size() > limit ? ", the first " + limit + " shown" : "") + ".</p>");
	}
%>
