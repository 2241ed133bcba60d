<%-- Streams the image or bytes the action left in the request. --%>
<%@ include file="/WEB-INF/jspf/stream.jspf" %>
