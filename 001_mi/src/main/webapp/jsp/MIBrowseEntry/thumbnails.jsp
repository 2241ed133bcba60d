<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%@ page import="com.brinorix.mi.content.ContentItem, com.brinorix.util.LanguageInfo, java.util.*" %>
<c:set var="pageTitle" value="Browse"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- The browse page in the thumbnail layout: one thumbnail per content item found. --%>
<c:set var="token" value="${sessionScope['org.apache.struts.action.TOKEN']}"/>
<p>Layout: <c:forEach var="v" items="FOLDER,LIST,THUMBNAILS"><a href="${pageContext.request.contextPath}/MIBrowse.i4?action=displayView&amp;subAction=${v}&amp;org.apache.struts.taglib.html.TOKEN=${token}"><c:out value="${v}"/></a><c:if test="${f.reportListView == v}"> *</c:if> </c:forEach></p>
<div class="thumbnails">
<%
	com.brinorix.mi.web.form.MIForm form = (com.brinorix.mi.web.form.MIForm) session.getAttribute("MIForm");
	LanguageInfo lang = session.getAttribute("SessionData") instanceof LanguageInfo ? (LanguageInfo) session.getAttribute("SessionData") : null;
	List<ContentItem> shown = new ArrayList<ContentItem>();
	Object items = form == null ? null : form.getContentItems();
	if (items instanceof Map) {
		Map map = (Map) items;
		Collection keys = form.getFilteredContentKeys() != null ? (Collection) form.getFilteredContentKeys() : map.keySet();
		for (Object k : keys) {
			Object ci = map.get(k);
			if (ci instanceof ContentItem) shown.add((ContentItem) ci);
		}
	} else if (items instanceof Collection) {
		for (Object ci : (Collection) items) {
			if (ci instanceof ContentItem) shown.add((ContentItem) ci);
		}
	}
	pageContext.setAttribute("shown", shown);
	pageContext.setAttribute("lang", lang);
%>
<c:if test="${empty shown}"><p class="empty">No content.</p></c:if>
<c:forEach var="ci" items="${shown}">
<%
	ContentItem ci = (ContentItem) pageContext.getAttribute("ci");
	String title = null;
	try {
		title = ci.getTitle(lang);
	} catch (RuntimeException e) {
	}
	pageContext.setAttribute("title", title == null || title.length() == 0 ? ci.getContentId() : title);
	pageContext.setAttribute("key", java.net.URLEncoder.encode(String.valueOf(ci.getContentId()), "UTF-8"));
%>
<div style="display:inline-block;width:170px;margin:6px;vertical-align:top;text-align:center">
<a href="${pageContext.request.contextPath}/MIBrowse.i4?action=openItem&amp;subAction=${key}&amp;org.apache.struts.taglib.html.TOKEN=${token}">
<c:choose><c:when test="${not empty ci.thumbnailURL}"><img src="<c:out value="${ci.thumbnailURL}"/>" width="160" height="120" alt=""/></c:when>
<c:otherwise><img src="${pageContext.request.contextPath}/images/spacer.gif" width="160" height="120" alt="" style="border:1px solid #ddd"/></c:otherwise></c:choose>
<br/><c:out value="${title}"/></a>
</div>
</c:forEach>
</div>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
