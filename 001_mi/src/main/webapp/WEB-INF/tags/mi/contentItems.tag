<%@ tag body-content="empty" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ tag import="com.brinorix.mi.content.ContentItem, com.brinorix.util.LanguageInfo" %>
<%@ attribute name="items" required="true" rtexprvalue="true" type="java.lang.Object" %>
<%@ attribute name="keys" required="false" rtexprvalue="true" type="java.lang.Object" %>
<%@ attribute name="action" required="false" rtexprvalue="true" %>
<%@ attribute name="chk" required="false" rtexprvalue="true" %>
<%@ include file="/WEB-INF/jspf/reflect.jspf" %>
<%
	/* Content items (reports, dashboards, storyboards, discussions) from the form's map of items,
	   in the order of keys when given. Each title opens the item through action (openItem), and
	   an edit and a delete link follow where the user may do so. */
	java.util.List<Object> keyList = keys == null ? null : asList(keys);
	java.util.Map map = items instanceof java.util.Map ? (java.util.Map) items : null;
	java.util.List<Object[]> rows = new java.util.ArrayList<Object[]>();
	if (map != null) {
		java.util.Collection ks = keyList != null ? keyList : map.keySet();
		for (Object k : ks) {
			Object v = map.get(k);
			if (v instanceof ContentItem) rows.add(new Object[] { k, v });
		}
	} else {
		for (Object v : asList(items)) {
			if (v instanceof ContentItem) rows.add(new Object[] { ((ContentItem) v).getContentId(), v });
		}
	}
	if (rows.isEmpty()) {
		out.print("<p class=\"empty\">No content.</p>");
	} else {
		LanguageInfo lang = session.getAttribute("SessionData") instanceof LanguageInfo ? (LanguageInfo) session.getAttribute("SessionData") : null;
		Object token = session.getAttribute("org.apache.struts.action.TOKEN");
		String base = request.getContextPath() + (action == null ? "/MIBrowse" : action) + ".i4?"
				+ (token == null ? "" : "org.apache.struts.taglib.html.TOKEN=" + token + "&");
		out.print("<table class=\"list\"><thead><tr>" + (chk != null ? "<th></th>" : "")
				+ "<th>Title</th><th>Description</th><th>Category</th><th>Modified</th><th>By</th><th></th></tr></thead><tbody>");
		int i = 0;
		for (Object[] r : rows) {
			ContentItem ci = (ContentItem) r[1];
			String key = java.net.URLEncoder.encode(String.valueOf(r[0]), "UTF-8");
			String title = null, desc = null;
			try {
				title = ci.getTitle(lang);
				desc = ci.getDescription(lang);
			} catch (RuntimeException e) {
			}
			out.print(i++ % 2 == 0 ? "<tr>" : "<tr class=\"odd\">");
			if (chk != null) out.print("<td><input type=\"checkbox\" name=\"" + esc(chk) + "\" value=\"" + esc(r[0]) + "\"/></td>");
			out.print("<td><a href=\"" + esc(base + "action=openItem&subAction=" + key) + "\">" + esc(title == null || title.length() == 0 ? r[0] : title) + "</a>"
					+ (ci.isDraft() ? " (draft)" : "") + "</td>");
			out.print("<td>" + esc(desc) + "</td><td>" + esc(ci.getCategoryCode())
					+ (ci.getSubCategoryCode() != null ? " / " + esc(ci.getSubCategoryCode()) : "") + "</td>");
			out.print("<td>" + esc(ci.getModificationDate()) + "</td><td>" + esc(ci.getLastModifierFullName()) + "</td><td>");
			if (ci.userCanEdit()) out.print("<a href=\"" + esc(base + "action=editItem&subAction=" + key) + "\">Edit</a> ");
			if (ci.userCanCopy()) out.print("<a href=\"" + esc(base + "action=copyItem&subAction=" + key) + "\">Copy</a> ");
			out.print("</td></tr>");
		}
		out.print("</tbody></table>");
	}
%>
