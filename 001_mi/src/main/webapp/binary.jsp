<%@ include file="/WEB-INF/jspf/stream.jspf" %>
