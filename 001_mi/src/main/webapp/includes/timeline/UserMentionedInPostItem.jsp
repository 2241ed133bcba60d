<%@ include file="/WEB-INF/jspf/timelineItem.jspf" %>
